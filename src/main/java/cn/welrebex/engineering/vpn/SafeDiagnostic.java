/*
 * Turns failures into user-facing messages that carry only a phase label, a code from a fixed set
 * and a short random diagnostic id. safeCode maps an exception to a code, and Flow remembers the
 * current phase and id. failed records the latest code and id in a shared volatile snapshot,
 * writes one line to the pluggable sink and appends guidance for that phase and code.
 */
package cn.welrebex.engineering.vpn;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

final class SafeDiagnostic {
    interface Sink { void write(String line); }
    /**
     * Holds an empty code and id until the first failure is recorded. Each failure replaces the
     * whole object, so readers never see a code and id from different failures.
     */
    static volatile FailureSnapshot latestFailure = new FailureSnapshot("", "");
    private static volatile Sink sink = line -> { };
    /**
     * Account.Failure codes in this set pass through unchanged; any other code becomes
     * UNKNOWN_ACCOUNT_ERROR.
     */
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            "RECOVERY_INVALID", "PASSWORD_WEAK", "LOCAL_OTHER_ACCOUNT",
            "LOCAL_VPN_STILL_RUNNING", "LOCAL_OWNER_CHANGED",
            "RECOVERY_RESULT_UNKNOWN", "RATE_LIMIT", "INVALID_CREDENTIALS",
            "AUTH_UNREACHABLE", "AUTH_UNAVAILABLE", "REVOCATION_UNCONFIRMED",
            "SESSION_INVALID", "ACCOUNT_ALREADY_ONLINE", "ROUTE_INVALID",
            "API_RESPONSE_INVALID", "LOCAL_AUTHORIZATION_INVALID",
            "NETWORK_STATUS_INVALID", "NETWORK_STOP_UNCONFIRMED",
            "CONNECTION_CANCELLED", "SESSION_EXPIRED", "CONNECTION_INVALID",
            "CREDENTIAL_INVALID", "NETWORK_START_FAILED",
            "PRIVATE_HOST_NOT_CONNECTED", "ANDROID_VPN_PERMISSION_REQUIRED",
            "TUN_ATTACH_FAILED", "LOCAL_WRITE_FAILED"));

    enum Phase {
        UNKNOWN("操作"), LOCAL_IDENTITY("本机身份"), LOGIN_AUTH("账号验证"),
        DEVICE_SWITCH("本人换设备确认"), LOCAL_STORE_READ("本地授权读取"),
        LOCAL_STORE_WRITE("本地授权保存"), AUTH_RENEW("个人授权续期"),
        AUTHORIZATION_VALIDATE("连接授权核验"),
        PERMISSION_PREPARE("Android VPN 授权准备"),
        SERVICE_START("VPN 服务启动"), JNI_QUERY("本机网络核心查询"),
        JNI_START("本机网络核心启动"), HOST_CONNECTION("私有主机连接"),
        TUN_ESTABLISH("Android VPN 接口建立"), TUN_ATTACH("VPN 接口接入核心"),
        LOCAL_STOP("本机连接正常退出"), SESSION_LOGOUT("本客户端授权退出"),
        STATUS_NOTIFY("系统状态通知"), PASSWORD_RECOVERY("VPN 密码恢复");

        final String label;
        Phase(String label) { this.label = label; }
    }

    /**
     * A null sink restores the default, which discards lines.
     */
    static void sink(Sink value) { sink = value == null ? line -> { } : value; }

    /**
     * Checks run in order and the first match wins, so Account.Failure keeps its own code and any
     * IOException subclass, such as SocketTimeoutException, maps to IO_UNAVAILABLE. A null
     * throwable yields UNCLASSIFIED_FAILURE.
     */
    static String safeCode(Throwable throwable) {
        if (throwable instanceof Account.Failure) {
            String code = ((Account.Failure) throwable).code;
            return KNOWN.contains(code) ? code : "UNKNOWN_ACCOUNT_ERROR";
        }
        if (throwable instanceof SecurityException) return "SYSTEM_PERMISSION_DENIED";
        if (throwable instanceof GeneralSecurityException) return "LOCAL_KEY_OR_STORE_UNAVAILABLE";
        if (throwable instanceof JSONException) return "RESPONSE_SCHEMA_INVALID";
        if (throwable instanceof LinkageError) return "NATIVE_RUNTIME_UNAVAILABLE";
        if (throwable instanceof RejectedExecutionException) return "LOCAL_QUEUE_UNAVAILABLE";
        if (throwable instanceof InterruptedException) return "OPERATION_INTERRUPTED";
        if (throwable instanceof IOException) return "IO_UNAVAILABLE";
        String name = throwable == null ? "" : throwable.getClass().getName();
        // Foreground-service exceptions are matched by class name, so the code needs no reference
        // to those classes.
        if (name.equals("android.app.ForegroundServiceStartNotAllowedException")
                || name.equals("android.app.ForegroundServiceTypeNotAllowedException")
                || name.equals("android.app.MissingForegroundServiceTypeException")
                || name.equals("android.app.InvalidForegroundServiceTypeException"))
            return "SERVICE_POLICY_BLOCKED";
        return "UNCLASSIFIED_FAILURE";
    }

    /**
     * One-off helper that uses a fresh Flow, so the message gets a new diagnostic id.
     */
    static String failure(Phase phase, Throwable throwable) {
        return new Flow().stage(phase).failed(throwable);
    }

    static final class Flow {
        private volatile Phase phase = Phase.UNKNOWN;
        /**
         * The first eight hex digits of a random UUID, with the dashes removed.
         */
        private final String id = UUID.randomUUID().toString()
                .replace("-", "").substring(0, 8);

        Flow stage(Phase value) {
            // Null falls back to UNKNOWN, so phase.label below cannot be null.
            phase = value == null ? Phase.UNKNOWN : value;
            return this;
        }

        String failed(Throwable throwable) {
            String code = safeCode(throwable);
            latestFailure = new FailureSnapshot(code, id);
            String message = "阶段：" + phase.label + "；未完成（" + code
                    + "）；诊断编号 " + id;
            // The sink line uses the enum name rather than the label. Sink errors are swallowed,
            // so logging cannot replace the message being returned.
            try { sink.write("phase=" + phase.name() + " code=" + code
                    + " diagnostic=" + id); }
            catch (Throwable ignored) { }
            return message + "\n" + VpnFailureGuide.forCode(phase, code);
        }
    }

    static final class FailureSnapshot {
        final String code;
        final String id;
        FailureSnapshot(String code, String id) {
            this.code = code;
            this.id = id;
        }
    }
}
