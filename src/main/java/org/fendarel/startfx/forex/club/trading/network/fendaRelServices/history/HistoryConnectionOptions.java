/*
 * Holds two final integer settings for a history connection, with UNSET_VALUE, -1, as a provided
 * constant.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history;

public class HistoryConnectionOptions {
    public static final int UNSET_VALUE = -1;

    public final int keepAlive;
    public final int maxHistory;

    public HistoryConnectionOptions(int keepAlive, int maxHistory) {
        this.keepAlive = keepAlive;
        this.maxHistory = maxHistory;
    }
}
