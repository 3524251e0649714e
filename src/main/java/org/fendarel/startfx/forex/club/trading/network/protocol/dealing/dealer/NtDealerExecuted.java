/*
 * Decodes the server's report of an executed deal into public fields: the request's processId, the
 * instrument, a signed lot, a price, stop loss and take profit with their flags, and three money
 * values. read() takes the fields in the order of the wire layout, write() puts them in the same
 * order, and size() adds one term per field. A change to the field list has to be made in all
 * three methods at once.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on DEALER: a deal was executed (instant or fixed price).
 * <pre>
 * id 108, body = INT processId, INT instrumentId, INT64 lot, INT rate, BOOL isSetSL, INT64
 *     limitSL, BOOL isSetTP, INT64 limitTP, DOUBLE commission, DOUBLE returnCommission, DOUBLE
 *     PL
 * </pre>
 */
public class NtDealerExecuted extends BasePacket {

    /**
     * The processId of the request.
     */
    public int processId;
    public int instrumentId;
    /**
     * Signed: + buy, - sell.
     */
    public long lot;
    /**
     * Price in ticks.
     */
    public int rate;
    /**
     * Flag for limitSL; the INT64 after it is on the wire whether the flag is true or false, so
     * read() always consumes it.
     */
    public boolean isSetSL;
    /**
     * Hundredths.
     */
    public long limitSL;
    /**
     * Pairs with limitTP in the same way as isSetSL; both values are always written and read.
     */
    public boolean isSetTP;
    /**
     * Hundredths.
     */
    public long limitTP;
    public double commission;
    public double returnCommission;
    public double PL;

    /**
     * Only a no-arg constructor exists, so the fields are filled by read() or set one by one
     * before write().
     */
    public NtDealerExecuted() {
    }

    @Override
    public int size() {
        // Eleven terms, one per field in wire order: three INT, three INT64, two BOOL and three
        // DOUBLE.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfBOOL()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfBOOL()
                + BinaryUtils.sizeOfINT64()
                + BinaryUtils.sizeOfDOUBLE()
                + BinaryUtils.sizeOfDOUBLE()
                + BinaryUtils.sizeOfDOUBLE();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putINT(bb, instrumentId);
        // The lot keeps its sign on the wire; for example, -100000 is written as is and marks a
        // sell.
        BinaryUtils.putINT64(bb, lot);
        BinaryUtils.putINT(bb, rate);
        BinaryUtils.putBOOL(bb, isSetSL);
        BinaryUtils.putINT64(bb, limitSL);
        BinaryUtils.putBOOL(bb, isSetTP);
        BinaryUtils.putINT64(bb, limitTP);
        BinaryUtils.putDOUBLE(bb, commission);
        BinaryUtils.putDOUBLE(bb, returnCommission);
        BinaryUtils.putDOUBLE(bb, PL);
    }

    @Override
    public void read(ByteBuffer bb) {
        processId = BinaryUtils.getINT(bb);
        instrumentId = BinaryUtils.getINT(bb);
        lot = BinaryUtils.getINT64(bb);
        rate = BinaryUtils.getINT(bb);
        // Flags and limits alternate, so the SL pair is read before the TP pair; swapping them
        // would shift every value after them.
        isSetSL = BinaryUtils.getBOOL(bb);
        limitSL = BinaryUtils.getINT64(bb);
        isSetTP = BinaryUtils.getBOOL(bb);
        limitTP = BinaryUtils.getINT64(bb);
        commission = BinaryUtils.getDOUBLE(bb);
        returnCommission = BinaryUtils.getDOUBLE(bb);
        PL = BinaryUtils.getDOUBLE(bb);
    }

    @Override
    public String toString() {
        return "NtDealerExecuted{" +
                "processId=" + processId +
                ", instrumentId=" + instrumentId +
                ", lot=" + lot +
                ", rate=" + rate +
                ", isSetSL=" + isSetSL +
                ", limitSL=" + limitSL +
                ", isSetTP=" + isSetTP +
                ", limitTP=" + limitTP +
                ", commission=" + commission +
                ", returnCommission=" + returnCommission +
                ", PL=" + PL +
                '}';
    }
}
