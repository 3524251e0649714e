/*
 * Second wizard screen, where the user sets the deal volume (lot) for the instrument chosen in
 * step one, read from the shared deal parameters in WizardDataContext. Each resume runs
 * recalculatePresets to derive six preset lots and a maximum from current instrument data,
 * fillVolume to put the saved or default lot into the volume field, and attaches a formatting text
 * watcher bounded by that maximum. The lot is rounded on Enter, on losing focus and before Next.
 * Next moves to the profit-limit step only when the lot is a multiple of the step lot, otherwise a
 * toast names the step.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class Step2WizardFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnFocusLoseListener {
	/**
	 * Kept so the next resume can remove it before adding a new one, and so recalculatePresets can
	 * update its maximum.
	 */
	private LotFormatTextWatcher mWatcher;
	/**
	 * Maximum lot found by the last recalculatePresets; 0 until the first resume.
	 */
	private long maxValue = 0L;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_step_two, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setOnFocusLoseListener(this);

		initHeader();

		setOnClickListener(R.id.wizard_next_button);
		setOnClickListener(R.id.wizard_cancel_button);
		setOnClickListener(R.id.wizard_button_info);
		setOnClickListener(R.id.wizard_min);
		setOnClickListener(R.id.wizard_five_percent);
		setOnClickListener(R.id.wizard_ten_percent);
		setOnClickListener(R.id.wizard_thirty_percent);
		setOnClickListener(R.id.wizard_fifty_percent);
		setOnClickListener(R.id.wizard_max);
		setOnClickListener(R.id.wizard_recalculate);
	}

	@Override
	public void onResume() {
		super.onResume();

		// recalculatePresets runs first: it sets the field's enabled state that fillVolume checks
		// and the maxValue that initTextWatcher uses.
		recalculatePresets();

		fillVolume();
		initTextWatcher(maxValue);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.wizard_cancel_button:
				BusProvider.getInstance().post(new PopBackStackEvent(false));
				break;
			case R.id.wizard_next_button:

				// Rounding before the check means the step-lot test sees the value the user will
				// actually submit.
				roundLot();
				if (isLotValid()) {
					BusProvider.getInstance().post(new ChangeFragmentEvent(WizardSetLimitationFragment.newInstance(WizardSetLimitationFragment.LimitType.LIMIT_PROFIT), true));
				} else {
					showValidatorMessage();
				}
				break;
			case R.id.wizard_min:
			case R.id.wizard_five_percent:
			case R.id.wizard_ten_percent:
			case R.id.wizard_thirty_percent:
			case R.id.wizard_fifty_percent:
			case R.id.wizard_max:
				// The tag was set by initPresetView; a negative preset is shown as 0.
				long lot = (Long) v.getTag();
				if (lot < 0)
					lot = 0;
				setTextViewText(R.id.wizard_volume_of_deal, StringFormatUtils.formatGroupNumber(lot));
				break;
			case R.id.wizard_recalculate:
				recalculatePresets();
				break;
			case R.id.wizard_button_info:
				BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_lot)));
				break;

		}
		// Every click, Cancel included, writes the field's current value back as the shared lot.
		saveSelectedData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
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
	public void onClearFocus(View v) {
		// Leaving the volume field rounds the typed lot, as pressing Enter and tapping Next do.
		if (v.getId() == R.id.wizard_volume_of_deal) {
			roundLot();
		}
	}

	private void setOnClickListener(int id) {
		View button = findViewById(id);
		button.setOnClickListener(this);
	}

	private void initHeader() {
		findViewById(R.id.header_delimiter).setVisibility(View.GONE);
		setTextViewText(R.id.wizard_step_title, getString(R.string.wizard_step) + " 2 " + getString(R.string.from) + " 4" + getString(R.string.wizard_step_size));
		setTextViewText(R.id.wizard_step_hint, getString(R.string.wizard_step_two_hint));

		findViewById(R.id.wizard_button_info).setOnClickListener(this);
	}

	private void initPresetView(int id, long preset, int percentId) {
		TextView presetView = (TextView)findViewById(id);
		presetView.setOnClickListener(this);
		// This tag is what a preset click copies into the volume field, and what roundLot reads
		// from the min button.
		presetView.setTag(Long.valueOf(preset));
		presetView.setText(setPresetStyle(StringFormatUtils.formatGroupNumber(preset), getString(percentId)));
	}

	private SpannableString setPresetStyle(String number, String percent) {
		SpannableString modifiedPercent = new SpannableString(number + " " + percent);
		// For number "500" and label "Min" the text is "500 Min": the hint colour covers indices 3
		// to 7 (the space and label) and the 1.5x size covers 0 to 4 (the number and the space).
		modifiedPercent.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_hint)), number.length(), modifiedPercent.length(), 0);
		modifiedPercent.setSpan(new RelativeSizeSpan(1.5f), 0, number.length() + 1, 0);

		return modifiedPercent;
	}

	private void fillVolume() {

		DealParametersDL deal = WizardDataContext.getInstance().getSharedDealParameters();
		// A lot already saved is kept; otherwise the default lot for the instrument is used. With
		// the inputs locked by recalculatePresets (no deal possible) the volume stays 0.
		long lot = deal.lot > 0 ? deal.lot : (long) ForexAlgorithmUtils.calculateDefaultLot(deal.instrumentDL);
		if (lot < 0 || !findViewById(R.id.wizard_volume_of_deal).isEnabled())
			lot = 0;
		String lotValue = StringFormatUtils.formatGroupNumber(lot);
		setTextViewText(R.id.wizard_volume_of_deal, lotValue);
		// The currency label is the part of the alias before the slash.
		setTextViewText(R.id.wizard_currency, deal.instrumentDL.alias.split("/")[0]);
	}

	private void initTextWatcher(long maxvalue) {
		EditText editText = (EditText)findViewById(R.id.wizard_volume_of_deal);
		// The watcher of an earlier resume is replaced, so one watcher formats each edit.
		editText.removeTextChangedListener(mWatcher);
		mWatcher = new LotFormatTextWatcher(editText, 0L, maxvalue){
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);

				String lotStr = s.toString();
				long lot = StringFormatUtils.groupNumberStringToLong(lotStr);
				// Next is enabled whenever the field parses to a positive lot; the step-lot check
				// only happens when Next is tapped.
				findViewById(R.id.wizard_next_button).setEnabled(lot > 0);
			}
		};
		editText.addTextChangedListener(mWatcher);

		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						roundLot();
					}
				}
				// Returning false lets the Enter key continue to its normal handling after
				// rounding.
				return false;
			}
		});
	}

	private void saveSelectedData() {
		DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();
		// The field text is parsed back to a plain long, so the grouping added by
		// formatGroupNumber does not reach the stored lot.
		dealParametersDL.lot = StringFormatUtils.groupNumberStringToLong(getStringFromTextView(R.id.wizard_volume_of_deal));
	}

	private void recalculatePresets() {
		DataContext dataContext = DataContext.getInstance();
		DealParametersDL deal = WizardDataContext.getInstance().getSharedDealParameters();
		// The instrument is looked up by id in DataContext's current list, so presets use fresh
		// data rather than the copy held in the wizard.
		InstrumentDL foundInstrumentWithActualData = InstrumentDL.findInstrumentById(dataContext.getInstruments(), deal.instrumentDL.instrId);
		long[] presets = ForexAlgorithmUtils.calculatePresets(foundInstrumentWithActualData);

		long minValue = presets[0];
		maxValue = ForexAlgorithmUtils.calculateRoundedMaxLot(foundInstrumentWithActualData);

		// When the maximum is below the minimum preset no valid lot exists: for a minimum of 1000
		// and a maximum of 500, all six presets show 0, every control including the field and Next
		// is disabled, and the volume is 0.
		if (maxValue < minValue) {
			fillPresets(new long[6]);
			setAllElementsEnabled(false);
			setTextViewText(R.id.wizard_volume_of_deal, StringFormatUtils.formatGroupNumber(0));
		} else {
			fillPresets(presets);
			setAllElementsEnabled(true);
			// On the first resume the watcher does not exist yet; initTextWatcher then takes
			// maxValue directly.
			if (mWatcher != null) {
				mWatcher.setMaxValue(maxValue);
			}
		}
	}

	private void roundLot() {
		DataContext dataContext = DataContext.getInstance();
		DealParametersDL deal = WizardDataContext.getInstance().getSharedDealParameters();
		InstrumentDL foundInstrumentWithActualData = InstrumentDL.findInstrumentById(dataContext.getInstruments(), deal.instrumentDL.instrId);

		long currentLot = StringFormatUtils.groupNumberStringToLong(getStringFromTextView(R.id.wizard_volume_of_deal));
		long roundedLot = ForexAlgorithmUtils.calculateRoundedLot(foundInstrumentWithActualData,
				currentLot);
		// A rounded result of 0 or less falls back to the min preset's tag, which
		// recalculatePresets set; in the disabled case that tag is also 0.
		if (roundedLot <= 0L) {
			TextView min = (TextView)findViewById(R.id.wizard_min);
			roundedLot = (Long)min.getTag();
		}
		if (roundedLot < 0)
			roundedLot = 0;

		setTextViewText(R.id.wizard_volume_of_deal, StringFormatUtils.formatGroupNumber(roundedLot));
	}

	/**
	 * The array needs at least six entries, ordered min, 5%, 10%, 30%, 50%, max.
	 */
	private void fillPresets(long[] presets) {
		initPresetView(R.id.wizard_min, presets[0], R.string.min);
		initPresetView(R.id.wizard_five_percent, presets[1], R.string.five_percent);
		initPresetView(R.id.wizard_ten_percent, presets[2], R.string.ten_percent);
		initPresetView(R.id.wizard_thirty_percent, presets[3], R.string.thirty_percent);
		initPresetView(R.id.wizard_fifty_percent, presets[4], R.string.fifty_percent);
		initPresetView(R.id.wizard_max, presets[5], R.string.max);
	}

	private void setAllElementsEnabled(boolean enabled) {
		setViewEnabled(R.id.wizard_min, enabled);
		setViewEnabled(R.id.wizard_five_percent, enabled);
		setViewEnabled(R.id.wizard_ten_percent, enabled);
		setViewEnabled(R.id.wizard_thirty_percent, enabled);
		setViewEnabled(R.id.wizard_fifty_percent, enabled);
		setViewEnabled(R.id.wizard_max, enabled);
		setViewEnabled(R.id.wizard_volume_of_deal, enabled);
		setViewEnabled(R.id.wizard_next_button, enabled);
	}

	private void setViewEnabled(int viewId, boolean enable) {
		View v = findViewById(viewId);
		v.setEnabled(enable);
	}

	private boolean isLotValid() {
		DealParametersDL deal = WizardDataContext.getInstance().getSharedDealParameters();
		long currentLot = StringFormatUtils.groupNumberStringToLong(getStringFromTextView(R.id.wizard_volume_of_deal));
		// With a step lot of 1000, a lot of 2500 leaves 500 and is rejected, while 3000 passes;
		// this uses the wizard's stored instrument rather than the fresh lookup.
		return (currentLot % deal.instrumentDL.stepLot) == 0L;
	}

	private void showValidatorMessage() {
		InstrumentDL dealInstrument = WizardDataContext.getInstance().getSharedDealParameters().instrumentDL;
		// The message is the validator text followed by the step lot and the alias part before the
		// slash.
		String validatorMessage = getString(R.string.lot_validator_message) + " " + dealInstrument.stepLot + " " + dealInstrument.alias.split("/")[0];
		CustomToast.show(getActivity(), validatorMessage, Toast.LENGTH_LONG);
	}
}
