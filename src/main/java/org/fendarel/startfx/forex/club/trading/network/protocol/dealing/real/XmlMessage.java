/*
 * Reads a server message packet into its id, type, head, body and reply flag, using a Persister
 * whose RegistryMatcher routes Boolean attributes through BOOLTransformer.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.classes.BOOLTransformer;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

@Root(name = "P", strict = false)
public class XmlMessage extends BaseXMLPacket {

    @Attribute(name = "MessageId", required = false)
    public long messageId;
    @Attribute(name = "MessageType", required = false)
    public int messageType;
    @Attribute(name = "MessageBody", required = false)
    public String messageBody;
    @Attribute(name = "MessageHead", required = false)
    public String messageHead;
    /**
     * Every attribute is optional. When NeedReply is absent the field keeps this initial true,
     * while the primitive fields stay at zero and the strings stay null.
     */
    @Attribute(name = "NeedReply", required = false)
    public Boolean needReply = true;

    public static XmlMessage parseFrom(String xml) throws Exception {

        // A new matcher on each call binds BOOLTransformer to Boolean, so NeedReply is converted
        // by it rather than by Simple's built-in Boolean handling.
        RegistryMatcher m = new RegistryMatcher();
        m.bind(Boolean.class, new BOOLTransformer());
        Serializer serializer = new Persister(m);
        return serializer.read(XmlMessage.class, xml);
    }

    @Override
    public String toString() {
        return "XmlMessage{" +
                "messageId=" + messageId +
                ", messageType=" + messageType +
                ", messageBody='" + messageBody + '\'' +
                ", messageHead='" + messageHead + '\'' +
                ", needReply=" + needReply +
                '}';
    }
}
