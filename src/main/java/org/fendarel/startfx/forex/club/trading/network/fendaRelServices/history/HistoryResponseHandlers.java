/*
 * Parsers for history server replies, queued in HistoryConnection. onReceivedLine returns true
 * once the current reply is complete, and that is the signal for the connection to drop the
 * handler. Subclasses override the empty hooks, which are posted to a Handler rather than called
 * inline. Three reply shapes are covered: a single OK or BAD line, an OK header followed by lines
 * up to a "." line, and a stream of updates ended by an OK line.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class HistoryResponseHandlers {

    public static abstract class Base {
        /**
         * Bound to the Looper of the thread that creates the handler object; hooks run there after
         * onReceivedLine has already returned.
         */
        private Handler mHandler = new Handler();
        /**
         * Return true only after consuming the last line of this reply.
         */
        public abstract boolean onReceivedLine(String line);
        public void onNetworkError(Exception exception) {

        }
        protected final void handle(Runnable r) {
            mHandler.post(r);
        }

    }

    public static class SingleLine extends Base {

        protected void onOk(final String response) {

        }

        protected void onBad(final String reason) {

        }

        @Override
        public final boolean onReceivedLine(final String line) {
            if (line.startsWith("OK")) {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        // For example, "OK 1.25" gives "1.25", because substring(3) skips the
                        // space; both "OK" and "OKX" give "".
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
            // One line always completes the reply, including a protocol violation.
            return true;
        }

        public void onProtocolViolation(String line) {

        }
    }

    public static class MultiLine extends Base {
        /**
         * Null until the exact "OK" header has been seen, and only then are body lines collected.
         */
        private List<String> lines = null;

        protected void onOk(List<String> lines) {

        }

        protected void onBad(String reason) {

        }

        @Override
        public final boolean onReceivedLine(final String line) {
            FLog.d(HistoryResponseHandlers.class.getSimpleName(), line);
            boolean result = true;

            if (this.lines == null) {
                // A BAD or unexpected first line ends the reply at once, because the result stays
                // true.
                if (line.startsWith("BAD ")) {
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            onBad(line.substring(4));
                        }
                    });
                } else if (line.equals("OK")) {
                    this.lines = new ArrayList<>();
                    result = false;
                } else {
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            onProtocolViolation(line);
                        }
                    });
                }
            } else {
                // For example, "OK", "a", "b", "." calls onOk with [a, b], and the handler is
                // removed on the fourth line.
                if (line.equalsIgnoreCase(".")) {
                    handle(new Runnable() {
                        @Override
                        public void run() {
                            onOk(lines);
                        }
                    });
                } else {
                    this.lines.add(line);
                    result = false;
                }
            }

            return result;
        }

        public void onProtocolViolation(String line) {

        }
    }

    /**
     * Stays at the head of the queue and passes every line to onUpdate, including BAD lines, until
     * a line equal to "OK" in any case ends it; that OK line is not passed on.
     */
    public static class Continious extends Base {

        protected void onUpdate(String line) {

        }

        @Override
        public final boolean onReceivedLine(final String line) {
            boolean result;
            if (line.equalsIgnoreCase("OK")) {
                result = true;
            } else {
                handle(new Runnable() {
                    @Override
                    public void run() {
                        onUpdate(line);
                    }
                });
                result = false;
            }
            return result;
        }
    }
}
