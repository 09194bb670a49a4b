package cn.welrebex.engineering.vpn;

/** Failure and backoff budget for automatic recovery. */
final class RecoveryBudget {
    static final int FAILURE_THRESHOLD = 3;
    static final int MAX_ATTEMPTS = 5;

    private static final long[] BACKOFF = {0L, 5_000L, 15_000L, 45_000L, 90_000L};

    private int failures;
    private int attempts;
    private long nextAllowed;
    private boolean terminal;

    /** Manual connection resets the automatic recovery budget. */
    synchronized void manualConnect() {
        failures = 0;
        attempts = 0;
        nextAllowed = 0L;
        terminal = false;
    }

    synchronized boolean terminal() {
        return terminal;
    }

    synchronized int failures() {
        return failures;
    }

    synchronized int attempts() {
        return attempts;
    }

    synchronized long nextAllowed() {
        return nextAllowed;
    }

    synchronized boolean automaticAllowed(long nowMillis) {
        return !terminal && nowMillis >= 0 && nowMillis >= nextAllowed;
    }

    /**
     * At most MAX_ATTEMPTS automatic attempts start between resets. The next call after that makes
     * the budget terminal.
     */
    synchronized boolean beginAutomatic(long nowMillis) {
        if (!automaticAllowed(nowMillis)) {
            return false;
        }
        if (attempts >= MAX_ATTEMPTS) {
            terminal = true;
            return false;
        }
        attempts++;
        return true;
    }

    /**
     * Returns true when recovery is due: always without network identity support,
     * otherwise once the failure count reaches the threshold.
     */
    synchronized boolean failedProbe(boolean networkIdentitySupported) {
        if (terminal) {
            return false;
        }
        // The counter stops at Integer.MAX_VALUE instead of wrapping, and failedAttempt increments
        // the same counter.
        if (failures < Integer.MAX_VALUE) {
            failures++;
        }
        return !networkIdentitySupported || failures >= FAILURE_THRESHOLD;
    }

    /**
     * Records a failed attempt and schedules the next one. The backoff addition is
     * overflow-safe.
     */
    synchronized void failedAttempt(long nowMillis) {
        if (failures < Integer.MAX_VALUE) {
            failures++;
        }
        if (attempts >= MAX_ATTEMPTS) {
            terminal = true;
        }
        // The index is the attempt count clamped to 1..4, so a failure before any attempt still
        // waits 5000 ms. With 2 attempts at time 1000, the delay is 15000 and nextAllowed is
        // 16000. A negative time sets nextAllowed to Long.MAX_VALUE.
        long delay = BACKOFF[Math.min(BACKOFF.length - 1, Math.max(1, attempts))];
        nextAllowed = nowMillis >= 0L && nowMillis <= Long.MAX_VALUE - delay
                ? nowMillis + delay : Long.MAX_VALUE;
    }

    synchronized void stopAutomatic() {
        terminal = true;
    }

    /** Resets the budget once the current host and TUN are confirmed. */
    synchronized void confirmedCurrentHostAndTun() {
        failures = 0;
        attempts = 0;
        nextAllowed = 0L;
        terminal = false;
    }
}
