package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AvailableTradeOperationDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.FixedPriceControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.InstantControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.Step1WizardFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.Step2WizardFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardFinalStepFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardSetLimitationFragment;
import org.junit.Assert;

/**
 * The trading screens as a user drives them, logged in as the demo account against the stand-in
 * servers: menu items, the screen in the main frame, the trade operation dialog, long presses and
 * clicks. A test's {@code @Rule}.
 */
public class TradeScreens extends MainScreen {

    /**
     * The demo login, also used as the account key in the dealing stub's queries.
     */
    public static final String DEMO = DealingServer.DEMO_LOGIN;

    public MainActivity activity;

    /** Starts the stand-in servers and logs in to the main screen as the demo account. */
    @Override
    protected void before() throws Throwable {
        // MainScreen.before starts the servers, so it has to run before open logs in to them.
        super.before();
        activity = open(DEMO, DealingServer.DEMO_PASSWORD);
    }

    public DealingServer dealing() {
        return servers().dealing;
    }

    public static InstrumentDL instrument(String name) {
        return DataContext.getInstance().getInstrument(name);
    }

    /** Opens the screen of a menu item as a user does: the menu, then the item. */
    public <T extends Fragment> T menu(int menuId, Class<T> screen) {
        menu(menuId);
        return waitForScreen(screen);
    }

    /** Waits until the main frame shows the screen, resumed, and returns it. */
    public <T extends Fragment> T screen(Class<T> screen) {
        return waitForScreen(screen);
    }

    /** Waits for the trade operation dialog and taps one of its operations. */
    public void chooseOperation(int operationId) {
        StubSession.waitFor("the trade operations dialog",
                () -> activity.getFragmentByTag(AvailableTradeOperationDialogFragment.class) != null);
        BaseDialogFragment dialog = (BaseDialogFragment) activity.getFragmentByTag(AvailableTradeOperationDialogFragment.class);
        // Runs queued main-thread work so the dialog's views exist and are shown before the
        // lookup.
        StubSession.idleFor(0);
        View operation = dialog.findViewById(operationId);
        Assert.assertTrue("the dialog offers " + activity.getResources().getResourceEntryName(operationId), operation.isShown());
        operation.performClick();
    }

    /** A finger held on the view past the long-press timeout. */
    public static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        // The press lands in the middle of the view.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        // 800 ms of app time, past the long-press timeout, however slow the machine is.
        while (SystemClock.uptimeMillis() - now < 800) {
            StubSession.idleFor(20);
        }
        // The up event keeps the down time of the press, so the two events form one gesture.
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        // Obtained events go back to the pool and must not be used after this.
        down.recycle();
        up.recycle();
    }

    /** Long-presses a row of a list (the list takes the row's long click as its item's). */
    public static void longPressRow(ListView list, int position) {
        // Lets the list lay out its rows first; before that, getChildAt returns null.
        StubSession.idleFor(0);
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted. For example, position 5 with row 3 first on screen is child 2. A row that is
        // off screen has no child here.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
    }

    /**
     * From a long press on the chart through the wizard's steps as a user goes: "open position",
     * a rise, the lot typed in, no take profit, no stop loss.
     *
     * @return the final step, with its controls fragment resumed.
     */
    public WizardFinalStepFragment wizardFromTheChart(String lot) {
        ChartFragment chart = menu(R.id.menu_chart, ChartFragment.class);
        longPress(chart.getView().findViewById(R.id.char_view));
        chooseOperation(R.id.available_trade_operation_open_position);

        Step1WizardFragment step1 = screen(Step1WizardFragment.class);
        tap(step1, R.id.wizard_rise_in_price);
        tap(step1, R.id.wizard_next_button);

        Step2WizardFragment step2 = screen(Step2WizardFragment.class);
        ((EditText) step2.getView().findViewById(R.id.wizard_volume_of_deal)).setText(lot);
        tap(step2, R.id.wizard_next_button);

        // On the limit steps "no limit" is checked already, but Next comes up disabled until an
        // option is tapped (WizardSetLimitationFragment enables it before its presets are set).
        final WizardSetLimitationFragment takeProfit = screen(WizardSetLimitationFragment.class);
        tap(takeProfit, R.id.wizard_no_limit);
        tap(takeProfit, R.id.wizard_next_button);
        // Both limit steps are the same class, so the test waits for a new instance in the frame.
        // Without this wait, the take profit step would be tapped a second time.
        StubSession.waitFor("the stop loss step", () -> screen(WizardSetLimitationFragment.class) != takeProfit);
        WizardSetLimitationFragment stopLoss = screen(WizardSetLimitationFragment.class);
        tap(stopLoss, R.id.wizard_no_limit);
        tap(stopLoss, R.id.wizard_next_button);

        final WizardFinalStepFragment finalStep = screen(WizardFinalStepFragment.class);
        // The controls are a child fragment added after the final step appears. Tapping them
        // before they are resumed would reach a half-built fragment.
        StubSession.waitFor("the deal controls", () -> controls(finalStep) != null && controls(finalStep).isResumed());
        return finalStep;
    }

    /** The deal controls a screen hosts: instant or fixed price, whichever it chose. */
    public static Fragment controls(Fragment screen) {
        FragmentManager children = screen.getChildFragmentManager();
        Fragment instant = children.findFragmentByTag(InstantControlsFragment.class.getSimpleName());
        // Both kinds are tagged with their simple class name. Instant is checked first, and the
        // result is null if neither kind is there yet.
        return instant != null ? instant : children.findFragmentByTag(FixedPriceControlsFragment.class.getSimpleName());
    }

    /** Taps a view of the fragment once it is enabled. */
    public static void tap(final Fragment fragment, int viewId) {
        final View view = fragment.getView().findViewById(viewId);
        // Screens enable their buttons only once they are ready, and the wait message names the
        // view by its resource name.
        StubSession.waitFor("enabled " + fragment.getResources().getResourceEntryName(viewId), view::isEnabled);
        view.performClick();
    }

    /**
     * Buys the lot on the instrument at its last quote through the dealing service, as the deal
     * screens do, and waits until the server and the app have the position: the start of the
     * jobs that work on an open position.
     */
    public PositionDL buy(String name, long lot) {
        final InstrumentDL instrument = instrument(name);
        // The open event carries the last quote tick, so one must have arrived first.
        StubSession.waitFor("a quote of " + name, () -> DataContext.getInstance().getLastQuoteTick(name) != null);
        DealParametersDL deal = new DealParametersDL();
        deal.instrumentDL = instrument;
        deal.lot = lot;
        deal.positionType = PositionDL.PositionType.LONG;
        // Posted on the bus, as the deal screens do. The dealing service picks it up from there.
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal, DataContext.getInstance().getLastQuoteTick(name)));
        StubSession.waitFor("the open position on " + name,
                () -> DataContext.getInstance().getOpenPositionForInstrument(instrument) != null);
        // The server must hold exactly the requested lot, not a rounded or partial one.
        Assert.assertEquals(lot, dealing().getPositionLot(DEMO, instrument.instrId));
        return DataContext.getInstance().getOpenPositionForInstrument(instrument);
    }
}
