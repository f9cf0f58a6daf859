package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** OreScan's ranking: the most valuable ore within 20 blocks is the target, and only rank 4 and up is announced. */
class OreScanRuleTest {
    private static final String CUE = "[sound] vectorhud:vectorhud_heat";

    @Test
    void theRarestOreInReachWinsOverNearerCommonOnes() throws Exception {
        String[] f = RadaltRuleTest.byFrame(StandInGame.play("fill -30 60 -30 30 63 30 minecraft:stone",
                "block 1 62 1 minecraft:coal_ore", "block 2 62 0 minecraft:gold_ore",
                "block 0 62 21 minecraft:diamond_ore",                       // 21.1 away: out of reach
                "key J", "/vectorhud map", "/vectorhud orescan", "tick 2", "wait 300", "tick 1", "frame",
                "block 0 62 19 minecraft:emerald_ore",                       // 19.1 away, behind the coal and gold
                "tick 31", "wait 300", "tick 1", "frame"));
        assertEquals(2, f.length);
        assertFalse(f[0].contains(CUE), "gold is rank 3, the diamond is out of reach: " + f[0]);
        assertTrue(f[1].contains(CUE), "the emerald ranks above the nearer coal and gold: " + f[1]);
    }
}
