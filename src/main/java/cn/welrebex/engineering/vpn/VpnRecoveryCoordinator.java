/*
 * Drives recovery of a personal VPN connection through a `Port` that wraps the network, stored
 * grant, native side and UI. The entry points `manualConnect`, `networkChanged` and `tick` offer
 * work tagged with an epoch generation, and `port.dispatch` runs `drain`, which hands one item to
 * `run`. `run` checks the budget and network, loads the grant, then either probes an existing link
 * or renews the grant and reconnects, publishing status as it goes. Port calls in `run` are
 * bracketed by `guard`, so a newer generation, recovery running elsewhere or a changed network id
 * cancels the attempt and ends in cleanup. The fields `attached`, `builtNetwork` and `lastRenew`
 * record the last confirmed tunnel and renewal.
 */
package cn.welrebex.engineering.vpn;

final class VpnRecoveryCoordinator<S> {
    private final ConnectionEpoch epoch = new ConnectionEpoch();
    private final RecoveryBudget budget = new RecoveryBudget();
    private final RecoveryQueue queue = new RecoveryQueue();
    private final Port<S> port;
    /**
     * Last network id seen by `networkChanged` or `guard`; it only filters out repeated change
     * notifications for the same id.
     */
    private volatile long observedNetwork;
    /**
     * Network id the tunnel was last confirmed on, or 0 after any stop; a mismatch with the
     * current id forces a full connect in `run`.
     */
    private long builtNetwork;
    /**
     * `port.elapsed()` at the last grant save; 0 means no renewal yet, which forces one.
     */
    private long lastRenew;
    private volatile boolean closed;
    private boolean attached;

    VpnRecoveryCoordinator(Port<S> port) {
        this.port = port;
        observedNetwork = port.networkId();
    }

    boolean enabled() {
        return !closed && epoch.enabled();
    }

    void manualConnect() throws Exception {
        // Ignored when closed or while another recovery is running, so nothing is queued in those
        // cases.
        if (closed || port.recoveryRunning()) return;
        long generation = epoch.connect();
        // The budget call and queue clear run as the new generation's current action before the
        // manual item is offered, so the manual request is offered onto an empty queue.
        epoch.currentAction(generation, () -> { budget.manualConnect(); queue.clear(); return null; });
        offer(generation, true, false);
    }

    void networkChanged() {
        long network = port.networkId();
        // Repeated callbacks with an unchanged id return here, so only a real change obtains a new
        // generation.
        if (network == observedNetwork) return;
        observedNetwork = network;
        if (enabled()) offer(epoch.networkChanged(), false, true);
    }

    /**
     * Periodic check: offers a plain item for the current generation, which `run` turns into a
     * probe or a renewal.
     */
    void tick() { if (enabled() && !port.recoveryRunning()) offer(epoch.generation(), false, false); }
    /**
     * Calls no port method itself; stopping the native side happens through `cleanup` or
     * `stopCurrent`.
     */
    void cancel() { epoch.disconnect(); queue.clear(); }

    void close() {
        // Set first so `enabled`, `retry` and `run` reject work while the queue and epoch shut
        // down.
        closed = true;
        cancel();
        queue.close();
        epoch.close();
    }

    void cleanup() throws Exception {
        // Resetting `attached` and `builtNetwork` makes the next `run` take the full connect path.
        epoch.cleanup(() -> { port.stop(); attached = false; builtNetwork = 0; return null; });
    }

    void normalStop() throws Exception {
        // Falls back to `normalStopForCurrentService` with the same stop action when
        // `epoch.cleanup` returns false.
        if (!epoch.cleanup(() -> { port.stop(); attached = false; builtNetwork = 0; return null; })) {
            epoch.normalStopForCurrentService(() -> { port.stop(); attached = false; builtNetwork = 0; return null; });
        }
    }

    private void offer(long generation, boolean manual, boolean networkChanged) {
        // `drain` is dispatched with zero delay only when `queue.offer` returns true.
        if (queue.offer(generation, manual, networkChanged)) port.dispatch(this::drain, 0);
    }

    private void drain() {
        RecoveryQueue.Work work = queue.take();
        if (work != null) run(work);
    }

