/*
 * Supplies the shared web page screen with the analytics page's link and its menu title, both as
 * string resources.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * The market analytics page (menu item "Analytics").
 */
public class AnalyticsFragment extends WebPageFragment {

    @Override
    protected int getLinkId() {
        return R.string.link_analytics_page;
    }

    @Override
    protected int getTitleId() {
        return R.string.menu_analytics_title;
    }
}
