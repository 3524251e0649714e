/*
 * Reads and writes text on TextViews found by id under a parent view, compares a view's text with
 * a string resource, and applies a font loaded from app assets.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {

    /**
     * stringId is a string resource id. The lookup must find a TextView under parent, or the cast
     * or the call fails.
     */
    public static void setTextViewText(View parent, int viewId, int stringId) {
        TextView tv = (TextView) parent.findViewById(viewId);
        tv.setText(stringId);
    }

    public static void setTextViewText(View parent, int viewId, String text) {
        TextView tv = (TextView) parent.findViewById(viewId);
        tv.setText(text);
    }

    public static void setTextViewText(View parent, int viewId, SpannableString ss) {
        TextView tv = (TextView) parent.findViewById(viewId);
        tv.setText(ss);
    }

    public static String getStringFromTextView(View parent, int viewId) {
        TextView tv = (TextView) parent.findViewById(viewId);
        return tv.getText().toString();
    }

    public static boolean isTextEqual(Context context, View view, int textId) {
        String aim = context.getResources().getString(textId);
        String viewText = ((TextView) view).getText().toString();
        // The comparison is exact and case-sensitive on plain text, so spans and styling are
        // ignored.
        return aim.equals(viewText);
    }

    public static void setTypeface(TextView tv, String typefaceValue) {
        // ".ttf" is appended, so pass the asset path without an extension, e.g.
        // "fonts/Roboto-Bold".
        String asset = typefaceValue + ".ttf";
        Typeface typeface = Typeface.createFromAsset(tv.getContext().getAssets(), asset);
        tv.setTypeface(typeface);
    }

}
