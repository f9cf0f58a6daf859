/*
 * Builds animated vector graphs for a squashed circular pad. build picks a drawing recipe by key
 * and feeds rings, polygons, spokes, tick marks and dots into one OmegaMesh.Builder, then returns
 * its finished mesh. The small helpers turn polar radii and angles into straight builder lines, so
 * every curve is a chain of short segments. The builder's aspect is set before any drawing, so all
 * primitives share the vertical squash. Any origin change is put back to the centre before moving
 * on. Nothing is cached: each call builds a fresh graph from the phase and colours it is given.
 */
package technologies.next.client;

/**
 * The pedestal pad's mesh library: one graph per plinth key, built in pad-local 2D around the
 * pad centre. Radii are in mesh units with the pad rim at {@link #R}; the pad is squashed
 * vertically by {@link #SQUASH} through the builder's aspect.
 */
public final class PedestalMesh {
    /** Pad radius in mesh units. */
    private static final float R = 100.0f;
    /** The pad's vertical squash. */
    private static final float SQUASH = 0.34f;
    /** The default pen width. */
    private static final float PEN = 1.6f;

    private PedestalMesh() {}

    /** Build the pad's graph. Only the fractional part of `phase` is used to animate the moving
     *  elements; `lit` dims everything when false. Unknown or null keys fall back to a plain ring. */
    public static HoloPanelMesh.Mesh build(String key, float phase, boolean lit,
            int ice, int muted, int rim, int warn, int crit) {
        String k = key == null ? "" : key;
        // Keeps the phase in 0..1 even when it is negative or large, so 2.75 becomes 0.75 and
        // -0.25 also becomes 0.75; a phase that grows forever therefore loops the animation.
        float ph = phase - (float) Math.floor(phase);
        // Every alpha below is multiplied by this factor, so an unlit pad draws at 35% of its lit
        // opacity.
        float a = lit ? 1f : 0.35f;
        OmegaMesh.Style st = OmegaMesh.style(k);
        OmegaMesh.Builder b = new OmegaMesh.Builder(st);
        // Set before any primitive is added so every shape, the circles included, gets the same 1
        // : 0.34 vertical squash.
        b.aspect(1f, SQUASH);
        switch (k) {
            case "strata" -> {
                for (int i = 0; i < 6; i++) {                 // six arc segments around the rim
                    // Arcs start at 6, 66, 126 ... degrees and each spans 48, which leaves a
                    // 12-degree gap between neighbours; ring gives each arc its minimum of 12
                    // segments.
                    float a0 = i * 60f + 6f;
                    ring(b, R, a0, a0 + 48f, PEN, ice, 0.58f * a);
                }
                ring(b, 70f, 0, 360, 0.8f, muted, 0.22f * a);
                for (int i = 0; i < 2; i++) {                 // side brackets
                    float s = (i == 0) ? -1f : 1f;
                    // Each bracket is a horizontal stub from 0.92 R out to 1.16 R plus a 26-unit
                    // leg towards negative y at its outer end; s mirrors it to the left for i = 0
                    // and to the right for i = 1.
                    b.line(s * R * 1.16f, 0f, s * R * 0.92f, 0f, 0f, PEN, ice, 0.5f * a);
                    b.line(s * R * 1.16f, 0f, s * R * 1.16f, -26f, 0f, PEN, ice, 0.5f * a);
                }
                // The spoke starts at 180 degrees, so at phase 0 it points along negative x, and
                // it turns once per phase cycle; it takes the warn colour only when lit.
                spoke(b, 70f, R, 180f + ph * 360f, 2.2f, lit ? warn : muted, 0.62f * a); // rotating spoke
            }
            case "trace" -> {
                poly(b, 8, R, 22.5f, PEN, ice, 0.6f * a);
                poly(b, 8, 74f, 22.5f, 0.8f, muted, 0.24f * a);
                // The arm runs from 92 to 130 units at y = -30; the tip ring is then drawn by
                // moving the builder origin to 138 units, just past the arm's end.
                b.line(R * 0.92f, -R * 0.30f, R * 1.30f, -R * 0.30f, 0f, 1.12f, ice, 0.4f * a);          // arm
                b.origin(R * 1.38f, -R * 0.30f);
                b.band(R * 0.05f, R * 0.075f, 0f, 360f, 0f, ice, 0.52f * a); // ring at the arm's tip
                // The origin goes back to the centre so the spokes below are drawn around the pad
                // centre again.
                b.origin(0f, 0f);
                // Eight spokes sit on the octagons' vertex angles (22.5 + 45 i) and join the inner
                // octagon to the outer one.
                for (int i = 0; i < 8; i++) spoke(b, 74f, R, 22.5f + i * 45f, 0.8f, muted, 0.26f * a);
            }
            case "nano" -> {
                int n = 72;
                for (int i = 0; i < n; i++) {                 // rim grains swelling with the phase
                    float d = i * 360f / n;
                    // w is 1 for the grain at angle ph*360 and falls to 0 on the opposite side, so
                    // a bulge travels once round the rim per cycle: radius 96..102, size 1.4..2.6
                    // and alpha 0.22..0.74 before the lit factor.
                    float w = 0.5f + 0.5f * (float) Math.cos(Math.toRadians(d - ph * 360f));
                    float rr = R * (0.96f + 0.06f * w);
                    grain(b, polarX(rr, d), polarY(rr, d), R * (0.014f + 0.012f * w), ice, (0.22f + 0.52f * w) * a);
                }
                for (int i = 0; i < 26; i++) { // inner ring of grains
                    float d = i * 360f / 26f + 7f;
                    // Every sixth of the 26 inner grains (i = 0, 6, 12, 18, 24) is brighter and
                    // drawn in the rim colour; the 7-degree offset turns the whole ring off the
                    // axes.
                    grain(b, polarX(62f, d), polarY(62f, d), 1.2f, i % 6 == 0 ? rim : muted, (i % 6 == 0 ? 0.52f : 0.18f) * a);
                }
            }
            case "scan" -> {
                ring(b, R, 0, 360, PEN * 0.8f, ice, 0.48f * a);
                int teeth = 60;
                for (int i = 0; i < teeth; i++) {
                    float d = i * 360f / teeth;
                    // Teeth are 6 degrees apart, and every sixth one (every 36 degrees) is a long
                    // tooth of 13 units against 6 for the rest.
                    boolean big = i % 6 == 0;
                    b.radial(R, R + R * (big ? 0.13f : 0.06f), d, 0f, big ? 1f : 0.5f,
                            big ? ice : muted, (big ? 0.52f : 0.22f) * a);
                }
                ring(b, 52f, 0, 360, PEN * 0.45f, muted, 0.22f * a);
                float sa = ph * 360f;                                     // rotating sweep band
                // A 12-degree band centred on the sweep angle, reaching from radius 52 to just
                // past the rim so it covers the tooth roots.
                b.band(52f, R * 1.02f, sa - 6f, sa + 6f, 0f, rim, 0.26f * a);
            }
            case "mini" -> {
                poly(b, 6, R, 30f, PEN * 1.1f, ice, 0.6f * a);     // hex ring
                poly(b, 6, 66f, 30f, 0.8f, muted, 0.24f * a);
                for (int i = 0; i < 6; i++) {
                    float d = 30f + i * 60f;
                    // Each hexagon vertex gets a small ring by moving the origin there; vertex 0,
                    // at 30 degrees, is highlighted in the rim colour, and the origin is reset
                    // after every ring.
                    b.origin(polarX(R, d), polarY(R, d));
                    b.band(R * 0.028f, R * 0.05f, 0f, 360f, 0f, i == 0 ? rim : ice, (i == 0 ? 0.68f : 0.4f) * a);
                    b.origin(0f, 0f);
                }
            }
            case "raptor" -> { // bracket corners + a row of bars
                float q = R * 0.94f, arm = R * 0.42f;
                for (int i = 0; i < 4; i++) {
                    // Bits 0 and 1 of i choose the corner signs, so i = 0..3 gives (-,-), (+,-),
                    // (-,+), (+,+); each corner gets a horizontal and a vertical arm, both 42
                    // units long and pointing inwards.
                    float sx = ((i & 1) == 0) ? -1f : 1f;
                    float sy = ((i & 2) == 0) ? -1f : 1f;
                    b.line(sx * q, sy * q, sx * (q - arm), sy * q, 0f, PEN * 1.2f, ice, 0.58f * a);
                    b.line(sx * q, sy * q, sx * q, sy * (q - arm), 0f, PEN * 1.2f, ice, 0.58f * a);
                }
                b.line(-46f, 0f, 46f, 0f, 0f, 0.8f, muted, 0.24f * a);
                for (int i = 0; i < 9; i++) {                             // bars light up with the phase
                    float t = -R * 0.40f + i * R * 0.1f;
                    // Bars sit at x = -40, -30 ... 40, and the first 1 + round(ph*8) are lit: at
                    // ph 0.5 that is 5 bars, and from ph 0.9375 on it is all 9. No bar lights on
                    // an unlit pad, and lit bars reach out to 92 units instead of 82.
                    boolean on = lit && i < 1 + Math.round(ph * 8f);
                    b.line(t, 70f, t, on ? R * 0.92f : R * 0.82f, 0f, 1.1f, on ? rim : muted, (on ? 0.62f : 0.18f) * a);
                }
            }
            case "relay", "draft" -> {
                poly(b, 8, R, 22.5f, PEN, ice, 0.58f * a);
                ring(b, 78f, 0, 360, PEN * 0.45f, muted, 0.24f * a);
                int n = 32;
                for (int i = 0; i < n; i++) {
                    float d = i * 360f / n;
                    // 32 ticks 11.25 degrees apart, with every fourth one (every 45 degrees)
                    // longer and brighter.
                    boolean big = i % 4 == 0;
                    b.radial(R * 0.84f, R * (big ? 0.99f : 0.93f), d, 0f, big ? 0.9f : 0.45f,
                            big ? ice : muted, (big ? 0.46f : 0.2f) * a);
                }
                // Only relay gets this third octagon at 1.13 R; otherwise relay and draft share
                // the whole recipe.
                if ("relay".equals(k)) poly(b, 8, R * 1.13f, 22.5f, 0.8f, rim, 0.26f * a); // relay: extra outer ring
                spoke(b, 78f, R * 1.04f, ph * 360f, 2f, rim, 0.58f * a);
            }
            case "apex", "clean", "plain", "ghost", "monocle" -> { // dial family; ghost and monocle leave a gap at the bottom
                float span = "ghost".equals(k) ? 300f : ("monocle".equals(k) ? 340f : 360f);
                // Ghost leaves a 60-degree gap and monocle a 20-degree one, and s0 centres that
                // gap on 90 degrees. For ghost, s0 = 30 + 90 = 120, so the arc runs from 120 to
                // 420 and the gap covers 60..120.
                float s0 = (360f - span) * 0.5f + 90f;
                ring(b, R, s0, s0 + span, PEN, ice, 0.56f * a);
                ring(b, 72f, s0, s0 + span, PEN * 0.45f, muted, 0.24f * a);
                int n = "apex".equals(k) ? 36 : 24;
                // The inclusive bound gives n + 1 ticks, so both arc ends get one; on the full
                // 360-degree dials the first and last ticks land on the same angle.
                for (int i = 0; i <= n; i++) {
                    float d = s0 + i * span / n;
                    boolean big = i % 6 == 0;
                    b.radial(R * 0.80f, R * (big ? 0.97f : 0.92f), d, 0f, big ? 0.9f : 0.45f,
                            big ? ice : muted, (big ? 0.44f : 0.18f) * a);
                }
                ring(b, 17f, 0, 360, PEN * 0.6f, rim, 0.42f * a);  // centre ring
                // The spoke sweeps from one end of the arc to the other over a phase cycle rather
                // than making a full turn, so it never crosses the gap.
                spoke(b, 72f, R * 1.05f, s0 + ph * span, 2.2f, rim, 0.6f * a);
            }
            // Any other key, including the empty string that stands in for null, gets a single
            // rim.
            default -> ring(b, R, 0, 360, PEN, ice, 0.52f * a);
        }
        return b.build();
    }

