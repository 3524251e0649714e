/*
 * Repeats onUpdate on the Handler's thread: start posts the first run at once, and each run
 * reposts itself after the given delay until stop is called.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import android.os.Handler;

public abstract class SmartUpdater implements Runnable {

    /**
     * Created together with the object, so runs happen on the looper of the thread that
     * constructed it.
     */
    private Handler mHandler = new Handler();

    private int mDelayBetweenUpdates;

    private Object mUserData;

    private boolean mRunning;

    public SmartUpdater(int delay) {
        mDelayBetweenUpdates = delay;
    }

    public SmartUpdater(int delay, Object userData) {
        mDelayBetweenUpdates = delay;
        mUserData = userData;
    }

    public void start() {
        mRunning = true;
        mHandler.post(this);
    }

    /**
     * Clears the flag and drops the pending post, so no further run occurs.
     */
    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        onUpdate();
        // Rescheduling comes after onUpdate, so it is skipped when onUpdate called stop.
        if (mRunning) {
            mHandler.postDelayed(this, mDelayBetweenUpdates);
        }
    }

    public void setUserData(Object data) {
        mUserData = data;
    }

    public Object getUserData() {
        return mUserData;
    }

    /**
     * Override it to implement updating
     */
    protected abstract void onUpdate();
}
