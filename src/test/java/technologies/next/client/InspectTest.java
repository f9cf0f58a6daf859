/*
 * Checks the inspect readout in frame text. With the HUD online (key J then 45 ticks),
 * right-clicking a zombie shows its HP, armor and distance. A sneaking right-click on a block
 * shows its position and hardness. Clicks made before J, a block click without sneaking, and a
 * click on a minecart add no readout.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Right-click a mob, or sneak and right-click a block, for the inspect readout. */
class InspectTest {

    @Test
    void rightClickAMobAndSneakClickABlockGiveTheReadout() throws Exception {
        // The trailing 14.6 on the mob line pairs with the HP 15/20 expected in the first frame.
        // The block readout needs "sneak on" before "use 1 63 0".
        String out = StandInGame.play("key J", "tick 45", "mob zombie 3 64 0.5 14.6", "use 2", "tick", "frame",
                "block 1 63 0 minecraft:stone", "sneak on", "use 1 63 0", "tick", "frame");
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).matches(".*Z, O, M, B, I, E, HP 15/20 · ARMOR \\d+ · 2\\.5M.*"), out);
        assertTrue(f.get(1).contains("S, T, O, N, E, POS 1, 63, 0 · HARDNESS 1.5"), out);
    }

    @Test
    void noReadoutOfflineForAPlainBlockClickOrANonLivingEntity() throws Exception {
        // The readout lasts 110 ticks, so one set before J would still show 45 ticks later.
        String out = StandInGame.play("mob zombie 3 64 0.5", "use 2", "key J", "tick 45", "frame",
                "block 1 63 0 minecraft:stone", "use 1 63 0", "mob minecart 2 64 0.5", "use 3", "tick", "frame");
        List<String> f = StandInGame.frames(out);
        // The minecart's spawn line must be in the output, so its missing readout cannot come from
        // a missing entity.
        assertTrue(out.contains("[entity] 3 minecart"), out);
        assertFalse(f.get(0).contains(" · ARMOR "), out);
        assertFalse(f.get(1).contains("HARDNESS") || f.get(1).contains(" · ARMOR "), out);
    }
}
