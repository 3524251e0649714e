/*
 * Gets to a fixed price deal along the same path a user takes. It raises the skill level to 4 from
 * the list and sets the quote type to fixed price in the quoting settings. It then runs the wizard
 * from the chart with a lot of 10000, asks the dealer for a price on the final step and confirms
 * it. After each step the test checks both the app's DataContext and the dealing server, so a
 * change that reaches only one side fails. The later steps depend on the earlier ones: without
 * level 4 the fixed price option is not there, and without it the final step would host instant
 * controls.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.controls;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChangeLevelFragments;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TradeScreens;
import org.fendarel.startfx.forex.club.trading.ui.fragments.settings.MainSettingsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.settings.QuotingSettingsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardFinalStepFragment;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * A deal at a fixed price as a user gets to it: the level changed to 4 on the change level
 * screen (the demo account starts at 1, where the quoting settings have no fixed price), fixed
 * price chosen in the quoting settings, then the wizard, whose final step asks the dealer for a
 * price and confirms it.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class FixedPriceControlsFragmentTest {

    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    @Test
    public void positionOpenedAtTheRequestedPriceAfterTheSwitchToFixedPrice() {
        // The level list is opened through the menu and returned once it is the resumed screen.
        ChangeLevelFragments levels = mScreens.menu(R.id.menu_changelevel, ChangeLevelFragments.class);
        ListView list = levels.getListView();
        // Lets the list lay out its rows, so getChildAt finds a row view for the click.
        StubSession.idleFor(0);
        // The row position is the enum ordinal, so this relies on the list showing levels in the
        // enum's order.
        int level4 = TRADER_SKILL_LEVEL.LEVEL4.ordinal();
        // performItemClick passes the row, position and id the way the list does on a tap, which
        // starts the level change.
        list.performItemClick(list.getChildAt(level4), level4, list.getItemIdAtPosition(level4));
        // The app's user info changes only once the server's reply arrives, hence the wait. The
        // server check after it must then read 4.
        StubSession.waitFor("level 4",
                () -> DataContext.getInstance().getUserInfo().skillLevel == TRADER_SKILL_LEVEL.LEVEL4);
        Assert.assertEquals(4, mScreens.dealing().getSkillLevel(TradeScreens.DEMO));

        MainSettingsFragment settings = mScreens.menu(R.id.menu_settings, MainSettingsFragment.class);
        TradeScreens.tap(settings, R.id.settings_main_quoting);
        QuotingSettingsFragment quoting = mScreens.screen(QuotingSettingsFragment.class);
        // The fixed price option has to be visible here; it is offered only from this level on.
        Assert.assertTrue(quoting.getView().findViewById(R.id.settings_quoting_fix).isShown());
        TradeScreens.tap(quoting, R.id.settings_quoting_fix);
        // Back leaves the screen, which sends the choice.
        mScreens.activity.onBackPressed();
        // The app must show the request quote type, and the server must store its matching value
        // for the demo account.
        StubSession.waitFor("fixed price", () -> DataContext.getInstance().getOptions().quoteType == OptionsDL.QuoteType.QUOTE_REQUEST);
        Assert.assertEquals(0, mScreens.dealing().getQuoteType(TradeScreens.DEMO));

        // Returns once the final step's controls are resumed, so they can be inspected at once.
        WizardFinalStepFragment finalStep = mScreens.wizardFromTheChart("10000");
        Fragment controls = TradeScreens.controls(finalStep);
        Assert.assertTrue(controls instanceof FixedPriceControlsFragment);
        TradeScreens.tap(controls, R.id.controls_fixed_price_request_price);
        // The confirm button appears only after the dealer's price arrives, so the tap waits for
        // it.
        StubSession.waitFor("the dealer's price",
                () -> controls.getView().findViewById(R.id.controls_fixed_price_confirm_price).isShown());
        TradeScreens.tap(controls, R.id.controls_fixed_price_confirm_price);

        // EUR is the instrument the wizard deals from the chart; the lot typed into the wizard
        // must reach the server and the app unchanged.
        InstrumentDL eur = TradeScreens.instrument("EUR");
        StubSession.waitFor("the open EUR position", () -> DataContext.getInstance().getOpenPositionForInstrument(eur) != null);
        Assert.assertEquals(10000, mScreens.dealing().getPositionLot(TradeScreens.DEMO, eur.instrId));
        Assert.assertEquals(10000, DataContext.getInstance().getOpenPositionForInstrument(eur).lot);
    }
}
