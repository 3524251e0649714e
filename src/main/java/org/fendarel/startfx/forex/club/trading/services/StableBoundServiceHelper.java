/*
 * Keeps a bound service running for a short time after its last unbind, so a quick unbind and
 * rebind does not destroy it. The constructor starts the service explicitly, so it is started as
 * well as bound; onUnbind schedules stopSelf after mStableTime ms, 200 by default, and onBind or
 * onRebind cancels that pending stop. The Handler is created with the object, so it must be built
 * on a thread with a Looper.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class StableBoundServiceHelper {

    private static final String TAG = StableBoundServiceHelper.class.getSimpleName();

    private Service mBoundService;
    private int mStableTime = 200;

    private Runnable mUndoKeepRunnable = new Runnable() {
        @Override
        public void run() {
            keepService(false);
        }
    };

    private Handler mHandler = new Handler();

    public StableBoundServiceHelper(Service boundService) {
        this.mBoundService = boundService;
        keepService(true);
    }

    public void onBind() {
        FLog.v(TAG, "onBind");
        mHandler.removeCallbacks(mUndoKeepRunnable);
    }

    public void onRebind() {
        FLog.v(TAG, "onRebind");
        mHandler.removeCallbacks(mUndoKeepRunnable);
    }

    public boolean onUnbind() {
        mHandler.postDelayed(mUndoKeepRunnable, mStableTime);
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    public final void setStableTime(int stableTimeMs) {
        this.mStableTime = stableTimeMs;
    }

    private void keepService(boolean keep) {
        FLog.v(TAG, "keepService " + keep);
        if (keep) {
            mBoundService.startService(new Intent(mBoundService.getApplicationContext(), mBoundService.getClass()));
        } else {
            mBoundService.stopSelf();
        }
    }

}
