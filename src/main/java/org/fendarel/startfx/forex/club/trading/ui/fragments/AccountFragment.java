/*
 * Shows the current account: login, deposit, tariff, and the actions that fit a demo or a real
 * account. After the activity is created, initView renders everything from DataContext, and a
 * UserInfoChanged event renders it again. Clicks become bus events: a demo top-up dialog or the
 * replenishment screen, external links, or the real-account opening flow. Results of a demo
 * deposit change come back as events that show a toast on success, or an error dialog with a sound
 * on rejection.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeDemoDepositEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening.RealAccountOpeningFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment.ReplenishmentMethodSelectFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    private final DataContext mDataContext = DataContext.getInstance();

    /**
     * Captured once when the fragment is built, so it can be stale or null; the methods read the
     * user info again each time instead.
     */
    private final UserInfoDL userInfoDL = mDataContext.getUserInfo();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not applied.
        return inflater.inflate(R.layout.fragment_account_info, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        FLog.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // initView looks up views in the inflated layout, so it runs after the superclass setup.
        initView();
    }

    @Override
    public void onClick(View view) {
        // User info is read again on each click, so the branch follows the current tariff rather
        // than the value captured when the fragment was built.
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        switch (view.getId()) {
        case R.id.account_bill_up:
            // A demo account gets the top-up dialog, which uses the current deposit to work out
            // how much room is left. Any other tariff opens the replenishment method screen.
            if (userInfoDL.tariffType == UserInfoDL.TariffType.TARIFF_DEMO) {
                BusProvider.getInstance().post(new ShowDialogEvent.IncreaseDeposit(userInfoDL.deposit));
            } else {
                BusProvider.getInstance().post(new ChangeFragmentEvent(new ReplenishmentMethodSelectFragment(), true));
            }
            break;
        case R.id.account_academy:
            BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.academy_link)));
            break;
        case R.id.account_trading:
            // The opening context is reset so that the real-account flow starts from an empty
            // state.
            AccountOpeningContext.getInstance().reset();
            BusProvider.getInstance().post(new ChangeFragmentEvent(new RealAccountOpeningFragment(), true));
            break;
        case R.id.account_get_money:
            BusProvider.getInstance().post(new OpenLinkEvent(getString(R.string.link_uts)));
            break;
        }
    }

    @Subscribe
    public void onAccountInfoChanged(final DataChangedEvent.UserInfoChanged event) {
        FLog.d(TAG, "onAccountInfoChanged");
        updateUserInfo();
    }

    @Subscribe
    public void onDemoChanged(ChangeDemoDepositEvent.Out.Successful event) {
        FLog.d(TAG, getString(R.string.account_change_successful));
        // The text is logged and shown as a long toast, so it can be read after the deposit dialog
        // closes.
        CustomToast.show(getActivity(), R.string.account_change_successful, Toast.LENGTH_LONG);
    }

    @Subscribe
    public void onDemoError(ChangeDemoDepositEvent.Out.Reject event) {
        // The dialog shows the error message and error code from the Reject event, and its close
        // button only dismisses it.
        AlertDialog.AlertDialogBuilder dialogBuilder = new AlertDialog.AlertDialogBuilder(getActivity())
                .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                .setTitle(R.string.error)
                .setMessage(event.errorMessage)
                .setErrorCodeMessage(getString(R.string.error_message_code) + ": " + event.errorCode)
                .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View view, final BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
        AlertDialog errorDialog = dialogBuilder.build();
        errorDialog.show(getActivity().getSupportFragmentManager(), "Alert");
        // The error sound plays after the dialog has been asked to show.
        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
    }

    private void initView() {
        updateUserInfo();

        // Only the top-up button gets its listener here; the other buttons get theirs in initReal,
        // initDemo and enableAcademy, and only when they are made visible.
        findViewById(R.id.account_bill_up).setOnClickListener(this);
    }

    private void updateUserInfo() {
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        // When there is no user info yet, the views keep their current content until the next
        // UserInfoChanged event.
        if (userInfoDL != null) {
            updateTariff(userInfoDL);
            updateDeposit(userInfoDL);
            setTextViewText(R.id.account_name, userInfoDL.login);
        }
    }

    private void updateDeposit(UserInfoDL userInfoDL) {
        FLog.d(TAG, "mUserInfo.deposit=" + userInfoDL.deposit);
        ((TextView) findViewById(R.id.account_current_bill))
                .setText(StringFormatUtils.formatMoneyValue(
                        userInfoDL.deposit,
                        -1,
                        getResources().getColor(R.color.ab_second_text_color)
                ));
    }

    private void updateTariff(UserInfoDL userInfoDL) {
        // The tariff label and its color are updated before the type-specific buttons.
        updateTariffName(userInfoDL);
        // Each path hides the other path's button, so a switch between types leaves only the
        // current type's actions.
        switch (userInfoDL.tariffType) {
        case TARIFF_REAL:
            initReal();
            break;
        case TARIFF_DEMO:
            initDemo();
            break;
        }
    }

    private void updateTariffName(UserInfoDL userInfoDL) {
        // Only real accounts show the tariff label; any other type hides its container.
        if (userInfoDL.tariffType == UserInfoDL.TariffType.TARIFF_REAL) {
            findViewById(R.id.account_package_container).setVisibility(View.VISIBLE);
            setTextViewText(R.id.account_package, userInfoDL.tariffNameLabel);

            // colorize tariff object
            int color;
            // Each known tariff name maps to its own color; for example TARIFF_GOLD gives
            // account_gold.
            switch (userInfoDL.tariffName) {
            case TARIFF_MICRO:
                color = R.color.account_micro;
                break;
            case TARIFF_SILVER:
                color = R.color.account_silver;
                break;
            case TARIFF_GOLD:
                color = R.color.account_gold;
                break;
            case TARIFF_PLATINUM:
                color = R.color.account_platinum;
                break;
            case TARIFF_DIAMOND:
                color = R.color.account_diamond;
                break;
            case TARIFF_EXCLUSIVE:
                color = R.color.account_exclusive;
                break;
            default:
                // An unknown name returns early, so the label text is set but its background keeps
                // its previous color.
                return;
            }
            findViewById(R.id.account_package).setBackgroundColor(getResources().getColor(color));

        } else {
            findViewById(R.id.account_package_container).setVisibility(View.GONE);
        }
    }

    private void initReal() {
        // A real account uses a drawable for the header, while a demo account uses a solid color.
        findViewById(R.id.account_top_color).setBackgroundResource(R.drawable.account_top);
        setTextViewText(R.id.account_type, getString(R.string.account_trading));
        enableAcademy();
        findViewById(R.id.account_get_money).setVisibility(View.VISIBLE);
        findViewById(R.id.account_get_money).setOnClickListener(this);
        findViewById(R.id.account_trading).setVisibility(View.GONE);
    }

    private void initDemo() {
        findViewById(R.id.account_top_color).setBackgroundColor(
                getResources().getColor(R.color.account_top_color_demo));
        setTextViewText(R.id.account_type, getString(R.string.account_demo));
        enableAcademy();
        findViewById(R.id.account_trading).setVisibility(View.VISIBLE);
        // The listener is attached only when the button is made visible, so the hidden
        // real-account path never routes clicks to it.
        findViewById(R.id.account_trading).setOnClickListener(this);
        findViewById(R.id.account_get_money).setVisibility(View.GONE);
    }
    
    /**
     * The academy button is shown only when the device language is Russian and the skill level is
     * not LEVEL1. This method never hides the button, so in every other case it keeps the
     * visibility it already had.
     */
    private void enableAcademy() {
        UserInfoDL userInfoDL = mDataContext.getUserInfo();
        // getLanguage returns the ISO language code, so any Russian locale matches regardless of
        // country.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            if (userInfoDL.skillLevel != TRADER_SKILL_LEVEL.LEVEL1) {
                findViewById(R.id.account_academy).setVisibility(View.VISIBLE);
                findViewById(R.id.account_academy).setOnClickListener(this);
            }
        }
    }
}
