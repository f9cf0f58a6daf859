package technologies.next.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Matrix4f;

/**
 * Tactical summary tiles. Each tile is one framed overlay stacked into a
 * screen corner.
 *
 * <p>The footprint and trim are generated geometry
 * ({@link StatusTileMesh} + {@link HoloPanelRenderer}), dimensioned per tile
 * from its measured content, with the width capped at {@code MAX_W}.
 * Titles and labels are drawn with 2.2px tracking; severity is expressed
 * through the hot/ice glyph colours.
 */
public final class StatusTiles {
    // Base (unscaled) layout: corner anchors, stack gap and width bounds.
    private static final float LEFT = 190f, TOP = 122f, RIGHT = 150f,
            TR_TOP = 150f, BL_UP = 300f, BR_UP = 300f, FLOOR = 232f;
    private static final float GAP = 7f;
    private static final float MIN_W = 74f, MAX_W = 136f;
    private static final float TRACK = 2.2f;

    private static final float ARMOUR_FLOOR = 0.30f, ARMOUR_CRIT = 0.10f;
    /**
     * Below GONE, a tile is treated as fully faded and gets no layout.
     */
    private static final float FADE_IN = 14f, FADE_OUT = 10f, GONE = 0.015f;

    private StatusTiles() {}

    // Indices into TILES.
    private static final int T_FAULT = 0, T_ARMOUR = 1, T_ALTITUDE = 2,
            T_TERRAIN = 3, T_OVERRIDE = 4, T_ACQ = 5;

    private static final class Tile {
        final int kind;
        final String title;
        final boolean pips;
        float alpha;
        boolean live;
        int sev;
        float fill = -1f;
        String state = "";
        final String[] lab = new String[2];
        final String[] val = new String[2];
        int rows;
        /**
         * NaN marks a tile that has no eased position yet.
         */
        float lift = Float.NaN; // eased collision offset (NaN = not placed)
        boolean underRow;       // the tile currently sits over the gauge row
        Tile(int kind, String title, boolean pips) {
            this.kind = kind; this.title = title; this.pips = pips; this.lab[0] = this.lab[1] = ""; this.val[0] = this.val[1] = "";
        }
    }

    private static final Tile[] TILES = {
            new Tile(1, "SUIT INTERLOCK", true),
            new Tile(3, "ARMOUR INTEGRITY", false),
            new Tile(4, "ALTITUDE", false),
            new Tile(4, "TERRAIN", false),
            new Tile(2, "FLIGHT OVERRIDE", false),
            new Tile(5, "TARGET ACQUISITION", false),
    };

    // Generated meshes cached per tile/state signature (LRU); the fill state
    // is quantised so the cache stays bounded.
    private static final Map<String, HoloPanelMesh.Mesh> MESHES =
            new LinkedHashMap<>(16, 0.75f, true) {
                // Access order (the true flag above) makes this LRU. Adding a 25th entry evicts
                // the least recently used.
                @Override protected boolean removeEldestEntry(Map.Entry<String, HoloPanelMesh.Mesh> e) {
                    return size() > 24;
                }
            };
    private static final OmegaMesh.Style FLAT = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");

    // Measured metrics shared between pass 1 (measure) and pass 2 (draw).
    private static float mW, mH, mTitle, mLab, mVal, mStateW, mRowH;
    private static long frameNanos;
    private static float frameDt = 1f / 60f;

    private static boolean acqDrawn;

    // Radar-altimeter tape band and head, set each frame while the tape draws.
    private static float seatBandTop, seatBandBot, seatHeadTop;
    private static boolean seatPastSpine;

    // Per-corner stacking cursors: top-left, top-right, bottom-left, bottom-right.
    private static final float[] CY = new float[4];
    private static final float TILT_COS = (float) Math.cos(0.2f);

    /** True iff the acquisition tile rendered this frame and is materially
     *  visible. */
    public static boolean showingAcquisition() {
        // Tiles that are barely visible while fading do not count as showing.
        return acqDrawn && TILES[T_ACQ].alpha > 0.15f;
    }
    /** Anything drawn this frame. */
    static boolean anyDrawn() { return drawnN > 0; }
    /** Live-rect capacity: one rect per tile. */
    static final int MAX_TILES = TILES.length;

