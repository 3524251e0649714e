package org.fendarel.startfx.forex.club.trading.ui.fragments.news;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Placeholder adapter installed while news history is loading, so the list is non-null yet shows
 * no rows.
 */
public class EmptyAdapter extends ArrayAdapter<Object> {
    public EmptyAdapter(Context context) {
        // Resource id -1 means no row layout; safe only because the adapter never holds items.
        super(context, -1);
    }

    // Always reports content so the list does not fall back to its empty view.
    @Override
    public boolean isEmpty() {
        return false;
    }
}
