/*
 * Reads and writes per-event sound settings in the private "audio_persistent" shared preferences:
 * a file path for each AudioType, keyed by the constant's name, and an on/off flag that defaults
 * to enabled. Each get call builds a new instance on the application context. It loads display
 * names from a string-array resource and uses DefaultSoundMaster for any path that was never
 * saved. The enum's order number indexes that resource array.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.classes.DefaultSoundMaster;

/**
 * This class responsible for reading/writing audio data from and to persistent storage.<br/>
 * If data is not available we're using default values.
 */
public class AudioPreferences {

    private static final String SOUND_ENABLED_KEY = "sound_enabled";
    private String[] mHumanReadableNamesForAudioTypes;
    private DefaultSoundMaster defaultSoundMaster;

    public static AudioPreferences get(Context context) {
        return new AudioPreferences(context.getApplicationContext(), "audio_persistent");
    }

    public String getHumanReadableNameForAudioType(AudioType audioType) {
        // The order number indexes the resource array, so the array needs entries at positions 0
        // through 7 in the enum's order; a shorter array throws ArrayIndexOutOfBoundsException.
        return mHumanReadableNamesForAudioTypes[audioType.mHumanReadableOrder];
    }

    public AudioType[] getAudioTypes() {
        return AudioType.values();
    }

    public String getFilePathForAudioType(AudioType audioType) {
        return mPreferences.getString(audioType.toString(),defaultSoundMaster.getDefaultSoundForType(audioType.toString()));
    }

    public void saveFilePathForAudioType(AudioType audioType, String filePath) {
        // commit writes on the calling thread before returning, and its success flag is ignored
        // here.
        mPreferences.edit().putString(audioType.toString(), filePath).commit();
    }

    public boolean getSoundEnabled() {
        return mPreferences.getBoolean(SOUND_ENABLED_KEY, true);
    }

    public void saveSoundEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(SOUND_ENABLED_KEY, enabled).commit();
    }

    private SharedPreferences mPreferences;

    private AudioPreferences(Context context, String persistentName) {
        mPreferences = context.getSharedPreferences(persistentName, Context.MODE_PRIVATE);
        mHumanReadableNamesForAudioTypes = context.getResources().getStringArray(R.array.audio_types_human_readable_names);
        defaultSoundMaster = new DefaultSoundMaster(context);
    }

    public enum AudioType {

        START_WORK(0),
        END_SESSION(1),
        GET_PRICE(2),
        FIX_PROFIT(3),
        FIX_LOSE(4),
        ERROR(5),
        CLIENT_MESSAGE(6),
        CONFIRM_OPERATION(7);

        private int mHumanReadableOrder;

        /**
         * Maps by declaration position, not by mHumanReadableOrder; the two agree only because the
         * orders run 0 to 7 in declaration order. Any value outside 0 to 7 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static AudioType fromInt(int value) {
            return AudioType.values()[value];
        }

        private AudioType(int order) {
            mHumanReadableOrder = order;
        }

        @Override
        public String toString() {
            return super.toString();
        }

    }
}
