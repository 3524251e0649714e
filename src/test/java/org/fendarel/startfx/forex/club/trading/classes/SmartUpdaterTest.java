package org.fendarel.startfx.forex.club.trading.classes;

import java.util.concurrent.TimeUnit;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

@RunWith(FXRobolectricTestRunner.class)
public class SmartUpdaterTest {

    /** An update that calls stop is the last one. */
    @Test
    public void stopInsideTheUpdateEndsTheUpdates() {
        // An array, so the anonymous class can change the count.
        final int[] updates = {0};
        new SmartUpdater(100) {
            @Override
            protected void onUpdate() {
                updates[0]++;
                stop();
            }
        }.start();
        // A whole second of looper time leaves room for more updates, so a count of 1 shows stop
        // ended them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Assert.assertEquals(1, updates[0]);
    }
}
