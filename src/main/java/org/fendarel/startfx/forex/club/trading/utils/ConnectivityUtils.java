/*
 * Tells whether the device has a connected network and waits for one by listening to
 * connectivity-change broadcasts. registerConnectivityListener returns a one-shot receiver that
 * removes itself and calls the listener on the first connection found. ConnectivityMaster keeps
 * one receiver and at most one listener, and it drops both after the first connection. Callers can
 * cancel early with unregisterConnectivityReceiver or unregisterConnectivityListener.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class ConnectivityUtils {

    public static final String TAG = ConnectivityUtils.class.getSimpleName();

    private ConnectivityUtils() {

    }

    public static boolean isConnected(final Context context) {
        return getConnectedNetworkInfo(context) != null;
    }

    /**
     * Checks Wi-Fi first, then mobile, then the active network, and returns the first that reports
     * connected, or null when none does.
     */
    private static NetworkInfo getConnectedNetworkInfo(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return wifiNetwork;
        }
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return mobileNetwork;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork;
        }
        return null;
    }


    public static BroadcastReceiver registerConnectivityListener(final Context context, final ConnectivityListener connectivityListener) {
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            // Makes sure the listener fires at most once, even if another broadcast reaches this
            // receiver before the unregistration takes effect.
            private boolean mDetected = false;

            @Override
            public void onReceive(final Context context, final Intent intent) {
                FLog.v(TAG, "connectivity changed " + LogUtils.logIntent(intent));
                NetworkInfo networkInfo = getConnectedNetworkInfo(context);
                if (networkInfo != null && !mDetected) {
                    FLog.v(TAG, "detected connection " + networkInfo.getTypeName());
                    mDetected = true;
                    // The receiver is removed before the listener is notified, so the callback
                    // runs with nothing left registered.
                    context.unregisterReceiver(this);
                    connectivityListener.onConnected(networkInfo);
                }
            }
        };

        // Registration uses the application context. Keep the returned receiver to cancel through
        // unregisterConnectivityReceiver.
        context.getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return broadcastReceiver;
    }

    /**
     * Exceptions are logged and swallowed, such as the IllegalArgumentException Android throws
     * when the receiver was already unregistered, for example after the one-shot receiver removed
     * itself.
     */
    public static void unregisterConnectivityReceiver(Context context, BroadcastReceiver connectivityReceiver) {
        try {
            context.getApplicationContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            FLog.d(TAG, e.toString());
        }
    }


    /**
     * A non-null mConnectivityListener means mBroadcastReceiver is registered. The two
     * synchronized methods set or clear both together to keep this true.
     */
    public static class ConnectivityMaster {

        private ConnectivityListener mConnectivityListener = null;

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                FLog.v(TAG, "connectivity changed " + LogUtils.logIntent(intent));
                NetworkInfo networkInfo = getConnectedNetworkInfo(context);
                if (networkInfo != null) {
                    FLog.v(TAG, "detected connection " + networkInfo.getTypeName());
                    // The listener is called first; the unregister call that follows also clears
                    // the listener, so a later registerConnectivityListener call starts fresh.
                    onConnected(networkInfo);
                    unregisterConnectivityListener(context);
                }
            }
        };

        public synchronized void registerConnectivityListener(final Context context, final ConnectivityListener connectivityListener) {
            FLog.v(TAG, "registerConnectivityListener");
            // While one registration is pending, another is ignored, and the new listener is never
            // notified.
            if (mConnectivityListener == null) {
                FLog.v(TAG, "registerConnectivityListener, mConnectivityListener == null");
                mConnectivityListener = connectivityListener;
                context.getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        public synchronized void unregisterConnectivityListener(Context context) {
            FLog.v(TAG, "unregisterConnectivityListener");
            // Does nothing when not registered, which avoids the exception a second
            // unregisterReceiver call would raise.
            if (mConnectivityListener != null) {
                FLog.v(TAG, "unregisterConnectivityListener, mConnectivityListener != null");
                mConnectivityListener = null;
                context.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            }
        }

        private void onConnected(NetworkInfo networkInfo) {
            FLog.v(TAG, "onConnected");
            // Covers a broadcast handled after unregisterConnectivityListener has already cleared
            // the listener.
            if (mConnectivityListener != null) {
                FLog.v(TAG, "onConnected, mConnectivityListener != null");
                mConnectivityListener.onConnected(networkInfo);
            }
        }
    }


    /**
     * Receives the NetworkInfo picked in the Wi-Fi, mobile, active order.
     */
    public interface ConnectivityListener {
        void onConnected(NetworkInfo networkInfo);
    }

}
