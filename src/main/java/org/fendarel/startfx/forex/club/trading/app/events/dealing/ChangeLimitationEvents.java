/*
 * Messages for changing the take-profit and stop-loss limits of a position. In.Change carries a
 * LimitParametersDL and In.Cancel withdraws the request. Out reports either a Reject with a code
 * and message, or a Successful naming the position and its resulting levels. The outer, In and Out
 * holders have private constructors, so only the nested classes are instantiated.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.model.dealing.LimitParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

public class ChangeLimitationEvents {

    private ChangeLimitationEvents() {
    }


    public static class In {

        private In() {
        }

        public static class Change {
            public final LimitParametersDL limitParametersDL;

            public Change(LimitParametersDL limitParametersDL) {
                this.limitParametersDL = limitParametersDL;
            }
        }

        public static class Cancel {
        }
    }

    public static class Out {

        private Out() {
        }

        public static class Reject {
            public final int errorCode;
            public final String errorMessage;

            public Reject(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }

        public static class Successful {
            public final PositionDL position;
            public final BigDecimal takeProfit;
            public final BigDecimal stopLoss;

            /**
             * Returns the position together with both limits as BigDecimal. Nothing here checks
             * the limits against each other or against the position, and a null passed for either
             * is stored as null.
             */
            public Successful(PositionDL position, BigDecimal takeProfit, BigDecimal stopLoss) {
                this.position = position;
                this.takeProfit = takeProfit;
                this.stopLoss = stopLoss;
            }
        }
    }
}
