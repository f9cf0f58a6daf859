/*
 * Keeps one pinned waypoint in static state and turns it into in-world guidance: a trail of
 * footprints on the ground and a tall translucent column at the target. arriveCheck runs first and
 * fills the shared crumb arrays, clearing the route once the player is close enough, and
 * renderWorld only reads what it left behind. Until arriveCheck runs again after set, renderWorld
 * still draws the previous crumbs. scanOre searches a sphere around the player and pins the
 * nearest matching block through set.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Route waypoint. A pinned target is drawn as a searchlight column (when within
 * range) plus a trail of square footprints on the ground leading toward it;
 * reaching it clears the route and announces the arrival.
 */
public final class Route {
    private Route() {}

    private static BlockPos target = null;
    private static String label = "";

    public static boolean active() { return target != null; }
    public static int x() { return target.m_123341_(); }
    public static int z() { return target.m_123343_(); }
    public static String label() { return label; }

    public static void set(BlockPos pos, String lbl) { target = pos; label = lbl; HudVoice.cue("route_set"); }
    /**
     * Unlike x() and z(), this guards the empty case and returns Integer.MIN_VALUE when nothing is
     * pinned.
     */
    public static int y() { return target == null ? Integer.MIN_VALUE : target.m_123342_(); }
    /**
     * Only the target is reset; label keeps its old text until the next set, and the crumbs stay
     * until arriveCheck next runs.
     */
    public static void clear() { target = null; }

    // Ground crumbs toward the target: filled by arriveCheck, drawn by renderWorld.
    private static final int CRUMB_MAX = 96;
    /**
     * Parallel arrays indexed 0..crumbN-1: block column, footprint height and alpha multiplier.
     * Entries past crumbN are stale and never read.
     */
    private static final int[] crumbBx = new int[CRUMB_MAX];
    private static final int[] crumbBz = new int[CRUMB_MAX];
    private static final float[] crumbGy = new float[CRUMB_MAX];
    private static final float[] crumbFade = new float[CRUMB_MAX];
    private static int crumbN = 0;

