package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on DEALER: change the quote type; the reply is NtQuoteType or XmlRejectMessage.
 * <pre>
 * id 106, body = INT processId, INT type, WORD marketRange
 * </pre>
 */
public class NtChangeQuoteType extends BasePacket {

    public int processId;
    /**
     * 0 fixed price (quote request), 1 instant execution.
     */
    public int type;
    /**
     * An unsigned 16-bit value; -1 (65535) = the actual price.
     */
    public int marketRange;

    public NtChangeQuoteType() {
    }

    /**
     * The arguments follow the wire order, so a call reads the same way as the body.
     */
    public NtChangeQuoteType(int processId, int type, int marketRange) {
        this.processId = processId;
        this.type = type;
        this.marketRange = marketRange;
    }

    @Override
    public int size() {
        // The terms follow the wire order INT, INT, WORD; keep them in step with write() and
        // read().
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfWORD();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putINT(bb, type);
        // WORD is 16 bits on the wire, so marketRange must fit in 0..65535; per the field doc, -1
        // stands for 65535.
        BinaryUtils.putWORD(bb, marketRange);
    }

    @Override
    public void read(ByteBuffer bb) {
        processId = BinaryUtils.getINT(bb);
        type = BinaryUtils.getINT(bb);
        marketRange = BinaryUtils.getWORD(bb);
    }

    @Override
    public String toString() {
        return "NtChangeQuoteType{" +
                "processId=" + processId +
                ", type=" + type +
                ", marketRange=" + marketRange +
                '}';
    }
}
