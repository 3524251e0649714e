/*
 * Immutable reply for one instrument holding an error flag and a list of QuoteTickRT ticks. The
 * list reference is assigned directly, so later changes to that list show through this event.
 */
package org.fendarel.startfx.forex.club.trading.app.events.realtime;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class HistoryTicksResponseEvent {

    public final String instrumentName;
    public final boolean wasError;
    public final List<QuoteTickRT> historyTicks;

    public HistoryTicksResponseEvent(String instrumentName, boolean wasError, List<QuoteTickRT> historyTicks) {
        this.instrumentName = instrumentName;
        this.wasError = wasError;
        this.historyTicks = historyTicks;
    }
}
