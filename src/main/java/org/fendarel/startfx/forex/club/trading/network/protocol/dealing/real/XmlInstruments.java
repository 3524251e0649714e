/*
 * Reads the instrument list packet. parseFrom hands the whole string to a fresh Simple XML
 * Persister, which builds the root P element and fills its InstrList child with one InstrumentItem
 * per InstrItem entry. Both roots are non-strict, so unknown elements and attributes are skipped.
 * Every mapped attribute and the list itself keep Simple's default of required, so a packet
 * missing any of them makes parseFrom throw rather than return a partial result.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlInstruments extends BaseXMLPacket {

    /**
     * The list element is required, so an absent InstrList fails the read instead of leaving the
     * field null.
     */
    @ElementList(name = "InstrList")
    public List<InstrumentItem> instruments;

    /**
     * Builds a new Persister on each call, so no parser state is shared between packets; malformed
     * or incomplete XML surfaces as the thrown exception.
     */
    public static XmlInstruments parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlInstruments.class, xml);
    }

    @Override
    public String toString() {
        return "XmlInstruments{" +
                "instruments=" + instruments +
                '}';
    }

    @Root(name = "InstrItem", strict = false)
    public static class InstrumentItem implements Serializable {

        /**
         * The Id attribute lands in name, not in instrId, which holds the separate InstrId
         * attribute.
         */
        @Attribute(name = "Id")
        public String name;
        @Attribute(name = "CrossQuote")
        public String crossQuote;
        @Attribute(name = "Divider")
        public int divider;
        @Attribute(name = "Reverse")
        public int reverse;
        @Attribute(name = "InstrId")
        public int instrId;
        @Attribute(name = "BaseVal")
        public String baseVal;
        @Attribute(name = "QuoteVal")
        public String quoteVal;
        @Attribute(name = "Alias")
        public String alias;
        @Attribute(name = "Units")
        public String units;
        @Attribute(name = "MinLot")
        public long minLot;
        @Attribute(name = "MaxLot")
        public long maxLot;
        @Attribute(name = "MaxLotDeal")
        public long maxLotDeal;
        @Attribute(name = "StepLot")
        public long stepLot;
        /**
         * Parsed as BigDecimal so the commission keeps its exact decimal digits instead of a
         * binary double approximation.
         */
        @Attribute(name = "Commiss")
        public BigDecimal commiss;
        @Attribute(name = "MinLimitPL")
        public double minLimitPL;
        @Attribute(name = "Lot")
        public long lot;
        @Attribute(name = "UseLeverage")
        public int useLeverage;

        @Override
        public String toString() {
            return "InstrumentItem{" +
                    "name='" + name + '\'' +
                    ", crossQuote='" + crossQuote + '\'' +
                    ", divider='" + divider + '\'' +
                    ", reverse='" + reverse + '\'' +
                    ", instrId='" + instrId + '\'' +
                    ", baseVal='" + baseVal + '\'' +
                    ", quoteVal='" + quoteVal + '\'' +
                    ", alias='" + alias + '\'' +
                    ", units='" + units + '\'' +
                    ", minLot='" + minLot + '\'' +
                    ", maxLot='" + maxLot + '\'' +
                    ", maxLotDeal='" + maxLotDeal + '\'' +
                    ", stepLot='" + stepLot + '\'' +
                    ", commiss='" + commiss + '\'' +
                    ", minLimitPL='" + minLimitPL + '\'' +
                    ", lot='" + lot + '\'' +
                    ", useLeverage='" + useLeverage + '\'' +
                    '}';
        }
    }
}
