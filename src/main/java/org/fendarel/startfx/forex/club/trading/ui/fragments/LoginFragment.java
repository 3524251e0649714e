/*
 * Runs the login screen: it gathers a login and password, posts a MakeLogin event on the bus, and
 * reacts to the outcome events that come back. Flags from newInstance or from saved state say
 * whether to log in as soon as DealingService connects and whether to start on the progress card.
 * BindHelper binds the services in onStart and unbinds them in onStop, so an auto-login can fire
 * on every start. Two CardLayouts switch between the form and the progress card; rejection,
 * network-error and block events switch back and show an alert, while LoggedIn opens MainActivity.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenTransportConfigEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.services.BindHelper;
import org.fendarel.startfx.forex.club.trading.services.DealingService;
import org.fendarel.startfx.forex.club.trading.services.WebApiHostService;
import org.fendarel.startfx.forex.club.trading.ui.activities.AccountOpeningActivity;
import org.fendarel.startfx.forex.club.trading.ui.activities.LoginActivity;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CardLayout;
import org.fendarel.startfx.forex.club.trading.utils.TextViewUtils;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Bundle keys used both for the newInstance arguments and for saved instance state, so
     * initFromArguments can read either bundle.
     */
    public static final String AUTO_LOGIN = "auto_login";
    public static final String SHOW_PROGRESS = "show_progress";

    private CardLayout mCardLayoutProgress;
    private CardLayout mCardLayoutStuff;
    /**
     * Set in onSaveInstanceState and cleared in onResume; while it is true, showAlert drops alerts
     * instead of showing a dialog fragment after state has been saved.
     */
    private boolean mStateSaved;
    /**
     * Read in onStart to pick the progress card instead of the form; cleared by cancelLogin,
     * onLoginRejected and onBlocked.
     */
    public boolean mShowProgress = false;

    // fields of service connection
    private BindHelper mBindHelper = new BindHelper();
    /**
     * When true, login() runs each time DealingService connects, and onStart shows progress;
     * persisted across recreation through AUTO_LOGIN.
     */
    private boolean mAutoLogin = false;
    private TextWatcher mLoginWatcher;
    private TextWatcher mPasswordWatcher;

    /**
     * BindHelper calls this when DealingService connects; because binding is redone in every
     * onStart, an auto-login is tried again on each start until the flag is cleared.
     */
    private BindHelper.OnServiceConnectedListener listener = new BindHelper.OnServiceConnectedListener() {
        @Override
        public void onServiceConnected() {
            if (mAutoLogin) {
                login();
            }
        }
    };

    public static LoginFragment newInstance(boolean autoLogin, boolean showProgress) {
        LoginFragment lf = new LoginFragment();
        Bundle arg = new Bundle();
        arg.putBoolean(AUTO_LOGIN, autoLogin);
        arg.putBoolean(SHOW_PROGRESS, showProgress);
        lf.setArguments(arg);
        return lf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only DealingService gets the connect listener, because login() needs it bound;
        // WebApiHostService is only kept bound.
        mBindHelper.keep(DealingService.class, listener);
        mBindHelper.keep(WebApiHostService.class);
        // Saved state wins over the arguments, so flags cleared by the user survive rotation.
        // Example: newInstance(true, false), the user cancels, the screen rotates: the saved
        // bundle holds auto_login=false, so no second login is sent.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authorization, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCardLayoutProgress = (CardLayout) view.findViewById(R.id.authorization_switch);
        // Each card layout puts back the card it showed, so a login in progress still shows the
        // progress card after recreation.
        mCardLayoutProgress.restoreFromBundle(savedInstanceState);
        mCardLayoutStuff = (CardLayout) view.findViewById(R.id.authorization_stuff);
        mCardLayoutStuff.restoreFromBundle(savedInstanceState);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        mBindHelper.onBind(getActivity());
        // Either flag shows the progress card on every start, including after returning from
        // another activity, until cancelLogin() or a rejection clears both flags.
        if (mShowProgress || mAutoLogin) {
            showInProgress();
        } else {
            // On the form, panning keeps the focused field visible above the soft keyboard.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.authorization_recover_password:
                BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_forgot_password)));
                break;
            case R.id.authorization_login_button:
                login();
                break;
            case R.id.authorization_cancel_button:
                cancelLogin();
                break;
            case R.id.authorization_open_transport_config:
                BusProvider.getInstance().post(new OpenTransportConfigEvent());
                break;
            case R.id.authorization_open_demo:
                // Both account-opening buttons start through the activity with
                // LoginActivity.REQUEST_CODE, so the result goes to the activity rather than to
                // this fragment; only the ACCOUNT_TYPE extra differs.
                Intent intent = new Intent(getView().getContext(), AccountOpeningActivity.class);
                intent.putExtra(AccountOpeningActivity.ACCOUNT_TYPE_KEY, AccountOpeningActivity.ACCOUNT_TYPE.DEMO);
                getActivity().startActivityForResult(intent, LoginActivity.REQUEST_CODE);
                break;
            case R.id.authorization_open_trade:
                intent = new Intent(getView().getContext(), AccountOpeningActivity.class);
                intent.putExtra(AccountOpeningActivity.ACCOUNT_TYPE_KEY, AccountOpeningActivity.ACCOUNT_TYPE.REAL);
                getActivity().startActivityForResult(intent, LoginActivity.REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCardLayoutProgress.saveToBundle(outState);
        mCardLayoutStuff.saveToBundle(outState);
        // Stores the current flags, not the arguments, so a cleared auto-login is not restored as
        // true by onCreate.
        outState.putBoolean(AUTO_LOGIN, mAutoLogin);
        outState.putBoolean(SHOW_PROGRESS, mShowProgress);
        mStateSaved = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onBind in onStart; the DealingService connect listener fires again on the
        // next start.
        mBindHelper.onUnbind(getActivity());
    }

    @Subscribe
    public void onLoginRejected(DealingLoginEvents.Out.LoginRejected loginRejectedEvent) {
        // The rejected login is not tried again, and no progress is shown, on the next start.
        mAutoLogin = false;
        mShowProgress = false;
        mCardLayoutProgress.select(R.id.authorization_login_password);
        mCardLayoutStuff.select(R.id.authorization_stuff_buttons);
        showAlert(loginRejectedEvent.rejectMessage, Integer.toString(loginRejectedEvent.rejectCode));
    }

    /**
     * Unlike a rejection, a network error keeps both flags, so on the next start progress is shown
     * again and, with auto-login, the same login is sent when the service reconnects.
     */
    @Subscribe
    public void onLoginNetworkError(DealingLoginEvents.Out.NetworkError loginNetworkErrorEvent) {
        mCardLayoutProgress.select(R.id.authorization_login_password);
        mCardLayoutStuff.select(R.id.authorization_stuff_buttons);
        // A timeout has no server code, so the fixed code M100 is shown; a block uses M0.
        showAlert(getString(R.string.authorization_timeout), "M100");
    }

    @Subscribe
    public void onBlocked(DealingLoginEvents.Out.Blocked blockedEvent) {
        // Cleared for the same reason as in onLoginRejected: a blocked account is not retried on
        // the next start.
        mAutoLogin = false;
        mShowProgress = false;
        mCardLayoutProgress.select(R.id.authorization_login_password);
        mCardLayoutStuff.select(R.id.authorization_stuff_buttons);
        showAlert(blockedEvent.message, "M0");
    }

    @Subscribe
    public void onSuccessfulLogin(DealingLoginEvents.Out.LoggedIn event) {
        // The start-work sound plays before MainActivity opens; this uses the fragment's own
        // startActivityForResult, unlike the account-opening buttons.
        AudioService.play(getActivity(), AudioPreferences.AudioType.START_WORK);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivityForResult(intent, LoginActivity.REQUEST_CODE);
    }

    /**
     * A null bundle, with no arguments and no saved state, leaves both flags at their defaults of
     * false.
     */
    private void initFromArguments(Bundle bundle) {
        if (bundle != null) {
            mAutoLogin = bundle.getBoolean(AUTO_LOGIN, false);
            mShowProgress = bundle.getBoolean(SHOW_PROGRESS, false);
        }
    }

    /**
     * Every clickable control is routed to onClick, which switches on the view id.
     */
    private void initViews() {
        initAppName();
        initAppVersion();
        findViewById(R.id.authorization_login_button).setOnClickListener(this);
        findViewById(R.id.authorization_cancel_button).setOnClickListener(this);
        findViewById(R.id.authorization_recover_password).setOnClickListener(this);
        findViewById(R.id.authorization_open_demo).setOnClickListener(this);
        findViewById(R.id.authorization_open_transport_config).setOnClickListener(this);
        findViewById(R.id.authorization_open_trade).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reloaded on every resume, so the fields show what was last stored,
        // including after returning from another activity.
        DealingLoginPreferences loginPreferences = DealingLoginPreferences.get(getActivity());
        initLoginView(loginPreferences.login);
        // The stored password is used only while savePassword is set; otherwise the field is
        // emptied and the login button stays disabled.
        initPasswordView(loginPreferences.savePassword ? loginPreferences.password : "");
        // Runs once more after both fields are filled, because the watchers were removed while the
        // stored values were set.
        initButtonAvailability();
        mStateSaved = false;
    }

    private void initAppName() {
        TextViewUtils.setTypeface((TextView) findViewById(R.id.authorization_logo_1), "DINPro-Light");
        TextViewUtils.setTypeface((TextView) findViewById(R.id.authorization_logo_2), "DINPro-Light");
    }

    /**
     * Shows the package's versionName; if the package lookup fails the error is only logged and
     * the version text is left as it was.
     */
    private void initAppVersion() {
        Context context = getActivity();
        try {
            String pkg = context.getPackageName();
            String appVersion = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
            setTextViewText(R.id.authorization_app_version, appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            FLog.v(TAG, e.getMessage());
        }
    }

    /**
     * Runs on every resume; the watcher of the previous resume is removed before the text is set,
     * so the field has one watcher and setting the stored login clears nothing.
     */
    private void initLoginView(String login) {
        ((EditText) findViewById(R.id.authorization_login)).removeTextChangedListener(mLoginWatcher);
        ((EditText) findViewById(R.id.authorization_login)).setText(login);
        EditText loginField = (EditText) findViewById(R.id.authorization_login);
        loginField.addTextChangedListener(mLoginWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs before the password is cleared; the setText(null) below fires the password
                // watcher, which checks again and disables the button.
                initButtonAvailability();

                // Если пользователь изменит имя логина, то наш логикой не предусматривается ввод пароля.
                // Иначе авторизация на сервере не пройдет.
                // Пользователь должен снова ввести пароль в лоя поле.
                EditText passwordField = (EditText) getView().findViewById(R.id.authorization_password);
                // Editing the login also resets the start-from-replenishment flag held in
                // MainActivityContext.
                MainActivityContext.getInstance().setStartFromReplenishment(false);
                passwordField.setText(null);
            }
        });
    }

    private void initPasswordView(String password) {
        EditText passwordField = (EditText) getView().findViewById(R.id.authorization_password);
        // As with the login field, the old watcher is removed first so resumes do not stack
        // watchers and setting the stored password does not trigger one.
        passwordField.removeTextChangedListener(mPasswordWatcher);
        passwordField.setText(password);
        passwordField.addTextChangedListener(mPasswordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                initButtonAvailability();
            }
        });
        // The keyboard's Done action calls login() directly; returning false leaves the action
        // unconsumed, so the default Done handling still runs.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        login();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Hides the keyboard and selects the progress card plus the empty lower card, so no button can
     * be pressed while a login is pending.
     */
    private void showInProgress() {
        hideKeyboard();
        mCardLayoutProgress.select(R.id.authorization_progress);
        mCardLayoutStuff.select(R.id.authorization_stuff_empty);
    }

    /**
     * Reached from the login button, the keyboard's Done action and the DealingService connect
     * listener under auto-login. The answer arrives later as one of the Out events handled above.
     */
    private void login() {
        showInProgress();
        String login = getStringFromTextView(R.id.authorization_login);
        String password = getStringFromTextView(R.id.authorization_password);
        DealingLoginPreferences dealingLoginPreferences = DealingLoginPreferences.get(getActivity());
        // login() sets savePassword to true and saves it, so the next onResume fills the password
        // field from preferences.
        dealingLoginPreferences.savePassword = true;
        dealingLoginPreferences.save();
        BusProvider.getInstance().post(new DealingLoginEvents.In.MakeLogin(login, password));
    }

    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus; then there is no keyboard window to
        // hide.
        final View focused = getSherlockActivity().getCurrentFocus();
        if (focused != null) {
            final InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Returns to the form, clears both flags and the persisted autoLogin preference, then posts
     * CancelLogin so the dealing side stops the attempt.
     */
    private void cancelLogin() {
        mCardLayoutProgress.select(R.id.authorization_login_password);
        mCardLayoutStuff.select(R.id.authorization_stuff_buttons);
        mAutoLogin = false;
        mShowProgress = false;
        DealingLoginPreferences dealingLoginPreferences = DealingLoginPreferences.get(getActivity());
        dealingLoginPreferences.autoLogin = false;
        dealingLoginPreferences.save();
        BusProvider.getInstance().post(new DealingLoginEvents.In.CancelLogin());
    }

    /**
     * The button is enabled only when both fields hold text; TextUtils.isEmpty treats null and ""
     * alike. Example: login "abc" with password "" leaves it disabled.
     */
    private void initButtonAvailability() {
        String login = getStringFromTextView(R.id.authorization_login);
        String password = getStringFromTextView(R.id.authorization_password);
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            findViewById(R.id.authorization_login_button).setEnabled(true);
        } else {
            findViewById(R.id.authorization_login_button).setEnabled(false);
        }
    }

    /**
     * Alerts arriving while state is saved are dropped, not queued, and the error sound plays only
     * when a dialog is actually shown.
     */
    private void showAlert(String message, String errorCode) {
        if (!mStateSaved) {
            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {
                        @Override
                        public void onClick(View view, BaseDialogFragment dialog) {
                            dialog.dismiss();
                        }
                    });
            // The error-code line is added only for a non-null, non-empty code, such as the reject
            // code or "M100".
            if (errorCode != null && !errorCode.equals("")) {
                builder.setErrorCodeMessage(getString(R.string.error_message_code) + ": " + errorCode);
            }
            builder.build().show(getActivity().getSupportFragmentManager(), "Alert");
            AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
        }
    }

}
