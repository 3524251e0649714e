/*
 * Runs one TCP connection on its own thread with the naga NIO library. start launches run, which
 * picks an address, opens the socket, then loops: it writes queued BinaryData and polls for I/O
 * until stop is requested or the observer records a failure. Other threads call only send and
 * stop, which touch the queue and the volatile flag. A run that opens the socket reports
 * onConnectionOpened, then onConnectionError only if a failure was recorded, then
 * onConnectionClosed. A failed open reports onConnectionError alone.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import naga.NIOService;
import naga.NIOSocket;
import naga.PacketReader;
import naga.SocketObserver;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Поток, соединяющий с сервером, отправляющий данные из очереди и передающий ответ от сервера
 * в BinaryConnectionListener, который задается через setConnectionListener.
 */
public class BinaryConnectionRunner implements Runnable {
    private static final String TAG = BinaryConnectionRunner.class.getSimpleName();

    /**
     * Shared by every runner in the process and keyed by the host name given, so each host is
     * resolved once and successive connects to it rotate through its addresses; entries are never
     * removed.
     */
    private static volatile Map<String, ServerAddresses> sAddresses = new HashMap<String, ServerAddresses>();

    private SocketObserver mObserver = new BinaryObserver();

    private Queue<BinaryData> mBinaryQueue = new LinkedBlockingQueue<BinaryData>();

    /**
     * Volatile so that code on the run thread sees a stop requested from another thread.
     */
    private volatile boolean mStopRequested = false;

    private volatile BinaryConnectionListener mConnectionListener = new BinaryConnectionBaseListener();

    /**
     * Set by the observer when the connection breaks; a non-null value ends the loop and is
     * reported through onConnectionError.
     */
    private Exception mException = null;

    private String mAddress;
    private int mPort;
    private PacketReader mPacketReader;
    /**
     * True picks the next resolved address from the shared map on each run; false dials mAddress
     * exactly as given.
     */
    private final boolean mUseIterate;

    public BinaryConnectionRunner(final String address, final int port, PacketReader packetReader, final boolean useIterate) {
        mAddress = address;
        mPort = port;
        mPacketReader = packetReader;
        mUseIterate = useIterate;
    }

    public void setConnectionListener(final BinaryConnectionListener bcl) {
        if (bcl == null) {
            mConnectionListener = new BinaryConnectionBaseListener();
        } else {
            mConnectionListener = bcl;
        }
    }

    /**
     * Стартует процесс отслеживания очереди.
     */
    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Снимает процесс отслеживания очереди и идет на выход.
     * Если остались непереданные байтовые данные, они обработаны не будут.
     */
    public void stop() {
        // The loop notices the flag within one pass, which waits at most about 10 ms in
        // selectBlocking. It then closes the socket and reports onConnectionClosed, with no error
        // unless one was already recorded.
        mStopRequested = true;
    }

    /**
     * Запрашивает отправку данных.
     *
     * @param binaryData Байтовые данные, для отправки
     */
    public void send(final BinaryData binaryData) {
        mBinaryQueue.add(binaryData);
    }

