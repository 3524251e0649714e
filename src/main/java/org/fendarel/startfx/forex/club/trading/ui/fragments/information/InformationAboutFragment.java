/*
 * Shows an about screen with the app's version name and code, read from the package manager, and a
 * tappable link to the site stored in a string resource. The views are filled once in
 * onActivityCreated, after the layout is inflated. The action bar title is set again on each
 * resume. The Up item pops the back stack by posting an event on the bus.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.information;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

public class InformationAboutFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_information_about, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    setActionBarTitle(getString(R.string.info_about));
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

  /*************************************************** private *******************************************************/

  private void initViews() {
    Context context = getActivity();
    try {
      String pkg = context.getPackageName();
      // Looks up this app's own package; if the lookup throws, the rest of the block is skipped,
      // so neither the version text nor the site link is set and only a log line is written.
      PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
      final String appVersion = pi.versionName;
      final int appBuild = pi.versionCode;

      setTextViewText(R.id.info_app_version, getText(R.string.app_version_title) + " "
          + getText(R.string.app_name) + " "
          + appVersion + " "
          + getText(R.string.app_build) + " (" + appBuild + ")");

      final String fullSite = getString(R.string.link_site);
      final String visiblePartOfSite = fullSite.substring(fullSite.indexOf("/") + 2, fullSite.lastIndexOf("/"));
      TextView site = (TextView) findViewById(R.id.info_about_site);
      site.setText(Html.fromHtml("<a href=" + fullSite + ">" + visiblePartOfSite + "</a>"));
      // Without a link movement method the anchor built from the HTML would be drawn but would not
      // respond to taps.
      site.setMovementMethod(LinkMovementMethod.getInstance());
    } catch (PackageManager.NameNotFoundException e) {
      FLog.v(TAG, e.getMessage());
    }

  }

}
