/*
 * Callbacks from BinaryConnectionRunner; onConnectionOpened receives the address actually dialed.
 */
package org.fendarel.startfx.forex.club.trading.classes;

public interface BinaryConnectionListener {
    void onSent(BinaryData binaryData);

    void onReceived(BinaryData binaryData);

    void onConnectionError(Exception e);

    void onConnectionOpened(String host);

    void onConnectionClosed();
}
