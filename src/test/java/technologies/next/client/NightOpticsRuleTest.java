/*
 * Sets time or weather through TargetingTest.play and checks when the nightvision sound is heard
 * and how frame vertex counts change. Splitting the output on "[frame]" groups each sound with the
 * frame that follows it. In the first test, parts[0] holds the text before the first frame, and
 * parts[1] the text between the first and second frames.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** NightOptics: darkness engages the AUTO optics, with the debounce and the sky-darkness rule. */
class NightOpticsRuleTest {
    private static final String ENGAGED = "[sound] vectorhud:vectorhud_nightvision";

    @Test
    void autoOpticsEngageAfterTenDarkTicksAndLeaveAfterThirtyBright() throws Exception {
        // At time 18000, 9 dark ticks do not engage the optics, but the 10th tick does. After
        // switching to time 6000, 29 bright ticks keep them, and 7 more ticks (36 in all) cover
        // the disengage and fade.
        String out = TargetingTest.play("time 18000", "tick 9", "frame", "tick 1", "frame",
                "time 6000", "tick 29", "frame", "tick 7", "frame");
        String[] parts = out.split("\\[frame]");
        assertFalse(parts[0].contains(ENGAGED), out);
        assertTrue(parts[1].contains(ENGAGED), out);
        List<Integer> v = StandInGame.frameVertices(out);
        // Engaging the optics adds exactly 4 vertices, one quad, between the first two frames.
        assertEquals(4, v.get(1) - v.get(0), "the optics quad: " + v);
        assertEquals(v.get(1), v.get(2), "29 bright ticks keep it: " + v);
        assertEquals(v.get(0), v.get(3), "30 bright ticks and the fade end it: " + v);
    }

    @Test
    void atDuskAThunderstormDarkensTheSkyEnoughWhereAClearSkyDoesNot() throws Exception {
        // At time 12800 a clear sky engages nothing in 15 ticks. After thunder, the sound turns up
        // in the text after that frame.
        String out = TargetingTest.play("time 12800", "tick 15", "frame", "weather thunder", "tick 10");
        String[] parts = out.split("\\[frame]");
        assertFalse(parts[0].contains(ENGAGED), out);
        assertTrue(parts[1].contains(ENGAGED), out);
    }

    @Test
    void thermalAddsTheHeatSilhouettesOfLivingThings() throws Exception {
        List<Integer> v = StandInGame.frameVertices(TargetingTest.play("mob cow 2.5 64 6",
                "key N", "tick 10", "frame", "key N", "tick 10", "frame"));
        // The second N press must draw more vertices than the first, which the message reads as
        // thermal's mask laid over night vision.
        assertTrue(v.get(1) > v.get(0), "thermal draws the mask over night vision: " + v);
    }
}
