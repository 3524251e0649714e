/*
 * Request and reply types for switching the quote type. In.Change carries two int settings, type
 * and marketRange, and Out answers with a Reject holding a code and message, or an empty
 * Successful.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class ChangeQuoteTypeEvents {

    private ChangeQuoteTypeEvents() {
    }

    public static class In {

        private In() {
        }

        public static class Change {
            public final int type;
            public final int marketRange;
            /**
             * Both ints pass through unchecked, so any allowed range is left to the sender and the
             * handler.
             */
            public Change(int type, int marketRange) {
                this.type = type;
                this.marketRange = marketRange;
            }
        }
    }

    public static class Out {
        private Out() {
        }

        public static class Reject {
            public final int errorCode;
            public final String errorMessage;

            public Reject(int errorCode,String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }

        public static class Successful {
        }
    }
}
