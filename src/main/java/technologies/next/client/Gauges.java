/*
 * Builds and draws a row of up to four gauge cells below the HUD centre: an AGL cell with a
 * vertical-speed bar, an L/D cell with gate dots, a trimmed Glide command and a terrain range.
 * render is the per-frame entry point. It samples vertical speed, fills the shared CELLS slots,
 * measures them, and wraps them with breakLines so lines avoid the ground box on the left and the
 * omega panel on the right. It then draws keys, values, figures and dividers, or hands the cells
 * to FriendlyHud when that theme is active. All layout state sits in static arrays reused every
 * frame, and rowTop/rowRight report the extent of the last laid-out row.
 */
package technologies.next.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;

public final class Gauges {
    private Gauges() {}

    private static final float ROW_DY    = 30f; 
    private static final float KEY_SCALE = 0.60f;
    private static final float VAL_SCALE = 0.72f;
    private static final float GAP      = 4.5f; 
    private static final float CELL_GAP = 14f;  
    private static final float FONT_H   = 9f;
    private static final float BAR_W   = 26f;
    private static final float BAR_H   = 3f;
    /**
     * Vertical speed (per-second rate from measure) at which the AGL bar is full.
     */
    private static final float BAR_FULL = 40f;
    private static final float DOT_R   = 1.9f;   
    private static final float DOT_STEP = 5.6f;
    /**
     * At most six dots are drawn; extra gates show as a "+n" count.
     */
    private static final int   DOT_MAX  = 6;     
    /**
     * rise climbs by one per visible frame up to this value, so the row fades in over five frames
     * with alpha rise/RISE.
     */
    private static final float RISE      = 5f;
    private static final float LINE_GAP = 3.0f; 
    private static final float OMEGA_CLEAR = 6f;
    /**
     * Height of one reach-table band in uo-scaled units: entry i covers oy + i*20*uo to oy +
     * (i+1)*20*uo.
     */
    private static final float OMEGA_BIN = 20f;

    /**
     * Per-profile reach of the omega panel in uo units, measured in from the right screen edge,
     * one value per OMEGA_BIN band from the panel's y anchor; omegaLimit uses the largest value
     * among the bands a line overlaps.
     */
    private static final float[] REACH_PLAIN  = {348, 347, 347, 333, 303, 282, 278, 255};
    private static final float[] REACH_CLEAN  = {385, 384, 382, 381, 343, 301, 295, 289};
    private static final float[] REACH_APEX   = {373, 371, 371, 359, 325, 296, 290, 285};
    private static final float[] REACH_GINSU  = {282, 282, 341, 342, 343, 344, 344, 206};
    private static final float[] REACH_SHOTGUN = {462, 462, 463, 463, 458, 436, 515, 516, 481};
    private static final float[] REACH_DRAFT  = {367, 366, 366, 348, 316, 294, 289, 276};
    private static final float[] REACH_RELAY  = {379, 379, 379, 380, 381, 361, 304, 305, 307, 308};
    private static final float[] REACH_SCAN   = {381, 378, 380, 378, 353, 354, 375, 357, 359, 360, 359, 359};
    private static final float[] REACH_MINI   = {400, 400, 401, 396, 382, 130, 342};
    private static final float[] REACH_GHOST  = {394, 392, 390, 388, 364, 304, 297, 289};
    private static final float[] REACH_RAPTOR = {383, 381, 378, 376, 355, 358, 354};

    /**
     * A null key, an unknown key, "nano" and "monocle" all give null, which omegaLimit treats as
     * no right-hand limit.
     */
    private static float[] omegaProfile(String key) {
        return switch (key == null ? "" : key) {
            case "plain"   -> REACH_PLAIN;
            case "clean"   -> REACH_CLEAN;
            case "apex"    -> REACH_APEX;
            case "ginsu"   -> REACH_GINSU;
            case "shotgun" -> REACH_SHOTGUN;
            case "draft"   -> REACH_DRAFT;
            case "relay"   -> REACH_RELAY;
            case "scan"    -> REACH_SCAN;
            case "mini"    -> REACH_MINI;
            case "nano"    -> null;
            case "ghost"   -> REACH_GHOST;
            case "raptor"  -> REACH_RAPTOR;
            case "monocle" -> null;
            default        -> null;
        };
    }

