/*
 * Opens the theme screen in a temporary game folder and clicks one theme. It then checks the
 * screen's listing, the saved config key, and the frames before and after the change.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technologies.next.StandInGame;

/** The theme screen (key H) offers one button per theme; a click saves and applies it. */
class ThemeScreenTest {
    @Test
    void keyHListsTheThemesAndAClickSavesAndAppliesOne(@TempDir Path dir) throws Exception {
        String out = StandInGame.play(dir, "key J", "tick 40", "frame", "key H", "tick", "click TERMINAL",
                "click Done", "frame");
        assertTrue(out.contains("[screen] VECTOR — HUD THEME: ▶ APEX |    DRAFT |    GHOST |    TERMINAL |    SCAN | "
                + "   KEYHOLE |    ORBIT |    AEGIS |    NANO |    RAPTOR |    TRACE |    STRATA |    RELAY | "
                + "   FRIENDLY NEIGHBORHOOD | Done"), out);
        assertTrue(out.contains("[screen] VECTOR — HUD THEME:    APEX |    DRAFT |    GHOST | ▶ TERMINAL |"), out);
        // The label clicked is TERMINAL, yet the file stores monocle, the registry key.
        assertTrue(Files.readString(dir.resolve("config/vectorhud.json")).contains("\"theme\": \"monocle\""));
        // Splitting on [frame] puts the first frame's text in piece 1 and the second frame's in
        // piece 2.
        String[] frames = out.split("\\[frame\\]");
        assertTrue(frames[1].contains("APEX / SYSTEMS") && !frames[2].contains("APEX / SYSTEMS"), out);
    }
}
