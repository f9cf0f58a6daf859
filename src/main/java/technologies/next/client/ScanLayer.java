/*
 * Draws the scan-theme HUD layer in one call per frame: brackets, a moving scan and a two-number
 * readout around a projected target, a heartbeat panel driven by the player's own health, and a
 * distance ladder. render computes a shared clock and distance, then hands screen positions to
 * subject, bigPair, vitalScan and ladder. Line geometry goes through begin, seg and end, which
 * must be paired so the render state is restored. Text goes through txt and label inside pushed
 * pose transforms.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Exclusive "SCAN" layer: corner brackets with a sweeping silhouette scan
 * over the target, a dual readout under it (big INTEG — current/max HP,
 * big RANGE — distance), a VITAL SCAN panel (beating trace from the
 * player's health) and a range ladder on the player's left.
 * Drawn only while the "scan" theme is active.
 */
public final class ScanLayer {

    private static final int AMBER = 0xFFFF8A3C;
    private static final float BEAT = 20f; // ticks per heart cycle

    private ScanLayer() {
    }

    /** Silhouette scan period (ticks). */
    private static final float SWEEP = 44f;
    /** Loop length of the layer clock (ticks). */
    private static final long CLOCK_MOD = 2640L;
    /** Metres per range-ladder rung. */
    private static final float RUNG = 20f;
    /**
     * Five rungs at RUNG metres apart give the labels 100M, 80M, 60M, 40M and 20M from the top
     * down.
     */
    private static final int RUNGS = 5;

    /**
     * Entry point; a is the layer opacity and u the scale factor that every pixel size is
     * multiplied by.
     */
    public static void render(GuiGraphics ctx, PoseStack ms, Font tr,
                              Minecraft mc, LocalPlayer pl, LivingEntity tgt,
                              float cx, float cy, int sh, float u, float a) {
        // Below 0.05 opacity nothing would be visible, so the whole layer is skipped.
        if (!"scan".equals(Theme.current().key()) || a < 0.05f) return;
        // The clock below reads from mc.f_91073_, so there is nothing to time against without it.
        if (mc.f_91073_ == null) return;
        final float delta = mc.m_91296_();
        // CLOCK_MOD is 2640, which is 60 scan sweeps of 44 and 132 beats of BEAT, so when the
        // clock wraps both animations restart in phase without a jump.
        final float t = (mc.f_91073_.m_46467_() % CLOCK_MOD) + delta;
        // s caps at 1 so bracket sizes never overshoot when a exceeds 1; at a = 0.5 the brackets
        // are drawn at half size.
        float s = Math.min(1f, a);
        final int ice = argb(SuperiorHud.themeIce());
        final int hot = SuperiorHud.hotColor();
        final int ink2 = argb(SuperiorHud.themeInk2());
        final int ink3 = ink3();

        float dist = -1f;
        // project returns null when the target is behind or too close to the camera; that case
        // falls through to the gaze distance below.
        float[] px = tgt != null ? project(mc, tgt, delta, cx, cy, sh, u) : null;
        if (px != null) {
            // A dist of -1 means no distance, which ladder shows as NO RANGE.
            dist = tgt.m_20270_(pl);
            float hw = px[2] * s, hh = px[3] * s;     // brackets grow in with the fade
            subject(ctx, px[0], px[1], hw, hh, u, a, t);
            bigPair(ctx, ms, tr, px[0], px[1] + hh, tgt, dist, sh, u, a, ice, hot, ink3);
        } else if (mc.f_91077_ != null
                && mc.f_91077_.m_6662_() != HitResult.Type.MISS) {
            // No locked target: the gaze's distance still reads on the
            // range ladder.
            dist = (float) mc.f_91077_.m_82450_().m_82554_(pl.m_146892_());
        }
        // Keeps the left column at least 124u from the screen edge even when cx is small.
        float lx = Math.max(124f * u, cx - 182f * u);
        // The vital panel sits 102u above centre and the ladder 58u above centre, both sharing the
        // left edge lx.
        vitalScan(ctx, ms, tr, pl, lx, cy - 102f * u, 66f * u, 26f * u, u, a, t, ice, ink3);
        ladder(ctx, ms, tr, lx, cy - 58f * u, 17f * u, u, a, dist,
                ink2, ink3, hot);
    }

