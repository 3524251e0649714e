package org.fendarel.startfx.forex.club.trading.classes;

/**
 * Данные, которые ставятся в очередь на отправку или приходят от сервера.
 */
public class BinaryData {
    /**
     * Байтовые данные
     */
    public final byte[] bytes;
    public final Object userData;

    public BinaryData(byte[] bytes, Object userData) {
        this.bytes = bytes;
        this.userData = userData;
    }
}
