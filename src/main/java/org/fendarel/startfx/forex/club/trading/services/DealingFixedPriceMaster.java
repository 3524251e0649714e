/*
 * Runs one fixed-price open or close of a position on the dealer connection as a state machine:
 * request a fixed price, let the user confirm or cancel it, then wait for the execution or a
 * reject. fixedOpen and fixedClose build both outgoing requests and fire REQUEST_PRICE. Response
 * and connection listeners turn incoming packets into triggers, and a timer turns timeouts into
 * TIMEOUT. Each packet is kept by class so that later entry actions can read it. The operation's
 * start time and allowed duration are saved in OperationPreferences, so init can resume an
 * interrupted operation in RESTORE after a restart. init must run before any operation, because it
 * is the only place that sets those preferences.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.StateMachine;
import org.fendarel.startfx.forex.club.trading.classes.TimerHandler;
import org.fendarel.startfx.forex.club.trading.data.OperationPreferences;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionBaseListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlFixPrice;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlMakeDealQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlRequestPriceQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtNotWorkTime;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.utils.ForexProtocolUtils;

public class DealingFixedPriceMaster {

    private static final String TAG = DealingFixedPriceMaster.class.getSimpleName();

    /**
     * Listeners get every change of state. Final states are CANCELED, REJECTED, EXCEPTION,
     * DEAL_COMPLETED, NOT_WORK and RESTORE_EXPIRE; setupStateMachine marks all of them final
     * except RESTORE_EXPIRE, which is only ever reported to the listener.
     */
    public enum State {
        /**
         * Ожидание фиксированного действия (открытия или закрытия позиции)
         */
        WAIT,
        /**
         * Отправлен запрос на полечение фиксированной цены
         */
        PRICE_REQUEST_SENT,
        /**
         * Отправлен запрос на полечение фиксированной цены, но еще можно отменить фиксированное действие
         */
        PRICE_REQUEST_SENT_MAY_CANCEL,
        /**
         * Операция прервана (стейт финальный)
         */
        CANCELED,
        /**
         * Получена фиксированная цена
         */
        PRICE_RECEIVED,
        /**
         * Время действия фиксированной цены истекло
         */
        PRICE_EXPIRED,

        /**
         * Отправлено подтверждение цены
         */
        PRICE_CONFIRMED,

        /**
         * Операция успешно завершена (т.е. мы получили код исполнения операции) (стейт финальный)
         */
        DEAL_COMPLETED,
        /**
         * Получен отказ после подтверждения цены
         */
        FUZZY_REJECTED,
        /**
         * Получен отказ (стейт финальный)
         */
        REJECTED,
        /**
         * При возникновении внутреннего исключения в конечном автомате и протоколе (стейт финальный без восстановления)
         */
        EXCEPTION,

        /**
         * При получении НетРаботыТорговДилинг (стейт финальный без восстановления)
         */
        NOT_WORK,

        /**
         * Запущено восстановление фиксированной операции
         */
        RESTORE,
        /**
         * Время восстановления фиксированной операции истекло (стейт финальный)
         */
        RESTORE_EXPIRE
    }

    public interface OnStateChangeListener {
        void onStateChanged(State newState);
    }

    /**
     * timeoutMsCancel sets how long PRICE_REQUEST_SENT, or RESTORE, waits before TIMEOUT makes the
     * operation cancellable. It is also saved as the duration within which a restart may still
     * restore the operation.
     */
    public static class Parameters {
        public final int userId;
        public final long timeoutMsCancel;

        public Parameters(int userId, long timeoutMsCancel) {
            this.userId = userId;
            this.timeoutMsCancel = timeoutMsCancel;
        }

    }

    public enum Trigger {
        /**
         * Для открытия и закрытия позиции
         */
        REQUEST_PRICE,
        /**
         * Отмена текущей операции
         */
        CANCEL,
        /**
         * превышено время ожидания
         */
        TIMEOUT,
        /**
         * Осуществить сделку
         */
        MAKE_DEAL,
        /**
         * The four RECEIVE_* triggers are fired only by the response listener, one for each packet
         * type it recognises.
         */
        RECEIVE_REJECT,
        RECEIVE_PRICE,
        RECEIVE_DEAL_EXECUTED,
        RECEIVE_NOT_WORK
    }

    private StateMachine<State, Trigger> mStateMachine;
    private DealingConnection mDealerConnection;
    private Parameters mParameters;
    /**
     * OPEN after fixedOpen, CLOSED_BY_USER after fixedClose; it is read by callers through
     * getTargetPositionStatus.
     */
    private PositionDL.PositionStatus mTargetPositionStatus;
    private XmlRequestPriceQuoteRequest mRequestPriceQuoteRequest;
    /**
     * Holds the deal request whose price and commission are filled from the received XmlFixPrice
     * on confirmation. It is null in an instance that has only been restored, and the response
     * listener relies on that.
     */
    private XmlMakeDealQuoteRequest mCurrentMakeDealQuoteRequest;
    private TimerHandler mTimerHandler;
    private OperationPreferences mOperationPreferences;

    /**
     * The default listener does nothing, so state changes can be reported without a null check.
     */
    private OnStateChangeListener mOnStateChangeListener = new OnStateChangeListener() {
        @Override
        public void onStateChanged(State newState) {
        }
    };

    /**
     * Keeps the most recent packet of each concrete class since the last innerPrepare, so a newer
     * packet of the same class replaces the older one.
     */
    private Map<Class<? extends BasePacket>, BasePacket> mDealerPackets = new HashMap<Class<? extends BasePacket>, BasePacket>();

    public DealingFixedPriceMaster(DealingConnection dealerConnection) {
        mDealerConnection = dealerConnection;
        mStateMachine = new StateMachine<State, Trigger>(State.WAIT);
        // The token is ignored; every timer fires TIMEOUT, and the current state's permits decide
        // where that leads.
        mTimerHandler = new TimerHandler() {
            @Override
            protected void onTimeout(Object token) {
                mStateMachine.fire(Trigger.TIMEOUT);
            }
        };
        mTimerHandler.setName(TAG);

        setupStateMachine();
    }

    /**
     * A null argument installs a no-op listener instead, which keeps the invariant that
     * mOnStateChangeListener is never null.
     */
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        if (onStateChangeListener != null) {
            mOnStateChangeListener = onStateChangeListener;
        } else {
            mOnStateChangeListener = new OnStateChangeListener() {
                @Override
                public void onStateChanged(State newState) {
                }
            };
        }
    }

    /**
     * Copies the same instrument, signed lot and SL/TP settings into the price request and the
     * deal request; subCode 0 marks the deal as an open. The state is reset to WAIT and
     * REQUEST_PRICE is fired, which leads to PRICE_REQUEST_SENT: its entry starts the timer, saves
     * the operation and sends the price request.
     */
    public void fixedOpen(Parameters parameters, DealParametersDL dealParameters) {
        mParameters = parameters;
        mTargetPositionStatus = PositionDL.PositionStatus.OPEN;
        mRequestPriceQuoteRequest = new XmlRequestPriceQuoteRequest();
        mRequestPriceQuoteRequest.instrumentId = dealParameters.instrumentDL.instrId;
        mRequestPriceQuoteRequest.lot = ForexProtocolUtils.lotWithSign(dealParameters.lot, dealParameters.positionType);
        mRequestPriceQuoteRequest.isSetSL = dealParameters.hasStopLoss;
        mRequestPriceQuoteRequest.limitSL = dealParameters.stopLossVolume;
        mRequestPriceQuoteRequest.isSetTP = dealParameters.hasTakeProfit;
        mRequestPriceQuoteRequest.limitTP = dealParameters.takeProfitVolume;
        mCurrentMakeDealQuoteRequest = new XmlMakeDealQuoteRequest();
        mCurrentMakeDealQuoteRequest.instrumentId = mRequestPriceQuoteRequest.instrumentId;
        mCurrentMakeDealQuoteRequest.lot = mRequestPriceQuoteRequest.lot;
        mCurrentMakeDealQuoteRequest.isSetSL = mRequestPriceQuoteRequest.isSetSL;
        mCurrentMakeDealQuoteRequest.limitSL = mRequestPriceQuoteRequest.limitSL;
        mCurrentMakeDealQuoteRequest.isSetTP = mRequestPriceQuoteRequest.isSetTP;
        mCurrentMakeDealQuoteRequest.limitTP = mRequestPriceQuoteRequest.limitTP;
        mCurrentMakeDealQuoteRequest.subCode = 0;
        mStateMachine.setState(State.WAIT);
        mStateMachine.fire(Trigger.REQUEST_PRICE);
    }

    /**
     * Builds the requests from an existing position with subCode 2. The lot is negated, so the
     * close request carries the opposite sign of lotWithSign for this position; for example, 2
     * becomes -2.
     */
    public void fixedClose(Parameters parameters, PositionDL positionDL) {
        mParameters = parameters;
        mTargetPositionStatus = PositionDL.PositionStatus.CLOSED_BY_USER;
        mRequestPriceQuoteRequest = new XmlRequestPriceQuoteRequest();
        mRequestPriceQuoteRequest.instrumentId = positionDL.instrumentDL.instrId;
        mRequestPriceQuoteRequest.lot = -ForexProtocolUtils.lotWithSign(positionDL.lot, positionDL.type);
        mRequestPriceQuoteRequest.isSetSL = positionDL.hasStopLoss;
        mRequestPriceQuoteRequest.limitSL = positionDL.stopLossVolume;
        mRequestPriceQuoteRequest.isSetTP = positionDL.hasTakeProfit;
        mRequestPriceQuoteRequest.limitTP = positionDL.takeProfitVolume;
        mCurrentMakeDealQuoteRequest = new XmlMakeDealQuoteRequest();
        mCurrentMakeDealQuoteRequest.instrumentId = mRequestPriceQuoteRequest.instrumentId;
        mCurrentMakeDealQuoteRequest.lot = mRequestPriceQuoteRequest.lot;
        mCurrentMakeDealQuoteRequest.isSetSL = mRequestPriceQuoteRequest.isSetSL;
        mCurrentMakeDealQuoteRequest.limitSL = mRequestPriceQuoteRequest.limitSL;
        mCurrentMakeDealQuoteRequest.isSetTP = mRequestPriceQuoteRequest.isSetTP;
        mCurrentMakeDealQuoteRequest.limitTP = mRequestPriceQuoteRequest.limitTP;
        mCurrentMakeDealQuoteRequest.subCode = 2;
        mStateMachine.setState(State.WAIT);
        mStateMachine.fire(Trigger.REQUEST_PRICE);
    }

    /**
     * CANCEL is permitted only from PRICE_REQUEST_SENT_MAY_CANCEL and PRICE_RECEIVED. Entering
     * CANCELED sends NtCancelRequest and clears the saved operation.
     */
    public void cancel() {
        mStateMachine.fire(Trigger.CANCEL);
    }

    /**
     * MAKE_DEAL is permitted only from PRICE_RECEIVED; it leads to PRICE_CONFIRMED, which sends
     * the deal at the fixed price.
     */
    public void confirmPrice() {
        mStateMachine.fire(Trigger.MAKE_DEAL);
    }

    /**
     * Looks the packet up by exact class and returns null when none of that class has arrived
     * since the last innerPrepare.
     */
    @SuppressWarnings("unchecked")
    public <T extends BasePacket> T getResponse(Class<T> basePacketClass) {
        return (T) mDealerPackets.get(basePacketClass);
    }

    public PositionDL.PositionStatus getTargetPositionStatus() {
        return mTargetPositionStatus;
    }

    public State getState() {
        return mStateMachine.getState();
    }

    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {
            // The packet is stored before the trigger fires, so the entry actions of
            // PRICE_RECEIVED and PRICE_CONFIRMED can already read the XmlFixPrice through
            // getResponse. Unrecognised packets are stored as well as logged.
            mDealerPackets.put(response.getClass(), response);
            if (response instanceof XmlRejectMessage) {
                fire(Trigger.RECEIVE_REJECT);
            } else if (response instanceof XmlFixPrice) {
                // A restored operation has no deal request to confirm, so its price is not offered
                // and is left to expire.
                if (mCurrentMakeDealQuoteRequest != null) {
                    fire(Trigger.RECEIVE_PRICE);
                }
            } else if (response instanceof NtDealerExecuted) {
                fire(Trigger.RECEIVE_DEAL_EXECUTED);
            } else if (response instanceof NtNotWorkTime) {
                fire(Trigger.RECEIVE_NOT_WORK);
            } else {
                illegalNetworkResponse(response);
            }

            // do not remove listener, this fixed price accept all responses
            return false;
        }
    };

    /**
     * Connection and protocol errors jump straight to EXCEPTION with setState rather than through
     * a permitted trigger, so they take effect from any state.
     */
    private ConnectionListener mDealingConnectionListener = new ConnectionBaseListener() {
        @Override
        public void onConnectionError(Exception e) {
            innerException();
        }

        @Override
        public void onProtocolError(Exception e) {
            innerException();
        }
    };

    private void setupStateMachine() {
        // WAIT's entry re-attaches both listeners and wipes packets and timers from any previous
        // operation; REQUEST_PRICE is its only exit.
        mStateMachine.configure(State.WAIT)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        innerPrepare();
                    }
                })
                .permit(Trigger.REQUEST_PRICE, State.PRICE_REQUEST_SENT);

        mStateMachine.configure(State.PRICE_REQUEST_SENT)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.startTimer(State.PRICE_REQUEST_SENT, mParameters.timeoutMsCancel);
                        // The saved duration is the cancel timeout, so a restart within that
                        // window restores the operation into RESTORE.
                        mOperationPreferences.saveFixOperation(new OperationPreferences.FixOperation(System.currentTimeMillis(), mParameters.userId, mParameters.timeoutMsCancel));
                        innerSendPriceRequest();
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.PRICE_REQUEST_SENT);
                    }
                })
                .permit(Trigger.TIMEOUT, State.PRICE_REQUEST_SENT_MAY_CANCEL)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_NOT_WORK, State.NOT_WORK)
                .permit(Trigger.RECEIVE_PRICE, State.PRICE_RECEIVED);

        mStateMachine.configure(State.PRICE_REQUEST_SENT_MAY_CANCEL)
                .permit(Trigger.CANCEL, State.CANCELED)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_PRICE, State.PRICE_RECEIVED);

        mStateMachine.configure(State.CANCELED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        innerSendCancel();
                    }
                })
                .setFinal(true);

        mStateMachine.configure(State.PRICE_RECEIVED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        int priceValidTimeMs = getResponse(XmlFixPrice.class).validTime;
                        // A duration of 0 means the start time plus 0 is never later than the
                        // clock at restart. For example, start 5000 and now 5000 or more fails the
                        // check in init, so an interrupted operation with a price on offer is
                        // reported as RESTORE_EXPIRE, not restored.
                        mOperationPreferences.saveFixOperation(new OperationPreferences.FixOperation(System.currentTimeMillis(), mParameters.userId, 0L));
                        // The price stays on offer for the server-given validTime; when the timer
                        // fires, the price has expired.
                        mTimerHandler.startTimer(State.PRICE_RECEIVED, priceValidTimeMs);
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.PRICE_RECEIVED);
                    }
                })
                .permit(Trigger.TIMEOUT, State.PRICE_EXPIRED)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.CANCEL, State.CANCELED)
                .permit(Trigger.MAKE_DEAL, State.PRICE_CONFIRMED);

        mStateMachine.configure(State.PRICE_CONFIRMED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        innerSendConfirmPrice();
                    }
                })
                .permit(Trigger.RECEIVE_REJECT, State.FUZZY_REJECTED)
                .permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        // A reject received after the deal was sent is held for 1000 ms. An execution arriving in
        // that window still completes the deal; otherwise TIMEOUT turns it into a final REJECTED.
        mStateMachine.configure(State.FUZZY_REJECTED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.startTimer(State.FUZZY_REJECTED, 1000L);
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.FUZZY_REJECTED);
                    }
                })
                .permit(Trigger.TIMEOUT, State.REJECTED)
                .permit(Trigger.RECEIVE_DEAL_EXECUTED, State.DEAL_COMPLETED);

        // An expired price is not final and leaves only on a reject, so the listeners stay
        // attached until the server answers.
        mStateMachine.configure(State.PRICE_EXPIRED)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                    }
                })
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED);

        mStateMachine.configure(State.REJECTED)
                .setFinal(true);

        mStateMachine.configure(State.EXCEPTION)
                .setFinal(true);

        mStateMachine.configure(State.DEAL_COMPLETED)
                .setFinal(true);

        mStateMachine.configure(State.NOT_WORK)
                .setFinal(true);

        // Reached only from init. It waits the remaining restore time with the same exits as
        // PRICE_REQUEST_SENT, but sends no request and saves nothing on entry.
        mStateMachine.configure(State.RESTORE)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.startTimer(State.RESTORE, mParameters.timeoutMsCancel);
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        mTimerHandler.stopTimer(State.RESTORE);
                    }
                })
                .permit(Trigger.TIMEOUT, State.PRICE_REQUEST_SENT_MAY_CANCEL)
                .permit(Trigger.RECEIVE_REJECT, State.REJECTED)
                .permit(Trigger.RECEIVE_NOT_WORK, State.NOT_WORK)
                .permit(Trigger.RECEIVE_PRICE, State.PRICE_RECEIVED);

        mStateMachine.configure(State.RESTORE_EXPIRE)
                .setFinal(true);

        // Reports every transition to the current listener with the state the machine is in after
        // it.
        mStateMachine.setStateChangeAction(new StateMachine.Action() {
            @Override
            public void doIt() {
                mOnStateChangeListener.onStateChanged(getState());
            }
        });

        // Reaching any final state detaches this master from the connection, so later packets no
        // longer move the state, and clears the saved operation, so a restart does not restore it.
        mStateMachine.setReachFinalStateAction(new StateMachine.Action() {
            @Override
            public void doIt() {
                innerRemoveListeners();
                mOperationPreferences.clear();
            }
        });
    }

    private void fire(Trigger trigger) {
        mStateMachine.fire(trigger);
    }

    private void innerPrepare() {
        // Removing both listeners before adding them keeps a repeated prepare from registering
        // them twice on the connection.
        innerRemoveListeners();
        mDealerConnection.addConnectionListener(mDealingConnectionListener);
        mDealerConnection.addResponseListener(mDealingResponseListener);
        // Stale packets must go, or getResponse could hand an earlier operation's XmlFixPrice to
        // this one.
        mDealerPackets.clear();
        mTimerHandler.stopAllTimers();
    }

    private void innerRemoveListeners() {
        mDealerConnection.removeConnectionListener(mDealingConnectionListener);
        mDealerConnection.removeResponseListener(mDealingResponseListener);
    }

    private void innerException() {
        mStateMachine.setState(State.EXCEPTION);
    }

    private void innerSendPriceRequest() {
        // processId 1: the fixed price request
        mDealerConnection.sendRequest(new NtTerminalXML(1,
                NtTerminalXML.CodeTypeBitOptions.set(0, 2), mRequestPriceQuoteRequest));
    }

    private void innerSendConfirmPrice() {
        // Precondition: an XmlFixPrice is stored. PRICE_CONFIRMED is reachable only from
        // PRICE_RECEIVED, which is entered on RECEIVE_PRICE after that packet has been stored. The
        // deal is sent at the fixed price's mid value together with its commission.
        mCurrentMakeDealQuoteRequest.commission = getResponse(XmlFixPrice.class).commission;
        mCurrentMakeDealQuoteRequest.price = getResponse(XmlFixPrice.class).mid;
        // processId 2: the deal at the confirmed fixed price
        mDealerConnection.sendRequest(new NtTerminalXML(2,
                NtTerminalXML.CodeTypeBitOptions.set(0, 2),
                mCurrentMakeDealQuoteRequest));
    }

    private void innerSendCancel() {
        FLog.d(TAG, "innerSendCancel");
        // The cancel is addressed by the user id from the current parameters; from a restored
        // operation, that is the saved user id.
        mDealerConnection.sendRequest(new NtCancelRequest(mParameters.userId));
        mOperationPreferences.clear();
    }

    private void illegalNetworkResponse(BasePacket basePacket) {
        FLog.w(TAG, "illegal network response " + basePacket.getClass().getSimpleName() + " in state " + mStateMachine.getState());
    }

    /**
     * Must be called before fixedOpen or fixedClose, and after setOnStateChangeListener if
     * RESTORE_EXPIRE is to be seen, because that expiry goes straight to the listener. If nothing
     * is saved, nothing happens.
     */
    public void init(Context context) {

        mOperationPreferences = OperationPreferences.get(context);
        OperationPreferences.FixOperation lastOperation = mOperationPreferences.getFixOperation();
        if (lastOperation != null) {
            if (lastOperation.startTime + lastOperation.duration > System.currentTimeMillis()) {
                // The remaining time becomes the new timeout. For example, start 10000, duration
                // 30000 and now 25000 give 15000 ms.
                mParameters = new Parameters(lastOperation.userId, lastOperation.startTime + lastOperation.duration - System.currentTimeMillis());
                innerPrepare();
                mStateMachine.setState(State.RESTORE);
                // The operation is re-saved with now as the start and the remaining time as the
                // duration, which keeps the same end time: 25000 + 15000 = 40000, just as 10000 +
                // 30000.
                mOperationPreferences.saveFixOperation(new OperationPreferences.FixOperation(System.currentTimeMillis(), mParameters.userId, mParameters.timeoutMsCancel));
            } else {
                mOperationPreferences.clear();
                // The expiry is reported without changing the machine's state, which stays as it
                // was.
                mOnStateChangeListener.onStateChanged(State.RESTORE_EXPIRE);
            }
        }

    }
}
