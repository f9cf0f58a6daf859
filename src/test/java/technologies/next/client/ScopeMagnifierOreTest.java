/*
 * Drives the shared targeting world through scope, lock and ore scan steps and compares a frame
 * before and after each. Each centre readout is seen appearing and, where a later key applies,
 * going away.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** The centre parts SuperiorHud.render draws: the scope readout, the lock's magnifier and the ore inset. */
class ScopeMagnifierOreTest {

    @Test
    void theScopeReadsTheSightedBlockAndTarget() throws Exception {
        List<String> f = StandInGame.frames(TargetingTest.play("fill -2 64 20 2 67 20 minecraft:oak_planks",
                "mob zombie 0.5 64 6", "tick 2", "frame", "key C", "tick 20", "frame"));
        assertFalse(f.get(0).contains("OAK PLANKS"), f.get(0));
        assertTrue(f.get(1).contains("×2, ×2, OAK PLANKS, OAK PLANKS, 19.5M  0 65 20"), f.get(1));
        assertTrue(f.get(1).contains("ZOMBIE, ZOMBIE, 4.9M  HP 20/20"), f.get(1));
    }

    @Test
    void theMagnifierShowsTheLockUnscoped() throws Exception {
        // The first frame comes before the zombie exists. The third, after key C and 20 ticks of
        // zoom, no longer shows the magnifier, which is drawn only unscoped.
        List<String> f = StandInGame.frames(TargetingTest.play("frame", "mob zombie 0.5 64 6", "tick 12", "frame",
                "key C", "tick 20", "frame"));
        assertFalse(f.get(0).contains("DANGER"), f.get(0));
        assertTrue(f.get(1).contains("ZOMBIE 5.5M — DANGER"), f.get(1));
        assertFalse(f.get(2).contains("DANGER"), f.get(2));
    }

    @Test
    void theOreInsetShowsTheNearestOreOutOfBattle() throws Exception {
        List<String> f = StandInGame.frames(TargetingTest.play("block 2 62 3 minecraft:gold_ore", "frame",
                "/vectorhud orescan", "tick 2", "wait 300", "tick 1", "frame", "key B", "tick 1", "frame"));
        assertFalse(f.get(0).contains("GOLD ORE"), f.get(0));
        // The bracket gives the ore's height against the player's: the ore at y 62 reads -2 for a
        // player standing at y 64.
        assertTrue(f.get(1).contains("GOLD ORE  4M  Y62 (-2)"), f.get(1));
        assertFalse(f.get(2).contains("GOLD ORE"), f.get(2));
    }
}
