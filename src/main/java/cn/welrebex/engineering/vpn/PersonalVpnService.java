/*
 * Runs the personal VPN as an Android foreground VpnService. A default-network callback, start
 * commands, revocation and a 30-second tick all feed a VpnRecoveryCoordinator. The coordinator
 * works through AndroidPort, which loads and renews the stored grant, starts and stops the named
 * native instance through QuavaTiaJNI, probes its state and hands over a tunnel descriptor. State
 * shared with the rest of the app sits in static volatile fields, which are written only while
 * this instance is currentService and not destroyed. Logout, password recovery and final cleanup
 * all run on the single-thread exits executor, so they never overlap. Stored account JSON is read
 * and written under the Account class lock.
 */
package cn.welrebex.engineering.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.quavatia.jni.QuavaTiaJNI;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonalVpnService extends VpnService {
    /**
     * The only network name startNative accepts, and the one it writes into the native
     * configuration.
     */
    static final String NETWORK = "engineering-trial-2d9ba8cc7eae";
    /**
     * Native instance name used for every status lookup, tunnel hand-over, stop and host
     * verification.
     */
    static final String INSTANCE = "engineering-personal-vpn";
    /**
     * Decoded from base64 on each authenticated() call and passed to the native pinned-host check.
     */
    static final String AUTHORITY = "ZpjdckOxChuLFzIou6LGOj65r2FykTsrcbF0Lfmjt3g=";
    /**
     * Owner of the shared static state; writers compare it with this, so a replaced or destroyed
     * service cannot overwrite status or connected.
     */
    private static volatile PersonalVpnService currentService;
    static volatile ConnectionReport.Kernel lastKernel = ConnectionReport.Kernel.unknown();
    static volatile String status = "尚未连接个人 VPN";
    static volatile boolean connected = false;
    static volatile boolean busy = false;
    static volatile boolean connecting = false;
    /**
     * Count of outstanding logout and coordinator operations, guarded by the class lock; busy
     * always mirrors operations > 0.
     */
    private static int operations;

    /**
     * Runs the periodic coordinator tick and tasks from AndroidPort.dispatch; once onDestroy shuts
     * it down, dispatch stops scheduling.
     */
    private final ScheduledExecutorService jobs =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Serialises logout, password recovery and the final cleanup, so a later task never starts
     * while an earlier one is still stopping the VPN.
     */
    private final ExecutorService exits = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a logout is queued until it finishes; it blocks a second queued logout
     * and CONNECT, and makes recoveryRunning report true.
     */
    private final AtomicBoolean logoutQueued = new AtomicBoolean(false);
    private ConnectivityManager.NetworkCallback callback;
    private String address = "";
    private volatile boolean destroyed;
    /**
     * Recovery job queued on exits for this service, kept so onDestroy can cancel it before it
     * starts.
     */
    private volatile RecoveryJob pendingRecovery;
    /**
     * Stays false when setup in onCreate threw; onStartCommand then stops the service at once.
     */
    private volatile boolean serviceReady;
    private VpnRecoveryCoordinator<Grant> recovery;
    private final DefaultNetworkState<Network> defaultNetwork =
            new DefaultNetworkState<>();
    /**
     * Replaced on each beginBusy, so failure text lists only the stages of the current attempt.
     */
    private SafeDiagnostic.Flow connectionFlow = new SafeDiagnostic.Flow();
    /**
     * Zero means no tunnel has been published as connected yet, which networkSwitched treats as no
     * switch.
     */
    private volatile long builtNetId; // 建隧道时的默认网络句柄

    static ConnectionReport.Kernel diagnosticKernel() {
        return lastKernel;
    }

    /**
     * Condenses a native snapshot into the diagnostic Kernel record. A peer counts as open when
     * any of its conns has is_closed set to false; a missing flag defaults to closed. For example,
     * conns [{is_closed:true},{is_closed:false}] gives peerOpen true. Any JSON error resets the
     * record to unknown rather than keeping a stale one.
     */
    private void recordKernel(JSONObject snapshot, boolean authenticated) {
        try {
            JSONArray peers = snapshot == null ? null : snapshot.optJSONArray("peers");
            boolean peerOpen = false;
            if (peers != null) {
                for (int i = 0; i < peers.length(); i++) {
                    JSONArray conns = peers.getJSONObject(i).optJSONArray("conns");
                    if (conns == null) continue;
                    for (int j = 0; j < conns.length(); j++) {
                        if (!conns.getJSONObject(j).optBoolean("is_closed", true)) {
                            peerOpen = true;
                        }
                    }
                }
            }
            // The four states are: the native running flag, an open peer connection, an address
            // accepted by virtualAddress, and the host authentication result passed in by the
            // caller.
            lastKernel = new ConnectionReport.Kernel(
                    SystemClock.elapsedRealtime(),
                    ConnectionReport.State.of(
                            snapshot != null && snapshot.optBoolean("running")),
                    ConnectionReport.State.of(peerOpen),
                    ConnectionReport.State.of(!virtualAddress(snapshot).isEmpty()),
                    ConnectionReport.State.of(authenticated));
        } catch (Throwable ignored) {
            lastKernel = ConnectionReport.Kernel.unknown();
        }
    }

    /**
     * Paired with endOperation; overlapping logout and coordinator work each hold a count, so busy
     * stays true until the last one ends.
     */
    private static synchronized void beginOperation() {
        operations += 1;
        busy = true;
    }

    /**
     * The count never drops below zero. Two begins and one end leave operations at 1 and busy
     * true; an unmatched end at 0 leaves busy false.
     */
    private static synchronized void endOperation() {
        if (operations > 0) operations -= 1;
        busy = operations > 0;
    }

    // 生命周期与网络监听
    @Override public void onCreate() {
        super.onCreate();
        // Set first, so report and publish calls from this instance are accepted from now on.
        currentService = this;
        SafeDiagnostic.sink(message -> Log.e("EngineeringVPN", message));
        // Created outside the try, so onStartCommand, onDestroy and recovery jobs have a
        // coordinator even when the setup below fails.
        recovery = new VpnRecoveryCoordinator<>(new AndroidPort());
        try {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "vpn", "个人 VPN 连接", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            ConnectivityManager connectivity =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Each callback updates defaultNetwork before notifying the coordinator, so
            // networkId() already returns the new value when the coordinator reacts.
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    defaultNetwork.available(network);
                    recovery.networkChanged();
                }
                @Override public void onCapabilitiesChanged(Network network,
                        NetworkCapabilities caps) {
                    // A network counts as usable only when it has internet and is not a VPN, so
                    // this service's own tunnel is never taken as the default.
                    defaultNetwork.capabilities(network,
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    && caps.hasCapability(
                                            NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
                    recovery.networkChanged();
                }
                @Override public void onLinkPropertiesChanged(Network network,
                        LinkProperties properties) {
                    defaultNetwork.linkReady(network);
                    recovery.networkChanged();
                }
                @Override public void onLost(Network network) {
                    defaultNetwork.lost(network);
                    recovery.networkChanged();
                }
            };
            connectivity.registerDefaultNetworkCallback(callback);
            // Ticks every 30 seconds after an initial 30-second delay; ticks that arrive after
            // onDestroy are skipped.
            jobs.scheduleWithFixedDelay(() -> {
                if (!destroyed) recovery.tick();
            }, 30, 30, TimeUnit.SECONDS);
            // Set only after every step above has succeeded; any exception leaves it false.
            serviceReady = true;
        } catch (Throwable error) {
            status = SafeDiagnostic.failure(
                    SafeDiagnostic.Phase.SERVICE_START, error);
            serviceReady = false;
        }
    }

    /**
     * Returns 0 when no default network is known, which networkSwitched reads as unknown.
     */
    private long activeNetworkId() {
        Network active = defaultNetwork.current();
        return active == null ? 0L : active.getNetworkHandle();
    }

    /**
     * 默认网络是否相对建隧道时发生了切换。
     */
    private boolean networkSwitched() {
        // Example: tunnel built on handle 100 and current handle 200 gives true. If either handle
        // is 0 (no network, or never connected), the result is false.
        long current = activeNetworkId();
        return current != 0 && builtNetId != 0 && current != builtNetId;
    }

    static boolean diagnosticsNetworkSwitched() {
        PersonalVpnService service = currentService;
        return service != null && service.networkSwitched();
    }

    private void report(String value) {
        // Stale or destroyed services return silently here, so the shared status reflects only the
        // current owner.
        if (currentService != this || destroyed) return;
        status = value;
        // The broadcast is limited to this app's own package.
        sendBroadcast(new Intent("cn.welrebex.engineering.vpn.STATUS").setPackage(getPackageName()));
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses id 1, the same id as startForeground, so the foreground notification is replaced
        // rather than duplicated.
        manager.notify(1, notification(value));
    }

    private Notification notification(String value) {
        PendingIntent intent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "vpn")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("工程协同个人 VPN").setContentText(value)
                .setOngoing(true).setContentIntent(intent).build();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    @Override public int onStartCommand(Intent command, int flags, int start) {
        if (!serviceReady || destroyed) {
            connecting = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startForeground(1, notification(status));
            // A null intent or an unknown action only puts the service in the foreground.
            String action = command == null ? "" : command.getAction();
            if ("DISCONNECT".equals(action)) {
                requestLogout();
            } else if ("CONNECT".equals(action)) {
                // CONNECT is refused while password recovery or a queued logout is in progress, so
                // a new connection cannot race the stop those perform.
                if (PasswordRecovery.running.get() || logoutQueued.get()) {
                    connecting = false;
                    report("VPN 退出或密码恢复尚未完成，不会自动连接");
                } else recovery.manualConnect();
            }
        } catch (Throwable error) {
            // Any failure here cancels pending coordinator work before the service stops itself.
            recovery.cancel();
            connecting = false;
            status = SafeDiagnostic.failure(
                    SafeDiagnostic.Phase.SERVICE_START, error);
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    // 原生运行实例查询、启动与停止
    private JSONObject info() throws Exception {
        // A null payload or one over 262144 characters is rejected before parsing. The result is
        // the "map" of instances, or null when that key is absent.
        String payload = QuavaTiaJNI.collectNetworkInfos();
        if (payload == null || payload.length() > 262144) {
            throw new Account.Failure("NETWORK_STATUS_INVALID");
        }
        return new JSONObject(payload).optJSONObject("map");
    }

    private JSONObject current() throws Exception {
        // Returns null when the native side reports no instance under INSTANCE, which stopNative
        // and probe treat as not running.
        JSONObject map = info();
        return map == null ? null : map.optJSONObject(INSTANCE);
    }

    private boolean authenticated(JSONObject running) throws Exception {
        // The native pinned-host check is called only when the snapshot is running and has a peers
        // array. Only a return value of 1 counts as verified.
        if (running == null || !running.optBoolean("running")
                || running.optJSONArray("peers") == null) {
            return false;
        }
        int verified = QuavaTiaJNI.verifyPinnedPrivateHostFresh(
                INSTANCE, Base64.decode(AUTHORITY, Base64.NO_WRAP));
        return verified == 1;
    }

    private String virtualAddress(JSONObject running) throws Exception {
        JSONObject node = running == null ? null : running.optJSONObject("my_node_info");
        JSONObject ipv4 = node == null ? null : node.optJSONObject("virtual_ipv4");
        JSONObject inet = ipv4 == null ? null : ipv4.optJSONObject("address");
        if (inet == null) return "";
        // addr holds the IPv4 address as a number, high byte first. Example: 0x0A000005 gives
        // first octet 10 and last octet 5.
        long value = inet.getLong("addr");
        String result = ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "."
                + ((value >>> 8) & 0xff) + "." + (value & 0xff);
        // Only an address inside the tunnel's /24 prefix, other than the prefix's .1 host, is
        // accepted. Anything else yields the empty string, which callers treat as having no usable
        // address.
        return result.startsWith("10.144.144.") && !result.equals("10.144.144.1")
                ? result : "";
    }

    private void stopNative() throws Exception {
        // Connected is cleared and the cached address reset before any native call, so a failed
        // stop never leaves the service reporting connected.
        if (currentService == this) connected = false;
        address = "";
        if (current() == null) return;
        // First detaches the tunnel with fd -1, then calls retainNetworkInstance with an empty
        // list and requires current() to be null. A failure at either step throws
        // NETWORK_STOP_UNCONFIRMED, which terminal() treats as terminal.
        if (QuavaTiaJNI.setTunFd(INSTANCE, -1) != 0) {
            throw new Account.Failure("NETWORK_STOP_UNCONFIRMED");
        }
        if (QuavaTiaJNI.retainNetworkInstance(new String[0]) != 0 || current() != null) {
            throw new Account.Failure("NETWORK_STOP_UNCONFIRMED");
        }
    }
    /**
     * Validates the saved grant in order: wall-clock expiry, network name, a credential that
     * decodes to exactly 32 bytes, and 1 to 8 peers. Only then does it build the TOML
     * configuration, with saved strings escaped by TomlString.quote.
     */
    private void startNative(JSONObject saved) throws Exception {
        if (saved.getLong("credentialExpiresAt") <= System.currentTimeMillis()) {
            throw new Account.Failure("SESSION_EXPIRED");
        }
        JSONObject connection = saved.getJSONObject("connection");
        if (!NETWORK.equals(connection.getString("networkName"))) {
            throw new Account.Failure("CONNECTION_INVALID");
        }
        String key = saved.getString("credential");
        if (Base64.decode(key, Base64.DEFAULT).length != 32) {
            throw new Account.Failure("CREDENTIAL_INVALID");
        }
        JSONArray peers = connection.getJSONArray("peers");
        if (peers.length() < 1 || peers.length() > 8) {
            throw new Account.Failure("CONNECTION_INVALID");
        }
        StringBuilder config = new StringBuilder();
        config.append("instance_name = \"").append(INSTANCE).append("\"\n")
                .append("hostname = \"engineering-personal-android\"\n")
                .append("dhcp = true\nlisteners = []\n")
                .append("[network_identity]\nnetwork_name = ")
                .append(TomlString.quote(NETWORK)).append('\n')
                .append("[secure_mode]\nenabled = true\nlocal_private_key = ")
                .append(TomlString.quote(key)).append('\n');
        for (int i = 0; i < peers.length(); i++) {
            String peer = peers.getString(i);
            // Every peer entry must equal the one fixed URI. Duplicates pass, so two identical
            // entries produce two [[peer]] blocks.
            if (!peer.equals("tcp://203.0.113.10:11010")) {
                throw new Account.Failure("CONNECTION_INVALID");
            }
            config.append("[[peer]]\nuri = ")
                    .append(TomlString.quote(peer)).append('\n');
        }
        // The native instance runs with no_tun; the tunnel descriptor arrives later through
        // setTunFd in Tun.attach.
        config.append("[flags]\nno_tun = true\nbind_device = false\n")
                .append("private_mode = false\naccept_dns = false\n")
                .append("enable_exit_node = false\ndisable_ipv6 = true\n");
        // The stage is recorded before the native call, so a start failure is reported under
        // JNI_START.
        connectionFlow.stage(SafeDiagnostic.Phase.JNI_START);
        if (QuavaTiaJNI.runPersonalVpnInstance(config.toString()) != 0) {
            throw new Account.Failure("NETWORK_START_FAILED");
        }
    }

    // 恢复口令与安全退出协调
    static void recoverPassword(
            Context context, String username, String recoveryCode,
            String replacement, Executor worker,
            PasswordRecovery.Callback callback) {
        // The service is captured once, so every check below compares against the owner seen at
        // call time. With no running service, the job runs on worker instead of exits.
        PersonalVpnService service = currentService;
        Context appContext = context.getApplicationContext();
        RecoveryJob finalizer = new RecoveryJob(callback);
        Runnable job = () -> {
            // start() returning false means the job was already cancelled, for example by
            // onDestroy, so nothing runs and no status changes.
            if (!finalizer.start()) return;
            Throwable failure = null;
            try {
                PasswordRecovery.execute(username, recoveryCode, replacement,
                        PasswordRecovery.store(appContext), () -> {
                    // Fails with LOCAL_OWNER_CHANGED when the captured service was replaced or its
                    // jobs were shut down; otherwise cancels its coordinator.
                    if (service != null) {
                        if (currentService != service || service.jobs.isShutdown()) {
                            throw new Account.Failure("LOCAL_OWNER_CHANGED");
                        }
                        service.recovery.cancel();
                    }
                }, () -> {
                    // Stops through the coordinator when a service exists. Without one, it checks
                    // natively that the instance is absent, and refuses to proceed if it is still
                    // present.
                    if (service != null) service.recovery.normalStop();
                    else {
                        String payload = QuavaTiaJNI.collectNetworkInfos();
                        if (payload == null || payload.length() > 262144) {
                            throw new Account.Failure("NETWORK_STATUS_INVALID");
                        }
                        JSONObject map = new JSONObject(payload).optJSONObject("map");
                        if (map != null && map.has(INSTANCE)) {
                            throw new Account.Failure("LOCAL_VPN_STILL_RUNNING");
                        }
                    }
                }, request -> Account.post("recover", request));
                // Status is set on both outcomes before any report, so the callback and
                // notification see the same text.
                status = "VPN 密码已重设，请用新 VPN 密码主动登录。业务密码未变。";
            } catch (Throwable error) {
                status = Account.explanation(error) + "；VPN 恢复未确认，不会自动连接";
                failure = error;
            } finally {
                // Cleared only if the marker still points to this job, so a marker for a later
                // recovery is never removed.
                if (service != null && service.pendingRecovery == finalizer) {
                    service.pendingRecovery = null;
                }
            }
            if (service != null && currentService == service) {
                try {
                    service.report(status);
                    // Only success stops the service; after a failure the service stays with the
                    // failure text shown.
                    if (failure == null) {
                        service.stopForeground(STOP_FOREGROUND_REMOVE);
                        service.stopSelf();
                    }
                } catch (Throwable ignored) {
                    // A notification failure only extends the status text; failure keeps its
                    // earlier value.
                    status += "；本机通知未更新，请正常查看账号状态";
                }
            }
            // Called last, after status has settled, so the callback observes the final text.
            finalizer.finish(failure);
        };
        try {
            if (service != null) {
                // Cancelled before queuing, so no coordinator action starts while the job waits
                // behind earlier exits tasks.
                service.recovery.cancel();
                service.pendingRecovery = finalizer;
                service.exits.execute(job);
            } else {
                worker.execute(job);
            }
        } catch (Throwable error) {
            if (service != null && service.pendingRecovery == finalizer) {
                service.pendingRecovery = null;
            }
            // If queuing throws, the callback receives that error through cancelQueued instead of
            // hanging.
            finalizer.cancelQueued(error);
        }
    }

    /**
     * Cancels coordinator work on every call, even when a logout is already queued. The
     * compareAndSet keeps at most one logout queued, and beginOperation marks busy while it waits.
     */
    private void requestLogout() {
        if (destroyed) return;
        recovery.cancel();
        if (!logoutQueued.compareAndSet(false, true)) return;
        beginOperation();
        exits.execute(() -> {
            try {
                logout();
            } finally {
                endOperation();
                logoutQueued.set(false);
            }
        });
    }

    private void logout() {
        SafeDiagnostic.Flow flow = new SafeDiagnostic.Flow();
        try {
            flow.stage(SafeDiagnostic.Phase.LOCAL_STORE_READ);
            JSONObject authorization;
            synchronized (Account.class) {
                // logoutPending is saved before the VPN stops, so AndroidPort.load and saveIfSame
                // reject this grant and no reconnect or renewal can reuse it.
                authorization = Account.load(this);
                if (authorization != null) {
                    authorization.put("logoutPending", true);
                    Account.save(this, authorization);
                }
            }
            flow.stage(SafeDiagnostic.Phase.LOCAL_STOP);
            recovery.normalStop();
            if (authorization != null) {
                flow.stage(SafeDiagnostic.Phase.SESSION_LOGOUT);
                // The server logout is signed with the grant read before the stop.
                Account.post("logout",
                        Account.proof(authorization, "logout"));
                synchronized (Account.class) {
                    JSONObject current = Account.load(this);
                    // The local record is cleared only if it is byte-for-byte what was marked
                    // above. A changed record is kept, and any failure leaves the marked record in
                    // place.
                    if (current != null
                            && current.toString().equals(
                                    authorization.toString())) {
                        Account.clear(this);
                    }
                }
            }
            if (currentService == this && !destroyed) {
                connected = false;
                connecting = false;
                report("已断开并退出个人 VPN");
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        } catch (Throwable error) {
            if (currentService == this && !destroyed) {
                connected = false;
                connecting = false;
                report(flow.failed(error) + "\n退出结果尚未确认，保留本机记录，请核对后主动操作");
            }
        }
    }

    /**
     * Revocation by the system follows the same path as a user DISCONNECT.
     */
    @Override public void onRevoke() { requestLogout(); }

    @Override public void onDestroy() {
        // A recovery job still waiting in exits is cancelled with LOCAL_OWNER_CHANGED before
        // anything else is torn down.
        RecoveryJob finalizer = pendingRecovery;
        if (finalizer != null && finalizer.cancelQueued(
                new Account.Failure("LOCAL_OWNER_CHANGED"))) {
            pendingRecovery = null;
        }
        // Set before close, so network callbacks, ticks, dispatch, report and publish all become
        // no-ops.
        destroyed = true;
        recovery.close();
        if (currentService == this) {
            // A stop that logout or recovery already confirmed keeps its status; only a VPN that
            // was still connected or connecting is left unconfirmed.
            if (connected || connecting) status = "VPN 后台已退出；连接尚未确认";
            connected = false;
            connecting = false;
            currentService = null;
        }
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(callback);
        } catch (Exception ignored) {
        }
        jobs.shutdown();
        try {
            // Cleanup is queued behind any logout or recovery already on exits. shutdown() still
            // lets those queued tasks run, but new submissions are rejected.
            exits.execute(() -> {
                try {
                    recovery.cleanup();
                } catch (Throwable error) {
                    Log.e("EngineeringVPN", "phase=LOCAL_STOP code="
                            + SafeDiagnostic.safeCode(error)
                            + " prior_service_cleanup=true");
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
        exits.shutdown();
        super.onDestroy();
    }

    /**
     * Adapts this service to the coordinator: grant storage and renewal, native start, stop and
     * probe, tunnel creation, scheduling, and status publishing.
     */
    private final class AndroidPort implements VpnRecoveryCoordinator.Port<Grant>,
            VpnRecoveryCoordinator.NativeGrantComparison<Grant> {
        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public long networkId() { return activeNetworkId(); }
        @Override public boolean recoveryRunning() {
            // Also true once this service is no longer currentService, so a replaced service
            // reports that recovery should not proceed.
            return PasswordRecovery.running.get() || logoutQueued.get()
                    || currentService != PersonalVpnService.this;
        }
        @Override public Grant load() throws Exception {
            JSONObject saved = Account.load(PersonalVpnService.this);
            // A missing grant or one marked logoutPending fails as SESSION_INVALID, which
            // terminal() lists.
            if (saved == null || saved.optBoolean("logoutPending")) {
                throw new Account.Failure("SESSION_INVALID");
            }
            return new Grant(saved, false);
        }

        @Override public Grant renew(Grant authorized,
                                     VpnRecoveryCoordinator.Check cancelled)
                throws Exception {
            // The network is captured first, and the renewal request is bound to it. Cancellation
            // is checked between every step.
            Network renewNetwork = defaultNetwork.current();
            cancelled.run();
            if (renewNetwork == null) throw new ConnectionEpoch.Cancelled();
            JSONObject proof = Account.proof(authorized.value, "renew");
            cancelled.run();
            JSONObject response = RenewHttp.post(renewNetwork, proof, cancelled);
            cancelled.run();
            // Response keys overwrite a copy of the stored JSON. Example: stored {username:a,
            // credential:x} and response {credential:y, unchanged:true} merge to username a,
            // credential y, unchanged true.
            JSONObject merged = new JSONObject(authorized.value.toString());
            Iterator<String> keys = response.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, response.get(key));
            }
            // A response that changes the username is rejected rather than saved.
            if (!authorized.value.getString("username").equals(
                    merged.getString("username"))) {
                throw new Account.Failure("SESSION_INVALID");
            }
            return new Grant(merged, response.optBoolean("unchanged"));
        }

        @Override public void saveIfSame(Grant expected, Grant accepted)
                throws Exception {
            // Acts as a compare-and-swap on the whole stored JSON text under the Account lock. A
            // logout mark or any other change since loading throws LOCAL_OWNER_CHANGED.
            synchronized (Account.class) {
                JSONObject current = Account.load(PersonalVpnService.this);
                if (current == null || current.optBoolean("logoutPending")
                        || !current.toString().equals(expected.value.toString())) {
                    throw new Account.Failure("LOCAL_OWNER_CHANGED");
                }
                Account.save(PersonalVpnService.this, accepted.value);
            }
        }

        @Override public boolean grantUsable(Grant saved) throws Exception {
            // Usable means not marked for logout and not yet expired by wall-clock time.
            return !saved.value.optBoolean("logoutPending")
                    && saved.value.getLong("credentialExpiresAt")
                    > System.currentTimeMillis();
        }

        @Override public boolean sameNativeGrant(Grant previous, Grant current)
                throws Exception {
            // Requires all three conditions: the server flagged the response unchanged, the
            // credential strings are equal, and the connection objects serialise identically.
            return current.unchanged
                    && previous.value.getString("credential").equals(
                            current.value.getString("credential"))
                    && previous.value.getJSONObject("connection")
                            .toString()
                    .equals(current.value.getJSONObject("connection")
                            .toString());
        }

        @Override public VpnRecoveryCoordinator.State probe() throws Exception {
            JSONObject snapshot = current();
            String localAddress = virtualAddress(snapshot);
            // The native host check is skipped when there is no accepted virtual address, so
            // hostVerified implies a valid address.
            boolean hostVerified = !localAddress.isEmpty()
                    && authenticated(snapshot);
            return new VpnRecoveryCoordinator.State(
                    snapshot != null && snapshot.optBoolean("running"),
                    hostVerified, localAddress, snapshot);
        }

        @Override public void observed(VpnRecoveryCoordinator.State state) {
            recordKernel((JSONObject) state.snapshot, state.hostVerified);
        }

        @Override public void stop() throws Exception { stopNative(); }
        @Override public void start(Grant grant) throws Exception {
            startNative(grant.value);
        }

        @Override public VpnRecoveryCoordinator.Tun openTun(String localAddress)
                throws Exception {
            // The app itself is excluded from the VPN, so only other apps' traffic to the /24 goes
            // through the tunnel. establish() returning null is reported as missing VPN
            // permission.
            ParcelFileDescriptor descriptor = new Builder()
                    .setSession("工程协同个人 VPN").setMtu(1300)
                    .addAddress(localAddress, 24)
                    .addRoute("10.144.144.0", 24)
                    .addDisallowedApplication(getPackageName())
                    .establish();
            if (descriptor == null) {
                throw new Account.Failure("ANDROID_VPN_PERMISSION_REQUIRED");
            }
            return new VpnRecoveryCoordinator.Tun() {
                // Holds the descriptor until attach; close() releases it only if attach never took
                // it.
                private ParcelFileDescriptor owned = descriptor;

                @Override public void attach() throws Exception {
                    // detachFd passes ownership to the raw fd. If the native attach fails, adoptFd
                    // wraps it again and closes it, so the fd is not leaked.
                    int fd = owned.detachFd();
                    owned = null;
                    boolean attached = false;
                    try {
                        if (QuavaTiaJNI.setTunFd(INSTANCE, fd) != 0) {
                            throw new Account.Failure("TUN_ATTACH_FAILED");
                        }
                        attached = true;
                    } finally {
                        if (!attached) ParcelFileDescriptor.adoptFd(fd).close();
                    }
                }

                @Override public void close() throws Exception {
                    if (owned != null) {
                        owned.close();
                        owned = null;
                    }
                }
            };
        }

        @Override public void sleep(long milliseconds) throws Exception {
            Thread.sleep(milliseconds);
        }

        /**
         * After destroy or shutdown the task is dropped silently instead of throwing.
         */
        @Override public void dispatch(Runnable task, long delayMilliseconds) {
            if (!destroyed && !jobs.isShutdown()) {
                jobs.schedule(task, delayMilliseconds, TimeUnit.MILLISECONDS);
            }
        }

        @Override public void beginBusy() {
            beginOperation();
            connectionFlow = new SafeDiagnostic.Flow();
        }

        @Override public void endBusy(boolean current) {
            endOperation();
            // connecting is cleared only when the attempt is still current and this service is
            // still the owner.
            if (current && currentService == PersonalVpnService.this) {
                connecting = false;
            }
        }

        @Override public void phase(String stage) {
            // stage must name a SafeDiagnostic.Phase constant exactly; otherwise valueOf throws
            // IllegalArgumentException.
            connectionFlow.stage(SafeDiagnostic.Phase.valueOf(stage));
        }

        @Override public void publish(boolean value, String message) {
            if (currentService == PersonalVpnService.this && !destroyed) {
                connected = value;
                // builtNetId is recorded only on a successful publish; publishing false keeps the
                // old handle.
                if (value) builtNetId = activeNetworkId();
                report(message);
            }
        }

        @Override public String failure(Throwable error) {
            // Coordinator failures are rewrapped as Account.Failure with the same code, so the
            // flow renders them like account errors.
            Throwable mapped = error instanceof VpnRecoveryCoordinator.Failure
                    ? new Account.Failure(
                            ((VpnRecoveryCoordinator.Failure) error).code)
                    : error;
            return connectionFlow.failed(mapped);
        }

        @Override public boolean terminal(Throwable error) {
            // Returns true for the listed account codes, for security and linkage errors, and for
            // a coordinator SESSION_EXPIRED. Every other code and error type returns false.
            if (error instanceof Account.Failure) {
                String code = ((Account.Failure) error).code;
                return code.equals("SESSION_INVALID")
                        || code.equals("SESSION_EXPIRED")
                        || code.equals("LOCAL_OWNER_CHANGED")
                        || code.equals("LOCAL_AUTHORIZATION_INVALID")
                        || code.equals("CONNECTION_INVALID")
                        || code.equals("CREDENTIAL_INVALID")
                        || code.equals("NETWORK_STOP_UNCONFIRMED");
            }
            return error instanceof SecurityException
                    || error instanceof LinkageError
                    || (error instanceof VpnRecoveryCoordinator.Failure
                    && ((VpnRecoveryCoordinator.Failure) error).code.equals(
                            "SESSION_EXPIRED"));
        }
    }

    /**
     * Pairs stored account JSON with the server's unchanged flag; load() always sets the flag to
     * false, and only renew can set it true.
     */
    private static final class Grant {
        final JSONObject value; final boolean unchanged;
        Grant(JSONObject value, boolean unchanged) {
            this.value = value; this.unchanged = unchanged; }
    }
}
