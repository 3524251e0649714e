/*
 * Immutable holder of the language string for a news connection.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news;

public class NewsConnectionOptions {
    public final String language;
    public NewsConnectionOptions (String language) {
        this.language = language;
    }
}
