/*
 * Immutable reply carrying a list of historical candles for one instrument and timeframe, plus
 * flags for an error and for older values. The nested AdditionalLoading subtype is the same reply
 * with oldValues fixed to false.
 */
package org.fendarel.startfx.forex.club.trading.app.events.history;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;

public class HistoryCandlesResponseEvent {
    public final String instrumentName;
    public final String timeframe;
    public final boolean wasError;
    public final boolean oldValues;
    public final List<CandleInfoHs> historyCandles;

    public HistoryCandlesResponseEvent(String instrumentName, String timeframe, boolean wasError, List<CandleInfoHs> historyCandles,boolean oldValues) {
        this.instrumentName = instrumentName;
        this.timeframe = timeframe;
        this.wasError = wasError;
        this.historyCandles = historyCandles;
        this.oldValues=oldValues;
    }

    public static class AdditionalLoading extends HistoryCandlesResponseEvent {
        public AdditionalLoading(String instrumentName, String timeframe, boolean wasError, List<CandleInfoHs> historyCandles) {
            // AdditionalLoading always passes false for oldValues and hands every other argument
            // to the parent constructor unchanged.
            super(instrumentName, timeframe, wasError, historyCandles,false);
        }
    }
}
