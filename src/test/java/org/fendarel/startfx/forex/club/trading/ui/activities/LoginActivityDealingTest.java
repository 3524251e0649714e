/*
 * Drives the login screen against a local dealing test server. setUp starts the server, points the
 * session at its port, clears the dealing data and builds a fresh, resumed LoginActivity; tearDown
 * takes that activity down before stopping the server. Tests type credentials through
 * typeAndLogIn, then use StubSession.waitFor to wait either for the main screen's intent or for an
 * alert fragment tagged "Alert", and check what the DataContext singleton holds. Two tests take
 * the screen through stop and restart: one checks that a rejected saved auto login is not sent
 * again, the other that the start-on-replenishment flag survives.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.io.IOException;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.stubs.Market;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The login screen against the stand-in dealing server: the user types a login and a password
 * and taps the login button.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class LoginActivityDealingTest {

    private DealingServer mServer;
    private ActivityController<LoginActivity> mController;

    @Before
    public void setUp() throws IOException {
        mServer = new DealingServer(0);
        mServer.start();
        StubSession.pointDealingAt(mServer.getPort());
        // DataContext is a singleton shared across tests; resetting it makes the null user info
        // checked after a rejection this test's own result.
        DataContext.getInstance().resetDealing();
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
    }

    private void typeAndLogIn(String login, String password) {
        LoginActivity activity = mController.get();
        ((EditText) activity.findViewById(R.id.authorization_login)).setText(login);
        ((EditText) activity.findViewById(R.id.authorization_password)).setText(password);
        // The tap starts the login; callers then wait for its outcome, since the answer arrives
        // later.
        activity.findViewById(R.id.authorization_login_button).performClick();
    }

    @Test
    public void loginOpensTheMainScreenWithTheAccount() {
        typeAndLogIn(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);

        StubSession.waitFor("the main screen", () -> Shadows.shadowOf(mController.get()).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(mController.get()).getNextStartedActivity();
        Assert.assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        DataContext data = DataContext.getInstance();
        Assert.assertEquals(DealingServer.DEMO_LOGIN, data.getUserInfo().login);
        // A delta of 0 means the deposit must equal the server's default balance exactly.
        Assert.assertEquals(DealingServer.DEFAULT_BALANCE, data.getUserInfo().deposit, 0);
        // Every instrument the test market defines reaches the data context.
        Assert.assertEquals(Market.INSTRUMENTS.size(), data.getInstruments().size());
        // The instrument looked up by "EUR" carries the alias "EUR/USD".
        Assert.assertEquals("EUR/USD", data.getInstrument("EUR").alias);
    }

    @Test
    public void wrongPasswordShowsTheServersReject() {
        typeAndLogIn(DealingServer.DEMO_LOGIN, "wrong");

        StubSession.waitFor("the alert", () -> mController.get().getSupportFragmentManager().findFragmentByTag("Alert") != null);
        Fragment alert = mController.get().getSupportFragmentManager().findFragmentByTag("Alert");
        Assert.assertEquals("Invalid login or password",
                ((TextView) ((AlertDialog) alert).findViewById(R.id.alert_dialog_message)).getText().toString());
        // The login button is shown again after the rejection, so the user can retry.
        Assert.assertTrue(mController.get().findViewById(R.id.authorization_login_button).isShown());
        Assert.assertNull(Shadows.shadowOf(mController.get()).peekNextStartedActivity());
        // A rejected login leaves no user info behind.
        Assert.assertNull(DataContext.getInstance().getUserInfo());
    }

    @Test
    public void rejectedAutoLoginIsNotTriedAgainOnReturn() {
        // The screen from setUp is taken down so that a new one reads the preferences saved below.
        mController.pause().stop().destroy();
        DealingLoginPreferences preferences = DealingLoginPreferences.get(RuntimeEnvironment.getApplication());
        preferences.login = DealingServer.DEMO_LOGIN;
        preferences.password = "wrong";
        preferences.savePassword = true;
        preferences.autoLogin = true;
        // Saved with auto login on and a wrong password, so the new screen tries it at once and
        // gets rejected.
        preferences.save();
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
        StubSession.waitFor("the alert", () -> mController.get().getSupportFragmentManager().findFragmentByTag("Alert") != null);

        // Registered only after the first rejection, so it records only MakeLogin events posted on
        // the return.
        StubSession.Recorder logins = new StubSession.Recorder() {
            @Subscribe
            public void on(DealingLoginEvents.In.MakeLogin e) {
                record(e);
            }
        }.register();
        try {
            // The return goes through the usual pause, stop, restart and resume.
            mController.pause().stop().restart().resume();
            Assert.assertTrue(mController.get().findViewById(R.id.authorization_login_button).isShown());
            // Gives a delayed login attempt time to be posted before the check that none was.
            StubSession.idleFor(500);
            Assert.assertTrue(logins.events().isEmpty());
        } finally {
            // Unregistered in finally so that a failed assertion does not leave the recorder on
            // the bus.
            logins.unregister();
        }
    }

    @Test
    public void comingBackKeepsTheStartOnTheReplenishment() {
        MainActivityContext.getInstance().setStartFromReplenishment(true);
        try {
            mController.pause().stop().restart().resume();
            // Returning to the login screen must not clear the flag.
            Assert.assertTrue(MainActivityContext.getInstance().getStartFromReplenishment());
        } finally {
            // Reset in finally because MainActivityContext is a singleton that the next test
            // shares.
            MainActivityContext.getInstance().setStartFromReplenishment(false);
        }
    }
}
