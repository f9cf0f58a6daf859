/*
 * Posts text as a one-field JSON body to HudConfig's ttsUrl from a short-lived daemon thread, so
 * say always returns at once. The shared last timestamp is the only state kept between calls, and
 * any network error ends the thread quietly.
 */
package technologies.next.client;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** Sends labels as JSON to the text-to-speech bridge at {@link HudConfig#ttsUrl}.
 *  Fire-and-forget: the POST runs on a background thread and is rate-limited, so the
 *  HUD never stutters. Does nothing when no URL is configured. */
public final class Tts {
    private Tts() {}

    private static volatile long last = 0L;

    public static void say(String text) {
        String url = HudConfig.get().ttsUrl;
        if (url == null || url.isEmpty()) return;
        long now = System.currentTimeMillis();
        // With calls at 0, 500 and 900 ms, the second is dropped and the third is sent; dropped
        // text is never queued.
        if (now - last < 800) return;     // at most one request per 800 ms
        last = now;
        Thread t = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(400); conn.setReadTimeout(400);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Backslashes are stripped and double quotes become single quotes, so the text
                // cannot close the JSON string: a"b is sent as {"text":"a'b"}.
                byte[] b = ("{\"text\":\"" + text.replace("\\", "").replace("\"", "'")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
                conn.getOutputStream().write(b);
                conn.getInputStream().close();
            } catch (Exception ignored) { /* bridge down — silent */ }
            finally {
                if (conn != null) conn.disconnect();
            }
        }, "vectorhud-tts");
        // As a daemon thread, a pending request never holds up JVM shutdown.
        t.setDaemon(true);
        t.start();
    }
}
