/*
 * Holds the minimum and maximum amounts for one payment method and currency, with the method read
 * from the JSON key payPlugin.
 */
package org.fendarel.startfx.forex.club.trading.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReplenishmentRestrictionItem implements Serializable {

    @SerializedName("payPlugin")
    public PAYMENT_METHOD paymentMethod;

    public String currency;
    public BigDecimal minAmount;
    public BigDecimal maxAmount;

}
