/*
 * Shows a single news item. The header and date come from the arguments or the saved state, and
 * the body is requested by posting BodyEvents.In with the item id on the bus. When
 * BodyEvents.Out.Successful arrives, the body is HTML-escaped, phrases found by
 * NewsLinkPhrasesMaster are wrapped in links, and the page is loaded into a WebView. Clicks on
 * those links open a WebViewFragment; the WebView loads any other URL itself.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.BodyEvents;
import org.fendarel.startfx.forex.club.trading.classes.NewsLinkPhrasesMaster;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

public class NewsItemFragment extends BaseFragment {

    /**
     * Viewport width written into the page's meta tag. With the wide view port on, the page is
     * laid out at this width and can be zoomed.
     */
    private static final int VIEW_WIDTH = 680;

    public static final String ID_CONTENT = "id";
    public static final String HEADER_KEY = "header";
    public static final String DATE_KEY = "date";

    /**
     * formatDate converts text from the INPUT pattern to the OUTPUT pattern, dropping seconds and
     * year and using dots.
     */
    private static final DateFormat INPUT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
    private static final DateFormat OUTPUT = new SimpleDateFormat("HH:mm dd.MM");

    private String mDate = "";
    private String mHeader = "";

    private WebView mContent;
    private List<Pair<String, String>> mLinksForPage;

    /**
     * The arguments carry id, header and date under the same keys onSaveInstanceState writes, so
     * initFromArguments can read either bundle.
     */
    public static NewsItemFragment newInstance(long id, String header, String date) {
        NewsItemFragment newsItemFragment = new NewsItemFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ID_CONTENT, id);
        bundle.putString(HEADER_KEY, header);
        bundle.putString(DATE_KEY, date);
        newsItemFragment.setArguments(bundle);
        return newsItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_item, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWebView();
        // After recreation the saved state holds the id with header and date, so the body is
        // requested again.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        initViews();
    }

    private void initWebView() {
        mContent = (WebView) findViewById(R.id.news_item_body);
        WebSettings settings = mContent.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setFixedFontFamily("monospace");
        mContent.setWebChromeClient(new WebChromeClient());
        mContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;
                if (isTerm(url)) {
                    BusProvider.getInstance().post(new ChangeFragmentEvent(
                            WebViewFragment.newInstance(url, getString(R.string.news_terms), false), true));
                } else {
                    result = false;
                }
                return result;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Schedules a redraw of the WebView 300 ms after the page finishes loading.
                view.postInvalidateDelayed(300);
            }
        });
    }

    private boolean isTerm(String url) {
        // Matches against the link target, the second value of each pair, by exact string
        // equality.
        for (Pair<String, String> link : mLinksForPage) {
            if (link.second.equals(url)) {
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        ((TextView) findViewById(R.id.news_item_header)).setText(mHeader);

        ((TextView)findViewById(R.id.news_item_date)).setText(formatDate(mDate));
    }

    private CharSequence formatDate(String date) {
        try {
            // If parsing fails, the original text is shown unchanged.
            date = OUTPUT.format(INPUT.parse(date));
        } catch (ParseException ignored) {

        }
        return date;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.news));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is taken from the arguments, which are kept across recreation, while header and
        // date come from the fields.
        outState.putLong(ID_CONTENT, getArguments().getLong(ID_CONTENT));
        outState.putString(HEADER_KEY, mHeader);
        outState.putString(DATE_KEY, mDate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initFromArguments(Bundle bundle) {
        // The body is requested only when an id is present. Header and date are read whenever a
        // bundle exists and replace the empty defaults.
        if (bundle != null && bundle.containsKey(ID_CONTENT)) {
            BusProvider.getInstance().post(new BodyEvents.In(bundle.getLong(ID_CONTENT)));
        }
        if (bundle != null) {
            mDate = bundle.getString(DATE_KEY);
            mHeader = bundle.getString(HEADER_KEY);
        }
    }

    @Subscribe
    public void onBodySuccess(BodyEvents.Out.Successful event) {
        mContent.setBackgroundColor(getResources().getColor(R.color.news_item_bg_color));
        mContent.loadDataWithBaseURL("news://", getHtmlData(event.content), null, "utf-8", null);
    }

    private String getHtmlData(String text) {
        // Turns the two-character escapes backslash-r and backslash-n into real carriage returns
        // and newlines before escaping.
        String data = text.replace("\\r", "\r").replace("\\n", "\n");

        // The capacity is only a starting size; the builder grows past it for the wrapper and the
        // links.
        StringBuilder htmlData = new StringBuilder(data.length());

        htmlData.append("<html>");
        htmlData.append("<head><meta name=\"viewport\" content=\"width=")
                .append(VIEW_WIDTH)
                .append(", user-scalable=yes\"><style type=\"text/css\">body {font-family: \"Courier\", \"Courier New\", monospace;}</style></head>");
        htmlData.append("<body>");
        htmlData.append(findLinks(data));
        htmlData.append("</body></html>");
        return htmlData.toString();
    }

    private String findLinks(String data) {
        // Stores the phrase and link pairs for this page, so isTerm later recognizes exactly these
        // targets.
        mLinksForPage = NewsLinkPhrasesMaster.getInstance()
                .findLinks(data, NewsPreferences.get(getActivity()).getLanguageName());
        // Escaping the whole text first makes any markup in the body show as text. Phrases are
        // escaped the same way so they still match inside it.
        String html = TextUtils.htmlEncode(data);
        for (Pair<String, String> link : mLinksForPage) {
            String phrase = TextUtils.htmlEncode(link.first);
            // Replaced as plain text, so characters of a phrase or link are taken literally.
            html = html.replace(phrase,
                    "<a href = \"" + TextUtils.htmlEncode(link.second) + "\">" + phrase + "</a >");
        }
        return html;
    }

}
