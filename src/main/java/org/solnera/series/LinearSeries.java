package org.solnera.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import org.solnera.core.SeriesPaintInfo;
import org.solnera.points.LinePoint;

/**
 * A line through the point values at their cell centres, with optional dots. {@link #drawPoint}
 * only collects the path; {@link #postDraw()} strokes it, so a subclass can paint a fill first.
 */
public class LinearSeries extends AbstractSeries<LinePoint> {

    private final Path mLinePath = new Path();
    private final Path mDotsPath = new Path();
    private final Paint mPaint = new Paint();
    private boolean mPointsVisible;
    /**
     * False until the first visible point of a draw, so the path starts with moveTo.
     */
    private boolean mHasPrevious;
    private Canvas mCanvas;

    /** Dots at the points, drawn while the cells are wide enough for them. */
    public void setPointsVisible(boolean pointsVisible) {
        mPointsVisible = pointsVisible;
    }

    public boolean isPointsVisible() {
        return mPointsVisible;
    }

    @Override
    public void draw(Canvas c, SeriesPaintInfo pinfo) {
        if (!isVisibleOnScreen(pinfo.MaxX, pinfo.MinX))
            return;

        int si = convertToArrayIndexZeroBased(pinfo.MinX);
        mIsLastPointVisible = isLastPointVisible(pinfo);
        preDraw();

        ArrayList<LinePoint> pts = getPoints();
        for (int i = si; i < getPointCount(); i++) {
            LinePoint p = pts.get(i);
            float sx = convertToScaleIndex(i);
            if (p.isVisible()) {
                // One pixel is taken off each side; the dot-size check in drawPoint uses this
                // narrower width.
                float x1 = pinfo.getX(sx - 0.5f) + 1;
                float x2 = pinfo.getX(sx + 0.5f) - 1;
                drawPoint(c, pinfo, x1, x2, p, i == getPointCount() - 1);
            }
            // The loop breaks only after the first point past MaxX, so the line runs out past the
            // right edge.
            if (sx > pinfo.MaxX)
                break;
        }
        postDraw();
    }

    @Override
    protected void preDraw() {
        mLinePath.reset();
        mDotsPath.reset();
        mHasPrevious = false;
        // A null canvas tells postDraw that no point was collected, so nothing gets stroked.
        mCanvas = null;
    }

    /** Extends the line to the centre of the cell x1..x2; a dot goes there when points show. */
    protected void drawPoint(Canvas c, SeriesPaintInfo pinfo, float x1, float x2, LinePoint p, boolean isLast) {
        mCanvas = c;
        float x = (x1 + x2) / 2f;
        float y = pinfo.getY(p.getValue());
        if (mHasPrevious) {
            mLinePath.lineTo(x, y);
        } else {
            mLinePath.moveTo(x, y);
            mHasPrevious = true;
        }
        float radius = Math.max(2f, getAppearance().getOutlineWidth() * 1.5f);
        // The last point always gets a dot; other points need a cell at least three radii wide.
        // Outline width 1 gives radius 2, so those cells need 6 px.
        if ((mPointsVisible && x2 - x1 >= 3 * radius) || isLast) {
            mDotsPath.addCircle(x, y, radius, Path.Direction.CW);
        }
    }

    @Override
    protected void postDraw() {
        if (mCanvas == null) {
            return;
        }
        mPaint.reset();
        getAppearance().applyOutline(mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mCanvas.drawPath(mLinePath, mPaint);
        // Dots are filled without any path effect the outline may have set.
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawPath(mDotsPath, mPaint);
        mCanvas = null;
    }
}
