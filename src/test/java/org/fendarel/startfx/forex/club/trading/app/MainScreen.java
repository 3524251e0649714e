package org.fendarel.startfx.forex.club.trading.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.stubs.StubServers;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MenuFragment;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen after a login against the stand-in servers, for the screen tests: the rule
 * starts the servers and points the app at them; {@link #open} logs in on the login screen as a
 * user does; the rest are the user's moves (menu, back) and a wait for the screen they lead to.
 * Use with {@code @Config(shadows = ShadowServiceHost.class)}.
 */
public class MainScreen extends ExternalResource {

    private StubServers mServers;
    /**
     * Index 0 is the login screen and 1 the main screen; null while no screen is open.
     */
    private ActivityController<?>[] mScreens;

    @Override
    protected void before() throws Throwable {
        mServers = new StubServers(0);
        mServers.start();
        mServers.pointApp(RuntimeEnvironment.getApplication());
        // The DataContext instance outlives a test, so its dealing data is reset before each one.
        DataContext.getInstance().resetDealing();
    }

    @Override
    protected void after() {
        // The screens end first, while the servers still answer.
        close();
        mServers.stop();
    }

    /** The user leaves the app: the main screen pauses, stops and saves its state. */
    public void leave() {
        // Leaves the main screen stopped; comeBack restarts it from this state.
        mScreens[1].pause().stop().saveInstanceState(new Bundle());
    }

    /** The user comes back to the app: the main screen restarts and resumes. */
    public void comeBack() {
        mScreens[1].restart().resume();
        // Lets the work queued by resuming run before the test looks at the screen.
        StubSession.idleFor(0);
    }

    /** The device turns: the main screen is recreated from its saved state. */
    public MainActivity recreate() {
        mScreens[1].recreate();
        StubSession.idleFor(0);
        return activity();
    }

    /** Ends the main and the login screens, as Android does once they finish. */
    public void close() {
        if (mScreens != null) {
            // The main screen ends before the login screen that opened it.
            mScreens[1].pause().stop().destroy();
            mScreens[0].pause().stop().destroy();
            // Setting null lets after() call close again once a test has already closed the
            // screens.
            mScreens = null;
        }
    }

    public StubServers servers() {
        return mServers;
    }

    /** Logs in on the login screen and opens the main screen. */
    public MainActivity open(String login, String password) {
        mScreens = StubSession.openMainScreen(login, password);
        return activity();
    }

    public MainActivity activity() {
        return (MainActivity) mScreens[1].get();
    }

    /** Opens the sliding menu and taps the item. */
    public void menu(int menuId) {
        activity().toggle();
        ListView list = menuList();
        int position = menuPosition(menuId);
        // Fails with the menu id when the item is missing, instead of clicking position -1.
        Assert.assertTrue("no menu item " + menuId, position >= 0);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Whether the sliding menu lists the item. */
    public boolean menuHas(int menuId) {
        return menuPosition(menuId) >= 0;
    }

    private ListView menuList() {
        return (ListView) activity().findViewById(R.id.sliding_menu_frame).findViewById(android.R.id.list);
    }

    private int menuPosition(int menuId) {
        ListView list = menuList();
        for (int i = 0; i < list.getCount(); i++) {
            // Every adapter item must be a MenuFragment.Item, or this cast throws.
            if (((MenuFragment.Item) list.getItemAtPosition(i)).id == menuId) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the view of the current screen (or of the activity) with the id. */
    public void click(int viewId) {
        View view = activity().findViewById(viewId);
        Assert.assertNotNull("no view " + viewId, view);
        // These checks match what a tap needs: the view is shown, clickable and enabled, so the
        // test fails where a user could not tap.
        Assert.assertTrue("view " + viewId + " is not shown", view.isShown());
        Assert.assertTrue("view " + viewId + " does not take a tap", view.isClickable() && view.isEnabled());
        view.performClick();
    }

    /** Waits until the screen shown in the content frame is of the class and resumed. */
    public <T extends Fragment> T waitForScreen(final Class<T> screen) {
        StubSession.waitFor(screen.getSimpleName(), () -> {
            Fragment shown = activity().getSupportFragmentManager().findFragmentById(R.id.default_frame_container);
            return screen.isInstance(shown) && shown.isResumed();
        });
        // The fragment is looked up again after the wait, so the returned one is the resumed one
        // the check saw.
        return screen.cast(activity().getSupportFragmentManager().findFragmentById(R.id.default_frame_container));
    }

    /** Waits for the dialog the activity shows under its class name. */
    public <T extends Fragment> T waitForDialog(final Class<T> dialog) {
        StubSession.waitFor(dialog.getSimpleName(), () -> {
            Fragment shown = activity().getFragmentByTag(dialog);
            return shown != null && shown.isResumed();
        });
        return dialog.cast(activity().getFragmentByTag(dialog));
    }

    /** The back key. */
    public void back() {
        activity().onBackPressed();
        StubSession.idleFor(0);
    }

    /** A view of the action bar (title, deposit, switch). */
    public View actionBar(int viewId) {
        return activity().getSupportActionBar().getCustomView().findViewById(viewId);
    }
}
