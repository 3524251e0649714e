package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client: login rejected, or (subCode 164, after login on REAL) the login was used in
 * another terminal.
 * <pre>
 * id 5, body = INT subCode, INT offsetCode, STRING description
 * </pre>
 */
public class NtRejectMD extends BasePacket {

    /**
     * 164 = logged in from another terminal.
     */
    public int subCode;
    public int offsetCode;
    public String description;

    public NtRejectMD() {
    }

    @Override
    public int size() {
        // Two INTs plus the STRING. For "Bad" that is 4 + 4 + 2 + 3 * 2 = 16 bytes.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + sizeOfString(description);
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, subCode);
        BinaryUtils.putINT(bb, offsetCode);
        putString(bb, description);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Fields are read in the order written. Swapping them would mix up subCode and offsetCode
        // without any error.
        subCode = BinaryUtils.getINT(bb);
        offsetCode = BinaryUtils.getINT(bb);
        description = getString(bb);
    }

    @Override
    public String toString() {
        return "NtRejectMD{" +
                "subCode=" + subCode +
                ", offsetCode=" + offsetCode +
                ", description='" + description + '\'' +
                '}';
    }
}
