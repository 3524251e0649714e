package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on DEALER: the password was changed.
 * <pre>
 * id 114, body = (empty)
 * </pre>
 */
public class NtPasswordChanged extends BasePacket {

    public NtPasswordChanged() {
    }

    @Override
    public int size() {
        // The body is empty: size() is 0 and write() and read() do nothing, so the packet id alone
        // carries the meaning.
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
        return "NtPasswordChanged{}";
    }
}
