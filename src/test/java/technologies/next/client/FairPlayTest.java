/*
 * Plays scripts through StandInGame and checks which sounds and readouts appear. The main case
 * runs one shared script twice, once after "server off" and once after "server on". Each held
 * feature's mark must show in the local run and must be missing from the server run. Two further
 * tests cover other cases. On a server, a zombie behind a stone wall appears only after the wall
 * is cleared. With serverFairPlay set false in the config, scan glow sounds on a server.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** FairPlay: on a multiplayer server the held features stay off and walls hide entities. */
class FairPlayTest {
    /** Every held feature switched on, with something for each to find. */
    private static final String[] HELD = {
        "fill -16 63 -16 16 63 16 minecraft:stone", "key J", "/vectorhud map",
        "/vectorhud glow", "/vectorhud players", "/vectorhud orescan", "/vectorhud struct", "/vectorhud arc",
        "equip mainhand minecraft:snowball", "block 3 62 3 minecraft:diamond_ore", "block 5 60 5 minecraft:spawner",
        "mob player 3 64 6", "mob zombie -3 64 6", "tick 45", "wait 1000", "tick 1", "frame"};

    /**
     * Puts first at index 0 and copies rest after it, so a mode line such as "server on" runs
     * before the whole HELD script in one varargs call.
     */
    private static String play(String first, String... rest) throws Exception {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return StandInGame.play(all);
    }

    @Test
    void heldFeaturesRunInALocalWorldAndStayOffOnAServer() throws Exception {
        // Both runs use the identical HELD script, so any mark that differs between them comes
        // from the server line alone.
        String local = play("server off", HELD);
        String server = play("server on", HELD);
        List<String> marks = List.of(
                "[sound] vectorhud:vectorhud_combat",     // scan glow
                "PLAYER  6M",                              // nearby players
                "[sound] vectorhud:vectorhud_heat",       // ore scan
                "STRUCTURE SCAN — DUNGEON",                // structure scan
                "m ・ ");                                   // ballistics' impact readout
        // The check runs mark by mark, so a failure names the feature that broke the rule and
        // dumps the whole output for that run.
        for (String m : marks) {
            assertTrue(local.contains(m), m + " locally: " + local);
            assertFalse(server.contains(m), m + " on a server: " + server);
        }
    }

    @Test
    void onAServerAnEntityBehindAWallIsNotSeenUntilTheWallGoes() throws Exception {
        // frames splits the output per frame. f.get(0) is drawn with the stone slab at z 3 between
        // the player and the zombie at z 6. f.get(1) is drawn after the slab is filled with air
        // and 6 ticks pass.
        List<String> f = StandInGame.frames(TargetingTest.play("server on",
                "fill -3 64 3 3 67 3 minecraft:stone", "mob zombie 0.5 64 6", "tick 10", "frame",
                "fill -3 64 3 3 67 3 minecraft:air", "tick 6", "frame"));
        assertFalse(f.get(0).contains("Zombie"), f.get(0));
        assertTrue(f.get(1).contains("Zombie"), f.get(1));
    }

    @Test
    void withFairPlaySwitchedOffTheyRunOnAServerToo() throws Exception {
        // withConfig writes serverFairPlay false and scanGlow true into a fresh directory, and
        // play on that directory starts from those settings. The combat sound then shows scan glow
        // ran even after "server on".
        Path dir = StandInGame.withConfig("{\"serverFairPlay\": false, \"scanGlow\": true}");
        String out = StandInGame.play(dir, "server on", "key J", "tick 45", "mob zombie 0.5 64 6", "tick 10");
        assertTrue(out.contains("[sound] vectorhud:vectorhud_combat"), out);
    }
}
