/*
 * Validates a recovery form and runs the recovery in a fixed order through injected storage, stop,
 * cleanup and request steps. execute stops the connection and marks any stored account
 * logoutPending before cleanup and the server request. It clears the store only after a reply that
 * reports ok without returning credentials. RecoveryJob resets the shared running flag when a job
 * completes.
 */
package cn.welrebex.engineering.vpn;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Password recovery workflow for the VPN account. */
final class PasswordRecovery {
    interface Store {
        JSONObject load() throws Exception;
        void save(JSONObject value) throws Exception;
        void clear() throws Exception;
    }

    interface Post {
        JSONObject run(JSONObject body) throws Exception;
    }

    interface Callback {
        void complete(Throwable failure);
    }

    interface Step {
        void run() throws Exception;
    }

    static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Returns the first problem's message, or null when every field passes; e.g. a 31-character
     * code fails before the password is checked.
     */
    static String validate(String username, String code, String password,
                                     String confirmation) {
        if (username == null || !username.matches("[a-z0-9._-]{3,64}")) {
            return "VPN 账号格式不正确";
        }
        if (code == null || !code.matches("[a-fA-F0-9]{32}")) {
            return "请输入管理员刚签发的完整恢复码（10 分钟内有效）";
        }
        if (password == null || password.length() < 12 || password.length() > 128) {
            return "新的 VPN 密码须为 12 至 128 位，与业务密码分开设置";
        }
        if (!password.equals(confirmation)) {
            return "两次新的 VPN 密码不一致";
        }
        return null;
    }

    static void execute(String username, String code, String password, Store store,
                        Step stop, Step eliminate, Post post) throws Exception {
        JSONObject existing = store.load();
        // optString gives an empty string for a stored record with no username, and that can never
        // equal a name that passed validation, so such a record also throws.
        if (existing != null && !username.equals(existing.optString("username"))) {
            throw new Account.Failure("LOCAL_OTHER_ACCOUNT");
        }
        stop.run();
        if (existing != null) {
            // Mark the stored account as pending logout before contacting the server.
            existing.put("logoutPending", true);
            store.save(existing);
        }
        eliminate.run();
        JSONObject response = post.run(new JSONObject()
                .put("username", username)
                .put("code", code)
                .put("newPassword", password));
        // A reply without ok true, or one carrying credential or refreshToken, counts as an
        // unknown outcome; the store then keeps the logoutPending mark.
        if (!response.optBoolean("ok") || response.has("credential")
                || response.has("refreshToken")) {
            throw new Account.Failure("RECOVERY_RESULT_UNKNOWN");
        }
        if (existing != null) {
            store.clear();
        }
    }

    /**
     * Adapts Account's static load, save and clear to the Store interface for execute.
     */
    static Store store(Context appContext) {
        return new Store() {
            @Override
			public JSONObject load() throws Exception {
                return Account.load(appContext);
            }

            @Override
			public void save(JSONObject value) throws Exception {
                Account.save(appContext, value);
            }

            @Override
			public void clear() {
                Account.clear(appContext);
            }
        };
    }
}