    // Aborts the current attempt when the generation is stale, recovery is running elsewhere
    // or the underlying network has changed since the attempt started.
    private void guard(long generation, long network) throws Exception {
        epoch.require(generation);
        if (port.recoveryRunning()) throw new ConnectionEpoch.Cancelled();
        long current = port.networkId();
        if (current != network) {
            observedNetwork = current;
            // Before cancelling, offers a network-change item under a new generation so recovery
            // resumes on the new network.
            offer(epoch.networkChanged(), false, true);
            throw new ConnectionEpoch.Cancelled();
        }
        // Checked again because the generation can move while `recoveryRunning` and `networkId`
        // are called.
        epoch.require(generation);
    }

    private <T> T action(long generation, long network, ConnectionEpoch.Action<T> action) throws Exception {
        guard(generation, network);
        // With `guard` on both sides, a value is returned only if the attempt is still current and
        // on the same network afterwards.
        T value = epoch.currentAction(generation, action);
        guard(generation, network);
        return value;
    }

    private <T> T nativeAction(long generation, long network, ConnectionEpoch.Action<T> action) throws Exception {
        guard(generation, network);
        T value = epoch.nativeAction(generation, action);
        guard(generation, network);
        return value;
    }

    private State probe(long generation, long network) throws Exception {
        guard(generation, network);
        port.phase("JNI_QUERY");
        State state = port.probe();
        guard(generation, network);
        // The probed state is reported to the port inside a current action, after the second guard
        // has passed.
        action(generation, network, () -> { port.observed(state); return null; });
        return state;
    }

    private void publish(long generation, long network, boolean connected, String message) throws Exception {
        action(generation, network, () -> { port.publish(connected, message); return null; });
    }

    private void retry(long generation) {
        if (!epoch.current(generation) || closed || budget.terminal()) return;
        long elapsed = port.elapsed();
        long nextAllowed = budget.nextAllowed();
        // Waits until `budget.nextAllowed()` if that lies ahead, else 30 s, never under 1 s; e.g.
        // elapsed 10 000 and nextAllowed 10 400 give 400, raised to 1000; nextAllowed 5 000 gives
        // 30 000.
        long delay = Math.max(1000, nextAllowed > elapsed ? nextAllowed - elapsed : 30_000);
        // The delayed callback rechecks generation and `closed`, because either can change during
        // the delay.
        port.dispatch(() -> { if (epoch.current(generation) && !closed) offer(generation, false, false); }, delay);
    }

    private void stopCurrent(long generation, long network) throws Exception {
        nativeAction(generation, network, () -> { port.phase("LOCAL_STOP"); port.stop(); attached = false; builtNetwork = 0; return null; });
    }

    private void connect(S grant, long generation, long network) throws Exception {
        // Any existing native session is stopped before the grant is checked and the native side
        // is started.
        stopCurrent(generation, network);
        guard(generation, network);
        port.phase("AUTHORIZATION_VALIDATE");
        if (!port.grantUsable(grant)) throw new Failure("SESSION_EXPIRED");
        nativeAction(generation, network, () -> { port.phase("JNI_START"); port.start(grant); return null; });
        State state = null;
        long started = port.elapsed();
        // Poll the native side until the private host is verified and an address is assigned.
        while (port.elapsed() - started < 45_000) {
            guard(generation, network);
            state = probe(generation, network);
            // On success the loop keeps `state`; otherwise it is nulled, so a 45 s timeout at 500
            // ms steps leaves null.
            if (state.running && state.hostVerified && !state.address.isEmpty()) break;
            state = null;
            port.sleep(500);
            guard(generation, network);
        }
        if (state == null) throw new Failure("PRIVATE_HOST_NOT_CONNECTED");
        State beforeTun = probe(generation, network);
        // A fresh probe must still be running and verified with the same address before a tun is
        // opened for it.
        if (!beforeTun.running || !beforeTun.hostVerified || !state.address.equals(beforeTun.address)) throw new Failure("PRIVATE_HOST_NOT_CONNECTED");
        guard(generation, network);
        port.phase("TUN_ESTABLISH");
        Tun tun = port.openTun(state.address);
        // A null tun from the port is read as missing VPN permission.
        if (tun == null) throw new Failure("ANDROID_VPN_PERMISSION_REQUIRED");
        // The tun handle is closed in `finally` on success and failure alike.
        try {
            guard(generation, network);
            nativeAction(generation, network, () -> {
                port.phase("TUN_ATTACH"); tun.attach(); return null;
            });
            State attachedState = probe(generation, network);
            if (!attachedState.running || !attachedState.hostVerified || !state.address.equals(attachedState.address)) {
                throw new Failure("PRIVATE_HOST_NOT_CONNECTED");
            }
            // The tunnel is recorded as attached only after the post-attach probe matches the
            // address.
            action(generation, network, () -> {
                attached = true; builtNetwork = network; budget.confirmedCurrentHostAndTun(); return null;
            });
        } finally { tun.close(); }
    }

