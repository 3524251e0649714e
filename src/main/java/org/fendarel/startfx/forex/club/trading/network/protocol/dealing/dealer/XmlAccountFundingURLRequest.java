package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Outgoing on DEALER (subNodeType 105): asks for the URL of a payment page. The reply, with the
 * same processId, is XmlAccountFundingURLResponse or XmlRejectMessage. A null value is left out.
 */
@Root(name = "P", strict = false)
public class XmlAccountFundingURLRequest extends BaseXMLPacket {

    /**
     * "pay_creditcard" or "pay_qiwi".
     */
    @Attribute(name = "PayPlugin", required = false)
    public String payPlugin;
    /**
     * BigDecimal keeps the amount's decimal digits as given, without binary rounding.
     */
    @Attribute(name = "Amount", required = false)
    public BigDecimal amount;
    @Attribute(name = "Currency", required = false)
    public String currency;
    /**
     * Sent as text; being required=false, it is left out when null.
     */
    @Attribute(name = "ClientAccountId", required = false)
    public String clientAccountId;

    /**
     * Every attribute is printed, including clientAccountId.
     */
    @Override
    public String toString() {
        return "XmlAccountFundingURLRequest{" +
                "payPlugin='" + payPlugin + '\'' +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                ", clientAccountId='" + clientAccountId + '\'' +
                '}';
    }
}
