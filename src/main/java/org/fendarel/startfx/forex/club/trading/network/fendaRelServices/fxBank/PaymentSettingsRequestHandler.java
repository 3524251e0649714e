/*
 * Loads the payment restriction settings on a background task each time a RequestSettings event
 * reaches this object on the Otto bus, and posts the parsed result back as a SettingsResponse. The
 * JSON comes from the authenticated "pay_plugin_settings" call, and each successful response is
 * written to a cache file. If the call throws, the cached file is read instead, and if that fails
 * the copy bundled in the assets is used. A parse failure produces a null result, which is posted
 * all the same.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.Constants;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.PaymentSettingsEvent;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictions;
import org.fendarel.startfx.forex.club.trading.utils.IOUtils;

public class PaymentSettingsRequestHandler extends SecuredJSONWebService {
    /**
     * Name of the cache file, created in the app cache directory.
     */
    public static final String CACHED_PAYMENT_RESTRICTIONS_FILE_NAME = "cached_payment_restrictions.json";

    private static final String TAG = PaymentSettingsRequestHandler.class.getSimpleName();

    /**
     * Because this sits in the cache directory, the system may delete it, and reads then fall
     * through to the bundled asset.
     */
    private final File mCacheFile;
    private Context mContext;

    public PaymentSettingsRequestHandler(Context context) {
        // The service address is the FX_BANK_PAYMENT_SETTINGS entry of the transport preferences,
        // and the fixed credentials are attached to requests for that host by the secured base
        // class.
        super(TransportPreferences.get(context).getAddress(TransportPreferences.ServerType.FX_BANK_PAYMENT_SETTINGS),
                Constants.FX_BANK_LOGIN, Constants.FX_BANK_PASS);
        mContext = context;
        mCacheFile = new File(context.getCacheDir(), CACHED_PAYMENT_RESTRICTIONS_FILE_NAME);
    }

    @Subscribe
    public void getRestrictions(PaymentSettingsEvent.In.RequestSettings request){
        // Each event starts its own task, so two quick requests make two network calls and post
        // two responses.
        ReplenishmentRestrictionItemAsyncTask asyncTask = new ReplenishmentRestrictionItemAsyncTask();
        asyncTask.execute();
    }

    /**
     * Replaces the whole cache file with the given JSON; a write failure is only logged, and the
     * caller goes on using the JSON it already holds.
     */
    private void updateFileSystem(String json) {
        OutputStreamWriter streamWriter;
        FileOutputStream fOut = null;
        try {
            try {
                fOut = new FileOutputStream(mCacheFile);
                streamWriter = new OutputStreamWriter(fOut);
                streamWriter.write(json);
                streamWriter.flush();
            } catch (IOException e) {
                FLog.e(TAG, "Unable to save payment restrictions to local storage " + e.toString());
            }
        } finally {
            // Closes the file stream whether or not the write succeeded; the writer itself is not
            // closed, but its data was flushed above.
            IOUtils.closeStream(fOut);
        }
    }

    /**
     * Any exception thrown here sends the task to its cached fallback.
     */
    private String tryGetFromWebService() throws Exception {
        return callJSONWebMethod("pay_plugin_settings");
    }

    /**
     * When the cache file does not exist yet (first run with no network), the
     * FileNotFoundException is an IOException, so the asset copy is returned.
     */
    private String getFromFileSystem() {
        String json;
        try {
            FileInputStream fileInputStream = new FileInputStream(mCacheFile);
            json = getStringFromStream(fileInputStream);
        } catch (IOException e) {
            FLog.e(TAG, "Unable to load payment restrictions from local storage " + e.toString());
            json = getFromAssets();
        }
        return json;
    }

    /**
     * There is no source after the asset, so an unreadable asset is rethrown unchecked out of the
     * background task.
     */
    private String getFromAssets() {
        try {
            return getStringFromStream(mContext.getAssets().open("jsons/fxBankPaymentRestrictions.json"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getStringFromStream(InputStream inputStream) throws IOException {
        return IOUtils.readUTFStringFromStream(inputStream);
    }


    private class ReplenishmentRestrictionItemAsyncTask extends AsyncTask<Object, Object, ReplenishmentRestrictions> {

        @Override
        protected ReplenishmentRestrictions doInBackground(final Object... params) {
            FLog.i(TAG, "Receiving payment restrictions");
            final Gson gson = new Gson();

            String jsonResponse;
            try {
                // Only a response that arrived without an exception is cached; a cached or asset
                // copy is never written back.
                jsonResponse = tryGetFromWebService();
                updateFileSystem(jsonResponse);
            } catch (Exception e) {
                // Fall back to the cached copy (or bundled assets)
                FLog.e(TAG, "Unable to receive payment restrictions from the server " + e.toString());
                jsonResponse = getFromFileSystem();
            }

            ReplenishmentRestrictions result = null;
            try {
                // Gson reports malformed JSON with a RuntimeException, which is caught here so the
                // task still completes with a null result.
                result = gson.fromJson(jsonResponse, ReplenishmentRestrictions.class);
            } catch (RuntimeException e) {
                FLog.i(TAG, e.toString());
            }
            FLog.i(TAG, "Payment restrictions successfully received");
            return result;
        }

        @Override
        protected void onPostExecute(ReplenishmentRestrictions result) {
            // AsyncTask runs this on the main thread; subscribers get the result even when it is
            // null and must allow for that.
            BusProvider.getInstance().post(new PaymentSettingsEvent.Out.SettingsResponse(result));
        }
    }
}
