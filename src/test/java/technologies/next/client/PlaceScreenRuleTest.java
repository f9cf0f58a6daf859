/*
 * Checks HudPlace on a fixed 427x240 screen against the shared HudConfig.get() object. Each test
 * starts from an empty placeOffsets map with layoutBySituation off, and the earlier values are put
 * back afterward. centre reads a part's rectangle through HudPlace.rect. The tests compare centres
 * before and after move, and read the stored offsets after addUser and reset.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HudPlace.move, which the layout editor's drags and nudges go through: the part follows, clamped on screen. */
class PlaceScreenRuleTest {
    /**
     * These are the screen width and height passed to every rect and move call. The 12 px clamp is
     * checked against W.
     */
    private static final int W = 427, H = 240;
    /**
     * HudConfig.get() is shared, so its earlier offsets map and flag are kept here and restored in
     * restoreOffsets. Other tests then see them unchanged.
     */
    private Map<String, float[]> before;
    private boolean bySituation;

    @BeforeEach
    void freshOffsets(@TempDir Path dir) throws Exception {
        // Points FMLPaths at the temp directory and creates its config folder before
        // HudConfig.get() is first read here.
        FMLPaths.loadAbsolutePaths(dir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        before = HudConfig.get().placeOffsets;
        bySituation = HudConfig.get().layoutBySituation;
        HudConfig.get().placeOffsets = new LinkedHashMap<>();
        // Seats stay on the ground layout, so only the offsets under test move a part.
        HudConfig.get().layoutBySituation = false;
    }

    @AfterEach
    void restoreOffsets() {
        HudConfig.get().placeOffsets = before;
        HudConfig.get().layoutBySituation = bySituation;
    }

    /**
     * Fails unless rect returns true. It then averages r[0] with r[2] for x and r[1] with r[3] for
     * y.
     */
    private static float[] centre(HudLayout.Part p) {
        float[] r = new float[4];
        assertTrue(HudPlace.rect(p, W, H, r), p.key);
        return new float[] {(r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f};
    }

    @Test
    void aTiltedPartFollowsTheDragExactly() {
        float[] c = centre(HudLayout.Part.VITALS);
        // The drag of 10, -7 stays on screen, so move returns false and VITALS' centre shifts by
        // exactly 10, -7.
        assertFalse(HudPlace.move(HudLayout.Part.VITALS, 10f, -7f, W, H));
        float[] d = centre(HudLayout.Part.VITALS);
        assertEquals(c[0] + 10f, d[0], 1e-3);
        assertEquals(c[1] - 7f, d[1], 1e-3);
    }

    @Test
    void theCentreStaysTwelvePixelsInsideAndAPinnedAxisDoesNotMove() {
        // A 1000 px drag returns true, and the centre stops 12 px inside the right edge, at 427 -
        // 12 = 415.
        assertTrue(HudPlace.move(HudLayout.Part.OMEGA, 1000f, 0f, W, H));
        assertEquals(W - 12f, centre(HudLayout.Part.OMEGA)[0], 1e-3);
        float[] t = centre(HudLayout.Part.TAPE);
        // TAPE's vertical axis is pinned. A 30 px downward drag returns false, leaves its centre y
        // where it was, and stores 0 as its y offset.
        assertFalse(HudPlace.move(HudLayout.Part.TAPE, 0f, 30f, W, H));
        assertEquals(t[1], centre(HudLayout.Part.TAPE)[1], 1e-3);
        assertEquals(0f, HudConfig.get().placeOffsets.get("tape")[1]);
    }

    @Test
    void storedOffsetsStopAtSixTenthsOfTheScreen() {
        // Five adds of 0.3 and -0.3 would reach 1.5 and -1.5, but the stored offsets hold at 0.6
        // and -0.6.
        for (int i = 0; i < 5; i++) HudPlace.addUser(HudLayout.Part.MAP, 0.3f, -0.3f);
        float[] o = HudConfig.get().placeOffsets.get("map");
        assertEquals(0.6f, o[0]);
        assertEquals(-0.6f, o[1]);
        // Resetting the only moved part leaves no part moved, so anyMoved is false.
        HudPlace.reset(HudLayout.Part.MAP);
        assertFalse(HudPlace.anyMoved());
    }
}
