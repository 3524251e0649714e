package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.fendarel.startfx.forex.club.trading.app.Constants;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.stubs.FxBankServer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The FX bank services answer only the app's Basic credentials: the app's web service classes
 * without them, or with other ones, get 401.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class FxBankAuthTest {

    private FxBankServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. The URLs below come from the server, so they
        // carry whichever port it took.
        mServer = new FxBankServer(0);
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void onlyTheAppsCredentialsAreAccepted() throws Exception {
        // A plain JSONWebService sends no credentials, and the login with one extra character is
        // one character off the app's. The server must refuse both with 401.
        assertStatus(401, new JSONWebService(mServer.paymentSettingsUrl()), "pay_plugin_settings");
        assertStatus(401, new SecuredJSONWebService(mServer.accountOpeningUrl(), Constants.FX_BANK_LOGIN + "x",
                Constants.FX_BANK_PASS), "locations");

        // With the app's login and password the call returns the body instead of throwing
        // HttpStatusException.
        String settings = new SecuredJSONWebService(mServer.paymentSettingsUrl(), Constants.FX_BANK_LOGIN,
                Constants.FX_BANK_PASS).callJSONWebMethod("pay_plugin_settings");
        // The payPlugin field shows that the body is the settings answer, not some other page
        // served with 200.
        Assert.assertTrue(settings, settings.contains("\"payPlugin\":\"pay_qiwi\""));
    }

    /** The credentials go to the service's own host only, not to another host it sends the client to. */
    @Test
    public void credentialsAreForTheServiceHostOnly() {
        CredentialsProvider provider = new SecuredJSONWebService("https://bank.example:8443/api",
                Constants.FX_BANK_LOGIN, Constants.FX_BANK_PASS).getCredentialsProvider();
        // The scope is the host and port of the service URL.
        Assert.assertNotNull(provider.getCredentials(new AuthScope("bank.example", 8443)));
        // Same port, other host: the provider must give no credentials.
        Assert.assertNull(provider.getCredentials(new AuthScope("other.example", 8443)));
    }

    private static void assertStatus(int status, JSONWebService service, String method) throws Exception {
        try {
            service.callJSONWebMethod(method);
            // Getting here means no HttpStatusException was thrown, so the service answered the
            // call.
            Assert.fail(method + " answered without the app's credentials");
        } catch (JSONWebService.HttpStatusException e) {
            Assert.assertEquals(status, e.getStatusCode());
        }
    }
}
