/*
 * Unit tests for VpnPermissionController and VpnSettingsNavigator through one recording Port. Each
 * call appends an event name, and the acting calls (request, start and open) throw the configured
 * failure after recording it. The tests cover one consent request and one start at a time, a grant
 * the system does not confirm, logout on refusal only after a login, failure guidance, restored
 * requests, and the settings entry's ready check. VpnPermissionGuidance is checked for picking
 * guidance by the exact error type.
 */
package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.MissingForegroundServiceTypeException;
import android.content.ActivityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cn.welrebex.engineering.vpn.VpnPermissionGuidance.Feature;
import cn.welrebex.engineering.vpn.VpnPermissionGuidance.Result;
import cn.welrebex.engineering.vpn.VpnPermissionGuidance.State;

/** The rules behind jobs 8 and 9: the consent flow, its guidance and the settings entry. */
public class PermissionRulesTest {
    /**
     * One fake serves both ports, so one event list shows the order of checks and actions for
     * either class.
     */
    static final class Port implements VpnPermissionController.Port, VpnSettingsNavigator.Port {
        /**
         * needs is what needsPermission answers, and resolves is what canResolve answers.
         */
        boolean needs = true, resolves = true;
        RuntimeException failure;
        final List<String> events = new ArrayList<>();

        @Override public boolean needsPermission() { events.add("check"); return needs; }
        @Override public void requestPermission() { fail("request"); }
        @Override public void startService() { fail("start"); }
        @Override public void userDeniedAfterLogin() { events.add("denied"); }
        @Override public void show(String message) { events.add("show"); }
        @Override public boolean canResolve() { events.add("resolve"); return resolves; }
        @Override public void open() { fail("open"); }

        /**
         * The event is recorded before the throw, so count shows an attempt even when it fails.
         */
        private void fail(String event) {
            events.add(event);
            if (failure != null) throw failure;
        }
        long count(String event) { return events.stream().filter(event::equals).count(); }
    }

    /**
     * A second begin while the request is pending does not request again. After the system stops
     * needing permission, the first result starts once and the repeated result is ignored.
     */
    @Test public void oneConsentRequestAndOneStartAtATime() {
        Port port = new Port();
        VpnPermissionController controller = new VpnPermissionController(port);
        controller.begin(true);
        controller.begin(true);
        assertEquals(1, port.count("request"));
        assertTrue(controller.pendingConnection());
        port.needs = false;
        controller.result(true);
        controller.result(true);
        assertEquals(1, port.count("start"));
        assertEquals(State.READY, controller.presentation().state);
        assertFalse(controller.pending());
    }

    /**
     * A granted result while needsPermission is still true starts nothing and asks for owner
     * confirmation.
     */
    @Test public void grantThatTheSystemDoesNotConfirmStartsNothing() {
        Port port = new Port();
        VpnPermissionController controller = new VpnPermissionController(port);
        controller.begin(true);
        controller.result(true);
        assertEquals(0, port.count("start"));
        assertEquals("OWNER_CONFIRMATION_REQUIRED", controller.presentation().code);
    }

    /**
     * The begin flag marks a consent asked right after login: only then does refusal call
     * userDeniedAfterLogin, and neither case starts anything.
     */
    @Test public void refusalLogsOutOnlyAfterALogin() {
        Port port = new Port();
        VpnPermissionController controller = new VpnPermissionController(port);
        controller.begin(false);
        controller.result(false);
        assertEquals(0, port.count("denied"));
        assertEquals("OWNER_NOT_CONFIRMED", controller.presentation().code);
        controller.begin(true);
        controller.result(false);
        assertEquals(1, port.count("denied"));
        assertEquals(0, port.count("start"));
    }

    /**
     * A missing consent handler ends the request at once. With needs false, begin goes straight to
     * start, so the IllegalStateException is reported against SERVICE_START. Once the failure is
     * cleared, begin starts once.
     */
    @Test public void failuresEndTheRequestWithTheirGuidance() {
        Port port = new Port();
        port.failure = new ActivityNotFoundException();
        VpnPermissionController controller = new VpnPermissionController(port);
        controller.begin(true);
        assertFalse(controller.pending());
        assertEquals("CONSENT_HANDLER_UNAVAILABLE", controller.presentation().code);
        port.needs = false;
        port.failure = new IllegalStateException();
        controller.begin(true);
        assertEquals(Feature.SERVICE_START, controller.presentation().feature);
        assertEquals(State.FAILED, controller.presentation().state);
        port.failure = null;
        port.events.clear();
        controller.begin(true);
        assertEquals(1, port.count("start"));
    }

