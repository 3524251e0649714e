package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on REAL: the demo deposit was changed.
 * <pre>
 * id 204, body = (empty)
 * </pre>
 */
public class NtChangeDepoConfirmMD extends BasePacket {

    public NtChangeDepoConfirmMD() {
    }

    @Override
    public int size() {
        // The body is empty. Size is 0, and write and read leave the buffer position unchanged.
        return 0;
    }

    @Override
    public void write(ByteBuffer bb) {
    }

    @Override
    public void read(ByteBuffer bb) {
    }

    @Override
    public String toString() {
        return "NtChangeDepoConfirmMD{}";
    }
}
