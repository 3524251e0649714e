package org.fendarel.startfx.forex.club.trading.utils;

import android.widget.Toast;

import org.fendarel.startfx.forex.club.trading.app.FLog;

/**
 * Displays a Toast based on the duration of time.
 */
public class ToastExpander {

    /**
     * Log tag
     */
    public static final String TAG = "ToastExpander";

    /**
     * Shows toast for given duration
     *
     * @param aToast                - Toast to show
     * @param durationInMilliseconds - toast duration
     */
    public static void showFor(final Toast aToast, final long durationInMilliseconds) {
        // The toast's own length stays short; a visible duration is built by re-showing it about
        // once per second.
        aToast.setDuration(Toast.LENGTH_SHORT);

        Thread t = new Thread() {
            long timeElapsed = 0;

            public void run() {
                try {
                    // Keeps re-showing until elapsed time passes the duration, so the toast can
                    // stay up to about a second longer than asked.
                    while (timeElapsed <= durationInMilliseconds) {
                        long start = System.currentTimeMillis();
                        aToast.show();
                        sleep(1000);
                        timeElapsed += (System.currentTimeMillis() - start);
                    }
                } catch (InterruptedException e) {
                    FLog.e(TAG, e.toString());
                }
            }
        };
        t.start();
    }
}
