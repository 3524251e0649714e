/*
 * Shows a fixed list of four skill levels. The user's current level is marked with a selector and
 * its description, and the row chosen through setChangingLevel swaps in a change-level panel.
 * getView reads the skill level from the shared DataContext on every bind. setListItemInfo maps
 * row positions 0 to 3 to an icon and a description. Rows are identified by position, not by
 * stored items.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class ChangeLevelListAdapter extends ArrayAdapter<InstrumentDL> {

	private DataContext mDataContext;

	private LayoutInflater mInflater;

	/**
	 * -1 means no level is being changed. Any other value is the row position whose change-level
	 * panel is shown.
	 */
	private int changingLevel;
	
	private Context context;

	public ChangeLevelListAdapter(Context context) {
		super(context, -1);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataContext = DataContext.getInstance();
		changingLevel = -1;
	}

	@Override
	public int getCount() {
		// Fixed at four to match the four cases handled in setListItemInfo.
		return 4;
	}

	private class ViewHolder {
		ImageView levelIcon;
		TextView levelName;
		TextView levelInfo;
		View selector;
		View layoutChangeLevel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_levels_list_item,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.layoutChangeLevel = convertView
					.findViewById(R.id.levels_list_item_layout_changinglevel);
			viewHolder.selector = convertView
					.findViewById(R.id.level_list_item_selector);
			viewHolder.levelInfo = (TextView) convertView
					.findViewById(R.id.levels_list_item_level_info);
			viewHolder.levelIcon = (ImageView) convertView
					.findViewById(R.id.levels_list_item_level_indicator);
			viewHolder.levelName = (TextView) convertView
					.findViewById(R.id.levels_list_item_level_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// All three optional views are hidden first, because a recycled row may still show the
		// state of the row it was last bound to.
		viewHolder.selector.setVisibility(View.INVISIBLE);
		viewHolder.levelInfo.setVisibility(View.INVISIBLE);
		viewHolder.layoutChangeLevel.setVisibility(View.INVISIBLE);

		UserInfoDL userInfoDL = mDataContext.getUserInfo();
		// With no change in progress, the row whose position equals the skill level's ordinal gets
		// the selector plus its description. The row being changed shows only its panel, and every
		// other row shows just its description. For example, with ordinal 1 and changingLevel 3,
		// row 1 shows only its description because the first branch needs changingLevel to be -1,
		// and row 3 shows the panel.
		if (userInfoDL.skillLevel.ordinal() == position && changingLevel == -1) {
			viewHolder.selector.setVisibility(View.VISIBLE);
			viewHolder.levelInfo.setVisibility(View.VISIBLE);
		} else if (changingLevel != -1 && changingLevel == position) {
			viewHolder.layoutChangeLevel.setVisibility(View.VISIBLE);
		} else {
			viewHolder.levelInfo.setVisibility(View.VISIBLE);
		}

		viewHolder.levelName
				.setText(StringFormatUtils.levelNameToString(context, position + 1));
		setListItemInfo(viewHolder, position);
		return convertView;
	}

	/**
	 * A position outside 0 to 3 matches no case and leaves the icon and text as the recycled row
	 * had them.
	 */
	public void setListItemInfo(ViewHolder viewHolder, int id) {
		switch (id) {
		case 0:
			viewHolder.levelIcon.setImageResource(R.drawable.level1);
			viewHolder.levelInfo.setText(R.string.easy_trading_level_is_ideal_for_beginners);
			break;
		case 1:
			viewHolder.levelIcon.setImageResource(R.drawable.level2);
			viewHolder.levelInfo.setText(R.string.first_level_description);
			break;
		case 2:
			viewHolder.levelIcon.setImageResource(R.drawable.level3);
			viewHolder.levelInfo.setText(R.string.second_level_description);
			break;
		case 3:
			viewHolder.levelIcon.setImageResource(R.drawable.level4);
			viewHolder.levelInfo.setText(R.string.maximum_startfx_perfomance_beside_3rd_level_features_the_quotation_mode_fixed_price_is_now_available);
			break;
		}
	}

	/**
	 * Shows the down arrow for a negative difference and the up arrow for a positive one, and
	 * clears the image for zero or NaN.
	 */
	private void initTrendIndicator(double diffs, ImageView indicator) {
		if (diffs == 0 || Double.isNaN(diffs))
			indicator.setImageDrawable(null);
		else if (diffs < 0)
			indicator.setImageDrawable(getContext().getResources().getDrawable(
					R.drawable.ic_price_down));
		else if (diffs > 0)
			indicator.setImageDrawable(getContext().getResources().getDrawable(
					R.drawable.ic_price_up));
	}

	public int getChangingLevel() {
		return changingLevel;
	}

	/**
	 * Redrawing right away lets the chosen row swap to its panel, and hides the selector on every
	 * row while a change is in progress. Setting -1 brings back the normal selector on the current
	 * level.
	 */
	public void setChangingLevel(int changingLevel) {
		this.changingLevel = changingLevel;
		notifyDataSetChanged();
	}
	
}
