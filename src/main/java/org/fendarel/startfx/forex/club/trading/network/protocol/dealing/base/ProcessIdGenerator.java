package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that tie a request to its replies (NtInstantExecute, NtChangeQuoteType, NtChangeSkillLevel,
 * NtTerminalXML). The counter starts at the seconds elapsed since 2020-01-01 UTC, so ids stay
 * positive, are far above the constant ids 1 and 2 that the fixed price master uses, and an id
 * saved before a restart is not issued again unless the previous run used more than one id per
 * second on average.
 */
public class ProcessIdGenerator {

    /**
     * Epoch milliseconds where the id count starts; only the seconds since this point seed the
     * counter.
     */
    private static final long START_MS = 1577836800000L; // 2020-01-01T00:00:00Z

    /**
     * Seeded once when the class loads. The first id handed out is the seed plus one, and each
     * later id is one more than the last.
     */
    private static final AtomicInteger sLastId =
            new AtomicInteger((int) ((System.currentTimeMillis() - START_MS) / 1000L));

    public static int getProcessId() {
        // Atomic, so calls from different threads never get the same id.
        return sLastId.incrementAndGet();
    }
}
