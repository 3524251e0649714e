/*
 * Keeps a connection to the realtime quote server for as long as the service lives and feeds its
 * quote ticks into the shared DataContext. onCreate builds the connection and calls connect, which
 * chains set-options, login, instrument listing, subscription to instruments the dealing side also
 * knows, and an initial two-tick history load; mConfigured is set only after that. Streamed ticks
 * arrive through the bottom handler, while history requests from the bus pause the stream, fetch
 * ticks and post a HistoryTicksResponseEvent. A listener added on each connect catches network and
 * protocol errors, clears mConfigured and reconnects once a network is available, until onDestroy
 * sets mFinished.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryTicksResponseEvent;
import org.fendarel.startfx.forex.club.trading.app.exceptions.ProtocolViolationException;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime.RealTimeConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime.RealTimeConnectionOptions;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime.RealTimeResponseHandlers;
import org.fendarel.startfx.forex.club.trading.network.protocol.realtime.RealTimeProtocolComposer;
import org.fendarel.startfx.forex.club.trading.network.protocol.realtime.RealTimeProtocolParser;
import org.fendarel.startfx.forex.club.trading.utils.ConnectivityUtils;

public class RealTimeService extends Service {

    public static final String TAG = RealTimeService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private RealTimeConnection mConnection;
    private RealTimeProtocolComposer mComposer;
    private RealTimeProtocolParser mParser;
    private DataContext mDataContext;
    private StableBoundServiceHelper mStableBoundServiceHelper;
    private Bus mBus = BusProvider.getInstance();
    /**
     * Realtime instruments whose names also exist in the dealing instrument set; replaced as a
     * whole in requestInstruments and searched by name in requestHistory, and empty until the
     * first subscription.
     */
    private Set<InstrumentRT> mInstruments = new HashSet<InstrumentRT>();
    private ConnectivityUtils.ConnectivityMaster mConnectivityMaster;
    /**
     * True outside the onCreate to onDestroy span; requestHistory and reconnectWhenPossible check
     * it so their delayed retries take a different path once the service is destroyed.
     */
    private boolean mFinished = true;
    /**
     * Set only when the initial history load finishes and cleared on any connection error, so it
     * marks a connection that is logged in, subscribed and seeded.
     */
    private boolean mConfigured;

    /**
     * Exposes no methods; the service is driven through the bus, and binding only affects its
     * lifetime.
     */
    public class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        FLog.v(TAG, "onCreate RealTimeService");
        TransportPreferences transportPreferences = TransportPreferences.get(this);
        mConnection = new RealTimeConnection(
            transportPreferences.getAddress(TransportPreferences.ServerType.REALTIME),
            transportPreferences.getPort(TransportPreferences.ServerType.REALTIME)
        );
        // The bottom handler receives the lines that come while no request handler is queued,
        // which is how streamed quote ticks reach the data context.
        mConnection.addBottomHandler(mRealTimeUpdatesHandler);
        mComposer = new RealTimeProtocolComposer();
        mParser = new RealTimeProtocolParser();
        mDataContext = DataContext.getInstance();
        mStableBoundServiceHelper = new StableBoundServiceHelper(this);
        mConnectivityMaster = new ConnectivityUtils.ConnectivityMaster();
        mConfigured = false;
        // Registered before connect so HistoryTicksRequestEvent posts are received from the start;
        // requests that arrive before configuration are retried inside requestHistory.
        mBus.register(this);
        mFinished = false;
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Cancels a stopSelf still pending from an earlier unbind.
        mStableBoundServiceHelper.onBind();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The helper schedules stopSelf after its stable time and returns true, so a later bind
        // arrives through onRebind.
        return mStableBoundServiceHelper.onUnbind();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mStableBoundServiceHelper.onRebind();
    }

    @Subscribe
    public void requestHistory(final HistoryTicksRequestEvent requestHistoryEvent) {
        FLog.v(TAG, "requestHistory");
        // While the connection is not configured and the service is alive, the same request is
        // re-run every 200 ms; a request that arrives during login, for example, repeats until
        // history() sets mConfigured. After onDestroy the else branch runs instead.
        if (!mConfigured && !mFinished) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestHistory(requestHistoryEvent);
                }
            }, 200);
        } else {
            // A name that is unknown or not subscribed matches nothing, and then no response event
            // is posted at all.
            InstrumentRT instrumentRT = InstrumentRT.findInstrumentByName(mInstruments, requestHistoryEvent.instrumentName);
            if (instrumentRT != null) {
                // The stream is paused for this request; processRequestHistoryFinished restarts it
                // on success and on each failure path.
                stopRealTimeUpdates();
                mConnection.sendRequest(
                    mComposer.composeHistory(instrumentRT, InstrumentFieldRT.MEDIUM, requestHistoryEvent.tickCount),
                    new RealTimeResponseHandlers.MultiLine() {
                        @Override
                        protected void onOk(List<String> lines) {
                            List<QuoteTickRT> ticks = new ArrayList<QuoteTickRT>();
                            for (String line : lines) {
                                ticks.add(mParser.parseQuoteTick(line));
                            }
                            QuoteTickRT lastTick = mDataContext.getLastQuoteTick(requestHistoryEvent.instrumentName);
                            // If the cached last tick is newer than the newest history tick, the
                            // oldest tick is dropped and the cached one appended, so the count
                            // stays the same: history times 1, 2, 3 with a cached tick at 4 become
                            // 2, 3, 4.
                            if (ticks.size() > 0 && lastTick != null && lastTick.time.after(ticks.get(ticks.size() - 1).time)) {
                                ticks.remove(0);
                                ticks.add(lastTick);
                            }


                            processRequestHistoryFinished(requestHistoryEvent, false, ticks);
                        }

                        @Override
                        protected void onBad(String reason) {
                            super.onBad(reason);
                            // Each failure path posts wasError true with a null tick list, so
                            // subscribers must check the flag before reading the ticks.
                            processRequestHistoryFinished(requestHistoryEvent, true, null);
                        }

                        @Override
                        public void onProtocolViolation(String line) {
                            super.onProtocolViolation(line);
                            processRequestHistoryFinished(requestHistoryEvent, true, null);
                        }

                        @Override
                        protected void onNetworkError(Exception exception) {
                            super.onNetworkError(exception);
                            processRequestHistoryFinished(requestHistoryEvent, true, null);
                        }
                    }
                );
            }
        }

    }

    private void processRequestHistoryFinished(HistoryTicksRequestEvent requestHistoryEvent, boolean wasError, List<QuoteTickRT> ticks) {
        mBus.post(new HistoryTicksResponseEvent(requestHistoryEvent.instrumentName, wasError, ticks));
        startRealTimeUpdates();
    }

    private void connect() {
        mConnection.connect();
        // A new listener is added on every connect, including reconnects; connect has dropped the
        // previous one, so one listener is attached at a time.
        mConnection.addConnectionListener(new RealTimeReconnectListener());

        // Both requests are sent back to back; only the login reply drives the rest of the setup.
        mConnection.sendRequest(
            mComposer.composeSetOptions(new RealTimeConnectionOptions(0, RealTimeConnectionOptions.UNSET_VALUE)),
            new RealTimeResponseHandlers.SingleLine() {
                @Override
                public void onOk(String response) {
                    super.onOk(response);
                }
            }
        );

        mConnection.sendRequest(
            mComposer.composeLogin(new User("startfx", "<password>")),
            new RealTimeResponseHandlers.SingleLine() {
                @Override
                public void onOk(String response) {
                    super.onOk(response);
                    // A successful login marks the realtime server connected in ServerInfo, and
                    // only then is the instrument list requested.
                    updateConnectionState(true);
                    mConnection.sendRequest(
                        mComposer.composeListInstruments(),
                        new RealTimeResponseHandlers.MultiLine() {
                            @Override
                            public void onOk(List<String> lines) {
                                List<InstrumentRT> instrumentsRT = mParser.parseInstruments(lines);
                                requestInstruments(instrumentsRT);
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Polls once a second until DataContext holds dealing instruments, because the filter below
     * needs them; the realtime list from the server is kept unchanged between attempts.
     */
    private void requestInstruments(final List<InstrumentRT> instrumentsRT) {
        Set<InstrumentDL> instrumentsDL = mDataContext.getInstruments();
        if (instrumentsDL.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestInstruments(instrumentsRT);
                }
            }, 1000);
        } else {
            // A fresh set replaces the old one, so after a reconnect only instruments from the
            // latest list remain.
            mInstruments = new HashSet<InstrumentRT>();
            for (InstrumentRT instrumentRT : instrumentsRT) {
                // The probe carries only the name, so contains matches dealing instruments by
                // name; realtime instruments without a dealing counterpart are not subscribed.
                InstrumentDL instrumentDL = InstrumentDL.makeForEqualsSearchOnly(instrumentRT.name);
                if (instrumentsDL.contains(instrumentDL)) {
                    mInstruments.add(instrumentRT);
                }
            }
            FLog.v(TAG, "received instruments: " + instrumentsRT.toString());
            FLog.v(TAG, "filtered instruments: " + mInstruments.toString());
            mConnection.sendRequest(
                mComposer.composeRequestInstruments(mInstruments, InstrumentFieldRT.MEDIUM),
                new RealTimeResponseHandlers.SingleLine() {
                    @Override
                    protected void onOk(String response) {
                        super.onOk(response);
                        // History is fetched only after the subscription is acknowledged.
                        history();
                    }
                }
            );
        }
    }

    private void history() {
        mConnection.sendRequest(
            mComposer.composeHistory(mInstruments, InstrumentFieldRT.MEDIUM, 2),
            new RealTimeResponseHandlers.MultiLine() {
                @Override
                protected void onOk(List<String> lines) {
                    List<QuoteTickRT> ticks = new ArrayList<QuoteTickRT>();
                    for (String line : lines) {
                        try {
                            ticks.add(mParser.parseQuoteTick(line));
                        } catch (ProtocolViolationException e) {
                            // A line that fails to parse is logged and skipped, so one bad tick
                            // does not discard the whole batch.
                            FLog.d(TAG, e.toString());
                        }
                    }
                    mDataContext.addQuoteTicks(ticks);
                    startRealTimeUpdates();
                    // Set last, after the stream is restarted, which lets requestHistory calls
                    // waiting in their 200 ms loop proceed.
                    mConfigured = true;
                }
            }
        );
    }

    /**
     * Stores the address reported by the connection in ServerInfo; does nothing while no
     * ServerInfo is stored.
     */
    private void onConnected(String ip) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.realtimeInfo.ip = ip;
            mDataContext.setServerInfo(si);
        }
    }

    /**
     * Writes the change back through setServerInfo; a null ServerInfo is skipped.
     */
    private void updateConnectionState(boolean isConnected) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.realtimeInfo.isConnected = isConnected;
            mDataContext.setServerInfo(si);
        }
    }

    /**
     * Each line is parsed as a tick and stored, and lines that fail to parse are logged and
     * dropped. Returning false, where the stop handler returns true on OK, leaves this handler in
     * place for the next line.
     */
    private RealTimeResponseHandlers.Base mRealTimeUpdatesHandler = new RealTimeResponseHandlers.Base() {
        @Override
        public boolean onReceivedLine(String line) {
            try {
                QuoteTickRT quoteTick = mParser.parseQuoteTick(line);
                mDataContext.addQuoteTick(quoteTick);
            } catch (ProtocolViolationException e) {
                FLog.d(TAG, e.toString());
            }
            return false;
        }

        @Override
        protected void onNetworkError(Exception exception) {
            // Network errors on the stream are forwarded to the bus as
            // DataChangedEvent.NetworkError instead of being handled here.
            BusProvider.getInstance().post(new DataChangedEvent.NetworkError(exception));
        }
    };

    private void startRealTimeUpdates() {
        // Called after the initial history load and after each single-instrument history reply,
        // whatever its outcome.
        mConnection.sendRequest(mComposer.composeStartRealTimeUpdates(), null);
    }

    private void stopRealTimeUpdates() {
        mConnection.sendRequest(
            mComposer.composeStopRealTimeUpdates(),
            new RealTimeResponseHandlers.Base() {
                @Override
                public boolean onReceivedLine(String line) {
                    // Stays queued until the stop acknowledgement; ticks before it are dropped.
                    return line.equalsIgnoreCase("OK");
                }
            }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FLog.v(TAG, "onDestroy RealTimeService");
        // The stream is stopped before disconnecting, and mFinished is set afterwards so delayed
        // retries that fire later see the service as finished.
        stopRealTimeUpdates();
        mConnection.disconnect();
        mBus.unregister(this);
        mFinished = true;
        mConnectivityMaster.unregisterConnectivityListener(this);
        // Leaves ServerInfo showing the realtime server as disconnected.
        updateConnectionState(false);
    }

    /**
     * Attached once per connect; it turns network and protocol errors into a single delayed
     * reconnect attempt.
     */
    private class RealTimeReconnectListener implements ConnectionListener {

        /**
         * Stops a second reconnect from being scheduled when several errors arrive before the
         * first attempt runs; reconnect resets it.
         */
        private boolean mAlreadyDetected = false;

        @Override
        public void onConnectionError(Exception e) {
            FLog.v(TAG, "Detected network error: " + e.getMessage());
            detectedProblemInConnection(e);
        }

        @Override
        public void onProtocolError(Exception e) {
            FLog.w(TAG, "Detected protocol error: " + e.getMessage());
            detectedProblemInConnection(e);
        }

        @Override
        public void onConnected(String ip) {
            RealTimeService.this.onConnected(ip);
        }

        private void detectedProblemInConnection(Exception e) {
            // State is reset on every error, repeated ones included, so requestHistory waits again
            // until a new connection finishes configuring.
            updateConnectionState(false);
            mConfigured = false;
            if (!mAlreadyDetected) {
                FLog.v(TAG, "will try to reconnect when possible");
                // Waits one second before checking whether a network is available.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reconnectWhenPossible();
                    }
                }, 1000);
                mAlreadyDetected = true;
            }
        }

        private void reconnectWhenPossible() {
            // With a network available the reconnect runs at once; otherwise a connectivity
            // listener triggers it when a network comes up.
            if (ConnectivityUtils.isConnected(RealTimeService.this)) {
                if (!mFinished) {
                    FLog.v(TAG, "possible to reconnect right now");
                    reconnect();
                }
            } else {
                if (!mFinished) {
                    FLog.v(TAG, "impossible to reconnect right now, because have no connection to network, will wait for connection");
                    mConnectivityMaster.registerConnectivityListener(RealTimeService.this, new ConnectivityUtils.ConnectivityListener() {
                        @Override
                        public void onConnected(NetworkInfo networkInfo) {
                            FLog.v(TAG, "detected connection to network " + networkInfo.getTypeName());
                            reconnect();
                        }
                    });
                }
            }
        }

        private void reconnect() {
            // Clearing the flag lets a failure of the new connection schedule another attempt.
            mAlreadyDetected = false;
            connect();
        }
    }
}
