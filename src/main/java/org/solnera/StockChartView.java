/*
 * Every frame runs recalc before drawing, so the draw pass sees x ranges sized from point counts
 * and value ranges fitted to the series. onDraw splits the padded height evenly between areas;
 * drawArea fits each plot inside its visible axes, records the main plot rectangle, then paints
 * grid, clipped series and positions, axes and right-axis tags. Touches feed a scale and a gesture
 * detector whose callbacks turn pixels into x units using that recorded rectangle, so gestures do
 * nothing before the first draw. Each move or zoom updates pinning and the left-end flag,
 * recalculates and redraws.
 */
package org.solnera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solnera.core.Area;
import org.solnera.core.Axis;
import org.solnera.core.AxisRange;
import org.solnera.core.PaintInfo;
import org.solnera.core.Position;
import org.solnera.core.SeriesPaintInfo;
import org.solnera.points.TimePoint;
import org.solnera.series.AbstractSeries;
import org.solnera.utils.GridPainter;

/**
 * A stock chart: areas stacked vertically, each a plot with series and position levels plus its
 * visible axes. The x axis is the point index (one unit per candle or tick); the bottom axis shows
 * the time of the point at each index, the value axes the values at the axis precision.
 * <p>
 * Drag moves and a horizontal pinch zooms the x range of the main area when that range is movable
 * or zoomable. Reaching the right end pins the view to the newest point (auto offset), leaving it
 * unpins it; both are reported to the {@link AutoOffsetChangeListener}. Reaching the left end is
 * reported once per arrival to the {@link ScrollLeftEndListener}. A long press goes to the
 * {@link LongClickListener} while the view is long-clickable.
 */
public class StockChartView extends View {

    /**
     * Receives the chart's own long press, fired from the gesture detector rather than from View's
     * long-click handling.
     */
    public interface LongClickListener {
        void onChartLongClick();
    }

    /**
     * Told each time a drag or zoom pins or unpins the view; setAutoOffset does not call it.
     */
    public interface AutoOffsetChangeListener {
        void onAutoOffsetChanged(boolean isAutoOffsetSet);
    }

    public interface ScrollLeftEndListener {
        void onScrollLeftEnd();
    }

    private final List<Area> mAreas = new ArrayList<>();
    /**
     * The x range lookups here read only the BOTTOM entry; value axes always use each area's own
     * range.
     */
    private final EnumMap<Axis.Side, AxisRange> mGlobalRanges = new EnumMap<>(Axis.Side.class);
    /**
     * Null means the first area acts as main.
     */
    private Area mMainArea;

    private LongClickListener mLongClickListener;
    private AutoOffsetChangeListener mAutoOffsetChangeListener;
    private ScrollLeftEndListener mScrollLeftEndListener;
    /**
     * Set after a left-end report and cleared once the view leaves that end, so each arrival is
     * reported once.
     */
    private boolean mLeftEndReported;

    private final Paint mPaint = new Paint();
    /**
     * Written by drawArea and read by moveBy and zoomBy to turn pixels into x units; it stays
     * empty until the main area has been drawn.
     */
    private final Rect mMainPlotRect = new Rect();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * One SimpleDateFormat per pattern, created on first use and then reused.
     */
    private final Map<String, SimpleDateFormat> mDateFormats = new HashMap<>();

    public StockChartView(Context context) {
        this(context, null);
    }

    public StockChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StockChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ---- content ----

    /** Removes the areas, the main area and the global ranges; listeners stay. */
    public void reset() {
        mAreas.clear();
        mGlobalRanges.clear();
        mMainArea = null;
        // Cleared so the first left-end arrival with new content is reported again.
        mLeftEndReported = false;
        invalidate();
    }

    public List<Area> getAreas() {
        return mAreas;
    }

    /** The area whose x range gestures move; added to the areas if missing. */
    public void setMainArea(Area area) {
        mMainArea = area;
        // The contains check keeps an area from being added twice when it is set as main again.
        if (area != null && !mAreas.contains(area)) {
            mAreas.add(area);
        }
    }

