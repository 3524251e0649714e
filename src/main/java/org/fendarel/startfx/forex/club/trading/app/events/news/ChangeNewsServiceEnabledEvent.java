/*
 * Holder with a private constructor for two field-less messages, Stop and Start, each recognised
 * purely by its class.
 */
package org.fendarel.startfx.forex.club.trading.app.events.news;

@SuppressWarnings("EmptyClass")
public class ChangeNewsServiceEnabledEvent {

    private ChangeNewsServiceEnabledEvent() {
       /*don't instantiate*/
    }

    /*-----------------------------------------------------------------------------------------------------------------*/

    public static class Stop {
    }

    public static class Start {
    }
}
