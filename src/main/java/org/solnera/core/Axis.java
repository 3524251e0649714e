package org.solnera.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/** One of the four axes around an {@link Area}'s plot: its look, size and grid settings. */
public class Axis {

    public enum Side {
        LEFT, TOP, RIGHT, BOTTOM;

        /** LEFT and RIGHT axes carry values (y); TOP and BOTTOM carry point indices (x). */
        public boolean isVertical() {
            return this == LEFT || this == RIGHT;
        }
    }

    /**
     * Caps the loop so a tiny step over a wide range cannot build an unbounded list.
     */
    private static final int MAX_LINES = 200;

    private final Side mSide;
    private boolean mVisible = true;
    private final Appearance mAppearance = new Appearance();
    private float mSize;
    private boolean mDrawMaxMin;
    private int mLinesCount;
    private boolean mDrawGrid = true;
    private int mAxisPrecision = 2;
    private final AxisRange mAxisRange = new AxisRange();

    public Axis(Side side) {
        mSide = side;
        // Vertical axes get room for about five text heights and horizontal ones for two, e.g. 24
        // px text gives 120 px or 48 px.
        mSize = mAppearance.getTextSize() * (side.isVertical() ? 5 : 2);
    }

    public Side getSide() {
        return mSide;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public Appearance getAppearance() {
        return mAppearance;
    }

    /** Width (LEFT, RIGHT) or height (TOP, BOTTOM) in pixels. */
    public void setSize(float size) {
        mSize = size;
    }

    public float getSize() {
        return mSize;
    }

    /** Also puts grid lines at the ends of the shown range. */
    public void setDrawMaxMin(boolean drawMaxMin) {
        mDrawMaxMin = drawMaxMin;
    }

    /** Number of grid lines; 0 picks it from the available room. */
    public void setLinesCount(int linesCount) {
        mLinesCount = linesCount;
    }

    public void setDrawGrid(boolean drawGrid) {
        mDrawGrid = drawGrid;
    }

    public boolean isDrawGrid() {
        return mDrawGrid;
    }

    /** Digits after the decimal point of the value labels. */
    public void setAxisPrecision(int precision) {
        mAxisPrecision = precision;
    }

    public int getAxisPrecision() {
        return mAxisPrecision;
    }

    /** The axis' own range; the chart view uses a global one instead where it is enabled. */
    public AxisRange getAxisRange() {
        return mAxisRange;
    }

    /**
     * Round grid values (1, 2 or 5 times a power of ten apart, at least minStep) inside min..max,
     * about autoCount of them unless a lines count is set.
     */
    public ArrayList<BigDecimal> getGridValues(double min, double max, double minStep, int autoCount) {
        ArrayList<BigDecimal> values = new ArrayList<>();
        // The negated test also rejects NaN bounds. An empty list means no grid.
        if (!(max > min) || Double.isInfinite(max - min)) {
            return values;
        }
        // At least 1, so the division below never divides by zero.
        int count = Math.max(1, mLinesCount > 0 ? mLinesCount : autoCount);
        // Example: min 0, max 97 and 5 lines give raw 19.4, exponent 1 and fraction 1.94, so nice
        // is 2 and the step is 20.
        double raw = Math.max((max - min) / count, minStep);
        int exponent = (int) Math.floor(Math.log10(raw));
        double fraction = raw / Math.pow(10, exponent);
        int nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        // BigDecimal keeps steps like 0.1 exact, so multiples print without binary drift.
        BigDecimal step = BigDecimal.valueOf(nice).scaleByPowerOfTen(exponent);
        // Makes sure the final step is never below minStep.
        if (step.doubleValue() < minStep) {
            step = step.multiply(BigDecimal.TEN);
        }
        double stepValue = step.doubleValue();
        // This is the first multiple of the step at or above min. The tolerance keeps a multiple
        // that equals min only up to rounding, e.g. min 40 with step 20 gives k 2.
        long k = (long) Math.ceil(min / stepValue - 1e-9);
        for (int i = 0; i < MAX_LINES; i++, k++) {
            BigDecimal value = step.multiply(BigDecimal.valueOf(k));
            // The same tolerance keeps max itself when it is a multiple of the step.
            if (value.doubleValue() > max + stepValue * 1e-9) {
                break;
            }
            values.add(value);
        }
        // The ends are added as given, so they can duplicate a grid value, e.g. min 40 appears
        // twice.
        if (mDrawMaxMin) {
            values.add(0, BigDecimal.valueOf(min));
            values.add(BigDecimal.valueOf(max));
        }
        return values;
    }

    /** The value with {@link #getAxisPrecision()} decimals and a dot separator. */
    public String formatValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // Callers must handle null for NaN and infinite values.
            return null;
        }
        // A negative precision acts as 0. HALF_UP turns 2.345 with precision 2 into "2.35".
        return BigDecimal.valueOf(value).setScale(Math.max(0, mAxisPrecision), RoundingMode.HALF_UP).toPlainString();
    }
}
