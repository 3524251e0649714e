package org.fendarel.startfx.forex.club.trading.data.database;

import android.content.Context;

/**
 * Hands out one shared DatabaseHelper, counted like ORMLite's OpenHelperManager: every
 * getHelper needs a matching releaseHelper, and the helper is closed when the count drops to 0.
 * Safe to call from worker threads.
 */
public class DatabaseManager {

    private static DatabaseHelper sHelper;
    private static int sUsageCount = 0;

    private DatabaseManager() {
        /*don't instantiate*/
    }

    /**
     * Opens the helper on the first call (with the application context, so no activity leaks)
     * and counts every call.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        // The helper is opened lazily, so the first caller's context only supplies the application
        // context.
        if (sHelper == null) {
            sHelper = new DatabaseHelper(context.getApplicationContext());
        }
        sUsageCount++;
        return sHelper;
    }

    /**
     * Counts one release; the last one closes the helper. A null helper, or one that is no longer
     * the shared instance, is ignored, so a double release cannot close a newer helper.
     */
    public static synchronized void releaseHelper(DatabaseHelper helper) {
        if (helper == null || helper != sHelper) {
            return;
        }
        sUsageCount--;
        // The count never stays below 0. After the close it is reset, so the next getHelper opens
        // a new helper and starts at 1.
        if (sUsageCount <= 0) {
            sHelper.close();
            // Cleared so that releasing the closed instance again is ignored by the identity
            // check.
            sHelper = null;
            sUsageCount = 0;
        }
    }
}
