package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Server to client on REAL or DEALER: a text to show the user.
 * <pre>
 * id 113, body = STRING message
 * </pre>
 */
public class NtMessage extends BasePacket {

    public String message;

    public NtMessage() {
    }

    /**
     * Returns null until read() has filled the field.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public int size() {
        // The size varies with the length of message and uses the same encoding as putString, so
        // the two stay in step.
        return sizeOfString(message);
    }

    @Override
    public void write(ByteBuffer bb) {
        putString(bb, message);
    }

    @Override
    public void read(ByteBuffer bb) {
        message = getString(bb);
    }

    @Override
    public String toString() {
        return "NtMessage{" +
                "message='" + message + '\'' +
                '}';
    }
}
