/*
 * Immutable message carrying a single link string, stored without checks.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class OpenLinkEvent {

    public final String link;

    public OpenLinkEvent(String link) {
        this.link = link;
    }
}
