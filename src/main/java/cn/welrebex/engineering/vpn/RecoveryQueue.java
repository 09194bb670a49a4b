/*
 * Coalesces recovery requests into one pending Work item guarded by the object lock; offer reports
 * when a wake-up must be scheduled, take drains the item, and close makes later offers fail and
 * later takes return null.
 */
package cn.welrebex.engineering.vpn;

final class RecoveryQueue {
    private Work pending;
    private boolean closed;
    private boolean wakeQueued;
    synchronized boolean offer(long generation, boolean manual, boolean changed) {
        if (closed) return false;
        // The same generation merges by OR, so offer(5,true,false) then offer(5,false,true) leaves
        // Work(5,true,true); a new generation replaces the item.
        if (pending != null && pending.generation == generation) {
            pending = new Work(generation, pending.manual || manual,
                    pending.networkChanged || changed);
        } else pending = new Work(generation, manual, changed);
        // Only the first offer after a take or clear returns true.
        if (wakeQueued) return false;
        wakeQueued = true;
        return true;
    }

    synchronized Work take() {
        wakeQueued = false;
        if (closed) return null;
        Work work = pending;
        pending = null;
        return work;
    }

    synchronized void clear() {
        pending = null;
        wakeQueued = false;
    }

    synchronized void close() {
        closed = true;
        clear();
    }
    static final class Work {
        final long generation;
        final boolean manual;
        final boolean networkChanged;

        Work(long generation, boolean manual, boolean networkChanged) {
            this.generation = generation;
            this.manual = manual;
            this.networkChanged = networkChanged;
        }
    }
}
