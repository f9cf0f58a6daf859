/*
 * Reads the FOV token of every frame line to follow key C through its zoom steps and through the
 * HUD being switched off.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Key C and the scope's rules: C steps 2×, 4×, 8×, 16× then off; the HUD going offline drops the zoom and C does nothing. */
class ScopeRuleTest {
    /**
     * Takes the second space-separated token of each frame line, such as fov=40.0.
     */
    private static List<String> fovs(String out) {
        return out.lines().filter(l -> l.startsWith("[frame]")).map(l -> l.split(" ")[1]).toList();
    }

    @Test
    void cCyclesTheZoomOfTheConfiguredFovAndWrapsToOff() throws Exception {
        // With a configured FOV of 80, each press divides it further: 80/2=40, 80/4=20, 80/8=10,
        // 80/16=5, and the fifth press returns to 80.
        String out = StandInGame.play("fov 80", "key J", "tick 45", "key C", "tick 20", "frame", "key C", "tick 20",
                "frame", "key C", "tick 20", "frame", "key C", "tick 20", "frame", "key C", "tick 20", "frame");
        assertEquals(List.of("fov=40.0", "fov=20.0", "fov=10.0", "fov=5.0", "fov=80.0"), fovs(out), out);
    }

    @Test
    void offlineHudDropsTheZoomAndIgnoresC() throws Exception {
        String out = StandInGame.play("key J", "tick 45", "key C", "tick 20", "frame", "key J", "tick 20", "frame",
                "key C", "tick 20", "frame");
        assertEquals(List.of("fov=35.0", "fov=70.0", "fov=70.0"), fovs(out), out);
        // Only the first C sounds the harp; the one after the HUD goes offline is ignored.
        assertEquals(1, out.split("note_block.harp", -1).length - 1, out);
    }
}
