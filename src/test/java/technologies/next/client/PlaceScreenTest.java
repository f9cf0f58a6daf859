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

/** The layout editor (Config, Edit layout): drag, nudge, reset one, reset all; saved as placeOffsets. */
class PlaceScreenTest {
    private static JsonObject offsets(Path dir) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/vectorhud.json"))).getAsJsonObject()
                .getAsJsonObject("placeOffsets");
    }

    @Test
    void dragNudgeAndResetArePlacedAndSaved(@TempDir Path dir) throws Exception {
        // On the 427x240 GUI the Omega pane centres at 356 116 and the altitude tape at 155 114.
        String out = StandInGame.play(dir, "key K", "tick", "click ▶", "click Edit layout", "frame",
                "drag 356 116 300 100", "press left", "drag 155 114 200 50", "frame");
        assertTrue(out.contains("[screen] VECTOR — HUD LAYOUT: Layout by situation: ON | Reset all (inactive) | Done"),
                out);
        assertTrue(out.contains("[screen] VECTOR — HUD LAYOUT: Layout by situation: ON | Reset all | Done"), out);
        JsonObject o = offsets(dir);
        // 56 px left and one nudge, 16 px up; the tape slides sideways only.
        assertEquals(-57 / 427f, o.getAsJsonArray("omega").get(0).getAsFloat(), 1e-4);
        assertEquals(-16 / 240f, o.getAsJsonArray("omega").get(1).getAsFloat(), 1e-4);
        assertEquals(45 / 427f, o.getAsJsonArray("tape").get(0).getAsFloat(), 1e-4);
        assertEquals(0f, o.getAsJsonArray("tape").get(1).getAsFloat());

        StandInGame.play(dir, "key K", "tick", "click ▶", "click Edit layout", "frame", "rclick 299 100");
        assertEquals(java.util.Set.of("tape"), offsets(dir).keySet());
        StandInGame.play(dir, "key K", "tick", "click ▶", "click Edit layout", "frame", "click Reset all");
        assertEquals(0, offsets(dir).size());
    }
}
