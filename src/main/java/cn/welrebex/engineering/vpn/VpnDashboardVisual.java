/*
 * Rebuilds a caller-supplied vertical layout into a screen with three switchable sections: a login
 * form, a traffic dashboard and a help panel, plus shared action buttons below them. The
 * constructor moves the passed-in controls into those sections, then calls render once with the
 * disconnected state. Each later render call takes the VPN state and a busy flag and picks which
 * section is visible. On a change from connected to disconnected it clears the statistics. While
 * connected and idle it queues one traffic sample on a single background thread and posts the
 * result back to the UI thread. close stops both rendering and sampling; the flags active,
 * busyState and helpShown carry the last rendered state between render and the help button.
 */
package cn.welrebex.engineering.vpn;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class VpnDashboardVisual {
    private static final int NAVY = Color.rgb(19, 45, 66);
    private static final int MUTED = Color.rgb(91, 105, 116);
    private static final int LINE = Color.rgb(220, 226, 230);

    private final Activity activity;
    private final LinearLayout root;
    private final LinearLayout credentials;
    private final LinearLayout dashboard;
    private final LinearLayout help;
    private final TextView title;
    private final TextView account;
    private final TextView address;
    private final TextView duration;
    /**
     * Index 0 and 1 hold the upload and download rates, and index 2 and 3 hold the upload and
     * download totals for this session; render and the sample callback both rely on this order.
     */
    private final TextView[] values = new TextView[4];
    private final EditText username;
    private Button diagnosticAction;
    private Button logoutAction;
    private final VpnTraffic traffic = new VpnTraffic();
    /**
     * A single thread runs one sample at a time, and the pending flag keeps at most one queued.
     */
    private final ExecutorService sampling = Executors.newSingleThreadExecutor();
    /**
     * Set when a sample is submitted and cleared in its UI-thread callback, so renders that arrive
     * in between do not queue more samples.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Cleared by close; render and any late sample callback return early once it is false.
     */
    private boolean alive = true;
    /**
     * Holds the vpnActive value from the previous render, so render can tell a real disconnection
     * from repeated disconnected calls.
     */
    private boolean active = false;
    private boolean helpShown = false;
    private boolean busyState = false;

    private VpnDashboardVisual(Activity activity, LinearLayout root, EditText username,
                               EditText password, TextView status, Button login, Button logoutAction,
                               Button recovery, Button permissionCheck, TextView permissionInfo,
                               Button settingsButton, TextView settingsInfo, Button retryConnection,
                               Button diagnosticAction, Button guide, Button update, View updateBanner) {
        this.activity = activity;
        this.root = root;
        this.username = username;
        this.diagnosticAction = diagnosticAction;
        this.logoutAction = logoutAction;
        // Assumes root already has a parent View; that parent takes the system window insets as
        // padding so the content stays clear of the system bars.
        View container = (View) root.getParent();
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        container.requestApplyInsets();
        // Clears the old children; the caller's controls are re-added below through add, which
        // first detaches each one from its current parent.
        root.removeAllViews();
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(14), dp(14), dp(14));
        header.setBackgroundColor(NAVY);
        ImageView logo = new ImageView(activity);
        // The drawable is found by name at runtime rather than through a generated resource
        // constant.
        logo.setImageResource(activity.getResources().getIdentifier("engineering_operations", "drawable", activity.getPackageName()));
        header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView brand = text("工程协同 · 个人 VPN", 19, true);
        brand.setTextColor(Color.WHITE);
        brand.setPadding(dp(12), 0, 0, 0);
        header.addView(brand);
        add(root, header, 22);

        title = text("连接公司专网", 24, true);
        add(root, title, 8);
        status.setTextSize(14);
        status.setTextColor(MUTED);
        add(root, status, 16);
        add(root, updateBanner, 10);

        credentials = column();
        add(credentials, text("使用本人 VPN 账号登录", 15, false), 18);
        add(credentials, text("VPN 账号", 14, false), 4);
        username.setTextSize(17);
        username.setHint("请输入 VPN 账号");
        add(credentials, username, 14);
        add(credentials, text("VPN 密码", 14, false), 4);
        password.setTextSize(17);
        add(credentials, password, 18);
        login.setText("登录并连接");
        style(login, true);
        add(credentials, login, 12);
        style(retryConnection, false);
        add(credentials, retryConnection, 12);
        add(root, credentials, 8);

        dashboard = column();
        LinearLayout speedRow = new LinearLayout(activity);
        String[] labels = {"上传速率", "下载速率"};
        for (int i = 0; i < 2; i++) {
            LinearLayout cell = column();
            add(cell, text(labels[i], 14, false), 6);
            values[i] = text("暂无数据", 24, true);
            add(cell, values[i], 0);
            // A width of zero with weight 1 gives each of the two cells half of the row.
            speedRow.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(dashboard, speedRow, 14);
        rule(dashboard);
        for (int i = 2; i < 4; i++) {
            // These prefixes must match the ones render writes back on disconnect and in the
            // sample callback.
            values[i] = text((i == 2 ? "本次统计上传：" : "本次统计下载：") + "暂无数据", 16, true);
            add(dashboard, values[i], 12);
        }
        duration = text("统计时长：暂无数据", 15, false);
        add(dashboard, duration, 12);
        add(dashboard, text("仅统计本 VPN 连接，含协议开销；自打开页面采样", 12, false), 12);
        rule(dashboard);
        account = text("VPN 账号：", 15, false);
        address = text("专网地址：暂无数据", 15, false);
        add(dashboard, account, 10);
        add(dashboard, address, 10);
        add(dashboard, text("VPN 与业务账号分别登录", 13, false), 14);
        add(root, dashboard, 8);

        help = column();
        add(help, text("帮助与恢复", 20, true), 14);
        style(permissionCheck, false);
        add(help, permissionCheck, 10);
        add(help, permissionInfo, 12);
        style(settingsButton, false);
        add(help, settingsButton, 10);
        add(help, settingsInfo, 12);
        add(help, text("不同品牌的菜单名称可能不同，请使用系统设置的搜索；若系统设置没有搜索，请联系设备管理员查找本机 VPN 入口。只查看现有状态；本应用不关闭始终开启 VPN、无 VPN 阻断或电池保护。", 13, false), 12);
        style(guide, false);
        add(help, guide, 12);
        style(update, false);
        add(help, update, 12);
        add(root, help, 8);

        style(diagnosticAction, true);
        add(root, diagnosticAction, 14);
        style(recovery, false);
        add(root, recovery, 12);
        Button helpAction = new Button(activity);
        helpAction.setText("连接帮助与设置");
        style(helpAction, false);
        // Re-renders with the last known connection and busy state, so toggling help changes only
        // which section is visible.
        helpAction.setOnClickListener(view -> {
            helpShown = !helpShown;
            helpAction.setText(helpShown ? "返回连接" : "连接帮助与设置");
            render(active, busyState);
        });
        add(root, helpAction, 16);
        rule(root);
        style(logoutAction, false);
        logoutAction.setTextColor(Color.rgb(160, 45, 45));
        add(root, logoutAction, 12);
        add(root, text("同一时间仅一台设备在线", 12, false), 0);
        // Because active starts as false, this first call neither resets traffic nor starts
        // sampling.
        render(false, false);
    }

    static VpnDashboardVisual build(Activity activity, LinearLayout root, EditText username, EditText password,
                                    TextView status, Button login, Button logoutAction, Button recovery,
                                    Button permissionCheck, TextView permissionInfo, Button settingsButton,
                                    TextView settingsInfo, Button retryConnection, Button diagnosticAction,
                                    Button guide, Button update, View updateBanner) {
        return new VpnDashboardVisual(activity, root, username, password, status, login,
                logoutAction, recovery, permissionCheck, permissionInfo, settingsButton, settingsInfo,
                retryConnection, diagnosticAction, guide, update, updateBanner);
    }

    /**
     * Touches views, so it must run on the UI thread; the sample results are posted back there for
     * the same reason.
     */
    void render(boolean vpnActive, boolean busy) {
        if (!alive) {
            return;
        }
        // True only on a transition. If the previous call had active true and this one passes
        // false, the traffic baseline and the labels are reset; a second false call finds active
        // already false and skips the reset.
        boolean disconnected = active && !vpnActive;
        if (disconnected) {
            traffic.reset();
            for (int i = 0; i < values.length; i++) {
                values[i].setText((i == 2 ? "本次统计上传：" : i == 3 ? "本次统计下载：" : "") + "暂无数据");
            }
            address.setText("专网地址：暂无数据");
            duration.setText("统计时长：暂无数据");
        }
        active = vpnActive;
        busyState = busy;
        // Priority runs help, then busy, then connected, then the default title.
        title.setText(helpShown ? "帮助与恢复"
                : busy ? "正在核对连接"
                : vpnActive ? "公司专网已连接"
                : "连接公司专网");
        title.setTextColor(vpnActive && !helpShown && !busy ? Color.rgb(25, 109, 54) : NAVY);
        credentials.setVisibility(helpShown || vpnActive ? View.GONE : View.VISIBLE);
        dashboard.setVisibility(!helpShown && vpnActive ? View.VISIBLE : View.GONE);
        help.setVisibility(helpShown ? View.VISIBLE : View.GONE);
        account.setText("VPN 账号：" + username.getText());
        // Reads active after the update above, so these buttons follow the current vpnActive
        // value.
        diagnosticAction.setVisibility(active || helpShown ? View.VISIBLE : View.GONE);
        logoutAction.setVisibility(active || helpShown ? View.VISIBLE : View.GONE);
        // Sample traffic off the UI thread, with at most one sample in flight.
        if (active && !busy && pending.compareAndSet(false, true)) {
            sampling.execute(() -> {
                VpnTraffic.Reading reading;
                try {
                    reading = traffic.accept(VpnTraffic.collect());
                } catch (Throwable failure) {
                    reading = traffic.accept(null);
                }
                VpnTraffic.Reading finalReading = reading;
                activity.runOnUiThread(() -> {
                    // Cleared before the checks below, so a discarded result still lets the next
                    // render schedule a sample.
                    pending.set(false);
                    // Drops the result if close has run, if the last render was disconnected, or
                    // if the service's static flag shows no connection.
                    if (!alive || !active || !PersonalVpnService.connected) {
                        return;
                    }
                    // Rates and totals use separate availability flags, so rates can show
                    // placeholder text while totals show values.
                    values[0].setText(finalReading.rateAvailable ? VpnTraffic.bytes(finalReading.txRate) + "/s" : "暂无数据");
                    values[1].setText(finalReading.rateAvailable ? VpnTraffic.bytes(finalReading.rxRate) + "/s" : "暂无数据");
                    values[2].setText("本次统计上传：" + (finalReading.available ? VpnTraffic.bytes(finalReading.tx) : "暂无数据"));
                    values[3].setText("本次统计下载：" + (finalReading.available ? VpnTraffic.bytes(finalReading.rx) : "暂无数据"));
                    address.setText("专网地址：" + finalReading.address);
                    // Elapsed time is in milliseconds. For example, 3,725,000 ms gives 3725 s,
                    // shown as 01:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5).
                    long seconds = finalReading.elapsed / 1000;
                    duration.setText("统计时长：" + (finalReading.available
                            ? String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                            : "暂无数据"));
                });
            });
        }
    }

    void close() {
        // Once alive is false, pending callbacks and later renders do nothing, so no task is
        // submitted to the shut-down executor; shutdownNow also interrupts a sample that is
        // running.
        alive = false;
        sampling.shutdownNow();
    }

    private int dp(int value) {
        // Scales by screen density and rounds to the nearest pixel; at density 1.5, 3 dp gives 4.5
        // + 0.5 = 5 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(NAVY);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    private void add(LinearLayout parent, View child, int bottomDp) {
        // A view can only have one parent, and addView throws if the child is still attached
        // elsewhere.
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(child, params);
    }

    /**
     * Adds a 1 dp full-width divider with 8 dp of space above and 16 dp below.
     */
    private void rule(LinearLayout parent) {
        View rule = new View(activity);
        rule.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(8);
        params.bottomMargin = dp(16);
        parent.addView(rule, params);
    }

    private void style(Button button, boolean primary) {
        button.setAllCaps(false);
        // Removing the theme tint, elevation and press animator lets the GradientDrawable set
        // below show unchanged.
        button.setBackgroundTintList(null);
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setTextSize(15);
        button.setMinHeight(dp(48));
        button.setTextColor(primary ? Color.WHITE : NAVY);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primary ? NAVY : Color.WHITE);
        drawable.setCornerRadius(dp(3));
        // Only secondary buttons get the 1 dp border, because they sit on a white fill against the
        // white page.
        if (!primary) {
            drawable.setStroke(dp(1), LINE);
        }
        button.setBackground(drawable);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
    }
}
