/*
 * No payload; receiving an instance of this class is the signal.
 */
package org.fendarel.startfx.forex.club.trading.app.events.news;

public class ChangeLanguageEvent {
    public ChangeLanguageEvent() {
    }
}
