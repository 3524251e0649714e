/*
 * Tests the account screen through the MainScreen rule after a demo login. One test tops up
 * through DepositUpDialog and checks the action bar and the server balance, and another checks
 * that the dialog's remaining room is kept across recreation. A third shows an AccountFragment
 * built before the login, under a Russian locale. A fourth checks which buttons appear for the
 * real and demo tariffs. Locale changes are undone in finally blocks, so later tests run with the
 * original default.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import java.util.Locale;

import android.widget.EditText;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DepositUpDialog;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Topping up a demo account: the account screen, "top up", the amount in the dialog; the server
 * and the action bar have the new deposit.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class AccountFragmentTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void demoTopUpRaisesTheDeposit() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_bill);
        mScreen.waitForScreen(AccountFragment.class);
        mScreen.click(R.id.account_bill_up);

        DepositUpDialog dialog = mScreen.waitForDialog(DepositUpDialog.class);
        ((EditText) dialog.findViewById(R.id.deposit_up_size)).setText("5000");
        // A typed amount of 5000 must leave the confirm button enabled.
        Assert.assertTrue(dialog.findViewById(R.id.dialog_positive_button).isEnabled());
        dialog.findViewById(R.id.dialog_positive_button).performClick();

        final TextView deposit = (TextView) mScreen.actionBar(R.id.ab_deposit_size_value);
        // The expected 15000 is the demo deposit of 10000 plus the 5000 typed, compared with the
        // app's own money formatting so it matches the locale in use.
        StubSession.waitFor("the new deposit in the action bar",
                () -> deposit.getText().toString().equals(StringFormatUtils.formatMoneyValue(15000d).toString()));
        // The server balance must agree as well, within 0.001 since it is a double.
        Assert.assertEquals(15000, mScreen.servers().dealing.getBalance(DealingServer.DEMO_LOGIN), 0.001);
        StubSession.waitFor("the dialog to close", () -> mScreen.activity().getFragmentByTag(DepositUpDialog.class) == null);
    }

    @Test
    public void topUpRoomSurvivesATurnOfTheDevice() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_bill);
        mScreen.waitForScreen(AccountFragment.class);
        mScreen.click(R.id.account_bill_up);
        mScreen.waitForDialog(DepositUpDialog.class);

        // Recreating with the dialog open must bring the dialog back.
        mScreen.recreate();
        DepositUpDialog dialog = mScreen.waitForDialog(DepositUpDialog.class);
        // The demo deposit of 10,000 leaves 40,000 below the cap of 50,000.
        String max = ((TextView) dialog.findViewById(R.id.deposit_up_max)).getText().toString();
        // The max text must end with a space and the formatted room, 50000 - 10000 = 40000; max is
        // also passed as the failure message.
        Assert.assertTrue(max, max.endsWith(" " + StringFormatUtils.formatGroupNumber(40000)));
    }

    @Test
    public void accountScreenBuiltBeforeTheLoginShowsTheAccount() {
        // Built before the login, so no account data exists when the fragment object is created.
        AccountFragment early = new AccountFragment();
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        Locale locale = Locale.getDefault();
        // The default locale is switched only while the fragment is shown, then restored in
        // finally.
        Locale.setDefault(new Locale("ru"));
        try {
            BusProvider.getInstance().post(new ChangeFragmentEvent(early, false));
            mScreen.waitForScreen(AccountFragment.class);
            Assert.assertTrue(early.getView().findViewById(R.id.account_trading).isShown());
            Assert.assertFalse(early.getView().findViewById(R.id.account_academy).isShown());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aSwitchOfAccountTypeShowsOnlyThatTypesButton() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_bill);
        AccountFragment account = mScreen.waitForScreen(AccountFragment.class);
        // Changes the shared UserInfoDL in place, then calls updateUserInfo so the visible account
        // screen rebinds.
        UserInfoDL user = DataContext.getInstance().getUserInfo();
        user.tariffType = UserInfoDL.TariffType.TARIFF_REAL;
        DataContext.getInstance().updateUserInfo();
        Assert.assertTrue(account.getView().findViewById(R.id.account_get_money).isShown());
        Assert.assertFalse(account.getView().findViewById(R.id.account_trading).isShown());

        // Switching back to demo must swap the buttons again, so the screen has to update on each
        // change, not only the first.
        user.tariffType = UserInfoDL.TariffType.TARIFF_DEMO;
        DataContext.getInstance().updateUserInfo();
        Assert.assertTrue(account.getView().findViewById(R.id.account_trading).isShown());
        Assert.assertFalse(account.getView().findViewById(R.id.account_get_money).isShown());
    }
}
