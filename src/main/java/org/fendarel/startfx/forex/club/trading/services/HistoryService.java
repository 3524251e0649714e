/*
 * An Android service that keeps a connection to the history server and loads candle history into
 * the local repository through queued jobs. `onCreate` builds the connection from the transport
 * preferences, registers on the bus and connects. Connecting sets the options, logs in and then
 * lists the instruments. Once dealing instruments are present, the matching ones are kept,
 * background jobs are queued for them and `HistoryConnectedEvent` is posted. `requestHistory` bus
 * events add first-load or additional jobs to the `JobsManager`, clearing the queue when the time
 * interval changes. Connection errors schedule one delayed reconnect, which waits for the network
 * when offline. `mFinished` stops the retries after `onDestroy`.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.events.realtime.HistoryConnectedEvent;
import org.fendarel.startfx.forex.club.trading.data.ChartPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnectionOptions;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryResponseHandlers;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.JobsManager;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.AdditionalJob;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.BackgroundJob;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.Job;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.LoadAndInsertJob;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.LoadFirstJob;
import org.fendarel.startfx.forex.club.trading.network.protocol.history.HistoryProtocolComposer;
import org.fendarel.startfx.forex.club.trading.network.protocol.history.HistoryProtocolParser;
import org.fendarel.startfx.forex.club.trading.utils.ConnectivityUtils;

public class HistoryService extends Service {

    /**
     * Returned from `onBind`; it exposes no methods of its own.
     */
    public class LocalBinder extends Binder {

    }

    public static final String TAG = HistoryService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private StableBoundServiceHelper mStableBoundServiceHelper;

    private HistoryConnection mConnection;
    private HistoryProtocolComposer mComposer;
    private HistoryProtocolParser mParser;
    private DataContext mDataContext;
    private Bus mBus = BusProvider.getInstance();
    private ConnectivityUtils.ConnectivityMaster mConnectivityMaster;

    private JobsManager mJobsManager;

    private CandlesRepository mCandlesRepository;

    /**
     * History instruments whose names also appear among the dealing instruments. The set is
     * replaced as a whole on each successful instrument listing.
     */
    private Set<InstrumentRT> mInstruments = new HashSet<InstrumentRT>();

    private ChartPreferences mChartPreferences;

    /**
     * True before `onCreate` and after `onDestroy`. Delayed callbacks check it so that they stop
     * once the service is destroyed.
     */
    private boolean mFinished = true;

    @Override
    public void onCreate() {
        super.onCreate();
        FLog.v(TAG, "onCreate HistoryService");
        TransportPreferences transportPreferences = TransportPreferences.get(this);
        mConnection = new HistoryConnection(
                transportPreferences.getAddress(TransportPreferences.ServerType.HISTORY),
                transportPreferences.getPort(TransportPreferences.ServerType.HISTORY)
        );
        mComposer = new HistoryProtocolComposer();
        mParser = new HistoryProtocolParser();
        mDataContext = DataContext.getInstance();
        mStableBoundServiceHelper = new StableBoundServiceHelper(this);
        mConnectivityMaster = new ConnectivityUtils.ConnectivityMaster();
        mCandlesRepository = new CandlesRepository(this);
        mBus.register(this);
        mChartPreferences = ChartPreferences.get(this);
        mJobsManager = new JobsManager();
        // Cleared before `connect`, so the retry callbacks started by that connection are allowed
        // to run.
        mFinished = false;
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mStableBoundServiceHelper.onBind();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls `onRebind` on later binds only when this returns true, so the helper's
        // result decides whether `onRebind` below is reached.
        return mStableBoundServiceHelper.onUnbind();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mStableBoundServiceHelper.onRebind();
    }

    private void connect() {
        mConnection.connect();
        mConnection.addConnectionListener(new HistoryReconnectListener());
        mConnection.sendRequest(mComposer.composeSetOptions(new HistoryConnectionOptions(0, HistoryConnectionOptions.UNSET_VALUE)),
                new HistoryResponseHandlers.SingleLine() {

                    @Override
                    public void onOk(String rawReply) {
                        super.onOk(rawReply);
                    }
                });
        // The login is sent only after the set-options request on the same connection. Only its
        // success marks the history connection as connected and starts the instrument listing.
        mConnection.sendRequest(mComposer.composeLogin(new User("startfx", "PASSWORD_PLACEHOLDER")),
                new HistoryResponseHandlers.SingleLine() {

                    @Override
                    public void onOk(String rawReply) {
                        super.onOk(rawReply);
                        updateConnectionState(true);
                        mConnection.sendRequest(mComposer.composeListInstruments(),
                                new HistoryResponseHandlers.MultiLine() {

                                    @Override
                                    public void onOk(List<String> rawReplyLines) {
                                        // The lines of the multi-line listing reply are parsed
                                        // into history instruments, which are then filtered
                                        // against the dealing instruments.
                                        final List<InstrumentRT> instrumentsRT = mParser.parseInstruments(rawReplyLines);
                                        requestInstruments(instrumentsRT);
                                    }
                                });
                    }
                });
    }

    private void requestInstruments(final List<InstrumentRT> instrumentsRT) {
        final Set<InstrumentDL> instrumentsDL = mDataContext.getInstruments();
        // Polls every second until dealing instruments are present or the service is destroyed.
        if (instrumentsDL.isEmpty()) {
            // dealing instruments are not loaded yet, retry later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFinished) return;
                    requestInstruments(instrumentsRT);
                }
            }, 1000);
        } else {
            mInstruments = new HashSet<InstrumentRT>();
            for (InstrumentRT instrumentRT : instrumentsRT) {
                // The probe is built from the name only, so membership is decided by matching
                // names against the dealing set.
                InstrumentDL instrumentDL = InstrumentDL.makeForEqualsSearchOnly(instrumentRT.name);
                if (instrumentsDL.contains(instrumentDL)) {
                    mInstruments.add(instrumentRT);
                }
            }
            FLog.v(TAG, "received instruments: " + instrumentsRT.toString());
            FLog.v(TAG, "filtered instruments: " + mInstruments.toString());
            // Jobs from a previous connection are dropped before the background jobs are queued
            // again. Passing null as the exception queues a job for every kept instrument.
            mJobsManager.clearJobs();
            startBackgroundLoading(null);
            BusProvider.getInstance().post(new HistoryConnectedEvent());
        }
    }

    /**
     * For a non-tick interval, a background job is queued for each kept instrument except
     * `except`, and the interval is stored as the manager's tag. For a tick interval, nothing is
     * queued and the tag is left unchanged. `start` runs in both cases, so jobs already queued
     * still run.
     */
    private void startBackgroundLoading(String except) {
        String timeInterval = mChartPreferences.getTimeInterval();
        if (!mChartPreferences.isTickInterval()) {
            for (InstrumentRT instrumentRT : mInstruments) {
                if (except == null || !except.equals(instrumentRT.name)) {
                    mJobsManager.addJob(formBackgroundJob(instrumentRT.name, timeInterval));
                }
            }
            mJobsManager.setTag(timeInterval);
        }
        mJobsManager.start();
    }

    /**
     * Background jobs always ask for 200 candles, with no start date and the additional flag
     * false.
     */
    private Job formBackgroundJob(String instrumentName, String timeInterval) {
        LoadAndInsertJob.HistoryRequest request = new LoadAndInsertJob.HistoryRequest(
                instrumentName,
                timeInterval,
                null,
                false,
                200
        );
        return new BackgroundJob(mConnection, mCandlesRepository, request);
    }

    /**
     * Records the history server's IP in the shared server info. When no server info has been set
     * yet, the IP is dropped.
     */
    private void onConnected(String ip) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.historyInfo.ip = ip;
            mDataContext.setServerInfo(si);
        }
    }

    private void updateConnectionState(boolean currentConnected) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.historyInfo.isConnected = currentConnected;
            mDataContext.setServerInfo(si);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FLog.v(TAG, "onDestroy HistoryService");
        // The disconnect and the disconnected state come first. `mFinished` is set last, so
        // pending delayed retries that run afterwards return without reconnecting.
        mConnection.disconnect();
        updateConnectionState(false);
        mBus.unregister(this);
        mConnectivityMaster.unregisterConnectivityListener(this);
        mJobsManager.clearJobs();
        mFinished = true;
    }


    @Subscribe
    public void requestHistory(HistoryCandlesRequestEvent requestHistoryEvent) {
        Job job;
        if (requestHistoryEvent.dateFrom == null) {
            job = getLoadFirstJob(requestHistoryEvent);
        } else {
            job = getAdditionalJob(requestHistoryEvent);
        }
        if (!requestHistoryEvent.timeInterval.equals(mJobsManager.getTag())) {
            mJobsManager.clearJobs();
        }
        mJobsManager.addJob(job);
        if (!requestHistoryEvent.timeInterval.equals(mJobsManager.getTag())) {
            startBackgroundLoading(requestHistoryEvent.instrumentName);
        } else {
            mJobsManager.start();
        }
    }

    protected Job getLoadFirstJob(HistoryCandlesRequestEvent requestHistoryEvent) {
        LoadAndInsertJob.HistoryRequest request = new LoadAndInsertJob.HistoryRequest(
                requestHistoryEvent.instrumentName,
                requestHistoryEvent.timeInterval,
                null,
                false,
                requestHistoryEvent.candlesCount
        );
        return new LoadFirstJob(mConnection, mCandlesRepository, request);
    }

    protected Job getAdditionalJob(HistoryCandlesRequestEvent requestHistoryEvent) {
        LoadAndInsertJob.HistoryRequest request = new LoadAndInsertJob.HistoryRequest(
                requestHistoryEvent.instrumentName,
                requestHistoryEvent.timeInterval,
                requestHistoryEvent.dateFrom,
                true,
                requestHistoryEvent.candlesCount
        );
        return new AdditionalJob(mConnection, mCandlesRepository, request);
    }

    private class HistoryReconnectListener implements ConnectionListener {

        /**
         * Ensures that a burst of errors schedules only one reconnect. It is cleared again in
         * `reconnect`.
         */
        private boolean mAlreadyDetected = false;

        @Override
        public void onConnectionError(Exception exception) {
            FLog.v(TAG, "Detected network error: " + exception.getMessage());
            detectedProblemInConnection(exception);
        }

        @Override
        public void onProtocolError(Exception exception) {
            FLog.w(TAG, "Detected protocol error: " + exception.getMessage());
            detectedProblemInConnection(exception);
        }

        @Override
        public void onConnected(String ip) {
            HistoryService.this.onConnected(ip);
        }

        /**
         * Every error marks the connection as disconnected, but only the first error since the
         * last reconnect schedules a retry one second later.
         */
        private void detectedProblemInConnection(Exception exception) {
            updateConnectionState(false);
            if (!mAlreadyDetected) {
                FLog.v(TAG, "will try to reconnect when possible");
                new Handler().postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                reconnectWhenPossible();
                            }
                        }, 1000);
                mAlreadyDetected = true;
            }
        }

        /**
         * When the network is up and the service is alive, it reconnects at once. When the network
         * is down, it registers a connectivity listener that reconnects on the first connection
         * notice. After `onDestroy`, it does neither.
         */
        private void reconnectWhenPossible() {
            if (ConnectivityUtils.isConnected(HistoryService.this)) {
                if (!mFinished) {
                    FLog.v(TAG, "possible to reconnect right now");
                    reconnect();
                }
            } else {
                if (!mFinished) {
                    FLog.v(TAG, "impossible to reconnect right now, because have no connection to" +
                            " network, will wait for connection");
                    mConnectivityMaster.registerConnectivityListener(
                            HistoryService.this,
                            new ConnectivityUtils.ConnectivityListener() {

                                @Override
                                public void onConnected(NetworkInfo networkInfo) {
                                    FLog.v(TAG, "detected connection to network" +
                                            " " + networkInfo.getTypeName());
                                    reconnect();
                                }
                            }
                    );
                }
            }
        }

        private void reconnect() {
            // The flag is cleared before connecting, so errors on the new connection can schedule
            // another retry.
            mAlreadyDetected = false;
            connect();
        }
    }
}
