/*
 * Drives the top-up form through two bus round trips, each answered by a @Subscribe method.
 * onStart asks for settings while none are held. The pay button posts a payment-page request whose
 * replies count only while mWaitingForPaymentUrl is set. The filtered settings in mRestrictions
 * feed every view step: the checked radio button picks a method, getCurrencies fills the spinner,
 * and method plus currency select the restriction whose limits are shown and enforced. Because
 * fields outlive the view, onViewCreated replays both the pending-request state and the form from
 * them.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.AccountRefundingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.PaymentSettingsEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.model.PAYMENT_METHOD;
import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictionItem;
import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictions;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

/**
 * Tops up the trading account: loads the payment settings (PaymentSettingsEvent), lets the user
 * pick a method, a currency the settings list for it and an amount within its limits, then asks
 * the dealer for the payment page (AccountRefundingEvent) and opens it in the browser.
 */
public class ReplenishmentMethodSelectFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Null until settings with at least one method arrive.
     */
    private ReplenishmentRestrictions mRestrictions;
    /**
     * Set while a payment page is requested; the dealer's answers are ignored otherwise.
     */
    private boolean mWaitingForPaymentUrl;

    /**
     * Shows loading or the settings error; clickable only after an error, when a tap retries the
     * request.
     */
    private TextView mStatus;
    /**
     * Made visible, with the status hidden, by showForm.
     */
    private View mForm;
    private RadioGroup mMethods;
    private Spinner mCurrency;
    private EditText mAmount;
    private TextView mLimits;
    private Button mPayButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen has been reached, so a new MainActivity starts on its usual screen again.
        MainActivityContext.getInstance().setStartFromReplenishment(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_replenishment_method_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStatus = (TextView) findViewById(R.id.replenishment_status);
        mForm = findViewById(R.id.replenishment_form);
        mMethods = (RadioGroup) findViewById(R.id.replenishment_method);
        mCurrency = (Spinner) findViewById(R.id.replenishment_currency);
        mAmount = (EditText) findViewById(R.id.replenishment_amount);
        mLimits = (TextView) findViewById(R.id.replenishment_limits);
        mPayButton = (Button) findViewById(R.id.replenishment_pay_button);

        mStatus.setOnClickListener(this);
        mPayButton.setOnClickListener(this);
        mMethods.setOnCheckedChangeListener(this);
        mCurrency.setOnItemSelectedListener(this);
        // Re-applied because the fields survive a new view while the views do not; a request still
        // pending keeps the new buttons disabled.
        setRequestInProgress(mWaitingForPaymentUrl);
        // Settings already held are shown at once instead of being requested again.
        if (mRestrictions != null) {
            showForm();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Settings are fetched once per fragment instance; later starts reuse them.
        if (mRestrictions == null) {
            requestSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.account_bill_up));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replenishment_status:
                // The status is tappable only after a failed load, so this retries it; once
                // settings exist the tap does nothing.
                if (mRestrictions == null) {
                    requestSettings();
                }
                break;
            case R.id.replenishment_pay_button:
                requestPaymentUrl();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fires for user taps and also for the check that showForm makes.
        updateCurrencies();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateLimits();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no currency selected, updateLimits finds no restriction and blanks the limits text.
        updateLimits();
    }

    @Subscribe
    public void onSettingsReceived(PaymentSettingsEvent.Out.SettingsResponse response) {
        final ReplenishmentRestrictions restrictions = response.Content;
        final List<ReplenishmentRestrictionItem> usable = new ArrayList<ReplenishmentRestrictionItem>();
        if (restrictions != null && restrictions.mRestrictions != null) {
            // Items of an unknown method or with no currency are dropped; findRestriction would
            // fail on the latter.
            for (ReplenishmentRestrictionItem item : restrictions.mRestrictions) {
                if (item != null && item.paymentMethod != null && item.currency != null) {
                    usable.add(item);
                }
            }
        }
        // Also reached when the response has no content; an earlier mRestrictions, if any, is left
        // as it was, and the status becomes a retry button.
        if (usable.isEmpty()) {
            mStatus.setText(R.string.replenishment_settings_error);
            mStatus.setClickable(true);
            return;
        }
        // The filtered array replaces the received one so getCurrencies can read every item
        // without null checks.
        restrictions.mRestrictions = usable.toArray(new ReplenishmentRestrictionItem[usable.size()]);
        mRestrictions = restrictions;
        showForm();
    }

    @Subscribe
    public void onPaymentUrl(AccountRefundingEvent.Out.PaymentUrl event) {
        // Replies that arrive when no request is pending, such as a payment URL after a timeout
        // was already shown, are ignored.
        if (mWaitingForPaymentUrl) {
            setRequestInProgress(false);
            BusProvider.getInstance().post(new OpenLinkEvent(event.PaymentUrl));
        }
    }

    @Subscribe
    public void onReject(AccountRefundingEvent.Out.Reject event) {
        if (mWaitingForPaymentUrl) {
            setRequestInProgress(false);
            // The localized text is preferred over the raw message; the code line is the
            // error_message_code string, a colon and the dealer's code.
            showError(event.localizedMessage != null ? event.localizedMessage : event.errorMessage,
                    getString(R.string.error_message_code) + ": " + event.errorCode);
        }
    }

    @Subscribe
    public void onTimeout(AccountRefundingEvent.Out.Timeout event) {
        if (mWaitingForPaymentUrl) {
            setRequestInProgress(false);
            // No code line for a timeout; showError skips it when errorCode is null.
            showError(getString(R.string.authorization_timeout), null);
        }
    }

    private void requestSettings() {
        mStatus.setText(R.string.replenishment_settings_loading);
        // Not clickable while loading, so a second tap cannot post a duplicate request.
        mStatus.setClickable(false);
        BusProvider.getInstance().post(new PaymentSettingsEvent.In.RequestSettings());
    }

    /**
     * Enables the methods the settings list and checks the first of them unless one is checked.
     */
    private void showForm() {
        mStatus.setVisibility(View.GONE);
        mForm.setVisibility(View.VISIBLE);
        final PAYMENT_METHOD checked = getSelectedMethod();
        // A checked method is kept only if it still has currencies; otherwise the first method in
        // enum order that has any is checked.
        if (checked == null || getCurrencies(checked).isEmpty()) {
            int firstAvailable = View.NO_ID;
            for (PAYMENT_METHOD method : PAYMENT_METHOD.values()) {
                if (firstAvailable == View.NO_ID && !getCurrencies(method).isEmpty()) {
                    firstAvailable = getButtonId(method);
                }
            }
            // If no method has a currency, View.NO_ID clears the group's check.
            mMethods.check(firstAvailable);
        }
        updateCurrencies();
        // Re-run so the radio buttons' enabled state reflects which methods now have currencies.
        setRequestInProgress(mWaitingForPaymentUrl);
    }

    private void updateCurrencies() {
        if (mRestrictions == null) {
            return;
        }
        // Read before the adapter is replaced, since a new adapter resets the spinner's selection.
        final Object selected = mCurrency.getSelectedItem();
        final List<String> currencies = getCurrencies(getSelectedMethod());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, currencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrency.setAdapter(adapter);
        // The previous currency stays selected when the new method lists it too, e.g. switching
        // card to QIWI keeps USD when both offer it; otherwise the spinner starts at the first
        // entry.
        if (selected != null && currencies.contains(selected)) {
            mCurrency.setSelection(currencies.indexOf(selected));
        }
        updateLimits();
    }

    private void updateLimits() {
        final ReplenishmentRestrictionItem restriction = getSelectedRestriction();
        // Missing bounds print as a dash through toText.
        mLimits.setText(restriction == null ? "" : getString(R.string.replenishment_limits,
                toText(restriction.minAmount), toText(restriction.maxAmount), restriction.currency));
    }

    private void requestPaymentUrl() {
        final ReplenishmentRestrictionItem restriction = getSelectedRestriction();
        // No method checked, no currency selected, or no restriction for that pair.
        if (restriction == null) {
            Toast.makeText(getActivity(), R.string.replenishment_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        final BigDecimal amount;
        try {
            // A comma is accepted as the decimal separator, so " 1,50 " becomes 1.50; empty text
            // or letters throw NumberFormatException and mark the field.
            amount = new BigDecimal(mAmount.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            mAmount.setError(getString(R.string.replenishment_amount_invalid));
            return;
        }
        // Both bounds are inclusive and a null bound is not checked; zero and negative amounts are
        // refused even without a minimum. With min 10 and max 1000, both 10 and 1000 pass but 9.99
        // does not.
        if ((restriction.minAmount != null && amount.compareTo(restriction.minAmount) < 0)
                || (restriction.maxAmount != null && amount.compareTo(restriction.maxAmount) > 0)
                || amount.signum() <= 0) {
            mAmount.setError(getString(R.string.replenishment_amount_out_of_limits,
                    toText(restriction.minAmount), toText(restriction.maxAmount)));
            return;
        }
        // Clears an earlier error once the amount passes.
        mAmount.setError(null);
        clearFocus();
        // Set before posting so that any reply, even one delivered during the post call, is
        // accepted by the handlers above.
        setRequestInProgress(true);
        final UserInfoDL userInfo = DataContext.getInstance().getUserInfo();
        BusProvider.getInstance().post(new AccountRefundingEvent.In.RequestPaymentUrl(restriction.paymentMethod,
                amount, restriction.currency, userInfo != null ? userInfo.login : null));
    }

    private void setRequestInProgress(boolean inProgress) {
        mWaitingForPaymentUrl = inProgress;
        mPayButton.setEnabled(!inProgress);
        mPayButton.setText(inProgress ? R.string.replenishment_in_progress : R.string.replenishment_pay_button);
        mAmount.setEnabled(!inProgress);
        mCurrency.setEnabled(!inProgress);
        for (PAYMENT_METHOD method : PAYMENT_METHOD.values()) {
            // Before settings arrive every method is enabled while idle; afterwards a method with
            // no currency stays disabled even when idle.
            findViewById(getButtonId(method)).setEnabled(!inProgress
                    && (mRestrictions == null || !getCurrencies(method).isEmpty()));
        }
    }

    private void showError(String message, String errorCode) {
        // A reply arriving while the fragment is not resumed shows no dialog; that error is
        // dropped.
        if (!isResumed()) {
            return;
        }
        final AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity())
                .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View button, BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
        if (errorCode != null) {
            builder.setErrorCodeMessage(errorCode);
        }
        builder.build().show(getFragmentManager(), "Alert");
    }

    private ReplenishmentRestrictionItem getSelectedRestriction() {
        final PAYMENT_METHOD method = getSelectedMethod();
        final Object currency = mCurrency.getSelectedItem();
        // Null while settings are missing, no radio button is checked or the spinner is empty.
        if (mRestrictions == null || method == null || currency == null) {
            return null;
        }
        return mRestrictions.findRestriction(method, (String) currency);
    }

    private PAYMENT_METHOD getSelectedMethod() {
        // Any other id, including -1 for no checked button, gives null.
        switch (mMethods.getCheckedRadioButtonId()) {
            case R.id.replenishment_method_card:
                return PAYMENT_METHOD.BANK_CARD;
            case R.id.replenishment_method_qiwi:
                return PAYMENT_METHOD.QIWI;
            default:
                return null;
        }
    }

    private static int getButtonId(PAYMENT_METHOD method) {
        // Every method other than QIWI maps to the card button.
        return method == PAYMENT_METHOD.QIWI ? R.id.replenishment_method_qiwi : R.id.replenishment_method_card;
    }

    /**
     * The currencies listed for the method, in the settings' order, each once.
     */
    private List<String> getCurrencies(PAYMENT_METHOD method) {
        final List<String> currencies = new ArrayList<String>();
        if (mRestrictions != null && method != null) {
            for (ReplenishmentRestrictionItem item : mRestrictions.mRestrictions) {
                // Enum constants compare by identity; contains keeps the first occurrence, so
                // items USD, EUR, USD give USD, EUR.
                if (item.paymentMethod == method && !currencies.contains(item.currency)) {
                    currencies.add(item.currency);
                }
            }
        }
        return currencies;
    }

    private static String toText(BigDecimal value) {
        // A missing bound becomes an em dash; others drop trailing zeros and print without
        // exponent, e.g. 100.50 gives "100.5" and 1E+3 gives "1000".
        return value == null ? "\u2014" : value.stripTrailingZeros().toPlainString();
    }
}
