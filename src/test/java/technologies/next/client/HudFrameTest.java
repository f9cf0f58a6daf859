package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Each frame draws the chosen theme's HUD and the marks; the vanilla parts it names are cancelled. */
class HudFrameTest {

    @Test
    void eachFrameDrawsTheThemedHudAndTheMarks() throws Exception {
        String out = StandInGame.play("/vectorhud map", "key J", "tick 45", "mob zombie 0.5 64 6", "tick 20", "frame",
                "/vectorhud theme draft", "tick", "frame", "/vectorhud theme friendly", "tick", "frame",
                "/vectorhud theme apex", "tick", "frame", "game spectator", "frame");
        List<String> f = out.lines().filter(l -> l.startsWith("[frame]")).toList();
        String all = "cancelled=[hotbar, crosshair, player_health, armor_level, food_level, air_level, mount_health, "
                + "experience_bar]";
        assertTrue(f.get(0).contains(all) && f.get(0).contains("APEX / SYSTEMS"), out);
        // Targeting.renderHud's plate on the zombie ahead.
        assertTrue(f.get(0).contains("ZOMBIE") && f.get(0).contains("THREAT LEVEL: CHARLIE"), out);
        assertTrue(f.get(1).contains("DRAFT / SYSTEMS"), out);
        assertTrue(f.get(2).contains("CALIBRATING") && !f.get(2).contains("/ SYSTEMS"), out);
        // A spectator keeps the vanilla hotbar, and the HUD draws none of its own.
        assertTrue(f.get(3).contains(all), out);
        assertTrue(f.get(4).contains("cancelled=[crosshair, player_health"), out);
        assertTrue(StandInGame.vertices(f.get(4)) < StandInGame.vertices(f.get(3)) - 1000, out);
    }
}
