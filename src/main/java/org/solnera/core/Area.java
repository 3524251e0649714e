package org.solnera.core;

import java.util.ArrayList;
import java.util.List;

import org.solnera.series.AbstractSeries;

/**
 * A horizontal band of the chart: a plot with series and position levels, surrounded by up to
 * four axes. Areas share the view height equally.
 */
public class Area {

    private String mName;
    private boolean mAutoHeight = true;
    private boolean mVerticalGridVisible = true;
    private boolean mHorizontalGridVisible = true;
    private boolean mAutocorrectOY;
    private final Appearance mAppearance = new Appearance();
    private final Plot mPlot = new Plot();
    private final Axis mLeftAxis = new Axis(Axis.Side.LEFT);
    private final Axis mTopAxis = new Axis(Axis.Side.TOP);
    private final Axis mRightAxis = new Axis(Axis.Side.RIGHT);
    private final Axis mBottomAxis = new Axis(Axis.Side.BOTTOM);
    /**
     * This is the live list. Callers add and remove series here directly.
     */
    private final List<AbstractSeries<?>> mSeries = new ArrayList<>();
    /**
     * This is the live list. Every entry counts as open for hasOpenPositions and
     * removeOpenPositions.
     */
    private final List<Position> mPositions = new ArrayList<>();
    private int mTitleMarginLeft;
    private int mTitleMarginTop;
    private int mSubtitleMarginLeft;
    private int mSubtitleMarginTop;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** Kept for callers; every area takes an equal share of the height. */
    public void setAutoHeight(boolean autoHeight) {
        mAutoHeight = autoHeight;
    }

    public boolean isAutoHeight() {
        return mAutoHeight;
    }

    /** Vertical grid lines across the plot, at the bottom axis' values. */
    public void setVerticalGridVisible(boolean visible) {
        mVerticalGridVisible = visible;
    }

    public boolean isVerticalGridVisible() {
        return mVerticalGridVisible;
    }

    /** Horizontal grid lines across the plot, at the value axis' values. */
    public void setHorizontalGridVisible(boolean visible) {
        mHorizontalGridVisible = visible;
    }

    public boolean isHorizontalGridVisible() {
        return mHorizontalGridVisible;
    }

    /** When set, the value range fits the points on screen instead of all points. */
    public void setAuthocorrectOY(boolean autocorrect) {
        mAutocorrectOY = autocorrect;
    }

    public boolean isAuthocorrectOY() {
        return mAutocorrectOY;
    }

    /** Grid line look. */
    public Appearance getAppearance() {
        return mAppearance;
    }

    public Plot getPlot() {
        return mPlot;
    }

    public Axis getLeftAxis() {
        return mLeftAxis;
    }

    public Axis getTopAxis() {
        return mTopAxis;
    }

    public Axis getRightAxis() {
        return mRightAxis;
    }

    public Axis getBottomAxis() {
        return mBottomAxis;
    }

    public Axis getAxis(Axis.Side side) {
        // BOTTOM falls to the default branch. A null side throws in the switch.
        switch (side) {
            case LEFT:
                return mLeftAxis;
            case TOP:
                return mTopAxis;
            case RIGHT:
                return mRightAxis;
            default:
                return mBottomAxis;
        }
    }

    public List<AbstractSeries<?>> getSeries() {
        return mSeries;
    }

    /** The series marked main, else the first one, else null. */
    public AbstractSeries<?> getMainSeries() {
        // If several series are marked main, the first in list order wins.
        for (AbstractSeries<?> series : mSeries) {
            if (series.isMainSeries()) {
                return series;
            }
        }
        // Returns null only when the area has no series.
        return mSeries.isEmpty() ? null : mSeries.get(0);
    }

    /** Stored only: this compact chart draws no title. */
    public void setTitleMargin(int left, int top) {
        mTitleMarginLeft = left;
        mTitleMarginTop = top;
    }

    /** Stored only: this compact chart draws no subtitle. */
    public void setSubtitleMargin(int left, int top) {
        mSubtitleMarginLeft = left;
        mSubtitleMarginTop = top;
    }

    public List<Position> getPositions() {
        return mPositions;
    }

    /**
     * True for any stored position. No per-position state is checked.
     */
    public boolean hasOpenPositions() {
        return !mPositions.isEmpty();
    }

    public void removeOpenPositions() {
        mPositions.clear();
    }
}
