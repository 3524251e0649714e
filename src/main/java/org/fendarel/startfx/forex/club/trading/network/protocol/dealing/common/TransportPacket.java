package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.fendarel.startfx.forex.club.trading.classes.ClassMapper;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelProcess;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangePassMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangeQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInitControl;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecute;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecuteProcessed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtLoginMDDlr;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChanged;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChangedFailed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtRequote;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtTraderOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChDepoMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeDepoConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeSkillLevel;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtLoginMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtNotWorkTime;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtPlatformInformation;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtTariffName;

/**
 * One frame of the dealing protocol, holding one binary packet.
 *
 * <h3>Wire format</h3>
 * Plain TCP, the same format on the REAL and the DEALER connection. Everything is little-endian.
 * <pre>
 * frame  = INT length | WORD packetId | body
 * </pre>
 * <ul>
 * <li>length (4 bytes, signed) counts the bytes after itself, so it is 2 + the body size; it must
 * be at least 2 and a whole frame at most {@link #MAX_FRAME_SIZE} bytes (naga reads into a 1 MiB
 * buffer; larger XML has to be split into NtTerminalXML fragments).</li>
 * <li>packetId (2 bytes, unsigned) is one of the ids in the table below. A frame with an unknown
 * id is skipped ({@link #innerPacket} is null); a known id whose body is shorter or longer than
 * the packet needs is a {@link ProtocolException}.</li>
 * </ul>
 * Field types (utils/BinaryUtils): BYTE 1 byte; BOOL 1 byte, 0 = false, anything else true;
 * WORD unsigned 2 bytes; INT signed 4 bytes; INT64 signed 8 bytes; FLOAT / DOUBLE IEEE 754 4 / 8
 * bytes; BITS(n) an n-byte bit set with bit 0 the lowest bit of the first byte; STRING a WORD
 * count of UTF-16 code units followed by the units in UTF-16LE (count*2 bytes, no BOM, no
 * terminator). Prices are INT ticks, limits INT64 hundredths of money, lots signed INT64
 * (+ buy, - sell), times DOUBLE Delphi TDateTime (days since 1899-12-30, UTC).
 * <pre>
 *  id  packet (dir: C = client to server, S = server to client; R/D = connection)
 *   1  NtInit                   C  R+D  BITS(2) clientOptions, BOOL isReconnect
 *   2  NtInitEnd                S  R+D  (empty)
 *   3  NtLoginAcceptEx          S  R+D  INT loginId
 *   4  NtPing                   C  R+D  (empty)
 *   5  NtRejectMD               S  R+D  INT subCode, INT offsetCode, STRING description
 *   6  NtServerVersionInfo      S  R+D  INT major, INT minor, INT release, INT64 build
 *   7  NtUserStateInfo          S  R+D  STRING message
 *   8  NtTerminalXML            C+S R+D INT processId, BITS(1) codeType, WORD subNodeType,
 *                                       BOOL isEnd, INT xmlLength, xmlLength bytes of UTF-8 XML
 *                                       (see NtTerminalXML for subNodeType and fragments)
 * 101  NtLoginMDDlr             C  D    INT version (163), INT locale, STRING login, STRING password
 * 102  NtInstantExecute         C  D    INT processId, INT subCode, INT instrId, INT64 lot,
 *                                       INT rate, WORD marketRange, BOOL isSetTP, INT64 tp,
 *                                       BOOL isSetSL, INT64 sl, INT requoteCount, DOUBLE time
 * 103  NtCancelProcess          C  D    INT processId
 * 104  NtInstantExecuteProcessed C D    INT processId, INT instrId
 * 105  NtCancelRequest          C  R+D  INT userId
 * 106  NtChangeQuoteType        C  D    INT processId, INT type, WORD marketRange
 * 107  NtChangePassMD           C  D    STRING oldPassword, STRING newPassword
 * 108  NtDealerExecuted         S  D    INT processId, INT instrumentId, INT64 lot, INT rate,
 *                                       BOOL isSetSL, INT64 limitSL, BOOL isSetTP, INT64 limitTP,
 *                                       DOUBLE commission, DOUBLE returnCommission, DOUBLE PL
 * 109  NtRequote                S  D    INT rate, INT timeoutMs
 * 110  NtQuoteType              S  D    INT quoteType, WORD marketRange, INT minRange, INT maxRange
 * 111  NtInitControl            S  D    INT btnCancelInstantMs
 * 112  NtTraderOptions          S  R    BITS(4) options
 * 113  NtMessage                S  R+D  STRING message
 * 114  NtPasswordChanged        S  D    (empty)
 * 115  NtPasswordChangedFailed  S  D    INT codeError, STRING messageError
 * 201  NtLoginMD                C  R    INT version (163), INT locale, STRING login, STRING password
 * 202  NtPlatformInformation    C  R    INT type (0), STRING text (XML, see the class)
 * 203  NtChDepoMD               C  R    FLOAT deposit
 * 204  NtChangeDepoConfirmMD    S  R    (empty)
 * 205  NtChangeSkillLevel       C  R    INT processId, INT level
 * 206  NtConfirmMD              C  R    INT closedId
 * 207  NtNotWorkTime            S  D    STRING description
 * 208  NtTariffName             S  R    INT tariffID, STRING tariffName
 * </pre>
 * Ids 1-99 are packets of package common, 101-199 of dealer, 201-299 of real.
 */
