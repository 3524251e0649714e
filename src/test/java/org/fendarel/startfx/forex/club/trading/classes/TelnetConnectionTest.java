package org.fendarel.startfx.forex.club.trading.classes;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.network.protocol.realtime.RealTimeProtocolComposer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class TelnetConnectionTest {

    private TelnetConnection mRealTimeConnection;

    @Before
    public void setUp() throws Exception {
        mRealTimeConnection = new TelnetConnection("realtime-server.example", 443);

        mRealTimeConnection.connect();

        // wait for connection
        Thread.sleep(3000);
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
                sb.append(line + "\r\n");
                // Releases the wait on the first received line only; later lines may still append.
                lock.countDown();
            }
        });

        mRealTimeConnection.sendLine(composer.composeLogin(new User("startfx", "123")));

        // A timeout is not an error here; the assertion then fails on the empty buffer.
        lock.await(20, TimeUnit.SECONDS);
        Assert.assertTrue(sb.toString().startsWith("OK"));
    }

}
