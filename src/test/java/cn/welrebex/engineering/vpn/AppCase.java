package cn.welrebex.engineering.vpn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

/** A test that runs the app on a fresh phone (standin.Device), as a new process would start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Device device;

    @Before public void freshProcess() throws Exception {
        PersonalVpnService.status = "尚未连接个人 VPN";
        PersonalVpnService.connected = false;
        PersonalVpnService.busy = false;
        PersonalVpnService.connecting = false;
        PersonalVpnService.lastKernel = ConnectionReport.Kernel.unknown();
        ReflectionHelpers.setStaticField(PersonalVpnService.class, "operations", 0);
        PasswordRecovery.running.set(false);
        SafeDiagnostic.latestFailure = new SafeDiagnostic.FailureSnapshot("", "");
    }

    @After public void endProcess() {
        if (device != null && device.controller != null) device.shutdown();
    }

    /** A new phone with a system VPN settings screen, the app launched on it. */
    protected void launch() throws Exception {
        device = Device.boot(true).launch();
    }

    /** Types the account and password and taps "登录并连接". */
    protected void login(String username, String password) throws Exception {
        shows("[登录并连接]");
        device.type("请输入 VPN 账号", username);
        device.type("请输入 VPN 密码", password);
        if (!device.tap("登录并连接")) throw new AssertionError("login is not offered");
    }

    /** Logs in with consent given and waits until the app shows the VPN connected. */
    protected void connect(String username) throws Exception {
        launch();
        device.consentGiven();
        login(username, username + "-vpn-password");
        if (!shows("个人 VPN 已连接 · 10.144.144.")) throw new AssertionError(device.screen());
    }

    /** True once a line on the screen contains text, within a few seconds. */
    protected boolean shows(String text) throws Exception {
        return device.run(15000, () -> device.screen().stream().anyMatch(l -> l.contains(text)));
    }
}
