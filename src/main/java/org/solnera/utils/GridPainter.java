/*
 * Draws chart grid lines, tick labels and value markers on a Canvas, mapping data values to pixels
 * through PaintInfo.get and skipping any value outside pinfo.Min..Max. The drawGrid overloads
 * reset the shared static mSignWidthBuffer and then call drawGridLineAt once per value in order,
 * so vertical labels are laid out left to right within a pass. Horizontal lines get a short tick
 * with a provider label, a full-width line with a caller's label, or a dashed line. Vertical lines
 * get a tick with a time label or a dashed line. drawValueMarker separately draws a coloured tag
 * holding a formatted value.
 */
package org.solnera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.solnera.R;
import org.solnera.core.Appearance;
import org.solnera.core.PaintInfo;

public class GridPainter {

	/**
	 * Only NEAR is tested. It places ticks at the left or top edge of the clip rectangle, while
	 * FAR and INDEFINITE both use the right or bottom edge.
	 */
	public enum GridLabelPosition {
		INDEFINITE,
		NEAR,
		FAR
	}
	public enum GridType {
		HORIZONTAL,
		VERTICAL
	}

    /**
     * getLabel feeds horizontal lines and getTimeLabel vertical ones. A null return leaves the
     * tick drawn with no text.
     */
    public interface IGridLabelsProvider {
        public String getLabel(double value);
        String getTimeLabel(double value);
    }

    /**
     * With no provider, this draws a full labelled line when label is non-null and a dashed line
     * otherwise.
     */
    public static void drawGridLineAt(double value, Rect clipRect, Canvas c,
                                      Appearance app, Paint paint, PaintInfo pinfo,
                                      GridType gt, String label, Context context) {
        drawGridLineAt(value, clipRect, c, app, paint, pinfo, gt,
                GridLabelPosition.INDEFINITE, null, 0, label, context);
    }
    /**
     * Right edge, in pixels, of the last vertical label drawn in the current drawGrid pass. A
     * later label whose left edge falls before it is dropped, so labels do not overlap.
     */
    private static float mSignWidthBuffer;

