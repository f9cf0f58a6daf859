/*
 * Builds two line-ribbon station meshes for the Omega board. Each one gives a fresh Builder a
 * fixed sequence of line, band and origin calls and returns what it builds. Both builders take the
 * same inputs: a Style, a row count, ratio, meter and trace arrays, a speed fraction, threat and
 * mode indices, and five packed colours. Per element, the colour is picked by value among ice,
 * muted, rim, warn and crit. Both start with armourBay and bodyFrame, then draw their own
 * elements. Negative indices and null or short arrays make their element disappear instead of
 * failing.
 */
package technologies.next.client;

/**
 * Builders for the Omega board's station meshes: the "raptor" military terminal and the
 * "strata" column, both drawn as line ribbons through a {@link Builder}.
 */
public final class OmegaMesh {

    // ── shared style ───────────────────────────────────────────────────────────
    public record Style(float yaw, float roll, float depth, int rings, int sides, float glass, boolean open,
            boolean beads, String title) {
    }

    /** The military ("raptor") terminal: corner brackets, info rows, a speed tape, ratio strips,
     * meters, two traces, a centre reticle and mode/threat lamps. */
    private static HoloPanelMesh.Mesh military(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit,
            float[] meters, float[] trace, float speed01, int threat, int mode) {
        // A new Builder per call, so nothing carries over between meshes.
        Builder b = new Builder(s);
        b.aspect(0.80F, 1.30F);
        armourBay(b, "raptor", ratios, ice, muted, rim, warn, crit);
        // The frame is drawn only when there are info rows; this variant passes warn where the
        // column passes crit.
        if (count > 0) bodyFrame(b, "raptor", ice, warn);
        // Many elements are placed at fractions of the style depth so they move together when
        // depth changes, while info rows sit at a fixed 8 and the reticle at 0.
        float d = s.depth();
        // corner brackets around the info bay
        float lx = -236F, rx = -52F, ty = -104F, by = 110F;
        // Bit 0 of q picks the left or right edge and bit 1 the top or bottom, and sx/sy turn both
        // arms inward; q=3 gives the corner (-52, 110) with arms reaching to x=-78 and y=90.
        for (int q = 0; q < 4; q++) {
            float x = (q & 1) == 0 ? lx : rx, y = (q & 2) == 0 ? ty : by;
            float sx = (q & 1) == 0 ? 1F : -1F, sy = (q & 2) == 0 ? 1F : -1F;
            b.line(x, y, x + sx * 26F, y, d * 0.20F, 1.0F, ice, 0.80F);
            b.line(x, y, x, y + sy * 20F, d * 0.20F, 1.0F, ice, 0.80F);
        }
        b.line(lx, ty - 8F, rx, ty - 8F, d * 0.20F, 0.6F, muted, 0.35F);
        // header rule above the first info row
        if (count > 0) {
            // The header rule sits 11 units above the first row's y, which infoY derives from the
            // row count.
            float hy = infoY(0, count) - 11F;
            b.line(lx + 8F, hy, rx - 8F, hy, 8.0F, 0.85F, rim, 0.72F);
            b.line(lx + 8F, hy + 3.4F, lx + 38F, hy + 3.4F, 8.0F, 2.0F, ice, 0.85F);
            b.line(rx - 8F, hy, rx - 8F, hy + 7F, 8.0F, 0.6F, rim, 0.5F);
        }
        for (int i = 0; i < count; i++) {
            float y = infoY(i, count);
            b.line(lx + 8F, y + 14F, rx - 8F, y + 14F, 8.0F, 0.35F, muted, 0.30F);
            b.line(lx + 2F, y + 6F, lx + 2F, y + 14F, 8.0F, 0.5F, ice, 0.42F);
            b.line(rx - 46F, y - 7F, rx - 46F, y + 13F, 8.0F, 0.34F, muted, 0.24F);
            // Only the low four bits of i+1 are shown, so row 5 (i=4, binary 0101) lights the
            // second and fourth pips and row 16 lights none.
            for (int j = 0; j < 4; j++) { // row number as four binary pips
                boolean on = ((i + 1) >> (3 - j) & 1) != 0;
                b.line(lx + 10F + j * 3.4F, y - 8.5F, lx + 10F + j * 3.4F, y - 5.2F, 8.0F, 1.5F, on ? ice : muted, on ? 0.62F : 0.16F);
            }
            // A rim-coloured separator goes above every fourth row after the first, so above rows
            // 5, 9 and 13.
            if (i > 0 && i % 4 == 0) b.line(lx + 2F, y - 8F, rx - 8F, y - 8F, 8.0F, 0.6F, rim, 0.5F);
        }
        // tick scale down the left edge: ticks every 8u, every third one large.
        for (int t = -12; t <= 12; t++) {
            float y = t * 8F;
            if (y < ty + 6F || y > by - 6F) continue;
            float len = t % 3 == 0 ? 7F : 3.4F;
            b.line(lx - 2F - len, y, lx - 2F, y, 8.0F, 0.45F, t % 3 == 0 ? ice : muted, t % 3 == 0 ? 0.55F : 0.24F);
        }
        // The speed tape is a vertical rail at x=-34; its 24 ticks are 9.6 apart from -108, and
        // every fourth one is major.
        float tx = -34F;
        b.line(tx, -112F, tx, 118F, d * 0.30F, 0.7F, ice, 0.55F);
        for (int i = 0; i < 24; i++) {
            float y = -108F + i * 9.6F;
            boolean major = i % 4 == 0;
            b.line(tx, y, tx + (major ? 11 : 6), y, d * 0.30F, major ? 0.7F : 0.5F, major ? ice : muted, major ? 0.7F : 0.35F);
        }
        if (speed01 >= 0) { // the live marker climbs the tape
            // A negative speed hides the marker; otherwise the clamped value maps 0 to y=110
            // (bottom), 1 to y=-108 (top) and 0.5 to y=1.
            float y = 110F - Math.max(0, Math.min(1, speed01)) * 218F;
            // These three lines form a triangle whose tip is 9 units left of the tape.
            b.line(tx - 9F, y, tx + 2F, y - 5F, d * 0.34F, 1.0F, ice, 0.95F);
            b.line(tx - 9F, y, tx + 2F, y + 5F, d * 0.34F, 1.0F, ice, 0.95F);
            b.line(tx + 2F, y - 5F, tx + 2F, y + 5F, d * 0.34F, 1.0F, ice, 0.95F);
        }
        // one segmented strip per ratio, with end caps and an underline
        for (int i = 0; i < ratios.length; i++) {
            float y = -72 + i * 34, r = ratios[i];
            int col = tint(r, ice, warn, crit);
            b.line(40F, y - 7F, 40F, y + 7F, d * 0.25F, 0.8F, muted, 0.45F);
            b.line(150F, y - 7F, 150F, y + 7F, d * 0.25F, 0.8F, muted, 0.45F);
            // The twenty cells are 5.2 apart from x=44, and the last one ends at 146.8, inside the
            // end caps at 40 and 150.
            for (int t = 0; t < 20; t++) { // fill as cells
                float x0 = 44F + t * 5.2F;
                // A ratio of 0.42 lights round(8.4)=8 cells; a negative ratio lights none, and
                // values above 1 simply light all twenty.
                boolean on = r >= 0 && t < Math.round(r * 20F);
                b.line(x0, y, x0 + 4F, y, d * 0.25F, 4.4F, on ? col : muted, on ? 0.85F : 0.14F);
            }
            b.line(40F, y + 11F, 110F, y + 11F, d * 0.25F, 0.4F, muted, 0.3F);
        }
        // up to four slim segmented meter bars
        if (meters != null) {
            // Meters beyond the fourth are ignored; rows are 11 apart from y=86.
            for (int i = 0; i < meters.length && i < 4; i++) {
                float y = 86 + i * 11, v = Math.max(0, Math.min(1, meters[i]));
                b.line(40F, y, 106F, y, d * 0.20F, 0.4F, muted, 0.20F);
                for (int t = 0; t < 12; t++) {
                    boolean on = t < Math.round(v * 12F);
                    float x0 = 40F + t * 5.6F;
                    // Colour follows the clamped value: below 0.25 crit, below 0.5 warn, otherwise
                    // ice; 0.3 lights round(3.6)=4 warn segments.
                    b.line(x0, y, x0 + 4.2F, y, d * 0.20F, 2.6F, on ? (v < 0.25F ? crit : v < 0.5F ? warn : ice) : muted, on ? 0.80F : 0.12F);
                }
            }
        }
        // two traces packed into one array: first half on row 0, second half on row 1.
        if (trace != null && trace.length >= 4) {
            // An odd length drops the last reading; with length 10, row 0 plots indices 0–4 and
            // row 1 plots 5–9. The length of at least 4 guarantees each row has two points.
            int half = trace.length / 2;
            for (int row = 0; row < 2; row++) {
                float y0 = -112 + row * 20, x0 = 40F, x1 = 146F, hh = 13F;
                b.line(x0, y0 + hh, x1, y0 + hh, d * 0.20F, 0.35F, muted, 0.28F);
                for (int i = 0; i < half - 1; i++) {
                    float v0 = Math.max(0, Math.min(1, trace[row * half + i]));
                    float v1 = Math.max(0, Math.min(1, trace[row * half + i + 1]));
                    // Points are spread evenly from x=40 to x=146, and a reading of 1 rises the
                    // full 13 units above the row's baseline.
                    b.line(x0 + (x1 - x0) * i / (half - 1F), y0 + hh - v0 * hh,
                            x0 + (x1 - x0) * (i + 1) / (half - 1F), y0 + hh - v1 * hh, d * 0.20F, 0.5F,
                            row == 0 ? ice : rim, 0.8F);
                }
            }
        }
        // centre reticle with corner brackets
        b.line(-20F, 0F, -8F, 0F, 0.0F, 0.8F, ice, 0.85F);
        b.line(8F, 0F, 20F, 0F, 0.0F, 0.8F, ice, 0.85F);
        b.line(0F, -20F, 0F, -8F, 0.0F, 0.8F, ice, 0.85F);
        b.line(0F, 8F, 0F, 20F, 0.0F, 0.8F, ice, 0.85F);
        for (int q = 0; q < 4; q++) {
            float sx = (q & 1) == 0 ? -1F : 1F, sy = (q & 2) == 0 ? -1F : 1F;
            b.line(sx * 26F, sy * 26F, sx * 16F, sy * 26F, 0.0F, 0.7F, rim, 0.6F);
            b.line(sx * 26F, sy * 26F, sx * 26F, sy * 16F, 0.0F, 0.7F, rim, 0.6F);
        }
        // mode: 4 pips, the selected one (clamped to 3) lit.
        if (mode >= 0) for (int i = 0; i < 4; i++) {
            // A mode above 3 lights the last pip; a negative mode hides all four.
            b.line(-20 + i * 13, 56F, -20 + i * 13 + 9, 56F, d * 0.20F, 2.4F, i == Math.min(3, mode) ? ice : muted, i == Math.min(3, mode) ? 0.9F : 0.16F);
        }
        // threat lamps: 3 segments, the first {@code threat} lit, critical at 3 or more.
        if (threat >= 0) for (int t = 0; t < 3; t++) {
            // A threat of 2 lights two warn lamps; 3 or more lights all three in crit.
            b.line(-20 + t * 13, -56F, -20 + t * 13 + 9, -56F, d * 0.20F, 2.4F, t < threat ? (threat >= 3 ? crit : warn) : muted, t < threat ? 0.9F : 0.16F);
        }
        return b.build();
    }

