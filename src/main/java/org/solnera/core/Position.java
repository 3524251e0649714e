/*
 * Holds one trade's entry price and direction (LONG or SHORT), turns stop-loss and take-profit
 * prices into bottom and top lines, and draws these as horizontal lines and value markers through
 * GridPainter. Every draw path shares a single Appearance and Paint. Each call recolors the
 * Appearance just before drawing, so the color always comes from the most recent init call. Lines
 * and markers are drawn only when their price lies strictly inside the visible range in PaintInfo.
 */
package org.solnera.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.solnera.R;
import org.solnera.utils.GridPainter;

public class Position
  {
    private final Paint fPaint = new Paint();
    private int id;
    private final Appearance fAppearance = new Appearance();
    public double mValue = Double.NaN;

    /**
     * Both limits start as NaN, so every range check against NaN is false and no line or marker is
     * drawn until a limit is set.
     */
    public double mBottomValue = Double.NaN;
    public double mTopValue = Double.NaN;
    /**
     * Filled only by setLimitation, which stores take-profit as max and stop-loss as min for both
     * directions.
     */
    public double mMaxValue;
    public double mMinValue;
    private String mMessage = "";
    private Type mType;

    public enum Type
    {
      LONG, SHORT
    }

    public Appearance getAppearance() {
      return fAppearance;
    }

    public void setMessage(String message) {
      mMessage = message;
    }

    public Type getType() {
      return mType;
    }

    public Position(double value, Type type)
      {
        mValue = value;
        mType = type;
      }

    /**
     * Puts the stop on the losing side of the entry. For LONG at entry 100, setStopLose(95) sets
     * the bottom line; for SHORT the stop becomes the top line. If the type is null, the switch
     * throws a NullPointerException.
     */
    public void setStopLose(double stopLose){

      switch(mType){
        case LONG:
          mBottomValue = stopLose;
          break;
        case SHORT:
          mTopValue = stopLose;
          break;
      }
    }
    /**
     * Mirrors setStopLose: take-profit is the top line for LONG and the bottom line for SHORT.
     */
    public void setTakeProfit(double takeProfit){
      switch(mType){
        case LONG:
          mTopValue = takeProfit;
          break;
        case SHORT:
          mBottomValue = takeProfit;
          break;
      }
    }

    public void setLimitation(double sl, double tp){
      mMaxValue = tp;
      mMinValue = sl;
    }


    /**
     * The entry line is drawn first with the width and direction color from initAppearance. Each
     * limit method then recolors the shared appearance before drawing its own line.
     */
    public void draw(Rect clipRect, Canvas c, PaintInfo pinfo, Context context)
      {
      initAppearance( context);
      GridPainter.drawGridLineAt(mValue, clipRect, c, fAppearance, fPaint, pinfo, GridPainter.GridType.HORIZONTAL, "", context);
      drawBottomLimitLose(clipRect, c, pinfo, context);
      drawTopLimitProfit(clipRect, c, pinfo, context);
      }

    public void drawBottomLimitLose(Rect clipRect, Canvas canvas, PaintInfo pInfo, Context context)
    {
      // Both bounds are strict, so a limit equal to pInfo.Min or pInfo.Max is not drawn.
      if (mBottomValue > pInfo.Min && mBottomValue < pInfo.Max)
      {
        initLimitLineColor(mBottomValue, fAppearance, context);
        GridPainter.drawGridLineAt(mBottomValue, clipRect, canvas, fAppearance, fPaint, pInfo, GridPainter.GridType.HORIZONTAL, "", context);
      }
    }

    public void drawTopLimitProfit(Rect clipRect, Canvas canvas, PaintInfo pInfo, Context context)
    {
      if (mTopValue > pInfo.Min && mTopValue < pInfo.Max)
      {
        initLimitLineColor(mTopValue, fAppearance, context);
        GridPainter.drawGridLineAt(mTopValue, clipRect, canvas, fAppearance, fPaint, pInfo, GridPainter.GridType.HORIZONTAL, "", context);
      }
    }


    /**
     * Marker methods only recolor the appearance. Its outline width stays as the last draw() call
     * left it.
     */
    public void drawTopMarker(Canvas canvas, int precision, Rect clipRect, PaintInfo pInfo, GridPainter.GridLabelPosition pos, Context context)
    {
      initLimitLineColor(mTopValue, fAppearance, context);
      drawMarker(mTopValue, canvas, precision, clipRect, pInfo, pos, context, fAppearance);
    }

    public void drawPositionMarker(Canvas canvas, int precision, Rect clipRect, PaintInfo pInfo, GridPainter.GridLabelPosition pos, Context context)
    {
      initPositionLineColor(mType, context);
      drawMarker(mValue, canvas, precision, clipRect, pInfo, pos, context, fAppearance);
    }


    public void drawBottomMarker(Canvas canvas, int precision, Rect clipRect, PaintInfo pInfo, GridPainter.GridLabelPosition pos, Context context)
    {
      initLimitLineColor(mBottomValue, fAppearance, context);
      drawMarker(mBottomValue, canvas, precision, clipRect, pInfo, pos, context, fAppearance);
    }


    private void drawMarker(double value, Canvas canvas, int precision, Rect clipRect, PaintInfo pInfo, GridPainter.GridLabelPosition pos, Context context, Appearance appearance)
    {
      // Uses the same strict range test as the limit lines. The marker outline uses the color that
      // the caller has just set.
      if (value > pInfo.Min && value < pInfo.Max)
        GridPainter.drawValueMarker(value, precision, clipRect, canvas, appearance, fPaint, pInfo, pos, 3F, appearance.getOutlineColor(), context);
    }


    private void initAppearance(Context context)
      {
      fAppearance.setOutlineWidth(context.getResources().getDimensionPixelSize(R.dimen.line_width));
      initPositionLineColor(mType, context);
      }

    private void initPositionLineColor(Type type, Context context) {
      if(type == Type.LONG){
        fAppearance.setAllColors(context.getResources().getColor(R.color.long_position_graph_color));
      }else
        fAppearance.setAllColors(context.getResources().getColor(R.color.short_position_graph_color));
    }

    /**
     * Chooses the color by checking whether the value equals mBottomValue. For LONG the bottom is
     * the stop-loss; for SHORT it is the take-profit. If top and bottom hold the same number, both
     * get the bottom-line color.
     */
    private void initLimitLineColor(double value, Appearance appearance, Context context) {
      if(mType == Type.LONG){
        if(value == mBottomValue){
          appearance.setAllColors(context.getResources().getColor(R.color.stop_lose_limit_color));
        }else
          appearance.setAllColors(context.getResources().getColor(R.color.take_profit_limit_color));
      }else{
        if(value == mBottomValue){
          appearance.setAllColors(context.getResources().getColor(R.color.take_profit_limit_color));
        }else
          appearance.setAllColors(context.getResources().getColor(R.color.stop_lose_limit_color));
      }
    }

  }
