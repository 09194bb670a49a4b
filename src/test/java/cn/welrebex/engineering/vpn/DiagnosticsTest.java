package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ClipboardManager;

import java.net.SocketTimeoutException;
import java.security.KeyStoreException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.junit.Test;

import cn.welrebex.engineering.vpn.ConnectionReport.Input;
import cn.welrebex.engineering.vpn.ConnectionReport.Kernel;
import cn.welrebex.engineering.vpn.ConnectionReport.State;

/** Job 5, the connection check with its relay TCP check, and the rules of its report. */
public class DiagnosticsTest extends AppCase {
    /**
     * Opens the help screen, starts the check and waits for the report heading.
     */
    private void check() throws Exception {
        device.tap("连接帮助与设置");
        assertTrue(device.tap("检查连接问题（无需电脑）"));
        assertTrue(shows("连接检查"));
    }

    @Test public void reportConfirmsTheRelayAndIsCopied() throws Exception {
        launch();
        device.consentGiven();
        check();
        assertTrue(shows("中转 TCP 检查：已确认"));
        assertTrue(device.tap("复制检查结果"));
        ClipboardManager clipboard = device.app.getSystemService(ClipboardManager.class);
        assertTrue(device.run(5000, clipboard::hasPrimaryClip));
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the app name, version 1.0.0 and API 35. With no attempt
        // recorded in this fresh process, it suggests that no record could be read.
        assertTrue(copied.startsWith("工程协同 VPN 连接检查\n应用版本：1.0.0；Android API：35"));
        assertTrue(copied.contains("建议：没有可读取的连接尝试记录"));
    }

    @Test public void relayThatDoesNotListenGetsItsGuidance() throws Exception {
        System.setProperty("vpn.relay.host", "127.0.0.2");
        try {
            launch();
            device.consentGiven();
            check();
            assertTrue(shows("中转 TCP 检查：未确认"));
            assertTrue(shows("建议：本次未连通中转入口"));
        } finally {
            System.setProperty("vpn.relay.host", "127.0.0.1");
        }
    }

    /**
     * Every check passes, and the kernel record is stamped 5000 with all four of its states YES.
     */
    private static Input healthy() {
        Input input = new Input();
        input.arm64 = true;
        input.permission = State.YES;
        input.network = State.YES;
        input.captive = State.NO;
        input.relay = State.YES;
        input.kernel = new Kernel(5000, State.YES, State.YES, State.YES, State.YES);
        return input;
    }

    /**
     * Each step breaks one more condition, and the asserted text names the newest one. Read from
     * the end upward, this gives the priority: non-arm64 first, then permission, a network change
     * during the check, no network, a captive portal, the relay, and last the kernel record.
     */
    @Test public void guidanceNamesTheFirstProblemInOrder() {
        Input input = healthy();
        assertTrue(ConnectionReport.guidance(input).startsWith("最近记录的可信主机与私有地址均已确认"));
        input.kernel = new Kernel(5000, State.YES, State.YES, State.NO, State.YES);
        assertTrue(ConnectionReport.guidance(input).contains("私有地址未确认"));
        input.kernel = new Kernel(5000, State.YES, State.YES, State.YES, State.NO);
        assertTrue(ConnectionReport.guidance(input).startsWith("最近记录已有开放连接"));
        input.kernel = new Kernel(5000, State.YES, State.NO, State.YES, State.NO);
        assertTrue(ConnectionReport.guidance(input).startsWith("最近记录尚未建立对端连接"));
        input.kernel = new Kernel(5000, State.NO, State.NO, State.NO, State.NO);
        assertTrue(ConnectionReport.guidance(input).contains("未确认本机网络核心运行"));
        input.kernel = new Kernel(5000, State.YES, State.UNKNOWN, State.YES, State.UNKNOWN);
        assertTrue(ConnectionReport.guidance(input).contains("仍有无法读取的环节"));
        input.kernel = Kernel.unknown();
        assertTrue(ConnectionReport.guidance(input).startsWith("没有可读取的连接尝试记录"));
        input.relay = State.NO;
        assertTrue(ConnectionReport.guidance(input).startsWith("本次未连通中转入口"));
        input.captive = State.YES;
        assertTrue(ConnectionReport.guidance(input).contains("网页认证"));
        input.network = State.NO;
        assertTrue(ConnectionReport.guidance(input).startsWith("手机未找到当前网络"));
        input.networkChanged = true;
        assertTrue(ConnectionReport.guidance(input).startsWith("检查期间手机网络发生变化"));
        input.permission = State.NO;
        assertTrue(ConnectionReport.guidance(input).startsWith("尚未具备系统 VPN 授权"));
        input.arm64 = false;
        assertTrue(ConnectionReport.guidance(input).contains("仅支持 arm64"));
    }

