/*
 * Turns prices into chart points and folds ticks into candles. The add and create methods pick the
 * point type from the series: a StockSeries gets CandlePoints with open, high, low and close, and
 * any other series gets TickPoints with one value, which is a candle's close or a tick's value.
 * ticksToCandle and mergeCandlesWithTicksHistory build CandleInfoHs objects from ticks. They
 * either change the given candle in place or start a new one through CandlesDateUtils. Every
 * method is static and keeps no state between calls.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.utils.CandlesDateUtils;
import org.solnera.points.CandlePoint;
import org.solnera.points.TickPoint;
import org.solnera.series.AbstractSeries;
import org.solnera.series.StockSeries;

public class ChartMaster {

    /**
     * On a StockSeries a tick becomes a flat candle whose four prices all equal its value. On
     * either kind of series, that value becomes the series' last value.
     */
    public static void addTicksToGraph(AbstractSeries series, QuoteTickRT quoteTickRT, String timeInterval) {
        if (series instanceof StockSeries) {
            series.addPoint(createCandlePointTick(quoteTickRT, timeInterval));
        } else {
            series.addPoint(createTickPointTick(quoteTickRT, timeInterval));
        }
        series.setLastValue(quoteTickRT.value.doubleValue());
    }

    public static void addCandlesToGraph(AbstractSeries series, CandleInfoHs candleInfoHs, String timeInterval) {
        if (series instanceof StockSeries) {
            series.addPoint(createCandlePointCandle(candleInfoHs, timeInterval));
        } else {
            series.addPoint(createTickPointCandle(candleInfoHs, timeInterval));
        }
        series.setLastValue(candleInfoHs.getClose().doubleValue());
    }

    public static TickPoint createTickPointTick(QuoteTickRT quoteTickRT, Date pointTime, String timeInterval) {
        return new TickPoint(quoteTickRT.value.doubleValue(), pointTime, timeInterval);
    }

    public static TickPoint createTickPointTick(QuoteTickRT quoteTickRT, String timeInterval) {
        return createTickPointTick(quoteTickRT, quoteTickRT.time, timeInterval);
    }

    public static TickPoint createTickPointCandle(CandleInfoHs candleInfoHs, String timeInterval) {
        return new TickPoint(candleInfoHs.getClose().doubleValue(), candleInfoHs.time, timeInterval);
    }

    public static CandlePoint createCandlePointTick(QuoteTickRT quoteTickRT, String timeInterval) {
        return new CandlePoint(quoteTickRT.value.doubleValue(), quoteTickRT.value.doubleValue(),
                quoteTickRT.value.doubleValue(), quoteTickRT.value.doubleValue(), quoteTickRT.time, timeInterval);
    }

    public static CandlePoint createCandlePointCandle(CandleInfoHs candleInfoHs, String timeInterval) {
        return new CandlePoint(candleInfoHs.getOpen().doubleValue(), candleInfoHs.getHigh().doubleValue(),
                candleInfoHs.getLow().doubleValue(), candleInfoHs.getClose().doubleValue(), candleInfoHs.time, timeInterval);
    }

    /**
     * Points are added in list order. The list must not be empty, because the last value is read
     * from its final candle's close.
     */
    public static void addPointsToGraph(AbstractSeries series, List<CandleInfoHs> candles, String timeInterval) {
        if (series instanceof StockSeries) {
            for (CandleInfoHs candle : candles) {
                series.addPoint(createCandlePointCandle(candle, timeInterval));
            }

        } else {
            for (CandleInfoHs candle : candles) {
                series.addPoint(createTickPointCandle(candle, timeInterval));
            }
        }
        series.setLastValue(candles.get(candles.size() - 1).getClose().doubleValue());
    }

    /**
     * A tick strictly later than lastCandle.time, in milliseconds, starts a new candle with all
     * four prices set to the tick value. Any other tick changes lastCandle itself, which is then
     * returned. Example: lastCandle at 10:00 with high 1.20 and a 10:00 tick of 1.25 leaves
     * lastCandle with close 1.25 and high 1.25.
     */
    public static CandleInfoHs ticksToCandle(CandleInfoHs lastCandle, QuoteTickRT tick) {
        CandleInfoHs candle;
        if (lastCandle.time.getTime() < tick.time.getTime()) {
            candle = CandlesDateUtils.createNewCandle(lastCandle, tick);
            updateFirstCandlePoint(candle, tick.value);
        } else {
            lastCandle.setClose(tick.value);
            updateCandleLowHighIfNeed(lastCandle, tick);
            candle = lastCandle;
        }
        return candle;
    }

    /**
     * Passes the string "tick" and the tick value for all five value arguments. The Date is
     * copied, so the candle does not share the tick's Date object.
     */
    public static CandleInfoHs ticksToCandle(QuoteTickRT tick) {
        return new CandleInfoHs(tick.instrumentName, tick.instrumentField, new Date(tick.time.getTime()),
                "tick", tick.value, tick.value, tick.value, tick.value, tick.value);

    }

    /**
     * Сливает свечи полученные из истории с тиками которые пришли после этих свечей
     * @param candles  - свечи полученные из истории
     * @param historyTicks   - тики полученные из истории
     * @return новая свеча или null, если новых тиков нет
     */
    public static CandleInfoHs mergeCandlesWithTicksHistory(List<CandleInfoHs> candles, List<QuoteTickRT> historyTicks) {
        // candles must not be empty, since its last element is read. Example: take a last candle
        // at 12:00 and ticks at 11:59, 12:00, 12:01 (1.10) and 12:02 (1.12). The first new tick is
        // at index 2, so the returned candle opens at 1.10, closes at 1.12, and has low 1.10 and
        // high 1.12.
        CandleInfoHs lastClosedCandle = candles.get(candles.size() - 1);
        int firstNewTickPosition = findFirstNewTickPosition(historyTicks, lastClosedCandle);
        if (firstNewTickPosition != -1) {
            return createNewCandle(historyTicks, lastClosedCandle, firstNewTickPosition);
        } else {
            return null;
        }
    }

    /**
     * A tick at exactly the candle's time counts as old. Returns -1 for an empty list or when no
     * tick is later.
     */
    private static int findFirstNewTickPosition(List<QuoteTickRT> historyTicks, CandleInfoHs lastClosedCandle) {
        int firstNewTickPosition = -1;//ищем первый не старый тик
        for (int i = 0; i < historyTicks.size(); i++) {
            QuoteTickRT tick = historyTicks.get(i);
            if (tick.time.compareTo(lastClosedCandle.time) > 0) {
                firstNewTickPosition = i;
                break;
            }
        }
        return firstNewTickPosition;
    }

    /**
     * Only the first new tick is checked against the candle's time. Every later tick is folded in
     * whatever its time, so the ticks are expected in time order.
     */
    private static CandleInfoHs createNewCandle(List<QuoteTickRT> historyTicks, CandleInfoHs lastClosedCandle, int firstNewTickPosition) {
        CandleInfoHs newCandle;
        newCandle = CandlesDateUtils.createNewCandle(lastClosedCandle, historyTicks.get(firstNewTickPosition));
        updateFirstCandlePoint(newCandle, historyTicks.get(firstNewTickPosition).value);
        for (int i = firstNewTickPosition + 1; i < historyTicks.size(); i++) {
            QuoteTickRT tick = historyTicks.get(i);
            updateCandleLowHighIfNeed(newCandle, tick);
            newCandle.setClose(tick.value);
        }
        return newCandle;
    }

    private static void updateFirstCandlePoint(CandleInfoHs newCandle, BigDecimal value) {
        newCandle.setOpen(value);
        newCandle.setLow(value);
        newCandle.setHigh(value);
        newCandle.setClose(value);
    }

    /**
     * Uses BigDecimal.compareTo, so values that differ only in scale, such as 1.10 and 1.100,
     * count as equal and leave the bound unchanged.
     */
    private static void updateCandleLowHighIfNeed(CandleInfoHs candle, QuoteTickRT tick) {
        if (candle.getHigh().compareTo(tick.value) < 0) {
            candle.setHigh(tick.value);
        }
        if (candle.getLow().compareTo(tick.value) > 0) {
            candle.setLow(tick.value);
        }
    }


    /**
     * Unlike the add methods, this leaves the series' last value unchanged.
     */
    public static void addToBegin(AbstractSeries series, List<CandleInfoHs> candles, String timeInterval) {
        if (series instanceof StockSeries) {
            series.addPointsToBeginning(createCandlePointList(candles, timeInterval));
        } else {
            series.addPointsToBeginning(createTickPointList(candles, timeInterval));
        }
    }

    private static List<CandlePoint> createCandlePointList(List<CandleInfoHs> candles, String timeInterval) {
        List<CandlePoint> candlePoints = new ArrayList<>();
        for (CandleInfoHs candleInfoHs : candles) {
            candlePoints.add(ChartMaster.createCandlePointCandle(candleInfoHs, timeInterval));
        }
        return candlePoints;
    }

    private static List<TickPoint> createTickPointList(List<CandleInfoHs> candles, String timeInterval) {
        List<TickPoint> tickPoints = new ArrayList<>();
        for (CandleInfoHs candleInfoHs : candles) {
            tickPoints.add(ChartMaster.createTickPointCandle(candleInfoHs, timeInterval));
        }
        return tickPoints;
    }
    
}
