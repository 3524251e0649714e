/*
 * Lists audio types, one row each, showing the type's readable name from AudioPreferences and the
 * bare name of the sound file set for it. Each row is inflated once and then recycled through a
 * ViewHolder kept in the view's tag, so later calls to getView only rebind the two texts.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences.AudioType;

public class AudioTypesSettingsAdapter extends ArrayAdapter<AudioType> {

	private AudioPreferences mPreferences;

	private LayoutInflater mInflater;

	public AudioTypesSettingsAdapter(Context context, List<AudioType> objects) {
		// Passing -1 as the layout id works here because getView below inflates its own row layout
		// instead of using the base class's.
		super(context, -1, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPreferences = AudioPreferences.get(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.layout_audiotypes_list_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.typeName = (TextView) convertView
					.findViewById(R.id.settings_audio_type);
			viewHolder.sound = (TextView) convertView
					.findViewById(R.id.settings_current_sound);
			// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AudioType item = getItem(position);
		viewHolder.typeName.setText(mPreferences
				.getHumanReadableNameForAudioType(item));
		// The label takes the text between the last separator and the last dot, so
		// "/sdcard/sounds/alert.mp3" shows as "alert". A null path clears the label, so a recycled
		// row cannot keep the previous row's sound name.
		String filePath = mPreferences.getFilePathForAudioType(item);

		// show only the file name without directory and extension
		viewHolder.sound.setText(filePath == null ? "" : filePath.substring(
				filePath.lastIndexOf(File.separator) + 1,
				filePath.lastIndexOf(".")));
		return convertView;
	}

	/**
	 * Caches the two labels of one inflated row.
	 */
	private class ViewHolder {
		TextView typeName;
		TextView sound;
	}

}
