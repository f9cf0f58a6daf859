package technologies.next.client;

import java.util.Arrays;

/**
 * The map frame and the per-group marker meshes, built as {@link OmegaMesh} line and band
 * geometry, plus the fit and melt helpers used to size and fade the hologram.
 */
public final class HoloMapFrameMesh {

    private HoloMapFrameMesh() {}

    /** Depth of the scan slab, in units of {@code u}. */
    private static final float SLAB_T = 5.5f;
    /** Bowl tessellation counts. */
    private static final int BOWL_CIRCLES = 12, BOWL_STEPS = 48;
    /** Rim offset outside the edge and drop below the top, in units of {@code u}. */
    private static final float RIM_OUT = 4.5f, RIM_LIFT = 0.6f;

    /** Amber ticks on the rim, the slab top and the bowl: world-fixed compass angles (°). */
    private static final float[]
            RIM_AMBER  = {17, 74, 141, 208, 302},
            SLAB_AMBER = {23, 88, 149, 221, 310},
            BOWL_AMBER = {31, 97, 172, 268};

    /** The whole frame as one mesh: the shape's layers, the stack hoops turned by {@code clock}, and the rim. */
    public static HoloPanelMesh.Mesh build(String key, float edge, float halfHeight, float u, float domeRadius,
                                           float clock, float alpha, float frameAlpha, int ice, int muted, int rim,
                                           int warn, int crit) {
        OmegaMesh.Builder b = new OmegaMesh.Builder(FLAT);
        // A null key becomes "", which reaches every default branch: the stack, the spinning hoops
        // and the tick rim.
        String k = key == null ? "" : key;
        float h = halfHeight;
        // The same builder is passed as both layers, so the sphere and the dimmed shapes land in
        // one mesh.
        frame(b, b, k, edge, h, u, domeRadius, alpha, frameAlpha, ice, rim, warn);
        if (spins(k)) {
            // The hoops are drawn at phase clock × rate. parts() builds them at phase 0 instead,
            // leaving rotation to the caller.
            stackSpin(b, 0, edge, h, u, clock * STACK_SPIN[0], frameAlpha, ice);
            stackSpin(b, 1, edge, h, u, clock * STACK_SPIN[1], frameAlpha, ice);
        }
        rim(b, k, edge, h, u, alpha, ice, warn);
        return b.build();
    }

    /** Spin direction + angular-rate multipliers for the two stack hoops (outer primary,
     *  inner counter). Applied by {@link #stackSpin}. */
    public static final float[] STACK_SPIN = {0.10f, -0.15f};

    /** The frame split into separately drawn layers: {@code dimmed} and {@code plain} base meshes,
     *  and the stack hoops in {@code spin}, each turning at its {@code spinRate} multiplier. */
    public record Parts(HoloPanelMesh.Mesh dimmed, HoloPanelMesh.Mesh plain, HoloPanelMesh.Mesh[] spin,
                        float[] spinRate) {}

    private static final HoloPanelMesh.Mesh[] NO_SPIN = new HoloPanelMesh.Mesh[0];
    private static final float[] NO_RATE = new float[0];

    public static Parts parts(String key, float edge, float halfHeight, float u,
                              float domeRadius, int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Builder dim = new OmegaMesh.Builder(FLAT),
                plain = new OmegaMesh.Builder(FLAT);
        String k = key == null ? "" : key;
        float h = halfHeight;
        // Alphas are 1 here; the caller applies fade when it draws the parts.
        frame(dim, plain, k, edge, h, u, domeRadius, 1.0f, 1.0f, ice, rim, warn);
        rim(plain, k, edge, h, u, 1.0f, ice, warn);
        // Shapes without hoops share the empty arrays.
        if (!spins(k)) return new Parts(dim.build(), plain.build(), NO_SPIN, NO_RATE);
        // Spin layers are built at phase 0; the caller rotates them at spinRate.
        HoloPanelMesh.Mesh[] spin = new HoloPanelMesh.Mesh[STACK_SPIN.length];
        for (int i = 0; i < spin.length; i++) {
            OmegaMesh.Builder sb = new OmegaMesh.Builder(FLAT);
            stackSpin(sb, i, edge, h, u, 0f, 1f, ice);
            spin[i] = sb.build();
        }
        // The rates are cloned so a caller cannot alter the shared STACK_SPIN.
        return new Parts(dim.build(), plain.build(), spin, STACK_SPIN.clone());
    }

    private static final OmegaMesh.Style FLAT = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");

    /** Shapes drawn without a frame: nano and scan. */
    public static boolean frameless(String key) {
        return switch (key == null ? "" : key) {
            case "nano", "scan" -> true;
            case "plain", "clean", "apex", "ginsu", "shotgun", "draft", "relay", "mini", "ghost", "raptor",
                    "monocle" -> false;
            // Only nano and scan return true; unknown keys are framed.
            default -> false;
        };
    }

