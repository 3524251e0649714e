package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.adapters.AudioDialogAdapter;

/**
 * Lets the user pick a .wav file from the assets "sounds" folder for one audio type and stores it
 * as "sounds/<name>".
 */
public class AudioSelectDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener,
        AdapterView.OnItemClickListener {

    public interface OnSoundChangedListener {
        public void onSoundChanged();
    }

    private AudioPreferences mAudioPreferences;
    private AudioPreferences.AudioType mType;
    private static final String AUDIO_TYPE = "type";
    private AudioDialogAdapter mSoundsAdapter;
    private OnSoundChangedListener mOnSoundChangedListener;

    public static AudioSelectDialog newInstance(AudioPreferences.AudioType type) {
        AudioSelectDialog fragment = new AudioSelectDialog();
        Bundle args = new Bundle();
        // The enum is stored by ordinal, so reordering AudioType changes which type a saved dialog
        // restores.
        args.putInt(AUDIO_TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioPreferences = AudioPreferences.get(getActivity());
        // After recreation the saved state wins over the original arguments; both hold the same
        // key.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(mAudioPreferences.getHumanReadableNameForAudioType(mType));
        setIcon(null);
        setDialogBody(R.layout.layout_dialog_audio);
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(R.string.cancel, this);
        setList();
    }

    /**
     * Saves the selected audio type so that it can be restored in {@link #onCreate(Bundle)}.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(AUDIO_TYPE, mType.ordinal());
    }

    private void setList() {
        ListView lv = (ListView) findViewById(R.id.sound_select_list);
        lv.setOnItemClickListener(this);
        AssetManager am = getActivity().getAssets();

        // If listing assets fails the list is empty and nothing is selected.
        String[] allFiles = null;
        try {
            allFiles = am.list("sounds");
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<String> soundFiles = new ArrayList<>();
        String currentFile = mAudioPreferences.getFilePathForAudioType(mType);
        if (currentFile != null) {
            // Only the bare file name is compared, so a stored "sounds/alert.wav" matches the
            // asset "alert.wav".
            currentFile = currentFile.substring(currentFile.lastIndexOf(File.separator) + 1);
        }

        // Falls back to the first entry when the stored file is missing or not a .wav.
        int positionOfCurrentFile = 0;

        if (allFiles != null) {
            for (String file : allFiles) {
                if (file.endsWith(".wav")) {
                    FLog.v("SongPath", file);
                    soundFiles.add(file);
                    if (file.equals(currentFile)) {
                        positionOfCurrentFile = soundFiles.size() - 1;
                    }
                }
            }
        }

        lv.setAdapter(new AudioDialogAdapter(getActivity(), soundFiles));
        mSoundsAdapter = (AudioDialogAdapter) lv.getAdapter();
        mSoundsAdapter.setSelected(positionOfCurrentFile);
        lv.setSelection(positionOfCurrentFile);
    }

    /**
     * Receive click event from dialog
     *
     * @param view   Clicked view (buttons)
     * @param dialog Dialog fragment
     */
    @Override
    public void onClick(View view, BaseDialogFragment dialog) {
        switch (view.getId()) {
            case R.id.dialog_negative_button:
                dismiss();
                break;
            case R.id.dialog_positive_button:
                saveFile();
                dismiss();
                break;
        }
    }

    /**
     * Save selected file to preferences
     */
    private void saveFile() {
        String fileName = mSoundsAdapter.getSelectedItem();
        // The folder prefix is added back so the saved path matches what setList strips.
        mAudioPreferences.saveFilePathForAudioType(mType, "sounds" + File.separator + fileName);
        if (mOnSoundChangedListener != null) {
            mOnSoundChangedListener.onSoundChanged();
        }
    }

    /**
     * Setup dialog fragment basic information from {@link #AUDIO_TYPE}
     *
     * @param bundle
     */
    private void initFromArguments(Bundle bundle) {
        mType = AudioPreferences.AudioType.values()[bundle.getInt(AUDIO_TYPE)];
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     *
     * @param adapterView The AdapterView where the click happened.
     * @param view        The view within the AdapterView that was clicked (this
     *                    will be a view provided by the adapter)
     * @param position    The position of the view in the adapter.
     * @param id          The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Tapping a row selects it and plays it at once as a preview; nothing is saved until OK.
        mSoundsAdapter.setSelected(position);

        AudioService.play(
                getActivity(),
                "sounds" + File.separator + mSoundsAdapter.getSelectedItem());
    }

    public void setOnSoundChangedListener(OnSoundChangedListener listener) {
        mOnSoundChangedListener = listener;
    }
}
