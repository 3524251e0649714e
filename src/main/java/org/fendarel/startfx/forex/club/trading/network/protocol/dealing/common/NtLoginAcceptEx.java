package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on REAL and DEALER: login accepted.
 * <pre>
 * id 3, body = INT loginId
 * </pre>
 */
public class NtLoginAcceptEx extends BasePacket {

    /**
     * The user id; the client takes it from the DEALER copy.
     */
    public int loginId;

    public NtLoginAcceptEx() {
    }

    @Override
    public int size() {
        // 4 bytes. TransportPacket.parseFrom rejects a body of any other length.
        return BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, loginId);
    }

    @Override
    public void read(ByteBuffer bb) {
        // This is the only field, so the whole body is this INT.
        loginId = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtLoginAcceptEx{" +
                "loginId=" + loginId +
                '}';
    }
}
