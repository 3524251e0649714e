/*
 * Tests the chart's history path from start to finish against local history and real-time servers.
 * setUp starts both servers with port 0 and reads back the port each one got, then points
 * TransportPreferences at them. It then registers an Events subscriber on the Otto bus, binds both
 * services through BindHelper and blocks until the history connection is reported. Each test posts
 * request events on the bus and polls the Events fields with StubSession.waitFor. It checks the
 * replies against Market, which gives the expected prices for a given time. tearDown unbinds,
 * resets ShadowServiceHost and stops both servers, so each test starts from a new connection.
 */
package org.fendarel.startfx.forex.club.trading.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import android.content.Context;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.MarketSeed;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesResponseEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryConnectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksResponseEvent;
import org.fendarel.startfx.forex.club.trading.classes.ChartMaster;
import org.fendarel.startfx.forex.club.trading.data.ChartPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.stubs.HistoryServer;
import org.fendarel.startfx.forex.club.trading.stubs.Market;
import org.fendarel.startfx.forex.club.trading.stubs.RealTimeServer;
import org.fendarel.startfx.forex.club.trading.utils.CandlesDateUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The candle chart, through HistoryService and RealTimeService bound from the application (as the
 * main screen binds them), against the history and real-time stand-ins. The requests are the ones
 * ChartFragment posts: 500 ticks and 200 candles, then 100 candles before the oldest on scrolling.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class HistoryServiceTest {

    /**
     * Length of one M1 candle in milliseconds. It is the expected gap between the end times of
     * neighbouring candles and the step that minute end times must divide by.
     */
    private static final long MINUTE = 60_000;

    private HistoryServer mHistoryServer;
    private RealTimeServer mRealTimeServer;
    private Context mContext;
    private final BindHelper mBindHelper = new BindHelper();
    private final Events mEvents = new Events();

    /** What the chart hears on the bus. */
    public static class Events {
        /**
         * Set by HistoryConnectedEvent. setUp waits on it, and the destroyed-service test clears
         * it and reads it again.
         */
        boolean connected;
        HistoryTicksResponseEvent ticks;
        HistoryCandlesResponseEvent candles;
        /**
         * Holds only AdditionalLoading replies, which answer the requests sent with an end date.
         * The candles field keeps the other replies.
         */
        HistoryCandlesResponseEvent.AdditionalLoading additional;

        @Subscribe
        public void onConnected(HistoryConnectedEvent event) {
            connected = true;
        }

        @Subscribe
        public void onTicks(HistoryTicksResponseEvent event) {
            ticks = event;
        }

        @Subscribe
        public void onCandles(HistoryCandlesResponseEvent event) {
            // AdditionalLoading replies also reach this HistoryCandlesResponseEvent handler, so
            // they are split off first. Any other reply marked oldValues is dropped, so candles
            // holds only a reply of current values.
            if (event instanceof HistoryCandlesResponseEvent.AdditionalLoading) {
                additional = (HistoryCandlesResponseEvent.AdditionalLoading) event;
            } else if (!event.oldValues) {
                candles = event;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        MarketSeed.seedDealingLogin();
        // Port 0 lets each server choose a free port. getPort then supplies it to
        // TransportPreferences below.
        mHistoryServer = new HistoryServer(0);
        mHistoryServer.start();
        mRealTimeServer = new RealTimeServer(0);
        mRealTimeServer.start();
        mContext = RuntimeEnvironment.getApplication();
        TransportPreferences transport = TransportPreferences.get(mContext);
        transport.setAddress(TransportPreferences.ServerType.HISTORY, "127.0.0.1");
        transport.setPort(TransportPreferences.ServerType.HISTORY, mHistoryServer.getPort());
        transport.setAddress(TransportPreferences.ServerType.REALTIME, "127.0.0.1");
        transport.setPort(TransportPreferences.ServerType.REALTIME, mRealTimeServer.getPort());
        // The chart's timeframe menu stores the interval before it asks for candles.
        ChartPreferences.get(mContext).saveTimeInterval("M1");
        // Registered before binding so that the connection event posted while the services start
        // is not missed.
        BusProvider.getInstance().register(mEvents);
        // RealTimeService is kept alongside HistoryService because the tick history the chart
        // requests comes from the real-time connection.
        mBindHelper.keep(RealTimeService.class);
        mBindHelper.keep(HistoryService.class);
        mBindHelper.onBind(mContext);
        // Every test starts with the history service already connected.
        StubSession.waitFor("the history connection", () -> mEvents.connected);
    }

    @After
    public void tearDown() {
        // Unbinding comes before the servers stop, and ShadowServiceHost.reset clears the service
        // host so the next test's bind creates new services.
        mBindHelper.onUnbind(mContext);
        ShadowServiceHost.reset();
        BusProvider.getInstance().unregister(mEvents);
        mHistoryServer.stop();
        mRealTimeServer.stop();
    }

    /** Posts the chart's requests for the EUR minute chart and waits for both replies. */
    private List<CandleInfoHs> loadChart() throws Exception {
        // A null end date requests the newest 200 candles. The wait needs both fields because the
        // two replies arrive on different connections in either order.
        BusProvider.getInstance().post(new HistoryTicksRequestEvent("EUR", 500));
        BusProvider.getInstance().post(new HistoryCandlesRequestEvent("EUR", 200, "M1", null));
        StubSession.waitFor("the candles and the ticks", () -> mEvents.candles != null && mEvents.ticks != null);
        Assert.assertFalse(mEvents.candles.wasError);
        Assert.assertFalse(mEvents.ticks.wasError);
        return mEvents.candles.historyCandles;
    }

    /**
     * ohlc holds the expected open, high, low and close in that order. The message names the
     * candle's end time.
     */
    private static void assertCandle(BigDecimal[] ohlc, CandleInfoHs candle) {
        String what = "candle of " + candle.time;
        Assert.assertEquals(what, ohlc[0], candle.getOpen());
        Assert.assertEquals(what, ohlc[1], candle.getHigh());
        Assert.assertEquals(what, ohlc[2], candle.getLow());
        Assert.assertEquals(what, ohlc[3], candle.getClose());
    }

    private static void assertMinuteSteps(List<CandleInfoHs> candles) {
        // Compares each neighbouring pair, so a list of zero or one candle passes. For example,
        // ends at 12:01:00 and 12:02:00 differ by exactly 60000 ms.
        for (int i = 1; i < candles.size(); i++) {
            Assert.assertEquals(MINUTE, candles.get(i).time.getTime() - candles.get(i - 1).time.getTime());
        }
    }

    @Test
    public void candleChartGetsMinuteCandlesEndingWithTheFormingOne() throws Exception {
        // Taken before the request, so it is a lower bound for the forming candle's end. For a
        // request at 12:00:30, the candle ends at 12:01:00. That is at least asked minus 1000, and
        // its start, 12:00:00, is before now.
        long asked = System.currentTimeMillis();
        List<CandleInfoHs> candles = loadChart();

        Assert.assertEquals("EUR", mEvents.candles.instrumentName);
        Assert.assertEquals("M1", mEvents.candles.timeframe);
        Assert.assertTrue(candles.size() >= 200);
        assertMinuteSteps(candles);
        // Times are END times: the newest candle is the one still forming at the request.
        CandleInfoHs forming = candles.get(candles.size() - 1);
        Assert.assertTrue(forming.time.getTime() >= asked - 1000);
        Assert.assertTrue(forming.time.getTime() - MINUTE < System.currentTimeMillis());
        Market.Instrument eur = Market.find("EUR");
        // Checks the ten closed candles just before the forming one, indices size minus 11 to size
        // minus 2. The forming candle is left out because its prices still change. Each of these
        // ends on a whole minute and matches Market's candle for that end.
        for (CandleInfoHs candle : candles.subList(candles.size() - 11, candles.size() - 1)) {
            Assert.assertEquals(0, candle.time.getTime() % MINUTE);
            assertCandle(eur.candle(candle.time.getTime(), MINUTE), candle);
        }
    }

    /**
     * The chart merges the tick history into the candles: a candle is added only if a tick is
     * newer than the forming candle (the minute turned between the two replies); and the ticks of
     * a closed minute, merged after the candle before it, make that minute's candle as the server
     * gives it.
     */
    @Test
    public void ticksMergedIntoCandlesAgreeWithTheCandles() throws Exception {
        List<CandleInfoHs> candles = loadChart();
        List<QuoteTickRT> ticks = mEvents.ticks.historyTicks;

        // mergeCandlesWithTicksHistory must return a candle exactly when the newest tick is later
        // than the forming candle's end, and null otherwise.
        CandleInfoHs forming = candles.get(candles.size() - 1);
        boolean tickAfterForming = ticks.get(ticks.size() - 1).time.after(forming.time);
        Assert.assertEquals(tickAfterForming, ChartMaster.mergeCandlesWithTicksHistory(candles, ticks) != null);

        // Two candles before the forming one, so this candle is certainly closed. Merging the
        // ticks up to its end onto the candles before it should rebuild it.
        int closed = candles.size() - 3;
        long end = candles.get(closed).time.getTime();
        List<QuoteTickRT> ticksUpToEnd = new ArrayList<QuoteTickRT>();
        for (QuoteTickRT tick : ticks) {
            if (tick.time.getTime() <= end) {
                ticksUpToEnd.add(tick);
            }
        }
        // The ticks must begin more than a minute before the end, so they cover the whole minute
        // the candle spans.
        Assert.assertTrue("the ticks reach back before the candle", ticks.get(0).time.getTime() < end - MINUTE);
        CandleInfoHs merged = ChartMaster.mergeCandlesWithTicksHistory(candles.subList(0, closed), ticksUpToEnd);
        Assert.assertEquals(candles.get(closed).time, merged.time);
        CandleInfoHs fromServer = candles.get(closed);
        // The server's own candle gives the expected OHLC, so the merged candle must equal it
        // field by field.
        assertCandle(new BigDecimal[]{fromServer.getOpen(), fromServer.getHigh(), fromServer.getLow(), fromServer.getClose()}, merged);
    }

    /** Scrolling back asks for 100 candles up to the oldest one shown; the page ends with it. */
    @Test
    public void scrollingBackGetsTheHundredCandlesEndingAtTheOldest() throws Exception {
        List<CandleInfoHs> candles = loadChart();
        // The oldest end time shown becomes the end date of the page request, which makes the
        // reply an AdditionalLoading event.
        Date oldest = candles.get(0).time;
        BusProvider.getInstance().post(new HistoryCandlesRequestEvent("EUR", 100, "M1", oldest));
        StubSession.waitFor("the older candles", () -> mEvents.additional != null);

        Assert.assertFalse(mEvents.additional.wasError);
        List<CandleInfoHs> older = mEvents.additional.historyCandles;
        Assert.assertEquals(100, older.size());
        // The page ends with the candle at oldest itself, so it overlaps the shown list by one
        // candle.
        Assert.assertEquals(oldest, older.get(older.size() - 1).time);
        assertMinuteSteps(older);
        assertCandle(Market.find("EUR").candle(older.get(0).time.getTime(), MINUTE), older.get(0));
    }

    /**
     * Day, month and year candles (the interval "M" beside the field "M" on the wire) end at the
     * daily close (21:30 GMT, Fridays 21:00), which is where the app puts its newest candle on a
     * device in GMT.
     */
    @Test
    public void calendarCandlesEndAtTheDailyClose() throws Exception {
        // All three intervals share one connection. The waitFor also matches the timeframe,
        // because candles still holds the previous interval's reply from the earlier pass.
        for (final String interval : new String[]{"D", "M", "Y"}) {
            ChartPreferences.get(mContext).saveTimeInterval(interval);
            BusProvider.getInstance().post(new HistoryCandlesRequestEvent("EUR", 200, interval, null));
            StubSession.waitFor(interval + " candles", () -> mEvents.candles != null && mEvents.candles.timeframe.equals(interval));
            List<CandleInfoHs> candles = mEvents.candles.historyCandles;

            Assert.assertTrue(candles.size() >= 200);
            for (int i = 0; i < candles.size(); i++) {
                // Each end is read in GMT. The minutes since midnight must be 1260 (21:00) on
                // Fridays and 1290 (21:30) on other days.
                Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                end.setTime(candles.get(i).time);
                boolean friday = end.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
                Assert.assertEquals(interval + " " + end.getTime(), friday ? 21 * 60 : 21 * 60 + 30,
                        end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE));
                // Month and year candles must end on the last day of their month, and year candles
                // also in December.
                if (!interval.equals("D")) {
                    Assert.assertEquals(end.getActualMaximum(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));
                }
                if (interval.equals("Y")) {
                    Assert.assertEquals(Calendar.DECEMBER, end.get(Calendar.MONTH));
                }
                if (i > 0) {
                    // Neighbouring ends must be exactly one interval apart, as
                    // HistoryServer.shiftEnd computes from the previous end.
                    Assert.assertEquals(candles.get(i).time, new Date(HistoryServer.shiftEnd(interval, candles.get(i - 1).time.getTime(), 1)));
                }
            }
            CandleInfoHs newest = candles.get(candles.size() - 1);
            // The newest candle ends no more than 5 s before now, so it is the period still
            // forming.
            Assert.assertTrue(newest.time.getTime() >= System.currentTimeMillis() - 5000);
            // The chart stamps its newest candle at the close in the device's zone.
            if (TimeZone.getDefault().getOffset(newest.time.getTime()) == 0) {
                Date stamped = new Date(newest.time.getTime());
                CandlesDateUtils.updateCandleDateIfNeed(newest);
                Assert.assertEquals(stamped, newest.time);
            }
        }
    }

    /** A live tick of March 29 after the month candle of January 31 opens the March candle. */
    @Test
    public void tickAfterASkippedMonthOpensItsMonthCandle() {
        // The deprecated Date constructor takes the year minus 1900 and uses the default time
        // zone. No tick falls in the month between, so the candle must be built for the tick's own
        // month.
        CandleInfoHs january = new CandleInfoHs("EUR", null, new Date(125, Calendar.JANUARY, 31, 21, 0), "M");
        CandleInfoHs march = ChartMaster.ticksToCandle(january,
                new QuoteTickRT("EUR", null, new Date(125, Calendar.MARCH, 29, 12, 0), BigDecimal.ONE));
        // Compared as a Date built in the same default zone as the inputs above.
        Assert.assertEquals(new Date(125, Calendar.MARCH, 31, 21, 30), march.time);
    }

    /** A service destroyed while it waits for the dealing instruments waits no more. */
    @Test
    public void destroyedServiceStopsWaitingForTheDealingInstruments() {
        // The instruments are saved here and cleared below, so the rebound history service waits
        // for them after its login. Both services are destroyed while it waits. The instruments
        // are restored and the test idles, then checks that no connection was reported.
        DataContext data = DataContext.getInstance();
        Set<InstrumentDL> dealing = new HashSet<InstrumentDL>(data.getInstruments());
        mBindHelper.onUnbind(mContext);
        ShadowServiceHost.reset();
        data.getInstruments().clear();
        // Cleared so that only a connection reported after this rebind counts.
        mEvents.connected = false;
        mBindHelper.onBind(mContext);
        StubSession.waitFor("the history login", () -> data.getServerInfo().historyInfo.isConnected);
        StubSession.idleFor(1500);
        mBindHelper.onUnbind(mContext);
        ShadowServiceHost.reset();
        // Restored only after the services are destroyed. A service that still waited would now go
        // on and post HistoryConnectedEvent within the idle time.
        data.getInstruments().addAll(dealing);
        StubSession.idleFor(1500);
        boolean connected = mEvents.connected;
        // Rebinding before the assertion leaves services bound for tearDown to unbind, even when
        // the assertion fails.
        mBindHelper.onBind(mContext);

        Assert.assertFalse("a destroyed service reports the history connected", connected);
    }

    /** A BAD reply ends the job with an error event, and the next request is still served. */
    @Test
    public void refusedPageIsAnErrorAndTheQueueGoesOn() throws Exception {
        // The end date makes this a page request, so its reply arrives as AdditionalLoading. The
        // server refuses 5000 candles, and loadChart afterwards shows the queue still serves the
        // next request.
        BusProvider.getInstance().post(new HistoryCandlesRequestEvent("EUR", 5000, "M1", new Date()));
        StubSession.waitFor("the refusal", () -> mEvents.additional != null);
        Assert.assertTrue(mEvents.additional.wasError);
        Assert.assertNull(mEvents.additional.historyCandles);

        Assert.assertTrue(loadChart().size() >= 200);
    }
}
