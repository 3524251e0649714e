package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on REAL during login (the client reads it from REAL although the class is in
 * package dealer): the trader's options.
 * <pre>
 * id 112, body = BITS(4) options
 * </pre>
 */
public class NtTraderOptions extends BasePacket {

    /**
     * The body is always exactly this many bytes.
     */
    public static final int OPTIONS_SIZE = 4;

    /**
     * Bit 3: commission return.
     */
    public BitOptions options;

    public NtTraderOptions() {
    }

    @Override
    public int size() {
        // size() returns the constant rather than options.getSize(), so write() must check that
        // options has that length.
        return OPTIONS_SIZE;
    }

    /**
     * @throws IllegalArgumentException if options is not {@link #OPTIONS_SIZE} bytes.
     */
    @Override
    public void write(ByteBuffer bb) {
        // Checked before anything is written, so an options value of the wrong length throws
        // instead of writing a body whose length differs from size().
        if (options.getSize() != OPTIONS_SIZE) {
            throw new IllegalArgumentException("options must be " + OPTIONS_SIZE + " bytes, not " + options.getSize());
        }
        BinaryUtils.putBitOptions(bb, options);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Always reads exactly OPTIONS_SIZE bytes.
        options = BinaryUtils.getBitOptions(bb, OPTIONS_SIZE);
    }

    @Override
    public String toString() {
        return "NtTraderOptions{" +
                "options=" + options +
                '}';
    }
}
