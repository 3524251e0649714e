/*
 * Lists open trading positions and keeps the selected position and the details flag in the shared
 * PositionsFragmentStateContext in step with the list. notifyDataSetChanged selects the first row
 * when nothing is selected or the selection has left the list, and clears both values when the
 * list is empty. getView then highlights only the row equal to the selection and shows its extra
 * details block when the flag is set. setDopInfoVisible moves the selection or toggles the flag;
 * it does not redraw anything itself. Each row also shows price, absolute volume, stop loss, take
 * profit, commission to return and a colour-coded result.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.PositionsFragmentStateContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.utils.ColorUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class PositionsAdapter extends ArrayAdapter<PositionDL> {

	private LayoutInflater mInflater;

	/**
	 * Obtained through getInstance, so selection state lives outside this adapter and is read
	 * again on every bind.
	 */
	private PositionsFragmentStateContext mPositionsFragmentStateContext;

	public PositionsAdapter(Context context, List<PositionDL> objects) {
		super(context, -1, objects);
		
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPositionsFragmentStateContext = PositionsFragmentStateContext.getInstance();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(this.getCount() > 0){
			// A null selection with items present falls back to the first row with its details
			// open. checkSelectedExists then handles a selection that is no longer in the list.
			if(mPositionsFragmentStateContext.getSelectedPosition() == null){
				mPositionsFragmentStateContext.setSelectedPosition(getItem(0));
				mPositionsFragmentStateContext.setShowDopInfo(true);
			}
			checkSelectedExists();
		} else {
			mPositionsFragmentStateContext.setSelectedPosition(null);
			mPositionsFragmentStateContext.setShowDopInfo(false);
		}
	}

	/**
	 * Does a linear scan using equals. If the selection is not found, the first item becomes
	 * selected with details shown. It needs at least one item, which notifyDataSetChanged checks
	 * before calling it.
	 */
	private void checkSelectedExists() {
		boolean exists = false;
		for(int i = 0; i < getCount(); i++){
			if(getItem(i).equals(getSelectedPosition())){
				exists = true;
				break;
			}
		}
		
		if(!exists){
			mPositionsFragmentStateContext.setSelectedPosition(getItem(0));
			mPositionsFragmentStateContext.setShowDopInfo(true);
		}
	}

	private class ViewHolder {
		TextView instrumentName;
		TextView volume;
		TextView result;
		TextView startPrice;
		TextView stopLose;
		TextView takeProfit;
		TextView commissionToReturn;
		ViewGroup dopInfoLayout;
		View selector;
	}

	@Override
	public View getView(int id, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_positions_list_item,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.instrumentName = (TextView) convertView
					.findViewById(R.id.position_list_item_instrument);
			viewHolder.volume = (TextView) convertView
					.findViewById(R.id.position_list_item_volume);
			viewHolder.result = (TextView) convertView
					.findViewById(R.id.position_list_item_result);
			viewHolder.startPrice = (TextView) convertView
					.findViewById(R.id.position_list_item_price);
			viewHolder.stopLose = (TextView) convertView
					.findViewById(R.id.position_list_item_stop_lose);
			viewHolder.takeProfit = (TextView) convertView
					.findViewById(R.id.position_list_item_take_profit);
			viewHolder.commissionToReturn = (TextView) convertView
					.findViewById(R.id.position_list_item_commission_to_return);
			viewHolder.dopInfoLayout = (ViewGroup) convertView
					.findViewById(R.id.position_list_item_dop_info);
			viewHolder.selector = convertView
					.findViewById(R.id.position_list_item_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Called on every bind so a recycled row takes the stripe colour of its new index.
		setListItemBackground(convertView, id);
		PositionDL position = getItem(id);
		InstrumentDL instrument = position.instrumentDL;

		viewHolder.instrumentName.setText(StringFormatUtils.formatAlias(instrument.alias));
		initPrice(viewHolder, position);
		viewHolder.volume.setText(initVolume(position));
		
		// Both views are hidden first so a recycled row that was selected does not keep its
		// highlight.
		viewHolder.selector.setVisibility(View.GONE);
		viewHolder.dopInfoLayout.setVisibility(View.GONE);
		// Only the row equal to the stored selection gets the selector. Its details follow the
		// shared flag, so a row can be highlighted with its details collapsed.
		if(position.equals(mPositionsFragmentStateContext.getSelectedPosition())){
			viewHolder.selector.setVisibility(View.VISIBLE);
			viewHolder.dopInfoLayout.setVisibility(setDopInfoVisibility(mPositionsFragmentStateContext.isShowDopInfo()));
		}
		
		viewHolder.stopLose.setText(StringFormatUtils.stopLoseToString(getContext(), position.stopLossVolume.doubleValue(), Color.BLACK, ColorUtils.GRAY));
		viewHolder.takeProfit.setText(StringFormatUtils.takeProfitToString(getContext(), position.takeProfitVolume.doubleValue(), Color.BLACK, ColorUtils.GRAY));
		
		double commissionToReturn = ForexAlgorithmUtils.calculateCommissionToReturn(position).doubleValue();
		viewHolder.commissionToReturn.setText(StringFormatUtils.formatMoneyValue(commissionToReturn));
		
		setResult(viewHolder, position);
		
		return convertView;
	}

	private void initPrice(ViewHolder viewHolder, PositionDL position) {
		String subString = getContext().getString(R.string.by_price);
		// Builds "<type> <by price text> <price>" and passes the by-price text separately, so
		// formatString can treat that part apart from the rest.
		String fullString = StringFormatUtils.positionTypeToString(getContext(), position.type) + " " + subString + " " + position.price.toString();
		viewHolder.startPrice.setText(StringFormatUtils.formatString(fullString, subString));
	}

	/**
	 * Shows the lot as an absolute value, so -5000 and 5000 both display as 5000 before digit
	 * grouping.
	 */
	private String initVolume(PositionDL position) {
		long lot = position.lot;
		if (position.lot < 0)
			lot *= -1;
		return StringFormatUtils.formatGroupNumber(lot);
	}

	/**
	 * The text colour is taken from ColorUtils.initColor for the same result value that is
	 * displayed.
	 */
	private void setResult(ViewHolder viewHolder, PositionDL position) {
		double result = ForexAlgorithmUtils.calculatePositionResult(position).doubleValue();
		viewHolder.result.setText(StringFormatUtils.formatMoneyValue(result));
		viewHolder.result.setTextColor(ColorUtils.initColor(getContext(), result));
	}

	public PositionDL getSelectedPosition() {
		return mPositionsFragmentStateContext.getSelectedPosition();
	}
	
	/**
	 * Returns -1 when nothing is selected or the selection is not in the list.
	 */
	public int getSelectedPositionIndex(){
		PositionDL selectedPositionDL = getSelectedPosition();
		if(selectedPositionDL != null){
			for (int i = 0; i < getCount(); i++) {
				if(getItem(i).equals(selectedPositionDL)){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tapping a different row selects it with details open, and tapping the selected row again
	 * toggles its details. It expects a selection to exist, which notifyDataSetChanged sets
	 * whenever the list has items. The change appears only after the list is next redrawn.
	 */
	public void setDopInfoVisible(int position){
		if(!mPositionsFragmentStateContext.getSelectedPosition().equals(getItem(position))){
			mPositionsFragmentStateContext.setSelectedPosition(getItem(position));
			mPositionsFragmentStateContext.setShowDopInfo(true);
		} else {
			mPositionsFragmentStateContext.setShowDopInfo(!mPositionsFragmentStateContext.isShowDopInfo());
		}
	}
	
	private int setDopInfoVisibility(boolean isVisible){
		return isVisible ? View.VISIBLE : View.GONE;
	}

	/**
	 * For index 3, isEven is false, so the even-row resource is used. For index 2, the odd-row
	 * resource is used.
	 */
	public void setListItemBackground(View listItem, int id) {
		if (isEven(id)) {
			listItem.setBackgroundColor(getContext().getResources().getColor(
					R.color.quotes_odd_list_item_background));
		} else {
			listItem.setBackgroundColor(getContext().getResources().getColor(
					R.color.quotes_even_list_item_background));
		}
	}

	/**
	 * True for even values, so index 0 gets the odd-row colour and rows alternate starting from
	 * that colour.
	 */
	private boolean isEven(int val) {
		// Masks the lowest bit: 6 & 1 is 0, so 6 counts as even, while 7 & 1 is 1.
		return (val & 0x01) == 0;
	}

}
