/*
 * Holds the tuning constants for a tilted, scaled map view, and small pure functions that turn
 * them into derived geometry, easing factors and colours. The accessors vs, fwd, sortFaces,
 * depthTest and underLvl, together with holoTilt, pick between two constant sets by
 * HOLO_GEOM_LEGACY, and several derived sizes (holoFitMk, holoDispRMax, holoRyDispK, holoFlatFit,
 * holoSep, holoStepU) go through vs(). A static initialiser fills REAL and REAL_LUMA from MapColor
 * once, when the class loads. After that, holoGrade reads those tables together with TONE to
 * colour faces. MAP_FRAME and TONE are the only non-final fields, so they are the only state
 * callers can change at run time.
 */
package technologies.next.client;

import net.minecraft.util.Mth;
import net.minecraft.world.level.material.MapColor;

public final class MapStyle {
    private MapStyle() {}

    public static final boolean RADAR_CONTOUR = true;
    public static final float   RADAR_LINE_W = 1.00f;
    public static final float   RADAR_LINE_A = 0.34f;
    public static final float   RADAR_INDEX_W = 1.70f;
    public static final float   RADAR_INDEX_A = 0.62f;
    
    public static final int RADAR_MAX_PER_CELL = 3;

    public static final float RADAR_DECOR_SPIN = 1.00f;
    public static final float RADAR_CONE_A  = 0.16f;
    public static final float RADAR_CONE_W  = 0.90f;
    public static final float RADAR_CONE_R0_L  = 18f;
    public static final float RADAR_CONTACT_R   = 92f;

    public static final float   CONTOUR_STEP  = 2f;
    public static final int     CONTOUR_INDEX_EVERY = 4;
    public static final float   CONTOUR_TINT  = 0.45f;

    public static final boolean HOLO_CONTOUR   = false;
    public static final float   HOLO_SOLID_MUL = 0.00f;
    public static final float   HOLO_WATER_MUL = 1.00f;
    public static final float   HOLO_LINE_W = 0.50f;
    public static final float   HOLO_LINE_A = 0.34f;
    public static final float   HOLO_INDEX_W = 0.84f;
    public static final float   HOLO_INDEX_A = 0.52f;
    public static final float   HOLO_NOW_W = 0.64f;
    public static final float   HOLO_NOW_A = 0.62f;
    
    public static final int     HOLO_MAX_PER_FACE = 2;
    public static final boolean HOLO_GEOM_LEGACY = false;

    /**
     * Frame shape ids 0 to 4. MAP_FRAME holds the one in use.
     */
    public static final int FRAME_STACK = 0;
    public static final int FRAME_SPHERE = 1;
    public static final int FRAME_DISC = 2;
    public static final int FRAME_SLAB = 3;
    public static final int FRAME_BOWL = 4;

    /**
     * Public and non-final, so any caller can switch the frame at run time. It starts as
     * FRAME_STACK.
     */
    public static int MAP_FRAME = FRAME_STACK;

    public static final float HOLO_DOME_BASE = 0.62f;
    public static final int HOLO_DOME_SLICES = 24;
    public static final int HOLO_DOME_BANDS = 6;

    public static final float HOLO_DOME_RIM = 2.0f;
    public static final float HOLO_DOME_BASE_DEPTH = 1.25f;
    public static final float HOLO_DOME_DATUM_QUANTILE = 0.25f;
    public static final int HOLO_DOME_FLOOR_RADIUS = 6;
    public static final float HOLO_DOME_DATUM_TAU = 0.12f;
    public static final boolean HOLO_DOME_FIT = true;

    public static final int HOLO_RX_MAX = 30;
    public static final int HOLO_RY_MAX = 34;
    public static final int HOLO_FWD_MAX = 18;
    public static final int HOLO_OPEN_RX = 4;
    public static final int HOLO_OPEN_RY = 4;
    public static final int HOLO_AIR_MIN = 6;
    public static final int HOLO_AIR_RX = 6;
    public static final int HOLO_AIR_RY = 8;
    public static final int HOLO_AIR_YOFF_MAX = 48;

