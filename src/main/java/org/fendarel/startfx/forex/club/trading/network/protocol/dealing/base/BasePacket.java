package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Root of every dealing packet. A binary packet writes and reads only its body; the frame around
 * it (length and packet id) is TransportPacket's job, see its javadoc for the wire format.
 * <p>
 * Every packet has a public no-arg constructor for reading. {@link #size()} and
 * {@link #write(ByteBuffer)} only read the fields, so one instance can be sent more than once.
 * The buffers handed in are little-endian.
 */
public abstract class BasePacket {

    /**
     * @return the number of bytes {@link #write(ByteBuffer)} puts.
     */
    public abstract int size();

    /**
     * Puts the body at the buffer's position.
     */
    public abstract void write(ByteBuffer bb);

    /**
     * Fills the fields from the body at the buffer's position. A body that is too short throws
     * java.nio.BufferUnderflowException, which TransportPacket turns into a ProtocolException.
     */
    public abstract void read(ByteBuffer bb) throws ProtocolException;

    /**
     * Strings on the wire: a WORD count of UTF-16 code units, then the units as UTF-16LE. A null
     * string is written as an empty one.
     */
    protected static int sizeOfString(String value) {
        // Two bytes of count plus two per code unit. For example, "AB" takes 2 + 4 = 6 bytes, and
        // null takes 2.
        return BinaryUtils.sizeOfWORD() + BinaryUtils.sizeAsUCS2(value == null ? "" : value);
    }

    protected static void putString(ByteBuffer bb, String value) {
        String s = value == null ? "" : value;
        // Checked before anything is written, so a string longer than 65535 units leaves the
        // buffer untouched.
        if (s.length() > 0xFFFF) {
            throw new IllegalArgumentException("string of " + s.length() + " chars does not fit a WORD length");
        }
        BinaryUtils.putWORD(bb, s.length());
        BinaryUtils.putUCS2(bb, s);
    }

    protected static String getString(ByteBuffer bb) {
        int length = BinaryUtils.getWORD(bb);
        // The WORD counts code units, and the reader takes bytes, hence ×2. For example, a count
        // of 3 reads 6 bytes.
        return BinaryUtils.getUCS2(bb, length * 2);
    }
}