    /**
     * omegaLimit caches the profile and y fraction here and recomputes them only when
     * Signature.key() changes.
     */
    private static String  omegaKey    = null;
    private static float[] omegaProf   = null;
    private static float   omegaYFrac  = 0.5f;
    /**
     * omegaOpen is the eased 0..1 panel openness from trackOmega. omegaNanos of 0, or a different
     * omegaOwner, means easing has not started for this player.
     */
    private static float   omegaOpen   = 1f;
    private static long    omegaNanos  = 0L;
    private static LocalPlayer omegaOwner = null;

    /**
     * Per-line layout from breakLines, sized for four lines, since each line holds at least one of
     * at most four cells. LINE_OF maps each cell to its line. LINE_W, LINE_L, LINE_R and LINE_Y
     * hold each line's width, left bound, right bound and y. render fills LINE_X.
     */
    private static final int[]   LINE_OF = new int[4];
    private static final float[] LINE_W  = new float[4];
    private static final float[] LINE_L  = new float[4];
    private static final float[] LINE_R  = new float[4];
    private static final float[] LINE_X  = new float[4];
    private static final float[] LINE_Y  = new float[4];

    /**
     * NaN and Long.MIN_VALUE mean no earlier sample, so the first call only records a baseline.
     */
    private static double lastY = Double.NaN;
    private static long   lastTick = Long.MIN_VALUE;
    private static double vy = 0.0;

    private static float rise = 0f;

    private static float rowTop = 0f;
    /**
     * Negative infinity means no row was laid out this frame, as on every early return and the
     * FriendlyHud path.
     */
    private static float rowRight = Float.NEGATIVE_INFINITY;

    static float rowTop() { return rowTop; }
    static float rowRight() { return rowRight; }

    // Smoothed vertical speed, sampled once per game tick.
    private static void measure(Minecraft mc, LocalPlayer pl) {
        // Uses mc.f_91073_'s tick count, or 0 when it is null. A repeated tick returns early, so
        // vy changes once per tick however many frames are drawn.
        long t = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        if (t == lastTick) return;
        if (lastTick != Long.MIN_VALUE && !Double.isNaN(lastY)) {
            long dt = t - lastTick;
            if (dt > 0 && dt <= 10) {
                // Height change times 20 over dt ticks gives a per-second rate; rising 0.5 over 2
                // ticks gives 5.0. vy moves 30% of the way toward each sample. A rate above 100,
                // or a gap of zero, negative or more than 10 ticks, resets vy to 0.
                double raw = (pl.m_20186_() - lastY) * 20.0 / dt;
                if (Math.abs(raw) <= 100.0) vy += (raw - vy) * 0.3;
                else vy = 0.0;
            } else {
                vy = 0.0;
            }
        }
        lastY = pl.m_20186_();
        lastTick = t;
    }

    /**
     * Figure drawn after a value: none, a caret plus bar, or gate dots.
     */
    private static final int FIG_NONE = 0, FIG_BAR = 1, FIG_DOTS = 2;

    /**
     * One reusable gauge slot. amount is the bar fill (0..1) or the dot count, and over is the dot
     * overflow. A non-zero tint replaces the value colour, and bare is set by breakLines when the
     * figure is dropped. The widths are recomputed in render each frame.
     */
    private static final class Cell {
        String key = "", val = "";
        int fig = FIG_NONE;
        int tint = 0;                    
        float amount = 0f;               
        boolean up = false;              
        int over = 0;                    
        boolean bare = false;            

        float keyW, valW, figW, width;   
    }
    private static final Cell[] CELLS = {new Cell(), new Cell(), new Cell(), new Cell()};

    /**
     * Resets every per-frame field of slot n so nothing leaks from the previous frame; n must be
     * below CELLS.length.
     */
    private static Cell put(int n, String key, String val, int fig) {
        Cell c = CELLS[n];
        c.key = key; c.val = val; c.fig = fig; c.amount = 0f; c.up = false; c.over = 0; c.tint = 0; c.bare = false;
        return c;
    }