	public static void drawGridLineAt(double value, Rect clipRect, Canvas c,
                                      Appearance app, Paint paint, PaintInfo pinfo,
                                      GridType gt, GridLabelPosition glp, IGridLabelsProvider glp_provider,
                                      float labelLength, String label, Context context) {
		
		if(value < pinfo.Min || value > pinfo.Max) return;
		
		Rect dim = new Rect();
		
		boolean near = (glp == GridLabelPosition.NEAR);
		
		// v is the value's pixel position along the axis: a y for horizontal lines and an x for
		// vertical ones.
		float v = pinfo.get(value);
        float line_length = context.getResources().getDimensionPixelSize(R.dimen.segmentation_width);
		if(gt == GridType.HORIZONTAL) {

            paint.setTextAlign(near ? Paint.Align.LEFT : Paint.Align.RIGHT);
            app.applyOutline(paint);
			
			if(glp_provider != null) {
				float lx = (near ? clipRect.left : clipRect.right);
				// The tick runs inward from the chosen edge: rightwards when NEAR, leftwards from
				// the right edge otherwise.
				float ldx = (near ? line_length : -line_length);
				
				c.drawLine(lx, v, lx + ldx, v, paint);
				String glp_label = glp_provider.getLabel(value);
				if(glp_label != null) {
					
					app.applyText(paint);
					
					paint.getTextBounds(glp_label, 0, glp_label.length(), dim);
					
					// Keeps the label inside the clip rectangle vertically. For example, with a 20
					// px tall label and v at or above the top, v becomes top + 10.
					if(v <= clipRect.top) {
						v = clipRect.top + dim.height() / 2;
					} else if(v + dim.height() >= clipRect.bottom) {
						v = clipRect.bottom - dim.height() / 2;
					}
					
					float tx = lx + ldx - (near ? 0 : dim.width());
					float ty = v + dim.height() / 2f;
					
					// The label is centred across the clip width, and the tick-aligned x is used
					// only if that centre would be negative. For example, a clip left of 0 and
					// width of 100 with a 40 px label gives ctx = 30.
					float ctx = lx + ((float)clipRect.width() - (float)dim.width()) / 2f;
					if(ctx < 0) {
						ctx = tx;
					}
					
					c.drawText(glp_label, ctx, ty, paint);
				}
			
			} else
                if(label != null) {
                    app.applyText(paint);
                    app.applyOutline(paint);
                    paint.getTextBounds(label, 0, label.length(), dim);

                    if(v <= clipRect.top) {
                        v = clipRect.top + dim.height() / 2;
                    } else if(v + dim.height() >= clipRect.bottom) {
                        v = clipRect.bottom - dim.height() / 2;
                    }
                    // The label sits half its height above the full-width line at a fixed x of 10
                    // px.
                    float ty = v - dim.height() / 2f;
                    float tx = 10;
                    c.drawText(label, tx, ty, paint);
                    c.drawLine(clipRect.left, v, clipRect.right, v, paint);
                }
            else {
                Path path = new Path();
                path.reset();
                path.moveTo(clipRect.left, v);
                path.lineTo(clipRect.right, v);

                // Dash and gap lengths both come from the same dimension. The path is stroked with
                // a copy of the paint, so the caller's paint keeps its style and effect.
                float line_length_dashed = context.getResources().getDimensionPixelSize(R.dimen.grid_dash_params);
                Paint line_paint = new Paint(paint);
                line_paint.setStyle(Paint.Style.STROKE);
                line_paint.setPathEffect(new DashPathEffect(new float[] {line_length_dashed, line_length_dashed}, 0));
                c.drawPath(path, line_paint);
            }
		} else
		
		if(gt == GridType.VERTICAL) {

            paint.setTextAlign(Paint.Align.CENTER);
            app.applyOutline(paint);

			if(glp_provider !=  null) {

                // Vertical lines use getTimeLabel instead of getLabel.
                String glp_label = glp_provider.getTimeLabel(value);
                float ly = (near ? clipRect.top : clipRect.bottom);
                float ldy = (near ? line_length : -line_length);
                c.drawLine(v, ly, v, ly + ldy, paint);
                if(glp_label != null) {
                    app.applyText(paint);
                    paint.getTextBounds(glp_label, 0, glp_label.length(), dim);

                    float textHeight = dim.height();

                    // v moves from the line's x to the label's left edge, clamped at 0. The label
                    // is skipped if it starts before the previous one ends, although its tick has
                    // already been drawn.
                    v = v - dim.width() / 2;
                    if(v < 0) v = 0;
                    if(mSignWidthBuffer > v) {return;}

                    // The next label must start at least 10% of this label's width past its right
                    // edge. For example, v=50 and a width of 40 give 94.
                    mSignWidthBuffer = v + dim.width() * 1.1f;

                    // When NEAR, the baseline is one text height plus 1 px below the end of a top
                    // tick; otherwise it is half a text height above the end of a bottom tick.
                    float ty = (ly + ldy) + (near ? textHeight + 1 : -textHeight / 2);
                    c.drawText(glp_label, v, ty, paint);
                }
			} else {
                Path path = new Path();
                path.reset();
                path.moveTo(v, clipRect.top);
                path.lineTo(v, clipRect.bottom);
                float line_length_dashed = context.getResources().getDimensionPixelSize(R.dimen.grid_dash_params);
                Paint line_paint = new Paint(paint);
                line_paint.setStyle(Paint.Style.STROKE);
                line_paint.setPathEffect(new DashPathEffect(new float[] {line_length_dashed, line_length_dashed}, 0));
                c.drawPath(path, line_paint);
            }
		}
	}

    /**
     * Draws a box with a triangular pointer at the value's y in the given colour, then writes the
     * value with fractionPartSize decimals over it. The box is two text heights tall, centred on
     * the value, and runs from paddingLeft plus labelTriangleWidth to paddingLeft plus labelWidth
     * from the chosen edge.
     */
    public static void drawValueMarker(double chartValue, int fractionPartSize, Rect clipRect, Canvas c,
                                       Appearance app, Paint paint, PaintInfo pinfo,
                                       GridLabelPosition glp, float labelLength, int color, Context context) {

        if(chartValue < pinfo.Min || chartValue > pinfo.Max) return;


        Rect dim = new Rect();

        boolean near = (glp == GridLabelPosition.NEAR);

        float value = pinfo.get(chartValue);

        Paint p = new Paint(paint);

        p.setTextAlign(near ? Paint.Align.LEFT : Paint.Align.RIGHT);
        app.applyOutline(p);
        app.applyText(p);
        String valueText = doubleToString(chartValue, fractionPartSize);
        p.getTextBounds(valueText, 0, valueText.length(), dim);
        // The fixed text colour is set after measuring. The drawing helpers copy p and set their
        // own colour, so it affects only the text.
        p.setColor(Color.parseColor("#ffffff"));

        float ldx = (near ? labelLength : -labelLength);
        float lx = near ? clipRect.left : clipRect.right;
        float tx = lx + ldx - (near ? 0 : dim.width());
        float ctx = lx + ((float)clipRect.width() - (float)dim.width()) / 2f;
        if(ctx < 0) {
            ctx = tx;
        }

        float textHeight = dim.height();

        float paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.label_padding_left);
        float labelTriangleWidth = context.getResources().getDimensionPixelSize(R.dimen.label_triangle_width);
        float labelWidth = context.getResources().getDimensionPixelSize(R.dimen.label_width);

