/*
 * Messages for an instant deal at the market price. In.Open and In.Close each pair the latest
 * quote tick with either the deal parameters or the instrument, and In also offers Cancel and
 * ConfirmRequote. Out reports a Reject, a DealCompleted with the position and the price at the
 * deal moment, a Requote with a new price, its validity progress and a MayCancel marker. The set
 * mirrors the fixed-price messages, adding the tick on requests and the price on completion.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class InstantDealEvents {

    private InstantDealEvents() {
    }

    public static class In {

        private In() {
        }

        public static class Open {
            public final DealParametersDL dealParametersDL;
            public final QuoteTickRT quoteTickRT;//last quote at moment of deal opening

            public Open(DealParametersDL dealParametersDL, QuoteTickRT quoteTickRT) {
                this.dealParametersDL = dealParametersDL;
                this.quoteTickRT = quoteTickRT;
            }
        }

        public static class Close {
            public final InstrumentDL instrumentDL;
            public final QuoteTickRT quoteTickRT;

            /**
             * As with Open, the constructor does not check that the tick belongs to the given
             * instrument; it stores both as passed.
             */
            public Close(InstrumentDL instrumentDL, QuoteTickRT quoteTickRT) {
                this.instrumentDL = instrumentDL;
                this.quoteTickRT = quoteTickRT;
            }
        }

        public static class Cancel {
        }

        public static class ConfirmRequote {
        }
    }

    public static class Out {

        private Out() {
        }

        public static class Reject {
            public final String message;
            public final int errorCode;

            /**
             * Takes message before errorCode, the same order as the fixed-price Reject and the
             * reverse of the change events' Reject.
             */
            public Reject(String message, int errorCode) {
                this.message = message;
                this.errorCode = errorCode;
            }
        }

        public static class DealCompleted {
            public final PositionDL positionDL;
            public final BigDecimal priceAtDealMoment;

            /**
             * The deal-moment price is carried next to the position, so a receiver can read it
             * without relying on any field of PositionDL.
             */
            public DealCompleted(PositionDL positionDL, BigDecimal priceAtDealMoment) {
                this.positionDL = positionDL;
                this.priceAtDealMoment = priceAtDealMoment;
            }
        }

        public static class RequoteValidProgress {
            public final int max;
            public final int progress;

            /**
             * Two ints stored unchecked. For progress 4 of max 8, a floating-point ratio gives
             * 0.5, while int division 4 / 8 gives 0.
             */
            public RequoteValidProgress(int max, int progress) {
                this.max = max;
                this.progress = progress;
            }
        }

        public static class Requote {
            public final BigDecimal price;

            /**
             * The new price offered by a requote. Per the In types, it is answered with
             * ConfirmRequote or Cancel.
             */
            public Requote(BigDecimal price) {
                this.price = price;
            }
        }

        public static class MayCancel {
        }
    }
}
