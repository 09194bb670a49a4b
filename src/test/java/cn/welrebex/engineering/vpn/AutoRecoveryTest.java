package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.Device;
import standin.VpnBuilderShadow;

/** Job 14, the service's automatic recovery, and the budget and coordinator rules under it. */
public class AutoRecoveryTest extends AppCase {
    /**
     * Waits up to 15 s until the status starts with the text, no operation is busy and the
     * notification shows the same status. The length check means an empty prefix never counts as a
     * match.
     */
    private boolean status(String text) throws Exception {
        return device.run(15000, () -> PersonalVpnService.status.startsWith(text)
                && !PersonalVpnService.busy && text.length() > 0
                && PersonalVpnService.status.equals(device.notificationText()));
    }

    @Test public void reconnectsOnANewNetworkAndWaitsWithoutOne() throws Exception {
        connect("leo");
        // Holds the current tun description list so a new tun can be detected by identity (!=)
        // rather than by its contents.
        List<String> tun = VpnBuilderShadow.established;
        // Switching to a different network id should make the service rebuild the tun and
        // reconnect.
        device.network(200);
        assertTrue(device.run(15000, () -> VpnBuilderShadow.established != tun
                && PersonalVpnService.connected));
        assertTrue(status("个人 VPN 已连接 · 10.144.144."));
        assertNotSame(tun, VpnBuilderShadow.established);
        // Network id 0 means no network: the service must report that it is waiting for the
        // network and drop connected.
        device.network(0);
        assertTrue(status("普通网络尚未就绪，等待网络恢复"));
        assertFalse(PersonalVpnService.connected);
    }

    @Test public void failingReconnectsStopAtTheBudgetsLimit() throws Exception {
        connect("mia");
        Device.stopServer();
        List<String> seen = new ArrayList<>();
        // Each pass uses a new network id (300 to 309) so a change is always seen, and the loop
        // ends early once the status says automatic recovery stopped, giving at most ten attempts.
        for (int network = 300; network < 310 && !PersonalVpnService.status.contains("自动恢复已停止");
                network++) {
            // Idling the main looper 100 s passes the longest backoff wait asserted below (90 s),
            // so the budget lets the next automatic attempt run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            // Each recorded failure gets a new id, so a changed id shows that this network change
            // produced a fresh failed attempt.
            String before = SafeDiagnostic.latestFailure.id;
            device.network(network);
            assertTrue(device.run(15000, () -> !SafeDiagnostic.latestFailure.id.equals(before)
                    && !PersonalVpnService.busy));
            seen.add(PersonalVpnService.status);
        }
        assertTrue(seen.get(0).contains("AUTH_UNREACHABLE"));
        assertTrue(seen.get(0).endsWith("连接未确认，将按等待间隔重新核验"));
        // Stopping takes at least two failed attempts, and the final status keeps the renewal
        // phase and code before the stop notice.
        assertTrue(seen.size() >= 2);
        assertTrue(status("阶段：个人授权续期；未完成（AUTH_UNREACHABLE）"));
        assertTrue(PersonalVpnService.status.endsWith("自动恢复已停止，请检查后主动重试"));
    }

