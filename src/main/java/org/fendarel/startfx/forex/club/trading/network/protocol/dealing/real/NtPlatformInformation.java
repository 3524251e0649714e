/*
 * Describes the client's platform as an INT type followed by a string holding the XML of the
 * nested Text. textToXml() serializes text with a fresh simple-xml Persister, and size() and
 * write() both call it. read() reverses the process: an empty string gives a null text, and
 * anything else is parsed back into Text and its DesktopResolution. A parse failure becomes a
 * ProtocolException.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import java.io.StringWriter;
import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Client to server on REAL after NtInit: what the client runs on.
 * <pre>
 * id 202, body = INT type, STRING text
 * </pre>
 * type is 0, meaning text is the XML of {@link Text} as simple-xml writes it (indented), e.g.
 * <pre>
 * &lt;P OS="Android" OSExtension="Android 14" Terminal="StartFX" TerminalExtension="StartFX 1.0 (1)"
 *    FormFactor="phone" UID="..."&gt;
 *    &lt;DesktopResolution Width="1080" Height="1920"/&gt;
 * &lt;/P&gt;
 * </pre>
 * Every attribute and the element are optional; a null text is sent as an empty string.
 */
public class NtPlatformInformation extends BasePacket {

    public int type;
    public Text text;

    public NtPlatformInformation() {
    }

    public NtPlatformInformation(int type, Text text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public int size() {
        // size() and write() each serialize the text separately. If text changes between the two
        // calls, the declared size will no longer match the bytes written.
        return BinaryUtils.sizeOfINT() + sizeOfString(textToXml());
    }

    @Override
    public void write(ByteBuffer bb) {
        BinaryUtils.putINT(bb, type);
        putString(bb, textToXml());
    }

    @Override
    public void read(ByteBuffer bb) throws ProtocolException {
        type = BinaryUtils.getINT(bb);
        String xml = getString(bb);
        // An empty string is what textToXml() sends for a null text, so it maps back to null
        // without going to the parser.
        if (xml.length() == 0) {
            text = null;
            return;
        }
        try {
            // With strict = false on both classes, the parser skips any attributes or elements
            // that these classes do not declare.
            text = new Persister().read(Text.class, xml);
        } catch (Exception e) {
            // The simple-xml error is kept as the cause, and its message is appended.
            throw new ProtocolException("NtPlatformInformation: bad text, " + e, e);
        }
    }

    private String textToXml() {
        // A null text becomes an empty string, which read() turns back into null.
        if (text == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try {
            new Persister().write(text, writer);
        } catch (Exception e) {
            // The failure is rethrown unchecked because size() and write() here declare no checked
            // exception.
            throw new IllegalStateException("unable to serialize NtPlatformInformation.Text", e);
        }
        return writer.toString();
    }

    @Override
    public String toString() {
        return "NtPlatformInformation{" +
                "type=" + type +
                ", text=" + text +
                '}';
    }

    /**
     * Root element "P" of the text. Every member is optional: a null field is left out of the XML,
     * and a missing one stays null after reading.
     */
    @Root(name = "P", strict = false)
    public static class Text {

        /**
         * Written as a child element of P rather than as an attribute.
         */
        @Element(name = "DesktopResolution", required = false)
        public DesktopResolution desktopResolution;
        @Attribute(name = "OS", required = false)
        public String os;
        @Attribute(name = "OSExtension", required = false)
        public String osExtension;
        @Attribute(name = "Terminal", required = false)
        public String terminal;
        @Attribute(name = "TerminalExtension", required = false)
        public String terminalExtension;
        @Attribute(name = "FormFactor", required = false)
        public String formFactor;
        @Attribute(name = "UID", required = false)
        public String uid;

        @Override
        public String toString() {
            return "Text{" +
                    "desktopResolution=" + desktopResolution +
                    ", os='" + os + '\'' +
                    ", osExtension='" + osExtension + '\'' +
                    ", terminal='" + terminal + '\'' +
                    ", terminalExtension='" + terminalExtension + '\'' +
                    ", formFactor='" + formFactor + '\'' +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }

    @Root(name = "DesktopResolution", strict = false)
    public static class DesktopResolution {

        /**
         * Primitive ints are always present when writing. When the attribute is absent on reading,
         * the field keeps the 0 it had after construction.
         */
        @Attribute(name = "Width", required = false)
        public int width;
        @Attribute(name = "Height", required = false)
        public int height;

        /**
         * For reading.
         */
        private DesktopResolution() {
        }

        /**
         * Used when building the packet to send; the private constructor serves the parser.
         */
        public DesktopResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "DesktopResolution{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