    /** Copies this frame's drawn rects (x0, y0, x1, y1, alpha) into
     *  {@code out}; returns how many were copied. */
    static int drawnRects(float[] out) {
        if (out == null) return 0;
        // Partial slots in out are ignored. For example, a length of 12 holds 2 rects.
        int n = Math.min(drawnN, out.length / 5);
        System.arraycopy(DRAWN, 0, out, 0, n * 5);
        return n;
    }

    /** Fraction of the given rect covered by the tiles drawn this frame, each
     *  enlarged by {@code pad} and weighted by its alpha; capped at 1.
     *  Empty stack or empty rect → 0. */
    static float coverage(float x0, float y0, float x1, float y1, float pad) {
        float area = (x1 - x0) * (y1 - y0);
        // The negated test treats a NaN area like an empty or inverted rect and returns 0.
        if (drawnN == 0 || !(area > 0f)) return 0f;
        float cov = 0f;
        for (int i = 0; i < drawnN; i++) {
            int o = i * 5;
            float w = Math.min(x1, DRAWN[o + 2] + pad) - Math.max(x0, DRAWN[o] - pad);
            float h = Math.min(y1, DRAWN[o + 3] + pad) - Math.max(y0, DRAWN[o + 1] - pad);
            // Each overlap adds its share of the rect times the tile's alpha. Overlapping tiles
            // can sum past 1, hence the cap below.
            if (w > 0f && h > 0f) cov += (w * h / area) * DRAWN[o + 4];
        }
        return Math.min(1f, cov);
    }

    /** Record a card's screen AABB from the four transformed corners,
     *  weighted by alpha. Overflow drops the card. */
    private static final float[] DRAWN = new float[TILES.length * 5];
    private static int drawnN;
    private static void publish(PoseStack ms, float x0, float y0, float x1, float y1, float a) {
        // Fills are capped at one entry per tile, so any overflow is dropped. The negated test
        // also rejects NaN alpha, not just zero or negative.
        if (drawnN >= TILES.length || !(a > 0f)) return;
        // Only the 2D affine part of the pose matrix is used, with z taken as 0. Transforming all
        // four corners keeps the box correct when the pose rotates or tilts the card.
        Matrix4f m = ms.m_85850_().m_252922_();
        float ax = m.m00() * x0 + m.m10() * y0 + m.m30();
        float ay = m.m01() * x0 + m.m11() * y0 + m.m31();
        float bx = m.m00() * x1 + m.m10() * y0 + m.m30();
        float by = m.m01() * x1 + m.m11() * y0 + m.m31();
        float cx = m.m00() * x1 + m.m10() * y1 + m.m30();
        float cy = m.m01() * x1 + m.m11() * y1 + m.m31();
        float dx = m.m00() * x0 + m.m10() * y1 + m.m30();
        float dy = m.m01() * x0 + m.m11() * y1 + m.m31();
        int o = drawnN * 5;
        DRAWN[o]     = Math.min(Math.min(ax, bx), Math.min(cx, dx));
        DRAWN[o + 1] = Math.min(Math.min(ay, by), Math.min(cy, dy));
        DRAWN[o + 2] = Math.max(Math.max(ax, bx), Math.max(cx, dx));
        DRAWN[o + 3] = Math.max(Math.max(ay, by), Math.max(cy, dy));
        DRAWN[o + 4] = Math.min(1f, a);
        drawnN++;
    }

