package org.fendarel.startfx.forex.club.trading.network.protocol.dealing;

/**
 * A received dealing frame or XML body that does not follow the protocol: a bad frame header, a
 * body shorter or longer than its packet needs, or XML that its class cannot parse. Checked, so
 * the code that parses received bytes has to deal with it (DealingConnection reports it to its
 * connection listeners as a protocol error).
 */
public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for example the BufferUnderflowException of a
     * short body.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