    /** The shape selector: the sphere goes to {@code plain}, every other shape to {@code dimmed}. */
    private static void frame(OmegaMesh.Builder dimmed, OmegaMesh.Builder plain, String k,
                              float edge, float h, float u, float domeRadius, float alpha, float frameAlpha,
                              int ice, int rim, int warn) {
        switch (k) {
            case "draft", "relay" -> bowl(dimmed, domeRadius, h, u, frameAlpha, ice, warn);
            case "scan" -> slab(dimmed, edge, h, u, frameAlpha, ice, rim, warn);
            case "shotgun", "ginsu", "mini" -> disc(dimmed, edge, h, u, frameAlpha, ice);
            case "raptor", "ghost", "nano" -> sphere(plain, edge, h, u, alpha, ice);      // translucent shell
            case "plain", "clean", "apex", "monocle" -> stack(dimmed, edge, h, u, frameAlpha, ice);
            default -> stack(dimmed, edge, h, u, frameAlpha, ice);
        }
    }

    /** Whether the shape carries the two spinning stack hoops. */
    private static boolean spins(String k) {
        return switch (k) {
            case "plain", "clean", "apex", "monocle" -> true;
            case "draft", "relay", "scan", "shotgun", "ginsu", "mini", "raptor", "ghost", "nano" -> false;
            // This default matches frame()'s default stack, so any unknown key gets hoops on top
            // of the stack.
            default -> true;
        };
    }

    /** The sphere shell: latitude rings with alpha falling off from the equator, plus short
     *  dashes along six meridians. */
    private static void sphere(OmegaMesh.Builder b, float edge, float h, float u, float a, int ice) {
        float rr = edge + 2f * u;
        // Latitude rings: equator boldest, alpha easing off toward each cap.
        for (int i = -3; i <= 3; i++) {
            // Dividing by 3.5 keeps |t| ≤ 0.857, so cos(t·1.4) stays above about 0.36 and no ring
            // collapses at a cap.
            float t = i / 3.5f;                       // latitude fraction, caps kept inside
            float rr0 = rr * (float) Math.cos(t * 1.4f);
            ring(b, h * t * 1.15f, rr0, 0.4f * u, ice,
                    a * (0.22f - Math.abs(t) * 0.05f), 64, 0, 0, 0);
        }
        // Meridians: short dashes along the surface every 60°.
        for (int k = 0; k < 6; k++) {
            float deg = k * 60f;
            for (float y = -h; y < h; y += 3.2f * u) {
                float r0 = rr * (float) Math.cos(y / h * 1.4f);
                spoke(b, r0, r0 + 1.4f * u, deg, y + 0.7f * u,
                        0.3f * u, ice, a * 0.10f);
            }
        }
    }

    /** A flat disc at the bottom: a dashed outer ring, an inner ring and a faint grid. */
    private static void disc(OmegaMesh.Builder b, float edge, float h, float u, float aF, int ice) {
        float rr = edge + 3f * u;
        ring(b, -h, rr, 0.55f * u, ice, aF * 0.34f, 120, 0, 1, 2);
        ring(b, -h, rr * 0.62f, 0.35f * u, ice, aF * 0.16f, 72, 0, 0, 0);
        int g = 5; // grid lines per side, clipped to the circle of radius edge
        for (int i = -g; i <= g; i++) {
            float off = i * edge / g;
            float half = (float) Math.sqrt(Math.max(0f, edge * edge - off * off));
            // The outermost lines (i = ±g) have zero length on the circle and are skipped.
            if (half < 0.001f) continue;
            hline(b, -half, off, half, off, -h, 0.28f * u, ice, aF * 0.09f);
            hline(b, off, -half, off, half, -h, 0.28f * u, ice, aF * 0.09f);
        }
    }