    /** {@code (radius, degrees)} → plate-local xy. */
    private static float[] polar(float r, float deg) {
        // Zero degrees points along +x and 90 along +y, so polar(10, 90) gives roughly (0, 10).
        double a = Math.toRadians(deg);
        return new float[] { r * (float) Math.cos(a), r * (float) Math.sin(a) };
    }

    /** The "strata" column: four stacked panels at different depths holding a status strip,
     * info rows, two level columns, a graph and meter rows, with a tick spine on the right. */
    private static HoloPanelMesh.Mesh column(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
            int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        // Unlike the military terminal, this variant makes no aspect call.
        armourBay(b, "strata", ratios, ice, muted, rim, warn, crit);
        if (count > 0) bodyFrame(b, "strata", ice, crit);
        float lx = -118F, rx = 44F;
        // These depths are fixed and are not scaled by the style depth, so the four panels keep
        // their relative offsets.
        float zHead = 14F, zMain = 0F, zGraph = 8F, zFoot = 18F; // per-panel local z depth
        panel(b, lx, -154F, rx, -116F, zHead, ice, rim, 0.72F);   // header
        panel(b, lx, -108F, rx, 64F, zMain, ice, rim, 0.80F);     // main
        panel(b, lx, 72F, rx, 130F, zGraph, ice, rim, 0.68F);     // graph
        panel(b, lx, 138F, rx, 178F, zFoot, ice, rim, 0.60F);     // footer
        b.line(lx + 6F, -148F, lx + 52F, -148F, zHead, 2.4F, ice, 0.90F);
        b.line(lx + 6F, -142F, lx + 72F, -142F, zHead, 0.5F, muted, 0.45F);
        // The bars read indices length/2 to length/2+15, which a length of at least 32 keeps in
        // range. The 0.05 floor keeps every bar visible, and every fourth bar is drawn in crit.
        if (trace != null && trace.length >= 32) { // 16 bars from the second half of the trace
            for (int i = 0; i < 16; i++) {
                float v = Math.max(0.05F, Math.min(1F, trace[trace.length / 2 + i]));
                float x = rx - 92F + i * 5.6F;
                b.line(x, -121F, x, -121F - 18F * v, zHead, 3.0F, i % 4 == 3 ? crit : ice,
                        i % 4 == 3 ? 0.85F : 0.55F);
            }
            b.line(rx - 94F, -120F, rx - 6F, -120F, zHead, 0.45F, muted, 0.5F);
        }
        // info rows on the main panel
        for (int i = 0; i < count; i++) {
            // This info-row layout uses the variant-tagged infoY, not the two-argument form the
            // military terminal uses.
            float y = infoY("strata", i, count);
            b.line(lx + 8F, y + 13F, rx - 44F, y + 13F, zMain, 0.35F, muted, 0.34F);
            b.line(rx - 44F, y - 7F, rx - 44F, y + 13F, zMain, 0.30F, muted, 0.22F);
            for (int j = 0; j < 4; j++) { // row number as four binary pips
                boolean on = ((i + 1) >> (3 - j) & 1) != 0;
                b.line(lx + 3F, y - 8F + j * 2.6F, lx + (on ? 9.5F : 6F), y - 8F + j * 2.6F, zMain, 0.45F, on ? ice : muted, on ? 0.60F : 0.16F);
            }
        }
        // two level columns filled bottom-up from the first two ratios; slimmer when there are no rows.
        boolean tight = count <= 0;
        for (int i = 0; i < 2; i++) {
            // A missing ratio fills as 0; the fill rises from y=52 by 148·v, so v=0.5 tops out at
            // y=-22, and anything below 0.3 turns crit.
            float x = tight ? rx - 9F + i * 5F : rx - 30F + i * 11, v = ratios != null && ratios.length > i ? Math.max(0, Math.min(1, ratios[i])) : 0F;
            b.line(x, -96F, x, 52F, zMain, tight ? 0.7F : 1.0F, muted, 0.20F);
            b.line(x, 52F, x, 52F - 148F * v, zMain, tight ? 2.4F : 4.2F, v < 0.3F ? crit : ice, 0.8F);
            b.line(x - (tight ? 1.6F : 3F), -98F, x + (tight ? 1.6F : 3F), -98F, zMain, 0.5F, muted, 0.4F);
        }
        // graph: baseline, grid rails and a thick trace line with a rib at every reading.
        if (trace != null && trace.length >= 24) {
            float y0 = 78F, h = 34F, x0 = lx + 10F, x1 = rx - 10F;
            b.line(x0, y0 + h, x1, y0 + h, zGraph, 0.4F, muted, 0.4F);
            for (int i = 0; i < 3; i++) b.line(x0, y0 + h * i / 3F, x1, y0 + h * i / 3F, zGraph, 0.30F, muted, 0.16F);
            for (int i = 0; i < 23; i++) {
                float ax = x0 + (x1 - x0) * i / 23F, bx = x0 + (x1 - x0) * (i + 1) / 23F;
                float ay = y0 + h - h * Math.max(0, Math.min(1, trace[i])), by = y0 + h - h * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(ax, ay, bx, by, zGraph, 0.90F, crit, 0.88F);
                // Each rib marks a segment's start point, so the 24th reading gets no rib.
                b.line(ax - 1.3F, ay, ax + 1.3F, ay, zGraph, 2.2F, crit, 0.70F); // ribs
            }
            for (int i = 0; i < 5; i++) { // five labelled segments under the graph
                float x = x0 + (x1 - x0) * i / 5F;
                b.line(x, y0 + h + 4F, x, y0 + h + 13F, zGraph, 0.35F, muted, 0.34F);
                b.line(x + 3F, y0 + h + 9F, x + (x1 - x0) / 5F - 4F, y0 + h + 9F, zGraph, 1.4F, ice, 0.42F);
            }
        }
        // footer: four meter rows, each a lamp plus 14 segments.
        if (meters != null && meters.length >= 4) {
            for (int i = 0; i < 4; i++) {
                float y = 146 + i * 8, x0 = lx + 22F, x1 = rx - 14F, v = Math.max(0, Math.min(1, meters[i]));
                b.line(lx + 8F, y, lx + 17F, y, zFoot, 0.9F, rim, 0.55F); // lamp
                for (int k = 0; k < 14; k++) {
                    // Each segment spans 0.7 of its pitch, leaving a gap; v=0.5 lights round(7)=7
                    // of the 14 segments in tint(v) colour.
                    float sx = x0 + (x1 - x0) * k / 14F, ex = x0 + (x1 - x0) * (k + 0.7F) / 14F;
                    boolean on = k < Math.round(v * 14F);
                    b.line(sx, y, ex, y, zFoot, 2.0F, on ? tint(v, ice, warn, crit) : muted, on ? 0.82F : 0.14F);
                }
            }
        }
        // the spine: a tick strip riding just beside the panels' right edge.
        float sx = rx + 8F;
        b.line(sx, -156F, sx, 180F, 0.0F, 0.5F, muted, 0.35F);
        for (int i = 0; i < 84; i++) {
            float y = -154F + i * 4F;
            boolean big = i % 7 == 0, hot = i % 11 == 5;
            b.line(sx + 1.5F, y, sx + 1.5F + (big ? 7.5F : 4F), y, 0.0F, big ? 0.9F : 0.55F, hot ? crit : ice, hot ? 0.9F : (big ? 0.6F : 0.3F));
        }
        // This outer rail sits at +11, just past the longest tick's reach of 9.
        b.line(sx + 11F, -156F, sx + 11F, 180F, 0.0F, 0.4F, muted, 0.22F);
        return b.build();
    }

