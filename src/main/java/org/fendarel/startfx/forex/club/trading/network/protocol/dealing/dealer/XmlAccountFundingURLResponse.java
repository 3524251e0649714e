/*
 * Maps the server's XML reply that carries a payment page URL onto a root element P with a
 * ClientUrl attribute.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Incoming on DEALER (subNodeType 106): the payment page asked for by
 * XmlAccountFundingURLRequest, with the request's processId.
 */
@Root(name = "P", strict = false)
public class XmlAccountFundingURLResponse extends BaseXMLPacket {

    /**
     * Required, so simple-xml's read throws when ClientUrl is absent; strict = false lets other
     * attributes pass without a mapped field.
     */
    @Attribute(name = "ClientUrl", required = true)
    public String clientUrl;

    /**
     * Creates a new Persister on each call and passes any parse failure to the caller as an
     * exception.
     */
    public static XmlAccountFundingURLResponse parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlAccountFundingURLResponse.class, xml);
    }

    @Override
    public String toString() {
        return "XmlAccountFundingURLResponse{" +
                "clientUrl='" + clientUrl + '\'' +
                '}';
    }
}
