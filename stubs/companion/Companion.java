// Stand-in for the local companion app VECTOR HUD talks to (its assistant and its text-to-speech bridge): a small
// HTTP server on 127.0.0.1, port 8964 unless the first argument names another. POST /chat with {"text": …} answers
// 200 with {"reply": …} made from the text; a POST to any other path prints "[tts] <text>" and answers 200;
// a body without a text field gets 400.
package companion;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Companion {
    private Companion() {}

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8964, System.out);
        System.out.println("[companion] listening on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server on the port (0: a free one); what the TTS bridge gets prints to out. */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try {
                String text = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject().get("text").getAsString();
                if (ex.getRequestURI().getPath().equals("/chat")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("reply", "I heard you say \"" + text + "\".");
                    send(ex, o.toString());
                } else {
                    out.println("[tts] " + text);
                    send(ex, "");
                }
            } catch (RuntimeException e) {
                ex.sendResponseHeaders(400, -1);
            } finally {
                ex.close();
            }
        });
        s.start();
        return s;
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
