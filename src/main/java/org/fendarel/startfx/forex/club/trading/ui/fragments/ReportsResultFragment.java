package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * Shows a report, HTML from the dealing server, on top of the report form (Up and Back return to
 * it). The title stays the form's.
 */
public class ReportsResultFragment extends BaseFragment {

    private static final String HTML_KEY = "html";

    /**
     * The HTML goes into the arguments, so a screen recreated by the system shows the same report.
     */
    public static ReportsResultFragment newInstance(String html) {
        ReportsResultFragment fragment = new ReportsResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HTML_KEY, html);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView content = (WebView) findViewById(R.id.reports_result_content);
        WebSettings settings = content.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // A missing report shows an empty page instead of failing to load.
        String html = getArguments().getString(HTML_KEY);
        // The report comes as ready HTML with no address of its own, so there is no base URL.
        content.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }
}
