/*
 * Runs the advertisement banner view against a local FxBankServer that serves the banner image and
 * the promo page. bannerContext gives each view a context whose resources answer the image and
 * redirection URL strings with that server's addresses. waitFor polls until the view has a
 * drawable, pumping the main looper. The first test checks the 200 then 304 request log and the
 * link a click posts on the event bus. The second checks that a failing request still shows the
 * copy cached by an earlier load. Each test gets its own server and bus registration, both undone
 * in tearDown.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.controls;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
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
 * The banner loads the stand-in's image, keeps it with its Last-Modified date, asks again with
 * If-Modified-Since (304) and shows the cached copy, and a click posts the promo link.
 * <p>
 * R.string.adv_image_url and adv_redirection_url are fixed to port 80, so the view gets a context
 * whose resources answer those two strings with the stand-in's addresses.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class AdvertisementImageViewTest {

    /**
     * A fresh server each test, so its request log starts empty.
     */
    private FxBankServer mServer;
    /**
     * Collects the link of every OpenLinkEvent posted on the bus while the test is registered.
     */
    private final List<String> mLinks = new ArrayList<String>();

    /**
     * Otto delivers a posted event to the registered subscribers on the posting thread, so a
     * click's link is in mLinks as soon as performClick returns.
     */
    @Subscribe
    public void onLink(OpenLinkEvent event) {
        mLinks.add(event.link);
    }

    @Before
    public void setUp() throws Exception {
        mServer = new FxBankServer(0);
        mServer.start();
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // The bus is shared, so unregistering keeps later tests from delivering events to this
        // finished instance.
        BusProvider.getInstance().unregister(this);
        mServer.stop();
    }

    @Test
    public void bannerIsLoadedCachedAndLinked() throws Exception {
        Context context = bannerContext();
        final AdvertisementImageView first = new AdvertisementImageView(context, null);
        waitFor(first);
        BitmapDrawable image = (BitmapDrawable) first.getDrawable();
        // 120 by 40 is the size of the image the server sends.
        Assert.assertEquals(120, image.getBitmap().getWidth());
        Assert.assertEquals(40, image.getBitmap().getHeight());

        // The second view shares the context; after the first load it has a Last-Modified date to
        // send, so the server answers 304 and the log shows exactly two requests.
        final AdvertisementImageView second = new AdvertisementImageView(context, null);
        waitFor(second);
        Assert.assertEquals(Arrays.asList("GET /banner.png 200", "GET /banner.png 304"), mServer.getRequestLog());

        second.performClick();
        Assert.assertEquals(Arrays.asList(mServer.promoUrl()), mLinks);
        // Opening the posted link checks that it points at a page the server answers with 200.
        HttpURLConnection promo = (HttpURLConnection) new URL(mLinks.get(0)).openConnection();
        Assert.assertEquals(200, promo.getResponseCode());
        promo.disconnect();
    }

    @Test
    public void cachedBannerIsShownWhenTheRequestFails() throws Exception {
        // The first load fills the cache that the failing request below falls back to.
        waitFor(new AdvertisementImageView(bannerContext(), null));
        // Nothing listens on port 1: the request fails as it does offline.
        AdvertisementImageView offline = new AdvertisementImageView(bannerContext("http://127.0.0.1:1/banner.png"), null);
        waitFor(offline);
        Bitmap shown = ((BitmapDrawable) offline.getDrawable()).getBitmap();
        Assert.assertNotNull("no banner shown", shown);
        Assert.assertEquals(120, shown.getWidth());
    }

    private Context bannerContext() {
        return bannerContext(mServer.bannerUrl());
    }

    /**
     * Only the two URL strings are overridden; every other id goes to the application's real
     * resources. The Resources constructor is deprecated, hence the suppression.
     */
    private Context bannerContext(final String imageUrl) {
        final Context app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.adv_image_url) {
                    return imageUrl;
                }
                if (id == R.string.adv_redirection_url) {
                    return mServer.promoUrl();
                }
                return super.getString(id);
            }
        };
        // The wrapper hands out the overriding resources, so a view that reads those strings
        // through its context's getResources gets the server's addresses.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * Allows 15 s of wall time, about 300 turns. Each turn runs the main looper's queued tasks,
     * where the load's result reaches the view, then sleeps 50 ms so the background request can go
     * on. The assertion fails as soon as the deadline passes with no drawable.
     */
    private static void waitFor(AdvertisementImageView view) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (view.getDrawable() == null) {
            Assert.assertTrue("Timed out waiting for the banner", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
