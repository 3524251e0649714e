package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on REAL: the user has seen the automatic close of this position.
 * <pre>
 * id 206, body = INT closedId
 * </pre>
 */
public class NtConfirmMD extends BasePacket {

    /**
     * ClosedId from XmlPositions.
     */
    public int closedId;

    public NtConfirmMD() {
    }

    /**
     * closedId is sent as given; the server decides whether it names an auto-closed position.
     */
    public NtConfirmMD(int closedId) {
        this.closedId = closedId;
    }

    @Override
    public int size() {
        // The body has a fixed size: one INT, whatever closedId holds.
        return BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, closedId);
    }

    @Override
    public void read(ByteBuffer bb) {
        // This reads exactly the one INT that write puts, so the buffer ends where the body ends.
        closedId = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtConfirmMD{" +
                "closedId=" + closedId +
                '}';
    }
}
