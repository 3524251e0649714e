package org.solnera.core;

/**
 * A linear 1-D map from values to pixels: {@link #Min} maps to the start pixel and {@link #Max}
 * to the end pixel. For a y map the start is the plot bottom and the end its top, so {@link #get}
 * gives y for HORIZONTAL lines; for an x map it gives x for VERTICAL lines.
 */
public class PaintInfo {
    public double Min;
    public double Max;
    private float mStart;
    private float mEnd;

    public PaintInfo(double min, double max, float startPixel, float endPixel) {
        Min = min;
        Max = max;
        mStart = startPixel;
        mEnd = endPixel;
    }

    public float get(double value) {
        // A zero-width value range puts every value at the middle pixel instead of dividing by
        // zero.
        if (Max == Min) {
            return (mStart + mEnd) / 2f;
        }
        // With Min 0, Max 10 and pixels 100..200, the value 2.5 maps to 125.
        return (float) (mStart + (value - Min) * (mEnd - mStart) / (Max - Min));
    }

    /** The inverse of {@link #get}. */
    public double getValue(float pixel) {
        // With a zero pixel span, every pixel maps back to Min.
        if (mEnd == mStart) {
            return Min;
        }
        return Min + (pixel - mStart) * (Max - Min) / (mEnd - mStart);
    }
}