    /**
     * Failures wait 5 s, 15 s, 45 s, then 90 s twice. After each one, automaticAllowed is still
     * false 1 ms before the wait ends; for example, a failure at 0 refuses at 4999 and the clock
     * then moves to 5000. After five failures the budget is terminal.
     */
    @Test public void budgetBacksOffAndStopsAfterFiveAttempts() {
        RecoveryBudget budget = new RecoveryBudget();
        long now = 0;
        long[] waits = {5_000, 15_000, 45_000, 90_000, 90_000};
        for (long wait : waits) {
            assertTrue(budget.beginAutomatic(now));
            budget.failedAttempt(now);
            assertFalse(budget.automaticAllowed(now + wait - 1));
            now += wait;
        }
        assertTrue(budget.terminal());
        assertFalse(budget.beginAutomatic(now));
        // Confirming the host and tun lifts the terminal state, so an automatic attempt may begin
        // again.
        budget.confirmedCurrentHostAndTun();
        assertTrue(budget.beginAutomatic(now));
        // After a failure stamped at -1, no automatic attempt is allowed even at Long.MAX_VALUE -
        // 1.
        budget.failedAttempt(-1);
        assertFalse(budget.automaticAllowed(Long.MAX_VALUE - 1));
        budget.manualConnect();
        // beginAutomatic counts on its own, with no failedAttempt: MAX_ATTEMPTS starts at time 0
        // succeed, then the next is refused and the budget turns terminal.
        for (int i = 0; i < RecoveryBudget.MAX_ATTEMPTS; i++) assertTrue(budget.beginAutomatic(0));
        assertFalse(budget.beginAutomatic(0));
        assertTrue(budget.terminal());
        // A terminal budget answers false. After a manual connect, failedProbe(true) returns true
        // only on the third call, while a fresh budget returns true on the first
        // failedProbe(false).
        assertFalse(budget.failedProbe(true));
        budget.manualConnect();
        assertFalse(budget.failedProbe(true));
        assertFalse(budget.failedProbe(true));
        assertTrue(budget.failedProbe(true));
        assertTrue(new RecoveryBudget().failedProbe(false));
    }

    /** A core, a server and a clock for the coordinator; dispatched work runs when drained. */
    static final class Port implements VpnRecoveryCoordinator.Port<String> {
        /**
         * network is the id networkId reports; now is the elapsed clock in ms, starting at
         * 1,000,000 so subtracting earlier times never goes negative.
         */
        long network = 1, now = 1_000_000;
        /**
         * running follows start and stop. verified decides whether probe reports the private host
         * confirmed.
         */
        boolean running, verified = true;
        int renews, starts;
        /**
         * Runs inside renew before the coordinator's check, so a test can change the network or
         * cancel mid-renewal and the check sees it.
         */
        Runnable duringRenew = () -> { };
        final List<String> published = new ArrayList<>();
        final List<Runnable> queue = new ArrayList<>();

        @Override public long networkId() { return network; }
        @Override public boolean recoveryRunning() { return false; }
        @Override public String load() { return "grant"; }
        @Override public String renew(String grant, VpnRecoveryCoordinator.Check check)
                throws Exception {
            renews++;
            duringRenew.run();
            check.run();
            return "grant";
        }
        @Override public boolean grantUsable(String grant) { return true; }
        @Override public void saveIfSame(String previous, String next) { }
        @Override public void stop() { running = false; }
        @Override public void start(String grant) { starts++; running = true; }
        /**
         * Reports connected only while running, confirmed only while also verified, and an address
         * only while running.
         */
        @Override public VpnRecoveryCoordinator.State probe() {
            return new VpnRecoveryCoordinator.State(running, running && verified,
                    running ? "10.144.144.2" : "", null);
        }
        @Override public VpnRecoveryCoordinator.Tun openTun(String address) {
            return new VpnRecoveryCoordinator.Tun() {
                @Override public void attach() { }
                @Override public void close() { }
            };
        }
        @Override public void observed(VpnRecoveryCoordinator.State state) { }
        @Override public void publish(boolean connected, String message) {
            // Keeps only the first line of each message, prefixed with the connected flag, so
            // tests compare one short line.
            published.add(connected + " " + message.split("\n")[0]);
        }
        @Override public boolean terminal(Throwable failure) { return false; }
        @Override public String failure(Throwable failure) { return "failed " + failure.getMessage(); }
        /**
         * valueOf throws for any name outside SafeDiagnostic.Phase, so an unknown phase from the
         * coordinator fails the test.
         */
        @Override public void phase(String phase) { SafeDiagnostic.Phase.valueOf(phase); }
        @Override public long elapsed() { return now; }
        /**
         * Advances the fake clock instead of blocking.
         */
        @Override public void sleep(long milliseconds) { now += milliseconds; }
        /**
         * Work with any delay is dropped, so only immediate follow-ups run during drain.
         */
        @Override public void dispatch(Runnable action, long delay) { if (delay == 0) queue.add(action); }
        @Override public void beginBusy() { }
        @Override public void endBusy(boolean current) { }

