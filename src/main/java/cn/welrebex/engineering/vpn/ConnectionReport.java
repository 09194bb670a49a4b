/*
 * Turns a snapshot of device, network and recent-connection facts into fixed Chinese report text
 * that ends with one piece of advice. Callers fill an Input, where each tri-state field defaults
 * to UNKNOWN and the kernel record defaults to one with capturedAt -1. They then call render,
 * which prints each fact through State.label or Transport.label and appends the result of
 * guidance. Free-text fields such as the version, error code and error id are printed only when
 * they match fixed patterns. guidance tries an ordered chain of checks and returns the advice for
 * the first one that matches.
 */
package cn.welrebex.engineering.vpn;

import java.util.regex.Pattern;

/** Deterministic, credential-free client VPN diagnostic text. */
final class ConnectionReport {
    /**
     * Keeps UNKNOWN apart from NO so that a value that could not be read is never reported as a
     * negative.
     */
    enum State {
        YES, NO, UNKNOWN;

        /**
         * Never yields UNKNOWN; a caller that cannot read a value leaves the field at its default
         * instead.
         */
        static State of(boolean value) {
            return value ? YES : NO;
        }

        String label() {
            return this == YES ? "已确认" : this == NO ? "未确认" : "无法读取";
        }
    }

    /**
     * Each constant carries the text printed for the network type; VPN is used when the active
     * network itself reports the VPN transport.
     */
    enum Transport {
        WIFI("Wi-Fi"), MOBILE("移动网络"), ETHERNET("有线网络"),
        VPN("系统当前网络为 VPN"), OTHER("其他网络"), UNKNOWN("无法读取");

        final String label;

        Transport(String label) {
            this.label = label;
        }
    }

    /**
     * Snapshot of the latest recorded connection attempt; capturedAt is compared in milliseconds
     * against Input.now, and a negative value means no record, which both render and guidance
     * test.
     */
    static final class Kernel {
        final long capturedAt;
        final State running;
        final State openPeer;
        final State address;
        final State trusted;

        Kernel(long capturedAt, State running, State openPeer, State address, State trusted) {
            this.capturedAt = capturedAt;
            this.running = running;
            this.openPeer = openPeer;
            this.address = address;
            this.trusted = trusted;
        }

        static Kernel unknown() {
            return new Kernel(-1L, State.UNKNOWN, State.UNKNOWN, State.UNKNOWN, State.UNKNOWN);
        }
    }

    static final class Input {
        /**
         * render prints this as 0 unless it lies between 1 and 99.
         */
        int sdk;
        boolean arm64;
        State permission = State.UNKNOWN;
        State network = State.UNKNOWN;
        State validated = State.UNKNOWN;
        State captive = State.UNKNOWN;
        State relay = State.UNKNOWN;
        boolean networkChanged;
        boolean appConnected;
        Transport transport = Transport.UNKNOWN;
        Kernel kernel = Kernel.unknown();
        long now;
        String version = "";
        String errorCode = "";
        String errorId = "";
    }

    /**
     * Accepts two to four dot-separated groups of one to three digits, such as 1.4.2 but not
     * 1.4.2-beta; matches() requires the whole string to fit.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}");
    /**
     * Closed list of codes; any other value, including the empty default, is omitted from the
     * report and also suppresses the diagnostic id.
     */
    private static final Pattern ERROR_CODE = Pattern.compile(
            "(?:PRIVATE_HOST_NOT_CONNECTED|NETWORK_START_FAILED|NETWORK_STATUS_INVALID"
                    + "|NETWORK_STOP_UNCONFIRMED"
                    + "|ANDROID_VPN_PERMISSION_REQUIRED|TUN_ATTACH_FAILED|AUTH_UNREACHABLE"
                    + "|AUTH_UNAVAILABLE|SESSION_INVALID|SESSION_EXPIRED|INVALID_CREDENTIALS"
                    + "|ACCOUNT_ALREADY_ONLINE|REVOCATION_UNCONFIRMED|CONNECTION_INVALID"
                    + "|CREDENTIAL_INVALID|CONNECTION_CANCELLED|SYSTEM_PERMISSION_DENIED"
                    + "|SERVICE_POLICY_BLOCKED"
                    + "|NATIVE_RUNTIME_UNAVAILABLE|LOCAL_KEY_OR_STORE_UNAVAILABLE"
                    + "|RESPONSE_SCHEMA_INVALID|IO_UNAVAILABLE|OPERATION_INTERRUPTED"
                    + "|LOCAL_QUEUE_UNAVAILABLE|UNCLASSIFIED_FAILURE|UNKNOWN_ACCOUNT_ERROR)");

