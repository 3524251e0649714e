/*
 * Stand-in for the dealing server: one localhost port serves both dealing connections, REAL and
 * DEALER, told apart by the first packet (NtLoginMD = REAL, NtLoginMDDlr = DEALER). It speaks the
 * app's binary protocol (network.protocol.dealing, see TransportPacket's javadoc) with the app's
 * own packet classes, keeps accounts (balance, positions, closed positions, skill level, quote
 * type) and trades at the prices of Market. The choices of this stand-in are in the class
 * javadoc.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.fendarel.startfx.forex.club.trading.classes.BOOLTransformer;
import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.ProtocolException;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.TransportPacketReader;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtInit;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtInitEnd;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtLoginAcceptEx;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtPing;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtRejectMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtServerVersionInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtUserStateInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.TransportPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelProcess;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangePassMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtChangeQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInitControl;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecute;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecuteProcessed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtLoginMDDlr;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChanged;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtPasswordChangedFailed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtRequote;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtTraderOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlAccountFundingURLResponse;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlFixPrice;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlMakeDealQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlOrderConfirm;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlRequestPriceQuoteRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChDepoMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeDepoConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtChangeSkillLevel;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtLoginMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtNotWorkTime;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtPlatformInformation;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtTariffName;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlInstruments;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMarginCalculateConfig;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlPositions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReceivedMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportReply;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlSkillLevelInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlUserInfo;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * The dealing server of the stand-in world.
 * <ul>
 * <li>Accounts: a built-in demo account "demo"/"demo" (10 000 USD); {@link #addAccount} adds
 * more. Logins are matched without case, passwords exactly.</li>
 * <li>Positions are netted: one open position per instrument, with a signed lot (+ buy, - sell),
 * an average price and optional take-profit and stop-loss amounts in USD. A deal against the
 * position reduces, closes or turns it and the realised P/L goes to the balance. Every deal pays
 * a commission of {@link #COMMISSION_PER_UNIT} USD per unit of lot, taken from the balance at
 * once. Margin is notional in USD / {@link #LEVERAGE}.</li>
 * <li>Prices: buying goes at Market's ask, selling at its bid. An instant deal goes at the rate the
 * client asked for when it lies within marketRange ticks of that price, now or at the time of the
 * client's quote if that is at most {@link #QUOTE_MAX_AGE_MS} old; else the server requotes the
 * market rate. With the range {@link #ACTUAL_RANGE} ("actual price") it goes at the current price.
 * A fixed-price deal goes at the quoted price while the quote is valid.</li>
 * <li>Every {@link #LIMIT_CHECK_MS} ms the server closes positions whose P/L reached their take
 * profit or stop loss, and all positions of an account whose equity fell below
 * {@link #STOP_OUT_LEVEL} of its margin. Such closes are listed in XmlPositions (ClosedId,
 * HitTP/HitSL) until the client confirms them with NtConfirmMD. Closes by the client are not
 * listed there (the client would take them for automatic ones) but are in the reports.</li>
 * <li>After every change the account's REAL connections get XmlPositions and XmlUserInfo.</li>
 * </ul>
 * All state is guarded by one lock; each connection has a reader thread, and one scheduler thread
 * runs the timeouts and the limit checks.
 */
public class DealingServer {

    public static final String DEMO_LOGIN = "demo";
    public static final String DEMO_PASSWORD = "demo";
    public static final double DEFAULT_BALANCE = 10000;

    /** The terminal version the client sends in its login packets. */
    public static final int LOGIN_VERSION = 163;
    /** NtRejectMD.subCode after login: the login was used in another terminal. */
    public static final int SUBCODE_OTHER_TERMINAL = 164;

    public static final int MIN_LOT = 1000;
    public static final int STEP_LOT = 1000;
    public static final int MAX_LOT = 1000000;
    public static final int MAX_LOT_DEAL = 500000;
    public static final BigDecimal COMMISSION_PER_UNIT = new BigDecimal("0.00002");
    public static final double LEVERAGE = 100;
    public static final double STOP_OUT_LEVEL = 0.2;
    public static final int MIN_RANGE = 0;
    public static final int MAX_RANGE = 50;
    public static final int DEFAULT_RANGE = 5;
    /** The range -1 as the unsigned 16-bit value it travels as: deals go at the current price. */
    public static final int ACTUAL_RANGE = 65535;
    public static final int BTN_CANCEL_INSTANT_MS = 3000;
    public static final long LIMIT_CHECK_MS = 200;
    /** How long a quote the client saw is honoured (the time of NtInstantExecute, 1 s resolution). */
    public static final long QUOTE_MAX_AGE_MS = 3000;
    /** TDateTime of 1970-01-01. */
    private static final double DELPHI_UNIX_EPOCH_DAYS = 25569.0;
    public static final double MAX_DEMO_DEPOSIT = 10000000;

    /** NtRejectMD.offsetCode of a refused login. */
    public static final int LOGIN_WRONG_PASSWORD = 1;
    public static final int LOGIN_BAD_VERSION = 2;

    /** XmlRejectMessage.ErrorId values. */
    public static final int ERR_BAD_REQUEST = 10;
    public static final int ERR_UNKNOWN_INSTRUMENT = 11;
    public static final int ERR_INVALID_LOT = 12;
    public static final int ERR_NO_POSITION = 13;
    public static final int ERR_NO_MONEY = 14;
    public static final int ERR_REQUOTE_EXPIRED = 15;
    public static final int ERR_PRICE_EXPIRED = 16;
    public static final int ERR_CANCELED = 17;
    public static final int ERR_INVALID_LIMITS = 18;
    public static final int ERR_INVALID_RANGE = 19;
    public static final int ERR_INVALID_LEVEL = 20;
    public static final int ERR_NOT_DEMO = 21;
    public static final int ERR_INVALID_DEPOSIT = 22;
    public static final int ERR_INVALID_PAYMENT = 23;

    /** NtPasswordChangedFailed.codeError values. */
    public static final int PASSWORD_WRONG_OLD = 1;
    public static final int PASSWORD_TOO_SHORT = 2;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Largest XML piece in one NtTerminalXML frame; longer XML goes in fragments. */
    private static final int XML_FRAGMENT = 60000;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final int mRequestedPort;
    private final Object mLock = new Object();
    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final List<Conn> mConns = new CopyOnWriteArrayList<Conn>();
    private final Map<Integer, Payment> mPayments = new TreeMap<Integer, Payment>();

    private ServerSocket mServerSocket;
    private Thread mAcceptThread;
    private ScheduledExecutorService mScheduler;
    private volatile boolean mStopped;

    private int mNextAccountId = 1001;
    private int mNextClosedId = 1;
    private int mNextPaymentId = 1;
    private int mNextServerProcessId = 1;
    private long mNextMessageId = System.currentTimeMillis() / 1000;

    private String mNotWorkTime;
    private String mPaymentBaseUrl;
    private int mRequoteTimeoutMs = 5000;
    private int mPriceValidMs = 5000;

    public DealingServer(int port) {
        mRequestedPort = port;
        synchronized (mLock) {
            addAccount(DEMO_LOGIN, DEMO_PASSWORD, true, DEFAULT_BALANCE);
        }
    }

    // ================================================================================
    // life cycle
    // ================================================================================

