/*
 * Holds fixed numbers for the vital rings, the air bar and the value column. Four functions turn a
 * scale factor u into row pitches and text scales, each with a lower bound.
 */
package technologies.next.client;

/** Layout and tuning constants for the vital rings (health, armor, food), the air bar
 *  and the value column, plus the scale helpers that go with them.
 *  Dep-free (no Minecraft imports). */
public final class VitalStyle {
    private VitalStyle() {}

    // ── placement and ring geometry ─────────────────────────────────────────────
    public static final float CX      = -14f, CY_FRAC = 0.440f;
    public static final float R_FOOD  = 49f,  R_ARM = 65f, R_HP = 82f;
    public static final float W_HP    = 4.2f, W_ARM = 3.0f, W_FOOD = 3.6f;
    /**
     * The two ends of a reading lie 120 degrees apart.
     */
    public static final float DEG_ZERO = 150f, DEG_FULL = 30f;   // arc angles for empty and full
    public static final boolean DECOR_TICKS = false;   // decorative graduation ticks — off
    public static final float DECOR_R0 = 90f, DECOR_R1 = 93f;    // tick radii
    public static final int   DECOR_N  = 36;                     // tick count
    public static final float DECOR_A  = 0.40f;                  // low — decor quiet

    /** The datum reference line: opacity, weight and offset outside the rings. */
    public static final float DATUM_A = 0.34f;
    public static final float DATUM_DEG = 0.9f;
    public static final float DATUM_OUT = 1.5f;

    // ── segmented reading ───────────────────────────────────────────────────────
    public static final int   CELLS = 10;
    /**
     * Ten cells share the arc, with a 1.7-degree gap between neighbours.
     */
    public static final float CELL_GAP_DEG = 1.7f;
    public static final float TRACK_A = 0.55f, FILL_A = 1.0f;
    public static final float ARM_MUL = 0.8f;

    // ── warning thresholds and pulse ────────────────────────────────────────────
    public static final float HP_WARN = 0.25f, FOOD_WARN = 0.3f, AIR_WARN = 0.3f;
    public static final float PULSE_DEPTH = 0.45f, PULSE_SPEED = 0.55f;

    // ── air bar ─────────────────────────────────────────────────────────────────
    public static final boolean AIR_BAR = true;
    public static final float AIR_CELL_W = 5f, AIR_CELL_H = 3.2f, AIR_CELL_GAP = 1.6f;
    public static final float AIR_BAR_DY = 6f;

    // ── value column ────────────────────────────────────────────────────────────
    public static final float COL_X = 80f, COL_DY = 38f;
    public static final float TAG_DX = 28f, HEAD_DY = 9f; // TAG_DX: left edge of the value column; HEAD_DY lifts the header above the rows
    public static final float TAG_A = 0.7f;

    // ── text shadow ─────────────────────────────────────────────────────────────
    public static final float SHADOW_PX = 1f;
    public static final int   SHADOW_ARGB = 0x99000000;

    public static float rowPitch(float u) {
        // The floor of 11 applies while u is below about 0.73; u=1 gives 15.
        return Math.max(11f, 15f * u);
    }

    public static float effectPitch(float u) {
        // Stays at 10 until u passes about 1.11; u=2 gives 18.
        return Math.max(10f, 9f * u);
    }

    public static float textScale(float u) {
        // Never below 1: u=1 gives 1.1, which snaps to 1.0, and u=1.5 gives 1.65, which snaps to
        // 1.5.
        return snapHalf(Math.max(1f, u * 1.1f));
    }

    public static float labelScale(float u) {
        // u=1 gives 0.55, which snaps to 0.5; u=2 gives 1.1, which snaps to 1.0.
        return snapHalf(Math.max(0.5f, u * 0.55f));
    }

    /** Rounds to the nearest multiple of 0.5. */
    public static float snapHalf(float s) {
        // Doubles, rounds to an integer, then halves: 1.3 becomes round(2.6)=3, then 1.5.
        // Math.round takes exact halves upward, so 1.25 also gives 1.5.
        return Math.round(s * 2f) / 2f;
    }
}
