/*
 * Stand-in servers: the market they all serve. The instruments and their prices, which follow a
 * fixed function of time, so that the quotes, the history and the dealing servers agree.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class Market {

    public static class Instrument {
        public final int id;
        /** The name every server uses for it. */
        public final String name;
        public final String baseVal;
        public final String quoteVal;
        public final int digits;
        final double basePrice;

        Instrument(int id, String name, String baseVal, String quoteVal, int digits, double basePrice) {
            this.id = id;
            this.name = name;
            this.baseVal = baseVal;
            this.quoteVal = quoteVal;
            this.digits = digits;
            this.basePrice = basePrice;
        }

        /** The price unit: 0.0001 for 4 digits. */
        public BigDecimal tick() {
            return BigDecimal.ONE.movePointLeft(digits);
        }

        /** The mid price at the second of the given time. */
        public BigDecimal mid(long timeMillis) {
            double t = Math.floor(timeMillis / 1000d);
            double wave = 0.002 * Math.sin(2 * Math.PI * t / 3600 + id) + 0.0005 * Math.sin(2 * Math.PI * t / 97 + 2 * id);
            return BigDecimal.valueOf(basePrice * (1 + wave)).setScale(digits, RoundingMode.HALF_UP);
        }

        public BigDecimal bid(long timeMillis) {
            return mid(timeMillis).subtract(tick());
        }

        public BigDecimal ask(long timeMillis) {
            return mid(timeMillis).add(tick());
        }

        /**
         * The candle that ends at endMillis and lasts lengthMillis: open, high, low, close of the
         * mid price, sampled at most 120 times.
         */
        public BigDecimal[] candle(long endMillis, long lengthMillis) {
            long step = Math.max(1000, lengthMillis / 120 / 1000 * 1000);
            BigDecimal open = mid(endMillis - lengthMillis + 1000);
            BigDecimal high = open;
            BigDecimal low = open;
            for (long t = endMillis - lengthMillis + 1000; t <= endMillis; t += step) {
                BigDecimal p = mid(t);
                high = high.max(p);
                low = low.min(p);
            }
            BigDecimal close = mid(endMillis);
            return new BigDecimal[]{open, high.max(close), low.min(close), close};
        }
    }

    public static final List<Instrument> INSTRUMENTS = Arrays.asList(
            new Instrument(1, "EUR", "EUR", "USD", 5, 1.08500),
            new Instrument(2, "GBP", "GBP", "USD", 5, 1.26500),
            new Instrument(3, "CHF", "USD", "CHF", 5, 0.88500),
            new Instrument(4, "JPY", "USD", "JPY", 3, 149.500),
            new Instrument(5, "AUD", "AUD", "USD", 5, 0.65500));

    public static Instrument find(String name) {
        for (Instrument instrument : INSTRUMENTS) {
            if (instrument.name.equals(name)) {
                return instrument;
            }
        }
        return null;
    }

    public static Instrument find(int id) {
        for (Instrument instrument : INSTRUMENTS) {
            if (instrument.id == id) {
                return instrument;
            }
        }
        return null;
    }

    private Market() {
    }

}
