/*
 * Orders instruments by where their exact name sits in a fixed list.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class InstrumentsFTComparator implements Comparator<InstrumentDL> {
    private static final List<String> instruments = Arrays.asList("EUR", "GBP", "JPY",
            "CHF", "XAUUSD", "XAGUSD", "AUD", "NZD", "CAD", "CADJPY", "CHFJPY", "EURCHF", "EURJPY");
    @Override
    public int compare(InstrumentDL first, InstrumentDL second) {
        int pos1 = instruments.indexOf(first.name);
        int pos2 = instruments.indexOf(second.name);
        // indexOf is case-sensitive and gives -1 for unlisted names, which therefore sort before
        // EUR at 0 and tie with each other. Example: EUR (0) against XAUUSD (4) gives -4.
        return pos1 - pos2;
    }
}
