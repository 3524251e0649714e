/*
 * An EditText that passes itself to TypefaceUtils.loadTypeface at the end of each constructor,
 * with all input behaviour left to the platform class.
 */
package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.fendarel.startfx.forex.club.trading.utils.TypefaceUtils;

public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context) {
        super(context);
        TypefaceUtils.loadTypeface(this);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.loadTypeface(this);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The style attribute is forwarded unchanged, and then this form makes the same call as
        // the others.
        TypefaceUtils.loadTypeface(this);
    }

}
