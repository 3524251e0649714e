/*
 * Carries one quote value for one field of an instrument at a given time, with every reference
 * final and set once by the constructor. toString prints the value with toPlainString, so value
 * must not be null there.
 */
package org.fendarel.startfx.forex.club.trading.model.realtime;

import java.math.BigDecimal;
import java.util.Date;

public final class QuoteTickRT {

    public final String instrumentName;
    public final InstrumentFieldRT instrumentField;
    public final Date time;
    public final BigDecimal value;

    public QuoteTickRT(String instrumentName, InstrumentFieldRT instrumentField, Date time, BigDecimal value) {
        this.instrumentName = instrumentName;
        this.instrumentField = instrumentField;
        this.time = time;
        this.value = value;
    }


    @Override
    public String toString() {
        return String.format("'%s | %s | %s | %s'", instrumentName, instrumentField, time, value.toPlainString());
    }
}
