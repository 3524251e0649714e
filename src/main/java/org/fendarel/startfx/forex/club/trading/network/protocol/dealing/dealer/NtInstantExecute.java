package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on DEALER: open or close at market (instant execution). Sent again with the
 * requoted rate and requoteCount + 1 after an NtRequote is accepted.
 * <pre>
 * id 102, body = INT processId, INT subCode, INT instrId, INT64 lot, INT rate, WORD
 *     marketRange, BOOL isSetTP, INT64 tp, BOOL isSetSL, INT64 sl, INT requoteCount, DOUBLE
 *     time
 * </pre>
 */
public class NtInstantExecute extends BasePacket {

    public int processId;
    /**
     * 0 open, 2 close.
     */
    public int subCode;
    public int instrId;
    /**
     * Signed: + buy, - sell.
     */
    public long lot;
    /**
     * Price in ticks.
     */
    public int rate;
    public int marketRange;
    public boolean isSetTP;
    /**
     * Take profit in hundredths.
     */
    public long tp;
    public boolean isSetSL;
    /**
     * Stop loss in hundredths.
     */
    public long sl;
    /**
     * 0 on the first request.
     */
    public int requoteCount;
    /**
     * Time of the quoted tick, Delphi TDateTime (UTC).
     */
    public double time;

    public NtInstantExecute() {
    }

    /**
     * The arguments follow the wire order; when resending after NtRequote, pass the requoted rate
     * and the previous requoteCount + 1.
     */
    public NtInstantExecute(int processId, int subCode, int instrId, long lot, int rate, int marketRange, boolean isSetTP, long tp, boolean isSetSL, long sl, int requoteCount, double time) {
        this.processId = processId;
        this.subCode = subCode;
        this.instrId = instrId;
        this.lot = lot;
        this.rate = rate;
        this.marketRange = marketRange;
        this.isSetTP = isSetTP;
        this.tp = tp;
        this.isSetSL = isSetSL;
        this.sl = sl;
        this.requoteCount = requoteCount;
        this.time = time;
    }

    @Override
    public int size() {
        // Each term matches one put in write(), in the same order.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfWORD()
                + BinaryUtils.sizeOfBOOL()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfBOOL()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfDOUBLE();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putINT(bb, subCode);
        BinaryUtils.putINT(bb, instrId);
        BinaryUtils.putINT64(bb, lot);
        BinaryUtils.putINT(bb, rate);
        // WORD is 16 bits on the wire, so marketRange must fit in 0..65535.
        BinaryUtils.putWORD(bb, marketRange);
        // Take profit comes before stop loss here, the opposite of NtDealerExecuted; each packet
        // keeps its own order.
        BinaryUtils.putBOOL(bb, isSetTP);
        // tp is written even when isSetTP is false, and sl likewise, so the body length never
        // depends on the flags.
        BinaryUtils.putINT64(bb, tp);
        BinaryUtils.putBOOL(bb, isSetSL);
        BinaryUtils.putINT64(bb, sl);
        BinaryUtils.putINT(bb, requoteCount);
        // TDateTime counts days as a double, with the fraction being the time of day; for example,
        // a fraction of .25 is 06:00 UTC.
        BinaryUtils.putDOUBLE(bb, time);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Fields carry no tags, so read() must follow write() exactly; one shifted field misreads
        // every field after it.
        processId = BinaryUtils.getINT(bb);
        subCode = BinaryUtils.getINT(bb);
        instrId = BinaryUtils.getINT(bb);
        lot = BinaryUtils.getINT64(bb);
        rate = BinaryUtils.getINT(bb);
        marketRange = BinaryUtils.getWORD(bb);
        isSetTP = BinaryUtils.getBOOL(bb);
        tp = BinaryUtils.getINT64(bb);
        isSetSL = BinaryUtils.getBOOL(bb);
        sl = BinaryUtils.getINT64(bb);
        requoteCount = BinaryUtils.getINT(bb);
        time = BinaryUtils.getDOUBLE(bb);
    }

    @Override
    public String toString() {
        return "NtInstantExecute{" +
                "processId=" + processId +
                ", subCode=" + subCode +
                ", instrId=" + instrId +
                ", lot=" + lot +
                ", rate=" + rate +
                ", marketRange=" + marketRange +
                ", isSetTP=" + isSetTP +
                ", tp=" + tp +
                ", isSetSL=" + isSetSL +
                ", sl=" + sl +
                ", requoteCount=" + requoteCount +
                ", time=" + time +
                '}';
    }
}