    /** The scan slab: a ground ring with two tick dials and amber marks, and a lower ring joined
     *  to it by posts. */
    private static void slab(OmegaMesh.Builder b, float edge, float h, float u, float aF, int ice, int rim, int warn) {
        float depth = SLAB_T * u;
        float rr = edge + 2f * u;
        ring(b, -h, rr, 0.5f * u, ice, aF * 0.4f, 96, 0, 0, 0);
        // Two tick dials outside the ring, a major tick every twelfth of the circle.
        for (int c = 0; c < 2; c++) {
            float rc = rr + (c == 0 ? 1.5f : 7.5f) * u;
            int n = c == 0 ? 156 : 108;
            // 156 and 108 ticks give a major every 13 and every 9 ticks: 12 majors per dial.
            int every = n / 12;
            for (int i = 0; i < n; i++) {
                boolean major = i % every == 0;
                float len = (major ? 5.2f : 2.6f) * u;
                spoke(b, rc, rc + len, i * 360f / n, -h, (major ? 0.55f : 0.34f) * u, ice,
                        aF * (major ? 0.52f : 0.2f));
            }
        }
        for (float deg : SLAB_AMBER) {
            spoke(b, rr - 1.5f * u, rr + 9f * u, deg, -h, 0.9f * u, warn, aF * 0.75f);
        }
        ring(b, -h - depth, rr - 1.2f * u, 0.42f * u, rim, aF * 0.24f, 96, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            double ang = 2 * Math.PI * i / 8.0;
            post(b, (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, -h - depth, -h, 0.4f * u, rim, aF * 0.28f);
        }
    }

    /** The bowl: a top ring with ticks, a tilted outer ring, amber marks, meridians curving down
     *  into the dome and two inner latitude rings. */
    private static void bowl(OmegaMesh.Builder b, float domeRadius, float h, float u, float aF, int ice, int warn) {
        float dR = domeRadius;
        float dTop = dR * 0.95f;
        ring(b, h, dR, 0.7f * u, ice, aF * 0.6f, 96, 0, 0, 0);
        for (int i = 0; i < 120; i++) {
            // 120 ticks of 3° close the circle, with a major every 30°.
            boolean major = i % 10 == 0;
            float r0 = dR + 1.2f * u;
            spoke(b, r0, r0 + (major ? 4.4f : 2f) * u, i * 3f, h, (major ? 0.5f : 0.3f) * u, ice,
                    aF * (major ? 0.46f : 0.18f));
        }
        tiltedRing(b, dR + 12f * u, h - 2f * u, 3.2f * u, 96, 0.34f * u, ice, aF * 0.26f);
        for (float deg : BOWL_AMBER) {
            spoke(b, dR - 1f * u, dR + 7f * u, deg, h, 0.9f * u, warn, aF * 0.7f);
        }
        // Meridians from the rim down into the dome; the positive-sine half is drawn fainter.
        int mer = 10;
        int seg = 16;
        for (int k = 0; k < mer; k++) {
            double th = 2 * Math.PI * k / mer;
            float ct = (float) Math.cos(th);
            float st = (float) Math.sin(th);
            float al = aF * (st > 0f ? 0.085f : 0.2f);
            for (int i = 0; i < seg; i++) {
                // Each meridian is a quarter arc, from radius dR at the top down to the axis at
                // dTop below it. Each segment is drawn at its mean height.
                double p0 = Math.PI / 2 * i / seg;
                double p1 = Math.PI / 2 * (i + 1) / seg;
                float r0 = dR * (float) Math.cos(p0);
                float r1 = dR * (float) Math.cos(p1);
                float y0 = h - dTop * (float) Math.sin(p0);
                float y1 = h - dTop * (float) Math.sin(p1);
                b.line(ct * r0, st * r0, ct * r1, st * r1, (y0 + y1) * 0.5f, 0.26f * u * 2f, ice, al);
            }
        }
        for (int i = 1; i <= 2; i++) {
            // The inner rings sit at 30° and 60° down the arc, with alpha 0.10 and 0.06.
            float phi = (float) (Math.PI / 2 * i / 3.0);
            ring(b, h - dTop * (float) Math.sin(phi), dR * (float) Math.cos(phi), 0.26f * u, ice,
                    aF * (0.14f - 0.04f * i), 96, 0, 0, 0);
        }
    }

    /** The static part of the stack: four marks near the top and three descending ground rings. */
    private static void stack(OmegaMesh.Builder b, float edge, float h, float u, float aF, int ice) {
        for (int k = 0; k < 4; k++) {
            // Marks sit at 28°, 111°, 194° and 277°.
            spoke(b, edge + 6.5f * u, edge + 11.5f * u, 28f + k * 83f, h * 0.92f, 0.75f * u, ice, aF * 0.5f);
        }
        for (int k = 0; k < 3; k++) {
            // Ring radii shrink by 3.4u per step (edge + 7u, 3.6u, 0.2u) while rising 1.9u.
            ring(b, -h + k * 1.9f * u, edge + (7f - k * 3.4f) * u, (k == 0 ? 0.52f : 0.4f) * u, ice,
                    aF * (0.3f - k * 0.07f), k == 0 ? 120 : 96, 0, 0, 0);
        }
    }

    /** One spinning stack hoop: 0 = the outer dashed hoop, otherwise the inner counter hoop. */
    private static void stackSpin(OmegaMesh.Builder b, int which, float edge, float h, float u, float phaseDeg,
                                  float aF, int ice) {
        if (which == 0) {
            ring(b, h * 0.92f, edge + 9f * u, 0.62f * u, ice, aF * 0.42f, 120, phaseDeg, 1, 3);
        } else {
            // 96 is not a multiple of 2 + 7, so the gap across 0° spans 4 segments instead of 7.
            ring(b, h * 0.34f, (edge + 4f * u) * 0.8f, 0.34f * u, ice, aF * 0.15f, 96, phaseDeg, 2, 7);
        }
    }

    /** The per-group marker of radius {@code r}; {@code raid} adds an outer ring. */
    public static HoloPanelMesh.Mesh group(String key, float r, float u, boolean raid, int col) {
        OmegaMesh.Builder b = new OmegaMesh.Builder(FLAT);
        String k = key == null ? "" : key;
        float r2 = r + 2.7f * u;
        switch (k) {
            case "ginsu" -> {
                cutSquare(b, r, 0.9f * u, col, 0.8f);
                for (int q = 0; q < 4; q++) {
                    spoke(b, r - 2.6f * u, r - 0.6f * u, q * 90f, 0f, 0.5f * u, col, 0.45f);
                }
                if (raid) cutSquare(b, r2, 0.6f * u, col, 0.4f);
            }
            case "shotgun" -> {
                polygon(b, 6, 30f, r, 0.8f * u, col, 0.8f);
                if (raid) polygon(b, 6, 30f, r2, 0.55f * u, col, 0.4f);
            }
            case "mini" -> {
                polygon(b, 6, 30f, r, 0.7f * u, col, 0.8f);
                // The inner hexagon's radius is at least u, so it stays visible on small markers.
                polygon(b, 6, 30f, Math.max(u, r - 2.2f * u), 0.3f * u, col, 0.3f);
                if (raid) polygon(b, 6, 30f, r2, 0.55f * u, col, 0.4f);
            }
            case "nano" -> {
                dotRing(b, r, 1.1f * u, col, 0.8f, 0.34f);
                if (raid) dotRing(b, r2, 0.9f * u, col, 0.45f, 0.2f);
            }
            case "raptor" -> {
                brackets(b, r, 1f * u, col, 0.85f);
                if (raid) brackets(b, r2, 0.7f * u, col, 0.45f);
            }
            case "scan" -> {
                ring(b, 0f, r, 0.25f * u, col, 0.45f, 0, 0, 0, 0);
                for (int i = 0; i < 36; i++) {
                    boolean major = i % 9 == 0;
                    spoke(b, r, r + (major ? 3.4f : 1.8f) * u, i * 10f, 0f, (major ? 0.5f : 0.3f) * u, col,
                            major ? 0.75f : 0.4f);
                }
                if (raid) ring(b, 0f, r2 + 1.2f * u, 0.35f * u, col, 0.4f, 0, 0, 0, 0);
            }
            case "plain", "clean", "apex", "monocle", "draft", "relay", "ghost" -> tickRing(b, r, r2, u, raid, col);
            default -> tickRing(b, r, r2, u, raid, col);
        }
        return b.build();
    }

    private static void tickRing(OmegaMesh.Builder b, float r, float r2, float u, boolean raid, int col) {
        b.band(Math.max(0.1f, r - 0.7f * u), r + 0.2f * u, 0f, 360f, 0f, col, 0.8f);
        for (int i = 0; i < 8; i++) {
            spoke(b, Math.max(0.1f, r - 3f * u), Math.max(0.2f, r - 1.4f * u), i * 45f, 0f, 0.4f * u, col, 0.45f);
        }
        if (raid) {
            b.band(r2 - 0.3f * u, r2 + 0.3f * u, 0f, 360f, 0f, col, 0.4f);
        }
    }

    /** Regular n-gon outline starting at {@code startDeg}. */
    private static void polygon(OmegaMesh.Builder b, int n, float startDeg, float r, float w, int c, float a) {
        for (int i = 0; i < n; i++) {
            double d0 = Math.toRadians(startDeg + i * 360f / n);
            double d1 = Math.toRadians(startDeg + (i + 1) * 360f / n);
            b.line((float) Math.cos(d0) * r, (float) Math.sin(d0) * r, (float) Math.cos(d1) * r,
                    (float) Math.sin(d1) * r, 0f, w, c, a);
        }
    }

    /** Square with cut corners (an octagon outline). */
    private static void cutSquare(OmegaMesh.Builder b, float r, float w, int c, float a) {
        float cc = r * 0.3f;
        float[][] e = {{-r + cc, -r}, {r - cc, -r}, {r, -r + cc}, {r, r - cc}, {r - cc, r}, {-r + cc, r}, {-r, r - cc},
                {-r, -r + cc}};
        for (int i = 0; i < e.length; i++) {
            float[] p0 = e[i];
            float[] p1 = e[(i + 1) % e.length];
            b.line(p0[0], p0[1], p1[0], p1[1], 0f, w, c, a);
        }
    }

    /** Ring of short tangential dots alternating between two alphas. */
    private static void dotRing(OmegaMesh.Builder b, float r, float d, int c, float aHi, float aLo) {
        // The dot count keeps gaps of about 1.4·d; r = 10, d = 1 gives 26 dots. There are never
        // fewer than 12. With an odd count, two neighbours share an alpha at 0°.
        int n = Math.max(12, Math.round((float) (2 * Math.PI * r / (d * 2.4f))));
        for (int i = 0; i < n; i++) {
            double t = 2 * Math.PI * i / n;
            float cx = (float) Math.cos(t) * r;
            float cy = (float) Math.sin(t) * r;
            float tx = -(float) Math.sin(t) * d * 0.5f;
            float ty = (float) Math.cos(t) * d * 0.5f;
            b.line(cx - tx, cy - ty, cx + tx, cy + ty, 0f, d, c, i % 2 == 0 ? aHi : aLo);
        }
    }

    /** Four corner brackets. */
    private static void brackets(OmegaMesh.Builder b, float r, float w, int c, float a) {
        float arm = r * 0.45f;
        for (int q = 0; q < 4; q++) {
            // The two low bits of q pick the corner signs, and both arms point inward.
            float sx = (q & 1) == 0 ? -1f : 1f;
            float sz = (q & 2) == 0 ? -1f : 1f;
            float px = sx * r;
            float pz = sz * r;
            b.line(px, pz, px - sx * arm, pz, 0f, w, c, a);
            b.line(px, pz, px, pz - sz * arm, 0f, w, c, a);
        }
    }

    /** The rim just below the top, shaped per key, plus the amber compass ticks. */
    private static void rim(OmegaMesh.Builder b, String k, float edge, float h, float u, float a, int ice, int warn) {
        float rimY = h - RIM_LIFT * u;
        float rimR = edge + RIM_OUT * u;
        switch (k) {
            case "ginsu" -> {
                float c = rimR * 0.26f;
                // Segment endpoint pairs of a cut-corner square.
                float[][] e = {{-rimR + c, -rimR}, {rimR - c, -rimR}, {rimR - c, -rimR}, {rimR, -rimR + c},
                        {rimR, -rimR + c}, {rimR, rimR - c}, {rimR, rimR - c}, {rimR - c, rimR}, {rimR - c, rimR},
                        {-rimR + c, rimR}, {-rimR + c, rimR}, {-rimR, rimR - c}, {-rimR, rimR - c},
                        {-rimR, -rimR + c}, {-rimR, -rimR + c}, {-rimR + c, -rimR}};
                // The entries are endpoint pairs, hence the step of 2.
                for (int i = 0; i < e.length; i += 2) {
                    hline(b, e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], rimY, 0.6f * u, ice, a * 0.5f);
                }
                // Ticks along the +x side.
                for (int i = 0; i < 26; i++) {
                    // 26 ticks span the side 6u in from each corner. Majors fall at i = 0, 5, …,
                    // 25, so both end ticks are major.
                    float z = -rimR + 6f * u + i * (2f * rimR - 12f * u) / 25f;
                    boolean major = i % 5 == 0;
                    hline(b, rimR, z, rimR + (major ? 6f : 3f) * u, z, rimY, (major ? 0.5f : 0.3f) * u, ice,
                            a * (major ? 0.44f : 0.18f));
                }
            }
            case "shotgun", "mini" -> {
                int rings = "mini".equals(k) ? 2 : 1;
                for (int n = 0; n < rings; n++) {
                    float r = rimR - n * 9f * u;
                    for (int i = 0; i < 6; i++) {
                        double d0 = Math.toRadians(30f + i * 60f);
                        double d1 = Math.toRadians(30f + (i + 1) * 60f);
                        hline(b, (float) Math.cos(d0) * r, (float) Math.sin(d0) * r, (float) Math.cos(d1) * r,
                                (float) Math.sin(d1) * r, rimY, (n == 0 ? 0.8f : 0.45f) * u, ice,
                                a * (n == 0 ? 0.52f : 0.24f));
                    }
                }
            }
            case "nano" -> {
                for (int shell = 0; shell < 2; shell++) {
                    float r = rimR + shell * 5f * u;
                    int n = 150 + shell * 40;
                    for (int i = 0; i < n; i++) {
                        double ang = 2 * Math.PI * i / n;
                        float cc = (float) Math.cos(ang);
                        float sc = (float) Math.sin(ang);
                        hline(b, cc * r, sc * r, cc * (r + 1.3f * u), sc * (r + 1.3f * u), rimY, 1.3f * u, ice,
                                a * (i % 2 == 0 ? 0.34f : 0.14f));
                    }
                }
            }
            case "raptor" -> {
                for (int q = 0; q < 4; q++) {
                    float sx = (q & 1) == 0 ? -1f : 1f;
                    float sz = (q & 2) == 0 ? -1f : 1f;
                    float px = sx * rimR;
                    float pz = sz * rimR;
                    hline(b, px, pz, px - sx * rimR * 0.34f, pz, rimY, 1.1f * u, ice, a * 0.72f);
                    hline(b, px, pz, px, pz - sz * rimR * 0.34f, rimY, 1.1f * u, ice, a * 0.72f);
                }
            }
            case "scan" -> {
                for (int i = 0; i < 180; i++) {
                    boolean major = i % 12 == 0;
                    spoke(b, rimR, rimR + (major ? 7f : 3.4f) * u, i * 2f, rimY, (major ? 0.5f : 0.3f) * u, ice,
                            a * (major ? 0.5f : 0.18f));
                }
            }
            case "apex", "plain", "clean", "draft", "relay", "ghost", "monocle" ->
                    tickRim(b, edge, rimR, rimY, u, a, ice);
            default -> tickRim(b, edge, rimR, rimY, u, a, ice);
        }
        // Amber compass ticks are added after every rim shape, including unknown keys.
        for (float deg : RIM_AMBER) {
            spoke(b, rimR - 1.5f * u, rimR + 6.5f * u, deg, rimY, 0.9f * u, warn, a * 0.72f);
        }
    }

