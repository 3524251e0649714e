/*
 * Builds the client's acknowledgement of an executed instant deal: the processId from the
 * NtDealerExecuted and an instrument id, written as two INTs in that order. read() takes them back
 * in the same order, and size() counts both.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on DEALER: acknowledges an NtDealerExecuted of an instant execution.
 * <pre>
 * id 104, body = INT processId, INT instrId
 * </pre>
 */
public class NtInstantExecuteProcessed extends BasePacket {

    /**
     * The processId of the NtDealerExecuted.
     */
    public int processId;
    public int instrId;

    public NtInstantExecuteProcessed() {
    }

    /**
     * Both values are stored as given; nothing checks that they match an earlier NtDealerExecuted.
     */
    public NtInstantExecuteProcessed(int processId, int instrId) {
        this.processId = processId;
        this.instrId = instrId;
    }

    @Override
    public int size() {
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        // processId goes first; swapping the two puts, or the two gets in read(), would swap the
        // values on the other side.
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putINT(bb, instrId);
    }

    @Override
    public void read(ByteBuffer bb) {
        processId = BinaryUtils.getINT(bb);
        instrId = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtInstantExecuteProcessed{" +
                "processId=" + processId +
                ", instrId=" + instrId +
                '}';
    }
}
