/*
 * Tracks an eased seat offset for every HudLayout.Part that follows the seats of the detected
 * Scene, and adds the user's stored drag offset to give pixel shifts. All state is static.
 * refresh() advances curX/curY and the water latch, and every reader (scene, dx, dy, rect) calls
 * it first, so the first caller in a frame does the work. The customize editor hit-tests with
 * rect(), turns drags into bounded offsets with move() and addUser(), and persists them with
 * save().
 */
package technologies.next.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Adaptive, free-placeable HUD parts. Two independent concerns:
 * <ul>
 *   <li><b>Where it sits now</b> — each part smoothly seats toward a layout for the current
 *       situation: Ground (home band), Flight, Combat (threat detected), or Underwater.</li>
 *   <li><b>Where it's been pushed</b> — a per-part free-placement offset from the customize
 *       editor, persisted in {@link HudConfig#placeOffsets}, applied on top of the seat.</li>
 * </ul>
 * The detection runs at most once per frame into a small cache; readers only read it.
 */
final class HudPlace {

    private HudPlace() {}

    /**
     * curX and curY are indexed by ordinal, so they follow the enum's order and length.
     */
    private static final HudLayout.Part[] PARTS = HudLayout.Part.values();

    private static final float[] curX = new float[PARTS.length];
    private static final float[] curY = new float[PARTS.length];
    private static HudLayout.Scene scene = HudLayout.Scene.GROUND;
    /**
     * primed stays false until the first refresh, which then snaps every part straight to its
     * seat; lastFrame and lastNs record the last run for the once-per-frame test.
     */
    private static boolean primed = false;
    private static int lastFrame = -1;
    private static long lastNs = 0L;

    private static boolean water = false;   // latched so submersion holds through noise
    private static float waterT = 0f;       // hysteresis dwell accumulator
    private static final float WATER_IN = 0.4f, WATER_OUT = 0.8f;   // dwell needed to flip in / accumulator cap

    /** Seconds to ease into a new layout. */
    static final float TAU = 0.30f;

    /** The situation currently driving placement (refreshed once a frame). */
    static HudLayout.Scene scene() {
        refresh();
        return scene;
    }

    /** Screen-px x shift for {@code p}: seat + user offset, scaled by the screen width. */
    static float dx(HudLayout.Part p) {
        refresh();
        return (curX[p.ordinal()] + userX(p)) * screenW();
    }

    /** Screen-px y shift for {@code p}: seat + user offset, scaled by the screen height. */
    static float dy(HudLayout.Part p) {
        refresh();
        // Example: MAP in FLIGHT with no user offset gives 0.030 × 1080 = 32.4 px down on a 1080
        // px tall window.
        return (curY[p.ordinal()] + userY(p)) * screenH();
    }

    private static float screenW() {
        return Minecraft.m_91087_().m_91268_().m_85445_();
    }

    private static float screenH() {
        return Minecraft.m_91087_().m_91268_().m_85446_();
    }

    /* ---------------- user free-placement offsets ---------------- */

    /** Additional user offset for {@code p} as a fraction of the screen, default (0,0) = no move. */
    static float userX(HudLayout.Part p) {
        // An axis the part may not move on reads 0 even when the config holds a value there, and a
        // missing or malformed entry reads 0 on both axes.
        float[] o = offsetOf(p);
        return (o == null || !p.freeX) ? 0f : o[0];
    }

    static float userY(HudLayout.Part p) {
        float[] o = offsetOf(p);
        return (o == null || !p.freeY) ? 0f : o[1];
    }

    private static float[] offsetOf(HudLayout.Part p) {
        Map<String, float[]> m = HudConfig.get().placeOffsets;
        if (m == null) return null;
        float[] o = m.get(p.key);
        // Entries shorter than two floats or holding NaN or infinity are treated as absent.
        return (o == null || o.length < 2 || !Float.isFinite(o[0]) || !Float.isFinite(o[1])) ? null : o;
    }

    /**
     * Nudge a part by a screen-pixel drag delta. Uses the part's <em>current</em> screen position
     * (seat + offset) and clamps the <em>position</em> to the screen, so the drag cursor and the
     * part stay locked and clamping never accumulates an invisible offset. Returns true when the
     * move hit a screen edge.
     */
    static boolean move(HudLayout.Part p, float screenDx, float screenDy, int sw, int sh) {
        float[] r = new float[4];
        if (!rect(p, sw, sh, r)) return false;
        float cx = (r[0] + r[2]) / 2f;
        float cy = (r[1] + r[3]) / 2f;
        // Keeps the centre at least 12 px inside each edge. Example: centre x 100 and a drag of
        // −95 gives 5, which is clamped to 12, so only −88 px is applied and true is returned.
        float m = 12f;
        float nx = p.freeX ? Mth.m_14036_(cx + screenDx, m, sw - m) : cx;
        float ny = p.freeY ? Mth.m_14036_(cy + screenDy, m, sh - m) : cy;
        // Only free axes can report an edge hit. The x delta stored afterwards is divided by
        // screenPerLocalX, which is about 0.980 for tilted parts, so the drawn box moves by
        // exactly the screen delta.
        boolean clamped = (p.freeX && nx != cx + screenDx) || (p.freeY && ny != cy + screenDy);
        // Convert the clamped screen delta back to screen fractions (X undoes the tilt factor).
        addUser(p, (nx - cx) / screenPerLocalX(p) / sw, (ny - cy) / sh);
        return clamped;
    }

    /**
     * Adds fractions to the stored offset and replaces the entry with a new two-float array,
     * bounded to ±0.6 per free axis so drags past that reach stop accumulating. A missing map is
     * created here. Changes stay in memory until save().
     */
    static void addUser(HudLayout.Part p, float fx, float fy) {
        HudConfig c = HudConfig.get();
        if (c.placeOffsets == null) c.placeOffsets = new LinkedHashMap<>();
        float[] o = c.placeOffsets.get(p.key);
        float x = (o == null || o.length < 2) ? 0f : o[0];
        float y = (o == null || o.length < 2) ? 0f : o[1];
        // No free axis can accumulate an offset past the reach — a non-free axis is pinned at 0.
        x = p.freeX ? Mth.m_14036_(x + fx, -0.6f, 0.6f) : 0f;
        y = p.freeY ? Mth.m_14036_(y + fy, -0.6f, 0.6f) : 0f;
        c.placeOffsets.put(p.key, new float[] { x, y });
    }

    /**
     * Removing the entry returns the part to its eased seat on the next dx, dy or rect; save()
     * persists it.
     */
    static void reset(HudLayout.Part p) {
        HudConfig c = HudConfig.get();
        if (c.placeOffsets != null) c.placeOffsets.remove(p.key);
    }

    static void resetAll() {
        HudConfig c = HudConfig.get();
        if (c.placeOffsets != null) c.placeOffsets.clear();
    }

    /** True if the user has moved any display. */
    static boolean anyMoved() {
        // Built on userX and userY, so values on pinned axes and malformed entries do not count as
        // moved.
        for (HudLayout.Part p : PARTS) if (userX(p) != 0f || userY(p) != 0f) return true;
        return false;
    }

    /** Persist placements. */
    static void save() {
        HudConfig.get().save();
    }

    /* ---------------- adaptive seating (situation → seat) ---------------- */

    private static void refresh() {
        long now = System.nanoTime();
        int fr = GlState.frame;
        // Re-run only once per frame; skip back-to-back calls inside ~20ms.
        if (primed && fr == lastFrame && now - lastNs < 20_000_000L) return;
        // A same-frame call made 20 ms or more after the last run still re-runs, with dt measured
        // from that run.
        float dt = primed ? (now - lastNs) / 1_000_000_000f : 0f;
        // A fresh frame arriving after a stall means a discrete jump —
        // seat instantly rather than ease across the gap.
        boolean stale = !primed || dt > 0.5f;
        lastFrame = fr;
        lastNs = now;
        dt = Mth.m_14036_(dt, 0f, 0.1f);   // keep the step in [0, 0.1] s

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pl = mc.f_91074_;
        boolean on = HudConfig.get().layoutBySituation;
        // With situation layout off, detect is skipped, so the water latch keeps its last state
        // and the scene is always GROUND. A stale frame passes 0.5 s, the value detect's stall
        // check looks for; normal frames pass at most 0.1 s.
        HudLayout.Scene want = on ? detect(pl, stale ? 0.5f : dt) : HudLayout.Scene.GROUND;
        scene = want;

        /* Exponential ease toward the target seat; a stale frame snaps straight to it, and a
         * re-target mid-flight just steers the live value. */
        float k = stale ? 1f : 1f - (float) Math.exp(-dt / TAU);
        for (HudLayout.Part p : PARTS) {
            int i = p.ordinal();
            curX[i] += (HudLayout.seatX(want, p) - curX[i]) * k;
            curY[i] += (HudLayout.seatY(want, p) - curY[i]) * k;
            // Snap the last sub-pixel so we don't asymptote forever.
            if (Math.abs(HudLayout.seatX(want, p) - curX[i]) < 0.00005f) curX[i] = HudLayout.seatX(want, p);
            if (Math.abs(HudLayout.seatY(want, p) - curY[i]) < 0.00005f) curY[i] = HudLayout.seatY(want, p);
        }
        primed = true;
    }

    private static HudLayout.Scene detect(LocalPlayer pl, float dt) {
        // Order sets priority: water beats combat, combat beats flight, and GROUND is the
        // fallback, also when there is no local player.
        if (pl == null) return HudLayout.Scene.GROUND;
        // Submersion: latched with hysteresis so it holds through noise.
        if (pl.m_5842_()) {
            waterT = Math.min(WATER_OUT, waterT + dt);   // need real time submerged
            if (!water && waterT >= WATER_IN) water = true;  // before it counts
        } else {
            // Exit needs the accumulator drained to 0. After a long dive it sits at the 0.8 cap,
            // so about 0.8 s out of water ends WATER, while entry takes 0.4 s, roughly 24 frames
            // at 60 fps.
            waterT = Math.max(0f, waterT - dt);
            if (water && waterT <= 0f) water = false;
        }
        // After a stall, take submersion at once.
        if (!water && pl.m_5842_() && dt >= 0.5f) water = true;
        if (water) return HudLayout.Scene.WATER;
        if (SuperiorHud.isBattle() || Tactician.situation() == Tactician.COMBAT) return HudLayout.Scene.COMBAT;
        if (Tactician.flying(pl)) return HudLayout.Scene.FLIGHT;
        return HudLayout.Scene.GROUND;
    }

    /* ---------------- placement for hit-testing (customize editor) ---------------- */

    /** The tilt angle (0.20 rad ≈ 11.46°) */
    private static final float COS_TILT = (float) Math.cos(0.20000000298023224);

    /** Screen px per 1 local px for {@code p}: tilted bands (×cosθ); other parts (×1). */
    static float screenPerLocalX(HudLayout.Part p) {
        // move() divides a screen drag by this, matching rect(), which multiplies these three
        // parts' local x by COS_TILT.
        return (p == HudLayout.Part.VITALS || p == HudLayout.Part.MAP || p == HudLayout.Part.RADAR)
                ? COS_TILT : 1f;
    }

    /**
     * The on-screen rect ({@code out = [x0, y0, x1, y1]}) of {@code p} as it's currently drawn —
     * the region the drag picker hit-tests. Returns false if that display isn't drawn right now
     * (so it can't be selected/dragged).
     */
    static boolean rect(HudLayout.Part p, int sw, int sh, float[] out) {
        refresh();
        HudConfig cfg = HudConfig.get();
        String key = Signature.key();
        HudLayout.Frame f = HudLayout.of(key);
        // Example: a 1080 px tall screen at scale 1 gives hu = 2 px per unit; scale is held to
        // 0.5–2.
        float hu = (sh / 540f) * Mth.m_14036_(cfg.scale, 0.5f, 2.0f);   // hud-units → px per hud.scale
        float lx = (curX[p.ordinal()] + userX(p)) * sw;
        float ly = (curY[p.ordinal()] + userY(p)) * sh;
        // slide is subtracted for OMEGA, RADAR and MODEL and added for VITALS and MAP.
        float slide = SuperiorHud.leftGroupSlide();
        float x0, y0, x1, y1;
        switch (p) {
            case OMEGA -> {
                // Drawn only while the systems cluster is active and the theme isn't nano.
                if (!(SystemsCluster.active() && !"nano".equals(key))) return false;
                // On 1920×1080, uo = min(2, 2.18, 1.93) = 1.93. The default omega centre then sits
                // 165 × 1.93 ≈ 318 px left of the right edge, with a half-width of about 147 px.
                float uo = Math.min(hu, Math.min(sw / 880f, sh / 560f));
                float us = uo * f.omegaScale();
                float cx = sw - f.omegaRight() * uo + lx - slide, cy = sh * f.omegaY() + ly;
                x0 = cx - 76f * us; x1 = cx + 76f * us;
                y0 = cy - 54f * us; y1 = cy + 54f * us;
            }
            case RADAR -> {
                if (!(cfg.radar && Theme.on("radar"))) return false;
                float cxl = sw - f.radarRight() * hu + lx, cy = f.radarTop() * hu + ly;
                float r = f.radarR() * hu;
                // Foreshortens the distance from the right edge, so the tilt pivots on x = sw; the
                // radius is not foreshortened.
                float cx = sw + (cxl - sw) * COS_TILT - slide;   // tilted band
                x0 = cx - r; x1 = cx + r; y0 = cy - r; y1 = cy + r;
            }
            case TAPE -> {
                if (!(cfg.groundProximity && Theme.on("radalt"))) return false;
                // No ly here: TAPE may not move vertically, so its span stays fixed about the
                // screen centre.
                float cx = sw / 2f + f.tapeX() * hu + lx;
                x0 = cx - 26f * hu; x1 = cx + 26f * hu;
                y0 = sh / 2f + -76f * hu; y1 = sh / 2f + 48f * hu;   // the ladder span
            }
            // The vitals box wraps its content: the bars strip, or the bubble cluster.
            case VITALS -> {
                if (!(cfg.vitalsPanel && !cfg.minimal)) return false;
                float ax0, ax1, ly0, ly1;
                if (cfg.vitalsBars) {   // bars strip
                    ax0 = 10f * hu + lx; ax1 = 122f * hu + lx;
                    ly0 = sh - 77f * hu + ly; ly1 = sh - 18f * hu + ly;
                } else {                // bubble cluster at the anchor, ~46px halo
                    float cx = f.vitalsX() * hu + lx, cy = sh * f.vitalsY() + ly;
                    ax0 = cx - 46f * hu; ax1 = cx + 46f * hu;
                    ly0 = cy - 46f * hu; ly1 = cy + 46f * hu;
                }
                // VITALS and MAP tilt about x = 0, scaling their left-anchored x by COS_TILT
                // before slide is added.
                x0 = ax0 * COS_TILT + slide; x1 = ax1 * COS_TILT + slide;   // tilted band
                y0 = ly0; y1 = ly1;
            }
            case MAP -> {
                if (!(cfg.holoMap && !cfg.minimal && Theme.on("holomap"))) return false;
                float cxl = 110f * hu + lx, cy = sh - (165f + HoloMap.seatLiftU()) * hu + ly;
                float cx = cxl * COS_TILT + slide;   // tilted band
                // Only the width is foreshortened; the vertical span reaches 62 units above the
                // centre and 30 below.
                float r = 80f * hu * COS_TILT;
                x0 = cx - r; x1 = cx + r; y0 = cy - 62f * hu; y1 = cy + 30f * hu;
            }
            case MODEL -> {
                // The suit model: reads the body geometry so its box follows the drawn figure, per theme.
                float[] seat = OmegaMesh.bodySeat(key);
                if (seat[2] <= 0f) return false;   // no geometry for this theme — not drawn
                if (!(SystemsCluster.active() && !"nano".equals(key))) return false;
                float uo = Math.min(hu, Math.min(sw / 880f, sh / 560f));
                // The box is 1.24 times the body size in seat[2], scaled by uo and the theme's
                // modelScale.
                float bs = seat[2] * uo * 1.24f * f.modelScale();
                float cx = f.modelX() * uo + lx - slide;
                float cy = sh * f.modelY() + ly;
                x0 = cx - bs * 0.32f; x1 = cx + bs * 0.32f;   // figure aspect (~0.64 of height)
                y0 = cy - bs * 0.5f;  y1 = cy + bs * 0.5f;
            }
            default -> { return false; }
        }
        out[0] = x0; out[1] = y0; out[2] = x1; out[3] = y1;
        return true;
    }
}
