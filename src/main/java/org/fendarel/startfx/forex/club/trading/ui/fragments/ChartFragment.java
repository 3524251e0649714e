/*
 * Shows a price chart for one instrument, which is read from the chart preferences, on a
 * StockChartView with a single main area and main series. Data arrives over the event bus. Tick
 * history and candle history are requested after a change or a reconnect, and on resume when the
 * series is empty. The @Subscribe handlers rebuild the chart and fill it, prepend older candles
 * when the user scrolls to the left end, and update or append the last point on each live quote
 * tick. mCandles is the model shared by all these paths and mirrors the series points, oldest
 * first. The options menu offers trade operations, instruments, timeframes and chart types, told
 * apart by group id; switching instrument or timeframe resets the chart and requests history
 * again.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.Constants;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesResponseEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.TradeOperationSelectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeScreenOrientationEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryConnectedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksResponseEvent;
import org.fendarel.startfx.forex.club.trading.classes.ChartMaster;
import org.fendarel.startfx.forex.club.trading.data.ChartPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentsFTComparator;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.CandlesDateUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.fendarel.startfx.forex.club.trading.utils.TypefaceUtils;
import org.solnera.StockChartView;
import org.solnera.core.Appearance;
import org.solnera.core.Area;
import org.solnera.core.Axis;
import org.solnera.core.AxisRange;
import org.solnera.core.Position;
import org.solnera.series.AbstractSeries;
import org.solnera.series.FilledLinearSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.StockSeries;

/**
 * Acts as its own chart listener for three things: a long click opens the trade-operation dialog,
 * an auto-offset change shows a toast, and reaching the left end loads older candles.
 */
