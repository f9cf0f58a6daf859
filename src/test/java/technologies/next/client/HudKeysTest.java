package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** The HUD keys, played through the stand-in game. */
class HudKeysTest {
    private static final String OFF = "[frame] fov=70.0 cancelled=[] vertices=0 text=[]";



    @Test
    void keyJBringsTheHudOnlineAndOff() throws Exception {
        // Ground for the scan pulse; the holo-map off keeps the other vertex counts steady.
        String out = StandInGame.play("fill -30 63 -30 30 63 30 minecraft:stone", "/vectorhud map", "tick", "frame",
                "key J", "tick 10", "frame", "tick 50", "frame", "key J", "tick", "frame");
        List<String> f = StandInGame.frames(out);
        assertEquals(OFF, f.get(0), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_activate"), out);
        assertTrue(f.get(2).contains("cancelled=[hotbar, crosshair, player_health") && f.get(2).contains("POSITION"), out);
        // The scan pulse's ground ring draws in the frames after J and is gone once it has run.
        assertTrue(StandInGame.vertices(f.get(1)) > StandInGame.vertices(f.get(2)), out);
        assertTrue(out.contains("[sound] vectorhud:vectorhud_suit_active"), out);
        assertEquals(OFF, f.get(3), out);
    }

    @Test
    void keyBTogglesBattleModeWhileOnline() throws Exception {
        // The B press made offline is used up and never fires later.
        String out = StandInGame.play("key B", "tick", "key J", "tick 45", "frame", "key B", "tick 20", "frame",
                "key B", "tick 40", "frame");
        List<String> f = StandInGame.frames(out);
        assertFalse(f.get(0).contains("HOSTILES 0 · THREAT 0"), out);
        assertTrue(f.get(1).contains("C, O, M, B, A, T, HOSTILES 0 · THREAT 0"), out);
        assertFalse(f.get(2).contains("HOSTILES 0 · THREAT 0"), out);
    }
}
