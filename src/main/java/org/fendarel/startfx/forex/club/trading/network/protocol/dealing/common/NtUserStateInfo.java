package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on REAL or DEALER during login: the account is blocked.
 * <pre>
 * id 7, body = STRING message
 * </pre>
 */
public class NtUserStateInfo extends BasePacket {

    public String message;

    public NtUserStateInfo() {
    }

    @Override
    public int size() {
        // The string alone is the body: 2 + 2 bytes per UTF-16 unit. A 10-unit message takes 22
        // bytes.
        return sizeOfString(message);
    }

    @Override
    public void write(ByteBuffer bb) {
        putString(bb, message);
    }

    @Override
    public void read(ByteBuffer bb) {
        // This is the only field, so the string must consume the whole body or parseFrom rejects
        // the frame.
        message = getString(bb);
    }

    @Override
    public String toString() {
        return "NtUserStateInfo{" +
                "message='" + message + '\'' +
                '}';
    }
}
