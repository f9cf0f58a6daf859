/*
 * Scans a sphere around the player on a background pool for blocks whose registry path contains a
 * TABLE key, and publishes the hits and one best target through volatile fields. It then routes a
 * walkable path to that target with A*. tick drives both jobs: it re-routes when the target
 * changes, the player drifts or 40 units of game time pass, and it rescans at most every 30 units.
 * The scanning and navRunning flags keep one job of each kind in flight. Results are replaced as
 * whole new lists, so renderWorld, which draws ore wireframes and a gold tile trail each frame,
 * reads either the old list or the new one.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

import technologies.next.SuperiorHudMod;

/**
 * Ore sight. Periodically scans the blocks around the player for ore and
 * draws a glowing wireframe over what it finds plus, when a route can be built,
 * a short path toward the most valuable find. Ancient debris / diamond rank
 * highest, then emerald.
 */
public final class OreScan {
    private OreScan(){}

    /**
     * Scan radius in blocks: scan only keeps cells with dx²+dy²+dz² ≤ R², a sphere 41 cells
     * across.
     */
    private static final int R = 20;
    /**
     * Cap on collected hits. Once it is reached, scan abandons the remaining layers, so a dense
     * area reports only the first 400 in scan order, lowest layer first.
     */
    private static final int MAX_HITS = 400;

    /**
     * key is matched as a substring of the block id, color is ARGB, and rank orders targets; rank
     * 4 and up drives both the alert and the brighter wireframe.
     */
    private record Ore(String key, int color, int rank) {}
    /**
     * The first matching entry wins because scan breaks after one match; equal ranks, such as the
     * two 5s, are settled by distance, not table order.
     */
    private static final Ore[] TABLE = {
        new Ore("ancient_debris", 0xFFB07A5A, 5),
        new Ore("diamond_ore", 0xFF6FE8E0, 5),
        new Ore("emerald_ore", 0xFF57E08A, 4),
        new Ore("gold_ore", 0xFFF2C64A, 3),
        new Ore("redstone_ore", 0xFFFF5A5A, 2),
        new Ore("lapis_ore", 0xFF5A7AE8, 3),
        new Ore("iron_ore", 0xFFE0B49A, 2),
        new Ore("copper_ore", 0xFFE08A5A, 1),
        new Ore("coal_ore", 0xFF7F8A94, 1),
        new Ore("amethyst_cluster", 0xFFBE8AE8, 3),
    };

    /** [x,y,z,color,rank] */
    private static volatile List<int[]> hits = new ArrayList<>();
    /** Best (highest rank, then closest) ore cell: [ax,ay,az,color,rank]; null when none. */
    private static volatile int[] nearest = null;
    /** Display name of the best ore's block; empty when none. */
    private static volatile String nearestName = "";
    /** Distance (blocks) from the player to {@link #nearest}. */
    private static volatile double nearestDist = 0;
    /**
     * Set by tick before a scan is queued and cleared in the task's finally, so a scan that throws
     * never blocks later ones.
     */
    private static volatile boolean scanning = false;
    /**
     * -99 lets the first 30-unit check pass at game time zero.
     */
    private static long lastScan = -99;
    /** Ticks until the rare-ore cue may fire again. */
    private static int voiceCd = 0;
    /**
     * Best rank from the previous scan; the alert needs a strict rise above it, so lingering near
     * the same diamond does not repeat the cue.
     */
    private static int lastRank = 0;

    /**
     * Route cells [x,y,z] from start to goal, replaced wholesale by nav.
     */
    private static volatile List<int[]> path = new ArrayList<>();
    /**
     * True only after nav found no standable start cell or ran out of search without reaching the
     * goal.
     */
    private static volatile boolean noRoute = false;
    private static volatile boolean navRunning = false;
    private static int navPx, navPy, navPz;
    /**
     * Target the current route was built for; compared by coordinates, since every scan creates
     * new arrays.
     */
    private static int[] navTarget = null;
    private static long lastNav = -99;

    public static int pathLen()      { return path.size(); }
    public static boolean noRoute()  { return noRoute; }
    public static int[] nearest()    { return nearest; }
    public static String nearestName(){ return nearestName; }
    public static double nearestDist(){ return nearestDist; }

