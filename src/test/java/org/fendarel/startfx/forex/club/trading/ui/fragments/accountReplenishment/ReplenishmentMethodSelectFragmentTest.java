/*
 * Tops up a non-demo account through the UI and checks both sides of the payment. The test creates
 * its own account on the dealing server, logs in with it and goes from the account screen to the
 * payment form. There it checks the form's defaults, types an amount and pays. It then checks the
 * browser intent the app starts and the payment record the dealing server kept, which must agree
 * on the id 1.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.ui.fragments.AccountFragment;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Topping up a real account: "top up" on the account screen leads to the payment form, filled from
 * the FX bank's payment settings; paying asks the dealer for the payment page and opens it in the
 * browser.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class ReplenishmentMethodSelectFragmentTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void payingOpensThePaymentPage() {
        // The account is added before open so the login can use its credentials.
        mScreen.servers().dealing.addAccount("trader", "secret", false, 500);
        mScreen.open("trader", "secret");
        mScreen.menu(R.id.menu_bill);
        mScreen.waitForScreen(AccountFragment.class);
        mScreen.click(R.id.account_bill_up);

        mScreen.waitForScreen(ReplenishmentMethodSelectFragment.class);
        // The fragment can be resumed before its form appears, so the test waits on the form's
        // visibility rather than on the screen alone.
        StubSession.waitFor("the payment form", () -> mScreen.activity().findViewById(R.id.replenishment_form).isShown());
        // The defaults come from the payment settings: card as the method and USD as the currency.
        Assert.assertEquals(R.id.replenishment_method_card,
                ((RadioGroup) mScreen.activity().findViewById(R.id.replenishment_method)).getCheckedRadioButtonId());
        Assert.assertEquals("USD", ((Spinner) mScreen.activity().findViewById(R.id.replenishment_currency)).getSelectedItem());
        ((EditText) mScreen.activity().findViewById(R.id.replenishment_amount)).setText("150");
        mScreen.click(R.id.replenishment_pay_button);

        // The shadow records the activities started from the main activity; the field is final so
        // the lambda below can use it.
        final ShadowActivity main = Shadows.shadowOf(mScreen.activity());
        // peek leaves the intent in place; getNextStartedActivity then takes it.
        StubSession.waitFor("the browser", () -> main.peekNextStartedActivity() != null);
        Intent browser = main.getNextStartedActivity();
        Assert.assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Assert.assertEquals("http://127.0.0.1:" + mScreen.servers().fxBank.getPort() + "/pay/1", browser.getDataString());
        // The fields are read in this order: login, method, amount as text, currency.
        String[] payment = mScreen.servers().dealing.getPayment(1);
        Assert.assertEquals("trader", payment[0]);
        Assert.assertEquals("pay_creditcard", payment[1]);
        // compareTo ignores scale, so "150" and "150.00" both match, where BigDecimal.equals would
        // fail.
        Assert.assertEquals(0, new BigDecimal("150").compareTo(new BigDecimal(payment[2])));
        Assert.assertEquals("USD", payment[3]);
    }
}
