/*
 * Builds a report reply without an XML parser. parseFrom cuts the text between the first <Report>
 * and the first following </Report> out of the raw packet and stores it in html. The other
 * annotated fields are never filled by parseFrom and stay null or zero.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "P", strict = false)
public class XmlReportReply extends BaseXMLPacket {

    @Attribute(name = "RequestParameters", required = false)
    public String requestParameters;

    @Attribute(name = "StartDateRequest", required = false)
    public String startDateRequest;

    @Attribute(name = "EndDateRequest", required = false)
    public String endDateRequest;

    @Attribute(name = "ReportType", required = false)
    public int reportType;

    @Attribute(name = "ReportPeriod", required = false)
    public int reportPeriod;

    @Attribute(name = "ViewTypeReport", required = false)
    public int viewTypeReport;

    @Attribute(name = "TimeStamp", required = false)
    public String timeStamp;

    @Attribute(name = "html", required = false)
    public String html;

    // Takes the text between <Report> and </Report> as the report html
    public static XmlReportReply parseFrom(String xml) throws Exception {

        XmlReportReply reply = new XmlReportReply();


        final int startReportTagPos = xml.indexOf("<Report>");
        final int startReportPos = startReportTagPos == -1 ? 0 : startReportTagPos + "<Report>".length();

        final int endReportTagPos = xml.indexOf("</Report>");

        // A closing tag that comes before the opening one, or no closing tag at all, runs the cut
        // to the end of the string. Example: for <P a="1"><Report>abc</Report></P> the opening tag
        // is at 9, the cut starts at 17, the closing tag is at 20, and html becomes abc.
        int endReportPos = (endReportTagPos == -1) ? xml.length() : (endReportTagPos > startReportTagPos ) ? endReportTagPos : xml.length();

        // The text is copied as is, so any XML entities inside the report stay escaped.
        reply.html = xml.substring(startReportPos, endReportPos);

        return reply;
    }


    @Override
    public String toString() {
        return "XmlReportReply{" +
                "requestParameters='" + requestParameters + '\'' +
                ", startDateRequest='" + startDateRequest + '\'' +
                ", endDateRequest='" + endDateRequest + '\'' +
                ", reportType=" + reportType +
                ", reportPeriod=" + reportPeriod +
                ", viewTypeReport=" + viewTypeReport +
                ", timeStamp='" + timeStamp + '\'' +
                ", html='" + html + '\'' +
                '}';
    }
}