    /** Draw the stack. {@code show} gates by context. */
    public static void render(GuiGraphics ctx, PoseStack ms, Font tr,
                              LocalPlayer pl, int sw, int sh, float u, boolean show) {
        // Per-frame outputs are cleared before anything can return early, so a hidden frame
        // reports nothing drawn.
        acqDrawn = false;
        drawnN = 0;
        collect(pl);
        nanoGate(); // generative mode: tiles fade out
        // Fade still runs below while hidden, so alphas decay instead of snapping to 0.
        if (!show) for (Tile t : TILES) t.live = false; // hidden → fade out, never a pop
        fade();
        if (!show) return;

        String key = Signature.key();
        float floor = sh - FLOOR * u;
        float[] cy = CY;
        cy[0] = TOP * u;
        cy[1] = TR_TOP * u;
        cy[2] = sh - BL_UP * u;
        cy[3] = sh - BR_UP * u;

        // Push the top-left stack GAP below the telemetry readout when the
        // readout reaches into the tile column.
        float teleB = SuperiorHud.telemetryBottom();
        if (teleB > 0f && SuperiorHud.telemetryRight() > 183f * u) {
            cy[0] = Math.max(cy[0], teleB + GAP * u);
        }

        // While the radar-altimeter tape draws, left tiles reaching past
        // capL must avoid its band; capHard marks the tape's spine.
        float capL = Float.MAX_VALUE, capHard = Float.MAX_VALUE;
        seatPastSpine = false;
        seatBandTop = 0f;
        seatBandBot = 0f;
        seatHeadTop = 0f;
        if (Radalt.active() && Theme.on("radalt")) {
            float tape = sw / 2f + HudLayout.of(key).tapeX() * u - SuperiorHud.leftGroupSlide();
            float spine = tape - 4f * u;
            capHard = spine;
            capL = spine - TAPE_CLEAR * u;
            // Tilted left tile edge already at or past the tape?
            seatPastSpine = LEFT * u * TILT_COS - 4f * u >= tape;
            // Larger text lifts the head. At textScale 2 it rises a further 1.925u.
            seatHeadTop = sh / 2f + -86f * u - 1.9250001f * Math.max(0f, HudTypography.textScale() - 1f) * u;
            seatBandTop = sh / 2f + -94f * u;
            seatBandBot = sh / 2f + 68f * u;
        }

        // Ease rate for collision lifts (14/s).
        float ease = 1f - (float) Math.exp(-frameDt * 14f);

        for (int i = 0; i < TILES.length; i++) {
            Tile t = TILES[i];
            // A tile that is faded out or has no rows skips layout. Its lift and row flag are
            // reset, so it snaps into place when it returns.
            if (t.alpha < GONE || t.rows <= 0) { t.lift = Float.NaN; t.underRow = false; continue; }

            measure(tr, t, u);
            float[] fp = StatusTileMesh.footprint(key, t.kind, mW, mH, t.sev, t.pips, t.fill, u);
            float high = fp[3] - fp[1]; // shared footprint+trim height
            int c = corner(i);
            boolean up = c >= 2;
            // Bottom stacks grow upward: their cursor is the bottom edge, so the natural top is
            // the cursor minus the height.
            float nat = up ? cy[c] - high : cy[c];

            float seat; // Float.NaN = no room → drop
            if (c == 0 || c == 2) {
                // Left seats: keep the natural seat or move around the tape band.
                float right = (LEFT * u) + (fp[2] - fp[0]);
                boolean crossTape = right > capL;
                boolean overSpine = right > capHard;
                seat = seatLeft(up, nat, high, cy[0], floor, crossTape, overSpine);
            } else {
                // Right seats stay put; the top-right stack ends above the
                // gauge row when the row reaches under it.
                seat = nat;
                float bottom = floor;
                if (c == 1) {
                    float edge = sw - RIGHT * u - (fp[2] - fp[0]) - SuperiorHud.leftGroupSlide() - 4f * u;
                    // Hysteresis: once a tile is under the row, it leaves that state only when the
                    // row retreats a further ROW_HYST. This stops the bottom limit from flickering
                    // at the boundary.
                    t.underRow = Gauges.rowRight() > edge - (t.underRow ? ROW_HYST * u : 0f);
                    if (t.underRow) bottom = Math.min(bottom, Gauges.rowTop() - 6f * u);
                }
                // A downward stack is dropped when it would pass its bottom limit. An upward stack
                // is dropped when it would rise above TOP or above the top stack's cursor in the
                // same column (c - 2).
                if (!up && seat + high > bottom) seat = Float.NaN;
                else if (up && (seat < TOP * u || seat < cy[c - 2])) seat = Float.NaN;
            }

            // Clearing the lift makes the tile snap to its seat the next time it fits.
            if (Float.isNaN(seat)) { t.lift = Float.NaN; continue; }
            // Ease the lift toward the target; a freshly placed tile takes it at once.
            t.lift = Float.isNaN(t.lift) ? seat - nat : t.lift + (seat - nat - t.lift) * ease;
            // A bottom-left tile never climbs above the top-left stack.
            if (c == 2 && nat + t.lift < cy[0]) t.lift = cy[0] - nat;
            float y = nat + t.lift;

            // While fading, a tile sits up to 3u inward and slides out as alpha reaches 1.
            float slide = (1f - t.alpha) * 3f * u;
            // Right tiles align the footprint's right edge to sw - RIGHT*u. Left tiles align its
            // left edge to LEFT*u.
            float ox = (c == 1 || c == 3) ? sw - RIGHT * u - fp[2] + slide : LEFT * u - fp[0] - slide;
            draw(ctx, ms, tr, t, key, ox, y - fp[1], u);
            // The published rect uses the same bow offset as draw(), so coverage matches what is
            // on screen.
            float bowed = Signature.bowY(ox, y - fp[1]);
            publish(ms, ox + fp[0], bowed + fp[1], ox + fp[2], bowed + fp[3], t.alpha * nanoA);
            if (t == TILES[T_ACQ]) acqDrawn = true;
            // The corner cursor moves past this tile plus GAP. Upward stacks move to the tile's
            // top minus GAP.
            cy[c] = up ? seat - GAP * u : seat + high + GAP * u;
        }
    }

