/*
 * Gathers every HUD alert into three lanes each frame and draws them. collect clears the lanes,
 * then raises levels from vitals, Radalt, Hazard, Impact, Awareness and Tactician state. render
 * draws the flight lane as a fading card and the self and threat lanes as stacked banners. The
 * static arrays level, head and sub are shared between the two, so collect must run before render
 * within a frame. Banner columns dodge other HUD elements by reading their screen rectangles, each
 * lane eases toward the cheapest clear column, and every drawn banner box is kept for rows(),
 * which hands it out one frame later.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Matrix4f;

/**
 * Unified Superior-HUD warning system. Every alert — flight hazard, self
 * condition, threat — is collapsed onto three discrete lanes and one
 * shared display.
 *
 * <p>Each frame, {@link #collect} gathers candidates from the subsystems'
 * state and raises a <em>level</em> on a lane
 * (0 none · 1 caution · 2 warning · 3 critical). {@link #render} then draws:
 * <ul>
 *   <li>a red edge tint on both sides of the screen at critical level</li>
 *   <li>the flight lane as a small card left of center</li>
 *   <li>the self and threat lanes as banners (headline, optional sub line)
 *       stacked upward from just above the crosshair</li>
 * </ul>
 */
public final class Warn {
    private Warn() {
    }

    /**
     * Levels are ordered by severity, so plain comparisons such as lv > level[lane] or top >= 3
     * pick the stronger alert.
     */
    public static final int NONE = 0, CAUTION = 1, WARNING = 2, CRITICAL = 3;

    private static final int AMBER = 0xFFFFC24A;
    private static final int ORANGE = 0xFFFF9A5A;
    private static final int RED = 0xFFFF5B4A;

    /** Fixed warning channels — one slot per source class. */
    public static final int FLIGHT = 0, SELF = 1, THREAT = 2;
    /**
     * Sizes every per-lane array; LANE_NANOS is written out with exactly three entries and has to
     * change together with this count.
     */
    private static final int LANES = 3;
    /** Horizontal banner offset (px at u=1) per lane. */
    private static final float[] LANE_DX = {0f, -34f, 34f};

    /**
     * Per-lane severity, 0 meaning the lane is clear; head and sub hold that lane's text and are
     * never null.
     */
    private static final int[] level = new int[LANES];
    private static final String[] head = new String[LANES];
    private static final String[] sub = new String[LANES];

    static {
        // Seeds the texts with "" so render's head[lane].isEmpty() is safe even before the first
        // clear().
        for (int i = 0; i < LANES; i++) {
            head[i] = "";
            sub[i] = "";
        }
    }

    /** Raise {@code lane}'s level to {@code lv} if higher; an out-of-range
     *  lane falls back to FLIGHT. */
    public static void raise(int lane, int lv, String headline, String subline) {
        // A bad lane index is redirected to the flight lane instead of throwing.
        if (lane < 0 || lane >= LANES) lane = FLIGHT;
        // Only a strictly higher level replaces the lane, so among equal-level raises the first
        // one keeps its text: if PULL UP and IMPACT IMMINENT are both raised CRITICAL, the card
        // shows PULL UP.
        if (lv > level[lane]) {
            level[lane] = lv;
            // Null texts are stored as "", keeping the never-null rule for head and sub.
            head[lane] = headline == null ? "" : headline;
            sub[lane] = subline == null ? "" : subline;
        }
    }

    /** Strongest active level across all lanes (critical-frame trigger). */
    public static int level() {
        // Starts at 0, so the result is NONE when every lane is clear.
        int m = 0;
        for (int i = 0; i < LANES; i++) if (level[i] > m) m = level[i];
        return m;
    }

    /** Active headline on {@code lane} (empty if that lane is clear). */
    public static String head(int lane) {
        return lane >= 0 && lane < LANES && level[lane] > 0 && head[lane] != null ? head[lane] : "";
    }

    /** Active level on {@code lane} (NONE when the lane is clear). */
    public static int level(int lane) {
        // Unlike raise, an out-of-range lane is reported as NONE here rather than being mapped to
        // FLIGHT.
        return lane >= 0 && lane < LANES ? level[lane] : NONE;
    }

    static String sub(int lane) {
        return lane >= 0 && lane < LANES && level[lane] > 0 && sub[lane] != null ? sub[lane] : "";
    }

    public static boolean active() {
        return level() > 0;
    }

    public static void clear() {
        for (int i = 0; i < LANES; i++) {
            level[i] = NONE;
            head[i] = "";
            sub[i] = "";
        }
    }

    // ---- collection --------------------------------------------------

    private static int clock = 0;

