/*
 * Drives GlidePath directly on a ClientLevel that holds a stone floor at y 63 and a wall spanning
 * z 60 to 62 up to y 100. The call order is fixed. begin is called once, then step is called while
 * it returns ST_RUN, and abort is called if it is still running. Only once the search reports
 * ST_DONE are outN and outX, outY and outZ read back.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** GlidePath's search, run on a stand-in level: the corridor it hands Glide stays in open air around a wall. */
class GlidePathRuleTest {
    /**
     * Walks every x, y, z in the box, both corners inclusive, and passes each position with the
     * stone state to m_46597_.
     */
    private static void fill(ClientLevel w, int x0, int y0, int z0, int x1, int y1, int z1) {
        BlockState stone = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft:stone")).m_49966_();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) w.m_46597_(new BlockPos(x, y, z), stone);
    }

    @Test
    void thePathGoesAroundAWallThroughOpenAir() {
        ClientLevel w = new ClientLevel();
        fill(w, -30, 63, -30, 30, 63, 200);     // ground
        fill(w, -30, 64, 60, 30, 100, 62);      // a wall across the heading, too high to glide over
        LocalPlayer pl = new LocalPlayer(w);
        pl.m_7678_(0.5, 80, 0.5, 0F, 10F);

        GlidePath.begin(w, pl, 0.5, 80, 0.5, 0.0);
        int st = GlidePath.ST_RUN;
        // Runs at most 24 steps, passing 900 to each. If the search is still running after that,
        // abort must still end it at ST_DONE for the test to pass.
        for (int i = 0; i < 24 && st == GlidePath.ST_RUN; i++) st = GlidePath.step(w, pl, 900);
        if (st == GlidePath.ST_RUN) st = GlidePath.abort(w, pl);
        assertEquals(GlidePath.ST_DONE, st);

        int n = GlidePath.outN();
        assertTrue(n >= 2, "points: " + n);
        // Floors each output point to its block position, and the check on that block's state must
        // pass for every point, not just the ends.
        for (int i = 0; i < n; i++) {
            BlockPos p = new BlockPos((int) Math.floor(GlidePath.outX(i)), (int) Math.floor(GlidePath.outY(i)),
                    (int) Math.floor(GlidePath.outZ(i)));
            assertTrue(w.m_8055_(p).m_60795_(), "point " + i + " at " + p + " is in a block");
        }
        double endX = GlidePath.outX(n - 1), endZ = GlidePath.outZ(n - 1);
        // The last point must lie past the wall's far face (z over 62) or beyond either end of it
        // (|x| over 30).
        assertTrue(endZ > 62 || Math.abs(endX) > 30, "the path passes the wall: " + endX + " " + endZ);
    }
}
