/*
 * Top-level settings menu. Its rows open the appearance, quoting and news screens through
 * ChangeFragmentEvent on the bus, and the password row opens ChangePasswordDialog through the host
 * BaseActivity. Listeners are wired once in onActivityCreated, which also hides the deposit-size
 * value in the action bar custom view; nothing in this class shows it again. Each onResume sets
 * the title and hides the news row for LEVEL1 users.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.ui.activities.BaseActivity;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ChangePasswordDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

public class MainSettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // The action bar custom view must contain ab_deposit_size_value, or view is null at the
        // next line.
        View view = getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.ab_deposit_size_value);
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.settings));

        updateViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_main_appearance:
                // Every tap creates a new fragment instance, so no state carries over from an
                // earlier visit.
                BusProvider.getInstance().post(new ChangeFragmentEvent(new AppearanceSettingsFragment(), true));
                break;
            case R.id.settings_main_quoting:
                BusProvider.getInstance().post(new ChangeFragmentEvent(new QuotingSettingsFragment(), true));
                break;
            case R.id.settings_main_news:
                BusProvider.getInstance().post(new ChangeFragmentEvent(new NewsSettingsFragment(), true));
                break;
            case R.id.settings_main_password:
                ((BaseActivity) getActivity()).showDialog(new ChangePasswordDialog());
                break;
        }
    }

    private void initView() {
        findViewById(R.id.settings_main_appearance).setOnClickListener(this);
        findViewById(R.id.settings_main_quoting).setOnClickListener(this);
        findViewById(R.id.settings_main_news).setOnClickListener(this);
        findViewById(R.id.settings_main_password).setOnClickListener(this);
    }

    private void updateViews() {
        View newsView = findViewById(R.id.settings_main_news);
        // This is rechecked on every resume, so a change in skill level shows up on return. Every
        // level other than LEVEL1 shows the row.
        newsView.setVisibility(
                DataContext.getInstance().getUserInfo().skillLevel == TRADER_SKILL_LEVEL.LEVEL1
                        ? View.GONE : View.VISIBLE);
    }
}
