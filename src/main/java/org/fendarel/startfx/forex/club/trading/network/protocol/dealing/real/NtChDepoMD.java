package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on REAL: set the deposit of a demo account; the reply is NtChangeDepoConfirmMD
 * or XmlRejectMessage.
 * <pre>
 * id 203, body = FLOAT deposit
 * </pre>
 */
public class NtChDepoMD extends BasePacket {

    public float deposit;

    public NtChDepoMD() {
    }

    /**
     * The deposit is a float and keeps about seven significant digits; for example, 1234567.89 is
     * held as 1234567.875 and prints as 1234567.9.
     */
    public NtChDepoMD(float deposit) {
        this.deposit = deposit;
    }

    @Override
    public int size() {
        // The body is one FLOAT, so the size does not depend on the value.
        return BinaryUtils.sizeOfFLOAT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putFLOAT(bb, deposit);
    }

    @Override
    public void read(ByteBuffer bb) {
        // The cast narrows whatever getFLOAT returns to the field's float.
        deposit = (float) BinaryUtils.getFLOAT(bb);
    }

    @Override
    public String toString() {
        return "NtChDepoMD{" +
                "deposit=" + deposit +
                '}';
    }
}