    public static void render(GuiGraphics ctx, PoseStack ms, Font tr, Minecraft mc,
                              LocalPlayer pl, float cx, float cy, float u, boolean scoped) {
        // Cleared before any early return, so callers see no row when nothing is drawn.
        rowRight = Float.NEGATIVE_INFINITY;
        if (mc == null || pl == null) return;
        // Runs even when the row is hidden, so vertical speed keeps tracking.
        measure(mc, pl);

        // Resetting rise makes the row fade in again when it next appears.
        if (scoped || Scope.active() || !Theme.on("gauges")) { rise = 0f; return; }

        // Must run before breakLines, because omegaLimit reads omegaOpen.
        trackOmega(pl);

        int n = 0;

        if (Radalt.active()) {
            Cell c = put(n++, "AGL", String.format("%.0fM", Radalt.agl()), FIG_BAR);
            // Fill is the square root of |vy|/40 limited to 0..1. vy of -10 gives sqrt(0.25) =
            // 0.5, and any speed of 40 or more fills the bar. The caret points up only above 0.15.
            c.amount = (float) Math.sqrt(Mth.m_14008_(Math.abs(vy) / BAR_FULL, 0.0, 1.0));
            c.up = vy > 0.15;
        }

        if (Glide.active()) {
            double r = Glide.glideRatio();
            // A ratio of 0.05 or less prints a dash; 12.34 prints 1:12.3.
            Cell c = put(n++, "L/D", r > 0.05 ? String.format("1:%.1f", r) : "1:—", FIG_DOTS);
            // Negative counts count as zero; 8 gates give amount 6 and over 2.
            int g = Math.max(0, Glide.gatesRemaining());
            c.amount = Math.min(g, DOT_MAX);
            c.over = g > DOT_MAX ? g - DOT_MAX : 0;
        }

        // Only the text before the first " · " is shown, with a leading "TURN " removed, so "TURN
        // LEFT · 200M" shows "LEFT". A separator at index 0 leaves the text whole. PULL UP and
        // CORRIDOR get the red tint, and the listed directions get the hot tint.
        String cmd = Glide.command();
        if (cmd != null && !cmd.isEmpty()) {
            String head = cmd;
            int dot = head.indexOf(" · ");
            if (dot > 0) head = head.substring(0, dot);
            if (head.startsWith("TURN ")) head = head.substring(5);
            if (!head.isEmpty() && n < CELLS.length) {
                Cell headCell = put(n++, "", head, FIG_NONE);
                if (head.startsWith("PULL UP") || head.startsWith("CORRIDOR"))
                    headCell.tint = argb(SuperiorHud.themeRed());
                else if (head.startsWith("LEFT") || head.startsWith("RIGHT")
                        || head.startsWith("DEPLOY") || head.startsWith("BEST"))
                    headCell.tint = argb(SuperiorHud.themeHot());
            }
        }

        if (Impact.terrainActive() && n < CELLS.length)
            put(n++, "TERRAIN", String.format("%.0fM", Impact.terrainRange()), FIG_NONE);

        // Nothing to show, so the fade restarts next time.
        if (n == 0) { rise = 0f; return; }

        // a is 0.2 on the first visible frame and reaches 1 by the fifth.
        rise = Math.min(RISE, rise + 1f);
        float a = rise / RISE, kT = HudTypography.textScale();
        // The friendly theme draws the cells in its own gauge row.
        if (FriendlyHud.active()) {
            for (int i = 0; i < n; i++) {
                Cell c = CELLS[i];
                FriendlyHud.gauge(i, c.key, c.val, c.fig, c.amount, c.up, c.over, c.tint);
            }
            FriendlyHud.gauges(ctx, ms, tr, cx, cy, u, a, n);
            return;
        }
        float pm = HudTypography.PLAIN_CAP_MID;
        // Vertical glyph extent at text scale kT around the cap midline pm; it sets the line
        // pitch, the glyph boxes and the divider height.
        float boxTop = pm - kT * pm, boxBot = pm + kT * (FONT_H - pm);

        float total = 0f;
        for (int i = 0; i < n; i++) {
            Cell c = CELLS[i];
            // Keys use letter-spaced width plus a gap, and the keyless command cell adds nothing.
            // Bars reserve the 5u caret plus BAR_W. Dots reserve room only when there is a dot or
            // an overflow.
            c.keyW = c.key.isEmpty() ? 0f : trackedWidth(tr, c.key) * KEY_SCALE * u + GAP * u;
            c.valW = HudTypography.widthPlain(tr, c.val) * VAL_SCALE * u;
            if (c.fig == FIG_BAR)
                c.figW = GAP * u + 5f * u + BAR_W * u;
            else if (c.fig == FIG_DOTS && ((int) c.amount > 0 || c.over > 0))
                c.figW = GAP * u + DOT_STEP * u * (int) c.amount + (c.over > 0 ? overW(tr, c.over, u) : 0f);
            else
                c.figW = 0f;
            c.width = c.keyW + c.valW + c.figW;
            total += c.width;
        }
        // n cells have n-1 gaps; x centres the whole row on cx.
        total += CELL_GAP * u * (n - 1);
        float x = cx - total / 2f;

        float left = -Float.MAX_VALUE;
        // When the radalt tape is drawn, the row starts no further left than 12 units past the
        // tape. A finite left also lets breakLines use the ground box.
        if (Radalt.active() && Theme.on("radalt")) {
            left = cx + (HudLayout.of(Signature.key()).tapeX() + 12f) * u;
            x = Math.max(x, left);
        }
        float pitch = VAL_SCALE * u * (boxBot - boxTop) + LINE_GAP * u;
        float y = cy + ROW_DY * u;
        // Screen size is passed as twice the centre coordinates.
        int lines = breakLines(n, left, cx * 2f, cy * 2f, u, y, pitch,
                VAL_SCALE * u * boxTop, VAL_SCALE * u * boxBot, cy);
        rowTop = y + VAL_SCALE * u * boxTop;
        rowRight = Float.NEGATIVE_INFINITY;
        for (int l = 0; l < lines; l++) {
            // A single line keeps the centred, left-limited x. A wrapped line is centred on cx.
            // Either way the line is then clamped to end by LINE_R and start no left of LINE_L,
            // and LINE_L wins when the line is too wide for both.
            float lx = lines == 1 ? x : Math.max(cx - LINE_W[l] / 2f, LINE_L[l]);
            lx = Math.max(Math.min(lx, LINE_R[l] - LINE_W[l]), LINE_L[l]);
            LINE_X[l] = lx;
            rowRight = Math.max(rowRight, lx + LINE_W[l]);
            // Each line's glyph box plus a 2u margin is passed to NanoCluster.keepOut.
            NanoCluster.keepOut(ms, lx - 2f * u, LINE_Y[l] + VAL_SCALE * u * boxTop - 2f * u,
                    lx + LINE_W[l] + 2f * u, LINE_Y[l] + VAL_SCALE * u * boxBot + 2f * u);
        }

        int ink2 = argb(SuperiorHud.themeInk2());
        int ink3 = ink3();
        for (int i = 0; i < n; i++) {
            Cell c = CELLS[i];
            int l = LINE_OF[i];
            // x restarts at the line's start on the first cell of each line; otherwise it
            // continues from the previous cell's advance.
            if (i == 0 || LINE_OF[i - 1] != l) x = LINE_X[l];
            y = LINE_Y[l];
            float mid = y + VAL_SCALE * u * (boxTop + boxBot) / 2f;

            if (!c.key.isEmpty())
                label(ctx, ms, tr, c.key, x, y + (VAL_SCALE - KEY_SCALE) * u * boxBot,
                        SuperiorHud.withAlpha(ink3, a * 0.85f), KEY_SCALE * u);

            float vx = x + c.keyW;
            txt(ctx, ms, tr, c.val, vx, y, SuperiorHud.withAlpha(c.tint != 0 ? c.tint : ink2, a), VAL_SCALE * u);

            float fx = vx + c.valW + GAP * u;
            // Bare cells skip the figure because breakLines already removed its width.
            if (!c.bare) {
                if (c.fig == FIG_BAR) {
                    caret(ctx, fx, mid, u, c.up, SuperiorHud.withAlpha(ink2, a * 0.9f));
                    bar(ctx, fx + 5f * u, mid, u, c.amount, ink2, ink3, a);
                } else if (c.fig == FIG_DOTS) {
                    dots(ctx, fx, mid, u, (int) c.amount, c.over, tr, ms, ink2, ink3, a);
                }
            }

            // A divider is drawn only between neighbours on the same line, in the middle of their
            // gap, spanning the glyph box inset by 0.9 font units at each end.
            if (i < n - 1 && LINE_OF[i + 1] == l) {
                float rx = x + c.width + CELL_GAP * u / 2f;
                Depth.enter(-1f);
                HudDraw.fillLine(ctx, (int) rx, (int) (y + VAL_SCALE * u * (pm + kT * (0.9f - pm))),
                        (int) rx + 1, (int) (y + VAL_SCALE * u * (pm + kT * (FONT_H - 0.9f - pm))), SuperiorHud.withAlpha(ink3, a * 0.45f));
                Depth.leave();
            }
            x += c.width + CELL_GAP * u;
        }
    }

