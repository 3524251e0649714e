/*
 * Persists news-feed settings in a private SharedPreferences file named "news_persistent". The
 * settings are whether news is on, how many items to load, the chosen language, and an instrument
 * filter with its enabled and changed flags. Each getter reads one key with a fixed default, and
 * each saver writes one key with a synchronous commit, so the value is on disk when the call
 * returns. A language position becomes a code string through a resource default and a switch
 * table. The filter list is stored as one pipe-delimited string.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;

public class NewsPreferences {

    /**
     * Stored in place of a list; getFilter maps it back to null, which means no instrument
     * restriction.
     */
    public static final String FILTER_DEFAULT_VALUE = "all";

    private SharedPreferences mPreferences;
    private Resources mResources;

    private static final String ENABLED_KEY = "enabled";
    private static final String COUNT_NEW_KEY = "count_news";
    private static final String LANGUAGE_POSITION_KEY = "language_position";
    private static final String FILTER_ENABLED_KEY = "filter_enabled";
    private static final String FILTER_KEY = "filter";
    private static final String FILTER_CHANGED_KEY = "filter_changed";

    /**
     * Each call builds a new wrapper, and all of them share the same underlying file.
     */
    public static NewsPreferences get(Context context) {
        return new NewsPreferences(context.getApplicationContext(), "news_persistent");
    }

    public boolean getEnabled() {
        return mPreferences.getBoolean(ENABLED_KEY, true);
    }

    public void saveEnabled(boolean enabled) {
        mPreferences
                .edit()
                .putBoolean(ENABLED_KEY, enabled)
                .commit();
    }

    public int getNewsCount(){
        return mPreferences.getInt(COUNT_NEW_KEY, 30);
    }

    public void saveCountNews(int countNews){
        mPreferences.edit().putInt(COUNT_NEW_KEY, countNews).commit();
    }

    public int getLanguagePosition(){
        return mPreferences.getInt(LANGUAGE_POSITION_KEY, 0);
    }

    /**
     * Position 0 means follow the resource default, which is parsed as an integer index; any other
     * stored position is shifted down by one before lookup, so a stored 3 becomes index 2 and
     * yields "rus_eng".
     */
    public String getLanguageName(){
        int langPos = mPreferences.getInt(LANGUAGE_POSITION_KEY, 0);
        if(langPos == 0){
            langPos = Integer.parseInt(mResources.getString(R.string.settings_news_language_current));
        }else{
            langPos -= 1;
        }

        return languagePosToName(langPos);
    }

    private String languagePosToName(int lp){
        String languageName = "eng";
        // Indexes outside 0 to 6 fall through the switch and keep the "eng" default.
        switch (lp){
            case 0:
                languageName = "eng";
                break;
            case 1:
                languageName = "rus";
                break;
            case 2:
                languageName = "rus_eng";
                break;
            case 3:
                languageName = "cn_simp";
                break;
            case 4:
                languageName = "cn_trad";
                break;
            case 5:
                languageName = "pt";
                break;
            case 6:
                languageName = "eng_pt";
                break;
        }

        return languageName;
    }

    public void saveLanguagePosition(int languagePosition){
        mPreferences.edit().putInt(LANGUAGE_POSITION_KEY, languagePosition).commit();
    }


    private NewsPreferences(Context context, String preferencesName) {
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        mResources = context.getResources();
    }

    public boolean getFilterEnabled(){
        return mPreferences.getBoolean(FILTER_ENABLED_KEY, false);
    }

    public void saveFilterEnabled(boolean isEnabled){
        mPreferences.edit().putBoolean(FILTER_ENABLED_KEY, isEnabled).commit();
    }

    public void saveFilter(List<String> instruments){

        String filter;
        // A null list writes the sentinel; otherwise every name gets a trailing pipe, so [EURUSD,
        // GBPUSD] is stored as "EURUSD|GBPUSD|".
        if(instruments == null){
            filter = FILTER_DEFAULT_VALUE;
        }else{
            filter = "";
            for(String instrument: instruments) {
                filter += instrument + "|";
            }
        }
        mPreferences.edit().putString(FILTER_KEY, filter).commit();
    }

    public List<String> getFilter(){
        String filter =  mPreferences.getString(FILTER_KEY, FILTER_DEFAULT_VALUE);
        // The pipe is escaped because split takes a regex, and split drops the trailing empty
        // piece, so "EURUSD|GBPUSD|" comes back as two names in a fixed-size list.
        return filter.equals(FILTER_DEFAULT_VALUE) ? null : Arrays.asList(filter.split("\\|"));
    }

    public boolean getFilterChanged() {
        return mPreferences.getBoolean(FILTER_CHANGED_KEY, false);
    }

    public void saveFilterChanged(boolean changed) {
        mPreferences.edit().putBoolean(FILTER_CHANGED_KEY, changed).commit();
    }
}
