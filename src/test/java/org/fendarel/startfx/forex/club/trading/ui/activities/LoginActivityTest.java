package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.services.BindHelper;
import org.fendarel.startfx.forex.club.trading.services.RealTimeService;
import org.fendarel.startfx.forex.club.trading.ui.fragments.LoginFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TransportConfigFragment;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        Assert.assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        LoginActivity activity = controller.get();

        Assert.assertNotNull(activity.getFragmentByTag(LoginFragment.class));
        View login = activity.findViewById(R.id.authorization_login);
        Assert.assertTrue(login.isShown());
        Assert.assertFalse(activity.findViewById(R.id.authorization_login_button).isEnabled());
        Assert.assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_title));
        controller.pause().stop().destroy();
    }

    @Test
    public void savedServerAddressIsWhereTheServiceConnects() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();

        activity.findViewById(R.id.authorization_open_transport_config).performClick();
        ShadowLooper.idleMainLooper();
        Assert.assertNotNull(activity.getFragmentByTag(TransportConfigFragment.class));
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.transport_config_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.transport_config_item_name)).getText().toString().equals("REALTIME")) {
                ((EditText) row.findViewById(R.id.transport_config_item_address)).setText("127.0.0.1");
                ((EditText) row.findViewById(R.id.transport_config_item_port)).setText(Integer.toString(server.getLocalPort()));
            }
        }
        activity.findViewById(R.id.transport_config_save).performClick();
        ShadowLooper.idleMainLooper();
        Assert.assertNull(activity.getFragmentByTag(TransportConfigFragment.class));

        BindHelper bindHelper = new BindHelper();
        bindHelper.keep(RealTimeService.class);
        bindHelper.onBind(activity);
        Socket client = server.accept();
        client.close();
        server.close();
        bindHelper.onUnbind(activity);
        controller.pause().stop().destroy();
    }

}
