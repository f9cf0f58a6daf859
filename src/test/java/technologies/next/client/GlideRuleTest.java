package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Glide's flight model (Glide.step, the one tick every prediction and the corridor are flown with). */
class GlideRuleTest {
    @Test
    void levelFlightSinksSlowlyAndANoseUpTradesSpeedForClimb() {
        Vec3 level = Glide.step(new Vec3(0, 0, 1), 0.0, 0.0, 1.0);
        assertEquals(0.0, level.f_82479_, 1e-9);
        assertEquals(-0.01764, level.f_82480_, 1e-9);
        assertEquals(0.991782, level.f_82481_, 1e-9);

        Vec3 up = Glide.step(new Vec3(0, 0, 1), Math.toRadians(-30), 0.0, 1.0);
        assertTrue(up.f_82480_ > 0 && up.f_82481_ < level.f_82481_, "climbs and slows: " + up);
        // a look straight down keeps the heading of the current motion
        Vec3 dive = Glide.step(new Vec3(1, 0, 0), new Vec3(0, -1, 0));
        assertEquals(0.0, dive.f_82481_, 1e-9);
        assertTrue(dive.f_82480_ < -0.07, "no lift looking down: " + dive);
    }
}
