package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavatia.jni.QuavaTiaJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules under jobs 2, 4 and 6: the native start's checks, the stop, and the fences. */
public class ServiceRulesTest extends AppCase {
    private static JSONObject grant() throws Exception {
        return new JSONObject().put("credentialExpiresAt", System.currentTimeMillis() + 60_000)
                .put("credential", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                .put("connection", new JSONObject().put("networkName", PersonalVpnService.NETWORK)
                        .put("peers", new JSONArray().put("tcp://203.0.113.10:11010")));
    }

    private static String call(PersonalVpnService service, String method, JSONObject grant) {
        try {
            if (grant == null) ReflectionHelpers.callInstanceMethod(service, method);
            else ReflectionHelpers.callInstanceMethod(service, method,
                    ClassParameter.from(JSONObject.class, grant));
            return "ok";
        } catch (RuntimeException failure) {
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            return cause instanceof Account.Failure ? ((Account.Failure) cause).code : "" + cause;
        }
    }

    @Test public void nativeStartChecksTheGrantThenStopConfirms() throws Exception {
        ServiceController<PersonalVpnService> controller =
                Robolectric.buildService(PersonalVpnService.class).create();
        PersonalVpnService service = controller.get();
        try {
            assertEquals("SESSION_EXPIRED", call(service, "startNative",
                    grant().put("credentialExpiresAt", System.currentTimeMillis())));
            JSONObject other = grant();
            other.getJSONObject("connection").put("networkName", "engineering-trial-other");
            assertEquals("CONNECTION_INVALID", call(service, "startNative", other));
            assertEquals("CREDENTIAL_INVALID", call(service, "startNative",
                    grant().put("credential", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
            JSONObject none = grant();
            none.getJSONObject("connection").put("peers", new JSONArray());
            assertEquals("CONNECTION_INVALID", call(service, "startNative", none));
            JSONObject nine = grant();
            for (int i = 0; i < 8; i++) {
                nine.getJSONObject("connection").getJSONArray("peers").put("tcp://203.0.113.10:11010");
            }
            assertEquals("CONNECTION_INVALID", call(service, "startNative", nine));
            JSONObject elsewhere = grant();
            elsewhere.getJSONObject("connection").getJSONArray("peers").put("tcp://198.51.100.7:11010");
            assertEquals("CONNECTION_INVALID", call(service, "startNative", elsewhere));
            assertFalse(QuavaTiaJNI.collectNetworkInfos().contains(PersonalVpnService.INSTANCE));

            assertEquals("ok", call(service, "startNative", grant()));
            assertEquals("NETWORK_START_FAILED", call(service, "startNative", grant()));
            assertEquals("ok", call(service, "stopNative", null));
            assertFalse(QuavaTiaJNI.collectNetworkInfos().contains(PersonalVpnService.INSTANCE));
            assertEquals("ok", call(service, "stopNative", null));
        } finally {
            controller.destroy();
        }
    }

    @Test public void epochFencesStaleWorkAndOwnsNativeResources() throws Exception {
        ConnectionEpoch first = new ConnectionEpoch();
        long generation = first.connect();
        assertTrue(first.current(generation));
        assertEquals(generation + 1, first.networkChanged());
        assertFalse(first.current(generation));
        first.disconnect();
        assertEquals(first.generation(), first.networkChanged());
        int[] runs = {0};
        long running = first.connect();
        try {
            first.currentAction(running, () -> { runs[0]++; first.disconnect(); return null; });
            fail();
        } catch (ConnectionEpoch.Cancelled expected) {
            assertEquals(1, runs[0]);
        }
        first.nativeAction(first.connect(), () -> null);
        ConnectionEpoch second = new ConnectionEpoch();
        assertFalse(first.enabled());
        try {
            first.connect();
            fail();
        } catch (ConnectionEpoch.Cancelled expected) {
        }
        assertFalse(second.cleanup(() -> { throw new AssertionError("not its resources"); }));
        assertTrue(first.cleanup(() -> { runs[0]++; return null; }));
        assertFalse(first.cleanup(() -> { throw new AssertionError("released twice"); }));
        try {
            first.normalStopForCurrentService(() -> null);
            fail();
        } catch (ConnectionEpoch.Cancelled expected) {
        }
        second.normalStopForCurrentService(() -> { runs[0]++; return null; });
        assertEquals(3, runs[0]);
        second.close();
        assertFalse(second.ownsService());
    }

    @Test public void queueMergesOffersOfOneGenerationIntoOneWake() {
        RecoveryQueue queue = new RecoveryQueue();
        assertTrue(queue.offer(1, false, true));
        assertFalse(queue.offer(1, true, false));
        RecoveryQueue.Work work = queue.take();
        assertTrue(work.manual && work.networkChanged);
        assertNull(queue.take());
        assertTrue(queue.offer(2, true, false));
        assertFalse(queue.offer(3, false, false));
        work = queue.take();
        assertEquals(3, work.generation);
        assertFalse(work.manual);
        queue.offer(4, true, true);
        queue.clear();
        assertNull(queue.take());
        assertTrue(queue.offer(5, false, false));
        queue.close();
        assertFalse(queue.offer(6, false, false));
        assertNull(queue.take());
    }

    @Test public void tomlQuotingEscapesAndRefusesBrokenText() {
        assertEquals("\"a\\\"b\\\\c\\n\\t\\u0001\\u007f\uD83D\uDE00\"",
                TomlString.quote("a\"b\\c\n\t\u0001\u007f\uD83D\uDE00"));
        for (String broken : new String[] {null, "\uD83Dx", "x\uDE00"}) {
            try {
                TomlString.quote(broken);
                fail(broken);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test public void defaultNetworkNeedsInternetAndLinkOfTheOfferedNetwork() {
        DefaultNetworkState<String> state = new DefaultNetworkState<>();
        state.available("wifi");
        state.capabilities("wifi", true);
        assertNull(state.current());
        state.linkReady("wifi");
        assertEquals("wifi", state.current());
        state.available("wifi");
        state.capabilities("mobile", false);
        state.lost("mobile");
        assertEquals("wifi", state.current());
        state.capabilities("wifi", false);
        assertNull(state.current());
        state.capabilities("wifi", true);
        assertEquals("wifi", state.current());
        state.available("mobile");
        assertNull(state.current());
        state.linkReady("mobile");
        state.lost("mobile");
        state.capabilities("mobile", true);
        assertNull(state.current());
    }
}
