/*
 * Sends a change of the dealing quote type and market range over the dealer connection and applies
 * the server's answer. `change` registers the inner listener, stores a fresh process id and sends
 * the packet. The listener then waits for one of two answers. A reject carrying that id is posted
 * as a reject event. A quote-type packet has its type and ranges written into the shared options
 * in `DataContext`, and a success event is posted. `lastPacketProcessId` is the state shared
 * between the sender and the listener.
 */
package org.fendarel.startfx.forex.club.trading.services;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeQuoteTypeEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangeQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;

public class DealingQuoteTypeMaster {

    private DealingConnection mDealerConnection;
    private DataContext mDataContext = DataContext.getInstance();
    private DealingResponseListener mDealingResponseListener = new DealingResponseListener();
    /**
     * Process id of the latest change request. A later `change` call overwrites it, so a reject
     * for an earlier request no longer matches.
     */
    private int lastPacketProcessId;

    public DealingQuoteTypeMaster(DealingConnection dealerConnection) {
        mDealerConnection = dealerConnection;
    }

    public void change(int type, int marketRange) {
        // The listener is added before the packet is sent, so an answer that arrives at once is
        // still seen.
        setupListener();
        lastPacketProcessId = ProcessIdGenerator.getProcessId();
        NtChangeQuoteType packet = new NtChangeQuoteType(lastPacketProcessId, type, marketRange);
        mDealerConnection.sendRequest(packet);
    }

    private void setupListener() {
        mDealerConnection.addResponseListener(mDealingResponseListener);
    }

    private class DealingResponseListener implements org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener {

        @Override
        public boolean onResponse(BasePacket response) {
            boolean removeListener = false;
            // Returning true unregisters the listener once the change is answered; a reject of
            // another request or any other packet type returns false and keeps it registered.
            if (response instanceof XmlRejectMessage && ((XmlRejectMessage) response).processId == lastPacketProcessId) {
                XmlRejectMessage reject = (XmlRejectMessage) response;
                BusProvider.getInstance().post(new ChangeQuoteTypeEvents.Out.Reject(reject.errorId, reject.message));
                removeListener = true;
            } else if (response instanceof NtQuoteType) {
                NtQuoteType confirm = (NtQuoteType) response;
                OptionsDL options = mDataContext.getOptions();
                // Only a quote type of 1 maps to instant execution; any other value, such as 0 or
                // 2, maps to quote request.
                options.quoteType = (confirm.quoteType == 1) ? OptionsDL.QuoteType.INSTANT_EXECUTION : OptionsDL.QuoteType.QUOTE_REQUEST;
                options.marketRange = confirm.marketRange;
                options.minRange = confirm.minRange;
                options.maxRange = confirm.maxRange;
                options.btnCancelInstantMs = mDataContext.getOptions().btnCancelInstantMs;
                // The edited options are stored back before the success event is posted, so
                // subscribers that read `DataContext` see the new values.
                mDataContext.setOptions(options);
                BusProvider.getInstance().post(new ChangeQuoteTypeEvents.Out.Successful());
                removeListener = true;
            }
            return removeListener;
        }
    }


}
