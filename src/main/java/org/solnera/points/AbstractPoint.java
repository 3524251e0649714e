package org.solnera.points;

/** Base of the chart points: the value span a point covers on the value axis. */
public abstract class AbstractPoint {

    public abstract double getMaxValue();

    public abstract double getMinValue();

    /** A point with a NaN or infinite value is a gap: not drawn and not fitted. */
    public boolean isVisible() {
        double max = getMaxValue();
        double min = getMinValue();
        // One bad bound hides the whole point, so getValueRange and the series draws skip it.
        return !Double.isNaN(max) && !Double.isInfinite(max) && !Double.isNaN(min) && !Double.isInfinite(min);
    }
}
