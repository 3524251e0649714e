/*
 * Immutable message holding a support-library Fragment and whether the change should be added to
 * the back stack.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

import android.support.v4.app.Fragment;

public class ChangeFragmentEvent {

    public final Fragment fragment;
    public final boolean addToBackStack;

    public ChangeFragmentEvent(Fragment fragment, boolean addToBackStack) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
    }

}
