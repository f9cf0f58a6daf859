package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Radalt's rules: damage tiers against health, the surfaces it names, and when it stands down. */
class RadaltRuleTest {
    private static final String BEEP = "[sound] minecraft:block.note_block.bass"; // Alerts' ground-proximity tone

    /** What the game printed up to each frame, after the frame before it. */
    static String[] byFrame(String out) {
        List<String> f = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (String line : out.split("\n")) {
            b.append(line).append('\n');
            if (line.startsWith("[frame] ")) {
                f.add(b.toString());
                b.setLength(0);
            }
        }
        return f.toArray(String[]::new);
    }

    @Test
    void theTierFollowsTheDamageAgainstHealth() throws Exception {
        // each drop starts from the ground, sinking at 0.5 a tick; the first 3 blocks of a fall are free
        String[] f = byFrame(StandInGame.play("fill -10 63 -10 10 63 10 minecraft:stone", "key J", "/vectorhud map",
                "tick 2", "motion 0 -0.5 0",
                "player 0.5 74 0.5", "tick 2", "frame",                                       // -7 of 20: tier 1
                "player 0.5 64 0.5", "tick 8", "player 0.5 80 0.5", "tick 2", "frame",        // -13 of 20: tier 2
                "player 0.5 64 0.5", "tick 8", "player 0.5 90 0.5", "tick 2", "frame",        // -23 of 20: tier 3
                "player 0.5 64 0.5", "tick 8", "health 10", "player 0.5 74 0.5", "tick 2", "frame")); // -7 of 10
        assertEquals(4, f.length);
        assertTrue(f[0].contains("−7 HP") && !f[0].contains(BEEP), "tier 1 reads, no alarm: " + f[0]);
        assertTrue(f[1].contains("−13 HP") && f[1].contains(BEEP), "tier 2 sounds the caution: " + f[1]);
        assertTrue(f[2].contains("LETHAL −23") && f[2].contains("BRACE FOR IMPACT"), f[2]);
        assertTrue(f[3].contains("−7 HP") && f[3].contains(BEEP), "half of 10 is tier 2: " + f[3]);
    }

    @Test
    void itNamesTheSurfaceBelowAndStandsDownNearTheGround() throws Exception {
        String[] f = byFrame(StandInGame.play("fill -10 63 -10 10 63 10 minecraft:stone",
                "block 30 63 30 minecraft:water", "block -30 63 -30 minecraft:lava", "key J", "/vectorhud map",
                "tick 2", "motion 0 -0.5 0",
                "player 30.5 140 30.5", "tick 2", "frame",      // water far below: the fall is nulled
                "player -29.5 80 -29.5", "tick 2", "frame",     // lava: lethal whatever the height
                "player 60.5 80 60.5", "tick 2", "frame",       // nothing below
                "player 0.5 68 0.5", "tick 8", "frame",         // under 6 blocks up
                "player 0.5 90 0.5", "motion 0 0.5 0", "tick 8", "frame")); // climbing
        assertEquals(5, f.length);
        assertTrue(f[0].contains("76M, 76M, ▼10 M/S   2.3S") && f[0].contains("WATER — FALL NULLED"), f[0]);
        assertTrue(f[1].contains("16M, 16M, ▼10 M/S   0.8S") && f[1].contains(", LAVA, "), f[1]);
        assertTrue(f[2].contains("N, O,  , S, U, R, F, A, C, E"), "NO SURFACE: " + f[2]);
        assertFalse(f[3].contains("▼"), f[3]);
        assertFalse(f[4].contains("▼"), f[4]);
    }
}
