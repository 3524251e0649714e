/*
 * Carries the inputs for a deal: instrument, lot, direction, and optional take-profit and
 * stop-loss volumes, each volume starting at zero beside its has flag.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.io.Serializable;
import java.math.BigDecimal;

public class DealParametersDL implements Serializable {

    public InstrumentDL instrumentDL;

    public long lot = -1;

    public PositionDL.PositionType positionType;

    public boolean hasTakeProfit;
    public BigDecimal takeProfitVolume = new BigDecimal("0.0");

    public boolean hasStopLoss;
    public BigDecimal stopLossVolume = new BigDecimal("0.0");
}
