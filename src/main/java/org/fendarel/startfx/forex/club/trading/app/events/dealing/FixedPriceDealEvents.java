/*
 * Messages for a deal at a fixed price. In offers Open with deal parameters, Close for an
 * instrument, Cancel and ConfirmPrice. Out reports a Reject, a DealCompleted with its position, a
 * PriceReceived, a PriceValidProgress counter and a MayCancel marker. The order in which Out
 * messages arrive is decided by the sender, not by these types.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

public class FixedPriceDealEvents {

    private FixedPriceDealEvents() {
    }

    public static class In {

        private In() {
        }

        public static class Open {
            public final DealParametersDL dealParametersDL;

            public Open(DealParametersDL dealParametersDL) {
                this.dealParametersDL = dealParametersDL;
            }
        }

        public static class Close {
            /**
             * Close names only the instrument; it carries no position or price.
             */
            public final InstrumentDL instrumentDL;

            public Close(InstrumentDL instrumentDL) {
                this.instrumentDL = instrumentDL;
            }
        }

        public static class Cancel {
        }

        public static class ConfirmPrice {
        }
    }

    public static class Out {

        private Out() {
        }

        public static class Reject {
            public final String message;
            public final int errorCode;

            /**
             * The arguments run message first, then errorCode, which is the reverse of the Reject
             * types in the change events. Swapped arguments would fail to compile only because the
             * types differ.
             */
            public Reject(String message, int errorCode) {
                this.message = message;
                this.errorCode = errorCode;
            }
        }

        public static class DealCompleted {
            public final PositionDL positionDL;

            public DealCompleted(PositionDL positionDL) {
                this.positionDL = positionDL;
            }
        }

        public static class PriceValidProgress {
            public final int max;
            public final int progress;

            /**
             * Stores a step count and its maximum as plain ints. Neither value is checked, so max
             * 0 or progress 12 of max 10 pass through unchanged. A receiver computing a fraction
             * should divide as floating point, because int division 3 / 10 gives 0.
             */
            public PriceValidProgress(int max, int progress) {
                this.max = max;
                this.progress = progress;
            }
        }

        public static class PriceReceived {
            /**
             * The offered price as BigDecimal, passed on unchanged.
             */
            public final BigDecimal price;

            public PriceReceived(BigDecimal price) {
                this.price = price;
            }
        }

        public static class MayCancel {
        }
    }
}
