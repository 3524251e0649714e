package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base;

import java.io.StringWriter;
import java.nio.ByteBuffer;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Root of the XML packets. They never travel on their own: an NtTerminalXML carries their text
 * (root element "P"), and its subNodeType tells which class it is. Incoming classes have a static
 * {@code parseFrom(String)}; outgoing ones are written with {@link #toXml()}.
 */
public abstract class BaseXMLPacket extends BasePacket {

    private final static String TAG = BaseXMLPacket.class.getSimpleName();

    /**
     * The processId of the NtTerminalXML that carried this packet; set by DealingConnection on
     * receipt. Not an XML field.
     */
    public int processId;

    /**
     * The XML text of this packet, or null if it cannot be serialized.
     */
    public String toXml() {
        // A new Persister on every call.
        return safeSimpleSerialize(new Persister());
    }

    /**
     * Serializes this packet with the given serializer; a failure is logged and gives null.
     */
    protected String safeSimpleSerialize(Serializer serializer) {
        StringWriter writer = new StringWriter();
        try {
            serializer.write(this, writer);
            return writer.toString();
        } catch (Exception e) {
            FLog.w(TAG, "unable to serialize " + getClass().getSimpleName(), e);
            return null;
        }
    }

    @Override
    public int size() {
        // These binary methods always throw, so an XML packet can only be framed inside an
        // NtTerminalXML.
        throw new UnsupportedOperationException("XML packets travel inside NtTerminalXML");
    }

    @Override
    public void write(ByteBuffer bb) {
        throw new UnsupportedOperationException("XML packets travel inside NtTerminalXML");
    }

    @Override
    public void read(ByteBuffer bb) {
        throw new UnsupportedOperationException("XML packets travel inside NtTerminalXML");
    }
}
