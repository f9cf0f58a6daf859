/*
 * Prepends a fixed world, with the HUD on and the map open, to each script. It then checks the
 * lock, mark plate, damage number and alert in the printed frames and sounds.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Targeting: lock, marks, damage numbers and scan glow, played through the stand-in game. */
class TargetingTest {
    /**
     * Stone slab, HUD on with key J, map opened, then 45 ticks before each test's own lines.
     */
    private static final String[] WORLD = {
        "fill -16 63 -16 16 63 16 minecraft:stone", "key J", "/vectorhud map", "tick 45"};

    static String play(String... lines) throws Exception {
        String[] all = new String[WORLD.length + lines.length];
        System.arraycopy(WORLD, 0, all, 0, WORLD.length);
        System.arraycopy(lines, 0, all, WORLD.length, lines.length);
        return StandInGame.play(all);
    }


    @Test
    void aHostileIsGlowedLockedMarkedAndItsDamageShown() throws Exception {
        String out = play("/vectorhud glow", "mob zombie 0.5 64 6", "tick 10", "hurt 2 12.5", "tick 1", "frame");
        assertTrue(out.contains("[sound] vectorhud:vectorhud_combat"), "a fresh glowing hostile raises the alert: " + out);
        String f = StandInGame.frames(out).get(0);
        assertTrue(f.contains("LOCK, Zombie"), "locked: " + f);
        assertTrue(f.contains("THREAT LEVEL: "), "the lock's mark carries its plate: " + f);
        // The 12.5 hit is drawn whole as -12, while WorldPassTest's hit of 3 shows as -3.0.
        assertTrue(f.contains("text=[-12, "), "a hit of 10 or more shows whole: " + f);
    }

    @Test
    void aNeutralLocksOnlyDeadAheadWhileAHostileLocksInTheCone() throws Exception {
        // The cow is 1 block aside and 5.5 ahead of the player, so atan(1/5.5) is about 10.3
        // degrees, the yaw the second line turns to.
        String out = play("mob cow 1.5 64 6", "tick 12", "frame",      // ~10 degrees off: ignored
                "player 0.5 64 0.5 -10.3 9.3", "tick 12", "frame",       // dead ahead: locked
                "mob zombie -0.5 64 6", "player 0.5 64 0.5 0 0", "tick 12", "frame");
        List<String> f = StandInGame.frames(out);
        assertFalse(f.get(0).contains("COW"), f.get(0));
        assertTrue(f.get(1).contains("PASSIVE CO"), f.get(1));
        assertTrue(f.get(2).contains("LOCK, Zombie"), f.get(2));
    }

    @Test
    void aLockBeyondSixteenNearerHostilesKeepsItsMarkAndPlate() throws Exception {
        List<String> lines = new ArrayList<>();
        // k % 8 steps the angle from 35 to 70 degrees in fives, with the first eight on one side.
        // The lock target at z 8.5 lies 8 blocks ahead, beyond all sixteen.
        for (int k = 0; k < 16; k++) {     // 5 m off, 35 to 70 degrees aside: marked, outside the lock cone
            double a = Math.toRadians(35 + 5 * (k % 8)), side = k < 8 ? -1 : 1;
            lines.add(String.format(Locale.ROOT, "mob zombie %.2f 64 %.2f", 0.5 + side * 5 * Math.sin(a), 0.5 + 5 * Math.cos(a)));
        }
        lines.addAll(List.of("mob zombie 0.5 64 8.5", "tick 12", "frame"));
        String f = StandInGame.frames(play(lines.toArray(String[]::new))).get(0);
        assertTrue(f.contains("LOCK, Zombie") && f.contains("THREAT LEVEL: "), f);
    }

    @Test
    void aLockOutOfSightIsHeldForItsGraceThenLost() throws Exception {
        // The player turns away after 10 ticks. The lock still shows 11 ticks later and is gone 2
        // ticks after that, so the grace ends between those two frames.
        String out = play("mob zombie 0.5 64 6", "tick 10", "player 0.5 64 0.5 180 0",
                "tick 11", "frame", "tick 2", "frame");
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).contains("LOCK, Zombie"), f.get(0));
        assertTrue(f.get(1).contains("NO TARGET"), f.get(1));
    }
}
