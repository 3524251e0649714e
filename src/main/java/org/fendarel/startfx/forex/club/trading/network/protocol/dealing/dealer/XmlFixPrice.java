/*
 * Parses the server's fixed price reply, an XML element P, into a mid price, a validity time and a
 * commission.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Incoming on DEALER (subNodeType 102): the fixed price asked for by XmlRequestPriceQuoteRequest.
 * All three attributes are required.
 */
@Root(name = "P", strict = false)
public class XmlFixPrice extends BaseXMLPacket {

    /**
     * BigDecimal keeps the decimal text exactly, without the binary rounding a double would add.
     */
    @Attribute(name = "Mid", required = true)
    public BigDecimal mid;
    /**
     * Milliseconds the price may be accepted.
     */
    @Attribute(name = "ValidTime", required = true)
    public int validTime;
    @Attribute(name = "Commission", required = true)
    public BigDecimal commission;

    /**
     * Creates a new Persister on each call; a missing attribute, or a ValidTime that is not an
     * int, makes read throw to the caller.
     */
    public static XmlFixPrice parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlFixPrice.class, xml);
    }

    @Override
    public String toString() {
        return "XmlFixPrice{" +
                "mid=" + mid +
                ", validTime=" + validTime +
                ", commission=" + commission +
                '}';
    }
}
