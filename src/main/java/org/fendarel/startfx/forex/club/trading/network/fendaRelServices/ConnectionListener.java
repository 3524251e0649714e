package org.fendarel.startfx.forex.club.trading.network.fendaRelServices;

/**
 * In order to make things easier for client side, all callbacks passed to this listener
 * are delivered through the connection's Handler.
 */
public interface ConnectionListener {
    void onConnectionError(Exception e);
    void onProtocolError(Exception e);
    void onConnected(String address);
}
