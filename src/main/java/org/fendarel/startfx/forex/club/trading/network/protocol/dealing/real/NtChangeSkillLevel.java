/*
 * Carries a process id and a requested skill level. write() puts the two INTs in field order,
 * read() takes them back in the same order, and size() adds up the same two widths, so a field
 * added or reordered has to change all three together.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Client to server on REAL: change the skill level; the reply is XmlSkillLevelInfo or
 * XmlRejectMessage.
 * <pre>
 * id 205, body = INT processId, INT level
 * </pre>
 */
public class NtChangeSkillLevel extends BasePacket {

    public int processId;
    /**
     * 1 to 5.
     */
    public int level;

    public NtChangeSkillLevel() {
    }

    /**
     * The no-argument constructor leaves both fields at zero until read() fills them; this one
     * sets them for sending.
     */
    public NtChangeSkillLevel(int processId, int level) {
        this.processId = processId;
        this.level = level;
    }

    @Override
    public int size() {
        // Adds one INT width per field that write() puts; it must match what write() actually
        // emits.
        return BinaryUtils.sizeOfINT()
                + BinaryUtils.sizeOfINT();
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putINT(bb, level);
    }

    @Override
    public void read(ByteBuffer bb) {
        // processId is read before level, as write() puts them; swapping either side would swap
        // the values.
        processId = BinaryUtils.getINT(bb);
        level = BinaryUtils.getINT(bb);
    }

    @Override
    public String toString() {
        return "NtChangeSkillLevel{" +
                "processId=" + processId +
                ", level=" + level +
                '}';
    }
}
