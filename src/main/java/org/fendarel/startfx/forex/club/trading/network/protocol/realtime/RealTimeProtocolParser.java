/*
 * Turns text lines received on the real-time connection into model objects: instrument
 * descriptions become InstrumentRT and quote updates become QuoteTickRT. Each line is split on
 * single spaces, checked for exactly five parts, and each part is converted by its own helper. The
 * field letters and the GMT time pattern mirror RealTimeProtocolComposer. Every malformed token
 * ends in a ProtocolViolationException that carries the offending text.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.realtime;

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
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentTypeRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class RealTimeProtocolParser
{
    /**
     * Same pattern and zone as the composer's history format, so tick times are read as GMT no
     * matter what the device's zone is.
     */
    private static final DateFormat QUOTE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");


    static
    {
        QUOTE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public RealTimeProtocolParser()
    {
    }

    /**
     * Keeps the order of the input collection. The first bad line throws and discards everything
     * parsed so far, so no partial list is returned.
     */
    public List<InstrumentRT> parseInstruments(Collection<String> instrumentLines) throws ProtocolViolationException
    {
        final List<InstrumentRT> instruments = new ArrayList<InstrumentRT>();
        for (String instrumentLine : instrumentLines)
        {
            final InstrumentRT instrument = parseInstrument(instrumentLine);
            instruments.add(instrument);
        }

        return instruments;
    }

    public InstrumentRT parseInstrument(String instrumentLine) throws ProtocolViolationException
    {
        // Splits on single spaces, so every token, including the description, must itself be free
        // of spaces. Two spaces in a row produce an empty part and change the count, which then
        // fails the length check.
        final String parts[] = instrumentLine.split(" ");

        if (parts.length != 5)
        {
            throw new ProtocolViolationException("unsupported number of parts for instrument", instrumentLine);
        }

        // Example: "X AB FOREX text 5" gives name X, fields [ASK, BID], type FOREX, description
        // "text" and precision 5.
        final String name = parts[0];
        final List<InstrumentFieldRT> supportedInstrumentFields = parseInstrumentFields(parts[1]);
        final InstrumentTypeRT type = parseInstrumentType(parts[2]);
        final String description = parts[3];
        final int precision = parseInstrumentPrecisionValue(parts[4]);

        return new InstrumentRT(name, supportedInstrumentFields, type, description, precision);
    }

    public QuoteTickRT parseQuoteTick(String quoteTickLine) throws ProtocolViolationException
    {
        // A tick line has five parts because its time "HH:mm:ss dd/MM/yyyy" itself contains a
        // space, for example "X B HH:mm:ss dd/MM/yyyy 1.25".
        final String parts[] = quoteTickLine.split(" ");

        if (parts.length != 5)
        {
            throw new ProtocolViolationException("unsupported number of parts for quoteTick", quoteTickLine);
        }

        final String name = parts[0];
        final InstrumentFieldRT instrumentField = parseInstrumentField(parts[1]);
        // Rejoins the time and date parts with the single space the date pattern expects.
        final Date time = parseQuoteTickTime(parts[2] + " " + parts[3]);
        final BigDecimal quoteValue = parseQuoteTickValue(parts[4]);

        return new QuoteTickRT(name, instrumentField, time, quoteValue);
    }

    public List<InstrumentFieldRT> parseInstrumentFields(String instrumentFields) throws ProtocolViolationException
    {
        final List<InstrumentFieldRT> instrumentFieldList = new ArrayList<InstrumentFieldRT>();

        // Converts each character separately. An empty string gives an empty list, duplicate
        // letters give duplicate entries, and any unknown letter aborts the whole conversion.
        for (int i = 0; i < instrumentFields.length(); ++i)
        {
            final InstrumentFieldRT instrumentField = parseInstrumentField(Character.toString(instrumentFields.charAt(i)));
            instrumentFieldList.add(instrumentField);
        }

        return instrumentFieldList;
    }

    public InstrumentFieldRT parseInstrumentField(String instrumentField) throws ProtocolViolationException
    {
        final InstrumentFieldRT instrumentFieldRT;

        // Matching is exact and case-sensitive, so "a" is rejected. Each of the five letters maps
        // to the same constant that composeInstrumentField writes it for.
        if (instrumentField.equals("A"))
        {
            instrumentFieldRT = InstrumentFieldRT.ASK;
        }
        else if (instrumentField.equals("M"))
        {
            instrumentFieldRT = InstrumentFieldRT.MEDIUM;
        }
        else if (instrumentField.equals("B"))
        {
            instrumentFieldRT = InstrumentFieldRT.BID;
        }
        else if (instrumentField.equals("L"))
        {
            instrumentFieldRT = InstrumentFieldRT.LAST;
        }
        else if (instrumentField.equals("P"))
        {
            instrumentFieldRT = InstrumentFieldRT.PERCENT;
        }
        else
        {
            throw new ProtocolViolationException("unsupported instrumentField", instrumentField);
        }

        return instrumentFieldRT;
    }

    public InstrumentTypeRT parseInstrumentType(String instrumentType) throws ProtocolViolationException
    {
        // Logs the raw type token before matching, so rejected tokens are logged too.
        FLog.v(RealTimeProtocolParser.class.getSimpleName(), instrumentType);

        final InstrumentTypeRT type;

        if (instrumentType.equals("FOREX"))
        {
            type = InstrumentTypeRT.FOREX;
        }
        else if (instrumentType.equals("INDEX"))
        {
            type = InstrumentTypeRT.INDEX;
        }
        else if (instrumentType.equals("CFD"))
        {
            type = InstrumentTypeRT.CFD;
        }
        else
        {
            throw new ProtocolViolationException("unsupported instrumentType", instrumentType);
        }

        return type;
    }

    public int parseInstrumentPrecisionValue(String precision)
    {
        try
        {
            // Integer.parseInt accepts a leading sign, so "-1" passes. There is no range check,
            // and only text that is not an int or overflows int is rejected.
            return Integer.parseInt(precision);

        }
        catch (NumberFormatException e)
        {
            throw new ProtocolViolationException("unsupported precision format for instrument", precision, e);
        }
    }

    public Date parseQuoteTickTime(String quoteDate) throws ProtocolViolationException
    {
        try
        {
            // While the format is lenient, which DateFormat is by default, out-of-range fields
            // roll over instead of failing. parse(String) reads from the start of the text and may
            // ignore anything after a valid time.
            return QUOTE_DATE_FORMAT.parse(quoteDate);
        }
        catch (ParseException e)
        {
            throw new ProtocolViolationException("unsupported time format for quoteTick", quoteDate, e);
        }
    }

    public BigDecimal parseQuoteTickValue(String value) throws ProtocolViolationException
    {
        try
        {
            // BigDecimal keeps the written scale, so "1.50" and "1.5" are not equal under equals.
            // Exponent forms such as "1E-3" are accepted.
            return new BigDecimal(value);
        }
        catch (NumberFormatException e)
        {
            throw new ProtocolViolationException("unsupported value format for quoteTick", value, e);
        }
    }
}
