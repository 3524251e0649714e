/*
 * Saves and restores two kinds of pending operation, a fixed one and an instrument one, in the
 * private "operation_persistent" preferences file. Each record is flattened into its own set of
 * prefixed keys on save and rebuilt on load. A value of -1 read back marks a field that was never
 * written. A load returns null when required fields are missing, and clear removes both records at
 * once.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.Date;

import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class OperationPreferences {

    /**
     * Immutable snapshot of a fixed operation: start time, owning user id and duration.
     */
    public static class FixOperation {

        public final long startTime;
        public final int userId;
        public final long duration;

        public FixOperation(final long startTime, final int userId, final long duration) {
            this.startTime = startTime;
            this.userId = userId;
            this.duration = duration;
        }

    }

    /**
     * Immutable snapshot of an instrument operation; besides timing and user, it carries the last
     * quote tick seen plus a market range and a process id.
     */
    public static class InstOperation {

        public final long startTime;
        public final int userId;
        public final long duration;
        public final QuoteTickRT lastTick;
        public final int marketRange;
        public final int processId;

        public InstOperation(final long startTime, final int userId, final long duration,
                             final QuoteTickRT lastTick, final int marketRange, final int processId) {

            this.startTime = startTime;
            this.userId = userId;
            this.duration = duration;
            this.lastTick = lastTick;
            this.marketRange = marketRange;
            this.processId = processId;
        }

    }

    private SharedPreferences mPreferences;

    /**
     * Each call returns a fresh wrapper over the same file, bound to the application context.
     */
    public static OperationPreferences get(Context context) {
        return new OperationPreferences(context.getApplicationContext(), "operation_persistent");
    }

    private OperationPreferences(Context context, String preferencesName) {
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public FixOperation getFixOperation() {

        final long operationStartTime =  mPreferences.getLong("fix_start_time", -1);
        final long operationDuration =  mPreferences.getLong("fix_duration", -1);
        final int operationUserId = mPreferences.getInt("fix_user_id", -1);
        // Only duration and user id decide whether a record exists; a missing start time still
        // comes back as -1 inside a non-null result.
        return (
                operationDuration != -1 && operationUserId != -1
                ? new FixOperation(operationStartTime, operationUserId, operationDuration)
                : null
               );
    }

    public void saveFixOperation(FixOperation operation) {

        // All three keys go through one editor and one commit, so they are written together;
        // operation must not be null.
        mPreferences
                .edit()
                .putLong("fix_start_time", operation.startTime)
                .putLong("fix_duration", operation.duration)
                .putInt("fix_user_id", operation.userId)
                .commit();
    }

    public InstOperation getInstOperation() {

        final long operationStartTime =  mPreferences.getLong("inst_start_time", -1);
        final long operationDuration =  mPreferences.getLong("inst_duration", -1);
        final int operationUserId = mPreferences.getInt("inst_user_id", -1);
        final long lastTickTime = mPreferences.getLong("inst_lastTick_time", -1);
        final BigDecimal lastTickValue = BigDecimal.valueOf(
                mPreferences.getFloat("inst_lastTick_value", 0f));
        final int marketRange = mPreferences.getInt("inst_market_range", -1);
        final int processId = mPreferences.getInt("inst_process_id", -1);
        InstOperation operation;
        // Tick time is also required here, while market range and process id may still be -1 and
        // the tick value 0 when absent.
        if (
                operationDuration != -1 && operationUserId != -1
                && lastTickTime != -1
        ) {
            // The rebuilt tick gets a null first argument and is always tagged ASK; only its time
            // and value come from storage.
            operation = new InstOperation(
                    operationStartTime, operationUserId, operationDuration,
                    new QuoteTickRT(null, InstrumentFieldRT.ASK, new Date(lastTickTime), lastTickValue),
                    marketRange, processId);

        }
        else {
            operation = null;
        }
        return operation;

    }

    public void saveInstOperation(InstOperation operation) {

        // Reads lastTick together with its time and value, so none of them may be null.
        mPreferences
                .edit()
                .putLong("inst_start_time", operation.startTime)
                .putLong("inst_duration", operation.duration)
                .putInt("inst_user_id", operation.userId)
                .putLong("inst_lastTick_time", operation.lastTick.time.getTime())
                .putFloat("inst_lastTick_value", operation.lastTick.value.floatValue())
                .putInt("inst_market_range", operation.marketRange)
                .putInt("inst_process_id", operation.processId)
                .commit();
    }

    /**
     * Wipes the whole file, so both getFixOperation and getInstOperation return null afterwards.
     */
    public void clear() {
        mPreferences.edit().clear().commit();
    }

}