    /**
     * The target is 1 when SystemsCluster shows an info or vitals panel and Tactician.flying is
     * false, else 0. The first call, or a new player, snaps straight to the target. Otherwise
     * openness eases at rate 7 per second with frame time capped at 0.1 s; at dt 1/60 it covers
     * about 11% of the remaining gap, and it snaps once within 0.001.
     */
    private static void trackOmega(LocalPlayer pl) {
        HudConfig cfg = HudConfig.get();
        boolean drawn = SystemsCluster.active() && (cfg.infoPanel || cfg.vitalsPanel);
        float target = drawn && !Tactician.flying(pl) ? 1f : 0f;
        long now = System.nanoTime();
        if (omegaNanos == 0L || pl != omegaOwner) {
            omegaOwner = pl;
            omegaNanos = now;
            omegaOpen = target;
            return;
        }
        float dt = Math.max(0f, Math.min(0.1f, (now - omegaNanos) / 1_000_000_000f));
        omegaNanos = now;
        omegaOpen += (target - omegaOpen) * (1f - (float) Math.exp(-dt * 7f));
        if (Math.abs(omegaOpen - target) < 0.001f) omegaOpen = target;
    }

    // Rightmost x the row may reach before running into the omega panel, for the band between top and bot.
    private static float omegaLimit(float sw, float sh, float u, float top, float bot) {
        HudConfig cfg = HudConfig.get();
        boolean drawn = SystemsCluster.active() && (cfg.infoPanel || cfg.vitalsPanel);
        // Openness goes through a smoothstep over 0.15..0.6: omegaOpen 0.375 gives t 0.5 and
        // weight 0.5, and anything at or below 0.15 sets no limit.
        float t = Mth.m_14036_((omegaOpen - 0.15f) / 0.45f, 0f, 1f);
        float w = t * t * (3f - 2f * t);
        if (!drawn || w <= 0f) return Float.MAX_VALUE;
        String key = Signature.key();
        if (key == null ? omegaKey != null : !key.equals(omegaKey)) {
            omegaKey = key;
            omegaProf = omegaProfile(key);
            omegaYFrac = omegaProf == null ? 0.5f : HudLayout.of(key).omegaY();
        }
        float[] prof = omegaProf;
        if (prof == null) return Float.MAX_VALUE;
        // uo is never above u and is capped by an 880 by 560 reference; a 440-wide screen gives at
        // most 0.5.
        float uo = Math.min(u, Math.min(sw / 880f, sh / 560f));
        float m = 10f * u;
        float oy = sh * omegaYFrac;
        // Bands touched by top-m to bot+m relative to oy. A band wholly before the first bin or
        // past the last sets no limit, and b0 below 0 is raised to 0 in the loop.
        int b0 = (int) Math.floor((top - m - oy) / uo / OMEGA_BIN);
        int b1 = (int) Math.floor((bot + m - oy) / uo / OMEGA_BIN);
        if (b0 >= prof.length || b1 < 0) return Float.MAX_VALUE;
        b1 = Math.min(prof.length - 1, Math.max(0, b1));
        float reach = 0f;
        for (int i = Math.max(0, Math.min(b0, b1)); i <= b1; i++) reach = Math.max(reach, prof[i]);
        if (reach <= 0f) return Float.MAX_VALUE;
        // edge is where the widest overlapping band starts, less the margin and the left group
        // slide. As w falls, the limit slides toward 2*sw; at w 0.5 it is (edge + 2*sw)/2.
        float edge = sw - reach * uo - m - SuperiorHud.leftGroupSlide();
        return edge + (2f * sw - edge) * (1f - w);
    }

