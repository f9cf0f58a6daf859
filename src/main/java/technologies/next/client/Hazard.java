/*
 * Predicts where the local player's glide, boost or fall will first strike a block and paints the
 * nearby block faces as a warning. tick runs each client tick: it gates on flight mode, then calls
 * solve to step the velocity forward and ray-test the path, and solve calls build to fill the
 * shared faces array from the solid and full scratch grids. renderWorld later reads faces,
 * faceCount, secs and hold to emit translucent quads, so it only shows what the latest tick
 * stamped. When flight stops or no hit is found, decay keeps the last faces for HOLD_TICKS ticks
 * while renderWorld fades them by hold.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The danger the pilot is heading toward, painted onto the real world.
 *  <p>The flight path is integrated up to {@value #STEPS} ticks ahead — glide,
 *  boost or free fall — and ray-tested every {@value #RAY_EVERY} steps. Around
 *  the first block the path touches, the visible faces of the solid blocks in a
 *  {@value #GRID}³ cube are painted: a bright bordered core close to the hit and
 *  a faint halo further out. Where the lookahead holds nothing but air, nothing
 *  is drawn at all. */
public final class Hazard {
    private Hazard() {}

    /** Lookahead in ticks: 5 s at 20 ticks per second. */
    private static final int STEPS = 100;
    /** Ray-cast only every other step. */
    private static final int RAY_EVERY = 2;
    /** The lookahead, in seconds. */
    private static final float LOOK_SECS = 5.0f;
    /** Below this time to contact the paint pulses and {@link #alert()} is true. */
    public static final float ALERT_SECS = 1.8f;

    /** Don't chase a glide that has already stopped. */
    private static final double MIN_SPEED = 0.30;
    /** Detached-fall gates — a real fall, not standing at a ledge's edge. */
    private static final float FALL_MIN_BLOCKS = 3.0f;
    /**
     * Either gate alone qualifies a fall: more than FALL_MIN_BLOCKS of accumulated fall distance,
     * or a vertical velocity below -0.6 per tick, the same units the path is stepped in.
     */
    private static final double FALL_MIN_VY = -0.6d;
    /** No projection nearer than this, in metres. */
    private static final double MIN_DIST = 1.0;
    /** Ticks the projection survives after the flight stops, so it fades out
     *  instead of vanishing in one frame. */
    private static final int HOLD_TICKS = 6;

    /** Cube radius around the hit block; the grid is odd so the hit block sits
     *  dead-centre in it. */
    private static final int RAD = 3;
    /**
     * With RAD 3 the grid is 7 cells wide, 343 cells in all, and the hit block is cell (3,3,3).
     */
    private static final int GRID = RAD * 2 + 1;
    /** Tiers by distance from the hit point: core within {@link #R_CORE}, halo
     *  within {@link #R_HALO}; blocks further out are not painted. */
    private static final double R_CORE = 1.9;
    /**
     * Cube cells whose centres lie farther than 3.2 from the hit point, such as the cube's corners
     * at roughly 5 away, are scanned but never painted.
     */
    private static final double R_HALO = 3.2;
    // The core claims its faces first; the halo fills the rest of the budget.
    private static final int MAX_CORE_FACES = 240;
    private static final int MAX_HALO_FACES = 360;
    /**
     * Sizes the faces array: 600 faces of 5 ints each, 3000 ints; the halo pass caps at this
     * total, so it gets whatever the core left.
     */
    private static final int MAX_FACES = MAX_CORE_FACES + MAX_HALO_FACES;
    /** Geometry lifts this far clear of the faces it sits on, so the near face
     *  never z-fights the wall/floor plane (~1/125 of a block). */
    private static final float LIFT = 0.008f;
    /** Width of the core's bright outline; the fill sits inside it. */
    private static final float BORDER = 0.13f;

    /** Core and halo colours, RGB. */
    private static final float[] C_CORE = {1.00f, 0.16f, 0.11f};
    private static final float[] C_HALO = {1.00f, 0.42f, 0.26f};

