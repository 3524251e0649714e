/*
 * Runs a dealing protocol session over a BinaryConnection: outgoing packets are wrapped in a
 * TransportPacket and sent as bytes, and incoming bytes come back through InnerConnectionListener.
 * Received data, connection errors and connection-opened events are posted to a Handler created in
 * the constructor. There packets are parsed, NtTerminalXML fragments are joined per processId, and
 * the results go to the registered response and connection listeners. Response listeners are not
 * tied to a request: each one sees every dispatched packet until it returns true.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.BinaryConnection;
import org.fendarel.startfx.forex.club.trading.classes.BinaryConnectionBaseListener;
import org.fendarel.startfx.forex.club.trading.classes.BinaryData;
import org.fendarel.startfx.forex.club.trading.classes.SLog;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.ConnectionListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.TransportPacketReader;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.TransportPacket;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

public class DealingConnection {

    public final static String TAG = DealingConnection.class.getSimpleName();

    private InnerConnectionListener mInnerConnectionListener = new InnerConnectionListener();
    /**
     * Created with new Handler(), so it binds to the Looper of the thread that builds this object;
     * every posted callback runs on that thread, and construction fails on a thread without a
     * Looper.
     */
    private Handler mHandler;

    private String mAddress;
    private int mPort;
    private BinaryConnection mConnection;
    private String mName = "dealing";

    private Set<DealingResponseListener> mResponseListeners = new HashSet<DealingResponseListener>();
    private Set<ConnectionListener> mConnectionListeners = new HashSet<ConnectionListener>();

    /**
     * Maps a processId to the raw XML bytes received so far; an entry lives from its first
     * fragment until the end fragment arrives or removePacketParts or reset removes it.
     */
    private Map<Integer, ByteArrayOutputStream> mFragmentedNtTerminalXmlMap = new HashMap<Integer, ByteArrayOutputStream>();

    public DealingConnection(String address, int port) {
        mAddress = address;
        mPort = port;
        mConnection = new BinaryConnection(mAddress, mPort, new TransportPacketReader());
        mInnerConnectionListener = new InnerConnectionListener();
        mConnection.setConnectionListener(mInnerConnectionListener);
        mHandler = new Handler();
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void sendRequest(BasePacket packet) {
        sendRequest(packet, null);
    }

    /**
     * The listener is added before sending, so it is already registered when any reply is
     * dispatched; it then receives every incoming packet, not only this request's reply, until its
     * onResponse returns true. A null listener just sends.
     */
    public void sendRequest(BasePacket packet, DealingResponseListener listener) {
        if (listener != null) {
            mResponseListeners.add(listener);
        }
        TransportPacket transportPacket = new TransportPacket(packet);
        // The original packet travels as userData so onSent can log it next to the bytes.
        mConnection.send(new BinaryData(transportPacket.toByteArray(), packet));
    }

    public void connect() {
        mConnection.connect();
    }

    /**
     * Clears every connection and response listener, so callers must register again after
     * reconnecting, and drops the fragments of unfinished XML packets.
     */
    public void disconnect() {
        mConnection.disconnect();
        reset();
    }

    public void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    private void reset() {
        mConnectionListeners.clear();
        mResponseListeners.clear();
        mFragmentedNtTerminalXmlMap.clear();
    }

    private void notifyProtocolError(Exception e) {
        // Iterates a copy so a callback may add or remove connection listeners without a
        // ConcurrentModificationException.
        Collection<ConnectionListener> listeners = new ArrayList<ConnectionListener>(mConnectionListeners);
        for (ConnectionListener connectionListener : listeners) {
            connectionListener.onProtocolError(e);
        }
    }

    private void notifyConnectionError(Exception e) {
        Collection<ConnectionListener> listeners = new ArrayList<ConnectionListener>(mConnectionListeners);
        for (ConnectionListener connectionListener : listeners) {
            connectionListener.onConnectionError(e);
        }
    }

    private void notifyConnectionConnected(String address) {
        Collection<ConnectionListener> listeners = new ArrayList<ConnectionListener>(mConnectionListeners);
        for (ConnectionListener connectionListener : listeners) {
            connectionListener.onConnected(address);
        }
    }

    public void addResponseListener(DealingResponseListener listener) {
        mResponseListeners.add(listener);
    }

    public void removeResponseListener(DealingResponseListener listener) {
        mResponseListeners.remove(listener);
    }

    /**
     * Discards the partial XML collected for processId; fragments arriving later for the same id
     * start a fresh buffer.
     */
    public void removePacketParts(int processId) {
        mFragmentedNtTerminalXmlMap.remove(processId);
    }

    /**
     * Iterates a copy so listeners may register or unregister during dispatch; a listener added
     * meanwhile misses this packet, and those returning true are removed only after all have seen
     * it.
     */
    private void notifyListeners(BasePacket packet) {
        Set<DealingResponseListener> listeners = new HashSet<DealingResponseListener>(mResponseListeners);
        Set<DealingResponseListener> toBeRemoved = new HashSet<DealingResponseListener>();
        for (DealingResponseListener listener : listeners) {
            boolean removeIndicator = listener.onResponse(packet);
            if (removeIndicator) {
                toBeRemoved.add(listener);
            }
        }
        mResponseListeners.removeAll(toBeRemoved);
    }

    /**
     * Returns the buffer for processId, creating and storing an empty one on the first fragment.
     */
    private ByteArrayOutputStream safeGetFromXmlDataMap(int processId) {
        ByteArrayOutputStream xmlBuilder = mFragmentedNtTerminalXmlMap.get(processId);

        if (xmlBuilder == null) {
            xmlBuilder = new ByteArrayOutputStream();
            mFragmentedNtTerminalXmlMap.put(processId, xmlBuilder);
        }

        return xmlBuilder;
    }

    private class InnerConnectionListener extends BinaryConnectionBaseListener {

        /**
         * Only logs the sent packet and its bytes in hex; it runs directly, without posting to
         * mHandler.
         */
        @Override
        public void onSent(BinaryData binaryData) {
            final SLog sLog = new SLog();
            sLog.appendLine(" >>> " + mName + " >>> ");
            sLog.appendLine(binaryData.userData.toString());
            sLog.appendLine(BinaryUtils.bytesToHex(binaryData.bytes));
            sLog.appendLine(">>> ---------- >>>");
            sLog.log(DealingConnection.class, TAG, SLog.LogLevel.VERBOSE);
        }

        @Override
        public void onReceived(final BinaryData binaryData) {
            // All parsing and dispatch happen inside the posted Runnable, so response listeners
            // are called on the Handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FLog.v(TAG, " <<< " + mName + " <<< ");
                    try {
                        FLog.v(TAG, BinaryUtils.bytesToHex(binaryData.bytes));
                        // A ProtocolException thrown inside this try skips dispatch and reaches
                        // the connection listeners as a protocol error instead.
                        TransportPacket packet = TransportPacket.parseFrom(binaryData.bytes);
                        BasePacket receivedPacket = null;
                        if (packet.innerPacket != null) {
                            FLog.v(TAG, "known id=" + packet.packetId + ": " + packet.innerPacket.toString());
                            receivedPacket = packet.innerPacket;

                            // Each fragment is appended to its processId buffer; only the end
                            // fragment triggers parsing of the whole buffer and is dispatched.
                            if (receivedPacket instanceof NtTerminalXML) {
                                NtTerminalXML xmlPacket = (NtTerminalXML) receivedPacket;
                                ByteArrayOutputStream xmlBuilder = safeGetFromXmlDataMap(xmlPacket.processId);
                                try {
                                    xmlBuilder.write(xmlPacket.rawXml);
                                } catch (IOException e) {
                                    // The write into an in-memory buffer still declares the
                                    // checked IOException, which is rethrown unchecked here.
                                    throw new RuntimeException(e);
                                }
                                // Example: fragments for processId 7 with isEnd false, false, true
                                // are appended in order, and only the third triggers one parse of
                                // all three chunks; the first two dispatch nothing. A single
                                // packet with isEnd true takes the same path with a one-fragment
                                // buffer.
                                if (!xmlPacket.isEnd) {
                                    FLog.v(TAG, "it's part of fragmented " + NtTerminalXML.getClassNameBySubNodeType(xmlPacket.subNodeType) + ". will wait for final fragment and then assemble the packet");
                                    receivedPacket = null;
                                } else {
                                    // The end fragment's subNodeType and code type decide how the
                                    // whole buffer is parsed; a null result means an unknown type
                                    // and nothing is dispatched, otherwise the assembled packet is
                                    // given the fragments' processId.
                                    receivedPacket = NtTerminalXML.parseFromXml(xmlBuilder.toByteArray(), xmlPacket.subNodeType, xmlPacket.getCodeType());
                                    if (receivedPacket == null) {
                                        FLog.v(TAG, "unknown subNode type == " + xmlPacket.subNodeType + ". will be ignored");
                                    } else {
                                        ((BaseXMLPacket)receivedPacket).processId = xmlPacket.processId;
                                        FLog.v(TAG, "assembled xmlPacket = " + receivedPacket.toString());
                                    }
                                    // The buffer is dropped whether parsing succeeded or not, so a
                                    // later fragment with the same processId starts over.
                                    mFragmentedNtTerminalXmlMap.remove(xmlPacket.processId);
                                }
                            }
                        } else {
                            // Packets whose id TransportPacket does not recognise have no
                            // innerPacket and are only logged.
                            FLog.v(TAG, "unknown id " + packet.packetId + ". will be ignored");
                        }
                        FLog.v(TAG, " <<< ---------- <<< ");
                        if (receivedPacket != null) {
                            notifyListeners(receivedPacket);
                        }
                    } catch (ProtocolException e) {
                        FLog.v(TAG, " protocol exception, " + e.getMessage());
                        FLog.v(TAG, " <<< ---------- <<< ");
                        notifyProtocolError(e);
                    }
                }
            });
        }

        @Override
        public void onConnectionError(final Exception e) {
            // Logged immediately; the listener notification is posted to mHandler.
            FLog.v(TAG, "*** " + mName + " connection error ***", e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionError(e);
                }
            });
        }

        @Override
        public void onConnectionOpened(final String address) {
            super.onConnectionOpened(address);
            FLog.v(TAG, "*** " + mName + " connection opened ***");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionConnected(address);
                }
            });
        }

        @Override
        public void onConnectionClosed() {
            // Only logs: ConnectionListener has no callback for a closed connection, so listeners
            // are not told.
            super.onConnectionClosed();
            FLog.v(TAG, "*** " + mName + " connection closed ***");
        }
    }
}
