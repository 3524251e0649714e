package org.solnera.core;

/**
 * The 2-D map a series draws with: an x map over point indices ({@link #MinX}..{@link #MaxX}) and
 * a y map over values ({@link #MinY}..{@link #MaxY}).
 */
public class SeriesPaintInfo {
    public double MinX;
    public double MaxX;
    public double MinY;
    public double MaxY;
    private final PaintInfo mX;
    private final PaintInfo mY;

    public SeriesPaintInfo(PaintInfo x, PaintInfo y) {
        mX = x;
        mY = y;
        // The bounds are copied once, so later changes to the maps' Min or Max do not reach these
        // fields.
        MinX = x.Min;
        MaxX = x.Max;
        MinY = y.Min;
        MaxY = y.Max;
    }

    /** Pixel x of a scale index (point index; cell edges are at index +/- 0.5). */
    public float getX(float scaleIndex) {
        return mX.get(scaleIndex);
    }

    public float getY(double value) {
        return mY.get(value);
    }
}
