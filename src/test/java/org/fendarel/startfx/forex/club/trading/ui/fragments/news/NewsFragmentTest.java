/*
 * Drives the news screen at skill level 2. The @Before step logs in, opens news and waits for a
 * filled adapter. The tests then cover four things: opening a news body with "more"; bringing a
 * body and a linked page back from saved state; the filter limiting the list to GBP, with the
 * action bar switch turning news off and on; and "more" working while the list is still filled
 * from the cache. mNews tracks the news fragment shown and is replaced whenever the screen is
 * built anew. The helpers tapMore, restore, waitForNews and assertOnlyGbp share that field and the
 * rule's activity.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import org.fendarel.startfx.forex.club.trading.ui.fragments.MarketWatchFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.adapters.NewsAdapter;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The news screen at level 2: the stand-in's news listed, a body opened with "more" (and shown
 * again from its saved state, as is a linked page), the filter hiding the news of unchecked
 * instruments, and the action bar switch turning news off and on.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class NewsFragmentTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    /**
     * Reassigned after each return to the news screen, since a new fragment instance is shown each
     * time.
     */
    private NewsFragment mNews;

    @Before
    public void openNews() {
        // The level is stored on the server before login so the session gets level 2.
        mScreen.servers().dealing.setSkillLevel(DealingServer.DEMO_LOGIN, 2);
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_news);
        mNews = mScreen.waitForScreen(NewsFragment.class);
        waitForNews();
    }

    @Test
    public void moreShowsTheBody() {
        // The list shows exactly as many items as the news count preference.
        Assert.assertEquals(NewsPreferences.get(mScreen.activity()).getNewsCount(), mNews.getListAdapter().getCount());

        NewsItem item = tapMore();

        NewsItemFragment body = mScreen.waitForScreen(NewsItemFragment.class);
        Assert.assertEquals(item.header, ((TextView) body.findViewById(R.id.news_item_header)).getText().toString());
        final ShadowWebView web = Shadows.shadowOf((WebView) body.findViewById(R.id.news_item_body));
        StubSession.waitFor("the body", () -> web.getLastLoadDataWithBaseURL() != null);
        // The stand-in's body of "EUR/USD: ..." starts "EUR/USD traded at".
        String pair = item.header.substring(0, item.header.indexOf(':'));
        Assert.assertTrue(web.getLastLoadDataWithBaseURL().data, web.getLastLoadDataWithBaseURL().data.contains(pair + " traded at "));
        // Its third line has a link phrase.
        Assert.assertTrue(web.getLastLoadDataWithBaseURL().data, web.getLastLoadDataWithBaseURL().data.contains(">stop loss</a >"));
    }

    @Test
    public void bodyAndLinkedPageAreShownAgainFromTheirSavedState() {
        NewsItem item = tapMore();
        NewsItemFragment body = mScreen.waitForScreen(NewsItemFragment.class);
        waitForBody(body);
        // The fresh fragment gets the same id, header and date as the shown one, and must load its
        // body again from the saved state.
        waitForBody(restore(body, NewsItemFragment.newInstance(item.id, item.header, item.date)));

        String link = mScreen.servers().fxBank.promoUrl();
        // Posting the event opens the promo page in a WebViewFragment, which is then rebuilt from
        // its saved state the same way.
        BusProvider.getInstance().post(new ChangeFragmentEvent(WebViewFragment.newInstance(link, "Terms", false), true));
        WebViewFragment page = restore(mScreen.waitForScreen(WebViewFragment.class),
                WebViewFragment.newInstance(link, "Terms", false));
        // getLastLoadedUrl records loadUrl calls, so the rebuilt page must have reloaded the link
        // itself.
        Assert.assertEquals(link, Shadows.shadowOf((WebView) page.findViewById(R.id.terms_content)).getLastLoadedUrl());
    }

    @Test
    public void filterHidesUncheckedInstrumentsAndSwitchTurnsNewsOffAndOn() {
        // Opens the filter screen through the activity's options menu item.
        Shadows.shadowOf(mScreen.activity()).clickMenuItem(R.string.news_filter);
        NewsFilterFragment filter = mScreen.waitForScreen(NewsFilterFragment.class);
        mScreen.click(R.id.ab_switch);
        // "all" unchecks every instrument; then GBP alone.
        ViewGroup rows = (ViewGroup) filter.findViewById(R.id.news_filter_container);
        // Row 0 is "all", which unchecks every instrument. Each other row's tag is its CheckBox,
        // and that CheckBox's tag names the instrument, which is how the GBP row is found.
        Assert.assertTrue(rows.getChildAt(0).performClick());
        for (int i = 1; i < rows.getChildCount(); i++) {
            if ("GBP".equals(((CheckBox) rows.getChildAt(i).getTag()).getTag())) {
                Assert.assertTrue(rows.getChildAt(i).performClick());
            }
        }
        // The news screen is built anew on return, so the field is refreshed before checking the
        // filter.
        mScreen.back();
        mNews = mScreen.waitForScreen(NewsFragment.class);
        assertOnlyGbp();

        // Switching off clears the adapter at once and shows the news_off message in place of the
        // list.
        mScreen.click(R.id.ab_switch);
        Assert.assertFalse(NewsPreferences.get(mScreen.activity()).getEnabled());
        Assert.assertNull(mNews.getListAdapter());
        Assert.assertEquals(mScreen.activity().getString(R.string.news_off),
                ((TextView) mNews.findViewById(R.id.news_empty_message)).getText().toString());

        // Switching back on reloads the news, and the GBP-only filter must still hold, so the
        // filter outlives the switch.
        mScreen.click(R.id.ab_switch);
        Assert.assertTrue(NewsPreferences.get(mScreen.activity()).getEnabled());
        waitForNews();
        assertOnlyGbp();
    }

    /** Taps "more" on the first news on screen that has a body. */
    private NewsItem tapMore() {
        // Only the laid-out children are searched. Adding the first visible position turns a child
        // index into an adapter position. Rows that are not a NewsItem, or whose "more" is hidden,
        // are skipped, and the search fails if no row qualifies.
        ListView list = mNews.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object shown = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            View more = list.getChildAt(i).findViewById(R.id.news_more);
            if (shown instanceof NewsItem && more.getVisibility() == View.VISIBLE) {
                Assert.assertTrue(more.performClick());
                return (NewsItem) shown;
            }
        }
        throw new AssertionError("no news with a body on screen");
    }

    /**
     * The body counts as shown once the web view has been given HTML.
     */
    private static void waitForBody(NewsItemFragment body) {
        final ShadowWebView web = Shadows.shadowOf((WebView) body.findViewById(R.id.news_item_body));
        StubSession.waitFor("the body", () -> web.getLastLoadDataWithBaseURL() != null);
    }

    /** The screen as Android brings it back, e.g. after a rotation: anew, with its saved state. */
    private <T extends Fragment> T restore(Fragment shown, T fresh) {
        // The saved state has to be set before the fresh fragment is added. The replace uses the
        // class's simple name as the tag, and executePendingTransactions makes the fresh view
        // exist when this returns.
        FragmentManager fragments = mScreen.activity().getSupportFragmentManager();
        fresh.setInitialSavedState(fragments.saveFragmentInstanceState(shown));
        fragments.beginTransaction().replace(R.id.default_frame_container, fresh, fresh.getClass().getSimpleName()).commit();
        fragments.executePendingTransactions();
        return fresh;
    }

    /**
     * Waits both for the adapter type and for content, because an empty or different adapter may
     * be set first.
     */
    private void waitForNews() {
        StubSession.waitFor("the news", () -> mNews.getListAdapter() instanceof NewsAdapter
                && !mNews.getListAdapter().isEmpty());
    }

    /**
     * The count check stops an empty list from passing the loop without checking anything.
     */
    private void assertOnlyGbp() {
        ListAdapter shown = mNews.getListAdapter();
        Assert.assertTrue(shown.getCount() > 0);
        for (int i = 0; i < shown.getCount(); i++) {
            NewsItem item = (NewsItem) shown.getItem(i);
            Assert.assertTrue(item.header, item.getInstruments().contains("GBP"));
        }
    }

    @Test
    public void moreWorksInTheListFilledFromTheCache() {
        // Leaving news and coming back makes the fragment start again from the cache.
        mScreen.menu(R.id.menu_price);
        mScreen.waitForScreen(MarketWatchFragment.class);
        mScreen.menu(R.id.menu_news);
        // Runs the menu's transaction now, so the fragment can be read before the server's history
        // reply arrives.
        mScreen.activity().getSupportFragmentManager().executePendingTransactions();
        // Before the history reply: the list holds the cached news.
        mNews = (NewsFragment) mScreen.activity().getSupportFragmentManager().findFragmentById(R.id.default_frame_container);
        ListAdapter cached = mNews.getListAdapter();
        for (int i = 0; i < cached.getCount(); i++) {
            // Building each row with getView and no recycled view checks every cached item, not
            // only the rows that are laid out.
            View more = cached.getView(i, null, mNews.getListView()).findViewById(R.id.news_more);
            if (more.getVisibility() == View.VISIBLE) {
                more.performClick();
                mScreen.waitForScreen(NewsItemFragment.class);
                return;
            }
        }
        // Reached only when no cached item has a visible "more".
        Assert.fail("no cached news with a body");
    }
}
