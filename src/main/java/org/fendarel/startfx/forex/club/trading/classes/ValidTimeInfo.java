/*
 * Holds an immutable from/until pair of millisecond times; the constructor stores both without
 * checking their order.
 */
package org.fendarel.startfx.forex.club.trading.classes;

public class ValidTimeInfo {

    public final long validFromTimeMs;
    public final long validUntilTimeMs;

    public ValidTimeInfo(long from, long until) {
        validFromTimeMs = from;
        validUntilTimeMs = until;
    }
}
