/*
 * Hosts a two-page pager with the quotes list at index 0 and the chart at index 1, both child
 * fragments. Selecting a page posts ViewPagerPageSelectedEvent. On the chart page it reloads
 * history for the stored instrument, unless setChartFlag(false) skipped it once, asks for user
 * orientation and locks swiping. Back on the list it asks for portrait and unlocks swiping.
 * onHistoryConnected reinitialises the chart, and availableBack/doBack let the host leave the
 * chart page.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ViewPagerPageSelectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeScreenOrientationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryConnectedEvent;
import org.fendarel.startfx.forex.club.trading.data.ChartPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.ui.views.FxViewPager;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;

@SuppressLint("ValidFragment")
public class MarketWatchFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private FxViewPager mViewPager;
    /**
     * Set only by the one-argument constructor and acted on only when it is 1; the system
     * recreates fragments through the no-argument constructor, so after recreation it is 0.
     */
    private int itemposition;

    /**
     * True means selecting the chart page clears it and requests history; false skips that one
     * reload and then resets to true.
     */
    private boolean chartFlag = true;


    public MarketWatchFragment() {
    }

    public MarketWatchFragment(int pos) {
        itemposition = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        mViewPager = (FxViewPager) inflater.inflate(R.layout.fragment_market_watch, null);
        return mViewPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager owns the page fragments, so they are saved and restored with
        // this fragment.
        mViewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));

        mViewPager.setOnPageChangeListener(this);
        if (itemposition == 1) {
            mViewPager.setCurrentItem(itemposition);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        int currentItem = mViewPager.getCurrentItem();
        // Pages other than the list get full-sensor rotation on resume, and the page event is
        // posted again so listeners learn the current page.
        if (currentItem != 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        BusProvider.getInstance().post(new ViewPagerPageSelectedEvent(currentItem));
        getSherlockActivity().invalidateOptionsMenu();
    }

    /**
     * FragmentPagerAdapter calls getItem only when its manager holds no fragment for that
     * position, so after recreation the restored pages are used and these list entries may never
     * be attached.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mFragments;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<Fragment>();
            mFragments.add(new QuotesListFragment());
            mFragments.add(ChartFragment.newInstance(true));
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        BusProvider.getInstance().post(new ViewPagerPageSelectedEvent(position));
        if (position != 0) {
            // Looked up as in onHistoryConnected: after recreation the pager shows a restored
            // instance, not the one the adapter created.
            Fragment currentFragment = FragmentUtils.getFragmentFromPager(getChildFragmentManager(), mViewPager, position);
            if (currentFragment instanceof ChartFragment) {
                // A cleared flag means the chart is opened without reloading history; the flag is
                // reset so the next selection reloads as usual.
                if (chartFlag) {
                    ((ChartFragment) currentFragment).clear();
                    ((ChartFragment) currentFragment)
                            .requestHistory(initInstrumentFromSharedPreference());

                } else {

                    chartFlag = true;
                }
                BusProvider.getInstance()
                        .post(new ChangeScreenOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_USER));
                // With paging locked on the chart, leaving it needs setCurrentItem(0), as doBack
                // does.
                mViewPager.setPagingEnabled(false);
            }
        } else {
            // Page 0 is the quotes list, which asks for portrait and lets the user swipe again.
            BusProvider.getInstance()
                    .post(new ChangeScreenOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            mViewPager.setPagingEnabled(true);
        }
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Subscribe
    public void onPositionsChanged(DataChangedEvent.PositionsChanged event) {
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Subscribe
    public void onHistoryConnected(HistoryConnectedEvent historyConnectedEvent) {
        // Only the chart page, index 1, is reinitialised; if the list is showing, history is
        // reloaded when the chart page is next selected.
        if (mViewPager.getCurrentItem() == 1) {
            Fragment currentFragment = FragmentUtils
                    .getFragmentFromPager(getChildFragmentManager(), mViewPager, 1);
            if (currentFragment instanceof ChartFragment) {
                ((ChartFragment) currentFragment).reinitChart();
            }
        }
    }

    public boolean availableBack() {
        return mViewPager.getCurrentItem() != 0;
    }

    public void doBack() {
        if (availableBack()) {
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Takes the chart's stored instrument name; when DataContext does not know it, the instrument
     * named "EUR" is used, which may also be null.
     */
    private InstrumentDL initInstrumentFromSharedPreference() {
        String instrumentName = ChartPreferences.get(getActivity()).getInstrumentName();
        InstrumentDL instrument = DataContext.getInstance().getInstrument(instrumentName);
        if (instrument == null) {
            instrument = DataContext.getInstance().getInstrument("EUR");
        }
        return instrument;
    }

    public FxViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Called from outside before switching to the chart, so the next onPageSelected skips clearing
     * and reloading history once.
     */
    public void setChartFlag(boolean chartFlag) {
        this.chartFlag = chartFlag;
    }
}
