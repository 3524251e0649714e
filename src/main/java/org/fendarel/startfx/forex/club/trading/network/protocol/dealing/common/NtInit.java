package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on REAL and DEALER once both have accepted the login: send the login data
 * (ending with NtInitEnd).
 * <pre>
 * id 1, body = BITS(2) clientOptions, BOOL isReconnect
 * </pre>
 */
public class NtInit extends BasePacket {

    public static final int CLIENT_OPTIONS_SIZE = 2;

    public BitOptions<ClientBitOptions> clientOptions;
    public boolean isReconnect;

    public NtInit() {
    }

    /**
     * @throws IllegalArgumentException if opts is not {@link #CLIENT_OPTIONS_SIZE} bytes.
     */
    public NtInit(BitOptions<ClientBitOptions> opts, boolean isReconnect) {
        // size() always counts CLIENT_OPTIONS_SIZE bytes, whatever opts holds. Options of another
        // size would overrun or underfill the buffer that TransportPacket.toByteArray allocates.
        if (opts.getSize() != CLIENT_OPTIONS_SIZE) {
            throw new IllegalArgumentException("client options must be " + CLIENT_OPTIONS_SIZE + " bytes, not " + opts.getSize());
        }
        this.clientOptions = opts;
        this.isReconnect = isReconnect;
    }

    @Override
    public int size() {
        // The body is 2 option bytes plus a 1-byte BOOL, 3 bytes in all. The whole frame is then 4
        // + 2 + 3 = 9 bytes.
        return CLIENT_OPTIONS_SIZE + BinaryUtils.sizeOfBOOL();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putBitOptions(bb, clientOptions);
        BinaryUtils.putBOOL(bb, isReconnect);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(ByteBuffer bb) {
        // The read order must match write, so both follow the table's layout.
        clientOptions = BinaryUtils.getBitOptions(bb, CLIENT_OPTIONS_SIZE);
        isReconnect = BinaryUtils.getBOOL(bb);
    }

    @Override
    public String toString() {
        return "NtInit{" +
                "clientOptions=" + clientOptions +
                ", isReconnect=" + isReconnect +
                '}';
    }

    /**
     * The client options of NtInit: 16 bits, and the client sets them all.
     */
    public static final class ClientBitOptions {

        private ClientBitOptions() {
        }

        /**
         * @return bits 0 to 15.
         */
        public static int[] all() {
            // 2 bytes * 8 = 16 entries, holding bits 0 to 15, one for each bit of the options
            // field.
            int[] bits = new int[CLIENT_OPTIONS_SIZE * 8];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = i;
            }
            return bits;
        }
    }
}
