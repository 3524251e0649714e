/*
 * Holds the old and new passwords the client sends to change its login password, and writes or
 * reads them as two STRINGs in that order. size() adds up the encoded length of each string, so
 * its result depends on the current field values and is right only once both are set.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Client to server on DEALER: change the password; the reply is NtPasswordChanged or
 * NtPasswordChangedFailed.
 * <pre>
 * id 107, body = STRING oldPassword, STRING newPassword
 * </pre>
 */
public class NtChangePassMD extends BasePacket {

    public String oldPassword;
    public String newPassword;

    public NtChangePassMD() {
    }

    public NtChangePassMD(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public int size() {
        return sizeOfString(oldPassword)
                + sizeOfString(newPassword);
    }

    @Override
    public void write(ByteBuffer bb) {
        putString(bb, oldPassword);
        putString(bb, newPassword);
    }

    @Override
    public void read(ByteBuffer bb) {
        oldPassword = getString(bb);
        newPassword = getString(bb);
    }

    @Override
    public String toString() {
        // Both passwords are masked so that logging the packet never prints them.
        return "NtChangePassMD{" +
                "oldPassword=***" +
                ", newPassword=***" +
                '}';
    }
}
