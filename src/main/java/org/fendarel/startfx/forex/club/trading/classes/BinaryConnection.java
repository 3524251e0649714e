/*
 * Facade over BinaryConnectionRunner that keeps the address, port, packet reader and listener, and
 * builds a fresh runner with address rotation on each connect. Sends and disconnects go to the
 * current runner and do nothing before the first connect. The listener reaches a runner only at
 * connect, so setting it later affects only the next connection.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import naga.PacketReader;

public class BinaryConnection {
    private static final String TAG = BinaryConnection.class.getSimpleName();

    private String mAddress;
    private int mPort;

    private BinaryConnectionListener mOuterConnectionListener;
    private PacketReader mPacketReader;
    private BinaryConnectionRunner mBinaryConnectionRunner;

    public BinaryConnection(final String address, final int port, PacketReader packetReader) {
        mAddress = address;
        mPort = port;
        mPacketReader = packetReader;
    }

    public void setConnectionListener(final BinaryConnectionListener bcl) {
        mOuterConnectionListener = bcl;
    }

    public void connect() {
        if (mBinaryConnectionRunner != null) {
            // Detaching first sends any late callbacks from the old thread to a no-op listener, so
            // they never reach the new listener.
            mBinaryConnectionRunner.setConnectionListener(null);
            mBinaryConnectionRunner.stop();
        }
        mBinaryConnectionRunner = new BinaryConnectionRunner(mAddress, mPort, mPacketReader, true);
        mBinaryConnectionRunner.setConnectionListener(mOuterConnectionListener);
        mBinaryConnectionRunner.start();
    }

    public void send(BinaryData binaryData) {
        if (mBinaryConnectionRunner != null) {
            mBinaryConnectionRunner.send(binaryData);
        }
    }

    public void disconnect() {
        if (mBinaryConnectionRunner != null) {
            mBinaryConnectionRunner.stop();
        }
    }
}
