/*
 * Keeps login state in a private SharedPreferences file. The constructor loads the auto-login and
 * save-password flags and decrypts the stored login and password; save writes the public fields
 * back encrypted, and reset empties them and saves. Each call to get builds a fresh instance from
 * the stored values, so changes to the fields reach storage only through save.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing;

import android.content.Context;
import android.content.SharedPreferences;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.utils.EncryptingUtils;

/**
 * {@link SharedPreferences} wrapper, contains information about
 * login data; use static {@code #get()} method to retrieve an instance.
 */
public class DealingLoginPreferences {

    public final static String TAG = DealingLoginPreferences.class.getSimpleName();
    private final static String PREFERENCES_AUTO_LOGIN = "auto_login";
    private final static String PREFERENCES_SHOW_PASSWORD = "show_password";
    private final static String PREFERENCES_USERNAME = "login";
    private final static String PREFERENCES_PASSWORD = "password";

    public boolean autoLogin;
    public boolean savePassword;
    public String login;
    public String password;
    private SharedPreferences mPreferences;


    /**
     * Uses the application context so the instance holds no reference to an Activity.
     */
    public static DealingLoginPreferences get(Context context) {
        return new DealingLoginPreferences(context.getApplicationContext(), "login_persistent");
    }

    public void save() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCES_AUTO_LOGIN, autoLogin);
        // The save-password flag is stored under the "show_password" key, which the constructor
        // reads back into savePassword.
        editor.putBoolean(PREFERENCES_SHOW_PASSWORD, savePassword);
        try {
            editor.putString(PREFERENCES_USERNAME, EncryptingUtils.encrypt("ENCRYPTION_KEY_PLACEHOLDER", login));
            editor.putString(PREFERENCES_PASSWORD, EncryptingUtils.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password));
            // commit sits inside the try, so if either encryption throws, nothing is written,
            // including the two flags put above; commit writes synchronously.
            editor.commit();
        } catch (Exception e) {
            FLog.w(TAG, "unable to save encrypted login and password", e);
        }
    }

    /**
     * Stores encrypted empty strings rather than removing the keys.
     */
    public void reset() {
        login = "";
        password = "";
        autoLogin = false;
        savePassword = false;
        save();
    }

    private DealingLoginPreferences(Context context, String name) {

        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        autoLogin = mPreferences.getBoolean(PREFERENCES_AUTO_LOGIN, false);
        // When no flag was saved, savePassword defaults to the autoLogin value just loaded.
        savePassword = mPreferences.getBoolean(PREFERENCES_SHOW_PASSWORD, autoLogin);
        try {
            // Decrypts with the same key string that save encrypts with; if either call fails,
            // both fields fall back to empty strings.
            login = EncryptingUtils.decrypt("ENCRYPTION_KEY_PLACEHOLDER", mPreferences.getString(PREFERENCES_USERNAME, ""));
            password = EncryptingUtils.decrypt("ENCRYPTION_KEY_PLACEHOLDER", mPreferences.getString(PREFERENCES_PASSWORD, ""));
        } catch (Exception e) {
            FLog.w(TAG, "unable to restore encrypted login and password", e);
            login = "";
            password = "";
        }
    }

}
