/*
 * Switches world modules on one by one in a single run and compares vertex counts between
 * consecutive frames. Each module must add to what the previous frame drew, and turning the HUD
 * off must bring the count to zero.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** The world pass (onRenderLevel) as a whole, played through the stand-in game. */
class WorldPassTest {
    @Test
    void eachWorldModuleDrawsWhenItsStateAsksAndNoneOffline() throws Exception {
        // Each module is enabled after the previous frame, so each difference is that module's own
        // drawing.
        String out = StandInGame.play(
                "fill -16 63 -16 16 63 16 minecraft:stone", "key J", "/vectorhud map", "tick 45",
                "frame",
                "/vectorhud route 12 0", "tick 1", "frame",                        // Route: footprints + column
                "/vectorhud orescan", "block 3 62 3 minecraft:diamond_ore",
                "tick 1", "wait 1000", "tick 1", "frame",                           // OreScan: the vein
                "key N", "tick 10", "frame",                                       // NightOptics: the optics quad
                "mob zombie 0.5 64 6", "tick 2", "hurt 2 3", "tick 1", "frame",    // Targeting: bars, damage number
                "key J", "tick 10", "frame");
        // One count per frame command, six in all, in script order.
        List<Integer> v = StandInGame.frameVertices(out);
        assertEquals(6, v.size(), out);
        assertTrue(v.get(1) > v.get(0), "route draws: " + v);
        assertTrue(v.get(2) > v.get(1), "ore scan draws: " + v);
        assertTrue(out.contains("[actionbar] OPTICS · NIGHT\n[sound] vectorhud:vectorhud_nightvision"), out);
        // The night optics add exactly 4 vertices, one quad over the screen.
        assertEquals(4, v.get(3) - v.get(2), "night optics draws its full-screen quad: " + v);
        assertTrue(v.get(4) > v.get(3), "the target's bar and mark draw: " + v);
        // The hit of 3 is printed with a decimal, as -3.0.
        assertTrue(out.contains("text=[-3.0, "), "the damage number is drawn in the world first: " + out);
        assertEquals(0, v.get(5), "offline, nothing draws: " + v);
    }
}