    private void run(RecoveryQueue.Work work) {
        long generation = work.generation;
        // Captured once; every `guard` in this attempt compares against this value.
        long network = port.networkId();
        // Returns before `beginBusy`, so `endBusy` is not called for skipped work.
        if (!epoch.current(generation) || closed || port.recoveryRunning()) return;
        port.beginBusy();
        try {
            guard(generation, network);
            // A terminal budget blocks only automatic work; manual items continue.
            if (!work.manual && budget.terminal()) {
                publish(generation, network, false, "自动恢复已停止，请检查连接问题后主动重试");
                return;
            }
            // Network id 0 is treated as no network: the status is published and a retry
            // scheduled.
            if (network == 0) {
                publish(generation, network, false, "普通网络尚未就绪，等待网络恢复");
                retry(generation);
                return;
            }
            if (!work.manual && !budget.automaticAllowed(port.elapsed())) {
                retry(generation);
                return;
            }
            port.phase("LOCAL_STORE_READ");
            S grant = action(generation, network, port::load);
            // A full connect is needed for manual or network-change work, when not attached, or
            // when the tunnel was built on another network.
            boolean connect = work.manual || !attached || builtNetwork != network || work.networkChanged;
            if (!connect) {
                State state = probe(generation, network);
                boolean healthy = state.running && state.hostVerified && !state.address.isEmpty() && port.grantUsable(grant);
                guard(generation, network);
                if (healthy) {
                    action(generation, network, () -> { budget.confirmedCurrentHostAndTun(); return null; });
                    publish(generation, network, true, "个人 VPN 已连接 · " + state.address + "\n请在员工端单独登录业务账号");
                } else {
                    publish(generation, network, false, "私有主机连接尚未确认，正在重新核验");
                    // `budget.failedProbe` decides whether an unhealthy probe escalates to a
                    // reconnect; if not, a retry is scheduled.
                    connect = action(generation, network, () -> budget.failedProbe(state.running));
                    if (!connect) {
                        retry(generation);
                        return;
                    }
                }
            }
            long now = port.elapsed();
            // A healthy connection still renews its grant at most once a minute.
            boolean renew = connect || lastRenew == 0 || now - lastRenew >= 60_000;
            if (renew) {
                // Automatic renewals must be admitted by `budget.beginAutomatic(now)`; manual ones
                // skip this check.
                if (!work.manual && !action(generation, network, () -> budget.beginAutomatic(now))) {
                    publish(generation, network, false, "自动恢复已停止，请检查连接问题后主动重试");
                    return;
                }
                publish(generation, network, false, connect ? "正在核对授权并恢复个人 VPN…" : "正在核对个人授权…");
                guard(generation, network);
                port.phase("AUTH_RENEW");
                // The port receives a check that runs `guard`, letting it abort mid-renewal when
                // the attempt goes stale.
                S renewed = port.renew(grant, () -> guard(generation, network));
                guard(generation, network);
                action(generation, network, () -> { port.phase("LOCAL_STORE_WRITE"); port.saveIfSame(grant, renewed); lastRenew = port.elapsed(); return null; });
                if (!port.grantUsable(renewed)) throw new Failure("SESSION_EXPIRED");
                guard(generation, network);
                // Reconnects unless the native grant is unchanged; `sameNativeGrant` is false when
                // the port offers no comparison.
                if (connect || !sameNativeGrant(grant, renewed)) connect(renewed, generation, network);
                else {
                    State state = probe(generation, network);
                    if (!state.running || !state.hostVerified || state.address.isEmpty()) throw new Failure("PRIVATE_HOST_NOT_CONNECTED");
                }
                State ready = probe(generation, network);
                if (!ready.running || !ready.hostVerified || ready.address.isEmpty()) throw new Failure("PRIVATE_HOST_NOT_CONNECTED");
                action(generation, network, () -> { budget.confirmedCurrentHostAndTun(); return null; });
                publish(generation, network, true, "个人 VPN 已连接 · " + ready.address + "\n请在员工端单独登录业务账号");
            }
        } catch (ConnectionEpoch.Cancelled ignored) {
            // Cancellation ends in cleanup; cleanup errors are dropped so `endBusy` still runs.
            try { cleanup(); } catch (Throwable cleanupFailure) {}
        } catch (Throwable failure) {
            // A failure after the generation went stale only cleans up and leaves the budget
            // untouched.
            if (!epoch.current(generation)) {
                try { cleanup(); } catch (Throwable ignored) {}
                return;
            }
            try {
                String message = port.failure(failure);
                // Stops the native side before the budget records the failure; `port.terminal`
                // picks stopping automatic recovery over a timed failure.
                stopCurrent(generation, network);
                action(generation, network, () -> {
                    if (port.terminal(failure)) budget.stopAutomatic();
                    else budget.failedAttempt(port.elapsed());
                    return null;
                });
                publish(generation, network, false, message + (budget.terminal() ? "\n自动恢复已停止，请检查后主动重试" : "\n连接未确认，将按等待间隔重新核验"));
                retry(generation);
            } catch (ConnectionEpoch.Cancelled cancelled) {
                try { cleanup(); } catch (Throwable ignored) {}
            } catch (Throwable unclosed) {
                try {
                    action(generation, network, () -> { budget.stopAutomatic(); return null; });
                    // Reached when stopping or recording the failure threw; automatic recovery is
                    // stopped and that failure is published.
                    publish(generation, network, false, port.failure(unclosed) + "\n正常停止未确认，自动恢复已停止");
                } catch (Throwable ignored) {}
            }
        } finally {
            // Tells the port whether this attempt's generation was still current when it ended.
            port.endBusy(epoch.current(generation));
        }
    }

