package cn.welrebex.engineering.vpn;

import java.util.concurrent.atomic.AtomicInteger;

/** Ensures one enqueued recovery can finish through exactly one of its completion paths. */
final class RecoveryJob {
    private static final int QUEUED = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    /**
     * The phase moves QUEUED to RUNNING to DONE, or straight from QUEUED to DONE. Each move is a
     * compareAndSet, so only one path ever notifies.
     */
    private final AtomicInteger phase = new AtomicInteger(QUEUED);
    private final PasswordRecovery.Callback callback;

    RecoveryJob(PasswordRecovery.Callback callback) {
        this.callback = callback;
    }

    /** False means the job was already cancelled or started. */
    boolean start() {
        return phase.compareAndSet(QUEUED, RUNNING);
    }

    /** Reports a queued job's failure exactly once; false means it already left the queue. */
    boolean cancelQueued(Throwable failure) {
        if (!phase.compareAndSet(QUEUED, DONE)) {
            return false;
        }
        notifyResult(failure);
        return true;
    }

    /** Reports the first terminal result from the worker itself. */
    boolean finish(Throwable failure) {
        if (!phase.compareAndSet(RUNNING, DONE)) {
            return false;
        }
        notifyResult(failure);
        return true;
    }

    /**
     * The running flag is cleared before the callback runs, so it is released even if the callback
     * throws, and the callback may start a new recovery.
     */
    private void notifyResult(Throwable failure) {
        PasswordRecovery.running.set(false);
        try {
            callback.complete(failure);
        } catch (Throwable ignored) {
            // Callback failures are ignored; the running flag is already released.
        }
    }
}
