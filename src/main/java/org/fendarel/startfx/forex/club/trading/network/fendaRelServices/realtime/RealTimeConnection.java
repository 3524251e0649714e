/*
 * Runs a line-based TelnetConnection to the real-time server and routes each incoming line to a
 * FIFO queue of response handlers, one per request sent with a handler. Telnet callbacks are
 * reposted to an Android Handler, so dispatch and listener calls run on that Handler's looper
 * thread. The head handler gets lines until it returns true, and lines arriving with an empty
 * queue go to the bottom handler. connect() resets listeners and queue and seeds a handler that
 * swallows the server's first line, so listeners must be added after connect().
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime;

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

public class RealTimeConnection {

    public static final String TAG = RealTimeConnection.class.getSimpleName();
    private TelnetConnection mRealTimeServerConnection;

    private RealTimeConnectionListener mRealTimeConnectionListener = new RealTimeConnectionListener();
    /**
     * Responses are paired with requests only by order, so requests must be answered by the server
     * in the order they were sent.
     */
    private Queue<RealTimeResponseHandlers.Base> mResponseHandlers = new LinkedBlockingQueue<>();
    /**
     * Catches lines no queued handler is waiting for; it stays set however it responds.
     */
    private RealTimeResponseHandlers.Base mBottomHandler = null;
    private Set<ConnectionListener> mConnectionListeners = new HashSet<>();
    /**
     * Bound to the looper of the constructing thread, since no Looper is passed.
     */
    private Handler mHandler = new Handler();

    public RealTimeConnection(String realTimeServerAddress, int port) {
        mRealTimeServerConnection = new TelnetConnection(realTimeServerAddress, port);

        // Supersedes the field-initialized instance; this is the one the telnet connection calls.
        mRealTimeConnectionListener = new RealTimeConnectionListener();
        mRealTimeServerConnection.setConnectionListener(mRealTimeConnectionListener);
    }

    /**
     * Queueing precedes sending. A null handler queues nothing, so the reply's lines go to
     * whatever handler is then at the head, or to the bottom handler.
     */
    public void sendRequest(String request, RealTimeResponseHandlers.Base responseHandler) {
        if (responseHandler != null) {
            mResponseHandlers.add(responseHandler);
        }
        mRealTimeServerConnection.sendLine(request);
        FLog.v(TAG, ">>>>>>>>>>\n" + request);
    }

    /**
     * Keeps one handler only; a second call overwrites the first.
     */
    public void addBottomHandler(RealTimeResponseHandlers.Base responseHandler) {
        mBottomHandler = responseHandler;
    }

    public void connect() {
        // Resetting first places the placeholder at the head before any server line can arrive.
        reset();
        mRealTimeServerConnection.connect();
    }

    public void disconnect() {
        mRealTimeServerConnection.disconnect();
    }

    public void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    /**
     * Example: the server's first line after connecting is swallowed by the placeholder, which
     * returns true and leaves. The first real request's handler is then at the head.
     */
    private void reset() {
        mConnectionListeners.clear();
        mResponseHandlers.clear();
        // consumes the first line the server sends after connecting
        mResponseHandlers.add(new RealTimeResponseHandlers.Base() {
            @Override
            public boolean onReceivedLine(String line) {
                return true;
            }
        });
    }

    private void notifyConnectionError(Exception exception) {
        // Unlike the news connection, both the head handler and the bottom handler are told of the
        // error, even when the queue is not empty. The queue is not cleared.
        RealTimeResponseHandlers.Base responseHandler = mResponseHandlers.peek();
        if (responseHandler != null) {
            responseHandler.onNetworkError(exception);
        }
        if (mBottomHandler != null) {
            mBottomHandler.onNetworkError(exception);
        }
        // A copy is iterated so listener callbacks can add listeners safely during the loop.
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

    private class RealTimeConnectionListener extends TelnetConnectionBaseListener {
        @Override
        public void onReceivedLine(final String line) {
            super.onReceivedLine(line);

            FLog.v(TAG, "<<<<<<<<<<<\n" + line);

            // Dispatch runs on the Handler's thread, keeping all queue access there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RealTimeResponseHandlers.Base responseHandler = mResponseHandlers.peek();
                    // When the head returns false it remains queued, and the bottom handler does
                    // not see the line.
                    if (responseHandler != null && responseHandler.onReceivedLine(line)) {
                        mResponseHandlers.remove();
                    } else if (responseHandler == null && mBottomHandler != null) {
                        mBottomHandler.onReceivedLine(line);
                    }
                }
            });
        }

        @Override
        public void onConnectionError(final Exception exception) {
            super.onConnectionError(exception);
            FLog.v(TAG, "*** rt connection error ***", exception);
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
            FLog.v(TAG, "*** rt connection opened ***");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionOpen(address);
                }
            });
        }

        @Override
        public void onConnectionClosed() {
            // Only logs; neither listeners nor the handler queue react to a close.
            super.onConnectionClosed();
            FLog.v(TAG, "*** rt connection closed ***");
        }
    }
}
