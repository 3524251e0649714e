/*
 * Runs wizard steps 3 and 4 of 4 with one class: LimitType picks whether the user sets a take
 * profit (step 3) or a stop loss (step 4). The user either chooses no limit or enters an amount.
 * Every click, text edit and focus loss writes the choice into the shared DealParametersDL in
 * WizardDataContext, which is also the source of the presets shown on entry. Next from the profit
 * step pushes a new instance for the loss step, and Next from the loss step pushes
 * WizardFinalStepFragment. The Next button is enabled only while isLimitValid holds, that is,
 * while no limit is chosen or the amount reaches the instrument's minimum.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.LocaleFormatUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class WizardSetLimitationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key used both for the creation arguments and for the saved instance state, so one
     * lookup serves both.
     */
    public static final String LIMIT_TYPE = "LIMIT_TYPE";

    /**
     * Any value other than LIMIT_PROFIT, null included, drives the stop-loss branch everywhere in
     * this class.
     */
    private LimitType mCurrentLimitType;
    /**
     * Must be assigned before anything calls saveSelectedData, which enables or disables it.
     */
    private TextView mNextButton;

    public static WizardSetLimitationFragment newInstance(LimitType limitType) {
        WizardSetLimitationFragment limitationFragment = new WizardSetLimitationFragment();
        Bundle args = new Bundle();
        args.putSerializable(LIMIT_TYPE, limitType);
        limitationFragment.setArguments(args);
        return limitationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_step_set_limitation, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved state takes the place of the arguments. The limit type has to be
        // read before initView, because the titles and presets branch on it.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LIMIT_TYPE, mCurrentLimitType);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wizard_cancel_button:
                // Clearing focus first fires the focus listener, which replaces an amount below
                // the minimum with the minimum and pads it, so the value saved next is the
                // corrected one.
                findViewById(R.id.wizard_volume_of_limit).clearFocus();
                saveSelectedData();
                // Cancel still saves, so going back keeps what the user entered for this step.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                break;

            case R.id.wizard_next_button:
                findViewById(R.id.wizard_volume_of_limit).clearFocus();
                saveSelectedData();

                if (mCurrentLimitType == LimitType.LIMIT_PROFIT) {
                    // The profit step is followed by a fresh instance of this class for the stop
                    // loss, not by the final step.
                    BusProvider.getInstance().post(new ChangeFragmentEvent(WizardSetLimitationFragment.newInstance(LimitType.LIMIT_LOSE), true));
                } else {
                    BusProvider.getInstance().post(new ChangeFragmentEvent(new WizardFinalStepFragment(), true));
                }
                break;

            case R.id.wizard_no_limit:
                selectLimitField(R.id.wizard_no_limit, R.id.wizard_set_limit);
                // Choosing no limit disables the amount field and saves hasTakeProfit or
                // hasStopLoss as false with a volume of -1.
                setLimitFieldEnabled(false);
                saveSelectedData();
                break;

            case R.id.wizard_set_limit:
                selectLimitField(R.id.wizard_set_limit, R.id.wizard_no_limit);
                setLimitFieldEnabled(true);
                saveSelectedData();
                break;

            case R.id.wizard_button_info:
                if (mCurrentLimitType == LimitType.LIMIT_PROFIT) {
                    BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_take_profit)));
                } else {
                    BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_stop_loss)));
                }
                break;

            default:
                break;
        }

        // Runs after every click, including ids not handled above, so the shared parameters and
        // the Next state are always refreshed.
        saveSelectedData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void initView() {
        mNextButton = (TextView) findViewById(R.id.wizard_next_button);
        mNextButton.setOnClickListener(this);
        // Evaluated against the layout's initial text; later setText calls re-run it through the
        // text watcher.
        mNextButton.setEnabled(isLimitValid());

        findViewById(R.id.wizard_button_info).setOnClickListener(this);
        findViewById(R.id.wizard_no_limit).setOnClickListener(this);
        findViewById(R.id.wizard_set_limit).setOnClickListener(this);
        findViewById(R.id.wizard_cancel_button).setOnClickListener(this);

        initTextViewFocusListener();

        // Starts disabled; makePresets, called from signLayoutFields, re-enables the field when a
        // limit was already stored.
        setLimitFieldEnabled(false);

        signLayoutFields();

        // The watcher is attached after the presets are written, so those writes are not saved
        // through it; the padding done by addTrailingZero below does pass through it.
        initTextWatcher();

        addTrailingZero((EditText) findViewById(R.id.wizard_volume_of_limit));
    }

    private void signLayoutFields() {
        // "?" is a slot for the step number, e.g. it becomes "3" on the profit step, giving the
        // step word, 3, the "from" word and 4.
        String title = getString(R.string.wizard_step) + " ? " + getString(R.string.from) + " 4";

        if (mCurrentLimitType == LimitType.LIMIT_PROFIT) {
            signLayoutFields(title.replace("?", "3") + getString(R.string.wizard_step_three_title), R.string.wizard_step_three_hint, R.string.limit_profit_desc, R.string.limit_min_value, R.string.tp_no_limit);
        } else {
            signLayoutFields(title.replace("?", "4") + getString(R.string.wizard_step_four_title), R.string.wizard_step_four_hint, R.string.limit_lose_desc, R.string.limit_min_value, R.string.sl_not_set);
        }
    }

    private void signLayoutFields(String title, int hintId, int limitDescId, int limitMinValId, int noLimitMessageId) {
        setTextViewText(R.id.wizard_step_title, title);
        setTextViewText(R.id.wizard_step_hint, getString(hintId));
        setTextViewText(R.id.wizard_no_limit, getString(noLimitMessageId));
        setTextViewText(R.id.wizard_set_limit, getString(limitDescId));
        // This temporary text is overwritten by makePresets with the USD label and the computed
        // minimum.
        setTextViewText(R.id.wizard_currency, getString(limitMinValId));
        makePresets();
    }

    private void initFromArguments(Bundle args) {
        if (args != null) {
            mCurrentLimitType = (LimitType) args.getSerializable(LIMIT_TYPE);
        }
    }

    private void setLimitFieldEnabled(boolean enabled) {
        EditText textLimit = (EditText) findViewById(R.id.wizard_volume_of_limit);
        textLimit.setEnabled(enabled);
        // setFocusable(false) also clears focusable-in-touch-mode, which is why enabling has to
        // restore it explicitly below.
        textLimit.setFocusable(enabled);

        findViewById(R.id.wizard_currency).setEnabled(enabled);

        if (enabled) {
            textLimit.setFocusableInTouchMode(enabled);
        }
    }

    private void selectLimitField(int selectedFieldId, int unselectedFieldId) {
        changeFieldSelection(selectedFieldId, true);
        changeFieldSelection(unselectedFieldId, false);
    }

    private void changeFieldSelection(int viewId, boolean selected) {
        CheckedTextView view = (CheckedTextView) findViewById(viewId);
        view.setChecked(selected);

        // Dropping focus when no limit is chosen triggers the focus listener, which corrects and
        // pads the amount.
        if (viewId == R.id.wizard_no_limit && selected) {
            findViewById(R.id.wizard_volume_of_limit).clearFocus();
        }
    }

    private void makePresets() {
        DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();

        if (mCurrentLimitType == LimitType.LIMIT_PROFIT) {
            setCheckboxPresets(dealParametersDL.hasTakeProfit);
            // A stored volume of -1, which is what saveTPInfo writes for "no limit", is not shown;
            // setLimit falls back to the default limit instead.
            setLimit(dealParametersDL.takeProfitVolume.doubleValue());
        } else {
            setCheckboxPresets(dealParametersDL.hasStopLoss);
            setLimit(dealParametersDL.stopLossVolume.doubleValue());
        }

        // The "?" in the limit_min_value string is replaced by the grouped minimum computed from
        // the instrument and lot.
        String minLimit = getString(R.string.limit_min_value).replace("?", StringFormatUtils.formatGroupNumber(
                ForexAlgorithmUtils.calculateMinLimitValue(dealParametersDL.instrumentDL, dealParametersDL.lot)));
        setTextViewText(R.id.wizard_currency, getString(R.string.usd) + " " + minLimit);
    }

    private void setLimit(double limit) {
        // Any volume of zero or below counts as unset, e.g. -1 shows calculateDefaultLimit()
        // instead.
        if (limit > 0) {
            setTextViewText(R.id.wizard_volume_of_limit, StringFormatUtils.formatGroupNumber(limit));
        } else {
            setTextViewText(R.id.wizard_volume_of_limit, StringFormatUtils.formatGroupNumber(
                    ForexAlgorithmUtils.calculateDefaultLimit()));
        }
    }

    private void setCheckboxPresets(boolean isSet) {
        if (isSet) {
            selectLimitField(R.id.wizard_set_limit, R.id.wizard_no_limit);
            setLimitFieldEnabled(true);
        } else {
            selectLimitField(R.id.wizard_no_limit, R.id.wizard_set_limit);
            setLimitFieldEnabled(false);
        }
    }

    private void initTextWatcher() {
        EditText editText = (EditText) findViewById(R.id.wizard_volume_of_limit);
        // Each edit is saved immediately, so the shared parameters follow the typed text even
        // without pressing Next.
        editText.addTextChangedListener(new NumberFormatTextWatcher(editText, 0.0, 100000000) {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                saveSelectedData();
            }
        });
    }

    private void initTextViewFocusListener() {
        final EditText editText = (EditText)findViewById(R.id.wizard_volume_of_limit);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // On losing focus, an amount below the minimum is replaced by the minimum
                    // itself; that setText also passes through the watcher and saves.
                    if (!isLimitValid()) {
                        DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();
                        double minLimit = ForexAlgorithmUtils.calculateMinLimitValue(dealParametersDL.instrumentDL, dealParametersDL.lot);
                        ((EditText) view).setText(StringFormatUtils.formatGroupNumber(minLimit));
                    }
                    addTrailingZero(editText);
                    // The value is now valid, either because no limit is chosen or because it was
                    // just raised to at least the minimum, so Next can be enabled without
                    // re-checking.
                    mNextButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Pads the text to two decimals: "5" becomes "5.00", "5.5" becomes "5.50", empty becomes
     * "0.00", using the locale separator, which is also the one the text is split on.
     */
    private void addTrailingZero(EditText editText) {
        String[] limit = editText.getText().toString().split(
                Pattern.quote(String.valueOf(LocaleFormatUtils.getNumberDecimalPartSeparator())));

        char decimalPartSeparator = LocaleFormatUtils.getNumberDecimalPartSeparator();
        if (limit.length > 1) {
            String decimalPart = limit[limit.length - 1];
            // A decimal part of two or more digits is left unchanged, e.g. "5.50" or "5.555".
            if (decimalPart.length() < 2) {
                // Only limit[0] and limit[1] are rebuilt, so any further separated parts are
                // dropped.
                editText.setText(limit[0] + decimalPartSeparator + limit[1] + '0');
            }
        } else {
            // A trailing separator is dropped by split, so "5." gives ["5"] and becomes "5.00".
            if (limit.length == 1) {
                editText.setText(limit[0] + decimalPartSeparator + "00");
            } else {
                // Reached when the text is made only of separators, e.g. "." splits into an empty
                // array because trailing empty strings are discarded.
                editText.setText("0" + decimalPartSeparator + "00");
            }
        }
        // setText moves the caret to the start, so it is put back at the end of the text.
        editText.setSelection(editText.getText().length());
    }

    private void saveSelectedData() {
        mNextButton.setEnabled(isLimitValid());
        CheckedTextView checkedTextView = (CheckedTextView) findViewById(R.id.wizard_set_limit);
        // The amount is parsed from its grouped display form even when no limit is chosen; the
        // save methods then replace it with -1.
        double limit = StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.wizard_volume_of_limit));

        if (mCurrentLimitType == LimitType.LIMIT_PROFIT) {
            saveTPInfo(checkedTextView.isChecked(), limit);
        } else {
            saveSLInfo(checkedTextView.isChecked(), limit);
        }
    }

    private void saveTPInfo(boolean isSetTp, double tpVolume) {
        // -1 marks "no take profit"; makePresets treats any non-positive stored volume as unset.
        double volumeValue = !isSetTp ? -1 : tpVolume;
        DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();
        dealParametersDL.hasTakeProfit = isSetTp;
        // BigDecimal.valueOf keeps the decimal the double prints as, e.g. 10.1 and not its binary
        // value.
        dealParametersDL.takeProfitVolume = BigDecimal.valueOf(volumeValue);
    }

    private void saveSLInfo(boolean isSetSl, double slVolume) {
        // -1 marks "no stop loss", mirroring saveTPInfo.
        double volumeValue = !isSetSl ? -1 : slVolume;
        DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();
        dealParametersDL.hasStopLoss = isSetSl;
        dealParametersDL.stopLossVolume = BigDecimal.valueOf(volumeValue);
    }

    private boolean isLimitValid() {
        CheckedTextView noLimitView = (CheckedTextView) findViewById(R.id.wizard_no_limit);
        DealParametersDL dealParametersDL =
                WizardDataContext.getInstance().getSharedDealParameters();
        double limit = StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.wizard_volume_of_limit));
        double minAvailableLimit = ForexAlgorithmUtils.calculateMinLimitValue(dealParametersDL.instrumentDL, dealParametersDL.lot);

        // Choosing no limit is always valid; otherwise the amount must be at least the minimum,
        // e.g. with a minimum of 10, both 10 and 12.5 pass but 9.99 fails.
        return noLimitView.isChecked() || limit >= minAvailableLimit;
    }

    /**
     * LIMIT_PROFIT drives step 3 and the take-profit fields; LIMIT_LOSE drives step 4 and the
     * stop-loss fields.
     */
    public enum LimitType {
        LIMIT_PROFIT,
        LIMIT_LOSE
    }

}
