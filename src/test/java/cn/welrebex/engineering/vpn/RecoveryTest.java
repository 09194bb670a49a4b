/*
 * Drives VPN password recovery through the simulated device and checks the recovery pieces
 * directly. The UI tests type into fields found by their hint text, tap buttons by label and wait
 * for screen text. They follow one path: local validation, a confirmation prompt, then the
 * server's answer. Trace replaces the account store and the stop, eliminate and post steps with
 * recorders, so PasswordRecovery.execute can be checked by the order of its calls. The last test
 * checks that RecoveryJob finishes through one path only.
 */
package cn.welrebex.engineering.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

/** Job 7, recovering the VPN password with an admin's recovery code. */
public class RecoveryTest extends AppCase {
    /**
     * Fills all three fields and submits in one pass, so each call gets exactly one validation
     * message or the confirmation prompt.
     */
    private void fill(String code, String password, String again) {
        device.type("管理员恢复码（10 分钟内有效）", code);
        device.type("新的 VPN 密码（至少 12 位）", password);
        device.type("再次输入新的 VPN 密码", again);
        device.tap("确认重设");
    }

    @Test public void validCodeStopsTheVpnAndSetsTheNewPassword() throws Exception {
        connect("ivan");
        // Keeps the grant saved by connect so the logout check after recovery has something to
        // compare against.
        JSONObject grant = Account.load(device.app);
        assertTrue(device.tap("忘记 VPN 密码？使用管理员恢复码"));
        String code = Device.recoveryCode("ivan");
        fill(code, "short", "short");
        // "short" is 5 characters, below the 12-character minimum, so the length rule rejects it
        // first.
        assertTrue(shows("新的 VPN 密码须为 12 至 128 位"));
        fill(code, "ivan-new-password", "ivan-other-password");
        assertTrue(shows("两次新的 VPN 密码不一致"));
        // A 4-character code fails the format check, so nothing is posted even with good
        // passwords.
        fill("0123", "ivan-new-password", "ivan-new-password");
        assertTrue(shows("请输入管理员刚签发的完整恢复码"));
        fill(code, "ivan-new-password", "ivan-new-password");
        // A valid form only opens a confirmation prompt; the second tap below submits the
        // recovery.
        assertTrue(shows("确认 VPN 密码恢复"));
        assertTrue(device.tap("确认重设"));
        assertTrue(shows("VPN 密码恢复完成"));
        // After a successful recovery the VPN instance must no longer be running and the stored
        // account must be gone.
        assertFalse(ConnectTest.instances().has(PersonalVpnService.INSTANCE));
        assertNull(Account.load(device.app));
        ConnectTest.assertLoggedOut(grant);
        assertTrue(device.tap("知道了"));
        login("ivan", "ivan-new-password");
        assertTrue(shows("个人 VPN 已连接 · 10.144.144."));
    }

    /**
     * The code has a valid format but was never issued, so only the server can refuse it.
     */
    @Test public void codeNotIssuedIsRefused() throws Exception {
        launch();
        device.type("请输入 VPN 账号", "judy");
        assertTrue(device.tap("忘记 VPN 密码？使用管理员恢复码"));
        // 32 hex characters of mixed case pass local validation, as validateNamesTheFirstBadField
        // also shows.
        fill("0123456789ABCDEF0123456789abcdef", "judy-new-password", "judy-new-password");
        // This tap answers the confirmation prompt.
        device.tap("确认重设");
        assertTrue(shows("VPN 恢复未确认"));
        assertTrue(shows("恢复码错误、已使用或已过期，请联系管理员核对。未自动连接或发放授权"));
        // The running flag must drop after a refusal, or a later recovery or login would stay
        // blocked.
        assertFalse(PasswordRecovery.running.get());
    }

    /** Holds the screen's worker until the returned latch is counted down. */
    private CountDownLatch holdWorker() {
        CountDownLatch held = new CountDownLatch(1);
        // Reads the activity's private executor through reflection and gives it a task that blocks
        // until the latch is released.
        ExecutorService work = ReflectionHelpers.getField(device.activity(), "work");
        work.execute(() -> {
            try { held.await(); } catch (InterruptedException ignored) { }
        });
        return held;
    }

    @Test public void recoveryEndingAfterAResumeLeavesALaterLoginLocked() throws Exception {
        launch();
        device.type("请输入 VPN 账号", "judy");
        assertTrue(device.tap("忘记 VPN 密码？使用管理员恢复码"));
        fill("0123456789ABCDEF0123456789abcdef", "judy-new-password", "judy-new-password");
        CountDownLatch recovery = holdWorker();
        assertTrue(device.tap("确认重设"));
        // Pausing and resuming while recovery is held lets its result arrive after a resume.
        device.controller.pause().resume();
        recovery.countDown();
        assertTrue(shows("VPN 恢复未确认"));
        assertTrue(device.tap("知道了"));
        CountDownLatch login = holdWorker();
        login("judy", "judy-vpn-password");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Reads the screen while the login work is still held, then releases the latch before
        // asserting, so a failed check never leaves the executor blocked.
        boolean locked = device.screen().contains("正在验证 VPN 账号…");
        login.countDown();
        assertTrue(locked);
    }