    // --- projection ---------------------------------------------------------

    /** [screenX, screenY, halfWidthPx, halfHeightPx], or null if behind cam. */
    private static float[] project(Minecraft mc, LivingEntity e, float delta,
                                   float cx, float cy, int sh, float u) {
        // Builds a camera basis by hand from yaw and pitch, then perspective-divides the target's
        // mid point onto the screen.
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 c = cam.m_90583_();
        double yr = Math.toRadians(cam.m_90590_()), pr = Math.toRadians(cam.m_90589_());
        double sy = Math.sin(yr), cyw = Math.cos(yr), sp = Math.sin(pr), cp = Math.cos(pr);
        // Forward vector from yaw yr and pitch pr; at yaw 0 and pitch 0 it is (0, 0, 1).
        double fx = -sy * cp, fy = -sp, fz = cyw * cp;   // forward
        double rx = -cyw, rz = -sy;                       // right (y≈0)
        // Up is the cross product right × forward; because the right vector has no y part, the
        // terms with ry drop out.
        double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy; // up
        // The projected point is raised by half of m_20206_() so the brackets centre on the body,
        // not the feet.
        Vec3 p = e.m_20318_(delta).m_82520_(0, e.m_20206_() / 2F, 0);
        double dx = p.f_82479_ - c.f_82479_, dy = p.f_82480_ - c.f_82480_, dz = p.f_82481_ - c.f_82481_;
        double z = dx * fx + dy * fy + dz * fz;
        // Points under 0.35 depth are treated as off-screen, which also avoids dividing by a zero
        // or negative z.
        if (z < 0.35) return null;
        double fov = Mth.m_14045_(mc.f_91066_.m_231837_().m_231551_(), 30, 130);
        // Focal length in pixels from the vertical FOV; at sh = 480 and FOV 90, f = 240, so a
        // point 1 unit right at depth 4 lands at cx + 60.
        double f = (sh / 2.0) / Math.tan(Math.toRadians(fov) / 2.0);
        float px = cx + (float) ((dx * rx + dz * rz) / z * f);
        float py = cy - (float) ((dx * ux + dy * uy + dz * uz) / z * f);
        float hw = (float) (e.m_20205_() * 0.62 / z * f);
        float hh = (float) (e.m_20206_() * 0.56 / z * f);
        // Half sizes are clamped between a small minimum (11u wide, 13u tall) and 42% of screen
        // height, so near targets don't fill the screen.
        float lim = sh * 0.42f;
        return new float[]{px, py,
                Mth.m_14036_(hw, 11f * u, lim),
                Mth.m_14036_(hh, 13f * u, lim)};
    }

    // --- target subject: ice corner brackets + sweeping silhouette scan -----

