/*
 * Supplies the shared web page screen with the academy page's link and its menu title, both as
 * string resources.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * The trading academy page (menu item "Academy").
 */
public class AcademyFragment extends WebPageFragment {

    @Override
    protected int getLinkId() {
        return R.string.link_academy_page;
    }

    @Override
    protected int getTitleId() {
        return R.string.menu_academy_title;
    }
}
