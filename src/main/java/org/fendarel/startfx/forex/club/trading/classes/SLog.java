/*
 * Collects log lines in memory and later writes them all at one level through FLog, under a lock
 * the caller supplies.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class SLog {

    private List<String> mLines;

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN,
    }

    public SLog() {
        mLines = new ArrayList<String>();
    }

    public void appendLine(String message) {
        mLines.add(message);
    }

    /**
     * Each buffered line is written in order at the chosen level; the buffer is then cleared, so
     * the next call writes only lines appended since.
     */
    public void log(Object lock, String tag, LogLevel level) {
        synchronized (lock) {
            for (String message : mLines) {
                if (level == LogLevel.VERBOSE) {
                    FLog.v(tag, message);
                } else if (level == LogLevel.DEBUG) {
                    FLog.d(tag, message);
                } else if (level == LogLevel.INFO) {
                    FLog.i(tag, message);
                } else if (level == LogLevel.WARN) {
                    FLog.w(tag, message);
                }
            }
            mLines.clear();
        }
    }

}
