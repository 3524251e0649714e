/*
 * Collects the details for a demo account and posts a demo-account creation request on the event
 * bus. It adds an age bracket, chosen with three buttons, to the form fields that the base class
 * handles. The chosen bracket is held in mCurrentAgeSpan and kept across recreation through the
 * saved state bundle. setAgeSpan turns it into the label in mAgeSpan and the button styling.
 * Country and region are looked up in mLocations by the names held in the shared
 * AccountOpeningContext search results. A CreateAccountResult event stores the credentials and
 * hands over to the demo "account opened" screen.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.AccountCreationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.model.Locations;

public class DemoAccountOpeningFragment extends AccountOpeningBaseFragment {

    private static final String AGE_SPAN_KEY = "age_span_key";
    /**
     * Bracket codes stored in mCurrentAgeSpan and in the saved state. Unspecified (0) is also the
     * int field's default, so a fragment created without saved state starts with no bracket
     * selected.
     */
    private static final int Unspecified = 0;
    private static final int Under25 = 1;
    private static final int Between25and50 = 2;
    private static final int Above50 = 3;

    private Button less25;
    private Button between25_50;
    private Button above50;
    /**
     * Label sent with the creation request. It stays empty until a bracket button is picked, and
     * setAgeSpan keeps it in step with mCurrentAgeSpan.
     */
    private String mAgeSpan = "";
    private int mCurrentAgeSpan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the bracket chosen before recreation; if nothing was saved, mCurrentAgeSpan
        // stays Unspecified.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(AGE_SPAN_KEY)) {
                mCurrentAgeSpan = savedInstanceState.getInt(AGE_SPAN_KEY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(AGE_SPAN_KEY, mCurrentAgeSpan);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_demo_account_opening;
    }

    @Override
    protected int getTitleId() {
        return R.string.account_opening_demo_title;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // Adds the location views to the base class's field map under these keys.
        mFieldsMap.put("regionid", mRegion);
        mFieldsMap.put("city", mCity);
        mFieldsMap.put("countryiso3", mCountry);
        less25 = (Button) findViewById(R.id.age_under_25);
        between25_50 = (Button) findViewById(R.id.age_between_25_50);
        above50 = (Button) findViewById(R.id.age_above_50);
        // The phone field gets the Done keyboard action, and this fragment becomes its
        // editor-action listener.
        mPhone.setImeOptions(EditorInfo.IME_ACTION_DONE);
        bindButtons();
        // Reapplies mCurrentAgeSpan, which may have been restored in onCreate, so the button
        // styles and mAgeSpan match it again.
        setAgeSpan(mCurrentAgeSpan);
        mPhone.setOnEditorActionListener(this);
    }

    @Override
    protected void onRequestCreateAccount() {
        super.onRequestCreateAccount();
        final AccountOpeningContext context = AccountOpeningContext.getInstance();
        final SparseArray<String> result = context.getSearchResult();
        // Country and region are resolved from the names stored in the shared search results. If
        // no region is found, 0 is sent as its id.
        final Locations.Country country = mLocations.getCountryByName(result.get(AccountOpeningContext.SEARCH_TYPE_COUNTRY));
        final Locations.Region region = mLocations.getRegionByName(result.get(AccountOpeningContext.SEARCH_TYPE_REGION));
        // Writes the typed city into the same shared search results that hold country and region.
        result.put(AccountOpeningContext.SEARCH_TYPE_CITY, mCity.getText().toString());
        final AccountCreationEvent.In.CreateDemoAccount
                event = new AccountCreationEvent.In.
                CreateDemoAccount(mEmail.getText().toString(),
                        mFirstName.getText().toString(),
                        mLastName.getText().toString(),
                        mPhone.getText().toString(),
                        country,
                        region != null ? region.fxBankId : 0,
                        mCity.getText().toString(),
                        mAgeSpan);
        // Only posts the request; the answer comes back through onSuccess or onError.
        BusProvider.getInstance().post(event);
    }

    @Override
    @Subscribe
    public void onError(AccountCreationEvent.Out.Error error) {
        super.onError(error);
    }

    @Override
    protected int getInProgressButtonTextResourceId() {
        // The in-progress button text reuses the title string.
        return R.string.account_opening_demo_title;
    }

    @Override
    protected int getDefaultButtonTextResourceId() {
        return R.string.account_opening_demo_button;
    }

    /**
     * Saves the returned login and password, then passes a demo "account opened" fragment built
     * from them to the base completion step.
     */
    @Subscribe
    public void onSuccess(final AccountCreationEvent.Out.CreateAccountResult event) {
        saveCredentialsToPreference(event.mLogin, event.mPassword);
        super.onAccountCreationComplete(DemoAccountOpenedFragment.createInstance(event.mLogin,
                event.mPassword));
    }

    @Override
    @Subscribe
    public void onLocationsReceived(LocationsEvent.Out.LocationsResponse response) {
        super.onLocationsReceived(response);
    }

    @Override
    protected void setInputFieldsEnabled(boolean enabled) {
        // The three age buttons follow the same enabled state as the base class's input fields.
        super.setInputFieldsEnabled(enabled);
        less25.setEnabled(enabled);
        between25_50.setEnabled(enabled);
        above50.setEnabled(enabled);
    }

    private void bindButtons() {
        less25.setOnClickListener(this);
        between25_50.setOnClickListener(this);
        above50.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Base click handling runs first, then focus is dropped from whatever view holds it.
        // Clicks on views other than the three age buttons match no case and change nothing here.
        super.onClick(v);
        localClearFocus();
        switch (v.getId()) {
            case R.id.age_under_25: {
                setAgeSpan(Under25);
                break;
            }
            case R.id.age_between_25_50: {
                setAgeSpan(Between25and50);
                break;
            }
            case R.id.age_above_50: {
                setAgeSpan(Above50);
                break;
            }
        }
    }

    private void localClearFocus() {
        // getCurrentFocus returns null when no view has focus, hence the check.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    /**
     * Example: setAgeSpan(Between25and50) sets mAgeSpan to "25-50", bolds the middle button and
     * resets the other two. A value outside 0–3 still updates mCurrentAgeSpan but leaves the label
     * and styles as they were.
     */
    private void setAgeSpan(int ageSpan) {
        mCurrentAgeSpan = ageSpan;
        switch (ageSpan) {
            case Unspecified: {
                mAgeSpan = "";
                unselectedAgeButton(R.id.age_above_50);
                unselectedAgeButton(R.id.age_under_25);
                unselectedAgeButton(R.id.age_between_25_50);
                break;
            }
            case Under25: {
                mAgeSpan = "0-25";
                selectAgeButton(R.id.age_under_25);
                unselectedAgeButton(R.id.age_above_50);
                unselectedAgeButton(R.id.age_between_25_50);
                break;
            }
            case Between25and50: {
                mAgeSpan = "25-50";
                selectAgeButton(R.id.age_between_25_50);
                unselectedAgeButton(R.id.age_above_50);
                unselectedAgeButton(R.id.age_under_25);
                break;
            }
            case Above50: {
                mAgeSpan = "> 50";
                selectAgeButton(R.id.age_above_50);
                unselectedAgeButton(R.id.age_under_25);
                unselectedAgeButton(R.id.age_between_25_50);
                break;
            }
        }
    }

    private void selectAgeButton(int id) {
        final Button button = (Button) findViewById(id);
        // Keeps the button's current typeface family and adds bold to it.
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setTextColor(getResources().getColor(R.color.black));
    }

    private void unselectedAgeButton(int id) {
        final Button button = (Button) findViewById(id);
        // A null typeface with NORMAL resets the button to the default typeface.
        button.setTypeface(null, Typeface.NORMAL);
        button.setTextColor(getResources().getColor(R.color.dark_blue_text_color));
    }
}
