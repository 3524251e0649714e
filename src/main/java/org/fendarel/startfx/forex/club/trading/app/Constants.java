package org.fendarel.startfx.forex.club.trading.app;

/**
 * Fixed values of the app.
 */
public class Constants {

    /**
     * Chart time intervals of level 4, as the chart preferences and CandlesDateUtils name them.
     */
    public static final String[] level4_timeframe_interval = {"tick", "M1", "M5", "M10", "H", "H3", "D", "M", "Y"};

    /**
     * Their names, in the same order.
     */
    public static final String[] level4_timeframe = {"Tick", "1 min", "5 min", "10 min", "1 hour", "3 hours", "1 day", "1 month", "1 year"};

    /**
     * For levels 2 and 3: for each level-4 interval, the index of its name in R.array.time_intervels_level23.
     */
    public static final int[] level23_matcher_4 = {0, 1, 1, 1, 2, 2, 3, 4, 4};

    /**
     * HTTP Basic credentials of the payment settings service, set by the system properties
     * fxbank.login and fxbank.password.
     */
    public static final String FX_BANK_LOGIN = System.getProperty("fxbank.login", "");
    /**
     * Both values are read once, when the class loads; a property set later is not seen.
     */
    public static final String FX_BANK_PASS = System.getProperty("fxbank.password", "");

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Constants() {
    }

}
