/*
 * Each test plays scripted lines through TargetingTest.play and reads the printed output. Sound
 * cues are searched anywhere in it. Frame text is checked frame by frame, in the order the frames
 * were printed.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Awareness: hurt, fire, death and its position, projectiles, creeper, hostile behind, kill feed. */
class AwarenessTest {
    /**
     * This hat sound is the beep paired with the PROJECTILE INBOUND line, so it must be absent
     * whenever that warning is.
     */
    private static final String BEEP = "[sound] minecraft:block.note_block.hat";

    @Test
    void hurtFireAndDeathAreReportedAndTheDeathPositionKept() throws Exception {
        // Lava at the player's block gives the first frame its ignition warning. Dying at 5,64,5
        // logs that spot, which route death finds after health is restored.
        String out = TargetingTest.play("hurt self 4", "tick 1",
                "block 0 64 0 minecraft:lava", "tick 2", "frame", "block 0 64 0 minecraft:air",
                "player 5 64 5", "health 0", "tick 2", "frame",
                "health 20", "player 0.5 64 0.5", "tick 1", "/vectorhud route death");
        assertTrue(out.contains("[sound] vectorhud:vectorhud_hurt"), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_fire"), out);
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).contains("IGNITION"), f.get(0));
        assertTrue(f.get(1).contains("DEATH — position logged"), f.get(1));
        assertTrue(out.contains("[chat] §b[ROUTE]§f 死亡地点へ誘導開始"), "route death finds the logged position: " + out);
    }

    @Test
    void incomingFireCreeperRearHostileAndKillsAreCalledOut() throws Exception {
        // Each group of lines sets up one cue: an inbound arrow, a nearby creeper, a zombie behind
        // the player, and a zombie downed by the closing hurt.
        String out = TargetingTest.play("mob arrow 0.5 65 10", "motion 2 0 0 -1.5", "tick 1", "frame",
                "mob creeper 3 64 0", "tick 5",
                "mob zombie 0.5 64 -5", "tick 5",
                "mob zombie 0.5 64 4", "tick 10", "hurt 5 20", "tick 2", "frame");
        List<String> f = StandInGame.frames(out);
        assertTrue(out.contains(BEEP) && f.get(0).contains("PROJECTILE INBOUND"), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_creeper"), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_behind_mob"), out);
        assertTrue(f.get(1).contains("KILL  ZOMBIE"), "the player's blow that downs it is a kill: " + f.get(1));
    }

    @Test
    void aHitPrunedSweepsLaterStillMakesTheDownAKillWithinItsWindow() throws Exception {
        // The blow at tick 115 is 85 ticks old at the prune on tick 200; the mob goes down at 90, from afar.
        String out = TargetingTest.play("mob zombie 0.5 64 4", "tick 70", "attack 2",
                "player 0.5 64 -10 180 0", "tick 88", "hurt 2 30", "tick 2", "frame");
        // Only one frame is printed, so the kill must already show there.
        String f = StandInGame.frames(out).get(0);
        assertTrue(f.contains("KILL  ZOMBIE"), f);
    }

    @Test
    void arrowsAtRestOrFlyingAwayAreNoThreat() throws Exception {
        String out = TargetingTest.play("mob arrow 0.5 65 10", "mob arrow 0.5 65 -10", "motion 3 0 0 -1.5",
                "tick 1", "frame");
        // Neither arrow may set off the beep or the warning line.
        assertFalse(out.contains(BEEP), out);
        assertFalse(out.contains("PROJECTILE INBOUND"), out);
    }

    @Test
    void underFairPlayAHostileBehindCountsOnlyOnceHurt() throws Exception {
        // With server fair play on, a zombie behind the player for ten ticks gives no cue; once
        // the player is hurt, the cue follows.
        String out = TargetingTest.play("server on", "mob zombie 0.5 64 -5", "tick 10", "frame",
                "hurt self 1", "tick 5");
        // Only the text before the first frame is searched, so the later cue does not count here.
        assertFalse(out.substring(0, out.indexOf("[frame]")).contains("behind_mob"), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_behind_mob"), out);
    }
}
