/*
 * Checks that what the dealing server pushes reaches the main screen as an AlertDialog tagged
 * "Alert". The TradeScreens rule supplies the logged-in activity and access to the dealing server.
 * The first test sends a message and waits both for the dialog and for the server to have it
 * confirmed. The second test sets a closed market and drops connections while the app is left. It
 * then waits for the automatic relogin and checks that the notice appears when the user comes
 * back.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TradeScreens;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The main screen's dialogs for what the servers send: a dealer message during the session, and
 * a notice that came while the user was away from the app.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class MainActivityDialogsTest {

    @Rule
    public final TradeScreens mScreens = new TradeScreens();

    @Test
    public void dealerMessageSentDuringTheSessionIsShown() {
        // The returned id is the key later used to ask the server whether this message was
        // confirmed.
        long id = mScreens.dealing().sendMessage(TradeScreens.DEMO, "Dealer", "Markets close early today");

        StubSession.waitFor("the dealer's message",
                () -> mScreens.activity.getSupportFragmentManager().findFragmentByTag("Alert") != null);
        AlertDialog alert = (AlertDialog) mScreens.activity.getSupportFragmentManager().findFragmentByTag("Alert");
        Assert.assertEquals("Markets close early today",
                ((TextView) alert.findViewById(R.id.alert_dialog_message)).getText().toString());
        // The confirmation is awaited separately, because the dialog can be on screen before the
        // server has recorded it.
        StubSession.waitFor("the confirmation at the server", () -> mScreens.dealing().isMessageConfirmed(TradeScreens.DEMO, id));
    }

    @Test
    public void notWorkTimeFromALoginWhileAwayIsShownOnReturn() {
        mScreens.leave();
        // While the user is away the dealing server restarts with the market closed, and the app
        // logs in again by itself.
        mScreens.dealing().setNotWorkTime("The market is closed");
        // The recorder only hears LoggedIn events and is registered before the drop, so the
        // relogin cannot happen unobserved.
        StubSession.Recorder logins = new StubSession.Recorder() {
            @Subscribe
            public void on(DealingLoginEvents.Out.LoggedIn e) {
                record(e);
            }
        }.register();
        // Dropping the connections forces the relogin, and that login picks up the not-work-time
        // state set above.
        mScreens.dealing().dropConnections();
        logins.await(DealingLoginEvents.Out.LoggedIn.class);
        // Unregistered before coming back, so later logins are not recorded.
        logins.unregister();

        mScreens.comeBack();
        StubSession.waitFor("the notice", () -> mScreens.activity.getSupportFragmentManager().findFragmentByTag("Alert") != null);
        AlertDialog alert = (AlertDialog) mScreens.activity.getSupportFragmentManager().findFragmentByTag("Alert");
        Assert.assertEquals("The market is closed",
                ((TextView) alert.findViewById(R.id.alert_dialog_message)).getText().toString());
    }
}
