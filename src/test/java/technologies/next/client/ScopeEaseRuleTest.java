package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Scope per tick: the zoom eases 30% of the way each tick, then settles and proves the FOV. */
class ScopeEaseRuleTest {
    @Test
    void theZoomEasesInThenSettlesAndIsProven() throws Exception {
        String out = TargetingTest.play("key C", "tick 1", "frame", "tick 20");
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).startsWith("[frame] fov=53.8 "), "70 / 1.3 after one tick: " + f.get(0));
        assertTrue(out.contains("[SCOPE] x2 settled — real FOV 70.0° -> 35.00° (expected 35.00°) OK"), out);
    }
}
