/*
 * Lets the user change the take-profit and stop-loss limits of one open position, and shows the
 * position's current result. The position comes in as a Serializable argument, or from the saved
 * state after recreation; initView then fills the header, the checkboxes and the limit fields from
 * it. Tapping the change button posts a change request on the Otto bus. The answer arrives at the
 * @Subscribe handlers as a success, reject or connection event. Two CardLayouts hold the request
 * state, and the negative card's selection is the only in-progress flag. onViewCreated must bind
 * the cards before onActivityCreated runs initView, because later steps use them.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeLimitationEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.LimitParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ConnectionLostDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.NumberFormatTextWatcher;
import org.fendarel.startfx.forex.club.trading.ui.views.CardLayout;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.ColorUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.LocaleFormatUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class ChangeLimitationFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Key for the position, used both in the arguments written by newInstance and in the
	 * saved-state bundle.
	 */
	public static final String POSITION = "position";

	/**
	 * Read in initFromArguments. Almost every later method reads it directly, so it must be set
	 * before initView runs.
	 */
	private PositionDL mSelectedPosition;
	/**
	 * Shows either the change button or the progress view, chosen by setInProgress.
	 */
	private CardLayout mCardPositive;
	/**
	 * Shows either the exit button or the cancel button. Selecting the cancel button marks a
	 * request as pending (see isInProgress).
	 */
	private CardLayout mCardNegative;

	/**
	 * Stores the position under POSITION. The fragment reads it back in onActivityCreated, not in
	 * the constructor.
	 */
	public static ChangeLimitationFragment newInstance(PositionDL selectedPosition) {
		ChangeLimitationFragment fragment = new ChangeLimitationFragment();
		Bundle args = new Bundle();
		args.putSerializable(POSITION, selectedPosition);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Android recreates fragments through a public no-argument constructor, so state must travel
	 * in the arguments bundle, not in constructor parameters.
	 */
	public ChangeLimitationFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarTitle(getString(R.string.change_limitation_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_limitation_change, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both cards restore their selection from the saved state, so a pending request still
		// shows the progress/cancel state after recreation. They are written back in
		// onSaveInstanceState.
		mCardPositive = (CardLayout) view.findViewById(R.id.limitation_positive);
		mCardPositive.restoreFromBundle(savedInstanceState);
		mCardNegative = (CardLayout) view.findViewById(R.id.limitation_negative);
		mCardNegative.restoreFromBundle(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first creation the position comes from the newInstance arguments. After recreation it
		// comes from the bundle filled by onSaveInstanceState. initView must come second, because
		// it reads mSelectedPosition.
		initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
		initView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(POSITION, mSelectedPosition);
		mCardPositive.saveToBundle(outState);
		mCardNegative.saveToBundle(outState);
	}

	@Override
	public void onClick(View v) {
		// Each no-limit/set-limit pair acts as a radio pair: the tapped item is checked, its
		// partner is unchecked, and the matching amount field is enabled only for "set limit".
		switch (v.getId()) {
			case R.id.profit_no_limit:
				selectLimitField(R.id.profit_no_limit, R.id.profit_set_limit);
				setLimitFieldEnabled(LimitType.LIMIT_PROFIT, false);
				break;

			case R.id.profit_set_limit:
				selectLimitField(R.id.profit_set_limit, R.id.profit_no_limit);
				setLimitFieldEnabled(LimitType.LIMIT_PROFIT, true);
				break;

			case R.id.lose_no_limit:
				selectLimitField(R.id.lose_no_limit, R.id.lose_set_limit);
				setLimitFieldEnabled(LimitType.LIMIT_LOSE, false);
				break;

			case R.id.lose_set_limit:
				selectLimitField(R.id.lose_set_limit, R.id.lose_no_limit);
				setLimitFieldEnabled(LimitType.LIMIT_LOSE, true);
				break;

			case R.id.limitation_exit_button:
				// Exit leaves the screen by posting a back-stack event on the bus; nothing is sent
				// to the server.
				BusProvider.getInstance().post(new PopBackStackEvent(false));
				break;

			case R.id.limitation_cancel_button:
				cancel();
				break;

			case R.id.limitation_change_button:
				// A field that still has focus is checked and padded by its focus-loss listener
				// first, as a tap on the button does not take the focus from it.
				getView().clearFocus();
				sendRequest();
				break;

			default:
				break;
		}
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

	@Subscribe
	public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
		// Only ticks for this position's instrument trigger a refresh of the shown result and the
		// minimum-limit labels. Ticks for other instruments are ignored.
		if (event.hasTickForInstrument(mSelectedPosition.instrumentDL.name)) {
			calculatePositionResult();
			updateLimits();
		}
	}

	@Subscribe
	public void onChangeLimitationReject(ChangeLimitationEvents.Out.Reject event){
		// Puts both cards back to the idle state, the same state setInProgress(false) selects, so
		// the user can edit and retry.
		mCardPositive.select(R.id.limitation_change_button);
		mCardNegative.select(R.id.limitation_exit_button);

		AlertDialog alertDialog = new AlertDialog.AlertDialogBuilder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.message)
				.setErrorCodeMessage(getResources().getString(R.string.error_message_code) + ": " + event.errorCode)
				.setMessage(event.errorMessage)
				.setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
					@Override
					public void onClick(View view, BaseDialogFragment dialog) {
						dialog.dismiss();
					}
				}).build();
		alertDialog.show(getActivity().getSupportFragmentManager(), "reject_message");

		AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
	}

	@Subscribe
	public void onChangeLimitationSuccessful(ChangeLimitationEvents.Out.Successful event){
		// Success events for other positions are ignored. The match uses PositionDL.equals against
		// the stored position.
		if (event.position.equals(mSelectedPosition)) {
			showSuccessfulMessage(event.takeProfit, event.stopLoss);
			BusProvider.getInstance().post(new PopBackStackEvent(true));
			AudioService.play(getActivity(), AudioPreferences.AudioType.CONFIRM_OPERATION);
		}
	}

	@Subscribe
	public void onConnectionWithDealingLose(NotConnectedToDealingEvent event) {
		// Returns the UI to idle without a dialog, whether or not a request was pending.
		setInProgress(false);
	}

	@Subscribe
	public void onConnectionLost(ConnectionLostEvent connectionLostEvent) {
		// The dialog appears only while a request is pending. Closing it pops the back stack, so
		// the user leaves this screen.
		if (isInProgress()) {
			setInProgress(false);

			ConnectionLostDialog cld = ConnectionLostDialog.getInstance(true);
			cld.setOnCloseListener(new ConnectionLostDialog.OnCloseListener() {
				@Override
				public void onClose() {
					BusProvider.getInstance().post(new PopBackStackEvent(true));
				}

			});
			BusProvider.getInstance().post(new ShowDialogEvent.ConnectionLost(cld));
		}
	}

	private boolean isInProgress() {
		// True only while setInProgress(true) has selected the cancel button. setInProgress(false)
		// and the reject handler clear it.
		return mCardNegative.getSelectedId() == R.id.limitation_cancel_button;
	}

	private void initFromArguments(Bundle args) {
		if (args != null) {
			mSelectedPosition = (PositionDL) args.getSerializable(POSITION);
		}
	}

	/**
	 * Both fields start disabled, and makePresets (via signLayoutFields) then enables them from
	 * the position's flags. The text watchers are attached only after the preset text is written,
	 * so the preset values do not pass through them.
	 */
	private void initView() {

		findViewById(R.id.limitation_change_button).setOnClickListener(this);
		findViewById(R.id.limitation_cancel_button).setOnClickListener(this);
		findViewById(R.id.limitation_exit_button).setOnClickListener(this);
		findViewById(R.id.profit_no_limit).setOnClickListener(this);
		findViewById(R.id.profit_set_limit).setOnClickListener(this);
		findViewById(R.id.lose_no_limit).setOnClickListener(this);
		findViewById(R.id.lose_set_limit).setOnClickListener(this);

		setLimitFieldEnabled(LimitType.LIMIT_PROFIT, false);
		setLimitFieldEnabled(LimitType.LIMIT_LOSE, false);

		initHeader();

		signLayoutFields();

		initTextViewFocusListener((EditText) findViewById(R.id.profit_volume_of_limit));
		initTextViewFocusListener((EditText) findViewById(R.id.lose_volume_of_limit));
		initTextWatcher((EditText) findViewById(R.id.profit_volume_of_limit));
		initTextWatcher((EditText) findViewById(R.id.lose_volume_of_limit));
	}

	private void initHeader() {
		long lot = mSelectedPosition.lot;

		((TextView) findViewById(R.id.limitation_instrument_name)).setText(StringFormatUtils.formatAlias(mSelectedPosition.instrumentDL.alias));
		setTextViewText(R.id.limitation_instrument_size, StringFormatUtils.formatGroupNumber(lot));

		calculatePositionResult();

		String title;
		// The subtitle reads long or short position, then the "by price" label, then the open
		// price as BigDecimal.toString gives it.
		if (mSelectedPosition.type == PositionDL.PositionType.LONG) {
			title = getString(R.string.long_position) + " " +
					getString(R.string.by_price) + " " + mSelectedPosition.price.toString();
		} else {
			title = getString(R.string.short_position) + " " +
					getString(R.string.by_price) + " " + mSelectedPosition.price.toString();
		}

		setTextViewText(R.id.limitation_subtitle, title);
	}

	private void calculatePositionResult() {
		// The result comes from ForexAlgorithmUtils for the whole position. ColorUtils picks the
		// text colour from that value, and each matching quote tick recomputes it.
		double result = ForexAlgorithmUtils.calculatePositionResult(mSelectedPosition).doubleValue();

		TextView tvResult = ((TextView) findViewById(R.id.limitation_profit));
		tvResult.setText(StringFormatUtils.formatMoneyValue(result));
		tvResult.setTextColor(ColorUtils.initColor(getActivity(), result));
	}

	private void signLayoutFields() {

		setTextViewText(R.id.profit_limitation_title, getString(R.string.limit_profit));
		setTextViewText(R.id.profit_no_limit, getString(R.string.tp_no_limit));
		setTextViewText(R.id.profit_set_limit, getString(R.string.limit_profit_desc));
		// Provisional text only. updateLimits, reached through makePresets, overwrites both
		// currency labels with the computed minimum.
		setTextViewText(R.id.profit_currency, getString(R.string.limit_min_value));

		setTextViewText(R.id.lose_limitation_title, getString(R.string.limit_lose));
		setTextViewText(R.id.lose_no_limit, getString(R.string.sl_not_set));
		setTextViewText(R.id.lose_set_limit, getString(R.string.limit_lose_desc));
		setTextViewText(R.id.lose_currency, getString(R.string.limit_min_value));

		makePresets();
	}

	private void makePresets() {
		// Each checkbox pair follows the position's hasTakeProfit/hasStopLoss flag. Each field
		// shows the stored volume, or a default when the volume is not positive.
		setCheckboxPresets(LimitType.LIMIT_PROFIT, mSelectedPosition.hasTakeProfit);
		setLimit(LimitType.LIMIT_PROFIT, mSelectedPosition.takeProfitVolume.doubleValue());

		setCheckboxPresets(LimitType.LIMIT_LOSE, mSelectedPosition.hasStopLoss);
		setLimit(LimitType.LIMIT_LOSE, mSelectedPosition.stopLossVolume.doubleValue());

		updateLimits();
	}

	private void updateLimits() {
		String minLimitForProfit = getString(R.string.limit_min_value);
		// String.replace swaps every "?" in the template for the formatted minimum. The label then
		// becomes the USD string plus that text. The minimum depends on the instrument and lot, so
		// it is recomputed on each tick.
		minLimitForProfit = minLimitForProfit.replace("?",
				StringFormatUtils.formatGroupNumber(ForexAlgorithmUtils.calculateMinLimitValueForProfit(mSelectedPosition.instrumentDL, mSelectedPosition.lot)));
		setTextViewText(R.id.profit_currency, getString(R.string.usd) + " " + minLimitForProfit);

		String minLimitForLoss = getString(R.string.limit_min_value);
		minLimitForLoss = minLimitForLoss.replace("?",
				StringFormatUtils.formatGroupNumber(ForexAlgorithmUtils.calculateMinLimitValueForLoss(mSelectedPosition.instrumentDL, mSelectedPosition.lot)));
		setTextViewText(R.id.lose_currency, getString(R.string.usd) + " " + minLimitForLoss);
	}

	private void setLimit(LimitType type, double limit) {
		int id;
		if (type == LimitType.LIMIT_PROFIT) {
			id = R.id.profit_volume_of_limit;
		} else {
			id = R.id.lose_volume_of_limit;
		}
		// Zero or negative volumes, such as the -1 that sendRequest uses for "no limit", are not
		// shown. The field gets calculateDefaultLimit() instead; for example, a stopLossVolume of
		// 0 displays the default.
		if (limit > 0) {
			setTextViewText(id, StringFormatUtils.formatGroupNumber(limit));
		} else {
			setTextViewText(id, StringFormatUtils.formatGroupNumber(ForexAlgorithmUtils.calculateDefaultLimit()));
		}
	}

	/**
	 * Checks one item of the pair and enables or disables the amount field to match, as a tap in
	 * onClick would.
	 */
	private void setCheckboxPresets(LimitType type, boolean isSet) {
		if (isSet) {
			if (type == LimitType.LIMIT_PROFIT) {
				selectLimitField(R.id.profit_set_limit, R.id.profit_no_limit);
			} else {
				selectLimitField(R.id.lose_set_limit, R.id.lose_no_limit);
			}
			setLimitFieldEnabled(type, true);
		} else {
			if (type == LimitType.LIMIT_PROFIT) {
				selectLimitField(R.id.profit_no_limit, R.id.profit_set_limit);
			} else {
				selectLimitField(R.id.lose_no_limit, R.id.lose_set_limit);
			}
			setLimitFieldEnabled(type, false);
		}
	}

	private void setLimitFieldEnabled(LimitType type, boolean enabled) {
		if (type == LimitType.LIMIT_PROFIT) {
			setViewEnabled(R.id.profit_volume_of_limit, R.id.profit_currency, enabled);
		} else {
			setViewEnabled(R.id.lose_volume_of_limit, R.id.lose_currency, enabled);
		}
	}

	/**
	 * Enables or disables the amount field and its minimum-value label together.
	 */
	private void setViewEnabled(int fieldId, int currencyId, boolean enabled) {
		EditText textLimit = (EditText)findViewById(fieldId);
		textLimit.setEnabled(enabled);
		textLimit.setFocusable(enabled);
		findViewById(currencyId).setEnabled(enabled);
		// On Android, setFocusable(false) also clears focusable-in-touch-mode, so it has to be
		// restored on enable. Otherwise the field could not take focus from a touch.
		if(enabled) {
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
	}

	private boolean isLimitValid(){
		return (isLimitProfitValid() && isLimitLossValid());
	}

	/**
	 * A disabled field counts as exactly the minimum, so "no limit" always passes. An enabled
	 * field is parsed from its grouped text and must be at least the minimum; with a minimum of
	 * 50, a typed 40 fails and 50 passes.
	 */
	private boolean isLimitProfitValid(){
		double minAvailableLimit = ForexAlgorithmUtils.calculateMinLimitValueForProfit(mSelectedPosition.instrumentDL, mSelectedPosition.lot);
		double limitProfit;
		if(findViewById(R.id.profit_volume_of_limit).isEnabled()){
			limitProfit = StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.profit_volume_of_limit));
		}else{
			limitProfit = minAvailableLimit;
		}
		return (limitProfit >= minAvailableLimit);
	}

	private boolean isLimitLossValid(){
		// Same rule as isLimitProfitValid, but with the stop-loss minimum and the lose field.
		double minAvailableLimit = ForexAlgorithmUtils.calculateMinLimitValueForLoss(mSelectedPosition.instrumentDL, mSelectedPosition.lot);
		double limitLose;
		if(findViewById(R.id.lose_volume_of_limit).isEnabled()){
			limitLose = StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.lose_volume_of_limit));
		}else{
			limitLose = minAvailableLimit;
		}
		return (limitLose >= minAvailableLimit);
	}

	private void initTextWatcher(final EditText editText){
		// The watcher gets the field and the bounds 0.0 and 1E08. The override only calls super,
		// so all formatting and bounds handling stay in NumberFormatTextWatcher.
		NumberFormatTextWatcher textWatcher = new NumberFormatTextWatcher(editText, 0.0, 1E08) {
			@Override
			public synchronized void afterTextChanged(Editable editable) {
				super.afterTextChanged(editable);
			}
		};

		editText.addTextChangedListener(textWatcher);
	}

	private void initTextViewFocusListener(final EditText editText){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Runs only on focus loss. If this field's limit is below its minimum, it is reset
				// to that minimum; the other field is left as it is.
				if(!hasFocus) {
					// The field's view id decides whether the loss rule or the profit rule
					// applies. Every other field is treated as the profit field.
					if (!(editText.getId() == R.id.lose_volume_of_limit ? isLimitLossValid() : isLimitProfitValid())) {
						double minAvailableLimit;
						if (editText.getId() == R.id.lose_volume_of_limit) {
							minAvailableLimit =
									ForexAlgorithmUtils.calculateMinLimitValueForLoss(mSelectedPosition.instrumentDL,
											mSelectedPosition.lot);
						} else {
							minAvailableLimit =
									ForexAlgorithmUtils.calculateMinLimitValueForProfit(mSelectedPosition.instrumentDL,
											mSelectedPosition.lot);
						}
						// The minimum is written in grouped format. addTrailingZero then pads it
						// like any typed value.
						editText.setText(StringFormatUtils.formatGroupNumber(minAvailableLimit));
					}
					addTrailingZero(editText);
				}
			}
		});
	}

	/**
	 * Pads the field so the value shows two decimals. The text is split on the locale decimal
	 * separator, the one the padding uses; a value without it takes the single-part branch, which
	 * appends the separator and "00".
	 */
	private void addTrailingZero(EditText editText){
		// The same separator is used for splitting and for joining, so the padded text keeps the
		// locale's format.
		char decimalPartSeparator = LocaleFormatUtils.getNumberDecimalPartSeparator();

		String[] limit = editText.getText().toString().split(Pattern.quote(String.valueOf(decimalPartSeparator)));

		//length=2 - has one separator => insertion of zero needed
		if(limit.length > 1) {
			String decimalPart = limit[limit.length - 1];
			if (decimalPart.length() < 2) {
				// With one decimal digit, e.g. "12.5", this gives "12.50". Only limit[0] and
				// limit[1] are joined, so further parts are dropped.
				editText.setText(limit[0] + decimalPartSeparator + limit[1] + "0");
			}
		}else if(limit.length == 1){
			// No separator: "12" becomes "12" plus the separator and "00". An empty field also
			// lands here, because splitting "" yields one empty part, so it becomes the separator
			// plus "00".
			editText.setText(limit[0] + decimalPartSeparator + "00");
		}else{
			// Reached when the text is only separators, for example ".", because split drops
			// trailing empty parts and returns an empty array. The field then becomes "0" plus the
			// separator plus "00".
			editText.setText("0" + decimalPartSeparator + "00");
		}

		// setText moves the cursor to the start, so it is placed back at the end of the text.
		editText.setSelection(editText.getText().length());
	}

	private void sendRequest() {
		// The progress and cancel views are shown before posting, so isInProgress reports true
		// until a result, a cancel or a connection event resets it.
		setInProgress(true);

		LimitParametersDL limitParametersDL = new LimitParametersDL();
		limitParametersDL.instrumentDL = mSelectedPosition.instrumentDL;
		limitParametersDL.lot = mSelectedPosition.lot;
		// Instrument, lot and price are copied from the stored position, and the limit values are
		// added below.
		limitParametersDL.price = mSelectedPosition.price;

		limitParametersDL.hasTakeProfit = !((CheckedTextView) findViewById(R.id.profit_no_limit)).isChecked();
		// A checked "no limit" box sends -1 as the volume. formLineLimit reads -1 back as "not
		// set".
		limitParametersDL.takeProfitVolume = BigDecimal.valueOf(limitParametersDL.hasTakeProfit ? StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.profit_volume_of_limit)) : -1);

		limitParametersDL.hasStopLoss = !((CheckedTextView) findViewById(R.id.lose_no_limit)).isChecked();
		// Same rule as for take-profit: the lose field text is parsed only when "no limit" is
		// unchecked; otherwise -1 is sent.
		limitParametersDL.stopLossVolume = BigDecimal.valueOf(limitParametersDL.hasStopLoss ? StringFormatUtils.groupNumberStringToDouble(getStringFromTextView(R.id.lose_volume_of_limit)) : -1);

		// The reply comes back as a ChangeLimitationEvents.Out.Successful or .Reject event,
		// handled by the @Subscribe methods above.
		BusProvider.getInstance().post(new ChangeLimitationEvents.In.Change(limitParametersDL));
	}

	private void showSuccessfulMessage(BigDecimal takeProfit, BigDecimal stopLoss){
		// The toast has a title and three lines: the position summary, then the take-profit and
		// stop-loss values from the success event, not the values typed here.
		String titleMessage = getString(R.string.change_limitation_finish);
		String mainMessage = formMainMessage();
		String lineProfit = formLineLimit(takeProfit, R.string.take_profit, R.string.tp_no_limit);
		String lineLoss = formLineLimit(stopLoss, R.string.stop_lose, R.string.sl_not_setted);

		Toast message = new CustomToast.Builder(getActivity())
				.setTitle(titleMessage)
				.addNextInfoLine(mainMessage)
				.addNextInfoLine(lineProfit)
				.addNextInfoLine(lineLoss)
				.build();
		message.setDuration(Toast.LENGTH_LONG);
		message.show();
	}

	private String formMainMessage(){
		String positionType = StringFormatUtils.positionTypeToString(getActivity(), mSelectedPosition.type);
		String lot = StringFormatUtils.formatGroupNumber(mSelectedPosition.lot);
		String alias = StringFormatUtils.formatAlias(mSelectedPosition.instrumentDL.alias).toString();
		String byPrice = getString(R.string.by_price);
		String price = mSelectedPosition.price.toString();

		// Yields "<type> <lot> <alias> <by price> <price>" separated by single spaces, the same
		// order as the screen header.
		return String.format("%s %s %s %s %s", positionType, lot, alias, byPrice, price);
	}

	private String formLineLimit(BigDecimal value, int limitMessageId, int notSettedLimitMessageId){
		// Both 0 and -1 count as "no limit". sendRequest uses -1 when "no limit" is checked, and a 0
		// from the server reads the same way. BigDecimal.equals compares scale, so 0.00 is not
		// equal to new BigDecimal(0) and would count as a set limit.
		boolean hasLimit = !(value.equals(new BigDecimal(0)) || value.equals(new BigDecimal(-1)));

		String limitStr;
		if(hasLimit){
			// A set limit shows as its grouped amount followed by the USD string. An unset one
			// shows the "not set" string passed in.
			limitStr = StringFormatUtils.formatGroupNumber(value.doubleValue()) + " " + getString(R.string.usd);
		}else{
			limitStr = getString(notSettedLimitMessageId);
		}

		return getString(limitMessageId) + " " + limitStr;
	}

	private void cancel() {
		// The UI returns to idle at once, before the Cancel event is handled, without waiting for
		// any confirmation.
		setInProgress(false);

		BusProvider.getInstance().post(new ChangeLimitationEvents.In.Cancel());
	}

	private void setInProgress(boolean inProgress) {
		// The two states always change together: change button with exit, or progress view with
		// cancel. isInProgress depends on this pairing.
		if (inProgress) {
			mCardPositive.select(R.id.limitation_change_progress);
			mCardNegative.select(R.id.limitation_cancel_button);
		} else {
			mCardPositive.select(R.id.limitation_change_button);
			mCardNegative.select(R.id.limitation_exit_button);
		}
	}

	/**
	 * Chooses which of the two field groups a helper acts on: the profit fields or the loss
	 * fields.
	 */
	public enum LimitType {LIMIT_PROFIT, LIMIT_LOSE}
}
