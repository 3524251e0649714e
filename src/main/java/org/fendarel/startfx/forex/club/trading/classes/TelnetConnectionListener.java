package org.fendarel.startfx.forex.club.trading.classes;

/**
 * Telnet connection listener
 */
public interface TelnetConnectionListener {

    /**
     * Called when line was sent
     * @param line - Line that was sent
     */
    void onSentLine(String line);

    /**
     * Called when line was received
     * @param line - Line that was received
     */
    void onReceivedLine(String line);

    /**
     * Called when connection was opened
     * @param endPoint - EndPoint to which connection was opened
     */
    void onConnectionOpened(String endPoint);

    /**
     * Called when connection was closed
     */
    void onConnectionClosed();

    /**
     * Called when exception occur on connection (sending or receiving)
     * @param ex - Exception that occurs
     */
    void onConnectionError(Exception ex);
}
