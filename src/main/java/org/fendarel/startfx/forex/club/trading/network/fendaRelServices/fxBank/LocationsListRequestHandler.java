package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.Constants;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.LocationsEvent;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.Locations;
import org.fendarel.startfx.forex.club.trading.model.LocationsData;
import org.fendarel.startfx.forex.club.trading.utils.IOUtils;

/**
 * Loads the countries, regions and cities with GET {base}/locations of the bank's client service
 * (FX_BANK_ACCOUNT_OPENING). A good answer is cached and posted as fresh; when the server fails,
 * the cached copy is posted as not fresh, and with no cache an Error is posted. Replies come on
 * the main thread.
 */
public class LocationsListRequestHandler extends SecuredJSONWebService {

    /**
     * The file lives in the cache directory, which Android may clear at any time. A missing file
     * simply means no cache.
     */
    public static final String CACHED_LOCATIONS_FILE_NAME = "cached_locations.ser";

    private static final String TAG = LocationsListRequestHandler.class.getSimpleName();

    private final File mCacheFile;
    private final Gson mGson = new Gson();
    /**
     * A request that comes while one is loading is answered by that one.
     */
    private boolean mInProgress;

    public LocationsListRequestHandler(Context context) {
        super(TransportPreferences.get(context).getAddress(TransportPreferences.ServerType.FX_BANK_ACCOUNT_OPENING),
                Constants.FX_BANK_LOGIN, Constants.FX_BANK_PASS);
        mCacheFile = new File(context.getCacheDir(), CACHED_LOCATIONS_FILE_NAME);
    }

    @Subscribe
    public void onLocationsRequest(LocationsEvent.In.LocationsRequest request) {
        // mInProgress is touched only on the main thread, by this subscriber and by onPostExecute,
        // so it needs no lock. A duplicate request is dropped, and the running load posts one
        // event that every subscriber receives.
        if (!mInProgress) {
            mInProgress = true;
            new LocationsAsyncTask().execute();
        }
    }

    /**
     * Parses the JSON and links the graph; throws a RuntimeException when the JSON is not a
     * usable Locations.
     */
    private Locations parse(String json) {
        // Gson returns null for empty input, so empty JSON is rejected here.
        final Locations locations = mGson.fromJson(json, Locations.class);
        if (locations == null) {
            throw new JsonParseException("empty locations");
        }
        // Absent arrays become empty, so buildObjectGraph and the loop below never see null.
        if (locations.Countries == null) {
            locations.Countries = new Locations.Country[0];
        }
        if (locations.Regions == null) {
            locations.Regions = new Locations.Region[0];
        }
        if (locations.Cities == null) {
            locations.Cities = new Locations.City[0];
        }
        locations.buildObjectGraph();
        // Only the regions of a listed country get their names, so the others are dropped: a
        // name lookup over all regions would fail on them.
        final List<Locations.Region> linked = new ArrayList<>();
        for (Locations.Country country : locations.Countries) {
            linked.addAll(country.getRegions());
        }
        locations.Regions = linked.toArray(new Locations.Region[linked.size()]);
        return locations;
    }

    private LocationsData readCache() {
        if (!mCacheFile.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(mCacheFile));
            // A file holding another class throws ClassCastException, which is handled like an
            // unreadable file.
            return (LocationsData) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            FLog.w(TAG, "Unable to read the cached locations", e);
            // An unreadable file is deleted so it is not tried again on every failure.
            mCacheFile.delete();
            return null;
        } finally {
            IOUtils.closeStream(in);
        }
    }

    private void writeCache(LocationsData data) {
        ObjectOutputStream out = null;
        try {
            // This overwrites the previous cache. A write cut short leaves a truncated stream,
            // which readCache later fails on and deletes.
            out = new ObjectOutputStream(new FileOutputStream(mCacheFile));
            out.writeObject(data);
        } catch (IOException e) {
            FLog.w(TAG, "Unable to cache the locations", e);
        } finally {
            IOUtils.closeStream(out);
        }
    }

    private class LocationsAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The raw JSON is cached rather than the parsed object, so a cached copy goes
                // through the same parse checks.
                final String json = callJSONWebMethod("locations");
                // Parsed before writeCache, so an unusable server answer never replaces a good
                // cache.
                final Locations locations = parse(json);
                writeCache(new LocationsData(json, new Date()));
                return new LocationsEvent.Out.LocationsResponse(locations, true);
            } catch (Exception e) {
                FLog.w(TAG, "Unable to load the locations from the server", e);
            }
            // Reached after any failure: an unreachable server, a non-2xx status, or an answer
            // that does not parse.
            final LocationsData cached = readCache();
            if (cached != null) {
                try {
                    return new LocationsEvent.Out.LocationsResponse(parse(cached.Locations), false);
                } catch (RuntimeException e) {
                    FLog.w(TAG, "Unusable cached locations", e);
                    // A cache that no longer parses is deleted, and Error is posted.
                    mCacheFile.delete();
                }
            }
            return new LocationsEvent.Out.Error();
        }

        @Override
        protected void onPostExecute(Object event) {
            // Cleared before posting, so a subscriber that requests again from its handler starts
            // a new load.
            mInProgress = false;
            BusProvider.getInstance().post(event);
        }
    }
}