    /**
     * Compose this frame's banner state from all warning sources (vitals,
     * Radalt, Hazard, Impact, Awareness, Tactician). Voice cues fire here
     * together with the level decision.
     */
    public static void collect(Minecraft mc, LocalPlayer pl) {
        // clock counts collect calls and drives the critical edge-tint pulse in render.
        clock++;
        // Lanes are wiped first so that only conditions still present this frame survive; an alert
        // that ended simply is not raised again.
        clear();
        // With no client or player, every lane stays empty after the clear.
        if (mc == null || pl == null) return;
        HudConfig cfg = HudConfig.get();

        // ---- self (survival) ----
        float mx = pl.m_21233_();
        // hp is the ratio m_21223_ / m_21233_; a non-positive divisor counts as 1, which raises
        // nothing. At hp 0.12 the sub line reads "12% · DISENGAGE", since (int) truncates 0.149 to
        // 14. hp of exactly 0 fails the hp > 0 test and lands in the VITALS LOW branch.
        float hp = mx > 0 ? pl.m_21223_() / mx : 1;
        if (hp > 0 && hp < 0.15f) {
            raise(SELF, CRITICAL, "VITALS CRITICAL", String.format("%d%% \u00b7 DISENGAGE", (int) (hp * 100)));
            HudVoice.cue("vitals_critical");
        } else if (hp < 0.30f) {
            raise(SELF, WARNING, "VITALS LOW", String.format("%d%%", (int) (hp * 100)));
            HudVoice.cue("vitals_low");
        }

        // ---- flight ----
        if (cfg.groundProximity && Radalt.alarmTier() >= 2) {
            raise(FLIGHT, CRITICAL,
                    Tactician.flying(pl) ? "PULL UP" : "BRACE FOR IMPACT",
                    String.format("AGL %.0fM", Radalt.agl()));
            HudVoice.cue(Tactician.flying(pl) ? "pull_up" : "brace_impact");
        }
        // Every flight source raises CRITICAL, so the first of Radalt, Hazard and Impact to fire
        // owns the card text, while every firing source still plays its voice cue.
        if (Hazard.active() && Hazard.alert()) {
            raise(FLIGHT, CRITICAL, "IMPACT IMMINENT",
                    String.format("%.1fS \u00b7 %.0fM", Hazard.seconds(), Hazard.range()));
            HudVoice.cue("impact_imminent");
        }
        if (Impact.terrainActive() && Impact.terrainAlert()) {
            raise(FLIGHT, CRITICAL, "TERRAIN AHEAD",
                    String.format("%.1fS \u00b7 %.0fM", Impact.terrainSeconds(), Impact.terrainRange()));
            HudVoice.cue("terrain_ahead");
        }

        // ---- threats ----
        double cd = Awareness.creeperDistance();
        // A positive distance means a creeper was found. Below 3.5 it is CRITICAL, for example cd
        // 2.8 gives "2.8M · FUSE RISK"; otherwise it is WARNING.
        if (cfg.creeperWarning && cd > 0) {
            raise(THREAT, cd < 3.5 ? CRITICAL : WARNING, "CREEPER",
                    String.format("%.1fM \u00b7 FUSE RISK", cd));
            if (cd < 3.5) HudVoice.cue("creeper_imminent");
            else HudVoice.cue("creeper_near");
        }
        // Incoming fire only raises WARNING, so a creeper alert already on the threat lane keeps
        // its text, although this cue still fires.
        if (cfg.projectileWarning && !Awareness.threats().isEmpty()) {
            raise(THREAT, WARNING, "INCOMING FIRE", "PROJECTILE INBOUND");
            HudVoice.cue("incoming_fire");
        }
        // Awareness warnings, mapped by their text prefix.
        for (Awareness.Warn w : Awareness.warns()) {
            String t = w.text;
            if (t.startsWith("HOSTILE")) {
                raise(THREAT, WARNING, "HOSTILE \u2014 REAR", "CONTACT BEHIND");
                HudVoice.cue("hostile_rear");
            } else if (t.startsWith("IGNITION")) {
                raise(SELF, CAUTION, "ON FIRE", "IGNITION");
                HudVoice.cue("on_fire");
            } else if (t.startsWith("FALL")) {
                // The damage figure is the last space-separated token: for a text such as "FALL
                // 12" the sub line becomes "12 HP ON IMPACT". With no space, or a trailing space,
                // the sub line is left empty.
                int k = t.lastIndexOf(' ');
                String d = k >= 0 && k + 1 < t.length() ? t.substring(k + 1) : "";
                raise(SELF, w.lethal ? CRITICAL : WARNING, "FALLING", d.isEmpty() ? "" : d + " HP ON IMPACT");
                if (w.lethal) HudVoice.cue("fall_lethal");
                else HudVoice.cue("fall_warning");
            }
        }

        // ---- tactician advisories ----
        // Swarm-aware disengage: a depleted pilot against 3+ contacts is told
        // to break off.
        if (hp >= 0.30f && hp < 0.50f && Tactician.threatLevel() >= 2
                && Tactician.threats().size() >= 3 && level[SELF] < WARNING) {
            // Reached only with hp in [0.30, 0.50), where neither vitals branch fired, and only
            // while the self lane holds nothing stronger than CAUTION, such as ON FIRE.
            raise(SELF, WARNING, "DISENGAGE ADVISED", Tactician.threats().size() + " CONTACTS");
            HudVoice.cue("swarm_disengage");
        }
        // Under an elevated threat level, a mere caution on the self lane is dropped.
        if (Tactician.threatLevel() >= 2 && level[SELF] == CAUTION) {
            level[SELF] = NONE;
            head[SELF] = "";
            sub[SELF] = "";
        }
        // Lane 2 is THREAT. The dark-zone caution is added only when that lane is otherwise empty
        // and spawn risk exceeds 0.55; a risk of 0.62 reads "SPAWN RISK 62%".
        if (Tactician.situation() == Tactician.CAVE && level[THREAT] == NONE
                && Tactician.spawnRisk() > 0.55f) {
            raise(THREAT, CAUTION, "DARK ZONE",
                    String.format("SPAWN RISK %d%%", (int) (Tactician.spawnRisk() * 100)));
            HudVoice.cue("dark_zone");
        }
    }

