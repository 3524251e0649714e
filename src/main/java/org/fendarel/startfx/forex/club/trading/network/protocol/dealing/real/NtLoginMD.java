package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on REAL: login; the same values as NtLoginMDDlr on DEALER.
 * <pre>
 * id 201, body = INT version, INT locale, STRING login, STRING password
 * </pre>
 */
public class NtLoginMD extends BasePacket {

    /**
     * Always 163.
     */
    public int version;
    /**
     * Language of the server texts; 2 by default.
     */
    public int locale;
    public String login;
    public String password;

    public NtLoginMD() {
    }

    public NtLoginMD(int version, int locale, String login, String password) {
        this.version = version;
        this.locale = locale;
        this.login = login;
        this.password = password;
    }

    @Override
    public int size() {
        // This must equal the bytes write puts: two INTs, then each string as putString encodes
        // it.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT()
                + sizeOfString(login)
                + sizeOfString(password);
    }

    @Override
    public void write(ByteBuffer bb) {
        // Wire order is fixed: version, locale, login, password. read follows the same order.
        BinaryUtils.putINT(bb, version);
        BinaryUtils.putINT(bb, locale);
        putString(bb, login);
        putString(bb, password);
    }

    @Override
    public void read(ByteBuffer bb) {
        version = BinaryUtils.getINT(bb);
        locale = BinaryUtils.getINT(bb);
        login = getString(bb);
        password = getString(bb);
    }

    @Override
    public String toString() {
        // The password is masked so that logging the packet does not print it.
        return "NtLoginMD{" +
                "version=" + version +
                ", locale=" + locale +
                ", login='" + login + '\'' +
                ", password=***" +
                '}';
    }
}
