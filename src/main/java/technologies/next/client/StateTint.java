/*
 * Recolors HUD colors at draw time from two timed effects. frame() must run once per drawn frame
 * before apply or applyF. It detects the onsets of health below a quarter and of burning, and
 * times each effect in 24 fps frames from wall-clock milliseconds. It then publishes on, k, glitch
 * and a target color. apply() and applyF() blend an input toward that target scaled by the input's
 * luma, so dark inputs stay darker; a low-health onset overrides a running burn pulse, while a
 * burn onset starts only when no effect runs.
 */
package technologies.next.client;

/**
 * draw-time recolor of HUD colors: a flicker toward the given red when health drops
 * below a quarter, and a teal-then-amber pulse when burning starts. it only filters
 * colors the HUD has already computed.
 */
final class StateTint {

    private StateTint() {}

    /** true while the tint is visible this frame */
    static boolean on = false;
    /** blend strength 0..1 toward the target color */
    static float k = 0f;
    /** extra stretch amount during the opening frames of a tint; 0 otherwise */
    static float glitch = 0f;

    private static int tr = 0xFF, tg = 0x6A, tb = 0x5A;   // target rgb for this state
    /**
     * tl is floored at 0.2, which bounds the brightness ratio apply computes by dividing by it.
     */
    private static float tl = 0.5f;                       // its luma, precomputed per set
    private static final int TEAL = 0x40E0C8;
    private static final int AMBER = 0xFFA030;

    private static final float FRAME_MS = 1000f / 24f; // one animation frame at 24 fps

    // 0 none, 1 low-health flicker, 2 burning pulse; re-entering a state restarts it
    private static int mode = 0;
    /**
     * The wall-clock millisecond at which the current mode started.
     */
    private static long t0 = 0;

    private static boolean wasLow = false, wasFire = false;
    /** false until one frame has seeded wasLow/wasFire while enabled, so enabling the tint
     *  never fires an onset for a state that was already true. */
    private static boolean primed = false;

    /**
     * advance one frame by wall-clock time. hp is the health ratio, burning starts the
     * pulse, red is the flicker's target color; nothing is tinted while not enabled.
     */
    static void frame(float hp, boolean burning, int red, boolean enabled) {
        final boolean isLow = hp < 0.25f;
        final long now = System.currentTimeMillis();
        // The first enabled frame drops to the bottom branch, which only seeds the previous-state
        // flags.
        if (enabled && primed) {
            if (isLow && !wasLow) { mode = 1; t0 = now; }                    // flicker on the crossing
            else if (burning && !wasFire && mode == 0) { mode = 2; t0 = now; } // pulse

            wasLow = isLow; wasFire = burning;
            // f counts animation frames since the onset: 125 ms in, f = 3.
            final float f = (now - t0) / FRAME_MS;

            k = 0f; glitch = 0f;
            if (mode == 1) { // low-health flicker
                target(red);
                if (f < 6f) {                                   // six-frame stutter, no fade
                    // Frames 0, 2 and 4 are fully tinted and frames 1, 3 and 5 untinted. The
                    // stretch applies only during frames 0 to 2.
                    k = (((int) f) & 1) == 0 ? 1f : 0f;       // on every other frame
                    glitch = (f < 3f) ? 2.6f : 0f;
                } else if (f < 8f) {                           // full-on hold
                    k = 1f;
                } else if (f < 10f) {                          // short dim gap
                    k = 0.12f;
                } else if (f < 22f) {                          // long full-on plateau
                    k = 1f;
                } else {                                      // release
                    // Example: at f = 27, u = 0.5 and ua = 0.5. With health still low, k = 1 +
                    // (0.3 − 1) * 0.5 = 0.65.
                    final float u = Math.min(1f, (f - 22f) / 10f);
                    final float ua = u * u * (3f - 2f * u);
                    final float rest = isLow ? 0.3f : 0f;      // stays dimmed while health is still low
                    k = 1f + (rest - 1f) * ua;
                    // while still low the tint holds at the rest level; otherwise it ends once faded out
                    if (!isLow && f >= 32f) mode = 0;
                }
            } else if (mode == 2) {       // burning pulse
                if (f < 4f) {                              // teal ease-in
                    target(TEAL);
                    k = 0.55f * ease(f / 4f);
                    glitch = (f < 2f) ? 1.8f : 0f;
                } else if (f < 8f) {                       // amber ramp
                    target(AMBER);
                    final float u = (f - 4f) / 4f;
                    // This is a cubic ease-out from 0.55 to 1. At u = 0.5, k = 0.55 + 0.45 * 0.875
                    // ≈ 0.944.
                    k = 0.55f + 0.45f * (1f - (1f - u) * (1f - u) * (1f - u));
                } else if (f < 18f) {                      // amber hold
                    target(AMBER);
                    k = 1f;
                } else {
                    // The pulse ends after 18 frames (750 ms), and k stays 0 on this frame.
                    mode = 0;
                }
            }

            // Near-zero blends count as off, so apply returns the input color unchanged.
            on = k > 0.004f;
            return;
        }
        // disabled / first frame of enable: no tint, just seed the previous-state flags.
        on = false; k = 0f; glitch = 0f; mode = 0; wasLow = isLow; wasFire = burning; primed = enabled;
    }

    private static float ease(float u) { return u * u * (3f - 2f * u); }

    private static void target(int rgb) {
        tr = (rgb >> 16) & 0xFF; tg = (rgb >> 8) & 0xFF; tb = rgb & 0xFF;
        // Luma uses weights of 0.3, 0.55 and 0.15 on 0..255 channels.
        tl = Math.max(0.2f, (0.3f * tr + 0.55f * tg + 0.15f * tb) / 255f);
    }

    static int apply(int argb) {
        if (!on) return argb;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // luma-matched recolor, brightness factor capped at 1.2
        final float s = Math.min(1.2f, (0.3f * r + 0.55f * g + 0.15f * b) / 255f / tl);
        r = Math.round(r + (Math.min(255f, tr * s) - r) * k);
        g = Math.round(g + (Math.min(255f, tg * s) - g) * k);
        b = Math.round(b + (Math.min(255f, tb * s) - b) * k);
        // Alpha is carried over from the input unchanged.
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    static float R = 0f, G = 0f, B = 0f;       // applied float rgb from applyF
    /**
     * A float variant for 0..1 channels that writes into R, G and B. It blends by k without
     * checking on.
     */
    static void applyF(float rr, float gg, float bb) {
        final float s = Math.min(1.2f, (0.3f * rr + 0.55f * gg + 0.15f * bb) / tl);
        R = rr + (Math.min(1f, tr / 255f * s) - rr) * k;
        G = gg + (Math.min(1f, tg / 255f * s) - gg) * k;
        B = bb + (Math.min(1f, tb / 255f * s) - bb) * k;
    }
}
