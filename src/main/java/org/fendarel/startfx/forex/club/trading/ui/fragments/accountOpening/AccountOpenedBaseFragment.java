package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.AccountOpenedEvent;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;

/**
 * Screen shown once an account is opened: its login and password, and a button (handled by
 * onClick) that logs in with them. The layout has account_opened_login, account_opened_password
 * and account_opened_login_button.
 */
public abstract class AccountOpenedBaseFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOGIN_KEY = "login_key";
    private static final String PASSWORD_KEY = "password_key";

    /**
     * The layout of the screen.
     */
    protected abstract int getLayoutId();

    protected abstract int getTitleStringId();

    /**
     * Sets the fragment's arguments to the new account's credentials.
     */
    public void setArguments(String login, String password) {
        final Bundle arguments = new Bundle();
        arguments.putString(LOGIN_KEY, login);
        arguments.putString(PASSWORD_KEY, password);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are read each time the view is created, so the screen can be rebuilt from
        // them.
        setTextViewText(R.id.account_opened_login, getArguments().getString(LOGIN_KEY));
        setTextViewText(R.id.account_opened_password, getArguments().getString(PASSWORD_KEY));
        findViewById(R.id.account_opened_login_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume so that it comes back after another screen changed it.
        setActionBarTitle(getString(getTitleStringId()));
    }

    /**
     * Hands over to the login screen; forceLogin asks it to log in with the saved credentials.
     * The hosting activity answers AccountOpenedEvent.
     */
    protected void startLoginActivity(boolean forceLogin) {
        // The fragment only posts the event. What happens next is up to the activity.
        BusProvider.getInstance().post(new AccountOpenedEvent(forceLogin));
    }
}