    public static final int   HOLO_RX = 20;
    public static final int   HOLO_RY = 24;
    public static final int   HOLO_FWD = 12;
    public static final int   HOLO_FWD_LEGACY = 0;
    public static final int   HOLO_FWD_TARGET = 30;
    public static final float HOLO_FWD_YAW_STEP = 8f;
    public static final int   HOLO_RADAR_R = 20;

    public static final int HOLO_MAX_FACES = 14000;

    public static final float HOLO_SCALE = 4.0f;
    public static final float HOLO_EDGE_MAX = 80f;
    public static final float HOLO_VS = 0.68f;
    public static final float HOLO_VS_LEGACY = 0.60f;

    /**
     * All tilt values are in degrees, because the methods below pass them through Math.toRadians.
     */
    public static final float HOLO_TILT_BASE = 19f;
    public static final float HOLO_TILT_BASE_LEGACY = 30f;

    public static final float HOLO_TILT_MIN = 12f;
    public static final float HOLO_TILT_MAX = 20.5f;
    public static final float HOLO_TILT_MAX_LEGACY = 42f;

    public static final float HOLO_TILT_GAIN_UP = 0.075f;
    public static final float HOLO_TILT_GAIN_DOWN = 0.020f;

    public static final float HOLO_TILT_GAIN_UP_LEGACY = 0.070f;
    public static final float HOLO_TILT_GAIN_DOWN_LEGACY = 0.270f;

    public static final float HOLO_SEP_MIN = 1.80f;
    public static final float HOLO_STEP_MIN_U = 1.70f;

    public static final float HOLO_TOP_MAX_U = 105f;

    public static final boolean HOLO_DEPTH_TEST = false;

    public static final boolean HOLO_SORT = true;
    public static final int     HOLO_SORT_BUCKETS = 512;

    public static final float HOLO_UNDER_LVL = 0.62f;
    public static final int   HOLO_UNDER_RANGE = 12;

    /**
     * Picks a cell size from a radius in steps. For example, rxf 40 gives 2, 60 gives 3 and 90
     * gives 4.
     */
    public static int holoFarCell(int rxf) {
        return rxf <= 56 ? 2 : rxf <= 84 ? 3 : 4;
    }

    /**
     * With vs() at 0.68 this is 2 / (80 * 0.68) = 2 / 54.4, about 0.0368.
     */
    public static float holoFitMk() {
        return 2f / (HOLO_EDGE_MAX * vs());
    }

    /**
     * With the current constants this returns 1.70. The 1.68 is a lower bound that only takes over
     * if HOLO_STEP_MIN_U drops below it.
     */
    public static float holoStepFloor() {
        return Math.max(HOLO_STEP_MIN_U, 1.68f);
    }

    /**
     * Traced: 80 * 0.68 * cos(20.5°) / 1.70 = 54.4 * 0.9367 / 1.70, about 29.97. The value is then
     * rounded down to a multiple of 0.05, giving 29.95.
     */
    public static float holoDispRMax() {
        double raw = HOLO_EDGE_MAX * vs() * Math.cos(Math.toRadians(HOLO_TILT_MAX)) / holoStepFloor();
        return (float)(Math.floor(raw * 20.0) / 20.0);
    }

    /**
     * floor(29.95) is 29, which is well under the 96 cap, so this currently returns 29.
     */
    public static int holoFarRCap() { return Math.min(HOLO_FAR_RX_MAX, (int)Math.floor(holoDispRMax())); }

    /**
     * Traced: (105 - 80 * sin(20.5°)) / (54.4 * cos(12°)) = (105 - 28.02) / 53.21, about 1.447. It
     * combines the largest tilt in the numerator with the smallest tilt in the denominator.
     */
    public static float holoRyDispK() {
        return (float)((HOLO_TOP_MAX_U - HOLO_EDGE_MAX * Math.sin(Math.toRadians(HOLO_TILT_MAX)))
            / (HOLO_EDGE_MAX * vs() * Math.cos(Math.toRadians(HOLO_TILT_MIN))));
    }

