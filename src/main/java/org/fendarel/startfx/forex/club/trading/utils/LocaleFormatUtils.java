package org.fendarel.startfx.forex.club.trading.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Provides Locale-depend format methods.
 */
public class LocaleFormatUtils {

    /**
     * @return decimal part separator symbol for current locale
     */
    public static char getNumberDecimalPartSeparator() {
        // The cast relies on NumberFormat.getInstance returning a DecimalFormat for the default
        // locale, and throws ClassCastException if it does not.
        DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols sym = nf.getDecimalFormatSymbols ();
        return sym.getDecimalSeparator();
    }

    /**
     * @return group separator symbol for current locale
     */
    public static char getNumberGroupSeparator() {
        DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols sym = nf.getDecimalFormatSymbols ();
        return sym.getGroupingSeparator();
    }
}
