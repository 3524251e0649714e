/*
 * Outgoing packet that carries a message id and type as attributes of a P root; toXml serializes
 * it with a plain Persister through the inherited safeSimpleSerialize.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlReceivedMessage extends BaseXMLPacket {
    @Attribute(name = "MessageId", required = false)
    public long messageId;
    @Attribute(name = "MessageType", required = false)
    public int messageType;

    /**
     * Builds a fresh Persister on every call; no transformers are registered because both fields
     * are plain numbers.
     */
    @Override
    public String toXml() {
        Serializer serializer = new Persister();
        return safeSimpleSerialize(serializer);
    }


    @Override
    public String toString() {
        return "XmlReceivedMessage{" +
                "messageId=" + messageId +
                ", messageType=" + messageType +
                '}';
    }
}
