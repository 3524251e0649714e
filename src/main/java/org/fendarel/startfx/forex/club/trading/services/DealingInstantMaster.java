/*
 * Drives one instant market deal, either opening a position or closing one, through a state
 * machine and reports each state change to a listener. openInstant and closeInstant build an
 * NtInstantExecute request and fire START. innerPrepare, the WAIT entry action, attaches this
 * class's listeners to the dealing connection, and EXECUTING sends the request and starts a cancel
 * timer. Server packets reaching the response listener are stored by class and turned into
 * triggers that lead to requote, reject, not-work or completed states. A requote must be confirmed
 * with confirmRequote to be resent at the new rate, and after the first timeout the caller may
 * cancel. The pending operation is saved through OperationPreferences so that init can restore it
 * after a restart, and init must run before any deal starts because the state actions use the
 * preferences it loads.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.StateMachine;
import org.fendarel.startfx.forex.club.trading.classes.StateMachine.Action;
import org.fendarel.startfx.forex.club.trading.classes.TimerHandler;
import org.fendarel.startfx.forex.club.trading.data.OperationPreferences;
import org.fendarel.startfx.forex.club.trading.data.OperationPreferences.InstOperation;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionBaseListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelProcess;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecute;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecuteProcessed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtRequote;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtNotWorkTime;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.utils.ForexProtocolUtils;

public class DealingInstantMaster {
    private static final String TAG = DealingInstantMaster.class.getSimpleName();

    /**
     * Passed in by the caller; every request goes out through it, and this class's two listeners
     * are attached to it while a deal is in progress.
     */
    private DealingConnection mDealerConnection;
    private StateMachine<State, Trigger> mStateMachine;
    /**
     * Each state uses itself as the timer token, so its exit action stops only its own timer; any
     * timeout, whatever its token, fires TIMEOUT.
     */
    private TimerHandler mTimerHandler;
    private Parameters mParameters;
    private InstrumentDL mInstrumentDL;
    /**
     * OPEN for openInstant and CLOSED_BY_USER for closeInstant, so the caller can tell which kind
     * of deal finished.
     */
    private PositionDL.PositionStatus mTargetPositionStatus;
    /**
     * Starts as a no-op and is never null, so the state-change action can call it without a check.
     */
    private OnStateChangeListener mOnStateChangeListener = new OnStateChangeListener() {
        @Override
        public void onStateChanged(State newState) {
            // do nothing
        }
    };

    /**
     * The request being worked on; a requote rewrites its rate and requote count in place before
     * it is sent again.
     */
    private NtInstantExecute mCurrentInstantExecute;
    /**
     * Holds the latest packet of each runtime class received since the last innerPrepare; a second
     * packet of the same class replaces the first.
     */
    private Map<Class<? extends BasePacket>, BasePacket> mDealerPackets = new HashMap<Class<? extends BasePacket>, BasePacket>();
    /**
     * Number of requotes for the current request; zero means EXECUTING is being entered for the
     * first time, which decides whether the cancel timer starts and the operation is saved.
     */
    private int mRequoteCounter;
    private Exception mException;
    /**
     * Loaded in init and null until then.
     */
    private OperationPreferences mOperationPreferences;

    public enum Trigger {
        START, TIMEOUT, CANCEL, RECEIVE_DEAL_EXECUTED, RECEIVE_REQUOTE, RECEIVE_REJECT, CONFIRM_REQUOTE, RECEIVE_NOT_WORK,
    }

    public enum State {
        WAIT, EXECUTING, EXECUTING_MAY_CANCEL, DEAL_COMPLETED, REQUOTED, REQUOTE_EXPIRED, REJECTED, CANCELED, EXCEPTION, NOT_WORK, RESTORE, RESTORE_EXPIRE,
    }

    /**
     * Inputs for one deal; timeoutMsCancel is how long EXECUTING or RESTORE waits before
     * cancelling is allowed, and lastTick supplies the price and time sent with the request.
     */
    public static class Parameters {
        public final int userId;
        public final long timeoutMsCancel;
        public final QuoteTickRT lastTick;
        public final int marketRange;

        public Parameters(int userId, long timeoutMsCancel, QuoteTickRT lastTick,
                          int marketRange) {
            this.userId = userId;
            this.timeoutMsCancel = timeoutMsCancel;
            this.lastTick = lastTick;
            this.marketRange = marketRange;
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(State newState);
    }

    /**
     * Starts in WAIT with all transitions configured; init must still be called before a deal
     * starts.
     */
    public DealingInstantMaster(DealingConnection dealerConnection) {
        mDealerConnection = dealerConnection;
        mStateMachine = new StateMachine<State, Trigger>(State.WAIT);
        mTimerHandler = new TimerHandler() {

            @Override
            protected void onTimeout(Object token) {
                fire(Trigger.TIMEOUT);
            }
        };
        mTimerHandler.setName(TAG);
        setupStateMachine();
    }

    /**
     * A null listener is replaced by a no-op so mOnStateChangeListener stays non-null.
     */
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        if (onStateChangeListener != null) {
            mOnStateChangeListener = onStateChangeListener;
        } else {
            mOnStateChangeListener = new OnStateChangeListener() {
                @Override
                public void onStateChanged(State newState) {
                    // do nothing
                }
            };
        }
    }

    public Parameters getParameters() {
        return mParameters;
    }

    /**
     * dealParameters must carry an instrument, because the request rate is derived from the last
     * tick's price through it.
     */
    public void openInstant(Parameters parameters, DealParametersDL dealParameters) {
        mParameters = parameters;
        mInstrumentDL = dealParameters.instrumentDL;
        mTargetPositionStatus = PositionDL.PositionStatus.OPEN;

        // create request
        int rate = ForexProtocolUtils.priceToRate(parameters.lastTick.value, dealParameters.instrumentDL);
        long lot = ForexProtocolUtils.lotWithSign(dealParameters.lot, dealParameters.positionType);
        long tp = ForexProtocolUtils.limitToLong(dealParameters.takeProfitVolume);
        long sl = ForexProtocolUtils.limitToLong(dealParameters.stopLossVolume);
        double time = ForexProtocolUtils.dateToDateTime(parameters.lastTick.time);
        // Take-profit and stop-loss are sent as flags plus values converted by limitToLong; the
        // generated process id later identifies this operation for cancel, saving and restore.
        mCurrentInstantExecute = new NtInstantExecute(ProcessIdGenerator.getProcessId(),
                0, dealParameters.instrumentDL.instrId, lot, rate,
                parameters.marketRange, dealParameters.hasTakeProfit, tp,
                dealParameters.hasStopLoss, sl, 0, time);
        // WAIT is forced first because only WAIT permits START, so a new deal can begin even when
        // the previous one ended in a final state.
        mStateMachine.setState(State.WAIT);
        mStateMachine.fire(Trigger.START);
    }

    public void closeInstant(Parameters parameters, PositionDL positionDL) {
        mParameters = parameters;
        mInstrumentDL = positionDL.instrumentDL;
        mTargetPositionStatus = PositionDL.PositionStatus.CLOSED_BY_USER;

        // create request
        int rate = ForexProtocolUtils.priceToRate(parameters.lastTick.value, positionDL.instrumentDL);
        // The signed lot is negated so the request trades the position's lot in the opposite
        // direction; no take-profit or stop-loss is sent for a close.
        long lot = -ForexProtocolUtils.lotWithSign(positionDL.lot, positionDL.type);
        double time = ForexProtocolUtils.dateToDateTime(parameters.lastTick.time);
        mCurrentInstantExecute = new NtInstantExecute(ProcessIdGenerator.getProcessId(),
                2, positionDL.instrumentDL.instrId, lot, rate,
                parameters.marketRange, false, 0, false, 0, 0, time);
        mStateMachine.setState(State.WAIT);
        mStateMachine.fire(Trigger.START);
    }

    /**
     * CANCEL is permitted only in EXECUTING_MAY_CANCEL, which is reached after the EXECUTING or
     * RESTORE timer runs out.
     */
    public void cancel() {
        mStateMachine.fire(Trigger.CANCEL);
    }

    /**
     * Meant for REQUOTED while its timer runs; it re-enters EXECUTING, which resends the request
     * at the requoted rate.
     */
    public void confirmRequote() {
        mStateMachine.fire(Trigger.CONFIRM_REQUOTE);
    }

    /**
     * Looks up by exact runtime class, so a packet is found only under its own class; returns null
     * if no such packet arrived since the last innerPrepare.
     */
    public <T extends BasePacket> T getResponse(Class<T> type) {
        return (T) mDealerPackets.get(type);
    }

    public State getState() {
        return mStateMachine.getState();
    }

    public PositionDL.PositionStatus getTargetPositionStatus() {
        return mTargetPositionStatus;
    }

    /**
     * Converts the requoted integer rate back to a price through the current instrument; only
     * allowed in REQUOTED, which is entered only when an instrument is set.
     */
    public BigDecimal getRequote() {
        if (mStateMachine.getState() != State.REQUOTED)
            throw new IllegalStateException("not requoted");
        return ForexProtocolUtils.rateToPrice(getResponse(NtRequote.class).rate, mInstrumentDL);
    }

    /**
     * The server-given validity of the requote in milliseconds, the same value that times the
     * REQUOTED state.
     */
    public int getRequoteValidTimeMs() {
        if (mStateMachine.getState() != State.REQUOTED)
            throw new IllegalStateException("not requoted");
        return getResponse(NtRequote.class).timeoutMs;
    }

    // ================================================================================
    // state machine
    // ================================================================================

    private void setupStateMachine() {
        // WAIT is the idle state; its entry action resets per-deal state before START moves on to
        // EXECUTING.
        mStateMachine.configure(State.WAIT).permit(Trigger.START, State.EXECUTING)
                .onEntry(new Action() {

                    @Override
                    public void doIt() {
                        innerPrepare();
                    }
                });

        mStateMachine.configure(State.EXECUTING).onEntry(new Action() {

            @Override
            public void doIt() {
                // Only the first send starts the cancel timer and saves the operation with the
                // full timeout; a resend after a confirmed requote skips both and just sends the
                // updated request.
                if (mRequoteCounter == 0) {
                    mTimerHandler.startTimer(State.EXECUTING, mParameters.timeoutMsCancel);
                    // Saved with the current time as start and timeoutMsCancel as duration, so
                    // init can work out how much of the wait remains after a restart.
                    mOperationPreferences.saveInstOperation(new InstOperation(System.currentTimeMillis(), mParameters.userId, mParameters.timeoutMsCancel, mParameters.lastTick, mParameters.marketRange, mCurrentInstantExecute.processId));
                }
                innerSendInstant();
            }
        }).onExit(new Action() {

            @Override
            public void doIt() {
                mTimerHandler.stopTimer(State.EXECUTING);
            }
        }).permit(Trigger.TIMEOUT, State.EXECUTING_MAY_CANCEL)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_NOT_WORK, State.NOT_WORK)
                .permit(Trigger.RECEIVE_REQUOTE, State.REQUOTED)
                .permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        // Reached when the wait ran out with no answer; the request stays open, any later server
        // reply still moves the deal on, and the user may now cancel.
        mStateMachine.configure(State.EXECUTING_MAY_CANCEL)
                .permit(Trigger.CANCEL, State.CANCELED)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_REQUOTE, State.REQUOTED)
                .permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        // Entering CANCELED sends a cancel for the request's process id; the server's reply still
        // decides the end, either a reject or a completed deal.
        mStateMachine.configure(State.CANCELED).onEntry(new Action() {

            @Override
            public void doIt() {
                innerSendCancel();
            }
        }).permit(Trigger.RECEIVE_REJECT, State.REJECTED).permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        // Entered only when a requote arrives and an instrument is set; the requoted rate becomes
        // the new request rate, ready for confirmRequote.
        mStateMachine.configure(State.REQUOTED).onEntry(new Action() {

            @Override
            public void doIt() {
                ++mRequoteCounter;
                mCurrentInstantExecute.rate = getResponse(NtRequote.class).rate;
                mCurrentInstantExecute.requoteCount = mRequoteCounter;
                int requoteTimeoutMs = getResponse(NtRequote.class).timeoutMs;
                // The timer length comes from the server; when it runs out, TIMEOUT leads to
                // REQUOTE_EXPIRED.
                mTimerHandler.startTimer(State.REQUOTED, requoteTimeoutMs);

                // Saved with duration zero, so after a restart init finds start plus zero not in
                // the future and treats the operation as expired unless the clock went back.
                mOperationPreferences.
                        saveInstOperation(new InstOperation(System.currentTimeMillis(),
                                mParameters.userId, 0, mParameters.lastTick, mParameters.marketRange,
                                mCurrentInstantExecute.processId));
            }
        }).onExit(new Action() {

            @Override
            public void doIt() {
                mTimerHandler.stopTimer(State.REQUOTED);
            }
        }).permit(Trigger.TIMEOUT, State.REQUOTE_EXPIRED).permit(Trigger.RECEIVE_REJECT, State.REJECTED).permit(Trigger.CONFIRM_REQUOTE, State.EXECUTING);

        // Nothing is sent here; only a server reject moves an expired requote on to a final state.
        mStateMachine.configure(State.REQUOTE_EXPIRED).permit(Trigger.RECEIVE_REJECT, State.REJECTED);

        mStateMachine.configure(State.REJECTED).setFinal(true);

        // On a completed deal the server's process id and instrument are acknowledged back, taken
        // from the executed packet and not from the request.
        mStateMachine.configure(State.DEAL_COMPLETED).setFinal(true).onEntry(new Action() {

            @Override
            public void doIt() {
                innerSendProcessed();
            }
        });

        mStateMachine.configure(State.EXCEPTION).setFinal(true);
        mStateMachine.configure(State.NOT_WORK).setFinal(true);

        // Entered by init for an operation left pending before a restart; it waits out the
        // remaining time and accepts the same replies as EXECUTING, but sends nothing.
        mStateMachine.configure(State.RESTORE).onEntry(new Action() {
            @Override
            public void doIt() {
                mTimerHandler.startTimer(State.RESTORE, mParameters.timeoutMsCancel);
            }
        }).onExit(new Action() {

            @Override
            public void doIt() {
                mTimerHandler.stopTimer(State.RESTORE);
            }
        })
                .permit(Trigger.TIMEOUT, State.EXECUTING_MAY_CANCEL)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_NOT_WORK, State.NOT_WORK)
                .permit(Trigger.RECEIVE_REQUOTE, State.REQUOTED)
                .permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        mStateMachine.configure(State.RESTORE_EXPIRE).setFinal(true);

        // Forwards the state after each change to the listener set with setOnStateChangeListener.
        mStateMachine.setStateChangeAction(new Action() {
            @Override
            public void doIt() {
                mOnStateChangeListener.onStateChanged(getState());
            }
        });

        // Listeners are detached and the persisted operation is cleared on any final state.
        // innerPrepare attaches them again when the next START is fired or init restores an
        // operation.
        mStateMachine.setReachFinalStateAction(new Action() {

            @Override
            public void doIt() {
                innerRemoveListeners();
                mOperationPreferences.clear();
            }
        });
    }

    // ================================================================================
    // internal methods
    // ================================================================================

    private void innerPrepare() {
        // These are added on every START and restore, so the connection must tolerate adding the
        // same listener again after removal.
        mDealerConnection.addConnectionListener(mDealingConnectionListener);
        mDealerConnection.addResponseListener(mDealingResponseListener);
        // Clearing old packets keeps getRequote and innerSendProcessed from reading a reply that
        // belongs to the previous deal.
        mDealerPackets.clear();
        // Stops timers left from the previous deal so a stale TIMEOUT cannot reach the new one;
        // resetting the counter makes the next EXECUTING entry a first send.
        mTimerHandler.stopAllTimers();
        mRequoteCounter = 0;
    }

    private void innerRemoveListeners() {
        mDealerConnection.removeConnectionListener(mDealingConnectionListener);
        mDealerConnection.removeResponseListener(mDealingResponseListener);
    }

    // ================================================================================
    // network layer events
    // ================================================================================

    private void fire(Trigger trigger) {
        mStateMachine.fire(trigger);
    }

    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {

        @Override
        public boolean onResponse(BasePacket response) {
            // Every packet is stored before dispatch, including unexpected ones, so the entry
            // actions run by the fired trigger can read it through getResponse.
            mDealerPackets.put(response.getClass(), response);
            if (response instanceof XmlRejectMessage) {
                fire(Trigger.RECEIVE_REJECT);
            } else if (response instanceof NtRequote) {
                // A restored request has no instrument and must not be resent, so its requote is
                // not offered and is left to expire.
                if (mInstrumentDL != null) {
                    fire(Trigger.RECEIVE_REQUOTE);
                }
            } else if (response instanceof NtDealerExecuted) {
                fire(Trigger.RECEIVE_DEAL_EXECUTED);
            } else if (response instanceof NtNotWorkTime) {
                fire(Trigger.RECEIVE_NOT_WORK);
            } else {
                // Other packet types are only logged and change no state.
                illegalNetworkResponse(response);
            }
            // Returning false keeps the listener registered for the next packets.
            return false;
        }
    };

    private ConnectionListener mDealingConnectionListener = new ConnectionBaseListener() {
        @Override
        public void onConnectionError(Exception e) {
            // Both connection and protocol errors end the deal in EXCEPTION.
            innerException(e);
        }

        @Override
        public void onProtocolError(Exception e) {
            innerException(e);
        }
    };

    // ================================================================================
    // send requests
    // ================================================================================

    private void innerSendInstant() {
        mDealerConnection.sendRequest(mCurrentInstantExecute);
    }

    /**
     * Jumps straight to EXCEPTION without a trigger, whatever the current state, and keeps the
     * error in mException.
     */
    private void innerException(Exception e) {
        mException = e;
        mStateMachine.setState(State.EXCEPTION);
    }

    private void innerSendCancel() {
        mDealerConnection.sendRequest(new NtCancelProcess(mCurrentInstantExecute.processId));
    }

    private void innerSendProcessed() {
        int processIdFromConfirm = getResponse(NtDealerExecuted.class).processId;
        mDealerConnection.sendRequest(new NtInstantExecuteProcessed(processIdFromConfirm,
                getResponse(NtDealerExecuted.class).instrumentId));
    }

    /**
     * logs a response packet of an unexpected type
     */
    private void illegalNetworkResponse(BasePacket basePacket) {
        FLog.w(TAG, "illegal network response " + basePacket.getClass().getSimpleName() + " in state " + getState());
    }

    /**
     * Must be called before a deal starts: it loads the preferences used by the state actions and
     * restores a saved operation whose wait has not yet run out.
     */
    public void init(Context context) {
        mOperationPreferences = OperationPreferences.get(context);
        InstOperation lastOperation = mOperationPreferences.getInstOperation();
        if (lastOperation != null) {
            // A saved operation is still live only if its start time plus duration lies in the
            // future.
            if (lastOperation.startTime + lastOperation.duration > System.currentTimeMillis()) {
                // The remaining wait becomes the new cancel timeout; for a save at 10000 ms with
                // duration 30000 and now at 25000, 15000 ms remain.
                mParameters = new Parameters(lastOperation.userId, lastOperation.startTime +
                        lastOperation.duration - System.currentTimeMillis(), lastOperation.lastTick,
                        lastOperation.marketRange);
                // Only the process id survives a restart, so the rebuilt request has zero
                // instrument, lot and rate and is used only for a cancel; mInstrumentDL is not set
                // here, which keeps requotes from being offered.
                mCurrentInstantExecute = new NtInstantExecute(lastOperation.processId,
                        2, 0, 0L, 0, mParameters.marketRange,
                        false, 0, false, 0, 0, 0);
                innerPrepare();
                mStateMachine.setState(State.RESTORE);
                // Resaving with now as start and the remaining time as duration keeps the same
                // deadline: 25000 plus 15000 equals the original 10000 plus 30000.
                mOperationPreferences.
                        saveInstOperation(new InstOperation(System.currentTimeMillis(),
                                mParameters.userId, mParameters.timeoutMsCancel, mParameters.lastTick, mParameters.marketRange,
                                mCurrentInstantExecute.processId));
            } else {
                mOperationPreferences.clear();
                // The listener is called directly and not through the state machine, so it sees
                // RESTORE_EXPIRE only if it was set before init.
                mOnStateChangeListener.onStateChanged(State.RESTORE_EXPIRE);
            }
        }
    }
}
