/*
 * The host's part of running the app in Robolectric, as a phone and its system would do it: a new
 * device keystore, the server stand-in process, launching the launcher activity from the
 * manifest, running the services the app starts (and destroying those that stop themselves), the
 * default network handed to their callbacks, the VPN consent screen and the screen's texts.
 * Shared by the start (standin.Start) and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatia.jni.QuavaTiaJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

public final class Device {
    private static Process server;
    private static Writer operator;
    private static BufferedReader serverOutput;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    private ServiceController<? extends Service> service;
    private int startId;
    private Network network;

    /**
     * A new phone (arm64, empty keystore, with or without a system VPN settings screen) with the
     * server stand-in up. launch() then starts the app.
     */
    public static Device boot(boolean settingsScreen) throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        AndroidKeyStoreProvider.forgetAll();
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        if (settingsScreen) {
            ComponentName settings = new ComponentName("com.android.settings",
                    "com.android.settings.VpnSettings");
            IntentFilter filter = new IntentFilter(Settings.ACTION_VPN_SETTINGS);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ShadowPackageManager packages = shadowOf(
                    RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(settings);
            packages.addIntentFilterForActivity(settings, filter);
        }
        startServer();
        Device device = new Device();
        device.network(100);
        return device;
    }

    /** Taps the app's icon: the launcher activity of its manifest starts. */
    @SuppressWarnings("unchecked")
    public Device launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(main, launch).setup();
        return this;
    }

    public Activity activity() { return controller.get(); }

    /** The phone's default network becomes netId id (0: none); services' callbacks hear it. */
    public void network(int id) {
        Network previous = network;
        network = id == 0 ? null : ShadowNetwork.newInstance(id);
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            if (previous != null && !previous.equals(network)) callback.onLost(previous);
            if (network != null) tell(callback);
        }
    }

    /** The network callbacks the app's components have registered. */
    private Iterable<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    private void tell(ConnectivityManager.NetworkCallback callback) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, capabilities);
        callback.onLinkPropertiesChanged(network, new LinkProperties());
    }

    /** Answers the VPN consent screen the app asked for; false when none was asked for. */
    public boolean consent(boolean granted) {
        ShadowActivity screen = shadowOf(activity());
        ShadowActivity.IntentForResult request = consentRequest();
        if (request == null) return false;
        screen.getNextStartedActivityForResult();
        if (granted) ShadowVpnService.setPrepareResult(null);
        screen.receiveResult(request.intent,
                granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    public boolean consentAsked() { return consentRequest() != null; }

    private ShadowActivity.IntentForResult consentRequest() {
        ShadowActivity screen = shadowOf(activity());
        ShadowActivity.IntentForResult next;
        while ((next = screen.peekNextStartedActivityForResult()) != null && next.requestCode < 0) {
            screen.getNextStartedActivityForResult();
        }
        return next;
    }

    /** The text of the service's foreground notification, or null. */
    public String notificationText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1);
        return shown == null ? null : String.valueOf(
                shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Consent was given earlier, so VpnService.prepare needs nothing. */
    public void consentGiven() { ShadowVpnService.setPrepareResult(null); }

    /**
     * Lets the phone run: the main looper moves on 100 ms at a time and started services run, until
     * done or the real time runs out. Returns done's last answer.
     */
    public boolean run(long realMillis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + realMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            services();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void services() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(
                        next.getComponent().getClassName()), next).create();
                for (ConnectivityManager.NetworkCallback callback : callbacks()) {
                    if (network != null) tell(callback);
                }
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The running service, or null. */
    public Service service() { return service == null ? null : service.get(); }

    /** The system takes the VPN away (another VPN, or the user in settings). */
    public void revoke() { ((VpnService) service.get()).onRevoke(); }

    /** The app's process ends: screen and service go, and with them the native core's instances. */
    public void shutdown() {
        if (service != null) service.destroy();
        service = null;
        ShadowActivity screen = shadowOf(activity());
        while (screen.getNextStartedActivityForResult() != null) continue;
        screen.clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        controller.pause().stop().destroy();
        controller = null;
        QuavaTiaJNI.retainNetworkInstance(new String[0]);
    }

    /** The texts the screen shows now, dialogs last, one view a line. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        texts(activity().getWindow().getDecorView(), lines);
        for (Dialog dialog : dialogs()) texts(dialog.getWindow().getDecorView(), lines);
        return lines;
    }

    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing.add(dialog);
        }
        return showing;
    }

    private static void texts(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add("<" + (field.length() > 0 ? field.getText() : field.getHint()) + ">");
        } else if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (off)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), lines);
        }
    }

    /** The windows a touch reaches, the top dialog first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    /** Clicks the shown button with this text, in the top dialog first; false when none. */
    public boolean tap(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View root : roots()) {
            View button = find(root, text, null);
            if (button != null) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Types into the shown field whose hint or label (the text just before it) is name. */
    public boolean type(String name, String value) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View root : roots()) {
            View field = find(root, name, new String[1]);
            if (field != null) {
                ((EditText) field).setText(value);
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text, String[] label) {
        if (!view.isShown()) return null;
        if (label != null && view instanceof EditText) {
            EditText field = (EditText) view;
            if (text.equals(label[0]) || text.contentEquals(String.valueOf(field.getHint()))) {
                return view;
            }
        } else if (label == null && view instanceof Button) {
            if (text.contentEquals(((Button) view).getText()) && view.isEnabled()) return view;
        } else if (view instanceof TextView) {
            if (label != null) label[0] = ((TextView) view).getText().toString();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static synchronized void startServer() throws Exception {
        if (server != null && server.isAlive()) return;
        String stubs = System.getProperty("stubs.dir"), build = System.getProperty("stubs.build");
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", build + "/lib/json.jar", stubs + "/server/AuthServer.java",
                stubs + "/server/stand-in.json", build + "/downloads", build + "/tls/server.p12",
                "443", "11010").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        operator = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream(),
                StandardCharsets.UTF_8));
        if (!"ready".equals(serverOutput.readLine())) {
            throw new IllegalStateException("the server stand-in did not start");
        }
    }

    /** The servers go down (the next boot starts them again, with the accounts of their data). */
    public static synchronized void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** The admin's recovery code for username, issued by the server stand-in's operator input. */
    public static synchronized String recoveryCode(String username) throws Exception {
        operator.write("code " + username + "\n");
        operator.flush();
        String[] words = serverOutput.readLine().split(" ");
        return words[words.length - 1];
    }

    /** Where the download server stand-in serves its files from. */
    public static File downloads() { return new File(System.getProperty("stubs.build"), "downloads"); }
}
