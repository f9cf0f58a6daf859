/*
 * Builds one bezel mesh per call: build() normalises its inputs into a 0‥1 phase, a clamped level,
 * a highlight colour and an opening angle, then looks up the style for the key and hands one
 * OmegaMesh.Builder through the switch. The geometry helpers below all feed that builder through
 * line(). The builder's origin is shared state: any case that moves it restores it to (0,0) before
 * drawing anything else. Angles are degrees measured from +x, and lengths are in units of R.
 */
package technologies.next.client;

/**
 * The <b>scan bezel</b>: one Omega mesh per style key, drawn around a scan
 * face. {@code sweep} is taken modulo 1 and drives every animated part (sweep
 * arms, pings, lit segment ladders); {@code severity} is clamped to 0‥2 and
 * picks the highlight colour ({@code ice}, {@code warn}, {@code crit}).
 * {@link #KIND_ORE} and {@link #KIND_LOCK} flip which side the bezel opens on.
 * Unknown keys fall back to a plain arc.
 */
public final class ScanBezelMesh {

    /**
     * Only static members, so the class is never instantiated.
     */
    private ScanBezelMesh() {}

    /**
     * Anything other than KIND_ORE, not just KIND_LOCK, takes the -90° opening in build() and the
     * -q edge in the friendly case.
     */
    public static final int KIND_ORE = 0;
    public static final int KIND_LOCK = 1;

    /** Nominal bezel radius. */
    private static final float R = 100f;

    /** Default stroke width. */
    private static final float PEN = 1.5f;

