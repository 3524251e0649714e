/*
 * Builds the text commands sent over the real-time quote connection. Multi-line commands (OPT,
 * REQU, DROP, HISN, HIST) start with a keyword and CRLF, then add one CRLF-terminated line per
 * instrument, and end with a lone "." that has no CRLF after it. Single-word commands (LIST, STAR,
 * STOP, LAST, QUIT) have no terminator at all. Instrument fields are written as one-letter codes
 * by composeInstrumentField, the inverse of RealTimeProtocolParser.parseInstrumentField. History
 * times use a fixed GMT format shared through composeHistoryTime.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.realtime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.fendarel.startfx.forex.club.trading.app.exceptions.ProtocolViolationException;
import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime.RealTimeConnectionOptions;

public class RealTimeProtocolComposer
{
    /**
     * Uses the same pattern as the parser's QUOTE_DATE_FORMAT, so times sent in HIST requests and
     * times read back from ticks are written the same way. The value contains a space, so each
     * formatted time takes two space-separated tokens on the wire.
     */
    private static final DateFormat HISTORY_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    static
    {
        // Fixing the zone to GMT makes the text independent of the device's default time zone;
        // without it the same Date would be written differently on different devices.
        HISTORY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public RealTimeProtocolComposer()
    {
    }

    /*
        Explanation:
        OPT<CRLF>
        keepalive=<value><CRLF>
        max-history=<value><CRLF>
        .
        Options set to -1 are left out.
    */
    public String composeSetOptions(RealTimeConnectionOptions options)
    {
        // Example: keepAlive 30 with maxHistory unset gives "OPT\r\nkeepalive=30\r\n.". With both
        // unset the result is just "OPT\r\n.".
        final StringBuilder builder = new StringBuilder();
        builder.append("OPT").append("\r\n");
        if(options.keepAlive!=RealTimeConnectionOptions.UNSET_VALUE)
            builder.append("keepalive=").append(options.keepAlive).append("\r\n");
        if(options.maxHistory!=RealTimeConnectionOptions.UNSET_VALUE)
            builder.append("max-history=").append(options.maxHistory).append("\r\n");
        // Ends with a bare "." and no trailing CRLF, like every other multi-line command built
        // here.
        builder.append(".");
        return builder.toString();
    }
    /*
    Explanation: USER <user-id> <password>
    */
    public String composeLogin(User user)
    {
        // Username and password are joined with single spaces and no escaping, so a space inside
        // either value would change how many tokens the line has.
        return "USER " + user.username + " " + user.password;
    }
    /*
    Explanation: LIST
    */
    public String composeListInstruments()
    {
        return "LIST";
    }
    /*
    Explanation: REQU<CRLF>
                 <instrument-name> <fields><CRLF>
                 .
    */

    public String composeRequestInstruments(Set<InstrumentRT> instruments, List<InstrumentFieldRT> instrumentFields) throws ProtocolViolationException
    {
        // Writes one line per instrument, in the Set's iteration order, and every line gets the
        // same field list. Instruments with a null name are skipped, so an empty set, or one whose
        // names are all null, gives "REQU\r\n.".
        final StringBuilder builder = new StringBuilder();
        builder.append("REQU").append("\r\n");
        for (InstrumentRT instrument : instruments)
        {
            if (instrument.name == null)
            {
                continue;
            }
            // Example: an instrument named X with fields [BID, ASK] gives the line "X BA". An
            // empty field list gives "X " with a trailing space.
            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentFields(instrumentFields))
                    .append("\r\n");
        }
        builder.append(".");
        return builder.toString();
    }

    /**
     * Requests one field per instrument instead of a shared list. The preferred field is used
     * where the instrument supports it.
     */
    public String composeRequestInstruments(Set<InstrumentRT> instruments, InstrumentFieldRT preferredInstrumentField) throws ProtocolViolationException
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("REQU").append("\r\n");
        for (InstrumentRT instrument : instruments)
        {
            if (instrument.name == null)
            {
                continue;
            }

            // Falls back to the first field the instrument lists. The instrument must therefore
            // list at least one field, otherwise get(0) throws IndexOutOfBoundsException. The same
            // fallback rule is repeated in each composeHistory overload.
            final InstrumentFieldRT defaultInstrumentField = instrument.instrumentFields.contains(preferredInstrumentField)
                    ? preferredInstrumentField
                    : instrument.instrumentFields.get(0);

            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentField(defaultInstrumentField)).append("\r\n");
        }
        builder.append(".");
        return builder.toString();
    }
    /*
    Explanation: DROP<CRLF>
                 <instrument-name> <fields><CRLF>
                 .
    */

    public String composeDropInstruments(Set<InstrumentRT> instruments, List<InstrumentFieldRT> instrumentFields) throws ProtocolViolationException
    {
        // Same layout as composeRequestInstruments with the list argument, with DROP as the
        // keyword, so a subscription is dropped with the same name and field letters that
        // requested it.
        final StringBuilder builder = new StringBuilder();
        builder.append("DROP").append("\r\n");
        for (InstrumentRT instrument : instruments)
        {
            if (instrument.name == null)
            {
                continue;
            }
            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentFields(instrumentFields))
                    .append("\r\n");
        }
        builder.append(".");
        return builder.toString();
    }

    /*
    Explanation: STAR
    */
    public String composeStartRealTimeUpdates()
    {
        return "STAR";
    }
    /*
    Explanation: STOP
    */
    public String composeStopRealTimeUpdates()
    {
        return "STOP";
    }


    /*
    Explanation: HISN<CRLF>
                 <instrument-name> <field> <count><CRLF>
                 .
    */
    public String composeHistory(Set<InstrumentRT> instruments, InstrumentFieldRT preferredInstrumentField, int number)
    {
        // Every instrument line carries the same count. Integer.toString does no range check, so
        // zero or negative values are sent as written.
        final StringBuilder builder = new StringBuilder();
        builder.append("HISN").append("\r\n");
        for (InstrumentRT instrument : instruments)
        {
            if (instrument.name == null)
            {
                continue;
            }

            final InstrumentFieldRT defaultInstrumentField = instrument.instrumentFields.contains(preferredInstrumentField)
                    ? preferredInstrumentField
                    : instrument.instrumentFields.get(0);

            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentField(defaultInstrumentField))
                    .append(" ")
                    .append(Integer.toString(number))
                    .append("\r\n");
        }
        builder.append(".");
        return builder.toString();
    }

    /**
     * Single-instrument form of the HISN request. If the name is null no instrument line is
     * written and the result is just "HISN\r\n.".
     */
    public String composeHistory(InstrumentRT instrument, InstrumentFieldRT preferredInstrumentField, int number)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("HISN").append("\r\n");

        if (instrument.name != null)
        {
            final InstrumentFieldRT defaultInstrumentField = instrument.instrumentFields.contains(preferredInstrumentField)
                    ? preferredInstrumentField
                    : instrument.instrumentFields.get(0);

            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentField(defaultInstrumentField))
                    .append(" ")
                    .append(Integer.toString(number))
                    .append("\r\n");
        }

        builder.append(".");
        return builder.toString();
    }
    /*
    Explanation: HIST<CRLF>
                 <instrument-name> <field> HH:mm:ss dd/MM/yyyy HH:mm:ss dd/MM/yyyy<CRLF>
                 .
    */
    public String composeHistory(Set<InstrumentRT> instruments, InstrumentFieldRT preferredInstrumentField, Date from, Date to)
    {
        // Each line has six tokens, because both formatted times contain a space, for example "X B
        // HH:mm:ss dd/MM/yyyy HH:mm:ss dd/MM/yyyy". The same from/to range is applied to every
        // instrument.
        final StringBuilder builder = new StringBuilder();
        builder.append("HIST").append("\r\n");
        for (InstrumentRT instrument : instruments)
        {
            if (instrument.name == null)
            {
                continue;
            }

            final InstrumentFieldRT defaultInstrumentField = instrument.instrumentFields.contains(preferredInstrumentField)
                    ? preferredInstrumentField
                    : instrument.instrumentFields.get(0);

            builder.append(instrument.name)
                    .append(" ")
                    .append(composeInstrumentField(defaultInstrumentField))
                    .append(" ")
                    .append(composeHistoryTime(from))
                    .append(" ")
                    .append(composeHistoryTime(to))
                    .append("\r\n");
        }
        builder.append(".");
        return builder.toString();
    }
    /*
    Explanation: LAST
    */
    public String composeLast()
    {
        return "LAST";
    }
    /*
    Explanation: QUIT
    */
    public String composeQuit()
    {
        return "QUIT";
    }

    /**
     * Formats with the one shared static GMT formatter, so every caller gets the same layout as
     * the HIST lines.
     */
    public String composeHistoryTime(Date date)
    {
        return HISTORY_DATE_FORMAT.format(date);
    }

    /**
     * Joins the field letters with no separator, for example [ASK, LAST] gives "AL".
     * RealTimeProtocolParser.parseInstrumentFields reads such a string back one character at a
     * time. Order and duplicates are kept as given.
     */
    protected String composeInstrumentFields(List<InstrumentFieldRT> instrumentFields) throws ProtocolViolationException
    {
        final StringBuilder sb = new StringBuilder();
        for (InstrumentFieldRT instrumentField : instrumentFields)
        {
            sb.append(composeInstrumentField(instrumentField));
        }
        return sb.toString();
    }

    protected String composeInstrumentField(InstrumentFieldRT instrumentField) throws ProtocolViolationException
    {
        String instrumentFieldLine;

        // Maps each of the five handled constants to one letter, and any other constant throws
        // ProtocolViolationException. A null argument throws NullPointerException, because
        // switching on a null enum does that in Java.
        switch (instrumentField)
        {
            case ASK:
                instrumentFieldLine = "A";
                break;
            case BID:
                instrumentFieldLine = "B";
                break;
            case MEDIUM:
                instrumentFieldLine = "M";
                break;
            case PERCENT:
                instrumentFieldLine = "P";
                break;
            case LAST:
                instrumentFieldLine = "L";
                break;
            default:
                throw new ProtocolViolationException("unsupported value for instrumentField", instrumentField);
        }
        return instrumentFieldLine;
    }
}
