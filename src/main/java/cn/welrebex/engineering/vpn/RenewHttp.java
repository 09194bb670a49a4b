/*
 * Posts a JSON renewal request over HTTPS on a given Android Network and returns the parsed JSON
 * reply. One Deadline holds an 80-second budget for the whole exchange. It runs the cancellation
 * check whenever it is consulted and shrinks each connect and read timeout to what is left. Any
 * IOException, including the Deadline's own timeout, ends as AUTH_UNREACHABLE.
 */
package cn.welrebex.engineering.vpn;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RenewHttp {
    private static final long TOTAL_NANOS = 80L * 1000L * 1000L * 1000L;
    static JSONObject post(Network network, JSONObject request,
            VpnRecoveryCoordinator.Check check) throws Exception {
        check.run();
        return exchange((HttpsURLConnection) network.openConnection(new URL("https://vpn-service.example/vpn/v1/renew")),
                request, check, System::nanoTime, TOTAL_NANOS);
    }
    private static JSONObject exchange(HttpsURLConnection connection, JSONObject request,
            VpnRecoveryCoordinator.Check check, java.util.function.LongSupplier clock,
            long totalNanos) throws Exception {
        Deadline deadline = new Deadline(clock, totalNanos, check);
        byte[] body;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply is handled as a failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setConnectTimeout(deadline.remaining(15000));
            connection.setReadTimeout(deadline.remaining(65000));
            output = connection.getOutputStream();
            deadline.require();
            output.write(body);
            deadline.require();
            output.close();
            output = null;
            connection.setReadTimeout(deadline.remaining(65000));
            int status = connection.getResponseCode();
            deadline.require();
            // Statuses of 400 and up carry their body on the error stream, which can be null; that
            // case fails as AUTH_UNAVAILABLE.
            input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            deadline.require();
            if (input == null) throw new Account.Failure("AUTH_UNAVAILABLE");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (true) {
                // The read timeout is worked out again before each read, so no single blocking
                // read can outlast the overall budget.
                connection.setReadTimeout(deadline.remaining(65000));
                if ((read = input.read(buffer)) < 0) break;
                deadline.require();
                // Replies over 32768 bytes in total are rejected before the chunk is appended.
                if (response.size() + read > 32768)
                    throw new Account.Failure("API_RESPONSE_INVALID");
                response.write(buffer, 0, read);
            }
            deadline.require();
            JSONObject payload;
            try {
                payload = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception failure) { throw new Account.Failure("API_RESPONSE_INVALID"); }
            deadline.require();
            // A non-2xx reply fails with the server's error code, or AUTH_UNAVAILABLE if there is
            // none, and keeps the payload.
            if (status < 200 || status >= 300)
                throw new Account.Failure(payload.optString("error", "AUTH_UNAVAILABLE"), payload);
            return payload;
        } catch (IOException timeout) {
            // The cancellation check runs again before the failure is reported as
            // AUTH_UNREACHABLE.
            check.run();
            throw new Account.Failure("AUTH_UNREACHABLE");
        } finally {
            connection.disconnect();
            if (input != null) try { input.close(); } catch (IOException ignored) { }
            if (output != null) try { output.close(); } catch (IOException ignored) { }
        }
    }
    private static final class Deadline {
        final java.util.function.LongSupplier clock;
        final VpnRecoveryCoordinator.Check cancellation;
        final long start;
        final long total;
        Deadline(java.util.function.LongSupplier clock, long total,
                VpnRecoveryCoordinator.Check cancellation) {
            this.clock = clock;
            start = clock.getAsLong();
            this.total = total;
            this.cancellation = cancellation;
        }
        /**
         * Returns the budget left in milliseconds, rounded up, capped at limitMs and at least 1.
         * With 10 s of 80 s used, remaining(15000) gives 15000 and remaining(65000) gives 65000;
         * with 0.5 ms left it gives 1.
         */
        int remaining(int limitMs) throws Exception {
            cancellation.run();
            long elapsed = clock.getAsLong() - start;
            // A clock that runs backwards or a spent budget throws SocketTimeoutException, which
            // exchange turns into AUTH_UNREACHABLE.
            if (elapsed < 0 || elapsed >= total) throw new java.net.SocketTimeoutException("renewal deadline");
            long remaining = Math.min(limitMs,
                    (total - elapsed + 999999L) / 1000000L);
            return (int) Math.max(1L, remaining);
        }
        /**
         * Used between steps only for its cancellation and expiry checks; the returned value is
         * discarded.
         */
        void require() throws Exception { remaining(65000); }
    }
}
