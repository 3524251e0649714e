/*
 * Immutable message pairing an instrument with the trade operation chosen for it, one of the three
 * values in the nested enum.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;

public class TradeOperationSelectedEvent {

    public final InstrumentDL instrument;
    public final TradeOperation tradeOperation;

    public TradeOperationSelectedEvent(InstrumentDL instrument,TradeOperation tradeOperation) {
        this.instrument=instrument;
        this.tradeOperation=tradeOperation;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public enum TradeOperation {
        /**
         * Declaration order fixes the ordinals 0 to 2, from OPEN_POSITION to CHANGE_LIMITATION.
         */
        OPEN_POSITION,
        CLOSE_POSITION,
        CHANGE_LIMITATION
    }
}