    private static void subject(GuiGraphics ctx,
                                float px, float py, float hw, float hh,
                                float u, float a, float t) {
        float[] ic = SuperiorHud.iceF(), hc = SuperiorHud.hotF();
        // Clamping to [0, 1] keeps the derived alphas such as al * 0.92 in range.
        final float al = Mth.m_14036_(a, 0f, 1f);
        float th = Math.max(0.5f, 0.6f * u);
        // Bracket arms are 44% of the smaller half size but never longer than 17u.
        float len = Math.min(Math.min(hw, hh) * 0.44f, 17f * u);
        float x0 = px - hw, x1 = px + hw, y0 = py - hh, y1 = py + hh;
        BufferBuilder b = begin();
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        // Bit 0 of i picks left or right, bit 1 picks top or bottom; sx and sy point the arms
        // inward from each corner.
        for (int i = 0; i < 4; i++) {
            float ax = (i & 1) == 0 ? x0 : x1, ay = (i & 2) == 0 ? y0 : y1;
            float sx = (i & 1) == 0 ? 1 : -1, sy = (i & 2) == 0 ? 1 : -1;
            seg(b, m, ax, ay, ax + sx * len, ay, th, ic, al * 0.92f);
            seg(b, m, ax, ay, ax, ay + sy * len, th, ic, al * 0.92f);
            seg(b, m, ax, ay, ax + sx * 2.6f * u, ay, th * 1.7f, hc, al);
        }
        // drifting dashed side rails between the top and bottom brackets
        float dash = 3.4f * u, gap = 4.6f * u;
        // Offset stays in [0, 8u), one dash plus gap, so the rails appear to crawl steadily
        // without drifting away.
        float drift = (t * 0.32f * u) % (dash + gap); // slow dash migration
        // The rails stop len short of each end so they don't overlap the bracket arms; the last
        // dash is cut at y1 - len.
        for (float y = y0 + len + drift; y < y1 - len; y += dash + gap) {
            float ye = Math.min(y + dash, y1 - len);
            seg(b, m, x0, y, x0, ye, th * 0.8f, ic, al * 0.40f);
            seg(b, m, x1, y, x1, ye, th * 0.8f, ic, al * 0.40f);
        }
        // silhouette scan: a head line with fading ghost ribs behind it,
        // tapered to a body outline, plus amber edge ticks at the head line.
        float v = (t / SWEEP) % 1f, sy2 = y0 + 2f * hh * v;
        // k = 0 is the head line, k = 1 and 2 are ghost ribs 0.03 and 0.06 behind it with lower
        // alpha and thinner lines.
        for (int k = 0; k < 3; k++) {
            float vv = v - k * 0.03f;
            // Early in a sweep the ghosts would sit above the brackets, so they are skipped until
            // the head has moved far enough.
            if (vv < 0f) continue;
            float yy = y0 + 2f * hh * vv;
            float hwv = hw * silhouette(vv);
            float ka = al * (k == 0 ? 0.95f : k == 1 ? 0.30f : 0.13f);
            seg(b, m, px - hwv, yy, px + hwv, yy, th * (k == 0 ? 1f : 0.7f), hc, ka);
        }
        float hwNow = hw * silhouette(v);
        // Fixed amber colour for the edge ticks and diamond, independent of the theme colours.
        float[] am = {1f, 0.5411765f, 0.23529412f};
        seg(b, m, px - hwNow, sy2 - 2.2f * u, px - hwNow, sy2 + 2.2f * u, th, am, al * 0.85f);
        seg(b, m, px + hwNow, sy2 - 2.2f * u, px + hwNow, sy2 + 2.2f * u, th, am, al * 0.85f);
        // diamond marker above the brackets
        float d = 3.2f * u, my = y0 - 7f * u;
        // Four vertices in QUADS mode make one filled diamond centred 7u above the top edge.
        b.m_252986_(m, px, my - d, 0).m_85950_(am[0], am[1], am[2], al * 0.9f).m_5752_();
        b.m_252986_(m, px + d, my, 0).m_85950_(am[0], am[1], am[2], al * 0.9f).m_5752_();
        b.m_252986_(m, px, my + d, 0).m_85950_(am[0], am[1], am[2], al * 0.9f).m_5752_();
        b.m_252986_(m, px - d, my, 0).m_85950_(am[0], am[1], am[2], al * 0.9f).m_5752_();
        end(b);
    }

    /** Head → shoulders → torso → legs, as a fraction of the bracket
     *  half-width around the mid-line (continuous across the scan). */
    private static float silhouette(float v) {
        // Pieces meet at the joins: 0.44 at v = 0.17, 1.00 at v = 0.30, 0.82 at v = 0.62, ending
        // at 0.48 at v = 1.
        if (v < 0.17f) return 0.34f + 0.10f * (v / 0.17f);            // head
        if (v < 0.30f) return 0.44f + 0.56f * ((v - 0.17f) / 0.13f); // shoulders
        if (v < 0.62f) return 1.00f - 0.18f * ((v - 0.30f) / 0.32f);  // torso
        return 0.82f - 0.34f * ((v - 0.62f) / 0.38f);                 // leg
    }

    // --- big readout pair: integrity + range --------------------------------

