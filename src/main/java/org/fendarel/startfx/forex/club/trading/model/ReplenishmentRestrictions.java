/*
 * Holds restriction items read from the JSON key paymentMethod and finds the one that matches a
 * method and currency.
 */
package org.fendarel.startfx.forex.club.trading.model;

import com.google.gson.annotations.SerializedName;

public class ReplenishmentRestrictions {

    @SerializedName("paymentMethod")
    public ReplenishmentRestrictionItem[] mRestrictions;


    /**
     * Currency matches ignoring case and the method by identity; returns the first match or null.
     * Every item needs a non-null currency.
     */
    public ReplenishmentRestrictionItem findRestriction(PAYMENT_METHOD paymentMethod, String currency) {
        for (ReplenishmentRestrictionItem item : mRestrictions) {
            if (item.currency.equalsIgnoreCase(currency)
                    && item.paymentMethod == paymentMethod) {
                return item;
            }
        }
        return null;
    }
}
