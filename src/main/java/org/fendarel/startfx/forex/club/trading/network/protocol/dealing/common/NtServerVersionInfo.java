/*
 * Holds the server version reported during login and maps it to and from its 20-byte body.
 * TransportPacket.toByteArray allocates the buffer from size(), then write() fills it; parseFrom
 * builds the packet and calls read().
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on REAL and DEALER during login: the server version.
 * <pre>
 * id 6, body = INT major, INT minor, INT release, INT64 build
 * </pre>
 */
public class NtServerVersionInfo extends BasePacket {

    public int major;
    public int minor;
    public int release;
    public long build;

    public NtServerVersionInfo() {
    }

    @Override
    public int size() {
        // 4 + 4 + 4 + 8 = 20 bytes; this must match what write() puts, or toByteArray throws.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT64();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, major);
        BinaryUtils.putINT(bb, minor);
        BinaryUtils.putINT(bb, release);
        BinaryUtils.putINT64(bb, build);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Fields must be read in the order write() puts them. TransportPacket.parseFrom turns a
        // body shorter than 20 bytes, or any bytes left after it, into a ProtocolException.
        major = BinaryUtils.getINT(bb);
        minor = BinaryUtils.getINT(bb);
        release = BinaryUtils.getINT(bb);
        build = BinaryUtils.getINT64(bb);
    }

    @Override
    public String toString() {
        return "NtServerVersionInfo{" +
                "major=" + major +
                ", minor=" + minor +
                ", release=" + release +
                ", build=" + build +
                '}';
    }
}
