package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Impact's rules: a landing is predicted only for a real fall, terrain ahead only for walls, alerting under 3 s. */
class ImpactRuleTest {
    /** The flight gauge's terrain cell, shown while a wall lies ahead. */
    private static final Pattern TERRAIN_CELL = Pattern.compile("T, E, R, R, A, I, N, \\d+M, \\d+M");

    @Test
    void landingsNeedARealFallAndTerrainNeedsAWall() throws Exception {
        String[] f = RadaltRuleTest.byFrame(StandInGame.play("fill -30 63 -50 30 63 120 minecraft:stone",
                "fill -30 64 60 30 100 62 minecraft:stone", "key J", "/vectorhud map", "tick 2",
                "player 0.5 70 0.5", "player 0.5 68 0.5", "motion 0 -1 0", "tick 1", "frame",   // 2 blocks fallen
                "player 0.5 64 0.5", "tick 10",
                "player 0.5 90 0.5", "player 0.5 80 0.5", "motion 0 0.5 0", "tick 1", "frame",   // 10 fallen, rising
                "player 0.5 64 0.5", "tick 10", "elytra on",
                "player 0.5 80 -40.5 0 0", "motion 0 0 1.5", "tick 3", "frame",                  // wall 100 m: 3.3 s
                "player 0.5 80 0.5 0 10", "motion 0 -0.3 1.5", "tick 3", "frame",                // wall 61 m: 2.0 s
                "player 0.5 80 0.5 0 40", "motion 0 -1.2 1", "tick 3", "frame"));                // only the floor
        assertEquals(5, f.length);
        assertFalse(f[0].contains("DROP "), f[0]);
        assertFalse(f[1].contains("DROP "), f[1]);
        assertTrue(f[2].contains("T, E, R, R, A, I, N, 101M, 101M") && f[2].contains("T, I, M, E, 3.3S"),
                "a wall over 3 s away shows without alerting: " + f[2]);
        assertTrue(f[3].contains("TERRAIN AHEAD, 2.0S · 61M"), f[3]);
        assertTrue(f[4].contains("GLIDE PATH") && !TERRAIN_CELL.matcher(f[4]).find(), "the floor is no wall: " + f[4]);
    }
}
