package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Hazard's fall gate: a free fall counts once over 3 blocks deep or faster than 0.6 a tick, not before. */
class HazardRuleTest {
    private static final String CARD = "IMPACT IMMINENT, ";

    private static String[] fall(String... then) throws Exception {
        String[] lines = {"fill -30 63 -30 30 63 30 minecraft:stone", "key J", "/vectorhud map", "tick 2",
                "player 0.5 72 0.5", "player 0.5 70 0.5", "motion 0 -0.5 0", "tick 1", "frame", // 2 deep, 0.5 a tick
                then[0], then[1], "tick 1", "frame"};
        return RadaltRuleTest.byFrame(StandInGame.play(lines));
    }

    @Test
    void aFallCountsByDepthOrBySpeed() throws Exception {
        String[] deep = fall("player 0.5 68 0.5", "motion 0 -0.35 0");   // 4 deep, slower
        String[] fast = fall("player 0.5 70 0.5", "motion 0 -0.7 0");    // still 2 deep, faster
        assertEquals(2, deep.length);
        assertFalse(deep[0].contains(CARD), deep[0]);
        assertTrue(deep[1].contains(CARD + "0.5S · 6M"), deep[1]);
        assertTrue(fast[1].contains(CARD + "0.4S · 8M"), fast[1]);
    }
}
