/*
 * Shows the information menu and turns a tap on any of its nine rows into a single bus event,
 * leaving the actual navigation to whoever handles those events. initViews makes this fragment the
 * click listener of each row once the layout exists. onClick maps the tapped view's id to one of
 * three actions: a fragment change, an external link taken from a string resource, or the
 * server-versions dialog. The deposit-size field in the action bar's custom view is hidden when
 * this screen is created, and the title is reset on each resume.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment.ReplenishmentMethodSelectFragment;

public class InformationMainFragment extends BaseFragment implements View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_information_main, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
    // Hide Deposit Size
    getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.ab_deposit_size_value).setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
    setActionBarTitle(getString(R.string.info));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // The account, replenishment, about and server-state rows each build a new fragment instance
      // on every tap and pass the same true flag with it.
      case R.id.info_account_info:
        BusProvider.getInstance().post(new ChangeFragmentEvent(new InformationTradingFragment(), true));
        break;
      case R.id.info_link_billing_up:
        BusProvider.getInstance().post(new ChangeFragmentEvent(new ReplenishmentMethodSelectFragment(), true));
        break;
      // Link targets are read from string resources at tap time, and opening them is left to the
      // subscriber of OpenLinkEvent.
      case R.id.info_link_feedback:
        BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_feedback)));
        break;
      case R.id.info_link_manage:
        BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_uts)));
        break;
      case R.id.info_link_rules:
        BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_rules)));
        break;
      case R.id.info_link_site:
        BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_site)));
        break;
      case R.id.info_versions:
        BusProvider.getInstance().post(new ShowDialogEvent.ServerVersionsInfo());
        break;
      case R.id.info_about:
        BusProvider.getInstance().post(new ChangeFragmentEvent(new InformationAboutFragment(), true));
        break;
      case R.id.info_server_state:
        BusProvider.getInstance().post(new ChangeFragmentEvent(new InformationServerStateFragment(), true));
        break;
      default:
        break;

    }
  }

  /*************************************************** private *******************************************************/

  private void initViews() {
    // Each id registered here has a matching case in onClick; an id missing from the layout would
    // make findViewById return null and this call throw.
    findViewById(R.id.info_link_manage).setOnClickListener(this);
    findViewById(R.id.info_account_info).setOnClickListener(this);
    findViewById(R.id.info_link_rules).setOnClickListener(this);
    findViewById(R.id.info_link_billing_up).setOnClickListener(this);
    findViewById(R.id.info_link_site).setOnClickListener(this);
    findViewById(R.id.info_link_feedback).setOnClickListener(this);
    findViewById(R.id.info_versions).setOnClickListener(this);
    findViewById(R.id.info_about).setOnClickListener(this);
    findViewById(R.id.info_server_state).setOnClickListener(this);
  }
}