public class ChartFragment extends BaseFragment implements StockChartView.LongClickListener,
        StockChartView.AutoOffsetChangeListener, StockChartView.ScrollLeftEndListener {

    public static final String TAG = ChartFragment.class.getSimpleName() + "DEBUG";

    /**
     * Bundle key for the saved candle list; the offsets are read back only when this key is
     * present.
     */
    private static final String CANDLES_KEY = "candles";

    private static final String CHART_OFFSET_X_KEY_MIN = "chart_x_offset_min";

    private static final String CHART_OFFSET_X_KEY_MAX = "chart_x_offset_max";

    private static final String MAIN_SERIES = "main_series";

    private static final String MAIN_AREA = "main_area";

    /**
     * Read from the newInstance arguments and from saved state alike, because onSaveInstanceState
     * writes it as well.
     */
    public static final String IN_VIEW_PAGER_KEY = "instrument_is_in_view_pager";

    /**
     * When true, the fragment never posts the orientation event and never requests history on
     * resume or on reconnect.
     */
    private boolean mIsInViewPager = false;

    /**
     * Gates loading of older candles on left scroll; it is cleared when an extra load fails or
     * returns fewer than 100 candles, and requestHistory sets it again.
     */
    private boolean mOlderCandlesAvailable = true;

    private InstrumentDL mInstrument;

    private StockChartView mChartView;

    private Area mMainArea;

    /**
     * A value of -1 tells updateChartScale not to restore a saved zoom; changeChartInstrument sets
     * it so the new instrument starts from the default view.
     */
    private double mChartXOffsetMin;

    private double mChartXOffsetMax;

    private View mLoadingView;

    private TextView mGraphTitle;

    /**
     * Candle model in time order, oldest first, kept parallel to the main series points; in tick
     * mode it holds one candle per tick.
     */
    private ArrayList<CandleInfoHs> mCandles = new ArrayList<>();

    /**
     * Tick history that arrived before any candles did; addCandleData merges it into the candle
     * list and then empties it.
     */
    private ArrayList<QuoteTickRT> mTicks = new ArrayList<>();

    /**
     * Last live tick applied; a repeated tick that equals it is ignored.
     */
    private QuoteTickRT mLastTick = null;

    /**
     * Set by reinitChart when the chart already had points, so the next history load restores the
     * saved offsets instead of staying on the default view.
     */
    private boolean mAfterReconnect = false;

    public static final String AUTOSCALE = "autoscale";

    private ChartPreferences mChartPreferences;

    public static ChartFragment newInstance(boolean fragmentIsInViewPager) {
        ChartFragment chartFragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putBoolean(IN_VIEW_PAGER_KEY, fragmentIsInViewPager);
        chartFragment.setArguments(args);
        return chartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences object is fetched once and reused for the instrument, interval and chart
        // type.
        mChartPreferences = ChartPreferences.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes precedence over the arguments, so a recreated fragment gets back its
        // candles and offsets and not only the view-pager flag.
        initFromArguments((savedInstanceState == null) ? getArguments() : savedInstanceState);
        // initFromArguments must run before initViews, because building the area reads mInstrument
        // for the title and the axis precision.
        removeBugsAboveHoneycomb();
        initViews();
    }

    private void initViews() {
        // Only a fragment shown on its own lets the user rotate the screen freely.
        if (!mIsInViewPager) {
            BusProvider.getInstance().post(
                    new ChangeScreenOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_USER));
        }
        mChartView = (StockChartView) findViewById(R.id.char_view);
        mLoadingView = findViewById(R.id.progress_dialog_llyt);
        mGraphTitle = (TextView) findViewById(R.id.chart_instrument_timeframe);
        // initChart builds an empty series first; addDataToChart then plots whatever candles were
        // restored.
        initChart();
        addDataToChart();
    }

    private void initFromArguments(Bundle args) {
        if (args != null) {
            mIsInViewPager = args.getBoolean(IN_VIEW_PAGER_KEY, false);
            // Fresh arguments carry no candles, so the offsets keep their default of 0 in that
            // case.
            if (args.containsKey(CANDLES_KEY)) {
                mCandles = args.getParcelableArrayList(CANDLES_KEY);
                mChartXOffsetMin = args.getDouble(CHART_OFFSET_X_KEY_MIN);
                mChartXOffsetMax = args.getDouble(CHART_OFFSET_X_KEY_MAX);
            }
        }
        // The instrument always comes from preferences and never from the bundle; if the stored
        // name is unknown, the instrument named "EUR" is used.
        mInstrument = initInstrumentFromSharedPreference();
    }

    private InstrumentDL initInstrumentFromSharedPreference() {
        String instrumentName = mChartPreferences.getInstrumentName();
        InstrumentDL instrument = DataContext.getInstance().getInstrument(instrumentName);
        if (instrument == null) {
            instrument = DataContext.getInstance().getInstrument("EUR");
        }
        return instrument;
    }

    private void removeBugsAboveHoneycomb() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 on, the fragment's root view is drawn with a software layer.
            getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Called on every history response, so the area, series and position lines are rebuilt each
     * time; the new series is empty and callers must add points afterwards.
     */
    private void initChart() {
        if (mChartView != null) {
            mChartView.reset();
            mChartView.setLongClickable(true);
            mChartView.setOnLongClickListener(this);
            mChartView.setAutoOffsetChangeListener(this);
            mChartView.setScrollLeftEndListener(this);

            mMainArea = initMainArea();
            // Vertical autocorrection follows the AUTOSCALE flag in the shared preferences.
            mMainArea.setAuthocorrectOY(isAutocorrectEnabled());
            setupGlobalAxisRange(true, true);

            AbstractSeries series = createSeries(MAIN_SERIES, true);
            mMainArea.getSeries().add(series);
            // The 0.3 margin applies to the right axis, which is the axis the series uses.
            mMainArea.getAxis(series.getYAxisSide()).getAxisRange().setMargin(0.3f);
            showOpenPositions();
        }
    }

    /**
     * Replots the in-memory candles without a network request; it does nothing when no candles are
     * held and is used after restore and after a chart type change.
     */
    private void addDataToChart() {
        if (!mCandles.isEmpty()) {
            AbstractSeries series = mMainArea.getMainSeries();
            ChartMaster.addPointsToGraph(series, mCandles, mChartPreferences.getTimeInterval());
            mChartView.recalc();

            // The order matters: moveToFirstPoint jumps to the newest data, and updateChartScale
            // may then override that with the saved offsets.
            moveToFirstPoint();
            updateChartScale();
        }
    }

    /**
     * Restores only when the saved offsets differ from the view's and min is not -1. Auto offset
     * stays on only if the saved max equals the current max; for example, saved 120 and current
     * 120 gives true.
     */
    private void updateChartScale() {
        if (mChartXOffsetMin != mChartView.getXOffsetMin()
                || mChartXOffsetMax != mChartView.getXOffsetMax()) {
            if (mChartXOffsetMin != -1) {
                mChartView.setAutoOffset(mChartXOffsetMax == mChartView.getXOffsetMax());
                mChartView.setXOffset(mChartXOffsetMin, mChartXOffsetMax);
            }
        }
    }

    /**
     * Adds the area to the view and registers it as the main area; the title line is filled at the
     * same time.
     */
    private Area initMainArea() {
        Area area = createNewArea(MAIN_AREA, true, true);

        mChartView.getAreas().add(area);
        initAreaLabel(area, mInstrument.alias);
        mChartView.setMainArea(area);

        return area;
    }

    /**
     * The vertical grid is tied to the bottom axis and the horizontal grid to the right axis; the
     * left and top axes are always hidden.
     */
    private Area createNewArea(String name, boolean showHorizontalAxis, boolean showVerticalAxis) {
        Area area = new Area();
        area.setName(name);

        area.setAutoHeight(true);
        area.setVerticalGridVisible(showVerticalAxis);
        area.setHorizontalGridVisible(showHorizontalAxis);
        area.getAppearance().setAntiAlias(true);
        area.getAppearance().setOutlineColor(getResources().getColor(R.color.chart_greed_color));
        area.getAppearance().setTextSize(getResources().getDimensionPixelSize(R.dimen.chart_axis_text_size));
        area.getAppearance().setOutlineWidth(getResources().getDimensionPixelSize(R.dimen.chart_outline_width));
        area.getAppearance().setOutlineColor(getResources().getColor(R.color.chart_greed_color));
        area.getLeftAxis().setVisible(false);
        area.getTopAxis().setVisible(false);

        setupAxis(area.getBottomAxis(), showVerticalAxis, getResources().getDimensionPixelSize(R.dimen.chart_bottom_axis_height));
        setupAxis(area.getRightAxis(), showHorizontalAxis, getResources().getDimensionPixelSize(R.dimen.chart_right_axis_width));

        // Right-axis labels use the instrument's number of decimal digits, so a 5-digit instrument
        // shows 5 decimals.
        area.getRightAxis().setAxisPrecision(mInstrument.numberOfDecimalDigits);

        return area;
    }

    /**
     * The grid is switched on only for a visible axis; lines count 0 and no drawn max/min leave
     * the labelling to the chart library.
     */
    private void setupAxis(Axis axis, boolean visibility, float size) {
        axis.setVisible(visibility);
        axis.getAppearance().setTextSize(getResources().getDimensionPixelSize(R.dimen.chart_axis_text_size));
        axis.getAppearance().setOutlineStyle(Appearance.OutlineStyle.SOLID);
        axis.getAppearance().setAntiAlias(true);
        axis.getAppearance().setOutlineColor(getResources().getColor(R.color.chart_greed_color));
        axis.getAppearance().getFont().setTypeface(TypefaceUtils.getTypeface(getActivity(), TypefaceUtils.ROBOTO_REGULAR));
        axis.setSize(size);
        axis.setDrawMaxMin(false);
        axis.setLinesCount(0);
        if (visibility) {
            axis.setDrawGrid(true);
        }
    }

    /**
     * The title text is written to the mGraphTitle TextView; the area's plot only gets text
     * styling and margins here.
     */
    private void initAreaLabel(Area area, String title) {
        initGraphTitle(title);
        area.getPlot().getAppearance().setTextSize(getResources().getDimensionPixelSize(R.dimen.chart_title_size));
        area.getPlot().getAppearance().setTextColor(Color.BLACK);
        area.getPlot().getAppearance().getFont().setTypeface(TypefaceUtils.getTypeface(getActivity(), TypefaceUtils.ROBOTO_REGULAR));
        area.getPlot().getAppearance().setAntiAlias(true);
        area.setTitleMargin(getResources().getDimensionPixelSize(R.dimen.chart_title_margin_left),
                getResources().getDimensionPixelSize(R.dimen.chart_title_margin_top));
        area.setSubtitleMargin(getResources().getDimensionPixelSize(R.dimen.chart_subtitle_margin_left),
                getResources().getDimensionPixelSize(R.dimen.chart_subtitle_margin_top));
    }

    /**
     * Level-1 users always see "Tick". Other users see the index of the stored interval in the
     * level-4 value list. For levels 2 and 3, level23_matcher_4 maps that index into the shorter
     * level-2/3 name array.
     */
    private void initGraphTitle(String title) {
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        if (userInfoDL != null && userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL1) {
            mGraphTitle.setText(title + ", Tick");
        } else {
            int timeFramePosition = Arrays.asList(Constants.level4_timeframe_interval).indexOf(mChartPreferences.getTimeInterval());
            String[] intervalNames;
            // Without user info loaded yet, the level-4 names are used, as the index is a level-4
            // one.
            if (userInfoDL == null || userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL4) {
                intervalNames = Constants.level4_timeframe;
            } else {
                timeFramePosition = Constants.level23_matcher_4[timeFramePosition];
                intervalNames = getResources().getStringArray(R.array.time_intervels_level23);
            }
            mGraphTitle.setText(title + ", " + intervalNames[timeFramePosition]);
        }
    }

    /**
     * One shared bottom range makes horizontal panning and zooming apply across the chart.
     */
    private void setupGlobalAxisRange(boolean movable, boolean zoomable) {
        AxisRange ar = new AxisRange();
        ar.setMovable(movable);
        ar.setZoomable(zoomable);
        mChartView.enableGlobalAxisRange(Axis.Side.BOTTOM, ar);
    }

    /**
     * Each series reports against the right axis; line-type series also draw their points.
     */
    private AbstractSeries createSeries(String seriesName, boolean isMainSeries) {
        AbstractSeries abstractSeries = getCurrentTypeSeries();
        abstractSeries.setName(seriesName);
        if (abstractSeries instanceof LinearSeries) {
            ((LinearSeries) abstractSeries).setPointsVisible(true);
        }
        abstractSeries.setAsMainSeries(isMainSeries);
        abstractSeries.setYAxisSide(Axis.Side.RIGHT);
        abstractSeries.getAppearance().setOutlineColor(getResources().getColor(R.color.chart_line_color));
        abstractSeries.getAppearance().setOutlineWidth(getResources().getDimensionPixelSize(R.dimen.chart_outline_width));
        abstractSeries.getAppearance().setTextSize(getResources().getDimensionPixelSize(R.dimen.chart_axis_text_size));
        return abstractSeries;
    }

    /**
     * Preference types other than the three listed fall back to a filled line.
     */
    private AbstractSeries getCurrentTypeSeries() {
        AbstractSeries series;
        switch (ChartPreferences.get(getActivity()).getType()) {
        case FILL:
            series = new FilledLinearSeries();
            break;
        case LINE:
            series = new LinearSeries();
            break;
        case CANDLE:
            series = new StockSeries();
            break;
        default:
            series = new FilledLinearSeries();
            break;
        }
        return series;
    }

    /**
     * Clears the area's position lines before adding them again, so repeated calls do not stack
     * duplicates.
     */
    public void showOpenPositions() {
        mMainArea.getPositions().clear();
        List<PositionDL> openPositions = DataContext.getInstance().getOpenPositionsForInstrument(mInstrument);
        for (PositionDL position : openPositions) {
            showPositionInfoOnChart(position, mMainArea);
        }
    }

    private void showPositionInfoOnChart(PositionDL position, Area area) {
        Position positionOpenLevel = getPositionOpenLevel(position);

        // Label reads as type, lot, the "reports_to" string and the open price, joined by spaces.
        String label = StringFormatUtils.positionTypeToString(getActivity(), position.type)
                + " " + StringFormatUtils.formatGroupNumber(position.lot)
                + " " + getString(R.string.reports_to)
                + " " + position.price.toString();
        positionOpenLevel.setMessage(label);
        positionOpenLevel.getAppearance().setOutlineStyle(Appearance.OutlineStyle.SOLID);
        positionOpenLevel.getAppearance().setOutlineWidth(1.5f);
        positionOpenLevel.getAppearance().setTextSize(getResources().getDimensionPixelSize(R.dimen.chart_axis_text_size));
        area.getPositions().add(positionOpenLevel);
    }

    /**
     * Stop-loss and take-profit lines are added only when their volume is positive. If computing
     * either price throws, that line is left out and the open level is still shown.
     */
    private Position getPositionOpenLevel(PositionDL position) {
        Position positionOpenLevel = new Position(position.price.doubleValue(), getPositionType(position));

        if (position.stopLossVolume.signum() > 0) {
            try {
                double stopLose = ForexAlgorithmUtils.getStopLosePrice(position);
                positionOpenLevel.setStopLose(stopLose);
            } catch (Exception ignored) {
            }
        }
        if (position.takeProfitVolume.signum() > 0) {
            try {
                double takeProfit = ForexAlgorithmUtils.getTakeProfitPrice(position);
                positionOpenLevel.setTakeProfit(takeProfit);
            } catch (Exception ignored) {
            }
        }
        return positionOpenLevel;
    }

    /**
     * Every type other than LONG is drawn as SHORT.
     */
    private Position.Type getPositionType(PositionDL position) {
        Position.Type type;
        if (position.type == PositionDL.PositionType.LONG) {
            type = Position.Type.LONG;
        } else {
            type = Position.Type.SHORT;
        }
        return type;
    }

    private boolean isAutocorrectEnabled() {
        // Reads the same "appearance_persistent" preferences file under the AUTOSCALE key; the
        // default is off.
        return getActivity().getSharedPreferences("appearance_persistent", Context.MODE_PRIVATE).getBoolean(AUTOSCALE, false);
    }


    /**
     * Widens the bottom range to a window of 10 ending 2 past the current max, then scrolls to the
     * last value. For example, a max of 50 gives a window from 42 to 52.
     */
    private void moveToFirstPoint() {
        double maxValue = mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).getMaxOrAutoValue() + 2;
        mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).expandAutoValues(maxValue, maxValue - 10);
        mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).setViewValues(maxValue, maxValue - 10);
        mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).setViewValues(AxisRange.ViewValues.SCROLL_TO_LAST);
    }

    /**
     * A toast reports whether auto offset has just been turned on or off.
     */
    @Override
    public void onAutoOffsetChanged(boolean isAutoOffsetSet) {
        int messageId = isAutoOffsetSet ? R.string.auto_offset_on : R.string.auto_offset_off;
        CustomToast.show(getActivity(), messageId, Toast.LENGTH_SHORT);
    }

    @Override
    public void onChartLongClick() {
        // A long press opens the list of trade operations for the current instrument.
        BusProvider.getInstance().post(new ShowDialogEvent.AvailableTradeOperation.FromChart(mInstrument));
    }

    /**
     * Works only for candle intervals, only while older data may exist, and only when no load is
     * in progress; the loading view doubles as the in-flight flag. It asks for 100 candles older
     * than the time of the first stored candle, which is the count onAdditionalLoading checks.
     */
    @Override
    public void onScrollLeftEnd() {
        if (!mChartPreferences.isTickInterval()
                && mOlderCandlesAvailable
                && mLoadingView.getVisibility() == View.GONE) {
            mLoadingView.setVisibility(View.VISIBLE);

            BusProvider.getInstance().post(new HistoryCandlesRequestEvent(mInstrument.name, 100,
                    mChartPreferences.getTimeInterval(), mCandles.get(0).time));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsInViewPager) {
            // A restored chart that already has points is not requested again; the view-pager case
            // relies on other code to call requestHistory.
            if (mChartView != null && mMainArea != null && !mMainArea.getMainSeries().hasPoints()) {
                requestHistory(mInstrument);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the current zoom so a later updateChartScale can restore it.
        updateXOffset();
    }

    protected void updateXOffset() {
        mChartXOffsetMin = mChartView.getXOffsetMin();
        mChartXOffsetMax = mChartView.getXOffsetMax();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IN_VIEW_PAGER_KEY, mIsInViewPager);
        outState.putParcelableArrayList(CANDLES_KEY, mCandles);
        // Offsets are taken straight from the view at save time, not from the fields.
        outState.putDouble(CHART_OFFSET_X_KEY_MIN, mChartView.getXOffsetMin());
        outState.putDouble(CHART_OFFSET_X_KEY_MAX, mChartView.getXOffsetMax());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initTradeOperationItems(menu);
        initInstrumentItems(menu);
        initTimeframesItems(menu);
        initChartTypeItem(menu);
    }

    /**
     * Group 0 items use their own string resource id as the item id, so handleTradeItems can tell
     * them apart. The items depend on whether the instrument has open positions, which is why
     * several paths invalidate the menu.
     */
    private void initTradeOperationItems(Menu menu) {
        int openPositionCount = DataContext.getInstance().getOpenPositionsForInstrument(mInstrument).size();
        if (openPositionCount > 0) {
            menu.add(Menu.NONE, R.string.close_position, Menu.NONE, R.string.close_position)
                    .setIcon(R.drawable.ic_actionbar_stop)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, R.string.change_limitation, Menu.NONE, R.string.change_limitation)
                    .setIcon(R.drawable.ic_actionbar_edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, R.string.open_position, Menu.NONE, R.string.open_position)
                    .setIcon(R.drawable.ic_actionbar_deal)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Group 1 (Menu.FIRST) lists every instrument in comparator order, with instrId as the item
     * id, which onOptionsItemSelected resolves back to an instrument.
     */
    private void initInstrumentItems(Menu menu) {
        SubMenu instrumentsList = menu.addSubMenu(R.string.instruments)
                .setIcon(R.drawable.ic_instruments);

        ArrayList<InstrumentDL> instruments = new ArrayList<>(DataContext.getInstance().getInstruments());
        Collections.sort(instruments, new InstrumentsFTComparator());
        for (InstrumentDL instrument : instruments) {
            instrumentsList.add(Menu.FIRST, instrument.instrId, Menu.NONE, instrument.alias);
        }
        MenuItem subMenuItem = instrumentsList.getItem();
        subMenuItem.setIcon(R.drawable.ic_instruments);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Group 2 appears for every skill level except level 1, and each item id is an index into the
     * level-4 interval values. For levels 2 and 3, consecutive indexes that map to the same name
     * produce one item keyed by the first such index; if indexes 0 and 1 both map to name 0, only
     * item 0 is added.
     */
    private void initTimeframesItems(Menu menu) {
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        if (userInfoDL != null && userInfoDL.skillLevel != TRADER_SKILL_LEVEL.LEVEL1) {
            SubMenu timeframesList = menu.addSubMenu(R.string.change_timeframe)
                    .setIcon(R.drawable.ic_timeintervals);
            List<String> timeframesValues4 = Arrays.asList(Constants.level4_timeframe_interval);

            String[] timeframesNames;
            if (userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL4) {
                timeframesNames = Constants.level4_timeframe;
            } else {
                timeframesNames = getActivity().getResources().getStringArray(R.array.time_intervels_level23);
            }
            int lastAddedIndex = -1;
            for (int i = 0; i < timeframesValues4.size(); i++) {
                if (userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL4) {
                    timeframesList.add(2, i, Menu.NONE, timeframesNames[i]);
                } else {
                    int realPosOfText = Constants.level23_matcher_4[i];
                    if (realPosOfText != lastAddedIndex) {
                        timeframesList.add(2, i, Menu.NONE, timeframesNames[realPosOfText]);
                        lastAddedIndex = realPosOfText;
                    }
                }
            }
            MenuItem subMenuItemTimeFrame = timeframesList.getItem();
            subMenuItemTimeFrame.setIcon(R.drawable.ic_timeintervals);
            subMenuItemTimeFrame.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Group 3 appears only for levels 3 and 4; each item id is the position in the chart_type
     * array, later converted with TYPE.fromInt.
     */
    private void initChartTypeItem(Menu menu) {
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        if (userInfoDL != null && (userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL3
                || userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL4)) {
            SubMenu chartTypeList = menu.addSubMenu(R.string.change_chart_type)
                    .setIcon(R.drawable.ic_chart_type);
            List<String> typeNames = Arrays.asList(getResources().getStringArray(R.array.chart_type));
            for (int i = 0; i < typeNames.size(); i++) {
                chartTypeList.add(3, i, Menu.NONE, typeNames.get(i));
            }
            MenuItem subMenuItemChartType = chartTypeList.getItem();
            subMenuItemChartType.setIcon(R.drawable.ic_chart_type);
            subMenuItemChartType.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // group ids: 0 trade operations, 1 instruments, 2 timeframes, 3 chart types
        switch (item.getGroupId()) {
        case Menu.NONE:
            handleTradeItems(item);
            break;
        case Menu.FIRST:
            changeChartInstrument(DataContext.getInstance().getInstrumentWithInstrId(item.getItemId()));
            break;
        case 2:
            changeTimeframe(item);
            break;
        case 3:
            changeChartType(item);
            break;
        default:
            break;
        }
        // Every selection is reported as handled, including unknown groups.
        return true;
    }

    private void handleTradeItems(MenuItem item) {
        if (item.getItemId() == R.string.close_position) {
            BusProvider.getInstance().post(new TradeOperationSelectedEvent(mInstrument,
                    TradeOperationSelectedEvent.TradeOperation.CLOSE_POSITION));
        } else if (item.getItemId() == R.string.change_limitation) {
            BusProvider.getInstance().post(new TradeOperationSelectedEvent(mInstrument,
                    TradeOperationSelectedEvent.TradeOperation.CHANGE_LIMITATION));
        } else if (item.getItemId() == R.string.open_position) {
            BusProvider.getInstance().post(new TradeOperationSelectedEvent(mInstrument,
                    TradeOperationSelectedEvent.TradeOperation.OPEN_POSITION));
        }
    }

    /**
     * Stores the instrument so it is restored the next time the fragment is created. Setting min
     * to -1 drops the previous instrument's zoom, and the menu is rebuilt for the new instrument's
     * positions.
     */
    public void changeChartInstrument(InstrumentDL instrument) {
        getSherlockActivity().invalidateOptionsMenu();
        mInstrument = instrument;
        saveCurrentInstrument(mInstrument.name);
        if (mChartView != null) {
            mChartXOffsetMin = -1;
            mChartView.reset();
            initChart();
        }
        requestHistory(mInstrument);
    }

    private void changeTimeframe(MenuItem item) {
        // The item id is the level-4 index assigned in initTimeframesItems.
        mChartPreferences.saveTimeInterval(Constants.level4_timeframe_interval[item.getItemId()]);

        getSherlockActivity().invalidateOptionsMenu();

        if (mChartView != null) {
            mChartView.reset();
            initChart();
        }
        requestHistory(mInstrument);
    }

    /**
     * Only a real change rebuilds the chart. The offsets are captured first, and addDataToChart
     * replots the held candles and restores the zoom without requesting history.
     */
    private void changeChartType(MenuItem item) {
        ChartPreferences.TYPE chartType = mChartPreferences.getType();
        ChartPreferences.TYPE newType = ChartPreferences.TYPE.fromInt(item.getItemId());
        if (newType != chartType) {
            mChartPreferences.saveType(newType);
            updateXOffset();
            initChart();
            addDataToChart();
        }
    }

    public void saveCurrentInstrument(String instrumentName) {
        ChartPreferences.get(getActivity()).saveInstrumentName(instrumentName);
    }

    public void requestHistory(InstrumentDL instrument) {
        if (mChartView != null) {
            // Old data is dropped before the request, so responses for the previous instrument or
            // interval cannot mix in. mOlderCandlesAvailable is re-armed for the new series.
            mCandles.clear();
            mTicks.clear();
            mOlderCandlesAvailable = true;
            mLoadingView.setVisibility(View.VISIBLE);
            // 500 ticks are always requested. For candle intervals, 200 candles with no start time
            // follow; the loading view stays visible until the candle response arrives.
            BusProvider.getInstance().post(new HistoryTicksRequestEvent(instrument.name, 500));
            if (!mChartPreferences.isTickInterval()) {
                BusProvider.getInstance().post(new HistoryCandlesRequestEvent(instrument.name, 200,
                        mChartPreferences.getTimeInterval(), null));
            }
        }
    }

    /**
     * Rebuilds an empty chart; the held candles stay until requestHistory clears them.
     */
    public void clear() {
        initChart();
    }

    @Subscribe
    public void onPositionsChanged(DataChangedEvent.PositionsChanged event) {
        getSherlockActivity().invalidateOptionsMenu();
        // Position lines are rebuilt only when the instrument goes from no open positions to some,
        // or back again.
        if (mMainArea.hasOpenPositions() && !DataContext.getInstance().hasOpenPositions(mInstrument)) {
            mMainArea.removeOpenPositions();
            mChartView.invalidate();
        } else if (!mMainArea.hasOpenPositions() && DataContext.getInstance().hasOpenPositions(mInstrument)) {
            showOpenPositions();
        }
    }

    @Subscribe
    public void onHistoryTicksReceived(HistoryTicksResponseEvent event) {
        // Responses for another instrument or with an error are dropped.
        if (!event.wasError && event.instrumentName.equals(mInstrument.name)) {
            FLog.v("TickHistory", "Пришло " + event.historyTicks.size() + " тиков для инструмента " + event.instrumentName);
            // In tick mode the ticks themselves are the data, so the chart is rebuilt from them
            // and the saved zoom is restored after a reconnect.
            if (mChartPreferences.isTickInterval()) {
                mLoadingView.setVisibility(View.GONE);
                initChart();
                addTicksData(event.historyTicks);
                mChartView.invalidate();
                if (mAfterReconnect) {
                    mAfterReconnect = false;
                    updateChartScale();
                }
            } else if (mCandles.isEmpty()) {
                // Candles have not arrived yet, so the ticks are buffered for addCandleData.
                mTicks.addAll(event.historyTicks);
            } else {
                AbstractSeries series = mMainArea.getMainSeries();
                // A non-null result is a candle built from the ticks after the last stored candle;
                // it is appended to the model and the series together.
                CandleInfoHs candleInfo = ChartMaster.mergeCandlesWithTicksHistory(mCandles, event.historyTicks);
                if (candleInfo != null) {
                    mCandles.add(candleInfo);
                    ChartMaster.addCandlesToGraph(series, candleInfo, mChartPreferences.getTimeInterval());
                }
            }
        }
    }

    /**
     * Replaces the model with one candle per tick and plots each tick, updating the series' last
     * value as it goes.
     */
    private void addTicksData(List<QuoteTickRT> ticks) {
        mCandles.clear();
        AbstractSeries series = mMainArea.getMainSeries();
        for (QuoteTickRT tick : ticks) {
            mCandles.add(ChartMaster.ticksToCandle(tick));
            ChartMaster.addTicksToGraph(series, tick, mChartPreferences.getTimeInterval());
            series.setLastValue(tick.value.doubleValue());
        }
        mChartView.recalc();
        moveToFirstPoint();
    }

    @Subscribe
    public void onHistoryCandleReceived(HistoryCandlesResponseEvent event) {
        // Extra-load responses are left to onAdditionalLoading, and responses for an instrument or
        // timeframe that is no longer shown are ignored.
        if (!event.wasError
                && !(event instanceof HistoryCandlesResponseEvent.AdditionalLoading)
                && isValidEvent(event.instrumentName, event.timeframe)) {
            // For old-value responses the loading view is not hidden here.
            if (!event.oldValues) {
                mLoadingView.setVisibility(View.GONE);
            }
            FLog.v("TickHistory", "Пришло " + event.historyCandles.size() + " свечей для инструмента " + event.instrumentName);
            FLog.v("TickHistory", "заполняем график первичными данными");

            initChart();
            if (event.oldValues) {
                // Old values are plotted without touching mCandles; a normal response replaces the
                // model.
                addOldCandles(event.historyCandles);
            } else {
                addCandleData(event.historyCandles);
            }

            mChartView.invalidate();
        }
    }

    /**
     * Both the instrument name and the interval must match the current ones, so late replies from
     * an earlier selection are ignored.
     */
    private boolean isValidEvent(String instrument, String timeframe) {
        return instrument.equals(mInstrument.name)
                && timeframe.equals(mChartPreferences.getTimeInterval());
    }

    private void addOldCandles(List<CandleInfoHs> historyCandles) {
        AbstractSeries series = mMainArea.getMainSeries();
        for (CandleInfoHs candle : historyCandles) {
            ChartMaster.addCandlesToGraph(series, candle, mChartPreferences.getTimeInterval());
        }

        mChartView.recalc();

        moveToFirstPoint();
        // Unlike addCandleData, this path leaves mAfterReconnect set.
        if (mAfterReconnect) {
            updateChartScale();
        }

        mChartView.invalidate();
    }

    /**
     * Clears both the series and the model, so the new history replaces the old one instead of
     * adding to it.
     */
    private void addCandleData(List<CandleInfoHs> historyCandles) {
        mMainArea.getMainSeries().clear();
        mCandles.clear();

        // Only the newest candle goes through the date update.
        CandlesDateUtils.updateCandleDateIfNeed(historyCandles.get(historyCandles.size() - 1));

        mCandles.addAll(historyCandles);
        AbstractSeries series = mMainArea.getMainSeries();
        for (CandleInfoHs candle : historyCandles) {
            ChartMaster.addCandlesToGraph(series, candle, mChartPreferences.getTimeInterval());
        }

        // Ticks buffered before the candles arrived become one extra candle after the last one, if
        // the merge produces one.
        if (!mTicks.isEmpty()) {
            CandleInfoHs candleInfo = ChartMaster.mergeCandlesWithTicksHistory(mCandles, mTicks);
            if (candleInfo != null) {
                mCandles.add(candleInfo);
                ChartMaster.addCandlesToGraph(series, candleInfo, mChartPreferences.getTimeInterval());
            }
            mTicks.clear();
        }

        mChartView.recalc();
        moveToFirstPoint();
        if (mAfterReconnect) {
            mAfterReconnect = false;
            updateChartScale();
        }
        mChartView.invalidate();
    }

    /**
     * The response's last candle is neither stored nor plotted; items 0 to n-2 are inserted at the
     * front in their order, so 100 returned candles add 99. A full page of 100 keeps later loads
     * allowed. The loading view is hidden for this instrument and timeframe even on an error.
     */
    @Subscribe
    public void onAdditionalLoading(HistoryCandlesResponseEvent.AdditionalLoading event) {
        if (isValidEvent(event.instrumentName, event.timeframe)) {
            mLoadingView.setVisibility(View.GONE);
            if (!event.wasError && event.historyCandles.size() >= 2) {
                for (int i = 0; i < event.historyCandles.size() - 1; i++) {
                    mCandles.add(i, event.historyCandles.get(i));
                }
                mOlderCandlesAvailable = event.historyCandles.size() == 100;

                AbstractSeries series = mMainArea.getMainSeries();
                // The range and view lengths are read before adding, so the visible window can
                // stay on the same candles.
                double lengthBeforeAdding = mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).getLength();
                double lengthViewBeforeAdding = mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).getViewLength();
                ChartMaster.addToBegin(series, event.historyCandles.subList(0, event.historyCandles.size() - 1), mChartPreferences.getTimeInterval());
                mChartView.recalc();
                // New min is the new max minus the old length, and the view spans the old view
                // length from there. For example, an old length of 200 and view of 50 with a new
                // max of 300 gives a view from 100 to 150.
                double minValueAfterAdding = mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).getMaxOrAutoValue() - lengthBeforeAdding;
                mChartView.getGlobalAxisRange(Axis.Side.BOTTOM).setViewValues(minValueAfterAdding + lengthViewBeforeAdding, minValueAfterAdding);
                mChartView.recalc();
                mChartView.invalidate();
            } else {
                // An error or a reply of fewer than 2 candles stops further left-scroll loads.
                mOlderCandlesAvailable = false;
            }
        }
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
        // Live ticks are applied only after history has filled the model and the series.
        if (!mCandles.isEmpty()) {
            QuoteTickRT tick = event.getLastTickForInstrument(mInstrument.name);
            if (mMainArea.getMainSeries().hasPoints() && tick != null && !tick.equals(mLastTick)) {
                mLastTick = tick;
                CandleInfoHs lastCandle = mCandles.get(mCandles.size() - 1);
                CandleInfoHs lastCandleAfterTick;

                if (mChartPreferences.isTickInterval()) {
                    lastCandleAfterTick = ChartMaster.ticksToCandle(tick);
                } else {
                    // For candle intervals the tick is folded into the last candle; in tick mode
                    // each tick becomes a candle of its own.
                    lastCandleAfterTick = ChartMaster.ticksToCandle(lastCandle, tick);
                }

                // A different instance is a new candle and is appended; the same instance is
                // treated as the last candle updated in place.
                if (lastCandle != lastCandleAfterTick) {
                    mCandles.add(lastCandleAfterTick);
                }

                // In tick mode, once the model passes 1000 candles the oldest 100 are dropped; for
                // example, 1001 becomes 901.
                if (mChartPreferences.isTickInterval() && mCandles.size() > 1000) {
                    List<CandleInfoHs> subList = new ArrayList<>(mCandles.subList(100, mCandles.size()));
                    mCandles.clear();
                    mCandles.addAll(subList);
                }

                // A new candle adds a point, while an updated candle replaces the last point.
                updateChart(lastCandleAfterTick, lastCandleAfterTick != lastCandle);
            }
        }
    }

    /**
     * Removing the last point before re-adding keeps the series the same length when only the last
     * candle changed.
     */
    private void updateChart(CandleInfoHs candle, boolean isNewPoint) {
        AbstractSeries series = mMainArea.getMainSeries();
        if (!isNewPoint) {
            series.removeLastPoint();
        }
        ChartMaster.addCandlesToGraph(series, candle, mChartPreferences.getTimeInterval());
        mChartView.recalc();
        mChartView.invalidate();
    }

    @Subscribe
    public void onHistoryConnected(HistoryConnectedEvent historyConnectedEvent) {
        // Only a fragment shown on its own reloads on reconnect.
        if (!mIsInViewPager) {
            reinitChart();
        }
    }

    public void reinitChart() {
        // The flag is taken before clear(), because the rebuilt series is empty afterwards.
        mAfterReconnect = mMainArea.getMainSeries().hasPoints();
        clear();
        requestHistory(mInstrument);
    }
}
