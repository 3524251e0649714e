/*
 * Tests changing the trading level from the level list after a demo login. A tap on the second row
 * must move the app's UserInfoDL and the server to level 2 and rebuild the menu with a news entry.
 * In the second test DealingService is unregistered from the bus, so the request gets no answer.
 * The activity must then block its display on the tap and release it when the error alert appears.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.services.DealingService;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Changing the trading level: menu, the level list, a tap on level 2; the server's level and the
 * app's change, and the menu is rebuilt with the news that level 1 lacks.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class ChangeLevelFragmentsTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void tapOnALevelChangesItAndRebuildsTheMenu() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        // Level 1 has no news entry, which is the starting point for the rebuilt-menu check.
        Assert.assertFalse(mScreen.menuHas(R.id.menu_news));

        mScreen.menu(R.id.menu_changelevel);
        ChangeLevelFragments screen = mScreen.waitForScreen(ChangeLevelFragments.class);
        ListView levels = screen.getListView();
        // Four levels are listed, and position 1 is level 2, as the assertions after the tap show.
        Assert.assertEquals(4, levels.getCount());
        levels.performItemClick(levels.getChildAt(1), 1, levels.getItemIdAtPosition(1));

        // Waiting on the menu also waits for the server's answer, after which the app and server
        // levels are compared.
        StubSession.waitFor("the menu with news", () -> mScreen.menuHas(R.id.menu_news));
        Assert.assertEquals(TRADER_SKILL_LEVEL.LEVEL2, DataContext.getInstance().getUserInfo().skillLevel);
        Assert.assertEquals(2, mScreen.servers().dealing.getSkillLevel(DealingServer.DEMO_LOGIN));
    }

    @Test
    public void noAnswerToALevelChangeUnblocksTheScreenWithAnError() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_changelevel);
        ListView levels = mScreen.waitForScreen(ChangeLevelFragments.class).getListView();
        // The request reaches no one, so no answer comes.
        DealingService dealing = ShadowServiceHost.getService(DealingService.class);
        // With the service off the bus, nothing handles the level request; the finally block
        // registers it again so it keeps working afterwards.
        BusProvider.getInstance().unregister(dealing);
        try {
            levels.performItemClick(levels.getChildAt(1), 1, levels.getItemIdAtPosition(1));
            // The tap blocks the display at once, before any answer could come.
            Assert.assertTrue(ReflectionHelpers.<Boolean>getField(mScreen.activity(), "mDisplayBlocked"));
            StubSession.waitFor("the error", () -> mScreen.activity().getSupportFragmentManager().findFragmentByTag("Alert") != null);
            // By the time the error alert is up, the block must be released, or the screen would
            // stay unusable.
            Assert.assertFalse(ReflectionHelpers.<Boolean>getField(mScreen.activity(), "mDisplayBlocked"));
        } finally {
            BusProvider.getInstance().register(dealing);
        }
    }
}