    /**
     * Delegates straight to HoloMapFrameMesh.frameless with the same key and adds nothing of its
     * own.
     */
    public static boolean holoMelt(String key) {
        return HoloMapFrameMesh.frameless(key);
    }

    /**
     * With HOLO_GEOM_LEGACY false, these give vs 0.68, fwd 12, face sorting on, depth test off and
     * underLvl 0.62.
     */
    public static float vs() { return HOLO_GEOM_LEGACY ? HOLO_VS_LEGACY : HOLO_VS; }
    public static int   fwd() { return HOLO_GEOM_LEGACY ? HOLO_FWD_LEGACY : HOLO_FWD; }
    public static boolean sortFaces() { return HOLO_GEOM_LEGACY ? false : HOLO_SORT; }
    public static boolean depthTest() { return HOLO_GEOM_LEGACY ? true : HOLO_DEPTH_TEST; }
    public static float underLvl() { return HOLO_GEOM_LEGACY ? 1.0f : HOLO_UNDER_LVL; }

    /**
     * The tilt is floored at 0.5° so that tan never reaches 0, where the division would blow up.
     * For example, tilt 19° gives 0.68 / 0.3443, about 1.975.
     */
    public static float holoSep(float tiltDeg) {
        double t = Math.tan(Math.toRadians(Math.max(0.5f, tiltDeg)));
        return (float)(vs() / t);
    }

    /**
     * For example, tilt 19° gives 4 * 0.68 * 0.9455, about 2.57.
     */
    public static float holoStepU(float tiltDeg) {
        return (float)(HOLO_SCALE * vs() * Math.cos(Math.toRadians(tiltDeg)));
    }

    /**
     * Full weight up to dy 3, then a linear fall over the remaining ry - 3 rows, never below
     * HOLO_BAND_FLOOR (0.22). For example, ry 24 and dy 13 give 1 - 10/21, about 0.52. The inner
     * max keeps the divisor at least 1 when ry is 4 or less.
     */
    public static float holoBand(float dy, int ry) {
        if (dy <= 3f) return 1f;
        return Math.max(HOLO_BAND_FLOOR, 1f - (dy - 3f) / Math.max(1f, ry - 3f));
    }

    /**
     * For example, rel 10 gives 1.2. rel 30 would give 1.6 and is capped at 1.45, and rel -30
     * would give 0.4 and is raised to 0.55.
     */
    public static float holoLvl(float rel) {
        return Math.min(HOLO_LVL_MAX, Math.max(HOLO_LVL_MIN, 1f + rel * HOLO_LVL_GAIN));
    }

    /**
     * Stays 1 for tilts at or below the 18° reference angle, and falls with the cosine ratio
     * beyond it. For example, 72° gives 0.309 / 0.951, about 0.325.
     */
    public static float holoFrameDim(float tiltDeg) {
        return (float)Math.min(1.0, Math.cos(Math.toRadians(tiltDeg)) / Math.cos(Math.toRadians(HOLO_FRAME_DIM_REF)));
    }

    /**
     * Non-positive pitch uses the up gain and positive pitch the down gain; the result is then
     * kept within [12, max]. For example, pitch -40 gives 19 - 3 = 16, and pitch -90 gives 12.25.
     * Pitch 60 gives 20.2, while pitch 90 gives 20.8, which is capped at 20.5.
     */
    public static float holoTilt(float pitch) {
        float base = HOLO_GEOM_LEGACY ? HOLO_TILT_BASE_LEGACY : HOLO_TILT_BASE;
        float up   = HOLO_GEOM_LEGACY ? HOLO_TILT_GAIN_UP_LEGACY : HOLO_TILT_GAIN_UP;
        float dn   = HOLO_GEOM_LEGACY ? HOLO_TILT_GAIN_DOWN_LEGACY : HOLO_TILT_GAIN_DOWN;
        float max  = HOLO_GEOM_LEGACY ? HOLO_TILT_MAX_LEGACY : HOLO_TILT_MAX;

        float t = pitch <= 0 ? base + pitch * up : base + pitch * dn;
        return Math.min(max, Math.max(HOLO_TILT_MIN, t));
    }

