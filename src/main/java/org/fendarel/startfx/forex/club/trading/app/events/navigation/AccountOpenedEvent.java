/*
 * Immutable message carrying one flag, ForceLogin, set at construction.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class AccountOpenedEvent {
    public final boolean ForceLogin;

    public AccountOpenedEvent(boolean forceLogin) {
        ForceLogin = forceLogin;
    }
}