    /** Default rim: a 3° tick dial and a tilted ring outside it. */
    private static void tickRim(OmegaMesh.Builder b, float edge, float rimR, float rimY, float u, float a, int ice) {
        for (int i = 0; i < 120; i++) {
            boolean major = i % 10 == 0;
            spoke(b, rimR, rimR + (major ? 4.2f : 1.9f) * u, i * 3f, rimY, (major ? 0.5f : 0.32f) * u, ice,
                    a * (major ? 0.46f : 0.2f));
        }
        tiltedRing(b, edge + 13f * u, rimY - 2.2f * u, 3.4f * u, 96, 0.34f * u, ice, a * 0.26f);
    }

    /** Lower bound of the forward push, clamped to [0, fwd]. */
    public static float fitPushLo(float r, float rScan, float fwd) {
        // Example: r = 10, rScan = 14, fwd = 6 gives 10 + 6 − 14 = 2. The push is never negative
        // and never beyond fwd.
        return Math.max(0f, Math.min(fwd, r + fwd - rScan));
    }

    /** Upper bound of the forward push: {@code frac·r} capped at {@code fwd}, never below the lower bound. */
    public static float fitPushHi(float r, float rScan, float fwd, float frac) {
        // Taking the max with the lower bound keeps hi ≥ lo, so fitPush never interpolates
        // backwards.
        return Math.max(fitPushLo(r, rScan, fwd), Math.min(fwd, frac * r));
    }

