package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on DEALER: a new price for the pending instant execution.
 * <pre>
 * id 109, body = INT rate, INT timeoutMs
 * </pre>
 */
public class NtRequote extends BasePacket {

    /**
     * Price in ticks.
     */
    public int rate;
    /**
     * How long the new price may be accepted.
     */
    public int timeoutMs;

    /**
     * Only a no-arg constructor: the fields are filled by read().
     */
    public NtRequote() {
    }

    @Override
    public int size() {
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        // rate is in ticks, the same as NtInstantExecute.rate, so it can go into the resent
        // NtInstantExecute unchanged.
        BinaryUtils.putINT(bb, rate);
        BinaryUtils.putINT(bb, timeoutMs);
    }

    @Override
    public void read(ByteBuffer bb) {
        rate = BinaryUtils.getINT(bb);
        // timeoutMs is in milliseconds.
        timeoutMs = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtRequote{" +
                "rate=" + rate +
                ", timeoutMs=" + timeoutMs +
                '}';
    }
}
