package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Ballistics' rules: a bow predicts once drawn past 0.12 power, its speed follows the draw, a mob in the path is hit first. */
class BallisticsRuleTest {
    @Test
    void theDrawSetsThePredictionAndAMobInThePathStopsIt() throws Exception {
        String[] f = RadaltRuleTest.byFrame(StandInGame.play(FlightTest.lines(FlightTest.GROUND, List.of(
                "/vectorhud arc", "player 0.5 64 0.5 0 -5", "equip mainhand minecraft:bow",
                "equip offhand minecraft:arrow 8", "use 0 63 5",
                "tick 3", "frame",                              // power 0.11: no prediction
                "tick 1", "frame",                              // power 0.15: a weak arrow drops short
                "tick 30", "frame",                             // full draw
                "mob zombie 0.5 64 12", "tick 1", "frame"))));
        assertEquals(4, f.length);
        assertFalse(f[0].contains("m ・ "), f[0]);
        assertTrue(f[1].contains("4.3m ・ 0.5s"), f[1]);
        assertTrue(f[2].contains("42.6m ・ 0.8s"), f[2]);
        assertTrue(f[3].contains("10.9m ・ 0.2s"), f[3]);
    }
}
