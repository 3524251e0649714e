/*
 * Request and reply types for changing a demo deposit. In.Change carries the new value as a float,
 * and Out answers with a Reject holding a code and message, or an empty Successful.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class ChangeDemoDepositEvent {

    /**
     * The outer, In and Out classes have private constructors, so only the nested message classes
     * can be created.
     */
    private ChangeDemoDepositEvent() {
    }

    public static class In {

        private In() {
        }

        public static class Change {
            /**
             * A float keeps about seven significant digits, so 12345678.9 is stored as 12345679.
             */
            public final float depositValue;
            public Change(float depositValue) {
                this.depositValue = depositValue;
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
