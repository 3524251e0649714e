package org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

/**
 * A menu screen that shows one web page inside the app, with a loading bar, under its own title.
 * Subclasses name the link and the title; both are string resources, so a recreated screen
 * needs no arguments.
 */
public abstract class WebPageFragment extends BaseFragment {

    private ProgressBar mProgress;

    /**
     * @return the string resource with the page's address.
     */
    protected abstract int getLinkId();

    /**
     * @return the string resource with the action bar title.
     */
    protected abstract int getTitleId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgress = (ProgressBar) findViewById(R.id.web_page_progress);
        WebView content = (WebView) findViewById(R.id.web_page_content);

        WebSettings settings = content.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // A wide viewport with overview mode lays the page out at its own width and then zooms out
        // to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        content.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgress.setProgress(progress);
                // The bar stays visible while loading and is hidden at 100, when the page is done.
                mProgress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Links open in this view rather than in a browser.
        content.setWebViewClient(new WebViewClient());
        // The page is loaded again each time the view is created, for example on return from the
        // back stack.
        content.loadUrl(getString(getLinkId()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume so that it comes back after another screen changed it.
        setActionBarTitle(getString(getTitleId()));
    }
}
