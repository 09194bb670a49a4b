/*
 * Builds a one-screen personal VPN client in code and runs its login, stored-session retry, device
 * switch, password recovery, connection check and VPN consent flows. Each user action first checks
 * the screen's busy lock and the static flags on PersonalVpnService and PasswordRecovery. Network
 * and storage work then runs on one background executor, and results are posted back to the UI
 * thread. A successful login or retry hands off to VpnPermissionController, which either asks the
 * system for VPN consent (request code 51) or calls back into connect() to start the foreground
 * service. While resumed, a one-second poll copies the service's static status and flags into the
 * buttons and the dashboard.
 */
package cn.welrebex.engineering.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private EditText user, password;
    private TextView status;
    private TextView permissionInfo;
    private TextView settingsInfo;
    private Button connectionCheck;
    private Button login, retryConnection, recovery, permissionCheck, settingsButton, logout;
    /**
     * Owns the VPN consent state; the anonymous Port built in onCreate is how it calls back into
     * this activity to ask, connect, report or cancel.
     */
    private VpnPermissionController permissionController;
    private VpnSettingsNavigator settingsNavigator;
    /**
     * Last result from settingsNavigator.check() or open(). It is null until onResume or a
     * settings button press, and renderPermissionGuidance skips the settings text and button while
     * it is null.
     */
    private VpnPermissionGuidance.Result settingsResult;
    private VpnDashboardVisual dashboardView;
    private VpnUpdates releaseUpdates;
    /**
     * busy is the screen's own lock for login, retry, permission and recovery. diagnosing is
     * separate, so a connection check does not block the other actions. recoveryResuming is set
     * only in onResume, and cleared whenever the lock is released.
     */
    private boolean busy = false, diagnosing = false, recoveryResuming = false;
    /**
     * One worker thread runs login, retry, the connection check, cancelNewGrant and the recovery
     * call in submission order, so a check queued behind a slow login waits for it.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Runs on the main looper so poll can touch views directly; this handler is used only to
     * schedule poll.
     */
    private final Handler updates = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms. onResume starts it and onPause removes it, so it does not keep
     * running while the activity is paused.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // While the lock is free, the buttons follow the service's flags. While it is held,
            // busy() has already set them and the poll leaves them alone.
            if (!busy) {
                status.setText(PersonalVpnService.status);
                // For example, right after connect() sets PersonalVpnService.connecting, login,
                // retry, recovery and the check all stay disabled until the service clears that
                // flag.
                boolean transitioning = PersonalVpnService.busy
                        || PersonalVpnService.connecting;
                login.setEnabled(!transitioning);
                retryConnection.setEnabled(!transitioning
                        && !PersonalVpnService.connected);
                recovery.setEnabled(!transitioning);
                connectionCheck.setEnabled(!diagnosing && !transitioning
                        && !PasswordRecovery.running.get());
            } else if (!PasswordRecovery.running.get() && recoveryResuming) {
                recoveryResuming = false;
                busy(false, PersonalVpnService.status);
            }
            if (dashboardView != null) {
                // The dashboard's second argument counts the screen lock as a transition too, so
                // it shows activity during login even before the service starts.
                dashboardView.render(PersonalVpnService.connected,
                        busy || PersonalVpnService.busy
                                || PersonalVpnService.connecting);
            }
            updates.postDelayed(this, 1000);
        }
    };

    /**
     * Converts dp to pixels, rounding half up. At density 1.5, 35 dp gives 52.5 + 0.5 = 53 px.
     */
    private int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Plain label factory; setTextSize(int) is taken as sp, and every label gets 8 dp of vertical
     * padding.
     */
    private TextView text(String v, int size, int color) {
        TextView t = new TextView(this); t.setText(v); t.setTextSize(size);
        t.setTextColor(color); t.setPadding(0, dp(8), 0, dp(8)); return t;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Routes SafeDiagnostic messages to logcat under one tag.
        SafeDiagnostic.sink(message -> android.util.Log.e("EngineeringVPN",
                message));
        permissionController = new VpnPermissionController(
                new VpnPermissionController.Port() {
                    // needsPermission() caches the consent intent that requestPermission() later
                    // launches, so the controller must call needsPermission() and see true before
                    // it requests.
                    private Intent permission;

                    @Override public boolean needsPermission() {
                        // VpnService.prepare returns null when this app already holds VPN consent,
                        // which means no dialog is needed.
                        permission = VpnService.prepare(MainActivity.this);
                        return permission != null;
                    }

                    @Override public void requestPermission() {
                        // Request code 51 is matched in onActivityResult, which feeds the user's
                        // answer back to the controller.
                        startActivityForResult(permission, 51);
                    }

                    @Override public void startService() { connect(); }
                    @Override public void show(String message) {
                        showResult(message);
                    }
                    @Override public void userDeniedAfterLogin() {
                        // A refused consent after a fresh login revokes that new session rather
                        // than leaving an unused grant stored.
                        cancelNewGrant();
                    }
                });
        // Restores the pending flags written in onSaveInstanceState (same keys), so a consent
        // answer that arrives after recreation still reaches a controller that expects it.
        if (saved != null) {
            permissionController.restore(
                    saved.getBoolean("vpn_permission_pending", false),
                    saved.getBoolean("vpn_permission_connect", false));
        }
        settingsNavigator = new VpnSettingsNavigator(
                new VpnSettingsNavigator.Port() {
                    // The same intent is used for both the resolve test and the launch, so open()
                    // targets exactly what canResolve() checked.
                    private final Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);

                    @Override public boolean canResolve() {
                        return intent.resolveActivity(getPackageManager()) != null;
                    }

                    @Override public void open() {
                        startActivity(intent);
                    }
                });
        getWindow().setStatusBarColor(Color.rgb(15, 39, 65));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(35), dp(24), dp(20));
        root.setBackgroundColor(Color.rgb(243, 248, 253));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources()
                .getIdentifier("engineering_operations", "drawable", getPackageName()));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(64), dp(64));
        logoParams.bottomMargin = dp(12);
        root.addView(logo, logoParams);
        root.addView(text("工程协同", 30, Color.rgb(15, 39, 65)));
        root.addView(text("个人 VPN\n一人一份授权，同一时间一台设备", 17,
                Color.rgb(55, 75, 100)));

        root.addView(text("VPN 账号（与业务账号分开）", 14, Color.DKGRAY));
        user = new EditText(this);
        // The visible-password variation shows the account text while keeping the keyboard from
        // offering suggestions for it.
        user.setSingleLine(true); user.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        user.setHint("请输入 VPN 账号"); root.addView(user);
        root.addView(text("VPN 密码", 14, Color.DKGRAY));
        password = new EditText(this);
        password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("请输入 VPN 密码"); root.addView(password);

        login = new Button(this); login.setText("登录并连接个人 VPN");
        login.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                Color.rgb(37, 99, 235)));
        login.setTextColor(Color.WHITE);
        login.setOnClickListener(v -> login());
        root.addView(login);
        retryConnection = new Button(this);
        retryConnection.setText("重试已保存的本机连接");
        retryConnection.setOnClickListener(v -> retryStoredConnection());
        root.addView(retryConnection);
        connectionCheck = new Button(this);
        connectionCheck.setText("检查连接问题（无需电脑）");
        connectionCheck.setOnClickListener(v -> checkConnection());
        root.addView(connectionCheck);
        logout = new Button(this);
        logout.setText("断开并退出 VPN 账号");
        // Ignored while the lock is held. The disconnect goes through a plain startService, and a
        // failure to start is shown under the SERVICE_START phase.
        logout.setOnClickListener(v -> {
            if (busy) return;
            try {
                startService(new Intent(this, PersonalVpnService.class)
                        .setAction("DISCONNECT"));
            } catch (Throwable failure) {
                showResult(SafeDiagnostic.failure(
                        SafeDiagnostic.Phase.SERVICE_START, failure));
            }
        });
        root.addView(logout);
        recovery = new Button(this);
        recovery.setText("忘记 VPN 密码？使用管理员恢复码");
        recovery.setOnClickListener(v -> recover()); root.addView(recovery);
        permissionCheck = new Button(this);
        permissionCheck.setText("重新检测系统授权（本人确认）");
        // Refreshes the settings guidance and takes the lock before begin(false), where login and
        // retry pass true. The lock is freed later through showResult or connect().
        permissionCheck.setOnClickListener(v -> {
            if (busy || PasswordRecovery.running.get()) return;
            settingsResult = settingsNavigator.check();
            renderPermissionGuidance();
            busy(true, "正在重新检测 Android VPN 系统授权…");
            permissionController.begin(false);
        });
        root.addView(permissionCheck);
        permissionInfo = text("", 14, Color.rgb(37, 65, 100));
        root.addView(permissionInfo);
        settingsButton = new Button(this);
        settingsButton.setText("查看手机系统 VPN 设置");
        // Opening system settings does not take the lock; it only records and renders the
        // navigator's result.
        settingsButton.setOnClickListener(v -> {
            if (busy || PasswordRecovery.running.get()) return;
            settingsResult = settingsNavigator.open();
            renderPermissionGuidance();
        });
        root.addView(settingsButton);
        settingsInfo = text("", 14, Color.rgb(95, 113, 132));
        root.addView(settingsInfo);
        root.addView(text("不同品牌的菜单名称可能不同，请使用系统设置的搜索；"
                + "若系统设置没有搜索，请联系设备管理员查找本机 VPN 入口。"
                + "只查看现有状态；本应用不关闭始终开启 VPN、无 VPN 阻断或电池保护。",
                13, Color.rgb(95, 113, 132)));
        status = text(PersonalVpnService.status, 15, Color.rgb(37, 65, 100));
        root.addView(status);
        root.addView(text("VPN 只建立私人网络。员工端仍使用原业务账号登录。\n"
                + "换设备需明确确认，旧连接未断开时不会发放新授权。",
                14, Color.rgb(95, 113, 132)));
        Button guide = new Button(this);
        guide.setText("客户端下载与使用说明");
        guide.setOnClickListener(v -> startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://engineering-vpn.example/"))));
        root.addView(guide);
        // VpnUpdates gets a supplier that reports whether any login, service transition or
        // recovery is in progress.
        releaseUpdates = new VpnUpdates(this, root, () -> busy || PersonalVpnService.busy
                || PersonalVpnService.connecting || PasswordRecovery.running.get());
        Button update = new Button(this);
        update.setText("检查更新");
        update.setOnClickListener(v -> releaseUpdates.check(true));
        root.addView(update);
        // root.getChildAt(1) is the update banner, which VpnUpdates inserts right after the logo.
        // Reordering the first views added to root changes what is passed here.
        dashboardView = VpnDashboardVisual.build(this, root, user, password, status,
                login, logout, recovery, permissionCheck, permissionInfo,
                settingsButton, settingsInfo, retryConnection, connectionCheck,
                guide, update, root.getChildAt(1));
        // Prefills only the username from the stored account; a read failure is reported with the
        // LOCAL_STORE_READ phase and leaves the field empty.
        try {
            JSONObject account = Account.load(this);
            if (account != null) user.setText(account.optString("username"));
        } catch (Exception failure) {
            showResult(SafeDiagnostic.failure(
                    SafeDiagnostic.Phase.LOCAL_STORE_READ, failure));
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (releaseUpdates != null) releaseUpdates.resume();
        // Restored permission state is reconciled before inspect(), so inspect sees the state
        // carried over from before recreation.
        permissionController.reconcileRestoredPermission();
        permissionController.inspect();
        settingsResult = settingsNavigator.check();
        renderPermissionGuidance();
        // Keeps the screen locked while the system consent answer is still outstanding.
        if (permissionController.pending()) {
            busy(true, "等待本人确认 Android VPN 系统授权，尚未连接");
        }
        // Marks this lock as recovery-held so poll can release it when the recovery finishes.
        if (PasswordRecovery.running.get()) {
            recoveryResuming = true;
            busy(true, "VPN 密码恢复仍在进行，请勿重复操作");
        }
        // post() runs the first poll right away instead of waiting one second.
        updates.post(poll);
    }

    @Override public void onPause() {
        if (releaseUpdates != null) releaseUpdates.pause();
        // Stops the poll chain so no view updates are scheduled while paused.
        updates.removeCallbacks(poll); super.onPause();
    }

    @Override public void onDestroy() {
        if (releaseUpdates != null) releaseUpdates.close();
        if (dashboardView != null) dashboardView.close();
        // shutdown() lets already queued tasks finish; the callbacks that check isFinishing or
        // isDestroyed then skip their UI work.
        work.shutdown();
        super.onDestroy();
    }

    /**
     * Central lock: disables or enables every input and writes the status line. The check and
     * retry buttons also depend on service state. For example, busy(false, ...) while
     * PersonalVpnService.connected is true still leaves retry disabled.
     */
    private void busy(boolean value, String text) {
        // Releasing the lock always clears recoveryResuming, so a later lock is not mistaken for a
        // recovery lock by poll.
        if (!value) recoveryResuming = false;
        busy = value; login.setEnabled(!value); logout.setEnabled(!value);
        recovery.setEnabled(!value); permissionCheck.setEnabled(!value);
        settingsButton.setEnabled(!value);
        connectionCheck.setEnabled(!value && !diagnosing
                && !PersonalVpnService.busy && !PersonalVpnService.connecting
                && !PasswordRecovery.running.get());
        retryConnection.setEnabled(!value && !PersonalVpnService.busy
                && !PersonalVpnService.connecting
                && !PersonalVpnService.connected);
        user.setEnabled(!value); password.setEnabled(!value); status.setText(text);
    }

    /**
     * Refuses while any other operation or service transition is active. It uses its own
     * diagnosing flag, so it never takes the main lock.
     */
    private void checkConnection() {
        if (busy || diagnosing || PersonalVpnService.busy
                || PersonalVpnService.connecting
                || PasswordRecovery.running.get()) return;
        diagnosing = true;
        connectionCheck.setEnabled(false);
        connectionCheck.setText("正在检查连接…");
        work.execute(() -> {
            String result = NetworkDiagnostics.collect(this);
            runOnUiThread(() -> {
                // Cleared before the finishing check so the flag cannot stay set if the activity
                // is gone when the result arrives.
                diagnosing = false;
                if (isFinishing() || isDestroyed()) return;
                connectionCheck.setText("检查连接问题（无需电脑）");
                // Recomputed from the current state at completion, since a login or connect may
                // have started while the check ran.
                connectionCheck.setEnabled(!busy && !PersonalVpnService.busy
                        && !PersonalVpnService.connecting
                        && !PasswordRecovery.running.get());
                // Selectable text inside a scroll view lets long results be read and partly
                // copied; the positive button copies the whole result.
                TextView content = text(result, 14, Color.DKGRAY);
                content.setTextIsSelectable(true);
                ScrollView scroll = new ScrollView(this);
                scroll.addView(content);
                new AlertDialog.Builder(this)
                        .setTitle("连接检查").setView(scroll)
                        .setNegativeButton("关闭", null)
                        .setPositiveButton("复制检查结果", (dialog, which) -> {
                            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData
                                            .newPlainText("工程协同 VPN 连接检查", result));
                            Toast.makeText(this, "已复制检查结果",
                                    Toast.LENGTH_SHORT).show();
                        })
                        .show();
            });
        });
    }

    /**
     * Reconnects with the stored session only; it does no login, device switch or new grant. It
     * refuses while a consent answer is pending or the service is in transition.
     */
    private void retryStoredConnection() {
        if (busy || PasswordRecovery.running.get()
                || permissionController.pending() || PersonalVpnService.busy
                || PersonalVpnService.connecting) {
            return;
        }
        if (PersonalVpnService.connected) {
            showResult("个人 VPN 已连接，请在员工端单独登录业务账号；"
                    + "无须再次连接。");
            return;
        }
        busy(true, "正在读取本机已保存授权；不会重新登录、换设备或发放新授权…");
        SafeDiagnostic.Flow flow = new SafeDiagnostic.Flow().stage(
                SafeDiagnostic.Phase.LOCAL_STORE_READ);
        work.execute(() -> {
            try {
                JSONObject account = Account.load(this);
                // A stored session counts only if it exists, is not marked logoutPending and has a
                // non-empty refreshToken. Anything else is reported as SESSION_INVALID under the
                // LOCAL_STORE_READ phase.
                if (account == null || account.optBoolean("logoutPending")
                        || account.optString("refreshToken").isEmpty()) {
                    throw new Account.Failure("SESSION_INVALID");
                }
                // The lock stays held; the controller releases it by calling connect() or show().
                runOnUiThread(() -> permissionController.begin(true));
            } catch (Throwable failure) {
                runOnUiThread(() -> showResult(flow.failed(failure)));
            }
        });
    }

    private void login() {
        if (busy || PersonalVpnService.busy
                || PersonalVpnService.connecting
                || PasswordRecovery.running.get()) return;
        // The username is trimmed and lower-cased with Locale.ROOT, so " Alice " is sent as
        // "alice"; the password is sent exactly as typed.
        String username = user.getText().toString().trim().toLowerCase(Locale.ROOT);
        String pass = password.getText().toString();
        busy(true, "正在验证 VPN 账号…");
        SafeDiagnostic.Flow flow = new SafeDiagnostic.Flow().stage(
                SafeDiagnostic.Phase.LOCAL_IDENTITY);
        work.execute(() -> {
            try {
                flow.stage(SafeDiagnostic.Phase.LOCAL_IDENTITY);
                // The body also carries this device's public key; the same object is reused by
                // switchDevice with a switchToken added.
                JSONObject body = new JSONObject().put("username", username)
                        .put("password", pass).put("deviceKey", Account.publicKey());
                JSONObject result;
                try {
                    flow.stage(SafeDiagnostic.Phase.LOGIN_AUTH);
                    result = Account.post("login", body);
                } catch (Account.Failure failure) {
                    // Only ACCOUNT_ALREADY_ONLINE with a body whose switchRequired is true leads
                    // to the switch prompt. Every other failure is rethrown to the outer catch.
                    if (!failure.code.equals("ACCOUNT_ALREADY_ONLINE")
                            || failure.body == null
                            || !failure.body.optBoolean("switchRequired")) throw failure;
                    // The dialog cannot be cancelled, so the held lock is released only by a
                    // button: Cancel clears the password and unlocks, and Switch continues in
                    // switchDevice.
                    runOnUiThread(() -> new AlertDialog.Builder(this)
                            .setTitle("确认换设备")
                            .setMessage("此 VPN 账号已在另一台设备使用。"
                                    + "继续将断开旧设备，是否切换？")
                            .setNegativeButton("取消", (dialog, which) -> {
                                password.setText(""); busy(false, "已取消，旧连接保持不变");
                            })
                            .setPositiveButton("切换设备", (dialog, which) ->
                                    switchDevice(body, failure.body.optString("switchToken")))
                            .setCancelable(false).show());
                    // Returning here keeps the lock held while the user decides.
                    return;
                }
                accept(result, username, flow);
            } catch (Throwable failure) {
                // Clears the typed password on any failure; showResult then releases the lock
                // unless a consent answer is pending.
                runOnUiThread(() -> {
                    password.setText("");
                    showResult(flow.failed(failure));
                });
            }
        });
    }

    private EditText recoveryField(LinearLayout root, String label,
            boolean secret) {
        root.addView(text(label, 14, Color.DKGRAY));
        EditText field = new EditText(this);
        field.setSingleLine(true);
        // Secret fields mask their input; the account field uses the visible variation.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        root.addView(field);
        return field;
    }

    /**
     * Ignored while locked or while another recovery runs; nothing is sent until the form
     * validates and a second confirmation is accepted.
     */
    private void recover() {
        if (busy || PasswordRecovery.running.get()) return;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), 0, dp(18), 0);
        root.addView(text("请联系主机管理员签发恢复码。仅重设 VPN 密码，"
                + "业务密码不变；已有账号授权将结束，完成后不会自动连接。",
                14, Color.DKGRAY));
        EditText account = recoveryField(root, "VPN 账号", false);
        EditText code = recoveryField(root, "管理员恢复码（10 分钟内有效）", true);
        EditText next = recoveryField(root, "新的 VPN 密码（至少 12 位）", true);
        EditText confirm = recoveryField(root, "再次输入新的 VPN 密码", true);
        // Starts from the main screen's username; it can be edited before submission.
        account.setText(user.getText());
        TextView problem = text("", 14, Color.rgb(37, 65, 100));
        root.addView(problem);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        // The positive button gets a null listener here and its real listener in onShow, so a
        // validation error keeps the dialog open instead of dismissing it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("使用管理员恢复码").setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认重设", null).create();
        // Dismissing in any way wipes the code and both new passwords but keeps the account name.
        dialog.setOnDismissListener(ignored -> {
            code.setText(""); next.setText(""); confirm.setText("");
        });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String username = account.getText().toString().trim()
                            .toLowerCase(Locale.ROOT);
                    String recoveryCode = code.getText().toString().trim();
                    String replacement = next.getText().toString();
                    // Returns null when the inputs are acceptable; otherwise the returned message
                    // is shown under the fields.
                    String error = PasswordRecovery.validate(username, recoveryCode, replacement,
                            confirm.getText().toString());
                    if (error != null) {
                        problem.setText(error);
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("确认 VPN 密码恢复")
                            .setMessage("重设此账号的 VPN 密码并结束已有账号授权？"
                                    + "旧连接未确认断开时不会改密码。"
                                    + "业务密码不变，完成后请主动登录。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认重设", (confirmDialog, confirmClick) -> {
                                // The atomic compareAndSet allows one recovery at a time even if
                                // both confirmations are tapped twice; the loser only sees a
                                // message.
                                if (!PasswordRecovery.running.compareAndSet(false, true)) {
                                    problem.setText("已有恢复操作正在进行");
                                    return;
                                }
                                dialog.dismiss();
                                password.setText("");
                                busy(true, "正在恢复 VPN 密码，请勿重复提交…");
                                PersonalVpnService.recoverPassword(
                                        this, username, recoveryCode, replacement, work,
                                        failure -> runOnUiThread(() -> {
                                            if (isFinishing() || isDestroyed()) return;
                                            user.setText(username);
                                            password.setText("");
                                            String result = failure == null
                                                    ? "VPN 密码已重设，请用新 VPN 密码主动登录。"
                                                    + "业务密码未变。" : Account.explanation(failure)
                                                    + "。未自动连接或发放授权；若通信中断，"
                                                    + "结果可能已生效，请正常登录或联系管理员核对，"
                                                    + "不要连续重试恢复。";
                                            // Releases the lock before showing the outcome dialog,
                                            // so the screen is usable once it is closed.
                                            busy(false, result);
                                            new AlertDialog.Builder(this)
                                                    .setTitle(failure == null
                                                            ? "VPN 密码恢复完成" : "VPN 恢复未确认")
                                                    .setMessage(result)
                                                    .setPositiveButton("知道了", null)
                                                    .show();
                                        }));
                            }).show();
                }));
        dialog.show();
    }

    /**
     * Runs while the login lock is still held from login(), so only the status text changes here.
     */
    private void switchDevice(JSONObject body, String switchToken) {
        status.setText("正在确认旧设备已经断开…");
        SafeDiagnostic.Flow flow = new SafeDiagnostic.Flow().stage(
                SafeDiagnostic.Phase.DEVICE_SWITCH);
        work.execute(() -> {
            try {
                body.put("switchToken", switchToken);
                // Repeats the login with the original body plus the switch token; failures take
                // the same clear-and-report path as a normal login.
                accept(Account.post("login", body), body.getString("username"), flow);
            } catch (Throwable failure) {
                runOnUiThread(() -> {
                    password.setText("");
                    showResult(flow.failed(failure));
                });
            }
        });
    }
    /**
     * Runs on the worker thread. The server response is stored with the username added, then
     * consent and connection begin on the UI thread with the lock still held.
     */
    private void accept(JSONObject response, String username,
            SafeDiagnostic.Flow flow) throws Exception {
        flow.stage(SafeDiagnostic.Phase.LOCAL_STORE_WRITE);
        response.put("username", username); Account.save(this, response);
        runOnUiThread(() -> {
            password.setText("");
            permissionController.begin(true);
        });
    }

    /**
     * Reached through the controller's Port.startService after consent is confirmed; it releases
     * the lock because the service's own flags take over disabling the buttons.
     */
    private void connect() {
        PersonalVpnService.status = "正在建立个人 VPN；真实连接尚未确认…";
        busy(false, PersonalVpnService.status);
        Intent intent = new Intent(this, PersonalVpnService.class).setAction("CONNECT");
        // Set before the service starts so poll already sees a transition. It is reset if the
        // start throws, and the throw then returns to the controller.
        PersonalVpnService.connecting = true;
        try {
            startForegroundService(intent);
        } catch (RuntimeException | Error failure) {
            PersonalVpnService.connecting = false;
            throw failure;
        }
    }

    @Override protected void onActivityResult(int request, int result,
            Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 51) {
            permissionController.result(result == RESULT_OK);
        }
    }
    /**
     * Saves both controller flags under the keys that onCreate restores.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("vpn_permission_pending", permissionController.pending());
        state.putBoolean("vpn_permission_connect",
                permissionController.pendingConnection());
        super.onSaveInstanceState(state);
    }
    private void showResult(String value) {
        // The status is stored on the service's static field first, so it survives even when this
        // activity is finishing and its views are not updated.
        PersonalVpnService.status = value; if (isFinishing() || isDestroyed()) return;
        // The lock stays held when a consent answer is still pending; otherwise it is released.
        busy(permissionController.pending(), value);
        renderPermissionGuidance();
    }

    private void renderPermissionGuidance() {
        if (permissionInfo != null) {
            permissionInfo.setText(permissionController.presentation().text());
        }
        if (settingsInfo != null && settingsResult != null) {
            settingsInfo.setText(settingsResult.text()
                    + "\n手动查看路径：手机系统设置 → 搜索“VPN” → 系统 VPN 设置");
        }
        if (settingsButton != null && settingsResult != null) {
            // The settings button reads as unavailable for UNSUPPORTED and is enabled only for
            // READY while the screen is unlocked.
            settingsButton.setText(settingsResult.state
                    == VpnPermissionGuidance.State.UNSUPPORTED
                    ? "系统入口不可用（见下方手动路径）"
                    : "查看手机系统 VPN 设置");
            settingsButton.setEnabled(!busy
                    && settingsResult.state == VpnPermissionGuidance.State.READY);
        }
    }

    /**
     * Marks the stored session logoutPending and saves it before calling logout, so a failed
     * logout leaves it flagged and retry then rejects it as SESSION_INVALID. The local session is
     * cleared only after the logout call returns.
     */
    private void cancelNewGrant() {
        SafeDiagnostic.Flow flow = new SafeDiagnostic.Flow().stage(
                SafeDiagnostic.Phase.LOCAL_STORE_READ);
        work.execute(() -> {
            try {
                JSONObject account = Account.load(this);
                if (account != null) {
                    account.put("logoutPending", true);
                    flow.stage(SafeDiagnostic.Phase.LOCAL_STORE_WRITE);
                    Account.save(this, account);
                    flow.stage(SafeDiagnostic.Phase.SESSION_LOGOUT);
                    Account.post("logout", Account.proof(account, "logout"));
                    Account.clear(this);
                }
            } catch (Exception failure) {
                runOnUiThread(() -> showResult(flow.failed(failure)));
            }
        });
    }
}
