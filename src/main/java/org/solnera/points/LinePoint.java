/*
 * Wraps one value that is both the maximum and the minimum of the point's span, so range fitting
 * sees zero height.
 */
package org.solnera.points;

/** A single value. */
public class LinePoint extends AbstractPoint {
    private final double mValue;

    public LinePoint(double value) {
        mValue = value;
    }

    public double getValue() {
        return mValue;
    }

    @Override
    public double getMaxValue() {
        return mValue;
    }

    @Override
    public double getMinValue() {
        return mValue;
    }
}
