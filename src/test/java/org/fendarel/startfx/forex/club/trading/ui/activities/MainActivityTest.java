package org.fendarel.startfx.forex.club.trading.ui.activities;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.stubs.StubServers;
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
import org.fendarel.startfx.forex.club.trading.ui.fragments.MenuFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.settings.MainSettingsFragment;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The main screen after a login against the stand-in servers: its action bar, its sliding menu
 * and the exit dialog.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class MainActivityTest {

    private StubServers mServers;
    private ActivityController<?> mLogin;
    private ActivityController<?> mMain;

    @Before
    public void setUp() throws Exception {
        mServers = new StubServers(0);
        mServers.start();
        mServers.pointApp(RuntimeEnvironment.getApplication());
        DataContext.getInstance().resetDealing();
        ActivityController<?>[] screens = StubSession.openMainScreen(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mLogin = screens[0];
        mMain = screens[1];
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
        mLogin.pause().stop().destroy();
        mServers.stop();
    }

    @Test
    public void menuOpensScreensAndExitAsksFirst() {
        MainActivity activity = (MainActivity) mMain.get();
        Assert.assertNotNull(activity.getFragmentByTag(MarketWatchFragment.class));
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
        Assert.assertEquals(DealingServer.DEMO_LOGIN, title.getText().toString());

        activity.toggle();
        Assert.assertTrue(activity.getSlidingMenu().isMenuShowing());
        clickMenuItem(activity, R.id.menu_settings);
        StubSession.waitFor("the settings screen", () -> activity.getFragmentByTag(MainSettingsFragment.class) != null);
        Assert.assertFalse(activity.getSlidingMenu().isMenuShowing());

        activity.toggle();
        clickMenuItem(activity, R.id.menu_exit);
        StubSession.waitFor("the exit dialog", () -> activity.getFragmentByTag(CloseAppDialog.class) != null);
        CloseAppDialog dialog = (CloseAppDialog) activity.getFragmentByTag(CloseAppDialog.class);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        Assert.assertTrue(activity.isFinishing());
        Assert.assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void everyMenuScreenOpens() {
        // The demo account trades at level 1, whose menu has no news.
        MainActivity activity = (MainActivity) mMain.get();
        int[] items = {R.id.menu_changelevel, R.id.menu_chart, R.id.menu_deal, R.id.menu_bill,
                R.id.menu_academy, R.id.menu_analytics, R.id.menu_reports, R.id.menu_info, R.id.menu_price};
        Class<?>[] screens = {ChangeLevelFragments.class, ChartFragment.class, PositionsFragment.class,
                AccountFragment.class, AcademyFragment.class, AnalyticsFragment.class,
                ReportsFragment.class, InformationMainFragment.class, MarketWatchFragment.class};
        for (int i = 0; i < items.length; i++) {
            final Class<?> screen = screens[i];
            activity.toggle();
            clickMenuItem(activity, items[i]);
            StubSession.waitFor(screen.getSimpleName(), () -> screen.isInstance(
                    activity.getSupportFragmentManager().findFragmentById(R.id.default_frame_container)));
            StubSession.idleFor(200);
        }
    }

    private static void clickMenuItem(MainActivity activity, int menuId) {
        ListView list = (ListView) activity.findViewById(R.id.sliding_menu_frame).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuFragment.Item) list.getItemAtPosition(i)).id == menuId) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        Assert.fail("no menu item " + menuId);
    }

}
