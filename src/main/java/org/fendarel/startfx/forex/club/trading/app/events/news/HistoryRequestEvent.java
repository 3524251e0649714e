/*
 * Empty message; the request is conveyed entirely by its type.
 */
package org.fendarel.startfx.forex.club.trading.app.events.news;

@SuppressWarnings("EmptyClass")
public class HistoryRequestEvent {
    public HistoryRequestEvent() {
    }
}
