/*
 * A holder of a message and an int code, each set once by the constructor.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class LoginInOtherTerminalEvent {
    public final String message;
    public final int code;

    public LoginInOtherTerminalEvent(String message,int code) {
        this.message = message;
        this.code = code;
    }
}
