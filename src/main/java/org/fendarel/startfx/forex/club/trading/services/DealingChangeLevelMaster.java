package org.fendarel.startfx.forex.club.trading.services;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeLevelEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeSkillLevel;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlSkillLevelInfo;

/**
 * Used for tasks related to the trader skill level.
 */
public class DealingChangeLevelMaster {

    /**
     * Set by cancel() so late replies are swallowed instead of being reported.
     */
    private boolean isCanceled = false;

    // -1 until the first request: no reply carries it, while a reject of a request without an id
    // carries 0.
    private int lastPacketProcessId = -1;

    private DealingConnection mRealConnection;
    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {
            // Returning true while cancelled removes this listener at the first packet; other
            // listeners still get that packet.
            if (isCanceled) {
                // we got response, but cancel request already send
                return true;
            }

            if (response instanceof XmlRejectMessage && ((XmlRejectMessage) response).processId == lastPacketProcessId) {
                XmlRejectMessage reject = (XmlRejectMessage)response;
                BusProvider.getInstance().post(new ChangeLevelEvents.Out.Reject(reject.errorId,reject.message));
                return true;
            }
            else if (response instanceof XmlSkillLevelInfo) {
                XmlSkillLevelInfo reply = (XmlSkillLevelInfo)response;
                DataContext dataContext = DataContext.getInstance();
                UserInfoDL userInfoDL = dataContext.getUserInfo();
                if (userInfoDL != null) {
                    // Server levels are 1-based, e.g. 1 maps to values()[0]; 0 or an out-of-range
                    // value throws ArrayIndexOutOfBoundsException.
                    userInfoDL.skillLevel = TRADER_SKILL_LEVEL.values()[reply.skillLevel - 1];
                }
                dataContext.setUserInfo(userInfoDL);
                BusProvider.getInstance().post(new ChangeLevelEvents.Out.Successful());
                return true;
            }

            // False keeps the listener registered for rejects of other requests and packets of
            // other types; skill level replies are not matched on processId here.
            return false;
        }
    };

    public DealingChangeLevelMaster(DealingConnection realConnection) {
        mRealConnection = realConnection;
        setupListener();
    }

    public void request(int skillLevel) {
        // Called on every request as well as in the constructor, so duplicate registration depends
        // on DealingConnection.
        setupListener();

        isCanceled = false;

        lastPacketProcessId = ProcessIdGenerator.getProcessId();

        mRealConnection.sendRequest(
                new NtChangeSkillLevel(
                        lastPacketProcessId,
                        skillLevel));
    }

    public void cancel() {
        isCanceled = true;
        // Requires user info to be loaded; a null getUserInfo() throws NullPointerException here.
        mRealConnection.sendRequest(new NtCancelRequest(DataContext.getInstance().getUserInfo().userId));

        mRealConnection.removePacketParts(lastPacketProcessId);
    }

    private void setupListener() {
        // Add listener
        mRealConnection.addResponseListener(mDealingResponseListener);
    }

}
