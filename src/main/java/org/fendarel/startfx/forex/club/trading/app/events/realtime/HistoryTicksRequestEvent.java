/*
 * Immutable request for a number of historical ticks of one named instrument; the count is not
 * range-checked.
 */
package org.fendarel.startfx.forex.club.trading.app.events.realtime;

public class HistoryTicksRequestEvent {

    public final String instrumentName;
    public final int tickCount;

    public HistoryTicksRequestEvent(String instrumentName, int tickCount) {
        this.instrumentName = instrumentName;
        this.tickCount = tickCount;
    }

}
