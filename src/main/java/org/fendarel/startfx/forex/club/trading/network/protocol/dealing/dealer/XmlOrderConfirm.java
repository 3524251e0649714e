package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Incoming on DEALER (subNodeType 104): the new limits of a position were accepted. The limits
 * are decimal money amounts, kept as text so that they turn into a BigDecimal exactly; all three
 * attributes are required.
 */
@Root(name = "P", strict = false)
public class XmlOrderConfirm extends BaseXMLPacket {

    /**
     * A non-integer InstrId makes parseFrom() throw.
     */
    @Attribute(name = "InstrId", required = true)
    public int instrumentId;
    /**
     * Turn this into a BigDecimal with new BigDecimal(limitTP); text that is not a number throws
     * NumberFormatException.
     */
    @Attribute(name = "LimitTP", required = true)
    public String limitTP;
    /**
     * Kept as text for the same exact conversion as limitTP.
     */
    @Attribute(name = "LimitSL", required = true)
    public String limitSL;

    /**
     * All three attributes are required, so read() throws when any is missing.
     */
    public static XmlOrderConfirm parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlOrderConfirm.class, xml);
    }

    @Override
    public String toString() {
        return "XmlOrderConfirm{" +
                "instrumentId=" + instrumentId +
                ", limitTP='" + limitTP + '\'' +
                ", limitSL='" + limitSL + '\'' +
                '}';
    }
}
