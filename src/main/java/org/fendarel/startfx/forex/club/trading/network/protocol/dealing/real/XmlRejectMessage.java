/*
 * Reads a reject packet: parseFrom gives the string to a fresh default Persister, which fills the
 * error id, session-close flag, message text, head and note type from attributes of the P root.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlRejectMessage extends BaseXMLPacket {

    @Attribute(name = "ErrorId", required = false)
    public int errorId;
    /**
     * Kept as an int rather than a Boolean, so callers compare it as a number. All five attributes
     * are optional, and an absent one leaves zero or null.
     */
    @Attribute(name = "IsCloseSession", required = false)
    public int isCloseSession;
    @Attribute(name = "MSG", required = false)
    public String message;
    @Attribute(name = "Head", required = false)
    public String head;
    @Attribute(name = "NoteType", required = false)
    public int noteType;

    public static XmlRejectMessage parseFrom(String xml) throws Exception {

        Serializer serializer = new Persister();
        return serializer.read(XmlRejectMessage.class, xml);
    }

    @Override
    public String toString() {
        return "XmlRejectMessage{" +
                "noteType=" + noteType +
                ", errorId=" + errorId +
                ", isCloseSession=" + isCloseSession +
                ", message=" + message +
                ", head=" + head +
                '}';
    }


}
