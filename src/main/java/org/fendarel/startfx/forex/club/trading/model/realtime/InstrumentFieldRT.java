/*
 * Names the quote field a tick, candle or instrument refers to; CandleInfoHs stores it by ordinal,
 * so order matters.
 */
package org.fendarel.startfx.forex.club.trading.model.realtime;

public enum InstrumentFieldRT {
    ASK,
    BID,
    MEDIUM,
    LAST,
    PERCENT
}