    /**
     * Smoothstep easing over [0, 1]. The !(w > 0) test also sends NaN to 0. For example, w 0.5
     * gives 0.5 and w 0.25 gives 0.156.
     */
    public static float holoFlatK(float w) {
        return !(w > 0f) ? 0f : w >= 1f ? 1f : w * w * (3f - 2f * w);
    }

    /**
     * Eases from the walking tilt toward 72°. For example, walkTilt 19 and w 0.5 give 19 + 53 *
     * 0.5 = 45.5.
     */
    public static float holoFlightTilt(float walkTilt, float w) {
        return !(w > 0f) ? walkTilt : walkTilt + (HOLO_TILT_FLIGHT - walkTilt) * holoFlatK(w);
    }

    /**
     * For example, w 0.5 gives 8 * 0.5 = 4 units of lift.
     */
    public static float holoFlatLift(float w) {
        return !(w > 0f) ? 0f : HOLO_FLAT_LIFT_U * holoFlatK(w);
    }

    /**
     * Returns the smaller of the flat-mode shrink and the scale that keeps the tilted top within
     * 105 minus the lift. Example at tilt 45.5, w 0.5, lift 4: the shrink is 0.93, a is about
     * 78.7, top is 78.7 * 0.701 + 80 * 0.713, about 112.2, room is 101, so the result is about
     * 0.90.
     */
    public static float holoFlatFit(float tiltDeg, float w, float liftU) {
        float shrink = 1f - (1f - HOLO_FLAT_SCALE) * holoFlatK(w);
        double e = HOLO_EDGE_MAX;
        double a = holoRyDispK() * e * vs();
        double t = Math.toRadians(tiltDeg);
        double top = a * Math.cos(t) + e * Math.sin(t);
        double room = HOLO_TOP_MAX_U - Math.max(0f, liftU);
        return Math.min(shrink, top <= room ? 1f : (float)(room / top));
    }

    /**
     * Read by holoLvl and holoBand above.
     */
    public static final float HOLO_LVL_GAIN = 0.02f;
    public static final float HOLO_LVL_MIN = 0.55f;
    public static final float HOLO_LVL_MAX = 1.45f;
    public static final boolean HOLO_LVL_QUANT = false;
    public static final float HOLO_BAND_FLOOR = 0.22f;

    public static final float HOLO_YAW_TAU = 0.10f;
    public static final float HOLO_YAW_LERP = 0.12f;

    public static final boolean HOLO_CUT_GHOST  = true;
    public static final float   HOLO_GHOST_MUL  = 0.22f;
    public static final float   HOLO_SECTION_W  = 0.84f;
    public static final float   HOLO_SECTION_A  = 0.55f;

    public static final boolean HOLO_LOD     = false;
    public static final float   HOLO_LOD_R   = 0.60f;
    public static final float   HOLO_LOD_DY  = 12f;

    public static final boolean HOLO_FRAME_DIM    = true;
    public static final float   HOLO_FRAME_DIM_REF = 18f;

    public static final float HOLO_TILT_FLIGHT = 72f;
    public static final float HOLO_FLAT_TAU    = 0.32f;
    public static final float HOLO_FLAT_SCALE  = 0.86f;
    public static final float HOLO_FLAT_LIFT_U = 8f;

    public static final float HOLO_A_WALK_HERE = 0.38f;
    public static final float HOLO_A_WALK      = 0.30f;
    public static final float HOLO_A_FLOOR     = 0.20f;
    public static final float HOLO_A_CEIL      = 0.15f;
    public static final float HOLO_A_WALL      = 0.22f;
    public static final float HOLO_A_WATER     = 0.28f;

    public static final float HOLO_CLIP_Y = 2.5f;

    public static final boolean HOLO_MELT          = true;
    public static final float   HOLO_MELT_IN       = 0.76f;
    public static final float   HOLO_MELT_OUT      = 1.08f;
    public static final float   HOLO_MELT_DOT_IN   = 0.86f;
    public static final float   HOLO_MELT_DOT_W    = 0.60f;
    public static final float   HOLO_MELT_V_U      = 5f;
    public static final float   HOLO_MELT_V_FRAC   = 0.30f;
    public static final float   HOLO_MELT_DATA_B   = 3f;
    public static final float   HOLO_MELT_DATA_FRAC = 0.12f;
    public static final float   HOLO_MELT_TAU      = 0.25f;
    public static final float   HOLO_MELT_SNAP     = 16f;

