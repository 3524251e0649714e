/*
 * Shows a web page whose URL and action-bar title come from the fragment arguments. The page loads
 * in a WebView with a progress bar that is hidden once loading reaches 100. The stack flag from
 * the arguments sets how navigation behaves: home always posts PopBackStackEvent carrying the
 * flag, while the back key is consumed and posts PopBackStackEvent(true) only when the flag is
 * true. The fragment is MainActivity's back listener from onAttach until onDetach. Link, title and
 * flag go into saved state, so a recreated view loads the same page.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

public class WebViewFragment extends BaseFragment {

    /**
     * These keys are shared by the arguments bundle and the saved-state bundle, which
     * initFromArguments reads in the same way.
     */
    public static final String LINK_KEY = "link";
    public static final String TITLE_KEY = "title";
    public static final String STACK_KEY = "stack";

    private ProgressBar mProgress;
    private WebView mContent;
    private String mLink;
    /**
     * Stays false unless STACK_KEY is present in the bundle that is read.
     */
    private boolean mPopupBackStack;

    public static WebViewFragment newInstance(String link, String title,
                                              boolean popupBackStack) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString(LINK_KEY, link);
        bundle.putString(TITLE_KEY, title);
        bundle.putBoolean(STACK_KEY, popupBackStack);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host is given the listener; under any other host onBackPressed is
        // never called through this path.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setOnBackPressedListener(this);
        }
    }

    @Override
    public void onDetach() {
        // This mirrors onAttach: the listener is removed from the host before the superclass
        // detach runs.
        Activity ac = getActivity();
        if (ac instanceof MainActivity) {
            ((MainActivity) ac).removeOnBackPressedListener(this);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the fragment_terms layout, which must contain terms_progress and terms_content.
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state is read instead of the arguments when present; onSaveInstanceState writes
        // the same keys into it.
        initFromArguments((savedInstanceState == null) ? getArguments() : savedInstanceState);
        initViews();
    }

    private void initFromArguments(Bundle bundle) {
        if (bundle != null) {
            // The title is applied only together with a link; without LINK_KEY, mLink keeps its
            // previous value, which is null on first creation.
            if (bundle.containsKey(LINK_KEY)) {
                mLink = bundle.getString(LINK_KEY);
                setActionBarTitle(bundle.getString(TITLE_KEY));
            }

            if (bundle.containsKey(STACK_KEY)) {
                mPopupBackStack = bundle.getBoolean(STACK_KEY);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        mProgress = (ProgressBar)findViewById(R.id.terms_progress);
        mContent = (WebView)findViewById(R.id.terms_content);

        // CookieManager is process-wide, so this clears stored cookies for every WebView in the
        // app, not only this one.
        CookieManager.getInstance().removeAllCookie();

        WebSettings ws = mContent.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        // A wide viewport combined with overview mode makes the page open zoomed out to the screen
        // width.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setJavaScriptEnabled(true);

        mContent.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mProgress.setProgress(progress);
                // Nothing sets the bar VISIBLE again, so later navigations inside the WebView show
                // no progress.
                if (progress == 100) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });

        mContent.clearSslPreferences();
        mContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps clicked links loading inside this WebView instead of
                // passing them to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error is only logged; what the WebView shows for the failed page is left to
                // its own default handling.
                FLog.e(TAG, "Unable to open web page " + failingUrl + "\n " + description + " error code " + errorCode);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                FLog.e(TAG, "Received SSLError " + error.getPrimaryError());
                // The primary error code is logged, and the decision is then left to the base
                // class's default handling.
                super.onReceivedSslError(view, handler, error);
            }
        });
        // This runs on every view creation, so after recreation the saved link loads fresh and
        // WebView history is not restored.
        mContent.loadUrl(mLink);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LINK_KEY, mLink);
        // The title is read back from the original arguments because the fragment keeps no field
        // for it.
        outState.putString(TITLE_KEY, getArguments().getString(TITLE_KEY));
        outState.putBoolean(STACK_KEY, mPopupBackStack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The flag is passed through, so home posts an event even when the flag is false,
                // while the back key does not in that case.
                BusProvider.getInstance().post(new PopBackStackEvent(mPopupBackStack));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = true;
        // True consumes the press and requests a pop. False returns false so that the activity
        // handles the press.
        if (mPopupBackStack) {
            BusProvider.getInstance().post(new PopBackStackEvent(true));
        } else {
            result = false;
        }
        return result;
    }

}
