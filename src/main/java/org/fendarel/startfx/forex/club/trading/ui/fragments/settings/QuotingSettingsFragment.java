/*
 * Lets the user pick one of three quoting modes and reports the pick when the screen stops: fixed
 * quotes on request, fast execution at the actual price, or fast execution within a typed price
 * range. onActivityCreated takes the shared OptionsDL from DataContext, and initView wires the
 * views, then checks the box that matches the stored options. The three boxes behave as one radio
 * group through setSelection. The range field and its plus and minus buttons are enabled only
 * while the range box is checked. In onStop the choice is compared with the stored options, and at
 * most one ChangeQuoteTypeEvents.In.Change is posted on the bus.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeQuoteTypeEvents;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.NumberFormatTextWatcher;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class QuotingSettingsFragment extends BaseFragment implements View.OnClickListener {
    // -1 as an unsigned 16-bit value; a market range equal to it selects the "actual" fast mode
    private static final int ACTUAL_PRICE_RANGE = Short.MAX_VALUE * 2 + 1;
    /**
     * These are the three mode boxes; after initView, setSelection keeps exactly one of them
     * checked.
     */
    private CheckedTextView mFix;
    private CheckedTextView mFastActual;
    private CheckedTextView mFastRange;
    private EditText mFastRangeValue;
    /**
     * Read once in onActivityCreated; onStop only compares the user's choice against these options
     * and never writes to them.
     */
    private OptionsDL mOptionsDl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_quoting, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOptionsDl = DataContext.getInstance().getOptions();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_quoting));
    }

    @Override
    public void onStop() {
        // -1 stays the value for the fix and actual modes; only the range mode reads the typed
        // number.
        int marketRange = -1;
        if (mFastRange.isChecked())
            marketRange = StringFormatUtils.groupNumberStringToInt(mFastRangeValue.getText().toString());

        // The fix check runs first and the branches exclude each other, so at most one event goes
        // out: type 0 when the fix box is checked, 1 for either fast mode. Example: stored instant
        // execution with range 10, user checks range and types 12; isChangedOnFastRange(12) is
        // true and Change(1, 12) is posted, while leaving 10 posts nothing.
        if (isChangedOnFix())
            BusProvider.getInstance().post(new ChangeQuoteTypeEvents.In.Change(0,
                    marketRange));
        else if (isChangedOnFastActual() || isChangedOnFastRange(marketRange))
            BusProvider.getInstance().post(new ChangeQuoteTypeEvents.In.Change(1,
                    marketRange));
        super.onStop();
    }

    private boolean isChangedOnFix() {
        return mFix.isChecked() && mOptionsDl.quoteType != OptionsDL.QuoteType.QUOTE_REQUEST;
    }

    /**
     * True when the actual box is checked but the stored options are not already instant execution
     * with ACTUAL_PRICE_RANGE; a difference in either field counts as a change.
     */
    private boolean isChangedOnFastActual() {
        return mFastActual.isChecked() && (mOptionsDl.marketRange != ACTUAL_PRICE_RANGE || mOptionsDl.quoteType != OptionsDL.QuoteType.INSTANT_EXECUTION);
    }

    private boolean isChangedOnFastRange(int marketRange) {
        return mFastRange.isChecked() && (mOptionsDl.marketRange != marketRange || mOptionsDl.quoteType != OptionsDL.QuoteType.INSTANT_EXECUTION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's home button pops the back stack through the bus; every other item
            // goes to the superclass.
            case android.R.id.home:
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_quoting_fix:
                setSelection(mFix);
                break;
            case R.id.settings_quoting_fast_actual:
                setSelection(mFastActual);
                break;
            // The listener sits on the container rather than the range box, so a tap anywhere on
            // that row checks the range box.
            case R.id.settings_quoting_fast_range_container:
                setSelection(mFastRange);
                break;
            // The minus and plus buttons step the range by one, but only while they are enabled,
            // which is only while the range box is checked. The field's watcher then clamps the
            // result to the option limits.
            case R.id.settings_quoting_minus:
                changeQuotingFastRangeValue(-1);
                break;
            case R.id.settings_quoting_plus:
                changeQuotingFastRangeValue(1);
                break;
        }
    }

    private void initView() {
        TRADER_SKILL_LEVEL userSkillLevel = DataContext.getInstance().getUserInfo().skillLevel;
        // The fix row is shown only to LEVEL4 traders and is removed from the layout (GONE) for
        // every other level.
        int visibility = userSkillLevel == TRADER_SKILL_LEVEL.LEVEL4 ? View.VISIBLE : View.GONE;

        findViewById(R.id.settings_quoting_fix_container).setVisibility(visibility);

        findViewById(R.id.settings_quoting_fix).setOnClickListener(this);
        findViewById(R.id.settings_quoting_fast_actual).setOnClickListener(this);
        findViewById(R.id.settings_quoting_fast_range_container).setOnClickListener(this);
        findViewById(R.id.settings_quoting_minus).setOnClickListener(this);
        findViewById(R.id.settings_quoting_plus).setOnClickListener(this);
        mFix = (CheckedTextView) findViewById(R.id.settings_quoting_fix);
        mFastActual = (CheckedTextView) findViewById(R.id.settings_quoting_fast_actual);
        mFastRange = (CheckedTextView) findViewById(R.id.settings_quoting_fast_range);

        // initTextWatcher assigns mFastRangeValue, so it must run before updateSelection, which
        // may write the stored range into that field; swapping them would leave the field null
        // there.
        initTextWatcher();

        updateSelection();
    }

    private void updateSelection() {
        // A stored QUOTE_REQUEST checks the fix box. Otherwise a market range equal to
        // ACTUAL_PRICE_RANGE checks the actual box, and any other range checks the range box and
        // fills the field.
        if (OptionsDL.QuoteType.QUOTE_REQUEST == mOptionsDl.quoteType) {
            setSelection(mFix);
        } else {
            if (mOptionsDl.marketRange == ACTUAL_PRICE_RANGE)
                setSelection(mFastActual);
            else {
                setSelection(mFastRange);
                // Setting the text runs the attached watcher, so a stored range outside
                // minRange..maxRange is shown clamped.
                mFastRangeValue.setText(mOptionsDl.marketRange + "");
            }
        }
    }

    /**
     * Unchecks all three boxes before checking the given one, which keeps the group to a single
     * choice, then refreshes which range controls are enabled.
     */
    private void setSelection(final CheckedTextView element) {
        mFix.setChecked(false);
        mFastRange.setChecked(false);
        mFastActual.setChecked(false);

        element.setChecked(true);

        updateElementsEnabled();
    }

    private void updateElementsEnabled() {
        if (mFastRange.isChecked()) {
            findViewById(R.id.settings_quoting_minus).setEnabled(true);
            findViewById(R.id.settings_quoting_plus).setEnabled(true);
            findViewById(R.id.settings_quoting_fast_range_value).setEnabled(true);
        } else {
            findViewById(R.id.settings_quoting_minus).setEnabled(false);
            findViewById(R.id.settings_quoting_plus).setEnabled(false);
            findViewById(R.id.settings_quoting_fast_range_value).setEnabled(false);
        }
    }

    private void initTextWatcher() {
        mFastRangeValue = (EditText) findViewById(R.id.settings_quoting_fast_range_value);
        // The limits are the options' minRange and maxRange; the watcher replaces out-of-range
        // input with the nearer limit.
        mFastRangeValue.addTextChangedListener(new NumberFormatTextWatcher(mFastRangeValue, mOptionsDl.minRange, mOptionsDl.maxRange) {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
            }
        });
    }

    /**
     * Reads the shown number back through groupNumberStringToInt, adds the step and writes the sum
     * as text, e.g. 15 with plus becomes 16. The watcher then reformats and clamps it.
     */
    private void changeQuotingFastRangeValue(int value) {
        int startValue =  StringFormatUtils.groupNumberStringToInt(mFastRangeValue.getText().toString());
        mFastRangeValue.setText(startValue + value +  "");
    }
}
