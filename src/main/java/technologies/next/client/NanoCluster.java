/*
 * Draws the Nano HUD style into a GuiGraphics frame by driving NanoMesh through the McPen adapter.
 * prepare refreshes NanoField once per frame and sets a flag; render consumes that flag, or does
 * the refresh itself, and then draws the idle layer, the deck cards and the scan box. healthArc
 * runs its own eased health state and draws the vitals arc. Both paths configure the shared static
 * PEN and INK, batch strokes between HudDraw.beginBatch and endBatch, and queue glyphs into static
 * parallel arrays. flushGlyphs then draws those glyphs in deferred passes once the stroke batch
 * has ended.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The GUI-space adapter of the Nano style. {@link NanoMesh} owns the geometry;
 * {@link McPen} turns its strokes and glyphs into the project renderers;
 * {@link NanoField} supplies the per-frame state. This class binds them to a frame.
 */
final class NanoCluster {
    /**
     * Static-only holder; never instantiated.
     */
    private NanoCluster() {}

    /**
     * Set by a successful prepare and cleared by every render call, so a render without a prepare
     * in the same frame hooks NanoView and updates NanoField itself.
     */
    private static boolean prepared;

    static void prepare(final GuiGraphics ctx, final Minecraft mc, final LocalPlayer p) {
        // A null argument, a null f_91073_ or an active signature other than "nano" clears the
        // flag and skips the field update.
        if (mc == null || p == null || mc.f_91073_ == null || !"nano".equals(Signature.key())) {
            prepared = false;
            return;
        }
        NanoView.hook();
        metrics();
        final float sw = ctx.m_280182_(), sh = ctx.m_280206_();
        // Unit scale is sh / 540 times the configured scale clamped to [0.5, 2]; e.g. sh 270 with
        // scale 3 gives 0.5 * 2 = 1.0.
        final float u = (sh / 540f) * Mth.m_14036_(HudConfig.get().scale, 0.5f, 2f);
        NanoField.update(mc, p, sw, sh, u, HudConfig.get().minimal);
        prepared = true;
    }

    /** Text metrics handed to the mesh: text scale, cap-band centre and cap-band height. */
    private static void metrics() {
        // Rewritten before every mesh pass because render and healthArc both depend on these
        // statics, and TS follows the typography's current text scale.
        NanoMesh.TS = HudTypography.textScale();
        NanoMesh.CAP_MID = HudTypography.CAP_MID;
        NanoMesh.CAP_UNITS = HudTypography.CAP_UNITS;
    }

