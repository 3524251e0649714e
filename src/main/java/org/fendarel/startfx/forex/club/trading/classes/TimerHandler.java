/*
 * Runs one-shot timers on a Handler, each tagged with a caller's token: startTimer posts a
 * runnable that calls onTimeout(token) after the delay, and stopTimer or stopAllTimers remove
 * pending ones.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import android.os.Handler;
import android.os.SystemClock;

import org.fendarel.startfx.forex.club.trading.app.FLog;

/**
 * Timer handler
 */
public abstract class TimerHandler {
    private static final String TAG = TimerHandler.class.getSimpleName();

    private static int sNameCounter = 0;

    private Handler mHandler = new Handler();

    /**
     * Default names count up across instances, giving TimerHandler1, TimerHandler2 and so on for
     * the log lines.
     */
    private String mName = TAG + ++ sNameCounter;

    public void setName(String name) {
        mName = name;
    }

    /// Start delayed task with specified timeout and token
    public void startTimer(final Object token, final long timeoutMs) {
        FLog.v(TAG, mName + ", start timer with token " + token + ": " + timeoutMs + " ms");

        // The token is the post's tag, so stopTimer removes every pending timer started with that
        // same token object.
        mHandler.postAtTime(new Runnable() {
            @Override public void run() {
                FLog.v(TAG, mName + ", alarm timer with token " + token + ": " + timeoutMs + " ms");
                onTimeout(token);
            }
        }, token, SystemClock.uptimeMillis() + timeoutMs);
    }

    /// Stop delayed task by specified token
    public void stopTimer(final Object token) {
        FLog.v(TAG, mName + ", stop timer with token " + token);
        mHandler.removeCallbacksAndMessages(token);
    }

    /// Stop all running timers
    public void stopAllTimers() {
        FLog.v(TAG, mName + ", stop all timers");
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    /// Called when a timer fires
    protected abstract void onTimeout(Object token);
}
