package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.AccountCreationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.model.ErrorItem;
import org.fendarel.startfx.forex.club.trading.model.Locations;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

/**
 * The account-opening form shared by the demo and real forms: e-mail, names, phone, and the
 * country and region picked on a LocationSearchFragment, plus the city. It asks for the locations
 * when it starts; the create button checks the required fields, disables the form and calls
 * onRequestCreateAccount. Server errors are shown on the fields mFieldsMap names.
 * <p>
 * Otto sees only the subscribers of the registered class, so subclasses re-declare onError and
 * onLocationsReceived with @Subscribe.
 */
public abstract class AccountOpeningBaseFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Server field name to the view that shows its error.
     */
    protected final Map<String, TextView> mFieldsMap = new HashMap<String, TextView>();

    protected EditText mEmail;
    protected EditText mFirstName;
    protected EditText mLastName;
    protected EditText mPhone;
    protected EditText mCountry;
    protected EditText mRegion;
    protected EditText mCity;
    /**
     * Null until the first LocationsResponse.
     */
    protected Locations mLocations;

    private Button mCreateButton;

    protected abstract int getLayoutId();

    protected abstract int getTitleId();

    protected abstract int getInProgressButtonTextResourceId();

    protected abstract int getDefaultButtonTextResourceId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map still holds the views of a destroyed view. initFields and the subclasses fill it
        // again for the new view.
        mFieldsMap.clear();
        initFields();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locations live in a field that outlasts the view, so they are requested only until the
        // first response arrives.
        if (mLocations == null) {
            BusProvider.getInstance().post(new LocationsEvent.In.LocationsRequest());
        }
    }

    /**
     * Shows the picks of the search screens (key 0 the country, 1 the region); the typed city
     * keeps its own view state.
     */
    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(getTitleId()));
        final SparseArray<String> result = AccountOpeningContext.getInstance().getSearchResult();
        // This must run before the fields are filled, or a region picked under an earlier country
        // would still be shown.
        forgetRegionOfOtherCountry(result);
        // A key that has not been picked yet shows an empty field.
        mCountry.setText(result.get(AccountOpeningContext.SEARCH_TYPE_COUNTRY, ""));
        mRegion.setText(result.get(AccountOpeningContext.SEARCH_TYPE_REGION, ""));
        // Once a value has been picked, its error is cleared.
        if (mCountry.getText().length() > 0) {
            mCountry.setError(null);
        }
        if (mRegion.getText().length() > 0) {
            mRegion.setError(null);
        }
    }

    /**
     * Finds the common views and puts the e-mail, names and phone into mFieldsMap; subclasses add
     * their own fields after calling it.
     */
    protected void initFields() {
        mEmail = (EditText) findViewById(R.id.account_opening_email);
        mFirstName = (EditText) findViewById(R.id.account_opening_first_name);
        mLastName = (EditText) findViewById(R.id.account_opening_last_name);
        mPhone = (EditText) findViewById(R.id.account_opening_phone);
        mCountry = (EditText) findViewById(R.id.account_opening_country);
        mRegion = (EditText) findViewById(R.id.account_opening_region);
        mCity = (EditText) findViewById(R.id.account_opening_city);
        mCreateButton = (Button) findViewById(R.id.account_opening_create_button);

        // The keys are the field names the server uses in its error items.
        mFieldsMap.put("email", mEmail);
        mFieldsMap.put("firstName", mFirstName);
        mFieldsMap.put("lastName", mLastName);
        mFieldsMap.put("phone", mPhone);

        mCountry.setOnClickListener(this);
        mCountry.setOnFocusChangeListener(this);
        mRegion.setOnClickListener(this);
        mRegion.setOnFocusChangeListener(this);
        mCreateButton.setOnClickListener(this);
        // The text is reset for each new view, because the view may have been destroyed while the
        // progress text was shown.
        mCreateButton.setText(getDefaultButtonTextResourceId());
    }

    /**
     * Called once the form is checked and disabled; subclasses post their request after calling
     * it. It clears the errors shown.
     */
    protected void onRequestCreateAccount() {
        // Only fields that are in mFieldsMap are cleared.
        for (TextView field : mFieldsMap.values()) {
            field.setError(null);
        }
    }

    /**
     * The create button is not included. Callers enable and disable it separately.
     */
    protected void setInputFieldsEnabled(boolean enabled) {
        mEmail.setEnabled(enabled);
        mFirstName.setEnabled(enabled);
        mLastName.setEnabled(enabled);
        mPhone.setEnabled(enabled);
        mCountry.setEnabled(enabled);
        mRegion.setEnabled(enabled);
        mCity.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_opening_country:
            case R.id.account_opening_region:
                openLocationSearch(v.getId());
                break;
            case R.id.account_opening_create_button:
                requestCreateAccount();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reaching a location field by focus, not only by a click, also opens the search, so it
        // cannot be typed into directly.
        if (hasFocus && (v.getId() == R.id.account_opening_country || v.getId() == R.id.account_opening_region)) {
            openLocationSearch(v.getId());
        }
    }

    /**
     * Done on the last field hides the keyboard.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Shows each error on its field; errors of fields the form does not have, or with no field,
     * are shown in a dialog. The form is enabled again.
     */
    public void onError(AccountCreationEvent.Out.Error error) {
        final StringBuilder otherErrors = new StringBuilder();
        // Null Errors means there are no field errors. The form is still enabled again.
        if (error.Errors != null) {
            for (ErrorItem item : error.Errors) {
                final TextView field = mFieldsMap.get(item.mName);
                // An item with a null message on a known field clears that field's error.
                if (field != null) {
                    field.setError(item.mErrorMsg);
                } else if (item.mErrorMsg != null) {
                    // Messages are joined by newlines, so "A" and then "B" become "A\nB".
                    otherErrors.append(otherErrors.length() > 0 ? "\n" : "").append(item.mErrorMsg);
                }
            }
        }
        setInputFieldsEnabled(true);
        mCreateButton.setEnabled(true);
        mCreateButton.setText(getDefaultButtonTextResourceId());
        // Showing a dialog after the state has been saved would fail, so while not resumed the
        // other messages are not shown.
        if (otherErrors.length() > 0 && isResumed()) {
            new AlertDialog.AlertDialogBuilder(getActivity())
                    .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                    .setTitle(R.string.error)
                    .setMessage(otherErrors.toString())
                    .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {
                        @Override
                        public void onClick(View button, BaseDialogFragment dialog) {
                            dialog.dismiss();
                        }
                    }).build().show(getFragmentManager(), "Alert");
        }
    }

    public void onLocationsReceived(LocationsEvent.Out.LocationsResponse response) {
        mLocations = response.Locations;
    }

    /**
     * Keeps the new account's credentials for the login screen.
     */
    protected void saveCredentialsToPreference(String login, String password) {
        final DealingLoginPreferences preferences = DealingLoginPreferences.get(getActivity());
        preferences.login = login;
        preferences.password = password;
        // The password is kept so that the login screen can log in with it.
        preferences.savePassword = true;
        preferences.save();
    }

    /**
     * Replaces the form with the account-opened screen. A form on the back stack is popped first,
     * so back from the new screen returns to what was before the form.
     */
    protected void onAccountCreationComplete(Fragment accountOpenedFragment) {
        final boolean formOnBackStack = getFragmentManager().getBackStackEntryCount() > 0;
        // The pop is posted before the change so that the form is gone first.
        if (formOnBackStack) {
            BusProvider.getInstance().post(new PopBackStackEvent(false));
        }
        BusProvider.getInstance().post(new ChangeFragmentEvent(accountOpenedFragment, formOnBackStack));
    }

    private void requestCreateAccount() {
        // Without locations the form is not checked. The locations are asked for again and the
        // user is told to wait.
        if (mLocations == null) {
            BusProvider.getInstance().post(new LocationsEvent.In.LocationsRequest());
            Toast.makeText(getActivity(), R.string.account_opening_locations_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean filled = true;
        // Every empty field gets marked at once rather than stopping at the first one. Spaces
        // alone count as empty.
        for (EditText field : new EditText[]{mPhone, mLastName, mFirstName, mEmail}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.account_opening_field_required));
                filled = false;
            }
        }
        if (!filled) {
            return;
        }
        // Focus is cleared before disabling the fields, so the keyboard does not stay on a
        // disabled field.
        clearFocus();
        setInputFieldsEnabled(false);
        mCreateButton.setEnabled(false);
        mCreateButton.setText(getInProgressButtonTextResourceId());
        // The subclass posts the request from here.
        onRequestCreateAccount();
    }

    private void openLocationSearch(int fieldId) {
        if (mLocations == null) {
            BusProvider.getInstance().post(new LocationsEvent.In.LocationsRequest());
            Toast.makeText(getActivity(), R.string.account_opening_locations_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        final Fragment search;
        if (fieldId == R.id.account_opening_country) {
            search = LocationSearchFragment.getInstance(AccountOpeningContext.SEARCH_TYPE_COUNTRY,
                    getNames(mLocations.Countries), R.string.account_opening_search_country_hint,
                    R.string.hint_country);
        } else {
            final Locations.Country country = getSelectedCountry();
            // Regions come from the picked country, so a country must be picked first.
            if (country == null) {
                Toast.makeText(getActivity(), R.string.account_opening_choose_country_first, Toast.LENGTH_SHORT).show();
                return;
            }
            search = LocationSearchFragment.getInstance(AccountOpeningContext.SEARCH_TYPE_REGION,
                    getNames(country.getRegions().toArray()), R.string.account_opening_search_region_hint,
                    R.string.hint_region);
        }
        BusProvider.getInstance().post(new ChangeFragmentEvent(search, true));
    }

    private Locations.Country getSelectedCountry() {
        final String name = AccountOpeningContext.getInstance().getSearchResult()
                .get(AccountOpeningContext.SEARCH_TYPE_COUNTRY);
        // A name that no longer matches a country gives null, the same as nothing picked.
        return name == null || mLocations == null ? null : mLocations.getCountryByName(name);
    }

    /**
     * A picked region that is not in the picked country is forgotten.
     */
    private void forgetRegionOfOtherCountry(SparseArray<String> result) {
        final String regionName = result.get(AccountOpeningContext.SEARCH_TYPE_REGION);
        final Locations.Country country = getSelectedCountry();
        // Without a picked region or a known country nothing is removed, so a region may stay
        // while no country is picked.
        if (regionName != null && country != null) {
            for (Locations.Region region : country.getRegions()) {
                if (regionName.equals(region.toString())) {
                    return;
                }
            }
            // This is reached only when no region of the country has the picked name.
            result.remove(AccountOpeningContext.SEARCH_TYPE_REGION);
        }
    }

    /**
     * The display names in the current language; entries with no name in it are left out.
     */
    private static String[] getNames(Object[] locations) {
        final List<String> names = new ArrayList<String>();
        for (Object location : locations) {
            final String name = location.toString();
            // Names are missing in the current language for some entries. For example, three
            // countries with one unnamed give an array of two.
            if (name != null) {
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
