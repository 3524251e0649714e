/*
 * Tests quote streaming and tick history through RealTimeService, bound from a Robolectric
 * activity against a local RealTimeServer. Ticks the service accepts are kept in DataContext as
 * the last tick per instrument and announced as QuoteTicksListChanged, which Events collects. The
 * tests wait until every instrument has a live tick, then compare prices with Market's mid price
 * for the tick's time. They also request tick history on the bus, or feed parsed tick lines
 * straight into DataContext to check which ticks replace the last one.
 */
package org.fendarel.startfx.forex.club.trading.services;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.MarketSeed;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksResponseEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.network.protocol.realtime.RealTimeProtocolParser;
import org.fendarel.startfx.forex.club.trading.stubs.LineServer;
import org.fendarel.startfx.forex.club.trading.stubs.Market;
import org.fendarel.startfx.forex.club.trading.stubs.RealTimeServer;
import org.fendarel.startfx.forex.club.trading.ui.adapters.QuotesListAdapter;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The quotes list and the tick chart, through RealTimeService bound from an activity, against the
 * real-time stand-in. DataContext holds the dealing login (MarketSeed) the service waits for.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class RealTimeServiceTest {

    private RealTimeServer mServer;
    /**
     * The activity whose context binds the service and holds the transport preferences. tearDown
     * pauses, stops and destroys it after unbinding.
     */
    private ActivityController<Activity> mController;
    private final BindHelper mBindHelper = new BindHelper();
    private final Events mEvents = new Events();
    /**
     * Time of binding, rounded down to a whole second and set just before the bind.
     */
    private long mBound;

    /** What the quotes list and the chart hear on the bus. */
    public static class Events {
        /**
         * Every tick from every change event, in arrival order, kept for the whole test.
         */
        final List<QuoteTickRT> ticks = new ArrayList<QuoteTickRT>();
        HistoryTicksResponseEvent history;

        @Subscribe
        public void onTicks(DataChangedEvent.QuoteTicksListChanged event) {
            // One event can carry several ticks, so all of them are kept.
            ticks.addAll(event.quoteTicks);
        }

        @Subscribe
        public void onHistory(HistoryTicksResponseEvent event) {
            history = event;
        }
    }

    @Before
    public void setUp() throws Exception {
        MarketSeed.seedDealingLogin();
        mServer = new RealTimeServer(0);
        mServer.start();
        mController = Robolectric.buildActivity(Activity.class).setup();
        TransportPreferences transport = TransportPreferences.get(mController.get());
        transport.setAddress(TransportPreferences.ServerType.REALTIME, "127.0.0.1");
        transport.setPort(TransportPreferences.ServerType.REALTIME, mServer.getPort());
        BusProvider.getInstance().register(mEvents);
        // Integer division drops the milliseconds. For example, 1234567 becomes 1234000.
        mBound = System.currentTimeMillis() / 1000 * 1000;
        mBindHelper.keep(RealTimeService.class);
        mBindHelper.onBind(mController.get());
    }

    @After
    public void tearDown() {
        mBindHelper.onUnbind(mController.get());
        ShadowServiceHost.reset();
        BusProvider.getInstance().unregister(mEvents);
        mController.pause().stop().destroy();
        mServer.stop();
    }

    /** Waits for streamed ticks: later than the two history ticks each instrument is seeded with. */
    private void awaitLiveTicks() throws Exception {
        // Returns false while any instrument has no tick yet, or only one earlier than mBound plus
        // 2000 ms. The wait therefore ends only when every instrument has a live tick.
        StubSession.waitFor("live ticks of every instrument", () -> {
            for (Market.Instrument instrument : Market.INSTRUMENTS) {
                QuoteTickRT tick = DataContext.getInstance().getLastQuoteTick(instrument.name);
                if (tick == null || tick.time.getTime() < mBound + 2000) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void assertMarketPrice(QuoteTickRT tick) {
        // BigDecimal equality also compares scale, so the tick's value must match Market's mid
        // price in both digits and scale.
        Assert.assertEquals(tick.toString(), Market.find(tick.instrumentName).mid(tick.time.getTime()), tick.value);
    }

    @Test
    public void quotesListShowsTheStreamedTicks() throws Exception {
        awaitLiveTicks();

        // The accepted ticks of each instrument come in time order, at the market's price.
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            // last starts at 0, so the first tick of each instrument passes and each later one
            // must be strictly newer.
            long last = 0;
            for (QuoteTickRT tick : mEvents.ticks) {
                if (tick.instrumentName.equals(instrument.name)) {
                    Assert.assertTrue(tick.toString(), tick.time.getTime() > last);
                    assertMarketPrice(tick);
                    last = tick.time.getTime();
                }
            }
        }
        // The quotes list's rows show each instrument's last quote.
        List<InstrumentDL> instruments = new ArrayList<InstrumentDL>(DataContext.getInstance().getInstruments());
        // Builds each row with the real adapter from a copy of the instruments. The row's quote
        // text must equal the plain string of that instrument's last tick.
        QuotesListAdapter adapter = new QuotesListAdapter(mController.get(), instruments);
        ListView list = new ListView(mController.get());
        for (int i = 0; i < instruments.size(); i++) {
            View row = adapter.getView(i, null, list);
            QuoteTickRT tick = DataContext.getInstance().getLastQuoteTick(instruments.get(i).name);
            Assert.assertEquals(tick.value.toPlainString(),
                    ((TextView) row.findViewById(R.id.quotes_list_item_quote_value)).getText().toString());
            assertMarketPrice(tick);
        }
    }

    @Test
    public void tickChartGetsTheTickHistoryThenLiveTicksAgain() throws Exception {
        awaitLiveTicks();
        // Live ticks arrive first, so the history request interrupts a running stream.
        BusProvider.getInstance().post(new HistoryTicksRequestEvent("EUR", 500));
        StubSession.waitFor("the tick history", () -> mEvents.history != null);

        Assert.assertFalse(mEvents.history.wasError);
        Assert.assertEquals("EUR", mEvents.history.instrumentName);
        List<QuoteTickRT> ticks = mEvents.history.historyTicks;
        // Exactly the 500 requested ticks, in strictly increasing time, each at Market's price.
        Assert.assertEquals(500, ticks.size());
        for (int i = 0; i < ticks.size(); i++) {
            assertMarketPrice(ticks.get(i));
            if (i > 0) {
                Assert.assertTrue(ticks.get(i).time.after(ticks.get(i - 1).time));
            }
        }
        // The history ends within 3 s of now. The next wait then needs a streamed tick newer than
        // this last history tick.
        final long lastHistoryTick = ticks.get(ticks.size() - 1).time.getTime();
        Assert.assertTrue(Math.abs(System.currentTimeMillis() - lastHistoryTick) < 3000);

        // Streaming, stopped for the history, goes on.
        StubSession.waitFor("a live tick after the history", () -> DataContext.getInstance().getLastQuoteTick("EUR").time.getTime() > lastHistoryTick);
    }

    /** A BAD reply (more ticks than the server's max-history) gives an error event; streaming resumes. */
    @Test
    public void refusedTickHistoryIsAnErrorAndStreamingResumes() throws Exception {
        awaitLiveTicks();
        // 5000 GBP ticks is more than the server allows, so the reply is an error with no ticks.
        BusProvider.getInstance().post(new HistoryTicksRequestEvent("GBP", 5000));
        StubSession.waitFor("the tick history reply", () -> mEvents.history != null);

        Assert.assertTrue(mEvents.history.wasError);
        Assert.assertNull(mEvents.history.historyTicks);
        // Taken after the error reply, so only a tick streamed after the refusal ends the wait.
        final long replied = System.currentTimeMillis();
        StubSession.waitFor("a live tick after the refusal", () -> DataContext.getInstance().getLastQuoteTick("GBP").time.getTime() > replied);
    }

    /**
     * The quotes keep the newest tick: a tick older than the last one is dropped (no quote change
     * reaches the list), one in the same second with another price is taken.
     */
    @Test
    public void olderTickIsDroppedSameSecondNewPriceIsTaken() throws Exception {
        awaitLiveTicks();
        DataContext dataContext = DataContext.getInstance();
        QuoteTickRT last = dataContext.getLastQuoteTick("EUR");
        RealTimeProtocolParser parser = new RealTimeProtocolParser();
        // second and before are the last tick's time and one second earlier, spaced to fit the
        // line "EUR M <time> <price>" the parser reads.
        String second = " " + LineServer.TIME.format(last.time.toInstant()) + " ";
        String before = " " + LineServer.TIME.format(last.time.toInstant().minusSeconds(1)) + " ";
        int heard = mEvents.ticks.size();

        // A tick one second older is dropped even though its price differs, and one with the same
        // second and the same price is dropped as well. The last tick stays the same object, and
        // no change event reaches Events.
        dataContext.addQuoteTick(parser.parseQuoteTick("EUR M" + before + last.value.add(Market.find("EUR").tick())));
        dataContext.addQuoteTick(parser.parseQuoteTick("EUR M" + second + last.value.toPlainString()));
        Assert.assertSame(last, dataContext.getLastQuoteTick("EUR"));
        Assert.assertEquals(heard, mEvents.ticks.size());

        // The same second with a price one Market tick higher replaces the last tick, and the
        // change recorded for EUR then reads 1.0.
        QuoteTickRT repriced = parser.parseQuoteTick("EUR M" + second + last.value.add(Market.find("EUR").tick()));
        dataContext.addQuoteTick(repriced);
        Assert.assertSame(repriced, dataContext.getLastQuoteTick("EUR"));
        Assert.assertEquals(1.0, dataContext.getLastChangesForQuote("EUR"), 0);
    }
}
