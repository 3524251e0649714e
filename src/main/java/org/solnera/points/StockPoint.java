/*
 * Holds the four prices of one period for a candle; the span it reports for range fitting is taken
 * over all four prices.
 */
package org.solnera.points;

/** Open, high, low and close of one period. */
public class StockPoint extends AbstractPoint {
    private final double mOpen;
    private final double mHigh;
    private final double mLow;
    private final double mClose;

    public StockPoint(double open, double high, double low, double close) {
        mOpen = open;
        mHigh = high;
        mLow = low;
        mClose = close;
    }

    public double getOpen() {
        return mOpen;
    }

    public double getHigh() {
        return mHigh;
    }

    public double getLow() {
        return mLow;
    }

    public double getClose() {
        return mClose;
    }

    @Override
    public double getMaxValue() {
        // Compares all four prices, so a point with open 5, high 4, low 3 and close 6 still spans
        // 3 to 6.
        return Math.max(Math.max(mHigh, mLow), Math.max(mOpen, mClose));
    }

    @Override
    public double getMinValue() {
        return Math.min(Math.min(mHigh, mLow), Math.min(mOpen, mClose));
    }
}
