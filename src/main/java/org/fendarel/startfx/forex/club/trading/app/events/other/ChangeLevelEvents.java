/*
 * Groups the change-level exchange: one inbound message, In.ChangeLevel, carries an int level, and
 * three outbound ones sit under Out. Successful and NotifyUI carry nothing, while Reject carries
 * an error code and message. The outer class, In and Out have private constructors and serve only
 * as namespaces.
 */
package org.fendarel.startfx.forex.club.trading.app.events.other;

/**
 * Хранилище Event'ов облости ChangeLevel.
 */
@SuppressWarnings("EmptyClass")
public class ChangeLevelEvents {

    private ChangeLevelEvents() {
       /*don't instantiate*/
    }

    /*-------------------------------------------------------------------------------------------------------------*/

    public static class In {

        private In() {
            /*don't instantiate*/
        }

        public static class ChangeLevel {

            public final int changeLevel;

            public ChangeLevel(int changeLevel) {
                this.changeLevel = changeLevel;
            }

        }
    }

    /*-------------------------------------------------------------------------------------------------------------*/

    public static class Out {
        private Out() {
            /*don't instantiate*/
        }

        public static class Successful{}

        public static class Reject{
            /**
             * The code and message are stored as given; the constructor neither validates nor maps
             * them.
             */
            public final int errorCode;
            public final String errorMessage;

            public Reject(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }

        public static class NotifyUI{}
    }
}
