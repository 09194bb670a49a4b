/*
 * Tests the update check end to end against a served manifest file, and the rules below it: row
 * selection, deferral and manifest parsing. The UI tests rewrite the served manifest before launch
 * and read the result from toasts, screen text and started intents. An @After step copies the
 * shipped manifest back, so a test that rewrites it cannot affect the next one. Rows are built two
 * ways with the same fields: as manifest JSON for parsing, and as UpdateOffer.Row for select.
 */
package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

/** Job 11, the update check against the download server stand-in, and the rules it rests on. */
public class UpdatesTest extends AppCase {
    /**
     * One digest shared by every row, so rows differ only in version, code, file name and size.
     */
    private static final String SHA = "884fd9c1f84345f716ccb581d484032e7c1c316b0ca2bed9f784cef1cef1a426";
    /**
     * The manifest file the download server returns; tests overwrite it to change the answer.
     */
    private final File served = new File(Device.downloads(), "manifest.json");

    @After public void serveTheShippedManifest() throws IOException {
        Files.copy(new File(System.getProperty("stubs.dir"), "server/downloads/manifest.json")
                .toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private boolean toast(String text) throws Exception {
        return device.run(15000, () -> ShadowToast.showedToast(text));
    }

    /**
     * The shipped manifest offers 1.1.0 against the installed 1.0.0, so the download button
     * appears until "remind later" hides it.
     */
    @Test public void newerVersionOffersTheDownloadUntilDeferred() throws Exception {
        launch();
        device.tap("连接帮助与设置");
        assertTrue(device.tap("检查更新"));
        assertTrue(toast("发现新版，请使用上方“下载更新”。"));
        assertTrue(shows("个人 VPN有新版本 1.1.0，当前为 1.0.0。"));
        assertTrue(device.tap("下载更新"));
        Intent opened = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vpn-service.example/downloads/EngineeringPersonalVPN-android-1.1.0.apk",
                opened.getDataString());
        assertTrue(device.tap("稍后提醒"));
        assertFalse(device.screen().contains("[下载更新]"));
    }

    @Test public void sameVersionIsTheLatest() throws Exception {
        // A manifest whose only row matches the installed 1.0.0 with code 1 leaves nothing newer.
        Files.writeString(served.toPath(), new JSONObject().put("files", new JSONArray().put(
                row("1.0.0", 1))).toString());
        launch();
        device.tap("连接帮助与设置");
        device.tap("检查更新");
        assertTrue(toast("当前已是最新个人 VPN（1.0.0）。"));
        assertFalse(device.screen().contains("[下载更新]"));
    }

    @Test public void brokenManifestIsReportedAndTheWorkGoesOn() throws Exception {
        // Truncated JSON must end in a retry toast, with the check button still on screen.
        Files.writeString(served.toPath(), "{\"files\": [");
        launch();
        device.tap("连接帮助与设置");
        device.tap("检查更新");
        assertTrue(toast("暂时无法检查更新，请稍后重试。当前工作可以继续。"));
        assertTrue(device.screen().contains("[检查更新]"));
    }

    private static JSONObject row(String version, long code) throws Exception {
        return new JSONObject().put("kind", "personal-vpn").put("platform", "android")
                .put("version", version).put("versionCode", code)
                .put("packageName", "cn.welrebex.engineering.vpn")
                .put("file", "EngineeringPersonalVPN-android-" + version + ".apk")
                .put("sha256", SHA).put("bytes", 95);
    }

    private static UpdateOffer.Row offered(String version, long code) {
        UpdateOffer.Row row = new UpdateOffer.Row();
        row.kind = "personal-vpn";
        row.platform = "android";
        row.version = version;
        row.versionCode = code;
        row.packageName = "cn.welrebex.engineering.vpn";
        row.file = "EngineeringPersonalVPN-android-" + version + ".apk";
        row.sha256 = SHA;
        row.bytes = 95;
        return row;
    }

    /**
     * Returns "accepted" or the refusal message; the current version code is fixed at 1.
     */
    private static String refusal(List<UpdateOffer.Row> rows, String current) {
        try {
            UpdateOffer.select(rows, current, 1);
            return "accepted";
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
    }

    @Test public void selectOffersOnlyANewerValidRow() {
        UpdateOffer.Row other = new UpdateOffer.Row();
        other.kind = "personal-vpn";
        other.platform = "windows";
        // The windows row is skipped, and 1.10.0 is newer than 1.9.0 because versions compare by
        // number, not as text.
        assertEquals("1.10.0", UpdateOffer.select(Arrays.asList(other, offered("1.10.0", 9)),
                "1.9.0", 1).version);
        // A newer version name with code 1, not above the current code 1, is not offered.
        assertNull(UpdateOffer.select(List.of(offered("1.1.0", 1)), "1.0.0", 1));
        assertNull(UpdateOffer.select(List.of(offered("0.9.0", 5)), "1.0.0", 1));
        // The same version name with a higher code, 2 against 1, is offered.
        assertEquals(2, UpdateOffer.select(List.of(offered("1.0.0", 2)), "1.0.0", 1).versionCode);
        assertEquals("UPDATE_DUPLICATE_PLATFORM",
                refusal(List.of(offered("1.1.0", 2), offered("1.2.0", 3)), "1.0.0"));
        assertEquals("UPDATE_EMPLOYEE_MISSING", refusal(List.of(other), "1.0.0"));
        // A leading zero makes the version malformed.
        assertEquals("UPDATE_VERSION", refusal(List.of(offered("01.1.0", 2)), "1.0.0"));
        // The malformed current version "1.0" is reported even with no rows, so it is checked
        // before the missing-row rule.
        assertEquals("UPDATE_VERSION", refusal(new ArrayList<>(), "1.0"));
        UpdateOffer.Row renamed = offered("1.1.0", 2);
        // A file name that disagrees with the row's version is refused.
        renamed.file = "EngineeringPersonalVPN-android-1.2.0.apk";
        assertEquals("UPDATE_PACKAGE", refusal(List.of(renamed), "1.0.0"));
        UpdateOffer.Row tooLarge = offered("1.1.0", 2);
        // 220 MiB is 230686720 bytes, so 230686721 is one byte over the limit.
        tooLarge.bytes = 220L * 1024 * 1024 + 1;
        assertEquals("UPDATE_PACKAGE", refusal(List.of(tooLarge), "1.0.0"));
    }

    @Test public void deferralHoldsForTheSameOfferAndAtMostTwelveHours() {
        UpdateOffer offer = UpdateOffer.select(List.of(offered("1.1.0", 2)), "1.0.0", 1);
        long now = 1_000_000;
        // A deferral ending 43200000 ms (12 hours) after now still holds; one millisecond more is
        // refused.
        assertTrue(UpdateOffer.deferred(offer, offer.key(), now + 43_200_000L, now));
        assertFalse(UpdateOffer.deferred(offer, offer.key(), now + 43_200_001L, now));
        // A deferral ending exactly now no longer holds.
        assertFalse(UpdateOffer.deferred(offer, offer.key(), now, now));
        assertFalse(UpdateOffer.deferred(offer, "1.1.0:2:other", now + 1000, now));
        assertFalse(UpdateOffer.deferred(null, "", now + 1000, now));
    }

    @Test public void parseAcceptsOnlyIntegersAndAtMost32Rows() throws Exception {
        // A size given as the string "95" is refused instead of being converted.
        JSONObject quoted = row("1.1.0", 2).put("bytes", "95");
        try {
            VpnUpdates.parse(new JSONObject().put("files", new JSONArray().put(quoted)).toString(),
                    "1.0.0", 1);
            fail();
        } catch (IOException refused) {
            assertEquals("UPDATE_INTEGER", refused.getMessage());
        }
        JSONArray many = new JSONArray();
        // 33 rows, one over the 32-row limit, fail before any row is read.
        for (int i = 0; i < 33; i++) many.put(new JSONObject().put("kind", "other"));
        try {
            VpnUpdates.parse(new JSONObject().put("files", many).toString(), "1.0.0", 1);
            fail();
        } catch (IOException refused) {
            assertEquals("UPDATE_FILES", refused.getMessage());
        }
        // A row of another kind sits beside the valid row and is ignored.
        JSONArray mixed = new JSONArray().put(new JSONObject().put("kind", "employee"))
                .put(row("1.1.0", 2));
        assertEquals("1.1.0", VpnUpdates.parse(new JSONObject().put("files", mixed).toString(),
                "1.0.0", 1).version);
    }
}
