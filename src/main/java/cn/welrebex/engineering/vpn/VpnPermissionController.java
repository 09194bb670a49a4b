/*
 * Runs the Android VPN consent request as a single outstanding request and then decides whether to
 * go on and start the service. A request is opened by begin, or rebuilt by restore and confirmed
 * by reconcileRestoredPermission. It is closed by result or fail. The flags pending, restored and
 * connectAfter are shared state guarded by the instance lock, and most Port calls are made after
 * that lock is released. Every outcome updates the presentation result so the UI can read it, and
 * most outcomes also show a message.
 */
package cn.welrebex.engineering.vpn;

/** Serializes the required Android VPN consent flow and its continuation decision. */
final class VpnPermissionController {
    /**
     * Platform operations the controller drives; a throw from any of them ends the request as a
     * failure, and only a startService throw is reported as a service-start failure.
     */
    interface Port {
        boolean needsPermission() throws Exception;
        void requestPermission() throws Exception;
        void startService() throws Exception;
        void userDeniedAfterLogin();
        void show(String message);
    }

    private final Port port;
    /**
     * True from begin or an active restore until result or fail clears it; it is the guard that
     * turns away a second begin and late callbacks.
     */
    private boolean pending;
    /**
     * Set only by an active restore, so reconcileRestoredPermission acts on restored requests and
     * not on ones begun in this instance.
     */
    private boolean restored;
    /**
     * Whether a confirmed grant goes on to start the service; pendingConnection reports it only
     * while a request is pending.
     */
    private boolean connectAfter;
    /**
     * Diagnostic flow created per request; result stages SERVICE_START on it, and failure messages
     * are built from it.
     */
    private SafeDiagnostic.Flow flow;
    private VpnPermissionGuidance.Result presentation = VpnPermissionGuidance.notChecked();

    VpnPermissionController(Port port) { this.port = port; }

    synchronized boolean pending() { return pending; }
    synchronized boolean pendingConnection() { return pending && connectAfter; }
    synchronized VpnPermissionGuidance.Result presentation() { return presentation; }

    /**
     * With active false this only clears the flags and leaves flow and presentation unchanged;
     * connectAfter survives only when active, so restore(false, true) leaves it false.
     */
    synchronized void restore(boolean active, boolean continueConnection) {
        pending = active;
        restored = active;
        connectAfter = active && continueConnection;
        if (active) {
            flow = new SafeDiagnostic.Flow().stage(SafeDiagnostic.Phase.PERMISSION_PREPARE);
            presentation = VpnPermissionGuidance.waiting();
        }
    }

    void reconcileRestoredPermission() {
        synchronized (this) {
            // The flags are checked under the lock, but the port is called without it, so result's
            // own pending check decides whether a concurrent callback already finished the
            // request.
            if (!pending || !restored) {
                return;
            }
        }
        try {
            // A restored request counts as granted once the system no longer requires consent.
            if (!port.needsPermission()) {
                result(true);
            }
        } catch (Throwable error) {
            fail(error);
        }
    }

    /**
     * Rechecks the system permission state without starting a connection;
     * does nothing while a request is pending.
     */
    synchronized void inspect() {
        if (pending) {
            return;
        }
        // The lock is held across the port call, so begin and result wait until this check
        // returns.
        try {
            presentation = port.needsPermission()
                    ? VpnPermissionGuidance.needsOwner()
                    : VpnPermissionGuidance.ready();
        } catch (Throwable error) {
            presentation = VpnPermissionGuidance.failure(
                    VpnPermissionGuidance.Feature.SYSTEM_PERMISSION, error);
        }
    }

    void begin(boolean continueConnection) {
        // Claiming pending under the lock before any port call makes a second begin return early
        // while consent is outstanding.
        synchronized (this) {
            if (pending) {
                return;
            }
            pending = true;
            restored = false;
            connectAfter = continueConnection;
            flow = new SafeDiagnostic.Flow().stage(SafeDiagnostic.Phase.PERMISSION_PREPARE);
        }
        try {
            if (port.needsPermission()) {
                synchronized (this) {
                    presentation = VpnPermissionGuidance.waiting();
                }
                port.show("等待本人确认 Android VPN 系统授权；尚未建立连接");
                port.requestPermission();
            } else {
                // When no consent is needed, the request completes at once as a grant, and result
                // rechecks the permission.
                result(true);
            }
        } catch (Throwable error) {
            fail(error);
        }
    }

    void result(boolean granted) {
        final boolean continueConnection;
        final SafeDiagnostic.Flow currentFlow;
        synchronized (this) {
            // Ignores a duplicate or late callback after the request has already completed or
            // failed.
            if (!pending) {
                return;
            }
            pending = false;
            restored = false;
            // Snapshots the decision and the flow so the rest can run outside the lock.
            continueConnection = connectAfter;
            connectAfter = false;
            currentFlow = flow;
        }
        try {
            // A reported grant is verified again. Short-circuiting means a denial never calls
            // needsPermission. If consent is still required, the request ends as needs-owner with
            // no connection.
            if (granted && port.needsPermission()) {
                synchronized (this) {
                    presentation = VpnPermissionGuidance.needsOwner();
                }
                port.show("系统授权回调已返回，但本机重新检测仍未取得 VPN 授权；"
                        + "未启动连接。请点重新检测，由本人确认或检查系统 VPN 设置。");
                return;
            }
        } catch (Throwable error) {
            fail(error);
            return;
        }
        synchronized (this) {
            presentation = granted
                    ? VpnPermissionGuidance.ready()
                    : VpnPermissionGuidance.cancelled();
        }
        if (!granted) {
            port.show("本次 Android VPN 系统授权未获本人确认（系统返回取消），未连接。"
                    + "可点“重新检测系统 VPN 授权”并由本人确认。");
            if (continueConnection) {
                // Only a request begun to continue a connection reports the denial back.
                port.userDeniedAfterLogin();
            }
            return;
        }
        if (!continueConnection) {
            port.show("Android VPN 系统授权已具备；这次仅检测权限，未登录或连接。请本人主动登录。");
            return;
        }
        try {
            // The start is staged before the call, so a startService throw is rendered against
            // SERVICE_START.
            currentFlow.stage(SafeDiagnostic.Phase.SERVICE_START);
            port.startService();
        } catch (Throwable error) {
            synchronized (this) {
                presentation = VpnPermissionGuidance.failure(
                        VpnPermissionGuidance.Feature.SERVICE_START, error);
            }
            port.show(currentFlow.failed(error) + "。" + presentation().text());
        }
    }

    /**
     * Ends the request as a permission failure; restored is left set but has no effect because
     * pending is now false.
     */
    private void fail(Throwable error) {
        final SafeDiagnostic.Flow currentFlow;
        synchronized (this) {
            currentFlow = flow;
            pending = false;
            connectAfter = false;
            presentation = VpnPermissionGuidance.failure(
                    VpnPermissionGuidance.Feature.SYSTEM_PERMISSION, error);
        }
        port.show(currentFlow.failed(error) + "。" + presentation().text());
    }
}
