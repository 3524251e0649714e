/*
 * Messages for logging in to dealing. In.MakeLogin carries a login and password, and
 * In.CancelLogin aborts the attempt. Out reports LoggedIn, LoginRejected with a code and message,
 * an empty NetworkError, or Blocked with a message. The three classes that hold a password
 * override toString to print asterisks in its place. Logged events therefore leave the password
 * out of the text, while the public field still holds it.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class DealingLoginEvents {
    public static class In {
        private In() {
        }

        public static class MakeLogin {
            public final String login;
            public final String password;

            public MakeLogin(String login, String password) {
                this.login = login;
                this.password = password;
            }

            @Override
            public String toString() {
                // Prints the same asterisks whatever the password's length or value, null
                // included. The login is shown in single quotes, or as 'null' when it is absent.
                return "MakeLogin{" +
                        "login='" + login + '\'' +
                        ", password= *** " +
                        '}';
            }
        }

        public static class CancelLogin {
        }
    }

    public static class Out {
        private Out() {
        }


        public static class LoggedIn {
            public final String login;
            public final String password;

            /**
             * Echoes the credentials that succeeded. The toString masks the password in the same
             * way as MakeLogin.
             */
            public LoggedIn(String login, String password) {
                this.login = login;
                this.password = password;
            }

            @Override
            public String toString() {
                return "LoggedIn{" +
                        "login='" + login + '\'' +
                        ", password=" +
                        " *** " +
                        '}';
            }
        }

        public static class LoginRejected {
            public final String login;
            public final String password;
            public final int rejectCode;
            public final String rejectMessage;

            /**
             * Keeps the rejected credentials together with the reject code and message. A null
             * rejectMessage prints as 'null' inside the quotes.
             */
            public LoginRejected(String login, String password, int rejectCode, String rejectMessage) {
                this.login = login;
                this.password = password;
                this.rejectCode = rejectCode;
                this.rejectMessage = rejectMessage;
            }

            @Override
            public String toString() {
                return "LoginRejected{" +
                        "login='" + login + '\'' +
                        ", password= *** " +
                        ", rejectCode=" + rejectCode +
                        ", rejectMessage='" + rejectMessage + '\'' +
                        '}';
            }
        }

        public static class NetworkError {
        }

        public static class Blocked {
            public final String message;

            /**
             * Blocked carries only a message and no code, unlike LoginRejected.
             */
            public Blocked(String message) {
                this.message = message;
            }
        }
    }
}