    // polar coordinates, angle in degrees
    private static float polarX(float r, float deg) { return r * (float) Math.cos(Math.toRadians(deg)); }
    private static float polarY(float r, float deg) { return r * (float) Math.sin(Math.toRadians(deg)); }

    private static void ring(OmegaMesh.Builder b, float r, float d0, float d1, float pen, int color, float alpha) {
        // Roughly one segment per 6 degrees with a minimum of 12, so a full circle gets 60 and a
        // 48-degree arc gets 12.
        int n = Math.max(12, Math.round((d1 - d0) / 6f));
        for (int i = 0; i < n; i++) {
            float a0 = d0 + (d1 - d0) * i / n, a1 = d0 + (d1 - d0) * (i + 1) / n;
            b.line(polarX(r, a0), polarY(r, a0), polarX(r, a1), polarY(r, a1), 0f, pen, color, alpha);
        }
    }

    private static void poly(OmegaMesh.Builder b, int sides, float r, float startDeg, float pen, int color, float alpha) {
        for (int i = 0; i < sides; i++) {
            // startDeg rotates the first vertex; with 8 sides, 22.5 degrees puts edge midpoints
            // rather than corners on the axes.
            float a0 = startDeg + i * 360f / sides, a1 = startDeg + (i + 1) * 360f / sides;
            b.line(polarX(r, a0), polarY(r, a0), polarX(r, a1), polarY(r, a1), 0f, pen, color, alpha);
        }
    }

    private static void spoke(OmegaMesh.Builder b, float r0, float r1, float deg, float pen, int color, float alpha) {
        b.line(polarX(r0, deg), polarY(r0, deg), polarX(r1, deg), polarY(r1, deg), 0f, pen, color, alpha);
    }

    /** A single dot: a short horizontal stroke of length and width `s` centred on (x, y),
     *  with its alpha clamped to 0..1. */
    private static void grain(OmegaMesh.Builder b, float x, float y, float s, int color, float alpha) {
        // The pen width equals the stroke length, so the dot spans s in both directions; alpha is
        // clamped because callers pass phase-weighted products.
        b.line(x - s * 0.5f, y, x + s * 0.5f, y, 0f, s, color, Math.max(0f, Math.min(1f, alpha)));
    }
}