    /**
     * The int colours pass straight through to the builder. rim is read only by the relay case,
     * and warn/crit reach most cases only through hot.
     */
    public static HoloPanelMesh.Mesh build(String key, int kind, float sweep, int severity,
                             int ice, int muted, int rim, int warn, int crit) {
        // A Java switch on a null String throws NullPointerException, so a null key is mapped to
        // "" and falls to the default arc.
        final String k = key == null ? "" : key;
        // For example, severity -3 gives 0 and severity 5 gives 2.
        final int lv = severity < 0 ? 0 : severity > 2 ? 2 : severity;
        // For example, sweep 2.25 gives 0.25 and -0.25 gives 0.75, so ph is always in [0,1).
        final float ph = sweep - (float) Math.floor(sweep);
        final int hot = lv >= 2 ? crit : (lv == 1 ? warn : ice);
        // KIND_ORE opens at +90°, KIND_LOCK at -90°.
        final float open = kind == KIND_ORE ? 90f : -90f;
        final OmegaMesh.Style st = OmegaMesh.style(k);
        final OmegaMesh.Builder b = new OmegaMesh.Builder(st);

        switch (k) {
            case "strata": {                 // layered arc segments + step marks
                // Five 44° segments at a 58° pitch leave 14° gaps. The last one spans open+272 to
                // open+316.
                for (int i = 0; i < 5; i++) {
                    float a0 = open + 40f + i * 58f;
                    b.band(R - 2f, R, a0, a0 + 44f, 0f, ice, 0.78f);
                }
                // The two step marks mirror each other: dir -1 flips both the run and the rise.
                step(b, -80f, -80f, 26f, 1f, ice, 0.85f);
                step(b, 80f, 80f, 26f, -1f, ice, 0.85f);
                b.band(72f, 74f, open + 60f, open + 300f, 0f, muted, 0.3f);
                b.origin(0f, 0f);
                // This radial stays fixed at open+180 and ignores ph. It uses crit already at
                // level 1 and warn at level 0, unlike hot.
                b.radial(R * 0.86f, R * 1.06f, open + 180f, 0f, 2.4f, lv >= 1 ? crit : warn, 0.92f);
                break;
            }
            case "apex":
            case "clean":
            case "plain":
            case "ghost":
            case "monocle": {                // an open ring with a tick arc and a sweep needle
                // The arc starts at open+(360-span)/2, so the gap is centred on open. For span 280
                // the arc runs open+40 to open+320, leaving an 80° opening.
                float span = "ghost".equals(k) ? 240f : "monocle".equals(k) ? 320f : 280f;
                b.band(R - 1.4f, R, open + (360f - span) * 0.5f,
                        open + (360f - span) * 0.5f + span, 0f, ice, 0.74f);
                // This dim highlight covers ±26° around open+180, the side opposite the gap.
                b.band(R - 0.9f, R - 0.2f, open + 180f - 26f, open + 180f + 26f, 0f,
                        muted, 0.34f);
                int n = "apex".equals(k) ? 24 : 16;
                // Using <= gives n+1 ticks, so both arc ends get one. For example, 280/16 is a
                // 17.5° pitch, with majors at i = 0, 4, 8, 12 and 16.
                for (int i = 0; i <= n; i++) {
                    float a = open + (360f - span) * 0.5f + i * span / n;
                    boolean major = i % 4 == 0;
                    b.radial(R * 0.88f, R * (major ? 0.97f : 0.93f), a, 0f,
                            major ? 1.0f : 0.5f, major ? ice : muted, major ? 0.58f : 0.26f);
                }
                // sweep needle
                float sa = open + (360f - span) * 0.5f + ph * span;
                // The needle angle sa moves from the arc start at ph=0 toward its end. For
                // example, ph=0.5 with span 280 gives open+180.
                b.radial(R * 0.86f, R * 1.06f, sa, 0f, 2.2f, hot, 0.92f);
                // The outer crit band appears only at level 2.
                if (lv >= 2) b.band(R * 1.08f, R + 10f, open + 40f, open + 320f, 0f, crit, 0.46f);
                break;
            }
            case "nano": {                   // particle ring + micro-layer band
                int n = 68;
                for (int i = 0; i < n; i++) {
                    float deg = i * 360f / n;
                    // on peaks at 1 where deg equals open - ph*360, so the bright spot starts at
                    // the opening and moves toward smaller angles. For example, ph=0.25 puts the
                    // peak at open-90.
                    float on = 0.5f + 0.5f * (float) Math.cos(Math.toRadians(deg - open + ph * 360f));
                    float r = R * (0.97f + 0.05f * on);
                    // The particle radius ranges over 97‥102 and its size over 1.6‥3.0 as on goes
                    // from 0 to 1.
                    float s = R * (0.016f + 0.014f * on);
                    // i%3 = 0, 1, 2 gives z = -1.2, 0, +1.2, staggering neighbouring particles in
                    // depth.
                    float z = ((i % 3) - 1) * R * 0.012f;
                    cube(b, polarX(r, deg), polarY(r, deg), z, s, ice, 0.28f + 0.6f * on);
                }
                // Eighteen cubes at a 20° pitch starting at 10°. Those with i%6 == 0 (10°, 130°
                // and 250°) take hot.
                for (int i = 0; i < 18; i++) { // micro-layer
                    float deg = i * 360f / 18f + 10f;
                    cube(b, polarX(R * 0.80f, deg), polarY(R * 0.80f, deg), 0f, 1.2f,
                            (i % 6) == 0 ? hot : muted, (i % 6) == 0 ? 0.72f : 0.22f);
                }
                break;
            }
            case "trace": {                  // the scan reader + a cursor reticle
                // A rotation of 22.5° puts the octagon's vertices at 22.5°+k·45°, so its flat
                // edges face the axes.
                poly(b, 8, R, 22.5f, PEN, ice, 0.82f);
                poly(b, 8, R * 0.84f, 22.5f, PEN * 0.6f, muted, 0.34f);
                float ax = 92f, ay = -38f;
                // The spine runs from (92,-38) to (126,-38), and the cursor ring is centred 6
                // units past its end, at (132,-38).
                b.line(ax, ay, ax + 34f, ay, 0f, 1.05f, ice, 0.62f);   // sensor spine
                b.origin(ax + 40f, ay);
                b.band(5f, 8f, 0f, 360f, 0f, ice, 0.7f);              // cursor ring
                // The triangle is placed just outside the ring (1.1R) at the opening angle, in
                // absolute coordinates.
                b.origin(0f, 0f);
                // triangle marker on the opening side
                tri(b, polarX(R * 1.10f, open), polarY(R * 1.10f, open), 13f,
                        open, hot, 0.9f);
                break;
            }
            case "scan": {                   // the prospecting radar dial
                // instrument case
                b.band(R - 1.2f, R, open + 28f, open + 332f, 0f, ice, 0.62f);
                // tick rail
                int ticks = 56;
                // There are 56 ticks over 304°, about 5.43° each, with majors every seventh.
                // Because i < ticks, the last tick sits near open+326.6, not at open+332.
                for (int i = 0; i < ticks; i++) {
                    float a = open + 28f + i * 304f / ticks;
                    boolean maj = i % 7 == 0;
                    // Ticks start at R and point outward, 13 units long for majors and 6 for minor
                    // ticks.
                    b.radial(R, R + R * (maj ? 0.13f : 0.06f), a, 0f,
                            maj ? 1.1f : 0.55f, maj ? ice : muted, maj ? 0.8f : 0.34f);
                }
                // sweep arm
                float sa = open + 28f + ph * 304f;
                // The arm is a 10° wedge centred on sa, and sa crosses the same 304° as the tick
                // rail.
                b.band(R * 0.62f, R * 1.02f, sa - 5f, sa + 5f, 0f, hot, 0.34f);
                b.band(R * 0.55f, R * 0.565f, open + 28f, open + 332f, 0f, muted, 0.28f);
                break;
            }
            case "relay":
            case "draft": {                      // octagon ring + tick arc + a traveling ping
                poly(b, 8, R, 22.5f, PEN, ice, 0.80f);
                b.band(R - 14f, R - 12.5f, open + 34f, open + 326f, 0f, muted, 0.32f);
                int n = 24;
                // Twenty-five ticks at 292/24 ≈ 12.17°, with a major every fourth.
                for (int i = 0; i <= n; i++) {
                    float a = open + 34f + i * 292f / n;
                    b.radial(R * 0.90f, R * (i % 4 == 0 ? 0.99f : 0.95f), a, 0f,
                            i % 4 == 0 ? 1.0f : 0.5f, i % 4 == 0 ? ice : muted, i % 4 == 0 ? 0.62f : 0.26f);
                }
                // only the relay carries the outer rim ring
                if ("relay".equals(k)) poly(b, 8, R + 10f, 22.5f, PEN * 0.55f, rim, 0.34f);
                // The ping follows the same 292° span as the tick arc.
                float sa = open + 34f + ph * 292f;
                b.radial(R * 0.88f, R + 2f, sa, 0f, 2.0f, hot, 0.9f);
                break;
            }
            case "friendly": {               // stepped corner brackets + a depth ladder
                float q = 86f;
                float stp = 12f;
                // Each pair gives (x steps, y steps) back from the corner (q,q). For quadrant i=0
                // the path runs (-86,-50) → (-74,-50) → (-74,-62) … → (-50,-86), a six-segment
                // staircase.
                int[][] stair = { {0,3},{1,3},{1,2},{2,2},{2,1},{3,1},{3,0} };
                for (int i = 0; i < 4; i++) {
                    // Bit 0 of i picks the x sign and bit 1 the y sign, so the four passes cover
                    // all four corners.
                    float sx = (i & 1) == 0 ? -1f : 1f, sy = (i & 2) == 0 ? -1f : 1f;
                    for (int s = 0; s + 1 < stair.length; s++) {
                        b.line(sx * (q - stair[s][0] * stp), sy * (q - stair[s][1] * stp),
                               sx * (q - stair[s + 1][0] * stp), sy * (q - stair[s + 1][1] * stp),
                               0f, PEN, ice, 0.82f);
                    }
                }
                // e = 86 - 36 = 50, where the staircase meets each side, so the straight edges
                // pick up from there.
                float e = q - 3f * stp;
                float gap = R * 0.3f;
                b.line(-q, -e, -q, e, 0f, 1.2f, muted, 0.62f);
                b.line(q, -e, q, e, 0f, 1.2f, muted, 0.62f);
                // the edge on the opening side gets a gap with a marker in it
                float openY = kind == KIND_ORE ? q : -q;
                // The edge on the opening side is split into -50‥-30 and 30‥50, leaving a gap of
                // width 60 for the marker.
                for (float yy : new float[] {-q, q}) {
                    if (yy == openY) {
                        b.line(-e, yy, -gap, yy, 0f, 1.2f, muted, 0.62f);
                        b.line(gap, yy, e, yy, 0f, 1.2f, muted, 0.62f);
                    } else {
                        b.line(-e, yy, e, yy, 0f, 1.2f, muted, 0.62f);
                    }
                }
                float ms = 7f;
                // A stroke 14 long and 14 wide makes a square block centred in the gap.
                b.line(-ms, openY, ms, openY, 0f, ms * 2f, hot, 0.92f);
                // depth ladder lit by the sweep
                int lit = 1 + (int) Math.floor(ph * 8f);
                // lit = 1 + floor(ph*8) runs from 1 to 8, so at least one rung is always lit.
                // Rungs step down 17.2 from y=60.2 to y=-60.2.
                for (int i = 0; i < 8; i++) {
                    float y = q * 0.7f - i * q * 0.2f;
                    boolean on = i < lit;
                    b.line(R, y, R * (on ? 1.12f : 1.06f), y, 0f, 3.5f,
                            on ? hot : muted, on ? 0.9f : 0.28f);
                }
                // Square of circumradius 0.7q with corners at 45° steps, so its edges are
                // axis-aligned.
                if (lv >= 2) poly(b, 4, q * 0.7f, 45f, PEN * 0.7f, crit, 0.7f);
                break;
            }
            case "mini": {                   // hexagonal lock ring
                poly(b, 6, R, 30f, PEN * 1.1f, ice, 0.86f);
                poly(b, 6, R * 0.88f, 30f, PEN * 0.5f, muted, 0.30f);
                // The rings sit on the hexagon's vertices (30°+k·60°). The ring at 30° always
                // takes hot and is brighter, and all rings turn hot from level 1.
                for (int i = 0; i < 6; i++) {  // vertex rings
                    float vx = polarX(R, 30f + i * 60f), vy = polarY(R, 30f + i * 60f);
                    b.origin(vx, vy);
                    b.band(2.5f, 4.5f, 0f, 360f, 0f, i == 0 || lv >= 1 ? hot : ice,
                            i == 0 ? 0.95f : 0.55f);
                    b.origin(0f, 0f);
                }
                // Nine rungs are interpolated along the chord from -30° to 30° at radius 0.92R,
                // roughly x≈79.7 for y from -46 to 46. The lit count 1+round(ph*7) runs 1‥8, so at
                // most eight rungs take hot.
                for (int i = 0; i < 9; i++) { // lock-completion gauge
                    float t = i / 8f;
                    float gx = lerp(polarX(R * 0.92f, -30f), polarX(R * 0.92f, 30f), t);
                    float gy = lerp(polarY(R * 0.92f, -30f), polarY(R * 0.92f, 30f), t);
                    b.line(gx, gy, gx + 5f, gy, 0f, 0.9f,
                            i < (1 + Math.round(ph * 7f)) ? hot : muted,
                            i < (1 + Math.round(ph * 7f)) ? 0.8f : 0.18f);
                }
                break;
            }
            case "raptor": {                 // targeting brackets + a bar ladder
                // q = 92 and arm = 40. Each bracket is two 40-long strokes running inward from a
                // corner.
                float q = R * 0.92f, arm = R * 0.40f;
                for (int i = 0; i < 4; i++) {  // corner targeting brackets
                    float sx = (i & 1) == 0 ? -1f : 1f, sy = (i & 2) == 0 ? -1f : 1f;
                    b.line(sx * q, sy * q, sx * (q - arm), sy * q, 0f, PEN * 1.2f, ice, 0.88f);
                    b.line(sx * q, sy * q, sx * q, sy * (q - arm), 0f, PEN * 1.2f, ice, 0.88f);
                }
                // bars lit progressively by the sweep
                for (int i = 0; i < 11; i++) {
                    // Eleven bars run from y=-55 to y=55 at an 11-unit pitch. 1+round(ph*10)
                    // lights all eleven only once ph ≥ 0.95.
                    float yy = -R * 0.55f + i * R * 0.11f;
                    boolean lit = i < (1 + Math.round(ph * 10f));
                    b.line(R * 0.70f, yy, R * (lit ? 0.92f : 0.82f), yy, 0f,
                            1.2f, lit ? hot : muted, lit ? 0.82f : 0.2f);
                }
                // A single muted tick on the left, on the horizontal axis, spans the same radii as
                // the bar ladder.
                b.line(-R * 0.92f, 0f, -R * 0.70f, 0f, 0f, 1.0f, muted, 0.4f);
                break;
            }
            default:
                // The fallback arc is fixed at 40°‥320° and ignores kind.
                b.band(R - 1.4f, R, 40f, 320f, 0f, ice, 0.7f);
                break;
        }
        return b.build();
    }

