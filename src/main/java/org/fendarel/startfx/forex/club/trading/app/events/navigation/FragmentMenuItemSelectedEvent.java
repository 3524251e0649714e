/*
 * Immutable message pairing a MenuFragment menu item with the isChanged flag, both fixed when the
 * constructor runs.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

import org.fendarel.startfx.forex.club.trading.ui.fragments.MenuFragment;

public class FragmentMenuItemSelectedEvent {

    public final MenuFragment.Item item;
    public final boolean isChanged;

    public FragmentMenuItemSelectedEvent(MenuFragment.Item item, boolean isChanged) {
        this.item = item;
        this.isChanged = isChanged;
    }
}
