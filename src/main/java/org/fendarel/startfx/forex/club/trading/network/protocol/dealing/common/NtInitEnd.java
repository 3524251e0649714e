package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on REAL and DEALER: the login data is complete. Once both connections have sent
 * it the login is done.
 * <pre>
 * id 2, body = (empty)
 * </pre>
 */
public class NtInitEnd extends BasePacket {

    public NtInitEnd() {
    }

    @Override
    public int size() {
        // No body. The frame is just a length of 2 plus the packet id, 6 bytes in all.
        return 0;
    }

    /**
     * There is nothing to write or read, but TransportPacket still checks that the body is empty.
     */
    @Override
    public void write(ByteBuffer bb) {
    }

    @Override
    public void read(ByteBuffer bb) {
    }

    @Override
    public String toString() {
        return "NtInitEnd{}";
    }
}
