/*
 * Drives the change-limitation screen through TradeScreens: buy EUR, long-press the first position
 * row, choose the change-limitation operation, then fill the take-profit and stop-loss fields. The
 * tests check that a typed take profit reaches the server and the app's PositionDL, and that a
 * value under the minimum is raised when change is tapped. They also check that losing focus pads
 * the value to two decimals with the locale's separator, and that a too-small stop loss leaves a
 * valid take profit alone. takeProfitScreen holds the setup shared by the last three tests.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import java.math.BigDecimal;
import java.util.Locale;

import android.widget.EditText;
import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Setting a take profit on an open position as a user does: a long press on it in the positions
 * screen, "change limitation", a take profit typed in, and the change button.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class ChangeLimitationFragmentTest {

    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    @Test
    public void takeProfitTypedInIsTheServersAndTheApps() {
        // Opening the EUR position first makes it row 0 of the positions list pressed below.
        mScreens.buy("EUR", 20000);
        InstrumentDL eur = TradeScreens.instrument("EUR");

        PositionsFragment positions = mScreens.menu(R.id.menu_deal, PositionsFragment.class);
        TradeScreens.longPressRow((ListView) positions.getView().findViewById(R.id.positions_list), 0);
        mScreens.chooseOperation(R.id.available_trade_operation_change_limitation);

        ChangeLimitationFragment limits = mScreens.screen(ChangeLimitationFragment.class);
        TradeScreens.tap(limits, R.id.profit_set_limit);
        EditText takeProfit = (EditText) limits.getView().findViewById(R.id.profit_volume_of_limit);
        // requestFocus must succeed so that the clearFocus below really moves focus off the field.
        Assert.assertTrue(takeProfit.requestFocus());
        takeProfit.setText("25.5");
        // The user is done with the field: the keyboard closes, and the screen takes the focus
        // from the field (BaseFragment.clearFocus) before the change button is tapped.
        takeProfit.clearFocus();
        TradeScreens.tap(limits, R.id.limitation_change_button);

        StubSession.waitFor("the take profit on the server",
                () -> mScreens.dealing().getPositionLimits(TradeScreens.DEMO, eur.instrId)[0] != null);
        BigDecimal[] serverLimits = mScreens.dealing().getPositionLimits(TradeScreens.DEMO, eur.instrId);
        // compareTo ignores scale, so 25.5 and 25.50 compare equal whatever scale the server
        // keeps.
        Assert.assertEquals(0, new BigDecimal("25.50").compareTo(serverLimits[0]));
        Assert.assertNull(serverLimits[1]);
        StubSession.waitFor("the take profit in the app",
                () -> DataContext.getInstance().getOpenPositionForInstrument(eur).hasTakeProfit);
        PositionDL position = DataContext.getInstance().getOpenPositionForInstrument(eur);
        Assert.assertEquals(0, new BigDecimal("25.50").compareTo(position.takeProfitVolume));
        Assert.assertFalse(position.hasStopLoss);
        mScreens.screen(PositionsFragment.class);
    }

    /** The change-limitation screen of a new position on EUR, with "set a take profit" tapped. */
    private ChangeLimitationFragment takeProfitScreen() {
        mScreens.buy("EUR", 20000);
        PositionsFragment positions = mScreens.menu(R.id.menu_deal, PositionsFragment.class);
        TradeScreens.longPressRow((ListView) positions.getView().findViewById(R.id.positions_list), 0);
        mScreens.chooseOperation(R.id.available_trade_operation_change_limitation);
        ChangeLimitationFragment limits = mScreens.screen(ChangeLimitationFragment.class);
        TradeScreens.tap(limits, R.id.profit_set_limit);
        return limits;
    }

    @Test
    public void takeProfitBelowTheMinimumIsRaisedWhenChangeIsTappedInTheField() {
        ChangeLimitationFragment limits = takeProfitScreen();
        EditText takeProfit = (EditText) limits.getView().findViewById(R.id.profit_volume_of_limit);
        Assert.assertTrue(takeProfit.requestFocus());
        // 1 is below the minimum, and the field still has focus, so the change tap alone must
        // correct it.
        takeProfit.setText("1");
        TradeScreens.tap(limits, R.id.limitation_change_button);

        int eur = TradeScreens.instrument("EUR").instrId;
        StubSession.waitFor("the take profit on the server",
                () -> mScreens.dealing().getPositionLimits(TradeScreens.DEMO, eur)[0] != null);
        // The field's grouped text is parsed back; it must exceed 1 and equal what the server
        // received.
        double shown = StringFormatUtils.groupNumberStringToDouble(takeProfit.getText().toString());
        Assert.assertTrue(shown > 1);
        Assert.assertEquals(shown, mScreens.dealing().getPositionLimits(TradeScreens.DEMO, eur)[0].doubleValue(), 0.001);
    }

    @Test
    public void takeProfitIsPaddedWithTheDecimalCommaOfTheLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ChangeLimitationFragment limits = takeProfitScreen();
            EditText takeProfit = (EditText) limits.getView().findViewById(R.id.profit_volume_of_limit);
            // Each pair is the typed text and the text expected after focus leaves: "25,5" becomes
            // "25,50", "25,55" stays, and "25" becomes "25,00", all with the German decimal comma.
            for (String[] typedAndShown : new String[][]{{"25,5", "25,50"}, {"25,55", "25,55"}, {"25", "25,00"}}) {
                Assert.assertTrue(takeProfit.requestFocus());
                takeProfit.setText(typedAndShown[0]);
                takeProfit.clearFocus();
                Assert.assertEquals(typedAndShown[1], takeProfit.getText().toString());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aValidTakeProfitStaysWhenTheStopLossIsBelowItsMinimum() {
        ChangeLimitationFragment limits = takeProfitScreen();
        TradeScreens.tap(limits, R.id.lose_set_limit);
        ((EditText) limits.getView().findViewById(R.id.lose_volume_of_limit)).setText("1");
        EditText takeProfit = (EditText) limits.getView().findViewById(R.id.profit_volume_of_limit);
        Assert.assertTrue(takeProfit.requestFocus());
        takeProfit.setText("25.5");
        takeProfit.clearFocus();
        // The take profit is still padded to 25.50, even though the stop loss of 1 is below its
        // minimum.
        Assert.assertEquals("25.50", takeProfit.getText().toString());
    }
}