    /** Left-seat placement: keep the natural seat whenever it fits;
     *  otherwise avoid the tape band by moving above or below it, then fall
     *  back to the content floor. Floor-bounded; Float.NaN = no room. */
    private static float seatLeft(boolean up, float nat, float high, float lo,
                                  float floor, boolean crossTape, boolean overSpine) {
        // Attempts run in order: natural seat, above the tape band (upward only), below the band,
        // the top-left cursor, then a floor-bounded fallback.
        if (fits(nat, high, lo, floor, crossTape)) return nat;
        if (crossTape) {
            if (up) {
                // The tile's bottom is clamped to the band top, so it ends flush above the band.
                float above = Math.min(nat + high, seatBandTop) - high;
                if (fits(above, high, lo, floor, true)) return above;
            }
            // The seat never sits above the natural seat or the top-left cursor, and never above
            // the band bottom.
            float below = Math.max(Math.max(nat, lo), seatBandBot);
            if (fits(below, high, lo, floor, true)) return below;
        }
        if (up && fits(lo, high, lo, floor, crossTape)) return lo;
        if (up) {
            // Past the spine, an upward tile is forced to lo unless the tilted edge is already
            // past the tape and lo would reach below the altimeter head.
            float y = !overSpine ? Math.max(nat, lo) : (seatPastSpine && !(lo + high <= seatHeadTop))
                    ? Math.max(nat, lo) : lo;
            return y + high <= floor ? y : Float.NaN;
        }
        return nat + high <= floor ? nat : Float.NaN;
    }

    private static boolean fits(float y, float high, float lo, float floor, boolean crossTape) {
        // The band test is strict, so a tile whose edge just touches the band still fits.
        return y >= lo && y + high <= floor
                && (!crossTape || !(y < seatBandBot && y + high > seatBandTop));
    }

    private static int corner(int index) {
        switch (index) {
            case T_ARMOUR, T_ALTITUDE: return 0;
            case T_TERRAIN, T_OVERRIDE: return 1;
            case T_ACQ: return 2;
            default: return 3;
        }
    }

    // ── collect ────────────────────────────────────────────────────────────