    /**
     * Greedy wrap: a cell joins the current line while the line's width plus a gap and the cell
     * fits between lineLeft and that band's omegaLimit. Each new line sits pitch lower and gets
     * its own bounds. A cell too wide for an empty line first loses its figure. If it still does
     * not fit while the tape limits the left, the line drops below the ground box (or to cy + 52u
     * when unset), loses its left bound, and holds only that cell because room becomes its width.
     * Returns the line count.
     */
    private static int breakLines(int n, float left, float sw, float sh, float u,
                                  float y0, float pitch, float glyphTop, float glyphBot, float cy) {
        int line = 0;
        LINE_Y[0] = y0;
        float lineLeft = left;
        float right = omegaLimit(sw, sh, u, y0 + glyphTop, y0 + glyphBot);
        float room = right - lineLeft;
        float w = 0f;
        for (int i = 0; i < n; i++) {
            Cell c = CELLS[i];
            // w > 0 keeps at least one cell per line, so the line count never exceeds n.
            if (w > 0f && w + CELL_GAP * u + c.width > room) {
                LINE_W[line] = w; LINE_L[line] = lineLeft; LINE_R[line] = right; line++;
                LINE_Y[line] = LINE_Y[line - 1] + pitch;
                lineLeft = lineLeft(line, left, u, LINE_Y[line] + glyphTop, LINE_Y[line] + glyphBot);
                right = omegaLimit(sw, sh, u, LINE_Y[line] + glyphTop, LINE_Y[line] + glyphBot);
                room = right - lineLeft;
                w = 0f;
            }
            if (w == 0f && c.width > room && c.figW > 0f) {
                c.bare = true; c.width -= c.figW; c.figW = 0f;
            }
            if (w == 0f && c.width > room && left != -Float.MAX_VALUE) {
                float[] g = Radalt.GROUND_BOX;
                float floor = Float.isNaN(g[0]) ? cy + 52f * u : g[3];
                LINE_Y[line] = Math.max(LINE_Y[line], floor + 3f * u - glyphTop);
                lineLeft = -Float.MAX_VALUE;
                right = omegaLimit(sw, sh, u, LINE_Y[line] + glyphTop, LINE_Y[line] + glyphBot);
                room = c.width;
            }
            w += w > 0f ? CELL_GAP * u + c.width : c.width;
            LINE_OF[i] = line;
        }
        LINE_W[line] = w; LINE_L[line] = lineLeft; LINE_R[line] = right;
        return line + 1;
    }