    // ---- rendering ---------------------------------------------------

    /** Data-plate rect from SystemsCluster (x0,y0,x1,y1,alpha). */
    private static final float[] PLATE = new float[5];
    /** Scratch rect for the battle-ink and enemy-ladder obstacles. */
    private static final float[] BATTLE = new float[4];
    /**
     * One 5-float rect per status tile, filled by StatusTiles.drawnRects.
     */
    private static final float[] TILES = new float[StatusTiles.MAX_TILES * 5];
    /**
     * Three fixed obstacle sources plus one slot per tile; obstacle() silently drops any beyond
     * this.
     */
    private static final int OBS_MAX = 3 + StatusTiles.MAX_TILES;
    private static final float[] OBS = new float[OBS_MAX * 5]; // x0,y0,x1,y1,weight
    /** Eased horizontal shift of each lane away from its home column. */
    private static final float[] LANE_SHIFT = new float[LANES];
    /**
     * MIN_VALUE marks a lane that has never been eased, so its first placement snaps straight to
     * the solved column.
     */
    private static final long[] LANE_NANOS = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};

    // Warn row box cache: boxes recorded this frame, and those of the
    // previous frame that rows() hands out.
    private static final int ROW_MAX = 4;
    /**
     * Double buffer: render copies ROW_CUR into ROW_PREV and resets rowCur before drawing, and
     * putRow then fills ROW_CUR again; at most ROW_MAX boxes are kept.
     */
    private static final float[] ROW_CUR = new float[ROW_MAX * 4], ROW_PREV = new float[ROW_MAX * 4];
    private static int rowCur = 0, rowPrev = 0;
    /**
     * Time of the last copy, which rows() uses to judge staleness.
     */
    private static long rowPrevNanos = Long.MIN_VALUE;

    private static final float PLATE_GAP = 3f;
    /**
     * Margin added to each side of the headline for its frame; used by rowHalf.
     */
    private static final float FRAME_X = 10f;

    /**
     * Choose the row's horizontal center. The row stays at {@code cx} unless
     * it overlaps obstacles (battle ink, data plate, enemy ladder, status
     * tiles); then the cheapest candidate just beside an obstacle edge wins,
     * with cost = weighted overlap area plus a travel tax.
     */
    private static float clearRow(PoseStack ms, float cx, float w, float rowW,
                                  float top, float bottom, int sw, float u) {
        // Only scale (m00, m11) and translation (m30, m31) are used to map screen rects into the
        // banner's local space, so any rotation or shear is ignored.
        Matrix4f m = ms.m_85850_().m_252922_();
        float sx = m.m00(), sy = m.m11();
        // A near-zero scale would divide by almost nothing, so the home column is kept instead.
        if (Math.abs(sx) < 1e-4f || Math.abs(sy) < 1e-4f) return cx;
        float half = rowHalf(w, rowW, u);
        float gap = PLATE_GAP * u;
        // Gather obstacles (screen space → local space) into the
        // pre-allocated buffer.
        int no = 0;
        // Weights set how strongly overlap is avoided: battle ink 20, data plate 2, enemy ladder
        // and tiles 1.
        if (SuperiorHud.battleInk(BATTLE)) {
            no = obstacle(no, (BATTLE[0] - m.m30()) / sx, (BATTLE[1] - m.m31()) / sy,
                    (BATTLE[2] - m.m30()) / sx, (BATTLE[3] - m.m31()) / sy,
                    20f, top, bottom, gap);
        }
        // Data plate: its left edge is taken at the row's height via
        // plateLeftAbove, not from the bounding box.
        if (SystemsCluster.plate(PLATE) && PLATE[4] >= 0.05f) {
            float py0 = (PLATE[1] - m.m31()) / sy, py1 = (PLATE[3] - m.m31()) / sy;
            // Vertical band test padded by gap, mirroring the one in obstacle().
            if (bottom + gap > py0 && top - gap < py1) {
                // The row's padded bottom is mapped back to screen y to ask where the plate's left
                // edge sits at that height; POSITIVE_INFINITY means there is no edge and the plate
                // is skipped.
                float xl = SystemsCluster.plateLeftAbove(sy * (bottom + gap) + m.m31());
                if (xl != Float.POSITIVE_INFINITY) {
                    no = obstacle(no, (xl - m.m30()) / sx, py0,
                            (PLATE[2] - m.m30()) / sx, py1, 2f, top, bottom, gap);
                }
            }
        }
        // BATTLE is reused for the ladder because the battle rect has already been copied into
        // OBS.
        if (SuperiorHud.ladderInk(BATTLE)) {
            no = obstacle(no, (BATTLE[0] - m.m30()) / sx, (BATTLE[1] - m.m31()) / sy,
                    (BATTLE[2] - m.m30()) / sx, (BATTLE[3] - m.m31()) / sy,
                    1f, top, bottom, gap);
        }
        int nt = StatusTiles.drawnRects(TILES);
        for (int i = 0; i < nt; i++) {
            int j = i * 5;
            // Tiles with alpha below 0.05 are treated as invisible and impose no cost.
            if (TILES[j + 4] < 0.05f) continue;
            no = obstacle(no, (TILES[j] - m.m30()) / sx, (TILES[j + 1] - m.m31()) / sy,
                    (TILES[j + 2] - m.m30()) / sx, (TILES[j + 3] - m.m31()) / sy,
                    1f, top, bottom, gap);
        }
        // With nothing in the band, no search is needed.
        if (no == 0) return cx;
        // Candidates: just beyond each obstacle's left or right edge, kept
        // inside the screen.
        float edgeL = (2f * u - m.m30()) / sx + half;
        float edgeR = (sw - 2f * u - m.m30()) / sx - half;
        // Cost is measured from 2u below the band top, so the padding strip above the ink does not
        // count as overlap.
        float inkTop = top + 2f * u;
        float best = cx;
        // At home the travel tax is zero, so this is pure overlap cost.
        float bestCost = rowCost(cx, cx, half, inkTop, bottom, gap, no);
        if (bestCost <= 0f) return cx; // home column is clear
        // Each obstacle offers two candidates: even i parks the row just left of it, odd i just
        // right. With x0 = 100, gap 3 and half 40 the left candidate center is 57.
        for (int i = 0; i < no * 2; i++) {
            int j = (i >> 1) * 5;
            float c = (i & 1) == 0 ? OBS[j] - gap - half : OBS[j + 2] + gap + half;
            c = Math.max(edgeL, Math.min(edgeR, c));
            float cost = rowCost(c, cx, half, inkTop, bottom, gap, no);
            // Strict < lets home and earlier candidates win ties.
            if (cost < bestCost) {
                bestCost = cost;
                best = c;
            }
        }
        return best;
    }

    /** Append an obstacle rect if it sits in the row's vertical band.
     *  Returns the new count. */
    private static int obstacle(int no, float x0, float y0, float x1, float y1,
            float weight, float top, float bottom, float gap) {
        // Returns the count unchanged when the buffer is full or the rect lies outside the
        // gap-padded band.
        if (no >= OBS_MAX || bottom + gap <= y0 || top - gap >= y1) return no;
        int j = no * 5;
        OBS[j] = x0;
        OBS[j + 1] = y0;
        OBS[j + 2] = x1;
        OBS[j + 3] = y1;
        OBS[j + 4] = weight;
        return no + 1;
    }

    /** Weighted overlap area with all obstacles plus a travel tax, so ties
     *  resolve toward home. */
    private static float rowCost(float c, float home, float half, float top, float bottom,
                                 float gap, int no) {
        // Travel tax is half the shift times the band height, at least 1. A 20 px move across a 30
        // px band costs 300, the same as 300 px² of weight-1 overlap.
        float cost = Math.abs(c - home) * 0.5f * Math.max(1f, bottom - top);
        for (int i = 0; i < no; i++) {
            int j = i * 5;
            // ww and hh are the horizontal and vertical intersection extents; either being
            // non-positive means no overlap.
            float ww = Math.min(c + half, OBS[j + 2]) - Math.max(c - half, OBS[j]);
            float hh = Math.min(bottom, OBS[j + 3]) - Math.max(top, OBS[j + 1]);
            if (ww > 0 && hh > 0) cost += ww * hh * OBS[j + 4];
        }
        return cost;
    }

    /** Frame-rate-independent approach of the lane's shift toward the solved
     *  position; jumps straight there after a long pause. */
    private static float easeLane(int lane, float home, float target) {
        long now = System.nanoTime();
        float want = target - home;
        // The elapsed time is capped at 1 s; the first call uses 1, so it snaps.
        float dt = LANE_NANOS[lane] == Long.MIN_VALUE
                ? 1f : Math.min(1f, (now - LANE_NANOS[lane]) / 1e9f);
        LANE_NANOS[lane] = now;
        // After a gap of 0.3 s or more the shift jumps to the target. Otherwise it closes 1 -
        // e^(-12·dt) of the remaining distance, about 18% per frame at 60 fps. The shift is stored
        // relative to home, so a moving home carries it along.
        LANE_SHIFT[lane] = dt >= 0.3f ? want
                : LANE_SHIFT[lane] + (want - LANE_SHIFT[lane]) * (1f - (float) Math.exp(-dt * 12f));
        return home + LANE_SHIFT[lane];
    }

    /** Record this row's screen-space box for {@link #rows}. */
    private static void putRow(PoseStack ms, float x0, float y0, float x1, float y1) {
        // Boxes beyond ROW_MAX in a frame are dropped.
        if (rowCur >= ROW_MAX) return;
        Matrix4f m = ms.m_85850_().m_252922_();
        int k = rowCur++ * 4;
        // Both corners go through the full 2D affine part of the pose, and min/max reorders them,
        // so a flipped transform still yields an ordered box.
        float ax = m.m00() * x0 + m.m10() * y0 + m.m30(), ay = m.m01() * x0 + m.m11() * y0 + m.m31();
        float bx = m.m00() * x1 + m.m10() * y1 + m.m30(), by = m.m01() * x1 + m.m11() * y1 + m.m31();
        ROW_CUR[k] = Math.min(ax, bx);
        ROW_CUR[k + 1] = Math.min(ay, by);
        ROW_CUR[k + 2] = Math.max(ax, bx);
        ROW_CUR[k + 3] = Math.max(ay, by);
    }

    /** Screen-space warn-row boxes from the last render; none once that
     *  render is more than a quarter second old. */
    static int rows(float[] out) {
        // Returns nothing for a null buffer or once the last render is more than 250 ms old, and
        // copies only as many boxes as out can hold, four floats each.
        if (System.nanoTime() - rowPrevNanos > 250_000_000L || out == null) return 0;
        int n = Math.min(rowPrev, out.length / 4);
        System.arraycopy(ROW_PREV, 0, out, 0, n * 4);
        return n;
    }

    /** Draw every active warn lane — critical edge tint, flight card and
     *  stacked lane banners. {@code cx,cy} is the crosshair. */
    public static void render(GuiGraphics ctx, PoseStack ms, Font tr,
                              float cx, float cy, int sw, int sh, float u) {
        // Publish the previous frame's row boxes before any early return.
        System.arraycopy(ROW_CUR, 0, ROW_PREV, 0, rowCur * 4);
        rowPrev = rowCur;
        rowCur = 0;
        rowPrevNanos = System.nanoTime();
        // A tracked friendly pilot takes over the warning display.
        if (FriendlyHud.active()) {
            // While FriendlyHud is active, no card or banner is drawn and no boxes are recorded,
            // so the next render publishes an empty list.
            FriendlyHud.warn(ctx, ms, tr, cx, cy, sw, sh, u);
            return;
        }
        // The card is handled before the level check so it can keep fading out after its lane has
        // cleared.
        flightRow(ctx, ms, tr, cx, sw, sh, u);
        int top = level();
        if (top == 0) return;
        // At critical level topPulse swings between 0.4 and 1.0 with clock; otherwise it stays at
        // 1.
        float topPulse = top >= 3 ? 0.7f + 0.3f * (float) Math.sin(clock * 0.34) : 1f;

        // Critical red edge tint: strips fading toward the center on both
        // sides, batched when grit is on.
        if (top >= 3) {
            int steps = 12;
            float band = 30f * u;
            boolean grit = GritField.on && !HudDraw.ADDITIVE;
            if (grit) HudDraw.beginBatch();
            try {
                for (int i = 0; i < steps; i++) {
                    float fade = 1f - (float) i / steps;
                    // Alpha falls with the square of the fade: strip 0 gets 0.11 × pulse and strip
                    // 6 gets 0.0275 × pulse.
                    int c = SuperiorHud.withAlpha(RED, fade * fade * 0.11f * topPulse);
                    // floor on x0 and ceil on x1 make neighboring strips touch or overlap, so no
                    // gap column appears.
                    int x0 = (int) (i * band / steps);
                    int x1 = (int) Math.ceil((i + 1) * band / steps);
                    // Right band mirrors the left exactly.
                    HudDraw.fillGrit(ctx, x0, 0, x1, sh, c);
                    HudDraw.fillGrit(ctx, sw - x1, 0, sw - x0, sh, c);
                }
            } finally {
                // endBatch sits in finally, so a failing fill cannot leave a batch open.
                if (grit) HudDraw.endBatch();
            }
        }

        // Lane banners stack upward from just above the crosshair; stop once
        // the stack reaches the top of the screen.
        float bottom = cy - ABOVE_CROSSHAIR * u;
        for (int k = 0; k < STACK.length; k++) {
            int lane = STACK[k];
            // A lane raised with an empty headline is skipped even though its level is set.
            if (level[lane] == NONE || head[lane].isEmpty()) continue;
            // LANE_DX pushes the self banner 34u left and the threat banner 34u right; row returns
            // the height it used.
            bottom -= row(ctx, ms, tr, lane, cx + LANE_DX[lane] * u, bottom, sw, u);
            bottom -= ROW_GAP * u;
            // Stacking stops once the next bottom would fall within 8u of the screen top.
            if (bottom < 8f * u) break;
        }
    }

    /** Banner stack draw order. */
    private static final int[] STACK = {SELF, THREAT};

    // ---- flight-hazard card -----------------------------------------

    private static long flightFrameNanos;
    /**
     * Latched card state: the last shown text and level survive the lane clearing, so the card can
     * fade out with its old text.
     */
    private static float flightAlpha;
    private static String flightHead = "";
    private static String flightSub = "";
    private static int flightLevel;

    /**
     * Flight hazard as a small card left of center: "FLIGHT" label, a rule,
     * the headline and optional sub line, framed by a lane-colored bracket.
     * The last shown text is latched so the card can fade out; text shrinks
     * to fit the card's maximum width.
     */
    private static void flightRow(GuiGraphics ctx, PoseStack ms, Font tr,
                                  float cx, int sw, int sh, float u) {
        long now = System.nanoTime();
        // The first call assumes a 60 fps frame.
        float dtF = flightFrameNanos == 0L
                ? 1f / 60f : (now - flightFrameNanos) / 1e9f;
        flightFrameNanos = now;
        // After a pause longer than 0.3 s the alpha restarts at 0, so the card fades in fresh
        // instead of reappearing at a stale alpha.
        if (dtF > 0.3f) flightAlpha = 0f;
        boolean shown = level[FLIGHT] > 0 && !head[FLIGHT].isEmpty();
        if (shown) { // capture latches while drawing, fades while absent
            flightHead = head[FLIGHT];
            flightSub = sub[FLIGHT];
            flightLevel = level[FLIGHT];
        }
        // The step is capped at 0.1 s so one slow frame cannot jump the fade. Fade-in uses rate 14
        // and fade-out 10; at a 0.1 s step fade-in covers about 75% of the gap.
        float k = clamp(dtF, 0f, 0.1f);
        float want = shown ? 1f : 0f;
        flightAlpha += (want - flightAlpha) * (1f - (float) Math.exp(-k * (shown ? 14f : 10f)));
        // flightHead is empty until the first flight alert has been latched.
        if (flightAlpha < 0.015f || flightHead.isEmpty()) return;

        float maxWidth = Math.min(sw * 0.22f, 150f * u);
        float padding = Math.min(9f * u, maxWidth * 0.12f);
        float textRoom = Math.max(1f, maxWidth - padding * 2f);
        // Each scale shrinks its text to fit textRoom but never exceeds its cap; max(1, width)
        // guards empty strings. With textRoom 132 and a headline 160 wide at u = 1, hs = 0.825.
        float hs = Math.min(u, textRoom / Math.max(1, HudTypography.width(tr, flightHead)));
        float ss = Math.min(0.72f * u, textRoom / Math.max(1, HudTypography.width(tr, flightSub)));
        float ls = Math.min(0.55f * u, textRoom / Math.max(1, HudTypography.width(tr, "FLIGHT")));
        float labelH = tr.lineHeight * ls;
        float h = tr.lineHeight * hs;
        float subH = flightSub.isEmpty() ? 0f : tr.lineHeight * ss + 3f * u;
        float height = labelH + 4f * u + h + subH;
        // The card's top y centers it at 75% of the screen height, unless that would put its
        // bottom within 50u of the screen bottom.
        float bottom = Math.min(sh * 0.75f - height / 2f, sh - 50f * u - height);
        // The card starts 4u low and rises as the alpha approaches 1.
        float y = bottom + (1f - flightAlpha) * 4f * u; // rises as it resolves
        float width = Math.max(HudTypography.width(tr, "FLIGHT") * ls,
                Math.max(HudTypography.width(tr, flightHead) * hs,
                        HudTypography.width(tr, flightSub) * ss)) + padding * 2f;
        int col = flightLevel >= 3 ? RED : flightLevel == 2 ? ORANGE : AMBER;
        int ink = SuperiorHud.withAlpha(col, flightAlpha * 0.92f);
        int edge = SuperiorHud.withAlpha(col, flightAlpha * 0.6f);
        // The card is centered at 42% of the screen width.
        float left = sw * 0.42f - width / 2f;
        float textX = left + padding;

        // Chamfered lane-colored bracket on the left edge.
        float top = y - 2f * u;
        bottom = y + height + 2f * u;
        float cut = Math.min(4f * u, padding * 0.6f);
        // Three segments given as point pairs: a chamfer diagonal into the top-left corner, the
        // left side, and a short foot along the bottom.
        HudDraw.segments(ctx,
                new float[]{
                        left + cut, top, left, top + cut, left, top + cut, left, bottom,
                        left, bottom, left + cut, bottom},
                new int[]{edge, edge, edge}, 3, Math.max(0.7f, 0.7f * u));
        float ruleY = y + labelH + 2f * u;
        // The rule is at least one pixel thick.
        HudDraw.fillGrit(ctx, Math.round(textX), Math.round(ruleY),
                Math.round(left + width - padding),
                Math.round(ruleY) + Math.max(1, Math.round(0.5f * u)),
                SuperiorHud.withAlpha(0xFFE8F0F2, flightAlpha * 0.27f));

        flightText(ctx, ms, tr, "FLIGHT", textX, y, ls,
                SuperiorHud.withAlpha(0xFFE8F0F2, flightAlpha * 0.62f));
        float headY = y + labelH + 4f * u;
        flightText(ctx, ms, tr, flightHead, textX, headY, hs, ink);
        if (!flightSub.isEmpty()) {
            flightText(ctx, ms, tr, flightSub, textX, headY + h + 3f * u, ss,
                    SuperiorHud.withAlpha(0xFFE8F0F2, flightAlpha * 0.74f));
        }
    }

    /**
     * Push, translate, scale, draw at the origin, pop; unlike banner text the scale here is not
     * snapped to whole numbers.
     */
    private static void flightText(GuiGraphics ctx, PoseStack ms, Font tr, String text,
                                   float x, float y, float scale, int color) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1f);
        HudTypography.draw(ctx, tr, text, 0, 0, color, true);
        ms.m_85849_();
    }

    /** Draw one lane banner with bottom edge at {@code bottom}; returns total
     *  height consumed (including the sub line, if present). */
    private static float row(GuiGraphics ctx, PoseStack ms, Font tr, int lane, float cx, float bottom, int sw, float u) {
        // Levels above 3 are clamped to the last table entry.
        int lv = Math.min(level[lane], FILL.length - 1);
        String hd = head[lane];
        String sb = sub[lane];
        int col = lv >= 3 ? RED : lv == 2 ? ORANGE : AMBER;

        float pulse = 1f;
        if (lv >= 3) {
            long now = System.currentTimeMillis();
            // critSince restarts whenever the lane has not been drawn critical for more than 300
            // ms, so each new critical episode blinks.
            if (now - critSeen[lane] > 300) critSince[lane] = now;
            critSeen[lane] = now;
            long age = now - critSince[lane];
            // For the first 420 ms pulse alternates between 1 and 0.2 every 70 ms, six phases in
            // all.
            pulse = age < 420 ? (age / 70) % 2 == 0 ? 1f : 0.2f : 1f; // brief blink when a critical alert starts
        }
        // Scale from the tracked (letter-spaced) width.
        float base = trackedWidth(tr, hd, HEAD_TRACK);
        // The target headline width is FILL[lv] of the screen width, clamped to the level's scale
        // range. At sw 1920 and level 3 that is 518 px; with base 150, hs = 3.45, clamped to 3u.
        // An empty headline gets the minimum scale.
        float hs = base <= 0.01f ? MIN_SCALE[lv] * u
                : clamp(sw * FILL[lv] / base, MIN_SCALE[lv] * u, MAX_SCALE[lv] * u);
        // Keep each half inside 92% of its side of the screen.
        float room = Math.min(cx, sw - cx) * 2f * 0.92f;
        if (base * hs > room) hs = room / base;
        float w = base * hs;
        float h = tr.lineHeight * hs;
        // Extra height from HUD text scaling beyond 1x.
        float grow = Math.max(0f, HudTypography.textScale() - 1f) * 3.2129998f;
        // Glyphs are drawn at whole-number scales of at least 1, while layout uses the unsnapped
        // hs.
        float hsDraw = snapScale(hs);
        float ssDraw = sb.isEmpty() ? 0f : snapScale(SUB_SCALE * u);
        float subGap = grow * (hsDraw + ssDraw);
        float subH = sb.isEmpty() ? grow * hsDraw : tr.lineHeight * SUB_SCALE * u + 4f * u + subGap + grow * ssDraw;
        // y is the headline's top; the sub line and the grow spacing sit between it and bottom.
        float y = bottom - subH - h;
        // The column must clear the wider of the tracked headline and the
        // sub line at its natural width.
        float rowW = Math.max(w, sb.isEmpty() ? 0f : HudTypography.width(tr, sb) * snapScale(SUB_SCALE * u));
        // The band passed to clearRow runs from the grow spacing above the headline, minus 2u,
        // down to bottom, and the solved column is then eased per lane.
        cx = easeLane(lane, cx, clearRow(ms, cx, w, rowW, y - grow * hsDraw - 2f * u, bottom, sw, u));

        // Severity-styled frame around the headline.
        int sev = lv >= 3 ? 2 : lv == 2 ? 1 : 0;
        // A null frame, for degenerate sizes, just skips the frame draw.
        HoloPanelMesh.Mesh frame = warnFrame(Signature.key(), w, h, sev, u);
        if (frame != null) {
            OmegaMesh.Style wflat = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
            OmegaMesh.View wview = new OmegaMesh.View(cx, y + h * 0.5f,
                    OmegaMesh.FLAT_FIX, wflat, 0f, 0f);
            HoloPanelRenderer.draw(ctx, frame, pulse, wview); // pulse drives every border alpha
        }
        NanoCluster.keepOut(ms, cx - rowW * 0.5f - 4f * u, y - 4f * u, cx + rowW * 0.5f + 4f * u,
                bottom + 2f * u);
        float half = rowHalf(w, rowW, u);
        // The recorded box uses the same vertical band as the clearRow solve.
        putRow(ms, cx - half, y - grow * hsDraw - 2f * u, cx + half, bottom + 2f * u);
        // The dark shadow is drawn first, one u lower, so the colored headline lands on top.
        tracked(ctx, ms, tr, hd, cx, y + u, hs, HEAD_TRACK, SuperiorHud.withAlpha(0xFF200000, 0.55f * pulse)); // offset shadow
        tracked(ctx, ms, tr, hd, cx, y, hs, HEAD_TRACK, SuperiorHud.withAlpha(col, pulse));
        if (!sb.isEmpty()) {
            float ss = snapScale(SUB_SCALE * u);
            float labelW = HudTypography.width(tr, sb) * ss;
            ms.m_85836_();
            // Sub-line position is rounded to whole pixels, h + 4u + subGap below the headline
            // top.
            ms.m_252880_(snapPos(cx - labelW / 2f), snapPos(y + h + 4f * u + subGap), 0f);
            ms.m_85841_(ss, ss, 1f);
            HudTypography.draw(ctx, tr, sb, 0, 0, SuperiorHud.withAlpha(col, 0.82f * pulse), false);
            ms.m_85849_();
        }
        // Equals the distance from the band top to bottom, so the stack above starts exactly where
        // this banner's reserved space ends.
        return h + subH + grow * hsDraw;
    }

    private static float snapScale(float v) {
        // Rounds to the nearest whole number, never below 1: 0.95 becomes 1 and 2.5 becomes 3.
        return Math.max(1f, Math.round(v));
    }

    private static float snapPos(float v) {
        return Math.round(v);
    }

    // Headline sizing per level: fraction of screen width, clamped to a
    // minimum and maximum scale.
    private static final float[] FILL = {0.00f, 0.10f, 0.16f, 0.27f};
    private static final float[] MIN_SCALE = {0.00f, 1.00f, 1.00f, 2.00f};
    private static final float[] MAX_SCALE = {0.00f, 1.00f, 2.00f, 3.00f};
    private static final float HEAD_TRACK = 3.4f;
    /** Sub-line scale (times u). */
    private static final float SUB_SCALE = 0.95f;
    private static final float TOP_FRAC = 0.29f;
    private static final float ABOVE_CROSSHAIR = 22f;
    /** Vertical gap between stacked banners (px at u=1). */
    private static final float ROW_GAP = 7f;

    private static float rowHalf(float w, float rowW, float u) {
        // Half width is the wider of half the row or half the headline plus the frame margin: with
        // w 200, rowW 180 and u = 1 it is 110.
        return Math.max(rowW * 0.5f, w * 0.5f + FRAME_X * u);
    }

    private static float trackedWidth(Font tr, String s, float track) {
        // Each glyph adds its width plus track, and the trailing track is removed: widths 5 and 6
        // with track 3.4 give 14.4. An empty string gives 0.
        float total = 0f;
        for (int i = 0; i < s.length(); i++) total += HudTypography.width(tr, String.valueOf(s.charAt(i))) + track;
        return Math.max(0f, total - track);
    }

    private static void tracked(GuiGraphics ctx, PoseStack ms, Font tr, String s, float cx, float y, float scale, float track, int col) {
        float total = trackedWidth(tr, s, track);
        ms.m_85836_();
        // Centered with the unsnapped scale, while glyphs are drawn at gs; the int cast on adv
        // drops fractional tracking per glyph.
        ms.m_252880_(cx - total * scale / 2f, y, 0);
        float gs = snapScale(scale);
        ms.m_85841_(gs, gs, 1f);
        float adv = 0f;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            HudTypography.draw(ctx, tr, c, (int) adv, 0, col, false);
            adv += HudTypography.width(tr, c) + track;
        }
        ms.m_85849_();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ---- warning frames ----
    private static final long[] critSince = new long[LANES]; // blink anchor per lane
    private static final long[] critSeen = new long[LANES];  // last frame a critical banner was drawn

    /** Cached frame meshes; the least recently used is evicted past 24. */
    private static final Map<String, HoloPanelMesh.Mesh> WARN_FRAMES =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, HoloPanelMesh.Mesh> e) {
                    return size() > 24;
                }
            };

    /** Frame mesh for a w×h headline at severity sev (0..2), cached by key,
     *  size, HUD scale and theme colors; null for degenerate sizes. */
    private static HoloPanelMesh.Mesh warnFrame(String key, float w, float h, int sev, float u) {
        // Headlines at most half a pixel in either dimension get no frame.
        if (w <= 0.5f || h <= 0.5f) return null;
        // Size is keyed in whole pixels and u in eighths, and the theme colors are part of the
        // key, so a theme change builds new meshes while the old ones age out of the cache.
        String id = key + ":" + Math.round(w) + ":" + Math.round(h) + ":" + sev
                + ":" + Math.round(u * 8f) + ":" + SuperiorHud.themeIce() + ":" + SuperiorHud.themeRed();
        HoloPanelMesh.Mesh m = WARN_FRAMES.get(id);
        if (m == null) {
            m = WarnMesh.build(key, w, h, sev, u, SuperiorHud.themeIce(), SuperiorHud.themeInk3(),
                    SuperiorHud.themeIceG(), SuperiorHud.themeHot(), SuperiorHud.themeRed());
            WARN_FRAMES.put(id, m);
        }
        return m;
    }
}
