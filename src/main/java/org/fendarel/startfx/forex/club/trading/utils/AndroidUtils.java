/*
 * Static helpers that read device and app facts from the platform: the default display size, the
 * OS release string, the app label, the version name and code, and an installation id that is
 * generated once and kept in shared preferences.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

public class AndroidUtils {

    private AndroidUtils() {
        // Static methods only.
    }

    /**
     * Returns width then height in pixels from the deprecated Display getters. The width and
     * height helpers below each call this, so each one makes its own query.
     */
    public static Pair<Integer, Integer> getDefaultDisplayResolution(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = window.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        @SuppressWarnings("deprecation")
        int height = display.getHeight();
        return Pair.create(width, height);
    }

    public static int getDefaultDisplayWidth(Context context) {
        return getDefaultDisplayResolution(context).first;
    }

    public static int getDefaultDisplayHeight(Context context) {
        return getDefaultDisplayResolution(context).second;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppName(Context context) {
        // labelRes is the resource id of the manifest label, so this expects the label to be a
        // string resource.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    public static String getAppVersionName(Context context) {
        // This value is returned when the package manager cannot find this package; a package that
        // is found can still report a null versionName.
        String versionName = "???";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        // Callers get -1 when the package lookup fails, which is the same lookup that
        // getAppVersionName makes.
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String installationId(Context context) {
        final String PREFS_NAME = "installation_id";
        final String PREF_UNIQUE_ID = "installation_id";
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(PREF_UNIQUE_ID, null);
        // Only the first call after install writes a fresh random UUID. commit writes it
        // synchronously, so later calls read the same string until the app data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_UNIQUE_ID, id);
            editor.commit();
        }
        return id;
    }


}