    public Area getMainArea() {
        if (mMainArea != null) {
            return mMainArea;
        }
        return mAreas.isEmpty() ? null : mAreas.get(0);
    }

    /** Uses range for this side in every area instead of the areas' own axis ranges. */
    public void enableGlobalAxisRange(Axis.Side side, AxisRange range) {
        mGlobalRanges.put(side, range);
    }

    public AxisRange getGlobalAxisRange(Axis.Side side) {
        return mGlobalRanges.get(side);
    }

    // ---- listeners ----

    /** The chart's long press; an overload, View.OnLongClickListener is not used for it. */
    public void setOnLongClickListener(LongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setAutoOffsetChangeListener(AutoOffsetChangeListener listener) {
        mAutoOffsetChangeListener = listener;
    }

    public void setScrollLeftEndListener(ScrollLeftEndListener listener) {
        mScrollLeftEndListener = listener;
    }

    // ---- x offset ----

    public double getXOffsetMin() {
        AxisRange range = getMainXRange();
        return range == null ? 0 : range.getViewMin();
    }

    public double getXOffsetMax() {
        AxisRange range = getMainXRange();
        return range == null ? 0 : range.getViewMax();
    }

    /** Shows min..max (min first); an auto offset stays on, keeping max's distance to the data. */
    public void setXOffset(double min, double max) {
        AxisRange range = getMainXRange();
        if (range == null) {
            return;
        }
        // Read before the explicit values are set and written back after, so a pinned view stays
        // pinned whatever the explicit call does to the mode.
        boolean autoOffset = range.getViewValues() == AxisRange.ViewValues.SCROLL_TO_LAST;
        // The arguments go max first, the reverse of this method's.
        range.setViewValues(max, min);
        if (autoOffset) {
            range.setViewValues(AxisRange.ViewValues.SCROLL_TO_LAST);
        }
        invalidate();
    }

    /** Pins the view to the newest point, or unpins it; the listener is not called. */
    public void setAutoOffset(boolean autoOffset) {
        AxisRange range = getMainXRange();
        if (range != null) {
            // No invalidate here; the change shows on the next draw.
            range.setViewValues(autoOffset ? AxisRange.ViewValues.SCROLL_TO_LAST : AxisRange.ViewValues.MANUAL);
        }
    }

    public boolean isAutoOffset() {
        AxisRange range = getMainXRange();
        return range != null && range.getViewValues() == AxisRange.ViewValues.SCROLL_TO_LAST;
    }

    private AxisRange getXRange(Area area) {
        AxisRange global = mGlobalRanges.get(Axis.Side.BOTTOM);
        // A global bottom range, when set, overrides each area's own x axis range.
        return global != null ? global : area.getBottomAxis().getAxisRange();
    }

    private AxisRange getMainXRange() {
        Area main = getMainArea();
        if (main != null) {
            return getXRange(main);
        }
        // With no areas only a global range can serve, and it may be null.
        return mGlobalRanges.get(Axis.Side.BOTTOM);
    }

    // ---- ranges ----

    /**
     * Recomputes the ranges from the points: x spans the point indices 0..n-1 (a pinned view
     * follows the newest point); each value axis spans its series' points, all of them or, with
     * autocorrect, those on screen.
     */
    public void recalc() {
        // Keyed by identity so areas sharing one range object merge: two areas with 120 and 80
        // points on the global range set it to 0..119.
        Map<AxisRange, Integer> counts = new IdentityHashMap<>();
        for (Area area : mAreas) {
            AxisRange range = getXRange(area);
            Integer count = counts.get(range);
            counts.put(range, Math.max(count == null ? 0 : count, maxPointCount(area)));
        }
        for (Map.Entry<AxisRange, Integer> entry : counts.entrySet()) {
            // Max first; an empty chart gives 0..0 rather than a negative maximum.
            entry.getKey().setAutoValues(Math.max(entry.getValue() - 1, 0), 0);
        }
        // Value ranges are fitted after x so autocorrect reads the view just updated.
        for (Area area : mAreas) {
            fitValueRange(area, Axis.Side.RIGHT);
            fitValueRange(area, Axis.Side.LEFT);
        }
    }

    private static int maxPointCount(Area area) {
        int count = 0;
        for (AbstractSeries<?> series : area.getSeries()) {
            count = Math.max(count, series.getPointCount());
        }
        return count;
    }

    private void fitValueRange(Area area, Axis.Side side) {
        int from = 0;
        int to = Integer.MAX_VALUE;
        if (area.isAuthocorrectOY()) {
            AxisRange x = getXRange(area);
            // The view widens by half a point on each side to whole indices: a view of 10.3..20.6
            // covers points 10 to 21.
            from = (int) Math.ceil(x.getViewMin() - 0.5);
            to = (int) Math.floor(x.getViewMax() + 0.5);
        }
        double[] span = valueSpan(area, side, from, to);
        // When no point lies on screen, the whole series is used so the axis still gets a span.
        if (span == null && area.isAuthocorrectOY()) {
            span = valueSpan(area, side, 0, Integer.MAX_VALUE);
        }
        // With no span at all the axis keeps its previous range.
        if (span != null) {
            area.getAxis(side).getAxisRange().setAutoValues(span[1], span[0]);
        }
    }

    private static double[] valueSpan(Area area, Axis.Side side, int from, int to) {
        double[] result = null;
        for (AbstractSeries<?> series : area.getSeries()) {
            if (series.getYAxisSide() != side) {
                continue;
            }
            // span[0] is the minimum and span[1] the maximum; the spans of all series on this side
            // merge into one.
            double[] span = series.getValueRange(from, to);
            if (span != null) {
                result = result == null ? span
                        : new double[]{Math.min(result[0], span[0]), Math.max(result[1], span[1])};
            }
        }
        return result;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAreas.isEmpty()) {
            return;
        }
        // Ranges are recomputed on every frame, so new points and view changes show without an
        // explicit recalc call.
        recalc();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int count = mAreas.size();
        // Integer division; the last area takes the remainder, so 1000 px over 3 areas gives 333,
        // 333 and 334.
        int height = (bottom - top) / count;
        Rect areaRect = new Rect();
        for (int i = 0; i < count; i++) {
            areaRect.set(left, top + i * height, right, i == count - 1 ? bottom : top + (i + 1) * height);
            drawArea(canvas, mAreas.get(i), areaRect);
        }
    }

