/*
 * Demo variant of the account-opened screen: the factory hands login and password to the base
 * class's setArguments, and this class supplies the demo layout and title and, on any click it
 * receives, calls startLoginActivity with true.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.view.View;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * Screen shown once a demo account exists; its button logs in with the new account.
 */
public class DemoAccountOpenedFragment extends AccountOpenedBaseFragment {

    public static DemoAccountOpenedFragment createInstance(final String login, final String password) {
        final DemoAccountOpenedFragment result = new DemoAccountOpenedFragment();
        result.setArguments(login, password);
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_demo_account_opened;
    }

    @Override
    public void onClick(View v) {
        startLoginActivity(true);
    }

    @Override
    protected int getTitleStringId() {
        return R.string.account_opening_demo_title;
    }
}
