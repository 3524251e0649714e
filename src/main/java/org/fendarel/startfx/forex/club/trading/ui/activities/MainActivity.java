/*
 * Hosts the main trading screen: it keeps the dealing, real-time, history and web API services
 * bound while the activity is started, and binds the news service only when news is enabled. It
 * answers events from the Otto bus by swapping fragments in a single container, showing alert
 * dialogs with sounds, and leaving for the login screen. In onCreate the services are registered
 * with BindHelper instances. onStart and onStop then drive onBind and onUnbind on those helpers.
 * The fragment back stack decides whether the sliding menu can slide, and a display-blocked flag
 * can swallow every touch. Auto-closed positions go through a shared AutoCloseContext: events are
 * collected, one dialog is shown, and then every collected event is confirmed.
 */
package org.fendarel.startfx.forex.club.trading.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.Collection;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeQuoteTypeEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.LoginInOtherTerminalEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.PositionsAutoClosedEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ReportsEvents;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.AccountOpenedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ChangeFragmentEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.CloseAppEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.FragmentMenuItemSelectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenReportEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.StartLoginActivity;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.TradeOperationSelectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ViewPagerPageSelectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.ChangeNewsServiceEnabledEvent;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeLevelEvents;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeScreenOrientationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksResponseEvent;
import org.fendarel.startfx.forex.club.trading.classes.NewsKeyWordsMaster;
import org.fendarel.startfx.forex.club.trading.classes.NewsLinkPhrasesMaster;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.AutoCloseContext;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.services.BindHelper;
import org.fendarel.startfx.forex.club.trading.services.DealingService;
import org.fendarel.startfx.forex.club.trading.services.HistoryService;
import org.fendarel.startfx.forex.club.trading.services.NewsService;
import org.fendarel.startfx.forex.club.trading.services.RealTimeService;
import org.fendarel.startfx.forex.club.trading.services.WebApiHostService;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AvailableTradeOperationDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.CloseAppDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DepositUpDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ProgressDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ServerInfoDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.AccountFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChangeLevelFragments;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChangeLimitationFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChartFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.LoginFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MarketWatchFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MenuFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.PositionsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ReportsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ReportsResultFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics.AcademyFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.academyAnalytics.AnalyticsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.accountReplenishment.ReplenishmentMethodSelectFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.closePosition.ClosePositionFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.information.InformationMainFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.news.NewsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.settings.MainSettingsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.Step1WizardFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardFinalStepFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.AnalyticUtils;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Fragment tag used to look up a progress dialog fragment so it can be dismissed.
     */
    public static final String PROGRESS_DIALOG_TAG = "progress";
    /**
     * Bundle key under which mIgnoredViewId survives activity recreation, written in
     * onSaveInstanceState and read back in onCreate.
     */
    public static final String IGNORED_VIEW_ID = "ignored_view_id";


    /**
     * Id of the view the sliding menu ignores, or -1 when none. ignoreViewForSlidingMenu sets it,
     * and it goes back to -1 wherever the ignored views are cleared, so a restored activity
     * re-applies exactly the last ignored view.
     */
    private int mIgnoredViewId = -1;
    /**
     * Holds the dealing, real-time, history and web API services; onStart calls onBind and onStop
     * calls onUnbind on it.
     */
    private BindHelper mBindHelper = new BindHelper();

    /**
     * When true, dispatchTouchEvent consumes every touch before any view sees it. onStart, a level
     * change and a lost dealing connection all reset it to false, so a stale block cannot outlive
     * those moments.
     */
    private boolean mDisplayBlocked = false;

    private NewsPreferences mNewsPreferences;
    /**
     * Kept apart from mBindHelper so news can be bound or unbound on its own, following the news
     * preference, the trader level and the start and stop events.
     */
    private BindHelper mNewsBindHelper = new BindHelper();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        // The dealing service is registered with a bundle that sets its force-auto-login flag to
        // true.
        bundle.putBoolean(DealingService.INTENT_FORCE_AUTO_LOGIN, true);
        mBindHelper.keep(DealingService.class, bundle);

        mBindHelper.keep(RealTimeService.class);
        
        // Read before onStart, because startNewsServiceIfNeeded depends on this preferences
        // object.
        mNewsPreferences = NewsPreferences.get(this);

        mBindHelper.keep(HistoryService.class);
        mBindHelper.keep(WebApiHostService.class);
        mNewsBindHelper.keep(NewsService.class);

        setContentView(R.layout.layout_default_frame);

        initActionBar();

        // User info can be null at this point, so the title is set only when it exists.
        if (DataContext.getInstance().getUserInfo() != null) {
            updateActionBarTitle(DataContext.getInstance().getUserInfo().login);
        }

        // Root fragments are committed only on a fresh start; after recreation the fragment
        // manager restores its own fragments, and committing again would stack duplicates.
        if (savedInstanceState == null) {
            if (MainActivityContext.getInstance().getStartFromReplenishment()) {
                // Account goes in as the root without a back stack entry and replenishment goes on
                // top with one, so Back from replenishment lands on the account screen.
                commitFragment(R.id.default_frame_container, new AccountFragment(), false);
                commitFragment(R.id.default_frame_container, new ReplenishmentMethodSelectFragment(), true);
            }
            else {
                commitFragment(R.id.default_frame_container, new MarketWatchFragment(), false);
            }
        }
        else {
            mIgnoredViewId = savedInstanceState.getInt(IGNORED_VIEW_ID);
            // Guards the -1 sentinel meaning that no view was ignored before recreation.
            if (mIgnoredViewId >= 0) {
                ignoreViewForSlidingMenu(mIgnoredViewId);
            }
        }

        // Registered after the initial commits; every later back stack change goes through
        // onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        NewsLinkPhrasesMaster.getInstance().init(this);
        NewsKeyWordsMaster.getInstance().init(this);
        
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart so an empty DataContext sends the user to LoginActivity
        // through relogin, which also finishes this activity.
        checkContext();
        super.onStart();

        // Clears any touch block left from before the activity stopped.
        setDisplayBlocked(false);

        mBindHelper.onBind(this);

        startNewsServiceIfNeeded();

        AnalyticUtils.startGoogle(this);
    }
    
    private void startNewsServiceIfNeeded() {
        // Binding depends only on the stored preference; the trader level is checked separately in
        // onLevelChanged.
        if (mNewsPreferences.getEnabled()) {
            mNewsBindHelper.onBind(this);
        }
    }

    private void checkContext() {
        final DataContext dataContext = DataContext.getInstance();
        if (dataContext.isEmpty()) {
            // An empty shared data context leaves the screen with nothing to show, so the user
            // goes back through login.
            relogin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(IGNORED_VIEW_ID, mIgnoredViewId);
    }

    @Subscribe
    public void onLevelChanged(ChangeLevelEvents.Out.NotifyUI e) {
        setDisplayBlocked(false);

        MenuFragment menuFragment = new MenuFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MenuFragment.ID, 0);
        menuFragment.setArguments(bundle);
        commitFragment(R.id.sliding_menu_frame, menuFragment, false);


        TRADER_SKILL_LEVEL currentSkill = DataContext.getInstance().getUserInfo().skillLevel;

        if (currentSkill == TRADER_SKILL_LEVEL.LEVEL1) {
            unbindNews();
        }
        else {
            startNewsServiceIfNeeded();
        }

    }

    @Subscribe
    public void onFragmentMenuItemSelected(FragmentMenuItemSelectedEvent e) {
        // The menu is toggled on every selection, but the container is replaced only when the
        // event reports a changed item. Replacements go in without a back stack entry, so each
        // menu choice becomes the new root.
        toggle();
        if (e.isChanged) {
            // Any earlier ignored view is dropped first, so only the chart case below leaves the
            // container ignored by the sliding menu.
            getSlidingMenu().clearIgnoredViews();
            mIgnoredViewId = -1;

            showDefaultActionBar();

            switch (e.item.id) {
                case R.id.menu_changelevel:
                    commitFragment(R.id.default_frame_container, new ChangeLevelFragments(), false);
                    break;
                case R.id.menu_price:
                    commitFragment(R.id.default_frame_container, new MarketWatchFragment(), false);
                    break;
                case R.id.menu_chart:
                    commitFragment(R.id.default_frame_container, ChartFragment.newInstance(false), false);
                    // The chart's container is ignored by the sliding menu, so touches on the
                    // chart are not taken as menu slides.
                    ignoreViewForSlidingMenu(R.id.default_frame_container);
                    break;
                case R.id.menu_deal:
                    commitFragment(R.id.default_frame_container, new PositionsFragment(), false);
                    break;
                case R.id.menu_bill:
                    commitFragment(R.id.default_frame_container, new AccountFragment(), false);
                    break;
                case R.id.menu_news:
                    commitFragment(R.id.default_frame_container, new NewsFragment(), false);
                    break;
                case R.id.menu_academy:
                    commitFragment(R.id.default_frame_container, new AcademyFragment(), false);
                    break;
                case R.id.menu_analytics:
                    commitFragment(R.id.default_frame_container, new AnalyticsFragment(), false);
                    break;
                case R.id.menu_reports:
                    commitFragment(R.id.default_frame_container, new ReportsFragment(), false);
                    break;
                case R.id.menu_settings:
                    commitFragment(R.id.default_frame_container, new MainSettingsFragment(), false);
                    break;
                case R.id.menu_info:
                    commitFragment(R.id.default_frame_container, new InformationMainFragment(), false);
                    break;
                case R.id.menu_help_center:
                    // Help center opens an external link instead of a fragment; exit asks for
                    // confirmation through CloseAppDialog.
                    openLink(getString(R.string.link_support));
                    break;
                case R.id.menu_exit:
                    showDialog(new CloseAppDialog());
                    break;
            }
        }
    }


    protected void onStop() {
        super.onStop();

        // Releases the core services each time the activity stops; onStart binds them again.
        mBindHelper.onUnbind(this);

        unbindNews();

        AnalyticUtils.stopGoogle(this);
    }
    
    private void unbindNews() {
        try {
        	// The news helper may never have been bound, because news was disabled or the level is
        	// LEVEL1. The IllegalArgumentException from unbinding is ignored, so stopping still
        	// works in that case.
        	mNewsBindHelper.onUnbind(this);
        } catch (IllegalArgumentException e) {}
        // Cached news is cleared every time, so a later bind starts from an empty news state.
        DataContext.getInstance().resetNews();
    }


    public void onBackPressed() {
        // Back is handled in order: first whatever dispatchBackPressed consumes, then the root
        // screen, then the back stack.
        if (dispatchBackPressed()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // At the root, the market watch fragment may step back inside itself. Otherwise the
            // task moves to the background instead of finishing, so the bound state and data stay
            // alive.
            if (!graphBackAvailable()) {
                moveTaskToBack(true);
            }
        } else {
            // An entry is popped only when neither the wizard final step nor the close-position
            // screen reports locked or may-cancel. If either does, Back is ignored and that
            // fragment keeps control.
            if (!isLocked() && !isMayCancel()) {
                super.onBackPressed();
            }
        }
    }

    private boolean graphBackAvailable() {
        // Reports true only after it has already performed the inner back step, so the caller must
        // not do anything further.
        final MarketWatchFragment fr = (MarketWatchFragment) FragmentUtils.getFragmentByTag(getSupportFragmentManager(), MarketWatchFragment.class);
        if (fr != null && fr.availableBack()) {
            fr.doBack();
            return true;
        }
        return false;
    }

    /**
     * составная характеристика, которая обобщает признак блокировки для разных фрагментов
     */
    private boolean isLocked() {
        return wizardLocked() || closePositionLocked();
    }

    private boolean wizardLocked() {
        // Looks up the fragment by its class-based tag; a missing fragment counts as not locked.
        final WizardFinalStepFragment wizFr = (WizardFinalStepFragment) FragmentUtils.getFragmentByTag(getSupportFragmentManager(), WizardFinalStepFragment.class);
        return wizFr != null && wizFr.isLocked();
    }

    private boolean closePositionLocked() {
        final ClosePositionFragment cpf = (ClosePositionFragment) FragmentUtils.getFragmentByTag(getSupportFragmentManager(), ClosePositionFragment.class);
        return cpf != null && cpf.isLocked();
    }

    /**
     * составной признак возможности отмены, для разных фрагментов
     */
    private boolean isMayCancel() {
        return wizardMayCancel() || closeMayCancel();
    }

    private boolean wizardMayCancel() {
        // Same lookup as wizardLocked, but it reads the may-cancel flag; a missing fragment counts
        // as false.
        final WizardFinalStepFragment wizFr = (WizardFinalStepFragment) FragmentUtils.getFragmentByTag(getSupportFragmentManager(), WizardFinalStepFragment.class);
        return wizFr != null && wizFr.isMayCancel();
    }

    private boolean closeMayCancel() {
        final ClosePositionFragment cpf = (ClosePositionFragment) FragmentUtils.getFragmentByTag(getSupportFragmentManager(), ClosePositionFragment.class);
        return cpf != null && cpf.isMayCancel();
    }

    @Subscribe
    public void onCloseApp(CloseAppEvent e) {
        // Tells the calling activity the session ended without a result before finishing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackStackChanged() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        // The sliding menu can slide only on root screens; any pushed entry disables it. For
        // example, one open close-position screen gives a count of 1 and disables sliding.
        if (entryCount > 0) {
            getSlidingMenu().setSlidingEnabled(false);
        } else {
            getSlidingMenu().setSlidingEnabled(true);

            // Back at the root, the title returns to the login name unless a settings, reports,
            // information or news fragment is present; those four are left with whatever title
            // they set.
            boolean settingsFrVisible = FragmentUtils.getFragmentByTag(getSupportFragmentManager(), MainSettingsFragment.class) != null;
            boolean reportsFrVisible = FragmentUtils.getFragmentByTag(getSupportFragmentManager(), ReportsFragment.class) != null;
            boolean infoFrVisible = FragmentUtils.getFragmentByTag(getSupportFragmentManager(), InformationMainFragment.class) != null;
            boolean newsFrVisible = FragmentUtils.getFragmentByTag(getSupportFragmentManager(), NewsFragment.class) != null;

            if(!settingsFrVisible && !reportsFrVisible && !infoFrVisible && !newsFrVisible)
                updateActionBarTitle(DataContext.getInstance().getUserInfo().login);
        }
    }

    @Subscribe
    public void onStartLoginActivity(StartLoginActivity e) {
        relogin();
    }

    @Subscribe
    public void onViewPagerPageSelected(ViewPagerPageSelectedEvent e) {
        // Any page other than 0 is treated as the chart: the container is ignored by the sliding
        // menu and the chart item is highlighted. Page 0 undoes that and highlights prices.
        if (e.position != 0) {
            ignoreViewForSlidingMenu(R.id.default_frame_container);
            selectMenuItem(R.id.menu_chart);
        } else {
            getSlidingMenu().clearIgnoredViews();
            mIgnoredViewId = -1;
            selectMenuItem(R.id.menu_price);
        }
    }

    @Subscribe
    public void onSetScreenOrientation(ChangeScreenOrientationEvent e) {
        setRequestedOrientation(e.screenOrientation);
    }

    @Subscribe
    public void onDepositUpdated(DataChangedEvent.DepositChanged e) {
        // The event's deposit is formatted with the action bar's secondary text color and written
        // into the custom action bar view.
        updateActionBarDeposit(StringFormatUtils.formatMoneyValue(e.deposit.doubleValue(), -1, getResources().getColor(
                R.color.ab_second_text_color)));
    }

    @Subscribe
    public void onChartLongClicked(ShowDialogEvent.AvailableTradeOperation.FromChart e) {
        showDialog(AvailableTradeOperationDialogFragment.newInstance(e.instrument, false));
    }

    @Subscribe
    public void onPositionsLongClicked(ShowDialogEvent.AvailableTradeOperation.FromPositions e) {
        showDialog(AvailableTradeOperationDialogFragment.newInstance(e.instrument, false));
    }

    @Subscribe
    public void onReportButtonClicked(OpenReportEvent e) {
        // Replaces the root with reports without a back stack entry and syncs the menu highlight,
        // as a menu choice would.
        commitFragment(R.id.default_frame_container, new ReportsFragment(), false);
        selectMenuItem(R.id.menu_reports);
    }

    @Subscribe
    public void onTradeOperationSelected(TradeOperationSelectedEvent e) {
        // Close and change-limitation need both an instrument and an open position for it in
        // DataContext. When either is missing the event does nothing. When both exist, the sliding
        // menu is closed and the screen is pushed onto the back stack.
        if (e.tradeOperation == TradeOperationSelectedEvent.TradeOperation.OPEN_POSITION) {
            openNewPosition(e.instrument);
        } else if (e.tradeOperation == TradeOperationSelectedEvent.TradeOperation.CLOSE_POSITION) {
            if (e.instrument != null) {
                PositionDL position = DataContext.getInstance().getOpenPositionForInstrument(e.instrument);
                if (position != null) {
                    if (getSlidingMenu().isMenuShowing()) {
                        getSlidingMenu().toggle();
                    }
                    commitFragment(R.id.default_frame_container, ClosePositionFragment.newInstance(position),
                            true);
                }
            }
        } else if (e.tradeOperation == TradeOperationSelectedEvent.TradeOperation.CHANGE_LIMITATION) {
            if (e.instrument != null) {
                PositionDL position = DataContext.getInstance().getOpenPositionForInstrument(e.instrument);
                if (position != null) {
                    if (getSlidingMenu().isMenuShowing()) {
                        getSlidingMenu().toggle();
                    }
                    commitFragment(R.id.default_frame_container, ChangeLimitationFragment.newInstance(position),
                            true);
                }
            }
        }
    }

    @Subscribe
    public void onLinkClicked(OpenLinkEvent e) {
        openLink(e.link);
    }

    private void openLink(String link) {
        // Hands the link to whichever app handles ACTION_VIEW for the parsed URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(link));
        startActivity(browserIntent);
    }

    @Subscribe
    public void startNewFragment(ChangeFragmentEvent e) {
        // Generic navigation: closes the menu if it is open, then commits the fragment from the
        // event, with a back stack entry only if the event asks for one.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }
        commitFragment(R.id.default_frame_container, e.fragment, e.addToBackStack);
    }

    @Subscribe
    public void popBackStack(PopBackStackEvent e) {
        // popToFirstFragment clears every entry and returns to the root screen; otherwise only the
        // top entry is popped.
        if (e.popToFirstFragment) {
            FragmentUtils.popEntireBackStack(getSupportFragmentManager());
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onShowIncreaseDepositDialog(ShowDialogEvent.IncreaseDeposit e) {
        showDialog(DepositUpDialog.newInstance(e.currentDepositSize));
    }

    @Subscribe
    public void onShowPickDateDialog(ShowDialogEvent.PickDate e) {
        showDialog(e.datePickerDialog);
    }

    @Subscribe
    public void onShowConnectionLostDialog(ShowDialogEvent.ConnectionLost e) {
        showDialog(e.connectionLostDialog);
    }

    @Subscribe
    public void onShowServerVersionInfoDialog(ShowDialogEvent.ServerVersionsInfo e) {
        showDialog(new ServerInfoDialog());
    }

    @Subscribe
    public void onConnectionWithDealingLose(NotConnectedToDealingEvent e) {
        // A lost dealing connection unblocks touches, resets any level change in progress to -1 in
        // the change-level list, shows an error dialog and plays the error sound.
        setDisplayBlocked(false);

        final ChangeLevelFragments fr = (ChangeLevelFragments) getFragmentByTag(ChangeLevelFragments.class);
        if (fr != null && fr.getChangeLevelListAdapter() != null) {
            fr.getChangeLevelListAdapter().setChangingLevel(-1);
        }

        AlertDialog.AlertDialogBuilder builder =
                new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                        getResources().getDrawable(R.drawable.ic_alerts))
                        .setTitle(R.string.error).setMessage(R.string.not_connection_with_dealing_server)
                        .setErrorCodeMessage(getString(R.string.error_message_code) + ": M" + 100)
                        .setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {

                            @Override
                            public void onClick(View v, BaseDialogFragment dialog) {
                                dialog.dismiss();
                            }
                        });

        builder.build().show(getSupportFragmentManager(), "Alert");
        AudioService.play(MainActivity.this, AudioPreferences.AudioType.ERROR);
    }

    @Subscribe
    public void onLoginInOtherTerminal(LoginInOtherTerminalEvent e) {
        // Passes the server's message and code to LoginActivity and finishes, so this screen
        // cannot be reached with Back.
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.putExtra(LoginActivity.KEY_LOGIN_MESS, e.message);
        intent.putExtra(LoginActivity.KEY_LOGIN_CODE, e.code);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onAccountInfoChanged(DataChangedEvent.UserInfoChanged e) {
        // Unlike onDepositUpdated, this takes the deposit from the shared user info, not from the
        // event.
        updateActionBarDeposit(StringFormatUtils.formatMoneyValue(DataContext.getInstance().getUserInfo().deposit,
                -1, getResources().getColor(R.color.ab_second_text_color)));
    }

    @Subscribe
    public void onQuoteTypeChanged(ChangeQuoteTypeEvents.Out.Successful e) {
        CustomToast.show(MainActivity.this, R.string.settings_quoting_change_successful, Toast.LENGTH_SHORT);
    }

    @Subscribe
    public void onShowAudioSelectDialog(ShowDialogEvent.AudioSelect e) {
        showDialog(e.dialog);
    }

    @Subscribe
    public void onHistoryReceived(final HistoryTicksResponseEvent e) {
        //this is just a stub
    }
    
    @Subscribe
    public void onHistoryRequest(final HistoryTicksRequestEvent e) {
    	
    }

    @Subscribe
    public void onHistoryserviceRequest(final HistoryCandlesRequestEvent e) {
    	
    }
    
    @Subscribe
    public void onChangeQuoteTypeReject(ChangeQuoteTypeEvents.Out.Reject e) {
        AlertDialog alertDialog =
                new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                        android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.message)
                        .setErrorCodeMessage(getResources().getString(R.string.error_message_code) + ": " + e.errorCode)
                        .setMessage(e.errorMessage)
                        .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {

                            @Override
                            public void onClick(View v, BaseDialogFragment dialog) {
                                dialog.dismiss();
                            }
                        }).build();
        alertDialog.show(getSupportFragmentManager(), "reject_message");
        AudioService.play(MainActivity.this, AudioPreferences.AudioType.ERROR);
    }

    @Subscribe
    public void onPositionAutoClosed(PositionsAutoClosedEvents.Out.PositionsAutoClosed e) {
        // The event is stored before the dialog check. Events that arrive while the dialog is
        // already open are still collected, and a single confirmation pass covers all of them.
        AutoCloseContext.getInstance().markAsShown(e);

        // The fixed tag allows at most one auto-close dialog at a time.
        if (getSupportFragmentManager().findFragmentByTag("auto_closed_message") == null) {
            AlertDialog.AlertDialogBuilder alertDialogBuilder =
                    new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                            android.R.drawable.ic_dialog_alert).setTitle(R.string.auto_position_close_dialog_title)
                            .setPositiveButton(R.string.auto_position_close_dialog_open_reports_button,
                                    new BaseDialogFragment.DialogOnClickListener() {

                                        @Override
                                        public void onClick(View v, BaseDialogFragment dialog) {
                                            // Opening reports pushes the reports screen onto the
                                            // back stack, then confirms every collected event, as
                                            // the close button also does.
                                            commitFragment(R.id.default_frame_container, new ReportsFragment(), true);
                                            sendAutoCloseConfirm();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.close, new BaseDialogFragment.DialogOnClickListener() {

                        @Override
                        public void onClick(View v, BaseDialogFragment dialog) {
                            sendAutoCloseConfirm();
                            dialog.dismiss();
                        }
                    });
            // The message depends on the reason: limitation closes differ by isOnlineChange, and
            // stop-out has its own text. Any other reason leaves the dialog without a message.
            if (e.reason == PositionsAutoClosedEvents.ReasonOfClosing.CLOSED_BY_LIMITATION) {
                if (e.isOnlineChange) {
                    alertDialogBuilder.setMessage(R.string.auto_position_close_by_limitation_online_message);
                } else {
                    alertDialogBuilder.setMessage(R.string.auto_position_close_by_limitation_offline_message);
                }
            } else if (e.reason == PositionsAutoClosedEvents.ReasonOfClosing.CLOSED_BY_STOP_OUT) {
                alertDialogBuilder.setMessage(R.string.auto_position_close_by_stop_out_message);
            }

            alertDialogBuilder.build().show(getSupportFragmentManager(), "auto_closed_message");
        }
    }

    private void sendAutoCloseConfirm() {
        // Posts one confirmation per collected event, then resets the context so those events are
        // not confirmed again. For example, three closes collected while one dialog was open
        // produce three confirmation posts.
        final Collection<PositionsAutoClosedEvents.Out.PositionsAutoClosed> autoCloseds =
                AutoCloseContext.getInstance().getShown();
        for (final PositionsAutoClosedEvents.Out.PositionsAutoClosed autoClosed : autoCloseds) {
            BusProvider.getInstance().post(new PositionsAutoClosedEvents.In.ConfirmPositionsAutoClosed(autoClosed));
        }
        AutoCloseContext.getInstance().reset();
    }

    @Subscribe
    public void onAccountOpened(AccountOpenedEvent e) {
        // The result intent carries the event's force-login flag back to the caller together with
        // RESULT_OK.
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.putExtra(LoginActivity.FORCE_LOGIN_KEY, e.ForceLogin);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Subscribe
    public void onReportResult(ReportsEvents.Out.Successful e) {
    	
        // The HTML report opens on the back stack after the sliding menu is closed, so Back
        // returns to the reports form.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }
        ReportsResultFragment rrf = ReportsResultFragment.newInstance(e.HTMLContent);
        FragmentUtils.commitFragment(getSupportFragmentManager(), R.id.default_frame_container, rrf, true);
       
    }
    
    @Subscribe
    public void onDealerMessageReceived(ShowDialogEvent.DealerMessage e) {

        String title = e.title;
        // A null or empty title falls back to the generic message string.
        if(title == null || title.equals("")) {
        	title = getString(R.string.message);
        }
    	
        AlertDialog.AlertDialogBuilder builder =
                new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                        getResources().getDrawable(R.drawable.ic_alerts))
                        .setTitle(title).setMessage(e.body)
                        .setNegativeButton(getString(R.string.close), new BaseDialogFragment.DialogOnClickListener() {

                            @Override
                            public void onClick(View v, BaseDialogFragment dialog) {
                                dialog.dismiss();
                            }
                        });

        builder.build().show(getSupportFragmentManager(), "Alert");
        AudioService.play(MainActivity.this, AudioPreferences.AudioType.CLIENT_MESSAGE);
    }

    @Subscribe
    public void onNotWorkTimeEvent(NotWorkTimeEvent.OnStart e) {
        // The alert and the client-message sound are produced only for a non-null event.
        if (e != null) {
            AlertDialog.AlertDialogBuilder builder =
                    new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                            getResources().getDrawable(R.drawable.ic_alerts))
                            .setTitle(getString(R.string.message)).setMessage(e.message)
                            .setNegativeButton(getString(R.string.close), new BaseDialogFragment.DialogOnClickListener() {

                                @Override
                                public void onClick(View v, BaseDialogFragment dialog) {
                                    dialog.dismiss();
                                }
                            });

            builder.build().show(getSupportFragmentManager(), "Alert");
            AudioService.play(MainActivity.this, AudioPreferences.AudioType.CLIENT_MESSAGE);
        }
    }

    private void relogin() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // Starts login with its progress indicator shown and finishes this activity.
        intent.putExtra(LoginFragment.SHOW_PROGRESS, true);
        startActivity(intent);
        finish();
    }

    private void updateActionBarDeposit(SpannableString depositSize) {
        // The deposit and title live in the action bar's custom view, so both updaters expect that
        // view to be in place.
        TextView depositSizeTV =
                (TextView) getSupportActionBar().getCustomView().findViewById(R.id.ab_deposit_size_value);
        depositSizeTV.setText(depositSize);
    }

    private void updateActionBarTitle(String title) {
        TextView titleTV = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
        titleTV.setText(title);
    }

    private void showDefaultActionBar() {
        // Makes the deposit visible again and resets the title to the login name before a new root
        // screen is committed.
        View actionBarView = getSupportActionBar().getCustomView();
        actionBarView.findViewById(R.id.ab_deposit_size_value).setVisibility(View.VISIBLE);
        TextView title = (TextView) actionBarView.findViewById(R.id.ab_title);
        title.setText(DataContext.getInstance().getUserInfo().login);
    }

    private void ignoreViewForSlidingMenu(int viewId) {
        // Stores the id as well, so onSaveInstanceState can persist it and onCreate can re-apply
        // it after recreation.
        mIgnoredViewId = viewId;
        getSlidingMenu().addIgnoredView(findViewById(viewId));
    }

    private void openNewPosition(InstrumentDL instrument) {
        DataContext context = DataContext.getInstance();
        // Two checks in order: at least one instrument must have no open position, then there must
        // be enough money for this instrument. With no free instruments, M103 is shown even if
        // money would suffice; with free instruments but too little money, M102 is shown.
        if (context.getInstrumentsWithoutOpenPositions().size() > 0) {
            if (context.enoughMoneyToOpenPosition(instrument)) {
                if (getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().toggle();
                }
                // A new position starts the wizard on the back stack, after the sliding menu is
                // closed.
                commitFragment(R.id.default_frame_container, Step1WizardFragment.newInstance(instrument), true);
            } else {
                showOpenNewPositionError(R.string.not_enough_money_to_open_position, 102);
            }
        } else {
            showOpenNewPositionError(R.string.error_all_positions, 103);
        }
    }

    private void showOpenNewPositionError(int errorMessageId, int errorCode) {
        // Shared error dialog: the message resource plus a code rendered as ": M" followed by the
        // number, then the error sound.
        AlertDialog.AlertDialogBuilder builder =
                new AlertDialog.AlertDialogBuilder(MainActivity.this).setIcon(
                        getResources().getDrawable(R.drawable.ic_alerts)).setTitle(getString(R.string.error))
                        .setMessage(getString(errorMessageId))
                        .setErrorCodeMessage(getString(R.string.error_message_code) + ": M" + errorCode)
                        .setNegativeButton(getString(R.string.close), new BaseDialogFragment.DialogOnClickListener() {

                            @Override
                            public void onClick(View v, BaseDialogFragment dialog) {
                                dialog.dismiss();
                            }
                        });

        builder.build().show(getSupportFragmentManager(), "Alert");
        AudioService.play(MainActivity.this, AudioPreferences.AudioType.ERROR);
    }

    @SuppressWarnings("unused")
    private void closeProgress() {
        ProgressDialog pd = (ProgressDialog) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (pd != null) {
            pd.dismiss();
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
    	// While blocked, it returns true without dispatching, so the touch counts as consumed and
    	// never reaches any view.
    	return !mDisplayBlocked ? super.dispatchTouchEvent(pEvent) : mDisplayBlocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A blocked touch that gets here also clears the current focus before being consumed.
        if (!mDisplayBlocked) {
            return super.onTouchEvent(event);
        }
        getCurrentFocus().clearFocus();
        return mDisplayBlocked;
    }

    /**
     * Public so other code can block or unblock the whole screen.
     */
    public void setDisplayBlocked(boolean displayBlocked) {
        this.mDisplayBlocked = displayBlocked;
    }

    @Subscribe
    public void onChangeNewsServiceEnabled(ChangeNewsServiceEnabledEvent.Start e) {
        // Binds news on request without rechecking the stored preference.
        mNewsBindHelper.onBind(this);
    }


    @Subscribe
    public void onChangeNewsServiceEnabled(ChangeNewsServiceEnabledEvent.Stop e) {
        // Unbinding also clears the cached news in DataContext.
        unbindNews();
    }
}
