package org.solnera.core;

/**
 * The value range of an axis. The chart view sets the auto values from the data on every recalc
 * ({@link #setAutoValues}); the view values are what is shown. In {@link ViewValues#AUTO} the view
 * is the auto range widened by the margin; {@link #setViewValues(double, double)} fixes it
 * (MANUAL); {@link ViewValues#SCROLL_TO_LAST} keeps its length and its distance to the data max,
 * so it follows new points ("auto offset").
 * <p>
 * Argument order is max first, as the callers use it.
 */
public class AxisRange {

    public enum ViewValues {
        AUTO, MANUAL, SCROLL_TO_LAST
    }

    /** Shortest view a pinch can zoom in to, in axis units (points on the x axis). */
    private static final double MIN_VIEW_LENGTH = 4;
    /** Room left of the first and right of the last point, so their cells show whole. */
    private static final double END_SLACK = 0.5;
    /**
     * Tolerance for the end checks, so a view that placeView put exactly on a limit still counts
     * as at the end after rounding.
     */
    private static final double EPS = 1e-6;

    private boolean mMovable;
    private boolean mZoomable;
    private float mMargin;

    private double mDataMin;
    private double mDataMax;
    private double mAutoMin;
    private double mAutoMax;
    private double mViewMin;
    private double mViewMax;
    private ViewValues mViewValues = ViewValues.AUTO;
    /** View max minus data max while pinned to the last point. */
    private double mRightGap;

    public void setMovable(boolean movable) {
        mMovable = movable;
    }

    public boolean isMovable() {
        return mMovable;
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    /** Extra room on both sides of the auto range, as a fraction of its length (0.3 = 30 %). */
    public void setMargin(float margin) {
        mMargin = margin;
    }

    public float getMargin() {
        return mMargin;
    }

    /**
     * Sets the data range and drops earlier {@link #expandAutoValues} widenings. When pinned to the
     * last value the view moves with the new max.
     */
    public void setAutoValues(double max, double min) {
        // The data and auto ranges start equal here; only expandAutoValues lets the auto range
        // grow past the data.
        mDataMax = mAutoMax = max;
        mDataMin = mAutoMin = min;
        if (mViewValues == ViewValues.SCROLL_TO_LAST) {
            // A pinned view keeps its length and right gap: data max 100, gap 2 and length 50 give
            // the view 52..102.
            double length = mViewMax - mViewMin;
            mViewMax = mDataMax + mRightGap;
            mViewMin = mViewMax - length;
        }
    }

    /** Widens the auto range to hold max and min, until the next {@link #setAutoValues}. */
    public void expandAutoValues(double max, double min) {
        mAutoMax = Math.max(mAutoMax, max);
        mAutoMin = Math.min(mAutoMin, min);
    }

    public double getMaxOrAutoValue() {
        return mAutoMax;
    }

    public double getMinOrAutoValue() {
        return mAutoMin;
    }

    /** Length of the data range, without temporary widenings. */
    public double getLength() {
        return mDataMax - mDataMin;
    }

    public double getViewLength() {
        return getViewMax() - getViewMin();
    }

    public double getViewMax() {
        // In AUTO the view is worked out from the auto range on every call, so mViewMin and
        // mViewMax go stale.
        return mViewValues == ViewValues.AUTO ? mAutoMax + autoPad() : mViewMax;
    }

    public double getViewMin() {
        return mViewValues == ViewValues.AUTO ? mAutoMin - autoPad() : mViewMin;
    }

    private double autoPad() {
        double length = mAutoMax - mAutoMin;
        if (length > 0) {
            return length * mMargin;
        }
        // A flat range still gets some height.
        return Math.max(Math.abs(mAutoMax) * 1e-3, 1e-6);
    }

    /** Fixes the view (MANUAL). */
    public void setViewValues(double max, double min) {
        mViewMax = max;
        mViewMin = min;
        mViewValues = ViewValues.MANUAL;
    }

    public void setViewValues(ViewValues viewValues) {
        // Copy the padded auto view while the mode is still AUTO, because the getters stop reading
        // the auto range once the mode changes below.
        if (mViewValues == ViewValues.AUTO && viewValues != ViewValues.AUTO) {
            double max = getViewMax();
            mViewMin = getViewMin();
            mViewMax = max;
        }
        mViewValues = viewValues;
        if (viewValues == ViewValues.SCROLL_TO_LAST) {
            // A view ending left of the data max gets gap 0, so pinning moves its right end onto
            // the last point.
            mRightGap = Math.max(0, mViewMax - mDataMax);
            double length = mViewMax - mViewMin;
            mViewMax = mDataMax + mRightGap;
            mViewMin = mViewMax - length;
        }
    }

    public ViewValues getViewValues() {
        return mViewValues;
    }

    // ---- gestures (x axis: one unit per point) ----

    public double getLeftLimit() {
        // Half a cell before the first point, or further left if the auto range reaches beyond
        // that.
        return Math.min(mAutoMin, mDataMin - END_SLACK);
    }

    public double getRightLimit() {
        // At least half a cell past the last point, or the pinned gap if it is larger.
        return Math.max(mAutoMax, mDataMax + Math.max(mRightGap, END_SLACK));
    }

    public boolean isAtLeftEnd() {
        return getViewMin() <= getLeftLimit() + EPS;
    }

    public boolean isAtRightEnd() {
        return getViewMax() >= getRightLimit() - EPS;
    }

    /** Shifts the view by delta units, kept within the limits (the right one wins). */
    public void moveView(double delta) {
        // A gesture on an AUTO view first freezes the range on screen, so the shift starts from
        // what the user sees.
        fixView();
        double length = mViewMax - mViewMin;
        placeView(mViewMin + delta, length);
    }

    /**
     * Zooms by factor (above 1 zooms in) keeping the anchor value at the same place on screen;
     * pinned views zoom about their right end.
     */
    public void zoomView(double factor, double anchor) {
        if (factor <= 0 || Double.isNaN(factor) || Double.isInfinite(factor)) {
            return;
        }
        fixView();
        double length = mViewMax - mViewMin;
        if (length <= 0) {
            return;
        }
        double newLength = length / factor;
        if (factor < 1) {
            // Zooming out stops at the span between the limits, but a view that is already wider
            // never shrinks.
            newLength = Math.min(newLength, Math.max(getRightLimit() - getLeftLimit(), length));
        } else {
            // Zooming in stops at MIN_VIEW_LENGTH units; a view that is already shorter keeps its
            // length.
            newLength = Math.max(newLength, Math.min(MIN_VIEW_LENGTH, length));
        }
        if (mViewValues == ViewValues.SCROLL_TO_LAST) {
            anchor = mViewMax;
        }
        // The anchor's place in the old view is kept: anchor 30 in 20..60 gives 0.25, so factor 2
        // gives 25..45.
        double fraction = (anchor - mViewMin) / length;
        placeView(anchor - fraction * newLength, newLength);
    }

    private void fixView() {
        if (mViewValues == ViewValues.AUTO) {
            setViewValues(ViewValues.MANUAL);
        }
    }

    private void placeView(double min, double length) {
        double left = getLeftLimit();
        double right = getRightLimit();
        // The left clamp runs first and the right one second, so a view longer than the limits
        // ends on the right limit.
        if (min < left) {
            min = left;
        }
        if (min + length > right) {
            min = right - length;
        }
        mViewMin = min;
        mViewMax = min + length;
    }
}