    /**
     * A restored request stays pending while the system still needs permission and starts once
     * when it no longer does. restore(false, true) gives a state from which reconcile starts
     * nothing more.
     */
    @Test public void restoredRequestFinishesOnlyOnceTheSystemAgrees() {
        Port port = new Port();
        VpnPermissionController controller = new VpnPermissionController(port);
        controller.restore(true, true);
        controller.inspect();
        assertEquals("OWNER_CONFIRMATION_PENDING", controller.presentation().code);
        controller.reconcileRestoredPermission();
        assertTrue(controller.pending());
        port.needs = false;
        controller.reconcileRestoredPermission();
        assertEquals(1, port.count("start"));
        controller.restore(false, true);
        controller.reconcileRestoredPermission();
        assertEquals(1, port.count("start"));
    }

    @Test public void failureGuidanceFollowsTheExactErrorType() {
        // The same ActivityNotFoundException maps to a handler-unavailable code for either
        // feature, with UNSUPPORTED for consent. The service-start policy exception is
        // POLICY_PROHIBITED only under SERVICE_START; elsewhere it is FAILED with
        // SERVICE_POLICY_BLOCKED.
        Result settings = VpnPermissionGuidance.failure(Feature.SYSTEM_SETTINGS,
                new ActivityNotFoundException());
        assertEquals("SETTINGS_HANDLER_UNAVAILABLE", settings.code);
        Result consent = VpnPermissionGuidance.failure(Feature.SYSTEM_PERMISSION,
                new ActivityNotFoundException());
        assertEquals(State.UNSUPPORTED, consent.state);
        assertEquals("CONSENT_HANDLER_UNAVAILABLE", consent.code);
        RuntimeException blocked = new ForegroundServiceStartNotAllowedException("blocked");
        assertEquals(State.POLICY_PROHIBITED,
                VpnPermissionGuidance.failure(Feature.SERVICE_START, blocked).state);
        Result elsewhere = VpnPermissionGuidance.failure(Feature.SYSTEM_PERMISSION, blocked);
        assertEquals(State.FAILED, elsewhere.state);
        assertEquals("SERVICE_POLICY_BLOCKED", elsewhere.code);
        assertEquals("SERVICE_DECLARATION_INVALID", VpnPermissionGuidance.failure(
                Feature.SYSTEM_PERMISSION, new MissingForegroundServiceTypeException("x")).code);
        // An anonymous subclass does not match the exact type, so it falls back to a plain
        // failure. A null feature and null failure default to the system permission heading with
        // UNCLASSIFIED_FAILURE.
        Result subclass = VpnPermissionGuidance.failure(Feature.SYSTEM_SETTINGS,
                new ActivityNotFoundException() { });
        assertEquals(State.FAILED, subclass.state);
        assertTrue(subclass.text().startsWith("系统 VPN 设置入口：执行失败\n"));
        assertTrue(VpnPermissionGuidance.failure(null, null).text()
                .startsWith("Android VPN 系统授权：执行失败\n本次操作未完成（UNCLASSIFIED_FAILURE）"));
    }

    /**
     * open checks canResolve first. An unresolvable entry is UNSUPPORTED and open is never called.
     * Exceptions from open map to their codes instead of being thrown.
     */
    @Test public void settingsOpenOnlyAfterAReadyCheck() {
        Port port = new Port();
        VpnSettingsNavigator navigator = new VpnSettingsNavigator(port);
        port.resolves = false;
        assertEquals(State.UNSUPPORTED, navigator.open().state);
        assertEquals(0, port.count("open"));
        port.resolves = true;
        Result opened = navigator.open();
        assertEquals(State.READY, opened.state);
        assertTrue(opened.detail.startsWith("已向系统发出"));
        port.failure = new ActivityNotFoundException();
        assertEquals("SETTINGS_HANDLER_UNAVAILABLE", navigator.open().code);
        port.failure = new SecurityException();
        assertEquals("SYSTEM_PERMISSION_DENIED", navigator.open().code);
    }

    /**
     * A check that throws becomes a FAILED result for SYSTEM_SETTINGS, and open is never reached.
     */
    @Test public void aFailingCheckIsReportedNotThrown() {
        VpnSettingsNavigator navigator = new VpnSettingsNavigator(new VpnSettingsNavigator.Port() {
            @Override public boolean canResolve() { throw new IllegalStateException(); }
            @Override public void open() { throw new AssertionError("opened"); }
        });
        Result result = navigator.open();
        assertEquals(Feature.SYSTEM_SETTINGS, result.feature);
        assertEquals(State.FAILED, result.state);
    }
}
