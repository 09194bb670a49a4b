/*
 * Reads per-connection byte counters from the native network info JSON and turns successive
 * snapshots into cumulative totals and rates. `collect` fetches and size-checks the JSON, `parse`
 * builds a `Snapshot` or returns null, and `accept` folds it into totals held under the instance
 * lock. `bytes` formats a value for display.
 */
package cn.welrebex.engineering.vpn;

import android.os.SystemClock;

import com.quavatia.jni.QuavaTiaJNI;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnTraffic {
    static final class Snapshot {
        long at;
        /**
         * Keyed by connection id; each array holds received then sent bytes.
         */
        final Map<String, long[]> counters = new HashMap<>();
        String address = "暂无数据";
    }

    static final class Reading {
        boolean available;
        boolean rateAvailable;
        long rx;
        long tx;
        long elapsed;
        double rxRate;
        double txRate;
        String address = "暂无数据";
    }

    /**
     * Last accepted snapshot, or null after a reset; `rx` and `tx` are running totals, and `start`
     * is -1 until a snapshot is accepted.
     */
    private Snapshot previous;
    private long rx;
    private long tx;
    private long start = -1;

    synchronized void reset() { previous = null; rx = tx = 0; start = -1; }

    static Snapshot collect() throws Exception {
        String raw = QuavaTiaJNI.collectNetworkInfos();
        // Null or oversized output (over 256 KiB of characters) is reported as unavailable.
        if (raw == null || raw.length() > 256 * 1024) throw new Exception("TRAFFIC_UNAVAILABLE");
        JSONObject mapObject = new JSONObject(raw).optJSONObject("map");
        JSONObject info = mapObject == null ? null : mapObject.optJSONObject(PersonalVpnService.INSTANCE);
        return parse(info, SystemClock.elapsedRealtime());
    }

    static long counter(Object value) throws Exception {
        // Accepts 1 to 19 decimal digits; a 19-digit value above `Long.MAX_VALUE` still makes
        // `parseLong` throw.
        if (value == null || !value.toString().matches("[0-9]{1,19}")) throw new Exception("TRAFFIC_COUNTER_INVALID");
        return Long.parseLong(value.toString());
    }

    static Snapshot parse(JSONObject info, long at) throws Exception {
        if (info == null || !info.optBoolean("running", false) || at < 0) return null;
        Snapshot snapshot = new Snapshot(); snapshot.at = at;
        JSONArray peers = info.optJSONArray("peers");
        if (peers == null) return null;
        for (int i = 0; i < peers.length(); i++) {
            JSONArray conns = peers.getJSONObject(i).optJSONArray("conns");
            if (conns == null) continue;
            for (int j = 0; j < conns.length(); j++) {
                JSONObject conn = conns.getJSONObject(j);
                JSONObject stats = conn.optJSONObject("stats");
                String id = conn.optString("conn_id", "");
                // Missing `is_closed` counts as closed, so such entries are skipped.
                if (conn.optBoolean("is_closed", true) || stats == null) continue;
                // An empty, overlong or duplicate id rejects the whole snapshot rather than
                // merging counters.
                if (id.isEmpty() || id.length() > 128 || snapshot.counters.containsKey(id)) return null;
                snapshot.counters.put(id, new long[]{counter(stats.opt("rx_bytes")), counter(stats.opt("tx_bytes"))});
            }
        }
        if (snapshot.counters.isEmpty()) return null;
        JSONObject node = info.optJSONObject("my_node_info");
        JSONObject ipv4 = node == null ? null : node.optJSONObject("virtual_ipv4");
        JSONObject address = ipv4 == null ? null : ipv4.optJSONObject("address");
        if (address != null) {
            long raw = counter(address.opt("addr"));
            // Splits the integer into four octets, high byte first; e.g. 177246210 gives
            // 10.144.144.2.
            String ip = ((raw >>> 24) & 255) + "." + ((raw >>> 16) & 255) + "." + ((raw >>> 8) & 255) + "." + (raw & 255);
            if (ip.startsWith("10.144.144.") && !ip.equals("10.144.144.1")) snapshot.address = ip;
        }
        return snapshot;
    }

    synchronized Reading accept(Snapshot current) {
        Reading result = new Reading();
        if (current == null) { reset(); return result; }
        result.available = true; result.address = current.address; if (start < 0) start = current.at;
        if (previous != null && current.at > previous.at) {
            long deltaRx = 0, deltaTx = 0; boolean valid = true;
            for (Map.Entry<String, long[]> entry : current.counters.entrySet()) {
                long[] old = previous.counters.get(entry.getKey()); long[] now = entry.getValue();
                // A connection new since the previous snapshot or with falling counters
                // contributes nothing and disables the rate.
                if (old == null || now[0] < old[0] || now[1] < old[1]) { valid = false; continue; }
                long addRx = now[0] - old[0], addTx = now[1] - old[1];
                // Overflow while summing resets all totals and returns an empty reading.
                if (deltaRx > Long.MAX_VALUE - addRx || deltaTx > Long.MAX_VALUE - addTx) { reset(); return new Reading(); }
                deltaRx += addRx; deltaTx += addTx;
            }
            if (rx > Long.MAX_VALUE - deltaRx || tx > Long.MAX_VALUE - deltaTx) { reset(); return new Reading(); }
            rx += deltaRx; tx += deltaTx; long interval = current.at - previous.at;
            // Rates need every counter valid and at most 5 s between snapshots; e.g. 2048 bytes
            // over 2000 ms gives 1024 B/s.
            if (valid && interval <= 5000) {
                result.rateAvailable = true;
                result.rxRate = deltaRx * 1000d / interval;
                result.txRate = deltaTx * 1000d / interval;
            }
        }
        // `elapsed` runs from the first snapshot accepted since the last reset.
        result.rx = rx; result.tx = tx; result.elapsed = Math.max(0, current.at - start); previous = current; return result;
    }

    static String bytes(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value) || value < 0) return "暂无数据";
        String[] units = {"B", "KB", "MB", "GB", "TB"}; int i = 0;
        // Divides by 1024 up to TB; e.g. 1536 gives "1.5 KB" and 512 gives "512 B".
        while (value >= 1024 && i < units.length - 1) { value /= 1024; i++; }
        return String.format(Locale.ROOT, i == 0 ? "%.0f %s" : "%.1f %s", value, units[i]);
    }
}
