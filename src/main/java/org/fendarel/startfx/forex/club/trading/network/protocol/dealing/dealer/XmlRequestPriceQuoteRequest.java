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
 * Outgoing on DEALER (subNodeType 101): asks for a fixed price. The reply is XmlFixPrice,
 * XmlRejectMessage or NtNotWorkTime. Booleans are written as 0/1; a null limit is left out.
 */
@Root(name = "P", strict = false)
public class XmlRequestPriceQuoteRequest extends BaseXMLPacket {

    /**
     * The signed Lot and the two flag and limit pairs are written as given; nothing here ties a
     * flag to its limit, so IsSetSL=1 with a null LimitSL sends the flag alone.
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
     * Money amount.
     */
    @Attribute(name = "LimitSL", required = false)
    public BigDecimal limitSL;
    @Attribute(name = "IsSetTP", required = false)
    public boolean isSetTP;
    /**
     * Money amount.
     */
    @Attribute(name = "LimitTP", required = false)
    public BigDecimal limitTP;

    /**
     * Each call builds its own Persister with the 0/1 transformers. Simple-xml's default Persister
     * would write booleans as true/false.
     */
    @Override
    public String toXml() {
        // Both bindings: simple-xml looks primitive fields up by boolean.class.
        RegistryMatcher m = new RegistryMatcher();
        m.bind(Boolean.class, new BOOLTransformer());
        m.bind(boolean.class, new BOOLTransformer());
        Serializer serializer = new Persister(m);
        // The Persister must be the one built above, or the 0/1 bindings are lost.
        return safeSimpleSerialize(serializer);
    }

    @Override
    public String toString() {
        return "XmlRequestPriceQuoteRequest{" +
                "instrumentId=" + instrumentId +
                ", lot=" + lot +
                ", isSetSL=" + isSetSL +
                ", limitSL=" + limitSL +
                ", isSetTP=" + isSetTP +
                ", limitTP=" + limitTP +
                '}';
    }
}
