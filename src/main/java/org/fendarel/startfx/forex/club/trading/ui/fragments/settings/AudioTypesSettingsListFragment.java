/*
 * Lists the audio types held by AudioPreferences and lets the user choose a sound for each one
 * through AudioSelectDialog. A sound on/off switch is also exposed in the action bar's custom
 * view. onActivityCreated builds the list and adapter and then takes over the ab_switch. onStart
 * shows the switch and onStop hides it, so it is visible only while this screen is started.
 * Clicking a row posts a dialog for that item as ShowDialogEvent.AudioSelect, and a reported
 * change redraws the rows.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.ui.adapters.AudioTypesSettingsAdapter;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AudioSelectDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseListFragment;
import org.jraf.android.backport.switchwidget.Switch;

public class AudioTypesSettingsListFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener{

    /**
     * This is the same object as the list adapter, kept in a typed field for the dialog callback.
     */
    private AudioTypesSettingsAdapter mAdapter;
    private Switch mSwitchSoundEnabled;
    private AudioPreferences mAudioPreferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView list = getListView();
        // Zero divider height removes the lines between rows.
        list.setDividerHeight(0);
        list.setOnItemClickListener(this);
        list.setSelector(R.drawable.abs__list_selector_holo_light);

        mAudioPreferences = AudioPreferences.get(getActivity());
        // Arrays.asList wraps the returned array in a fixed-size list, so the adapter sees the
        // types in array order.
        setListAdapter(new AudioTypesSettingsAdapter(getActivity(),
                Arrays.asList(mAudioPreferences.getAudioTypes())));
        mAdapter = (AudioTypesSettingsAdapter) getListAdapter();

        // Must run after mAudioPreferences is assigned, because showSwitch reads the stored sound
        // setting.
        showSwitch();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_appearance_sound));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown again on a return to the app, as onStop hides it.
        mSwitchSoundEnabled.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSwitchSoundEnabled.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home always posts false here.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked position is used directly to take the matching audio type from the adapter.
        AudioPreferences.AudioType audioType =
                ((AudioTypesSettingsAdapter)
                        getListAdapter()).getItem(position);

        AudioSelectDialog dialog = AudioSelectDialog.newInstance(audioType);
        dialog.setOnSoundChangedListener(new AudioSelectDialog.OnSoundChangedListener() {
            @Override
            public void onSoundChanged() {
                // Redraws the rows so the newly chosen sound appears in the list.
                mAdapter.notifyDataSetChanged();
            }
        });

        BusProvider.getInstance().post(new ShowDialogEvent.AudioSelect(dialog));
    }

    private void showSwitch() {
        // The switch belongs to the action bar custom view shared with the activity, not to this
        // fragment's list; the custom view must contain ab_switch.
        mSwitchSoundEnabled = (Switch) getSherlockActivity().getSupportActionBar().
                getCustomView().findViewById(R.id.ab_switch);
        // The stored value is set before the listener is attached, so showing the switch does not
        // write the setting again.
        mSwitchSoundEnabled.setChecked(mAudioPreferences.getSoundEnabled());
        mSwitchSoundEnabled.setVisibility(View.VISIBLE);
        mSwitchSoundEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved immediately. This class replaces the listener on each
                // showSwitch call but never clears it.
                mAudioPreferences.saveSoundEnabled(isChecked);
            }
        });
    }
}
