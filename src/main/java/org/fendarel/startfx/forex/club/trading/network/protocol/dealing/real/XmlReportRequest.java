/*
 * Outgoing request for an account report. Callers fill the date range, report type and period,
 * number separators, OS, login flag, date-time format, view type and timestamp. toXml then writes
 * them as attributes of a P root through the inherited safeSimpleSerialize with a plain Persister.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlReportRequest extends BaseXMLPacket {

    /**
     * Values for reportType; the REPORT_PERIOD_ constants below are the codes for reportPeriod and
     * the VIEW_REPORT_TYPE_ ones are for viewTypeReport, all sent as plain ints.
     */
    public static final int REPORT_TYPE_BY_TIME = 0;
    public static final int REPORT_TYPE_BY_TIME_AND_TYPE = 1;
    public static final int REPORT_PERIOD_TODAY = 0;
    public static final int REPORT_PERIOD_TODAY_AND_YESTERDAY = 1;
    public static final int REPORT_PERIOD_WEEK = 2;
    public static final int REPORT_PERIOD_MONTH = 3;
    public static final int REPORT_PERIOD_PERIOD = 4;
    public static final int VIEW_REPORT_TYPE_DISPLAY = 0;
    public static final int VIEW_REPORT_TYPE_PRINT = 1;
    public static final int VIEW_REPORT_TYPE_EXCEL = 2;
    public static final int VIEW_REPORT_TYPE_FILE = 3;

    /**
     * Every attribute is marked required, and Simple refuses to write a required attribute whose
     * value is null, so all String fields must be set before toXml.
     */
    @Attribute(name = "StartDateRequest", required = true)
    public String startDateRequest;

    @Attribute(name = "EndDateRequest", required = true)
    public String endDateRequest;

    @Attribute(name = "ReportType", required = true)
    public int reportType;

    @Attribute(name = "ReportPeriod", required = true)
    public int reportPeriod;


    /**
     * A char attribute is written as that single character, so a decimal comma or point goes out
     * exactly as set.
     */
    @Attribute(name = "DecimalPoint", required = true)
    public char decimalPoint;


    @Attribute(name = "GroupSeparator", required = true)
    public char groupSeparator;

    @Attribute(name = "OS", required = true)
    public String OS;

    @Attribute(name = "ShowLogin", required = true)
    public int showLogin;

    @Attribute(name = "DateTimeFormat", required = true)
    public String dateTimeFormat;


    @Attribute(name = "ViewTypeReport", required = true)
    public int viewTypeReport;

    @Attribute(name = "TimeStamp", required = true)
    public String timeStamp;


    /**
     * A new Persister on each call; no transformers are needed since every field is a String, int
     * or char.
     */
    @Override
    public String toXml() {
        Serializer serializer = new Persister();
        return safeSimpleSerialize(serializer);
    }

    @Override
    public String toString() {
        return "XmlReportRequest{" +
                "startDateRequest='" + startDateRequest + '\'' +
                ", endDateRequest='" + endDateRequest + '\'' +
                ", reportType=" + reportType +
                ", reportPeriod=" + reportPeriod +
                ", decimalPoint=" + decimalPoint +
                ", groupSeparator=" + groupSeparator +
                ", OS='" + OS + '\'' +
                ", showLogin=" + showLogin +
                ", dateTimeFormat='" + dateTimeFormat + '\'' +
                ", viewTypeReport=" + viewTypeReport +
                ", timeStamp='" + timeStamp + '\'' +
                '}';
    }
}
