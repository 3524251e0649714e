/*
 * Pairs one inbound message, In, which carries a long id, with two outbound results under Out:
 * Successful holds the content string and Error holds an error message. BodyEvents and Out have
 * private constructors, so outside code can create only In, Successful and Error.
 */
package org.fendarel.startfx.forex.club.trading.app.events.news;

/**
 * Хранилище Event'ов облости Body.
 */
@SuppressWarnings("EmptyClass")
public class BodyEvents {

    private BodyEvents() {
       /*don't instantiate*/
    }

    /*-------------------------------------------------------------------------------------------------------------*/

    public static class In {
        public final long id;

        public In(long id) {
            this.id = id;
        }
    }

    /*-------------------------------------------------------------------------------------------------------------*/

    public static class Out {
        private Out() {
            /*don't instantiate*/
        }

        public static class Successful {

            public final String content;

            public Successful(String content) {
                this.content = content;
            }

        }

        /**
         * Inside Out, this nested Error shadows java.lang.Error, so any reference there to the JVM
         * type must be fully qualified.
         */
        public static class Error {

            public final String errorMessage;

            public Error(String errorMessage) {
                this.errorMessage = errorMessage;
            }

        }
    }
}
