/*
 * Tests TelnetConnection against a local line server started for each test, and tests
 * DelimitedPacketReader on a line whose delimiter is split across two reads. setUp starts the
 * server thread, connects and waits for the open callback. tearDown disconnects, closes the server
 * socket and joins the thread.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.network.protocol.realtime.RealTimeProtocolComposer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class TelnetConnectionTest {

    private TelnetConnection mRealTimeConnection;
    private ServerSocket mServerSocket;
    private Thread mServerThread;

    /**
     * Starts a stand-in realtime server on 127.0.0.1 (ephemeral port) that answers each CRLF line:
     * "USER <name> <password>" gets "OK", anything else "BAD unknown command", the replies the
     * real server gives (see RealTimeResponseHandlers.SingleLine). Then connects to it and waits
     * until the connection reports itself open.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; the
        // socket listens only on the loopback address, with a backlog of 1.
        mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // accept is called once, so the server serves a single client; try-with-resources
                // closes the socket and both streams when the loop ends.
                try (Socket client = mServerSocket.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
                     Writer out = new OutputStreamWriter(client.getOutputStream(), "US-ASCII")) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.write(line.matches("USER \\S+ \\S+") ? "OK\r\n" : "BAD unknown command\r\n");
                        out.flush();
                    }
                } catch (Exception ignored) {
                    // server socket closed in tearDown, or client gone
                }
            }
        }, "realtime-stand-in");
        mServerThread.setDaemon(true);
        mServerThread.start();

        final CountDownLatch opened = new CountDownLatch(1);
        mRealTimeConnection = new TelnetConnection("127.0.0.1", mServerSocket.getLocalPort());
        // The listener is set before connect so the open callback can't be missed.
        mRealTimeConnection.setConnectionListener(new TelnetConnectionBaseListener() {
            @Override
            public void onConnectionOpened(String to) {
                opened.countDown();
            }
        });

        mRealTimeConnection.connect();

        // wait for connection
        Assert.assertTrue("connection not opened", opened.await(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        if (mRealTimeConnection != null) {
            mRealTimeConnection.disconnect();
        }
        // Closing the server socket also ends a thread still blocked in accept with an exception,
        // which the thread ignores.
        if (mServerSocket != null) {
            mServerSocket.close();
        }
        if (mServerThread != null) {
            mServerThread.join(5000);
        }
    }

    /**
     * A line cut after the delimiter's first byte is read whole once the rest arrives, also when
     * the line starts with the delimiter's last byte.
     */
    @Test
    public void testLineCutInsideTheDelimiter() throws Exception {
        DelimitedPacketReader reader = new DelimitedPacketReader("\r\n");
        // The first chunk ends with only the delimiter's first byte, so the test expects no line
        // yet.
        Assert.assertNull(reader.nextPacket(ByteBuffer.wrap("\nOK\r".getBytes("US-ASCII"))));
        // The test expects the second chunk's leading newline to complete the delimiter, so the
        // line returned is the first chunk without its trailing carriage return: a newline
        // followed by OK.
        byte[] line = reader.nextPacket(ByteBuffer.wrap("\nOK\r\n".getBytes("US-ASCII")));
        Assert.assertEquals("\nOK", new String(line, "US-ASCII"));
    }

    @Test
    public void testLoginAnonymous() throws Exception {
        RealTimeProtocolComposer composer = new RealTimeProtocolComposer();

        final CountDownLatch lock = new CountDownLatch(1);

        final StringBuilder sb = new StringBuilder();

        mRealTimeConnection.setConnectionListener(new TelnetConnectionBaseListener() {
            @Override
            public void onReceivedLine(String line) {
                super.onReceivedLine(line);
                // The latch opens on the first line received, so only the server's first reply is
                // checked.
                sb.append(line + "\r\n");
                lock.countDown();
            }
        });

        // sendLine appends CRLF, so the server reads the composed login as one line and answers OK
        // only if it has the form USER, name, password.
        mRealTimeConnection.sendLine(composer.composeLogin(new User("startfx", "123")));

        // The await result is ignored; on timeout the buffer stays empty and the assertion below
        // fails.
        lock.await(20, TimeUnit.SECONDS);
        Assert.assertTrue(sb.toString().startsWith("OK"));
    }

}