    private static void collect(LocalPlayer pl) {
        for (Tile t : TILES) t.live = false;

        if (SuitGate.armed() && !SuitGate.open()) {
            Tile t = raise(T_FAULT, 1);
            t.state = "LOCKED";
            String req = SuitGate.requirement();
            row(t, req.isEmpty() ? "CONDITION NOT MET" : req, "");
        }
        float[] ar = SystemsCluster.armourWorst(pl);
        // ar[1] < 0 means no armour piece was reported. For example, 0.25 raises severity 1 and
        // 0.05 raises severity 2.
        if (ar[1] >= 0 && ar[0] < ARMOUR_FLOOR) {
            Tile t = raise(T_ARMOUR, ar[0] < ARMOUR_CRIT ? 2 : 1);
            // For example, 0.295 shows as 30%.
            row(t, SystemsCluster.armourName((int) ar[1]), Math.round(ar[0] * 100f) + "%");
        }
        if (Radalt.alarmTier() == 1) {
            Tile t = raise(T_ALTITUDE, 1);
            row(t, "AGL", String.format("%.0fM", Radalt.agl()));
        }
        if (Impact.terrainActive() && !Impact.terrainAlert()) {
            Tile t = raise(T_TERRAIN, 0);
            row(t, "RANGE", String.format("%.0fM", Impact.terrainRange()));
            row(t, "TIME", String.format("%.1fS", Impact.terrainSeconds()));
        }
        if (Glide.active()) {
            String st = Glide.status();
            String cm = Glide.command();
            st = st == null ? "" : st.trim();
            cm = cm == null ? "" : cm.trim();
            if (!st.isEmpty() || !cm.isEmpty()) {
                Tile t = raise(T_OVERRIDE, Glide.alert() ? 1 : 0);
                row(t, st, "");
                row(t, cm, "");
            }
        }
        int count = SuperiorHud.hostiles();
        if (count > 0) {
            int cap = Targeting.markMax();
            Tile t = raise(T_ACQ, 0);
            // A cap of 0 or less divides by 1. Fill is clamped to [0, 1]; 3 of 8 gives 0.375.
            t.fill = Math.max(0f, Math.min(1f, (float) count / Math.max(1, cap)));
            row(t, "TARGET COUNT", String.valueOf(count));
            row(t, "MAX. CAPACITY", String.valueOf(cap));
        }
    }

    /** NanoPolicy's per-surface output this frame — applied to every tile. */
    private static float nanoA = 1f;

    /** In generative mode every tile fades out (the normal fade). */
    private static void nanoGate() {
        if (!NanoPolicy.generative(Signature.key())) { nanoA = 1f; return; }
        nanoA = NanoPolicy.alpha(NanoPolicy.STATUS_TILES);
        // Clearing live lets the normal fade handle generative mode. nanoA then scales whatever
        // alpha remains.
        for (Tile t : TILES) t.live = false;
    }

    // ── placement margins (logical px) ─────────────────────────────────────
    private static final float ROW_CLEAR = 2f, ROW_HYST = 16f, TAPE_CLEAR = 20f;

    /**
     * Raising resets all per-frame content, so rows from an earlier frame never carry over.
     */
    private static Tile raise(int id, int sev) {
        Tile t = TILES[id];
        t.live = true; t.sev = sev;
        t.fill = -1f; t.state = ""; t.rows = 0;
        return t;
    }

    private static void row(Tile t, String lab, String val) {
        // Only two rows are kept; further rows are silently dropped.
        if (t.rows >= t.lab.length) return;
        t.lab[t.rows] = lab == null ? "" : lab;
        t.val[t.rows] = val == null ? "" : val;
        t.rows++;
    }

    // ── fade: eased alpha, lag-safe dt ─────────────────────────────────────

    private static void fade() {
        long now = System.nanoTime();
        // The first frame assumes 1/60 s.
        float dt = frameNanos == 0 ? 1f / 60f : (now - frameNanos) / 1_000_000_000f;
        frameNanos = now;
        // After a stall longer than 0.3 s, every tile starts from alpha 0 instead of fading.
        // frameDt keeps its previous value in that case.
        if (dt > 0.3f) { for (Tile t : TILES) t.alpha = 0f; return; }
        // A backwards clock gives 0, and long frames are clamped to 0.1 s so easing cannot
        // overshoot.
        dt = Math.max(0f, Math.min(0.1f, dt));
        frameDt = dt;
        for (Tile t : TILES) {
            float target = t.live ? 1f : 0f;
            float rate = t.live ? FADE_IN : FADE_OUT;
            // The exponential ease is frame-rate independent. At 60 fps with FADE_IN 14, each
            // frame closes about 21% of the gap.
            t.alpha += (target - t.alpha) * (1f - (float) Math.exp(-dt * rate));
        }
    }

    // ── measure: content-driven geometry ───────────────────────────────────

