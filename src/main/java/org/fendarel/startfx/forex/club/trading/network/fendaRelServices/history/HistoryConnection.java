/*
 * Manages a line-based telnet connection to the history server. Each request is paired with a
 * response handler, and the handlers wait in a FIFO queue in the order the requests were sent.
 * Received lines are reposted to the thread that built this object and given to the handler at the
 * head of the queue, which stays there until it returns true. Lines that arrive while the queue is
 * empty go to the bottom handler. connect() resets the state before opening: it drops the
 * connection listeners and the queued handlers and queues a placeholder.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history;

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

public class HistoryConnection {
    public static final String TAG = HistoryConnection.class.getSimpleName();
    private TelnetConnection mHistoryServerConnection;
    private HistoryConnectionListener mHistoryConnectionListener = new HistoryConnectionListener();

    /**
     * The order must match the order of the server's replies; one handler can consume many lines
     * before it is removed.
     */
    private Queue<HistoryResponseHandlers.Base> mResponseHandlers = new LinkedBlockingQueue<>();
    /**
     * Gets lines only while no handler is queued; its return value is ignored, and each call to
     * addBottomHandler replaces the previous one.
     */
    private HistoryResponseHandlers.Base mBottomHandler = null;

    private Set<ConnectionListener> mConnectionListeners = new HashSet<>();
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so that thread needs a
     * Looper, and every handler and listener callback runs on it.
     */
    private Handler mHandler = new Handler();

    public HistoryConnection(final String host, final int port) {
        mHistoryServerConnection = new TelnetConnection(host, port);
        mHistoryConnectionListener = new HistoryConnectionListener();
        mHistoryServerConnection.setConnectionListener(mHistoryConnectionListener);
    }

    public void sendRequest(String request, HistoryResponseHandlers.Base responseHandler) {
        if (responseHandler != null) {
            // The handler is queued before the line is sent, so it is in place before any reply is
            // dispatched; with a null handler, the reply goes to whatever handler is at the head,
            // or to the bottom handler.
            mResponseHandlers.add(responseHandler);
        }
        mHistoryServerConnection.sendLine(request);
        FLog.v(TAG, ">>>>>>>>>>\n" + request);
    }

    public void addBottomHandler(HistoryResponseHandlers.Base responseHandler) {
        mBottomHandler = responseHandler;
    }

    public void connect() {
        // Listeners added before connect() are cleared here, so they must be registered after
        // calling it.
        reset();
        mHistoryServerConnection.connect();
    }

    public void disconnect() {
        mHistoryServerConnection.disconnect();
    }

    public void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    private void reset() {
        mConnectionListeners.clear();
        mResponseHandlers.clear();
        // The placeholder returns true on its first line, so the first line received after
        // connecting is consumed and never reaches a request handler or the bottom handler.
        mResponseHandlers.add(new HistoryResponseHandlers.Base() {
            @Override
            public boolean onReceivedLine(String line) {
                return true;
            }
        });
    }

    private class HistoryConnectionListener extends TelnetConnectionBaseListener {
        @Override
        public void onReceivedLine(final String line) {
            super.onReceivedLine(line);
            FLog.v(TAG, "<<<<<<<<<<< History Connection" + line);
            // The reader thread only logs; the line is handled on the Handler thread, where posts
            // run in order, so lines keep their arrival sequence.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HistoryResponseHandlers.Base responseHandler = mResponseHandlers.peek();
                    if (responseHandler != null) {
                        if (responseHandler.onReceivedLine(line)) {
                            mResponseHandlers.remove();
                        }
                    } else if (mBottomHandler != null) {
                        mBottomHandler.onReceivedLine(line);
                    }
                }
            });

        }

        @Override
        public void onConnectionError(final Exception e) {
            super.onConnectionError(e);
            FLog.v(TAG, "*** history connection error ***", e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionError(e);
                }
            });
        }

        @Override
        public void onConnectionOpened(final String address) {
            super.onConnectionOpened(address);
            FLog.v(TAG, "*** history connection opened ***");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionOpen(address);
                }
            });
        }

        @Override
        public void onConnectionClosed() {
            super.onConnectionClosed();
            FLog.v(TAG, "*** history connection closed ***");
        }
    }

    private void notifyConnectionError(Exception e) {
        // Only the head handler hears the error, and it stays queued; it is then followed by every
        // connection listener.
        HistoryResponseHandlers.Base responseHandler = mResponseHandlers.peek();
        if (responseHandler != null) {
            responseHandler.onNetworkError(e);
        } else if (mBottomHandler != null) {
            mBottomHandler.onNetworkError(e);
        }

        // Iterating over a copy lets a listener add listeners while being notified; the HashSet
        // gives no call order.
        Collection<ConnectionListener> listeners = new ArrayList<>(mConnectionListeners);
        for (ConnectionListener listener : listeners) {
            listener.onConnectionError(e);
        }

    }

    private void notifyConnectionOpen(final String address) {
        Collection<ConnectionListener> listeners = new ArrayList<>(mConnectionListeners);
        for (ConnectionListener listener : listeners) {
            listener.onConnected(address);
        }
    }
}
