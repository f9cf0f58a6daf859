/*
 * Runs /j and the TTS bridge through StandInGame.play against a real HttpServer on loopback.
 * Companion.start supplies a working backend. A hand-made handler supplies the failure cases, and
 * an unbound port supplies the offline case. Each server is stopped in a finally block so its port
 * is free for the next play.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import companion.Companion;
import technologies.next.StandInGame;

/** /j and the TTS bridge, played through the stand-in game against the companion stand-in. */
class CompanionTest {
    @Test
    void jShowsTheCompanionsReplyAndOfflineWhenItIsDown() throws Exception {
        // The second play, made after this server stops, gets the offline reply, which shows /j
        // reaches this fixed port.
        HttpServer s = Companion.start(8964, System.out);
        String out;
        try {
            // The wait gives the reply time to print before the scripted quit ends the game.
            out = StandInGame.play("/j hello", "wait 3000");
        } finally {
            s.stop(0);
        }
        assertTrue(out.contains("[chat] You: hello"), out);
        assertTrue(out.contains("[chat] VECTOR: I heard you say \"hello\"."), out);
        out = StandInGame.play("/j hello", "wait 3000");
        assertTrue(out.contains("[chat] VECTOR: (backend offline — is your local companion server running?)"), out);
    }

    /** askAssistant's answers to a companion that misbehaves: an error status, no reply field, a body not JSON. */
    @Test
    void jAnswersABadReply() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8964), 0);
        s.createContext("/chat", ex -> {
            String q = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler picks its failure from the request text. "status" gets a 500 with a
            // valid body, "field" gets JSON with no reply field, and anything else gets a body
            // that is not JSON.
            byte[] b = (q.contains("status") ? "{\"reply\":\"x\"}" : q.contains("field") ? "{}" : "oops")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(q.contains("status") ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        String out;
        try {
            out = StandInGame.play("/j status", "/j field", "/j json", "wait 3000");
        } finally {
            s.stop(0);
        }
        // The three replies match the 500, the missing field and the unparsable body, in that
        // order of cases.
        assertTrue(out.contains("[chat] VECTOR: (backend offline — is your local companion server running?)"), out);
        assertTrue(out.contains("[chat] VECTOR: ……"), out);
        assertTrue(out.contains("[chat] VECTOR: (failed to parse the response)"), out);
    }

    /** J speaks through the bridge once; a second boot within 800 ms and a boot after "tts off" stay silent. */
    @Test
    void ttsBridgeSpeaksTheBootLineUntilTurnedOff() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Port 0 lets the OS pick a free port, read back for the URL; what the bridge hears goes
        // into the buffer, not stdout.
        HttpServer s = Companion.start(0, new PrintStream(heard, true, StandardCharsets.UTF_8));
        String out;
        try {
            // The three presses are one tick apart. After tts off, two more presses follow, and
            // none of them may reach the bridge.
            out = StandInGame.play("/vectorhud tts http://127.0.0.1:" + s.getAddress().getPort() + "/tts",
                    "key J", "tick 1", "key J", "tick 1", "key J", "tick 1", "wait 1000",
                    "/vectorhud tts off", "key J", "tick 1", "key J", "tick 1", "wait 1000");
        } finally {
            s.stop(0);
        }
        // Exactly one spoken line must arrive over the whole run.
        assertEquals("[tts] VECTOR HUD online. All systems nominal.\n", heard.toString(StandardCharsets.UTF_8), out);
    }
}