    public static final boolean HOLO_CUTAWAY_VIEW_RELATIVE = true;

    public static final int   HOLO_ROOFED_VOTE = 5;

    public static final boolean HOLO_MONO   = false;
    public static final float   HOLO_MONO_R = 1.28f;
    public static final float   HOLO_MONO_G = 1.02f;
    public static final float   HOLO_MONO_B = 1.00f;

    public static final float HOLO_SELF_SCALE   = 1.6f;
    public static final float HOLO_SELF_TICK    = 3.0f;
    public static final float HOLO_SELF_TICK_W  = 0.25f;
    public static final float HOLO_SELF_TICK_GAP = 4.2f;
    public static final float HOLO_SELF_DROP_W  = 0.34f;
    public static final float HOLO_SELF_DROP_A  = 0.34f;
    public static final float HOLO_AXIS_A       = 0.15f;

    /**
     * Passes the configured holoZoom to Mth.m_14036_ with 0.5 and 1.6 as the bounds. It is read
     * fresh from HudConfig on every call.
     */
    public static float holoZoom() {
        return Mth.m_14036_(HudConfig.get().holoZoom, 0.5f, 1.6f);
    }

    public static final int[] HOLO_SELF_RANGE    = {8, 16, 24, 32, 48, 64};
    public static final float HOLO_SELF_RANGE_W  = 1.6f;
    public static final float HOLO_SELF_RANGE_A  = 0.30f;

    public static final boolean HOLO_FAR    = true;
    public static final int     HOLO_FAR_RX = 28;
    public static final int     HOLO_FAR_RX_AIR  = 30;
    public static final int     HOLO_FAR_RX_MAX  = 96;
    public static final int     HOLO_FAR_FACES = 4000;
    public static final float   HOLO_FAR_ON_FRAC = 0.30f;
    public static final float   HOLO_FAR_OFF_FRAC = 0.20f;
    public static final int     HOLO_FAR_HOLD_T = 40;
    public static final float   HOLO_FAR_UNDER_R    = 10f;
    public static final int     HOLO_FAR_UNDER_H    = 3;
    public static final float   HOLO_FAR_UNDER_FRAC = 0.70f;
    public static final float   HOLO_FAR_A = 0.80f;

    public static final float HOLO_POS_TAU = 0.05f;
    public static final float HOLO_RANGE_TAU = 0.30f;

    public static final int HOLO_COL_REFRESH_MS = 2000;
    public static final int HOLO_COL_MARGIN = 6;
    public static final int HOLO_COL_HOT_R = 6;
    public static final int HOLO_FAR_REFRESH_MS = 6000;

    public static final int   HOLO_GROUP_MIN      = 4;
    public static final float HOLO_GROUP_R_M      = 14f;
    public static final int   HOLO_GROUP_MAX      = 3;
    public static final int   HOLO_GROUP_EVERY    = 5;
    public static final int   HOLO_GROUP_CAP      = 256;
    public static final float HOLO_GROUP_RING_MIN = 6f;

    public static final boolean HOLO_FOCUS            = true;
    public static final int     HOLO_FOCUS_OUT_T      = 18;
    public static final int     HOLO_FOCUS_HOLD_T     = 90;
    public static final int     HOLO_FOCUS_BACK_T     = 18;
    public static final int     HOLO_FOCUS_COOLDOWN_T = 400;
    public static final float   HOLO_FOCUS_EDGE_FRAC  = 0.72f;
    public static final float   HOLO_FOCUS_ABORT_MOVE = 8f;
    public static final float   HOLO_FOCUS_ABORT_NEAR = 8f;
    public static final double  HOLO_FOCUS_STILL      = 0.05;
    public static final double  HOLO_FOCUS_MOVING     = 0.15;
    public static final int     HOLO_FOCUS_MOTION_T   = 10;
    public static final int     HOLO_FOCUS_MEMORY     = 8;
    public static final int     HOLO_FOCUS_SPOT_T     = 6000;
    public static final int     HOLO_FOCUS_MEMORY_IDS = 64;
    public static final float   HOLO_FOCUS_Y_MARGIN   = 8f;
    public static final float   HOLO_FOCUS_TAU        = 0.25f;
    public static final float   HOLO_FOCUS_DASH       = 2.4f;
    public static final float   HOLO_FOCUS_GAP        = 1.6f;
    public static final float   HOLO_FOCUS_TEST_M     = 40f;

