/*
 * Opens a real account in two posted steps. The first step, RegisterNewClient, carries the
 * personal data, birth date and document number. When the bus returns the new client id, it is
 * stored and CreateRealAccount is posted for it. mClientId links the two steps and survives
 * recreation through the saved bundle. Once it is set, the form stays disabled, and a repeated
 * request sends only CreateRealAccount. The birth date is picked in a dialog capped at MIN_AGE
 * years before today and stored as a Date in the field's tag.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.AccountCreationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.model.Locations;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DatePickerDialog;

public class RealAccountOpeningFragment extends AccountOpeningBaseFragment {

    private static final String CLIENT_ID_KEY = "client_id_key";
    /**
     * Subtracted from today's date to give both the picker's latest allowed date and its default
     * selection.
     */
    private static final int MIN_AGE = 18;
    public static final int MIN_YEAR = 1900;
    private EditText mBirthDate;
    private EditText mTraderIdNumber;
    private EditText mPassword;
    /**
     * Client id returned by registration; null until the RegisterNewClientResult event arrives.
     */
    private String mClientId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_real_account_opening;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Bundle.getString returns null for a missing key, so mClientId stays null when no id
            // was saved.
            mClientId = savedInstanceState.getString(CLIENT_ID_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a known id is saved; otherwise the key is left out and the field restores as null.
        if (mClientId != null) {
            outState.putString(CLIENT_ID_KEY, mClientId);
        }
    }

    @Override
    protected void initFields() {
        super.initFields();
        mBirthDate = (EditText) findViewById(R.id.birth_date);
        // Both focus gain and click open the date picker, so it appears whether a tap gives the
        // field focus or the field already has it.
        mBirthDate.setOnFocusChangeListener(this);
        mBirthDate.setOnClickListener(this);
        mTraderIdNumber = (EditText) findViewById(R.id.trader_id_number);
        mPassword = (EditText) findViewById(R.id.trader_password);

        mFieldsMap.put("birthDay", mBirthDate);
        mFieldsMap.put("docNumber", mTraderIdNumber);
        mFieldsMap.put("password", mPassword);
        mFieldsMap.put("factRegionId", mRegion);

        mPassword.setOnEditorActionListener(this);
        // A client registered before recreation keeps the form locked from the start.
        if (mClientId != null) {
            setInputFieldsEnabled(false);
        }
    }

    @Override
    @Subscribe
    public void onLocationsReceived(LocationsEvent.Out.LocationsResponse response) {
        super.onLocationsReceived(response);
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.birth_date: {
                    selectBirthDate(v);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.birth_date: {
                selectBirthDate(v);
                break;
            }
        }
    }

    @Override
    protected int getInProgressButtonTextResourceId() {
        return R.string.account_opening_real_title;
    }

    @Override
    protected int getDefaultButtonTextResourceId() {
        return R.string.account_opening_real_button;
    }

    @Override
    protected void onRequestCreateAccount() {
        super.onRequestCreateAccount();
        // A null id means registration has not succeeded yet. Otherwise only the account-creation
        // step is sent again.
        if (mClientId == null) {
            final AccountOpeningContext context = AccountOpeningContext.getInstance();
            final SparseArray<String> result = context.getSearchResult();
            final Locations.Country country = mLocations.getCountryByName(result.get(AccountOpeningContext.SEARCH_TYPE_COUNTRY));
            final Locations.Region region = mLocations.getRegionByName(result.get(AccountOpeningContext.SEARCH_TYPE_REGION));
            result.put(AccountOpeningContext.SEARCH_TYPE_CITY, mCity.getText().toString());
            // The Date is read from the tag set in the picker callback. If no date was picked, the
            // current date is sent.
            Date birthDate = (Date) mBirthDate.getTag();
            if (birthDate == null) {
                birthDate = new Date();
            }

            final AccountCreationEvent.In.RegisterNewClient event = new AccountCreationEvent.In.RegisterNewClient(
                    mEmail.getText().toString(),
                    mPassword.getText().toString(),
                    mFirstName.getText().toString(),
                    mLastName.getText().toString(),
                    mPhone.getText().toString(),
                    country,
                    region != null ? region.fxBankId : 0,
                    mCity.getText().toString(),
                    birthDate,
                    mTraderIdNumber.getText().toString());
            BusProvider.getInstance().post(event);

        } else {
            // The client already exists, so only account creation is requested, keyed by the
            // stored id.
            final AccountCreationEvent.In.CreateRealAccount
                    event = new AccountCreationEvent.In.
                    CreateRealAccount(mClientId);
            BusProvider.getInstance().post(event);
        }
    }

    @Override
    protected void setInputFieldsEnabled(final boolean enabled) {
        // Disabling always applies. Enabling applies only before registration, so after mClientId
        // is set, a call with true leaves every field disabled.
        if (mClientId == null || (!enabled)) {
            super.setInputFieldsEnabled(enabled);
            mBirthDate.setEnabled(enabled);
            mTraderIdNumber.setEnabled(enabled);
            mPassword.setEnabled(enabled);
        }
    }

    @Override
    @Subscribe
    public void onError(AccountCreationEvent.Out.Error error) {
        super.onError(error);
    }

    @Subscribe
    public void onNewClientRegistered(AccountCreationEvent.Out.RegisterNewClientResult event) {
        FLog.i(TAG, "New client successfully registered. ClientID: " + event.mClientId);
        // The id is stored before CreateRealAccount is posted, so a retry or a recreated fragment
        // takes the CreateRealAccount branch.
        mClientId = event.mClientId;
        BusProvider.getInstance().post(new AccountCreationEvent.In.CreateRealAccount(event.mClientId));
    }

    @Subscribe
    public void onSuccess(final AccountCreationEvent.Out.CreateAccountResult event) {
        saveCredentialsToPreference(event.mLogin, event.mPassword);
        super.onAccountCreationComplete(RealAccountOpenedFragment.createInstance(event.mLogin,
                event.mPassword));
    }

    @Override
    protected int getTitleId() {
        return R.string.account_opening_real_title;
    }

    /**
     * maxDate is today minus MIN_AGE years. The dialog opens on the previously picked date from
     * the tag, or else on that same limit date.
     */
    private void selectBirthDate(final View view) {
        final Calendar cal = Calendar.getInstance();
        final Calendar maxDate = (Calendar) cal.clone();
        maxDate.add(Calendar.YEAR, -MIN_AGE);
        if (view.getTag() != null) {
            final Date selectedDate = (Date) view.getTag();
            cal.setTime(selectedDate);
        } else {
            cal.add(Calendar.YEAR, -MIN_AGE);
        }

        // Calendar.MONTH is zero-based. The month the dialog returns is passed straight back into
        // cal.set, so both directions use the same value.
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int month = cal.get(Calendar.MONTH);
        final int year = cal.get(Calendar.YEAR);
        final int dateViewId = view.getId();
        final DatePickerDialog dialog = DatePickerDialog.newInstance(day, month, year,
                maxDate.getTimeInMillis());
        dialog.setOnDatePickedListener(new DatePickerDialog.OnDatePickedListener() {
            @Override
            public void onDatePicked(int day, int month, int year) {
                // The captured cal is reused, so the time of day from when the dialog opened is
                // kept in the stored Date.
                cal.set(year, month, day);
                // The text uses the default locale's date format for display. The Date object
                // itself goes into the tag that onRequestCreateAccount reads.
                setTextViewText(dateViewId, DateFormat.getDateInstance().format(cal.getTime()));
                final EditText et = (EditText) view;
                // A validation error on the field is removed once a date has been picked.
                if (et.getError() != null) {
                    et.setError(null);
                }
                view.setTag(cal.getTime());
            }
        });
        dialog.show(getFragmentManager(), null);
    }
}