    public void start() throws IOException {
        mServerSocket = new ServerSocket(mRequestedPort, 50, InetAddress.getByName("127.0.0.1"));
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    checkLimits();
                }
            }
        }, LIMIT_CHECK_MS, LIMIT_CHECK_MS, TimeUnit.MILLISECONDS);
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "DealingServer-accept");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public int getPort() {
        return mServerSocket == null ? mRequestedPort : mServerSocket.getLocalPort();
    }

    public void stop() {
        mStopped = true;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Conn conn : mConns) {
            conn.close();
        }
        if (mScheduler != null) {
            mScheduler.shutdownNow();
        }
    }

    /** Ends every session as a server restart does, but keeps listening on its port. */
    public void dropConnections() {
        for (Conn conn : mConns) {
            conn.close();
        }
    }

    private void acceptLoop() {
        while (!mStopped) {
            try {
                Socket socket = mServerSocket.accept();
                socket.setTcpNoDelay(true);
                Conn conn = new Conn(socket);
                mConns.add(conn);
                Thread reader = new Thread(conn, "DealingServer-conn-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!mStopped) {
                    log("accept failed: " + e);
                }
                return;
            }
        }
    }

    // ================================================================================
    // accounts and settings (for tests and the other stand-ins)
    // ================================================================================

    /** Adds a demo account with {@link #DEFAULT_BALANCE}, or sets the password of an existing one. */
    public void addAccount(String login, String password) {
        synchronized (mLock) {
            Account account = mAccounts.get(key(login));
            if (account != null) {
                account.password = password;
            } else {
                addAccount(login, password, true, DEFAULT_BALANCE);
            }
        }
    }

    /** Adds an account, replacing one of the same login. */
    public void addAccount(String login, String password, boolean demo, double balance) {
        synchronized (mLock) {
            Account account = new Account(mNextAccountId++, login, password, demo, money(BigDecimal.valueOf(balance)));
            mAccounts.put(key(login), account);
        }
    }

    /** A non-null message blocks the login of the account (NtUserStateInfo); null unblocks it. */
    public void setBlocked(String login, String message) {
        synchronized (mLock) {
            account(login).blockedMessage = message;
        }
    }

    /**
     * A non-null description closes the market: logins get NtNotWorkTime on DEALER and deals are
     * answered with it. Null opens the market again.
     */
    public void setNotWorkTime(String description) {
        synchronized (mLock) {
            mNotWorkTime = description;
        }
    }

    public void setRequoteTimeoutMs(int ms) {
        synchronized (mLock) {
            mRequoteTimeoutMs = ms;
        }
    }

    public void setPriceValidMs(int ms) {
        synchronized (mLock) {
            mPriceValidMs = ms;
        }
    }

    /** Where the payment pages live; by default http://127.0.0.1:&lt;this server's port&gt;. */
    public void setPaymentBaseUrl(String baseUrl) {
        synchronized (mLock) {
            mPaymentBaseUrl = baseUrl;
        }
    }

    public double getBalance(String login) {
        synchronized (mLock) {
            return account(login).balance.doubleValue();
        }
    }

    public String getPassword(String login) {
        synchronized (mLock) {
            return account(login).password;
        }
    }

    public int getSkillLevel(String login) {
        synchronized (mLock) {
            return account(login).skillLevel;
        }
    }

    /** Sets the skill level (1 = LEVEL1) the account has from its next login on. */
    public void setSkillLevel(String login, int level) {
        synchronized (mLock) {
            account(login).skillLevel = level;
        }
    }

    /** 1 instant execution, 0 price request. */
    public int getQuoteType(String login) {
        synchronized (mLock) {
            return account(login).quoteType;
        }
    }

    public int getMarketRange(String login) {
        synchronized (mLock) {
            return account(login).marketRange;
        }
    }

    /** The range the account's last instant deal asked for, or -1 before the first. */
    public int getLastDealRange(String login) {
        synchronized (mLock) {
            return account(login).lastDealRange;
        }
    }

    /** The signed lot of the open position on the instrument, 0 if none. */
    public long getPositionLot(String login, int instrumentId) {
        synchronized (mLock) {
            Position position = account(login).open.get(instrumentId);
            return position == null ? 0 : position.lot;
        }
    }

    /** The take profit and stop loss of the open position in USD, null where not set. */
    public BigDecimal[] getPositionLimits(String login, int instrumentId) {
        synchronized (mLock) {
            Position position = account(login).open.get(instrumentId);
            return position == null ? null : new BigDecimal[]{position.tp, position.sl};
        }
    }

    /** The closedIds of automatic closes the client has not confirmed yet. */
    public List<Integer> getUnconfirmedClosedIds(String login) {
        synchronized (mLock) {
            List<Integer> ids = new ArrayList<Integer>();
            for (Closed closed : account(login).autoClosed) {
                ids.add(closed.closedId);
            }
            return ids;
        }
    }

    /** How many closed positions the account has, by the client or automatically. */
    public int getClosedCount(String login) {
        synchronized (mLock) {
            return account(login).history.size();
        }
    }

    public int getPingCount(String login) {
        synchronized (mLock) {
            return account(login).pings;
        }
    }

    /**
     * Sends a dealer message (XmlMessage, NeedReply) to the account's REAL connections, or keeps
     * it for the next login (only the latest one kept is sent then).
     *
     * @return the MessageId.
     */
    public long sendMessage(String login, String head, String body) {
        synchronized (mLock) {
            Account account = account(login);
            XmlMessage message = new XmlMessage();
            message.messageId = ++mNextMessageId;
            message.messageType = 1;
            message.messageHead = head;
            message.messageBody = body;
            message.needReply = true;
            boolean sent = false;
            for (Conn conn : readyConns(account, true)) {
                conn.sendXml(nextServerProcessId(), null, message);
                sent = true;
            }
            if (!sent) {
                account.pendingMessage = message;
            }
            return message.messageId;
        }
    }

    /** True once the client has answered the message with XmlReceivedMessage. */
    public boolean isMessageConfirmed(String login, long messageId) {
        synchronized (mLock) {
            return account(login).confirmedMessageIds.contains(messageId);
        }
    }

    /**
     * A payment page asked for with XmlAccountFundingURLRequest: {login, payPlugin, amount,
     * currency, clientAccountId, paid}, or null.
     */
    public String[] getPayment(int paymentId) {
        synchronized (mLock) {
            Payment payment = mPayments.get(paymentId);
            return payment == null ? null : new String[]{payment.login, payment.payPlugin,
                    payment.amount.toPlainString(), payment.currency, payment.clientAccountId,
                    Boolean.toString(payment.paid)};
        }
    }

    /**
     * Marks the payment paid and credits its amount to the account (pushing XmlUserInfo).
     *
     * @return false if there is no such unpaid payment.
     */
    public boolean completePayment(int paymentId) {
        synchronized (mLock) {
            Payment payment = mPayments.get(paymentId);
            if (payment == null || payment.paid) {
                return false;
            }
            payment.paid = true;
            Account account = account(payment.login);
            account.balance = money(account.balance.add(payment.amount));
            pushUserInfo(account);
            return true;
        }
    }

    // ================================================================================
    // the model
    // ================================================================================

    private static final class Account {
        final int id;
        final String login;
        String password;
        final boolean demo;
        BigDecimal balance;
        int skillLevel = 1;
        int quoteType = 1;
        int marketRange = DEFAULT_RANGE;
        int lastDealRange = -1;
        String blockedMessage;
        /** Open positions by instrument id. */
        final Map<Integer, Position> open = new TreeMap<Integer, Position>();
        /** Every closed position, for the reports. */
        final List<Closed> history = new ArrayList<Closed>();
        /** Closed by take profit, stop loss or stop out, not yet confirmed with NtConfirmMD. */
        final List<Closed> autoClosed = new ArrayList<Closed>();
        final List<Long> confirmedMessageIds = new ArrayList<Long>();
        XmlMessage pendingMessage;
        int pings;

        Account(int id, String login, String password, boolean demo, BigDecimal balance) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.demo = demo;
            this.balance = balance;
        }
    }

    private static final class Position {
        final Market.Instrument instrument;
        long lot;
        BigDecimal price;
        /** Take profit and stop loss in USD; null = none. */
        BigDecimal tp;
        BigDecimal sl;
        BigDecimal commission = BigDecimal.ZERO;
        Date opened;
        Date lastChange;

        Position(Market.Instrument instrument, long lot, BigDecimal price, Date now) {
            this.instrument = instrument;
            this.lot = lot;
            this.price = price;
            this.opened = now;
            this.lastChange = now;
        }
    }

    private static final class Closed {
        int closedId;
        Market.Instrument instrument;
        /** The signed lot of the position part closed. */
        long lot;
        BigDecimal openPrice;
        BigDecimal closePrice;
        BigDecimal pl;
        BigDecimal tp;
        BigDecimal sl;
        BigDecimal commission;
        Date opened;
        Date closedAt;
        boolean hitTP;
        boolean hitSL;
        String reason;
    }

    private static final class Payment {
        int id;
        String login;
        String payPlugin;
        BigDecimal amount;
        String currency;
        String clientAccountId;
        boolean paid;
    }

    /** A requote waiting for the client's confirmation. */
    private static final class Requote {
        int rate;
        ScheduledFuture<?> expiry;
    }

    /** A fixed price waiting for the client's confirmation. */
    private static final class FixQuote {
        int instrumentId;
        long lot;
        BigDecimal price;
        BigDecimal commission;
        int processId;
        ScheduledFuture<?> expiry;
    }

    /** The outcome of one executed deal. */
    private static final class Deal {
        long reportedLot;
        int rate;
        BigDecimal commission;
        BigDecimal pl = BigDecimal.ZERO;
        BigDecimal tp;
        BigDecimal sl;
    }

    private static String key(String login) {
        return login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
    }

    private Account account(String login) {
        Account account = mAccounts.get(key(login));
        if (account == null) {
            throw new IllegalArgumentException("no account " + login);
        }
        return account;
    }

    private List<Conn> readyConns(Account account, boolean real) {
        List<Conn> result = new ArrayList<Conn>();
        for (Conn conn : mConns) {
            if (conn.account == account && conn.real == real && conn.ready && !conn.closed) {
                result.add(conn);
            }
        }
        return result;
    }

    private int nextServerProcessId() {
        return mNextServerProcessId++;
    }

    // ================================================================================
    // one connection
    // ================================================================================

    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        final TransportPacketReader reader = new TransportPacketReader();
        final Map<Integer, ByteArrayOutputStream> fragments = new HashMap<Integer, ByteArrayOutputStream>();
        /** Pending requotes by processId (DEALER). */
        final Map<Integer, Requote> requotes = new HashMap<Integer, Requote>();
        /** The fixed price offered last (DEALER). */
        FixQuote quote;
        /** Decided by the first packet. */
        boolean real;
        /** Set when the login is accepted; null before, or after another terminal took over. */
        Account account;
        /** NtInitEnd sent. */
        boolean ready;
        volatile boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            ByteBuffer buffer = ByteBuffer.allocate(TransportPacket.MAX_FRAME_SIZE);
            try {
                InputStream in = socket.getInputStream();
                while (!closed) {
                    int n = in.read(buffer.array(), buffer.position(), buffer.remaining());
                    if (n < 0) {
                        break;
                    }
                    buffer.position(buffer.position() + n);
                    buffer.flip();
                    byte[] frame;
                    while ((frame = reader.nextPacket(buffer)) != null) {
                        onFrame(frame);
                    }
                    buffer.compact();
                }
            } catch (IOException e) {
                if (!closed && !mStopped && !(e instanceof SocketException)) {
                    log("connection error: " + e);
                }
            } finally {
                close();
            }
        }

        private void onFrame(byte[] frame) {
            TransportPacket packet;
            try {
                packet = TransportPacket.parseFrom(frame);
            } catch (ProtocolException e) {
                log("bad frame: " + e.getMessage());
                return;
            }
            if (packet.innerPacket == null) {
                log("unknown packet id " + packet.packetId);
                return;
            }
            synchronized (mLock) {
                if (closed) {
                    return;
                }
                try {
                    handle(this, packet.innerPacket);
                } catch (RuntimeException e) {
                    log("failed on " + packet.innerPacket + ": " + e);
                    e.printStackTrace();
                }
            }
        }

        /** Joins NtTerminalXML fragments; returns the whole XML on the last one, else null. */
        String joinXml(NtTerminalXML xml) {
            ByteArrayOutputStream parts = fragments.get(xml.processId);
            if (parts == null) {
                parts = new ByteArrayOutputStream();
                fragments.put(xml.processId, parts);
            }
            parts.write(xml.rawXml, 0, xml.rawXml.length);
            if (!xml.isEnd) {
                return null;
            }
            fragments.remove(xml.processId);
            return new String(parts.toByteArray(), UTF8);
        }

        void send(BasePacket packet) {
            if (closed) {
                return;
            }
            byte[] bytes = new TransportPacket(packet).toByteArray();
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Sends an XML packet in NtTerminalXML frames, cut into fragments when long. */
        void sendXml(int processId, BitOptions<NtTerminalXML.CodeTypeBitOptions> codeType, BaseXMLPacket body) {
            sendXml(processId, codeType, body, writeXml(body));
        }

        void sendXml(int processId, BitOptions<NtTerminalXML.CodeTypeBitOptions> codeType, BaseXMLPacket body, String xml) {
            if (codeType == null) {
                codeType = NtTerminalXML.CodeTypeBitOptions.set(0, 2);
            }
            NtTerminalXML packet = new NtTerminalXML(processId, codeType, body);
            byte[] bytes = xml.getBytes(UTF8);
            int offset = 0;
            do {
                int end = Math.min(bytes.length, offset + XML_FRAGMENT);
                packet.rawXml = Arrays.copyOfRange(bytes, offset, end);
                packet.isEnd = end == bytes.length;
                send(packet);
                offset = end;
            } while (offset < bytes.length);
        }

        void reject(int processId, int errorId, String message) {
            XmlRejectMessage reject = new XmlRejectMessage();
            reject.errorId = errorId;
            reject.message = message;
            reject.head = "Dealer";
            sendXml(processId, null, reject);
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            mConns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ================================================================================
    // dispatch
    // ================================================================================

    private void handle(Conn c, BasePacket p) {
        if (p instanceof NtLoginMD) {
            NtLoginMD login = (NtLoginMD) p;
            login(c, true, login.version, login.login, login.password);
        } else if (p instanceof NtLoginMDDlr) {
            NtLoginMDDlr login = (NtLoginMDDlr) p;
            login(c, false, login.version, login.login, login.password);
        } else if (p instanceof NtPing) {
            if (c.account != null) {
                c.account.pings++;
            }
        } else if (c.account == null) {
            log("ignored before login: " + p);
        } else if (p instanceof NtInit) {
            init(c);
        } else if (p instanceof NtPlatformInformation) {
            // The terminal describes itself; nothing to answer.
        } else if (p instanceof NtTerminalXML) {
            NtTerminalXML xml = (NtTerminalXML) p;
            String text = c.joinXml(xml);
            if (text != null) {
                onXml(c, xml, text);
            }
        } else if (c.real) {
            handleReal(c, p);
        } else {
            handleDealer(c, p);
        }
    }

    private void handleReal(Conn c, BasePacket p) {
        if (p instanceof NtChDepoMD) {
            changeDeposit(c, ((NtChDepoMD) p).deposit);
        } else if (p instanceof NtChangeSkillLevel) {
            changeSkillLevel(c, (NtChangeSkillLevel) p);
        } else if (p instanceof NtConfirmMD) {
            confirmClosed(c.account, ((NtConfirmMD) p).closedId);
        } else if (p instanceof NtCancelRequest) {
            // Reports are answered at once, so there is nothing left to cancel.
        } else {
            log("unexpected on REAL: " + p);
        }
    }

    private void handleDealer(Conn c, BasePacket p) {
        if (p instanceof NtInstantExecute) {
            instantExecute(c, (NtInstantExecute) p);
        } else if (p instanceof NtCancelProcess) {
            cancelProcess(c, ((NtCancelProcess) p).processId);
        } else if (p instanceof NtInstantExecuteProcessed) {
            // The client's acknowledgement of NtDealerExecuted: nothing to answer.
        } else if (p instanceof NtCancelRequest) {
            dropQuote(c);
        } else if (p instanceof NtChangeQuoteType) {
            changeQuoteType(c, (NtChangeQuoteType) p);
        } else if (p instanceof NtChangePassMD) {
            changePassword(c, (NtChangePassMD) p);
        } else {
            log("unexpected on DEALER: " + p);
        }
    }

    private void onXml(Conn c, NtTerminalXML xml, String text) {
        int pid = xml.processId;
        try {
            if (xml.subNodeType == subNodeType(XmlReceivedMessage.class)) {
                XmlReceivedMessage received = readXml(XmlReceivedMessage.class, text);
                c.account.confirmedMessageIds.add(received.messageId);
            } else if (c.real && xml.subNodeType == subNodeType(XmlReportRequest.class)) {
                report(c, pid, readXml(XmlReportRequest.class, text));
            } else if (!c.real && xml.subNodeType == subNodeType(XmlRequestPriceQuoteRequest.class)) {
                priceRequest(c, pid, readXml(XmlRequestPriceQuoteRequest.class, text));
            } else if (!c.real && xml.subNodeType == subNodeType(XmlMakeDealQuoteRequest.class)) {
                XmlMakeDealQuoteRequest request = readXml(XmlMakeDealQuoteRequest.class, text);
                if (request.subCode == 3) {
                    changeLimits(c, pid, request);
                } else {
                    fixedDeal(c, pid, request);
                }
            } else if (!c.real && xml.subNodeType == subNodeType(XmlAccountFundingURLRequest.class)) {
                accountFunding(c, pid, xml.getCodeType(), readXml(XmlAccountFundingURLRequest.class, text));
            } else {
                log("unexpected XML " + NtTerminalXML.getClassNameBySubNodeType(xml.subNodeType) + " on " + (c.real ? "REAL" : "DEALER"));
            }
        } catch (Exception e) {
            log("bad XML request: " + e);
            c.reject(pid, ERR_BAD_REQUEST, "Bad request");
        }
    }

    private static Map<String, Integer> sSubNodeTypes;

    /** The subNodeType that NtTerminalXML gives the class, looked up in its class name table. */
    private static synchronized int subNodeType(Class<? extends BaseXMLPacket> type) {
        if (sSubNodeTypes == null) {
            sSubNodeTypes = new HashMap<String, Integer>();
            for (int i = 0; i <= 0xFFFF; i++) {
                sSubNodeTypes.put(NtTerminalXML.getClassNameBySubNodeType(i), i);
            }
        }
        Integer subNodeType = sSubNodeTypes.get(type.getSimpleName());
        if (subNodeType == null) {
            throw new IllegalStateException("no subNodeType for " + type.getName());
        }
        return subNodeType;
    }

    // ================================================================================
    // login
    // ================================================================================

    private void login(Conn c, boolean real, int version, String login, String password) {
        c.real = real;
        Account account = mAccounts.get(key(login));
        if (account == null || !account.password.equals(password)) {
            c.send(rejectMD(0, LOGIN_WRONG_PASSWORD, "Invalid login or password"));
            return;
        }
        if (version != LOGIN_VERSION) {
            c.send(rejectMD(0, LOGIN_BAD_VERSION, "Unsupported terminal version " + version));
            return;
        }
        if (account.blockedMessage != null) {
            NtUserStateInfo blocked = new NtUserStateInfo();
            blocked.message = account.blockedMessage;
            c.send(blocked);
            return;
        }
        for (Conn other : mConns) {
            if (other != c && other.account == account && other.real == real) {
                // Another terminal took over: the old REAL connection is told, both old ones
                // stop getting this account's data.
                if (real && other.ready) {
                    other.send(rejectMD(SUBCODE_OTHER_TERMINAL, 0, "The login " + account.login + " was used in another terminal"));
                }
                other.account = null;
            }
        }
        c.account = account;
        NtLoginAcceptEx accept = new NtLoginAcceptEx();
        accept.loginId = account.id;
        c.send(accept);
    }

    private static NtRejectMD rejectMD(int subCode, int offsetCode, String description) {
        NtRejectMD reject = new NtRejectMD();
        reject.subCode = subCode;
        reject.offsetCode = offsetCode;
        reject.description = description;
        return reject;
    }

    private void init(Conn c) {
        Account account = c.account;
        if (c.real) {
            c.sendXml(0, null, userInfo(account));
            NtTariffName tariff = new NtTariffName();
            tariff.tariffID = account.demo ? 101 : 201;
            tariff.tariffName = "micro";
            c.send(tariff);
            c.sendXml(0, null, instruments());
            c.sendXml(0, null, marginConfig());
            c.sendXml(0, null, positions(account));
            c.sendXml(0, null, skillLevel(account));
            NtTraderOptions options = new NtTraderOptions();
            options.options = new BitOptions(NtTraderOptions.OPTIONS_SIZE, new int[0]);
            c.send(options);
            c.send(version());
            if (account.pendingMessage != null) {
                c.sendXml(nextServerProcessId(), null, account.pendingMessage);
                account.pendingMessage = null;
            }
        } else {
            c.send(quoteType(account));
            NtInitControl control = new NtInitControl();
            control.btnCancelInstantMs = BTN_CANCEL_INSTANT_MS;
            c.send(control);
            c.send(version());
            if (mNotWorkTime != null) {
                c.send(notWorkTime());
            }
        }
        c.send(new NtInitEnd());
        c.ready = true;
    }

    private static NtServerVersionInfo version() {
        NtServerVersionInfo version = new NtServerVersionInfo();
        version.major = 1;
        version.minor = 0;
        version.release = 0;
        version.build = 1;
        return version;
    }

    private NtNotWorkTime notWorkTime() {
        NtNotWorkTime notWorkTime = new NtNotWorkTime();
        notWorkTime.description = mNotWorkTime;
        return notWorkTime;
    }

    private static NtQuoteType quoteType(Account account) {
        NtQuoteType quoteType = new NtQuoteType();
        quoteType.quoteType = account.quoteType;
        quoteType.marketRange = account.marketRange;
        quoteType.minRange = MIN_RANGE;
        quoteType.maxRange = MAX_RANGE;
        return quoteType;
    }

    private static XmlUserInfo userInfo(Account account) {
        XmlUserInfo info = new XmlUserInfo();
        info.deposit = account.balance.doubleValue();
        info.login = account.login;
        info.bankId = Integer.toString(XmlUserInfo.BANK_ID_BVI);
        info.typeAccount = account.demo ? XmlUserInfo.TYPE_ACCOUNT_BVI_VIRTUAL : XmlUserInfo.TYPE_ACCOUNT_BVI_REAL;
        info.isTemporary = "0";
        info.noWithdraw = "0";
        info.marginCallLevel = 50;
        info.stopOutLevel = Integer.toString((int) (STOP_OUT_LEVEL * 100));
        info.maxLotUSD = MAX_LOT;
        return info;
    }

    private static XmlSkillLevelInfo skillLevel(Account account) {
        XmlSkillLevelInfo info = new XmlSkillLevelInfo();
        info.skillLevel = account.skillLevel;
        info.offerSkillLevel = account.skillLevel;
        info.isStudy = 0;
        return info;
    }

    private static XmlInstruments instruments() {
        XmlInstruments xml = new XmlInstruments();
        xml.instruments = new ArrayList<XmlInstruments.InstrumentItem>();
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            XmlInstruments.InstrumentItem item = new XmlInstruments.InstrumentItem();
            item.name = instrument.name;
            item.crossQuote = "";
            item.divider = BigDecimal.ONE.movePointRight(instrument.digits).intValue();
            item.reverse = 0;
            item.instrId = instrument.id;
            item.baseVal = instrument.baseVal;
            item.quoteVal = instrument.quoteVal;
            item.alias = instrument.baseVal + "/" + instrument.quoteVal;
            item.units = instrument.baseVal;
            item.minLot = MIN_LOT;
            item.maxLot = MAX_LOT;
            item.maxLotDeal = MAX_LOT_DEAL;
            item.stepLot = STEP_LOT;
            item.commiss = COMMISSION_PER_UNIT;
            item.minLimitPL = 0.1;
            item.lot = 100000;
            item.useLeverage = 1;
            xml.instruments.add(item);
        }
        return xml;
    }

    private static XmlMarginCalculateConfig marginConfig() {
        XmlMarginCalculateConfig xml = new XmlMarginCalculateConfig();
        XmlMarginCalculateConfig.IntervalItem interval = new XmlMarginCalculateConfig.IntervalItem();
        interval.rangeOf = 0;
        interval.rangeTo = 10000000;
        interval.instrumentList = new ArrayList<XmlMarginCalculateConfig.InstrumentItem>();
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            XmlMarginCalculateConfig.InstrumentItem item = new XmlMarginCalculateConfig.InstrumentItem();
            item.instrId = instrument.id;
            item.leverage = (int) LEVERAGE;
            item.marginRequirement = (int) (STEP_LOT / LEVERAGE);
            interval.instrumentList.add(item);
        }
        xml.intervalList = new ArrayList<XmlMarginCalculateConfig.IntervalItem>();
        xml.intervalList.add(interval);
        return xml;
    }

    /** The open positions and the unconfirmed automatic closes. */
    private XmlPositions positions(Account account) {
        XmlPositions xml = new XmlPositions();
        xml.positions = new ArrayList<XmlPositions.Position>();
        for (Position position : account.open.values()) {
            Market.Instrument instrument = position.instrument;
            XmlPositions.Position item = new XmlPositions.Position();
            item.instrumentId = instrument.id;
            item.lot = position.lot;
            item.price = rate(position.price, instrument);
            item.numDigits = instrument.digits;
            item.limitTP = hundredths(position.tp);
            item.limitSL = hundredths(position.sl);
            item.fixedPL = "0.00";
            item.sumVal = notionalUsd(instrument, position.lot, position.price).longValue();
            item.dateLastChange = position.lastChange;
            item.sumCommiss = money(position.commission).toPlainString();
            item.sumSwapCommiss = "0.00";
            item.rateBaseVal = "1";
            item.commission = 0;
            item.closedId = 0;
            item.closedPL = "0.00";
            xml.positions.add(item);
        }
        for (Closed closed : account.autoClosed) {
            Market.Instrument instrument = closed.instrument;
            XmlPositions.Position item = new XmlPositions.Position();
            item.instrumentId = instrument.id;
            item.lot = closed.lot;
            item.price = rate(closed.openPrice, instrument);
            item.numDigits = instrument.digits;
            item.limitTP = hundredths(closed.tp);
            item.limitSL = hundredths(closed.sl);
            item.fixedPL = "0.00";
            item.sumVal = notionalUsd(instrument, closed.lot, closed.openPrice).longValue();
            item.dateLastChange = closed.closedAt;
            item.sumCommiss = money(closed.commission).toPlainString();
            item.sumSwapCommiss = "0.00";
            item.rateBaseVal = "1";
            item.commission = 0;
            item.closedId = closed.closedId;
            item.hitTP = closed.hitTP;
            item.hitSL = closed.hitSL;
            item.closedRate = closed.closePrice.toPlainString();
            item.closedPL = money(closed.pl).toPlainString();
            item.closedDate = closed.closedAt;
            xml.positions.add(item);
        }
        return xml;
    }

    /** XmlPositions and XmlUserInfo to every REAL connection of the account. */
    private void pushAccount(Account account) {
        for (Conn conn : readyConns(account, true)) {
            conn.sendXml(0, null, positions(account));
            conn.sendXml(0, null, userInfo(account));
        }
    }

    private void pushUserInfo(Account account) {
        for (Conn conn : readyConns(account, true)) {
            conn.sendXml(0, null, userInfo(account));
        }
    }

    // ================================================================================
    // deals
    // ================================================================================

    /** @return null if the deal may go, else {errorId, message}. */
    private Object[] checkDeal(Account account, Market.Instrument instrument, long lot, boolean close, BigDecimal price) {
        if (instrument == null) {
            return new Object[]{ERR_UNKNOWN_INSTRUMENT, "Unknown instrument"};
        }
        long abs = Math.abs(lot);
        if (abs < MIN_LOT || abs > MAX_LOT_DEAL || abs % STEP_LOT != 0) {
            return new Object[]{ERR_INVALID_LOT, "The lot must be " + MIN_LOT + " to " + MAX_LOT_DEAL + " in steps of " + STEP_LOT};
        }
        Position position = account.open.get(instrument.id);
        if (close && (position == null || Long.signum(position.lot) == Long.signum(lot) || abs > Math.abs(position.lot))) {
            return new Object[]{ERR_NO_POSITION, "No open position of that size to close"};
        }
        long after = (position == null ? 0 : position.lot) + lot;
        if (position == null || Math.abs(after) > Math.abs(position.lot)) {
            long now = System.currentTimeMillis();
            BigDecimal margin = BigDecimal.ZERO;
            BigDecimal equity = account.balance.subtract(commission(lot));
            for (Position other : account.open.values()) {
                equity = equity.add(openPL(other, now));
                if (other != position) {
                    margin = margin.add(margin(other.instrument, other.lot, other.price));
                }
            }
            margin = margin.add(margin(instrument, after, price));
            if (Math.abs(after) > MAX_LOT || margin.compareTo(equity) > 0) {
                return new Object[]{ERR_NO_MONEY, "Not enough money for this deal"};
            }
        }
        return null;
    }

    /**
     * Executes a checked deal at price: nets it with the open position, books commission and
     * realised P/L, records closed parts.
     */
    private Deal execute(Account account, Market.Instrument instrument, long lot, BigDecimal price, boolean close,
                         boolean setTP, BigDecimal tp, boolean setSL, BigDecimal sl) {
        Date now = new Date();
        Deal deal = new Deal();
        deal.rate = rate(price, instrument);
        deal.commission = commission(lot);
        account.balance = money(account.balance.subtract(deal.commission));
        Position position = account.open.get(instrument.id);
        if (position == null) {
            position = new Position(instrument, lot, price, now);
            account.open.put(instrument.id, position);
        } else if (Long.signum(position.lot) == Long.signum(lot)) {
            long total = Math.abs(position.lot) + Math.abs(lot);
            position.price = position.price.multiply(BigDecimal.valueOf(Math.abs(position.lot)))
                    .add(price.multiply(BigDecimal.valueOf(Math.abs(lot))))
                    .divide(BigDecimal.valueOf(total), instrument.digits, RoundingMode.HALF_UP);
            position.lot += lot;
        } else {
            long closing = Long.signum(position.lot) * Math.min(Math.abs(lot), Math.abs(position.lot));
            Closed closed = closePart(account, position, closing, price, now, "Closed by the client");
            deal.pl = closed.pl;
            if (close) {
                deal.reportedLot = closing;
                deal.tp = position.tp;
                deal.sl = position.sl;
            }
            position.lot += lot;
            if (position.lot == 0) {
                account.open.remove(instrument.id);
            } else if (Long.signum(position.lot) == Long.signum(lot)) {
                position.price = price;
                position.tp = null;
                position.sl = null;
                position.commission = BigDecimal.ZERO;
                position.opened = now;
            }
        }
        position.commission = position.commission.add(deal.commission);
        position.lastChange = now;
        if (!close) {
            if (setTP) {
                position.tp = positive(tp);
            }
            if (setSL) {
                position.sl = positive(sl);
            }
            deal.reportedLot = lot;
            deal.tp = position.tp;
            deal.sl = position.sl;
        }
        return deal;
    }

    /** Books the close of part of a position (signed like it) and records it in the history. */
    private Closed closePart(Account account, Position position, long lot, BigDecimal price, Date now, String reason) {
        Closed closed = new Closed();
        closed.closedId = mNextClosedId++;
        closed.instrument = position.instrument;
        closed.lot = lot;
        closed.openPrice = position.price;
        closed.closePrice = price;
        closed.pl = pl(position.instrument, lot, position.price, price);
        closed.tp = position.tp;
        closed.sl = position.sl;
        closed.commission = position.commission;
        closed.opened = position.opened;
        closed.closedAt = now;
        closed.reason = reason;
        account.balance = money(account.balance.add(closed.pl));
        account.history.add(closed);
        return closed;
    }

    private static NtDealerExecuted executed(int processId, Market.Instrument instrument, Deal deal) {
        NtDealerExecuted executed = new NtDealerExecuted();
        executed.processId = processId;
        executed.instrumentId = instrument.id;
        executed.lot = deal.reportedLot;
        executed.rate = deal.rate;
        executed.isSetSL = deal.sl != null;
        executed.limitSL = hundredths(deal.sl);
        executed.isSetTP = deal.tp != null;
        executed.limitTP = hundredths(deal.tp);
        executed.commission = deal.commission.doubleValue();
        executed.returnCommission = 0;
        executed.PL = deal.pl.doubleValue();
        return executed;
    }

    private void instantExecute(Conn c, NtInstantExecute request) {
        Account account = c.account;
        if (mNotWorkTime != null) {
            c.send(notWorkTime());
            return;
        }
        Market.Instrument instrument = Market.find(request.instrId);
        boolean close = request.subCode == 2;
        Requote requote = c.requotes.remove(request.processId);
        if (requote != null) {
            requote.expiry.cancel(false);
        }
        if (request.requoteCount > 0) {
            if (requote == null) {
                c.reject(request.processId, ERR_REQUOTE_EXPIRED, "The requote has expired");
                return;
            }
            if (requote.rate != request.rate) {
                c.reject(request.processId, ERR_PRICE_EXPIRED, "The price does not match the requote");
                return;
            }
        }
        BigDecimal price = instrument == null ? null : BigDecimal.valueOf(request.rate, instrument.digits);
        Object[] error = checkDeal(account, instrument, request.lot, close, price);
        if (error != null) {
            c.reject(request.processId, (Integer) error[0], (String) error[1]);
            return;
        }
        if (request.requoteCount == 0) {
            long now = System.currentTimeMillis();
            int marketRate = rate(sidePrice(instrument, request.lot, now), instrument);
            int range = request.marketRange;
            account.lastDealRange = range;
            if (range == ACTUAL_RANGE) {
                price = BigDecimal.valueOf(marketRate, instrument.digits);
                range = Integer.MAX_VALUE;
            }
            // The quote the client saw is honoured while it is fresh, so a second that turns
            // between the quote and the request does not make a requote.
            long quoteTime = Math.round((request.time - DELPHI_UNIX_EPOCH_DAYS) * 86400) * 1000;
            boolean fresh = quoteTime <= now && now - quoteTime <= QUOTE_MAX_AGE_MS;
            int quotedRate = fresh ? rate(sidePrice(instrument, request.lot, quoteTime), instrument) : marketRate;
            if (Math.abs(request.rate - marketRate) > range && Math.abs(request.rate - quotedRate) > range) {
                requote(c, request.processId, marketRate);
                return;
            }
        }
        Deal deal = execute(account, instrument, request.lot, price, close,
                request.isSetTP, BigDecimal.valueOf(request.tp, 2), request.isSetSL, BigDecimal.valueOf(request.sl, 2));
        c.send(executed(request.processId, instrument, deal));
        pushAccount(account);
    }

    private void requote(final Conn c, final int processId, int marketRate) {
        final Requote requote = new Requote();
        requote.rate = marketRate;
        requote.expiry = mScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (c.requotes.get(processId) == requote) {
                        c.requotes.remove(processId);
                        c.reject(processId, ERR_REQUOTE_EXPIRED, "The requote has expired");
                    }
                }
            }
        }, mRequoteTimeoutMs, TimeUnit.MILLISECONDS);
        c.requotes.put(processId, requote);
        NtRequote packet = new NtRequote();
        packet.rate = marketRate;
        packet.timeoutMs = mRequoteTimeoutMs;
        c.send(packet);
    }

    private void cancelProcess(Conn c, int processId) {
        Requote requote = c.requotes.remove(processId);
        if (requote != null) {
            requote.expiry.cancel(false);
            c.reject(processId, ERR_CANCELED, "The deal was canceled");
        }
        // A deal already executed stays executed: the client has its NtDealerExecuted.
    }

    private void priceRequest(final Conn c, int pid, XmlRequestPriceQuoteRequest request) {
        if (mNotWorkTime != null) {
            c.send(notWorkTime());
            return;
        }
        Market.Instrument instrument = Market.find(request.instrumentId);
        long abs = Math.abs(request.lot);
        if (instrument == null) {
            c.reject(pid, ERR_UNKNOWN_INSTRUMENT, "Unknown instrument");
            return;
        }
        if (abs < MIN_LOT || abs > MAX_LOT_DEAL || abs % STEP_LOT != 0) {
            c.reject(pid, ERR_INVALID_LOT, "The lot must be " + MIN_LOT + " to " + MAX_LOT_DEAL + " in steps of " + STEP_LOT);
            return;
        }
        dropQuote(c);
        final FixQuote quote = new FixQuote();
        quote.instrumentId = instrument.id;
        quote.lot = request.lot;
        quote.price = sidePrice(instrument, request.lot, System.currentTimeMillis());
        quote.commission = commission(request.lot);
        quote.processId = pid;
        quote.expiry = mScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (c.quote == quote) {
                        c.quote = null;
                        c.reject(quote.processId, ERR_PRICE_EXPIRED, "The price has expired");
                    }
                }
            }
        }, mPriceValidMs, TimeUnit.MILLISECONDS);
        c.quote = quote;
        XmlFixPrice price = new XmlFixPrice();
        price.mid = quote.price;
        price.validTime = mPriceValidMs;
        price.commission = quote.commission;
        c.sendXml(pid, null, price);
    }

    private void dropQuote(Conn c) {
        if (c.quote != null) {
            c.quote.expiry.cancel(false);
            c.quote = null;
        }
    }

    private void fixedDeal(Conn c, int pid, XmlMakeDealQuoteRequest request) {
        FixQuote quote = c.quote;
        if (quote == null) {
            c.reject(pid, ERR_PRICE_EXPIRED, "The price is no longer valid");
            return;
        }
        dropQuote(c);
        if (quote.instrumentId != request.instrumentId || quote.lot != request.lot
                || request.price == null || quote.price.compareTo(request.price) != 0) {
            c.reject(pid, ERR_PRICE_EXPIRED, "The deal does not match the quoted price");
            return;
        }
        Market.Instrument instrument = Market.find(request.instrumentId);
        boolean close = request.subCode == 2;
        Object[] error = checkDeal(c.account, instrument, request.lot, close, quote.price);
        if (error != null) {
            c.reject(pid, (Integer) error[0], (String) error[1]);
            return;
        }
        Deal deal = execute(c.account, instrument, request.lot, quote.price, close,
                request.isSetTP, request.limitTP, request.isSetSL, request.limitSL);
        c.send(executed(pid, instrument, deal));
        pushAccount(c.account);
    }

    private void changeLimits(Conn c, int pid, XmlMakeDealQuoteRequest request) {
        Position position = c.account.open.get(request.instrumentId);
        if (position == null) {
            c.reject(pid, ERR_NO_POSITION, "No open position on this instrument");
            return;
        }
        BigDecimal tp = request.isSetTP ? positive(request.limitTP) : null;
        BigDecimal sl = request.isSetSL ? positive(request.limitSL) : null;
        if ((request.isSetTP && tp == null) || (request.isSetSL && sl == null)) {
            c.reject(pid, ERR_INVALID_LIMITS, "A limit must be more than zero");
            return;
        }
        position.tp = tp;
        position.sl = sl;
        position.lastChange = new Date();
        XmlOrderConfirm confirm = new XmlOrderConfirm();
        confirm.instrumentId = request.instrumentId;
        confirm.limitTP = tp == null ? "-1" : tp.toPlainString();
        confirm.limitSL = sl == null ? "-1" : sl.toPlainString();
        c.sendXml(pid, null, confirm);
        pushAccount(c.account);
    }

    /** Closes positions that reached their limits, or all of an account that is stopped out. */
    private void checkLimits() {
        long now = System.currentTimeMillis();
        for (Account account : mAccounts.values()) {
            if (account.open.isEmpty()) {
                continue;
            }
            boolean changed = false;
            BigDecimal equity = account.balance;
            BigDecimal margin = BigDecimal.ZERO;
            for (Iterator<Position> it = account.open.values().iterator(); it.hasNext(); ) {
                Position position = it.next();
                BigDecimal pl = openPL(position, now);
                boolean hitTP = position.tp != null && pl.compareTo(position.tp) >= 0;
                boolean hitSL = !hitTP && position.sl != null && pl.compareTo(position.sl.negate()) <= 0;
                if (hitTP || hitSL) {
                    autoClose(account, position, now, hitTP, hitSL);
                    it.remove();
                    changed = true;
                } else {
                    equity = equity.add(pl);
                    margin = margin.add(margin(position.instrument, position.lot, position.price));
                }
            }
            if (!account.open.isEmpty() && equity.compareTo(margin.multiply(BigDecimal.valueOf(STOP_OUT_LEVEL))) < 0) {
                for (Position position : account.open.values()) {
                    autoClose(account, position, now, false, false);
                }
                account.open.clear();
                changed = true;
            }
            if (changed) {
                pushAccount(account);
            }
        }
    }

    private void autoClose(Account account, Position position, long now, boolean hitTP, boolean hitSL) {
        BigDecimal price = sidePrice(position.instrument, -position.lot, now);
        Closed closed = closePart(account, position, position.lot, price, new Date(now),
                hitTP ? "Take profit" : hitSL ? "Stop loss" : "Stop out");
        closed.hitTP = hitTP;
        closed.hitSL = hitSL;
        account.autoClosed.add(closed);
    }

    private void confirmClosed(Account account, int closedId) {
        for (Iterator<Closed> it = account.autoClosed.iterator(); it.hasNext(); ) {
            if (it.next().closedId == closedId) {
                it.remove();
            }
        }
    }

    // ================================================================================
    // settings, reports, money
    // ================================================================================

    private void changeQuoteType(Conn c, NtChangeQuoteType request) {
        Account account = c.account;
        int range = request.marketRange;
        if (request.type != 0 && request.type != 1) {
            c.reject(request.processId, ERR_BAD_REQUEST, "Unknown quote type " + request.type);
            return;
        }
        if (range != ACTUAL_RANGE && (range < MIN_RANGE || range > MAX_RANGE)) {
            c.reject(request.processId, ERR_INVALID_RANGE, "The range must be " + MIN_RANGE + " to " + MAX_RANGE);
            return;
        }
        account.quoteType = request.type;
        account.marketRange = range;
        c.send(quoteType(account));
    }

    private void changePassword(Conn c, NtChangePassMD request) {
        NtPasswordChangedFailed failed = new NtPasswordChangedFailed();
        if (!c.account.password.equals(request.oldPassword)) {
            failed.codeError = PASSWORD_WRONG_OLD;
            failed.messageError = "The old password is wrong";
            c.send(failed);
        } else if (request.newPassword == null || request.newPassword.length() < 4) {
            failed.codeError = PASSWORD_TOO_SHORT;
            failed.messageError = "The new password must have at least 4 characters";
            c.send(failed);
        } else {
            c.account.password = request.newPassword;
            c.send(new NtPasswordChanged());
        }
    }

    private void changeSkillLevel(Conn c, NtChangeSkillLevel request) {
        if (request.level < 1 || request.level > 5) {
            c.reject(request.processId, ERR_INVALID_LEVEL, "The skill level must be 1 to 5");
            return;
        }
        c.account.skillLevel = request.level;
        c.sendXml(request.processId, null, skillLevel(c.account));
    }

    private void changeDeposit(Conn c, float deposit) {
        Account account = c.account;
        if (!account.demo) {
            c.reject(0, ERR_NOT_DEMO, "Only the deposit of a demo account can be changed");
            return;
        }
        if (!(deposit > 0) || deposit > MAX_DEMO_DEPOSIT) {
            c.reject(0, ERR_INVALID_DEPOSIT, "The deposit must be more than 0 and at most " + (long) MAX_DEMO_DEPOSIT);
            return;
        }
        account.balance = money(new BigDecimal(Float.toString(deposit)));
        c.send(new NtChangeDepoConfirmMD());
        pushUserInfo(account);
    }

    private void accountFunding(Conn c, int pid, BitOptions<NtTerminalXML.CodeTypeBitOptions> codeType,
                                XmlAccountFundingURLRequest request) {
        if (!"pay_creditcard".equals(request.payPlugin) && !"pay_qiwi".equals(request.payPlugin)) {
            c.reject(pid, ERR_INVALID_PAYMENT, "Unknown payment method " + request.payPlugin);
            return;
        }
        if (request.amount == null || request.amount.signum() <= 0) {
            c.reject(pid, ERR_INVALID_PAYMENT, "The amount must be more than zero");
            return;
        }
        Payment payment = new Payment();
        payment.id = mNextPaymentId++;
        payment.login = c.account.login;
        payment.payPlugin = request.payPlugin;
        payment.amount = request.amount;
        payment.currency = request.currency;
        payment.clientAccountId = request.clientAccountId;
        mPayments.put(payment.id, payment);
        XmlAccountFundingURLResponse response = new XmlAccountFundingURLResponse();
        String base = mPaymentBaseUrl != null ? mPaymentBaseUrl : "http://127.0.0.1:" + getPort();
        response.clientUrl = base + "/pay/" + payment.id;
        c.sendXml(pid, codeType, response);
    }

    private void report(Conn c, int pid, XmlReportRequest request) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date from;
        Date to;
        try {
            from = day.parse(request.startDateRequest);
            to = new Date(day.parse(request.endDateRequest).getTime() + TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            c.reject(pid, ERR_BAD_REQUEST, "Bad report period");
            return;
        }
        Account account = c.account;
        long now = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta charset=\"utf-8\"/><title>Report</title></head><body>");
        html.append("<h3>Account ").append(escape(account.login)).append("</h3>");
        html.append("<p>Period: ").append(escape(request.startDateRequest)).append(" to ")
                .append(escape(request.endDateRequest)).append(" (UTC)</p>");
        html.append("<p>Balance: ").append(account.balance.toPlainString()).append(" USD</p>");
        html.append("<h4>Closed positions</h4><table border=\"1\"><tr><th>Id</th><th>Instrument</th>"
                + "<th>Type</th><th>Lot</th><th>Open price</th><th>Close price</th><th>Opened</th>"
                + "<th>Closed</th><th>Commission</th><th>P/L</th><th>Reason</th></tr>");
        for (Closed closed : account.history) {
            if (closed.closedAt.before(from) || !closed.closedAt.before(to)) {
                continue;
            }
            html.append("<tr><td>").append(closed.closedId)
                    .append("</td><td>").append(alias(closed.instrument))
                    .append("</td><td>").append(closed.lot > 0 ? "Buy" : "Sell")
                    .append("</td><td>").append(Math.abs(closed.lot))
                    .append("</td><td>").append(closed.openPrice.toPlainString())
                    .append("</td><td>").append(closed.closePrice.toPlainString())
                    .append("</td><td>").append(time.format(closed.opened))
                    .append("</td><td>").append(time.format(closed.closedAt))
                    .append("</td><td>").append(money(closed.commission).toPlainString())
                    .append("</td><td>").append(money(closed.pl).toPlainString())
                    .append("</td><td>").append(escape(closed.reason)).append("</td></tr>");
        }
        html.append("</table><h4>Open positions</h4><table border=\"1\"><tr><th>Instrument</th>"
                + "<th>Type</th><th>Lot</th><th>Open price</th><th>Current price</th><th>Opened</th>"
                + "<th>Take profit</th><th>Stop loss</th><th>P/L</th></tr>");
        for (Position position : account.open.values()) {
            html.append("<tr><td>").append(alias(position.instrument))
                    .append("</td><td>").append(position.lot > 0 ? "Buy" : "Sell")
                    .append("</td><td>").append(Math.abs(position.lot))
                    .append("</td><td>").append(position.price.toPlainString())
                    .append("</td><td>").append(sidePrice(position.instrument, -position.lot, now).toPlainString())
                    .append("</td><td>").append(time.format(position.opened))
                    .append("</td><td>").append(position.tp == null ? "-" : position.tp.toPlainString())
                    .append("</td><td>").append(position.sl == null ? "-" : position.sl.toPlainString())
                    .append("</td><td>").append(openPL(position, now).toPlainString()).append("</td></tr>");
        }
        html.append("</table></body></html>");
        // The client cuts the report out of the raw text between <Report> and </Report>, so the
        // HTML goes in as it is.
        String xml = "<P StartDateRequest=\"" + escape(request.startDateRequest) + "\" EndDateRequest=\""
                + escape(request.endDateRequest) + "\" ReportType=\"" + request.reportType
                + "\" ReportPeriod=\"" + request.reportPeriod + "\" ViewTypeReport=\"" + request.viewTypeReport
                + "\"><Report>" + html + "</Report></P>";
        c.sendXml(pid, null, new XmlReportReply(), xml);
    }

    // ================================================================================
    // money and prices
    // ================================================================================

    /** Buying goes at the ask, selling at the bid. */
    private static BigDecimal sidePrice(Market.Instrument instrument, long lot, long timeMillis) {
        return lot > 0 ? instrument.ask(timeMillis) : instrument.bid(timeMillis);
    }

    private static int rate(BigDecimal price, Market.Instrument instrument) {
        return price.setScale(instrument.digits, RoundingMode.HALF_UP).unscaledValue().intValue();
    }

    /** P/L in USD of a signed lot bought or sold at open and turned back at close. */
    private static BigDecimal pl(Market.Instrument instrument, long lot, BigDecimal open, BigDecimal close) {
        BigDecimal inQuote = close.subtract(open).multiply(BigDecimal.valueOf(lot));
        if (!"USD".equals(instrument.quoteVal)) {
            inQuote = inQuote.divide(close, 10, RoundingMode.HALF_UP);
        }
        return money(inQuote);
    }

    private static BigDecimal openPL(Position position, long now) {
        return pl(position.instrument, position.lot, position.price, sidePrice(position.instrument, -position.lot, now));
    }

    private static BigDecimal notionalUsd(Market.Instrument instrument, long lot, BigDecimal price) {
        BigDecimal abs = BigDecimal.valueOf(Math.abs(lot));
        return "USD".equals(instrument.baseVal) ? abs : abs.multiply(price);
    }

    private static BigDecimal margin(Market.Instrument instrument, long lot, BigDecimal price) {
        return notionalUsd(instrument, lot, price).divide(BigDecimal.valueOf(LEVERAGE), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal commission(long lot) {
        return money(COMMISSION_PER_UNIT.multiply(BigDecimal.valueOf(Math.abs(lot))));
    }

    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal positive(BigDecimal value) {
        return value != null && value.signum() > 0 ? money(value) : null;
    }

    private static long hundredths(BigDecimal value) {
        return value == null ? 0 : value.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    private static String alias(Market.Instrument instrument) {
        return instrument.baseVal + "/" + instrument.quoteVal;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ================================================================================
    // XML
    // ================================================================================

    /** Booleans as 0/1 and dates as UTC "yyyy-MM-dd HH:mm:ss.S", as the client reads them. */
    private static Persister persister() {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Boolean.class, new BOOLTransformer());
        matcher.bind(boolean.class, new BOOLTransformer());
        matcher.bind(Date.class, new UtcDateTransform());
        return new Persister(matcher);
    }

    private static String writeXml(BaseXMLPacket body) {
        StringWriter writer = new StringWriter();
        try {
            persister().write(body, writer);
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + body.getClass().getSimpleName(), e);
        }
        return writer.toString();
    }

    private static <T> T readXml(Class<T> type, String xml) throws Exception {
        return persister().read(type, xml);
    }

    private static final class UtcDateTransform implements Transform<Date> {

        private SimpleDateFormat format() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public Date read(String value) throws Exception {
            return format().parse(value);
        }

        @Override
        public String write(Date value) {
            return format().format(value);
        }
    }

    private static void log(String message) {
        System.out.println("[DealingServer] " + message);
    }
}
