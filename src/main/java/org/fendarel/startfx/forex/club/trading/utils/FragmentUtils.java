package org.fendarel.startfx.forex.club.trading.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

/**
 * Fragment transactions of the app. A fragment's tag is its class's simple name.
 */
public class FragmentUtils {

    public static void commitFragment(FragmentManager fm, int containerId, Fragment fragment, boolean addToBackStack) {
        // Since the tag is the simple class name, two instances of one class share a tag, and
        // getFragmentByTag finds only one of them.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = fm.beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The back stack entry gets the same name as the fragment's tag.
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public static Fragment getFragmentByTag(FragmentManager fm, Class<? extends Fragment> cls) {
        return fm.findFragmentByTag(cls.getSimpleName());
    }

    /**
     * Pops every entry of the back stack, the first one included.
     */
    public static void popEntireBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            // Popping from the first entry, inclusive, empties the stack. Like any popBackStack,
            // this runs later, not during this call.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * @return the page fragment at the position that a FragmentPagerAdapter added to the pager.
     */
    public static Fragment getFragmentFromPager(FragmentManager fm, ViewPager pager, int position) {
        // This is the tag FragmentPagerAdapter gives its pages. The result is null for a page it
        // has not created yet.
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private FragmentUtils() {
    }

}
