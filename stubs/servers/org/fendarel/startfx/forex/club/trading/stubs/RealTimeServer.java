/*
 * Stand-in for the real-time quote server (TransportPreferences.ServerType.REALTIME), on
 * 127.0.0.1. Quotes come from Market's price function: a tick per second.
 *
 * Protocol (CRLF lines; greeting on accept; "OK"/"BAD <reason>"; multi-line replies "OK", lines, "."):
 *   OPT / keepalive=<n> / max-history=<n> / .   -> OK           (max-history: most ticks per history line, 1000 at first)
 *   USER <name> <password>                      -> OK           (any credentials; needed for all below)
 *   LIST                                        -> OK, "<name> ABM FOREX <base>/<quote> <digits>"..., .
 *   REQU / <name> <fields> ... / .              -> OK           (subscribes the fields, letters of A B M)
 *   DROP / <name> <fields> ... / .              -> OK
 *   HISN / <name> <field> <count> ... / .       -> OK, per line <count> ticks at 1 s steps ending now, ascending, .
 *   HIST / <name> <field> <from> <to> ... / .   -> OK, per line the ticks of each second from..to (not after now), .
 *   STAR                                        -> no reply; then every second "<name> <field> <HH:mm:ss> <dd/MM/yyyy> <price>"
 *                                                  for each subscribed field, until STOP
 *   STOP                                        -> OK           (after any tick already sent)
 *   QUIT                                        -> OK, then closes
 * An unknown command, instrument or field, a bad line, or more ticks than max-history -> BAD <reason>
 * (for the whole request). Prices: M = Market's mid, A = mid + 1 point, B = mid - 1 point.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RealTimeServer extends LineServer {

    private static final List<String> BLOCK_COMMANDS = Arrays.asList("OPT", "REQU", "DROP", "HISN", "HIST");

    public RealTimeServer(int port) {
        super(port, "realtime");
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Just after each whole second, so the tick carries the second now begun.
        long delay = 1000 - System.currentTimeMillis() % 1000 + 20;
        mTimer.scheduleAtFixedRate(this::pushTicks, delay, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected boolean isBlockCommand(String firstLine) {
        return BLOCK_COMMANDS.contains(firstLine);
    }

    @Override
    protected Session newSession(Socket socket) throws IOException {
        return new RealTimeSession(socket);
    }

    private void pushTicks() {
        long second = nowSecond();
        for (Session session : sessions()) {
            ((RealTimeSession) session).push(second);
        }
    }

    /** "<name> <field> <HH:mm:ss> <dd/MM/yyyy> <price>". */
    static String tickLine(Market.Instrument instrument, String field, long time) {
        return instrument.name + " " + field + " " + formatTime(time) + " "
                + instrument.mid(time).add(fieldOffset(instrument, field)).toPlainString();
    }

    private class RealTimeSession extends Session {
        /** Subscribed fields by instrument name, in subscription order. */
        private final Map<String, String> mSubscribed = new LinkedHashMap<String, String>();
        private boolean mStreaming;

        RealTimeSession(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        protected void handle(Command command) throws IOException {
            if (!loggedIn && !command.name.equals("OPT") && !command.name.equals("USER") && !command.name.equals("QUIT")) {
                if (!command.name.equals("STAR")) {
                    bad("not logged in");
                }
                return;
            }
            switch (command.name) {
                case "OPT":
                    options(command.lines);
                    break;
                case "USER":
                    login(command);
                    break;
                case "LIST":
                    okLines(instrumentLines());
                    break;
                case "REQU":
                case "DROP":
                    subscribe(command.lines, command.name.equals("REQU"));
                    break;
                case "HISN":
                case "HIST":
                    history(command.lines, command.name.equals("HISN"));
                    break;
                case "STAR":
                    synchronized (this) {
                        mStreaming = true;
                    }
                    break;
                case "STOP":
                    synchronized (this) {
                        mStreaming = false;
                        ok();
                    }
                    break;
                case "QUIT":
                    ok();
                    close();
                    break;
                default:
                    bad("unknown command " + command.name);
            }
        }

        private synchronized void subscribe(List<String> lines, boolean add) throws IOException {
            Map<String, String> subscribed = new LinkedHashMap<String, String>(mSubscribed);
            for (String line : lines) {
                String[] parts = line.split(" ", -1);
                Market.Instrument instrument = parts.length == 2 ? Market.find(parts[0]) : null;
                if (instrument == null || !parts[1].matches("[ABM]+")) {
                    bad((instrument == null ? "unknown instrument or syntax: " : "unknown field: ") + line);
                    return;
                }
                String fields = subscribed.containsKey(instrument.name) ? subscribed.get(instrument.name) : "";
                for (char field : parts[1].toCharArray()) {
                    fields = fields.replace(String.valueOf(field), "") + (add ? String.valueOf(field) : "");
                }
                if (fields.isEmpty()) {
                    subscribed.remove(instrument.name);
                } else {
                    subscribed.put(instrument.name, fields);
                }
            }
            mSubscribed.clear();
            mSubscribed.putAll(subscribed);
            ok();
        }

        /** HISN lines "<name> <field> <count>", HIST lines "<name> <field> <from> <to>". */
        private void history(List<String> lines, boolean latest) throws IOException {
            long now = nowSecond();
            List<String> reply = new ArrayList<String>();
            for (String line : lines) {
                String[] parts = line.split(" ", -1);
                Market.Instrument instrument = Market.find(parts[0]);
                if (instrument == null || parts.length < 2 || fieldOffset(instrument, parts[1]) == null) {
                    bad("unknown instrument or field: " + line);
                    return;
                }
                long from;
                long to;
                try {
                    if (latest && parts.length == 3 && Integer.parseInt(parts[2]) > 0) {
                        to = now;
                        from = now - (Integer.parseInt(parts[2]) - 1) * 1000L;
                    } else if (!latest && parts.length == 6) {
                        from = parseTime(parts[2], parts[3]);
                        to = Math.min(now, parseTime(parts[4], parts[5]));
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (RuntimeException e) {
                    bad("syntax: " + line);
                    return;
                }
                if ((to - from) / 1000 + 1 > maxHistory) {
                    bad("more than max-history " + maxHistory + " ticks: " + line);
                    return;
                }
                for (long time = from; time <= to; time += 1000) {
                    reply.add(tickLine(instrument, parts[1], time));
                }
            }
            okLines(reply);
        }

        synchronized void push(long second) {
            if (!mStreaming || mSubscribed.isEmpty()) {
                return;
            }
            List<String> lines = new ArrayList<String>();
            for (Map.Entry<String, String> entry : mSubscribed.entrySet()) {
                for (char field : entry.getValue().toCharArray()) {
                    lines.add(tickLine(Market.find(entry.getKey()), String.valueOf(field), second));
                }
            }
            try {
                send(lines);
            } catch (IOException e) {
                close();
            }
        }
    }
}