    /** Free-fall integration: gravity per tick, then drag. */
    private static final double GRAVITY = 0.08;
    /**
     * Gravity is subtracted before drag: a fall from rest reaches (0 - 0.08) * 0.98 = -0.0784
     * after one step.
     */
    private static final double DRAG_Y = 0.98;
    private static final double DRAG_XZ = 0.98;

    /**
     * When false, tick clears and renderWorld draws nothing.
     */
    private static boolean enabled = true;
    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            // Disabling drops the faces at once instead of letting the hold fade them.
            clear();
        }
    }

    /** Faces packed 5 ints each: bx, by, bz, dir, tier; tier 0 is core, 1 halo. */
    private static final int[] faces = new int[MAX_FACES * 5];
    /**
     * Number of valid 5-int entries in faces; entries past it are stale and never read.
     */
    private static int faceCount = 0;
    /**
     * Entries below coreFaces are core tier and the rest up to faceCount are halo, because build
     * writes the core pass first.
     */
    private static int coreFaces = 0;
    /**
     * Scratch grid refilled by every build, indexed (dx*GRID+dy)*GRID+dz, true where the cell's
     * block passes the solidity test in build.
     */
    private static final boolean[] solid = new boolean[GRID * GRID * GRID];
    /** Cells whose block fully hides the neighbouring faces. */
    private static final boolean[] full = new boolean[GRID * GRID * GRID];
    /** Time until the projected block is reached, seconds (0 = in the block). */
    private static float secs = 0f;
    /** Straight-line distance from the eye to the hit point, in metres. */
    private static double dist = 0d;
    /** Ticks left before the hold expires. */
    private static int hold = 0;
    /** Blocks with at least one painted face. */
    private static int blocks = 0;

    // ------------------------------------------------------------------ state

    public static boolean active()          { return faceCount > 0; }
    /**
     * Set only by a successful solve, so it keeps its last value through the hold and after a
     * clear.
     */
    public static float    seconds()        { return secs; }
    /** The distance to the marked block, in metres. */
    public static double   range()          { return dist; }
    /**
     * Counts blocks, not faces: a block with three painted faces adds one.
     */
    public static int      blockCount()     { return blocks; }
    public static int      faceCountNow()   { return faceCount; }
    /** True while a hazard is painted and contact is under {@link #ALERT_SECS} away. */
    public static boolean  alert()          { return faceCount > 0 && secs < ALERT_SECS; }

    // -------------------------------------------------------------------- tick

    /** Project the flight and stamp the blocks to draw. Called every client tick,
     *  before {@link #renderWorld}. Where it does not apply it fades through the
     *  hold rather than popping. */
    public static void tick(final Minecraft mc) {
        // A null Minecraft is treated like a missing player, so the method clears instead of
        // throwing.
        final LocalPlayer pl = mc == null ? null : mc.f_91074_;
        if (!enabled || pl == null || mc.f_91073_ == null
                || !SuperiorHud.isOnline() || !HudConfig.get().hazardPaint) {
            // These gates clear at once and skip the hold; the flight gates below fade instead.
            clear();
            return;
        }
        // solve steps the path by glide if it holds, otherwise boost, otherwise the fall
        // integrator.
        final boolean glide   = pl.m_21255_();
        final boolean boost   = Tactician.flying(pl);
        // A free fall off the ground gets the same predictor.
        final boolean fall    = !pl.m_20096_() && !boost
                && (Tactician.fallDistance(pl) > FALL_MIN_BLOCKS
                    || pl.m_20184_().f_82480_ < FALL_MIN_VY);
        // Not moving in any projected mode: fade whatever was painted.
        if (!glide && !boost && !fall) {
            decay();
            return;
        }
        // Either check fades the paint, except the second one when Tactician.vehicleFlight()
        // holds.
        if (pl.m_20069_() || (pl.m_20159_() && !Tactician.vehicleFlight())) {
            // Only genuine mounted flight can sustain this aerial projection.
            decay();
            return;
        }
        // v0 is the starting momentum for solve; under MIN_SPEED (0.30 per tick) no projection is
        // tried.
        final Vec3 v0 = Tactician.flightVelocity(pl);
        if (v0.m_82553_() < MIN_SPEED) {
            // Dead-stopped — fade out in place rather than reaching for a block.
            decay();
            return;
        }
        // solve replaces faces only once it reaches build; a failure before that leaves the
        // previous faces to fade through the hold.
        if (!solve(mc, pl, v0, glide, boost)) {
            // No projectable hit: fade through the hold, then clear.
            decay();
        }
    }

    /** Drop the projection at once. */
    private static void clear() {
        // Unlike decay this also zeroes hold, so renderWorld's fade factor drops to zero
        // immediately.
        faceCount = 0;
        coreFaces = 0;
        blocks = 0;
        hold = 0;
    }

    /**
     * Counts hold down once per tick and empties the faces when it reaches zero, so a projection
     * lingers HOLD_TICKS (6) ticks after its last success; further calls keep everything at zero.
     */
    private static void decay() {
        if (hold > 0) {
            hold--;
        }
        if (hold <= 0) {
            faceCount = 0;
            coreFaces = 0;
            blocks = 0;
        }
    }

    /** Walk the predicted path; if its first solid block is at least
     *  {@link #MIN_DIST} away, capture the {@value #GRID}³ cube around it and
     *  return {@code true}. The momentum is stepped per flight mode — the glide
     *  step, constant while boosting, ballistic in a fall. */
    private static boolean solve(final Minecraft mc, final LocalPlayer pl,
                                 final Vec3 v0, final boolean glide, final boolean boost) {
        final ClientLevel w = mc.f_91073_;
        final Vec3 eye = pl.m_146892_();
        // The look direction is sampled once and reused for every glide step, so the projection
        // assumes the current heading is held.
        final Vec3 look = pl.m_20252_(1.0f);
        Vec3 cur = eye;
        // segStart trails cur so each ray covers only the stretch walked since the last ray;
        // together the rays trace the whole stepped path.
        Vec3 segStart = eye;
        Vec3 vel = v0;
        BlockHitResult hit = null;
        // Becomes the number of steps taken when the hit is found, converted to seconds at 20
        // steps per second.
        int tSteps = 0;
        for (int i = 0; i < STEPS; i++) {
            final Vec3 nv;
            // Boosting keeps the velocity unchanged for all 100 steps; only the glide and fall
            // branches change it.
            if (glide)      nv = Glide.step(vel, look);
            else if (boost) nv = vel;
            else {
                // Pure fall: gravity, then drag.
                nv = new Vec3(vel.f_82479_ * DRAG_XZ,
                        (vel.f_82480_ - GRAVITY) * DRAG_Y, vel.f_82481_ * DRAG_XZ);
            }
            cur = cur.m_82549_(nv);
            vel = nv;
            // The mask fires on odd i (1, 3, 5, ...) because RAY_EVERY is 2, and it relies on
            // RAY_EVERY being a power of two. The last step forces a ray so the final segment is
            // always tested.
            if ((i & (RAY_EVERY - 1)) == RAY_EVERY - 1 || i == STEPS - 1) {
                final HitResult rc = w.m_45547_(new ClipContext(segStart, cur,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
                // The first block hit ends the walk: a hit found at i = 39 gives tSteps 40 and
                // secs 2.0.
                if (rc != null && rc.m_6662_() == HitResult.Type.BLOCK) {
                    hit = (BlockHitResult) rc;
                    tSteps = i + 1;
                    break;
                }
                // Only a miss advances segStart, so the next ray starts where this one ended.
                segStart = cur;
            }
            // Leaving the span from m_141937_ up to 64 above m_151558_ ends the walk with no
            // hazard.
            if (cur.f_82480_ < w.m_141937_() || cur.f_82480_ > w.m_151558_() + 64) {
                return false; // dropped out of the world
            }
        }
        // All 100 steps stayed clear: nothing to paint.
        if (hit == null) {
            return false;
        }
        // d is the straight line from the eye to the hit point, not the length of the curved path.
        final double d = eye.m_82554_(hit.m_82450_());
        // A hit under a metre away is dropped and tick decays the old paint.
        if (d < MIN_DIST) {
            return false;
        }
        build(w, hit, eye);
        // build has already reset the faces, so a hit whose faces all turn away from the eye
        // leaves nothing to hold and the paint vanishes at once.
        if (faceCount == 0) {
            return false;
        }
        // secs, dist and hold are committed only after build stamps faces, so a failed projection
        // leaves the previous values in place.
        secs = tSteps / 20f;
        dist = d;
        hold = HOLD_TICKS;
        return true;
    }

    /** Stamp the eye-facing, unoccluded faces of the solid blocks around the hit,
     *  core tier first. */
    private static void build(final ClientLevel w, final BlockHitResult hitRes, final Vec3 eye) {
        // hp is the exact hit point; the distance tiers measure from it, not from the block
        // centre.
        final BlockPos bp = hitRes.m_82425_();
        final Vec3 hp = hitRes.m_82450_();
        // ox, oy, oz are the world coordinates of grid cell (0,0,0), so cell (dx,dy,dz) is block
        // (ox+dx, oy+dy, oz+dz).
        final int ox = bp.m_123341_() - RAD;
        final int oy = bp.m_123342_() - RAD;
        final int oz = bp.m_123343_() - RAD;
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < GRID; dx++) {
            for (int dy = 0; dy < GRID; dy++) {
                for (int dz = 0; dz < GRID; dz++) {
                    // Example: cell (3,3,3), the hit block, maps to (3*7+3)*7+3 = 171, the middle
                    // of the 343 cells.
                    final int idx = (dx * GRID + dy) * GRID + dz;
                    mp.m_122178_(ox + dx, oy + dy, oz + dz);
                    final BlockState st = w.m_8055_(mp);
                    final boolean s = !st.m_60812_(w, mp).m_83281_();
                    solid[idx] = s;
                    // full can only be true where solid is, so an empty cell never hides a
                    // neighbour's face.
                    full[idx] = s && st.m_60838_(w, mp);
                }
            }
        }

        // The previous faces are discarded here whether or not this build finds any.
        faceCount = 0;
        coreFaces = 0;
        blocks = 0;
        // Priority passes give the tighter core first claim on the shared
        // visible-face budget.
        for (int tier = 0; tier < 2; tier++) {
        // The core pass stops at 240 faces; the halo pass runs to the 600 total, so it gets 600
        // minus what the core used.
        final int cap = tier == 0 ? MAX_CORE_FACES : MAX_FACES;
        for (int dx = 0; dx < GRID; dx++) {
            for (int dy = 0; dy < GRID; dy++) {
                for (int dz = 0; dz < GRID; dz++) {
                    final int idx = (dx * GRID + dy) * GRID + dz;
                    if (!solid[idx]) {
                        continue;
                    }
                    // the block's centre, in metres, for the distance tiers.
                    final double cx = ox + dx + 0.5;
                    final double cy = oy + dy + 0.5;
                    final double cz = oz + dz + 0.5;
                    final double dd = Math.sqrt(sq(cx - hp.f_82479_) + sq(cy - hp.f_82480_) + sq(cz - hp.f_82481_));
                    // Example: a block centre 2.5 from the hit point is halo (t = 1); one at 3.5
                    // gets t = -1 and matches neither pass.
                    final int t = dd <= R_CORE ? 0 : dd <= R_HALO ? 1 : -1;
                    if (t != tier) {
                        continue;
                    }
                    // Skip faces covered by a full neighbour inside the cube.
                    boolean any = false;
                    // Reaching the cap stops adding faces, but the loops still scan the remaining
                    // cells without stamping.
                    for (int f = 0; f < 6 && faceCount < cap; f++) {
                        final int nx = dx + OFF[f][0];
                        final int ny = dy + OFF[f][1];
                        final int nz = dz + OFF[f][2];
                        // Only neighbours inside the cube can hide a face; a face on the cube's
                        // outer boundary is always a candidate.
                        if (nx >= 0 && nx < GRID && ny >= 0 && ny < GRID
                                && nz >= 0 && nz < GRID
                                && full[(nx * GRID + ny) * GRID + nz]) {
                            continue;
                        }
                        // Centre of this face.
                        final double fx = cx + NRM[f][0] * 0.5;
                        final double fy = cy + NRM[f][1] * 0.5;
                        final double fz = cz + NRM[f][2] * 0.5;
                        // Keep only faces turned toward the eye.
                        if ((fx - eye.f_82479_) * NRM[f][0] + (fy - eye.f_82480_) * NRM[f][1]
                                + (fz - eye.f_82481_) * NRM[f][2] >= 0) {
                            continue;
                        }
                        // Each face takes five consecutive ints in the layout given at faces.
                        final int p = faceCount * 5;
                        faces[p]     = ox + dx;
                        faces[p + 1] = oy + dy;
                        faces[p + 2] = oz + dz;
                        faces[p + 3] = f;
                        faces[p + 4] = tier;
                        faceCount++;
                        any = true;
                    }
                    // A block counts once however many faces it added.
                    if (any) {
                        blocks++;
                    }
                }
            }
        }
        if (tier == 0) {
            // Recorded after the core pass so coreFaces marks where the halo entries begin.
            coreFaces = faceCount;
        }
        } // priority pass
    }

    private static double sq(final double a) { return a * a; }

    // --------------------------------------------------------------- rendering

    /** Paint the stamped faces in the world pass. The paint brightens as contact
     *  nears ({@link #secs}), pulses below {@link #ALERT_SECS} and fades with the
     *  hold. */
    public static void renderWorld(final WorldRenderContext ctx) {
        if (!enabled || faceCount <= 0 || !SuperiorHud.isOnline()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        final Vec3 cam = ctx.camera().m_90583_();
        final PoseStack ms = ctx.matrixStack();
        // Per-frame clock (tick count + partial tick) so the pulse stays smooth.
        final float clock = mc.f_91074_.f_19797_ + ctx.tickDelta();
        // 0 at the far end of the lookahead, 1 at 0.6 s or closer.
        final float near      = Mth.m_14036_(1.0f - (secs - 0.60f) / 4.4f, 0f, 1f);
        // demand is 1 while solve keeps succeeding and drops by 1/6 per tick of the hold, fading
        // the paint to nothing.
        final float demand    = Mth.m_14036_(hold / (float) HOLD_TICKS, 0f, 1f);
        final float breath    = secs < ALERT_SECS
                ? 0.74f + 0.26f * Mth.m_14031_(clock * 0.55f) : 1f;
        final float bright = demand * breath;
        // At near 0.5 and full brightness the core fill gets alpha 0.28, the border 0.67 and the
        // halo 0.14.
        final float oCore = bright * (0.13f + 0.30f * near);
        final float dCore = bright * (0.42f + 0.50f * near);
        final float oHalo = bright * (0.06f + 0.16f * near);
        // dCore is always the largest of the three alphas, so when it is negligible nothing would
        // show.
        if (dCore <= 0.004f) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so each quad shows whichever way its corners wind.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth is tested so nearer geometry hides the paint, but not written, so overlapping
        // translucent quads do not block one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        ms.m_85836_();
        // Vertices are given in world block coordinates; translating by the negated camera
        // position makes them camera-relative.
        ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        final Matrix4f m = ms.m_85850_().m_252922_();
        final BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85815_);

        // One quad per halo face and five per core face: the fill plus four border strips.
        for (int i = 0; i < faceCount; i++) {
            final int p = i * 5;
            final int x = faces[p], y = faces[p + 1], z = faces[p + 2], f = faces[p + 3];
            final boolean halo = faces[p + 4] != 0;
            if (halo) {
                rect(buf, m, x, y, z, f, 0f, 0f, 1f, 1f,
                        C_HALO[0], C_HALO[1], C_HALO[2], oHalo);
                continue;
            }
            // The fill covers the inner square left by a BORDER margin on all four sides.
            rect(buf, m, x, y, z, f, BORDER, BORDER, 1f - BORDER, 1f - BORDER,
                    C_CORE[0], C_CORE[1], C_CORE[2], oCore);
            // The bottom and top strips span the full width while the side strips cover only the
            // band between them, so no corner is blended twice.
            rect(buf, m, x, y, z, f, 0f, 0f, 1f, BORDER,
                    C_CORE[0], C_CORE[1], C_CORE[2], dCore);
            rect(buf, m, x, y, z, f, 0f, 1f - BORDER, 1f, 1f,
                    C_CORE[0], C_CORE[1], C_CORE[2], dCore);
            rect(buf, m, x, y, z, f, 0f, BORDER, BORDER, 1f - BORDER,
                    C_CORE[0], C_CORE[1], C_CORE[2], dCore);
            rect(buf, m, x, y, z, f, 1f - BORDER, BORDER, 1f, 1f - BORDER,
                    C_CORE[0], C_CORE[1], C_CORE[2], dCore);
        }
        // All faces go out in one batch; the pose pushed before drawing is popped right after.
        Draw.flush(buf);
        ms.m_85849_();

        // Reverses the depth-mask, cull and blend changes made before drawing.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Neighbour offset per face index: -Y,+Y,-Z,+Z,-X,+X. */
    private static final int[][] OFF = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** Outward normal per face index, same order as {@link #OFF}. */
    private static final float[][] NRM = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** Face-plane anchor, u-axis and v-axis per face — {@link #rect} maps a rect in
     *  UV to a world quad through these. */
    private static final float[][] ORG = {
        {0, 0, 0}, {0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0}};
    /**
     * Example: face 5 (+X) anchors at (1,0,0) with u along z and v along y, so its quad lies in
     * the plane at x + 1.
     */
    private static final float[][] UAX = {
        {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {0, 0, 1}, {0, 0, 1}};
    private static final float[][] VAX = {
        {0, 0, 1}, {0, 0, 1}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}};

    /** Emit one quad over the sub-rect {@code [u0,v0]-[u1,v1]} of face
     *  {@code f} of the unit cube at block {@code (x,y,z)}. */
    private static void rect(final BufferBuilder b, final Matrix4f m,
                             final int x, final int y, final int z, final int f,
                             final float u0, final float v0, final float u1, final float v1,
                             final float r, final float g, final float bl, final float a) {
        // Skips quads too faint to see, the same cutoff renderWorld applies to dCore.
        if (a <= 0.004f) {
            return;
        }
        final float[] n = NRM[f], o = ORG[f], u = UAX[f], v = VAX[f];
        // Lift along the outward normal, then walk the four corners through the
        // face plane.
        final float bx = x + o[0] + n[0] * LIFT;
        // The anchor is pushed LIFT out along the normal; for face 0 (-Y) that puts the quad at y
        // - 0.008.
        final float by = y + o[1] + n[1] * LIFT;
        final float bz = z + o[2] + n[2] * LIFT;
        // Corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1), walking the rectangle's outline in order
        // as QUADS mode takes them.
        vtx(b, m, bx, by, bz, u, v, u0, v0, r, g, bl, a);
        vtx(b, m, bx, by, bz, u, v, u1, v0, r, g, bl, a);
        vtx(b, m, bx, by, bz, u, v, u1, v1, r, g, bl, a);
        vtx(b, m, bx, by, bz, u, v, u0, v1, r, g, bl, a);
    }

    /** One face corner at base {@code (bx,by,bz)} plus {@code s} along the
     *  u-axis and {@code t} along the v-axis. */
    private static void vtx(final BufferBuilder b, final Matrix4f m,
                            final float bx, final float by, final float bz,
                            final float[] u, final float[] v,
                            final float s, final float t,
                            final float r, final float g, final float bl, final float a) {
        // Position is base + s*u + t*v, transformed by m, with one colour shared by all corners of
        // the quad.
        b.m_252986_(m, bx + u[0] * s + v[0] * t, by + u[1] * s + v[1] * t,
                bz + u[2] * s + v[2] * t).m_85950_(r, g, bl, a).m_5752_();
    }

}
