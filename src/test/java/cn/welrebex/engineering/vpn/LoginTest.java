package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import standin.AndroidKeyStoreProvider;
import standin.Device;

/** Jobs 2 (the login part) and 3, through the auth server stand-in. */
public class LoginTest extends AppCase {
    @Test public void rightPasswordSavesTheGrantEncryptedAndAsksForConsent() throws Exception {
        launch();
        // The saved username is "bob", so this input is trimmed and lower-cased before use.
        login("Bob ", "bob-vpn-password");
        assertTrue(device.run(15000, device::consentAsked));
        JSONObject grant = Account.load(device.app);
        assertEquals("bob", grant.getString("username"));
        assertEquals(PersonalVpnService.NETWORK,
                grant.getJSONObject("connection").getString("networkName"));
        // ISO-8859-1 maps each byte to one char, so a plain-text refresh token in the file would
        // show up as a substring.
        String stored = new String(Files.readAllBytes(new File(device.app.getFilesDir(),
                "vpn-authorization.enc").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains(grant.getString("refreshToken")));
        // The password field shows its hint again, meaning the password was cleared after login.
        assertTrue(device.screen().contains("<请输入 VPN 密码>"));
    }

    @Test public void wrongPasswordShowsItsGuidanceAndClearsThePassword() throws Exception {
        launch();
        login("bob", "not-the-password");
        assertTrue(shows("未完成（INVALID_CREDENTIALS）"));
        assertTrue(shows("核对独立 VPN 账号和 VPN 密码"));
        assertTrue(device.screen().contains("<请输入 VPN 密码>"));
        assertNull(Account.load(device.app));
        assertFalse(device.consentAsked());
    }

    @Test public void anotherDeviceIsSwitchedOnlyWhenConfirmed() throws Exception {
        launch();
        login("carol", "carol-vpn-password");
        assertTrue(device.run(15000, device::consentAsked));
        String firstToken = Account.load(device.app).getString("refreshToken");
        // Clearing the grant and booting a fresh device makes the second login come from another
        // device while the first session is still live, so the app asks for confirmation.
        device.shutdown();
        Account.clear(device.app);
        device = Device.boot(true).launch();
        login("carol", "carol-vpn-password");
        assertTrue(shows("确认换设备"));
        // Cancelling leaves the old session alone and saves no grant here.
        assertTrue(device.tap("取消"));
        assertTrue(shows("已取消，旧连接保持不变"));
        assertNull(Account.load(device.app));
        login("carol", "carol-vpn-password");
        assertTrue(shows("确认换设备"));
        assertTrue(device.tap("切换设备"));
        assertTrue(device.run(15000, device::consentAsked));
        JSONObject grant = Account.load(device.app);
        // Switching issues a new refresh token for the same user.
        assertNotEquals(firstToken, grant.getString("refreshToken"));
        assertEquals("carol", grant.getString("username"));
    }

    /**
     * Returns the Failure code, or the exception's text for any other type, so an unexpected type
     * shows in the assertion.
     */
    private static String code(Exception failure) {
        return failure instanceof Account.Failure ? ((Account.Failure) failure).code : "" + failure;
    }

    @Test public void postTurnsEveryAnswerIntoAResultOrACode() throws Exception {
        // Only booted, not launched: the calls below go straight to Account.post.
        device = Device.boot(true);
        try {
            Account.post("login/x", new JSONObject());
            fail();
        } catch (Account.Failure failure) {
            assertEquals("ROUTE_INVALID", failure.code);
        }
        JSONObject body = new JSONObject().put("username", "dave")
                .put("password", "dave-vpn-password").put("deviceKey", Account.publicKey());
        assertEquals(44, Account.post("login", body).getString("credential").length());
        // Dropping the keystore keys makes the next publicKey a different device key. The same
        // account logging in from it is refused with ACCOUNT_ALREADY_ONLINE, and the body flags
        // switchRequired.
        AndroidKeyStoreProvider.forgetAll();
        body.put("deviceKey", Account.publicKey());
        try {
            Account.post("login", body);
            fail();
        } catch (Account.Failure failure) {
            assertEquals("ACCOUNT_ALREADY_ONLINE", failure.code);
            assertTrue(failure.body.getBoolean("switchRequired"));
        }
        try {
            // password-change is refused as ROUTE_INVALID, just like the unknown route login/x.
            Account.post("password-change", body);
            fail();
        } catch (Exception failure) {
            assertEquals("ROUTE_INVALID", code(failure));
        }
        try {
            // A renewal with only a username and no proof is refused with SESSION_INVALID.
            Account.post("renew", new JSONObject().put("username", "dave"));
            fail();
        } catch (Exception failure) {
            assertEquals("SESSION_INVALID", code(failure));
        }
    }
}
