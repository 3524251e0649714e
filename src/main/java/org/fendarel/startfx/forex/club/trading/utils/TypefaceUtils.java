/*
 * Loads fonts from app assets by path and caches each Typeface in a static map, so a loaded asset
 * is read once per process. loadTypeface first applies the system face for the style mapped to a
 * known Roboto path, then replaces it with the asset font if that loads. The one-argument form
 * picks the path from the view's current style.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public final class TypefaceUtils {

    private static final String TAG = "TypefaceUtils";

    private TypefaceUtils() {
    }

    public static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    public static final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    public static final String ROBOTO_ITALIC = "fonts/Roboto-Italic.ttf";
    public static final String ROBOTO_BOLD_ITALIC = "fonts/Roboto-BoldItalic";

    /**
     * Keyed by asset path. Failed loads are not stored, so a missing font is tried again on every
     * call.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    /**
     * Double-brace initialiser mapping each Roboto path to the Typeface style constant used before
     * the asset font is applied.
     */
    private static final Map<String, Integer> DEFAULT_FONTS = new HashMap<String, Integer>() {{
        put(ROBOTO_BOLD, Typeface.BOLD);
        put(ROBOTO_REGULAR, Typeface.NORMAL);
        put(ROBOTO_ITALIC, Typeface.ITALIC);
        put(ROBOTO_BOLD_ITALIC, Typeface.BOLD_ITALIC);
    }};

    public static Typeface getTypeface(Context context, String name) {
        name = name.intern();
        if (!FONTS.containsKey(name)) {
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
                FONTS.put(name, typeface);
                FLog.v(TAG, "Font " + FONTS.get(name).toString());
                FLog.v(TAG, "Font " + FONTS.get(name).getStyle());
            } catch (RuntimeException e) {
                FLog.e(TAG, "Error occurred while taking font: " + e.getMessage());
                return null;
            }
        }
        return FONTS.get(name);
    }

    public static void loadTypeface(TextView view, String path) {
        if (view != null) {
            // On API 14 and later the system face in the matching style is set first, so the view
            // keeps the right weight if the asset load below fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && DEFAULT_FONTS.containsKey(path)) {
                view.setTypeface(Typeface.defaultFromStyle( DEFAULT_FONTS.get(path) ));
            }
            final Typeface typeface = TypefaceUtils.getTypeface(view.getContext(), path);
            if (typeface == null) {
                FLog.v(TAG, "Font " + path + " not found in assets");
            } else {
                view.setTypeface(typeface);
            }
        }
    }

    /**
     * view must be non-null here, because getTypeface is called before the null check in the
     * two-argument overload. A view with no typeface or a normal style gets the regular font.
     */
    public static void loadTypeface(TextView view) {
        String fontName = ROBOTO_REGULAR;
        if (view.getTypeface() != null) {
            final int viewFontType = view.getTypeface().getStyle();
            if (viewFontType == Typeface.BOLD) {
                fontName = ROBOTO_BOLD;
            } else if (viewFontType == Typeface.ITALIC) {
                fontName = ROBOTO_ITALIC;
            } else if (viewFontType == Typeface.BOLD_ITALIC) {
                fontName = ROBOTO_BOLD_ITALIC;
            }
        }

        loadTypeface(view, fontName);
    }

}
