/*
 * Implements all three ConnectionListener callbacks as no-ops, so subclasses override only the
 * ones they need.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices;

public class ConnectionBaseListener implements ConnectionListener {
    @Override
    public void onConnectionError(Exception e) {
        // Do nothing
    }

    @Override
    public void onProtocolError(Exception e) {
        // Do nothing
    }

    @Override
    public void onConnected(String address) {
        // Do nothing
    }
}
