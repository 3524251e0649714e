/*
 * Immutable message with one flag, popToFirstFragment, chosen at construction time.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class PopBackStackEvent {
    public final boolean popToFirstFragment;

    public PopBackStackEvent(boolean popToFirstFragment) {
        this.popToFirstFragment = popToFirstFragment;
    }
}
