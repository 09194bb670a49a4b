/*
 * Tracks one offered network and exposes it through current only once that network has reported
 * both internet capability and link properties. Callbacks for any other network are ignored, and
 * ready is volatile so that current can be read from another thread.
 */
package cn.welrebex.engineering.vpn;

import java.util.Objects;

/** Tracks whether the offered default network has both internet capability and link properties. */
final class DefaultNetworkState<N> {
    private N offered;
    private boolean linked;
    private boolean internet;
    private volatile N ready;

    void available(N network) {
        // Re-offering the same network keeps its flags; a different network, or null from lost,
        // starts over with both flags cleared.
        if (Objects.equals(network, offered)) {
            return;
        }
        offered = network;
        internet = false;
        linked = false;
        ready = null;
    }

    void capabilities(N network, boolean validatedInternet) {
        if (!network.equals(offered)) {
            return;
        }
        internet = validatedInternet;
        publish();
    }

    void linkReady(N network) {
        if (!network.equals(offered)) {
            return;
        }
        linked = true;
        publish();
    }

    void lost(N network) {
        if (network.equals(offered)) {
            available(null);
        }
    }

    N current() {
        return ready;
    }

    private void publish() {
        ready = internet && linked ? offered : null;
    }
}
