/*
 * Drives the account opening screen through Robolectric against two local test servers: one for
 * account opening and payment settings, and one for dealing logins. It checks both successful
 * openings and the field errors the forms show. setUp starts both servers, points the session and
 * the transport preferences at them, and registers a recorder for location answers. Each test
 * launches activities through launch(), which records their controllers so tearDown can pause,
 * stop and destroy them. Helpers fill the form, pick locations through the search fragment and a
 * date through its dialog, and waitFor polls a condition while running the main looper. The two
 * success tests end by handing the result back to a stopped login screen, as the system does.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.stubs.FxBankServer;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DatePickerDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.DemoAccountOpenedFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.LocationSearchFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.RealAccountOpenedFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment.ReplenishmentMethodSelectFragment;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opening demo and real accounts from the login screen against the FX bank stand-in, and the
 * error paths the forms rest on.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class AccountOpeningActivityTest {

    private FxBankServer mServer;
    private DealingServer mDealing;
    /**
     * Every activity launched, so tearDown can take each one down; a controller that a test takes
     * down itself is removed from the list first.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
    /**
     * Holds the "login:password" pairs the server reports when it creates an account; a
     * synchronized list, so it can be filled on a thread other than the one that checks it.
     */
    private final List<String> mReported = Collections.synchronizedList(new ArrayList<String>());
    private final LocationsRecorder mLocations = new LocationsRecorder();
    /** The login screen that opened the account screen, stopped behind it, and what it started. */
    private ActivityController<LoginActivity> mLogin;
    /**
     * The intent the login screen started; it is needed again to deliver the account screen's
     * result back to the login screen.
     */
    private Intent mOpening;

    /** The locations answers the forms get. */
    public static class LocationsRecorder {
        /**
         * Read by waitForLocations, which checks only the first answer; a test clears it before
         * relaunching so the next answer lands at index 0.
         */
        final List<LocationsEvent.Out.LocationsResponse> responses = new ArrayList<LocationsEvent.Out.LocationsResponse>();

        @Subscribe
        public void onLocations(LocationsEvent.Out.LocationsResponse response) {
            responses.add(response);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new FxBankServer(0);
        // Each created account is reported as "login:password"; the success tests expect exactly
        // one entry, the one shown on screen.
        mServer.setAccountListener(new FxBankServer.AccountListener() {
            @Override
            public void onAccountCreated(String login, String password) {
                mReported.add(login + ":" + password);
            }
        });
        mServer.start();
        mDealing = new DealingServer(0);
        mDealing.start();
        // Sends the app's dealing connections to this server's port.
        StubSession.pointDealingAt(mDealing.getPort());
        TransportPreferences preferences = TransportPreferences.get(RuntimeEnvironment.getApplication());
        preferences.setAddress(TransportPreferences.ServerType.FX_BANK_ACCOUNT_OPENING, mServer.accountOpeningUrl());
        preferences.setAddress(TransportPreferences.ServerType.FX_BANK_PAYMENT_SETTINGS, mServer.paymentSettingsUrl());
        // Registered before any activity launches, so the first locations answer is caught.
        BusProvider.getInstance().register(mLocations);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(mLocations);
        // Includes the login screen once backToLoginScreen has added it back.
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        // Lets work posted during destruction run before the shared state below is reset.
        ShadowLooper.idleMainLooper();
        ShadowServiceHost.reset();
        // The flag lives in a singleton that the tests share, and opening a real account leaves
        // the main screen set to start on the replenishment, so it is cleared here.
        MainActivityContext.getInstance().setStartFromReplenishment(false);
        mServer.stop();
        mDealing.stop();
    }

    @Test
    public void demoAccountIsOpenedFromTheLoginScreen() throws Exception {
        AccountOpeningActivity activity = openFromLoginScreen(R.id.authorization_open_demo, AccountOpeningActivity.ACCOUNT_TYPE.DEMO);
        waitForLocations(true);
        // The user takes a while on the form: the login screen's services stop meanwhile.
        StubSession.idleFor(1000);
        fillPerson(activity, "ann@example.com", "Ann", "Lee", "+7 495 123-45-67");
        pick(activity, R.id.account_opening_country, "Russia");
        pick(activity, R.id.account_opening_region, "Moscow");
        ((EditText) activity.findViewById(R.id.account_opening_city)).setText("Zelenograd");
        activity.findViewById(R.id.age_between_25_50).performClick();
        activity.findViewById(R.id.account_opening_create_button).performClick();

        final AccountOpeningActivity a = activity;
        // The fragment must be resumed, not just added, before its views show the login and the
        // password.
        waitFor("the account opened screen", () -> a.getFragmentByTag(DemoAccountOpenedFragment.class) != null
                && a.getFragmentByTag(DemoAccountOpenedFragment.class).isResumed());
        // The first and only account the server created.
        FxBankServer.Account account = mServer.getAccounts().get(0);
        Assert.assertTrue(account.demo);
        Assert.assertEquals("ann@example.com", account.email);
        Assert.assertEquals(account.login, text(activity, R.id.account_opened_login));
        Assert.assertEquals(account.password, text(activity, R.id.account_opened_password));
        // The server reported exactly one account, and it is the one displayed.
        Assert.assertEquals(Collections.singletonList(account.login + ":" + account.password), mReported);
        // The new credentials are also saved for the next dealing login.
        DealingLoginPreferences saved = DealingLoginPreferences.get(activity);
        Assert.assertEquals(account.login, saved.login);
        Assert.assertEquals(account.password, saved.password);

        // The dealing server accepts this login only after it is added, so the login that follows
        // the result can succeed.
        mDealing.addAccount(account.login, account.password);
        activity.findViewById(R.id.account_opened_login_button).performClick();
        ShadowLooper.idleMainLooper();
        Assert.assertTrue(activity.isFinishing());
        // The result carries FORCE_LOGIN_KEY set to true, which makes the login screen log in with
        // the saved account.
        Assert.assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(LoginActivity.FORCE_LOGIN_KEY, false));
        backToLoginScreen(activity);
    }

    @Test
    public void realAccountIsOpenedForANewClient() throws Exception {
        AccountOpeningActivity activity = openFromLoginScreen(R.id.authorization_open_trade, AccountOpeningActivity.ACCOUNT_TYPE.REAL);
        waitForLocations(true);
        // The user takes a while on the form.
        StubSession.idleFor(1000);
        fillPerson(activity, "bob@example.com", "Bob", "Smith", "+44 20 7946 0000");
        pick(activity, R.id.account_opening_country, "United Kingdom");
        pick(activity, R.id.account_opening_region, "Scotland");
        ((EditText) activity.findViewById(R.id.account_opening_city)).setText("Edinburgh");
        // Calendar months start at 0, so MAY here is sent as "05" in the date checked after
        // creation.
        pickBirthDate(activity, 1980, Calendar.MAY, 17);
        ((EditText) activity.findViewById(R.id.trader_id_number)).setText("AB123456");
        ((EditText) activity.findViewById(R.id.trader_password)).setText("secret77");
        activity.findViewById(R.id.account_opening_create_button).performClick();

        final AccountOpeningActivity a = activity;
        waitFor("the account opened screen", () -> a.getFragmentByTag(RealAccountOpenedFragment.class) != null
                && a.getFragmentByTag(RealAccountOpenedFragment.class).isResumed());
        FxBankServer.Client client = mServer.getClients().get(0);
        Assert.assertEquals("1980-05-17", client.form.get("birthDay").getAsString());
        // The country picked by name is sent as its three-letter ISO code, and the region as its
        // numeric id.
        Assert.assertEquals("GBR", client.form.get("countryiso3").getAsString());
        Assert.assertEquals(202, client.form.get("factRegionId").getAsInt());
        FxBankServer.Account account = mServer.getAccounts().get(0);
        Assert.assertFalse(account.demo);
        // The account belongs to the client created from the form.
        Assert.assertEquals(client.clientId, account.clientId);
        Assert.assertEquals(account.login, text(activity, R.id.account_opened_login));
        Assert.assertEquals(account.password, text(activity, R.id.account_opened_password));
        Assert.assertEquals(Collections.singletonList(account.login + ":" + account.password), mReported);

        mDealing.addAccount(account.login, account.password);

        activity.findViewById(R.id.account_opened_login_button).performClick();
        ShadowLooper.idleMainLooper();
        // The main screen opens on the replenishment.
        MainActivity main = backToLoginScreen(activity);
        // The real-account path makes the main screen open the replenishment method list.
        waitFor("the replenishment", () -> main.getFragmentByTag(ReplenishmentMethodSelectFragment.class) != null);
    }

    @Test
    public void fieldErrorsAreShownOnTheirFields() throws Exception {
        AccountOpeningActivity activity = openFromLoginScreen(R.id.authorization_open_demo, AccountOpeningActivity.ACCOUNT_TYPE.DEMO);
        waitForLocations(true);
        // An e-mail and a phone that fail validation, and no region picked after the country.
        fillPerson(activity, "not-an-address", "Ann", "Lee", "call me");
        pick(activity, R.id.account_opening_country, "Brazil");
        activity.findViewById(R.id.account_opening_create_button).performClick();

        final TextView email = (TextView) activity.findViewById(R.id.account_opening_email);
        // Waits on the e-mail error alone, then checks the others at once; this relies on the form
        // setting all field errors in one pass.
        waitFor("the errors", () -> email.getError() != null);
        Assert.assertEquals("Invalid e-mail address", email.getError().toString());
        Assert.assertEquals("A phone number of 5 to 15 digits",
                ((TextView) activity.findViewById(R.id.account_opening_phone)).getError().toString());
        Assert.assertEquals("Choose a region of the country",
                ((TextView) activity.findViewById(R.id.account_opening_region)).getError().toString());
        Assert.assertNull(((TextView) activity.findViewById(R.id.account_opening_first_name)).getError());
        Assert.assertNull(((TextView) activity.findViewById(R.id.account_opening_country)).getError());
        // The form is enabled again after the failed request, so the user can correct it.
        Assert.assertTrue(email.isEnabled());
        Assert.assertTrue(activity.findViewById(R.id.account_opening_create_button).isEnabled());
        Assert.assertTrue(mServer.getAccounts().isEmpty());
        // The errors came back from the server as a 400 for the demo request, and no account was
        // made.
        Assert.assertTrue(mServer.getRequestLog().contains("POST /rest/clients/demo 400"));
    }

    @Test
    public void realFormErrorsAreShownOnItsOwnFields() throws Exception {
        AccountOpeningActivity activity = openFromLoginScreen(R.id.authorization_open_trade, AccountOpeningActivity.ACCOUNT_TYPE.REAL);
        waitForLocations(true);
        fillPerson(activity, "carl@example.com", "Carl", "Dias", "+55 11 5555 0000");
        pick(activity, R.id.account_opening_country, "Brazil");
        ((EditText) activity.findViewById(R.id.trader_password)).setText("abc");
        // No birth date picked: the form sends today's.
        activity.findViewById(R.id.account_opening_create_button).performClick();

        final TextView birthDate = (TextView) activity.findViewById(R.id.birth_date);
        waitFor("the errors", () -> birthDate.getError() != null);
        Assert.assertEquals("You must be at least 18 years old", birthDate.getError().toString());
        Assert.assertEquals("Required", ((TextView) activity.findViewById(R.id.trader_id_number)).getError().toString());
        Assert.assertEquals("At least 6 characters", ((TextView) activity.findViewById(R.id.trader_password)).getError().toString());
        Assert.assertEquals("Choose a region of the country",
                ((TextView) activity.findViewById(R.id.account_opening_region)).getError().toString());
        Assert.assertNull(((TextView) activity.findViewById(R.id.account_opening_email)).getError());
        Assert.assertTrue(birthDate.isEnabled());
        // A rejected real form creates no client on the server.
        Assert.assertTrue(mServer.getClients().isEmpty());
    }

    @Test
    public void locationsComeFromTheCacheWhenTheServerIsDown() throws Exception {
        // The first launch gets its locations from the running server, which also fills the cache.
        ActivityController<AccountOpeningActivity> first = launch(AccountOpeningActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountOpeningActivity.class));
        waitForLocations(true);
        first.pause().stop().destroy();
        // Taken out of the list so tearDown does not destroy it a second time.
        mControllers.remove(first);
        ShadowLooper.idleMainLooper();
        // With the server stopped, the second screen can only get its locations from the cache.
        mServer.stop();
        // Cleared so waitForLocations reads the second screen's answer at index 0.
        mLocations.responses.clear();

        AccountOpeningActivity activity = launch(AccountOpeningActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountOpeningActivity.class)).get();
        // Passing false expects a cached answer, not a fresh one.
        waitForLocations(false);
        pick(activity, R.id.account_opening_country, "China");
        pick(activity, R.id.account_opening_region, "Guangdong");
        Assert.assertEquals("China", text(activity, R.id.account_opening_country));
        Assert.assertEquals("Guangdong", text(activity, R.id.account_opening_region));
    }

    @Test
    public void searchRowsDrawnBeforeTheFilterCatchesUpWithTheText() throws Exception {
        AccountOpeningActivity activity = launch(AccountOpeningActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountOpeningActivity.class)).get();
        waitForLocations(true);
        activity.findViewById(R.id.account_opening_country).performClick();
        ShadowLooper.idleMainLooper();
        // The search fragment opened by tapping the country field.
        LocationSearchFragment search = (LocationSearchFragment) activity.getFragmentByTag(LocationSearchFragment.class);
        ((EditText) activity.findViewById(R.id.inputSearch)).setText("Republic of the United Kingdom");
        // A row drawn while the filter still lags the text, as after a rotation, is formatted too.
        Assert.assertEquals("Chad", search.requestFormat("Chad").toString());
    }

    // ---- helpers

    /** Clicks the button on a new login screen, stops it and starts the activity it asked for. */
    private AccountOpeningActivity openFromLoginScreen(int buttonId, AccountOpeningActivity.ACCOUNT_TYPE type) {
        ActivityController<LoginActivity> login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.get().findViewById(buttonId).performClick();
        // Takes the intent that the click started; the login screen itself is not carried forward.
        mOpening = shadowOf(login.get()).getNextStartedActivity();
        Assert.assertEquals(type, mOpening.getSerializableExtra(AccountOpeningActivity.ACCOUNT_TYPE_KEY));
        // The login screen is paused and stopped but not destroyed, and it is left out of
        // mControllers unless backToLoginScreen adds it back.
        login.pause().stop();
        mControllers.remove(login);
        mLogin = login;
        // The account screen is built from the started intent itself, so it gets the account type
        // extra the login screen set.
        return launch(AccountOpeningActivity.class, mOpening).get();
    }

    /**
     * Hands the account screen's result to the login screen as Android does (restart, the result,
     * resume); the login screen logs in to the new account. Opens the main screen it starts.
     */
    private MainActivity backToLoginScreen(AccountOpeningActivity activity) throws Exception {
        Assert.assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Restart, result, resume: the order the system uses when an activity returns to one it
        // had stopped.
        mLogin.restart();
        // The result is matched to mOpening, the intent the login screen started the account
        // screen with.
        shadowOf(mLogin.get()).receiveResult(mOpening, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        mLogin.resume();
        // On a device the system creates a service that the login screen binds after the screen's
        // own pending work: its fragment change runs first.
        mLogin.get().getSupportFragmentManager().executePendingTransactions();
        // Added back so that tearDown takes the login screen down.
        mControllers.add(mLogin);
        // Polls until the login screen, having logged in, starts its next activity.
        waitFor("the main screen", () -> shadowOf(mLogin.get()).peekNextStartedActivity() != null);
        return launch(MainActivity.class, shadowOf(mLogin.get()).getNextStartedActivity()).get();
    }

    private <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) {
        // Fails at once if the intent names a different class than the one being built.
        Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        // Runs the work posted during startup before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void waitForLocations(final boolean fresh) throws Exception {
        waitFor("the locations", () -> !mLocations.responses.isEmpty());
        // Compares the first answer's IsFresh with what the caller expects: true where the server
        // is up, false in the test that stopped it.
        Assert.assertEquals(fresh, mLocations.responses.get(0).IsFresh);
        // Any usable answer, fresh or cached, lists Russia.
        Assert.assertNotNull(mLocations.responses.get(0).Locations.getCountryByName("Russia"));
    }

    private static void fillPerson(Activity activity, String email, String first, String last, String phone) {
        ((EditText) activity.findViewById(R.id.account_opening_email)).setText(email);
        ((EditText) activity.findViewById(R.id.account_opening_first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.account_opening_last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.account_opening_phone)).setText(phone);
    }

    /** Opens the search screen of the field, taps the name in its list and is back on the form. */
    private static void pick(BaseActivity activity, int fieldId, String name) {
        activity.findViewById(fieldId).performClick();
        ShadowLooper.idleMainLooper();
        Assert.assertNotNull(activity.getFragmentByTag(LocationSearchFragment.class));
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        // Stays -1 if no row matches; if two rows match, the last one wins.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i).toString())) {
                position = i;
            }
        }
        Assert.assertTrue(name + " is not listed", position >= 0);
        // No row view is needed; the click reaches the list's item click listener by position and
        // id.
        list.performItemClick(null, position, adapter.getItemId(position));
        ShadowLooper.idleMainLooper();
        // Tapping a row must close the search screen and write the name into the field.
        Assert.assertNull(activity.getFragmentByTag(LocationSearchFragment.class));
        Assert.assertEquals(name, text(activity, fieldId));
    }

    private static void pickBirthDate(AccountOpeningActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.birth_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = null;
        // Uses the last DatePickerDialog found among the fragments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DatePickerDialog) {
                dialog = (DatePickerDialog) fragment;
            }
        }
        Assert.assertNotNull("no date picker", dialog);
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker)).updateDate(year, month, day);
        // Confirming the dialog writes the chosen date into the birth date field.
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 15 seconds; the condition is checked first, so one that already holds
        // returns without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here on a timeout.
                Assert.fail("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
