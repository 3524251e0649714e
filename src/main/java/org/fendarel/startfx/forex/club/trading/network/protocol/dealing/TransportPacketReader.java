package org.fendarel.startfx.forex.club.trading.network.protocol.dealing;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.TransportPacket;

/**
 * Cuts the received stream into whole frames of the layout described in {@link TransportPacket}:
 * a little-endian INT length, then that many bytes. The returned array is the whole frame,
 * length field included, ready for {@link TransportPacket#parseFrom(byte[])}.
 * <p>
 * Keeps no state between calls, so one instance may serve several sockets. While a frame is
 * incomplete it returns null and leaves the buffer position where it was, so naga keeps the
 * bytes and offers them again with the next read.
 */
public class TransportPacketReader implements PacketReader {

    @Override
    public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
        // Fewer than the length field's bytes: wait for more, and consume nothing.
        if (byteBuffer.remaining() < TransportPacket.LENGTH_FIELD_SIZE) {
            return null;
        }
        // The mark lets the length be peeked and the buffer restored.
        byteBuffer.mark();
        // Read byte by byte: the order of naga's shared buffer is not ours to change.
        int length = (byteBuffer.get() & 0xFF)
                | (byteBuffer.get() & 0xFF) << 8
                | (byteBuffer.get() & 0xFF) << 16
                | (byteBuffer.get() & 0xFF) << 24;
        // The length counts the bytes after the length field, at least the packet id, and the
        // whole frame may not exceed MAX_FRAME_SIZE. For example, 0A 00 00 00 gives length 10 and
        // a 14-byte frame.
        if (length < TransportPacket.PACKET_ID_SIZE
                || length > TransportPacket.MAX_FRAME_SIZE - TransportPacket.LENGTH_FIELD_SIZE) {
            // Restored before throwing, so nothing of the bad frame is consumed.
            byteBuffer.reset();
            throw new ProtocolViolationException("bad dealing frame length " + length);
        }
        // Back to the start, so the copied frame includes its length field.
        byteBuffer.reset();
        if (byteBuffer.remaining() < TransportPacket.LENGTH_FIELD_SIZE + length) {
            return null;
        }
        byte[] frame = new byte[TransportPacket.LENGTH_FIELD_SIZE + length];
        byteBuffer.get(frame);
        return frame;
    }
}