    /** Records the order in which execute() uses the store, the steps and the post. */
    static final class Trace implements PasswordRecovery.Store {
        /**
         * Space-separated tokens, one for each store call or step, in call order.
         */
        final StringBuilder events = new StringBuilder();
        JSONObject saved;
        JSONObject answer;

        /**
         * Every Trace starts with {"ok": true} as the post answer; tests replace or change it to
         * simulate other replies.
         */
        Trace(JSONObject saved) throws Exception {
            this.saved = saved;
            answer = new JSONObject().put("ok", true);
        }
        @Override public JSONObject load() { events.append("load "); return saved; }
        /**
         * Writes "mark" when the saved value has logoutPending set, so a pending logout can be
         * told apart from a plain save.
         */
        @Override public void save(JSONObject value) {
            events.append(value.optBoolean("logoutPending") ? "mark " : "save ");
        }
        @Override public void clear() { events.append("clear "); saved = null; }

        /**
         * A failure adds its safe code as the last token, so the result shows how far execute got
         * before it stopped.
         */
        String run(String username) {
            try {
                PasswordRecovery.execute(username, "c0de", "a-new-password", this,
                        () -> events.append("stop "), () -> events.append("eliminate "), body -> {
                            events.append("post:" + body.getString("username") + " ");
                            return answer;
                        });
            } catch (Exception failure) {
                events.append(SafeDiagnostic.safeCode(failure));
            }
            return events.toString().trim();
        }
    }

    @Test public void executeMarksBeforePostingAndClearsOnlyWhenAccepted() throws Exception {
        JSONObject mine = new JSONObject().put("username", "ivan");
        // With a matching saved account, the logout mark is written before the post, and clear
        // comes only after an accepted answer.
        assertEquals("load stop mark eliminate post:ivan clear", new Trace(mine).run("ivan"));
        // A saved account for a different user stops execute right after load, before anything is
        // stopped or posted.
        assertEquals("load LOCAL_OTHER_ACCOUNT", new Trace(mine).run("judy"));
        // With nothing saved there is nothing to mark or clear, but the VPN is still stopped and
        // the post is still sent.
        assertEquals("load stop eliminate post:judy", new Trace(null).run("judy"));
        Trace leaked = new Trace(mine);
        leaked.answer.put("refreshToken", "x");
        // An answer carrying a refresh token is not accepted, so the mark stays and nothing is
        // cleared.
        assertEquals("load stop mark eliminate post:ivan RECOVERY_RESULT_UNKNOWN", leaked.run("ivan"));
        Trace refused = new Trace(mine);
        refused.answer = new JSONObject();
        assertEquals("load stop mark eliminate post:ivan RECOVERY_RESULT_UNKNOWN", refused.run("ivan"));
    }

    @Test public void validateNamesTheFirstBadField() {
        String code = "0123456789abcdefABCDEF0123456789";
        // Usernames may contain a dot, underscore and hyphen; "twelve-chars" is exactly 12
        // characters, the minimum.
        assertNull(PasswordRecovery.validate("ivan.w_1-x", code, "twelve-chars", "twelve-chars"));
        // Every field here is bad, yet the username message comes back, so the username is checked
        // first.
        assertEquals("VPN 账号格式不正确", PasswordRecovery.validate("Ivan", "x", "x", "y"));
        assertEquals("VPN 账号格式不正确", PasswordRecovery.validate("iv", code, "", ""));
        assertTrue(PasswordRecovery.validate("ivan", code + "0", "", "").startsWith("请输入管理员"));
        // "eleven-char" is 11 characters, one short of the minimum.
        assertTrue(PasswordRecovery.validate("ivan", code, "eleven-char", "eleven-char")
                .startsWith("新的 VPN 密码须为 12 至 128 位"));
        // 129 characters is one over the 128 maximum.
        String long129 = "x".repeat(129);
        assertTrue(PasswordRecovery.validate("ivan", code, long129, long129).startsWith("新的"));
        assertEquals("两次新的 VPN 密码不一致",
                PasswordRecovery.validate("ivan", code, "twelve-chars", "twelve-charz"));
    }

    @Test public void jobCompletesThroughExactlyOnePath() {
        // A one-element array lets the lambdas count callback runs.
        int[] calls = {0};
        PasswordRecovery.running.set(true);
        // The callback throws to show that a failing callback still counts once and still clears
        // the running flag.
        RecoveryJob job = new RecoveryJob(failure -> { calls[0]++; throw new IllegalStateException(); });
        assertTrue(job.start());
        assertFalse(job.start());
        // A job that has started can no longer be cancelled as queued.
        assertFalse(job.cancelQueued(new Exception()));
        assertTrue(job.finish(null));
        assertFalse(job.finish(null));
        assertEquals(1, calls[0]);
        assertFalse(PasswordRecovery.running.get());
        RecoveryJob cancelled = new RecoveryJob(failure -> calls[0]++);
        // Cancelling before start runs the callback once, so the later start and finish are
        // refused and the count reaches 2.
        assertTrue(cancelled.cancelQueued(new Exception()));
        assertFalse(cancelled.start());
        assertFalse(cancelled.finish(null));
        assertEquals(2, calls[0]);
    }
}
