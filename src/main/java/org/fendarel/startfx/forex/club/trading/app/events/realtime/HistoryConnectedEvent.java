/*
 * No fields; the event type alone marks this notification.
 */
package org.fendarel.startfx.forex.club.trading.app.events.realtime;

public class HistoryConnectedEvent {
    public HistoryConnectedEvent() {
    }
}