    /** Arrival check, then recompute the 3D route crumbs. */
    public static void arriveCheck(Minecraft mc) {
        // Zeroing crumbN here stops renderWorld from drawing a trail that belongs to no current
        // route.
        if (target == null || mc.f_91074_ == null) { crumbN = 0; return; }
        double dx = target.m_123341_() + 0.5 - mc.f_91074_.m_20185_();
        double dz = target.m_123343_() + 0.5 - mc.f_91074_.m_20189_();
        double dy = target.m_123342_() + 0.5 - mc.f_91074_.m_20186_();
        // Arrival needs both a horizontal offset under 2.5 blocks from the block centre and a
        // vertical gap under 4. For example, dx = 1.5 and dz = 1.5 give 4.5 < 6.25, which counts
        // as arrived if |dy| is under 4.
        if (dx * dx + dz * dz < 2.5 * 2.5 && Math.abs(dy) < 4) {
            String done = label;
            clear();
            Awareness.push("ROUTE " + done + " — ARRIVED", 0xFFFFD24A);
            HudVoice.cue("route_arrived");
            if (HudConfig.get().alertSound) mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12211_.m_203334_(), 1.3F, 0.7F));
            crumbN = 0;
            return;
        }
        // Trail toward the waypoint: one crumb per block crossed along the
        // straight line, capped, each snapped to the ground below it.
        if (mc.f_91073_ == null || !SuperiorHud.isOnline()) { crumbN = 0; return; }
        LocalPlayer pl = mc.f_91074_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The 0.001 floor avoids dividing by zero when the player stands right over the target but
        // is too far above or below it to arrive.
        double ux = dx / Math.max(0.001, dist), uz = dz / Math.max(0.001, dist);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        float prevY = (float) pl.m_20186_();
        int n = 0, lastBx = Integer.MIN_VALUE, lastBz = Integer.MIN_VALUE;
        // Samples start 2 blocks out, step 0.6 and stop at 48 blocks or at the target, whichever
        // is nearer, so at most about 77 samples are taken.
        for (double d = 2; d < Math.min(dist, 48.0) && n < CRUMB_MAX; d += 0.6) {
            int bx = (int) Math.floor(pl.m_20185_() + ux * d);
            int bz = (int) Math.floor(pl.m_20189_() + uz * d);
            // A 0.6 step often lands in the same column twice in a row; only those consecutive
            // repeats are skipped.
            if (bx == lastBx && bz == lastBz) continue; // terrain only changes per block
            lastBx = bx; lastBz = bz;
            // The search starts 5 above the previous ground and walks down 26 blocks, so it can
            // follow slopes that rise up to 5 blocks or drop up to 20 between crumbs.
            pos.m_122178_(bx, (int) (prevY + 5), bz);
            float gy = Float.NaN;
            for (int dd = 0; dd < 26; dd++) {
                BlockState st = mc.f_91073_.m_8055_(pos);
                if (!st.m_60795_()) {
                    VoxelShape sh = st.m_60812_(mc.f_91073_, pos);
                    // A state passing the m_60795_ check is skipped, and a block counts as ground
                    // only if its shape is non-empty and reaches at least 0.99 on the Y axis.
                    if (!sh.m_83281_() && sh.m_83297_(Direction.Axis.Y) >= 0.99) {
                        // The 0.03 lift keeps the footprint just above the surface. Ground at y =
                        // 63 gives gy = 64.03.
                        gy = pos.m_123342_() + 1.03f; break;
                    }
                }
                pos.m_142448_(pos.m_123342_() - 1);
            }
            // If no ground is found within the 26-block window, the trail ends there rather than
            // skipping the gap.
            if (Float.isNaN(gy)) break;
            // Continuing the example, prevY becomes 63.03, so the next search starts at y = 68.
            prevY = gy - 1;
            crumbBx[n] = bx; crumbBz[n] = bz; crumbGy[n] = gy;
            // Fade falls off with distance: d = 2 gives about 0.96, and d = 47 gives about 0.13.
            crumbFade[n] = 1f - (float) (d / 54.0);
            n++;
        }
        crumbN = n;
    }

    public static double distance(Minecraft mc) {
        if (target == null || mc.f_91074_ == null) return 0;
        double dx = target.m_123341_() + 0.5 - mc.f_91074_.m_20185_();
        double dz = target.m_123343_() + 0.5 - mc.f_91074_.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Scans a sphere of radius 32 around the player for the nearest block whose
     * id contains the term and looks like an ore ("ore" in the id or the term,
     * or "debris" in the id), and pins it. Returns a human-readable result.
     */
    public static String scanOre(Minecraft mc, String name) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return "NO WORLD";
        String key = name.toLowerCase();
        BlockPos me = mc.f_91074_.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        int found = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int r = 32;
        for (int y = -r; y <= r; y++) {
            int wy = me.m_123342_() + y;
            // Layers outside the world's two height bounds are skipped before any column work.
            if (wy < mc.f_91073_.m_141937_() || wy > mc.f_91073_.m_151558_()) continue;
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                if (x * x + y * y + z * z > r * r) continue; // sphere
                p.m_122178_(me.m_123341_() + x, wy, me.m_123343_() + z);
                BlockState st = mc.f_91073_.m_8055_(p);
                if (st.m_60795_()) continue;
                String id = BuiltInRegistries.f_256975_
                        .m_7981_(st.m_60734_()).m_135815_();
                // The block id must contain the search term, plus "ore" in the id or term, or
                // "debris" in the id. A term "diamond" thus matches "diamond_ore" but not
                // "diamond_block".
                if (!(id.contains(key) && (id.contains("ore") || key.contains("ore") || id.contains("debris")))) continue;
                found++;
                // This value is treated as squared distance, which is why the message takes its
                // square root. On ties the strict < keeps the first hit in y, x, z loop order.
                double d = p.m_123331_(me);
                if (d < bestD) { bestD = d; best = p.m_7949_(); }
            }
        }
        // The whole search radius is reported on failure. The world-missing case returns early
        // above.
        if (best == null) return "No '" + name + "' found within " + r + "m";
        set(best, name.toUpperCase());
        return String.format("%s x%d found — routing to nearest %.1fm (Y%d)",
                name.toUpperCase(), found, Math.sqrt(bestD), best.m_123342_());
    }

    // Footprint edges as thick quad strips along X.
    private static void routeEdge(BufferBuilder b, Matrix4f m, float x0, float y, float z, float x1, float zz, float fade) {
        // Each strip is 0.1 wide, centred on z and raised 0.005 above the fill so the outline
        // draws over it.
        float w = 0.05f;
        b.m_252986_(m, x0, y + 0.005F, z - w).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x1, y + 0.005F, z - w).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x1, y + 0.005F, z + w).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x0, y + 0.005F, z + w).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
    }
    // Footprint edges as thick quad strips along Z.
    private static void routeEdgeZ(BufferBuilder b, Matrix4f m, float x, float y, float z0, float z1, float fade) {
        float w = 0.05f;
        b.m_252986_(m, x - w, y + 0.005F, z0).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x + w, y + 0.005F, z0).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x + w, y + 0.005F, z1).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
        b.m_252986_(m, x - w, y + 0.005F, z1).m_85950_(1.0F, 0.86F, 0.35F, 0.9F * fade).m_5752_();
    }

    /** Amber footprint trail on the ground toward the waypoint + a beacon column
     *  at it. */
    public static void renderWorld(WorldRenderContext ctx) {
        Minecraft mc = Minecraft.m_91087_();
        if (target == null || mc.f_91074_ == null || mc.f_91073_ == null || !SuperiorHud.isOnline()) return;
        Vec3 cam = ctx.camera().m_90583_();
        PoseStack ms = ctx.matrixStack();
        LocalPlayer pl = mc.f_91074_;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, the beacon planes show from both sides. With depth testing off, the
        // trail and column show through terrain.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // --- Square footprints along the precomputed trail.
        BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ms.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position
        // to make them camera-relative.
        ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ms.m_85850_().m_252922_();
        for (int i = 0; i < crumbN; i++) {
            float gy = crumbGy[i], fade = crumbFade[i];
            // Insetting by 0.08 on each side leaves an 0.84-block square per column, so
            // neighbouring footprints stay visibly separate.
            float x0 = crumbBx[i] + 0.08f, x1 = crumbBx[i] + 0.92f;
            float z0 = crumbBz[i] + 0.08f, z1 = crumbBz[i] + 0.92f;
            // Translucent centre.
            buf.m_252986_(m, x0, gy, z0).m_85950_(1.0F, 0.82F, 0.29F, 0.20F * fade).m_5752_();
            buf.m_252986_(m, x1, gy, z0).m_85950_(1.0F, 0.82F, 0.29F, 0.20F * fade).m_5752_();
            buf.m_252986_(m, x1, gy, z1).m_85950_(1.0F, 0.82F, 0.29F, 0.20F * fade).m_5752_();
            buf.m_252986_(m, x0, gy, z1).m_85950_(1.0F, 0.82F, 0.29F, 0.20F * fade).m_5752_();
            // Bold outline on all four sides.
            routeEdge(buf, m, x0, gy, z0, x1, z0, fade);
            routeEdge(buf, m, x0, gy, z1, x1, z1, fade);
            routeEdgeZ(buf, m, x0, gy, z0, z1, fade);
            routeEdgeZ(buf, m, x1, gy, z0, z1, fade);
        }
        ms.m_85849_();
        Draw.flush(buf);

        // --- Beacon column at the waypoint (only within 256 blocks).
        if (target.m_123314_(pl.m_20183_(), 256.0)) {
            ms.m_85836_();
            // The Y translation is 0, so the column's heights subtract the camera Y themselves
            // below.
            ms.m_85837_(target.m_123341_() + 0.5 - cam.f_82479_, 0.0, target.m_123343_() + 0.5 - cam.f_82481_);
            Matrix4f bm = ms.m_85850_().m_252922_();
            BufferBuilder bb = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            // The column spans from the world's lowest to highest bound. It is built from two
            // crossed vertical planes 0.6 wide, with alpha fading from 0.4 at the bottom to 0.05
            // at the top.
            float y1 = (float) (mc.f_91073_.m_141937_() - cam.f_82480_);
            float y2 = (float) (mc.f_91073_.m_151558_() - cam.f_82480_);
            float w = 0.3f;
            bb.m_252986_(bm, -w, y1, 0).m_85950_(1.0F, 0.82F, 0.29F, 0.4F).m_5752_();
            bb.m_252986_(bm, w, y1, 0).m_85950_(1.0F, 0.82F, 0.29F, 0.4F).m_5752_();
            bb.m_252986_(bm, w, y2, 0).m_85950_(1.0F, 0.82F, 0.29F, 0.05F).m_5752_();
            bb.m_252986_(bm, -w, y2, 0).m_85950_(1.0F, 0.82F, 0.29F, 0.05F).m_5752_();
            bb.m_252986_(bm, 0, y1, -w).m_85950_(1.0F, 0.82F, 0.29F, 0.4F).m_5752_();
            bb.m_252986_(bm, 0, y1, w).m_85950_(1.0F, 0.82F, 0.29F, 0.4F).m_5752_();
            bb.m_252986_(bm, 0, y2, w).m_85950_(1.0F, 0.82F, 0.29F, 0.05F).m_5752_();
            bb.m_252986_(bm, 0, y2, -w).m_85950_(1.0F, 0.82F, 0.29F, 0.05F).m_5752_();
            Draw.flush(bb);
            ms.m_85849_();
        }

        // Restores the render state changed at the top, so later world rendering sees depth,
        // culling and no blending again.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
