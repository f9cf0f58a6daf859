package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/**
 * onOverlayPre's rules: the crosshair goes with hideVanillaCrosshair or the scope, even with the vanilla HUD kept;
 * replaceVanillaHud decides the hotbar and the bars; the chat panel always draws.
 */
class OverlayRuleTest {
    @Test
    void crosshairHotbarAndBarsFollowTheirSettings() throws Exception {
        Path dir = StandInGame.withConfig("{\"hideVanillaCrosshair\": false}");
        String out = StandInGame.play(dir, "key J", "tick 45", "frame", "key C", "tick 5", "frame",
                "/vectorhud vanilla", "frame", "key C", "key C", "key C", "key C", "tick 30", "frame");
        List<String> cancelled = out.lines().filter(l -> l.startsWith("[frame]"))
                .map(l -> l.replaceAll(".*cancelled=(\\[[^]]*]).*", "$1")).toList();
        String bars = "player_health, armor_level, food_level, air_level, mount_health, experience_bar";
        assertEquals(List.of("[hotbar, " + bars + "]", "[hotbar, crosshair, " + bars + "]", "[crosshair]", "[]"),
                cancelled, out);
    }
}
