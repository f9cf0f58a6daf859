/*
 * Predicts where the player's fall or glide will land and warns about walls ahead while flying,
 * then draws both in the world with a text label. tick() rebuilds all shared static state each
 * client tick: it clears the path, hit and terrain results, ray-casts ahead along flight velocity
 * for a wall, then steps the player's motion tick by tick, ray-casting each step until a block is
 * hit. renderWorld() only reads that state, so a frame shows whatever the latest tick left behind.
 * The public getters expose the same results to other HUD code.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Impact {
    private Impact() {}

    /**
     * Caps the simulation at 220 ticks, which is 11 seconds since secs is step / 20; if nothing is
     * hit in that span the path is cleared and hit stays null.
     */
    private static final int MAX_STEPS = 220;
    /**
     * Each non-glide step subtracts gravity and then applies drag, so from rest the vertical
     * velocity becomes (0 - 0.08) * 0.98 = -0.0784.
     */
    private static final double GRAVITY = 0.08;
    private static final double DRAG_Y = 0.98;
    private static final double DRAG_XZ = 0.98;

    /**
     * One predicted position per simulated tick, ending with the hit point itself; cleared at the
     * start of every tick.
     */
    private static final List<Vec3> path = new ArrayList<>();
    /**
     * Null means no prediction; active(), range() and renderWorld all key off it.
     */
    private static Vec3 hit = null;
    private static float secs = 0;
    private static boolean glide = false;

    /**
     * Speeds below 0.3 blocks per tick skip the wall check entirely.
     */
    private static final double TR_MIN_SPEED = 0.3;
    /**
     * Look-ahead in seconds: the ray length is speed * 20 * 5, clamped to [48, 160], so 1.0 blocks
     * per tick gives 100 blocks and 0.3 gives 30, raised to 48.
     */
    private static final double TR_LOOKAHEAD = 5.0;
    private static final double TR_RANGE_MIN = 48.0;
    private static final double TR_RANGE_MAX = 160.0;
    private static final double TR_MIN_DIST = 1.2;
    /**
     * Walls reached in under 3 seconds switch terrainAlert() on and turn the terrain ring red and
     * pulsing.
     */
    public static final float TR_ALERT = 3.0F;

    private static Vec3 terrain = null;
    private static Direction terrainFace = Direction.NORTH;
    private static float terrainSecs = 0;
    private static double terrainDist = 0;

    public static boolean terrainActive() { return terrain != null; }
    public static boolean terrainAlert() { return terrain != null && terrainSecs < TR_ALERT; }
    public static float terrainSeconds() { return terrainSecs; }
    public static double terrainRange() { return terrainDist; }
    public static Vec3 terrainPoint() { return terrain; }

    public static boolean active() { return hit != null; }
    /**
     * Horizontal distance only, from x and z; height is ignored, and 0.0 is returned when there is
     * no hit.
     */
    public static double range(LocalPlayer pl) {
        return hit == null ? 0.0 : Math.hypot(hit.f_82479_ - pl.m_20185_(), hit.f_82481_ - pl.m_20189_());
    }
    public static float seconds() { return secs; }
    public static Vec3 point() { return hit; }

    /**
     * Draws two concentric rings lying on the struck wall face, sized by distance and coloured by
     * urgency.
     */
    private static void renderTerrain(WorldRenderContext ctx, Minecraft mc) {
        Vec3 t = terrain;
        if (t == null) return;
        Vec3 cam = ctx.camera().m_90583_();
        PoseStack ms = ctx.matrixStack();
        float clock = mc.f_91074_.f_19797_ + ctx.tickDelta();
        boolean alert = terrainSecs < TR_ALERT;

        // Two axes spanning the plane of the hit face
        Vector3f fn = terrainFace.m_253071_();
        Vec3 n = new Vec3(fn.x(), fn.y(), fn.z());
        // The helper axis must not be parallel to the normal, or the cross product would be zero
        // and could not be normalised; a normal with a large y part therefore uses z instead.
        Vec3 up = Math.abs(n.f_82480_) > 0.9 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        // ax lies in the face plane, and ay is perpendicular to both the normal and ax, so cos/sin
        // along them traces a circle on the face.
        Vec3 ax = n.m_82537_(up).m_82541_();
        Vec3 ay = n.m_82537_(ax).m_82541_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ms.m_85836_();
        // Translating relative to the camera and 0.02 along the normal lifts the rings just off
        // the face.
        ms.m_85837_(t.f_82479_ - cam.f_82479_ + n.f_82479_ * 0.02,
                t.f_82480_ - cam.f_82480_ + n.f_82480_ * 0.02,
                t.f_82481_ - cam.f_82481_ + n.f_82481_ * 0.02);
        Matrix4f m = ms.m_85850_().m_252922_();

        float[] c = alert ? new float[]{1.0F, 0.36F, 0.3F} : SuperiorHud.iceF();
        // When alerting, alpha oscillates between 0.24 and 1.0; otherwise it stays at 0.55.
        float pulse = alert ? 0.62F + 0.38F * Mth.m_14031_(clock * 0.45F) : 0.55F;
        // Radius grows with distance: 1.1 + d * 0.018, clamped to [1.1, 2.6], so a wall 48 blocks
        // away gives about 1.96 and anything past about 83 blocks gives 2.6.
        float r0 = (float) Mth.m_14008_(1.1 + terrainDist * 0.018, 1.1, 2.6);

        // k = 0 is the outer ring at full radius and alpha factor 0.85; k = 1 is an inner ring at
        // 62% radius and factor 0.5.
        for (int k = 0; k < 2; k++) {
            float rr = r0 * (k == 0 ? 1.0F : 0.62F);
            float w = 0.045F;
            int segs = 40;
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs;
                double a1 = Math.PI * 2 * (i + 1) / segs;
                Vec3 u0 = ax.m_82490_(Math.cos(a0)).m_82549_(ay.m_82490_(Math.sin(a0)));
                Vec3 u1 = ax.m_82490_(Math.cos(a1)).m_82549_(ay.m_82490_(Math.sin(a1)));
                // Each of the 40 segments emits one quad lying on the face, spanning from the inner
                // edge rr - w to the outer edge rr + w.
                float al = pulse * (k == 0 ? 0.85F : 0.5F);
                Vec3 q0 = u0.m_82490_(rr - w);
                Vec3 q1 = u1.m_82490_(rr - w);
                Vec3 o1 = u1.m_82490_(rr + w);
                Vec3 o0 = u0.m_82490_(rr + w);
                b.m_252986_(m, (float) q0.f_82479_, (float) q0.f_82480_, (float) q0.f_82481_)
                        .m_85950_(c[0], c[1], c[2], al).m_5752_();
                b.m_252986_(m, (float) q1.f_82479_, (float) q1.f_82480_, (float) q1.f_82481_)
                        .m_85950_(c[0], c[1], c[2], al).m_5752_();
                b.m_252986_(m, (float) o1.f_82479_, (float) o1.f_82480_, (float) o1.f_82481_)
                        .m_85950_(c[0], c[1], c[2], al).m_5752_();
                b.m_252986_(m, (float) o0.f_82479_, (float) o0.f_82480_, (float) o0.f_82481_)
                        .m_85950_(c[0], c[1], c[2], al).m_5752_();
            }
        }
        // Flushing before popping the pose matters because the vertices were built with the matrix
        // captured from that pose.
        Draw.flush(b);
        ms.m_85849_();

        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Sets the terrain fields only when a wall is found; tick() has already nulled terrain, so any
     * early return leaves no warning for this tick.
     */
    private static void tickTerrain(Minecraft mc, LocalPlayer pl) {
        if (!Tactician.flying(pl)) return;
        boolean veh = Tactician.vehicleFlight();
        if (pl.m_20069_() || (pl.m_20159_() && !veh)) return;
        Vec3 v = Tactician.flightVelocity(pl);
        double spd = v.m_82553_();
        if (spd < TR_MIN_SPEED) return;
        double range = Mth.m_14008_(spd * 20.0 * TR_LOOKAHEAD, TR_RANGE_MIN, TR_RANGE_MAX);
        // During vehicle flight the ray starts at the centre of the flight body's bounding box
        // instead of the player's eye.
        Vec3 eye = veh ? Tactician.flightBody(pl).m_20191_().m_82399_() : pl.m_146892_();
        Vec3 end = eye.m_82549_(v.m_82541_().m_82490_(range));
        // Fluid.NONE lets the ray pass through fluids, so only solid colliders count as terrain.
        BlockHitResult rc = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, pl));
        if (rc == null || rc.m_6662_() != HitResult.Type.BLOCK) return;
        Direction side = rc.m_82434_();
        // Only walls count as terrain ahead
        if (side.m_122434_().m_122478_()) return;
        double d = eye.m_82554_(rc.m_82450_());
        // Hits closer than 1.2 blocks are ignored.
        if (d < TR_MIN_DIST) return;
        terrain = rc.m_82450_();
        terrainFace = side;
        terrainDist = d;
        // Time to impact is distance over speed in blocks per second; for example 60 blocks at 1.5
        // blocks per tick is 60 / 30 = 2.0 s, below TR_ALERT, so the alert fires.
        terrainSecs = (float) (d / (spd * 20.0));
    }

    public static void tick(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        // Resetting before any check means every early return below leaves the predictor inactive
        // for this tick.
        path.clear();
        hit = null;
        terrain = null;
        if (pl == null || mc.f_91073_ == null) return;
        if (!SuperiorHud.isOnline()) return;
        // The wall check runs before the landing guards below, so it still works in states where
        // landing prediction is skipped.
        tickTerrain(mc, pl);
        if (pl.m_20096_() || pl.m_20069_() || pl.m_150110_().f_35935_ || pl.m_20159_() || Tactician.modFlight()) return;
        glide = pl.m_21255_();
        if (!glide && Tactician.fallDistance(pl) < 3.0) { hit = null; return; }
        // Without gliding, prediction also needs a vertical velocity below -0.08, one tick of
        // gravity.
        if (!glide && pl.m_20184_().f_82480_ > -GRAVITY) return;

        // Step the motion tick by tick until it hits something
        Vec3 p = pl.m_20182_();
        Vec3 v = pl.m_20184_();
        // The look vector is sampled once, so a glide prediction assumes the view direction stays
        // fixed for the whole path.
        Vec3 look = pl.m_20252_(1.0F);
        for (int step = 0; step < MAX_STEPS; step++) {
            Vec3 nv = glide ? glideStep(v, look)
                    : new Vec3(v.f_82479_ * DRAG_XZ, (v.f_82480_ - GRAVITY) * DRAG_Y, v.f_82481_ * DRAG_XZ);
            Vec3 np = p.m_82549_(nv);
            // Clipping each step segment catches blocks between sample points; Fluid.ANY means
            // landing in fluid counts as an impact, unlike the wall check.
            BlockHitResult rc = mc.f_91073_.m_45547_(new ClipContext(p, np, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, pl));
            if (rc != null && rc.m_6662_() != HitResult.Type.MISS) {
                hit = rc.m_82450_();
                path.add(hit);
                // Time is the index of the step that hit; a hit on step 30 gives 1.5 s.
                secs = step / 20.0F;
                return;
            }
            path.add(np);
            p = np;
            v = nv;
            // Falling below the world's minimum height ends the run with hit still null, so
            // nothing is drawn even though the path is kept.
            if (p.f_82480_ < mc.f_91073_.m_141937_()) return;
        }
        path.clear();
    }

    private static Vec3 glideStep(Vec3 v, Vec3 look) { return Glide.step(v, look); }

    public static void renderWorld(WorldRenderContext ctx) {
        if (!SuperiorHud.isOnline()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        renderTerrain(ctx, mc);
        // Needs a hit and at least two path points; a hit on the very first step leaves only one
        // point, so nothing is drawn.
        if (hit == null || path.size() < 2) return;
        Vec3 cam = ctx.camera().m_90583_();
        PoseStack ms = ctx.matrixStack();
        float clock = mc.f_91074_.f_19797_ + ctx.tickDelta();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Colour shifts towards red as the drop grows
        double drop = mc.f_91074_.m_20186_() - hit.f_82480_;
        // Danger ramps linearly from a 3-block drop to a 23-block drop; a 13-block drop gives (13
        // - 3) / 20 = 0.5.
        float danger = (float) Mth.m_14008_((drop - 3.0) / 20.0, 0.0, 1.0);
        float[] ic = SuperiorHud.iceScaledF(1.0F, 1.0F, 1.0F);
        // At full danger red goes to 1.0 while green and blue drop to 45% and 25% of the base
        // colour.
        float r = ic[0] + (1.0F - ic[0]) * danger;
        float g = ic[1] * (1.0F - danger * 0.55F);
        float b = ic[2] * (1.0F - danger * 0.75F);

        ms.m_85836_();
        // Translating by minus the camera position lets the helpers below take plain world
        // coordinates.
        ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ms.m_85850_().m_252922_();

        BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float w = 0.035F;
        // Only every other point is drawn, and alpha fades from 0.67 at the start of the path
        // towards 0.12 near the hit.
        for (int i = 0; i < path.size(); i += 2) {
            Vec3 q = path.get(i);
            float a = 0.12F + 0.55F * (1.0F - i / (float) path.size());
            dot(buf, m, q, w, r, g, b, a);
        }
        ring(buf, m, hit, 0.9F, 0.06F, r, g, b, 0.85F);
        // The outer ring's radius pulses between 1.23 and 1.47 with the clock.
        ring(buf, m, hit, 1.35F + 0.12F * Mth.m_14031_(clock * 0.12F), 0.03F, r, g, b, 0.35F);

        // Four short ticks at 90° steps run from 0.35 to 0.75 blocks out from the hit.
        for (int k = 0; k < 4; k++) {
            double ang = Math.PI / 2 * k;
            Vec3 inner = hit.m_82520_(Math.cos(ang) * 0.35, 0.01, Math.sin(ang) * 0.35);
            Vec3 outer = hit.m_82520_(Math.cos(ang) * 0.75, 0.01, Math.sin(ang) * 0.75);
            seg(buf, m, inner, outer, 0.03F, r, g, b, 0.7F);
        }
        if (drop > 1.5) {
            Vec3 top = new Vec3(hit.f_82479_, mc.f_91074_.m_20186_(), hit.f_82481_);
            seg(buf, m, hit, top, 0.02F, r, g, b, 0.22F);
        }
        Draw.flush(buf);
        ms.m_85849_();

        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        Font tr = mc.f_91062_;
        ms.m_85836_();
        // The label floats 1.7 blocks above the hit; rotating by the camera orientation makes it
        // face the viewer, and the negative y scale flips text coordinates, which grow downward.
        ms.m_85837_(hit.f_82479_ - cam.f_82479_, hit.f_82480_ - cam.f_82480_ + 1.7, hit.f_82481_ - cam.f_82481_);
        Quaternionf rot = mc.m_91290_().m_253208_();
        float flipX = Billboard.signX(rot, ctx.camera().m_90590_());
        ms.m_252781_(rot);
        ms.m_85841_(flipX * 0.020F, -0.020F, 0.020F);
        String s1 = glide ? "GLIDE PATH" : "IMPACT";
        String s2 = String.format("%.0fM  \u00b7  %.1fS  \u00b7  DROP %.0fM", range(mc.f_91074_), secs, Math.max(0, drop));

        // Alpha runs from 191 at no danger to 255 at full danger, packed with the tinted colour as
        // ARGB.
        int col = (int) (255 * (0.75F + 0.25F * danger)) << 24
                | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);

        tr.m_271703_(s1, -tr.m_92895_(s1) / 2f, 0, col, false, ms.m_85850_().m_252922_(),
                ctx.consumers(), Font.DisplayMode.NORMAL, 0, 0xF000F0);
        // The second line keeps the same RGB but uses a fixed alpha of 0xB0.
        tr.m_271703_(s2, -tr.m_92895_(s2) / 2f, 11, (col & 0xFFFFFF) | 0xB0000000, false,
                ms.m_85850_().m_252922_(), ctx.consumers(), Font.DisplayMode.NORMAL, 0, 0xF000F0);
        ms.m_85849_();
    }

    /**
     * Draws two crossed vertical quads of half-size s centred on p, one spanning x and y and one
     * spanning z and y, so the dot stays visible from any horizontal angle.
     */
    private static void dot(BufferBuilder b, Matrix4f m, Vec3 p, float s, float r, float g, float bl, float a) {
        float x = (float) p.f_82479_, y = (float) p.f_82480_, z = (float) p.f_82481_;
        // Two crossed vertical quads
        for (int k = 0; k < 2; k++) {
            float ux = k == 0 ? s : 0, uz = k == 0 ? 0 : s;
            b.m_252986_(m, x - ux, y - s, z - uz).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, x + ux, y - s, z + uz).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, x + ux, y + s, z + uz).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, x - ux, y + s, z - uz).m_85950_(r, g, bl, a).m_5752_();
        }
    }

    private static void seg(BufferBuilder b, Matrix4f m, Vec3 from, Vec3 to, float w, float r, float g, float bl, float a) {
        Vec3 d = to.m_82546_(from);
        // The strip is widened sideways in the horizontal plane; when the segment is more than 90%
        // vertical, a fixed x offset replaces the horizontal perpendicular, which would be near
        // zero.
        Vec3 n = Math.abs(d.f_82480_) > 0.9 * d.m_82553_() ? new Vec3(w, 0, 0) : new Vec3(-d.f_82481_, 0, d.f_82479_).m_82541_().m_82490_(w);
        b.m_252986_(m, (float) (from.f_82479_ - n.f_82479_), (float) from.f_82480_, (float) (from.f_82481_ - n.f_82481_)).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, (float) (from.f_82479_ + n.f_82479_), (float) from.f_82480_, (float) (from.f_82481_ + n.f_82481_)).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, (float) (to.f_82479_ + n.f_82479_), (float) to.f_82480_, (float) (to.f_82481_ + n.f_82481_)).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, (float) (to.f_82479_ - n.f_82479_), (float) to.f_82480_, (float) (to.f_82481_ - n.f_82481_)).m_85950_(r, g, bl, a).m_5752_();
    }

    /**
     * Draws a flat annulus 0.02 above c, built from 40 quads spanning radius rad - t to rad + t.
     */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 c, float rad, float t, float r, float g, float bl, float a) {
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            float y = (float) c.f_82480_ + 0.02F;
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a0) * (rad - t)), y, (float) (c.f_82481_ + Math.sin(a0) * (rad - t))).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a0) * (rad + t)), y, (float) (c.f_82481_ + Math.sin(a0) * (rad + t))).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a1) * (rad + t)), y, (float) (c.f_82481_ + Math.sin(a1) * (rad + t))).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a1) * (rad - t)), y, (float) (c.f_82481_ + Math.sin(a1) * (rad - t))).m_85950_(r, g, bl, a).m_5752_();
        }
    }
}
