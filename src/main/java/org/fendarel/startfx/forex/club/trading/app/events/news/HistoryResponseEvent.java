/*
 * Immutable reply pairing an error flag with the list of news items; the constructor stores the
 * list reference as given.
 */
package org.fendarel.startfx.forex.club.trading.app.events.news;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;

public class HistoryResponseEvent {
    public final boolean wasError;
    public final List<NewsItem> historyNews;

    public HistoryResponseEvent(boolean wasError, List<NewsItem> historyNews) {
        this.wasError = wasError;
        this.historyNews = historyNews;
    }
}
