package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.classes.BOOLTransformer;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * Outgoing on DEALER (subNodeType 103): deal at a fixed price (subCode 0 open, 2 close; the reply
 * is NtDealerExecuted or XmlRejectMessage), or change the limits of a position (subCode 3; the
 * reply is XmlOrderConfirm or XmlRejectMessage). Booleans are written as 0/1; a null value is
 * left out.
 */
@Root(name = "P", strict = false)
public class XmlMakeDealQuoteRequest extends BaseXMLPacket {

    /**
     * Primitive fields can never be null, so InstrId, Lot, IsSetSL, IsSetTP and SubCode are always
     * written, for example SubCode="0"; only the BigDecimal fields can be left out.
     */
    @Attribute(name = "InstrId", required = false)
    public int instrumentId;
    /**
     * Signed: + buy, - sell.
     */
    @Attribute(name = "Lot", required = false)
    public long lot;
    @Attribute(name = "IsSetSL", required = false)
    public boolean isSetSL;
    /**
     * Money amount; -1 = none.
     */
    @Attribute(name = "LimitSL", required = false)
    public BigDecimal limitSL;
    @Attribute(name = "IsSetTP", required = false)
    public boolean isSetTP;
    /**
     * Money amount; -1 = none.
     */
    @Attribute(name = "LimitTP", required = false)
    public BigDecimal limitTP;
    /**
     * The mid of the XmlFixPrice being accepted.
     */
    @Attribute(name = "Price", required = false)
    public BigDecimal price;
    @Attribute(name = "Commission", required = false)
    public BigDecimal commission;
    /**
     * 0 open, 2 close, 3 change limits.
     */
    @Attribute(name = "SubCode", required = false)
    public int subCode;

    /**
     * Overridden so that booleans go out as 0/1 instead of the default true/false.
     */
    @Override
    public String toXml() {
        // Both bindings: simple-xml looks primitive fields up by boolean.class.
        RegistryMatcher m = new RegistryMatcher();
        m.bind(Boolean.class, new BOOLTransformer());
        m.bind(boolean.class, new BOOLTransformer());
        // A new Persister is built on every call, carrying the boolean transformers.
        Serializer serializer = new Persister(m);
        return safeSimpleSerialize(serializer);
    }

    @Override
    public String toString() {
        return "XmlMakeDealQuoteRequest{" +
                "instrumentId=" + instrumentId +
                ", lot=" + lot +
                ", isSetSL=" + isSetSL +
                ", limitSL=" + limitSL +
                ", isSetTP=" + isSetTP +
                ", limitTP=" + limitTP +
                ", price=" + price +
                ", commission=" + commission +
                ", subCode=" + subCode +
                '}';
    }
}
