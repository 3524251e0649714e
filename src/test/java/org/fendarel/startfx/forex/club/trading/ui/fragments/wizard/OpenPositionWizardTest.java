package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.PositionsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TradeScreens;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.InstantControlsFragment;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Opening a position as a user does: a long press on the chart, "open position", the four
 * wizard steps (TradeScreens.wizardFromTheChart) and the buy button of the final step.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class OpenPositionWizardTest {

    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    @Test
    public void positionOpenedFromTheChartIsOnTheServerAndInThePositions() {
        WizardFinalStepFragment finalStep = mScreens.wizardFromTheChart("20000");
        Fragment controls = TradeScreens.controls(finalStep);
        Assert.assertTrue(controls instanceof InstantControlsFragment);
        TradeScreens.tap(controls, R.id.controls_instant_operation_at_current_price);

        InstrumentDL eur = TradeScreens.instrument("EUR");
        StubSession.waitFor("the open EUR position", () -> DataContext.getInstance().getOpenPositionForInstrument(eur) != null);
        Assert.assertEquals(20000, mScreens.dealing().getPositionLot(TradeScreens.DEMO, eur.instrId));
        PositionDL position = DataContext.getInstance().getOpenPositionForInstrument(eur);
        Assert.assertEquals(PositionDL.PositionType.LONG, position.type);
        Assert.assertEquals(20000, position.lot);

        PositionsFragment positions = mScreens.menu(R.id.menu_deal, PositionsFragment.class);
        ListView list = (ListView) positions.getView().findViewById(R.id.positions_list);
        StubSession.idleFor(0);
        Assert.assertEquals(1, list.getCount());
        TextView volume = (TextView) list.getChildAt(0).findViewById(R.id.position_list_item_volume);
        Assert.assertEquals(StringFormatUtils.formatGroupNumber(20000L), volume.getText().toString());
    }
}