    // ── host frame ──────────────────────────────────────────────────────────
    static void render(final GuiGraphics ctx, final Minecraft mc, final LocalPlayer p, final float requestedU,
                       final float infoA, final float armorA, final boolean minimal,
                       final float shiftX, final float shiftY, final float yawLag, final float pitchLag) {
        // Bailing out also clears the flag, so a stale prepare cannot carry over to a later frame.
        if (mc == null || p == null || mc.f_91073_ == null) { prepared = false; return; }
        final float sw = ctx.m_280182_(), sh = ctx.m_280206_(), u = requestedU;
        metrics();
        // The fallback update uses requestedU, and all drawing below uses requestedU even when
        // prepare computed its own u.
        if (!prepared) {
            NanoView.hook();
            NanoField.update(mc, p, sw, sh, u, minimal);
        }
        prepared = false;
        final HudConfig cfg = HudConfig.get();
        INK.set(SuperiorHud.themeIce(), SuperiorHud.themeIceG(),
            SuperiorHud.themeInk1(), SuperiorHud.themeInk2(), SuperiorHud.themeInk3(),
            0xFF54E08C, SuperiorHud.themeRed(), HudDraw.AMBIENT);
        // Seconds taken modulo one hour keep the float small enough to animate smoothly; near 3600
        // a float still resolves about 0.00024 s.
        NanoMesh.TIME = (System.nanoTime() % 3_600_000_000_000L) / 1e9f;
        final net.minecraft.client.gui.Font tr = mc.f_91062_;
        // A non-finite opacity falls back to 1 and a negative one clamps to 0; values above 1 are
        // capped per colour later in ink.
        PEN.ctx = ctx; PEN.tr = tr; PEN.opacity = Float.isFinite(cfg.hudOpacity) ? Math.max(0f, cfg.hudOpacity) : 1f;
        PEN.ambient = HudDraw.AMBIENT;
        // GUI units per framebuffer row, e.g. sh 540 over 1080 rows gives 0.5; a zero-height
        // framebuffer falls back to 0.5.
        final int fbH = mc.m_91268_().m_85442_(); PEN.pxGui = fbH > 0 ? sh / fbH : 0.5f;
        PEN.glyphs = 0;
        // Parallax offset in GUI units, proportional to the view lag and to the unit scale.
        final float parX = yawLag * u, parY = pitchLag * u;
        final float boot = Mth.m_14036_(infoA, 0f, 1f);
        // The finally block ensures the batch is always closed, even when a mesh call throws.
        HudDraw.beginBatch();
        try {
            PEN.ox = parX; PEN.oy = parY;
            // In minimal mode idle gets the all-zero ZERO4 array instead of NanoField.ACT.
            NanoMesh.idle(PEN, INK, sw, sh, u, boot, minimal ? ZERO4 : NanoField.ACT);
            // Cards drift with the view parallax; anchored cards stay fixed.
            for (final NanoDeck.Card c : NanoDeck.CARDS) {
                if (!c.visible()) continue;
                PEN.ox = c.anchored ? 0f : parX; PEN.oy = c.anchored ? 0f : parY;
                NanoMesh.card(PEN, INK, c, u, boot);
            }
            if (NanoField.scanHint) {
                PEN.ox = 0f; PEN.oy = 0f;
                NanoMesh.scanning(PEN, INK, NanoField.settle, NanoField.SCAN_BOX, NanoField.scanBoxN, sw, sh, u, boot);
            }
        } finally {
            HudDraw.endBatch();
        }
        // Runs after endBatch, so queued text is drawn after every stroke of the frame.
        flushGlyphs(ctx, tr);
    }

    /**
     * Shared zero activity array; nothing here writes to it.
     */
    private static final float[] ZERO4 = new float[4];

    /**
     * INK and PEN are shared by render and healthArc; each refills them before drawing.
     */
    private static final NanoMesh.Ink INK = new NanoMesh.Ink();
    private static final McPen PEN = new McPen();

    // ── floating vitals ─────────────
    private static final NanoMesh.Vital VITAL = new NanoMesh.Vital();

    // State of the vitals arc: the fill eases toward health, a trail marks recent damage and
    // then melts, the arc brightens on change or combat and dims when quiet, and a delta
    // readout sums recent health changes.
    private static float arcFill = -1f, arcPrev = -1f, arcTrail = 0f, arcTrailA = 0f,
        arcHold = 0f, arcLit = 0.5f, arcSinceChange = 99f, arcSinceCombat = 99f;
    /**
     * The keys start at Integer.MIN_VALUE, so the first active frame formats every string.
     */
    private static float arcHealth = Float.NaN, deltaVal = 0f, deltaAge = 99f;
    private static int keyHp = Integer.MIN_VALUE, keyPct = Integer.MIN_VALUE, keyArm = Integer.MIN_VALUE,
        keyAbs = Integer.MIN_VALUE, keyDelta = Integer.MIN_VALUE;
    /**
     * Zero means no previous frame, so the first dt is taken as 1/60 s.
     */
    private static long arcNs = 0L;

    /**
     * Easing time constant: each frame closes 1 - e^(-dt/0.08) of the gap, about 0.19 at dt 1/60.
     */
    private static final float ARC_TAU = 0.08f;
    /**
     * The damage trail holds for 0.45 s, then its alpha falls linearly to zero over 0.60 s.
     */
    private static final float ARC_TRAIL_HOLD = 0.45f, ARC_TRAIL_MELT = 0.60f;
    private static final float ARC_CHANGE_HOLD = 3.0f, ARC_COMBAT_HOLD = 5.0f, ARC_LIT_TAU = 0.25f, ARC_QUIET = 0.5f;
    /**
     * The delta readout fades in over 0.35 s, holds for 2.0 s, fades out over 0.60 s, and shows
     * only when at least 0.5 in size.
     */
    private static final float DELTA_IN = 0.35f, DELTA_OUT = 0.60f, DELTA_MIN = 0.5f;

