/*
 * Stand-in servers: the part the real-time, history and news stand-ins share. A TCP server on
 * 127.0.0.1 that speaks CRLF-terminated text lines: one greeting line on accept, then one reply per
 * request, in request order. Multi-line requests ("CMD", lines, "." ) and multi-line replies ("OK",
 * lines, ".") follow the framing of the app's quote, history and news connections.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class LineServer {

    /** Times on the wire: "HH:mm:ss dd/MM/yyyy" in GMT. */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy").withZone(ZoneOffset.UTC);

    private final int mPort;
    private final String mName;
    private ServerSocket mServerSocket;
    private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();
    /** Runs the pushes (ticks, live news) of the subclasses; made in start(). */
    protected ScheduledExecutorService mTimer;
    private volatile boolean mStopped;
    private Thread mAcceptor;

    protected LineServer(int port, String name) {
        mPort = port;
        mName = name;
    }

    public void start() throws IOException {
        // Reusable at once, so that a test can restart a stand-in on the port the app reconnects to.
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 50);
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, mName + "-timer"));
        mAcceptor = daemon(this::acceptLoop, mName + "-accept");
        mAcceptor.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() {
        mStopped = true;
        if (mTimer != null) {
            mTimer.shutdownNow();
        }
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                // The port is free only once the accepting thread has left accept().
                mAcceptor.join(2000);
            }
        } catch (IOException | InterruptedException ignored) {
        }
        for (Session session : mSessions) {
            session.close();
        }
    }

    /** The sessions now open. */
    protected List<Session> sessions() {
        return mSessions;
    }

    /** Whether a request whose first line is this one goes on until a lone ".". */
    protected boolean isBlockCommand(String firstLine) {
        return false;
    }

    protected abstract Session newSession(Socket socket) throws IOException;

    private void acceptLoop() {
        while (!mStopped) {
            try {
                final Session session = newSession(mServerSocket.accept());
                mSessions.add(session);
                daemon(session::run, mName + "-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /** One request: its first line split into the command and the rest, and its block lines. */
    public static class Command {
        public final String name;
        /** The first line's tokens after the command (split on single spaces). */
        public final List<String> args;
        public final List<String> lines;

        Command(String firstLine, List<String> lines) {
            List<String> tokens = Arrays.asList(firstLine.split(" ", -1));
            name = tokens.get(0);
            args = tokens.subList(1, tokens.size());
            this.lines = lines;
        }
    }

    /** One client connection; a subclass answers its commands. Writes are atomic per reply. */
    protected abstract class Session {
        private final Socket mSocket;
        private final OutputStream mOut;
        protected Charset charset = StandardCharsets.UTF_8;
        protected volatile boolean loggedIn;
        /** Quote servers: the most ticks or candles one history line may ask for. */
        protected int maxHistory = 1000;

        protected Session(Socket socket) throws IOException {
            mSocket = socket;
            mOut = socket.getOutputStream();
        }

        protected abstract void handle(Command command) throws IOException;

        void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                send("HELLO startfx " + mName + " stand-in");
                String line;
                while ((line = in.readLine()) != null) {
                    List<String> block = new ArrayList<String>();
                    if (isBlockCommand(line)) {
                        String blockLine;
                        while ((blockLine = in.readLine()) != null && !blockLine.equals(".")) {
                            block.add(blockLine);
                        }
                    }
                    handle(new Command(line, block));
                }
            } catch (IOException ignored) {
                // client gone or server stopped
            } finally {
                close();
            }
        }

        /** Writes the lines, each ended with CRLF, in one piece. */
        protected synchronized void send(List<String> lines) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append("\r\n");
            }
            mOut.write(sb.toString().getBytes(charset));
            mOut.flush();
        }

        protected void send(String line) throws IOException {
            send(Collections.singletonList(line));
        }

        protected void ok() throws IOException {
            send("OK");
        }

        protected void bad(String reason) throws IOException {
            send("BAD " + reason);
        }

        /** "OK", the lines, ".". */
        protected void okLines(List<String> lines) throws IOException {
            List<String> reply = new ArrayList<String>(lines.size() + 2);
            reply.add("OK");
            reply.addAll(lines);
            reply.add(".");
            send(reply);
        }

        /** USER name password: any credentials without spaces are accepted. */
        protected void login(Command command) throws IOException {
            if (command.args.size() != 2 || command.args.get(0).isEmpty() || command.args.get(1).isEmpty()) {
                bad("syntax: USER <name> <password>");
            } else {
                loggedIn = true;
                ok();
            }
        }

        /** Quote servers' OPT block: "keepalive=<n>" and "max-history=<n>" lines. */
        protected void options(List<String> lines) throws IOException {
            int newMaxHistory = maxHistory;
            for (String line : lines) {
                String[] option = line.split("=", 2);
                if (option.length != 2 || !option[1].matches("-?\\d+")) {
                    bad("bad option " + line);
                    return;
                }
                if (option[0].equals("max-history")) {
                    newMaxHistory = Integer.parseInt(option[1]);
                } else if (!option[0].equals("keepalive")) {
                    bad("unknown option " + option[0]);
                    return;
                }
            }
            maxHistory = newMaxHistory;
            ok();
        }

        protected void close() {
            mSessions.remove(this);
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Shared by the quote servers (real-time and history)

    /** LIST lines: "<name> ABM FOREX <base>/<quote> <digits>". */
    protected static List<String> instrumentLines() {
        List<String> lines = new ArrayList<String>();
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            lines.add(instrument.name + " ABM FOREX " + instrument.baseVal + "/" + instrument.quoteVal + " " + instrument.digits);
        }
        return lines;
    }

    /** The offset of a price field from the mid price: A(sk) +1 tick, B(id) -1 tick, M 0; else null. */
    protected static BigDecimal fieldOffset(Market.Instrument instrument, String field) {
        switch (field) {
            case "M":
                return BigDecimal.ZERO;
            case "A":
                return instrument.tick();
            case "B":
                return instrument.tick().negate();
            default:
                return null;
        }
    }

    protected static String formatTime(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    /** "HH:mm:ss" and "dd/MM/yyyy" as two tokens, in GMT; throws on a bad time. */
    protected static long parseTime(String time, String date) {
        return LocalDateTime.parse(time + " " + date, DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy"))
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The current time, cut to the second (ticks have a 1 s resolution). */
    protected static long nowSecond() {
        return System.currentTimeMillis() / 1000 * 1000;
    }
}
