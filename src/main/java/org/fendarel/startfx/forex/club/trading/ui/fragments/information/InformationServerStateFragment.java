/*
 * Shows, for each backend connection (data, dealer, realtime, news and history), whether it is
 * connected and which address it uses. initViews first writes the configured addresses from
 * TransportPreferences, caches the status and address views, and hides the news and history rows
 * for LEVEL1 users. It then calls updateInfo, which replaces those addresses with the ones in the
 * shared ServerInfo and sets OK, Fail or DISABLED. Each ServerInfoChanged bus event runs
 * updateInfo again, so the screen follows connection changes. mDataContext must be set before
 * initViews, because both the skill check and updateInfo read it.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

public class InformationServerStateFragment extends BaseFragment {
  private DataContext mDataContext;
  private TextView    mRealState;
  private TextView    mDealerState;
  private TextView    mRealIp;
  private TextView    mDealerIp;
  private TextView    mRealtimeState;
  private TextView    mRealtimeIp;
  private TextView    mNewsState;
  private TextView    mNewsIp;
  private TextView    mHistState;
  private TextView    mHistIp;
  /**
   * Literal status strings written straight into the status views.
   */
  public static final String FAIL     = "Fail";
  public static final String OK       = "OK";
  public static final String DISABLED = "DISABLED";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_information_server_state, null);
  }

  // ---- Activity lifecycle

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mDataContext = DataContext.getInstance();
    initViews();
  }

  private void initViews() {

    TransportPreferences transportPreferences = TransportPreferences.get(getActivity());

    // These configured addresses show only until updateInfo runs at the end of initViews, because
    // the address fields cached below point to the same views and receive the ip from ServerInfo.
    setTextViewText(R.id.info_server_state_data_address, transportPreferences.getAddress(TransportPreferences.ServerType.REAL));
    setTextViewText(R.id.info_server_state_deal_address, transportPreferences.getAddress(TransportPreferences.ServerType.DEALER));
    setTextViewText(R.id.info_server_state_realtime_address, transportPreferences.getAddress(TransportPreferences.ServerType.REALTIME));
    setTextViewText(R.id.info_server_state_news_address, transportPreferences.getAddress(TransportPreferences.ServerType.NEWS));
    setTextViewText(R.id.info_server_state_historic_address, transportPreferences.getAddress(TransportPreferences.ServerType.NEWS));

    mRealState = (TextView) findViewById(R.id.info_server_state_data_status);
    mDealerState = (TextView) findViewById(R.id.info_server_state_deal_status);
    mRealtimeState = (TextView) findViewById(R.id.info_server_state_realtime_status);
    mNewsState = (TextView) findViewById(R.id.info_server_state_news_status);
    mHistState = (TextView) findViewById(R.id.info_server_state_historic_status);

    mRealIp = (TextView) findViewById(R.id.info_server_state_data_address);
    mDealerIp = (TextView) findViewById(R.id.info_server_state_deal_address);
    mRealtimeIp = (TextView) findViewById(R.id.info_server_state_realtime_address);
    mNewsIp = (TextView) findViewById(R.id.info_server_state_news_address);
    mHistIp = (TextView) findViewById(R.id.info_server_state_historic_address);

    // LEVEL1 users see only the data, dealer and realtime rows; the hidden rows still get updated
    // by updateInfo.
    if (mDataContext.getUserInfo().skillLevel == TRADER_SKILL_LEVEL.LEVEL1){
      findViewById(R.id.info_server_state_news_container).setVisibility(View.GONE);
      findViewById(R.id.info_server_state_historic_container).setVisibility(View.GONE);
    }
    // Must come after the view lookups above, since updateInfo dereferences every cached field.
    updateInfo();
  }

  @Override
  public void onResume() {
    super.onResume();
    setActionBarTitle(getString(R.string.info_server_state));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        BusProvider.getInstance().post(new PopBackStackEvent(false));
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }


  // ---- bus

  @Subscribe
  public void onServerInfoChanged(DataChangedEvent.ServerInfoChanged event) {
    updateInfo();
  }

  private void updateInfo() {
    // Reads one ServerInfo snapshot per call; all five connection entries in it are dereferenced
    // below, so each must be non-null.
    ServerInfo si = mDataContext.getServerInfo();
    boolean newsEnabled = NewsPreferences.get(getActivity()).getEnabled();
    mRealState.setText(si.realInfo.isConnected ? OK : FAIL);
    mDealerState.setText(si.dealerInfo.isConnected ? OK : FAIL);
    mRealtimeState.setText(si.realtimeInfo.isConnected ? OK : FAIL);
    // Nested choice: with news disabled the status reads DISABLED whatever the connection flag
    // says; if news is enabled, connected gives OK and not connected gives Fail.
    mNewsState.setText(newsEnabled ? si.newsInfo.isConnected ? OK : FAIL : DISABLED);
    mHistState.setText(si.historyInfo.isConnected ? OK : FAIL);

    mRealIp.setText(si.realInfo.ip);
    mDealerIp.setText(si.dealerInfo.ip);
    mRealtimeIp.setText(si.realtimeInfo.ip);
    mNewsIp.setText(si.newsInfo.ip);
    // The news address is hidden while news is disabled, but its status view stays visible so that
    // DISABLED can be shown.
    mNewsIp.setVisibility(newsEnabled ? View.VISIBLE : View.GONE);

    mHistIp.setText(si.historyInfo.ip);
  }
}
