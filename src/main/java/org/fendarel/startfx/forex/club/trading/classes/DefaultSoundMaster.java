/*
 * Maps event types to default sound asset paths, read once from sounds/default.json into a static
 * JSONObject that all instances share.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSoundMaster {

    public static final String TAG = DefaultSoundMaster.class.getSimpleName();

    private static JSONObject defaultSounds;

    /**
     * Builds a relative asset path, sounds/<value>.wav, from the JSON value. Returns null if the
     * type is absent or nothing was loaded.
     */
    public String getDefaultSoundForType(String eventType) {
        return defaultSounds != null && defaultSounds.has(eventType)
                ? "sounds" + File.separator + defaultSounds.optString(eventType) + ".wav"
                : null;
    }


    public DefaultSoundMaster(Context context) {
        // Loading is skipped once it has succeeded. On an IO or JSON error the error is only
        // logged and defaultSounds stays null, so the next instance tries again.
        if (defaultSounds == null) {

            final AssetManager am = context.getApplicationContext().getAssets();

            try {
                InputStream is = am.open("sounds" + File.separator + "default.json");
                final int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                defaultSounds = new JSONObject(new String(buffer));
            } catch (IOException e) {
                FLog.d(TAG, e.toString());
            } catch (JSONException e) {
                FLog.d(TAG, e.toString());
            }

        }
    }
}