    public static final boolean HOLO_FIT             = true;
    public static final float   HOLO_FIT_FILL        = 0.86f;
    public static final float   HOLO_FIT_Q           = 0.95f;
    public static final float   HOLO_FIT_R_MIN       = 4f;
    public static final float   HOLO_FIT_STEP        = 0.5f;
    public static final float   HOLO_FIT_FRAC        = 0.60f;
    public static final float   HOLO_FIT_VQ          = 0.01f;
    public static final float   HOLO_FIT_VMARGIN_U   = 2f;
    public static final float   HOLO_FIT_H_MIN_U     = 10f;
    public static final float   HOLO_FRAME_H_STEP_U  = 0.5f;
    public static final float   HOLO_FIT_SHRINK      = 1.5f;

    /**
     * Public and non-final. holoGrade reads it on every call, so a change affects the next colours
     * graded. It starts at the same 0.16 as HOLO_TONE.
     */
    public static float TONE = 0.16f;
    public static final boolean HOLO_REAL = true;
    public static final float HOLO_TONE = 0.16f;
    public static final float HOLO_TONE_LEGEND = 0.88f;

    public static final float HOLO_TINT_SAT = 0.50f;
    public static final float HOLO_FLOOR = 0.10f;

    public static final float HOLO_BUILT_LVL  = 1.14f;
    public static final float HOLO_A_BUILT    = 0.06f;
    public static final float HOLO_DEPTH_NEAR = 1.18f;
    public static final float HOLO_DEPTH_FAR  = 0.54f;
    public static final float HOLO_HAZE      = 0.22f;
    public static final float HOLO_RIDGE_W = 0.50f;
    public static final float HOLO_RIDGE_A = 0.18f;
    public static final int   HOLO_RIDGE_DROP = 2;
    public static final int   K_BUILT         = 64;
    public static final int   F_RIDGE         = 128;

    public static final boolean HOLO_FAMILY     = true;
    public static final float   HOLO_FAMILY_SAT = 1.00f;

    /**
     * One brightness factor per direction index 0 to 5, looked up by holoShade.
     */
    private static final float[] SHADE = {0.62f, 1.00f, 0.74f, 0.74f, 0.86f, 0.86f};

    /**
     * Linear from 1.18 at far 0 to 0.54 at far 1. For example, far 0.5 gives 0.86.
     */
    public static float holoDepth(float far) { return HOLO_DEPTH_NEAR - (HOLO_DEPTH_NEAR - HOLO_DEPTH_FAR) * far; }
    /**
     * Exponential easing factors, so the same total decay is reached whatever the step size. For
     * example, dt 0.05 gives 1 - e^-0.5, about 0.39, for yaw, and 1 - e^-1, about 0.63, for
     * position.
     */
    public static float holoYawK(float dt)  { return (float)(1.0 - Math.exp(-dt / HOLO_YAW_TAU)); }
    public static float holoPosK(float dt)  { return (float)(1.0 - Math.exp(-dt / HOLO_POS_TAU)); }

    public static final int   HOLO_GROUND_SAMPLES = 5;
    public static final float HOLO_GROUND_BELOW = 0.50f;
    /**
     * HOLO_SCALE / 2 is 2 now. The 0.25 floor only matters if the scale drops below 0.5.
     */
    public static float step() { return Math.max(0.25f, HOLO_SCALE / 2f); }
    /**
     * floorMod keeps negative levels on the same every-4th pattern. For example, -4 and 8 are
     * index levels, while -3 is not.
     */
    public static boolean isIndex(int k) { return Math.floorMod(k, CONTOUR_INDEX_EVERY) == 0; }

