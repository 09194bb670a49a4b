/*
 * Only the most recently constructed instance can act, and only with the generation its latest
 * connect() returned. Building a new instance takes ownership, so every older instance reports not
 * enabled. disconnect(), close() and networkChanged() while enabled all bump the generation, so
 * any value captured earlier fails require(). currentAction and nativeAction hold GATE and check
 * the value before and after running. nativeAction also marks this instance as owning native
 * resources, and only cleanup by that same instance releases them.
 */
package cn.welrebex.engineering.vpn;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generation fence shared by the controller and VPN service.
 *
 * A disconnect or network change must cancel work from an older route before
 * it can install or report success.
 */
final class ConnectionEpoch {

    static final class Cancelled extends Exception {
        Cancelled() {
            super("CONNECTION_CANCELLED");
        }
    }

    interface Action<T> {
        T run() throws Exception;
    }

    private static final Object GATE = new Object();
    private static volatile ConnectionEpoch owner;
    /**
     * Not volatile: it is only read and written while GATE is held.
     */
    private static ConnectionEpoch nativeResourceOwner;
    private final AtomicLong generation = new AtomicLong();
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    ConnectionEpoch() {
        synchronized (GATE) {
            owner = this;
        }
    }

    /**
     * Throws for a closed instance or one that a newer constructor has replaced; building a second
     * instance makes connect() on the first throw.
     */
    long connect() throws Cancelled {
        synchronized (GATE) {
            if (closed.get() || owner != this) throw new Cancelled();
            long value = generation.incrementAndGet();
            enabled.set(true);
            return value;
        }
    }

    /**
     * Does not take GATE, and it bumps the generation even when already disabled, so older values
     * stay stale.
     */
    long disconnect() {
        enabled.set(false);
        return generation.incrementAndGet();
    }

    long networkChanged() {
        // While disabled it returns the value unchanged, since there is no live route to
        // invalidate.
        return enabled.get() ? generation.incrementAndGet() : generation.get();
    }

    long generation() {
        return generation.get();
    }

    boolean enabled() {
        return enabled.get() && !closed.get() && owner == this;
    }

    /**
     * Example: connect() returns 5 and networkChanged() raises it to 6, so current(5) is false.
     */
    boolean current(long value) {
        return enabled() && generation.get() == value;
    }

    boolean ownsService() {
        return owner == this && !closed.get();
    }

    void require(long value) throws Cancelled {
        if (!current(value)) throw new Cancelled();
    }

    <T> T currentAction(long value, Action<T> action) throws Exception {
        synchronized (GATE) {
            require(value);
            T result = action.run();
            // disconnect() and close() skip GATE, so they can bump the generation while the action
            // runs; this recheck throws Cancelled, but the action's effects remain.
            require(value);
            return result;
        }
    }

    <T> T nativeAction(long value, Action<T> action) throws Exception {
        synchronized (GATE) {
            require(value);
            // Set before the action runs, so this instance's cleanup can still release resources
            // if the action or the recheck throws.
            nativeResourceOwner = this;
            T result = action.run();
            require(value);
            return result;
        }
    }

    boolean cleanup(Action<Void> action) throws Exception {
        synchronized (GATE) {
            // Resources owned by another instance are left alone, and false is returned; if the
            // action throws, ownership stays set.
            if (nativeResourceOwner != this) return false;
            action.run();
            nativeResourceOwner = null;
            return true;
        }
    }

    void normalStopForCurrentService(Action<Void> action) throws Exception {
        synchronized (GATE) {
            // No generation check is made, so this still runs after disconnect() as long as the
            // instance owns the service and is not closed.
            if (!ownsService()) throw new Cancelled();
            nativeResourceOwner = this;
            action.run();
            nativeResourceOwner = null;
        }
    }

    void close() {
        // The flags change before GATE is taken, so an action holding GATE sees the cancellation
        // on its recheck.
        closed.set(true);
        enabled.set(false);
        generation.incrementAndGet();
        synchronized (GATE) {
            if (owner == this) owner = null;
        }
    }
}
