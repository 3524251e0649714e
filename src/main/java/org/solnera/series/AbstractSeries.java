package org.solnera.series;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.solnera.core.Appearance;
import org.solnera.core.Axis;
import org.solnera.core.SeriesPaintInfo;
import org.solnera.points.AbstractPoint;

/**
 * A list of points drawn against the x axis by point index: point i sits in the cell
 * [i - 0.5, i + 0.5] of the scale. Subclasses draw in {@link #draw}, walking the points from
 * {@link #convertToArrayIndexZeroBased}(MinX) until the first one past MaxX, between
 * {@link #preDraw()} and {@link #postDraw()}.
 */
public abstract class AbstractSeries<T extends AbstractPoint> {

    /**
     * List order is x order: the index is the scale position, so an insertion shifts every later
     * point right.
     */
    private final ArrayList<T> mPoints = new ArrayList<>();
    private final Appearance mAppearance = new Appearance();
    private String mName;
    private boolean mIsMainSeries;
    private Axis.Side mYAxisSide = Axis.Side.RIGHT;
    private double mLastValue = Double.NaN;

    /** Whether the newest point was on screen during the current draw; for subclasses. */
    protected boolean mIsLastPointVisible;

    public abstract void draw(Canvas c, SeriesPaintInfo pinfo);

    public void addPoint(T point) {
        mPoints.add(point);
    }

    /** Inserts the points, in their order, before the present ones; their indices shift up. */
    public void addPointsToBeginning(List<? extends T> points) {
        // Every present point's x grows by points.size().
        mPoints.addAll(0, points);
    }

    public void removeLastPoint() {
        if (!mPoints.isEmpty()) {
            mPoints.remove(mPoints.size() - 1);
        }
    }

    /** Removes the points and the last value. */
    public void clear() {
        mPoints.clear();
        mLastValue = Double.NaN;
    }

    public boolean hasPoints() {
        return !mPoints.isEmpty();
    }

    public int getPointCount() {
        return mPoints.size();
    }

    /**
     * This is the live list, so changes made through it change the series.
     */
    public ArrayList<T> getPoints() {
        return mPoints;
    }

    /** The value the chart tags on the value axis; NaN draws no tag. */
    public void setLastValue(double lastValue) {
        mLastValue = lastValue;
    }

    public double getLastValue() {
        return mLastValue;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setAsMainSeries(boolean isMainSeries) {
        mIsMainSeries = isMainSeries;
    }

    public boolean isMainSeries() {
        return mIsMainSeries;
    }

    /** The value axis (LEFT or RIGHT) this series is scaled by. */
    public void setYAxisSide(Axis.Side side) {
        mYAxisSide = side;
    }

    public Axis.Side getYAxisSide() {
        return mYAxisSide;
    }

    /** Line colour and width (outline), tag text size (text). */
    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Lowest and highest visible value of the points from..to (inclusive, clamped), as {min, max},
     * or null when there is none.
     */
    public double[] getValueRange(int from, int to) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // From and to may run past the list; an empty list or from past last skips the loop and
        // gives null.
        int last = Math.min(to, mPoints.size() - 1);
        for (int i = Math.max(0, from); i <= last; i++) {
            T p = mPoints.get(i);
            if (p.isVisible()) {
                min = Math.min(min, p.getMinValue());
                max = Math.max(max, p.getMaxValue());
            }
        }
        // min <= max holds only after at least one visible point; all gaps or no points give null.
        return min <= max ? new double[]{min, max} : null;
    }

    /** Whether any point cell overlaps minX..maxX. */
    protected boolean isVisibleOnScreen(double maxX, double minX) {
        if (mPoints.isEmpty()) {
            return false;
        }
        // The first cell starts at -0.5 and the last ends at size - 0.5, matching the cell layout.
        return convertToScaleIndex(0) - 0.5 <= maxX && convertToScaleIndex(mPoints.size() - 1) + 0.5 >= minX;
    }

    /**
     * The index to start drawing at for a view starting at x: the point just before the first
     * visible one, so lines enter from the left edge.
     */
    protected int convertToArrayIndexZeroBased(double x) {
        if (mPoints.isEmpty()) {
            return 0;
        }
        // x 3.2 rounds to cell 3 and one less gives 2; x -0.7 gives -2, clamped to 0. The result
        // is capped at the last index.
        double first = Math.floor(x + 0.5) - 1;
        if (first < 0) {
            return 0;
        }
        return (int) Math.min(first, mPoints.size() - 1);
    }

    /** The scale (x) position of point i. */
    protected float convertToScaleIndex(int index) {
        // All index-to-x conversion in the series goes through this method.
        return index;
    }

    protected boolean isFirstPointVisible(SeriesPaintInfo pinfo) {
        return hasPoints() && isOnScreen(convertToScaleIndex(0), pinfo);
    }

    protected boolean isLastPointVisible(SeriesPaintInfo pinfo) {
        return hasPoints() && isOnScreen(convertToScaleIndex(mPoints.size() - 1), pinfo);
    }

    private static boolean isOnScreen(float scaleIndex, SeriesPaintInfo pinfo) {
        // This tests the cell centre, so an edge point whose cell is only half shown does not
        // count.
        return scaleIndex >= pinfo.MinX && scaleIndex <= pinfo.MaxX;
    }

    /** Called before the first point of a draw. */
    protected void preDraw() {
    }

    /** Called after the last point of a draw. */
    protected void postDraw() {
    }
}