    @Override
    public void run() {
        NIOService service = null;
        NIOSocket socket;
        String addr;
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("java.net.preferIPv6Addresses", "false");

            service = new NIOService();
            service.setBufferSize(1024 * 1024);
            if (mUseIterate) {
                addr = getAddress();
            } else {
                addr = mAddress;
            }
            // Short pause before opening; an interrupt here closes the service and ends the thread
            // with no callback at all.
            Thread.sleep(50, 0);
            socket = service.openSocket(addr, mPort);
            if (mPacketReader != null) {
                socket.setPacketReader(mPacketReader);
            }
            socket.listen(mObserver);

        } catch (IOException e) {
            FLog.v(TAG, "cannot open connection - " + e.getMessage());
            // Routed through the observer so that mException is set as for a broken connection;
            // the listener then gets onConnectionError alone, with no opened or closed callback.
            mObserver.connectionBroken(null, e);
            if (service != null) {
                service.close();
            }
            mConnectionListener.onConnectionError(e);
            return;
        } catch (InterruptedException e) {
            FLog.d(TAG, e.toString());
            service.close();
            return;
        }
        FLog.v(TAG, "connection opened. connected = true");
        // Reported right after listen is registered, not from the observer's connectionOpened,
        // which only logs.
        mConnectionListener.onConnectionOpened(addr);
        loop(service, socket);
        try {
            socket.socket().close();
            socket.close();
        } catch (Exception e) {
        }
        try {
            service.close();
        } catch (Exception e) {
        }
        // A failure is reported before onConnectionClosed; a user stop, including a peer EOF after
        // stop, gives only onConnectionClosed.
        if (mException != null) {
            FLog.v(TAG, "connection closed, reason - exception " + mException.getMessage() + ". connected = false");
            mConnectionListener.onConnectionError(mException);
        } else {
            FLog.v(TAG, "connection closed, reason - user. connected = false");
        }
        mConnectionListener.onConnectionClosed();
    }

    private class BinaryObserver implements SocketObserver {
        @Override
        public void packetSent(final NIOSocket socket, final Object tag) {
            BinaryData binaryData = (BinaryData) tag;
            FLog.v(TAG, " >>> binary >>> " + BinaryUtils.bytesToHex(binaryData.bytes));
            mConnectionListener.onSent(binaryData);
        }

        @Override
        public void packetReceived(final NIOSocket socket, final byte[] packet) {
            // Packets that arrive after stop are dropped, so the listener sees no data once stop
            // has been called.
            if (mStopRequested) return;

            FLog.v(TAG, " <<< binary <<< " + BinaryUtils.bytesToHex(packet));
            BinaryData binaryData = new BinaryData(packet, "received");
            mConnectionListener.onReceived(binaryData);
        }

        @Override
        public void connectionOpened(final NIOSocket socket) {
            FLog.d(TAG, socket.getIp());
        }

        @Override
        public void connectionBroken(final NIOSocket socket, final Exception exc) {
            // EOF means the peer closed the stream, and it counts as a failure only if no stop was
            // requested; any other exception is always recorded.
            if (!(exc instanceof EOFException)) {
                if (exc.getMessage() != null) {
                    FLog.v(TAG, "connection broken, " + exc.getMessage());
                } else {
                    FLog.v(TAG, "connection broken", exc);
                }
                mException = exc;
            } else {
                FLog.v(TAG, "connection closed by foreign host");
                if (!mStopRequested) {
                    mException = new Exception("connection closed by foreign host");
                }
            }
        }

        public void connectionClosed() {
        }
    }

    private void loop(NIOService nioService, NIOSocket socket) {
        try {
            while (true) {
                if (mStopRequested) {
                    break;
                }
                if (mException != null) {
                    break;
                }
                // Only one item is written per pass, so three queued items need three passes, each
                // followed by its own select.
                if (mBinaryQueue.size() > 0) {
                    if (socket != null) {
                        BinaryData binaryData = mBinaryQueue.poll();
                        socket.write(binaryData.bytes, binaryData);
                    }
                }
                // Waits up to 10 ms for socket events, which bounds how long a stop, a failure or
                // newly queued data goes unnoticed.
                nioService.selectBlocking(10);
            }
            FLog.v(TAG, "finish loop");
        } catch (IOException e) {
            FLog.v(TAG, "exception in loop", e);
        }
    }

    private String getAddress() {
        ServerAddresses serverAddress;
        // Runners on their own threads share the map, so it is read and filled under its lock.
        synchronized (sAddresses) {
            if (sAddresses.containsKey(mAddress)) {
                serverAddress = sAddresses.get(mAddress);
            } else {
                serverAddress = new ServerAddresses(mAddress);
                sAddresses.put(mAddress, serverAddress);
            }
        }
        return serverAddress.getNextAddress();
    }

    private static class ServerAddresses {
        private AbstractList<String> mAddresses;
        private String mMainAddress;
        private int mLastAddressPos = 0;

        public ServerAddresses(String mainAddress) {
            // Resolution happens once per host for the life of the process, because entries stay
            // in the static map.
            mAddresses = nslookup(mainAddress);
            mMainAddress = mainAddress;
        }

        public synchronized String getNextAddress() {
            if (mAddresses == null) {
                return mMainAddress;
            } else {
                // Wraps around: with addresses [a, b], calls return a, b, a, b and so on.
                if (mLastAddressPos >= mAddresses.size()) {
                    mLastAddressPos = 0;
                }
                return mAddresses.get(mLastAddressPos++);
            }
        }

        private AbstractList<String> nslookup(final String address) {
            AbstractList<String> result;
            try {
                result = new ArrayList<String>();
                InetAddress[] addresses = InetAddress.getAllByName(address);
                // An empty or unresolvable lookup yields null, and getNextAddress then falls back
                // to the host name itself.
                if (addresses.length < 1) {
                    result = null;
                } else {
                    for (InetAddress addr : addresses) {
                        result.add(addr.getHostAddress());
                    }
                }
            } catch (UnknownHostException exc) {
                result = null;
            }
            return result;
        }
    }
}
