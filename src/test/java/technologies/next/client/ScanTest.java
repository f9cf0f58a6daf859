package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** HoloMap, StructScan and OreScan on a small world, played through the stand-in game. */
class ScanTest {
    @Test
    void holoMapBuildsTheTerrainAround() throws Exception {
        String out = StandInGame.play("fill -30 60 -30 30 63 30 minecraft:stone", "key J", "tick 5", "wait 1500",
                "tick 2", "frame");
        // The face count is read from the publish line; a missing line fails find() before
        // parseInt runs.
        Matcher m = Pattern.compile("first frame published: (\\d+) faces").matcher(out);
        assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0, out);
        assertTrue(out.contains("HOLOMAP · "), out);
    }

    @Test
    void structScanNamesADungeonFromItsSpawnerAndChests() throws Exception {
        // The spawner and both chests stand on the slab's top at y 64, within the scan's reach of
        // the player.
        String out = StandInGame.play("fill -30 60 -30 30 63 30 minecraft:stone", "block 6 64 6 minecraft:spawner",
                "block 8 64 6 minecraft:chest", "block 8 64 8 minecraft:chest", "key J", "/vectorhud map",
                "/vectorhud struct", "tick 2", "wait 300", "tick 2", "wait 1500", "tick 2", "frame");
        assertTrue(out.contains("[sound] vectorhud:vectorhud_scanning"), out);
        assertTrue(out.contains("◌ STRUCTURE SCAN — DUNGEON  · CHEST 2  · SPAWNER 1"), out);
    }

    @Test
    void oreScanFindsAndOutlinesOreNearby() throws Exception {
        // The ore at 3 62 3 sits inside the stone. Issuing orescan a second time turns the scan
        // off, so the second frame should draw fewer vertices than the first.
        String out = StandInGame.play("fill -30 60 -30 30 63 30 minecraft:stone", "block 3 62 3 minecraft:diamond_ore",
                "player 0.5 64 0.5 0 45", "key J", "/vectorhud map", "/vectorhud orescan", "tick 2", "wait 300",
                "tick 2", "frame", "/vectorhud orescan", "tick 1", "frame");
        assertTrue(out.contains("[sound] vectorhud:vectorhud_heat"), "a rare find is announced: " + out);
        var v = StandInGame.frameVertices(out);
        assertTrue(v.get(0) > v.get(1), "the vein is outlined while the scan is on: " + v);
    }
}