        /**
         * Runs queued work first-in first-out, including work queued by the running steps, until
         * the queue is empty. Returns the last published line, or an empty string if nothing was
         * published.
         */
        String drain() {
            while (!queue.isEmpty()) queue.remove(0).run();
            return published.isEmpty() ? "" : published.get(published.size() - 1);
        }
    }

    @Test public void healthyTicksRenewAtMostOnceAMinute() throws Exception {
        Port port = new Port();
        VpnRecoveryCoordinator<String> coordinator = new VpnRecoveryCoordinator<>(port);
        coordinator.manualConnect();
        assertEquals("true 个人 VPN 已连接 · 10.144.144.2", port.drain());
        // 59 s after the connect is under a minute, so this tick does not renew: renews stays 1
        // and starts stays 1.
        port.now += 59_000;
        coordinator.tick();
        assertEquals("true 个人 VPN 已连接 · 10.144.144.2", port.drain());
        assertEquals(1, port.renews);
        assertEquals(1, port.starts);
        // At exactly 60 s the tick renews again.
        port.now += 1_000;
        coordinator.tick();
        port.drain();
        assertEquals(2, port.renews);
        // Once probes stop confirming the host, the first tick only republishes as not connected
        // and rechecks. The next tick restarts the core (2 starts), and the third restarts again
        // (3 starts) and reports PRIVATE_HOST_NOT_CONNECTED.
        port.verified = false;
        coordinator.tick();
        assertEquals("false 私有主机连接尚未确认，正在重新核验", port.drain());
        coordinator.tick();
        port.drain();
        assertEquals(2, port.starts);
        coordinator.tick();
        assertEquals("false failed PRIVATE_HOST_NOT_CONNECTED", port.drain());
        assertEquals(3, port.starts);
        coordinator.close();
    }

    @Test public void networkChangesRestartTheAttemptOnTheNewNetwork() throws Exception {
        Port port = new Port();
        VpnRecoveryCoordinator<String> coordinator = new VpnRecoveryCoordinator<>(port);
        coordinator.manualConnect();
        port.drain();
        port.network = 2;
        // A network change restarts the attempt, so starts reaches 2 and the status is connected
        // again.
        coordinator.networkChanged();
        assertEquals("true 个人 VPN 已连接 · 10.144.144.2", port.drain());
        assertEquals(2, port.starts);
        // The tick's renewal (the third) switches the network mid-renewal. That result never
        // starts the core; the attempt is redone on network 3 with a fourth renewal and one start,
        // making 3 starts.
        port.duringRenew = () -> port.network = 3;
        // 600 s ahead puts the tick well past the one-minute renewal interval.
        port.now += 600_000;
        coordinator.tick();
        port.drain();
        assertEquals(3, port.starts);
        assertEquals(4, port.renews);
        port.duringRenew = () -> { };
        port.network = 0;
        coordinator.networkChanged();
        assertEquals("false 普通网络尚未就绪，等待网络恢复", port.drain());
        coordinator.close();
    }

    @Test public void staleGenerationPublishesNothingAndStops() throws Exception {
        Port port = new Port();
        VpnRecoveryCoordinator<String> coordinator = new VpnRecoveryCoordinator<>(port);
        // Cancelling inside renew makes the attempt stale mid-flight. Its last published line
        // stays the in-progress message, no start happens and the coordinator is disabled.
        port.duringRenew = coordinator::cancel;
        coordinator.manualConnect();
        assertEquals("false 正在核对授权并恢复个人 VPN…", port.drain());
        assertEquals(0, port.starts);
        assertFalse(coordinator.enabled());
        // A tick on a cancelled coordinator queues no work at all.
        coordinator.tick();
        assertTrue(port.queue.isEmpty());
        coordinator.close();
    }
}
