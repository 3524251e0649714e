/*
 * Final screen after a real account is opened, created from the login and password by
 * createInstance. Its click handler sets the start-from-replenishment flag in the shared
 * MainActivityContext and then starts the login activity.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.view.View;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;

public class RealAccountOpenedFragment extends AccountOpenedBaseFragment {

    public static RealAccountOpenedFragment createInstance(final String login, final String password) {
        final RealAccountOpenedFragment result = new RealAccountOpenedFragment();
        result.setArguments(login, password);
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_real_account_opened;
    }

    @Override
    public void onClick(View v) {
        MainActivityContext.getInstance().setStartFromReplenishment(true);
        startLoginActivity(true);
    }

    @Override
    protected int getTitleStringId() {
        return R.string.account_opening_real_title;
    }
}
