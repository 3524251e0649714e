/*
 * Turns space-separated lines from the history server into model objects. Instrument description
 * lines must have five tokens and candle lines ten. Any token that cannot be read raises
 * ProtocolViolationException carrying the offending text, and number errors keep the original
 * exception as the cause. Field letters and the GMT time pattern mirror what
 * HistoryProtocolComposer writes.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.history;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.exceptions.ProtocolViolationException;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentTypeRT;

public class HistoryProtocolParser {
    // ============================================================================
    // Fields
    // ============================================================================
    private static final DateFormat QUOTE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    static {
        QUOTE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    // ============================================================================
    // Methods
    // ============================================================================
    public List<InstrumentRT> parseInstruments(Collection<String> instrumentLines) throws ProtocolViolationException {
        // Keeps the input order; the first malformed line throws and no partial list is returned.
        List<InstrumentRT> instruments = new ArrayList<InstrumentRT>();
        for (String instrumentLine : instrumentLines) {
            instruments.add(parseInstrument(instrumentLine));
        }
        return instruments;
    }

    public InstrumentRT parseInstrument(String instrumentLine) throws ProtocolViolationException {
        // Splitting on a single space means a double space yields an empty token and changes the
        // count. The five tokens are name, field letters, type, description and precision, so a
        // description cannot contain spaces.
        String[] instrumentParts = instrumentLine.split(" ");
        if (instrumentParts.length != 5) {
            throw new ProtocolViolationException("unsupported number of parts for instrument", instrumentLine);
        }
        String name = instrumentParts[0];
        String instrumentFieldsString = instrumentParts[1];
        // Each character is one field, e.g. "AB" becomes [ASK, BID].
        List<InstrumentFieldRT> supportedInstrumentFields = parseInstrumentFields(instrumentFieldsString);

        String instrumentTypeString = instrumentParts[2];
        InstrumentTypeRT type = parseInstrumentType(instrumentTypeString);

        String description = instrumentParts[3];

        String instrumentPrecisionString = instrumentParts[4];
        int precision = parseInstrumentPrecisionValue(instrumentPrecisionString);
        return new InstrumentRT(name, supportedInstrumentFields, type, description, precision);
    }

    public CandleInfoHs parseQuoteTick(String quoteTickLine) throws ProtocolViolationException {
        // The ten tokens are name, field, interval, time, date, open, max, min, close and volume.
        String[] quoteTickParts = quoteTickLine.split(" ");
        if (quoteTickParts.length != 10) {
            throw new ProtocolViolationException("unsupported number of parts for quoteTick", quoteTickLine);
        }
        String name = quoteTickParts[0];
        String instrumentFieldString = quoteTickParts[1];
        InstrumentFieldRT instrumentField = parseInstrumentField(instrumentFieldString);

        // Time and date arrive as separate tokens and are rejoined with a space to match the
        // "HH:mm:ss dd/MM/yyyy" pattern.
        String time = quoteTickParts[3] + " " + quoteTickParts[4];
        Date date = parseQuoteTickTime(time);
        String interval = quoteTickParts[2];

        String open = quoteTickParts[5];
        BigDecimal openValue = parseQuoteTickValue(open);
        String max = quoteTickParts[6];
        BigDecimal maxValue = parseQuoteTickValue(max);
        String min = quoteTickParts[7];
        BigDecimal minValue = parseQuoteTickValue(min);
        String close = quoteTickParts[8];
        BigDecimal closeValue = parseQuoteTickValue(close);
        String volume = quoteTickParts[9];
        BigDecimal volumeValue = parseQuoteTickValue(volume);

        // The constructor takes close before open, max and min, which differs from the order of
        // the tokens on the line.
        return new CandleInfoHs(name, instrumentField, date, interval, closeValue, openValue, maxValue, minValue, volumeValue);
    }

    public List<InstrumentFieldRT> parseInstrumentFields(String instrumentFields) throws ProtocolViolationException {
        List<InstrumentFieldRT> instrumentFieldList = new ArrayList<InstrumentFieldRT>();
        // An empty string yields an empty list rather than an error.
        for (int i = 0; i < instrumentFields.length(); i++) {
            String s = Character.toString(instrumentFields.charAt(i));
            instrumentFieldList.add(parseInstrumentField(s));
        }
        return instrumentFieldList;
    }

    public InstrumentFieldRT parseInstrumentField(String instrumentField) throws ProtocolViolationException {
        // Matching is exact and case-sensitive, so "a" is rejected; a null argument throws
        // NullPointerException from equals.
        if (instrumentField.equals("A")) {
            return InstrumentFieldRT.ASK;
        } else if (instrumentField.equals("M")) {
            return InstrumentFieldRT.MEDIUM;
        } else if (instrumentField.equals("B")) {
            return InstrumentFieldRT.BID;
        } else if (instrumentField.equals("L")) {
            return InstrumentFieldRT.LAST;
        } else if (instrumentField.equals("P")) {
            return InstrumentFieldRT.PERCENT;
        } else {
            throw new ProtocolViolationException("unsupported instrumentField", instrumentField);
        }
    }

    public InstrumentTypeRT parseInstrumentType(String instrumentType) throws ProtocolViolationException {
        // The raw type token is logged at verbose level before it is matched.
        FLog.v(HistoryProtocolParser.class.getSimpleName(), instrumentType);

        // Only the exact upper-case words FOREX, INDEX and CFD are accepted.
        if (instrumentType.equals("FOREX")) {
            return InstrumentTypeRT.FOREX;
        } else if (instrumentType.equals("INDEX")) {
            return InstrumentTypeRT.INDEX;
        } else if (instrumentType.equals("CFD")) {
            return InstrumentTypeRT.CFD;
        } else {
            throw new ProtocolViolationException("unsupported instrumentType", instrumentType);
        }
    }

    public int parseInstrumentPrecisionValue(String instrumentPrecisionValue) {
        try {
            return Integer.parseInt(instrumentPrecisionValue);
        } catch (NumberFormatException e) {
            // The NumberFormatException is kept as the cause, so the original parse message stays
            // available.
            throw new ProtocolViolationException("unsupported precision format for instrument", instrumentPrecisionValue, e);
        }
    }

    public Date parseQuoteTickTime(String date) throws ProtocolViolationException {
        try {
            // DateFormat.parse reads from the start of the string and can stop before its end, so
            // trailing text after a valid time is not rejected here.
            return QUOTE_DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            throw new ProtocolViolationException("unsupported time format for quoteTick", date, e);
        }
    }

    public BigDecimal parseQuoteTickValue(String value) throws ProtocolViolationException {
        try {
            // BigDecimal keeps the scale written in the text, e.g. "1.2340" keeps four decimal
            // places, unlike a double conversion.
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new ProtocolViolationException("unsupported value format for quoteTick", value, e);
        }
    }
}
