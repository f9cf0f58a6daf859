/*
 * Grows and shrinks a cluster of markers near the player between frames and checks what the
 * structure scan reports each time. The report goes from nothing, to a generic structure, to a
 * village, to ended.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** StructScan's markers: three chests make a structure, a bell names a village, three empty probes end it. */
class StructScanRuleTest {
    @Test
    void markersDecideWhetherAndWhatAStructureIs() throws Exception {
        // A chest and a barrel make two markers. The chest added later tips it to STRUCTURE with
        // CHEST 3, so the barrel is counted under CHEST.
        String[] f = RadaltRuleTest.byFrame(StandInGame.play("fill -30 60 -30 30 63 30 minecraft:stone",
                "block 6 64 6 minecraft:chest", "block 8 64 6 minecraft:barrel", "key J", "/vectorhud map",
                "/vectorhud struct", "tick 2", "wait 300", "tick 5", "frame",               // two: nothing yet
                "block 8 64 8 minecraft:chest", "tick 50", "wait 300", "tick 2", "wait 1500", "tick 5", "frame",
                "block 4 64 8 minecraft:bell", "tick 50", "wait 300", "tick 2", "frame",
                "fill 4 64 6 8 64 8 minecraft:air", "tick 60", "wait 300", "tick 1", "frame", // fewer than three empty probes
                "tick 150", "wait 300", "tick 40", "frame"));
        assertEquals(5, f.length);
        assertFalse(f[0].contains("STRUCTURE SCAN"), f[0]);
        assertTrue(f[1].contains("◌ STRUCTURE SCAN — STRUCTURE  · CHEST 3"), f[1]);
        assertTrue(f[1].contains("[sound] vectorhud:vectorhud_scanning"), f[1]);
        assertTrue(f[2].contains("◌ STRUCTURE SCAN — VILLAGE"), "a bell is a definite find: " + f[2]);
        // The fill cleared every marker. The 60 ticks before this frame allow fewer than three
        // empty probes, and the further 150 ticks before the last frame reach the third.
        assertTrue(f[3].contains("◌ STRUCTURE SCAN — VILLAGE"), "two empty probes are not enough: " + f[3]);
        assertFalse(f[4].contains("STRUCTURE SCAN"), "three empty probes end the scan: " + f[4]);
    }
}
