/*
 * Builds the news filter screen: an "all" row, then one checkbox row for each instrument that is
 * in DataContext and has keywords for the current news language, each checked from the saved
 * filter. Clicking a row toggles its checkbox, instrument changes keep the "all" box in step, and
 * the action bar switch enables or disables the boxes. Nothing is saved while the screen is open.
 * onStop writes the switch state, the checked instrument names and a changed flag into
 * NewsPreferences, and the news list reads that flag and clears it.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.classes.NewsKeyWordsMaster;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentsFTComparator;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.jraf.android.backport.switchwidget.Switch;

public class NewsFilterFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private NewsPreferences mNewsPreferences;

    private ViewGroup mInstrumentsContainer;

    private CheckBox mAll;

    private List<CheckBox> mInstruments;

    /**
     * Fires on each instrument's own state change, including changes made by
     * setInstrumentsChecked, so "all" is recomputed after each single flip.
     */
    private CompoundButton.OnCheckedChangeListener mCheckboxClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeAllChecked();
        }
    };

    /**
     * Each row carries its checkbox as the tag, and a disabled box ignores clicks. The "all" box
     * has no change listener, so its effect on the instruments is applied here by hand.
     */
    private View.OnClickListener mInstrumentLineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v.getTag();
            if (checkBox.isEnabled()) {
                checkBox.setChecked(!checkBox.isChecked());
                // Example with three unchecked instruments: tapping "all" checks it. Checking the
                // first two makes changeAllChecked uncheck "all" again, and checking the third
                // sets it back, so "all" ends checked.
                if (checkBox == mAll) {
                    setInstrumentsChecked(mAll.isChecked());
                }
            }
        }
    };

    private LayoutInflater mLayoutInflater;

    private Switch mSwitchFilterEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewsPreferences = NewsPreferences.get(getActivity());
        mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        initHeader();
        // A null filter means none has been saved, so "all" and every instrument start checked.
        List<String> savedInstrumentsNames = mNewsPreferences.getFilter();
        mInstrumentsContainer = (ViewGroup) findViewById(R.id.news_filter_container);
        // The "all" row is added first so it sits at the top. It is kept out of mInstruments, so
        // formInstrumentsList never reads its tag.
        mAll = addView(getString(R.string.news_filter_all), "all");
        mAll.setChecked(savedInstrumentsNames == null);

        initInstruments(savedInstrumentsNames);
    }

    private void initHeader() {
        TextView header = (TextView) findViewById(R.id.news_filter_title)
                .findViewById(R.id.title);
        header.setText(getString(R.string.news_filter_header).toUpperCase());
    }

    private void setInstrumentsChecked(boolean checked) {
        for (CheckBox checkBox : mInstruments) {
            checkBox.setChecked(checked);
        }
    }

    private void initInstruments(List<String> savedInstrumentsNames) {
        // Sorting a copy leaves the order of the collection held by DataContext untouched.
        List<InstrumentDL> instrumentsReal = new ArrayList<>(DataContext.getInstance().getInstruments());

        Collections.sort(instrumentsReal, new InstrumentsFTComparator());

        mInstruments = new ArrayList<>();
        Collection<String> instrumentsNames = NewsKeyWordsMaster.getInstance()
                .getInstruments(mNewsPreferences.getLanguageName());

        for (InstrumentDL instrumentDL : instrumentsReal) {
            // Instruments without keywords for the current language get no row, so they can't be
            // shown or saved in the filter.
            if (instrumentsNames.contains(instrumentDL.name)) {
                CheckBox instrument = addView(instrumentDL);
                instrument.setChecked(savedInstrumentsNames == null || savedInstrumentsNames.contains(instrumentDL.name));
                // The listener is attached after the initial setChecked, so building the list
                // doesn't recompute "all" once per row. A single changeAllChecked follows the
                // loop.
                instrument.setOnCheckedChangeListener(mCheckboxClickListener);
                mInstruments.add(instrument);
            }
        }
        changeAllChecked();
    }

    private CheckBox addView(InstrumentDL instrumentDL) {
        return addView(instrumentDL.alias, instrumentDL.name);
    }

    private CheckBox addView(String checkboxTitle, String instrumentName) {
        // Inflated with attachToRoot false so the row view itself is returned, then added
        // explicitly.
        View view = mLayoutInflater.inflate(R.layout.layout_news_filter_item, mInstrumentsContainer, false);
        CheckBox instrument = (CheckBox) view.findViewById(R.id.news_filter_item);
        // The checkbox tag is the instrument name that formInstrumentsList saves. The row tag is
        // the checkbox used by the row click listener.
        instrument.setTag(instrumentName);
        TextView instrumentTitle = (TextView) view.findViewById(R.id.news_filter_item_title);
        instrumentTitle.setText(StringFormatUtils.formatAlias(checkboxTitle).toString());
        view.setTag(instrument);
        view.setOnClickListener(mInstrumentLineClickListener);
        mInstrumentsContainer.addView(view);
        return instrument;
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarTitle(getString(R.string.news_filter));
        showSwitch();
        // showSwitch's setChecked notifies only when the state actually changes, so this direct
        // call makes the boxes' enabled state match the stored switch value in every case.
        onCheckedChanged(null, mNewsPreferences.getFilterEnabled());
    }

    @Override
    public void onStop() {
        // Old values are read before each save, so the changed flag compares the previous settings
        // with the new ones.
        boolean oldEnabled = mNewsPreferences.getFilterEnabled();
        mNewsPreferences.saveFilterEnabled(mSwitchFilterEnabled.isChecked());
        List<String> oldFilter = mNewsPreferences.getFilter();
        mNewsPreferences.saveFilter(formInstrumentsList());
        mNewsPreferences.saveFilterChanged(oldEnabled != mNewsPreferences.getFilterEnabled() ||
                !mNewsPreferences.getFilter().equals(oldFilter));
        // The switch lives in the shared action bar view, so it is hidden again when this screen
        // stops.
        mSwitchFilterEnabled.setVisibility(View.GONE);
        super.onStop();
    }

    /**
     * Only checked instrument rows count, so with everything unchecked the saved filter is an
     * empty list.
     */
    private List<String> formInstrumentsList() {
        List<String> instruments = new ArrayList<>();
        for (CheckBox instrument : mInstruments) {
            if (instrument.isChecked()) {
                instruments.add((String) instrument.getTag());
            }
        }

        return instruments;
    }

    private void showSwitch() {
        mSwitchFilterEnabled = (Switch) getSherlockActivity().getSupportActionBar().getCustomView()
                .findViewById(R.id.ab_switch);
        mSwitchFilterEnabled.setVisibility(View.VISIBLE);
        mSwitchFilterEnabled.setOnCheckedChangeListener(this);
        mSwitchFilterEnabled.setChecked(mNewsPreferences.getFilterEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks "all" only when every instrument is checked, stopping at the first unchecked one.
     */
    private void changeAllChecked() {
        for (CheckBox checkBox : mInstruments) {
            if (!checkBox.isChecked()) {
                mAll.setChecked(false);
                return;
            }
        }
        mAll.setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off greys out every box, which also makes the row click listener
        // ignore them; checked states are kept.
        mAll.setEnabled(isChecked);
        for (CheckBox checkBox : mInstruments) {
            checkBox.setEnabled(isChecked);
        }
    }
}