    /** The push between the lower and upper bound at phase {@code phi} (clamped to 0..1). */
    public static float fitPush(float r, float rScan, float fwd, float frac,
                                float phi) {
        float lo = fitPushLo(r, rScan, fwd), hi = fitPushHi(r, rScan, fwd, frac);
        float p = phi; p = p < 0 ? 0 : p > 1 ? 1 : p;
        return lo + (hi - lo) * p;
    }

    /** Vertical radius for a radius {@code r}: {@code ryK·r − 1.5}, capped at {@code ry}, at least 1. */
    public static float fitRy(float r, float ryK, float ry) {
        // Example: ryK = 0.5, r = 10 gives 3.5, provided ry ≥ 3.5.
        return Math.max(1f, Math.min(ry, ryK * r - 1.5f));
    }

    /**
     * Weighted quantile span of the intervals {@code [lo[i], hi[i]]}, binned at quarter units.
     * {@code hist} is scratch of at least {@code 2·bins}; writes the span to {@code out[0..1]}.
     * Returns false when there is nothing to fit.
     */
    public static boolean fitSpan(float[] lo, float[] hi, float[] w, int n, float q, float[] hist, int bins,
                                  float[] out) {
        if (n <= 0) return false;
        Arrays.fill(hist, 0, 2 * bins, 0f);
        float half = bins / 8f;
        double total = 0;
        for (int i = 0; i < n; i++) {
            // Bins are quarter units offset by half = bins/8, so [−half, half) maps onto [0,
            // bins). With bins = 64, half = 8: x = −8 lands in bin 0 and x = 1.3 in bin 37. Values
            // outside the range clamp into the end bins.
            int binLo = Math.max(0, Math.min(bins - 1, (int) ((lo[i] + half) * 4f)));
            int binHi = Math.max(0, Math.min(bins - 1, (int) ((hi[i] + half) * 4f)));
            // The first bins slots count interval lower ends and the second bins slots count upper
            // ends, which is why hist must hold 2·bins.
            hist[binLo] += w[i];
            hist[bins + binHi] += w[i];
            total += w[i];
        }
        // Written as a negation so a NaN total also returns false.
        if (!(total > 0)) return false;
        double acc = 0;
        int ia;
        // Scans the lower ends upward to the first bin where the running weight reaches q·total.
        // If that is never reached, ia ends at bins.
        for (ia = 0; ia < bins; ia++) {
            acc += hist[ia];
            if (acc >= q * total) break;
        }
        acc = 0;
        int ib;
        // Scans the upper ends downward the same way. If that is never reached, ib ends at −1.
        for (ib = bins - 1; ib >= 0; ib--) {
            acc += hist[bins + ib];
            if (acc >= q * total) break;
        }
        out[0] = ia / 4f - half;
        // ib + 1 turns the upper bin index into that bin's top edge.
        out[1] = (ib + 1) / 4f - half;
        // When the two quantiles cross, both ends collapse to their midpoint so the span is never
        // inverted.
        if (out[1] < out[0]) {
            float m = (out[0] + out[1]) * 0.5f;
            out[0] = m;
            out[1] = m;
        }
        return true;
    }

