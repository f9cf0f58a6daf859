package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** The low-health warning: health under 6 with the HUD online sounds once per 600 ticks. */
class LowHealthWarningTest {
    @Test
    void healthUnderSixWarnsOncePer600Ticks() throws Exception {
        String out = StandInGame.play("health 5", "tick 3", "frame", "health 6", "key J", "tick 45", "frame",
                "health 5.9", "tick", "frame", "tick 598", "frame", "tick 2", "frame");
        // Warnings heard before each frame: offline, at 6.0, the first under 6, within the cooldown, after it.
        int[] heard = Arrays.stream(out.split("\\[frame]"))
                .mapToInt(s -> s.split("\\[sound] vectorhud:vectorhud_vitals_low", -1).length - 1).toArray();
        assertEquals("[0, 0, 1, 0, 1, 0]", Arrays.toString(heard), out);
    }
}
