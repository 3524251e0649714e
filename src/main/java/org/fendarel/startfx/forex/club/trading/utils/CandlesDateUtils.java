/*
 * Works out the open times of chart candles for time frames named by short keys. createNewCandle
 * builds the candle that follows a previous one for an incoming tick. To get its time,
 * getNewCandleDate steps forward with getNextCandleDate and snaps each step with
 * updateCandleDateIfNeed. Snapping puts day, month and year candles at 21:00 or 21:30 on the last
 * day of the month or year, and it changes the candle's Date object in place.
 * getCountCandlesAfterLastCandle estimates how many intervals have passed since a candle, using
 * fixed minute lengths.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class CandlesDateUtils {

    private CandlesDateUtils() {

    }

    private static final String DAY_INTERVAL_NAME = "D";
    private static final String MONTH_INTERVAL_NAME = "M";
    private static final String YEAR_INTERVAL_NAME = "Y";

    /**
     * Month is treated as 30 days and year as 360 days, so only the count method relies on these
     * two entries. A key missing from the map gives null, and unboxing it throws
     * NullPointerException.
     */
    private static final Map<String, Integer> TIMEINTERVAL_KEY_MINUTES = new HashMap<String, Integer>() {{
        put("M1", 1);
        put("M5", 5);
        put("M10", 10);
        put("H", 60);
        put("H3", 180);
        put("D", 24 * 60);
        put("M", 30 * 24 * 60);
        put("Y", 12 * 30 * 24 * 60);
    }};

    public static CandleInfoHs createNewCandle(CandleInfoHs previousCandle, QuoteTickRT tick) {
        CandleInfoHs newCandle = new CandleInfoHs(previousCandle.instrumentName, previousCandle.instrumentField, getNewCandleDate(previousCandle, tick), previousCandle.timeInterval);
        // getNewCandleDate already returns a snapped time, and snapping it again leaves it as it
        // is, because the day, weekday and month stay the same.
        updateCandleDateIfNeed(newCandle);
        return newCandle;
    }

    /**
     * Steps from the previous candle until the date is no longer before the tick, e.g. an H candle
     * at 10:00 with a tick at 12:20 gives 13:00. A tick exactly on a boundary keeps that boundary.
     * Each step is snapped as the new candle will be, so a month candle of January 31 is followed
     * by March 31 for a tick on March 29, not by the unsnapped March 28.
     */
    public static Date getNewCandleDate(CandleInfoHs previousCandle, QuoteTickRT newTick) {
        CandleInfoHs step = new CandleInfoHs(previousCandle.instrumentName, previousCandle.instrumentField,
                getNextCandleDate(previousCandle.timeInterval, previousCandle.time), previousCandle.timeInterval);
        updateCandleDateIfNeed(step);
        while (newTick.time.after(step.time)) {
            step.time = getNextCandleDate(previousCandle.timeInterval, step.time);
            updateCandleDateIfNeed(step);
        }
        return step.time;
    }

    /**
     * Month and year frames use Calendar arithmetic in the default time zone, which clamps the
     * day: January 31 plus one month gives February 28 or 29. Other frames add fixed milliseconds,
     * e.g. H3 adds 180 * 60 * 1000 = 10,800,000 ms.
     */
    public static Date getNextCandleDate(String timeframe, Date date) {
        if (MONTH_INTERVAL_NAME.equals(timeframe)) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, 1);
            return c.getTime();
        } else if (YEAR_INTERVAL_NAME.equals(timeframe)) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.YEAR, 1);
            return c.getTime();
        } else {
            return new Date(date.getTime() + ((long) TIMEINTERVAL_KEY_MINUTES.get(timeframe)) * 60 * 1000);
        }
    }


    /**
     * The intraday frames M1, M5, M10, H and H3 are left unchanged.
     */
    public static void updateCandleDateIfNeed(CandleInfoHs candle) {
        if (DAY_INTERVAL_NAME.equals(candle.timeInterval)) {
            updateDayCandle(candle);
        } else if (MONTH_INTERVAL_NAME.equals(candle.timeInterval)) {
            updateMonthCandle(candle);
        } else if (YEAR_INTERVAL_NAME.equals(candle.timeInterval)) {
            updateYearCandle(candle);
        }
    }

    /**
     * Sets 21:30, or 21:00 on Fridays, with seconds and milliseconds kept. The weekday is read
     * before the hours change, and changing the hours never moves the date.
     */
    private static void updateDayCandle(CandleInfoHs candle) {
        Calendar c = Calendar.getInstance();
        c.setTime(candle.time);
        boolean isFriday = c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        candle.time.setHours(21);
        candle.time.setMinutes(isFriday ? 0 : 30);
    }

    /**
     * Moves the date to the last day of its own month, e.g. February 10, 2024 becomes February 29,
     * then applies the day-candle time.
     */
    private static void updateMonthCandle(CandleInfoHs candle) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(candle.time);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        candle.time.setDate(cal.get(Calendar.DAY_OF_MONTH));
        updateDayCandle(candle);
    }


    private static void updateYearCandle(CandleInfoHs candle) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(candle.time);
        // getActualMaximum(MONTH) is December. Setting December before the day cannot overflow,
        // because December has 31 days, so the month snap then gives December 31.
        cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));

        candle.time.setMonth(cal.get(Calendar.MONTH));
        updateMonthCandle(candle);
    }

    /**
     * Integer division truncates, e.g. an H candle 150 minutes old gives 2. A candle dated in the
     * future gives a negative count. The interval comes from the argument, not from the candle.
     */
    public static int getCountCandlesAfterLastCandle(CandleInfoHs candle, String timeinterval) {
        Date now = new Date();
        // long arithmetic: month and year intervals in milliseconds exceed the int range
        return (int) ((now.getTime() - candle.time.getTime()) / (((long) TIMEINTERVAL_KEY_MINUTES.get(timeinterval)) * 60 * 1000));
    }

}
