/*
 * Draws a line series with the area under it filled. While walking the points it draws each
 * visible one through the inherited drawPoint, and builds a path that rises from the canvas bottom
 * to the first visible point, passes through every visible point and drops back to the bottom at
 * the last one. The path is filled after the loop, between the preDraw and postDraw calls.
 */
package org.solnera.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import org.solnera.core.SeriesPaintInfo;
import org.solnera.points.LinePoint;

public class FilledLinearSeries extends LinearSeries {

    @Override
    public void draw(Canvas c, SeriesPaintInfo pinfo) {
        if (!isVisibleOnScreen(pinfo.MaxX, pinfo.MinX))
            return;

        // Drawing starts at the first array index of the visible range, not at the series start.
        int si = convertToArrayIndexZeroBased(pinfo.MinX);

        mIsLastPointVisible = isLastPointVisible(pinfo);

        preDraw();

        float x1 = 0.0f;
        float x2 = 0.0f;
        float x = 0.0f;
        float y = 0.0f;

        ArrayList<LinePoint> pts = getPoints();

        boolean isFirstPointSet = false;
        float lastXValue = 0;
        Path polygonPath = new Path();
        polygonPath.reset();
        for(int i = si; i < getPointCount(); i++) {

            LinePoint p = pts.get(i);
            float sx = convertToScaleIndex(i);

            if(p.isVisible()) {
                // Each point owns one scale unit centred on sx, and its x is the midpoint of that
                // unit with each edge inset 1 px. For example, edges at 100 and 120 give x1=101,
                // x2=119 and x=110.
                x1 = pinfo.getX(sx - 0.5f) + 1;
                x2 = pinfo.getX(sx + 0.5f) - 1;
                x = (x1 + x2) / 2.0f;
                lastXValue = x;
                y = pinfo.getY(p.getValue());
                if(!isFirstPointSet) {
                    polygonPath.moveTo(x, c.getHeight());
                    isFirstPointSet = true;
                }

                polygonPath.lineTo(x, y);

                drawPoint(c, pinfo, x1, x2, p, i == getPointCount() - 1);
            }

            // stop once the point lies beyond the visible range
            if(sx > pinfo.MaxX)
                break;
        }

        // Dropping to the bottom under the last visible x closes the shape, which the FILL paint
        // then shades.
        polygonPath.lineTo(lastXValue, c.getHeight());

        c.drawPath(polygonPath, createPolygonPaint(Color.parseColor("#67809e")));

        postDraw();
    }

    private Paint createPolygonPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // setAlpha must come after setColor, because setColor replaces the alpha. Here 50 out of
        // 255 makes the fill translucent.
        paint.setAlpha(50);
        return paint;
    }
}