    @Test public void reportKeepsOnlyKnownCodesAndClampsItsFields() {
        Input input = healthy();
        input.version = "1.0.0-debug";
        input.sdk = 150;
        // The record is 200,000,000 ms old, which is 200,000 s, and the report caps it at 86400 s.
        // A version or API level outside what render accepts shows as unknown and 0.
        input.now = 5000 + 200_000_000L;
        input.errorCode = "SESSION_INVALID";
        input.errorId = "0a1b2c3d";
        String report = ConnectionReport.render(input);
        assertTrue(report.contains("应用版本：未知；Android API：0\n"));
        assertTrue(report.contains("最近连接记录：86400 秒前"));
        assertTrue(report.contains("最近错误代码：SESSION_INVALID\n诊断编号：0a1b2c3d\n"));
        // A code outside the known set drops both the code line and the diagnostic id line. A
        // clock earlier than the record time (0 against 5000) shows an age of 0 s.
        input.errorCode = "password=hunter2";
        input.now = 0;
        report = ConnectionReport.render(input);
        assertFalse(report.contains("最近错误代码"));
        assertFalse(report.contains("诊断编号"));
        assertTrue(report.contains("最近连接记录：0 秒前"));
    }

    @Test public void safeCodeTakesTheFirstMatchingKind() {
        // Account failures keep only known codes and turn anything else into
        // UNKNOWN_ACCOUNT_ERROR. Other failures map by type, a SocketTimeoutException counts as
        // IO_UNAVAILABLE, and null gives UNCLASSIFIED_FAILURE.
        assertEquals("INVALID_CREDENTIALS",
                SafeDiagnostic.safeCode(new Account.Failure("INVALID_CREDENTIALS")));
        assertEquals("UNKNOWN_ACCOUNT_ERROR",
                SafeDiagnostic.safeCode(new Account.Failure("secret text")));
        assertEquals("SYSTEM_PERMISSION_DENIED", SafeDiagnostic.safeCode(new SecurityException()));
        assertEquals("LOCAL_KEY_OR_STORE_UNAVAILABLE",
                SafeDiagnostic.safeCode(new KeyStoreException()));
        assertEquals("RESPONSE_SCHEMA_INVALID", SafeDiagnostic.safeCode(new JSONException("x")));
        assertEquals("NATIVE_RUNTIME_UNAVAILABLE",
                SafeDiagnostic.safeCode(new UnsatisfiedLinkError()));
        assertEquals("LOCAL_QUEUE_UNAVAILABLE",
                SafeDiagnostic.safeCode(new RejectedExecutionException()));
        assertEquals("OPERATION_INTERRUPTED", SafeDiagnostic.safeCode(new InterruptedException()));
        assertEquals("IO_UNAVAILABLE", SafeDiagnostic.safeCode(new SocketTimeoutException()));
        assertEquals("SERVICE_POLICY_BLOCKED",
                SafeDiagnostic.safeCode(new ForegroundServiceStartNotAllowedException("x")));
        assertEquals("UNCLASSIFIED_FAILURE", SafeDiagnostic.safeCode(null));
        // Joins the phase, the safe code, a diagnostic id and the guide text for that code into
        // one status. As a side effect it records latestFailure.
        String shown = new SafeDiagnostic.Flow().stage(SafeDiagnostic.Phase.AUTH_RENEW)
                .failed(new Account.Failure("AUTH_UNREACHABLE"));
        assertTrue(shown.startsWith("阶段：个人授权续期；未完成（AUTH_UNREACHABLE）；诊断编号 "));
        assertEquals("AUTH_UNREACHABLE", SafeDiagnostic.latestFailure.code);
        assertTrue(shown.endsWith(VpnFailureGuide.forCode(null, "AUTH_UNREACHABLE")));
    }
}
