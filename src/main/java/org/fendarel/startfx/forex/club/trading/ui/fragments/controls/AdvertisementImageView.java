/*
 * Shows a banner image that is fetched over HTTP and cached on disk as a serialized BannerData,
 * which holds the image bytes and the server's last-modified time. invalidateImage runs when the
 * view is constructed and on every login event. It starts an AsyncTask that sends a conditional
 * request, with If-Modified-Since taken from the cached date. The cache is rewritten only when a
 * 200 response carries a newer Last-Modified, and the cache is then decoded into a Bitmap that
 * onPostExecute sets on the UI thread. The view listens on the event bus only while attached, and
 * a click posts an event to open a configured redirect link.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenLinkEvent;
import org.fendarel.startfx.forex.club.trading.model.BannerData;
import org.fendarel.startfx.forex.club.trading.utils.IOUtils;

public class AdvertisementImageView extends ImageView {
    static final String LOG_TAG = "AdvertisementImageView";
    File imageCacheFile;

    public AdvertisementImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvertisementImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The file name is fixed, so every instance of this view reads and writes the same cache
        // file.
        imageCacheFile = new File(context.getCacheDir(), "fxBannerData");
        // Starting a load here lets a cached banner appear before any login event arrives.
        invalidateImage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach means login events reach the view only
        // while it is on screen.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onLogin(DealingLoginEvents.Out.LoggedIn loggedIn) {
        invalidateImage();
    }

    /**
     * Set at the start of doInBackground and cleared in its finally block, so a reload requested
     * while a download is running is skipped rather than queued.
     */
    private volatile boolean inProcess;

    private void invalidateImage() {
        if (!inProcess) {
            AsyncTask<Object, Object, Bitmap> asyncTask = new AsyncTask<Object, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object[] params) {
                    inProcess = true;
                    InputStream is = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(getContext().getString(R.string.adv_image_url));
                        FLog.v(LOG_TAG, "Checking banner image on site " + url);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // With no cache file this is Date(0), so If-Modified-Since is the epoch
                        // and any dated image on the server counts as newer.
                        Date lastChanged = getLastModifiedFromFile();
                        FLog.v(LOG_TAG, "Cache file modified date " + lastChanged);
                        urlConnection.setIfModifiedSince(lastChanged.getTime());
                        int responseCode = urlConnection.getResponseCode();
                        FLog.v(LOG_TAG, "Response code  " + responseCode);
                        // A 304 Not Modified response, like any other non-200 code, skips the
                        // download and falls through to the existing cache.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Date lastModified = new Date();
                            lastModified.setTime(urlConnection.getLastModified());
                            // If the response has no Last-Modified header, getLastModified returns
                            // 0. In that case an empty cache, also dated 0, is not before it, so
                            // nothing is written and the task returns null.
                            if (lastChanged.before(lastModified)) {
                                FLog.v(LOG_TAG, "The image on the site is newer than local. Download it");
                                is = urlConnection.getInputStream();
                                writeStreamToFile(is, lastModified);
                            }
                        }
                        if (imageCacheFile.exists()) {
                            return getBitmapFromCacheFile();
                        }
                    } catch (Exception e) {
                        // Any failure, including a missing network or a bad URL, shows the cache
                        // too; with none it ends with null, which clears the image in onPostExecute.
                        FLog.e(LOG_TAG, e.getMessage());
                        if (imageCacheFile.exists()) {
                            return getBitmapFromCacheFile();
                        }
                    } finally {
                        IOUtils.closeStream(is);
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        inProcess = false;
                    }
                    // Reached only when no cache file exists; the null result clears the image in
                    // onPostExecute.
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bannerBitmap) {
                    setImageBitmap(bannerBitmap);
                }
            };
            asyncTask.execute();
        }
    }


    private Date getLastModifiedFromFile() {
        BannerData bannerData = getBannerDataFromCache();
        return bannerData.lastModifiedDate;
    }

    /**
     * Reads the whole response body into memory in 1024-byte chunks, then replaces the cache file
     * with one serialized BannerData stamped with the server's date.
     */
    private void writeStreamToFile(InputStream is, Date lastModifiedDate) throws IOException {
        byte[] data = new byte[1024];
        int count;
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        try {
            while ((count = is.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            byte[] imageData = out.toByteArray();
            BannerData bd = new BannerData(imageData, lastModifiedDate);
            ObjectOutput oos = new ObjectOutputStream(new FileOutputStream(imageCacheFile));
            oos.writeObject(bd);
            oos.close();
        } finally {
            IOUtils.closeStream(out);
        }
    }

    private Bitmap getBitmapFromCacheFile() {
        BannerData bannerData = getBannerDataFromCache();
        // BitmapFactory returns null for bytes it cannot decode, such as the empty array of the
        // default BannerData, and that null clears the image.
        return BitmapFactory.decodeByteArray(bannerData.image, 0, bannerData.image.length);
    }

    @Override
    public boolean performClick() {
        // super.performClick keeps registered click listeners and accessibility events working;
        // the method reports the click as always handled.
        super.performClick();
        FLog.v(LOG_TAG, "Banner clicked");
        BusProvider.getInstance().post(new OpenLinkEvent(getContext().getString(R.string.adv_redirection_url)));
        return true;
    }

    private BannerData getBannerDataFromCache(){
        ObjectInputStream is = null;
        // This empty, epoch-dated placeholder is returned when the file is missing or cannot be
        // read, so callers never get null.
        BannerData bannerData = new BannerData(new byte[0], new Date(0));
        try {
            if (imageCacheFile.exists()) {
                is = new ObjectInputStream(new FileInputStream(imageCacheFile.getPath()));
                bannerData = (BannerData) is.readObject();
            }
        } catch (IOException e) {
            FLog.e(LOG_TAG, e.toString());
        } catch (ClassNotFoundException e) {
            FLog.e(LOG_TAG, e.toString());
            // An unreadable class deletes the cache so the next load downloads afresh, while an
            // IOException only logs and leaves the file in place.
            imageCacheFile.delete();
        } finally {
            IOUtils.closeStream(is);
        }
        return bannerData;
    }
}
