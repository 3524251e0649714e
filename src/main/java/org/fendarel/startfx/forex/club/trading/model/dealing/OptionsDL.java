/*
 * Holds dealing options: the quote mode, three price ranges, a cancel timeout in milliseconds, a
 * margin call level and the trader options. copyOf produces a separate instance with the same
 * values, so assigning to the copy's fields leaves the source unchanged.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import org.fendarel.startfx.forex.club.trading.classes.BitOptions;

public class OptionsDL implements Cloneable {

    /**
     * The ranges start at -1 and quoteType at null until they are set; the cancel timeout defaults
     * to 30000 ms, which is 30 seconds.
     */
    public OptionsDL() {
        quoteType = null;
        marketRange = -1;
        minRange = -1;
        maxRange = -1;
        btnCancelInstantMs = 30000;
        marginCallLevel = 0.;
    }

    public QuoteType quoteType;

    public int marketRange;

    public int minRange;

    public int maxRange;

    public long btnCancelInstantMs;

    public double marginCallLevel;

    public BitOptions traderOptions;

    public enum QuoteType {
        QUOTE_REQUEST,
        INSTANT_EXECUTION
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OptionsDL{");
        sb.append("quoteType=").append(quoteType);
        sb.append(", marketRange=").append(marketRange);
        sb.append(", minRange=").append(minRange);
        sb.append(", maxRange=").append(maxRange);
        sb.append(", btnCancelInstantMs=").append(btnCancelInstantMs);
        sb.append(", marginCallLevel=").append(marginCallLevel);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Each field is copied, but traderOptions is shared by reference, so changes made inside it
     * show through both objects. toString leaves traderOptions out.
     */
    public static OptionsDL copyOf(OptionsDL other) {
        OptionsDL copy = new OptionsDL();
        copy.quoteType = other.quoteType;
        copy.marketRange = other.marketRange;
        copy.minRange = other.minRange;
        copy.maxRange = other.maxRange;
        copy.btnCancelInstantMs = other.btnCancelInstantMs;
        copy.marginCallLevel = other.marginCallLevel;
        copy.traderOptions = other.traderOptions;

        return copy;
    }
}
