/*
 * Carries the single processId the client sends to cancel a pending instant execution, and moves
 * it to and from a ByteBuffer. size(), write() and read() each cover only that one INT, so the
 * body holds nothing else.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on DEALER: cancel the instant execution with this processId.
 * <pre>
 * id 103, body = INT processId
 * </pre>
 */
public class NtCancelProcess extends BasePacket {

    /**
     * Stays 0 after the no-arg constructor until read() runs or the caller sets it.
     */
    public int processId;

    public NtCancelProcess() {
    }

    public NtCancelProcess(int processId) {
        this.processId = processId;
    }

    @Override
    public int size() {
        return BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
    }

    @Override
    public void read(ByteBuffer bb) {
        processId = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtCancelProcess{" +
                "processId=" + processId +
                '}';
    }
}
