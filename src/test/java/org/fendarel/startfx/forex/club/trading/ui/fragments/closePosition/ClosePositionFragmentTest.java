/*
 * Closes a position the way a user does and checks the result on the server, in the app's data and
 * in the list. A GBP position is bought through the dealing events first, so the positions list
 * starts with that row. A long press on the row, "close position" in the operations dialog and the
 * instant button at the current price follow.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.closePosition;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.PositionsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TradeScreens;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.InstantControlsFragment;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Closing a position as a user does: a long press on it in the positions screen, "close
 * position", and the close button at the current price.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class ClosePositionFragmentTest {

    /**
     * TradeScreens logs in as the demo account before each test, so the test body starts on the
     * main screen.
     */
    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    @Test
    public void positionClosedFromThePositionsScreenIsGoneFromTheServerAndTheList() {
        // buy returns only once both the server and DataContext hold the 30000 lot.
        mScreens.buy("GBP", 30000);
        InstrumentDL gbp = TradeScreens.instrument("GBP");

        PositionsFragment positions = mScreens.menu(R.id.menu_deal, PositionsFragment.class);
        ListView list = (ListView) positions.getView().findViewById(R.id.positions_list);
        // Position 0 is the bought GBP position, the only open one.
        TradeScreens.longPressRow(list, 0);
        mScreens.chooseOperation(R.id.available_trade_operation_close_position);

        ClosePositionFragment close = mScreens.screen(ClosePositionFragment.class);
        // The controls are a child fragment added after the close screen; tapping before they are
        // resumed could find no view.
        StubSession.waitFor("the deal controls", () -> TradeScreens.controls(close) != null && TradeScreens.controls(close).isResumed());
        Fragment controls = TradeScreens.controls(close);
        // At the demo account's quote setting the close screen picks instant controls, where the
        // fixed price test picks the other kind.
        Assert.assertTrue(controls instanceof InstantControlsFragment);
        TradeScreens.tap(controls, R.id.controls_instant_operation_at_current_price);

        // The server holding lot 0 and exactly one closed deal means the position was closed once,
        // not reopened or closed twice.
        StubSession.waitFor("no open GBP position", () -> DataContext.getInstance().getOpenPositionForInstrument(gbp) == null);
        Assert.assertEquals(0, mScreens.dealing().getPositionLot(TradeScreens.DEMO, gbp.instrId));
        Assert.assertEquals(1, mScreens.dealing().getClosedCount(TradeScreens.DEMO));
        // The positions screen is looked up again because the close screen replaced it in the main
        // frame, so the earlier reference may be stale.
        positions = mScreens.screen(PositionsFragment.class);
        Assert.assertEquals(0, ((ListView) positions.getView().findViewById(R.id.positions_list)).getCount());
    }
}
