package org.fendarel.startfx.forex.club.trading.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @return the string with its first letter in upper case; null and "" are returned as they are.
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        // Only the first character changes: "eUR" becomes "EUR" and "usd" becomes "Usd".
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    private StringUtils() {
    }

}
