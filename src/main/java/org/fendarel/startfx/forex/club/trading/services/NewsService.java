/*
 * Keeps one connection to the news server, logs in, sets the language and then the charset, loads
 * a batch of history, tags it off the main thread, and then starts live updates, whose lines are
 * parsed, tagged and added to DataContext. Events on the Otto bus trigger a language change, a
 * history reload or a body fetch. Each of these sends a stop-updates request first, except a
 * history event while updates are off. The chain then ends in startNewsUpdates. The flag
 * mUpdatesStarted is shared by all these paths and by the reconnect listener, which marks the
 * connection as down and reconnects after a delay or once the network returns.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.news.BodyEvents;
import org.fendarel.startfx.forex.club.trading.app.events.news.ChangeLanguageEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.HistoryRequestEvent;
import org.fendarel.startfx.forex.club.trading.app.exceptions.ProtocolViolationException;
import org.fendarel.startfx.forex.club.trading.classes.NewsKeyWordsMaster;
import org.fendarel.startfx.forex.club.trading.classes.NewsLinkPhrasesMaster;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news.NewsConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news.NewsConnectionOptions;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news.NewsResponseHandlers;
import org.fendarel.startfx.forex.club.trading.network.protocol.news.NewsProtocolComposer;
import org.fendarel.startfx.forex.club.trading.network.protocol.news.NewsProtocolParser;
import org.fendarel.startfx.forex.club.trading.utils.ConnectivityUtils;

public class NewsService extends Service {
    public static final String TAG = NewsService.class.getSimpleName();

    /**
     * Receives the onBind, onUnbind and onRebind calls, and its onUnbind result is what this
     * service returns to the system.
     */
    private StableBoundServiceHelper mStableBoundServiceHelper;
    private final IBinder mBinder = new LocalBinder();

    private Bus mBus = BusProvider.getInstance();

    private NewsConnection mConnection;
    private NewsProtocolComposer mComposer;
    private NewsProtocolParser mParser;
    private DataContext mDataContext;
    /**
     * Holds the most recent tagging task so that onDestroy can cancel it. Each history load
     * replaces it with a new task.
     */
    private FindWordsTask mFindWordsTask;

    /**
     * Set to true as the start request is sent. It is cleared when a stop request is sent or when
     * a connection problem is detected. It keeps startNewsUpdates from sending a second start
     * while updates are on.
     */
    private boolean mUpdatesStarted = false;
    private NewsPreferences mNewsPreferences;

    private ConnectivityUtils.ConnectivityMaster mConnectivityMaster;

    @Override
    public void onCreate() {
        super.onCreate();

        FLog.v(TAG, "onCreate NewsService");

        // The news server address and port both come from the NEWS entries of the transport
        // preferences.
        TransportPreferences transportPreferences = TransportPreferences.get(this);
        mConnection = new NewsConnection(transportPreferences.getAddress(
                TransportPreferences.ServerType.NEWS),
                transportPreferences.getPort(
                        TransportPreferences.ServerType.NEWS));
        mComposer = new NewsProtocolComposer();
        mParser = new NewsProtocolParser();
        mDataContext = DataContext.getInstance();
        mStableBoundServiceHelper = new StableBoundServiceHelper(this);

        // The live-updates handler is attached before connect() below, so it is in place before
        // any line arrives.
        mConnection.addBottomHandler(mNewsUpdatesHandler);
        mConnectivityMaster = new ConnectivityUtils.ConnectivityMaster();
        // Registration lets changeLanguage, requestHistory and requestBody receive bus events.
        // onDestroy unregisters it.
        mBus.register(this);

        mNewsPreferences = NewsPreferences.get(this);

        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mStableBoundServiceHelper.onBind();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return mStableBoundServiceHelper.onUnbind();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mStableBoundServiceHelper.onRebind();

        // Passing a non-null event means history is refetched only if updates are running. If they
        // are not, nothing is sent.
        requestHistory(new HistoryRequestEvent());
    }

    /**
     * Opens the connection and attaches a reconnect listener. It logs in only when DataContext
     * holds data. A successful login marks the news connection as up and starts the setup chain
     * through changeLanguage.
     */
    private void connect() {
        mConnection.connect();
        mConnection.addConnectionListener(new NewsReconnectListener());

        if (!mDataContext.isEmpty()) {
            // TARIFF_REAL maps to "real", and every other tariff type maps to "anonymous".
            String tariff = mDataContext.getUserInfo().tariffType == UserInfoDL.TariffType.TARIFF_REAL ? "real" :
                    "anonymous";
            mConnection.sendRequest(mComposer.composeLogin(new User(tariff, "123")),
                    new NewsResponseHandlers.SingleLine() {
                        @Override
                        public void onOk(String response) {
                            super.onOk(response);
                            updateConnectionState(true);
                            // A null argument is accepted because changeLanguage never reads its
                            // parameter.
                            changeLanguage(null);
                        }
                    });
        }
    }

    /**
     * Writes the flag into the stored ServerInfo and saves it back. When no ServerInfo is stored
     * yet, the call does nothing.
     */
    private void updateConnectionState(boolean isConnected) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.newsInfo.isConnected = isConnected;
            mDataContext.setServerInfo(si);
        }
    }

    @Subscribe
    public void changeLanguage(ChangeLanguageEvent changeLanguageEvent) {
        // Runs the steps in order, each one waiting for the previous reply: stop updates, set
        // language, set charset in changeEncoding, load history, then start updates via
        // processRequestHistoryFinished.
        stopNewsUpdates(new OnOperationEndedListener() {
            @Override
            public void onOperationEnded() {
                mConnection.sendRequest(mComposer.composeSetLanguageOptions(
                        new NewsConnectionOptions(mNewsPreferences.getLanguageName())),
                        new NewsResponseHandlers.SingleLine() {
                            @Override
                            public void onOk(String response) {
                                super.onOk(response);
                                changeEncoding();
                            }
                        }
                );
            }
        });
    }

    private void changeEncoding() {
        // The charset request is built from the same language name as the language request.
        mConnection.sendRequest(mComposer.composeSetCharsetOptions(
                new NewsConnectionOptions(mNewsPreferences.getLanguageName())),
                new NewsResponseHandlers.SingleLine() {
                    @Override
                    public void onOk(String response) {
                        super.onOk(response);
                        // Null takes the direct history branch, since updates were already stopped
                        // at the start of the chain.
                        requestHistory(null);
                    }
                }
        );
    }

    /**
     * Records the server IP reported by the connection, if a ServerInfo exists.
     */
    private void onConnected(String ip) {
        ServerInfo si = mDataContext.getServerInfo();
        if (si != null) {
            si.newsInfo.ip = ip;
            mDataContext.setServerInfo(si);
        }
    }

    private void startNewsUpdates() {
        // The flag is set before the request is sent, so a second call made while the first is
        // still pending returns at once.
        if (!mUpdatesStarted) {
            mUpdatesStarted = true;
        } else {
            return;
        }


        mConnection.sendRequest(mComposer.composeStartNewsUpdates(),
                new NewsResponseHandlers.Base() {
                    @Override
                    public boolean onReceivedLine(String line) {
                        // The reply line's content is not examined.
                        return true;
                    }
                }
        );
    }

    private void stopNewsUpdates(final OnOperationEndedListener listener) {
        // Cleared at once rather than in the reply, so the startNewsUpdates at the end of the
        // calling chain is not skipped.
        mUpdatesStarted = false;

        mConnection.sendRequest(mComposer.composeStopNewsUpdates(),
                new NewsResponseHandlers.Base() {
                    @Override
                    public boolean onReceivedLine(String line) {
                        // Continues the caller's chain on whatever line comes back, without
                        // checking its content.
                        listener.onOperationEnded();
                        return true;
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FLog.v(TAG, "onDestroy NewsService");

        mConnection.disconnect();

        if (mFindWordsTask != null) {
            // cancel(true) on an AsyncTask stops onPostExecute from running, so a cancelled task
            // neither stores history nor restarts updates.
            mFindWordsTask.cancel(true);
        }

        mBus.unregister(this);

        updateConnectionState(false);
        mConnectivityMaster.unregisterConnectivityListener(this);
    }

    // requests
    @Subscribe
    public void requestHistory(HistoryRequestEvent requestHistoryEvent) {
        // A non-null event comes from the bus or onRebind, while null is the internal call that
        // fetches history directly.
        if (requestHistoryEvent != null) {
            if (mUpdatesStarted) {
                // After updates are stopped, this re-enters with null to run the actual history
                // fetch.
                mConnection.sendRequest(mComposer.composeStopNewsUpdates(),
                        new NewsResponseHandlers.Base() {
                            @Override
                            public boolean onReceivedLine(String line) {
                                mUpdatesStarted = false;
                                requestHistory(null);
                                return true;
                            }
                        }
                );
            }
        } else {
            // The number of items requested comes from the news preferences.
            mConnection.sendRequest(mComposer.composeHistory(mNewsPreferences.getNewsCount()),
                    new NewsResponseHandlers.MultiLine() {
                        @Override
                        protected void onOk(List<String> lines) {
                            super.onOk(lines);

                            List<NewsItem> news = new ArrayList<NewsItem>();
                            for (String line : lines) {
                                NewsItem newsItem = mParser.parseNewsItemHistory(line);
                                // A line the parser cannot read gives null, which is left out,
                                // as the live updates do.
                                if (newsItem != null) {
                                    news.add(newsItem);
                                }
                            }

                            FLog.v(TAG, news.toString());
                            // A successful reply always passes a non-null list, possibly empty, so
                            // the tagging task runs even when there are no items.
                            processRequestHistoryFinished(false, news);
                        }

                        @Override
                        protected void onBad(String reason) {
                            super.onBad(reason);
                            // Each failure passes null, so live updates restart without any
                            // history being stored.
                            processRequestHistoryFinished(true, null);
                        }

                        @Override
                        public void onProtocolViolation(String line) {
                            super.onProtocolViolation(line);
                            processRequestHistoryFinished(true, null);
                        }

                        @Override
                        protected void onNetworkError(Exception exception) {
                            super.onNetworkError(exception);
                            processRequestHistoryFinished(true, null);
                        }
                    }
            );
        }
    }

    /**
     * Either branch ends in startNewsUpdates. On error it is called at once; otherwise it runs
     * after FindWordsTask has tagged and stored the items.
     */
    private void processRequestHistoryFinished(boolean wasError, List<NewsItem> news) {
        if (wasError || news == null) {
            startNewsUpdates();
        } else {
            // A fresh task is created for every load, because an AsyncTask can be executed only
            // once.
            mFindWordsTask = new FindWordsTask();
            mFindWordsTask.execute(news);
        }
    }

    @Subscribe
    public void requestBody(final BodyEvents.In event) {
        // Unlike a history event, a body request always sends a stop first, whatever
        // mUpdatesStarted says.
        mConnection.sendRequest(mComposer.composeStopNewsUpdates(),
                new NewsResponseHandlers.Base() {
                    @Override
                    public boolean onReceivedLine(String line) {
                        mUpdatesStarted = false;
                        requestBody(event.id);
                        return true;
                    }
                }
        );
    }

    private void requestBody(long id) {
        mConnection.sendRequest(mComposer.composeBody(id),
                new NewsResponseHandlers.MultiLine() {
                    @Override
                    protected void onOk(List<String> lines) {
                        StringBuilder body = new StringBuilder();
                        FLog.d(TAG, lines.toString());
                        // Starts at index 1, so the first reply line is dropped and the rest are
                        // joined with no separator. For example, lines [h, a, b] give the body
                        // "ab".
                        for (int i = 1; i < lines.size(); i++) {
                            body.append(lines.get(i));
                        }

                        processRequestBodyFinished(false, body.toString());
                    }

                    @Override
                    protected void onBad(String reason) {
                        super.onBad(reason);
                        processRequestBodyFinished(true, null);
                    }

                    @Override
                    public void onProtocolViolation(String line) {
                        super.onProtocolViolation(line);
                        processRequestBodyFinished(true, null);
                    }

                    @Override
                    protected void onNetworkError(Exception exception) {
                        super.onNetworkError(exception);
                        processRequestBodyFinished(true, null);
                    }
                }
        );
    }

    private void processRequestBodyFinished(boolean wasError, String body) {
        if (wasError) {
            // On error the body is null, so the Error event carries null.
            mBus.post(new BodyEvents.Out.Error(body));
        } else {
            mBus.post(new BodyEvents.Out.Successful(body));
        }
        // Live updates restart after both outcomes of a body request.
        startNewsUpdates();
    }

    // response handlers
    private NewsResponseHandlers.Base mNewsUpdatesHandler = new NewsResponseHandlers.Base() {
        @Override
        public boolean onReceivedLine(String line) {
            try {
                NewsItem newsItem = mParser.parseNewsItemRuntime(line);
                if (newsItem != null) {
                    NewsKeyWordsMaster.getInstance().findKeyWords(newsItem, mNewsPreferences.getLanguageName());
                    NewsLinkPhrasesMaster.getInstance().findLinks(newsItem, mNewsPreferences.getLanguageName());
                    mDataContext.addNewNewsItem(newsItem);
                }
            } catch (ProtocolViolationException ex) {
                FLog.d(TAG, ex.toString());
            }
            return false;
        }
    };

    private class NewsReconnectListener implements ConnectionListener {
        /**
         * Makes sure a burst of errors schedules only one reconnect attempt. reconnect() clears it
         * again.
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
            NewsService.this.onConnected(ip);
        }

        private void detectedProblemInConnection(Exception e) {
            // Clearing the flag lets the startNewsUpdates at the end of the post-reconnect chain
            // send a start again.
            mUpdatesStarted = false;
            NewsService.this.updateConnectionState(false);

            if (!mAlreadyDetected) {
                FLog.v(TAG, "will try to reconnect when possible");
                // The first check for the network happens 1000 ms after the problem is detected.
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
            // When a network is available, it reconnects at once. Otherwise it waits for the
            // connectivity listener to report a network and then reconnects.
            if (ConnectivityUtils.isConnected(NewsService.this)) {
                FLog.v(TAG, "possible to reconnect right now");
                reconnect();
            } else {
                FLog.v(TAG, "impossible to reconnect right now, because have no connection to network," +
                        " will wait for connection");
                mConnectivityMaster.registerConnectivityListener(NewsService.this, new ConnectivityUtils.ConnectivityListener() {
                    @Override
                    public void onConnected(NetworkInfo networkInfo) {
                        FLog.v(TAG, "detected connection to network " + networkInfo.getTypeName());
                        reconnect();
                    }
                });
            }
        }

        private void reconnect() {
            // Reset before connecting, so that a failure of the new attempt can schedule another
            // reconnect.
            mAlreadyDetected = false;
            NewsService.this.connect();
        }
    }

    /**
     * Runs keyword and link tagging on a history batch in the background. It then stores the batch
     * and restarts updates on the main thread.
     */
    private class FindWordsTask extends AsyncTask<List<NewsItem>, Void, List<NewsItem>> {

        @Override
        protected List<NewsItem> doInBackground(List<NewsItem>... params) {
            List<NewsItem> news = params[0];

            FLog.d(TAG, "before findKeyWords");
            // The language is read from preferences at the moment the background work runs, which
            // can differ from the language used to request the history.
            NewsKeyWordsMaster.getInstance().findKeyWords(news, mNewsPreferences.getLanguageName());
            FLog.d(TAG, "before findLinks");
            NewsLinkPhrasesMaster.getInstance().findLinks(news, mNewsPreferences.getLanguageName());
            FLog.d(TAG, "after findLinks");

            return news;
        }

        @Override
        protected void onPostExecute(List<NewsItem> newsItems) {
            super.onPostExecute(newsItems);
            mDataContext.addNewsHistory(newsItems);
            // This completes the history path of the setup chain by turning live updates back on.
            startNewsUpdates();
        }
    }

    /**
     * Called when the stop-updates request gets its reply, so the next step in the chain can run.
     */
    private interface OnOperationEndedListener {
        public void onOperationEnded();
    }

    /**
     * Carries no methods. onBind returns the single instance created with the service.
     */
    public class LocalBinder extends Binder {
    }
}
