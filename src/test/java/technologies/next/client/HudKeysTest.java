package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Job 2: the HUD keys, played through the stand-in game. */
class HudKeysTest {
    @Test
    void keyJBringsTheHudOnline() throws Exception {
        String out = StandInGame.play("tick 2", "frame", "key J", "tick 2", "frame");
        assertTrue(out.contains("[frame] fov=70.0 cancelled=[] vertices=0 text=[]"), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_activate"), out);
        assertTrue(out.contains("cancelled=[hotbar, crosshair, player_health"), out);
    }
}
