/*
 * Checks that a payment settings request posted on the bus is answered by the bound web API
 * service with the settings from a local test server. It also checks that a second request, made
 * after that server stops, gets the same answer again. setUp points the payment settings address
 * at the server and registers the test on the bus, so onSettings collects each SettingsResponse.
 * The test binds the service through BindHelper before it requests anything. tearDown unregisters,
 * unbinds only if the bind completed, resets the service host shadow and stops the server.
 * request() clears the collected answers, posts RequestSettings and runs the main looper until an
 * answer arrives or 15 seconds pass.
 */
package org.fendarel.startfx.forex.club.trading.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.PaymentSettingsEvent;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.PAYMENT_METHOD;
import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictionItem;
import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictions;
import org.fendarel.startfx.forex.club.trading.stubs.FxBankServer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The payment settings the replenishment screen asks for, through WebApiHostService's handler.
 * The screen itself (ReplenishmentMethodSelectFragment in MainActivity) needs a DataContext that
 * only a dealing login fills, so the test posts the screen's request itself.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class WebApiHostServiceTest {

    private FxBankServer mServer;
    private final BindHelper mBindHelper = new BindHelper();
    /**
     * Filled by onSettings and cleared by request() before each post, so index 0 is always the
     * answer to the latest request.
     */
    private final List<PaymentSettingsEvent.Out.SettingsResponse> mResponses = new ArrayList<PaymentSettingsEvent.Out.SettingsResponse>();
    /**
     * Set only from the bind callback; tearDown unbinds only when it is true.
     */
    private boolean mConnected;

    @Subscribe
    public void onSettings(PaymentSettingsEvent.Out.SettingsResponse response) {
        // Appended as the bus delivers; request() polls this list while it runs the main looper.
        mResponses.add(response);
    }

    @Before
    public void setUp() throws Exception {
        mServer = new FxBankServer(0);
        mServer.start();
        // Must happen before the service is bound and asked, so the request goes to this server
        // and not to the configured address.
        TransportPreferences.get(RuntimeEnvironment.getApplication())
                .setAddress(TransportPreferences.ServerType.FX_BANK_PAYMENT_SETTINGS, mServer.paymentSettingsUrl());
        // Registered before any request is posted, so no SettingsResponse can be missed.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        // Unbinds only when the connection callback ran.
        if (mConnected) {
            mBindHelper.onUnbind(RuntimeEnvironment.getApplication());
        }
        // Clears the service host shadow so the next test does not inherit this test's bound
        // services.
        ShadowServiceHost.reset();
        mServer.stop();
    }

    @Test
    public void paymentSettingsAreLoadedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBindHelper.keep(WebApiHostService.class, new BindHelper.OnServiceConnectedListener() {
            @Override
            public void onServiceConnected() {
                mConnected = true;
            }
        });
        mBindHelper.onBind(context);
        // Runs the posted main-looper work so the connection callback has fired before mConnected
        // is checked.
        ShadowLooper.idleMainLooper();
        Assert.assertTrue(mConnected);

        ReplenishmentRestrictions settings = request();
        // The server's answer holds three restrictions; the second request is checked against the
        // same count to tell the kept answer from the bundled one.
        Assert.assertEquals(3, settings.mRestrictions.length);
        ReplenishmentRestrictionItem qiwi = settings.findRestriction(PAYMENT_METHOD.QIWI, "RUB");
        // compareTo is used rather than equals because BigDecimal.equals also compares scale: 100
        // and 100.00 compare as 0 but are not equal.
        Assert.assertEquals(0, new BigDecimal(100).compareTo(qiwi.minAmount));
        Assert.assertEquals(0, new BigDecimal(15000).compareTo(qiwi.maxAmount));
        Assert.assertNotNull(settings.findRestriction(PAYMENT_METHOD.BANK_CARD, "EUR"));
        // A method listed for one currency is not found for another.
        Assert.assertNull(settings.findRestriction(PAYMENT_METHOD.QIWI, "USD"));

        // With the server gone the cached answer is used, not the bundled asset (5 methods).
        mServer.stop();
        ReplenishmentRestrictions kept = request();
        Assert.assertEquals(3, kept.mRestrictions.length);
        Assert.assertEquals(0, new BigDecimal(15000).compareTo(kept.findRestriction(PAYMENT_METHOD.QIWI, "RUB").maxAmount));
        // The log holds only one request, so the second answer did not come from the server.
        Assert.assertEquals(1, mServer.getRequestLog().size());
    }

    private ReplenishmentRestrictions request() throws Exception {
        mResponses.clear();
        BusProvider.getInstance().post(new PaymentSettingsEvent.In.RequestSettings());
        // Deadline of 15 seconds; each pass runs the main looper and sleeps 50 ms so work on other
        // threads can finish and post back.
        long end = System.currentTimeMillis() + 15000;
        while (mResponses.isEmpty()) {
            Assert.assertTrue("Timed out waiting for the settings", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Only the first collected answer is used, and its content must be present.
        Assert.assertNotNull(mResponses.get(0).Content);
        return mResponses.get(0).Content;
    }
}
