package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on DEALER, during login or instead of a deal: trading is closed now.
 * <pre>
 * id 207, body = STRING description
 * </pre>
 */
public class NtNotWorkTime extends BasePacket {

    public String description;

    /**
     * There is only a no-argument constructor; description is set by read.
     */
    public NtNotWorkTime() {
    }

    @Override
    public int size() {
        // The whole body is the one string. size, write and read use the same string helpers, so
        // they agree.
        return sizeOfString(description);
    }

    @Override
    public void write(ByteBuffer bb) {
        putString(bb, description);
    }

    @Override
    public void read(ByteBuffer bb) {
        description = getString(bb);
    }

    @Override
    public String toString() {
        return "NtNotWorkTime{" +
                "description='" + description + '\'' +
                '}';
    }
}
