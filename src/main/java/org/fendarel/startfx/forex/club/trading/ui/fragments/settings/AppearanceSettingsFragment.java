/*
 * Settings screen with two controls. An autoscale checkbox is stored as "autoscale" in the private
 * "appearance_persistent" preferences, and a sound switch is stored through AudioPreferences. The
 * checkbox is loaded in initView and written back only in onStop. The switch is filled and given
 * its listener in onResume, saves on every change, and loses the listener in onPause. Tapping the
 * sounds row posts a ChangeFragmentEvent that opens AudioTypesSettingsListFragment.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.jraf.android.backport.switchwidget.Switch;

public class AppearanceSettingsFragment extends BaseFragment implements View.OnClickListener {

    private AudioPreferences mAudioPreferences;
    private CheckedTextView mCheckAutoscale;
    private Switch mSwitchSoundEnabled;
    /**
     * Kept as one instance so onResume and onPause attach and detach the same listener.
     */
    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            mAudioPreferences.saveSoundEnabled(isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes from the XML are not applied against
        // the container.
        return inflater.inflate(R.layout.fragment_settings_appearance, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_appearance));
        // The stored value is set before the listener is attached, so restoring the switch does
        // not save the same value again.
        mSwitchSoundEnabled.setChecked(mAudioPreferences.getSoundEnabled());
        mSwitchSoundEnabled.setOnCheckedChangeListener(mListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here keeps the setChecked call in the next onResume from triggering a save.
        mSwitchSoundEnabled.setOnCheckedChangeListener(null);
    }

    @Override
    public void onStop() {
        // The checkbox state on screen is persisted on every stop; commit() writes synchronously
        // before the superclass stop runs.
        SharedPreferences appearance = getActivity().getSharedPreferences("appearance_persistent", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appearance.edit();
        prefEditor.putBoolean("autoscale", mCheckAutoscale.isChecked());
        prefEditor.commit();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home always posts false here, whatever path led to this screen.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_sounds_container:
                BusProvider.getInstance().post(
                        new ChangeFragmentEvent(new AudioTypesSettingsListFragment(), true));
                break;
            case R.id.settings_appearance_autoscale:
                changeAutoscale();
                break;
        }
    }

    private void initView() {
        // The autoscale view is both a click target and the checkable field; its state is flipped
        // by changeAutoscale, not by the click itself.
        findViewById(R.id.settings_appearance_autoscale).setOnClickListener(this);
        findViewById(R.id.settings_sounds_container).setOnClickListener(this);
        mCheckAutoscale = (CheckedTextView) findViewById(R.id.settings_appearance_autoscale);

        SharedPreferences appearance = getActivity().getSharedPreferences("appearance_persistent", Context.MODE_PRIVATE);
        // Defaults to unchecked when nothing has been stored yet.
        mCheckAutoscale.setChecked(appearance.getBoolean("autoscale", false));

        mAudioPreferences = AudioPreferences.get(getActivity());
        mSwitchSoundEnabled = (Switch) findViewById(R.id.settings_sounds_switch);
    }

    private void changeAutoscale() {
        // Flips the state in memory only, so true becomes false and false becomes true; nothing is
        // saved until onStop.
        mCheckAutoscale.setChecked(!mCheckAutoscale.isChecked());
    }
}
