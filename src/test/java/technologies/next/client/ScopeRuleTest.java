package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7, Scope: the zoom eases in per tick, settles (and proves the FOV), and drops when the HUD goes offline. */
class ScopeRuleTest {
    @Test
    void theZoomEasesInSettlesAndDropsOffline() throws Exception {
        String out = TargetingTest.play("key C", "tick 1", "frame", "tick 20", "frame", "key J", "tick 20", "frame");
        List<String> f = TargetingTest.frames(out);
        assertTrue(f.get(0).startsWith("[frame] fov=53.8 "), "one tick eases 30% of the way: " + f.get(0));
        assertTrue(f.get(1).startsWith("[frame] fov=35.0 "), f.get(1));
        assertTrue(out.contains("[SCOPE] x2 settled — real FOV 70.0° -> 35.00° (expected 35.00°) OK"), out);
        assertTrue(f.get(2).startsWith("[frame] fov=70.0 "), f.get(2));
    }
}
