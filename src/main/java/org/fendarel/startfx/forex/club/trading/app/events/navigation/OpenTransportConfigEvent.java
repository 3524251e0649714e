/*
 * Holds no state; its type is the entire message.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class OpenTransportConfigEvent {
    public OpenTransportConfigEvent() {
    }
}
