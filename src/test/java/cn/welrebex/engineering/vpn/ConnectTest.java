package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavatia.jni.QuavaTiaJNI;

import org.json.JSONObject;
import org.junit.Test;

import standin.VpnBuilderShadow;

/** Jobs 2 (connecting), 4 and 6: the service, the native core stand-in and the tun. */
public class ConnectTest extends AppCase {
    /**
     * Parses the core's network info JSON and returns its "map" object, whose keys are instance
     * names; tests check PersonalVpnService.INSTANCE against it.
     */
    static JSONObject instances() throws Exception {
        return new JSONObject(QuavaTiaJNI.collectNetworkInfos()).getJSONObject("map");
    }

    /** The server stand-in no longer renews this grant: its session has ended. */
    static void assertLoggedOut(JSONObject grant) throws Exception {
        // A renewal signed with the old grant must fail with SESSION_INVALID; a successful renewal
        // fails the test.
        try {
            Account.post("renew", Account.proof(grant, "renew"));
            fail("the session is still live");
        } catch (Account.Failure failure) {
            assertEquals("SESSION_INVALID", failure.code);
        }
    }

    @Test public void loginConnectsThroughRenewalNativeCoreAndTun() throws Exception {
        connect("erin");
        assertTrue(shows("公司专网已连接"));
        assertTrue(PersonalVpnService.connected);
        assertTrue(Account.load(device.app).getBoolean("unchanged"));
        JSONObject instance = instances().getJSONObject(PersonalVpnService.INSTANCE);
        long address = instance.getJSONObject("my_node_info").getJSONObject("virtual_ipv4")
                .getJSONObject("address").getLong("addr");
        assertTrue(VpnBuilderShadow.established.contains("address 10.144.144." + (address & 255) + "/24"));
        assertTrue(VpnBuilderShadow.established.contains("route 10.144.144.0/24"));
        assertTrue(device.notificationText().startsWith("个人 VPN 已连接 · 10.144.144."));
    }

    @Test public void consentRefusedAfterLoginLogsOut() throws Exception {
        launch();
        login("frank", "frank-vpn-password");
        assertTrue(device.run(15000, device::consentAsked));
        // The grant is read before refusing, so the server session it names can still be checked
        // after the local copy is deleted.
        JSONObject grant = Account.load(device.app);
        device.consent(false);
        assertTrue(device.run(15000, () -> {
            try {
                return Account.load(device.app) == null;
            } catch (Exception failure) {
                throw new AssertionError(failure);
            }
        }));
        assertLoggedOut(grant);
        assertNull(device.service());
    }

    @Test public void retryConnectsWithTheSavedGrantOnly() throws Exception {
        launch();
        // With no saved grant yet, retry stops at the local grant read with SESSION_INVALID.
        assertTrue(device.tap("重试已保存的本机连接"));
        assertTrue(shows("阶段：本地授权读取；未完成（SESSION_INVALID）"));
        login("grace", "grace-vpn-password");
        assertTrue(device.run(15000, device::consentAsked));
        // Restarting the process keeps the grant saved before consent, so retry connects with it
        // and no new login.
        device.shutdown();
        device.launch();
        device.consentGiven();
        assertTrue(device.tap("重试已保存的本机连接"));
        assertTrue(shows("个人 VPN 已连接 · 10.144.144."));
    }

    @Test public void disconnectStopsTheCoreLogsOutAndForgetsTheGrant() throws Exception {
        connect("heidi");
        JSONObject grant = Account.load(device.app);
        assertTrue(device.tap("断开并退出 VPN 账号"));
        assertTrue(shows("已断开并退出个人 VPN"));
        assertFalse(instances().has(PersonalVpnService.INSTANCE));
        assertNull(Account.load(device.app));
        assertLoggedOut(grant);
        assertTrue(shows("[登录并连接]"));
    }

    @Test public void revocationTakesTheDisconnectPath() throws Exception {
        connect("alice");
        JSONObject grant = Account.load(device.app);
        // A system revocation must end exactly as the disconnect button does: core stopped, grant
        // deleted and server session ended.
        device.revoke();
        assertTrue(shows("已断开并退出个人 VPN"));
        assertFalse(instances().has(PersonalVpnService.INSTANCE));
        assertNull(Account.load(device.app));
        assertLoggedOut(grant);
    }
}
