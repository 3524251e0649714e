/*
 * Draws candles: starting one point before the view's left edge, each non-gap point gets a wick
 * and a body in its cell, ending after the first point past the right edge; one Paint is reset per
 * draw and recoloured per candle.
 */
package org.solnera.series;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import org.solnera.core.SeriesPaintInfo;
import org.solnera.points.StockPoint;

/**
 * Candles: a wick from low to high at the cell centre and a body from open to close, green when
 * the close is at or above the open and red below it.
 */
public class StockSeries extends AbstractSeries<StockPoint> {

    private static final int RISING_COLOR = 0xFF009E35;
    private static final int FALLING_COLOR = 0xFFCF2B34;

    private final Paint mPaint = new Paint();

    @Override
    public void draw(Canvas c, SeriesPaintInfo pinfo) {
        if (!isVisibleOnScreen(pinfo.MaxX, pinfo.MinX))
            return;

        int si = convertToArrayIndexZeroBased(pinfo.MinX);
        mIsLastPointVisible = isLastPointVisible(pinfo);
        preDraw();

        mPaint.reset();
        mPaint.setAntiAlias(getAppearance().isAntiAlias());
        mPaint.setStrokeWidth(Math.max(1f, getAppearance().getOutlineWidth()));

        ArrayList<StockPoint> pts = getPoints();
        for (int i = si; i < getPointCount(); i++) {
            StockPoint p = pts.get(i);
            float sx = convertToScaleIndex(i);
            if (p.isVisible()) {
                // Pixel edges of the cell [i - 0.5, i + 0.5], pulled in one pixel on each side so
                // neighbouring candles keep a gap.
                drawCandle(c, pinfo, pinfo.getX(sx - 0.5f) + 1, pinfo.getX(sx + 0.5f) - 1, p);
            }
            // Checked after drawing, so the point that straddles the right edge is drawn too.
            if (sx > pinfo.MaxX)
                break;
        }
        postDraw();
    }

    private void drawCandle(Canvas c, SeriesPaintInfo pinfo, float x1, float x2, StockPoint p) {
        float x = (x1 + x2) / 2f;
        float yOpen = pinfo.getY(p.getOpen());
        float yClose = pinfo.getY(p.getClose());
        mPaint.setColor(p.getClose() >= p.getOpen() ? RISING_COLOR : FALLING_COLOR);

        mPaint.setStyle(Paint.Style.STROKE);
        c.drawLine(x, pinfo.getY(p.getHigh()), x, pinfo.getY(p.getLow()), mPaint);

        float inset = (x2 - x1) * 0.1f;
        float left = x1 + inset;
        float right = x2 - inset;
        // When the 10 % inset leaves less than a pixel, as in a cell one pixel wide, the body
        // becomes a 1 px strip at the centre.
        if (right - left < 1f) {
            left = x - 0.5f;
            right = x + 0.5f;
        }
        float top = Math.min(yOpen, yClose);
        float bottom = Math.max(yOpen, yClose);
        // A candle whose open equals its close still gets a body 1 px tall, so it stays visible.
        if (bottom - top < 1f) {
            bottom = top + 1f;
        }
        mPaint.setStyle(Paint.Style.FILL);
        c.drawRect(left, top, right, bottom, mPaint);
    }
}
