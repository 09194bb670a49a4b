/*
 * Checks the traffic dashboard end to end, then VpnTraffic's rules in isolation. parse turns one
 * core status JSON into a sample. accept combines samples into running totals and rates. bytes
 * formats sizes. info builds the smallest core status parse accepts: one running core, one peer
 * and one connection with chosen counters. The end-to-end test reads the live screen while
 * connected and walks the view tree after disconnect to find the placeholder texts.
 */
package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 13, the traffic dashboard, and VpnTraffic's rules. */
public class DashboardTest extends AppCase {
    /**
     * Walks the view tree depth-first and is true as soon as any TextView's whole text equals the
     * given text.
     */
    private static boolean anyText(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (anyText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test public void showsTheCoresCountersWhileConnectedAndClearsThemAfter() throws Exception {
        connect("kim");
        // Waits up to 20 s for nonzero upload and download totals, exactly two nonzero per-second
        // rates and an elapsed time of 1 to 9 s.
        assertTrue(device.run(20000, () -> {
            List<String> screen = device.screen();
            return screen.stream().anyMatch(line -> line.matches("本次统计上传：[1-9][0-9]* B"))
                    && screen.stream().anyMatch(line -> line.matches("本次统计下载：[1-9][0-9]* B"))
                    && screen.stream().filter(line -> line.matches("[1-9][0-9]* B/s")).count() == 2
                    && screen.stream().anyMatch(line -> line.matches("统计时长：00:00:0[1-9]"));
        }));
        assertTrue(device.screen().stream().anyMatch(line -> line.matches("专网地址：10\\.144\\.144\\.[0-9]+")));
        assertTrue(device.tap("断开并退出 VPN 账号"));
        assertTrue(shows("已断开并退出个人 VPN"));
        View screen = device.activity().getWindow().getDecorView();
        assertTrue(anyText(screen, "本次统计上传：暂无数据"));
        assertTrue(anyText(screen, "统计时长：暂无数据"));
        assertTrue(anyText(screen, "专网地址：暂无数据"));
    }

    /**
     * Builds a running core with one peer and one connection with the given id, closed flag and
     * byte counters. Address 177246210 reads as 10.144.144.2.
     */
    private static JSONObject info(long rx, long tx, String id, boolean closed) throws Exception {
        JSONObject conn = new JSONObject().put("conn_id", id).put("is_closed", closed)
                .put("stats", new JSONObject().put("rx_bytes", rx).put("tx_bytes", tx));
        return new JSONObject().put("running", true)
                .put("peers", new JSONArray().put(new JSONObject().put("conns", new JSONArray().put(conn))))
                .put("my_node_info", new JSONObject().put("virtual_ipv4", new JSONObject()
                        .put("address", new JSONObject().put("addr", 177246210L))));
    }

    @Test public void parseTakesOnlyOpenConnectionsOfARunningCore() throws Exception {
        assertEquals("10.144.144.2", VpnTraffic.parse(info(1, 2, "a", false), 0).address);
        // parse gives null for a closed connection, a core that is not running, an empty
        // connection id, or the same connection listed twice.
        assertNull(VpnTraffic.parse(info(1, 2, "a", true), 0));
        assertNull(VpnTraffic.parse(info(1, 2, "a", false).put("running", false), 0));
        assertNull(VpnTraffic.parse(info(1, 2, "", false), 0));
        JSONObject twice = info(1, 2, "a", false);
        JSONArray conns = twice.getJSONArray("peers").getJSONObject(0).getJSONArray("conns");
        conns.put(conns.getJSONObject(0));
        assertNull(VpnTraffic.parse(twice, 0));
        JSONObject gateway = info(1, 2, "a", false);
        gateway.getJSONObject("my_node_info").getJSONObject("virtual_ipv4")
                .getJSONObject("address").put("addr", 177246209L);
        assertEquals("暂无数据", VpnTraffic.parse(gateway, 0).address);
        try {
            // A negative counter is refused with TRAFFIC_COUNTER_INVALID rather than returning
            // null.
            VpnTraffic.parse(info(-1, 2, "a", false), 0);
            fail();
        } catch (Exception refused) {
            assertEquals("TRAFFIC_COUNTER_INVALID", refused.getMessage());
        }
    }

    @Test public void acceptSumsContinuousCountersAndRatesShortIntervals() throws Exception {
        VpnTraffic traffic = new VpnTraffic();
        // The first sample only sets the baseline: it is available but has no rate.
        VpnTraffic.Reading first = traffic.accept(VpnTraffic.parse(info(1000, 500, "a", false), 1000));
        assertTrue(first.available);
        assertFalse(first.rateAvailable);
        // 500 ms later rx grew by 3048 - 1000 = 2048, giving 2048 / 0.5 s = 4096 B/s, and tx grew
        // by 1024, giving 2048 B/s.
        VpnTraffic.Reading second = traffic.accept(VpnTraffic.parse(info(3048, 1524, "a", false), 1500));
        assertEquals(2048, second.rx);
        assertEquals(4096, second.rxRate, 0);
        assertEquals(2048, second.txRate, 0);
        assertEquals(500, second.elapsed);
        // A counter that goes backwards adds nothing, keeps the 2048 total and withholds the rate.
        VpnTraffic.Reading backwards = traffic.accept(VpnTraffic.parse(info(10, 1524, "a", false), 2000));
        assertFalse(backwards.rateAvailable);
        assertEquals(2048, backwards.rx);
        // From the new base 10 the counter adds 10, giving a total of 2058, but the 6000 ms gap
        // yields no rate.
        VpnTraffic.Reading late = traffic.accept(VpnTraffic.parse(info(20, 1600, "a", false), 8000));
        assertFalse(late.rateAvailable);
        assertEquals(2058, late.rx);
        assertFalse(traffic.accept(null).available);
        // After a missing sample the totals restart, so the next sample reads 0.
        assertEquals(0, traffic.accept(VpnTraffic.parse(info(5000, 5000, "a", false), 9000)).rx);
    }

    /**
     * Each step up divides by 1024 and shows one decimal: 1536 gives 1.5 KB. TB is the largest
     * unit, so 2 × 1024^5 shows as 2048.0 TB. NaN and negative values show the no-data text.
     */
    @Test public void bytesScaleBy1024() {
        assertEquals("0 B", VpnTraffic.bytes(0));
        assertEquals("1023 B", VpnTraffic.bytes(1023));
        assertEquals("1.5 KB", VpnTraffic.bytes(1536));
        assertEquals("2.0 MB", VpnTraffic.bytes(2 * 1024 * 1024));
        assertEquals("2048.0 TB", VpnTraffic.bytes(Math.pow(1024, 5) * 2));
        assertEquals("暂无数据", VpnTraffic.bytes(Double.NaN));
        assertEquals("暂无数据", VpnTraffic.bytes(-1));
    }
}
