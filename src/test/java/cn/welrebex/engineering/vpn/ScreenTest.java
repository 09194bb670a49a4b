/*
 * Checks the main screen through the simulated device: the logo, the saved username and the help
 * panel's actions. The help actions covered are the permission recheck, the system VPN settings
 * link, the guide link and the return to the login form. Screen text shows the saved username as
 * "<alice>" and tappable labels in brackets, with "(off)" after a label where the system entry is
 * unsupported. Outside actions are checked through the intents the activity starts, and a started
 * service is looked for where none should run.
 */
package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import standin.Device;

/** Jobs 1, 8, 9, 10 and 12: the screen, the permission re-check, the settings and the guide. */
public class ScreenTest extends AppCase {
    /**
     * Depth-first search that returns the first ImageView in the view tree, or null when there is
     * none.
     */
    private static ImageView logo(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = logo(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void opensWithLogoAndTheSavedUsername() throws Exception {
        // The account is saved before launch so the activity finds the username when it opens.
        device = Device.boot(true);
        Account.save(device.app, new JSONObject().put("username", "alice"));
        device.launch();
        ImageView logo = logo(device.activity().getWindow().getDecorView());
        assertNotNull(logo.getDrawable());
        // Looking the drawable up by name must give the same id as the R constant, which proves
        // the logo resource is packaged under that name.
        assertEquals(R.drawable.engineering_operations, device.app.getResources()
                .getIdentifier("engineering_operations", "drawable", device.app.getPackageName()));
        assertTrue(device.screen().contains("<alice>"));
        assertTrue(device.screen().contains("[登录并连接]"));
    }

    /**
     * With consent already given, the recheck only reports the permission: no consent dialog and
     * no started service.
     */
    @Test public void recheckWithConsentGivenStartsNothing() throws Exception {
        launch();
        device.consentGiven();
        assertTrue(device.tap("连接帮助与设置"));
        assertTrue(device.tap("重新检测系统授权（本人确认）"));
        assertTrue(shows("这次仅检测权限，未登录或连接"));
        assertTrue(shows("Android VPN 系统授权：已具备"));
        assertFalse(device.consentAsked());
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test public void recheckRefusedOnConsentScreen() throws Exception {
        launch();
        device.tap("连接帮助与设置");
        device.tap("重新检测系统授权（本人确认）");
        assertTrue(device.consentAsked());
        // Refuses on the consent screen; tapping recheck again afterwards still starts no service.
        assertTrue(device.consent(false));
        assertTrue(shows("本次 Android VPN 系统授权未获本人确认"));
        assertTrue(device.tap("重新检测系统授权（本人确认）"));
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test public void opensTheSystemVpnSettings() throws Exception {
        launch();
        device.tap("连接帮助与设置");
        assertTrue(device.tap("查看手机系统 VPN 设置"));
        Intent opened = shadowOf(device.activity()).getNextStartedActivity();
        // The settings button must open the system VPN settings action.
        assertEquals(Settings.ACTION_VPN_SETTINGS, opened.getAction());
        assertTrue(shows("系统 VPN 设置入口：已具备"));
    }

    @Test public void withoutSettingsScreenShowsTheManualPath() throws Exception {
        // A device booted without a VPN settings screen shows the button disabled and points to
        // the manual path.
        device = Device.boot(false).launch();
        device.tap("连接帮助与设置");
        assertTrue(device.screen().contains("[系统入口不可用（见下方手动路径）] (off)"));
        assertTrue(shows("系统 VPN 设置入口：此入口不支持"));
    }

    @Test public void guideOpensTheBrowser() throws Exception {
        launch();
        device.tap("连接帮助与设置");
        assertTrue(device.tap("客户端下载与使用说明"));
        Intent opened = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The guide button opens a view intent for the fixed guide address.
        assertEquals("https://engineering-vpn.example/", opened.getDataString());
    }

    /**
     * The help panel replaces the login form, and "back" brings the form back with its hint and
     * hides the help buttons again.
     */
    @Test public void helpPanelTogglesBackToTheLoginForm() throws Exception {
        launch();
        assertTrue(device.tap("连接帮助与设置"));
        assertTrue(device.screen().contains("[重新检测系统授权（本人确认）]"));
        assertFalse(device.screen().contains("[登录并连接]"));
        assertTrue(device.tap("返回连接"));
        assertTrue(device.screen().contains("[登录并连接]"));
        assertTrue(device.screen().contains("<请输入 VPN 账号>"));
        assertFalse(device.screen().contains("[重新检测系统授权（本人确认）]"));
    }
}
