/*
 * Asks the dealing server to change the demo deposit and reports the answer on the event bus. A
 * reject that arrives while a change is pending posts a Reject event and unregisters the listener.
 * A confirmation posts a Successful event and leaves the listener registered. The constructor
 * registers the listener, and change() registers it again before every request, because a reject
 * may have removed it.
 */
package org.fendarel.startfx.forex.club.trading.services;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeDemoDepositEvent;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChDepoMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeDepoConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;

@SuppressWarnings("UnusedDeclaration")
public class DealingDemoDepositMaster {
    /**
     * The connection that carries both the change request and its answers; it is set once, in the
     * constructor.
     */
    DealingConnection mRealConnection;

    /**
     * True from a change request until its answer; the request carries no processId, so a reject
     * at any other time belongs to some other request.
     */
    private boolean mChangePending = false;

    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {
            boolean removeListener = false;
            // Only a reject unregisters the listener; a confirmation posts Successful but still
            // returns false.
            if (response instanceof XmlRejectMessage && mChangePending) {
                mChangePending = false;
                XmlRejectMessage reject = (XmlRejectMessage) response;
                BusProvider.getInstance().post(new ChangeDemoDepositEvent.Out.Reject(reject.errorId, reject.message));
                removeListener = true;
            } else if (response instanceof NtChangeDepoConfirmMD) {
                // A confirmation clears the flag without checking it, so a confirmation that
                // arrives while nothing is pending still posts Successful.
                mChangePending = false;
                BusProvider.getInstance().post(new ChangeDemoDepositEvent.Out.Successful());
            }
            return removeListener;
        }
    };

    public DealingDemoDepositMaster(DealingConnection realConnection) {
        mRealConnection = realConnection;
        setupListener();
    }

    /**
     * Re-registers the listener, then raises the pending flag, then sends. The flag is raised
     * before the request goes out, so a reject that answers this request already finds it set.
     */
    public void change(float deposit) {
        setupListener();
        mChangePending = true;
        mRealConnection.sendRequest(new NtChDepoMD(deposit));
    }

    private void setupListener() {
        mRealConnection.addResponseListener(mDealingResponseListener);
    }
}
