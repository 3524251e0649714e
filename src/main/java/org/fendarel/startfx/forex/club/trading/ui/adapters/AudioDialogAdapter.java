package org.fendarel.startfx.forex.club.trading.ui.adapters;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * The sound files of the sound selection dialog, one of them checked as selected.
 */
public class AudioDialogAdapter extends ArrayAdapter<String> {

    /**
     * -1 means no selection; any value outside 0..getCount()-1 is also read as none.
     */
    private int mSelected = -1;

    public AudioDialogAdapter(Context context, List<String> soundFiles) {
        super(context, android.R.layout.simple_list_item_single_choice, soundFiles);
    }

    public void setSelected(int position) {
        mSelected = position;
        // Redraws the rows so the check mark moves, since getView sets it from mSelected.
        notifyDataSetChanged();
    }

    /**
     * @return the selected file name, or null when nothing is selected.
     */
    public String getSelectedItem() {
        return mSelected >= 0 && mSelected < getCount() ? getItem(mSelected) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because android.R.layout.simple_list_item_single_choice is a single
        // CheckedTextView.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        // Set on every call, because a recycled row still carries the check of the row it showed
        // before.
        view.setChecked(position == mSelected);
        return view;
    }

}