    static String render(Input input) {
        String version = input.version != null && VERSION.matcher(input.version).matches()
                ? input.version : "未知";
        StringBuilder out = new StringBuilder()
                .append("工程协同 VPN 连接检查\n")
                .append("应用版本：").append(version)
                .append("；Android API：").append(input.sdk > 0 && input.sdk < 100 ? input.sdk : 0)
                .append('\n')
                .append("arm64 组件支持：").append(input.arm64 ? "是" : "否").append('\n')
                .append("系统 VPN 授权：").append(input.permission.label()).append('\n')
                .append("当前网络：").append(input.network.label())
                .append("；类型：").append(input.transport.label).append('\n')
                .append("系统上次互联网检测：").append(input.validated.label())
                .append("；网页认证：").append(input.captive.label()).append('\n')
                .append("中转 TCP 检查：").append(input.relay.label())
                .append("（仅连通性，不代表 VPN 已连接）").append('\n')
                .append("检查期间网络变化：").append(input.networkChanged ? "是" : "未检测到").append('\n')
                .append("应用当前连接标志：").append(input.appConnected ? "已连接" : "未连接").append('\n');
        if (input.kernel.capturedAt >= 0) {
            // Age in whole seconds, clamped to 0..86400: now 125500 and capturedAt 5500 give 120;
            // a capture later than now gives 0, and anything older than a day prints 86400.
            long age = Math.max(0L, Math.min(86400L,
                    (input.now - input.kernel.capturedAt) / 1000L));
            out.append("最近连接记录：").append(age).append(" 秒前（历史记录，不代表当前在线）").append('\n')
                    .append("核心运行：").append(input.kernel.running.label())
                    .append("；开放对端连接：").append(input.kernel.openPeer.label()).append('\n')
                    .append("私有地址：").append(input.kernel.address.label())
                    .append("；可信私有主机：").append(input.kernel.trusted.label()).append('\n');
        } else {
            out.append("最近连接记录：未记录或无法读取").append('\n');
        }
        if (input.errorCode != null && ERROR_CODE.matcher(input.errorCode).matches()) {
            out.append("最近错误代码：").append(input.errorCode).append('\n');
            // The id is shown only together with a recognised code and only as exactly eight
            // lowercase hex digits.
            if (input.errorId != null && input.errorId.matches("[0-9a-f]{8}")) {
                out.append("诊断编号：").append(input.errorId).append('\n');
            }
        }
        out.append("\n建议：").append(guidance(input))
                .append("\n\n本检查不登录、不换设备、不发放授权，不修改连接或系统设置；结果不含账号、密码、设备密钥或原始日志。\n")
                .append("复制此结果即可反馈，无需 USB 调试。");
        return out.toString();
    }

    /**
     * The first matching check wins, so order matters: a non-arm64 device whose permission is NO
     * gets only the arm64 advice. Most early checks fire only on a definite YES or NO, so UNKNOWN
     * values fall through to later checks.
     */
    static String guidance(Input input) {
        if (!input.arm64) {
            return "此安装包的网络组件仅支持 arm64 手机，请使用适合设备的安装包。";
        }
        if (input.permission == State.NO) {
            return "尚未具备系统 VPN 授权，请在应用中确认授权。";
        }
        // Comes before the network and relay checks because a change during the check makes those
        // readings unreliable; NetworkDiagnostics then sets relay to UNKNOWN.
        if (input.networkChanged) {
            return "检查期间手机网络发生变化，结果未确认；网络稳定后再检查。";
        }
        if (input.network == State.NO) {
            return "手机未找到当前网络，请先恢复 Wi-Fi 或移动网络。";
        }
        if (input.captive == State.YES) {
            return "系统检测到网络需要网页认证，请先完成 Wi-Fi 的联网认证。";
        }
        if (input.relay == State.NO) {
            return "本次未连通中转入口；可换用另一种普通网络再检查，也请管理员核对中转状态。不能据此确定是手机或服务器故障。";
        }
        // Without a record every kernel state is UNKNOWN, so none of the later checks could give
        // specific advice.
        if (input.kernel.capturedAt < 0) {
            return "没有可读取的连接尝试记录，请正常发起一次连接后查看检查结果。";
        }
        if (input.kernel.running == State.NO) {
            return "最近连接记录未确认本机网络核心运行，请将检查结果交给管理员。";
        }
        if (input.kernel.trusted == State.NO) {
            return input.kernel.openPeer == State.YES
                    ? "最近记录已有开放连接，但可信私有主机尚未确认；请管理员核对私有主机和认证链路。"
                    : "最近记录尚未建立对端连接；请结合中转检查结果核对网络与主机。";
        }
        if (input.kernel.trusted == State.YES && input.kernel.address == State.NO) {
            return "最近记录已确认可信主机，但私有地址未确认；请管理员核对地址分配。";
        }
        // openPeer is not consulted here; only running, trusted and address must all be YES.
        if (input.kernel.running == State.YES && input.kernel.trusted == State.YES
                && input.kernel.address == State.YES) {
            return "最近记录的可信主机与私有地址均已确认；若仍未连接，请结合错误代码检查系统 VPN 接口。";
        }
        // Reached by any remaining mix that still contains UNKNOWN, e.g. running UNKNOWN with
        // trusted and address both YES.
        return "最近连接记录仍有无法读取的环节，请将检查结果交给管理员；不能据此认定 VPN 已连接。";
    }
}
