/*
 * Builds the status records shown for VPN permission, settings-entry and service-start outcomes.
 * Each record pairs a feature and a state with a stable code and a detail message. Fixed factories
 * cover the normal permission and settings outcomes. failure maps a thrown error to the closest
 * state by its exact class name and falls back to a generic failed record.
 */
package cn.welrebex.engineering.vpn;

/**
 * Android system capability guidance. Values describe observed API outcomes only;
 * they never imply that an unconfirmed failure reveals owner intent or policy.
 */
final class VpnPermissionGuidance {
    /**
     * Manual route to the VPN settings; it is embedded in the unsupported-settings,
     * consent-unavailable and policy messages.
     */
    static final String SETTINGS_PATH =
            "手机系统设置 → 搜索“VPN” → 系统 VPN 设置";
    static final String SETTINGS_BOUNDARY =
            "不同品牌的菜单名称可能不同，请使用系统设置的搜索；若系统设置没有搜索，"
            + "请联系设备管理员查找本机 VPN 入口。只查看现有状态；本应用不关闭"
            + "始终开启 VPN、无 VPN 阻断或电池保护。";

    enum Feature { SYSTEM_PERMISSION, SYSTEM_SETTINGS, SERVICE_START }

    enum State { NOT_CHECKED, READY, AWAITING_OWNER, POLICY_PROHIBITED, UNSUPPORTED, FAILED }

    /**
     * Immutable outcome: feature and state produce the title and label that text shows, code is a
     * stable identifier, and detail is the explanation.
     */
    static final class Result {
        final Feature feature;
        final State state;
        final String code;
        final String detail;

        Result(Feature feature, State state, String code, String detail) {
            this.feature = feature;
            this.state = state;
            this.code = code;
            this.detail = detail;
        }

        /**
         * NOT_CHECKED shares the default branch, so any state without its own case also reads as
         * not checked.
         */
        String label() {
            switch (state) {
                case READY:
                    return "已具备";
                case AWAITING_OWNER:
                    return "待本人授权";
                case POLICY_PROHIBITED:
                    return "被系统策略限制";
                case UNSUPPORTED:
                    return "此入口不支持";
                case FAILED:
                    return "执行失败";
                case NOT_CHECKED:
                default:
                    return "尚未检测";
            }
        }

        String text() {
            // Any feature other than SYSTEM_SETTINGS or SERVICE_START, including
            // SYSTEM_PERMISSION, gets the permission title.
            final String name = feature == Feature.SYSTEM_SETTINGS ? "系统 VPN 设置入口"
                    : feature == Feature.SERVICE_START ? "VPN 服务启动"
                    : "Android VPN 系统授权";
            return name + "：" + label() + "\n" + detail;
        }
    }

    static Result notChecked() {
        return new Result(Feature.SYSTEM_PERMISSION, State.NOT_CHECKED, "NOT_CHECKED",
                "尚未核对这台手机的系统授权。授权状态不等于 VPN 连接状态。");
    }

    static Result needsOwner() {
        return new Result(Feature.SYSTEM_PERMISSION, State.AWAITING_OWNER,
                "OWNER_CONFIRMATION_REQUIRED",
                "请点“重新检测系统授权（本人确认）”，由本人完成系统确认；尚未建立连接。");
    }

    /**
     * waiting, needsOwner and cancelled all use AWAITING_OWNER, so they share one label and differ
     * only in code and detail.
     */
    static Result waiting() {
        return new Result(Feature.SYSTEM_PERMISSION, State.AWAITING_OWNER,
                "OWNER_CONFIRMATION_PENDING",
                "系统确认正在等待本人操作；不要连续提交。尚未建立连接。");
    }

    static Result cancelled() {
        return new Result(Feature.SYSTEM_PERMISSION, State.AWAITING_OWNER,
                "OWNER_NOT_CONFIRMED",
                "本次授权未获本人确认（系统返回取消）；未连接。可重新检测并由本人确认。"
                + "这不是已确认的网络故障或管理策略限制。");
    }

