/*
 * Gathers live device facts into a ConnectionReport.Input and returns the rendered report text. It
 * reads the ABI list, app version and VPN permission, then the active network's capabilities. It
 * then tries a TCP connection to the relay over that network and re-reads the active network to
 * detect a change during the check. Each group of reads has its own try block, so a failure in one
 * group leaves the other groups' results intact. The connection record, connected flag and latest
 * failure come from static state on PersonalVpnService and SafeDiagnostic.
 */
package cn.welrebex.engineering.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.Socket;

final class NetworkDiagnostics {
    static String collect(Context context) {
        ConnectionReport.Input input = new ConnectionReport.Input();
        input.sdk = Build.VERSION.SDK_INT;
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                input.arm64 = true;
                break;
            }
        }
        try {
            input.version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        try {
            // prepare returns null when the app already holds VPN consent, and an intent
            // otherwise, which is recorded as NO.
            input.permission = ConnectionReport.State.of(VpnService.prepare(context) == null);
        } catch (Throwable ignored) {}
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity.getActiveNetwork();
            input.network = ConnectionReport.State.of(network != null);
            NetworkCapabilities capabilities = network == null ? null
                    : connectivity.getNetworkCapabilities(network);
            // Without capabilities, validated, captive and transport stay UNKNOWN.
            if (capabilities != null) {
                input.validated = ConnectionReport.State.of(
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                input.captive = ConnectionReport.State.of(
                        capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
                // VPN is tested first, so a network that reports VPN alongside another transport
                // is shown as VPN.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    input.transport = ConnectionReport.Transport.VPN;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    input.transport = ConnectionReport.Transport.WIFI;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    input.transport = ConnectionReport.Transport.MOBILE;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    input.transport = ConnectionReport.Transport.ETHERNET;
                } else {
                    input.transport = ConnectionReport.Transport.OTHER;
                }
            }
            if (network != null) {
                // A socket from the network's own factory keeps the probe on that network; a
                // failure to connect within 3000 ms, or any other exception, marks relay NO. The
                // host can be replaced through the vpn.relay.host system property.
                try (Socket socket = network.getSocketFactory().createSocket()) {
                    socket.connect(new InetSocketAddress(
                            System.getProperty("vpn.relay.host", "203.0.113.10"), 11010), 3000);
                    input.relay = ConnectionReport.State.YES;
                } catch (Exception ignored) {
                    input.relay = ConnectionReport.State.NO;
                }
            }
            // A changed active network makes the relay result unreliable.
            Network after = connectivity.getActiveNetwork();
            // Having no network before and one afterwards also counts as a change.
            input.networkChanged = network == null ? after != null : !network.equals(after);
            if (input.networkChanged) {
                input.relay = ConnectionReport.State.UNKNOWN;
            }
        } catch (Throwable ignored) {
            input.network = ConnectionReport.State.UNKNOWN;
            input.relay = ConnectionReport.State.UNKNOWN;
        }
        input.kernel = PersonalVpnService.diagnosticKernel();
        input.appConnected = PersonalVpnService.connected;
        SafeDiagnostic.FailureSnapshot failure = SafeDiagnostic.latestFailure;
        input.errorCode = failure.code;
        input.errorId = failure.id;
        // The report's age is now minus capturedAt, so the recorded time must come from this same
        // elapsed-realtime clock.
        input.now = SystemClock.elapsedRealtime();
        return ConnectionReport.render(input);
    }
}