    public static final int KIND_LAVA = 62;

    public static final int KIND_WATER = net.minecraft.world.level.material.MapColor.f_283864_.f_283805_;

    /**
     * F_ROLE spans the two low bits. F_COVER, F_FAR, F_EDGE, K_BUILT and F_RIDGE are distinct
     * single bits above it, so all of them can be OR-ed into one int without overlap.
     */
    public static final int   F_ROLE   = 3;
    public static final int   F_COVER  = 4;
    public static final int   F_EDGE   = 16;
    public static final int   F_FAR    = 8;

    /**
     * Twelve family colours as 0xRRGGBB, picked by the values in FAM.
     */
    private static final int[]   FAM_RGB = {
        0x707070, 0x575C5C, 0x976D4D, 0x8F7748, 0x7FB238, 0xF7E9A3, 0xFFFCF5, 0x4040FF,
        0x5CDBD5, 0xD87F33, 0x8e3c2e, 0x7F3FB2,
    };
    /**
     * Exactly 64 entries, giving one family index for each map-colour index that the static block
     * walks.
     */
    private static final byte[]  FAM = {
        1, 4, 5, 0, 10, 7, 0, 4, 6, 0, 2, 0,
        7, 3, 6, 9, 11, 7, 5, 4, 11, 0, 0, 8,
        11, 7, 2, 4, 10, 1, 5, 8, 7, 4, 2, 10,
        6, 9, 11, 7, 5, 4, 11, 1, 0, 1, 11, 7,
        2, 4, 10, 1, 10, 3, 3, 4, 3, 3, 4, 1,
        0, 4, 0, 0,
    };

    /**
     * Holds the raw RGB after the first loop, then is overwritten in place with the family-tinted
     * colour by quantise.
     */
    private static final float[][] REAL = new float[64][3];

    private static final float[] REAL_LUMA = new float[64];

    // Bake each map colour's luma, then re-tint it toward its family hue without leaving [0,1].
    static {
        for (int i = 0; i < 64; i++) {
            net.minecraft.world.level.material.MapColor mc = net.minecraft.world.level.material.MapColor.m_284175_(i);
            // A null entry yields colour 0, so that index bakes as black with luma 0.
            int c = mc == null ? 0 : mc.f_283871_;
            float r = ((c >> 16) & 0xFF) / 255f;
            float g = ((c >> 8) & 0xFF) / 255f;
            float b = (c & 0xFF) / 255f;
            REAL[i][0] = r; REAL[i][1] = g; REAL[i][2] = b;
            // Luma uses the standard 0.2126 / 0.7152 / 0.0722 weights. The same weights appear in
            // famNorm and holoGrade.
            REAL_LUMA[i] = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        }

        // One scratch array is reused across all 64 indices, because famNorm fully overwrites it
        // each time.
        float[] fn = new float[3];
        for (int i = 0; i < 64; i++) {
            famNorm(FAM[i], fn);
            quantise(REAL_LUMA[i], fn, REAL[i]);
        }
    }

    /**
     * Each output is the channel divided by the family's luma, so multiplying by some luma lm
     * gives a colour of the family's hue at that brightness. Indices outside FAM_RGB fall back to
     * family 0.
     */
    private static void famNorm(int fam, float[] out) {
        int c = FAM_RGB[fam >= 0 && fam < FAM_RGB.length ? fam : 0];
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        // The 0.02 floor keeps a near-black family from dividing by almost zero.
        float li = Math.max(0.02f, 0.2126f * r + 0.7152f * g + 0.0722f * b);
        out[0] = 1f + (r / li - 1f) * HOLO_FAMILY_SAT;
        out[1] = 1f + (g / li - 1f) * HOLO_FAMILY_SAT;
        out[2] = 1f + (b / li - 1f) * HOLO_FAMILY_SAT;
    }

