package org.solnera.core;

import android.graphics.Typeface;

/** The typeface part of an {@link Appearance}; a null typeface means the platform default. */
public class Font {
    /**
     * Null until setTypeface is called, which means the platform default.
     */
    private Typeface mTypeface;

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }
}
