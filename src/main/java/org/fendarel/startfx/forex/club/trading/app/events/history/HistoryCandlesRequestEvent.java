/*
 * Immutable request for historical candles of one instrument: how many candles, at which time
 * interval, and starting from which date.
 */
package org.fendarel.startfx.forex.club.trading.app.events.history;

import java.util.Date;

public class HistoryCandlesRequestEvent {

    public final int candlesCount;
    public final String timeInterval;
    public final String instrumentName;
    public final Date dateFrom;

    /**
     * The arguments come in a different order from the field declarations, with the instrument
     * name first.
     */
    public HistoryCandlesRequestEvent(String instrumentName,int candlesCount, String timeInterval,Date dateFrom) {
        this.timeInterval = timeInterval;
        this.candlesCount = candlesCount;
        this.instrumentName = instrumentName;
        this.dateFrom=dateFrom;
    }

}
