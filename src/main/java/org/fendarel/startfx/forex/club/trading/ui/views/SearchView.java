package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search field of the location search: an edit field in the app's font whose query hint is
 * its hint.
 */
public class SearchView extends CustomFontEditText {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The query hint is the field's ordinary hint, so it shows only while the field is empty.
     */
    public void setQueryHint(String hint) {
        setHint(hint);
    }
}
