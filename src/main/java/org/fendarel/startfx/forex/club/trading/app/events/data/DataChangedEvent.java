/*
 * Notification types that announce changed client data. Most are empty markers or hold a single
 * value: an instrument set, a deposit, a network exception or a news flag. QuoteTicksListChanged
 * wraps a batch of quote ticks and offers lookups by instrument name. Both lookups match names
 * ignoring case and scan the whole list on each call, so a receiver that checks many instruments
 * pays one pass per query.
 */
package org.fendarel.startfx.forex.club.trading.app.events.data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class DataChangedEvent {

    public static class UserInfoChanged {
    }

    public static class PositionsChanged {
    }

    public static class QuoteTicksListChanged {
        public final List<QuoteTickRT> quoteTicks;

        public QuoteTicksListChanged(List<QuoteTickRT> quoteTicks) {
            this.quoteTicks = quoteTicks;
        }

        /**
         * Stops at the first tick whose name matches ignoring case, and an empty list gives false.
         * A null argument never matches. A tick with a null instrumentName throws
         * NullPointerException.
         */
        public boolean hasTickForInstrument(String instrumentName) {
            boolean result = false;
            for (QuoteTickRT quoteTickRT : this.quoteTicks) {
                if (quoteTickRT.instrumentName.equalsIgnoreCase(instrumentName)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Keeps the matching tick with the latest time. For example, EURUSD ticks at 10:00 and
         * 10:05 yield the 10:05 one in either list order. On equal times the earlier list entry
         * stays, because before() is false. No match returns null.
         */
        public QuoteTickRT getLastTickForInstrument(String instrumentName) {
            QuoteTickRT result = null;
            for (QuoteTickRT quoteTickRT : quoteTicks) {
                if (quoteTickRT.instrumentName.equalsIgnoreCase(instrumentName)) {
                    if (result == null || result.time.before(quoteTickRT.time)) {
                        result = quoteTickRT;
                    }
                }
            }
            return result;
        }

    }

    public static class InstrumentListChanged {
        public final Set<InstrumentDL> instruments;

        public InstrumentListChanged(Set<InstrumentDL> instruments) {
            this.instruments = instruments;
        }
    }

    public static class DepositChanged {
        public final BigDecimal deposit;

        public DepositChanged(BigDecimal deposit) {
            this.deposit = deposit;
        }
    }

    public static class NetworkError {
        public final Exception exception;

        public NetworkError(Exception exception) {
            this.exception = exception;
        }
    }

    public static class ServerInfoChanged {
    }

    public static class NewsUpdated {

        /**
         * Stores whether this news update follows a subscription; the flag is only carried, not
         * acted on here.
         */
        public final boolean afterSubscribing;

        public NewsUpdated(boolean afterSubscribing) {
            this.afterSubscribing = afterSubscribing;
        }
    }
}