    static Result ready() {
        return new Result(Feature.SYSTEM_PERMISSION, State.READY,
                "SYSTEM_PERMISSION_READY",
                "系统授权已具备；不代表 VPN 已连接。仅重新检测不会登录、换设备或建立连接。");
    }

    /**
     * The flag only selects the detail text; both cases report READY for SYSTEM_SETTINGS under the
     * same code.
     */
    static Result settingsReady(boolean settingsHandlerAccepted) {
        return new Result(Feature.SYSTEM_SETTINGS, State.READY,
                "SETTINGS_HANDLER_AVAILABLE",
                settingsHandlerAccepted
                        ? "已向系统发出打开 VPN 设置的请求；页面是否显示需本人核对。不会修改设置或建立连接。"
                        : "已找到系统可打开的 VPN 设置入口；不代表系统授权或 VPN 连接已具备。");
    }

    static Result unsupportedSettings() {
        return new Result(Feature.SYSTEM_SETTINGS, State.UNSUPPORTED,
                "SETTINGS_HANDLER_UNAVAILABLE",
                "本应用当前未找到可打开的系统 VPN 设置入口，查询也可能受系统包可见性影响；"
                        + "不能据此判定设备不支持 VPN。请手动查看：" + SETTINGS_PATH + "。"
                        + "若搜索没有 VPN 项，请联系设备管理员核对。");
    }

    /**
     * Compares exact class names, so subclasses of the listed exceptions fall through to the
     * generic result; a null error gives an empty name and also reaches the generic result.
     */
    static Result failure(Feature feature, Throwable error) {
        final String type = error == null ? "" : error.getClass().getName();
        // This check runs first for every feature: failure(SYSTEM_SETTINGS,
        // ActivityNotFoundException) returns unsupportedSettings(), and any other feature gets
        // CONSENT_HANDLER_UNAVAILABLE.
        if (type.equals("android.content.ActivityNotFoundException")) {
            if (feature == Feature.SYSTEM_SETTINGS) {
                return unsupportedSettings();
            }
            return new Result(feature, State.UNSUPPORTED, "CONSENT_HANDLER_UNAVAILABLE",
                    "系统 VPN 确认界面无法打开。请本人检查：" + SETTINGS_PATH + "；未绕过系统授权。");
        }
        // Policy prohibition applies only to SERVICE_START; the same exception under
        // SYSTEM_PERMISSION reaches the generic FAILED branch.
        if (feature == Feature.SERVICE_START && (type.equals("android.app.ForegroundServiceStartNotAllowedException")
                || type.equals("android.app.ForegroundServiceTypeNotAllowedException"))) {
            return new Result(feature, State.POLICY_PROHIBITED, "SERVICE_START_PROHIBITED",
                    "系统明确禁止本次前台服务启动或类型；未确认是哪项管理设置。"
                            + "请在前台重新检测并联系设备管理员核对：" + SETTINGS_PATH + "。不自行解除限制。");
        }
        // Declaration errors are reported as FAILED under one fixed code for any feature, instead
        // of the diagnostic code.
        if (type.equals("android.app.MissingForegroundServiceTypeException")
                || type.equals("android.app.InvalidForegroundServiceTypeException")) {
            return new Result(feature, State.FAILED, "SERVICE_DECLARATION_INVALID",
                    "前台服务声明或类型未通过系统检查，需要程序维护；不能据此认定本人拒绝或管理策略禁止。");
        }
        // In the fallback, the diagnostic code is used both as the record's code and inside its
        // detail text.
        final String safeCode = SafeDiagnostic.safeCode(error);
        return new Result(feature, State.FAILED, safeCode,
                "本次操作未完成（" + safeCode + "）；原因未确定。不能把未知失败当成本人拒绝、管理策略限制或网络故障。"
                + "请重新检测，仍失败时将这条状态交给管理员。");
    }
}