    /**
     * A panel with depth: two chamfered octagonal rims, one at {@code z - T} and one at
     * {@code z + T}, joined by posts at the eight corners and stub posts along the top and
     * bottom edges.
     */
    private static void panel(Builder b, float x0, float y0, float x1, float y1, float z, int ice, int rim, float a) {
        // c is the length cut off each corner to make the octagon.
        float c = 9F;
        float T = 5.5F; // half the rim spacing along panel z
        for (int side = 0; side < 2; side++) {
            // Side 0 is the front rim at z-T at full alpha; side 1 is at z+T.
            float zz = side == 0 ? z - T : z + T;
            float fa = side == 0 ? a : a * 0.62F; // back face recedes darker
            b.line(x0 + c, y0, x1 - c, y0, zz, 0.6F, rim, fa);
            b.line(x1 - c, y0, x1, y0 + c, zz, 0.6F, rim, fa);
            b.line(x1, y0 + c, x1, y1 - c, zz, 0.6F, rim, fa);
            b.line(x1, y1 - c, x1 - c, y1, zz, 0.6F, rim, fa);
            b.line(x1 - c, y1, x0 + c, y1, zz, 0.6F, rim, fa);
            b.line(x0 + c, y1, x0, y1 - c, zz, 0.6F, rim, fa);
            b.line(x0, y1 - c, x0, y0 + c, zz, 0.6F, rim, fa);
            b.line(x0, y0 + c, x0 + c, y0, zz, 0.6F, rim, fa);
        }
        // faint inner strip along the top edge of the front rim
        float gx0 = x0 + c + 3F, gx1 = x1 - c - 3F, bz = z - T;
        b.line(gx0, y0 + 3.2F, gx1, y0 + 3.2F, bz, 0.35F, ice, a * 0.34F);
        // corner posts joining the two rims
        float[][] corner = {{x0 + c, y0}, {x1 - c, y0}, {x1, y0 + c}, {x1, y1 - c},
                {x1 - c, y1}, {x0 + c, y1}, {x0, y1 - c}, {x0, y0 + c}};
        for (float[] q : corner) postZ(b, q[0], q[1], z - T, z + T, ice, a * 0.62F);
        for (int i = 1; i < 5; i++) { // stub posts along the top/bottom edges
            // The stubs sit at four interior fifths between the chamfer ends; for x0=-118, x1=44
            // that span is 144 wide, putting them at -80.2, -51.4, -22.6 and 6.2.
            float x = x0 + c + (x1 - c - x0 - c) * i / 5F;
            postZ(b, x, y0, z - T, z + T, rim, a * 0.26F);
            postZ(b, x, y1, z - T, z + T, rim, a * 0.26F);
        }
    }

    /** A small post at (x, y): four full-circle bands stepped from {@code z0} to {@code z1}, the end ones brighter. */
    private static void postZ(Builder b, float x, float y, float z0, float z1, int c, float a) {
        // Band positions are taken relative to this origin, which is why the post sets it to (x,
        // y) first.
        b.origin(x, y);
        for (int i = 0; i < 4; i++) {
            // t steps through 0, 1/3, 2/3 and 1; with panel's T=5.5 the bands are 11/3 ≈ 3.67
            // apart in z.
            float t = i / 3F, zz = z0 + (z1 - z0) * t;
            // Each band sweeps 0 to 360 degrees; the end bands get 0.9 of the alpha and the middle
            // ones 0.45.
            b.band(0F, 0.85F, 0F, 360F, zz, c, a * (i == 0 || i == 3 ? 0.9F : 0.45F));
        }
        // This always resets to (0, 0), not to any earlier origin, so whatever the builder draws
        // next starts from a zero origin.
        b.origin(0, 0);
    }

}
