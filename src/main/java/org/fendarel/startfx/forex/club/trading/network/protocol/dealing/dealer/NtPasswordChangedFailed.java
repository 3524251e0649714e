/*
 * Decodes the server's refusal of a password change into an INT error code followed by a STRING
 * text, and can write the same two fields back in that order. size() depends on the current
 * messageError, so it is correct only after that field is set.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on DEALER: the password was not changed.
 * <pre>
 * id 115, body = INT codeError, STRING messageError
 * </pre>
 */
public class NtPasswordChangedFailed extends BasePacket {

    public int codeError;
    public String messageError;

    public NtPasswordChangedFailed() {
    }

    @Override
    public int size() {
        return BinaryUtils.sizeOfINT()
                + sizeOfString(messageError);
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, codeError);
        putString(bb, messageError);
    }

    @Override
    public void read(ByteBuffer bb) {
        // The code comes first on the wire; getString() then reads the text that follows it.
        codeError = BinaryUtils.getINT(bb);
        messageError = getString(bb);
    }

    @Override
    public String toString() {
        return "NtPasswordChangedFailed{" +
                "codeError=" + codeError +
                ", messageError='" + messageError + '\'' +
                '}';
    }
}
