/*
 * Stand-in for the history (candle) server (TransportPreferences.ServerType.HISTORY), on
 * 127.0.0.1. Candles come from Market's price function; a candle's time is its END time, and it
 * holds the ticks of (end - length, end]. The newest candle of a reply is the one still forming
 * (its end is at or after now; it holds the ticks up to now).
 *
 * Intervals: M1 M5 M10 H H3 (fixed lengths, aligned to the epoch, GMT), D (ends at 21:30 GMT, on
 * Fridays 21:00, as the app stamps day candles), M (ends on the month's last day at that time),
 * Y (ends on 31 December at that time).
 *
 * Protocol (CRLF lines; greeting on accept; "OK"/"BAD <reason>"; multi-line replies "OK", lines, "."):
 *   OPT / keepalive=<n> / max-history=<n> / .      -> OK          (max-history: most candles per line, 1000 at first)
 *   USER <name> <password>                         -> OK          (any credentials; needed for all below)
 *   LIST                                           -> OK, "<name> ABM FOREX <base>/<quote> <digits>"..., .
 *   HISN / <name> <field> <iv> <count> / .         -> OK, the <count> latest candles, ending with the forming one, .
 *   HISN / <name> <field> <iv> <count> <date> / .  -> OK, <count> candles ending with the candle AT <date>, .
 *   HIST / <name> <field> <iv> <from> <to> / .     -> OK, the candles with from <= end <= to (none after the forming one), .
 *   QUIT                                           -> OK, then closes
 * Candle line: "<name> <field> <iv> <HH:mm:ss> <dd/MM/yyyy> <open> <high> <low> <close> <volume>",
 * the volume being the number of 1 s ticks. Several lines in one HISN/HIST give their candles in turn.
 * An unknown command, instrument, field or interval, a bad line, or more candles than max-history
 * -> BAD <reason> (for the whole request). Nothing is ever sent unasked.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HistoryServer extends LineServer {

    public static final List<String> INTERVALS = Arrays.asList("M1", "M5", "M10", "H", "H3", "D", "M", "Y");
    private static final Map<String, Long> FIXED_LENGTHS = Map.of(
            "M1", 60_000L, "M5", 300_000L, "M10", 600_000L, "H", 3_600_000L, "H3", 10_800_000L);

    public HistoryServer(int port) {
        super(port, "history");
    }

    @Override
    protected boolean isBlockCommand(String firstLine) {
        return firstLine.equals("OPT") || firstLine.equals("HISN") || firstLine.equals("HIST");
    }

    @Override
    protected Session newSession(Socket socket) throws IOException {
        return new HistorySession(socket);
    }

    /** The end of the candle that holds time t: the first candle end at or after t. */
    public static long candleEnd(String interval, long t) {
        Long length = FIXED_LENGTHS.get(interval);
        if (length != null) {
            return Math.floorDiv(t + length - 1, length) * length;
        }
        LocalDate day = Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC).toLocalDate();
        long end = close(lastDay(interval, day, 0));
        return end >= t ? end : close(lastDay(interval, day, 1));
    }

    /** The end of the candle shift candles away from the one that ends at end. */
    public static long shiftEnd(String interval, long end, int shift) {
        Long length = FIXED_LENGTHS.get(interval);
        if (length != null) {
            return end + shift * length;
        }
        return close(lastDay(interval, Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC).toLocalDate(), shift));
    }

    /** The last day of the day, month or year holding day, moved by shift of them. */
    private static LocalDate lastDay(String interval, LocalDate day, int shift) {
        switch (interval) {
            case "D":
                return day.plusDays(shift);
            case "M":
                return YearMonth.from(day).plusMonths(shift).atEndOfMonth();
            default:
                return LocalDate.of(day.getYear() + shift, 12, 31);
        }
    }

    /** The day's close: 21:30 GMT, 21:00 on Fridays. */
    private static long close(LocalDate day) {
        return day.atTime(21, day.getDayOfWeek() == DayOfWeek.FRIDAY ? 0 : 30).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The candle line of the candle ending at end, holding the ticks up to now at most. */
    public static String candleLine(Market.Instrument instrument, String field, String interval, long end, long now) {
        long start = shiftEnd(interval, end, -1);
        long last = Math.min(end, now);
        BigDecimal offset = fieldOffset(instrument, field);
        StringBuilder line = new StringBuilder()
                .append(instrument.name).append(' ').append(field).append(' ').append(interval).append(' ')
                .append(formatTime(end));
        for (BigDecimal price : instrument.candle(last, last - start)) {
            line.append(' ').append(price.add(offset).toPlainString());
        }
        return line.append(' ').append((last - start) / 1000).toString();
    }

    private class HistorySession extends Session {

        HistorySession(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        protected void handle(Command command) throws IOException {
            if (!loggedIn && !command.name.equals("OPT") && !command.name.equals("USER") && !command.name.equals("QUIT")) {
                bad("not logged in");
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
                case "HISN":
                case "HIST":
                    candles(command.lines, command.name.equals("HISN"));
                    break;
                case "QUIT":
                    ok();
                    close();
                    break;
                default:
                    bad("unknown command " + command.name);
            }
        }

        private void candles(List<String> lines, boolean latest) throws IOException {
            long now = nowSecond();
            List<String> reply = new ArrayList<String>();
            for (String line : lines) {
                String[] parts = line.split(" ", -1);
                Market.Instrument instrument = Market.find(parts[0]);
                if (instrument == null || parts.length < 3 || fieldOffset(instrument, parts[1]) == null
                        || !INTERVALS.contains(parts[2])) {
                    bad("unknown instrument, field or interval: " + line);
                    return;
                }
                String interval = parts[2];
                long forming = candleEnd(interval, now);
                LinkedList<Long> ends = new LinkedList<Long>();
                try {
                    if (latest && (parts.length == 4 || parts.length == 6)) {
                        int count = Integer.parseInt(parts[3]);
                        if (count < 1 || count > maxHistory) {
                            bad("count not in 1.." + maxHistory + ": " + line);
                            return;
                        }
                        long end = parts.length == 6 ? Math.min(forming, candleEnd(interval, parseTime(parts[4], parts[5]))) : forming;
                        for (int i = 0; i < count; i++, end = shiftEnd(interval, end, -1)) {
                            ends.addFirst(end);
                        }
                    } else if (!latest && parts.length == 7) {
                        long to = Math.min(forming, parseTime(parts[5], parts[6]));
                        for (long end = candleEnd(interval, parseTime(parts[3], parts[4])); end <= to; end = shiftEnd(interval, end, 1)) {
                            if (ends.size() == maxHistory) {
                                bad("more than max-history " + maxHistory + " candles: " + line);
                                return;
                            }
                            ends.add(end);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (RuntimeException e) {
                    bad("syntax: " + line);
                    return;
                }
                for (long end : ends) {
                    reply.add(candleLine(instrument, parts[1], interval, end, now));
                }
            }
            okLines(reply);
        }
    }
}
