/*
 * Request and reply types for reports. In.Request carries report parameters and In.Cancel
 * withdraws the request. Out answers with a Reject holding a code and message, or a Successful
 * whose HTMLContent holds the report as one HTML string.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

import org.fendarel.startfx.forex.club.trading.model.dealing.ReportParametersDL;

public class ReportsEvents {

    private ReportsEvents() {
    }

    public static class Out {
        private Out() {
        }

        public static class Reject {
            public final int errorCode;
            public final String errorMessage;

            /**
             * Takes errorCode before errorMessage, like the change events and unlike the deal
             * Rejects.
             */
            public Reject(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }

        public static class Successful {
            public final String HTMLContent;

            /**
             * Keeps whatever string the sender supplies; nothing here parses or checks the HTML.
             */
            public Successful(String HTMLContent) {
                this.HTMLContent = HTMLContent;
            }
        }
    }

    public static class In {

        private In() {
        }

        public static class Cancel {

        }

        public static class Request {
            public final ReportParametersDL reportParametersDL;

            /**
             * Wraps the parameters unchanged; any validation of them happens wherever the request
             * is handled.
             */
            public Request(ReportParametersDL reportParametersDL) {
                this.reportParametersDL = reportParametersDL;
            }
        }
    }
}