    private static void bigPair(GuiGraphics ctx, PoseStack ms, Font tr,
                                float px, float yBottom, LivingEntity tgt, float dist,
                                int sh, float u, float a, int ice, int hot, int ink3) {
        // The readout sits 8u below the brackets but is kept at least 62u above the screen bottom.
        float y = Math.min(yBottom + 8f * u, sh - 62f * u);
        // Health ratio with a divisor of at least 1, clamped and truncated; 15 of 20 gives 75.
        int integ = (int) (100f * Mth.m_14036_(
                tgt.m_21223_() / Math.max(1f, tgt.m_21233_()), 0, 1));
        String n1 = String.valueOf(integ), n2 = String.valueOf(Math.round(dist));
        float sc = 1.55f * u;
        float w1 = HudTypography.widthPlain(tr, n1) * sc;
        float w2 = HudTypography.widthPlain(tr, n2) * sc;
        float gap = 16f * u;
        // The two numbers plus a 16u gap are centred on px as one block.
        float x1 = px - (w1 + gap + w2) / 2f, x2 = x1 + w1 + gap;
        txt(ctx, ms, tr, n1, x1, y, SuperiorHud.withAlpha(ice, a), sc);
        txt(ctx, ms, tr, n2, x2, y, SuperiorHud.withAlpha(hot, a), sc);
        // Labels drop further below the digits as the HUD text scale grows.
        float ly = y + 12f * u + Math.max(0f, HudTypography.textScale() - 1f)
                * 3.5f * 2.05f * u;
        label(ctx, ms, tr, "INTEG", x1, ly, SuperiorHud.withAlpha(ink3, a * 0.9f), 0.5f * u);
        label(ctx, ms, tr, "RANGE", x2, ly, SuperiorHud.withAlpha(ink3, a * 0.9f), 0.5f * u);
        // A thin tick at px marks the centre of the pair.
        HudDraw.fillGrit(ctx, (int) (px - 0.5f * u), (int) (y + 3f * u),
                (int) (px + 0.5f * u), (int) (y + 4f * u), SuperiorHud.withAlpha(ink3, a));
    }

    // --- vital scan panel ----------------------------------------------------

    private static void vitalScan(GuiGraphics ctx, PoseStack ms, Font tr,
                                  LocalPlayer pl, float x0, float y0, float w, float h,
                                  float u, float a, float t, int ice, int ink3) {
        final float al = Mth.m_14036_(a, 0f, 1f);
        float[] ic = SuperiorHud.iceF(), hc = SuperiorHud.hotF();
        float[] i3 = SuperiorHud.ink3F();
        float hp = Mth.m_14036_(
                pl.m_21223_() / Math.max(1f, pl.m_21233_()), 0, 1);
        // Amplitude ranges from 0.112h at zero health to 0.40h at full health.
        float amp = h * 0.40f * (0.28f + 0.72f * hp);   // leaner when hurt
        float mid = y0 + h * 0.56f;
        float lw = Math.max(0.5f, 0.55f * u);
        BufferBuilder b = begin();
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float cl = 7f * u;
        for (int i = 0; i < 4; i++) {                   // bracket corners only
            float ax = (i & 1) == 0 ? x0 : x0 + w, ay = (i & 2) == 0 ? y0 : y0 + h;
            float sx = (i & 1) == 0 ? 1 : -1, sy = (i & 2) == 0 ? 1 : -1;
            seg(b, m, ax, ay, ax + sx * cl, ay, lw, i3, al * 0.75f);
            seg(b, m, ax, ay, ax, ay + sy * cl, lw, i3, al * 0.75f);
        }
        seg(b, m, x0 + 2f * u, mid, x0 + w - 2f * u, mid, lw * 0.8f, i3, al * 0.35f);
        // the trace: two beat cycles across the panel, phase-shifted by the
        // layer clock; ends in a bright blip.
        int n = 48;
        float cycles = 2.0f;
        // The starting point uses phase at fx = 0 so the first segment joins the trace without a
        // gap.
        float pv = mid - amp * beat((t / BEAT) % 1f);
        float pxx = x0 + 2f * u, span = w - 4f * u;
        // 48 segments spanning two beat cycles; each point's phase is the clock phase plus 2·fx,
        // wrapped to [0, 1).
        for (int i = 1; i <= n; i++) {
            float fx = i / (float) n;
            float ph = ((t / BEAT) + fx * cycles) % 1f;
            float vx = x0 + 2f * u + span * fx;
            float vy = mid - amp * beat(ph);
            seg(b, m, pxx, pv, vx, vy, lw, ic, al * 0.92f);
            pxx = vx;
            pv = vy;
        }
        // A short, double-width bar marks the trace's right-hand end.
        seg(b, m, pxx - 1.6f * u, pv, pxx + 1.6f * u, pv, lw * 2.0f, hc, al);
        end(b);
        label(ctx, ms, tr, "VITAL SCAN", x0, y0 - 7f * u, SuperiorHud.withAlpha(ink3, a), 0.52f * u);
        txt(ctx, ms, tr, String.format("%d%%", (int) (hp * 100f)),
                x0 + w - 14f * u, y0 - 8f * u, SuperiorHud.withAlpha(ice, a), 0.62f * u);
    }

