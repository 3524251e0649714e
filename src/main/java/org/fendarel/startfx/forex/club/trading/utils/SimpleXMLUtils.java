package org.fendarel.startfx.forex.club.trading.utils;

import java.io.StringWriter;
import java.io.Writer;

import org.simpleframework.xml.Serializer;

// Collection of SimpleXML utils
public class SimpleXMLUtils {

    /**
     * Serialize object to string, rethrowing failures as RuntimeException.
     */
    public static String safeSimpleSerialize(Serializer simpleXml, Object model) {
        try {
            Writer writer = new StringWriter();
            simpleXml.write(model, writer);
            return writer.toString();
        } catch (Exception e) {
            // The checked exception from Serializer.write is wrapped so callers need no throws
            // clause; the cause is kept.
            throw new RuntimeException(e);
        }
    }

    // Hide constructor for util class.
    private SimpleXMLUtils() {}
}
