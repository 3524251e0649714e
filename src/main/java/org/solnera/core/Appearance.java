/*
 * Holds the outline colour, width and dash style, the text colour and size, the anti-alias flag
 * and a Font for one chart element, with default sizes scaled by screen density. Callers adjust
 * values through the setters, then call applyOutline before stroking lines or applyText before
 * drawing text. Both methods overwrite the paint's colour and anti-alias flag, so a paint used for
 * both must be re-applied before each kind of drawing.
 */
package org.solnera.core;

import android.content.res.Resources;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * Colours, line and text settings of a chart element. {@link #applyOutline} and {@link #applyText}
 * copy them onto a Paint; neither changes the paint's style.
 */
public class Appearance {

    public enum OutlineStyle {
        SOLID, DASH, DOT
    }

    /**
     * Read once when the class loads; the default sizes below multiply it, so a density of 2.0
     * gives 24-pixel text and a 2-pixel outline.
     */
    private static final float DENSITY = density();

    private boolean mAntiAlias = true;
    private int mOutlineColor = 0xFFBDBDBD;
    private int mTextColor = 0xFF616161;
    private float mTextSize = 12 * DENSITY;
    private float mOutlineWidth = DENSITY;
    private OutlineStyle mOutlineStyle = OutlineStyle.SOLID;
    private final Font mFont = new Font();

    private static float density() {
        try {
            return Resources.getSystem().getDisplayMetrics().density;
        } catch (RuntimeException e) {
            return 1f;
        }
    }

    public void setAntiAlias(boolean antiAlias) {
        mAntiAlias = antiAlias;
    }

    public boolean isAntiAlias() {
        return mAntiAlias;
    }

    public void setOutlineColor(int color) {
        mOutlineColor = color;
    }

    public int getOutlineColor() {
        return mOutlineColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setOutlineWidth(float width) {
        mOutlineWidth = width;
    }

    public float getOutlineWidth() {
        return mOutlineWidth;
    }

    public void setOutlineStyle(OutlineStyle style) {
        // Null is stored as SOLID so that the switch in applyOutline never receives a null enum,
        // which would throw.
        mOutlineStyle = style == null ? OutlineStyle.SOLID : style;
    }

    public OutlineStyle getOutlineStyle() {
        return mOutlineStyle;
    }

    public Font getFont() {
        return mFont;
    }

    /** Sets the outline and the text colour at once. */
    public void setAllColors(int color) {
        mOutlineColor = color;
        mTextColor = color;
    }

    /** Colour, stroke width, anti-alias and the dash of the outline style; not the paint style. */
    public void applyOutline(Paint paint) {
        paint.setColor(mOutlineColor);
        paint.setStrokeWidth(mOutlineWidth);
        paint.setAntiAlias(mAntiAlias);
        switch (mOutlineStyle) {
            case DASH:
                // Dash intervals scale with the line width: a 2-pixel outline gives 8 pixels
                // drawn, then 4 skipped.
                paint.setPathEffect(new DashPathEffect(new float[]{4 * mOutlineWidth, 2 * mOutlineWidth}, 0));
                break;
            case DOT:
                // Each dot is as long as the line is wide: a width of 2 gives 2 pixels drawn, then
                // 4 skipped.
                paint.setPathEffect(new DashPathEffect(new float[]{mOutlineWidth, 2 * mOutlineWidth}, 0));
                break;
            default:
                // Clearing the effect stops a dash set by an earlier call on the same paint from
                // carrying over to a SOLID outline.
                paint.setPathEffect(null);
                break;
        }
    }

    /** Text colour, size, typeface and anti-alias. */
    public void applyText(Paint paint) {
        paint.setColor(mTextColor);
        paint.setTextSize(mTextSize);
        paint.setTypeface(mFont.getTypeface());
        paint.setAntiAlias(mAntiAlias);
    }
}
