/*
 * Sends a request to change the take-profit and stop-loss of a position and reports the server's
 * answer on the event bus. change builds an XmlMakeDealQuoteRequest from the limit parameters and
 * wraps it in an NtTerminalXML packet with a fresh process id. The response listener turns an
 * XmlRejectMessage into a Reject event and an XmlOrderConfirm into a Successful event carrying the
 * open position for the confirmed instrument and the confirmed limit values. cancel sends a cancel
 * request for the current user's id.
 */
package org.fendarel.startfx.forex.club.trading.services;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeLimitationEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.LimitParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlMakeDealQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlOrderConfirm;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;

public class DealingLimitationMaster {

    /**
     * Used to find the user id for cancel and the instrument and open position for a confirmation.
     */
    private DataContext mDataContext = DataContext.getInstance();
    private DealingConnection mDealerConnection;

    public DealingLimitationMaster(DealingConnection dealerConnection) {
        mDealerConnection = dealerConnection;
        // The listener is added here and again on each change, because it unregisters itself
        // after a reject or a confirmation.
        setupListener();
    }

    /**
     * parameters must carry an instrument; the lot, price and limits are copied as given, and the
     * listener is attached first so the reply is not missed.
     */
    public void change(LimitParametersDL parameters) {
        setupListener();
        XmlMakeDealQuoteRequest currentMakeDealQuoteRequest = new XmlMakeDealQuoteRequest();

        currentMakeDealQuoteRequest.instrumentId = parameters.instrumentDL.instrId;
        currentMakeDealQuoteRequest.lot = parameters.lot;
        currentMakeDealQuoteRequest.price = parameters.price;
        currentMakeDealQuoteRequest.isSetTP = parameters.hasTakeProfit;
        currentMakeDealQuoteRequest.limitTP = parameters.takeProfitVolume;
        currentMakeDealQuoteRequest.isSetSL = parameters.hasStopLoss;
        currentMakeDealQuoteRequest.limitSL = parameters.stopLossVolume;
        // Commission is always sent as zero, and the subcode and option bits are the same fixed
        // values on every change.
        currentMakeDealQuoteRequest.commission = new BigDecimal(0);
        currentMakeDealQuoteRequest.subCode = 3;

        mDealerConnection.sendRequest(new NtTerminalXML(ProcessIdGenerator.getProcessId(), NtTerminalXML.CodeTypeBitOptions.set(
                0, 2), currentMakeDealQuoteRequest));
    }

    public void cancel() {
        // The cancel is identified only by the user id taken from DataContext, not by a process
        // id.
        mDealerConnection.sendRequest(new NtCancelRequest(mDataContext.getUserInfo().userId));
    }

    // ================================================================================
    // network layer events
    // ================================================================================

    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {

        @Override
        public boolean onResponse(BasePacket response) {
            if (response instanceof XmlRejectMessage) {
                XmlRejectMessage reject = (XmlRejectMessage) response;
                BusProvider.getInstance().post(new ChangeLimitationEvents.Out.Reject(reject.errorId, reject.message));
            } else if (response instanceof XmlOrderConfirm) {
                XmlOrderConfirm confirm = (XmlOrderConfirm) response;
                // The limits in the event come from the server's confirmation, not from the
                // request that was sent.
                BigDecimal takeProfitVolume = new BigDecimal(confirm.limitTP);
                BigDecimal stopLossVolume = new BigDecimal(confirm.limitSL);
                InstrumentDL instrument = mDataContext.getInstrumentWithInstrId(confirm.instrumentId);
                // The position in the event is the current open one for the confirmed instrument
                // id.
                PositionDL positionDL = mDataContext.getOpenPositionForInstrument(instrument);
                BusProvider.getInstance().post(new ChangeLimitationEvents.Out.Successful(positionDL, takeProfitVolume, stopLossVolume));
            } else {
                // Returning false keeps the listener for unrelated packets. Returning true
                // unregisters it after a reject or a confirmation.
                return false;
            }
            return true;
        }
    };

    private void setupListener() {
        // Adds the single listener object held by this instance, so every change reuses the same
        // callback.
        mDealerConnection.addResponseListener(mDealingResponseListener);
    }

}
