/*
 * An empty marker type with no fields; receivers can react only to its arrival.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class ConnectionLostEvent {
}
