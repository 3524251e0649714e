package org.fendarel.startfx.forex.club.trading.classes;

import org.fendarel.startfx.forex.club.trading.app.FLog;

/**
 * Class that implements functionality to send/receive lines via TCP
 *
 */
public class TelnetConnection {
    private static final String TAG = TelnetConnection.class.getSimpleName();

    private BinaryConnection mBinaryConnection;

    private TelnetConnectionListener mOuterConnectionListener = new TelnetConnectionBaseListener();

    /**
     * Adapts byte-level callbacks to line-based ones for the outer listener.
     */
    private BinaryConnectionListener mInnerConnectionListener = new BinaryConnectionListener() {

        @Override
        public void onSent(BinaryData binaryData) {
            // userData holds the original line given to sendLine, not the bytes, so any embedded
            // CRLF becomes several reported lines.
            String lines = (String) binaryData.userData;

            for (String line : lines.split("\r\n")) {
                FLog.v(TAG, " >>> telnet >>> " + line);
                mOuterConnectionListener.onSentLine(line);
            }
        }

        @Override
        public void onReceived(BinaryData binaryData) {
            // Decoded with the platform default charset.
            String line = new String(binaryData.bytes);
            FLog.v(TAG, " <<< telnet <<< " + line);
            mOuterConnectionListener.onReceivedLine(line);
        }

        @Override
        public void onConnectionError(Exception ex) {
            mOuterConnectionListener.onConnectionError(ex);
        }

        @Override
        public void onConnectionOpened(String to) {
            mOuterConnectionListener.onConnectionOpened(to);
        }

        @Override
        public void onConnectionClosed() {
            mOuterConnectionListener.onConnectionClosed();
        }
    };

    /**
     * Constructor
     * @param host - Host name or IP address
     * @param port - Port number
     */
    public TelnetConnection(String host, int port) {

        // Incoming bytes are split into packets at CRLF, so each onReceived carries one line.
        mBinaryConnection = new BinaryConnection(host, port, new DelimitedPacketReader("\r\n"));
        mBinaryConnection.setConnectionListener(mInnerConnectionListener);
    }

    /**
     * Set listener
     * @param listener - Listener
     */
    public void setConnectionListener(TelnetConnectionListener listener) {
        mOuterConnectionListener = listener;

        if (mOuterConnectionListener == null) {
            // set empty listener so callers don't have to deal with 'null'
            mOuterConnectionListener = new TelnetConnectionBaseListener();
        }
    }

    /**
     * Send one line
     * @param line - Data to send
     */
    public void sendLine(String line) {
        // CRLF is appended here, so callers pass a line without its terminator.
        mBinaryConnection.send(new BinaryData((line + "\r\n").getBytes(), line));
    }

    /**
     * Connect to server
     */
    public void connect() {
        mBinaryConnection.connect();
    }

    /**
     * Disconnect from server
     */
    public void disconnect() {
        mBinaryConnection.disconnect();
    }

}
