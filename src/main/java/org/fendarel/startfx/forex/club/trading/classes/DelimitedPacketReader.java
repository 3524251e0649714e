package org.fendarel.startfx.forex.club.trading.classes;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

/**
 * Splits a stream into packets at each occurrence of the delimiter. The delimiter is not part of
 * the returned packet.
 */
public class DelimitedPacketReader implements PacketReader {

    private CircularByteBuffer mCircularByteBuffer;
    private byte[] mDelimiterBytes;

    public DelimitedPacketReader(String delimiter) {
        mDelimiterBytes = delimiter.getBytes();
        // The window is sized in bytes, as the comparison uses bytes.
        mCircularByteBuffer = new CircularByteBuffer(mDelimiterBytes.length);
    }


    @Override
    public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
        //todo maxSize limitation
        byte[] result = null;
        // The mark lets an incomplete packet be rewound, so its bytes are read again when more
        // data arrives. The window starts empty on each call, so those bytes are not matched
        // against what an earlier call left in it.
        mCircularByteBuffer = new CircularByteBuffer(mDelimiterBytes.length);
        byteBuffer.mark();
        int bytesRead = 0;
        while (byteBuffer.remaining() > 0) {
            bytesRead++;
            byte current = byteBuffer.get();
            mCircularByteBuffer.add(current);
            if (mCircularByteBuffer.isEqual(mDelimiterBytes)) {
                // The packet length is the bytes scanned minus the delimiter. For example, "ab\n"
                // with delimiter "\n" gives 3 - 1 = 2 bytes.
                result = new byte[bytesRead - mDelimiterBytes.length];
                byteBuffer.reset();
                byteBuffer.get(result);
                // The delimiter bytes are consumed after the packet, so the next call starts on
                // the following packet.
                for (int i = 0; i < mDelimiterBytes.length; i++) {
                    byteBuffer.get();
                }
                break;
            }
        }
        if (result == null) {
            byteBuffer.reset();
        }
        return result;
    }
}
