/*
 * Builds a wall or a cave around the player and reads the ops mode and contact level from the
 * frames before and after one change.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Tactician: the situation and the threats, and the rules they rest on. */
class TacticianRuleTest {
    @Test
    void aHostileInSightMeansCombatButOneBehindAWallOnlyAContact() throws Exception {
        // The stone wall at z 3 stands between the player and the zombie at z 6. Clearing it with
        // air gives the player sight of the zombie.
        List<String> f = StandInGame.frames(TargetingTest.play(
                "fill -3 64 3 3 67 3 minecraft:stone", "mob zombie 0.5 64 6", "tick 5", "frame",
                "fill -3 64 3 3 67 3 minecraft:air", "tick 1", "frame"));
        assertTrue(f.get(0).contains("CONTACTS, CONTACTS, 1, 1, LOW") && f.get(0).contains("OPS MODE, PATROL"), f.get(0));
        assertTrue(f.get(1).contains("CONTACTS, CONTACTS, 1, 1, HIGH") && f.get(1).contains("OPS MODE, COMBAT"), f.get(1));
    }

    @Test
    void fortyTicksUndergroundMakeCaveOps() throws Exception {
        // A stone floor at y 39 and a roof at y 43 enclose the player at y 40. After 39 ticks the
        // mode is still patrol, and after 41 ticks it is cave ops.
        List<String> f = StandInGame.frames(StandInGame.play(
                "fill -6 39 -6 6 39 6 minecraft:stone", "fill -6 43 -6 6 43 6 minecraft:stone",
                "player 0.5 40 0.5", "key J", "/vectorhud map", "tick 39", "frame", "tick 2", "frame"));
        assertTrue(f.get(0).contains("OPS MODE, PATROL"), f.get(0));
        assertTrue(f.get(1).contains("OPS MODE, CAVE OPS"), f.get(1));
    }
}