    private static void measure(Font tr, Tile t, float u) {
        float ts = 0.55f * u, ls = 0.46f * u, vs = 0.80f * u;

        boolean anyVal = false;
        for (int r = 0; r < t.rows; r++) if (!t.val[r].isEmpty()) anyVal = true;

        // Content-driven width: measured text decides it, between MIN_W and
        // MAX_W. ACQ splits its row (label 70%, value 30%); the rest reserve
        // the right-aligned value plus a gap.
        float bodyNeed = MIN_W * u;
        for (int r = 0; r < t.rows; r++) {
            float lw = tw(tr, t.lab[r], TRACK) * ls;
            float vw = t.val[r].isEmpty() ? 0 : tw(tr, t.val[r], 0) * vs;
            // For ACQ, the label must fit 70% of the width and the value 30%. With u=1, lw=30 and
            // vw=10 both need 50.
            float need = t.kind == T_ACQ
                ? Math.max((lw + 5f * u) / 0.70f, (vw + 5f * u) / 0.30f)
                : (lw + 4f * u) + (vw > 0 ? (vw + 5f * u) : 0);
            bodyNeed = Math.max(bodyNeed, need);
        }
        float titleW = tw(tr, t.title, TRACK) * ts;
        // The title needs 8.8u of padding. Width is capped at MAX_W*u even if content is wider.
        float w = Math.min(MAX_W * u, Math.max(bodyNeed, titleW + 8.8f * u));

        // Content wider than the cap shrinks its glyphs to fit.
        if (bodyNeed > w) {
            // Label and value scales shrink together by the same ratio as the width overshoot.
            float k = w / bodyNeed;
            ls *= k; vs *= k;
        }
        // The floor of 1 keeps the title ratio finite when w is tiny.
        float room = Math.max(1f, w - 8.8f * u);
        if (titleW > room) ts *= room / titleW;

        // Row height follows the value scale whenever any row has a value.
        float glyph = anyVal ? vs : ls;
        // Row height follows the rows' effective glyph scale and the text
        // scale, with an 8u floor.
        mRowH = Math.max(9f * glyph * HudTypography.textScale() + 3f * u, 8f * u);
        mW = Math.round(w);
        mH = Math.round(Math.max(1, t.rows) * mRowH);
        // After rounding mH to whole pixels, row height is recomputed so rows tile mH exactly. For
        // example, 2 rows at 10.4 give mH 21 and mRowH 10.5.
        mRowH = mH / Math.max(1, t.rows);
        mTitle = ts; mLab = ls; mVal = vs;
        mStateW = t.state.isEmpty() ? 0 : Math.round(tw(tr, t.state, TRACK) * ls);
    }

    // ── draw ───────────────────────────────────────────────────────────────

    private static void draw(GuiGraphics ctx, PoseStack ms, Font tr,
                             Tile t, String key, float ox, float oy, float u) {
        float ay = Signature.bowY(ox, oy); // arc bow baked once; all pieces share it

        // The acquisition tile always uses this fixed colour in place of the theme ice.
        int ice = t == TILES[T_ACQ] ? Signature.ACQ : SuperiorHud.themeIce();
        int ink3 = SuperiorHud.themeInk3(), rim = SuperiorHud.themeIceG();
        int warn = SuperiorHud.themeHot(), crit = SuperiorHud.themeRed();
        // Severity 0 uses ice, 1 uses hot, and 2 or more uses red.
        int hot = t.sev >= 2 ? crit : (t.sev == 1 ? warn : ice);
        float a = t.alpha * nanoA; // NanoPolicy scales the whole surface once
        // The friendly theme draws the tile in its own look from the measured metrics.
        if (FriendlyHud.active()) {
            FriendlyHud.tile(ctx, ms, tr, ox, ay, mW, mH, ay + StatusTileMesh.titleY(mH, u), mTitle, mLab, mVal,
                    mRowH, t.title, t.rows, t.lab, t.val, t.fill, t.state, t.sev, t == TILES[T_ACQ], a, u);
            return;
        }

        HoloPanelMesh.Mesh mesh = mesh(key, t, u, ice, ink3, rim, warn, crit);
        HoloPanelRenderer.draw(ctx, mesh, a,
                new OmegaMesh.View(ox, ay, OmegaMesh.FLAT_FIX, FLAT, 0f, 0f));

        // Title in the severity colour.
        glyph(ctx, ms, tr, t.title, ox + StatusTileMesh.titleX(mW, u),
                ay + StatusTileMesh.titleY(mH, u),
                SuperiorHud.withAlpha(hot, a * 0.95f), mTitle, TRACK);

        float bodyL = ox + StatusTileMesh.bodyX(mW) + 3f * u;
        // Values are right-aligned 2.5u left of the tile's centre line.
        float valR = ox + mW / 2f - 2.5f * u;
        float labH = 9f * mLab, valH = 9f * mVal;

        for (int r = 0; r < t.rows; r++) {
            float top = ay + StatusTileMesh.rowY(r, t.rows, mH);
            if (!t.lab[r].isEmpty())
                glyph(ctx, ms, tr, t.lab[r], bodyL, top + (mRowH - labH) * 0.5f,
                        SuperiorHud.withAlpha(SuperiorHud.themeInk2(), a * 0.92f), mLab, TRACK);
            if (!t.val[r].isEmpty()) {
                float vw = tw(tr, t.val[r], 0) * mVal;
                // First row's value follows the severity colour; later rows use ink.
                glyph(ctx, ms, tr, t.val[r], valR - vw, top + (mRowH - valH) * 0.5f,
                        SuperiorHud.withAlpha(r == 0 ? hot : ink3, a * (r == 0 ? 0.95f : 0.72f)), mVal, 0);
            }
        }

        // Fill percentage, right-aligned at the match position.
        if (t.fill >= 0f) {
            String pct = Math.round(t.fill * 100f) + "%";
            float ps = mLab * 0.92f;
            glyph(ctx, ms, tr, pct, ox + StatusTileMesh.matchRightX(mW, u)
                            - tw(tr, pct, 0) * ps,
                    ay + StatusTileMesh.matchY(mH, u), SuperiorHud.withAlpha(hot, a * 0.88f), ps, 0);
        }
        // State label (e.g. LOCKED); its backing is part of the mesh.
        if (mStateW > 0) {
            glyph(ctx, ms, tr, t.state, ox + StatusTileMesh.stateX(mW, mStateW, u),
                    ay + StatusTileMesh.stateY(mH, u),
                    SuperiorHud.withAlpha(hot, a), mLab, TRACK);
        }
    }

