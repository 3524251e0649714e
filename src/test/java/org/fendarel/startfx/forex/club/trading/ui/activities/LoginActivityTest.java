/*
 * Drives the login activity under Robolectric with the service host shadowed. One test follows the
 * launcher intent to the login screen and checks its starting state. The other points the REAL and
 * DEALER transport rows at a local DealingServer, saves them, logs in with the demo credentials
 * and expects MainActivity to be started. Each test builds its own activity controller and ends it
 * with pause, stop and destroy; the second test also stops the server it started.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.fragments.LoginFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TransportConfigFragment;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class LoginActivityTest {

    @Test
    public void launcherOpensLoginScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher entry must name LoginActivity, and the same intent then builds
        // the activity, so the test follows the real start path.
        Assert.assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        LoginActivity activity = controller.get();

        // Setup alone must put the login fragment in place and show its login field.
        Assert.assertNotNull(activity.getFragmentByTag(LoginFragment.class));
        View login = activity.findViewById(R.id.authorization_login);
        Assert.assertTrue(login.isShown());
        // With both credential fields still empty after setup, the login button starts out
        // disabled.
        Assert.assertFalse(activity.findViewById(R.id.authorization_login_button).isEnabled());
        Assert.assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_title));
        // Runs the rest of the lifecycle so the activity's teardown code also executes within the
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void savedServerSettingsAreUsedByTheNextLogin() throws Exception {
        // The server is created with port 0, and its actual port is read back with getPort when
        // the rows are filled in below.
        DealingServer server = new DealingServer(0);
        server.start();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();

        activity.findViewById(R.id.authorization_open_transport_config).performClick();
        // The user types for a while: the login screen's services stop themselves meanwhile.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Assert.assertNotNull(activity.getFragmentByTag(TransportConfigFragment.class));
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.transport_config_container);
        // Only rows named REAL or DEALER are redirected to the local server; any other transport
        // row keeps its values.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.transport_config_item_name)).getText().toString();
            if (name.equals("REAL") || name.equals("DEALER")) {
                ((EditText) row.findViewById(R.id.transport_config_item_address)).setText("127.0.0.1");
                ((EditText) row.findViewById(R.id.transport_config_item_port)).setText(Integer.toString(server.getPort()));
            }
        }
        activity.findViewById(R.id.transport_config_save).performClick();
        // Idling the main looper lets the save finish and the config fragment be removed before
        // the null check.
        ShadowLooper.idleMainLooper();
        Assert.assertNull(activity.getFragmentByTag(TransportConfigFragment.class));

        ((EditText) activity.findViewById(R.id.authorization_login)).setText(DealingServer.DEMO_LOGIN);
        ((EditText) activity.findViewById(R.id.authorization_password)).setText(DealingServer.DEMO_PASSWORD);
        activity.findViewById(R.id.authorization_login_button).performClick();
        // The login answer is asynchronous, so the test polls until Robolectric records a started
        // activity instead of asserting right away.
        StubSession.waitFor("the main screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Assert.assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        server.stop();
    }

}