    // Scales the chroma toward grey just enough that every channel stays in [0,1].
    private static void quantise(float lm, float[] fn, float[] out) {
        // Example: with lm 0.8 and fn[c] 1.5, v is 1.2, so t becomes 0.2 / 0.4 = 0.5 and that
        // channel lands exactly on 1.0.
        float t = 1f;
        for (int c = 0; c < 3; c++) {
            float v = lm * fn[c];
            // The v > lm and v < lm checks keep each divisor positive.
            if (v > 1f && v > lm) t = Math.min(t, (1f - lm) / (v - lm));
            else if (v < 0f && v < lm) t = Math.min(t, lm / (lm - v));
        }
        t = net.minecraft.util.Mth.m_14036_(t, 0f, 1f);
        // Blending toward the grey lm leaves the weighted luma at lm whenever fn itself has luma
        // 1, which holds when the family luma is above the 0.02 floor.
        for (int c = 0; c < 3; c++) out[c] = lm + (lm * fn[c] - lm) * t;
    }

    /**
     * Writes an RGB colour for a map-colour kind into out. It mixes the baked family colour with
     * the luma-scaled chroma of ic at weight TONE, then raises very dark colours toward the tint.
     */
    public static void holoGrade(int kind, float[] ic, float[] hot, float[] out) {
        // The mask keeps the index within the 64-entry tables and drops any bits at 64 and above,
        // such as the K_BUILT and F_RIDGE values.
        final int k = kind & 0x3F;
        if (k == KIND_LAVA) {
            // Index 62 bypasses grading and copies hot unchanged.
            out[0] = hot[0]; out[1] = hot[1]; out[2] = hot[2];
            return;
        }
        float[] real = REAL[k];
        float lm = REAL_LUMA[k];

        // Tint ratios are computed like famNorm's, but at half strength (HOLO_TINT_SAT) and with a
        // 0.05 luma floor.
        float li = Math.max(0.05f, 0.2126f * ic[0] + 0.7152f * ic[1] + 0.0722f * ic[2]);
        float tr = 1f + (ic[0] / li - 1f) * HOLO_TINT_SAT;
        float tg = 1f + (ic[1] / li - 1f) * HOLO_TINT_SAT;
        float tb = 1f + (ic[2] / li - 1f) * HOLO_TINT_SAT;
        float tone = TONE;
        float mr = real[0] * (1f - tone) + lm * tr * tone;
        float mg = real[1] * (1f - tone) + lm * tg * tone;
        float mb = real[2] * (1f - tone) + lm * tb * tone;

        // For example, lm 0.04 gives lift 0.06 / 0.96, about 0.0625, of the way toward the tint
        // ratios.
        if (lm < HOLO_FLOOR) {
            float lift = (HOLO_FLOOR - lm) / Math.max(0.001f, 1f - lm);
            mr += (tr - mr) * lift;
            mg += (tg - mg) * lift;
            mb += (tb - mb) * lift;
        }
        // Each channel goes through Mth.m_14036_ with bounds 0 and 1.
        out[0] = net.minecraft.util.Mth.m_14036_(mr, 0f, 1f);
        out[1] = net.minecraft.util.Mth.m_14036_(mg, 0f, 1f);
        out[2] = net.minecraft.util.Mth.m_14036_(mb, 0f, 1f);
    }

    /**
     * Any direction outside 0 to 5 gets a neutral factor of 1.
     */
    public static float holoShade(int dir) { return dir >= 0 && dir < SHADE.length ? SHADE[dir] : 1.0f; }

    public static final boolean HOLO_PART = true;

    public static final int HOLO_LIGHT_MAX = 128;

    public static final int HOLO_LIGHT_SCAN_MAX = 4096;

    public static final int L_POINT = 0, L_BLOCK = 1;

    public static final float HOLO_LIGHT_CENTRE = 0.50f;
    public static final float HOLO_LIGHT_STEM = 0.50f;
    public static final float HOLO_LIGHT_BEAD = 0.46f;
    public static final float HOLO_LIGHT_BEAD_LUM = 0.03f;
    public static final float HOLO_LIGHT_A = 0.62f;
    public static final float HOLO_LIGHT_A_BLOCK = 0.40f;

    public static final float HOLO_FWD_PUSH_D = 2.5f;
}
