/*
 * An empty marker type with no fields; only its class carries meaning.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class NotConnectedToDealingEvent {

}
