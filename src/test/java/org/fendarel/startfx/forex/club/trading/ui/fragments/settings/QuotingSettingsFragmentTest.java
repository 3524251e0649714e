/*
 * Checks Quoting settings against the dealing server. A range typed here, or the actual-price
 * choice, must reach the server once the screen is left. A typed range must also travel with the
 * next instant deal. openQuoting goes Settings → Quoting through the menu and returns the
 * fragment, so tests can read its views. The TradeScreens rule supplies navigation, the deal
 * wizard and the server handle.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.support.v4.app.Fragment;
import android.widget.CheckedTextView;
import android.widget.EditText;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TradeScreens;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardFinalStepFragment;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Settings → Quoting: the range of the instant deals, or the actual price; leaving the screen
 * sends the choice to the dealing server.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class QuotingSettingsFragmentTest {

    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    /**
     * The helper is called twice in actualPriceStaysChosen, so the choice is read back from a
     * freshly opened screen.
     */
    private QuotingSettingsFragment openQuoting() {
        MainSettingsFragment settings = mScreens.menu(R.id.menu_settings, MainSettingsFragment.class);
        TradeScreens.tap(settings, R.id.settings_main_quoting);
        return mScreens.screen(QuotingSettingsFragment.class);
    }

    @Test
    public void rangeSetHereGoesWithAnOpeningDeal() {
        QuotingSettingsFragment quoting = openQuoting();
        ((EditText) quoting.getView().findViewById(R.id.settings_quoting_fast_range_value)).setText("12");
        mScreens.back();
        // The range is sent only when the screen is left, so the test polls until the server
        // reports 12 for the demo login.
        StubSession.waitFor("the range at the server", () -> mScreens.dealing().getMarketRange(TradeScreens.DEMO) == 12);

        // The string is the lot the wizard enters; OpenPositionWizardTest shows "20000" giving a
        // lot of 20000.
        WizardFinalStepFragment finalStep = mScreens.wizardFromTheChart("10000");
        Fragment controls = TradeScreens.controls(finalStep);
        TradeScreens.tap(controls, R.id.controls_instant_operation_at_current_price);
        InstrumentDL eur = TradeScreens.instrument("EUR");
        StubSession.waitFor("the open EUR position", () -> DataContext.getInstance().getOpenPositionForInstrument(eur) != null);
        // DealingServer records the last deal range from the instant request only on a first
        // attempt, one with no requote count. So 12 proves the client sent the range chosen here
        // along with the deal.
        Assert.assertEquals(12, mScreens.dealing().getLastDealRange(TradeScreens.DEMO));
    }

    @Test
    public void actualPriceStaysChosen() {
        TradeScreens.tap(openQuoting(), R.id.settings_quoting_fast_actual);
        mScreens.back();
        // ACTUAL_RANGE is 65535, the unsigned 16-bit form of -1 that DealingServer stores for
        // "actual price".
        StubSession.waitFor("the actual price at the server",
                () -> mScreens.dealing().getMarketRange(TradeScreens.DEMO) == DealingServer.ACTUAL_RANGE);
        StubSession.idleFor(200);

        QuotingSettingsFragment quoting = openQuoting();
        // Both rows are checked, so the test fails if the reopened screen falls back to the range
        // or marks both rows.
        Assert.assertTrue(((CheckedTextView) quoting.getView().findViewById(R.id.settings_quoting_fast_actual)).isChecked());
        Assert.assertFalse(((CheckedTextView) quoting.getView().findViewById(R.id.settings_quoting_fast_range)).isChecked());
    }
}
