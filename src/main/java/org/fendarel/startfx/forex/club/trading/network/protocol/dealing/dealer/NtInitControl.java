package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on DEALER during login.
 * <pre>
 * id 111, body = INT btnCancelInstantMs
 * </pre>
 */
public class NtInitControl extends BasePacket {

    /**
     * Milliseconds after which an instant execution may be cancelled.
     */
    public int btnCancelInstantMs;

    /**
     * Only a no-arg constructor: the field is filled by read().
     */
    public NtInitControl() {
    }

    @Override
    public int size() {
        // The body is a single INT.
        return BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, btnCancelInstantMs);
    }

    @Override
    public void read(ByteBuffer bb) {
        // The value is in milliseconds; read() takes it from the single INT of the body.
        btnCancelInstantMs = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtInitControl{" +
                "btnCancelInstantMs=" + btnCancelInstantMs +
                '}';
    }
}
