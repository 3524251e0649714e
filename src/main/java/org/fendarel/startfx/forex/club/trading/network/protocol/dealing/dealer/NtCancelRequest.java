package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on DEALER or REAL: cancel the pending request of this user (fixed price,
 * limitation, reports, skill level).
 * <pre>
 * id 105, body = INT userId
 * </pre>
 */
public class NtCancelRequest extends BasePacket {

    public int userId;

    public NtCancelRequest() {
    }

    public NtCancelRequest(int userId) {
        this.userId = userId;
    }

    @Override
    public int size() {
        // The body is only userId, so size() must count exactly what write() puts; changing one
        // without the other breaks framing for every packet after it.
        return BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, userId);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Reads the single INT back in the same place.
        userId = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtCancelRequest{" +
                "userId=" + userId +
                '}';
    }
}
