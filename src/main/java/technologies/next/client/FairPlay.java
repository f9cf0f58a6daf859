/*
 * Decides whether HUD features may run and whether an entity counts as visible to the local
 * player. active applies restrictions when serverFairPlay is set, unless m_91090_ is true and an
 * integrated server exists with m_6992_ false. seen answers from a per-entity cache of check tick
 * and result. It refreshes that cache with block ray casts, capped at BUDGET per game tick and
 * shared by all entities. Nearer entities are rechecked more often.
 */
package technologies.next.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FairPlay {
    private FairPlay() {}

    /**
     * The maximum number of ray casts per game tick, shared across every entity checked that tick.
     */
    static final int BUDGET = 24;
    /**
     * Cache lifetimes in ticks: 5 within NEAR_M of the player, 15 beyond.
     */
    static final int FRESH_NEAR = 5;
    static final int FRESH_FAR = 15;
    static final double NEAR_M = 32.0;

    // restrictions apply unless playing an unpublished single-player world
    public static boolean active() {
        if (!HudConfig.get().serverFairPlay) return false;
        Minecraft mc = Minecraft.m_91087_();
        // Having no client instance counts as restricted.
        if (mc == null) return true;
        IntegratedServer s = mc.m_91092_();
        return !mc.m_91090_() || s == null || s.m_6992_();
    }

    public static boolean allow(boolean feature) {
        return feature && !active();
    }

    /**
     * Maps an entity id to {tick checked, 1 if visible or 0 if hidden}.
     */
    private static final Map<Integer, long[]> SEEN = new HashMap<>();
    private static Object world;
    private static long budgetTick = Long.MIN_VALUE;
    private static int spent;

    private static long sweptAt;

    /**
     * Synchronized because the cache, budget and sweep counters are static and shared.
     */
    public static synchronized boolean seen(Entity e) {
        if (!active()) return true;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pl = mc.f_91074_;
        if (e == null || pl == null || mc.f_91073_ == null) return false;
        if (e == pl || pl.m_5833_()) return true;
        if (e.m_20177_(pl)) return false;

        if (e.m_142038_()) return true;

        // A new level clears the cache, since ids from the previous world do not carry over.
        if (world != mc.f_91073_) {
            world = mc.f_91073_;
            SEEN.clear();
            sweptAt = mc.f_91073_.m_46467_();
        }
        long now = mc.f_91073_.m_46467_();
        if (now != budgetTick) {
            budgetTick = now;
            spent = 0;

            // At most once every 200 ticks, entries older than 200 ticks are swept out so the map
            // does not grow without limit.
            if (now - sweptAt > 200) {
                sweptAt = now;
                SEEN.values().removeIf(times -> now - times[0] > 200L);
            }
        }
        long[] v = SEEN.get(e.m_19879_());
        // Squared distance is compared with 32 squared, which is 1024.
        int fresh = e.m_20280_(pl) < NEAR_M * NEAR_M ? FRESH_NEAR : FRESH_FAR;
        // For example, a near entity checked at tick 100 reuses its result up to tick 104 and is
        // cast again at 105.
        if (v != null && now - v[0] < fresh) return v[1] != 0;

        // out of ray budget this tick: fall back to the last known result
        if (spent >= BUDGET) return v != null && v[1] != 0;

        boolean vis = sight(mc, pl, e);
        SEEN.put(e.m_19879_(), new long[]{now, vis ? 1L : 0L});
        return vis;
    }

    private static boolean sight(Minecraft mc, LocalPlayer pl, Entity e) {
        Vec3 eye = pl.m_146892_();
        AABB b = e.m_20191_();
        // The box center is tried first, and the eye only if that ray was blocked and budget
        // remains, so one entity can cost two rays.
        if (clear(mc, pl, eye, b.m_82399_())) return true;
        if (spent >= BUDGET) return false;
        return clear(mc, pl, eye, e.m_146892_());
    }

    private static boolean clear(Minecraft mc, LocalPlayer pl, Vec3 from, Vec3 to) {
        spent++;
        HitResult hr = mc.f_91073_.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
        // A miss, or a null result, counts as clear. Fluids are ignored and only collision shapes
        // block.
        return hr == null || hr.m_6662_() == HitResult.Type.MISS;
    }
}