    /** Smallest radius whose vertical extent covers the span widened to at least [-1, 2]. */
    public static float fitRMinV(float lo, float hi, float ryK, float ry, float mk) {
        float a = Math.min(lo, -1f);
        float b = Math.max(hi, 2f);
        float half = Math.min(ry, (b - a) * 0.5f);
        // The floor on ryK − mk avoids division by zero or a negative radius when mk ≥ ryK.
        return half / Math.max(0.001f, ryK - mk);
    }

    /** Window around {@code [lo, hi]}: {@code out} = scaled half-height, centre, unscaled half-height. */
    public static void fitWindowGround(float lo, float hi, float r, float ryK, float ry, float sy, float hMin,
                                       float margin, float[] out) {
        // The 1.5 that fitRy subtracts is added back before scaling by sy.
        float cap = (fitRy(r, ryK, ry) + 1.5f) * sy;
        // h is at least hMin, but never above cap, even when hMin exceeds cap.
        float h = Math.min(cap, Math.max(Math.min(hMin, cap), (hi - lo) * 0.5f * sy + margin));
        out[0] = h;
        out[1] = (lo + hi) * 0.5f;
        // The divisor is floored so that sy = 0 cannot divide by zero.
        out[2] = h / Math.max(1e-6f, sy);
    }

    /** Like {@link #fitWindowGround} with the span widened to at least [-1, 2] and the centre
     *  clamped so that range stays inside the window. */
    public static void fitWindow(float lo, float hi, float r, float ryK, float ry, float sy, float hMin, float margin,
                                 float[] out) {
        float a = Math.min(lo, -1f);
        float b = Math.max(hi, 2f);
        float cap = (fitRy(r, ryK, ry) + 1.5f) * sy;
        float h = Math.min(cap, Math.max(Math.min(hMin, cap), (b - a) * 0.5f * sy + margin));
        float half = h / Math.max(1e-6f, sy);
        float mid = (a + b) * 0.5f;
        float mLo = 2f - half;
        float mHi = half - 1f;
        if (mLo > mHi) {
            mid = 0.5f;
        } else {
            // Keeping mid inside [2 − half, half − 1] keeps both −1 and 2 inside mid ± half. When
            // half < 1.5 no such centre exists, so the window centres on 0.5, the middle of [−1,
            // 2].
            mid = mid < mLo ? mLo : mid > mHi ? mHi : mid;
        }
        out[0] = h;
        out[1] = mid;
        out[2] = half;
    }