    /**
     * On wrapped lines whose band overlaps the ground box vertically, with u of slack, the left
     * bound moves to 4u past the box's right edge (index 2); indices 1 and 3 give its top and
     * bottom. The first line, an unlimited left, or a NaN box keep left.
     */
    private static float lineLeft(int line, float left, float u, float top, float bot) {
        float[] g = Radalt.GROUND_BOX;
        if (line == 0 || left == -Float.MAX_VALUE || Float.isNaN(g[0])) return left;
        if (bot < g[1] - u || top > g[3] + u) return left;
        return Math.max(left, g[2] + 4f * u);
    }

    /**
     * Track at 30% of ink3 at depth -1, fill of w times amount (limited to 0..1) at depth +1.
     * Fills of half a pixel or less are skipped; amount 0.5 at u 1 gives a 13-wide fill.
     */
    private static void bar(GuiGraphics ctx, float x, float mid, float u,
                            float amount, int ink2, int ink3, float a) {
        float h = BAR_H * u, w = BAR_W * u, y0 = mid - h / 2f;
        Depth.enter(-1f);
        HudDraw.poly(ctx, new float[]{x, y0, x + w, y0, x + w, y0 + h, x, y0 + h}, SuperiorHud.withAlpha(ink3, a * 0.30f));
        Depth.leave();
        float f = w * Mth.m_14036_(amount, 0f, 1f);
        if (f > 0.5f) {
            Depth.enter(1f);
            HudDraw.poly(ctx, new float[]{x, y0, x + f, y0, x + f, y0 + h, x, y0 + h}, SuperiorHud.withAlpha(ink2, a * 0.85f));
            Depth.leave();
        }
    }

