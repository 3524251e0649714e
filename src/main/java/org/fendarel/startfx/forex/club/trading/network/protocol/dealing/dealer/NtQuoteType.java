/*
 * Holds the quote mode and market range settings that the server sends at login and after
 * NtChangeQuoteType: an INT type, a WORD range and two INT bounds. write(), read() and size() list
 * the four fields in the same order, which is the wire layout.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on DEALER during login and as the reply to NtChangeQuoteType.
 * <pre>
 * id 110, body = INT quoteType, WORD marketRange, INT minRange, INT maxRange
 * </pre>
 */
public class NtQuoteType extends BasePacket {

    /**
     * 1 instant execution, otherwise quote request.
     */
    public int quoteType;
    /**
     * Carried as a WORD, narrower than the INTs around it, so it uses putWORD and getWORD rather
     * than the INT helpers.
     */
    public int marketRange;
    /**
     * minRange and maxRange are passed through unchecked; nothing here keeps marketRange between
     * them.
     */
    public int minRange;
    public int maxRange;

    public NtQuoteType() {
    }

    @Override
    public int size() {
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfWORD()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, quoteType);
        BinaryUtils.putWORD(bb, marketRange);
        BinaryUtils.putINT(bb, minRange);
        BinaryUtils.putINT(bb, maxRange);
    }

    @Override
    public void read(ByteBuffer bb) {
        quoteType = BinaryUtils.getINT(bb);
        marketRange = BinaryUtils.getWORD(bb);
        minRange = BinaryUtils.getINT(bb);
        maxRange = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtQuoteType{" +
                "quoteType=" + quoteType +
                ", marketRange=" + marketRange +
                ", minRange=" + minRange +
                ", maxRange=" + maxRange +
                '}';
    }
}