    /** Half-height rounded up to a multiple of {@code q}, keeping {@code held} while it is at least
     *  {@code h} and less than two steps above it. */
    public static float frameHalfHeight(float held, float h, float q) {
        // A non-positive q or a NaN or infinite h returns h unchanged.
        if (q > 0f && Float.isFinite(h)) {
            // Hysteresis keeps the frame from resizing on small changes. With q = 4 and held = 12,
            // held is kept for any h in (4, 12]. Otherwise h = 9.2 rounds up to 12.
            if (held >= h && held - h < 2f * q) return held;
            float c = (float) Math.ceil(h / q) * q;
            // Float rounding of ceil(h/q)·q can land just below h, so one more step is added.
            return c < h ? c + q : c;
        }
        return h;
    }

    /**
     * Smallest radius from {@code rMin} up (in {@code step}s, below {@code r0}) whose disc, pushed
     * forward at phase 1 or 0, contains every hard point and at least {@code quant} of the sample
     * weight. Writes radius and phase to {@code out}; leaves {@code r0} and phase 1 when none fits.
     */
    public static void fitRadius(float[] lat, float[] along, float[] w, int n, float[] hLat, float[] hAlong, int hn,
                                 float rMin, float r0, float rScan, float fwd, float frac, float fill, float quant,
                                 float step, float[] out) {
        out[0] = r0;
        out[1] = 1f;
        // With no samples, a non-positive step, or r0 not above rMin, out keeps r0 and phase 1.
        if (!(n > 0 && r0 > rMin && step > 0f)) return;
        double total = 0;
        for (int i = 0; i < n; i++) {
            total += w[i];
        }
        if (!(total > 0)) return;
        double need = quant * total;
        // Radii are tried upward from rMin, so the first hit is the smallest. r0 itself is never
        // tested because it is already the default in out. Both r and step are floats, so the last
        // trial radius can drift slightly.
        for (float r = rMin; r < r0 - 0.001f; r += step) {
            float rr = fill * r;
            float rr2 = rr * rr;
            // At each radius the full push (phase 1) is tried before none (phase 0), so phase 1
            // wins ties.
            for (int e = 0; e < 2; e++) {
                float phi = e == 0 ? 1f : 0f;
                float p = fitPush(r, rScan, fwd, frac, phi);
                boolean hard = true;
                // Every hard point must lie in the disc of radius fill·r centred at along = p. A
                // single miss rejects this phase before any weight is counted.
                for (int i = 0; i < hn && hard; i++) {
                    float dz = hAlong[i] - p;
                    hard = hLat[i] * hLat[i] + dz * dz <= rr2;
                }
                if (!hard) continue;
                double in = 0;
                for (int i = 0; i < n; i++) {
                    float dz = along[i] - p;
                    if (lat[i] * lat[i] + dz * dz <= rr2) {
                        in += w[i];
                    }
                }
                if (in >= need) {
                    out[0] = r;
                    out[1] = phi;
                    return;
                }
            }
        }
    }

    /** 1 inside {@code in}, 0 beyond {@code out}, smoothstep falloff between. */
    public static float meltFade(float r, float in, float out) {
        // If in ≥ out, every r satisfies one of the two early returns, so the division below never
        // sees zero.
        if (r <= in) return 1f;
        if (r >= out) return 0f;
        float t = (r - in) / (out - in);
        return 1f - t * t * (3f - 2f * t);
    }

    /** Vertical fade: 0 outside ±h, smoothstep over {@code band} inside the edge, 1 beyond. */
    public static float meltV(float y, float h, float band) {
        // d is the distance inside the ±h edge. The fade is 0 at the edge and reaches 1 at band; a
        // non-positive band gives a hard cut.
        float d = h - Math.abs(y);
        if (d <= 0f) return 0f;
        if (band > 0f && !(d >= band)) {
            float t = d / band;
            return t * t * (3f - 2f * t);
        }
        return 1f;
    }

    public static float meltBand(float h, float bandU, float frac) {
        // The band is capped at bandU and at frac·h, and is never negative.
        return Math.max(0f, Math.min(bandU, frac * h));
    }

    /** Disc fade: 1 within {@code r − w}, fading out to 0 at {@code r}. */
    public static float meltDisc(float dx, float dz, float r, float w) {
        float in = r - w;
        float d2 = dx * dx + dz * dz;
        // The squared comparison skips the square root in the common inside case. When w ≥ r, in
        // is not positive and the whole disc goes through meltFade.
        if (in > 0f && d2 <= in * in) return 1f;
        return meltFade((float) Math.sqrt(d2), in, r);
    }

    public static float meltDataW(float r, float minB, float frac) {
        // Width grows with r at frac·r but never drops below minB.
        return Math.max(minB, frac * r);
    }

