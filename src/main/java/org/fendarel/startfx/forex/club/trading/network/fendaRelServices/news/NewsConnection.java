/*
 * Runs a line-based TelnetConnection to the news server and routes each received line to a FIFO
 * queue of response handlers, with one handler queued per request that is sent with one. Telnet
 * callbacks are reposted to an Android Handler, so queue handling and listener notification happen
 * on that Handler's looper thread. The handler at the head of the queue gets every line until it
 * returns true. Lines that arrive while the queue is empty go to the single bottom handler, if one
 * is set. connect() clears the listeners and the queue, so connection listeners must be added
 * after it.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.TelnetConnection;
import org.fendarel.startfx.forex.club.trading.classes.TelnetConnectionBaseListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;

public class NewsConnection {

    public static final String TAG = NewsConnection.class.getSimpleName();
    private TelnetConnection mNewsServerConnection;

    private NewsConnectionListener mNewsConnectionListener = new NewsConnectionListener();
    /**
     * Replies are matched to requests by position alone, so the queue order must equal the order
     * in which the server answers.
     */
    private Queue<NewsResponseHandlers.Base> mResponseHandlers = new LinkedBlockingQueue<>();
    /**
     * Receives unsolicited lines; unlike queued handlers it is never removed, whatever it returns.
     */
    private NewsResponseHandlers.Base mBottomHandler = null;
    private Set<ConnectionListener> mConnectionListeners = new HashSet<>();
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object; that thread must have one.
     */
    private Handler mHandler = new Handler();

    public NewsConnection(String newsServerAddress, int port) {
        mNewsServerConnection = new TelnetConnection(newsServerAddress, port);

        // Replaces the instance made by the field initializer; only this one is registered with
        // the telnet connection.
        mNewsConnectionListener = new NewsConnectionListener();
        mNewsServerConnection.setConnectionListener(mNewsConnectionListener);
    }

    /**
     * The handler is queued before the line is sent. With a null handler nothing is queued, so the
     * reply's lines reach the current head, or the bottom handler when the queue is empty.
     */
    public void sendRequest(String request, NewsResponseHandlers.Base responseHandler) {
        if (responseHandler != null) {
            mResponseHandlers.add(responseHandler);
        }
        mNewsServerConnection.sendLine(request);
        FLog.v(TAG, ">>>>>>>>>>\n" + request);
    }

    /**
     * Replaces any earlier bottom handler; only one is kept.
     */
    public void addBottomHandler(NewsResponseHandlers.Base responseHandler) {
        mBottomHandler = responseHandler;
    }

    public void connect() {
        // Must run before connecting so the placeholder handler is at the head when the server's
        // first line arrives.
        reset();
        mNewsServerConnection.connect();
    }

    public void disconnect() {
        mNewsServerConnection.disconnect();
    }

    public void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    /**
     * Example: after connect() the server's first line goes to the placeholder, which returns true
     * and is removed. The handler from the first sendRequest then becomes the head.
     */
    private void reset() {
        mConnectionListeners.clear();
        mResponseHandlers.clear();
        // consumes the first line the server sends after connecting
        mResponseHandlers.add(new NewsResponseHandlers.Base() {
            @Override
            public boolean onReceivedLine(String line) {
                return true;
            }
        });
    }

    private void notifyConnectionError(Exception exception) {
        // Only the head handler is told of the error, and the bottom handler only when the queue
        // is empty. The queue itself is left as it is.
        NewsResponseHandlers.Base responseHandler = mResponseHandlers.peek();
        if (responseHandler != null) {
            responseHandler.onNetworkError(exception);
        } else if (mBottomHandler != null) {
            mBottomHandler.onNetworkError(exception);
        }
        // Iterates over a copy so a listener may add listeners during the callback without a
        // ConcurrentModificationException.
        Collection<ConnectionListener> listeners = new ArrayList<>(mConnectionListeners);
        for (ConnectionListener listener : listeners) {
            listener.onConnectionError(exception);
        }
    }

    private void notifyConnectionOpen(String address) {
        Collection<ConnectionListener> listeners = new ArrayList<>(mConnectionListeners);
        for (ConnectionListener listener : listeners) {
            listener.onConnected(address);
        }
    }

    private class NewsConnectionListener extends TelnetConnectionBaseListener {
        @Override
        public void onReceivedLine(final String line) {
            super.onReceivedLine(line);

            FLog.v(TAG, "<<<<<<<<<<<\n" + line);

            // Posted so that reads and removals on the queue happen on the Handler's thread rather
            // than the telnet callback thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NewsResponseHandlers.Base responseHandler = mResponseHandlers.peek();
                    // A head handler that returns false stays at the head for the next line, and
                    // the line is not passed to the bottom handler.
                    if (responseHandler != null && responseHandler.onReceivedLine(line)) {
                        mResponseHandlers.remove();
                    } else if (responseHandler == null && NewsConnection.this.mBottomHandler != null) {
                        mBottomHandler.onReceivedLine(line);
                    }
                }
            });
        }

        @Override
        public void onConnectionError(final Exception exception) {
            super.onConnectionError(exception);
            FLog.v(TAG, "*** news connection error ***", exception);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionError(exception);
                }
            });

        }

        @Override
        public void onConnectionOpened(final String address) {
            super.onConnectionOpened(address);
            FLog.v(TAG, "*** news connection opened ***");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionOpen(address);
                }
            });
        }

        @Override
        public void onConnectionClosed() {
            // Closing only logs; listeners are not notified and the queue is not cleared.
            super.onConnectionClosed();
            FLog.v(TAG, "*** news connection closed ***");
        }
    }
}
