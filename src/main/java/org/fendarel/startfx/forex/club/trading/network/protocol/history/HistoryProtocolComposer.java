/*
 * Builds the text commands sent to the history server, each returned as a plain string. Multi-line
 * commands (OPT, DROP, HISN, HIST) start with a keyword line ended by CRLF. Each parameter or
 * instrument line after it also ends with CRLF, and a lone '.' with no line break closes the
 * command. USER, LIST, LAST and QUIT are single lines with no closing dot. Times are written
 * through one shared GMT formatter, and instrument fields are reduced to one-letter codes by
 * composeInstrumentField, which is the inverse of the parser's mapping.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.history;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.exceptions.ProtocolViolationException;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnectionOptions;
import org.fendarel.startfx.forex.club.trading.utils.CandlesDateUtils;

public class HistoryProtocolComposer {
    // ============================================================================
    // Fields
    // ============================================================================
    public static final String TAG = HistoryProtocolComposer.class.getSimpleName();

    /**
     * Writes a 24-hour time, a space, then day/month/four-digit year; HistoryProtocolParser reads
     * quote times with the same pattern.
     */
    private static final DateFormat HISTORY_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    static {
        // GMT makes the text independent of the device time zone, matching the zone the parser
        // assumes when reading times back.
        HISTORY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    // ============================================================================
    // Methods
    // ============================================================================

    public String composeSetOptions(HistoryConnectionOptions historyConnectionOptions) {
        // Only options that differ from HistoryConnectionOptions.UNSET_VALUE are sent, so with
        // both unset the result is just "OPT\r\n.".
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("OPT").append("\r\n");
        if (historyConnectionOptions.keepAlive != HistoryConnectionOptions.UNSET_VALUE)
            commandBuilder
                    .append("keepalive=")
                    .append(historyConnectionOptions.keepAlive)
                    .append("\r\n");
        if (historyConnectionOptions.maxHistory != HistoryConnectionOptions.UNSET_VALUE)
            commandBuilder
                    .append("max-history=")
                    .append(historyConnectionOptions.maxHistory)
                    .append("\r\n");
        // The lone dot marks the end of the option list for the server; no CRLF follows it.
        commandBuilder.append('.');
        return commandBuilder.toString();
    }

    public String composeLogin(User user) {
        StringBuilder commandBuilder = new StringBuilder(100);
        // Username and password are joined with single spaces into one unterminated line, appended
        // exactly as stored in User.
        commandBuilder.append("USER").append(' ').append(user.username).append(' ').append(user.password);
        return commandBuilder.toString();
    }

    public String composeListInstruments() {
        return "LIST";
    }

    /**
     * Writes one line per instrument that has a name, and unnamed instruments are skipped. Every
     * line carries the same field codes, concatenated without separators, so ASK and BID give
     * "NAME AB". An empty set yields only "DROP\r\n.".
     */
    public String composeDropInstruments(Set<InstrumentRT> instruments, List<InstrumentFieldRT> instrumentFields) throws ProtocolViolationException {
        StringBuilder commandBuilder = new StringBuilder(100);
        commandBuilder.append("DROP").append("\r\n");
        for (InstrumentRT instrument : instruments) {
            if (instrument.name != null) {
                commandBuilder
                        .append(instrument.name)
                        .append(" ")
                        .append(composeInstrumentFields(instrumentFields))
                        .append("\r\n");
            }
        }
        commandBuilder.append('.');
        return commandBuilder.toString();
    }

    /**
     * Sends at most one instrument line as name, field code, interval, candle count and an
     * optional start time, separated by single spaces. A null name leaves only the header and the
     * terminator. The finished command is logged at debug level before it is returned.
     */
    public String composeHISNModify(String name,
                                    InstrumentFieldRT preferredInstrumentField,
                                    int candlesCount,
                                    String candleInterval,
                                    Date candleDate) {
        StringBuilder commandBuilder = new StringBuilder(100);
        commandBuilder.append("HISN").append("\r\n");
        if (name != null) {
            commandBuilder
                    .append(name)
                    .append(' ')
                    .append(composeInstrumentField(preferredInstrumentField))
                    .append(' ')
                    .append(candleInterval)
                    .append(' ')
                    .append(Integer.toString(candlesCount));
            // The time is added as a fifth token only when a date is given; composeHISN passes
            // null, so its requests end at the count.
            if (candleDate != null)
                commandBuilder
                        .append(" ")
                        .append(composeHistoryTime(candleDate));
            commandBuilder.append("\r\n");
        }
        commandBuilder.append('.');

        FLog.d(TAG, "History server request: " + commandBuilder);
        return commandBuilder.toString();
    }

    /**
     * Same request as composeHISNModify without a time, so the line ends after the candle count.
     */
    public String composeHISN(String name,
                              InstrumentFieldRT preferredInstrumentField,
                              int candlesCount,
                              String candleInterval) {
        return composeHISNModify(name, preferredInstrumentField, candlesCount, candleInterval, null);
    }

    /**
     * For each named instrument, writes its name, one field code and the from/till range formatted
     * in GMT. The preferred field is used when the instrument lists it, otherwise the instrument's
     * first listed field. Unlike composeHIST, no interval token is written.
     */
    public String composeHistory(Set<InstrumentRT> instruments, InstrumentFieldRT preferredInstrumentField, Date fromTime, Date tillTime) {
        StringBuilder commandBuilder = new StringBuilder(100);
        commandBuilder.append("HIST").append("\r\n");

        for (InstrumentRT instrument : instruments) {
            if (instrument.name != null) {
                InstrumentFieldRT instrumentField = preferredInstrumentField;
                // Falls back to index 0 of the instrument's own field list, so a field the
                // instrument does not support is never requested.
                if (!instrument.instrumentFields.contains(preferredInstrumentField)) {
                    instrumentField = instrument.instrumentFields.get(0);
                }
                commandBuilder
                        .append(instrument.name)
                        .append(" ")
                        .append(composeInstrumentField(instrumentField))
                        .append(" ")
                        .append(composeHistoryTime(fromTime))
                        .append(" ")
                        .append(composeHistoryTime(tillTime))
                        .append("\r\n");
            }
        }
        commandBuilder.append('.');
        return commandBuilder.toString();
    }

    /**
     * Requests one instrument's candles from candleTime up to the date
     * CandlesDateUtils.getNextCandleDate returns for this interval and the current moment. The end
     * of the range is therefore recomputed from the clock on every call. A null name leaves only
     * the header and the terminator.
     */
    public String composeHIST(String name, InstrumentFieldRT preferredInstrumentField, String candleInterval, Date candleTime) {
        StringBuilder commandBuilder = new StringBuilder(100);
        commandBuilder.append("HIST").append("\r\n");
        if (name != null) {
            commandBuilder
                    .append(name)
                    .append(' ')
                    .append(composeInstrumentField(preferredInstrumentField))
                    .append(' ')
                    .append(candleInterval)
                    .append(' ')
                    .append(composeHistoryTime(candleTime))
                    .append(' ')
                    .append(composeHistoryTime(CandlesDateUtils.getNextCandleDate(candleInterval, new Date())))
                    .append("\r\n");
        }
        commandBuilder.append('.');
        return commandBuilder.toString();
    }

    /**
     * Single keyword with no parameters and no closing dot.
     */
    public String composeLast() {
        return "LAST";
    }

    public String composeQuit() {
        return "QUIT";
    }

    /**
     * All composed times pass through this one static formatter, so they share its pattern and GMT
     * zone.
     */
    public String composeHistoryTime(Date time) {
        return HISTORY_DATE_FORMAT.format(time);
    }

    /**
     * Codes are concatenated in list order with no separator, e.g. [ASK, BID] becomes "AB", and an
     * empty list gives "".
     */
    protected String composeInstrumentFields(List<InstrumentFieldRT> instrumentFields) throws ProtocolViolationException {
        StringBuilder sb = new StringBuilder();
        for (InstrumentFieldRT instrumentField : instrumentFields) {
            sb.append(composeInstrumentField(instrumentField));
        }
        return sb.toString();
    }

    /**
     * ASK, MEDIUM, BID, LAST and PERCENT map to A, M, B, L and P; any other constant raises
     * ProtocolViolationException, and a null argument fails in the switch with a
     * NullPointerException.
     */
    protected String composeInstrumentField(InstrumentFieldRT instrumentField) throws ProtocolViolationException {
        switch (instrumentField) {
            case ASK:
                return "A";
            case MEDIUM:
                return "M";
            case BID:
                return "B";
            case LAST:
                return "L";
            case PERCENT:
                return "P";
            default:
                throw new ProtocolViolationException("unsupported value for instrumentField", instrumentField);
        }
    }
}