    /** Hash of a block position to a value in [0, 1). */
    public static float meltSeed(int x, int y, int z) {
        // Integer multiplies wrap on overflow by Java rules. That wrapping is part of the mixing,
        // followed by xor-shift rounds.
        int h = x * -1918454973 ^ y * -669632447 ^ z * -887442657;
        h ^= h >>> 16;
        h *= -2048144789;
        h ^= h >>> 13;
        h *= -1028477387;
        h ^= h >>> 16;
        // h >>> 8 keeps the top 24 bits (0 to 16777215), and the factor is 2⁻²⁴, so the result
        // lies in [0, 1).
        return (h >>> 8) * 5.9604645e-08f;
    }

    /** Dithered visibility of a dot with the given seed at fade {@code f}; {@code w} softens the threshold. */
    public static float meltDot(float f, float seed, float w) {
        if (f >= 1f) return 1f;
        if (f <= 0f) return 0f;
        // A zero, negative or NaN w falls back to a hard threshold.
        if (!(w > 0f)) return f > seed ? 1f : 0f;
        // Seeds are spread over a ramp of width w. Example: f = 0.5, w = 0.2, seed = 0.5 gives
        // (0.5 − 0.4) / 0.2 = 0.5. Seed 0 is fully visible once f ≥ w, and seed 1 only at f = 1.
        float t = (f - seed * (1f - w)) / w;
        return t <= 0f ? 0f : t >= 1f ? 1f : t;
    }

    /** Horizontal line at height {@code y}; skipped when nearly invisible. */
    private static void hline(OmegaMesh.Builder b, float x0, float z0, float x1, float z1, float y, float hw, int c,
                              float a) {
        if (a < 0.004f) return;
        // The helpers take a half-width, while the builder takes the full width, hence × 2. In
        // builder calls the first four values are plane coordinates and the fifth is height.
        b.line(x0, z0, x1, z1, y, hw * 2f, c, a);
    }

    /** Radial tick from {@code r0} to {@code r1} at angle {@code deg}. */
    private static void spoke(OmegaMesh.Builder b, float r0, float r1, float deg, float y, float hw, int c, float a) {
        // Inverted or empty ticks are dropped. tickRing's floors of 0.1 and 0.2 keep r0 below r1
        // even for tiny markers.
        if (a < 0.004f || r1 <= r0) return;
        b.radial(r0, r1, deg, y, hw * 2f, c, a);
    }

    /** Ring of half-width {@code hw}; dashed over {@code segs} segments when {@code dashOff > 0}. */
    private static void ring(OmegaMesh.Builder b, float y, float r, float hw, int c, float a, int segs, float phaseDeg,
                             int dashOn, int dashOff) {
        // Nearly invisible, zero-radius or zero-width rings are dropped. A solid ring is one band,
        // so segs does not matter for it.
        if (a < 0.004f || r <= 0f || hw <= 0f) return;
        if (dashOff <= 0) {
            b.band(r - hw, r + hw, phaseDeg, phaseDeg + 360f, y, c, a);
            return;
        }
        int cycle = dashOn + dashOff;
        for (int i = 0; i < segs; i++) {
            // i % cycle < dashOn marks the lit segments. With 120 segments and 1 on, 3 off, this
            // gives 30 dashes of 3° each, all shifted by phaseDeg.
            if (i % cycle < dashOn) {
                b.band(r - hw, r + hw, phaseDeg + 360f * i / segs, phaseDeg + 360f * (i + 1) / segs, y, c, a);
            }
        }
    }

    /** Ring whose height follows {@code y0 + amp·sin(θ)}, so it reads as tilted. */
    private static void tiltedRing(OmegaMesh.Builder b, float r, float y0, float amp, int segs, float hw, int c,
                                   float a) {
        if (a < 0.004f) return;
        for (int i = 0; i < segs; i++) {
            double t0 = 2 * Math.PI * i / segs;
            double t1 = 2 * Math.PI * (i + 1) / segs;
            float s0 = (float) Math.sin(t0);
            float s1 = (float) Math.sin(t1);
            // The height follows the same sine as the second plane coordinate, so the ring tilts
            // about the x axis. Each segment sits at the mean height of its two ends.
            b.line((float) Math.cos(t0) * r, s0 * r, (float) Math.cos(t1) * r, s1 * r, y0 + (s0 + s1) * 0.5f * amp,
                    hw * 2f, c, a);
        }
    }

    private static void dot(OmegaMesh.Builder b, float x, float y, float z, float r, int c, float a) {
        if (a < 0.004f) return;
        // A line of length 2r and width 2r draws a square dot. Here x and y are plane coordinates
        // and z is the height.
        b.line(x - r, y, x + r, y, z, r * 2f, c, a);
    }

    /** Vertical post drawn as a column of dots from {@code z0} to {@code z1}. */
    private static void post(OmegaMesh.Builder b, float x, float y, float z0, float z1, float hw, int c, float a) {
        if (a < 0.004f) return;
        // Dot spacing is about 2·hw, never below 0.5. There are at least 2 steps, and n + 1 dots
        // include both ends. A depth of 5.5 and hw = 0.4 gives 7 steps and 8 dots.
        int n = Math.max(2, Math.round(Math.abs(z1 - z0) / Math.max(0.5f, hw * 2f)));
        for (int i = 0; i <= n; i++) {
            dot(b, x, y, z0 + (z1 - z0) * i / n, hw, c, a);
        }
    }
}