    /** One heart cycle over ph∈[0,1): P wave, QRS complex, T wave. */
    private static float beat(float ph) {
        // Sum of narrow bumps; Q and S are subtracted, so the trace dips around the tall R peak at
        // 0.335.
        float v = 0.15f * bump(ph, 0.13f, 0.06f);   // P
        v -= 0.16f * bump(ph, 0.295f, 0.018f);      // Q
        v += 1.00f * bump(ph, 0.335f, 0.016f);      // R
        v -= 0.32f * bump(ph, 0.385f, 0.022f);      // S
        v += 0.26f * bump(ph, 0.58f, 0.08f);        // T
        return v;
    }

    /**
     * A smooth bump equal to 1 at c, falling to 0 at c ± w and staying 0 beyond; at ph = c + w/2
     * it gives 0.5625.
     */
    private static float bump(float ph, float c, float w) {
        float d = (ph - c) / w;
        float q = 1f - d * d;
        return q > 0f ? q * q : 0f;
    }

    // --- range ladder --------------------------------------------------------

    /** The 100 m ladder + RANGE pip + distance flag; "NO RANGE" when
     *  there is no distance to show. */
    private static void ladder(GuiGraphics ctx, PoseStack ms, Font tr,
                               float x0, float yTop, float step, float u, float a,
                               float dist, int ink2, int ink3, int hot) {
        final float al = Mth.m_14036_(a, 0f, 1f);
        float[] i3 = SuperiorHud.ink3F(), hc = SuperiorHud.hotF();
        float lw = Math.max(0.5f, 0.55f * u);
        // The bottom rung is index 4 (RUNGS - 1) steps below the top.
        float bottom = yTop + 4f * step;
        BufferBuilder b = begin();
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < RUNGS; i++) {
            float yy = yTop + i * step;
            float len = (i % 2 == 0 ? 9f : 5f) * u;     // alternate ticks long
            seg(b, m, x0, yy, x0 + len, yy, lw, i3, al * (i % 2 == 0 ? 0.62f : 0.42f));
        }
        // Any negative distance, including the -1 default from render, counts as no reading.
        boolean live = dist >= 0f;
        float cy = 0f;
        if (live) {
            // Maps 100 m to the top rung and 20 m to the bottom; 60 m lands two steps down.
            // Out-of-range distances are clamped to 4u past either end.
            cy = Mth.m_14036_(
                    yTop + (100f - dist) / RUNG * step, yTop - 4f * u, bottom + 4f * u);
            // RANGE pip: triangle pointing at the rung.
            b.m_252986_(m, x0 - 6.5f * u, cy - 3f * u, 0).m_85950_(hc[0], hc[1], hc[2], al * 0.95f).m_5752_();
            // The triangle is sent as a quad whose fourth vertex repeats the first, giving a
            // degenerate quad.
            b.m_252986_(m, x0 - 1f * u, cy, 0).m_85950_(hc[0], hc[1], hc[2], al * 0.95f).m_5752_();
            b.m_252986_(m, x0 - 6.5f * u, cy + 3f * u, 0).m_85950_(hc[0], hc[1], hc[2], al * 0.95f).m_5752_();
            b.m_252986_(m, x0 - 6.5f * u, cy - 3f * u, 0).m_85950_(hc[0], hc[1], hc[2], al * 0.95f).m_5752_();
            seg(b, m, x0, cy, x0 + 11f * u, cy, lw * 1.6f, hc, al * 0.9f);
        }
        // Geometry is flushed here, before any of the ladder labels are drawn.
        end(b);
        for (int i = 0; i < RUNGS; i++) {
            float yy = yTop + i * step;
            // Rung values step down by RUNG from 100: 100, 80, 60, 40, 20.
            int v = (int) (100f - i * RUNG);
            label(ctx, ms, tr, v + "M", x0 + 13f * u, yy - 3f * u,
                    SuperiorHud.withAlpha(ink2, a * (i % 2 == 0 ? 0.9f : 0.6f)), 0.56f * u);
        }
        if (live) {
            // The exact distance follows the pip vertically, with one decimal place.
            txt(ctx, ms, tr, String.format("%.1fM", dist),
                    x0 + 40f * u, cy - 4f * u, SuperiorHud.withAlpha(hot, a), 0.66f * u);
        } else {
            label(ctx, ms, tr, "NO RANGE", x0 + 13f * u, bottom + 10f * u,
                    SuperiorHud.withAlpha(ink3, a * 0.7f), 0.5f * u);
        }
    }

    // --- primitives ----------------------------------------------------------

    private static BufferBuilder begin() {
        // Blending on with the default function and culling off so quads of either winding and
        // partial alpha show.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        return Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    }

    /**
     * Restores culling and turns blending off; every begin must be followed by this.
     */
    private static void end(BufferBuilder b) {
        Draw.flush(b);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Emits one quad per line: a rectangle extending w on each side of the segment, so the drawn
     * width is 2w.
     */
    private static void seg(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                            float w, float[] col, float a) {
        // Nearly invisible or zero-length segments emit no vertices at all, so the buffer only
        // ever receives whole quads of four.
        if (a < 0.004f) return;
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-5f) return;
        // Perpendicular offset of length w; for a horizontal segment it points straight up or
        // down.
        float px = -dy / len * w, py = dx / len * w;
        b.m_252986_(m, x0 - px, y0 - py, 0).m_85950_(col[0], col[1], col[2], a).m_5752_();
        b.m_252986_(m, x1 - px, y1 - py, 0).m_85950_(col[0], col[1], col[2], a).m_5752_();
        b.m_252986_(m, x1 + px, y1 + py, 0).m_85950_(col[0], col[1], col[2], a).m_5752_();
        b.m_252986_(m, x0 + px, y0 + py, 0).m_85950_(col[0], col[1], col[2], a).m_5752_();
    }

    /**
     * The pose is translated then scaled, so x and y are unscaled screen positions while the text
     * is drawn at scale.
     */
    private static void txt(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                            float x, float y, int col, float scale) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1f);
        // The drop shadow is drawn first at a 1-unit offset, which scales with the text, so the
        // main text overlaps it.
        HudTypography.drawPlain(ctx, tr, s, 1, 1, SuperiorHud.withAlpha(0, 0.6f * (col >>> 24) / 255f), false);
        HudTypography.drawPlain(ctx, tr, s, 0, 0, col, false);
        ms.m_85849_();
    }

    /** Letter-spaced label, drawn one character at a time. */
    private static void label(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                              float x, float y, int col, float scale) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1f);
        // Each character advances by its own width plus 2.2 units in scaled space; positions are
        // truncated to whole units.
        float adv = 0f;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            HudTypography.drawPlain(ctx, tr, c, (int) adv, 0, col, false);
            adv += HudTypography.widthPlain(tr, c) + 2.2f;
        }
        ms.m_85849_();
    }

    /**
     * Forces full alpha while keeping the low 24 colour bits.
     */
    private static int argb(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * Converts the 0–1 ink3F components to a fully opaque ARGB int; 1.0 maps to 255, 0.5 truncates
     * to 127.
     */
    private static int ink3() {
        float[] f = SuperiorHud.ink3F();
        return 0xFF000000 | ((int) (f[0] * 255f) << 16) | ((int) (f[1] * 255f) << 8)
                | (int) (f[2] * 255f);
    }
}
