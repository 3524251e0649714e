/*
 * Turns dealer messages into ShowDialogEvent.DealerMessage posts on the event bus. XML messages
 * come in through processMessage; each ID is shown at most once. A message that comes before the
 * UI has asked for the startup message is held in the static helper instead of shown. When a
 * subscriber registers for DealerMessage, the helper's producer posts the held message and marks
 * the startup message as asked for, so later messages go straight to a dialog. NtMessage packets
 * from the connection are shown with an empty header, and messages that ask for a reply are
 * confirmed.
 */
package org.fendarel.startfx.forex.club.trading.services;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.CloseAppEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReceivedMessage;

public class DealingMessageMaster {

    /**
     * The static helper keeps state across instances. Seen message IDs, the pending startup
     * message and whether the UI has asked for it therefore survive recreating this master, until
     * CloseAppEvent ends them.
     */
    private static final StaticHelper mHelper = new StaticHelper();

    private DealingConnection mConnection;

    /**
     * Stays registered for every packet; only NtMessage is acted on.
     */
    private DealingResponseListener mDealingResponseListener = new DealingResponseListener() {
        @Override
        public boolean onResponse(BasePacket response) {
            if (response instanceof NtMessage) {
                NtMessage responseMsg = (NtMessage) response;
                showDialog("", responseMsg.getMessage());
            }
            return false;
        }
    };

    public DealingMessageMaster(DealingConnection connection) {
        BusProvider.getInstance().register(this);
        mConnection = connection;
        setupListener();
    }

    private void sendMessageConfirm(XmlMessage message) {
        // The confirmation sends the message's ID and type back over the connection.
        XmlReceivedMessage receivedMessage = new XmlReceivedMessage();
        receivedMessage.messageId = message.messageId;
        receivedMessage.messageType = message.messageType;
        mConnection.sendRequest(new NtTerminalXML(ProcessIdGenerator.getProcessId(), NtTerminalXML.CodeTypeBitOptions.set(0, 2), receivedMessage));
    }

    public void processMessage(XmlMessage message) {
        // A repeated ID shows nothing but is still confirmed when needReply is set. Before the
        // startup request only the latest new message is kept, and it overwrites any earlier held
        // one.
        if (!mHelper.mReceivedMessageIds.contains(message.messageId)) {
            if (!mHelper.mStartupMessageRequested) {
                mHelper.mXmlDealerMessage = message;
            } else {
                showDialog(message.messageHead, message.messageBody);
            }
        }
        mHelper.mReceivedMessageIds.add(message.messageId);
        if (message.needReply) {
            sendMessageConfirm(message);
        }
    }

    private void showDialog(String header, String body) {
        BusProvider.getInstance().post(new ShowDialogEvent.DealerMessage(header, body));
    }

    private void setupListener() {
        mConnection.addResponseListener(mDealingResponseListener);
    }

    public static class StaticHelper {
        XmlMessage mXmlDealerMessage;
        private boolean mStartupMessageRequested;
        Set<Long> mReceivedMessageIds = new HashSet<Long>();

        public StaticHelper() {
            // Registers on the bus once, when the single static instance is created.
            BusProvider.getInstance().register(this);
        }

        @Subscribe
        public void onAppClose(CloseAppEvent event) {
            // Every piece of shared state goes back to its start, so the next run holds its first
            // message again.
            mReceivedMessageIds.clear();
            mXmlDealerMessage = null;
            mStartupMessageRequested = false;
        }

        @Produce
        public ShowDialogEvent.DealerMessage produceDealerMessage() {
            // The message is posted directly and null is returned, so the producer yields nothing
            // itself. The startup message is delivered at most once; once the UI has asked,
            // later messages are shown as they arrive.
            if (mXmlDealerMessage != null && !mStartupMessageRequested) {
                BusProvider.getInstance().post(new ShowDialogEvent.DealerMessage(mXmlDealerMessage.messageHead, mXmlDealerMessage.messageBody));
            }
            mStartupMessageRequested = true;
            return null;
        }
    }

}
