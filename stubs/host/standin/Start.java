/*
 * The start: runs the app on a phone-sized Robolectric device, as its users run it. It launches
 * the app from its manifest, prints what the screen shows and writes target/screen.png after each
 * step, and takes a person's steps from its input, one a line:
 *   type FIELD TEXT    types into the field with that hint or label ("请输入 VPN 账号", "VPN 密码")
 *   tap TEXT           taps the button with that text ("登录并连接", a dialog's "切换设备")
 *   allow | deny       answers the system's VPN consent screen
 *   code USERNAME      has the server stand-in's operator issue a recovery code
 *   network ID         the phone moves to another default network (0: none)
 *   reopen             the person leaves the screen and opens the app again from its icon
 *   revoke             the system takes the VPN away (another VPN app, or the system's settings)
 *   wait SECONDS       lets the phone run on
 *   quit               ends it (so does the end of its input)
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    static final PrintStream OUT = new PrintStream(
            new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Device device = Device.boot(true).launch();
        device.run(1500, () -> false);
        show(device);
        BufferedReader input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            OUT.println("> " + line.trim());
            long wait = 3000;
            switch (words[0]) {
                case "type" -> {
                    String[] field = rest.split("\\s+(?=\\S+$)");
                    if (field.length < 2 || !device.type(field[0], field[1])) {
                        OUT.println("no such field");
                    }
                }
                case "tap" -> { if (!device.tap(rest)) OUT.println("no such button"); }
                case "allow", "deny" -> {
                    if (!device.consent(words[0].equals("allow"))) OUT.println("nothing to answer");
                }
                case "code" -> OUT.println("recovery code for " + rest + ": " + Device.recoveryCode(rest));
                case "network" -> device.network(Integer.parseInt(rest));
                case "reopen" -> {
                    device.controller.pause().stop().destroy();
                    device.launch();
                }
                case "revoke" -> {
                    if (device.service() == null) OUT.println("no VPN service is running");
                    else device.revoke();
                }
                case "wait" -> wait = (long) (Double.parseDouble(rest) * 1000);
                case "" -> { }
                default -> OUT.println("unknown step: " + words[0]);
            }
            device.run(wait, () -> false);
            show(device);
        }
        device.shutdown();
    }

    private Toast shownToast;

    private void show(Device device) throws Exception {
        OUT.println("---- screen ----");
        device.screen().forEach(OUT::println);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            OUT.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        Activity activity = device.activity();
        Intent opened;
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
            if (opened.getAction() != null) OUT.println("(system) the app opened " + opened.getAction() + " "
                    + (opened.getData() != null ? opened.getData() : ""));
        }
        if (device.consentAsked()) OUT.println("(system) VPN consent asked: allow or deny");
        OUT.println("(notification) " + device.notificationText());
        screenshot(activity);
    }

    private static void screenshot(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : Device.dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