public class TransportPacket {

    public static final int LENGTH_FIELD_SIZE = 4;
    public static final int PACKET_ID_SIZE = 2;
    public static final int MAX_FRAME_SIZE = 512 * 1024;

    /**
     * Each id maps to one class and each class to one id. The public constructor looks up the id
     * by class, and parseFrom looks up the class by id. Every class listed needs a no-arg
     * constructor that parseFrom can call.
     */
    private static final ClassMapper<Integer, BasePacket> sPackets = new ClassMapper<Integer, BasePacket>();

    static {
        sPackets.addMapping(1, NtInit.class);
        sPackets.addMapping(2, NtInitEnd.class);
        sPackets.addMapping(3, NtLoginAcceptEx.class);
        sPackets.addMapping(4, NtPing.class);
        sPackets.addMapping(5, NtRejectMD.class);
        sPackets.addMapping(6, NtServerVersionInfo.class);
        sPackets.addMapping(7, NtUserStateInfo.class);
        sPackets.addMapping(8, NtTerminalXML.class);

        sPackets.addMapping(101, NtLoginMDDlr.class);
        sPackets.addMapping(102, NtInstantExecute.class);
        sPackets.addMapping(103, NtCancelProcess.class);
        sPackets.addMapping(104, NtInstantExecuteProcessed.class);
        sPackets.addMapping(105, NtCancelRequest.class);
        sPackets.addMapping(106, NtChangeQuoteType.class);
        sPackets.addMapping(107, NtChangePassMD.class);
        sPackets.addMapping(108, NtDealerExecuted.class);
        sPackets.addMapping(109, NtRequote.class);
        sPackets.addMapping(110, NtQuoteType.class);
        sPackets.addMapping(111, NtInitControl.class);
        sPackets.addMapping(112, NtTraderOptions.class);
        sPackets.addMapping(113, NtMessage.class);
        sPackets.addMapping(114, NtPasswordChanged.class);
        sPackets.addMapping(115, NtPasswordChangedFailed.class);

        sPackets.addMapping(201, NtLoginMD.class);
        sPackets.addMapping(202, NtPlatformInformation.class);
        sPackets.addMapping(203, NtChDepoMD.class);
        sPackets.addMapping(204, NtChangeDepoConfirmMD.class);
        sPackets.addMapping(205, NtChangeSkillLevel.class);
        sPackets.addMapping(206, NtConfirmMD.class);
        sPackets.addMapping(207, NtNotWorkTime.class);
        sPackets.addMapping(208, NtTariffName.class);
    }

    public int packetId;
    /**
     * The packet, or null when packetId is not in the table.
     */
    public BasePacket innerPacket;