    /**
     * The alert cooldown counts down before any early return, so it keeps running while the
     * feature is off.
     */
    public static void tick(Minecraft mc) {
        if (voiceCd > 0) voiceCd--;
        // Clearing hits also stops drawing, because renderWorld returns on an empty hit list; path
        // itself is left until a later tick sees a null target.
        if (!SuperiorHud.isOnline() || !FairPlay.allow(HudConfig.get().oreScan) || mc.f_91074_ == null || mc.f_91073_ == null) { hits = new ArrayList<>(); nearest = null; return; }
        long now = mc.f_91073_.m_46467_();
        // Path toward the nearest target, re-routed when the target changes, we drift, or periodically.
        int[] tgt = nearest;
        // With no target, any old route is dropped and noRoute reset, so no failure is reported
        // for nothing.
        if (tgt == null) { if (!path.isEmpty()) path = new ArrayList<>(); noRoute = false; }
        else if (!navRunning) {
            BlockPos me = mc.f_91074_.m_20183_();
            // Only the cell is compared; a change of color or rank alone does not force a
            // re-route.
            boolean moved = navTarget == null || navTarget[0] != tgt[0] || navTarget[1] != tgt[1] || navTarget[2] != tgt[2];
            boolean drift = me.m_203202_(navPx, navPy, navPz) > 4;
            // Example: with the same target and the player standing still, a route is still
            // rebuilt once now passes lastNav by more than 40.
            if (moved || drift || now - lastNav > 40) {
                // State is recorded before the task is queued, so the next tick already sees
                // navRunning and the new reference cell.
                lastNav = now; navRunning = true; navPx = me.m_123341_(); navPy = me.m_123342_(); navPz = me.m_123343_(); navTarget = tgt;
                // nav works on the tgt snapshot even if a later scan replaces nearest meanwhile.
                HoloMap.pool().execute(() -> { try { nav(mc, tgt); } catch (Throwable ignored) {
                } finally { navRunning = false; } });
            }
        }
        // Placed after routing, so the route checks run every tick while scans are throttled.
        if ((now >= lastScan && now - lastScan < 30) || scanning) return;
        lastScan = now; scanning = true;
        // Errors are swallowed; the previous hits and nearest then stay published until a later
        // scan succeeds.
        HoloMap.pool().execute(() -> { try { scan(mc); } catch (Throwable ignored) {} finally { scanning = false; } });
    }

