/*
 * Exercises the main screen through the MainScreen rule, which logs in, taps menu entries, waits
 * for screens and dialogs, recreates the activity and exposes the servers. The tests cover the
 * exit dialog followed by an automatic relogin and every level-1 menu entry. They also cover the
 * tick chart's bound on candles, reloading the chart page after recreation, layout listeners as
 * screens are swapped, and the sliding menu's ignored views after a turn. Several tests read
 * private fields such as mCandles, mInstrument, mIgnoredViews and the observer's listener list
 * through ReflectionHelpers, so renaming those fields breaks the tests.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.CloseAppDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.AccountFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChangeLevelFragments;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChartFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.PositionsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ReportsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics.AcademyFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics.AnalyticsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.information.InformationMainFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MarketWatchFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.settings.MainSettingsFragment;
import com.squareup.otto.Subscribe;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen after a login against the stand-in servers: its action bar, its sliding menu
 * and the exit dialog.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class MainActivityTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void menuOpensScreensAndExitAsksFirst() {
        MainActivity activity = mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        Assert.assertNotNull(activity.getFragmentByTag(MarketWatchFragment.class));
        // The action bar title shows the login of the account just signed in.
        TextView title = (TextView) mScreen.actionBar(R.id.ab_title);
        Assert.assertEquals(DealingServer.DEMO_LOGIN, title.getText().toString());

        mScreen.menu(R.id.menu_settings);
        mScreen.waitForScreen(MainSettingsFragment.class);
        // Picking a menu entry must also close the sliding menu, not only switch the screen.
        Assert.assertFalse(activity.getSlidingMenu().isMenuShowing());

        mScreen.menu(R.id.menu_exit);
        CloseAppDialog dialog = mScreen.waitForDialog(CloseAppDialog.class);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        Assert.assertTrue(activity.isFinishing());
        // Confirming exit finishes the activity with RESULT_CANCELED as its result.
        Assert.assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());

        // The box to remember the password was ticked: a new start logs in by itself. A dealer
        // message that comes before the main screen opens is shown there.
        mScreen.close();
        // Advances the main looper by 500 ms after the close, so pending work from the closed
        // screen runs before a second login activity is built.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        // No credentials are typed here, so a started MainActivity intent can only come from the
        // automatic login.
        StubSession.waitFor("the automatic login", () -> Shadows.shadowOf(again.get()).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(again.get()).getNextStartedActivity();
        Assert.assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The message is sent, and confirmed at the server, before the main activity is built from
        // the intent, so the dialog awaited below must come from a message received ahead of the
        // screen.
        long id = mScreen.servers().dealing.sendMessage(DealingServer.DEMO_LOGIN, "Dealer", "Welcome back");
        StubSession.waitFor("the confirmation at the server", () -> mScreen.servers().dealing.isMessageConfirmed(DealingServer.DEMO_LOGIN, id));
        ActivityController<MainActivity> mainAgain = Robolectric.buildActivity(MainActivity.class, main).setup();
        StubSession.waitFor("the dealer's message",
                () -> mainAgain.get().getSupportFragmentManager().findFragmentByTag("Alert") != null);
        AlertDialog alert = (AlertDialog) mainAgain.get().getSupportFragmentManager().findFragmentByTag("Alert");
        Assert.assertEquals("Welcome back", ((TextView) alert.findViewById(R.id.alert_dialog_message)).getText().toString());
        // Both controllers built in this test are torn down by the test itself, the main one
        // first.
        mainAgain.pause().stop().destroy();
        again.pause().stop().destroy();
    }

    @Test
    public void everyMenuScreenOpens() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        // The demo account trades at level 1, whose menu has no news.
        int[] items = {R.id.menu_changelevel, R.id.menu_chart, R.id.menu_deal, R.id.menu_bill,
                R.id.menu_academy, R.id.menu_analytics, R.id.menu_reports, R.id.menu_info, R.id.menu_price};
        // Parallel to items: entry i must open screens[i], so the two arrays have to keep the same
        // length and order.
        Class<?>[] screens = {ChangeLevelFragments.class, ChartFragment.class, PositionsFragment.class,
                AccountFragment.class, AcademyFragment.class, AnalyticsFragment.class,
                ReportsFragment.class, InformationMainFragment.class, MarketWatchFragment.class};
        for (int i = 0; i < items.length; i++) {
            mScreen.menu(items[i]);
            mScreen.waitForScreen(screens[i].asSubclass(Fragment.class));
            // A short idle lets each screen settle before the next menu tap.
            StubSession.idleFor(200);
        }
    }

    @Test
    public void tickChartTakesQuotesPastAThousandPoints() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_chart);
        final ChartFragment chart = mScreen.waitForScreen(ChartFragment.class);
        // Ticks are only posted once history has filled the candle list, so the bound is tested on
        // a chart that already holds candles.
        StubSession.waitFor("the chart's history", () -> !candles(chart).isEmpty());
        InstrumentDL instrument = ReflectionHelpers.getField(chart, "mInstrument");
        BigDecimal value = null;
        // 1100 ticks go past the 1000-candle bound asserted below; the last value is 1.1 + 1099e-5
        // = 1.11099.
        for (int i = 0; i < 1100; i++) {
            value = new BigDecimal("1.1").add(BigDecimal.valueOf(i, 5));
            QuoteTickRT tick = new QuoteTickRT(instrument.name, InstrumentFieldRT.ASK, new Date(), value);
            // Each tick goes out as its own QuoteTicksListChanged event carrying a one-element
            // list.
            BusProvider.getInstance().post(new DataChangedEvent.QuoteTicksListChanged(Collections.singletonList(tick)));
        }
        List<CandleInfoHs> candles = candles(chart);
        Assert.assertTrue(candles.size() <= 1000);
        // The bound must not stop updates: the newest candle has to close at the last tick's
        // value, 1.11099.
        Assert.assertEquals(value, candles.get(candles.size() - 1).getClose());
    }

    @Test
    public void chartPageReloadsAfterTheScreenIsRecreated() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        // The pager is moved to page 1 before the activity is recreated.
        mScreen.waitForScreen(MarketWatchFragment.class).getViewPager().setCurrentItem(1);
        StubSession.idleFor(200);
        mScreen.recreate();
        MarketWatchFragment watch = mScreen.waitForScreen(MarketWatchFragment.class);
        // Going back on the recreated screen leaves page 1, so the switch below has to load it
        // anew.
        watch.doBack();
        StubSession.idleFor(200);
        // The recorder is registered just before the page switch, so the awaited request is the
        // one the switch triggers; the finally block unregisters it even if the await fails.
        StubSession.Recorder requests = new StubSession.Recorder() {
            @Subscribe
            public void on(HistoryTicksRequestEvent e) {
                record(e);
            }
        }.register();
        try {
            watch.getViewPager().setCurrentItem(1);
            requests.await(HistoryTicksRequestEvent.class);
        } finally {
            requests.unregister();
        }
    }

    @Test
    public void screensLeftBehindLeaveNoLayoutListener() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        int[] items = {R.id.menu_bill, R.id.menu_deal};
        Class<?>[] screens = {AccountFragment.class, PositionsFragment.class};
        // One listener count per round, across three rounds of switching between the account and
        // positions screens.
        int[] listeners = new int[3];
        for (int round = 0; round < listeners.length; round++) {
            for (int i = 0; i < items.length; i++) {
                mScreen.menu(items[i]);
                mScreen.waitForScreen(screens[i].asSubclass(Fragment.class));
                StubSession.idleFor(200);
            }
            // The count comes from the private mOnGlobalLayoutListeners list of the touch
            // interceptor's ViewTreeObserver.
            Object observer = mScreen.activity().findViewById(R.id.touch_interceptor).getViewTreeObserver();
            listeners[round] = ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners"), "size");
        }
        // Equal counts after the first and third rounds mean the swaps leave no lasting listeners;
        // a list that grew each round would fail here.
        Assert.assertEquals(listeners[0], listeners[2]);
    }

    /**
     * Reads the chart's private mCandles field, used both to wait for history and to check the
     * bound.
     */
    private static List<CandleInfoHs> candles(ChartFragment chart) {
        return ReflectionHelpers.getField(chart, "mCandles");
    }


    @Test
    public void noIgnoredViewComesBackAfterATurnOverThePricePage() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        MarketWatchFragment watch = mScreen.waitForScreen(MarketWatchFragment.class);
        // A round trip to page 1 and back happens before the screen is opened over the price page.
        watch.getViewPager().setCurrentItem(1);
        StubSession.idleFor(200);
        watch.getViewPager().setCurrentItem(0);
        StubSession.idleFor(200);
        // A screen opened over the price page is shown when the device turns.
        BusProvider.getInstance().post(new ChangeFragmentEvent(new InformationMainFragment(), true));
        mScreen.waitForScreen(InformationMainFragment.class);
        // recreate returns the new MainActivity, and it is that activity's sliding menu that gets
        // inspected.
        MainActivity turned = mScreen.recreate();
        mScreen.waitForScreen(InformationMainFragment.class);
        List<?> ignored = ReflectionHelpers.getField(turned.getSlidingMenu(), "mIgnoredViews");
        // After the turn, the sliding menu's private mIgnoredViews list must hold nothing.
        Assert.assertTrue(ignored.isEmpty());
    }
}
