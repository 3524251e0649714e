/*
 * An empty marker type with no data, so only its class and its arrival matter.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

public class DealTimeExpireOfflineEvent {
}
