/*
 * Immutable message carrying one int page position, stored without range checks.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class ViewPagerPageSelectedEvent {
    public final int position;

    public ViewPagerPageSelectedEvent(int position) {
        this.position = position;
    }
}
