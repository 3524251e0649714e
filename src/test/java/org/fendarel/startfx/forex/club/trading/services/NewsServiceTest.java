package org.fendarel.startfx.forex.club.trading.services;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.MarketSeed;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.BodyEvents;
import org.fendarel.startfx.forex.club.trading.app.events.news.ChangeLanguageEvent;
import org.fendarel.startfx.forex.club.trading.classes.NewsKeyWordsMaster;
import org.fendarel.startfx.forex.club.trading.classes.NewsLinkPhrasesMaster;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.stubs.LineServer;
import org.fendarel.startfx.forex.club.trading.stubs.Market;
import org.fendarel.startfx.forex.club.trading.stubs.NewsServer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The news list, a news item's body and the news language, through NewsService bound from the
 * application (as the main screen binds it), against the news stand-in. DataContext holds the
 * dealing login (MarketSeed) without which the service does not log in.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class NewsServiceTest {

    private NewsServer mServer;
    private Context mContext;
    private final BindHelper mBindHelper = new BindHelper();
    private final Events mEvents = new Events();

    /** What the news list and the news item screen hear on the bus. */
    public static class Events {
        final List<DataChangedEvent.NewsUpdated> updates = new ArrayList<DataChangedEvent.NewsUpdated>();
        BodyEvents.Out.Successful body;
        BodyEvents.Out.Error bodyError;

        @Subscribe
        public void onNews(DataChangedEvent.NewsUpdated event) {
            updates.add(event);
        }

        @Subscribe
        public void onBody(BodyEvents.Out.Successful event) {
            body = event;
        }

        @Subscribe
        public void onBodyError(BodyEvents.Out.Error event) {
            bodyError = event;
        }

        int histories() {
            int count = 0;
            for (DataChangedEvent.NewsUpdated update : updates) {
                // Live items arrive with afterSubscribing set. Only the history loads are counted
                // here.
                count += update.afterSubscribing ? 0 : 1;
            }
            return count;
        }
    }

    /** Starts the stand-in with a live item every liveInterval ms and binds the news service. */
    private void bindNews(long liveInterval) throws Exception {
        // Without the dealing login in DataContext, the service does not log in.
        MarketSeed.seedDealingLogin();
        mServer = new NewsServer(0);
        // The interval is set before start, so the first live item already follows it.
        mServer.setLiveInterval(liveInterval);
        mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        TransportPreferences transport = TransportPreferences.get(mContext);
        transport.setAddress(TransportPreferences.ServerType.NEWS, "127.0.0.1");
        transport.setPort(TransportPreferences.ServerType.NEWS, mServer.getPort());
        // As the main screen does before it binds the news service.
        NewsLinkPhrasesMaster.getInstance().init(mContext);
        NewsKeyWordsMaster.getInstance().init(mContext);
        BusProvider.getInstance().register(mEvents);
        mBindHelper.keep(NewsService.class);
        mBindHelper.onBind(mContext);
        // This waits for exactly one history load.
        StubSession.waitFor("the news history", () -> mEvents.histories() == 1);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mBindHelper.onUnbind(mContext);
            ShadowServiceHost.reset();
            BusProvider.getInstance().unregister(mEvents);
            mServer.stop();
        }
    }

    /** The items the news list shows, newest first. */
    private static List<NewsItem> news() {
        return DataContext.getInstance().getNewNews(-1);
    }

    /** The instrument an item is about, from the "<base>/<quote>" its header starts with. */
    private static Market.Instrument instrumentOf(NewsItem item) {
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            if (item.header.startsWith(instrument.baseVal + "/" + instrument.quoteVal)) {
                return instrument;
            }
        }
        // A header naming no known instrument fails the test rather than returning null.
        throw new AssertionError("no instrument in " + item.header);
    }

    @Test
    public void newsListGetsTheHistoryThenLiveItems() throws Exception {
        bindNews(1000);

        List<NewsItem> news = news();
        Assert.assertEquals(30, news.size());
        for (int i = 0; i < news.size(); i++) {
            NewsItem item = news.get(i);
            if (i > 0) {
                // Ids are consecutive and descending, for example 30, 29, 28.
                Assert.assertEquals(news.get(i - 1).id - 1, item.id);
            }
            Assert.assertTrue(item.header, item.header.matches("[A-Z]{3}/[A-Z]{3}: the .+ gains on the .+"));
            // The keywords tag the items with their instrument (the Australian dollar has none).
            Market.Instrument instrument = instrumentOf(item);
            // Each item is tagged with exactly one instrument, except AUD items, which are tagged
            // with none.
            Assert.assertEquals(item.header, instrument.name.equals("AUD") ? 0 : 1, item.getInstruments().size());
        }

        final long newest = news.get(0).id;
        // Waits for an item newer than the newest one in the history.
        StubSession.waitFor("a live item", () -> DataContext.getInstance().getNewNewsItem().id > newest);
        Assert.assertTrue(mEvents.updates.get(mEvents.updates.size() - 1).afterSubscribing);
        // After a live item, the list still holds 30 items.
        Assert.assertEquals(30, news().size());
    }

    @Test
    public void newsItemGetsItsBody() throws Exception {
        // A 600 s interval keeps live items out of the test.
        bindNews(600_000);
        // At least one of the two newest items must have a body.
        NewsItem item = news().get(0).hasBody ? news().get(0) : news().get(1);
        BusProvider.getInstance().post(new BodyEvents.In(item.id));
        StubSession.waitFor("the body", () -> mEvents.body != null);

        Market.Instrument instrument = instrumentOf(item);
        // The item's date is read as GMT to get the time for the mid price.
        long time = LocalDateTime.parse(item.date, LineServer.TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        // In Java source, "\\r\\n" is the four characters backslash, r, backslash, n, not a line
        // break.
        Assert.assertTrue(mEvents.body.content, mEvents.body.content.startsWith(
                instrument.baseVal + "/" + instrument.quoteVal + " traded at " + instrument.mid(time).toPlainString()
                        + " at " + item.date + " GMT.\\r\\n"));
    }

    /** A BAD reply to GET (no such item) gives the error event. */
    @Test
    public void unknownNewsItemGetsTheBodyError() throws Exception {
        bindNews(600_000);
        BusProvider.getInstance().post(new BodyEvents.In(42));
        StubSession.waitFor("the body error", () -> mEvents.bodyError != null);
        // A refused GET must not also produce a body.
        Assert.assertNull(mEvents.body);
    }

    /** The settings screen's language change: the list is reloaded in the new language. */
    @Test
    public void languageChangeReloadsTheNewsInThatLanguage() throws Exception {
        bindNews(600_000);
        // What NewsSettingsFragment does when the language changes (position 2 is "rus").
        NewsPreferences.get(mContext).saveLanguagePosition(2);
        // The old list is cleared before the event, as the settings screen does.
        DataContext.getInstance().resetNews();
        BusProvider.getInstance().post(new ChangeLanguageEvent());
        // The reload counts as a second history load.
        StubSession.waitFor("the news in Russian", () -> mEvents.histories() == 2);

        Assert.assertEquals(30, news().size());
        for (NewsItem item : news()) {
            Assert.assertTrue(item.header, item.header.matches("[A-Z]{3}/[A-Z]{3}: .+ растёт, .+ дешевеет"));
            Assert.assertEquals(item.header, instrumentOf(item).name.equals("AUD") ? 0 : 1, item.getInstruments().size());
        }
    }
}
