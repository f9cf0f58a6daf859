package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** More of what the frame draws: the armour face in each form, and the friendly theme's gauges and tiles. */
class ArmourFaceTest {

    @Test
    void eachArmourReadoutFormDrawsAndDraftShowsTheFault() throws Exception {
        String out = StandInGame.play("equip chest minecraft:diamond_chestplate 1 500", "key J", "tick 45", "key K",
                "tick", "click Style", "click Armour readout", "frame", "click Armour readout", "frame",
                "click Armour readout", "frame", "click Done", "/vectorhud theme draft", "frame");
        List<String> f = StandInGame.frames(out);
        // Silhouette, reactor and tiles: the title and the reading column, each form its own geometry.
        for (String s : f) assertTrue(s.contains("I, T, Y, H, E, L, M, —, —, C, H, E, S, T, 5%, 5%, L, E, G, S"), out);
        assertEquals(3, new HashSet<>(StandInGame.frameVertices(out).subList(0, 3)).size(), out);
        assertTrue(f.get(2).contains("B, O, O, T, S, —, —, A, R, M, 8") && !f.get(1).contains("A, R, M, 8"), out);
        assertFalse(f.get(2).contains("S, Y, S, T, E, M"), out);
        assertTrue(f.get(3).contains("S, Y, S, T, E, M,  , E, R, R, O, R, OFFLINE"), out);
    }

    @Test
    void theFriendlyThemeDrawsTheGaugesAndTiles() throws Exception {
        String out = StandInGame.play("fill -30 63 -30 30 63 30 minecraft:stone", "key J", "/vectorhud map",
                "/vectorhud theme friendly", "equip chest minecraft:diamond_chestplate 1 500", "tick 45",
                "player 0.5 90 0.5", "motion 0 -1.5 0", "tick 2", "frame");
        // Radalt's column, then the gauge row's AGL cell and the armour tile, in friendly's own hand.
        assertTrue(out.contains("GROUND, GROUND, AGL, AGL, 26M, 26M, ARMOUR INTEGRITY"), out);
    }
}
