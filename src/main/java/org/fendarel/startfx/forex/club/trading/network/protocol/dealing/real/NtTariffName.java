/*
 * Holds a tariff id and name received from the server. read() takes an INT and then a string,
 * while write() and size() follow the same layout in the same order, so changing one means
 * changing all three.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Server to client on REAL during login and later.
 * <pre>
 * id 208, body = INT tariffID, STRING tariffName
 * </pre>
 */
public class NtTariffName extends BasePacket {

    /**
     * 101-105 or 201-206.
     */
    public int tariffID;
    public String tariffName;

    public NtTariffName() {
    }

    @Override
    public int size() {
        // The string's share of the size depends on tariffName, so it is computed from the current
        // value each time.
        return BinaryUtils.sizeOfINT()
                + sizeOfString(tariffName);
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, tariffID);
        putString(bb, tariffName);
    }

    @Override
    public void read(ByteBuffer bb) {
        // The id comes first, as write() puts it; reversing the order would misread the body.
        tariffID = BinaryUtils.getINT(bb);
        tariffName = getString(bb);
    }

    @Override
    public String toString() {
        return "NtTariffName{" +
                "tariffID=" + tariffID +
                ", tariffName='" + tariffName + '\'' +
                '}';
    }
}
