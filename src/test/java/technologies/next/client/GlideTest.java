/*
 * Plays elytra glides through StandInGame.play and reads GlidePath's search and escape readouts
 * from the frame text. One glide heads at a wall, and one crosses open floor with no wall.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Glide with GlidePath, elytra flight over terrain, played through the stand-in game. */
class GlideTest {
    @Test
    void aGlideTowardAWallGetsAnEscapeCorridor() throws Exception {
        // This is GROUND plus a glide from y 80 moving 1.5 a tick along +z. The frame after 3
        // ticks catches the search under way, and the frame 10 ticks later shows its result and
        // gates.
        String out = StandInGame.play(FlightTest.lines(FlightTest.GROUND, List.of(
                "player 0.5 80 0.5 0 10", "elytra on", "motion 0 -0.3 1.5", "tick 3", "frame", "tick 10", "frame")));
        assertTrue(out.contains("CALCULATING TRAJECTORY  [=-----------]"), "GlidePath searches first: " + out);
        assertTrue(out.contains("ESCAPE TRAJECTORY GENERATED  140M  · 10 GATES"), out);
        assertTrue(out.contains("GATE 01") && out.contains("02 · 29 M"), "gates are drawn on the path: " + out);
    }

    @Test
    void aGlideInOpenAirFromTheStartFindsNoDanger() throws Exception {
        String out = StandInGame.play("fill -30 63 -30 30 63 120 minecraft:stone", "key J", "/vectorhud map", "tick 2",
                "player 0.5 80 0.5 0 10", "elytra on", "motion 0 -0.3 1.5", "tick 3", "frame");
        // This is the same glide over the floor alone. Neither a TIGHT warning nor an escape
        // corridor may appear.
        assertFalse(out.contains("TIGHT") || out.contains("ESCAPE TRAJECTORY"), "unmeasured stations are no clearance: " + out);
    }
}