    /** Nano's floating vitals arc: health fill, damage trail, absorption, armour and a
     *  health-change readout. Resets its state when disabled or not yet booted. */
    static void healthArc(final GuiGraphics ctx, final Minecraft mc, final LocalPlayer p,
                          final float cx, final float cy, final float u, final float boot) {
        // Called before the early return, so it runs on every call, even when the arc is off.
        NanoMesh.keepOutFlip();
        // Resetting arcFill to -1 and arcNs to 0 makes the next active frame reseed all state and
        // use a default dt.
        if (mc == null || p == null || !"nano".equals(Signature.key()) || !HudConfig.get().nanoHealthArc
                || boot < 0.004f) { arcFill = -1f; arcNs = 0L; return; }
        // real frame dt for the physics
        final long now = System.nanoTime();
        // Real frame time, clamped to [0.001, 0.25] s so a long pause cannot overshoot the easing.
        final float dt = arcNs == 0 ? 1f / 60f
            : Mth.m_14036_((now - arcNs) / 1e9f, 0.001f, 0.25f);
        arcNs = now;

        // The maximum is at least 1, so the ratio never divides by zero.
        final float max = Math.max(1f, p.m_21233_()), health = p.m_21223_();
        final float hp = Mth.m_14036_(health / max, 0f, 1f);
        // Seeding starts with the fill and trail at the current health and no pending delta; the
        // arc starts fully lit below half health.
        if (arcFill < 0f) {
            arcFill = hp; arcPrev = hp; arcTrail = hp; arcTrailA = 0f; arcHold = 0f;
            arcHealth = health; deltaAge = 99f; arcSinceChange = 99f;
            arcLit = hp < 0.5f ? 1f : 0.5f;
        }
        // melting trail: records every damage (a second hit raises the mark, never resets it)
        if (hp < arcPrev - 0.0005f) {
            // E.g. a hit from 0.9 to 0.7 marks 0.9; a second hit to 0.5 while the trail is still
            // visible keeps 0.9 instead of lowering it to 0.7.
            arcTrail = arcTrailA > 0.01f ? Math.max(arcTrail, arcPrev) : arcPrev;
            arcTrailA = 1f; arcHold = ARC_TRAIL_HOLD;
        }
        arcPrev = hp;
        arcFill += (hp - arcFill) * (1f - (float) Math.exp(-dt / ARC_TAU));
        if (arcHold > 0f) arcHold -= dt;
        else arcTrailA = Math.max(0f, arcTrailA - dt / ARC_TRAIL_MELT);
        // The trail never sits below current health, and it collapses to health once invisible.
        if (arcTrailA <= 0f || arcTrail < hp) arcTrail = hp;

        // delta readout + its fade clock (loss and gain) + settle + combat
        final float moved = health - arcHealth;
        // A change of at least 0.01 health either starts a new readout or adds to the running one.
        if (Math.abs(moved) >= 0.01f) {
            // Changes within 2.35 s, the end of the hold, accumulate; e.g. -2 then -3 a second
            // later reads -5.0 and restarts the hold at 0.35.
            final boolean cont = deltaAge < 2.35f;
            deltaVal = cont ? deltaVal + moved : moved;
            deltaAge = cont ? Math.min(deltaAge, DELTA_IN) : 0f;
            arcSinceChange = 0f;
            arcHealth = health;
        }
        // Both ages are capped at 99 s so they never grow without bound.
        deltaAge = Math.min(99f, deltaAge + dt);
        arcSinceChange = Math.min(99f, arcSinceChange + dt);
        // Combat counts when Tactician.situation() is 2, p.f_20916_ is positive, or a hostile card
        // is shown.
        final boolean combat = Tactician.situation() == Tactician.COMBAT
            || p.f_20916_ > 0 || NanoDeck.hostileShown();
        arcSinceCombat = combat ? 0f : Math.min(99f, arcSinceCombat + dt);
        final boolean bright = arcSinceChange < ARC_CHANGE_HOLD
            || arcSinceCombat < ARC_COMBAT_HOLD || hp < 0.5f;
        // Brightness eases toward 1 when bright and toward ARC_QUIET otherwise, with a 0.25 s time
        // constant.
        arcLit += ((bright ? 1f : ARC_QUIET) - arcLit) * (1f - (float) Math.exp(-dt / ARC_LIT_TAU));
        final boolean low = hp < 0.25f;

        NanoMesh.TIME = (System.nanoTime() % 3_600_000_000_000L) / 1e9f;
        final NanoMesh.Vital v = VITAL;
        v.hp = arcFill; v.trail = arcTrail; v.trailA = arcTrailA;
        v.absorb = Mth.m_14036_(p.m_6103_() / max, 0f, 1f);
        final int armor = p.m_21230_();
        v.armour = Mth.m_14036_(armor / 20f, 0f, 1f);
        v.lit = arcLit; v.low = low;
        // Low health pulses between 0.75 and 1.0 at 1.4 cycles per second.
        v.pulse = low ? (0.75f + 0.25f * Mth.m_14031_(NanoMesh.TIME * 6.2831855f * 1.4f)) : 1f;
        // Each string is rebuilt only when its rounded key changes, which keeps steady frames free
        // of string allocation.
        int k;
        // Health in tenths, e.g. 13.46 rounds to 135 and reads "13.5".
        if ((k = Math.round(health * 10f)) != keyHp) { keyHp = k; v.hpS = tenths(k); }
        if ((k = Math.round(hp * 100f)) != keyPct) { keyPct = k; v.pctS = k + "%"; }
        if (armor != keyArm) { keyArm = armor; v.armS = armor > 0 ? "ARM " + armor : null; }
        // No absorption gives a null string, as does zero armour above.
        if ((k = Math.round(p.m_6103_() * 10f)) != keyAbs) { keyAbs = k; v.absS = k > 0 ? "+" + tenths(k) : null; }
        // The sign is taken from the key, so a key of -25 reads "-2.5" and zero reads "+0.0".
        if ((k = Math.round(deltaVal * 10f)) != keyDelta) {
            keyDelta = k; v.deltaS = (k < 0 ? "-" : "+") + tenths(Math.abs(k));
        }
        final boolean showDelta = Math.abs(deltaVal) >= DELTA_MIN;
        v.deltaLoss = deltaVal < 0f;
        // deltaP rises over the first 0.35 s; deltaD runs from 2.35 s to 2.95 s, e.g. an age of
        // 2.65 gives 0.5.
        v.deltaP = showDelta ? Mth.m_14036_(deltaAge / DELTA_IN, 0f, 1f) : 0f;
        v.deltaD = showDelta ? Mth.m_14036_((deltaAge - DELTA_IN - 2.0f) / DELTA_OUT, 0f, 1f) : 1f;

        metrics();
        final HudConfig cfg = HudConfig.get();
        INK.set(SuperiorHud.themeIce(), SuperiorHud.themeIceG(),
            SuperiorHud.themeInk1(), SuperiorHud.themeInk2(), SuperiorHud.themeInk3(),
            0xFF54E08C, SuperiorHud.themeRed(), HudDraw.AMBIENT);
        final net.minecraft.client.gui.Font tr = mc.f_91062_;
        PEN.ctx = ctx; PEN.tr = tr; PEN.opacity = Float.isFinite(cfg.hudOpacity) ? Math.max(0f, cfg.hudOpacity) : 1f;
        PEN.ambient = HudDraw.AMBIENT;
        final int fbH = mc.m_91268_().m_85442_();
        final float sh = ctx.m_280206_();
        PEN.pxGui = fbH > 0 ? sh / fbH : 0.5f;
        PEN.glyphs = 0;
        PEN.ox = 0f; PEN.oy = 0f;
        // The arc scale is capped so it fits the screen height, but it never falls below a quarter
        // of u; e.g. sh 270 and u 1 give (135 - 70) / 72 ≈ 0.90.
        final float ua = Math.min(u, Math.max(0.25f * u, (sh * 0.5f - 70f) / 72f));
        HudDraw.beginBatch();
        try {
            NanoMesh.vitalArc(PEN, INK, cx, cy, ua, Mth.m_14036_(boot, 0f, 1f), 1f, v);
        } finally {
            // NaN closes any depth scope the mesh left open before the batch is flushed.
            PEN.depth(Float.NaN);
            HudDraw.endBatch();
        }
        flushGlyphs(ctx, tr);
    }

