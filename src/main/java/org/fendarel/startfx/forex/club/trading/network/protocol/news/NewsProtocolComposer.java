/*
 * Builds single-line text commands for the news server. These cover language and charset options,
 * login, starting and stopping updates, fetching recent headlines and fetching one item's body.
 * None of them adds a line break or a closing dot.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.news;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.fendarel.startfx.forex.club.trading.model.User;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.news.NewsConnectionOptions;

public class NewsProtocolComposer {
    // ============================================================================
    // Const
    // ============================================================================
    private static final DateFormat HISTORY_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    static {
        HISTORY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    // ============================================================================
    // Methods
    // ============================================================================

    public String composeSetLanguageOptions(NewsConnectionOptions newsConnectionOptions) {
        // The language value is appended as stored in the options object, with no checking.
        return "OPT language=" + newsConnectionOptions.language;
    }

    public String composeSetCharsetOptions(NewsConnectionOptions newsConnectionOptions) {
        // The argument is not read; the charset is always requested as utf-8.
        return "OPT charset=utf-8";
    }

    public String composeLogin(User user) {
        StringBuilder commandBuilder = new StringBuilder(100);
        // Username and password are joined with single spaces, the same layout the history login
        // uses.
        commandBuilder.append("USER").append(' ').append(user.username).append(' ').append(user.password);
        return commandBuilder.toString();
    }

    public String composeStartNewsUpdates() {
        // STAR and STOP take no arguments and switch live news updates on and off.
        return "STAR";
    }

    public String composeStopNewsUpdates() {
        return "STOP";
    }


    public String composeHistory(int newsCount) {
        StringBuilder commandBuilder = new StringBuilder(100);
        // The count is written as a decimal number, e.g. 20 gives "HISN 20".
        commandBuilder.append("HISN").append(' ').append(newsCount);
        return commandBuilder.toString();
    }
    
    public String composeBody(long id) {
        StringBuilder commandBuilder = new StringBuilder(100);
        // Requests one item's body by its numeric id, e.g. "GET 42".
        commandBuilder.append("GET").append(' ').append(id);
        return commandBuilder.toString();
    }   
}