    // ---- helpers ------------------------------------------------------------

    private static float polarX(float r, float deg) { return r * (float) Math.cos(Math.toRadians(deg)); }

    /**
     * Together with polarX, this converts (radius, degrees) to a point, with 0° on +x and angles
     * growing toward +y.
     */
    private static float polarY(float r, float deg) { return r * (float) Math.sin(Math.toRadians(deg)); }

    /**
     * t=0 gives a and t=1 gives b. The mini gauge uses t = i/8.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Draws a regular polygon. The last edge ends at rotDeg+360, which is the first vertex again,
     * so the outline closes.
     */
    private static void poly(OmegaMesh.Builder b, int sides, float r, float rotDeg, float pen, int color, float alpha) {
        for (int i = 0; i < sides; i++) {
            float a0 = rotDeg + i * 360f / sides, a1 = rotDeg + (i + 1) * 360f / sides;
            b.line(polarX(r, a0), polarY(r, a0), polarX(r, a1), polarY(r, a1), 0f, pen, color, alpha);
        }
    }

    /**
     * Draws an L shape plus a faint underline. For (-80,-80,26,1) the strokes go
     * (-80,-80)→(-54,-80)→(-54,-65.7), and a half-alpha line runs at y=-87.8 from x=-80 to
     * x=-65.7.
     */
    private static void step(OmegaMesh.Builder b, float x, float y, float len, float dir, int color, float alpha) {
        b.line(x, y, x + len * dir, y, 0f, PEN, color, alpha);
        b.line(x + len * dir, y, x + len * dir, y + len * 0.55f * dir, 0f, PEN, color, alpha);
        b.line(x, y - len * 0.3f * dir, x + len * 0.55f * dir, y - len * 0.3f * dir, 0f, PEN * 0.6f, color, alpha * 0.5f);
    }

