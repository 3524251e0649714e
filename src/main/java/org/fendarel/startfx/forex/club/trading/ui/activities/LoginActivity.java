package org.fendarel.startfx.forex.club.trading.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenTransportConfigEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.LoginFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.TransportConfigFragment;

/**
 * The launcher: the login screen. MainActivity starts it again on relogin ("show_progress") and
 * when the account logged in elsewhere ("key_login_mess", "key_login_code"), and returns to it with
 * RESULT_CANCELED on exit or RESULT_OK with "force_login_key" when a new account is to be logged
 * in; AccountOpeningActivity returns the same way.
 */
public class LoginActivity extends BaseActivity {

    public static final String KEY_LOGIN_MESS = "key_login_mess";
    public static final String KEY_LOGIN_CODE = "key_login_code";
    public static final String FORCE_LOGIN_KEY = "force_login_key";
    /**
     * Only the low 16 bits are matched against this; a fragment index in the upper bits is masked
     * off.
     */
    public static final int REQUEST_CODE = 42;

    private boolean mForceLogin;
    private boolean mStartFromReplenishment;

    @Override
    protected boolean hasSlidingMenu() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_default_frame);
        initActionBar();
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The default is false when the app starts as the launcher.
            boolean showProgress = intent.getBooleanExtra(LoginFragment.SHOW_PROGRESS, false);
            // A relogin or a login elsewhere is not followed by an automatic login from here.
            boolean autoLogin = !showProgress && !intent.hasExtra(KEY_LOGIN_MESS)
                    && DealingLoginPreferences.get(this).autoLogin;
            commitFragment(R.id.default_frame_container, LoginFragment.newInstance(autoLogin, showProgress), false);
            if (intent.hasExtra(KEY_LOGIN_MESS)) {
                // The code is 0 when KEY_LOGIN_CODE is missing.
                showLoginMessage(intent.getStringExtra(KEY_LOGIN_MESS), intent.getIntExtra(KEY_LOGIN_CODE, 0));
            }
        }
    }

    private void showLoginMessage(String message, int code) {
        // The dialog is shown directly rather than through showDialog. It runs from onCreate only,
        // before any state is saved.
        new AlertDialog.AlertDialogBuilder(this)
                .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                .setTitle(R.string.error)
                .setMessage(message)
                .setErrorCodeMessage(getString(R.string.error_message_code) + ": " + code)
                .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View button, BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).build().show(getSupportFragmentManager(), "Alert");
    }

    /**
     * Acts before the fragments get the result: MainActivity is started by LoginFragment, so its
     * result carries the fragment's index in the upper bits of the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The low 16 bits hold REQUEST_CODE and the upper bits hold the fragment index; for
        // example, 1 in the upper part with 42 arrives as 65578 (0x1002A).
        if ((requestCode & 0xffff) == REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(FORCE_LOGIN_KEY, false)) {
                // The new login runs in onPostResume rather than here, since onActivityResult
                // comes before onResume, when a fragment commit may not yet be allowed.
                mForceLogin = true;
                // Kept for the force login that onPostResume starts.
                mStartFromReplenishment = MainActivityContext.getInstance().getStartFromReplenishment();
            } else if (resultCode == RESULT_CANCELED && (requestCode >> 16) != 0) {
                // The user left MainActivity by exit, or it handed over to a new LoginActivity.
                finish();
                // Returning skips super, so the fragments do not get a result for an activity that
                // is finishing.
                return;
            }
        }
        // This is reached for a forced login and for every other result, so LoginFragment still
        // sees them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mForceLogin) {
            // The flag is cleared first, so a later resume does not log in again.
            mForceLogin = false;
            MainActivityContext.getInstance().setStartFromReplenishment(mStartFromReplenishment);
            // The new LoginFragment, with auto login and progress, replaces the current one and is
            // not added to the back stack.
            commitFragment(R.id.default_frame_container, LoginFragment.newInstance(true, true), false);
        }
    }

    @Subscribe
    public void onLinkClicked(OpenLinkEvent e) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(e.link)));
    }

    @Subscribe
    public void onOpenTransportConfig(OpenTransportConfigEvent e) {
        commitFragment(R.id.default_frame_container, new TransportConfigFragment(), true);
    }

    @Subscribe
    public void popBackStack(PopBackStackEvent e) {
        getSupportFragmentManager().popBackStack();
    }

}
