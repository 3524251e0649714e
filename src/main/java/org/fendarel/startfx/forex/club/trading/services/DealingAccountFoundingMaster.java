/*
 * Asks the dealing server for an account-funding payment URL and turns the answer into bus events.
 * request sends an XML request tagged with a fresh process id, registers one response listener,
 * and arms a 30-second timeout. The listener accepts only XML packets carrying that id, cancels
 * the timeout, and posts a Reject or PaymentUrl event. If the timeout runs first, it unregisters
 * the listener and posts a Timeout event through the UI handler.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.os.Handler;

import java.math.BigDecimal;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.AccountRefundingEvent;
import org.fendarel.startfx.forex.club.trading.model.PAYMENT_METHOD;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLResponse;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;

public class DealingAccountFoundingMaster {
    private final String TAG = DealingAccountFoundingMaster.class.getSimpleName();

    /**
     * A single thread runs the timeout tasks. Each task is replaced by the next request, which
     * cancels the earlier one.
     */
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be built
     * on a thread that has one, normally the UI thread. That is where Timeout events are
     * delivered.
     */
    private final Handler mUiHandler = new Handler();

    private DealingConnection mConnection;
    private ScheduledFuture<?> timerFuture;
    /**
     * Only the answer carrying this id is accepted. Each request overwrites it, so late answers to
     * earlier requests are ignored.
     */
    private int lastPacketProcessId;

    public DealingAccountFoundingMaster(DealingConnection connection) {
        mConnection = connection;
    }

    public void request(PAYMENT_METHOD paymentMethod, BigDecimal amount, String currency, String clientAccountId) {
        // cancel(false) does not interrupt a timeout task that is already running, so that task
        // may still post its Timeout event.
        if (timerFuture != null) {
            timerFuture.cancel(false);
        }
        lastPacketProcessId = ProcessIdGenerator.getProcessId();

        XmlAccountFundingURLRequest request = new XmlAccountFundingURLRequest();
        request.payPlugin = PAYMENT_METHOD.enumToString.get(paymentMethod);
        request.amount = amount;
        request.currency = currency;
        request.clientAccountId = clientAccountId;

        // Registered before sending, so an answer that arrives at once is not missed.
        mConnection.addResponseListener(mDealingResponseListener);

        mConnection.sendRequest(
                new NtTerminalXML(
                        lastPacketProcessId,
                        NtTerminalXML.CodeTypeBitOptions.set(0),
                        request));

        // Report a timeout on the UI thread if no response arrives in time
        timerFuture = timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Unregistering here means an answer that arrives after the timeout is never
                // turned into an event.
                mConnection.removeResponseListener(mDealingResponseListener);
                try {
                    // Only the Timeout event is routed through mUiHandler. Reject and PaymentUrl
                    // are posted on whatever thread calls onResponse.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new AccountRefundingEvent.Out.Timeout());
                        }
                    });
                } catch (Exception e) {
                    FLog.e(TAG, e.getMessage());
                }
            }
        }, 30000, TimeUnit.MILLISECONDS);
    }

    private final DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {

            // Returning false leaves the packet to other listeners and keeps this one registered.
            if (!(response instanceof BaseXMLPacket)) {
                return false;
            }

            if (((BaseXMLPacket) response).processId != lastPacketProcessId) {
                return false;
            }

            // Cancelling before posting prevents a later Timeout event for an answered request;
            // returning true below then unregisters the listener.
            timerFuture.cancel(false);

            if (response instanceof XmlRejectMessage) {
                final XmlRejectMessage typedResponse = (XmlRejectMessage) response;

                // The Reject event is built from the packet's errorId, with its message passed for
                // both text arguments.
                BusProvider.getInstance().post(
                        new AccountRefundingEvent.Out.Reject(
                                typedResponse.errorId,
                                typedResponse.message,
                                typedResponse.message));
            }

            if (response instanceof XmlAccountFundingURLResponse) {
                final XmlAccountFundingURLResponse typedResponse = (XmlAccountFundingURLResponse) response;

                // The PaymentUrl event carries only the clientUrl from the server's answer.
                BusProvider.getInstance().post(
                        new AccountRefundingEvent.Out.PaymentUrl(typedResponse.clientUrl));
            }

            // Returning true unregisters the listener after any matching packet, even one of
            // neither expected type.
            return true;
        }
    };

}
