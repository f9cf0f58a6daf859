/*
 * Builds holographic panel meshes by feeding a fresh Builder, made from a Style, with arcs, bands,
 * lines, dots and films, then returning b.build(). analysis draws a scan face: tick combs with
 * meter needles, a nested shield, chevrons, row rails, a dot field, threat pips and a trace arc.
 * relay draws a ring face in stages, from the bare outer rings up to the full set of panels. It
 * reads the shared static RELAY_* outline tables, and the optional arrays (meters, trace, ratios)
 * are drawn only when they are long enough. Every value is clamped to 0..1 before it becomes a
 * length, a count or an angle.
 */
package technologies.next.client;

public final class OmegaMesh {

    public record Style(float yaw, float roll, float depth, int rings, int sides,
                        float glass, boolean open, boolean beads, String title) {}

    private static HoloPanelMesh.Mesh analysis(Style s, int count, float[] ratios, int ice, int muted, int rim,
                                               int warn, int crit, float[] meters, float[] trace, float speed01,
                                               int threat, int mode) {
        Builder b = new Builder(s);
        armourBay(b, "scan", ratios, ice, muted, rim, warn, crit);
        if (count > 0) {
            bodyFrame(b, "scan", ice, crit);
        }
        // amber is the crit colour, so in the meter fills below both values under 0.25 and values
        // at 0.5 or above get crit, and only the 0.25..0.5 band gets warn (pale).
        int amber = crit;
        int pale = warn;
        // Four tick combs sweeping -108..108 degrees, each on its own depth layer.
        float[] combR = {62f, 86f, 112f, 138f};
        int[] combN = {132, 192, 248, 304};
        float[] combZ = {22f, 12f, 2f, -8f};
        for (int c = 0; c < 4; c++) {
            float r = combR[c];
            int n = combN[c];
            float len = c == 0 ? 5.5f : c == 1 ? 7f : c == 2 ? 5f : 3.4f;
            for (int i = 0; i < n; i++) {
                // Step is 216/n degrees and i stops at n-1, so the last tick falls short of +108:
                // with n=132 it lands at about 106.4. Every twelfth tick is major, longer by a
                // factor of 1.7, giving 11 majors on the first comb.
                float deg = -108f + i * 216f / n;
                boolean major = i % 12 == 0;
                b.radial(r, r + (major ? len * 1.7f : len), deg, combZ[c], major ? 0.6f : 0.34f,
                        c % 2 == 0 ? amber : ice, major ? 0.72f : c == 3 ? 0.2f : 0.34f);
            }
            b.band(r - 0.3f, r + 0.2f, -108f, 108f, combZ[c], muted, 0.16f);
        }
        // Meter fills ride just inside each comb, with a needle at the current value.
        if (meters != null && meters.length >= 4) {
            for (int m = 0; m < 4; m++) {
                float r = combR[m];
                float v = Math.max(0f, Math.min(1f, meters[m]));
                // The fill always uses a 48-step scale of 208/48 ≈ 4.33 degrees per tick. v=0.5
                // gives 24 ticks from -104 to about -4.3, and the needle below sits at
                // -104+208*0.5 = 0 degrees.
                int n = Math.round(48f * v);
                for (int i = 0; i < n; i++) {
                    float deg = -104f + i * 208f / 48f;
                    b.radial(r - 4.6f, r - 1.2f, deg, combZ[m], 0.7f, v < 0.25f ? crit : v < 0.5f ? pale : amber, 0.82f);
                }
                b.radial(r - 6.4f, r - 0.6f, -104f + 208f * v, combZ[m], 1.4f, amber, 0.92f);
            }
        }
        // Nested shield outlines, the innermost one highlighted.
        for (int k = 0; k < 3; k++) {
            // The three shields are 34x30 at z -14, 25x22 at z -7 and 16x14 at z 0. Alphas are
            // 0.55, 0.43, then 0.95 for the amber inner one. Each outline has seven segments: a
            // flat top with 6-unit corner cuts, and sides narrowing to a tip at (0, h).
            float w = 34f - k * 9f;
            float h = 30f - k * 8f;
            float z = -14f + k * 7f;
            float a = k == 2 ? 0.95f : 0.55f - k * 0.12f;
            int col = k == 2 ? amber : ice;
            float lw = k == 2 ? 1.8f : 1f;
            b.line(-w + 6f, -h, w - 6f, -h, z, lw, col, a);
            b.line(w - 6f, -h, w, -h + 6f, z, lw, col, a);
            b.line(w, -h + 6f, w * 0.3f, h * 0.72f, z, lw, col, a);
            b.line(w * 0.3f, h * 0.72f, 0f, h, z, lw, col, a);
            b.line(0f, h, -w * 0.3f, h * 0.72f, z, lw, col, a);
            b.line(-w * 0.3f, h * 0.72f, -w, -h + 6f, z, lw, col, a);
            b.line(-w, -h + 6f, -w + 6f, -h, z, lw, col, a);
        }
        // Chevrons above and below the shield.
        for (int i = 0; i < 4; i++) {
            // The upper chevrons sit at y -52, -61, -70 and -79 with their apex toward negative y.
            // Alpha falls 0.78, 0.61, 0.44, 0.27, and only the first is amber.
            float y = -52f - i * 9f;
            float a = 0.78f - i * 0.17f;
            b.line(-9f, y + 5f, 0f, y, -10f, 1.1f, i == 0 ? amber : ice, a);
            b.line(0f, y, 9f, y + 5f, -10f, 1.1f, i == 0 ? amber : ice, a);
        }
        for (int i = 0; i < 2; i++) {
            // The two lower chevrons point the other way, apex at y+4, with alpha 0.5 then 0.3.
            float y = 54f + i * 9f;
            b.line(-7f, y, 0f, y + 4f, -10f, 0.9f, ice, 0.5f - i * 0.2f);
            b.line(0f, y + 4f, 7f, y, -10f, 0.9f, ice, 0.5f - i * 0.2f);
        }
        // Segmented rail under each info row.
        for (int i = 0; i < count; i++) {
            float y = infoY("scan", i, count);
            float x = infoX("scan", y);
            float w = infoWidth("scan", y);
            // Each row's rail ends 2.2 units further left than the one before, so lower rows get
            // shorter rails and shorter quarter segments. A segment is hot where (i+j)%3==0, e.g.
            // segments 0 and 3 on row 0.
            float rx = x + w / 2f - i * 2.2f;
            b.line(x - w / 2f, y + 13f, rx, y + 13f, 6f, 0.4f, muted, 0.26f);
            float seg = (rx - (x - w / 2f)) / 4f;
            for (int j = 0; j < 4; j++) {
                boolean hot = (i + j) % 3 == 0;
                float sx = x - w / 2f + j * seg;
                b.line(sx, y + 13f, sx + seg * (hot ? 0.52f : 0.3f), y + 13f, 6f, 2f, hot ? amber : ice,
                        hot ? 0.72f : 0.34f);
            }
            b.line(x - w / 2f - 4.5f, y + 13f, x - w / 2f - 1f, y + 13f, 6f, 1.8f, ice, 0.62f);
            b.line(rx, y + 13f, rx + 4f, y + 9f, 6f, 0.42f, muted, 0.3f);
        }
        // Hash-dithered dot field, kept clear of an elliptical area around the centre.
        for (int gy = 0; gy < 13; gy++) {
            for (int gx = 0; gx < 15; gx++) {
                int id = gy * 15 + gx;
                // The cell id is multiplied by a fixed odd constant and the cell is kept when the
                // low three bits are 0..2. That keeps about 3 of every 8 cells, and the pattern is
                // the same on every build.
                if ((id * 2654435761L & 7L) <= 2L) {
                    float x = -244f + gx * 19f;
                    float y = -150f + gy * 25f;
                    // 3364 is 58 squared, so the empty area reaches 58 units vertically and about
                    // 58/√0.55 ≈ 78 units horizontally.
                    if (!(x * x * 0.55f + y * y < 3364f)) {
                        boolean warmDot = (id & 3) == 0;
                        // Depth is 18 + (id*37)%9, spreading the dots over z 18..26. Every fourth
                        // id, where id&3==0, gets a larger, brighter amber dot.
                        dot(b, x, y, 18 + id * 37 % 9, warmDot ? 2.2f : 1.4f, warmDot ? amber : ice,
                                warmDot ? 0.58f : 0.26f);
                    }
                }
            }
        }
        b.line(-252f, -118f, -96f, -118f, 26f, 0.5f, amber, 0.46f);
        dot(b, -252f, -118f, 26f, 3.2f, amber, 0.85f);
        b.line(-238f, 150f, -118f, 150f, 26f, 0.5f, amber, 0.36f);
        dot(b, -238f, 150f, 26f, 2.8f, amber, 0.7f);
        b.line(150f, -92f, 150f, 74f, 26f, 0.5f, ice, 0.26f);
        dot(b, 150f, -92f, 26f, 2.4f, ice, 0.55f);
        // Three threat pips, lit up to the threat level.
        for (int i = 0; i < 3; i++) {
            // threat counts lit pips: 0 or below lights none, and 3 or above lights all three at
            // cy -52, -18 and 16.
            boolean on = i < threat;
            float cx = 112f;
            float cy = -52f + i * 34f;
            // The pip's band and triangle are written around its centre (112, cy). The origin goes
            // back to (0, 0) right after, so the trace dots below are not drawn relative to the
            // last pip.
            b.origin(cx, cy);
            b.band(8.4f, 9.4f, 0f, 360f, -4f, on ? amber : muted, on ? 0.9f : 0.18f);
            b.line(-4.4f, 2.6f, 0f, -4.2f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.line(0f, -4.2f, 4.4f, 2.6f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.line(4.4f, 2.6f, -4.4f, 2.6f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.origin(0f, 0f);
        }
        // Trace samples plotted as dots on an outer arc, pushed outward by their value.
        if (trace != null && trace.length >= 24) {
            for (int i = 0; i < 24; i++) {
                float v = Math.max(0f, Math.min(1f, trace[i]));
                float deg = -100f + i * 200f / 24f;
                float r = 150f + 14f * v;
                dot(b, polarX(r, deg), polarY(r, deg), -12f, 1.8f, v > 0.6f ? amber : ice, 0.24f + 0.52f * v);
            }
        }
        return b.build();
    }

    public static final float[][] RELAY_FANS = {{-126f, -52f, 56f, 182f}, {166f, 202f, 52f, 192f},
            {90f, 158f, 58f, 172f}};
    /**
     * Filled during class initialisation: 12 points, 24 floats, that relayTopPanel walks as a
     * closed outline.
     */
    static final float[] RELAY_BUST = relayBustPoly();
    /**
     * Seven points making a closed plate. Edge 5, from (-80,10) to (-190,14), is the one relayWarm
     * lines with a tilted tick scale.
     */
    static final float[] RELAY_WARM = {-178f, -96f, -112f, -82f, -68f, -54f, -52f, -24f, -53f, 6f,
            -80f, 10f, -190f, 14f};
    public static final float[] RELAY_TILT = {60f, -98f, 136f, -124f, 178f, -88f, 146f, 52f, 122f,
            62f, 64f, 50f, 47f, 29f, 54f, -14f, 50f, -36f};
    public static final float[] RELAY_ARMOUR = {34f, 52f, 44f, 46f, 150f, 38f, 160f, 54f, 156f,
            150f, 130f, 158f, 32f, 154f, 20f, 128f, 20f, 66f};
    static final float[][] RELAY_ARMOUR_SEATS = {{56f, 78f, 0f}, {116f, 74f, 0f}, {50f, 126f, 0f},
            {110f, 122f, 0f}};
    private static final float RELAY_GLASS = 0.07f;

    /** Four fixed corner points followed by eight points on an arc of radius 56 from -52 to -126 degrees. */
    private static float[] relayBustPoly() {
        float[] base = {-97f, -160f, 70f, -180f, 66f, -84f, 38f, -48f};
        float[] xy = new float[base.length + 16];
        System.arraycopy(base, 0, xy, 0, base.length);
        for (int i = 0; i < 8; i++) {
            // Dividing by 7 over i=0..7 puts the first arc point at exactly -52 and the last at
            // exactly -126.
            float a = -52f - 74f * i / 7f;
            xy[base.length + 2 * i] = polarX(56f, a);
            xy[base.length + 2 * i + 1] = polarY(56f, a);
        }
        return xy;
    }

    private static HoloPanelMesh.Mesh radial(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
                                             int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        // A negative count chooses stage 2 and any other count chooses stage 0. The count itself
        // is not passed on.
        return relay(count < 0 ? 2 : 0, s, ratios, ice, muted, rim, warn, crit, meters, trace, speed01, threat, mode);
    }

    public static HoloPanelMesh.Mesh relay(int stage, Style s, float[] ratios, int ice, int muted, int rim, int warn,
                                           int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        int wh = relayMix(ice, 16777215, 0.78f);
        int gr = muted;
        int am = warn;
        int rd = crit;
        // An armour card is drawn only for a non-null, non-empty ratios array.
        boolean card = ratios != null && ratios.length > 0;
        // Stage 0 draws only two faint rings. Stage 1 adds the outer rings, the ring of dots,
        // amber dashes and the icon curves. Stage 2 and above swap the tab for the four data
        // panels.
        if (stage == 0) {
            b.arc(242.7f, 243.3f, -180f, 180f, 18f, gr, 0.22f);
            b.arc(236f, 236.6f, -180f, 180f, 14f, gr, 0.24f);
        } else {
            relayOuter(b, wh, gr, am);
        }
        if (stage >= 2) {
            relayTopPanel(b, wh, gr, ice);
            relayWarm(b, wh, gr, am, meters, trace);
            relayRight(b, wh, gr, am, rd, ice, meters);
            relayChart(b, wh, gr, am, rd, threat);
        } else {
            relayTab(b, wh, gr);
        }
        if (card) {
            relayArmour(b, wh, gr, am, rd, ice, ratios);
        }
        if (stage == 1) {
            b.arc(149.7f, 150.3f, -180f, 180f, 9f, wh, 0.22f);
            // Twelve dots at 15, 45, …, 345 degrees, placed halfway between the 30-degree marks.
            for (int i = 0; i < 12; i++) {
                dot(b, polarX(150f, i * 30f + 15f), polarY(150f, i * 30f + 15f), 9f, 2f, wh, 0.8f);
            }
            // a runs -52, -46, …, 14, giving 12 amber dashes each 3.2 degrees wide.
            for (float a = -52f; a < 16f; a += 6f) {
                b.arc(186f, 187.3f, a, a + 3.2f, 8f, am, 0.58f);
            }
        }
        relayIcons(b, wh, gr, am, rd, threat);
        if (stage >= 1) {
            // Curves from each icon (angle, radius) in toward the hub ring.
            float[][] ic = {{-139f, 78f}, {166f, 73.5f}, {136f, 77.6f}, {98f, 77.3f}};
            // Each curve starts at the icon (r, a), bends through radius (r+63)/2 at a+10 and ends
            // on radius 63 at a+22. The first goes from (78, -139) via (70.5, -129) to (63, -117).
            for (float[] c : ic) {
                float a = c[0];
                float r = c[1];
                relayCurve(b, polarX(r, a), polarY(r, a), polarX((r + 63f) / 2f, a + 10f),
                        polarY((r + 63f) / 2f, a + 10f), polarX(63f, a + 22f), polarY(63f, a + 22f), 4f,
                        0.45f, am, stage == 1 ? 0.62f : 0.48f);
            }
            relayTriangle(b, polarX(70f, 82f), polarY(70f, 82f), 6f, 4f, threat > 0 ? am : wh,
                    threat > 0 ? 0.9f : 0.55f);
        }
        relayHub(b, stage, wh, gr, am);
        return b.build();
    }

    private static void relayOuter(Builder b, int wh, int gr, int am) {
        glowArc(b, 198f, 0.45f, -180f, 180f, 19f, gr, 0.7f);
        glowArc(b, 232f, 0.5f, -180f, 180f, 19f, gr, 0.75f);
        glowArc(b, 240f, 1.1f, -180f, 180f, 18f, wh, 1f);
        glowArc(b, 251f, 0.4f, -180f, 180f, 18f, gr, 0.4f);
        b.arc(200f, 201f, -180f, 180f, 19f, wh, 0.35f);
        b.arc(229f, 230f, -180f, 180f, 19f, wh, 0.3f);
        b.arc(235.5f, 236.5f, -75f, -30f, 18f, wh, 0.6f);
        b.arc(225.5f, 226.5f, 100f, 160f, 19f, wh, 0.5f);
        // The seven spokes run from -80 to 85 degrees in 27.5-degree steps. Each pairs a wh
        // segment at 206..222 with an amber segment at 223.5..229.
        for (int i = 0; i < 7; i++) {
            float a = -80f + i * 27.5f;
            relayRadialGlow(b, 206f, 222f, a, 17f, 4.2f, wh, 0.92f);
            relayRadialGlow(b, 223.5f, 229f, a, 17f, 4.2f, am, 0.95f);
        }
    }

    private static void relayTopPanel(Builder b, int wh, int gr, int ice) {
        float[] xy = RELAY_BUST;
        relayPanel(b, xy, 10f, ice, 1L, wh, 0.9f, gr, 0.5f);
        glowLine(b, xy[2], xy[3], xy[4], xy[5], 10f, 0.6f, wh, 0.45f);
        // Ticks along the first edge, offset along its normal.
        float ex = xy[2] - xy[0];
        float ey = xy[3] - xy[1];
        float el = (float) Math.hypot(ex, ey);
        // (nx, ny) is the edge direction turned 90 degrees and scaled to unit length, so the ticks
        // start 3.6 units off the first edge and stay square to it. k=0..40 gives 41 ticks, and
        // every fifth is longer (5 against 2.4).
        float nx = -ey / el;
        float ny = ex / el;
        for (int k = 0; k <= 40; k++) {
            float t = k / 40f;
            float x = xy[0] + ex * t;
            float y = xy[1] + ey * t;
            float l = k % 5 == 0 ? 5f : 2.4f;
            b.wire(x + nx * 3.6f, y + ny * 3.6f, x + nx * (3.6f + l), y + ny * (3.6f + l), 9.8f, 0.4f, wh,
                    k % 5 == 0 ? 0.55f : 0.32f);
        }
        // Ticks along the closing edge, from the last point back to the first.
        int L = xy.length / 2 - 1;
        float lx = xy[0] - xy[2 * L];
        float ly = xy[1] - xy[2 * L + 1];
        float ll = (float) Math.hypot(lx, ly);
        float mx = -ly / ll;
        float my = lx / ll;
        for (int k = 1; k < 20; k++) {
            float t = k / 20f;
            float x = xy[2 * L] + lx * t;
            float y = xy[2 * L + 1] + ly * t;
            float l = k % 5 == 0 ? 4.5f : 2f;
            b.wire(x + mx * 3.6f, y + my * 3.6f, x + mx * (3.6f + l), y + my * (3.6f + l), 9.8f, 0.4f, wh,
                    k % 5 == 0 ? 0.5f : 0.28f);
        }
        glowLine(b, -42f, -158f, -31f, -158f, 9.6f, 0.6f, wh, 0.8f);
        glowLine(b, 31f, -158f, 42f, -158f, 9.6f, 0.6f, wh, 0.8f);
        b.arc(149.6f, 150.4f, -128f, -108f, 9.8f, wh, 0.25f);
        b.arc(149.6f, 150.4f, -72f, -56f, 9.8f, wh, 0.25f);
        for (int gx = 0; gx < 4; gx++) {
            for (int gy = 0; gy < 3; gy++) {
                dot(b, -84f + gx * 6f, -146f + gy * 6f, 9.8f, 0.9f, wh, 0.42f);
            }
        }
    }

    private static void relayWarm(Builder b, int wh, int gr, int am, float[] meters, float[] trace) {
        float[] xy = RELAY_WARM;
        // Layered films clipped from the left build a gradient across the plate.
        for (int k = 0; k < 6; k++) {
            // The six films use clip values 168, 146, 124, 102, 80 and 58. Where they overlap,
            // their 0.021 alphas add up, so overlap builds the gradient.
            b.film(relayClip(xy, -1f, 0f, 168f - k * 22f), 9.5f, am, 0.021000002f);
        }
        b.film(relayClip(xy, -1f, 0f, 140f), 9.4f, relayMix(am, wh, 0.45f), 0.035f);
        int hot = relayMix(am, wh, 0.35f);
        int dim = relayMix(am, gr, 0.5f);
        float[] in = relayInset(xy, 3f);
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            // j wraps to 0, so edge 6 closes the plate back to its first point. Edges 0 and 1 glow
            // hot, edge 5 glows amber, and the rest are dim wires. The 3-unit inset outline
            // follows the same choice.
            int j = (i + 1) % n;
            float ga = i <= 1 ? 0.9f : i == 5 ? 0.45f : 0f;
            if (ga > 0f) {
                glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 9f, i <= 1 ? 1.4f : 0.9f,
                        i <= 1 ? hot : am, ga);
            } else {
                b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 9f, 0.6f, dim, 0.6f);
            }
            b.wire(in[2 * i], in[2 * i + 1], in[2 * j], in[2 * j + 1], 9f, 0.45f, ga > 0f ? hot : dim,
                    ga > 0f ? ga * 0.7f : 0.35f);
        }
        for (float x = -170f; x <= -60f; x += 10f) {
            b.wire(x, -36f, x, 6f, 9.8f, 0.4f, am, 0.2f);
        }
        for (int k = 0; k <= 22; k++) {
            float x = -80f - 5f * k;
            // x steps from -80 to -190 while y rises from 10 to 14, tracing edge 5 of RELAY_WARM.
            // The 23 ticks sit 1.5 units above it, and every fifth is 4 units tall instead of 2.
            float y = 10f + 4f * (5f * k / 110f);
            b.wire(x, y - 1.5f, x, y - 1.5f - (k % 5 == 0 ? 4 : 2), 9.6f, 0.4f, am, k % 5 == 0 ? 0.5f : 0.3f);
        }
        // Bar chart of the most recent (up to 32) trace samples, newest on the right.
        if (trace != null && trace.length >= 1) {
            // o skips the older samples. For a 50-sample trace, m=32 and samples 18..49 are drawn,
            // the oldest at x = -118.9-31*1.875 ≈ -177.
            int m = Math.min(32, trace.length);
            int o = trace.length - m;
            for (int i = 0; i < m; i++) {
                float v = Math.max(0f, Math.min(1f, trace[o + i]));
                float x = -118.9f - (m - 1 - i) * 1.875f;
                // The 0.6 floor keeps zero-valued samples visible as stubs. Each bar is a wide
                // stroke at z 9.4 with a narrower, brighter core at 9.3, and the newest bar uses
                // wh.
                float h = Math.max(0.6f, 22f * v);
                b.wire(x, 7f, x, 7f - h, 9.4f, 1.3f, i == m - 1 ? wh : am, 1f);
                b.wire(x, 7f, x, 7f - h, 9.3f, 0.7f, relayMix(am, wh, i == m - 1 ? 1f : 0.4f), 1f);
            }
            glowLine(b, -180f, 7.9f, -116f, 7.9f, 9.4f, 0.45f, am, 0.8f);
        }
        // Twenty-cell fill bar for the second meter.
        if (meters != null && meters.length >= 2) {
            // Rounding to twenty cells: a meter of 0.33 gives 6.6, so 7 cells are lit. The cells
            // are 2.2 long at a 3-unit pitch from x -176, the last one ending at -116.8.
            int f = Math.round(20f * Math.max(0f, Math.min(1f, meters[1])));
            for (int i = 0; i < 20; i++) {
                float x = -176f + i * 3f;
                b.wire(x, -19f, x + 2.2f, -19f, 9.4f, 4f, am, i < f ? 1f : 0.25f);
                if (i < f) {
                    b.wire(x, -19f, x + 2.2f, -19f, 9.3f, 2.4f, relayMix(am, wh, 0.35f), 1f);
                }
            }
        }
    }
}
