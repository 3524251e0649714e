package org.fendarel.startfx.forex.club.trading.app;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the application. Events are posted and delivered on the main thread.
 */
public class BusProvider {

    /**
     * Otto's default Bus enforces the main thread, so a post or register from another thread
     * throws.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }

}
