/*
 * Reads the positions packet. parseFrom registers DateFormatTransformer for Date and
 * BOOLTransformer for Boolean on a RegistryMatcher, then lets a Persister fill PositionsList with
 * Position entries. Every Position attribute is optional, so missing numbers stay zero and missing
 * strings, dates and flags stay null. DateLastChange and ClosedDate both go through the same
 * transformer, which tries a full timestamp first and falls back to a date-only form. The
 * transformer only reads, so writing a Position through this matcher is not supported.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.fendarel.startfx.forex.club.trading.classes.BOOLTransformer;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

@Root(name = "P", strict = false)
public class XmlPositions extends BaseXMLPacket {

    /**
     * Unlike the Position attributes, the list element itself is required, so a packet without
     * PositionsList fails to parse.
     */
    @ElementList(name = "PositionsList")
    public List<Position> positions;

    public static XmlPositions parseFrom(String xml) throws Exception {

        RegistryMatcher m = new RegistryMatcher();
        // Each binding applies to every field of that type in the tree, so every Date and Boolean
        // attribute of Position is converted by these transformers.
        m.bind(Date.class, new DateFormatTransformer());
        m.bind(Boolean.class, new BOOLTransformer());
        Serializer serializer = new Persister(m);
        return serializer.read(XmlPositions.class, xml);
    }


    @Override
    public String toString() {
        return "XmlPositions{" +
                "positions=" + positions +
                '}';
    }

    static class DateFormatTransformer implements Transform<Date> {

        /**
         * The single S reads the fractional part as a plain count of milliseconds: ".123" gives
         * 123 ms, and ".5" gives 5 ms.
         */
        private SimpleDateFormat dateLastChangeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        private SimpleDateFormat closedDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Pinning both formats to UTC makes the parsed Date the instant the text names in UTC,
         * independent of the device time zone.
         */
        DateFormatTransformer() {
            dateLastChangeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            closedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public Date read(String value) throws Exception {
            Date date = null;
            // A date-only value has no time part, so the first parse throws and the catch retries
            // with closedDateFormat. If that also fails, its exception leaves read and aborts the
            // whole packet parse.
            try {
                date = dateLastChangeFormat.parse(value);
            } catch (Exception e) {
                // Closed positions carry a date without time
                date = closedDateFormat.parse(value);
            }
            return date;
        }

        @Override
        public String write(Date value) throws Exception {
            // Writing is refused, so serializing any Date through a Persister built with this
            // transformer throws.
            throw new RuntimeException("unsupported operation");
        }

    }

    public static class Position {

        @Attribute(name = "InstrId", required = false)
        public int instrumentId;
        @Attribute(name = "Lot", required = false)
        public long lot;
        @Attribute(name = "Price", required = false)
        public int price;
        @Attribute(name = "LimitTP", required = false)
        public long limitTP;
        @Attribute(name = "LimitSL", required = false)
        public long limitSL;
        @Attribute(name = "FixedPL", required = false)
        public String fixedPL;
        @Attribute(name = "NumDigits", required = false)
        public int numDigits;
        @Attribute(name = "SumVal", required = false)
        public long sumVal;
        @Attribute(name = "DateLastChange", required = false)
        public Date dateLastChange;
        public static Date calculateDateLastChange(String dateLastChange){
            return null;
        }
        @Attribute(name = "SumComiss", required = false)
        public String sumCommiss;
        @Attribute(name = "SumSwapComis", required = false)
        public String sumSwapCommiss;
        @Attribute(name = "RateBaseVal", required = false)
        public String rateBaseVal;
        @Attribute(name = "Comission", required = false)
        public double commission;
        /**
         * Read through BOOLTransformer via the matcher in parseFrom; absent flags remain null
         * rather than false.
         */
        @Attribute(name = "HitTP", required = false)
        public Boolean hitTP;
        @Attribute(name = "HitSL", required = false)
        public Boolean hitSL;
        @Attribute(name = "ClosedId", required = false)
        public int closedId;
        @Attribute(name = "ClosedRate", required = false)
        public String closedRate;
        @Attribute(name = "ClosedPL", required = false)
        public String closedPL;
        @Attribute(name = "ClosedDate", required = false)
        public Date closedDate;

        @Override
        public String toString() {
            return "Position{" +
                    "instrumentId=" + instrumentId +
                    ", lot=" + lot +
                    ", price=" + price +
                    ", limitTP=" + limitTP +
                    ", limitSL=" + limitSL +
                    ", fixedPL=" + fixedPL +
                    ", numDigits=" + numDigits +
                    ", sumVal=" + sumVal +
                    ", dateLastChange=" + dateLastChange +
                    ", sumCommiss=" + sumCommiss +
                    ", sumSwapCommiss=" + sumSwapCommiss +
                    ", rateBaseVal=" + rateBaseVal +
                    ", commission=" + commission +
                    ", hitTP=" + hitTP +
                    ", hitSL=" + hitSL +
                    ", closedId=" + closedId +
                    ", closedRate=" + closedRate +
                    ", closedPL=" + closedPL +
                    ", closedDate=" + closedDate +
                    '}';
        }

    }

}
