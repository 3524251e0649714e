/*
 * Drives one login over two dealing connections at once, a real one and a dealer one, through a
 * state machine set up in setupStateMachine. login stores the credentials and fires LOGIN. Entry
 * actions then register listeners, connect both sides and send login packets, and once both sides
 * accept they send init and platform information. The response listeners store each packet by
 * class for each side and fire triggers, so LOGGED_IN is reached only when both sides have sent
 * NtInitEnd. A reject, a block, a cancel, a connection error or the 30-second timer ends the
 * attempt in a final state, where the listeners are removed.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.classes.StateMachine;
import org.fendarel.startfx.forex.club.trading.classes.TimerHandler;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionBaseListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtInit;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtInitEnd;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtLoginAcceptEx;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtRejectMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtUserStateInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtLoginMDDlr;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtLoginMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtPlatformInformation;

public class DealingLoginMaster {
    public final static String TAG = DealingLoginMaster.class.getSimpleName();
    private final ConnectivityManager mConnMgr;
    private DealingConnection mRealConnection;
    private DealingConnection mDealerConnection;

    /**
     * Carried in the NtInit packet; true only when the last login call passed reconnect.
     */
    private boolean mIsReconnect = false;
    private String mLogin;
    private String mPassword;
    /**
     * Sent to the real connection after both logins are accepted; kept from the last login call.
     */
    private NtPlatformInformation mNtPlatformInformation;
    private int mLocaleInformation;
    private String mRealIp;
    private String mDealerIp;
    /**
     * Last error reported by either connection; a new login does not clear it, so it may belong to
     * an earlier attempt.
     */
    private Exception mException;

    public interface OnStateChangeListener {
        void onStateChanged(State nextState);
    }

    public enum State {
        WAIT,
        LOGIN_STARTED, REJECTED, LOGIN_ACCEPTED,
        LOGGED_IN,
        EXCEPTION_DURING_LOGIN, EXCEPTION_AFTER_LOGIN, CANCELED, BLOCKED
    }

    public enum Trigger {
        LOGIN,
        CANCEL,
        TIMEOUT,
        RECEIVE_REJECT,
        RECEIVE_BLOCKED,
        RECEIVE_BOTH_LOGIN_ACCEPT,
        RECEIVE_BOTH_INIT_END,
        NETWORK_PROTOCOL_ERROR,
    }

    /**
     * Fires TIMEOUT when the login timer, keyed by State.LOGIN_STARTED, runs out.
     */
    private TimerHandler mTimerHandler;
    /**
     * Last packet of each class received from the real connection; a later packet of the same
     * class replaces the earlier one, and innerPrepare clears the map for each attempt.
     */
    private Map<Class<? extends BasePacket>, BasePacket> mRealPackets = new HashMap<Class<? extends BasePacket>, BasePacket>();
    private Map<Class<? extends BasePacket>, BasePacket> mDealerPackets = new HashMap<Class<? extends BasePacket>, BasePacket>();
    private StateMachine<State, Trigger> mStateMachine;
    /**
     * No-op default, so state changes can be reported before any caller sets a listener.
     */
    private OnStateChangeListener mOnStateChangeListener = new OnStateChangeListener() {
        @Override
        public void onStateChanged(State nextState) {
        }
    };

    /**
     * Registered on both connections, so an error on either one records the exception and fires
     * NETWORK_PROTOCOL_ERROR, which leads to EXCEPTION_DURING_LOGIN from LOGIN_STARTED or
     * LOGIN_ACCEPTED and to EXCEPTION_AFTER_LOGIN from LOGGED_IN.
     */
    private ConnectionListener mErrorConnectionListener = new ConnectionBaseListener() {

        @Override
        public void onConnectionError(Exception e) {
            FLog.v(TAG, "Detected network error in connection with ?: " + e.getMessage());
            innerException(e);
        }

        @Override
        public void onProtocolError(Exception e) {
            FLog.w(TAG, "Detected protocol error in connection with ?: " + e.getMessage());
            innerException(e);
        }
    };

    /**
     * Keeps the address the dealer connection reports on connect, for getDealerIp.
     */
    private ConnectionListener mDealerConnectionListener = new ConnectionBaseListener() {

        @Override
        public void onConnected(String ip) {
            super.onConnected(ip);
            mDealerIp = ip;
        }
    };

    private ConnectionListener mRealConnectionListener = new ConnectionBaseListener() {

        @Override
        public void onConnected(String ip) {
            super.onConnected(ip);
            mRealIp = ip;
        }
    };

    /**
     * A "both" trigger fires only on the second packet of a pair: if the real NtLoginAcceptEx
     * comes first, the dealer map lacks it and nothing fires; when the dealer one comes,
     * mDealerListener finds the real one and fires RECEIVE_BOTH_LOGIN_ACCEPT. NtInitEnd works the
     * same way, in either order.
     */
    private DealingResponseListener mRealListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket responsePacket) {
            mRealPackets.put(responsePacket.getClass(), responsePacket);
            if (responsePacket instanceof NtRejectMD) {
                fire(Trigger.RECEIVE_REJECT);
            } else if (responsePacket instanceof NtLoginAcceptEx) {
                if (mDealerPackets.containsKey(NtLoginAcceptEx.class)) {
                    fire(Trigger.RECEIVE_BOTH_LOGIN_ACCEPT);
                }
            } else if (responsePacket instanceof NtInitEnd) {
                if (mDealerPackets.containsKey(NtInitEnd.class)) {
                    fire(Trigger.RECEIVE_BOTH_INIT_END);
                }
            } else if (responsePacket instanceof NtUserStateInfo) {
                // Any NtUserStateInfo fires RECEIVE_BLOCKED; its contents are not looked at here.
                fire(Trigger.RECEIVE_BLOCKED);
            }
            // Returning false keeps the listener registered for the next packets.
            return false;
        }
    };

    /**
     * Mirror of mRealListener for the dealer side; it checks the real map for the matching packet.
     */
    private DealingResponseListener mDealerListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket responsePacket) {
            mDealerPackets.put(responsePacket.getClass(), responsePacket);
            if (responsePacket instanceof NtRejectMD) {
                fire(Trigger.RECEIVE_REJECT);
            } else if (responsePacket instanceof NtLoginAcceptEx) {
                if (mRealPackets.containsKey(NtLoginAcceptEx.class)) {
                    fire(Trigger.RECEIVE_BOTH_LOGIN_ACCEPT);
                }
            } else if (responsePacket instanceof NtInitEnd) {
                if (mRealPackets.containsKey(NtInitEnd.class)) {
                    fire(Trigger.RECEIVE_BOTH_INIT_END);
                }
            } else if (responsePacket instanceof NtUserStateInfo) {
                fire(Trigger.RECEIVE_BLOCKED);
            }
            return false;
        }
    };

    /**
     * The machine starts in WAIT; the connections are only stored here and are not opened until a
     * login.
     */
    public DealingLoginMaster(DealingConnection realConnection, DealingConnection dealerConnection, ConnectivityManager connMgr) {
        mRealConnection = realConnection;
        mDealerConnection = dealerConnection;
        mTimerHandler = new TimerHandler() {
            @Override
            protected void onTimeout(Object timerId) {
                fire(Trigger.TIMEOUT);
            }
        };
        mTimerHandler.setName(TAG);
        mStateMachine = new StateMachine<State, Trigger>(State.WAIT);
        mConnMgr = connMgr;
        setupStateMachine();
    }

    /**
     * Null puts back a no-op listener, so the state change action never has to check for null.
     */
    public void setOnStateChangeListener(final OnStateChangeListener onStateChangeListener) {
        if (onStateChangeListener != null) {
            mOnStateChangeListener = onStateChangeListener;
        } else {
            mOnStateChangeListener = new OnStateChangeListener() {
                @Override
                public void onStateChanged(State nextState) {
                }
            };
        }
    }

    public void login(String login, String password, NtPlatformInformation ntPlatformInformation, int localeInformation, boolean reconnect) {
        StateMachine.StateInfo<State, Trigger> stateInfo = mStateMachine.getStateInfo();
        // A new login is taken from WAIT or from a state configured final; reconnect forces it
        // from any state, even an attempt still running or LOGGED_IN.
        if (stateInfo.getState() == State.WAIT || stateInfo.isFinal() || reconnect) {
            mIsReconnect = reconnect;
            mLogin = login;
            mPassword = password;
            mNtPlatformInformation = ntPlatformInformation;
            mLocaleInformation = localeInformation;
            if (reconnect) {
                // On reconnect both connections are dropped before the new attempt opens them
                // again.
                innerDisconnect();
            }
            // Resetting to WAIT first lets LOGIN, which WAIT permits, lead to LOGIN_STARTED even
            // from a final state.
            mStateMachine.setState(State.WAIT);
            mStateMachine.fire(Trigger.LOGIN);
        } else {
            // Otherwise the request is only logged and the state stays as it is.
            FLog.d(TAG, "master couldn't process new login request, if he doesn't finish previous. Current master state = " + mStateMachine.getState());
        }
    }

    public void cancel() {
        // CANCEL is configured only for LOGIN_STARTED and LOGIN_ACCEPTED; it leads to CANCELED,
        // which disconnects both sides.
        mStateMachine.fire(Trigger.CANCEL);
    }

    public void disconnect() {
        innerDisconnect();
        // Going back to WAIT lets a later login call start without the reconnect flag.
        mStateMachine.setState(State.WAIT);
    }

    @SuppressWarnings("unchecked")
    public <T extends BasePacket> T getResponse(Class<? extends BasePacket> responseClass) {
        // The real side is checked first, so if both sides stored a packet of the same class the
        // real one is returned; the result is null when neither has it.
        T res = (T) getRealResponse(responseClass);
        if (res == null) {
            res = (T) getDealerResponse(responseClass);
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public <T extends BasePacket> T getRealResponse(Class<T> responseClass) {
        return (T) mRealPackets.get(responseClass);
    }

    @SuppressWarnings("unchecked")
    public <T extends BasePacket> T getDealerResponse(Class<T> responseClass) {
        return (T) mDealerPackets.get(responseClass);
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isConnected() {
        // True only in LOGGED_IN with an active network that reports connected; with no active
        // network the info is null and the result is false.
        NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
        return mStateMachine.getState() == State.LOGGED_IN
                && ni != null && ni.isConnected();
    }

    public String getRealIp() {
        return mRealIp;
    }

    public String getDealerIp() {
        return mDealerIp;
    }

    public Exception getException() {
        return mException;
    }

    private void setupStateMachine() {

        mStateMachine.configure(State.WAIT)
                .permit(Trigger.LOGIN, State.LOGIN_STARTED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        // Resets listeners, stored packets and timers for a fresh attempt.
                        innerPrepare();
                    }
                });

        mStateMachine.configure(State.LOGIN_STARTED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        // One 30000 ms (30 s) timer covers the whole login: LOGIN_ACCEPTED does
                        // not stop it, so accept and init together must finish within it, and
                        // LOGGED_IN stops it.
                        mTimerHandler.startTimer(State.LOGIN_STARTED, 30000);
                        // Each connection is connected before the login packets are sent on it.
                        innerConnect();
                        innerSendLogin();
                    }
                })
                .permit(Trigger.CANCEL, State.CANCELED)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_BOTH_LOGIN_ACCEPT, State.LOGIN_ACCEPTED)
                .permit(Trigger.TIMEOUT, State.EXCEPTION_DURING_LOGIN)
                .permit(Trigger.RECEIVE_BLOCKED, State.BLOCKED)
                .permit(Trigger.NETWORK_PROTOCOL_ERROR, State.EXCEPTION_DURING_LOGIN);

        mStateMachine.configure(State.LOGIN_ACCEPTED)
                .onEntry(new StateMachine.Action() {
                    public void doIt() {
                        // Init goes to both sides and platform information only to the real side;
                        // LOGGED_IN then needs NtInitEnd from both.
                        innerStartInit();
                        innerSendPlatformInformation();
                    }
                })
                .permit(Trigger.CANCEL, State.CANCELED)
                .permit(Trigger.RECEIVE_BOTH_INIT_END, State.LOGGED_IN)
                .permit(Trigger.TIMEOUT, State.EXCEPTION_DURING_LOGIN)
                .permit(Trigger.NETWORK_PROTOCOL_ERROR, State.EXCEPTION_DURING_LOGIN);

        // These final states permit no triggers; reaching one removes all listeners, and only
        // login or disconnect leave it.
        mStateMachine.configure(State.CANCELED)
                .setFinal(true)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                        innerCancel();
                    }
                });

        mStateMachine.configure(State.REJECTED)
                .setFinal(true)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                        innerDisconnect();
                    }
                });

        mStateMachine.configure(State.BLOCKED)
                .setFinal(true)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                        innerDisconnect();
                    }
                });

        mStateMachine.configure(State.LOGGED_IN)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                    }
                })
                .permit(Trigger.NETWORK_PROTOCOL_ERROR, State.EXCEPTION_AFTER_LOGIN);

        // A timeout or a connection error before both init ends arrive lands here and closes both
        // connections.
        mStateMachine.configure(State.EXCEPTION_DURING_LOGIN)
                .setFinal(true)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        innerDisconnect();
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                    }
                });

        // After login an error only stops the timer; the connections are not closed here.
        mStateMachine.configure(State.EXCEPTION_AFTER_LOGIN)
                .setFinal(true)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.LOGIN_STARTED);
                    }
                });

        mStateMachine.setStateChangeAction(new StateMachine.Action() {
            @Override
            public void doIt() {
                // Runs on every state change and passes the new state to the listener.
                mOnStateChangeListener.onStateChanged(mStateMachine.getState());
            }
        });

        mStateMachine.setReachFinalStateAction(new StateMachine.Action() {
            @Override
            public void doIt() {
                // Unregisters all six listeners, so later packets and errors no longer drive this
                // machine.
                innerRemoveListeners();
            }
        });
    }

    private void innerRemoveListeners() {
        mRealConnection.removeResponseListener(mRealListener);
        mDealerConnection.removeResponseListener(mDealerListener);
        mRealConnection.removeConnectionListener(mRealConnectionListener);
        mDealerConnection.removeConnectionListener(mDealerConnectionListener);
        mRealConnection.removeConnectionListener(mErrorConnectionListener);
        mDealerConnection.removeConnectionListener(mErrorConnectionListener);
    }

    private void innerPrepare() {
        // Removing before adding keeps each listener registered once when prepare runs again for a
        // repeated login.
        innerRemoveListeners();
        mRealConnection.addResponseListener(mRealListener);
        mDealerConnection.addResponseListener(mDealerListener);
        mRealConnection.addConnectionListener(mErrorConnectionListener);
        mDealerConnection.addConnectionListener(mErrorConnectionListener);
        mRealConnection.addConnectionListener(mRealConnectionListener);
        mDealerConnection.addConnectionListener(mDealerConnectionListener);
        // Clearing both maps stops packets from a previous attempt from completing a "both" check
        // in this one.
        mDealerPackets.clear();
        mRealPackets.clear();
        mTimerHandler.stopAllTimers();
    }

    private void innerSendLogin() {
        // Both sides get the same login, password and locale, each in its own packet type.
        mRealConnection.sendRequest(new NtLoginMD(163, mLocaleInformation, mLogin, mPassword));
        mDealerConnection.sendRequest(new NtLoginMDDlr(163, mLocaleInformation, mLogin, mPassword));
    }

    private void innerStartInit() {
        // One NtInit packet object with all client options set is sent to both sides, carrying the
        // reconnect flag from login.
        BasePacket initPacket = new NtInit(new BitOptions<NtInit.ClientBitOptions>(NtInit.CLIENT_OPTIONS_SIZE, NtInit.ClientBitOptions.all()), mIsReconnect);
        mRealConnection.sendRequest(initPacket);
        mDealerConnection.sendRequest(initPacket);
    }

    private void innerCancel() {
        innerDisconnect();
    }

    private void innerSendPlatformInformation() {
        mRealConnection.sendRequest(mNtPlatformInformation);
    }

    private void innerConnect() {
        mRealConnection.connect();
        mDealerConnection.connect();
    }

    private void innerDisconnect() {
        mRealConnection.disconnect();
        mDealerConnection.disconnect();
    }

    private void innerException(Exception e) {
        // The error is stored before the trigger fires, so it is already set when the state
        // changes.
        mException = e;
        fire(Trigger.NETWORK_PROTOCOL_ERROR);
    }

    private void fire(Trigger trigger) {
        mStateMachine.fire(trigger);
    }
}
