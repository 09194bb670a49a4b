/*
 * Turns a diagnostic error code into a fixed Chinese guidance message for the user. Codes are
 * compared by exact string equality, and several related codes share one message. Any code not
 * listed, including null, gets a generic message.
 */
package cn.welrebex.engineering.vpn;

final class VpnFailureGuide {
    static String forCode(SafeDiagnostic.Phase phase, String code) {
        // Calling equals on the literal means a null code matches no branch instead of throwing.
        if ("AUTH_UNREACHABLE".equals(code) || "AUTH_UNAVAILABLE".equals(code)) {
            return "检查手机普通网络和 https://vpn-portal.example 是否可访问；网络恢复后可重试已保存的本机连接。不要连续重设密码。";
        }
        if ("INVALID_CREDENTIALS".equals(code)) {
            return "核对独立 VPN 账号和 VPN 密码；业务密码不能用于 VPN。忘记 VPN 密码时使用管理员恢复码。";
        }
        if ("SESSION_INVALID".equals(code) || "SESSION_EXPIRED".equals(code)) {
            return "本机授权已失效或已切换设备，请本人主动登录；若提示换设备，确认后等待旧连接实际断开。";
        }
        if ("REVOCATION_UNCONFIRMED".equals(code)) {
            return "旧设备实际断开尚未确认，未发新授权。先核对旧设备连接状态，勿重复换设备。";
        }
        // Both permission codes point the user to re-check the system grant and the phone's VPN
        // settings without turning off security policy.
        if ("ANDROID_VPN_PERMISSION_REQUIRED".equals(code)
                || "SYSTEM_PERMISSION_DENIED".equals(code)) {
            return "点重新检测系统授权并由本人确认；如仍失败，在手机系统设置搜索 VPN，核对其他 VPN 或管理策略。不要关闭安全策略。";
        }
        if ("SERVICE_POLICY_BLOCKED".equals(code)) {
            return "在应用前台重试并检查系统 VPN 设置；若受管理策略限制，请联系设备管理员。本应用不会绕过限制。";
        }
        if ("NATIVE_RUNTIME_UNAVAILABLE".equals(code)) {
            return "本机网络组件无法加载或调用。请将阶段、错误代码和诊断编号交给管理员；不要清除账号数据或反复重设密码。";
        }
        if ("PRIVATE_HOST_NOT_CONNECTED".equals(code) || "NETWORK_START_FAILED".equals(code)) {
            return "点“检查连接问题”查看手机网络、中转和可信主机状态，可直接复制结果交给管理员，无需连接电脑。网络恢复后，可重试已保存的本机连接。";
        }
        if ("TUN_ATTACH_FAILED".equals(code)) {
            return "系统 VPN 接口未接入网络核心。请交回这条诊断，不要把系统授权已确认当作 VPN 已连接。";
        }
        // Both codes mean the old local connection has not been confirmed as stopped, so the
        // advice is to disconnect normally rather than force-stop the app or clear its data.
        if ("NETWORK_STOP_UNCONFIRMED".equals(code) || "LOCAL_VPN_STILL_RUNNING".equals(code)) {
            return "本机旧连接停止未确认，请先正常断开并核对；不要强制结束、清除数据或再次发放授权。";
        }
        if ("LOCAL_KEY_OR_STORE_UNAVAILABLE".equals(code)
                || "LOCAL_AUTHORIZATION_INVALID".equals(code)
                || "IO_UNAVAILABLE".equals(code)) {
            return "本机身份或加密授权保存不可用。请交回诊断；不要清数据或更换账号，避免丢失本机身份。";
        }
        if ("RESPONSE_SCHEMA_INVALID".equals(code)
                || "API_RESPONSE_INVALID".equals(code)
                || "NETWORK_STATUS_INVALID".equals(code)) {
            return "返回的状态未通过格式核验，未确认连接。请交回阶段、错误代码和诊断编号，不要发送完整授权。";
        }
        if ("OPERATION_INTERRUPTED".equals(code) || "LOCAL_QUEUE_UNAVAILABLE".equals(code)) {
            return "本次操作被中断或后台已退出。重新打开应用后检查当前连接状态，再由本人选择重试。";
        }
        // Fallback for any unmatched code: it tells the user to keep the phase, error code and
        // diagnostic number and to stop retrying login, device switch or recovery.
        return "本次原因尚未确定。保留阶段、错误代码和诊断编号，核对实际连接后交给管理员；不要连续提交登录、换机或恢复。";
    }
}
