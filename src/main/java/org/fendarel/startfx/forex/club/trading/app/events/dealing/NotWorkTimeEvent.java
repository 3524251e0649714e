/*
 * Two message-only variants, OnStart and OnDeal, let a receiver tell apart when a not-work-time
 * notice arrives. The outer class cannot be instantiated.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class NotWorkTimeEvent {

    private NotWorkTimeEvent() {
    }

    public static class OnStart {
        public final String message;

        public OnStart(String message) {
            this.message = message;
        }
    }

    public static class OnDeal {
        public final String message;

        public OnDeal(String message) {
            this.message = message;
        }
    }
}
