/*
 * Request and reply types for a password change. In.Request holds the old and the new password
 * strings, and Out answers with a Reject carrying a code and message, or an empty Successful.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class ChangePasswordEvents {

    private ChangePasswordEvents() {
    }

    public static class In {

        private In() {
        }

        /**
         * This class has no toString override, unlike the login messages. Printing it therefore
         * gives the default class name and hash, not the passwords.
         */
        public static class Request {
            public final String oldPassword;
            public final String newPassword;

            public Request(String oldPassword, String newPassword) {
                this.oldPassword = oldPassword;
                this.newPassword = newPassword;
            }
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
        }
    }
}