    private boolean sameNativeGrant(S first, S second) throws Exception {
        // Returns false unless the port also implements `NativeGrantComparison`.
        return port instanceof NativeGrantComparison<?>
                && ((NativeGrantComparison<S>) port).sameNativeGrant(first, second);
    }

    interface Check { void run() throws Exception; }
    interface Tun extends AutoCloseable {
        void attach() throws Exception;
        @Override void close() throws Exception;
    }
    interface Port<S> {
        long networkId();
        boolean recoveryRunning();
        S load() throws Exception;
        S renew(S grant, Check check) throws Exception;
        boolean grantUsable(S grant) throws Exception;
        void saveIfSame(S previous, S next) throws Exception;
        void stop() throws Exception;
        void start(S grant) throws Exception;
        State probe() throws Exception;
        Tun openTun(String address) throws Exception;
        void observed(State state);
        void publish(boolean running, String message);
        boolean terminal(Throwable failure);
        String failure(Throwable failure);
        void phase(String phase);
        long elapsed();
        void sleep(long milliseconds) throws Exception;
        void dispatch(Runnable action, long delay);
        void beginBusy();
        void endBusy(boolean current);
    }
    interface NativeGrantComparison<S> {
        boolean sameNativeGrant(S left, S right) throws Exception;
    }
    /**
     * Probe result; `run` and `connect` call `isEmpty` on `address`, so a probe is expected to
     * return a non-null address.
     */
    static final class State {
        final boolean running; final boolean hostVerified; final String address; final Object snapshot;
        State(boolean running, boolean hostVerified, String address, Object snapshot) {
            this.running = running; this.hostVerified = hostVerified; this.address = address; this.snapshot = snapshot;
        }
    }
    /**
     * Carries a string code that `port.failure` and `port.terminal` receive as the thrown failure.
     */
    static final class Failure extends Exception {
        final String code; Failure(String code) { super(code); this.code = code; }
    }
}
