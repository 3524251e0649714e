/*
 * Renders each instrument as a quote row showing its alias, latest price, a trend arrow, the
 * result of its first open position and an arrow that opens the chart. getView reads live data
 * from the shared DataContext singleton on every bind. It keeps the last price drawn at each row
 * position in mLastShowValue, so a later bind can compare against it. playAnimation flashes the
 * price container when the price moved, and initTrendIndicator picks the arrow from the last
 * recorded change.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.ui.activities.BaseActivity;
import org.fendarel.startfx.forex.club.trading.ui.fragments.ChartFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.MarketWatchFragment;
import org.fendarel.startfx.forex.club.trading.utils.ColorUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class QuotesListAdapter extends ArrayAdapter<InstrumentDL> {

    private LayoutInflater mInflater;
    private DataContext mDataContext;
    /**
     * Indexed by row position. A stored 0 means nothing has been shown there yet, and getView uses
     * this to skip the flash on first display.
     */
    private double[] mLastShowValue;
    Activity mContext;

    public QuotesListAdapter(Activity context, List<InstrumentDL> objects) {
        // Resource id -1 is passed because getView inflates its own row layout.
        super(context, -1, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataContext = DataContext.getInstance();
        // Sized once to the initial item count, with every slot starting at 0.0.
        mLastShowValue = new double[objects.size()];
        mContext = context;
    }

    /**
     * Reuses convertView and its tagged ViewHolder when the list recycles a row. The texts and the
     * indicator are set again on each call because a recycled view still holds the previous row's
     * content.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final InstrumentDL instrument;

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_quotes_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.instrumentName = (TextView) convertView.findViewById(R.id.quotes_list_item_instrument_name);
            viewHolder.quoteChangeIndicator = (ImageView) convertView.findViewById(R.id.quotes_list_item_quote_change_indicator);
            viewHolder.quoteValue = (TextView) convertView.findViewById(R.id.quotes_list_item_quote_value);
            viewHolder.tradeTotal = (TextView) convertView.findViewById(R.id.quotes_list_item_trade_total);
            viewHolder.quoteContainer = convertView.findViewById(R.id.quote_list_item_price_container);
            viewHolder.openArrow = (ImageView) convertView.findViewById(R.id.quotes_list_item_open_arrow);
            viewHolder.tradeTotal.setText(R.string.not_available_abbreviation);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs on every bind, not only on inflation, since a recycled view may come from a row of
        // the other parity.
        setListItemBackground(convertView, position);
        instrument = getItem(position);

        viewHolder.instrumentName.setText(StringFormatUtils.formatAlias(instrument.alias));

        QuoteTickRT quoteTick = mDataContext.getLastQuoteTick(instrument.name);
        if (quoteTick != null) {
            viewHolder.quoteValue.setText(quoteTick.value.toString());
            double lastShowValue = mLastShowValue[position];
            // On the first display at this position only the trend arrow is set. Later binds
            // compare the old and new prices: for example, 1.2345 shown before and 1.2350 now
            // starts the rise flash.
            if(lastShowValue == 0){
                initTrendIndicator(mDataContext.getLastChangesForQuote(instrument.name),viewHolder.quoteChangeIndicator);
            } else {
                playAnimation(lastShowValue, quoteTick.value.doubleValue(), viewHolder.quoteContainer, viewHolder.quoteChangeIndicator, instrument);
            }
            // Stored after the comparison so that the next bind compares against the price drawn
            // now.
            mLastShowValue[position] = quoteTick.value.doubleValue();
        } else {
            // Without a tick nothing is compared, and the stored value for this position is kept.
            viewHolder.quoteValue.setText(R.string.not_available_abbreviation);
            viewHolder.quoteChangeIndicator.setImageDrawable(null);
        }

        viewHolder.openArrow.setImageResource(R.drawable.open_android_active);
        List<PositionDL> openPositions = mDataContext.getOpenPositionsForInstrument(instrument);
        // Needs both an open position and a current tick. Only the first position in the list is
        // valued, and a calculation that throws leaves the field blank instead of failing the row.
        if(openPositions.size() > 0 && quoteTick != null) {
            try {
                double result = ForexAlgorithmUtils.calculatePositionResult(openPositions.get(0)).doubleValue();
                viewHolder.tradeTotal.setText(StringFormatUtils.formatMoneyValue(result));
                viewHolder.tradeTotal.setTextColor(ColorUtils.initColor(getContext(), result));
            } catch (Exception e) {
                viewHolder.tradeTotal.setText("");
            }
        } else {
            viewHolder.tradeTotal.setText("");
        }
        // A fresh listener is attached on each bind so that it captures this row's instrument.
        viewHolder.openArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes pager page 1 of the MarketWatchFragment as the ChartFragment and clears
                // the chart flag. It then loads this instrument, moves the pager to page 1 and
                // highlights the chart menu entry. mContext must be a BaseActivity for the casts
                // to hold.
                MarketWatchFragment mwf = ((MarketWatchFragment) FragmentUtils.getFragmentByTag(((BaseActivity) mContext)
                        .getSupportFragmentManager(), MarketWatchFragment.class));
                ChartFragment chartFragment = (ChartFragment) FragmentUtils.getFragmentFromPager(mwf.getChildFragmentManager(),
                        mwf.getViewPager(), 1);
                mwf.setChartFlag(false);
                chartFragment.changeChartInstrument(instrument);
                mwf.getViewPager().setCurrentItem(1);
                ((BaseActivity) mContext).selectMenuItem(R.id.menu_chart);
            }
        });
        return convertView;
    }

    public void setListItemBackground(View listItem, int id) {
        if (isOdd(id)) {
            listItem.setBackgroundColor(getContext().getResources().getColor(R.color.quotes_odd_list_item_background));
        } else {
            listItem.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Tests the lowest bit: 3 & 1 = 1 gives odd, and 4 & 1 = 0 gives even.
     */
    private boolean isOdd(int val) {
        return (val & 0x01) != 0;
    }

    /**
     * Sets the rise or fall background and cross-fades it over 500 ms, and the casts need both
     * drawables to be TransitionDrawables. Equal prices start no transition, but the trend arrow
     * is refreshed in every case.
     */
    private void playAnimation(double lastValue, double newValue, View view, ImageView indicator, InstrumentDL instrument) {
        double quoteDiff = mDataContext.getLastChangesForQuote(instrument.name);
        if(lastValue < newValue) {
            view.setBackgroundResource(R.drawable.bg_quote_rise);
            TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(500);
        } else if (lastValue > newValue) {
            view.setBackgroundResource(R.drawable.bg_quote_fall);
            TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(500);
        }
        initTrendIndicator(quoteDiff, indicator);
    }

    private void initTrendIndicator(double diffs, ImageView indicator) {
        // 0 or NaN clears the icon, a negative change shows ic_price_down and a positive one shows
        // ic_price_up.
        if(diffs == 0 || Double.isNaN(diffs)){
            indicator.setImageDrawable(null);
        } else if(diffs < 0) {
            indicator.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_price_down));
        } else if(diffs > 0) {
            indicator.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_price_up));
        }
    }

    /**
     * Held as the row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView instrumentName;
        ImageView quoteChangeIndicator;
        TextView quoteValue;
        TextView tradeTotal;
        View quoteContainer;
        ImageView openArrow;
    }
}