    /**
     * @throws IllegalArgumentException if the packet's class has no id (XML packets go inside an
     *                                  NtTerminalXML).
     */
    public TransportPacket(BasePacket packet) {
        // The id is derived from the class, so a packet cannot be framed under a wrong id. XML
        // classes are not in this table.
        Integer id = sPackets.getCode(packet.getClass());
        if (id == null) {
            throw new IllegalArgumentException("no packet id for " + packet.getClass().getName());
        }
        packetId = id;
        innerPacket = packet;
    }

    /**
     * Only parseFrom uses this, and there packet is null for an unknown id.
     */
    private TransportPacket(int packetId, BasePacket packet) {
        this.packetId = packetId;
        this.innerPacket = packet;
    }

    public byte[] toByteArray() {
        // size() must equal exactly what write puts. If write puts more, put overflows this
        // buffer. If it puts less, the check below throws.
        int bodySize = innerPacket.size();
        ByteBuffer bb = ByteBuffer.allocate(LENGTH_FIELD_SIZE + PACKET_ID_SIZE + bodySize);
        // Set before any put, since a new ByteBuffer is big-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The length counts the id and the body but not itself. An NtLoginAcceptEx writes 2 + 4 =
        // 6 here, in a 10-byte array.
        bb.putInt(PACKET_ID_SIZE + bodySize);
        // The cast keeps the low 16 bits, and parseFrom reads them back unsigned.
        bb.putShort((short) packetId);
        innerPacket.write(bb);
        if (bb.hasRemaining()) {
            throw new IllegalStateException(innerPacket.getClass().getSimpleName() + " wrote "
                    + bb.remaining() + " bytes less than its size()");
        }
        // The buffer was allocated at exactly the frame size and is now full, so the whole backing
        // array is the frame.
        return bb.array();
    }

    /**
     * @param frame a whole frame, length field included, as TransportPacketReader returns it.
     */
    public static TransportPacket parseFrom(byte[] frame) throws ProtocolException {
        // 6 bytes is the smallest valid frame: a length field plus an id with an empty body.
        if (frame == null || frame.length < LENGTH_FIELD_SIZE + PACKET_ID_SIZE) {
            throw new ProtocolException("frame too short: " + (frame == null ? "null" : frame.length + " bytes"));
        }
        ByteBuffer bb = ByteBuffer.wrap(frame);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int length = bb.getInt();
        // The frame must be exactly one packet. Missing or trailing bytes are rejected here,
        // before the id is even looked at.
        if (length != frame.length - LENGTH_FIELD_SIZE) {
            throw new ProtocolException("frame length field " + length + " but " + (frame.length - LENGTH_FIELD_SIZE) + " bytes follow it");
        }
        // Masked so the id reads unsigned, 0 to 65535, as it was written.
        int id = bb.getShort() & 0xFFFF;
        Class<? extends BasePacket> packetClass = sPackets.getClass(id);
        if (packetClass == null) {
            // An unknown id is not an error. The frame comes back with a null packet so the caller
            // can skip it.
            return new TransportPacket(id, null);
        }
        BasePacket packet;
        try {
            // A missing constructor is a fault in the table, not bad input, so it is an
            // IllegalStateException and not a ProtocolException.
            packet = packetClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no public no-arg constructor in " + packetClass.getName(), e);
        }
        try {
            // The buffer now sits after the id, so read sees only the body.
            packet.read(bb);
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(packetClass.getSimpleName() + " (id " + id + "): body of " + (frame.length - LENGTH_FIELD_SIZE - PACKET_ID_SIZE) + " bytes is too short", e);
        } catch (RuntimeException e) {
            throw new ProtocolException(packetClass.getSimpleName() + " (id " + id + "): bad body, " + e, e);
        }
        // Bytes left over mean the body does not fit the class's layout, so they are rejected
        // rather than ignored.
        if (bb.hasRemaining()) {
            throw new ProtocolException(packetClass.getSimpleName() + " (id " + id + "): " + bb.remaining() + " bytes left after the body");
        }
        return new TransportPacket(id, packet);
    }
}
