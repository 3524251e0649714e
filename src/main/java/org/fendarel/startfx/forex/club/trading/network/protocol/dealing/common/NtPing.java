package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Client to server on REAL and DEALER every 15 s after login; no reply is expected.
 * <pre>
 * id 4, body = (empty)
 * </pre>
 */
public class NtPing extends BasePacket {

    public NtPing() {
    }

    @Override
    public int size() {
        // No body. A ping frame is 6 bytes: a length of 2 plus id 4.
        return 0;
    }

    @Override
    public void write(ByteBuffer bb) {
    }

    /**
     * There is nothing to read, and any body bytes make parseFrom throw.
     */
    @Override
    public void read(ByteBuffer bb) {
    }

    @Override
    public String toString() {
        return "NtPing{}";
    }
}