    /**
     * Everything is built in locals and published only at the end, so readers never see a
     * half-filled list.
     */
    private static void scan(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_; if (pl == null || mc.f_91073_ == null) return;
        BlockPos me = pl.m_20183_();
        List<int[]> found = new ArrayList<>();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // Pick the standing target as scan order delivers blocks: a higher rank always
        // wins; within a rank, the closest ore wins. MAX_HITS may cut the scan short, so
        // this is the most valuable ore found within reach, not necessarily the world-best.
        int[] tgt = null; double tgtD = Double.MAX_VALUE; int tgtRank = 0; String tgtName = "";
        // The cap in the outer condition ends the y loop too; layers outside the level's height
        // bounds are skipped whole.
        for (int dy = -R; dy <= R && found.size() < MAX_HITS; dy++) {
            int y = me.m_123342_() + dy; if (y < mc.f_91073_.m_141937_() || y > mc.f_91073_.m_151558_()) continue;
            for (int dx = -R; dx <= R && found.size() < MAX_HITS; dx++) for (int dz = -R; dz <= R; dz++) {
                // Skips the corners of the cube; for R = 20 about half of its 68,921 cells remain.
                if (dx*dx + dy*dy + dz*dz > R*R) continue;
                q.m_122178_(me.m_123341_() + dx, y, me.m_123343_() + dz);
                BlockState s = mc.f_91073_.m_8055_(q); if (s.m_60795_()) continue;
                String id = BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135815_();
                for (Ore o : TABLE) if (id.contains(o.key)) {
                    found.add(new int[]{q.m_123341_(), q.m_123342_(), q.m_123343_(), o.color, o.rank});
                    // d is only compared with other d values and square-rooted when published, so
                    // it is treated as squared.
                    double d = q.m_123331_(me);
                    // Example: a rank-3 gold at d = 4 gives way to a rank-5 diamond at d = 100,
                    // but a second diamond replaces the first only if its d is smaller.
                    if (o.rank > tgtRank || (o.rank == tgtRank && d < tgtD)) { tgtRank = o.rank; tgtD = d; tgt = new int[]{q.m_123341_(), q.m_123342_(), q.m_123343_(), o.color, o.rank}; tgtName = s.m_60734_().m_49954_().getString(); }
                    break;
                }
                if (found.size() >= MAX_HITS) break;
            }
        }
        // nearestDist is the square root of tgtD, or 0 when nothing was found.
        hits = found; nearest = tgt; nearestName = tgtName; nearestDist = (tgt == null) ? 0 : Math.sqrt(tgtD);
        // Cue for a valuable find in reach (opt-in alert): only rank 4 and up
        // (ancient debris, diamond, emerald), only when the best rank rises, and
        // not while the cooldown runs.
        if (HudConfig.get().alertSound && tgtRank >= 4 && tgtRank > lastRank && voiceCd == 0) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SuperiorHudMod.SUPERIOR_HEAT, 1.0f, 1.0f));
            Tts.say("Rare resource detected nearby.");
            HudVoice.cue("ore_rare");
            // Cue cooldown of 400 calls of tick, which decrements it once per call.
            voiceCd = 400;
        }
        // Updated even when the cue is suppressed: if the best rank rises from 0 to 5 during the
        // cooldown, lastRank becomes 5 and no cue follows once it ends.
        lastRank = tgtRank;
    }

    /** A cell the player can stand in: a floor reaching the top of its block, and two cells above it without collision or the tagged fluid. */
    private static boolean passable(ClientLevel L, BlockPos.MutableBlockPos q, int x, int y, int z) {
        // Reuses the caller's mutable position, so q is left on the upper body cell after the
        // call.
        q.m_122178_(x, y - 1, z);
        VoxelShape floor = L.m_8055_(q).m_60812_(L, q);
        // Rejects empty floors and any floor whose collision top sits below 0.99 of the block,
        // such as a half-height shape.
        if (floor.m_83281_() || floor.m_83297_(Direction.Axis.Y) < 0.99) return false;
        q.m_122178_(x, y, z); BlockState b1 = L.m_8055_(q);
        if (!b1.m_60812_(L, q).m_83281_() || b1.m_60819_().m_205070_(FluidTags.f_13132_)) return false;
        q.m_122178_(x, y + 1, z); BlockState b2 = L.m_8055_(q);
        if (!b2.m_60812_(L, q).m_83281_() || b2.m_60819_().m_205070_(FluidTags.f_13132_)) return false;
        return true;
    }

    /** A* over standable cells from the player toward the target: four directions, one step up or up to three down, bounded expansions and a box around the start. */
    private static void nav(Minecraft mc, int[] t) {
        // If the floored player cell is not standable, one cell above and then one below are tried
        // before giving up with noRoute.
        LocalPlayer pl = mc.f_91074_; ClientLevel L = mc.f_91073_; if (pl == null || L == null) return;
        int sx = (int) Math.floor(pl.m_20185_()), sy = (int) Math.floor(pl.m_20186_()), sz = (int) Math.floor(pl.m_20189_());
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        int syF = sy;
        if (!passable(L, q, sx, sy, sz)) {
            if (passable(L, q, sx, sy + 1, sz)) syF = sy + 1;
            else if (passable(L, q, sx, sy - 1, sz)) syF = sy - 1;
            else { path = new ArrayList<>(); noRoute = true; return; }
        }
        // The goal is the target block's centre; the block is solid, so the search ends near it,
        // not on it.
        final double gx = t[0] + 0.5, gy = t[1] + 0.5, gz = t[2] + 0.5;
        // Cells are keyed by packed BlockPos longs; came holds each cell's parent and g its best
        // known cost.
        HashMap<Long, Long> came = new HashMap<>();
        HashMap<Long, Float> g = new HashMap<>();
        // Entries are [f, x, y, z]. A cell may be queued several times, and a stale entry is
        // expanded again with the current g rather than skipped.
        PriorityQueue<float[]> pq = new PriorityQueue<>((a, b) -> Float.compare(a[0], b[0]));
        long startK = BlockPos.m_121882_(sx, syF, sz);
        g.put(startK, 0f); pq.add(new float[]{0, sx, syF, sz});
        final int[][] D = {{1,0},{-1,0},{0,1},{0,-1}};
        long goal = -1; int iter = 0;
        // After 6000 polls without a goal the search fails and noRoute is set.
        while (!pq.isEmpty() && iter++ < 6000) {
            float[] cur = pq.poll(); int cx = (int)cur[1], cy = (int)cur[2], cz = (int)cur[3];
            long ck = BlockPos.m_121882_(cx, cy, cz); float cg = g.getOrDefault(ck, Float.MAX_VALUE);
            double ddx = cx+0.5-gx, ddy = cy+0.5-gy, ddz = cz+0.5-gz;
            // Example: two blocks off horizontally and one vertically gives 4 + 1 = 5, which ends
            // the search.
            if (ddx*ddx + ddy*ddy + ddz*ddz <= 7.0) { goal = ck; break; } // within ~2.6 blocks
            for (int[] d : D) {
                int nx = cx + d[0], nz = cz + d[1], ny = Integer.MIN_VALUE;
                // A step up also needs the cell two above the current one clear of collision.
                q.m_122178_(cx, cy + 2, cz); boolean headroom = L.m_8055_(q).m_60812_(L, q).m_83281_(); // step up only with clearance overhead
                // The first standable option wins, in the order up, level, drop 1 to 3, so each
                // neighbour column yields at most one move.
                if (headroom && passable(L, q, nx, cy + 1, nz)) ny = cy + 1; // step up
                else if (passable(L, q, nx, cy, nz)) ny = cy;                 // level
                else if (passable(L, q, nx, cy - 1, nz)) ny = cy - 1;         // drop a block
                else if (passable(L, q, nx, cy - 2, nz)) ny = cy - 2;         // drop two
                else if (passable(L, q, nx, cy - 3, nz)) ny = cy - 3;         // drop three
                if (ny == Integer.MIN_VALUE) continue;
                // Bounds are measured from the raw sy, not syF: 48 blocks horizontally, 32
                // vertically.
                if (Math.abs(nx - sx) > 48 || Math.abs(nz - sz) > 48 || Math.abs(ny - sy) > 32) continue;
                // Level costs 1.0, a step up 1.8, and a drop of n costs 1 + 0.5n, so a three-block
                // drop costs 2.5.
                float stepCost = 1f + (ny > cy ? 0.8f : (cy - ny) * 0.5f);
                long nk = BlockPos.m_121882_(nx, ny, nz); float tg2 = cg + stepCost;
                // Only strictly cheaper moves are kept; the start has g 0, so it is never
                // re-entered.
                if (tg2 >= g.getOrDefault(nk, Float.MAX_VALUE)) continue;
                g.put(nk, tg2); came.put(nk, ck);
                double ex = nx+0.5-gx, ey = ny+0.5-gy, ez = nz+0.5-gz;
                // f is g plus horizontal distance plus 0.6 per block of height difference.
                float hd = (float) (Math.sqrt(ex*ex + ez*ez) + Math.abs(ey)*0.6); // horizontal distance plus weighted height difference
                pq.add(new float[]{tg2 + hd, nx, ny, nz});
            }
        }
        if (goal == -1) { path = new ArrayList<>(); noRoute = true; return; }
        // Follows parents from the goal to the start, which has none; the 4096 budget bounds the
        // walk.
        ArrayList<int[]> out = new ArrayList<>(); long c = goal; int budget = 4096;
        while (budget-- > 0) { out.add(new int[]{BlockPos.m_121983_(c), BlockPos.m_122008_(c), BlockPos.m_122015_(c)});
            Long p = came.get(c); if (p == null) break; c = p; }
        // Reversed so index 0 is the start cell, which emit skips.
        Collections.reverse(out); path = out; noRoute = false;
    }

    public static void renderWorld(WorldRenderContext ctx) {
        Minecraft mc = Minecraft.m_91087_();
        List<int[]> h = hits;
        // Also stops the path from drawing, which only happens alongside hits.
        if (h.isEmpty() || !SuperiorHud.isOnline() || SuperiorHud.isBattle()) return;
        Vec3 c = ctx.camera().m_90583_();
        PoseStack pose = ctx.matrixStack();
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.setShader(GameRenderer::m_172811_);
        pose.m_85836_();
        // Shifts by the negative camera position so block coordinates can be sent as world
        // positions.
        pose.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
        Matrix4f mat = pose.m_85850_().m_252922_();
        float base = 0.55f + 0.25f * Mth.m_14031_((mc.f_91074_.f_19797_ + ctx.tickDelta()) * 0.12f);
        float ph = (mc.f_91074_.f_19797_ + ctx.tickDelta()) * 0.25f; // marching phase along the path
        // Depth-tested pass at full strength, then a faint pass that shows through walls.
        RenderSystem.enableDepthTest();
        // First pass: depth test on and alpha scale 1.0, so only visible edges are drawn.
        var b = technologies.next.client.Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        emit(b, mat, h, base, ph, 1.0f);
        technologies.next.client.Draw.flush(b);
        // Second pass repeats the geometry without depth testing at 0.22 of the alpha, leaving
        // hidden ores faint.
        RenderSystem.disableDepthTest();
        b = technologies.next.client.Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        emit(b, mat, h, base, ph, 0.22f);
        technologies.next.client.Draw.flush(b);
        pose.m_85849_();
        RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.disableBlend();
    }
    private static void emit(BufferBuilder b, Matrix4f mat, List<int[]> h, float base, float ph, float sc) {
        for (int[] o : h) {
            // RGB is unpacked from the ARGB color; the stored alpha byte is replaced by a computed
            // one.
            float r = ((o[3] >> 16) & 0xFF)/255f, gg = ((o[3] >> 8) & 0xFF)/255f, bb = (o[3] & 0xFF)/255f;
            // Example: base 0.55 in the through-wall pass gives a rare ore 0.55 × 0.95 × 0.22 ≈
            // 0.115.
            float a = base * (o[4] >= 4 ? 0.95f : 0.6f) * sc;
            box(b, mat, o[0], o[1], o[2], r, gg, bb, a);
        }
        List<int[]> p = path;
        if (p.size() > 1) {
            // At most 95 tiles: index 0, the player's own cell, is skipped and indices from 96 on
            // are dropped.
            int lim = Math.min(p.size(), 96);
            for (int i = 1; i < lim; i++) {
                int[] pt = p.get(i);
                // Each tile's phase lags the one before it by 0.85, so brightness moves along the
                // path.
                float s = (0.34f + 0.3f * Mth.m_14031_(ph - i * 0.85f)) * sc;
                tile(b, mat, pt[0], pt[1], pt[2], 1.0f, 0.82f, 0.29f, s); // gold frame on the floor
            }
        }
    }
    private static void tile(BufferBuilder b, Matrix4f m, int x, int y, int z, float r, float g, float bb, float a) {
        // Gold outline on the floor cell so the path reads as "stand here next".
        float s = 0.07f, y0 = y + 0.02f;
        // The z-edge strips span the full width; the x-side strips cover only s to 1 − s, so
        // corners are not drawn twice.
        b.m_252986_(m, x, y0, z).m_85950_(r,g,bb,a).m_5752_();      b.m_252986_(m, x+1, y0, z).m_85950_(r,g,bb,a).m_5752_();   b.m_252986_(m, x+1, y0, z+s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x, y0, z+s).m_85950_(r,g,bb,a).m_5752_();
        b.m_252986_(m, x, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_();  b.m_252986_(m, x+1, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x+1, y0, z+1).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x, y0, z+1).m_85950_(r,g,bb,a).m_5752_();
        b.m_252986_(m, x, y0, z+s).m_85950_(r,g,bb,a).m_5752_();    b.m_252986_(m, x+s, y0, z+s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x+s, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_();
        b.m_252986_(m, x+1-s, y0, z+s).m_85950_(r,g,bb,a).m_5752_();b.m_252986_(m, x+1, y0, z+s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x+1, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x+1-s, y0, z+1-s).m_85950_(r,g,bb,a).m_5752_();
    }
    /** Wireframe of one block: 12 thin edge strips. */
    private static void box(BufferBuilder b, Matrix4f m, int x, int y, int z, float r, float g, float bb, float a) {
        // t is half the thickness of each strip, and e pushes the frame just outside the block's
        // faces.
        float t = 0.035f, e = 0.002f;
        float x0 = x - e, x1 = x + 1 + e, y0 = y - e, y1 = y + 1 + e, z0 = z - e, z1 = z + 1 + e;
        // Bits of c pick one of four corners; this loop draws the edges running along x.
        for (int c = 0; c < 4; c++) { float zz = (c & 1) == 0 ? z0 : z1, yy = (c & 2) == 0 ? y0 : y1;
            b.m_252986_(m, x0, yy - t, zz - t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x1, yy - t, zz - t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x1, yy + t, zz + t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, x0, yy + t, zz + t).m_85950_(r,g,bb,a).m_5752_(); }
        // Edges running along z.
        for (int c = 0; c < 4; c++) { float xx = (c & 1) == 0 ? x0 : x1, yy = (c & 2) == 0 ? y0 : y1;
            b.m_252986_(m, xx - t, yy - t, z0).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx - t, yy + t, z1).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx + t, yy + t, z1).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx + t, yy - t, z0).m_85950_(r,g,bb,a).m_5752_(); }
        // Vertical edges running along y.
        for (int c = 0; c < 4; c++) { float xx = (c & 1) == 0 ? x0 : x1, zz = (c & 2) == 0 ? z0 : z1;
            b.m_252986_(m, xx - t, y0, zz - t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx - t, y1, zz - t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx + t, y1, zz + t).m_85950_(r,g,bb,a).m_5752_(); b.m_252986_(m, xx + t, y0, zz + t).m_85950_(r,g,bb,a).m_5752_(); }
    }
}
