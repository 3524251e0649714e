/*
 * Spinner adapter over instruments that shows each instrument's formatted alias. It uses one
 * layout for the closed spinner head and another for the rows of the open drop-down. Both views
 * are inflated fresh on every call, without a parent, and the passed-in convertView is not reused.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class InstrumentsSpinnerAdapter extends ArrayAdapter<InstrumentDL>
		implements SpinnerAdapter {

	public InstrumentsSpinnerAdapter(Context context, List<InstrumentDL> objects) {
		super(context, -1, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from getContext on each call because this adapter keeps no
		// fields of its own.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		TextView label = (TextView)inflater.inflate(R.layout.layout_spinner_head, null);
		InstrumentDL item = getItem(position);
		label.setText(StringFormatUtils.formatAlias(item.alias));
		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		// Drop-down rows use their own layout, so they can be styled apart from the head while
		// showing the same alias text.
		TextView label = (TextView)inflater.inflate(R.layout.layout_spinner_element, null);
		InstrumentDL item = getItem(position);
		label.setText(StringFormatUtils.formatAlias(item.alias));
		return label;
	}
}
