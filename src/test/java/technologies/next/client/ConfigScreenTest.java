/*
 * Drives the settings screen by clicks, typing and a drag, then reads the printed screen lines and
 * the saved config. Each printed screen line lists the tabs, with the current one bracketed,
 * followed by that tab's rows and values.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technologies.next.StandInGame;

/** The settings screen, from key K and from the Mods list's Config button. */
class ConfigScreenTest {
    @Test
    void everyKindOfRowSavesTheConfigAndCreditsShowTheFile(@TempDir Path dir) throws Exception {
        // Each step touches one kind of row: a toggle, tab switches, a value cycle, a text field
        // and a slider. The drag from x 50 to 213 on row y 130 sets the size to 1.25x. Credits and
        // a frame print the credits text.
        String out = StandInGame.play(dir, "key K", "tick", "click Info panel",
                "click Flight", "click Alerts", "click Voice:", "click ▶", "click Voice endpoint",
                "type http://127.0.0.1:8964/tts", "click Fair play",
                "click Style", "drag 50 130 213 130", "click Credits", "frame", "click Done");
        // The first screen line shows the Display tab selected and the info panel still on, before
        // the click changes it.
        assertTrue(out.contains("[screen] VECTOR HUD: [Display] | Flight | Alerts | Fair play | Style | Credits | "
                + "Info panel: ON |"), out);
        assertTrue(out.contains("| Info panel: OFF |"), out);
        assertTrue(out.contains("| [Flight] |") && out.contains("| Glide tunnel: ON |"), out);
        assertTrue(out.contains("| Voice: Female |"), out);
        assertTrue(out.contains("| Voice endpoint (blank = off) [http://127.0.0.1:8964/tts] |"), out);
        assertTrue(out.contains("| [Fair play] |") && out.contains("| Server Fair Play: ON |"), out);
        assertTrue(out.contains("| HUD size: 1.25x |"), out);
        assertTrue(out.contains("[screen] VECTOR HUD: Display | Flight | Alerts | Fair play | Style | [Credits] | Done"),
                out);
        assertTrue(out.contains("text=[VECTOR HUD, VECTOR HUD, A client HUD for Minecraft 1.20.1 on Forge, Parts, "
                + "Themes and HUD frame,"), out);
        // The file is read after Done, checking that every change above was written.
        JsonObject cfg = JsonParser.parseString(Files.readString(dir.resolve("config/vectorhud.json"))).getAsJsonObject();
        assertEquals(false, cfg.get("infoPanel").getAsBoolean());
        assertEquals("female", cfg.get("voiceType").getAsString());
        assertEquals("http://127.0.0.1:8964/tts", cfg.get("ttsUrl").getAsString());
        assertEquals(1.25, cfg.get("scale").getAsDouble());
    }

    @Test
    void theModsListOpensItAndDoneClosesIt() throws Exception {
        // The Mods list's Config button opens the screen, and the first Done closes it. The second
        // Done then finds no screen, which proves the first one closed.
        String out = StandInGame.play("mods", "click Done", "click Done");
        assertTrue(out.contains("[screen] VECTOR HUD: [Display] |"), out);
        assertTrue(out.contains("[error] no screen open"), out);
    }
}
