/*
 * Generates lists of random ask-price ticks for a named instrument; the class holds no state and
 * cannot be instantiated.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class StubUtils {

    /**
     * Builds count ask ticks one second apart starting now, with whole-number prices from 0 to 19.
     */
    public static List<QuoteTickRT> generateRandomTicks(String instrumentName, int count) {
        // The Random is unseeded, so each call yields a different price sequence.
        Random r = new Random();
        List<QuoteTickRT> ticks = new ArrayList<QuoteTickRT>();
        // Every tick time is an offset from this one reading, so ticks are exactly 1000 ms apart
        // however long the loop takes.
        long startTime = new Date().getTime();
        for (int i = 0; i < count; i++) {
            QuoteTickRT tick = new QuoteTickRT(instrumentName, InstrumentFieldRT.ASK, new Date(i * 1000 + startTime),
                new BigDecimal(r.nextInt(20)));
            ticks.add(tick);
        }
        return ticks;
    }

    private StubUtils() {
    }
}
