/*
 * Persists chart settings in the private "general_persistent" shared preferences: chart type,
 * instrument name, time interval string and integer time frame. Each get call builds a new wrapper
 * on the application context, and each save commits at once. Values that were never set read back
 * as FILL, "EUR", the tick interval and zero.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ChartPreferences {

    private static final String PREFERENCES_NAME_INTERVAL = "time_interval";
    private static final String PREFERENCES_NAME_TIMEFRAME = "time_frame";

    public static final String TICK = "tick";

    private static final String CHART_TYPE_KEY = "chart_type";
    private static final String INSTRUMENT_KEY = "instrument";

    private SharedPreferences mPreferences;

    public static ChartPreferences get(Context context) {
        return new ChartPreferences(context.getApplicationContext(), "general_persistent");
    }

    private ChartPreferences(Context context, String persistentName) {
        mPreferences = context.getSharedPreferences(persistentName, Context.MODE_PRIVATE);
    }

    public void saveType(TYPE type) {
        mPreferences.edit().putInt(CHART_TYPE_KEY, type.getValue()).commit();
    }

    public TYPE getType() {
        // The type is stored as its integer value. Reading goes through fromInt, so an unknown
        // stored number such as 7 comes back as FILL.
        return TYPE.fromInt(mPreferences.getInt(CHART_TYPE_KEY, 0));
    }

    public void saveInstrumentName(String instrumentName) {
        mPreferences.edit().putString(INSTRUMENT_KEY, instrumentName).commit();
    }

    public String getInstrumentName() {
        return mPreferences.getString(INSTRUMENT_KEY, "EUR");
    }

    public String getTimeInterval() {
        return mPreferences.getString(PREFERENCES_NAME_INTERVAL, TICK);
    }

    public void saveTimeInterval(String timeinterval) {
        mPreferences.edit().putString(PREFERENCES_NAME_INTERVAL, timeinterval).commit();
    }

    public int getTimeFrame() {
        return mPreferences.getInt(PREFERENCES_NAME_TIMEFRAME, 0);
    }

    public void saveTimeFrame(int timeFrame) {
        mPreferences.edit().putInt(PREFERENCES_NAME_TIMEFRAME, timeFrame).commit();
    }

    /**
     * True only when the stored string is exactly "tick", which is also what an unset interval
     * returns.
     */
    public boolean  isTickInterval() {
        return getTimeInterval().equals(TICK);
    }

    public enum TYPE {

        FILL(0),
        LINE(1),
        CANDLE(2);

        private final int value;

        TYPE(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        public static TYPE fromInt(int value) {
            // Only 1 and 2 select LINE and CANDLE; 0 and every other value fall back to FILL.
            return value == 1 ? LINE : (value == 2 ? CANDLE : FILL);
        }
    }
}
