/*
 * Sends password changes over the dealing connection and reports the result on the event bus, as
 * ChangePasswordEvents.Out.Reject with the server's error code and message or as Successful. The
 * response listener unregisters itself after either result, so change registers it again before
 * each request.
 */
package org.fendarel.startfx.forex.club.trading.services;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangePasswordEvents;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangePassMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChanged;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChangedFailed;

public class DealingPasswordMaster {

    private DealingConnection mDealConnection;

    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {
            // Returning true unregisters the listener once a password response has come. Any other
            // packet returns false and keeps it registered.
            boolean removeListener = true;
            if (response instanceof NtPasswordChangedFailed) {
                NtPasswordChangedFailed reject = (NtPasswordChangedFailed) response;
                BusProvider.getInstance().post(new ChangePasswordEvents.Out.Reject(reject.codeError, reject.messageError));
            } else if (response instanceof NtPasswordChanged) {
                BusProvider.getInstance().post(new ChangePasswordEvents.Out.Successful());
            } else {
                removeListener = false;
            }
            return removeListener;
        }
    };

    public DealingPasswordMaster(DealingConnection dealConnection) {
        // The listener is registered at once, so a password response that comes before any change
        // call is still posted.
        mDealConnection = dealConnection;
        setupListener();
    }

    public void change(String oldPassword, String newPassword) {
        // Registering before sending means the reply cannot arrive while no listener is in place.
        setupListener();
        mDealConnection.sendRequest(new NtChangePassMD(oldPassword, newPassword));
    }

    private void setupListener() {
        mDealConnection.addResponseListener(mDealingResponseListener);
    }
}
