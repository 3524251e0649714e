/*
 * Lists the three values an InstrumentRT's type field can take.
 */
package org.fendarel.startfx.forex.club.trading.model.realtime;

public enum InstrumentTypeRT {
    FOREX,
    INDEX,
    CFD
}
