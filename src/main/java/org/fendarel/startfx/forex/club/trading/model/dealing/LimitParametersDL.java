/*
 * Carries an instrument, lot and price, with optional take-profit and stop-loss volumes, each
 * starting at zero beside its has flag.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.math.BigDecimal;

public class LimitParametersDL {
    public InstrumentDL instrumentDL;

    public long lot;

    public BigDecimal price;

    public boolean hasStopLoss;

    public boolean hasTakeProfit;

    public BigDecimal takeProfitVolume = new BigDecimal("0.0");

    public BigDecimal stopLossVolume = new BigDecimal("0.0");
}
