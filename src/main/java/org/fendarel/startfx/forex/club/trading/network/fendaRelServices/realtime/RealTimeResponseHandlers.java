/*
 * Parsers for the real-time server's reply formats, each given one line at a time by
 * RealTimeConnection and returning true once its reply is complete. SingleLine consumes one OK or
 * BAD line, MultiLine an exact "OK" header then lines until ".", and Continious forwards every
 * line until "OK". Subclass callbacks are posted through a Handler, so they run after parsing
 * returns, in the order posted.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.realtime;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class RealTimeResponseHandlers {
    public static abstract class Base {
        /**
         * Uses the looper of the creating thread, which must exist when a handler is constructed.
         */
        private Handler mHandler = new Handler();

        protected final void handle(Runnable r) {
            mHandler.post(r);
        }

        /**
         * @return true when this handler is done and should be removed from the queue
         */
        public abstract boolean onReceivedLine(String line);

        /**
         * Ignored unless overridden. RealTimeConnection calls it on the queue head and on the
         * bottom handler.
         */
        protected void onNetworkError(Exception exception) {

        }
    }

    /**
     * Example: "X", "Y", "Ok" gives onUpdate("X") and onUpdate("Y"); "Ok" ends the handler because
     * the match ignores case, and it is not forwarded.
     */
    public static class Continious extends Base {
        @Override
        public final boolean onReceivedLine(final String line) {
            boolean finishHandle = line.equalsIgnoreCase("OK");
            if (!finishHandle) {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        onUpdate(line);
                    }
                });
            }
            return finishHandle;
        }

        protected void onUpdate(String line) {
        }
    }

    public static class MultiLine extends Base {

        /**
         * Stays null until the "OK" header arrives and is never reset, so one instance handles a
         * single reply.
         */
        private List<String> lines = null;

        @Override
        public final boolean onReceivedLine(final String line) {
            FLog.d(RealTimeResponseHandlers.class.getSimpleName(), line);
            boolean finishHandle;
            if (lines == null) {
                // "BAD busy" yields onBad("busy"), because substring(4) removes the prefix.
                if (line.startsWith("BAD ")) {
                    finishHandle = true;
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            onBad(line.substring(4));
                        }
                    });
                } else if (line.equals("OK")) {
                    finishHandle = false;
                    lines = new ArrayList<>();
                } else {
                    finishHandle = true;
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            onProtocolViolation(line);
                        }
                    });
                }
            } else {
                if (line.equalsIgnoreCase(".")) {
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            // The accumulated list itself is handed over, not a copy.
                            onOk(lines);
                        }
                    });
                    finishHandle = true;
                } else {
                    lines.add(line);
                    finishHandle = false;
                }
            }
            return finishHandle;
        }

        protected void onOk(List<String> lines) {
        }

        protected void onBad(String reason) {
        }

        public void onProtocolViolation(String line) {
        }
    }

    public static class SingleLine extends Base {
        @Override
        public final boolean onReceivedLine(final String line) {
            // Matches any line starting with "OK"; the method returns true whatever the line, so
            // exactly one line is consumed.
            if (line.startsWith("OK")) {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        // "OK 7" gives "7" by dropping three characters; "OK" and "OK " both give
                        // an empty string.
                        if (line.length() > 3) {
                            onOk(line.substring(3));
                        } else {
                            onOk("");
                        }
                    }
                });
            } else if (line.startsWith("BAD ")) {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        onBad(line.substring(4));
                    }
                });
            } else {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        onProtocolViolation(line);
                    }
                });
            }
            return true;
        }


        protected void onOk(String response) {
        }

        protected void onBad(String reason) {
        }

        public void onProtocolViolation(String line) {
        }

    }

}
