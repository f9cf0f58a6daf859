package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Route's arrival radius: under 2.5 blocks across from the waypoint's centre and under 4 up or down. */
class RouteRuleTest {
    @Test
    void arrivalNeedsToBeCloseAcrossAndInHeight() throws Exception {
        // the waypoint is 20 64 0 (typed at y 64): its centre is 20.5 64.5 0.5
        String[] f = RadaltRuleTest.byFrame(StandInGame.play("fill -30 63 -30 30 63 30 minecraft:stone", "key J",
                "/vectorhud map", "tick 2", "/vectorhud route 20 0",
                "player 23.1 64 0.5", "tick 1", "frame",     // 2.6 across
                "player 22.9 60 0.5", "tick 1", "frame",     // 2.4 across, 4.5 below
                "player 22.9 61 0.5", "tick 1", "frame"));   // 2.4 across, 3.5 below
        assertEquals(3, f.length);
        assertFalse(f[0].contains("ARRIVED"), f[0]);
        assertFalse(f[1].contains("ARRIVED"), f[1]);
        assertTrue(f[2].contains("ROUTE WAYPOINT — ARRIVED") && f[2].contains("[sound] minecraft:block.note_block.bell"), f[2]);
    }
}
