/*
 * Keeps two Android keystore keys, an EC P-256 signing key and an AES-GCM storage key, and creates
 * each one the first time it is needed. proof() signs a fresh nonce and timestamp together with
 * the session's username. post() sends JSON to one of five fixed auth routes and turns every
 * failure into a Failure carrying a string code. save(), load() and clear() keep the session JSON
 * encrypted in one app-private file. explanation() maps those codes to user-facing Chinese
 * messages.
 */
package cn.welrebex.engineering.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Account {

    static final String BASE = "https://auth.example/vpn/v1/";
    static final String KEY = "EngineeringPersonalVpn.Device.v1";
    static final String STORE = "EngineeringPersonalVpn.Store.v1";
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Every call builds and loads a new AndroidKeyStore instance; load(null) is required before
     * aliases can be queried.
     */
    static KeyStore keys() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /**
     * Synchronized so that two concurrent first calls cannot both see the alias missing and each
     * generate a key pair.
     */
    static synchronized void ensureIdentity() throws Exception {
        if (keys().containsAlias(KEY)) return;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
        g.generateKeyPair();
    }

    /**
     * Produces PEM text: the key's X.509 SubjectPublicKeyInfo DER, base64 on one unwrapped line,
     * between the BEGIN/END headers.
     */
    static String publicKey() throws Exception {
        ensureIdentity();
        byte[] encoded = keys().getCertificate(KEY).getPublicKey().getEncoded();
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(encoded, Base64.NO_WRAP)
            + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * URL-safe, unpadded and unwrapped, so no '=' or newline reaches JSON or the signed string;
     * the 24-byte nonce always encodes to 32 characters.
     */
    static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    // Signs "purpose\nusername\ntimestamp\nnonce" with the device key to prove possession of the session.
    static JSONObject proof(JSONObject session, String purpose) throws Exception {
        // The session must hold string fields "username" and "refreshToken"; getString throws
        // JSONException if either is missing.
        if (session == null) throw new Failure("SESSION_INVALID");
        ensureIdentity();
        // A new random nonce for each proof keeps two proofs made in the same millisecond
        // distinct.
        byte[] nonceBytes = new byte[24];
        RANDOM.nextBytes(nonceBytes);
        String username = session.getString("username");
        String nonce = b64(nonceBytes);
        long timestamp = System.currentTimeMillis();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) keys().getKey(KEY, null));
        // The timestamp is epoch milliseconds in decimal, and it is signed in exactly the form
        // sent in the returned JSON.
        signature.update((purpose + "\n" + username + "\n" + timestamp + "\n" + nonce)
            .getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
            .put("username", username)
            .put("refreshToken", session.getString("refreshToken"))
            .put("timestamp", timestamp)
            .put("nonce", nonce)
            .put("signature", b64(signature.sign()));
    }

    /**
     * code always equals the message; body holds the parsed server error JSON, or null for locally
     * raised failures.
     */
    static final class Failure extends Exception {
        final String code;
        final JSONObject body;
        Failure(String message) {
            this(message, null);
        }
        Failure(String message, JSONObject value) {
            super(message);
            code = message;
            body = value;
        }
    }

    static JSONObject post(String route, JSONObject request) throws Exception {
        // matches() requires the whole route to match, so "login/x" is rejected before any
        // connection is opened.
        if (!route.matches("login|renew|logout|password-change|recover")) {
            throw new Failure("ROUTE_INVALID");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(65000);
        // Redirects are not followed, so a 3xx falls through to the non-2xx check below and
        // becomes a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            // For status 400 and up the body comes from the error stream, which is null when the
            // server sent none.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new Failure("AUTH_UNAVAILABLE");
            String text;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before writing, so a 32768-byte body passes and a
                    // 32769-byte body fails.
                    if (output.size() + read > 32768) throw new Failure("API_RESPONSE_INVALID");
                    output.write(buffer, 0, read);
                }
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject response;
            try {
                // Any non-JSON body fails here, including an empty one, and this happens even for
                // error statuses.
                response = new JSONObject(text);
            } catch (Exception ignored) {
                throw new Failure("API_RESPONSE_INVALID");
            }
            if (status < 200 || status >= 300) {
                // The server's "error" field becomes the code; without it the code is
                // AUTH_UNAVAILABLE.
                throw new Failure(response.optString("error", "AUTH_UNAVAILABLE"), response);
            }
            return response;
        } catch (IOException ignored) {
            throw new Failure("AUTH_UNREACHABLE");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Not synchronized itself; in this class it is only called from the synchronized save() and
     * load(), which keeps key creation single-threaded.
     */
    static SecretKey storeKey() throws Exception {
        if (!keys().containsAlias(STORE)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(STORE, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keys().getKey(STORE, null);
    }

    // File layout: one byte IV length, the IV, then the GCM ciphertext.
    static synchronized void save(Context context, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a random one; load() accepts only a 12-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE, storeKey());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "vpn-authorization.enc"));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            // write(int) keeps only the low byte, which holds the IV length.
            output.write(cipher.getIV().length);
            output.write(cipher.getIV());
            output.write(encrypted);
            // AtomicFile commits the write atomically, so load() never sees a half-written file;
            // failWrite discards the partial write.
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }

    static synchronized JSONObject load(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "vpn-authorization.enc");
        // A missing file returns null, telling "nothing saved" apart from a corrupt file, which
        // throws.
        if (!file.exists()) return null;
        byte[] data = new AtomicFile(file).readFully();
        // 30 bytes is the minimum: 1 length byte + 12 IV + 16 tag = 29, plus at least one
        // ciphertext byte.
        if (data.length > 65536 || data.length < 30 || (data[0] & 0xFF) != 12) {
            throw new Failure("LOCAL_AUTHORIZATION_INVALID");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, storeKey(),
            new GCMParameterSpec(128, Arrays.copyOfRange(data, 1, 13)));
        // doFinal checks the 128-bit tag, so altered data or data sealed with another key throws
        // instead of returning bytes.
        return new JSONObject(new String(cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8));
    }

    static synchronized void clear(Context context) {
        new AtomicFile(new File(context.getFilesDir(), "vpn-authorization.enc")).delete();
    }

    /**
     * Codes not listed fall back to SafeDiagnostic.failure with the UNKNOWN phase.
     */
    static String explanation(Throwable throwable) {
        String code = SafeDiagnostic.safeCode(throwable);
        return switch (code) {
            case "INVALID_CREDENTIALS" -> "VPN 账号或密码错误";
            case "REVOCATION_UNCONFIRMED" -> "旧设备断开尚未确认，未发放新授权，请稍后重试";
            case "RECOVERY_RESULT_UNKNOWN" -> "恢复结果未确认，请联系管理员核对，不要重复提交";
            case "RECOVERY_INVALID" -> "恢复码错误、已使用或已过期，请联系管理员核对";
            case "RATE_LIMIT" -> "恢复尝试过于频繁，请稍后操作";
            case "PASSWORD_WEAK" -> "新的 VPN 密码须为 12 至 128 位";
            case "SESSION_INVALID" -> "授权已退出或切换到其他设备，请重新登录";
            case "AUTH_UNAVAILABLE" -> "VPN 登录服务暂不可用";
            case "AUTH_UNREACHABLE" -> "无法连接 VPN 认证服务，请检查网络";
            case "LOCAL_VPN_STILL_RUNNING" -> "本机旧 VPN 网络仍在运行，请先正常断开后恢复密码";
            case "LOCAL_OTHER_ACCOUNT" -> "本机保存的是其他 VPN 账号，请先正常断开那个账号";
            case "LOCAL_OWNER_CHANGED" -> "本机网络控制器已变化，未恢复密码";
            default -> SafeDiagnostic.failure(SafeDiagnostic.Phase.UNKNOWN, throwable);
        };
    }
}
