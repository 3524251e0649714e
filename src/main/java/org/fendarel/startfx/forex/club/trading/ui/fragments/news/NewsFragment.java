/*
 * Shows the news list under an action bar switch that turns the news feed on or off, with a menu
 * entry that opens the filter screen. While loading, the list holds an EmptyAdapter placeholder.
 * Afterwards it holds a NewsAdapter built from DataContext news, passed through the keyword filter
 * when filtering is on. Loading starts by posting HistoryRequestEvent and finishes with
 * NewsUpdated events. On resume, updateList adds items newer than the top one, rebuilds from
 * scratch when the filter screen flagged a change, and trims the list to the configured news
 * count.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.ChangeNewsServiceEnabledEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.HistoryRequestEvent;
import org.fendarel.startfx.forex.club.trading.classes.NewsKeyWordsMaster;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.ui.adapters.NewsAdapter;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseListFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.NewsListView;
import org.jraf.android.backport.switchwidget.Switch;

public class NewsFragment extends BaseListFragment implements View.OnClickListener, NewsAdapter.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Written by onSaveInstanceState. Its presence makes isNewSavedState true after recreation.
     */
    public static final String AFTER_RECREATING = "after";
    private NewsPreferences mNewsPreferences;

    private TextView mEmptyMessage;

    private NewsListView mNewsListView;

    private Switch mNewsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewsPreferences = NewsPreferences.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // Loading starts only when news is on and no adapter is set yet. If an adapter is already
        // set, the list is left as it is and only onResume's updateList runs.
        if ((isNewSavedState(savedInstanceState)) &&
                mNewsPreferences.getEnabled() && getListAdapter() == null) {
            // If DataContext already holds news, an empty NewsAdapter is used. Otherwise the
            // EmptyAdapter placeholder, whose isEmpty is false, keeps the empty message hidden
            // while loading.
            if (DataContext.getInstance().hasNews()) {
                setNewsAdapter(new ArrayList<NewsItem>());
            } else {
                setListAdapter(new EmptyAdapter(getActivity()));
            }
            mNewsListView.showLoading();
            BusProvider.getInstance().post(new HistoryRequestEvent());
        }
    }

    private boolean isNewSavedState(Bundle savedInstanceState) {
        // True on first creation and for any saved state that carries AFTER_RECREATING. False only
        // for a non-null bundle without that key.
        return savedInstanceState == null || savedInstanceState.containsKey(AFTER_RECREATING);
    }

    private void initViews() {
        mNewsEnabled = (Switch) getSherlockActivity().getSupportActionBar().getCustomView()
                .findViewById(R.id.ab_switch);
        mEmptyMessage = (TextView) findViewById(R.id.news_empty_message);
        changeEmptyMessage();
        mNewsListView = (NewsListView) getListView();
        mNewsListView.setDividerHeight(0);
        // Pull-to-refresh asks for the history again. onNewsUpdated completes the refresh when the
        // full list arrives.
        mNewsListView.setOnRefreshListener(new NewsListView.OnRefreshListener() {
            @Override
            public void onRefresh(NewsListView listView) {
                BusProvider.getInstance().post(new HistoryRequestEvent());
            }
        });
    }

    private void changeEmptyMessage() {
        // The empty view text tells "no news" with the feed on apart from the feed being off.
        mEmptyMessage.setText(mNewsPreferences.getEnabled() ?
                R.string.news_no_news : R.string.news_off);
    }

    @Override
    public void onResume() {
        super.onResume();
        mNewsEnabled.setVisibility(View.VISIBLE);
        // The checked state is set before the listener is attached, so restoring it doesn't call
        // changeNewsEnabled.
        mNewsEnabled.setChecked(mNewsPreferences.getEnabled());
        mNewsEnabled.setOnCheckedChangeListener(this);
        setActionBarTitle(getString(R.string.news));
        getSherlockActivity().getSupportActionBar().getCustomView()
                .findViewById(R.id.ab_deposit_size_value).setVisibility(View.GONE);
        updateList();
    }

    private void updateList() {
        if (mNewsPreferences.getEnabled() && getListAdapter() != null) {
            ListAdapter currentAdapter = getListAdapter();
            if (currentAdapter instanceof NewsAdapter) {
                NewsAdapter newsAdapter = (NewsAdapter) currentAdapter;
                // Index 0 holds the newest item, so its id is the starting point for getNewNews.
                // An empty adapter uses -1.
                long lastId = newsAdapter.isEmpty() ? -1 :
                        newsAdapter.getItem(0).id;

                // A filter change saved by the filter screen invalidates the shown items. The list
                // is cleared, reloaded from -1, and the flag is reset so the change is handled
                // once.
                if (mNewsPreferences.getFilterChanged()) {
                    lastId = -1;
                    newsAdapter.clear();
                    mNewsPreferences.saveFilterChanged(false);
                }

                List<NewsItem> newsToAdd = getFiltratedNewsFromId(lastId);
                // Inserting from the end at position 0 keeps the returned order: for items a, b, c
                // the inserts go c, then b, then a, leaving a, b, c at the top.
                for (int index = newsToAdd.size() - 1; index >= 0; --index) {
                    newsAdapter.insert(newsToAdd.get(index), 0);
                }
                updateCountNews();
            }
        }
    }

    private List<NewsItem> getFiltratedNewsFromId(long idFrom) {
        List<NewsItem> news = new ArrayList<>(DataContext.getInstance().getNewNews(idFrom));
        // Filtering runs only when the filter switch is on, and it uses the saved instrument
        // names.
        if (mNewsPreferences.getFilterEnabled()) {
            news = NewsKeyWordsMaster.getInstance()
                    .filter(news, mNewsPreferences.getFilter());
        }
        return news;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The switch belongs to the shared action bar view, so it is hidden and unhooked to keep
        // other screens from toggling the news feed through it.
        mNewsEnabled.setVisibility(View.GONE);
        mNewsEnabled.setOnCheckedChangeListener(null);
        // Dropping the placeholder leaves no adapter, so the next onViewCreated starts loading
        // again.
        if (getListAdapter() instanceof EmptyAdapter) {
            setListAdapter(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_switch:
                changeNewsEnabled(mNewsEnabled.isChecked());
                break;
        }
    }

    private void changeNewsEnabled(boolean isChecked) {
        mNewsPreferences.saveEnabled(isChecked);
        // Turning the feed off clears stored news and the adapter, which shows the "off" message,
        // and stops the news service. Turning it on shows the loading placeholder and starts the
        // service, whose updates arrive in onNewsUpdated.
        if (!isChecked) {
            DataContext.getInstance().resetNews();
            setListAdapter(null);
            BusProvider.getInstance().post(new ChangeNewsServiceEnabledEvent.Stop());
        } else {
            setListAdapter(new EmptyAdapter(getActivity()));
            mNewsListView.showLoading();
            BusProvider.getInstance().post(new ChangeNewsServiceEnabledEvent.Start());
        }
        changeEmptyMessage();
    }

    @Subscribe
    public void onNewsUpdated(DataChangedEvent.NewsUpdated event) {
        if (mNewsPreferences.getEnabled()) {
            // An update after subscribing carries one new item. It is shown only if it passes the
            // keyword filter and the list already holds a NewsAdapter rather than the placeholder.
            if (event.afterSubscribing) {
                NewsItem newsItem = DataContext.getInstance().getNewNewsItem();
                if (newsItem != null &&
                        NewsKeyWordsMaster.getInstance().available(newsItem, mNewsPreferences.getFilter(), mNewsPreferences.getFilterEnabled())) {
                    if (getListAdapter() instanceof NewsAdapter) {
                        ((NewsAdapter) getListAdapter()).insert(newsItem, 0);
                        updateCountNews();
                    }
                }
            } else {
                // Any other update replaces the adapter with the whole filtered list, which ends
                // the placeholder and any pull-to-refresh in progress.
                List<NewsItem> filtratedNews = getFiltratedNewsFromId(-1);
                setNewsAdapter(filtratedNews);
                if (mNewsListView.isRefreshing()) {
                    mNewsListView.completeRefreshing();
                }
                mNewsListView.setTag(mNewsPreferences.getFilter());
            }
        }
    }

    private void updateCountNews() {
        NewsAdapter newsAdapter = (NewsAdapter) getListAdapter();
        // Removes from the end, where the oldest items sit, until the count fits: with 52 items
        // and a limit of 50, the last two are dropped.
        while (newsAdapter.getCount() > mNewsPreferences.getNewsCount()) {
            newsAdapter.remove(newsAdapter.getItem(newsAdapter.getCount() - 1));
        }
    }

    private void setNewsAdapter(List<NewsItem> filtratedNews) {
        NewsAdapter newsAdapter = new NewsAdapter(getActivity(), filtratedNews);
        newsAdapter.setOnItemClickListener(this);
        setListAdapter(newsAdapter);
    }

    @Override
    public void onMoreClick(NewsItem newsItem) {
        BusProvider.getInstance().post(new ChangeFragmentEvent
                (NewsItemFragment.newInstance(newsItem.id, newsItem.header, newsItem.date), true));
    }

    @Override
    public void onLinkClick(String url) {
        BusProvider.getInstance().post(new ChangeFragmentEvent
                (WebViewFragment.newInstance(url, getString(R.string.news_terms), false), true));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        changeNewsEnabled(isChecked);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource id doubles as the menu item id and is matched in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, R.string.news_filter, Menu.NONE, R.string.news_filter)
                .setIcon(R.drawable.ic_filter)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.news_filter) {
            BusProvider.getInstance().post(new ChangeFragmentEvent(new NewsFilterFragment(), true));
        }
        // Returns true for every item, including home, so no item reaches the default handling.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AFTER_RECREATING, true);
    }
}