    private static int axisSize(Axis axis) {
        return axis.isVisible() ? Math.round(axis.getSize()) : 0;
    }

    private void drawArea(Canvas canvas, Area area, Rect r) {
        // Each visible axis takes its rounded size from the area's edge; hidden axes take none.
        Rect plot = new Rect(r.left + axisSize(area.getLeftAxis()), r.top + axisSize(area.getTopAxis()),
                r.right - axisSize(area.getRightAxis()), r.bottom - axisSize(area.getBottomAxis()));
        if (area == getMainArea()) {
            // Recorded before the size check, so a main plot with no room leaves a zero width that
            // makes gestures do nothing.
            mMainPlotRect.set(plot);
        }
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        Context context = getContext();
        AbstractSeries<?> mainSeries = area.getMainSeries();
        // The left side is chosen only when the main series sits on it; otherwise, including when
        // there is no main series, the right.
        Axis.Side mainSide = mainSeries != null && mainSeries.getYAxisSide() == Axis.Side.LEFT
                ? Axis.Side.LEFT : Axis.Side.RIGHT;
        Axis valueAxis = area.getAxis(mainSide);

        AxisRange xRange = getXRange(area);
        PaintInfo xInfo = new PaintInfo(xRange.getViewMin(), xRange.getViewMax(), plot.left, plot.right);
        // Values map from the plot bottom for the minimum to the top for the maximum, the reverse
        // of screen y.
        PaintInfo yMain = valueInfo(area, mainSide, plot);
        // Both grids are computed once and shared by the grid lines and the axis labels.
        ArrayList<BigDecimal> xGrid = timeGrid(area, xInfo, plot);
        ArrayList<BigDecimal> yGrid = valueGrid(valueAxis, yMain, plot);

        // grid
        if (area.isHorizontalGridVisible() && valueAxis.isDrawGrid()) {
            mPaint.reset();
            GridPainter.drawGrid(yGrid, plot, canvas, area.getAppearance(), mPaint, yMain,
                    GridPainter.GridType.HORIZONTAL, context);
        }
        if (area.isVerticalGridVisible() && area.getBottomAxis().isDrawGrid()) {
            mPaint.reset();
            GridPainter.drawGrid(xGrid, plot, canvas, area.getAppearance(), mPaint, xInfo,
                    GridPainter.GridType.VERTICAL, context);
        }

        // series and position lines, clipped to the plot
        canvas.save();
        // The clip is bounded by save and restore, so axes and tags drawn later are not clipped.
        canvas.clipRect(plot);
        for (AbstractSeries<?> series : area.getSeries()) {
            series.draw(canvas, new SeriesPaintInfo(xInfo, valueInfo(area, series.getYAxisSide(), plot)));
        }
        for (Position position : area.getPositions()) {
            position.draw(plot, canvas, yMain, context);
        }
        canvas.restore();

        // axes
        for (Axis.Side side : Axis.Side.values()) {
            Axis axis = area.getAxis(side);
            if (!axis.isVisible()) {
                continue;
            }
            Rect axisRect = axisRect(side, r, plot);
            boolean vertical = side.isVertical();
            // A value axis without series of its own borrows the main side's scale, so its labels
            // match the plotted series.
            PaintInfo info = vertical ? valueInfo(area, hasSeriesOn(area, side) ? side : mainSide, plot) : xInfo;
            // Only a second value axis needs a grid of its own; the others reuse those above.
            ArrayList<BigDecimal> grid = !vertical ? xGrid : side == mainSide ? yGrid : valueGrid(axis, info, plot);
            GridPainter.GridLabelPosition labelPosition = side == Axis.Side.RIGHT || side == Axis.Side.BOTTOM
                    ? GridPainter.GridLabelPosition.NEAR : GridPainter.GridLabelPosition.FAR;
            mPaint.reset();
            GridPainter.drawGrid(grid, axisRect, canvas, axis.getAppearance(), mPaint, info,
                    vertical ? GridPainter.GridType.HORIZONTAL : GridPainter.GridType.VERTICAL,
                    labelPosition, new LabelsProvider(area, axis), 0, context);
            mPaint.reset();
            axis.getAppearance().applyOutline(mPaint);
            // Cleared after applyOutline so the axis line is drawn solid.
            mPaint.setPathEffect(null);
            switch (side) {
                case LEFT:
                    canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
                    break;
                case TOP:
                    canvas.drawLine(plot.left, plot.top, plot.right, plot.top, mPaint);
                    break;
                case RIGHT:
                    canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, mPaint);
                    break;
                default:
                    canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mPaint);
                    break;
            }
        }

        // tags on the right value axis: position levels, then the last values on top
        Axis rightAxis = area.getRightAxis();
        if (rightAxis.isVisible()) {
            Rect rightRect = axisRect(Axis.Side.RIGHT, r, plot);
            PaintInfo yRight = valueInfo(area, hasSeriesOn(area, Axis.Side.RIGHT) ? Axis.Side.RIGHT : mainSide, plot);
            int precision = rightAxis.getAxisPrecision();
            for (Position position : area.getPositions()) {
                position.drawPositionMarker(canvas, precision, rightRect, yRight, GridPainter.GridLabelPosition.NEAR, context);
                position.drawTopMarker(canvas, precision, rightRect, yRight, GridPainter.GridLabelPosition.NEAR, context);
                position.drawBottomMarker(canvas, precision, rightRect, yRight, GridPainter.GridLabelPosition.NEAR, context);
            }
            for (AbstractSeries<?> series : area.getSeries()) {
                double last = series.getLastValue();
                // Only series on the right axis get a tag, and a NaN last value draws none.
                if (series.getYAxisSide() == Axis.Side.RIGHT && !Double.isNaN(last)) {
                    mPaint.reset();
                    GridPainter.drawValueMarker(last, precision, rightRect, canvas, series.getAppearance(), mPaint,
                            yRight, GridPainter.GridLabelPosition.NEAR, 0, series.getAppearance().getOutlineColor(), context);
                }
            }
        }
    }

    private static boolean hasSeriesOn(Area area, Axis.Side side) {
        for (AbstractSeries<?> series : area.getSeries()) {
            if (series.getYAxisSide() == side) {
                return true;
            }
        }
        return false;
    }

    private static Rect axisRect(Axis.Side side, Rect area, Rect plot) {
        switch (side) {
            case LEFT:
                return new Rect(area.left, plot.top, plot.left, plot.bottom);
            case TOP:
                return new Rect(plot.left, area.top, plot.right, plot.top);
            case RIGHT:
                return new Rect(plot.right, plot.top, area.right, plot.bottom);
            default:
                return new Rect(plot.left, plot.bottom, plot.right, area.bottom);
        }
    }

    private static PaintInfo valueInfo(Area area, Axis.Side side, Rect plot) {
        AxisRange range = area.getAxis(side).getAxisRange();
        return new PaintInfo(range.getViewMin(), range.getViewMax(), plot.bottom, plot.top);
    }

    /** Round values at the axis precision, about one per three text heights. */
    private ArrayList<BigDecimal> valueGrid(Axis axis, PaintInfo info, Rect plot) {
        mPaint.reset();
        axis.getAppearance().applyText(mPaint);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // At least 1 px so the division below cannot be by zero.
        float textHeight = Math.max(1f, metrics.descent - metrics.ascent);
        // A 600 px plot with 20 px text asks for 10 lines; never fewer than 2.
        int count = Math.max(2, (int) (plot.height() / (3 * textHeight)));
        // The step is one unit of the last shown digit: precision 5 gives 0.00001, precision 0 or
        // below gives 1.
        return axis.getGridValues(info.Min, info.Max, Math.pow(10, -Math.max(0, axis.getAxisPrecision())), count);
    }

    /** Whole point indices, spaced so that time labels have room. */
    private ArrayList<BigDecimal> timeGrid(Area area, PaintInfo xInfo, Rect plot) {
        Axis axis = area.getBottomAxis();
        mPaint.reset();
        axis.getAppearance().applyText(mPaint);
        String sample = null;
        AbstractSeries<?> series = area.getMainSeries();
        if (series != null && series.hasPoints()) {
            // The newest point's label serves as the width sample; without points "00:00" is
            // measured instead.
            sample = timeLabel(series, series.getPointCount() - 1);
        }
        float labelWidth = mPaint.measureText(sample != null ? sample : "00:00");
        // Labels are spaced 1.6 label widths apart: 900 px with 50 px labels gives 11, and at
        // least one.
        int count = Math.max(1, (int) (plot.width() / Math.max(1f, labelWidth * 1.6f)));
        // Step 1 keeps grid lines on whole indices, which is where time labels are looked up.
        return axis.getGridValues(xInfo.Min, xInfo.Max, 1, count);
    }

    private String timeLabel(AbstractSeries<?> series, int index) {
        // Indices outside the points, points without time and missing times all give no label.
        if (index < 0 || index >= series.getPointCount()) {
            return null;
        }
        Object point = series.getPoints().get(index);
        if (!(point instanceof TimePoint)) {
            return null;
        }
        TimePoint timePoint = (TimePoint) point;
        Date time = timePoint.getTime();
        if (time == null) {
            return null;
        }
        String pattern = timePattern(timePoint.getTimeInterval());
        SimpleDateFormat format = mDateFormats.get(pattern);
        if (format == null) {
            format = new SimpleDateFormat(pattern, Locale.getDefault());
            mDateFormats.put(pattern, format);
        }
        return format.format(time);
    }

    /** Interval keys as in CandlesDateUtils: M1 M5 M10 H H3 D M Y, or "tick". */
    private static String timePattern(String interval) {
        if (interval == null) {
            return "HH:mm";
        }
        switch (interval) {
            case "tick":
                return "HH:mm:ss";
            case "D":
                return "dd.MM";
            case "M":
                return "MM.yyyy";
            case "Y":
                return "yyyy";
            // Minute and hour keys, and any unknown key, show hours and minutes.
            default:
                return "HH:mm";
        }
    }

    private final class LabelsProvider implements GridPainter.IGridLabelsProvider {
        private final Area mArea;
        private final Axis mAxis;

        LabelsProvider(Area area, Axis axis) {
            mArea = area;
            mAxis = axis;
        }

        @Override
        public String getLabel(double value) {
            return mAxis.formatValue(value);
        }

        @Override
        public String getTimeLabel(double value) {
            AbstractSeries<?> series = mArea.getMainSeries();
            // The x value rounds to the nearest point index, so 41.6 reads point 42.
            return series == null ? null : timeLabel(series, (int) Math.round(value));
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without content the view keeps plain View touch behaviour.
        if (mAreas.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                // At each gesture start the parent is asked not to intercept, so an enclosing
                // pager or list cannot take the drag.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Both detectors see every event; onScroll checks the scale detector so a pinch does not
        // also pan.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Events are consumed whatever the detectors return.
        return true;
    }

    private void moveBy(float pixels) {
        AxisRange range = getMainXRange();
        if (range == null || !range.isMovable() || mMainPlotRect.width() <= 0) {
            return;
        }
        // Pixels become x units by view length per plot width: 20 px on a 500 px plot showing 50
        // points moves the view by 2.
        range.moveView(pixels * range.getViewLength() / mMainPlotRect.width());
        onViewMoved(range);
    }

    private void zoomBy(float factor, float focusX) {
        AxisRange range = getMainXRange();
        if (range == null || !range.isZoomable() || mMainPlotRect.width() <= 0) {
            return;
        }
        // The focus pixel is converted to its x value to anchor the zoom: focus 250 px on a plot
        // from 0 to 500 px showing 100..150 gives 125.
        double anchor = range.getViewMin()
                + (focusX - mMainPlotRect.left) * range.getViewLength() / mMainPlotRect.width();
        range.zoomView(factor, anchor);
        onViewMoved(range);
    }

    private void onViewMoved(AxisRange range) {
        boolean atRight = range.isAtRightEnd();
        // Only a change of state is written and reported, so the listener is not called on every
        // move.
        if (atRight != (range.getViewValues() == AxisRange.ViewValues.SCROLL_TO_LAST)) {
            range.setViewValues(atRight ? AxisRange.ViewValues.SCROLL_TO_LAST : AxisRange.ViewValues.MANUAL);
            if (mAutoOffsetChangeListener != null) {
                mAutoOffsetChangeListener.onAutoOffsetChanged(atRight);
            }
        }
        if (range.isAtLeftEnd()) {
            if (!mLeftEndReported) {
                mLeftEndReported = true;
                if (mScrollLeftEndListener != null) {
                    mScrollLeftEndListener.onScrollLeftEnd();
                }
            }
        } else {
            mLeftEndReported = false;
        }
        // Recalculated here as well, so the ranges match the new view before the next draw.
        recalc();
        invalidate();
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A second finger or a pinch in progress turns panning off.
            if (e2.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
                return false;
            }
            moveBy(distanceX);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Needs the view to be long-clickable as well as a listener, and no pinch under way.
            if (isLongClickable() && mLongClickListener != null && !mScaleDetector.isInProgress()) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mLongClickListener.onChartLongClick();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps go through performClick, so a regular click listener set on the view still
            // runs.
            performClick();
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float previous = detector.getPreviousSpanX();
            float current = detector.getCurrentSpanX();
            // A zero span would divide by zero or give an infinite factor.
            if (previous <= 0 || current <= 0) {
                return false;
            }
            // Only horizontal spans count, so a vertical pinch does not zoom; fingers moving from
            // 200 to 220 px apart give a factor of 1.1.
            zoomBy(current / previous, detector.getFocusX());
            return true;
        }
    }
}
