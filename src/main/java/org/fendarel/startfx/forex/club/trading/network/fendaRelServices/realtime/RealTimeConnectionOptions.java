/*
 * Holds two immutable int settings for a real-time connection, and exports the constant -1 as
 * UNSET_VALUE.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime;

public class RealTimeConnectionOptions {
    public final int keepAlive;
    public final int maxHistory;

    public RealTimeConnectionOptions(int keepAlive, int maxHistory) {
        this.keepAlive = keepAlive;
        this.maxHistory = maxHistory;
    }

    public static final int UNSET_VALUE = -1;
}
