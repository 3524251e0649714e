package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.TransportPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMessage;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class DealingConnectionTest {

    /** A fragment of an XML packet reaches no listener; the packet assembled at the last one does. */
    @Test
    public void fragmentsWaitForTheLastOne() throws Exception {
        // Backlog 1, since the connection connects once.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            final List<BasePacket> received = new ArrayList<BasePacket>();
            DealingConnection connection = new DealingConnection("127.0.0.1", server.getLocalPort());
            connection.addResponseListener(new DealingResponseListener() {
                @Override
                public boolean onResponse(BasePacket packet) {
                    received.add(packet);
                    return false;
                }
            });
            // The listener is added before connect, so no packet arrives unheard.
            connection.connect();
            try (Socket socket = server.accept()) {
                // Cut inside the attribute value, so this fragment alone is not well-formed XML.
                socket.getOutputStream().write(frame("<P MessageHead=\"wh", false));
                // Half a second of real time for the fragment to arrive. Nothing must reach the
                // listener.
                StubSession.idleFor(500);
                Assert.assertEquals(0, received.size());
                socket.getOutputStream().write(frame("ole\"/>", true));
                StubSession.waitFor("the message", () -> !received.isEmpty());
                Assert.assertEquals("whole", ((XmlMessage) received.get(0)).messageHead);
                connection.disconnect();
            }
        }
    }

    /** A message cut off by a disconnect is not joined to one reusing its processId after reconnecting. */
    @Test
    public void disconnectDropsUnfinishedFragments() throws Exception {
        // Backlog 2, for the connect and the reconnect.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            final List<BasePacket> received = new ArrayList<BasePacket>();
            DealingResponseListener listener = new DealingResponseListener() {
                @Override
                public boolean onResponse(BasePacket packet) {
                    received.add(packet);
                    return false;
                }
            };
            DealingConnection connection = new DealingConnection("127.0.0.1", server.getLocalPort());
            connection.connect();
            try (Socket first = server.accept()) {
                first.getOutputStream().write(frame("<P MessageHead=\"cut", false));
                StubSession.idleFor(500);
                connection.disconnect();
            }
            connection.addResponseListener(listener);
            connection.connect();
            try (Socket second = server.accept()) {
                second.getOutputStream().write(frame("<P MessageHead=\"whole\"/>", true));
                StubSession.waitFor("the message", () -> !received.isEmpty());
                // Had the cut fragment been kept, it would have been joined in front and the head
                // would not be whole.
                Assert.assertEquals("whole", ((XmlMessage) received.get(0)).messageHead);
                connection.disconnect();
            }
        }
    }

    private static byte[] frame(String xml, boolean isEnd) throws Exception {
        // Every frame is built with the same header values, so all fragments look like parts of
        // one message. Only the XML and isEnd differ.
        NtTerminalXML packet = new NtTerminalXML(5, NtTerminalXML.CodeTypeBitOptions.set(0, 2), new XmlMessage());
        packet.rawXml = xml.getBytes("UTF-8");
        packet.isEnd = isEnd;
        // Wrapped in TransportPacket for the bytes a server sends on the wire.
        return new TransportPacket(packet).toByteArray();
    }
}
