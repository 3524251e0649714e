package org.fendarel.startfx.forex.club.trading.utils;

import java.math.BigDecimal;
import java.util.Date;

import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

/**
 * Converts between the app's models and the wire formats: ticks, signed lots, hundredths limits
 * and dateTime days.
 */
public class ForexProtocolUtils {

    /**
     * date of conversion unix timestamp = 0 in dateTime
     */
    private static final double UNIX_START_DATE = 25569.0;

    /**
     * amount of seconds in one day
     */
    private static final double SECONDS_IN_DAY = 86400.0;

    /**
     * convert rate to price
     *
     * @param rate price in ticks
     * @return price
     */
    public static BigDecimal rateToPrice(int rate, InstrumentDL instrumentDL) {
        // Multiplies the tick count by one tick value, then rounds to the instrument's decimal
        // digits; for example 14228 ticks at 0.0001 gives 1.4228.
        return ForexAlgorithmUtils.roundToBigDecimal(rate * instrumentDL.getOneTickValue(), instrumentDL.numberOfDecimalDigits);
    }

    /**
     * convert price to rate
     *
     * @return rate
     */
    public static int priceToRate(BigDecimal price, InstrumentDL instrumentDL) {
        // Rounds to the nearest tick and narrows to int, so prices beyond the int range of ticks
        // wrap.
        return (int) Math.round(price.doubleValue() / instrumentDL.getOneTickValue());
    }

    /**
     * convert lot to positive long or negative lot depending on position type
     *
     * @param lot positive integer lot
     * @param positionType position type
     * @return lot with sign
     */
    public static long lotWithSign(long lot, PositionDL.PositionType positionType) {
        return positionType == PositionDL.PositionType.LONG ? lot : -lot;
    }

    /**
     * convert long with lot to position type
     *
     * @param lotWithSign lot with sign
     * @return position type
     */
    public static PositionDL.PositionType lotWithSignToType(long lotWithSign) {
        // A lot of zero maps to LONG.
        return lotWithSign >= 0 ? PositionDL.PositionType.LONG : PositionDL.PositionType.SHORT;
    }

    /**
     * convert long limit to BigDecimal limit dividing by 100
     */
    public static BigDecimal limitFromLong(double limit) {
        return ForexAlgorithmUtils.roundToBigDecimal(limit / 100., 2);
    }

    /**
     * convert BigDecimal limit to long limit multiplying by 100
     */
    public static long limitToLong(BigDecimal limit) {
        // 12.345 becomes 1235 here; limitFromLong turns that back into 12.35, so the round trip
        // keeps two decimals.
        return Math.round(limit.doubleValue() * 100);
    }

    /**
     * convert date to dateTime (amount of days since the dateTime epoch)
     */
    public static double dateToDateTime(Date date) {
        // Integer division drops the milliseconds, so the dateTime has a resolution of one second.
        return unixToDateTime(date.getTime() / 1000);
    }

    /**
     * convert unix time (amount of seconds from 1970 year) to dateTime
     */
    public static double unixToDateTime(long unixTime) {
        // For example, unix time 86400 gives 1 + 25569 = 25570.0.
        return unixTime / SECONDS_IN_DAY + UNIX_START_DATE;
    }

}