    /**
     * Formats a non-negative tenths count, e.g. 135 becomes "13.5".
     */
    private static String tenths(final int t) { return (t / 10) + "." + (t % 10); }

    /**
     * Supply a keep-out rectangle in screen space: every corner runs through the
     * current pose matrix first, and the screen-space bounds go to the mesh.
     */
    static void keepOut(final PoseStack ms,
                        final float x0, final float y0, final float x1, final float y1) {
        // Only the 2D affine terms of the pose are applied, and z is ignored.
        final org.joml.Matrix4f m = ms.m_85850_().m_252922_();
        float lx = Float.MAX_VALUE, ly = Float.MAX_VALUE, hx = -Float.MAX_VALUE, hy = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // The two low bits of i pick the corner: 0 is (x0, y0), 1 is (x1, y0), 2 is (x0, y1)
            // and 3 is (x1, y1), so min and max still hold under rotation or flips.
            final float x = (i & 1) == 0 ? x0 : x1, y = (i & 2) == 0 ? y0 : y1;
            final float sx = m.m00() * x + m.m10() * y + m.m30();
            final float sy = m.m01() * x + m.m11() * y + m.m31();
            lx = Math.min(lx, sx); ly = Math.min(ly, sy); hx = Math.max(hx, sx); hy = Math.max(hy, sy);
        }
        NanoMesh.keepOut(lx, ly, hx, hy);
    }

    /** Glyphs queued by the pen during a frame, stored as parallel primitive arrays and drawn
     *  together in {@link #flushGlyphs}. */
    private static final int GMAX = 2048;
    /**
     * Indexed by queue slot. For plain glyphs GX and GY hold the position; for rotated glyphs they
     * are a local offset from the pivot in GPX and GPY, turned by GA. GRUN 0 means no run.
     */
    private static final char[] GC = new char[GMAX]; private static final float[] GX = new float[GMAX];
    private static final float[] GY = new float[GMAX]; private static final float[] GS = new float[GMAX];
    private static final int[] GCOL = new int[GMAX]; private static final int[] GHALO = new int[GMAX];
    private static final int[] GRUN = new int[GMAX]; private static final float[] GA = new float[GMAX];
    private static final float[] GPX = new float[GMAX]; private static final float[] GPY = new float[GMAX];
    private static final Quaternionf ROT = new Quaternionf();
    /**
     * The pose at flush time, copied back after every glyph so per-glyph transforms never
     * accumulate.
     */
    private static final Matrix4f SAVE = new Matrix4f();
    private static final org.joml.Matrix3f SAVE_N = new org.joml.Matrix3f();
    /**
     * Halo offsets in ring-radius units: the diagonal ring uses ±1 and the orthogonal ring uses ±2
     * on a single axis.
     */
    private static final int[] DIAG_X = {1,-1,1,-1}, DIAG_Y = {1,1,-1,-1};
    private static final int[] ORTH_X = {2,-2,0,0}, ORTH_Y = {0,0,2,-2};
    /** Body/band passes, hoisted so no lambda is created per frame. */
    private static final Runnable BODY = NanoCluster::bodyPass;
    private static final Runnable BAND = NanoCluster::bandPass;
    /**
     * Holds an exception caught inside a deferred pass; rethrow raises it once the pass has
     * returned.
     */
    private static RuntimeException fail;
    /**
     * The glyph range for bandPass, passed through statics because a Runnable takes no arguments.
     */
    private static int bandFrom, bandTo;

    private static void flushGlyphs(final GuiGraphics ctx, final net.minecraft.client.gui.Font tr) {
        final int n = PEN.glyphs;
        if (n == 0) return;
        final PoseStack ms = ctx.m_280168_();
        ms.m_85836_();
        try {
            SAVE.set(ms.m_85850_().m_252922_());
            SAVE_N.set(ms.m_85850_().m_252943_());
            // fail is cleared before each deferred pass, so rethrow only raises errors from that
            // pass.
            fail = null; ctx.m_286007_(BODY); rethrow(); scanBands(ctx);
        } finally { ms.m_85849_(); PEN.glyphs = 0; }
    }

    /** Rethrows an exception captured inside a deferred draw pass. */
    private static void rethrow() {
        final RuntimeException e = fail;
        if (e != null) { fail = null; throw e; }
    }

    /**
     * Cap height in framebuffer pixels, e.g. CAP_UNITS ≈ 6.43 at scale 1, TS 1 and pxGui 0.5 gives
     * about 12.9.
     */
    private static float capPx(final int i) {
        final float px = PEN.pxGui > 0 ? PEN.pxGui : 0.5f;
        return NanoMesh.CAP_UNITS * GS[i] * NanoMesh.TS / px;
    }

    /**
     * Transforms the live pose for one glyph and draws it; the finally block restores the matrices
     * by copying SAVE back instead of pushing and popping.
     */
    private static void glyphAt(final GuiGraphics ctx, final net.minecraft.client.gui.Font tr,
                                final int i, final float dx, final float dy, final int col) {
        final PoseStack ms = ctx.m_280168_();
        final org.joml.Matrix4f pm = ms.m_85850_().m_252922_();
        final org.joml.Matrix3f nm = ms.m_85850_().m_252943_();
        try {
            // glyphRot never stores an angle of 0, so rotated glyphs always take the
            // pivot-rotate-offset branch.
            if (GA[i] == 0f) ms.m_252880_(GX[i] + dx, GY[i] + dy, 0f);
            else { ms.m_252880_(GPX[i] + dx, GPY[i] + dy, 0f); ms.m_252781_(ROT.rotationZ(GA[i])); ms.m_252880_(GX[i], GY[i], 0f); }
            ms.m_85841_(GS[i], GS[i], 1f);
            Grit.text(ms, 9.0f);
            HudTypography.draw(ctx, tr, ch(GC[i]), 0, 0, col, false);
        } finally { pm.set(SAVE); nm.set(SAVE_N); }
    }

    /** Draws queued glyphs: two outline rings of offset copies in the halo colour, then a
     *  shade offset, then the bodies. Large glyphs in a run get a dimmed body here and their
     *  full-strength rows from {@link #scanBands}. */
    private static void bodyPass() {
        try {
            final GuiGraphics ctx = PEN.ctx; final net.minecraft.client.gui.Font tr = PEN.tr;
            final int n = PEN.glyphs; final float px = PEN.pxGui > 0 ? PEN.pxGui : 0.5f;
            // Ring 0 draws the four orthogonal copies and ring 1 the four diagonal copies, with
            // offsets scaled into GUI units by px; a halo alpha under 4 skips the ring.
            for (int ring = 0; ring < 2; ring++) for (int i = 0; i < n; i++) {
                final int h = GHALO[i]; final float cp = capPx(i);
                final int ha = NanoMesh.ringA(h >>> 24, ring, cp);
                if (ha < 4) continue;
                // The ring alpha replaces the halo's own alpha, and the halo's RGB is kept.
                final int col = (ha << 24) | (h & 0xFFFFFF), r = NanoMesh.ringR(cp);
                for (int d = 0; d < 4; d++) glyphAt(ctx, tr, i, (ring == 0 ? ORTH_X[d] : DIAG_X[d]) * r * px, (ring == 0 ? ORTH_Y[d] : DIAG_Y[d]) * r * px, col);
            }
            // A zero shade colour skips the glyph; otherwise the shade sits down and right by one
            // ring radius.
            for (int i = 0; i < n; i++) { final int sh = NanoMesh.shadeOf(GCOL[i], GHALO[i], PEN.ambient); if (sh == 0) continue; final float o = NanoMesh.ringR(capPx(i)) * px; glyphAt(ctx, tr, i, o, o, sh); }
            // Bodies draw at full colour unless the glyph is in a run with a cap of at least 7 px;
            // such bodies draw at 0.58 alpha, only while that alpha is still 4 or more. A NaN cap
            // counts as small.
            for (int i = 0; i < n; i++) { int col = GCOL[i]; if (GRUN[i] == 0 || !(capPx(i) >= 7f) || (col = NanoMesh.mulA(col, 0.58f)) >>> 24 >= 4) glyphAt(ctx, tr, i, 0f, 0f, col); }
        } catch (final RuntimeException e) { fail = e; }
    }

    /**
     * Redraws bandFrom to bandTo at full colour, and the active scissor limits it to one band.
     */
    private static void bandPass() {
        try {
            final GuiGraphics ctx = PEN.ctx; final net.minecraft.client.gui.Font tr = PEN.tr;
            for (int i = bandFrom; i < bandTo; i++)
                glyphAt(ctx, tr, i, 0f, 0f, GCOL[i]);
        } catch (final RuntimeException e) { fail = e; }
    }

    /**
     * For each run of large glyphs, derives framebuffer pixel rows from the saved pose matrix
     * and redraws the run at full colour through horizontal scissor bands: each period of
     * {@code p} rows has {@code p / 2} drawn rows.
     */
    private static void scanBands(final GuiGraphics ctx) {
        final int n = PEN.glyphs; final float px = PEN.pxGui > 0 ? PEN.pxGui : 0.5f;
        final Minecraft mc = Minecraft.m_91087_();
        final int fbW = mc.m_91268_().m_85441_(), fbH = mc.m_91268_().m_85442_();
        if (fbW <= 0 || fbH <= 0) return;
        // Only the y scale and y translation are read, so a row depends on the GUI y alone.
        final float m11 = SAVE.m11(), m31 = SAVE.m31(); int i = 0;
        while (i < n) {
            // A run is a stretch of consecutive slots with the same GRUN value.
            final int run = GRUN[i]; int j = i + 1;
            while (j < n && GRUN[j] == run) j++;
            if (run == 0 || !(capPx(i) >= 7f)) { i = j; continue; }
            float top = Float.MAX_VALUE, bot = -Float.MAX_VALUE, cap = 0f;
            for (int q = i; q < j; q++) {
                // Vertical extent of each glyph's cap band, centred at CAP_MID scaled by the
                // glyph.
                final float mid = GY[q] + GS[q] * NanoMesh.CAP_MID, hh = GS[q] * NanoMesh.TS * NanoMesh.CAP_UNITS * 0.5f;
                top = Math.min(top, mid - hh); bot = Math.max(bot, mid + hh); cap = Math.max(cap, capPx(q));
            }
            // GUI y to framebuffer row, widened by one row at each end.
            final int r0 = (int) Math.floor((m11 * top + m31) / px) - 1, r1 = (int) Math.ceil((m11 * bot + m31) / px) + 1;
            // The period is even and at least 2, about a fifth of the cap: a 12.9 px cap gives p 2
            // and t 1, a 26 px cap gives p 6 and t 3.
            final int p = Math.max(2, 2 * Math.round(cap / 10f)), t = p / 2;
            bandFrom = i; bandTo = j;
            // Starting on a multiple of p keeps the bands fixed to screen rows as the text moves.
            for (int r = Math.floorDiv(r0, p) * p; r < r1; r += p) {
                // Scissor y counts up from the bottom, so rows r to r + t - 1 become y0 = fbH - (r
                // + t); e.g. fbH 1080, r 100 and t 3 give y 977 and height 3, clipped to the
                // framebuffer.
                final int y0 = fbH - (r + t), yb = Math.max(0, y0), hb = Math.min(fbH, y0 + t) - yb;
                if (hb <= 0) continue;
                // The scissor is disabled in finally, and a captured error is rethrown only after
                // that.
                try { RenderSystem.enableScissor(0, yb, fbW, hb); fail = null; ctx.m_286007_(BAND); }
                finally { RenderSystem.disableScissor(); }
                rethrow();
            }
            i = j;
        }
    }

    /**
     * Caches one-character strings for ASCII; other characters use a 256-slot open-addressed
     * table.
     */
    private static final String[] CH = new String[128];
    private static final int WMASK = 255; private static final char[] WK = new char[256]; private static final String[] WV = new String[256];
    private static String ch(final char c) {
        if (c < 128) { String s = CH[c]; return s != null ? s : (CH[c] = String.valueOf(c)); }
        // Linear probing from the hashed slot returns a cached string, or stores the character in
        // the first empty slot.
        int h = (c * 40503) & WMASK; for (int n = 0; n <= WMASK; n++) { final String s = WV[h]; if (s == null) { WK[h] = c; return WV[h] = String.valueOf(c); } if (WK[h] == c) return s; h = (h + 1) & WMASK; }
        // Once all 256 slots hold other characters, a fresh string is returned uncached.
        return String.valueOf(c);
    }

    /**
     * Pen that shifts every point by ox and oy, scales alpha by opacity, draws strokes at once and
     * queues glyphs for flushGlyphs.
     */
    private static final class McPen implements NanoMesh.Pen {
        GuiGraphics ctx; net.minecraft.client.gui.Font tr;
        float ox, oy, opacity = 1f, ambient, pxGui; int glyphs;
        private final float[] seg = new float[4];
        private final int[] col = new int[1];

        /**
         * E.g. alpha 0xFF at opacity 0.5 gives 127.5, which rounds to 0x80; opacity above 1 caps
         * the alpha at 0xFF.
         */
        private int ink(final int argb) {
            final float a = ((argb >>> 24) & 0xFF) / 255f * opacity;
            return (Math.round(Math.min(1f, a) * 255f) << 24) | (argb & 0xFFFFFF);
        }

        @Override public void line(final float x0, final float y0, final float x1, final float y1, final float w, final int argb) {
            // Strokes whose final alpha is under 3 are dropped.
            final int c = ink(argb); if (c >>> 24 < 3) return;
            seg[0] = x0 + ox; seg[1] = y0 + oy; seg[2] = x1 + ox; seg[3] = y1 + oy;
            col[0] = c;
            HudDraw.segments(ctx, seg, col, 1, w);
        }
        @Override public void dot(final float x, final float y, final float s, final int argb) {
            final int c = ink(argb); if (c >>> 24 < 3) return;
            final float h = s * 0.5f;
            // A dot is a horizontal segment s long and s wide.
            seg[0] = x - h + ox; seg[1] = y + oy; seg[2] = x + h + ox; seg[3] = y + oy;
            col[0] = c; HudDraw.segments(ctx, seg, col, 1, s);
        }
        @Override public void arc(final float cx, final float cy, final float r, final float w, final float d0, final float d1, final int argb) {
            final int c = ink(argb);
            if (c >>> 24 < 3) return;
            final float h = w * 0.5f;
            // The inner radius clamps at 0 when the stroke is wider than twice the radius.
            HudDraw.arc(ctx, cx + ox, cy + oy, Math.max(0f, r - h), r + h, d0, d1, c);
        }
        @Override public void glyph(final char c, final float x, final float yTop, final float scale,
                                    final int argb, final int halo, final int run) {
            // Glyphs with alpha under 4 or arriving after GMAX slots are full are dropped without
            // error.
            final int k = ink(argb); if (k >>> 24 < 4 || glyphs >= GMAX) return;
            GC[glyphs] = c; GX[glyphs] = x + ox; GY[glyphs] = yTop + oy; GS[glyphs] = scale; GCOL[glyphs] = k;
            // A halo with zero alpha stays 0; otherwise it gets the same opacity scaling as the
            // glyph.
            GHALO[glyphs] = halo >>> 24 == 0 ? 0 : ink(halo); GRUN[glyphs] = run; GA[glyphs] = 0f;
            glyphs++;
        }
        @Override public void glyphRot(final char c, final float px, final float py, final float lx, final float lyTop,
                                       final float scale, final float ang, final int argb, final int halo) {
            final int k = ink(argb); if (k >>> 24 < 4 || glyphs >= GMAX) return;
            GC[glyphs] = c; GPX[glyphs] = px + ox; GPY[glyphs] = py + oy; GX[glyphs] = lx; GY[glyphs] = lyTop;
            // Rotated glyphs are never part of a run, so they never get scan bands.
            GA[glyphs] = ang == 0f ? 1e-7f : ang; GS[glyphs] = scale; GCOL[glyphs] = k;
            GHALO[glyphs] = halo >>> 24 == 0 ? 0 : ink(halo); GRUN[glyphs] = 0; glyphs++;
        }
        @Override public float advance(final char c) { return tr == null ? 5f : HudTypography.width(tr, ch(c)); }
        private boolean normalOn, addSaved;
        /**
         * Switching ends the current batch, so each batch keeps one blend mode; the additive flag
         * is saved and restored when normal blending is turned off.
         */
        @Override public void normalBlend(final boolean on) {
            if (on == normalOn) return;
            // The blend mode is switched between batches.
            HudDraw.endBatch();
            if (on) { addSaved = HudDraw.ADDITIVE; HudDraw.ADDITIVE = false; }
            else HudDraw.ADDITIVE = addSaved;
            normalOn = on;
            HudDraw.beginBatch();
        }
        private boolean inDepth;
        @Override public void depth(final float z) {
            // Always leaves any open depth scope first; NaN only closes it and opens no new one.
            if (inDepth) { Depth.leave(); inDepth = false; }
            if (!Float.isNaN(z)) { Depth.enter(z); inDepth = true; }
        }
    }
}
