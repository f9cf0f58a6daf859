package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/**
 * HudVoice and Alerts. The test resources give voice files for target_acquired, kill_confirmed and death
 * only (assets/vectorhud/sounds/voice/), as a resource pack would.
 */
class VoiceAlertsTest {
    private static final String PLING = "[sound] minecraft:block.note_block.pling";
    private static final String HAT = "[sound] minecraft:block.note_block.hat";

    /**
     * Counts literal occurrences: the part is quoted so regex characters match as plain text, and
     * limit -1 keeps a match at the very end.
     */
    static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void aCueWithItsVoiceFilePlaysAndOneWithoutStaysSilent() throws Exception {
        String out = TargetingTest.play("mob zombie 0.5 64 6", "tick 12");
        assertTrue(out.contains("[sound] vectorhud:voice.target_acquired"), out);
        assertTrue(out.contains(PLING), "the lock confirmed, so target_locked was cued: " + out);
        assertFalse(out.contains("voice.target_locked"), "no file, no voice: " + out);
        assertFalse(out.contains("voice.hud_ready"), out);
    }

    @Test
    void aLockBeepsOncePerLock() throws Exception {
        // Lock, turn away long enough to lose it, then turn back: two locks, so two plings.
        String out = TargetingTest.play("mob zombie 0.5 64 6", "tick 40",
                "player 0.5 64 0.5 180 0", "tick 20", "player 0.5 64 0.5 0 0", "tick 20");
        assertEquals(2, count(out, PLING), out);
    }

    @Test
    void aHostileAlertRepeatsFasterTheCloserItsTier() throws Exception {
        Path dir = StandInGame.withConfig("{\"hostileAlert\": true, \"hostileNear\": 4, \"hostileMid\": 8, \"hostileFar\": 16}");
        String out = StandInGame.play(dir, "key J", "/vectorhud map", "tick 45",
                "mob zombie 0.5 64 12.5", "tick 40", "frame",     // far tier: a beep every 32 ticks
                "mob zombie 0.5 64 3.5", "tick 40", "frame");     // near tier: every 8 ticks
        String[] parts = out.split("\\[frame]");
        // Far tier over 40 ticks beeps at 0 and 32, two beeps. Near tier beeps every 8 ticks at 0,
        // 8, 16, 24 and 32, five beeps.
        assertEquals(2, count(parts[0], HAT), out);
        assertEquals(5, count(parts[1], HAT), out);
    }
}
