/*
 * Reads a margin configuration packet with Simple XML: the root P holds an IntervalList of
 * IntervalItem entries, and each entry carries a RangeOf/RangeTo pair plus its own InstrumentList
 * of per-instrument margin requirement and leverage values. parseFrom builds a new Persister and
 * returns the populated tree. Every attribute and both lists are required, so a missing one makes
 * the read throw.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlMarginCalculateConfig extends BaseXMLPacket {

    @ElementList(name = "IntervalList")
    public List<IntervalItem> intervalList;


    public static XmlMarginCalculateConfig parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlMarginCalculateConfig.class, xml);
    }

    @Override
    public String toString() {
        return "XmlMarginCalculateConfig{" +
                "intervalList=" + intervalList +
                '}';
    }

    public static class IntervalItem {

        /**
         * Both bounds are read as doubles and kept as sent; nothing here checks that rangeOf is at
         * most rangeTo or that intervals do not overlap.
         */
        @Attribute(name = "RangeOf", required = true)
        public double rangeOf;
        @Attribute(name = "RangeTo", required = true)
        public double rangeTo;
        @ElementList(name = "InstrumentList")
        public List<InstrumentItem> instrumentList;

        @Override
        public String toString() {
            return "IntervalItem{" +
                    "rangeOf='" + rangeOf + '\'' +
                    ", rangeTo='" + rangeTo + '\'' +
                    ", instrumentList=" + instrumentList +
                    '}';
        }
    }

    /**
     * This InstrumentItem is this class's own type, distinct from XmlInstruments.InstrumentItem,
     * so code using both must qualify the name.
     */
    public static class InstrumentItem {

        @Attribute(name = "InstrId", required = true)
        public int instrId;
        @Attribute(name = "MarginRequirement", required = true)
        public int marginRequirement;
        @Attribute(name = "Leverage", required = true)
        public int leverage;

        @Override
        public String toString() {
            return "InstrumentItem{" +
                    "instrId='" + instrId + '\'' +
                    ", leverage='" + leverage + '\'' +
                    ", marginRequirement='" + marginRequirement + '\'' +
                    '}';
        }
    }
}