    private static HoloPanelMesh.Mesh mesh(String key, Tile t, float u, int ice,
                                           int ink3, int rim, int warn, int crit) {
        // Fill is snapped to 1/32 steps so the key space stays small. For example, 0.4 becomes
        // 13/32 = 0.40625.
        int q = t.fill < 0f ? -1 : Math.round(t.fill * 32f); // quantised fill
        float fill = q < 0 ? -1f : q / 32f;
        int sw = Math.round(mStateW);
        // The key holds every input to build(), including theme colours, so a theme change yields
        // a new mesh rather than a stale one.
        String id = key + ":" + t.kind + ":" + (int) mW + ":" + (int) mH + ":" + t.sev
                + ":" + (t.pips ? 1 : 0) + ":" + q + ":" + sw + ":" + Math.round(u * 8)
                + ":" + ice + ":" + ink3 + ":" + rim + ":" + warn + ":" + crit;
        HoloPanelMesh.Mesh m = MESHES.get(id);
        if (m == null) {
            m = StatusTileMesh.build(key, t.kind, mW, mH, t.sev, t.pips, fill, sw, u,
                    ice, ink3, rim, warn, crit);
            MESHES.put(id, m);
        }
        return m;
    }

    private static float tw(Font tr, String s, float track) {
        if (s == null || s.isEmpty()) return 0;
        // With tracking, each glyph's width plus the track is summed, minus one trailing track.
        // For example, two 6px glyphs at 2.2 give 14.2.
        if (track <= 0.01f) return HudTypography.width(tr, s);
        float total = 0;
        for (int i = 0; i < s.length(); i++)
            total += HudTypography.width(tr, String.valueOf(s.charAt(i))) + track;
        return Math.max(0, total - track);
    }

    private static void glyph(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                              float x, float y, int col, float scale, float track) {
        // Push and pop are always paired, so the pose stack is left as found.
        if (s == null || s.isEmpty() || scale <= 0.01f) return;
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1f);
        if (track <= 0.01f) {
            HudTypography.draw(ctx, tr, s, 0, 0, col, false);
        } else {
            // Tracking: advance each char by its own width plus track.
            float adv = 0;
            for (int i = 0; i < s.length(); i++) {
                String ch = String.valueOf(s.charAt(i));
                // Each glyph lands on a whole unit in the scaled space while the advance itself
                // stays fractional.
                HudTypography.draw(ctx, tr, ch, Math.round(adv), 0, col, false);
                adv += HudTypography.width(tr, ch) + track;
            }
        }
        ms.m_85849_();
    }
}
