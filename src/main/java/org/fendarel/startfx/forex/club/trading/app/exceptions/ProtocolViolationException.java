/*
 * Unchecked exception whose message is the description plus either ", in line " and the offending
 * text or ", with object " and the object's toString; for example ("bad header", "X") gives "bad
 * header, in line X".
 */
package org.fendarel.startfx.forex.club.trading.app.exceptions;

/**
 * Исключение, иникаторующее нарушение протокола с сервером
 */
public class ProtocolViolationException extends RuntimeException {
    public ProtocolViolationException(final String description, final String line) {
        this(description, line, null);
    }

    /**
     * A String argument binds to the line form instead, because that overload is more specific;
     * the object given here must be non-null.
     */
    public ProtocolViolationException(final String description, final Object object) {
        this(description, object, null);
    }

    public ProtocolViolationException(final String description, final String line, final Throwable throwable) {
        super(description + ", in line " + line, throwable);
    }

    public ProtocolViolationException(final String description, final Object object, final Throwable throwable) {
        super(description + ", with object " + object.toString(), throwable);
    }
}
