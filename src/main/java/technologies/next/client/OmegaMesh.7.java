/*
 * Builds holographic panel meshes as collections of thin glowing line segments and arc bands for
 * two layouts, a chamfered shield and a compact aegis card with a hex emblem. Each layout takes a
 * Style, a palette of packed RGB colours and optional readout arrays (ratios, meters, trace), then
 * issues line, band, ticks and radial calls on one Builder and returns its build() result. The
 * builder's origin is shared state: ring-shaped parts move it to their own centre and must reset
 * it to (0,0) before absolute-coordinate drawing resumes. Missing or too-short readout arrays skip
 * their section rather than failing, and every readout value is clamped to 0..1 before use.
 */
package technologies.next.client;
import java.util.Arrays;

/**
 * Holds only static drawing routines and the Style record, so it has no instance state.
 */
public final class OmegaMesh {

    /**
     * Parameters handed to every Builder; of these, the shown layouts read depth() directly,
     * scaling it by 0.2 as the base push for most strokes.
     */
    public record Style(float yaw, float roll, float depth, int rings, int sides,
                        float glass, boolean open, boolean beads, String title) {}

    /** Keeps the part of the polygon inside the half plane nx*x + ny*y >= d. */
    private static float[] relayClip(float[] xy, float nx, float ny, float d) {
        // Clips one edge at a time against the half plane. Each edge emits at most two points (the
        // kept start vertex and one crossing), so the output buffer of twice the input length
        // cannot overflow. A polygon entirely outside returns an empty array, and an empty input
        // loops zero times.
        int n = xy.length / 2;
        int m = 0;
        float[] o = new float[xy.length * 2];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = xy[2 * i], ay = xy[2 * i + 1], bx = xy[2 * j], by = xy[2 * j + 1];
            float da = nx * ax + ny * ay - d, db = nx * bx + ny * by - d;
            if (da >= 0) { o[m++] = ax; o[m++] = ay; }
            // The signs differ only when the edge crosses the line. Then da - db is never zero,
            // and t = da / (da - db) is the crossing fraction: da = 2, db = -2 gives t = 0.5, the
            // edge midpoint.
            if ((da >= 0) != (db >= 0)) {
                float t = da / (da - db);
                o[m++] = ax + (bx - ax) * t;
                o[m++] = ay + (by - ay) * t;
            }
        }
        return Arrays.copyOf(o, m);
    }

    private static float[] relayFan(float a0, float a1, float r0, float r1) {
        // Step a few degrees at a time so a fan reads as a fan, not a chord.
        int n = Math.max(2, (int) Math.ceil((a1 - a0) / 6f));
        // Outer arc forward at r1, then inner arc backward at r0, so the points form one closed
        // ring-sector outline that relayClip can take as a polygon.
        float[] xy = new float[(n + 1) * 4];
        for (int i = 0; i <= n; i++) {
            float a = a0 + (a1 - a0) * i / n;
            xy[2 * i]     = polarX(r1, a);
            xy[2 * i + 1] = polarY(r1, a);
        }
        for (int i = 0; i <= n; i++) {
            float a = a1 - (a1 - a0) * i / n;
            xy[2 * (n + 1 + i)]     = polarX(r0, a);
            xy[2 * (n + 1 + i) + 1] = polarY(r0, a);
        }
        return xy;
    }

    private static int relayTint(float wipe01, int white, int amber, int red) {
        // Negative wipes fall through to white; [0, 0.25) gives red and [0.25, 0.5) amber, so 0.3
        // yields amber and 0.5 or more yields white.
        if (wipe01 >= 0 && wipe01 < 0.25f) return red;
        if (wipe01 >= 0 && wipe01 < 0.5f) return amber;
        return white;
    }

    private static int relayMix(int a, int b, float t) {
        // Interpolates each 8-bit channel separately and drops the top byte. Black to 0xFF0000 at
        // t = 0.5 gives round(127.5) = 128, i.e. 0x800000.
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Rules a quadratic bezier from start to end through the control point in ten steps. */
    private static void relayCurve(Builder b,
                                   float x0, float y0, float cx, float cy, float x1, float y1,
                                   float pushZ, float thickness, int color, float intensity) {
        // Ten chords from the previous point to the next; with t = 0.5 the point is 0.25 start +
        // 0.5 control + 0.25 end.
        int n = 10;
        float px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float u = 1 - t;
            float x = u * u * x0 + 2 * u * t * cx + t * t * x1;
            float y = u * u * y0 + 2 * u * t * cy + t * t * y1;
            b.line(px, py, x, y, pushZ, thickness, color, intensity);
            px = x;
            py = y;
        }
    }

    /** Traces an ellipse rotated by the given degrees. */
    private static void relayEllipse(Builder b, float cx, float cy, float rx, float ry,
                                     float rot, float pushZ, float thickness, int color, float intensity) {
        // Twenty-four 15 degree steps. The loop runs to i == n so the last point lands back on the
        // first and closes the outline; i == 0 only seeds the previous point.
        int n = 24;
        double r = Math.toRadians(rot);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        float px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            double t = 2 * Math.PI * i / n;
            float ex = rx * (float) Math.cos(t), ey = ry * (float) Math.sin(t);
            // Standard 2D rotation of the axis-aligned ellipse point (ex, ey) by rot degrees, then
            // offset to the centre.
            float x = cx + ex * cs - ey * sn, y = cy + ex * sn + ey * cs;
            if (i > 0) b.line(px, py, x, y, pushZ, thickness, color, intensity);
            px = x;
            py = y;
        }
    }

    private static void relayTriangle(Builder b, float x, float y, float r, float pushZ, int color, float intensity) {
        // Apex at (x, y - r), base at y + 0.8r spanning x - r to x + r, always at stroke width
        // 0.7.
        b.line(x - r, y + r * 0.8f, x, y - r, pushZ, 0.7f, color, intensity);
        b.line(x, y - r, x + r, y + r * 0.8f, pushZ, 0.7f, color, intensity);
        b.line(x + r, y + r * 0.8f, x - r, y + r * 0.8f, pushZ, 0.7f, color, intensity);
    }

    // === Shield: a chamfered panel with edge teeth, a corner dial, a lower dial,
    // meter bars, ratio columns, a trace graph, threat pips and mode pips. ===
    private static HoloPanelMesh.Mesh shield(Style s, int count, float[] ratios, int cyan, int blue,
                                             int arc, int amber, int red, float[] meters, float[] trace,
                                             float durability, int status, int variant, boolean dense) {
        // The armour bay and, when there are info rows, the body frame are laid down before the
        // shield's own strokes.
        Builder b = new Builder(s);
        armourBay(b, "relay", ratios, cyan, blue, arc, amber, red);
        if (count > 0) bodyFrame(b, "relay", cyan, amber);
        float d = s.depth();
        // Panel box in panel units: left and right walls, top y, height and chamfer size.
        // Everything below is placed relative to these, e.g. the bottom edge at t + h = 122.
        float lt = -232, rt = -38, t = -116, h = 238, cut = 42;
        // Silhouette: a chamfered outline traced as line runs, with a fainter
        // copy pushed behind it.
        float[][] seg = {
                {lt, t + 18}, {lt + 22, t},                 {lt + 22, t},                 {rt - cut, t},
                {rt - cut, t}, {rt, t + cut},                 {rt, t + cut},                 {rt, t + h - 26},
                {rt, t + h - 26}, {rt - 30, t + h},             {rt - 30, t + h},             {lt + 16, t + h},
                {lt + 16, t + h}, {lt, t + h - 20},             {lt, t + h - 20},             {lt, t + 18}
        };
        // seg holds start/end pairs, so stepping by two draws eight edges; each is drawn again 6
        // units further back, thinner and dimmer.
        for (int i = 0; i < seg.length; i += 2) {
            b.line(seg[i][0], seg[i][1], seg[i + 1][0], seg[i + 1][1], d * 0.2f, 0.85f, cyan, 0.7f);
            b.line(seg[i][0], seg[i][1], seg[i + 1][0], seg[i + 1][1], d * 0.2f + 6f, 0.45f, blue, 0.26f);
        }
        // Small dial near the top-right chamfer, then tick teeth on the left and top edges.
        b.origin(rt - 20, t + 20);
        b.band(11.4f, 12.2f, -150, 110, d * 0.2f, cyan, 0.7f);
        b.band(14.0f, 14.5f, -120, 60, d * 0.2f + 5f, arc, 0.34f);
        b.ticks(9.6f, 2.2f, -150, 110, dense ? 18 : 10, d * 0.2f, cyan, 0.55f);
        b.origin(0, 0);
        int ticks = dense ? 58 : 40;
        for (int i = 0; i < ticks; i++) {
            // f runs 0..1 over ticks - 1 gaps, so with 40 ticks the spacing is 222 / 39, about 5.7
            // units, and every fifth tick is a longer cyan major.
            float f = (float) i / (ticks - 1), y = t + 8 + (h - 16) * f;
            boolean major = i % 5 == 0;
            b.line(lt - (major ? 7.5f : 3.6f), y, lt - 1.2f, y, d * 0.2f, major ? 0.62f : 0.38f,
                    major ? cyan : blue, major ? 0.55f : 0.24f);
        }
        for (int i = 0; i < ticks / 2; i++) {
            // With 20 ticks the x range is lt + 24 to lt + 24 + 122, i.e. -208 to -86, stopping
            // short of the chamfer; every fourth tick is major.
            float f = (float) i / (ticks / 2 - 1), x = lt + 24 + (rt - cut - lt - 30) * f;
            boolean major = i % 4 == 0;
            b.line(x, t - (major ? 6.5f : 3.2f), x, t - 1f, d * 0.2f, major ? 0.55f : 0.34f,
                    major ? cyan : blue, major ? 0.48f : 0.2f);
        }
        // Underline, marker and divider for each info row of the "draft" layout.
        for (int i = 0; i < count; i++) {
            float y = infoY("draft", i, count), iw = infoWidth("draft", y), x = infoX("draft", y);
            b.line(x - iw / 2f, y + 13f, x + iw / 2f, y + 13f, d * 0.2f, 0.35f, blue, 0.28f);
            // Every fourth row's marker is amber and brighter, starting with row 0.
            b.line(x - iw / 2f - 5.5f, y + 9f, x - iw / 2f - 1.5f, y + 9f, d * 0.2f, 2.0f, i % 4 == 0 ? amber : cyan, i % 4 == 0 ? 0.8f : 0.36f);
            b.line(x + iw / 2f - 38f, y - 7f, x + iw / 2f - 38f, y + 13f, d * 0.2f, 0.3f, blue, 0.2f);
        }
        // Lower dial: three stacked arc bands on their own centre, ticks and five spokes.
        b.origin(rt + 52, t + h + 4);
        // Radii step 34, 43, 52, each band 0.8 thick and 5 units further back; the middle band is
        // cyan.
        for (int k = 0; k < 3; k++) b.band(34 + k * 9, 34.8f + k * 9, 176, 268, d * 0.2f + k * 5, k == 1 ? cyan : blue, 0.42f - k * 0.08f);
        b.ticks(30.0f, 3.4f, 178, 266, dense ? 26 : 16, d * 0.2f, cyan, 0.46f);
        for (int k = 0; k < 5; k++) {
            // Spokes at 182, 202, 222, 242 and 262 degrees; the middle one (k == 2, 222 degrees)
            // is amber.
            float a = 182 + k * 20;
            b.radial(60, 68, a, d * 0.2f, 1.6f, k == 2 ? amber : cyan, k == 2 ? 0.85f : 0.42f);
        }
        // Shared origin back to the centre before the meter and gate rows.
        b.origin(0, 0);
        // Meter deck: four segmented bars near the bottom-left.
        if (meters != null && meters.length >= 4)
            for (int i = 0; i < 4; i++) {
                // Bars sit at y = 106, 97, 88, 79 upward from the bottom, each 128 units long.
                float y = t + h - 16 - i * 9, x0 = lt + 26, x1 = lt + 26 + 128, f = Math.max(0, Math.min(1, meters[i]));
                b.line(x0 - 6, y, x0 - 2, y, d * 0.2f, 0.8f, arc, 0.5f);
                int seg2 = dense ? 20 : 14;
                for (int k = 0; k < seg2; k++) {
                    // Each segment fills 70 % of its slot, leaving a gap before the next.
                    float x = x0 + (x1 - x0) * k / seg2, x2 = x0 + (x1 - x0) * (k + 0.7f) / seg2;
                    // With f = 0.5 and 14 segments, round(7) lights the first 7.
                    boolean on = k < Math.round(f * seg2);
                    b.line(x, y, x2, y, d * 0.2f, 2.1f, on ? tint(f, cyan, amber, red) : blue, on ? 0.85f : 0.14f);
                }
            }
        // Up to four ratio columns on the right wall.
        if (ratios != null) for (int i = 0; i < ratios.length && i < 4; i++) {
            // The column spacing depends on readout(count): 6 units in one case, 9 in the other.
            float x = readout(count) ? rt - 8 - i * 6f : rt - 12 - i * 9f, f = Math.max(0, Math.min(1, ratios[i]));
            b.line(x, t + cut + 8, x, t + h - 34, d * 0.2f, 0.9f, blue, 0.16f);
            // Columns grow upward from y = 88 toward y = -66, a 154-unit run, so f = 0.5 puts the
            // top at y = 11.
            b.line(x, t + h - 34, x, t + h - 34 - (t + h - 34 - (t + cut + 8)) * f, d * 0.2f, readout(count) ? 2.4f : 3f, tint(f, cyan, amber, red), 0.82f);
        }
        // Trace graph below the bottom edge, with a baseline.
        if (trace != null && trace.length >= 24) {
            // Only the first 24 samples are used: 23 segments at 7.4 units each, 170.2 in total,
            // matching the baseline length.
            for (int i = 0; i < 23; i++) {
                float x0 = lt + 18 + i * 7.4f, x1 = lt + 18 + (i + 1) * 7.4f;
                // y = 138 - 11 * v, so a full sample rises 11 units above its floor.
                float y0 = t + h + 16 - 11 * Math.max(0, Math.min(1, trace[i])), y1 = t + h + 16 - 11 * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(x0, y0, x1, y1, d * 0.2f, 0.7f, cyan, 0.5f);
            }
            b.line(lt + 18, t + h + 17, lt + 18 + 170.2f, t + h + 17, d * 0.2f, 0.35f, blue, 0.22f);
        }
        // Threat pips on the top edge.
        for (int i = 0; i < 3; i++) {
            // status counts lit pips: 2 lights two amber pips, 3 or more lights all three red, and
            // 0 or less lights none.
            boolean on = i < status;
            b.line(rt - cut - 34 + i * 11, t + 10, rt - cut - 26 + i * 11, t + 10, d * 0.2f, 2.2f, on ? (status >= 3 ? red : amber) : blue, on ? 0.9f : 0.15f);
        }
        // Mode pips along the bottom edge.
        for (int i = 0; i < 4; i++) {
            // variant 0..3 lights exactly one pip; any other value leaves all four dim.
            boolean on = i == variant;
            b.line(lt + 28 + i * 11, t + h - 4, lt + 36 + i * 11, t + h - 4, d * 0.2f, 2.0f, on ? cyan : blue, on ? 0.85f : 0.14f);
        }
        return b.build();
    }

    /** Marks each vertex with a small dot at two depths and joins neighbouring vertices. */
    private static void tilePosts(Builder b, float[] hexXY, float z, float depth, int color, float intensity) {
        // An odd trailing coordinate is ignored.
        int n = hexXY.length / 2;
        for (int i = 0; i < n; i++) {
            float x = hexXY[i * 2], y = hexXY[i * 2 + 1];
            b.origin(x, y);
            for (int k = 0; k < 2; k++) {
                float cz = z + depth * k;
                // Inner radius 0 with outer 0.55 over the full circle draws a dot; the back copy
                // at z + depth is drawn at 55 % intensity.
                b.band(0, 0.55f, 0, 360, cz, color, intensity * (k == 0 ? 1f : 0.55f));
            }
            // The origin is reset before the edge, which is drawn from the vertex coordinates
            // themselves rather than offsets.
            b.origin(0, 0);
            // Wraps to vertex 0, so the last edge closes the outline; edges sit at the back depth.
            int j = (i + 1) % n;
            b.line(x, y, hexXY[j * 2], hexXY[j * 2 + 1], z + depth, 0.28f, color, intensity * 0.42f);
        }
    }

    // === Aegis: corner brackets, two plates, the hex emblem, a spoked ring,
    // meter columns, a trace graph and threat pips. ===
    private static HoloPanelMesh.Mesh aegis(Style s, int count, float[] ratios, int cyan, int blue,
                                            int arc, int amber, int red, float[] meters, float[] trace,
                                            float durability, int status, int variant) {
        Builder b = new Builder(s);
        armourBay(b, "mini", ratios, cyan, blue, arc, amber, red);
        int heat = amber;
        // Anchor for the elbows, the plates' y positions, the meter columns, the trace and the
        // pips.
        float cx = -96, cy = 6;
        if (count > 0) bodyFrame(b, "mini", cyan, heat);
        elbow(b, cx + 30, cy - 98, cx + 96, cy - 122, cyan, blue);
        elbow(b, cx + 58, cy + 6, cx + 104, cy + 44, cyan, blue);
        if (count > 0) elbow(b, cx - 40, cy - 58, cx - 150, cy - 92, cyan, blue);
        plateSmall(b, 96f, cy - 140, 58f, 26f, cyan, blue, heat, true);
        plateSmall(b, 104f, cy + 30, 50f, 22f, cyan, blue, heat, false);
        // -1 marks a missing value so hexIcon draws only that sector's spoke. status / 3f maps
        // 0..3 pips onto 0..1, e.g. 2 gives about 0.67.
        hexIcon(b, 126f, cy - 46, ratios != null && ratios.length > 0 ? ratios[0] : -1f,
                meters != null && meters.length > 2 ? meters[2] : -1f, status / 3f,
                cyan, blue, heat, red);
        // Spoked ring at the lower left.
        b.origin(-198f, cy + 72);
        b.band(22.0f, 22.6f, 0, 360, 6f, cyan, 0.52f);
        for (int i = 0; i < 44; i++) {
            // 44 steps of 8.2 degrees cover 352.6 degrees. Spoke length varies as 23 + ((i * 37) %
            // 11) * 1.4, so i = 1 gives 28.6, while i = 0 is zero-length.
            float a = i * 8.2f, r2 = 23 + ((i * 37) % 11) * 1.4f;
            b.radial(23, r2, a, 6f, 0.42f, i % 5 == 0 ? heat : cyan, i % 5 == 0 ? 0.7f : 0.28f);
        }
        b.origin(0, 0);
        for (int i = 0; i < count; i++) {
            float y = infoY("mini", i, count), x = infoX("mini", y), iw = infoWidth("mini", y);
            b.line(x - iw / 2f, y + 13f, x + iw / 2f, y + 13f, 4f, 0.32f, blue, 0.24f);
            // Every third info row gets a brighter heat-coloured marker.
            b.line(x - iw / 2f - 5f, y + 9f, x - iw / 2f - 1.4f, y + 9f, 4f, 1.9f, i % 3 == 0 ? heat : cyan, i % 3 == 0 ? 0.78f : 0.34f);
        }
        // Four vertical meter columns.
        if (meters != null && meters.length >= 4)
            for (int i = 0; i < 4; i++) {
                // Columns at x = 34, 43, 52 and 61, each 14 rungs stacked upward from y = 70 in
                // 8-unit steps.
                float x = 34 + i * 9, f = Math.max(0, Math.min(1, meters[i]));
                for (int k = 0; k < 14; k++) {
                    float y = cy + 64 - k * 8;
                    boolean on = k < Math.round(f * 14);
                    b.line(x - 3, y, x + 3, y, 4f, 1.8f, on ? tint(f, cyan, heat, red) : blue, on ? 0.82f : 0.12f);
                }
            }
        if (trace != null && trace.length >= 24)
            for (int i = 0; i < 23; i++) {
                float x0 = cx - 80 + i * 6.4f, x1 = cx - 80 + (i + 1) * 6.4f;
                // y = 162 - 12 * v; the graph starts at x = -176 and steps 6.4 units.
                float y0 = cy + 156 - 12 * Math.max(0, Math.min(1, trace[i])), y1 = cy + 156 - 12 * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(x0, y0, x1, y1, 4f, 0.65f, cyan, 0.46f);
            }
        // Threat pips.
        for (int i = 0; i < 3; i++) {
            boolean on = i < status;
            // Pips are dots at x = -118, -96 and -74 on y = -126; lit ones grow from radius 1.8 to
            // 3.2.
            b.origin(cx - 22 + i * 22, cy - 132);
            b.band(0, on ? 3.2f : 1.8f, 0, 360, 10f, on ? (status >= 3 ? red : heat) : blue, on ? 0.9f : 0.16f);
            b.origin(0, 0);
        }
        return b.build();
    }

    /** Hexagonal emblem: two hex rings, four claws, three sector gauges and a
     *  core coloured by the average of the non-negative values. */
    private static void hexIcon(Builder b, float cx, float cy, float dur, float allo, float risk,
                                int cyan, int blue, int heat, int red) {
        // All emblem geometry below is relative to (cx, cy).
        b.origin(cx, cy);
        float[] vals = {dur, allo, risk};
        int[] cols = {cyan, heat, red};
        float R = 48f;
        // Hexagon and a fainter, larger copy behind it, each edge trimmed at both ends.
        for (int ring = 0; ring < 2; ring++) {
            float r = ring == 0 ? R : R + 7.5f;
            float z = ring == 0 ? 0 : -6, a = ring == 0 ? 0.8f : 0.3f, th = ring == 0 ? 1.4f : 0.55f;
            for (int i = 0; i < 6; i++) {
                // Vertices at 30 + 60i degrees. Each edge is trimmed to its middle 76 % (12 % off
                // each end), leaving gaps at the corners.
                float d0 = 30 + i * 60, d1 = d0 + 60;
                float x0 = polarX(r, d0), y0 = polarY(r, d0), x1 = polarX(r, d1), y1 = polarY(r, d1);
                b.line(x0 + (x1 - x0) * 0.12f, y0 + (y1 - y0) * 0.12f, x0 + (x1 - x0) * 0.88f, y0 + (y1 - y0) * 0.88f, z, th, cyan, a);
            }
        }
        // Four claws reach from R + 2.5 to R + 11 at these fixed angles, set back at z = -6.
        float[] angles = {38, 104, 196, 292};
        for (float d : angles)
            b.line(polarX(R + 2.5f, d), polarY(R + 2.5f, d), polarX(R + 11, d), polarY(R + 11, d), -6f, 1.1f, heat, 0.62f);
        // Three sectors, each a 5-step gauge with a small glyph; a negative value
        // leaves only the sector's spoke.
        for (int s = 0; s < 3; s++) {
            // Sectors start at 30, 150 and 270 degrees. The gauge bands cover a0 + 9 to a0 + 111,
            // leaving a 9 degree margin on each side of the 120 degree sector.
            float a0 = 30 + s * 120;
            b.radial(19, R - 2, a0, 2f, 1.5f, cyan, 0.58f);
            float v = vals[s];
            if (v < 0) continue;
            // v = 0.5 gives round(2.5) = 3 lit bands out of five; values above 1 light all five.
            int steps = 5, lit = Math.round(Math.max(0, Math.min(1, v)) * steps);
            for (int k = 0; k < steps; k++) {
                float r0 = 21.5f + k * 5f, r1 = r0 + 3.4f;
                boolean on = k < lit;
                // Lit bands are pulled forward progressively (-2, -4.2, ...) and unlit ones pushed
                // back (8, 11.4, ...), so fill reads as depth as well as colour.
                float z = on ? -2 - k * 2.2f : 8 + k * 3.4f;
                b.band(r0, r1, a0 + 9, a0 + 111, z, on ? cols[s] : blue, on ? 0.88f - k * 0.07f : 0.1f);
            }
            // Glyph sits at radius 39, in the middle of the sector's angle.
            float mx = polarX(R - 9, a0 + 60), my = polarY(R - 9, a0 + 60);
            switch (s) {
                case 0 -> { // triangle
                    b.line(mx - 3.4f, my - 3, mx + 3.4f, my - 3, -10, 0.9f, cols[0], 0.9f);
                    b.line(mx + 3.4f, my - 3, mx, my + 4, -10, 0.9f, cols[0], 0.9f);
                    b.line(mx, my + 4, mx - 3.4f, my - 3, -10, 0.9f, cols[0], 0.9f); }
                case 1 -> { // zigzag
                    b.line(mx - 2, my - 4, mx + 1, my - 0.5f, -10, 1.0f, cols[1], 0.9f);
                    b.line(mx + 1, my - 0.5f, mx - 1, my + 0.5f, -10, 1.0f, cols[1], 0.9f);
                    b.line(mx - 1, my + 0.5f, mx + 2, my + 4, -10, 1.0f, cols[1], 0.9f); }
                default -> { // flipped triangle
                    b.line(mx - 3.4f, my + 3, mx + 3.4f, my + 3, -10, 0.9f, cols[2], 0.9f);
                    b.line(mx + 3.4f, my + 3, mx, my - 4, -10, 0.9f, cols[2], 0.9f);
                    b.line(mx, my - 4, mx - 3.4f, my + 3, -10, 0.9f, cols[2], 0.9f); }
            }
        }
        // Core hexagons coloured by the average of the non-negative values.
        float sum = 0; int n = 0;
        // Negative entries are missing values and are left out of the average.
        for (float v : vals) if (v >= 0) { sum += v; n++; }
        // With no values at all the core defaults to 1, i.e. cyan. Example: dur 0.9, allo -1, risk
        // 0.2 averages to 0.55, giving heat.
        float agg = n == 0 ? 1 : sum / n;
        int aggCol = agg < 0.34f ? red : agg < 0.67f ? heat : cyan;
        for (int s = 0; s < 6; s++) {
            float d0 = 30 + s * 60, d1 = d0 + 60;
            // Two concentric core hexagons of radius 13 and 7.5, pushed forward to -16 and -21.
            b.line(polarX(13, d0), polarY(13, d0), polarX(13, d1), polarY(13, d1), -16f, 1.9f, aggCol, 0.96f);
            b.line(polarX(7.5f, d0), polarY(7.5f, d0), polarX(7.5f, d1), polarY(7.5f, d1), -21f, 1.1f, aggCol, 0.55f);
        }
        // Restores the shared origin so drawing after the emblem is not offset by its centre.
        b.origin(0, 0);
    }

    private static void hoop(Builder b, float cx, float cy, float r, float z, int color, float intensity, float flat) {
        // Twenty segments of 18 degrees each.
        int n = 20;
        for (int i = 0; i < n; i++) {
            float d0 = 360f * i / n, d1 = 360f * (i + 1) / n;
            // flat squashes y: 0 keeps a circle, 0.5 halves its height, and 1 collapses it to a
            // line.
            float x0 = polarX(r, d0), y0 = polarY(r, d0) * (1 - flat), x1 = polarX(r, d1), y1 = polarY(r, d1) * (1 - flat);
            // The test uses the unflattened polarY value, so segments on its positive side are
            // dimmed to 55 %.
            float behind = polarY(r, d0) > 0 ? 0.55f : 1f;
            // z shifts by half the unflattened y, so for r = 10 the ring tilts through z - 5 to z
            // + 5.
            b.line(cx + x0, cy + y0, cx + x1, cy + y1, z + polarY(r, d0) * 0.5f, 0.45f, color, intensity * behind);
        }
    }

}
