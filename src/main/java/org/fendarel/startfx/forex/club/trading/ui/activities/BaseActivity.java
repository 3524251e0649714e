package org.fendarel.startfx.forex.club.trading.ui.activities;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MenuFragment;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;

/**
 * Base of the app's activities: the action bar with the title, the deposit and a switch; the
 * sliding menu with the MenuFragment behind the content; back presses offered to the listening
 * fragments first; the activity on the event bus while started.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    private final List<OnBackPressedListener> mOnBackPressedListeners = new ArrayList<OnBackPressedListener>();
    private SlidingMenu mSlidingMenu;
    private boolean mFirstCreation;
    private boolean mStateSaved;
    private final StartEvents mStartEvents = new StartEvents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state means first creation. Subclasses must call super.onCreate before
        // setContentView, which reads this flag.
        mFirstCreation = savedInstanceState == null;
    }

    /**
     * Whether the activity has the sliding menu.
     */
    protected boolean hasSlidingMenu() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!hasSlidingMenu()) {
            super.setContentView(layoutResID);
            return;
        }
        mSlidingMenu = new SlidingMenu(this);
        // The given layout becomes the SlidingMenu's content and the menu layout sits behind it.
        // The SlidingMenu is the activity's root view.
        mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
        mSlidingMenu.setMenu(getLayoutInflater().inflate(R.layout.layout_sliding_menu, null));
        super.setContentView(mSlidingMenu);
        // This runs only on first creation. After a restore the fragment manager brings
        // MenuFragment back, and a second commit would add a duplicate.
        if (mFirstCreation) {
            commitFragment(R.id.sliding_menu_frame, new MenuFragment(), false);
        }
    }

    /**
     * Shows the custom action bar view: title, deposit and the switch, which is hidden until a
     * screen uses it.
     */
    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The up indicator shows only with a sliding menu, where home toggles it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                | (hasSlidingMenu() ? ActionBar.DISPLAY_HOME_AS_UP : 0));
        actionBar.setCustomView(R.layout.layout_action_bar);
    }

    @Override
    protected void onStart() {
        // Registering runs the bus's producers, whose events show dialogs: that needs the fragments'
        // state no longer saved, which super.onStart() clears before it starts the fragments. What
        // the fragments post to the activity from their onStart meanwhile reaches no one; it is
        // kept and handed on once the activity is registered.
        Bus bus = BusProvider.getInstance();
        bus.register(mStartEvents);
        super.onStart();
        // StartEvents is removed before the activity registers, so dead events are no longer
        // collected from here.
        bus.unregister(mStartEvents);
        bus.register(this);
        // Events are replayed in arrival order. One that still has no subscriber becomes a
        // DeadEvent that no one collects and is dropped.
        for (Object event : mStartEvents.events) {
            bus.post(event);
        }
        // The list is cleared so the next start does not replay these again.
        mStartEvents.events.clear();
    }

    /** Collects the events that no one received while the activity starts. */
    private static class StartEvents {
        final List<Object> events = new ArrayList<Object>();

        @Subscribe
        public void onDeadEvent(DeadEvent e) {
            events.add(e.event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is reset only on resume. Between onSaveInstanceState and the next onResume,
        // showDialog does nothing.
        mStateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped, the activity receives no bus events; posts meant for it fall to
        // DeadEvent.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // At the root the home button opens the menu; deeper, the fragments pop the back stack.
        if (item.getItemId() == android.R.id.home && mSlidingMenu != null
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            toggle();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!dispatchBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        // A listener added twice keeps one entry, so it is asked once per back press.
        if (!mOnBackPressedListeners.contains(listener)) {
            mOnBackPressedListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListeners.remove(listener);
    }

    /**
     * Offers the back press to the listeners, newest first, until one consumes it.
     *
     * @return whether a listener consumed it.
     */
    public boolean dispatchBackPressed() {
        // The loop runs over a copy, so a listener may add or remove listeners from within
        // onBackPressed.
        List<OnBackPressedListener> listeners = new ArrayList<OnBackPressedListener>(mOnBackPressedListeners);
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void commitFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        FragmentUtils.commitFragment(getSupportFragmentManager(), containerId, fragment, addToBackStack);
    }

    public Fragment getFragmentByTag(Class<? extends Fragment> cls) {
        return FragmentUtils.getFragmentByTag(getSupportFragmentManager(), cls);
    }

    /**
     * Shows the dialog under its class name; after the state is saved it is not shown.
     */
    public void showDialog(BaseDialogFragment dialog) {
        if (!mStateSaved) {
            // Dialogs of the same class share this tag.
            dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
        }
    }

    /**
     * Highlights the item in the menu without selecting its screen.
     */
    public void selectMenuItem(int menuId) {
        // This is null without a sliding menu or before MenuFragment is added.
        MenuFragment menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame);
        if (menu != null) {
            menu.selectItem(menuId);
        }
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        // Only valid when hasSlidingMenu is true; otherwise mSlidingMenu is null.
        mSlidingMenu.toggle();
    }

}
