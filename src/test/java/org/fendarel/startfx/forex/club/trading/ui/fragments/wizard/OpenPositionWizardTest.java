/*
 * Opens positions the way a user does, then checks that DealingServer, DataContext and the
 * positions list agree. Further tests check the instant controls while a deal is unanswered, and
 * how the stop-loss field handles a typed decimal. Every test starts with
 * TradeScreens.wizardFromTheChart, given the lot as a string, which leaves the wizard on its final
 * step. The stop-loss tests step back once from there to WizardSetLimitationFragment. The locale
 * test restores the JVM-wide default locale in finally, so later tests are not affected.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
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
 * wizard steps (TradeScreens.wizardFromTheChart) and the buy button of the final step; the deal
 * in flight on back and on restore, and a stop loss typed in a decimal-comma locale.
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
        // The tap below needs instant controls. This matches DealingServer's default quote type 1,
        // which is instant execution.
        Assert.assertTrue(controls instanceof InstantControlsFragment);
        TradeScreens.tap(controls, R.id.controls_instant_operation_at_current_price);

        InstrumentDL eur = TradeScreens.instrument("EUR");
        StubSession.waitFor("the open EUR position", () -> DataContext.getInstance().getOpenPositionForInstrument(eur) != null);
        // The server's lot is signed, so +20000 means a buy, which agrees with LONG below.
        Assert.assertEquals(20000, mScreens.dealing().getPositionLot(TradeScreens.DEMO, eur.instrId));
        PositionDL position = DataContext.getInstance().getOpenPositionForInstrument(eur);
        Assert.assertEquals(PositionDL.PositionType.LONG, position.type);
        Assert.assertEquals(20000, position.lot);

        PositionsFragment positions = mScreens.menu(R.id.menu_deal, PositionsFragment.class);
        ListView list = (ListView) positions.getView().findViewById(R.id.positions_list);
        StubSession.idleFor(0);
        // DealingServer nets positions to one per instrument and a fresh session starts with none,
        // so exactly one row is expected.
        Assert.assertEquals(1, list.getCount());
        TextView volume = (TextView) list.getChildAt(0).findViewById(R.id.position_list_item_volume);
        // The expected text goes through formatGroupNumber, so the check follows the app's own
        // grouping rather than a fixed separator.
        Assert.assertEquals(StringFormatUtils.formatGroupNumber(20000L), volume.getText().toString());
    }

    @Test
    public void dealInFlightKeepsItsCardsOnBackBeforeCancelIsAllowedAndOnRestore() {
        WizardFinalStepFragment finalStep = mScreens.wizardFromTheChart("20000");
        InstantControlsFragment controls = (InstantControlsFragment) TradeScreens.controls(finalStep);
        TradeScreens.tap(controls, R.id.controls_instant_operation_at_current_price);
        // No looper run from here on, so the dealer's answer waits. A requote before the dealer
        // allows cancelling: the controls are unlocked and Cancel is still disabled.
        controls.onRequoteReceived(new InstantDealEvents.Out.Requote(new BigDecimal("1.08600")));
        // Back is pressed while the deal is unanswered. Cancel and the requote view must still be
        // shown afterwards, so back must not drop the controls.
        mScreens.activity.onBackPressed();
        Assert.assertTrue(controls.getView().findViewById(R.id.controls_instant_cancel).isShown());
        Assert.assertTrue(controls.getView().findViewById(R.id.controls_instance_requote).isShown());

        // Rotation: the controls come back anew with their saved state.
        FragmentManager children = finalStep.getChildFragmentManager();
        InstantControlsFragment restored = new InstantControlsFragment();
        // The old fragment's saved state is set on the new one before it is added, so the new view
        // is built from that state.
        restored.setInitialSavedState(children.saveFragmentInstanceState(controls));
        // The same tag, the simple class name, is reused, so lookups by tag find the restored
        // fragment.
        children.beginTransaction().replace(R.id.wizard_final_step_controls_placeholder, restored,
                InstantControlsFragment.class.getSimpleName()).commit();
        // A commit is carried out later. Running the pending transactions now makes sure
        // restored.getView() is not null below.
        children.executePendingTransactions();
        Assert.assertTrue(restored.getView().findViewById(R.id.controls_instance_requote).isShown());
    }

    @Test
    public void stopLossTypedWithADecimalCommaIsPaddedOnce() {
        mScreens.wizardFromTheChart("20000");
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, which the typed "500,5" depends on.
        Locale.setDefault(Locale.GERMANY);
        try {
            mScreens.back();
            WizardSetLimitationFragment stopLoss = mScreens.screen(WizardSetLimitationFragment.class);
            TradeScreens.tap(stopLoss, R.id.wizard_set_limit);
            EditText limit = (EditText) stopLoss.getView().findViewById(R.id.wizard_volume_of_limit);
            limit.setText("500,5");
            // Focus loss is fired twice by calling the listener directly. The first pass pads
            // "500,5" to "500,50". The second must leave "500,50" alone rather than misreading it
            // and padding again.
            for (int losses = 0; losses < 2; losses++) {
                limit.getOnFocusChangeListener().onFocusChange(limit, false);
                Assert.assertEquals("500,50", limit.getText().toString());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void stopLossIsKeptAsTheTypedDecimal() {
        mScreens.wizardFromTheChart("20000");
        mScreens.back();
        WizardSetLimitationFragment stopLoss = mScreens.screen(WizardSetLimitationFragment.class);
        TradeScreens.tap(stopLoss, R.id.wizard_set_limit);
        ((EditText) stopLoss.getView().findViewById(R.id.wizard_volume_of_limit)).setText("500.1");
        TradeScreens.tap(stopLoss, R.id.wizard_next_button);
        // compareTo ignores scale, so a kept 500.1 or 500.10 both pass. The plain string is the
        // failure message and shows what was kept.
        BigDecimal kept = WizardDataContext.getInstance().getSharedDealParameters().stopLossVolume;
        Assert.assertEquals(kept.toPlainString(), 0, new BigDecimal("500.1").compareTo(kept));
    }
}
