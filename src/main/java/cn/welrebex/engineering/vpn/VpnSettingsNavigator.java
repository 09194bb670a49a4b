/*
 * Checks whether the VPN system settings screen can be resolved and opens it only when that check
 * reports ready, turning every outcome, including thrown failures, into a guidance result.
 */
package cn.welrebex.engineering.vpn;

final class VpnSettingsNavigator {
    interface Port {
        boolean canResolve() throws Exception;
        void open() throws Exception;
    }

    private final Port port;

    VpnSettingsNavigator(Port port) { this.port = port; }

    VpnPermissionGuidance.Result check() {
        try {
            return port.canResolve() ? VpnPermissionGuidance.settingsReady(false) : VpnPermissionGuidance.unsupportedSettings();
        } catch (Throwable failure) {
            return VpnPermissionGuidance.failure(VpnPermissionGuidance.Feature.SYSTEM_SETTINGS, failure);
        }
    }

    VpnPermissionGuidance.Result open() {
        VpnPermissionGuidance.Result check = check();
        // A non-ready check result is returned unchanged and `port.open` is not called.
        if (check.state != VpnPermissionGuidance.State.READY) return check;
        try {
            port.open();
            return VpnPermissionGuidance.settingsReady(true);
        } catch (Throwable failure) {
            return VpnPermissionGuidance.failure(VpnPermissionGuidance.Feature.SYSTEM_SETTINGS, failure);
        }
    }
}