    /**
     * Triangle 3.4u wide and 3u tall centred on mid; the apex points up when up is true.
     */
    private static void caret(GuiGraphics ctx, float x, float mid, float u,
                              boolean up, int col) {
        float w = 3.4f * u, h = 3f * u;
        Depth.enter(1f);
        if (up) HudDraw.poly(ctx, new float[]{x, mid + h / 2f, x + w, mid + h / 2f, x + w / 2f, mid - h / 2f}, col);
        else    HudDraw.poly(ctx, new float[]{x, mid - h / 2f, x + w, mid - h / 2f, x + w / 2f, mid + h / 2f}, col);
        Depth.leave();
    }

    /**
     * Diamonds of radius DOT_R*u, spaced DOT_STEP*u and centred half a step in. The first is
     * filled with ink2 and the rest are outlined in ink3. The "+over" text starts 1.5u after the
     * last step, matching overW.
     */
    private static void dots(GuiGraphics ctx, float x, float mid, float u,
                             int count, int over, Font tr, PoseStack ms, int ink2, int ink3, float a) {
        float r = DOT_R * u;
        for (int i = 0; i < count; i++) {
            float dx = x + DOT_STEP * u * i + DOT_STEP * u / 2f;
            float[] d = {dx, mid - r, dx + r, mid, dx, mid + r, dx - r, mid};
            if (i == 0) {
                Depth.enter(1f);
                HudDraw.poly(ctx, d, SuperiorHud.withAlpha(ink2, a * 0.95f));
                Depth.leave();
            } else {
                Depth.enter(-1f);
                HudDraw.polyOutline(ctx, d, 0.9f * u, SuperiorHud.withAlpha(ink3, a * 0.75f));
                Depth.leave();
            }
        }
        if (over > 0)
            txt(ctx, ms, tr, "+" + over, x + DOT_STEP * u * count + 1.5f * u,
                    mid - FONT_H * KEY_SCALE * u / 2f, SuperiorHud.withAlpha(ink3, a * 0.85f), KEY_SCALE * u);
    }

    private static float overW(Font tr, int over, float u) {
        return 1.5f * u + HudTypography.widthPlain(tr, "+" + over) * KEY_SCALE * u;
    }

    /**
     * Saves the pose, moves to (x, y) and scales, then draws a shadow one scaled unit right and
     * down at 60% of c's alpha under the text before restoring the pose.
     */
    private static void txt(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                            float x, float y, int c, float scale) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0f);
        ms.m_85841_(scale, scale, 1f);
        HudTypography.drawPlain(ctx, tr, s, 1, 1, SuperiorHud.withAlpha(0, 0.6f * (c >>> 24) / 255f), false);
        HudTypography.drawPlain(ctx, tr, s, 0, 0, c, false);
        ms.m_85849_();
    }

    /**
     * Draws one character at a time with 2.2 extra units between letters; each x is truncated to
     * an int.
     */
    private static void label(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                              float x, float y, int c, float scale) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0f);
        ms.m_85841_(scale, scale, 1f);
        float adv = 0f;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            HudTypography.drawPlain(ctx, tr, ch, (int) adv, 0, c, false);
            adv += HudTypography.widthPlain(tr, ch) + 2.2f;
        }
        ms.m_85849_();
    }

    /**
     * Matches label's spacing without the trailing 2.2, so an empty string gives 0.
     */
    private static float trackedWidth(Font tr, String s) {
        float total = 0f;
        for (int i = 0; i < s.length(); i++)
            total += HudTypography.widthPlain(tr, String.valueOf(s.charAt(i))) + 2.2f;
        return Math.max(0f, total - 2.2f);
    }

    /**
     * Forces full alpha onto an RGB colour.
     */
    private static int argb(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }
    /**
     * Converts ink3's 0..1 float channels to bytes (1.0 becomes 255) with full alpha.
     */
    private static int ink3() {
        float[] f = SuperiorHud.ink3F();
        return 0xFF000000 | ((int) (f[0] * 255) << 16) | ((int) (f[1] * 255) << 8) | (int) (f[2] * 255);
    }
}