    /**
     * The triangle is centred at (cx,cy) with circumradius r. Its first vertex lies at deg+180
     * from that centre, so when the centre sits at angle deg the triangle points back toward the
     * origin.
     */
    private static void tri(OmegaMesh.Builder b, float cx, float cy, float r, float deg, int color, float alpha) {
        float[] p = new float[6];
        for (int i = 0; i < 3; i++) {
            float a = deg + 180f + i * 120f;
            p[i * 2] = cx + polarX(r, a);
            p[i * 2 + 1] = cy + polarY(r, a);
        }
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            b.line(p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1], 0f, PEN * 0.9f, color, alpha);
        }
    }

    /** A small cube drawn as three offset strokes — the layer particle. */
    private static void cube(OmegaMesh.Builder b, float x, float y, float z, float s, int color, float alpha) {
        float off = s * 0.34f;
        // Clamping keeps the derived 0.42 and 0.62 alphas within 0‥1 whatever the caller passes.
        float a = Math.max(0f, Math.min(1f, alpha));
        // The front bar sits at depth z. The back bar is shifted by off and raised to z+s, and the
        // third stroke joins their right ends at mid-depth.
        b.line(x - s * 0.5f, y, x + s * 0.5f, y, z, s, color, a);
        b.line(x - s * 0.5f + off, y - off * 0.55f, x + s * 0.5f + off, y - off * 0.55f,
                z + s, s * 0.86f, color, a * 0.42f);
        b.line(x + s * 0.5f, y, x + s * 0.5f + off, y - off * 0.55f, z + s * 0.5f,
                s * 0.34f, color, a * 0.62f);
    }
}