        drawRoundRect(c, lx + paddingLeft + labelTriangleWidth, value - textHeight,
                lx + paddingLeft + labelWidth, value + textHeight, p, color);

        drawTriangle(c, lx + paddingLeft, value - textHeight,
                lx + paddingLeft + labelTriangleWidth, value + textHeight, p, color);

        // The baseline is 0.375 text heights below the box centre, so the text sits inside the
        // box, which is two text heights tall.
        float ty = value + textHeight * 0.375f;
        c.drawText(valueText, ctx, ty, p);
    }

    private static void drawRoundRect(Canvas canvas, float x0, float y0, float x1, float y1,
                                      Paint paint, int color) {

        Paint innerPainter = new Paint(paint);

        innerPainter.setColor(color);

        // A copy of the paint is used, so the caller's paint keeps its colour.
        canvas.drawRect(new RectF(x0, y0, x1, y1), innerPainter);
    }

    private static void drawTriangle(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint, int color) {


        Paint innerPainter = new Paint(paint);
        innerPainter.setColor(color);
        innerPainter.setStyle(Paint.Style.FILL);
        // Full alpha keeps the pointer opaque whatever alpha the copied paint carried.
        innerPainter.setAlpha(255);


        Path path = new Path();
        path.reset();
        // The apex is at x0, vertically centred, and the base runs along x1 from y1 to y0, which
        // meets the box's left edge.
        path.moveTo(x0, (y1 - y0) / 2 + y0);
        path.lineTo(x1, y1);
        path.lineTo(x1, y0);
        path.lineTo(x0, (y1 - y0) / 2 + y0);

        canvas.drawPath(path, innerPainter);
    }

	
	
	public static void drawGrid(BigDecimal[] grid, Rect clipRect, Canvas c, Appearance app, Paint paint, 
			PaintInfo pinfo, GridType gt, GridLabelPosition glp, IGridLabelsProvider glp_provider,
			float labelLength, Context context) {
        // Resetting here starts each pass with no label-overlap history. A null grid draws
        // nothing.
        mSignWidthBuffer = 0;
		if(grid != null) {
			for(BigDecimal value:grid) {
				// The BigDecimal is reduced to a double for pixel mapping, so any precision beyond
				// a double is lost.
				double v = value.doubleValue();
				drawGridLineAt(v, clipRect, c, app, paint, pinfo, gt, glp, glp_provider, labelLength, null, context);
			}
		}
	}

	public static void drawGrid(ArrayList<BigDecimal> grid, Rect clipRect, Canvas c, Appearance app, Paint paint, 
			PaintInfo pinfo, GridType gt, GridLabelPosition glp, IGridLabelsProvider glp_provider,
			float labelLength, Context context) {
        mSignWidthBuffer = 0;
		
		if(grid != null) {
			for(BigDecimal value:grid) {
				double d = value.doubleValue();
				drawGridLineAt(d, clipRect, c, app, paint, pinfo, gt, glp, glp_provider, labelLength, null, context);
			}
		}
	}
	
	public static void drawGrid(BigDecimal[] grid, Rect clipRect, Canvas c, Appearance app, Paint paint,
			PaintInfo pinfo, GridType gt, Context context) {
		drawGrid(grid, clipRect, c, app, paint, pinfo, gt, GridLabelPosition.INDEFINITE, null, 0, context);
	}
	
	public static void drawGrid(ArrayList<BigDecimal> grid, Rect clipRect, Canvas c, 
			Appearance app, Paint paint, PaintInfo pinfo, GridType gt, Context context) {
		
		drawGrid(grid, clipRect, c, app, paint, pinfo, gt, GridLabelPosition.INDEFINITE, null, 0, context);		
	}

    private static String doubleToString(double d, int fractionPartSize) {
        // The ru-RU locale gives a comma decimal separator, which is swapped for a dot. Grouping
        // is off so no space separators appear. With 2 digits, 1234.5 becomes "1234.50" and
        // 1234.567 becomes "1234.57".
        NumberFormat nf = NumberFormat.getInstance(new Locale("ru", "RU"));
        nf.setMinimumFractionDigits(fractionPartSize);
        nf.setMaximumFractionDigits(fractionPartSize);
        nf.setGroupingUsed(false);
        // With a fraction size of 0, 1234.5 is rounded to a whole number with no separator.
        return nf.format(d).replace(",", ".");
    }
}
