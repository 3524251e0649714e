package org.fendarel.startfx.forex.club.trading.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.AccountOpenedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.services.BindHelper;
import org.fendarel.startfx.forex.club.trading.services.WebApiHostService;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.DemoAccountOpeningFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.RealAccountOpeningFragment;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;

/**
 * Opens a demo or real account from the login screen; the extra "account_type_key" (an
 * ACCOUNT_TYPE, DEMO when missing) picks the form. It keeps WebApiHostService bound while started,
 * since the service's request handlers listen only while it is bound. Once the account is opened
 * it finishes with RESULT_OK and "force_login_key"; back finishes it with RESULT_CANCELED.
 */
public class AccountOpeningActivity extends BaseActivity {

    public enum ACCOUNT_TYPE {
        DEMO, REAL
    }

    public static final String ACCOUNT_TYPE_KEY = "account_type_key";

    private final BindHelper mBindHelper = new BindHelper();

    @Override
    protected boolean hasSlidingMenu() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is kept once per instance. onStart binds on every start, so each start's connect
        // posts a fresh LocationsRequest.
        mBindHelper.keep(WebApiHostService.class, new BindHelper.OnServiceConnectedListener() {
            @Override
            public void onServiceConnected() {
                // A request the form posted before the handlers were registered was lost; the
                // handler ignores this one if the first is still loading.
                BusProvider.getInstance().post(new LocationsEvent.In.LocationsRequest());
            }
        });
        // With hasSlidingMenu false, BaseActivity sets the plain layout and adds no MenuFragment.
        setContentView(R.layout.layout_default_frame);
        initActionBar();
        // This runs only on first creation. A restored activity keeps its fragment and the data
        // already entered in AccountOpeningContext.
        if (savedInstanceState == null) {
            AccountOpeningContext.getInstance().reset();
            // Enum constants compare by identity. A missing extra, or any value other than REAL,
            // gives the demo form.
            final boolean real = getIntent().getSerializableExtra(ACCOUNT_TYPE_KEY) == ACCOUNT_TYPE.REAL;
            commitFragment(R.id.default_frame_container,
                    real ? new RealAccountOpeningFragment() : new DemoAccountOpeningFragment(), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBindHelper.onBind(this);
    }

    @Override
    protected void onStop() {
        // The exception is swallowed so onStop still reaches super and unregisters from the bus.
        try {
            mBindHelper.onUnbind(this);
        } catch (IllegalArgumentException e) {
            // Not bound.
        }
        super.onStop();
    }

    @Subscribe
    public void startNewFragment(ChangeFragmentEvent e) {
        commitFragment(R.id.default_frame_container, e.fragment, e.addToBackStack);
    }

    @Subscribe
    public void popBackStack(PopBackStackEvent e) {
        if (e.popToFirstFragment) {
            FragmentUtils.popEntireBackStack(getSupportFragmentManager());
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onLinkClicked(OpenLinkEvent e) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(e.link)));
    }

    @Subscribe
    public void onAccountOpened(AccountOpenedEvent e) {
        // e.ForceLogin goes back under FORCE_LOGIN_KEY. LoginActivity reads it with a default of
        // false.
        setResult(RESULT_OK, new Intent().putExtra(LoginActivity.FORCE_LOGIN_KEY, e.ForceLogin));
        finish();
    }
}
