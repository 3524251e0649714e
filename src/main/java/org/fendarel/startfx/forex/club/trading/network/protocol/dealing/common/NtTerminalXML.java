package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.classes.ClassMapper;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLResponse;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlFixPrice;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlMakeDealQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlOrderConfirm;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlRequestPriceQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlInstruments;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMarginCalculateConfig;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlPositions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReceivedMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportReply;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlSkillLevelInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlUserInfo;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Carries the text of one XML packet (root element "P"), or a fragment of it (packet id 8).
 * <pre>
 * body = INT processId | BITS(1) codeType | WORD subNodeType | BOOL isEnd | INT xmlLength | xml
 * </pre>
 * xml is xmlLength bytes of UTF-8 text. A long XML may come in several frames with the same
 * processId: every fragment but the last has isEnd = 0, and the receiver joins the bytes in order
 * and parses them on the fragment with isEnd = 1 (DealingConnection). The client always sends one
 * fragment with isEnd = 1. Replies carry the processId of the request they answer.
 * <p>
 * codeType bits are set by the callers (0 and 2 on most requests, only 0 on the account funding
 * request) and passed on as they are; the client reads XML as UTF-8 whatever the bits say.
 * <p>
 * subNodeType says which class the XML is:
 * <pre>
 *   1 XmlUserInfo (S)            6 XmlMessage (S)           101 XmlRequestPriceQuoteRequest (C)
 *   2 XmlInstruments (S)         7 XmlRejectMessage (S)     102 XmlFixPrice (S)
 *   3 XmlMarginCalculateConfig   8 XmlReportRequest (C)     103 XmlMakeDealQuoteRequest (C)
 *     (S)                        9 XmlReportReply (S)       104 XmlOrderConfirm (S)
 *   4 XmlPositions (S)          10 XmlReceivedMessage (C)   105 XmlAccountFundingURLRequest (C)
 *   5 XmlSkillLevelInfo (S)                                 106 XmlAccountFundingURLResponse (S)
 * </pre>
 * (C = client to server, S = server to client.) The client parses the S types; an unknown
 * subNodeType or a C type received from the server gives null from
 * {@link #parseFromXml(byte[], int, BitOptions)} and is ignored.
 */
public class NtTerminalXML extends BasePacket {

    /**
     * One byte of code-type bits. The constructor checks against this size, and read always takes
     * exactly this many bytes.
     */
    public static final int CODE_TYPE_SIZE = 1;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Each code maps to one class and each class to one code. The constructor looks up the code by
     * class, while parseFromXml and getClassNameBySubNodeType look up the class by code.
     */
    private static final ClassMapper<Integer, BaseXMLPacket> sXmlPackets = new ClassMapper<Integer, BaseXMLPacket>();

    static {
        sXmlPackets.addMapping(1, XmlUserInfo.class);
        sXmlPackets.addMapping(2, XmlInstruments.class);
        sXmlPackets.addMapping(3, XmlMarginCalculateConfig.class);
        sXmlPackets.addMapping(4, XmlPositions.class);
        sXmlPackets.addMapping(5, XmlSkillLevelInfo.class);
        sXmlPackets.addMapping(6, XmlMessage.class);
        sXmlPackets.addMapping(7, XmlRejectMessage.class);
        sXmlPackets.addMapping(8, XmlReportRequest.class);
        sXmlPackets.addMapping(9, XmlReportReply.class);
        sXmlPackets.addMapping(10, XmlReceivedMessage.class);

        // Codes 101 and up share the WORD subNodeType field with codes 1 to 10, so a new code must
        // not reuse either range's numbers.
        sXmlPackets.addMapping(101, XmlRequestPriceQuoteRequest.class);
        sXmlPackets.addMapping(102, XmlFixPrice.class);
        sXmlPackets.addMapping(103, XmlMakeDealQuoteRequest.class);
        sXmlPackets.addMapping(104, XmlOrderConfirm.class);
        sXmlPackets.addMapping(105, XmlAccountFundingURLRequest.class);
        sXmlPackets.addMapping(106, XmlAccountFundingURLResponse.class);
    }

    public int processId;
    public byte[] rawXml;
    public boolean isEnd;
    public int subNodeType;
    private BitOptions<CodeTypeBitOptions> mCodeType;

    public NtTerminalXML() {
    }

    /**
     * One whole XML packet, the text taken from body.toXml() now.
     *
     * @throws IllegalArgumentException if body's class has no subNodeType or codeType is not
     *                                  {@link #CODE_TYPE_SIZE} bytes.
     */
    public NtTerminalXML(int processId, BitOptions<CodeTypeBitOptions> codeType, BaseXMLPacket body) {
        // The subNodeType comes from the body's class, so the caller cannot send a body under the
        // wrong type.
        Integer type = sXmlPackets.getCode(body.getClass());
        if (type == null) {
            throw new IllegalArgumentException("no subNodeType for " + body.getClass().getName());
        }
        if (codeType.getSize() != CODE_TYPE_SIZE) {
            throw new IllegalArgumentException("codeType must be " + CODE_TYPE_SIZE + " byte(s), not " + codeType.getSize());
        }
        this.processId = processId;
        this.mCodeType = codeType;
        this.subNodeType = type;
        // The client never splits its own XML: one frame carries all of it.
        this.isEnd = true;
        // toXml is called once here. Changes made to body later are not sent.
        String xml = body.toXml();
        // A null text is sent as zero bytes (xmlLength 0) rather than failing.
        this.rawXml = xml == null ? new byte[0] : xml.getBytes(UTF8);
    }

    public BitOptions<CodeTypeBitOptions> getCodeType() {
        return mCodeType;
    }

    /**
     * Parses a whole XML text with the static parseFrom(String) of the class its subNodeType
     * names.
     *
     * @param codeType the codeType of the carrying packet; not used for decoding (always UTF-8).
     * @return the packet, or null if subNodeType is unknown or names a client-to-server class.
     * @throws ProtocolException if parseFrom fails.
     */
    public static BaseXMLPacket parseFromXml(byte[] xml, int subNodeType, BitOptions<CodeTypeBitOptions> codeType) throws ProtocolException {
        // An unknown code gives null rather than an exception, so the caller can ignore the
        // packet.
        Class<? extends BaseXMLPacket> xmlClass = sXmlPackets.getClass(subNodeType);
        if (xmlClass == null) {
            return null;
        }
        Method parseFrom;
        try {
            // Looked up by reflection because parseFrom is a static method on each class.
            // getMethod finds only public methods, so a class without a public parseFrom(String)
            // also gives null.
            parseFrom = xmlClass.getMethod("parseFrom", String.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        // invoke with a null target works only on a static method, which is why a non-static
        // parseFrom counts as absent.
        if (!Modifier.isStatic(parseFrom.getModifiers())) {
            return null;
        }
        // Always decoded as UTF-8. codeType is not consulted.
        String text = new String(xml, UTF8);
        try {
            return (BaseXMLPacket) parseFrom.invoke(null, text);
        } catch (InvocationTargetException e) {
            // This unwraps the exception thrown inside parseFrom, so the ProtocolException names
            // the real cause and not the reflection wrapper.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new ProtocolException("unable to parse " + xmlClass.getSimpleName() + ": " + cause, cause);
        } catch (Exception e) {
            throw new ProtocolException("unable to parse " + xmlClass.getSimpleName() + ": " + e, e);
        }
    }

    /**
     * For logging: the simple name of the class for subNodeType, or "unknown".
     */
    public static String getClassNameBySubNodeType(int subNodeType) {
        Class<? extends BaseXMLPacket> xmlClass = sXmlPackets.getClass(subNodeType);
        return xmlClass == null ? "unknown" : xmlClass.getSimpleName();
    }

    @Override
    public int size() {
        // 4 + 1 + 2 + 1 + 4 = 12 fixed bytes, plus the XML. 100 bytes of XML give a 112-byte body
        // and a 118-byte frame.
        return BinaryUtils.sizeOfINT() + CODE_TYPE_SIZE + BinaryUtils.sizeOfWORD()
                + BinaryUtils.sizeOfBOOL() + BinaryUtils.sizeOfINT() + rawXml.length;
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, processId);
        BinaryUtils.putBitOptions(bb, mCodeType);
        BinaryUtils.putWORD(bb, subNodeType);
        BinaryUtils.putBOOL(bb, isEnd);
        // xmlLength is the number of UTF-8 bytes, not characters. "é" counts as 2.
        BinaryUtils.putINT(bb, rawXml.length);
        bb.put(rawXml);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(ByteBuffer bb) throws ProtocolException {
        processId = BinaryUtils.getINT(bb);
        mCodeType = BinaryUtils.getBitOptions(bb, CODE_TYPE_SIZE);
        // WORD is unsigned, so subNodeType is never negative.
        subNodeType = BinaryUtils.getWORD(bb);
        isEnd = BinaryUtils.getBOOL(bb);
        int length = BinaryUtils.getINT(bb);
        // Checked before allocating. A negative or oversized length becomes a ProtocolException
        // instead of a NegativeArraySizeException or a huge array.
        if (length < 0 || length > bb.remaining()) {
            throw new ProtocolException("NtTerminalXML: xml length " + length + " but " + bb.remaining() + " bytes left");
        }
        rawXml = new byte[length];
        bb.get(rawXml);
    }

    @Override
    public String toString() {
        return "NtTerminalXML{" +
                "processId=" + processId +
                ", codeType=" + mCodeType +
                ", subNodeType=" + subNodeType + " (" + getClassNameBySubNodeType(subNodeType) + ")" +
                ", isEnd=" + isEnd +
                ", rawXml=" + (rawXml == null ? null : new String(rawXml, UTF8)) +
                '}';
    }

    /**
     * The bits of NtTerminalXML.codeType; not a BitOptions itself, so that the static set(int...)
     * is not hidden by BitOptions.set(int).
     */
    public static final class CodeTypeBitOptions {

        private CodeTypeBitOptions() {
        }

        /**
         * Always gives a CODE_TYPE_SIZE set, which the constructor requires, so callers should
         * build code types here.
         */
        public static BitOptions<CodeTypeBitOptions> set(int... bits) {
            return new BitOptions<CodeTypeBitOptions>(CODE_TYPE_SIZE, bits);
        }
    }
}
