/*
 * Lists the supported payment methods. Gson reads and writes them through the pay_ strings, and
 * two static maps convert between those same strings and the constants by hand.
 */
package org.fendarel.startfx.forex.club.trading.model;

import com.google.gson.annotations.SerializedName;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public enum PAYMENT_METHOD {
    @SerializedName("pay_creditcard")
    BANK_CARD,

    @SerializedName("pay_qiwi")
    QIWI;

    public static final EnumMap<PAYMENT_METHOD, String> enumToString;
    public static final Map<String, PAYMENT_METHOD> stringToEnum;

    static {
        enumToString = new EnumMap<PAYMENT_METHOD, String>(PAYMENT_METHOD.class);
        enumToString.put(BANK_CARD, "pay_creditcard");
        enumToString.put(QIWI, "pay_qiwi");

        // A lookup in this map returns null for any string not put here.
        stringToEnum = new HashMap<String, PAYMENT_METHOD>();
        stringToEnum.put("pay_creditcard", BANK_CARD);
        stringToEnum.put("pay_qiwi", QIWI);
    }



}
