/*
 * First wizard screen, where the user picks an instrument from a spinner and a rise or fall
 * direction; both are written into the shared deal parameters of WizardDataContext. A fresh start
 * (no saved state) resets that shared object in onCreate. onActivityCreated then takes the
 * instrument from the arguments or saved state and builds the views and spinner, and onResume
 * reapplies any instrument and direction the shared parameters already hold. Clicks and spinner
 * changes end in saveSelectedData, and Next, enabled once both choices exist, posts a navigation
 * event to Step2WizardFragment.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Collections;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentsFTComparator;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL.PositionType;
import org.fendarel.startfx.forex.club.trading.ui.adapters.InstrumentsSpinnerAdapter;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;

public class Step1WizardFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * One key serves both the arguments bundle and the saved-state bundle, so onActivityCreated
	 * reads either one the same way.
	 */
	private static final String INSTRUMENT = "instrument";
	/**
	 * Null until a direction option is clicked or restored by makePresets; LONG is the rise
	 * option, SHORT the fall option.
	 */
	private PositionType mSelectedPositionType;
	/**
	 * Null when nothing was passed or when the passed instrument already has an open position.
	 */
	private InstrumentDL mSelectedInstrument;

	/**
	 * Stores the preselected instrument in the arguments; InstrumentDL has to be Serializable for
	 * putSerializable.
	 */
	public static Step1WizardFragment newInstance(InstrumentDL instrument) {
		Step1WizardFragment fragment = new Step1WizardFragment();

		Bundle args = new Bundle();
		args.putSerializable(INSTRUMENT, instrument);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a new wizard run clears the shared deal; a fragment recreated from saved state
		// keeps what earlier steps stored.
		if (savedInstanceState == null) {
			WizardDataContext.getInstance().reset();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_step_one, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation the saved bundle replaces the arguments, so the instrument saved by
		// onSaveInstanceState wins over the one given at creation.
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
		initFromArguments(args);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setActionBarTitle(getString(R.string.new_dial));

		// onActivityCreated has already run by now, so the spinner has its adapter when
		// makePresets selects an item in it.
		makePresets();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.wizard_cancel_button:
				cancelWizard();
				break;
			case R.id.wizard_next_button:
				BusProvider.getInstance().post(new ChangeFragmentEvent(new Step2WizardFragment(), true));
				break;
			case R.id.wizard_rise_in_price:
				changeSelection(R.id.wizard_rise_in_price, R.id.wizard_fall_in_price, PositionType.LONG);
				break;
			case R.id.wizard_fall_in_price:
				changeSelection(R.id.wizard_fall_in_price, R.id.wizard_rise_in_price, PositionType.SHORT);
				break;
			case R.id.wizard_button_info:
				BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_how_get_profit)));
				break;
		}
		// Runs after every click, Cancel and the info link included, so the shared parameters
		// always mirror the current choices.
		saveSelectedData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				cancelWizard();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mSelectedInstrument = (InstrumentDL)parent.getItemAtPosition(position);
		// The hint text depends on the direction, so it is only rebuilt once a direction exists.
		if (mSelectedPositionType != null) {
			initOperationHint();
		}
		setNextButtonEnabled();
		saveSelectedData();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(INSTRUMENT, mSelectedInstrument);
	}

	private void cancelWizard() {
		BusProvider.getInstance().post(new PopBackStackEvent(false));
	}

	/**
	 * Checks one option and unchecks the other, so the rise and fall options never stay checked
	 * together.
	 */
	private void changeSelection(int checkedId, int uncheckedId, PositionType positionType) {
		changeSelection(checkedId, true);
		changeSelection(uncheckedId, false);

		mSelectedPositionType = positionType;
		initOperationHint();
		setNextButtonEnabled();
	}

	private void initViews() {
		initHeader();

		TextView hint = (TextView)findViewById(R.id.wizard_selected_Options_hint);
		hint.setText("");

		findViewById(R.id.wizard_next_button).setOnClickListener(this);
		findViewById(R.id.wizard_next_button).setEnabled(false);
		findViewById(R.id.wizard_cancel_button).setOnClickListener(this);

		findViewById(R.id.wizard_fall_in_price).setOnClickListener(this);
		findViewById(R.id.wizard_rise_in_price).setOnClickListener(this);

		initSpinnerElements();
	}

	private void initHeader() {
		// The title is built from string resources around the fixed step numbers 1 and 4.
		setTextViewText(R.id.wizard_step_title, getString(R.string.wizard_step) + " 1 " + getString(R.string.from) + " 4" + getString(R.string.wizard_step_forecast));
		setTextViewText(R.id.wizard_step_hint, getString(R.string.wizard_step_one_hint));

		findViewById(R.id.wizard_button_info).setOnClickListener(this);
	}

	private void initSpinnerElements() {
		// Only instruments without an open position are offered, which matches the filter in
		// initFromArguments.
		List<InstrumentDL> instruments = DataContext.getInstance().getInstrumentsWithoutOpenPositions();
		Collections.sort(instruments, new InstrumentsFTComparator());
		Spinner spinner = (Spinner)findViewById(R.id.wizard_instruments_spinner);

		spinner.setAdapter(new InstrumentsSpinnerAdapter(getActivity(), instruments));
		spinner.setOnItemSelectedListener(this);

		// With no instrument (none passed, or it had an open position) the first spinner entry is
		// selected.
		selectSpinnerItem(mSelectedInstrument);
	}

	private void selectSpinnerItem(InstrumentDL instrument) {
		Spinner spinner = (Spinner)findViewById(R.id.wizard_instruments_spinner);
		if (instrument == null) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(((InstrumentsSpinnerAdapter)spinner.getAdapter()).getPosition(instrument));
		}
	}

	private void makePresets() {
		DealParametersDL dealParameters = WizardDataContext.getInstance().getSharedDealParameters();
		// Nothing is restored unless the shared parameters already hold an instrument, as when the
		// user comes back from a later step.
		if (dealParameters.instrumentDL != null) {
			mSelectedInstrument = dealParameters.instrumentDL;

			Spinner spinner = (Spinner)findViewById(R.id.wizard_instruments_spinner);
			spinner.setSelection(((InstrumentsSpinnerAdapter)spinner.getAdapter()).getPosition(mSelectedInstrument));

			if (dealParameters.positionType != null) {
				// LONG checks the rise option; any other stored type checks the fall option.
				if (dealParameters.positionType == PositionDL.PositionType.LONG) {
					changeSelection(R.id.wizard_rise_in_price, R.id.wizard_fall_in_price, dealParameters.positionType);
				} else {
					changeSelection(R.id.wizard_fall_in_price, R.id.wizard_rise_in_price, dealParameters.positionType);
				}
			}
		}
	}

	private void initFromArguments(Bundle args) {
		if (args != null) {
			mSelectedInstrument = (InstrumentDL)args.getSerializable(INSTRUMENT);

			// A passed instrument that already has an open position is dropped, since the spinner
			// does not list it.
			if (DataContext.getInstance().getOpenPositionForInstrument(mSelectedInstrument) != null) {
				mSelectedInstrument = null;
			}
		}
	}

	private void initOperationHint() {
		TextView operationHint = (TextView)findViewById(R.id.wizard_selected_Options_hint);
		String hint = getOperationHintMask();
		// The hint fills %1 with the full alias and %2, %3 with its two sides; for "EUR/USD" that
		// is "EUR" and "USD". An alias with no slash, or no instrument, gives an empty hint.
		String[] aliasParts = mSelectedInstrument == null ? new String[0] : mSelectedInstrument.alias.split("/");

		if (aliasParts.length < 2) {
			operationHint.setText("");
		} else {
			hint = hint.replace("%1", mSelectedInstrument.alias);
			hint = hint.replace("%2", aliasParts[0]);
			hint = hint.replace("%3", aliasParts[1]);

			operationHint.setText(hint);
		}
	}

	/**
	 * Any type other than LONG, including null, gets the fall mask; callers only use it once a
	 * direction is set.
	 */
	private String getOperationHintMask() {
		return mSelectedPositionType == PositionDL.PositionType.LONG
				? getString(R.string.wizard_selected_operation_hint_rise)
				: getString(R.string.wizard_selected_operation_hint_fall);
	}

	private void changeSelection(int id, boolean selected) {
		CheckedTextView option = (CheckedTextView)findViewById(id);
		option.setChecked(selected);
	}

	/**
	 * Only ever enables Next; nothing in this class disables it again once both choices are set.
	 */
	private void setNextButtonEnabled() {
		if (mSelectedInstrument != null && mSelectedPositionType != null) {
			findViewById(R.id.wizard_next_button).setEnabled(true);
		}
	}

	public void saveSelectedData() {
		DealParametersDL deal = WizardDataContext.getInstance().getSharedDealParameters();
		// The lot is converted from the previous instrument, still in deal.instrumentDL, to the
		// new one before that field is overwritten; a lot of 0 or less is left unchanged.
		if (deal.lot > 0) {
			deal.lot = (long) ForexAlgorithmUtils.recalculateDefaultLot(deal.instrumentDL, mSelectedInstrument, deal.lot);
		}

		deal.instrumentDL = mSelectedInstrument;
		deal.positionType = mSelectedPositionType;
	}
}
