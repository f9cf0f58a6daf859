package technologies.next.client;

/**
 * Vector mesh for the radar altimeter panel: frame, spine, warning rails,
 * gate ticks, ground mark and the AGL pointer, each styled per archetype key.
 * Everything is drawn as flat lines, bands and dots.
 */
public final class RadaltMesh {
    private RadaltMesh() {
    }

    public static final float Z_FRAME = 20f;
    public static final float Z_RAIL = 12f;
    public static final float Z_TAPE = 4f;
    public static final float Z_MARK = -5f;

    private static final float TICK_MAJOR = 6f;
    private static final float TICK_MINOR = 3.5f;
    private static final float TICK_LIT = 8f;
    public static final float READ_X = -8f;
    public static final float READ_DY = -3.6f;
    public static final float LINE2_DY = 7f;
    public static final float LINE3_DY = 15f;
    /** Gap between the tick ends and the label column (see {@link #labelX}). */
    public static final float LABEL_GAP = 2f;
    private static final float POINT_LEN = 6f;
    private static final float POINT_HALF = 3f;
    private static final float GROUND_HALF = 8f;
    private static final float RAIL_X = -2.5f;
    private static final float CHEV_X = -13f;
    private static final float CHEV = 5.5f;

    // Frame-local X extent of the tape line.
    private static final float FRAME_L = -38f;
    private static final float FRAME_R = 24f;
    private static final float CAP = 7f;
    private static final float BOX_L = -36f;
    private static final float BOX_R = -6f;
    private static final float BOX_H = 5.4f;

    /** Square-root scale: AGL 0 sits at the bottom (y=48), 1000 and above at the top (y=-76). */
    public static float tapeY(double agl) {
        // AGL is clamped to 0..1000 before the root, so negative or very high readings pin to the
        // ends of the tape. Example: 250 gives sqrt(0.25) = 0.5, so y = 48 - 62 = -14; 100 gives y
        // of about 8.8.
        double c = agl < 0 ? 0 : Math.min(agl, 1000.0);
        float t = (float) Math.sqrt(c / 1000.0);
        return 48f - 124f * t;
    }

    /** Label column: past the tick end plus a gap, so the digits clear the marks of every archetype. */
    public static float labelX(String archetype, boolean major, boolean lit) {
        // A null archetype counts as "", so it gets the default tick length. Example: a lit
        // default tick is 8 long, so its label sits at x=10; a major "scan" tick is 6 * 1.6 = 9.6
        // long, so its label sits at 11.6.
        return tickLen(archetype == null ? "" : archetype, major, lit) + LABEL_GAP;
    }

    /**
     * Full vector mesh for one archetype + live AGL. {@code known=false}
     * draws only the frame, the spine and the ground mark; rails, ticks,
     * pointer and chevrons need a known altitude.
     */
    public static HoloPanelMesh.Mesh build(String arch, double agl, int tier, float dim, boolean known, boolean inWater,
            boolean onLava, double hurt, double warn, double lethal, int litGate, int cPrimary, int cMuted, int cDim,
            int cWarn, int cCrit) {
        OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        // A null archetype is mapped to "" because a switch on a null String throws
        // NullPointerException; "" matches no case, so every part falls back to its default style.
        String a = arch == null ? "" : arch;
        // A dim of zero or less counts as full brightness, and values above 1 are clamped to 1.
        float dm = dim <= 0f ? 1f : Math.min(dim, 1f);

        frame(b, a, cPrimary, cMuted, cDim, cWarn, cCrit);
        spine(b, a, cPrimary, cMuted, cDim, cWarn);

        // Without a known altitude there are no rails or gate ticks; only the frame, the spine and
        // the ground mark are drawn.
        if (known) {
            rails(b, a, hurt, warn, lethal, cWarn, cCrit);
            // Ten major ticks run from 100 to 1000 in steps of 100. A tick lights up only when
            // litGate equals its value exactly.
            for (int g = 100; g <= 1000f; g += 100) {
                tick(b, a, g, true, litGate == g, cPrimary, cMuted, cDim, cWarn, cCrit);
            }
            for (int g : RadaltStyle.GATE_LOW) {
                tick(b, a, g, false, litGate == g, cPrimary, cMuted, cDim, cWarn, cCrit);
            }
        }

        ground(b, a, inWater, onLava, cPrimary, cMuted, cDim, cCrit);

        // The pointer and chevrons come after the ground mark in the build sequence.
        if (known) {
            float py = tapeY(agl);
            // Lava overrides water, and water overrides the tier colour. Tiers 1 and 2 share the
            // warn colour, tier 3 and above use crit, and anything below 1 uses the primary
            // colour.
            int col = onLava ? cCrit : inWater ? cPrimary
                    : tier >= 3 ? cCrit
                    : tier == 2 ? cWarn
                    : tier == 1 ? cWarn : cPrimary;
            // At tier 2 and above the pointer is fully opaque, and below that it is slightly
            // faded. Both values are then scaled by the clamped dim factor.
            float alpha = (tier >= 2 ? 1f : 0.92f) * dm;
            pointer(b, a, py, col, cMuted, cDim, alpha);
            // Chevrons appear only at tier 3 and above.
            if (tier >= 3) {
                chevrons(b, py, cCrit, 0.95f * dm);
            }
        }
        return b.build();
    }

    // ---- per-archetype FRAME intricacies ----

    private static void frame(OmegaMesh.Builder b, String a, int p, int m, int dd, int w, int c) {
        float rt = -83f;
        // The frame extends 7 units beyond the tape span (-76..48) at each end.
        float rb = 55f;
        switch (a) {
            case "ginsu" -> {
                // Stepped right edge, cap lines top and bottom, and crit
                // accents at the top-left and bottom-right.
                float fl = FRAME_L;
                float fr = FRAME_R;
                float[] steps = {0f, 6f, 0f, 6f, 0f, 6f};
                float sx = fr;
                float sy = rt;
                for (int i = 0; i < 6; i++) {
                    // Six equal runs of (55 + 83) / 6 = 23 units each. The right edge alternates
                    // between x=24 and x=18.
                    float fy = rt + ((rb - rt) * (i + 1)) / 6f;
                    float fx = fr - steps[i];
                    // A horizontal jog is drawn only where the x position changes between runs.
                    if (fx != sx) {
                        b.line(sx, sy, fx, sy, Z_FRAME, 0.8f, p, 0.55f);
                    }
                    b.line(fx, sy, fx, fy, Z_FRAME, 0.8f, p, 0.55f);
                    // A thinner muted copy of the same edge, drawn at a higher z.
                    b.line(fx, sy, fx, fy, Z_FRAME + 7f, 0.45f, m, 0.2f);
                    sx = fx;
                    sy = fy;
                }
                b.line(fl + 6f, rt, fr, rt, Z_FRAME, 0.9f, p, 0.6f);
                b.line(fl + 6f, rb, fr - 6f, rb, Z_FRAME, 0.9f, p, 0.6f);
                b.line(fl + 6f, rt, fl + 6f, rt + 9f, Z_FRAME, 0.9f, p, 0.45f);
                b.line(-36f, rt - 2f, -22f, rt - 2f, Z_FRAME, 1.8f, c, 0.9f);
                b.line(12f, rb + 2f, 24f, rb + 2f, Z_FRAME, 1.8f, c, 0.7f);
            }
            case "shotgun" -> {
                // Three stepped leads ending in rings, diagonal hatching down
                // the left side, and triangles at the top and bottom.
                for (int i = 0; i < 3; i++) {
                    // Leads sit at the centres of the tape's thirds (about -55.3, -14 and 27.3),
                    // and x alternates between 20 and 12.
                    float y = -76f + 124f * (i + 0.5f) / 3f;
                    float x = 20f - i % 2 * 8f;
                    b.line(FRAME_R, y, x, y, Z_FRAME, 0.6f, p, 0.34f);
                    b.line(x, y, x, y - 12f, Z_FRAME, 0.6f, p, 0.34f);
                    // The ring is positioned through the origin. The origin is reset right after,
                    // so later geometry is not shifted.
                    b.origin(x, y - 12f);
                    b.band(1.7f, 2.4f, 0f, 360f, Z_FRAME, p, 0.45f);
                    b.origin(0f, 0f);
                }
                for (int i = 0; i < 14; i++) {
                    // Hatch strokes are spaced 9 units apart, starting at the top of the tape.
                    float y = -76f + i * 9f;
                    if (y > 48f) {
                        break;
                    }
                    b.line(-36f, y, -31f, y - 4f, Z_FRAME, 0.5f, dd, 0.26f);
                }
                triangle(b, 0f, rt + 3f, 5f, Z_FRAME, 0.9f, p, 0.8f, false);
                triangle(b, 0f, rb - 3f, 5f, Z_FRAME, 0.9f, p, 0.55f, true);
            }
            case "nano" -> {
                // Dotted columns down both sides, brighter every third dot.
                for (int s = 0; s < 2; s++) {
                    float cx = s == 0 ? -34f : 22f;
                    for (int i = 0; ; i++) {
                        // Dots are spaced 5 units apart. The loop ends at the first y past the
                        // bottom edge, giving 28 dots per side.
                        float y = rt + i * 5f;
                        if (y > rb) {
                            break;
                        }
                        dot(b, cx, y, Z_FRAME, s == 0 ? dd : p, i % 3 == 0 ? 0.34f : 0.14f);
                    }
                }
            }
            case "scan" -> {
                // A ruled ladder down each side, bars pointing outward.
                for (int s = 0; s < 2; s++) {
                    float jx = s == 0 ? -32f : FRAME_R;
                    float dir = s == 0 ? -1f : 1f;
                    int segs = 56;
                    for (int i = 0; i <= segs; i++) {
                        float y = rt + ((rb - rt) * i) / segs;
                        // 57 bars over 56 steps. A major bar falls every eighth step, so both end
                        // bars are major.
                        boolean major = i % 8 == 0;
                        b.line(jx, y, jx + dir * (major ? 5f : 2.4f), y, Z_FRAME,
                                major ? 0.5f : 0.3f, major ? w : p, major ? 0.48f : 0.13f);
                    }
                }
            }
            case "mini" -> {
                // Double hex rings at the top and bottom.
                hex(b, 0f, rt, 9f, Z_FRAME, 0.9f, p, 0.58f);
                hex(b, 0f, rt, 5f, Z_FRAME + 6f, 0.5f, m, 0.26f);
                hex(b, 0f, rb, 9f, Z_FRAME, 0.9f, p, 0.45f);
                hex(b, 0f, rb, 5f, Z_FRAME + 6f, 0.5f, m, 0.22f);
            }
            case "raptor" -> {
                // Corner brackets plus a tab on each side at mid-height.
                float[][] cs = {
                        {FRAME_L, rt, 1, 1}, {FRAME_R, rt, -1, 1},
                        {FRAME_L, rb, 1, -1}, {FRAME_R, rb, -1, -1}};
                for (float[] q : cs) {
                    b.line(q[0], q[1], q[0] + 11f * q[2], q[1], Z_FRAME, 0.9f, p, 0.72f);
                    b.line(q[0], q[1], q[0], q[1] + 11f * q[3], Z_FRAME, 0.9f, p, 0.72f);
                }
                float mid = (rt + rb) * 0.5f;
                b.line(FRAME_L, mid - 5f, FRAME_L, mid + 5f, Z_FRAME, 0.7f, dd, 0.42f);
                b.line(FRAME_R, mid - 5f, FRAME_R, mid + 5f, Z_FRAME, 0.7f, dd, 0.42f);
            }
            case "relay", "draft" -> {
                // Chamfered bezel plus a column of eighteen ticks on the
                // right, every fourth one major.
                float ch = 9f;
                // The points are read in pairs, one segment per pair, so the array length must
                // stay even.
                float[][] seg = {
                        {FRAME_L + ch, rt}, {FRAME_R - ch, rt}, {FRAME_R - ch, rt}, {FRAME_R, rt + ch},
                        {FRAME_R, rt + ch}, {FRAME_R, rb - ch}, {FRAME_R, rb - ch}, {FRAME_R - ch, rb},
                        {FRAME_R - ch, rb}, {FRAME_L + ch, rb}, {FRAME_L + ch, rb}, {FRAME_L, rb - ch},
                        {FRAME_L, rb - ch}, {FRAME_L, rt + ch}, {FRAME_L, rt + ch}, {FRAME_L + ch, rt}};
                for (int i = 0; i < seg.length; i += 2) {
                    b.line(seg[i][0], seg[i][1], seg[i + 1][0], seg[i + 1][1], Z_FRAME, 0.8f, p, 0.56f);
                }
                for (int i = 0; i < 18; i++) {
                    // Eighteen ticks span the frame with 4 units of inset at each end, about 7.65
                    // units apart. The majors fall at indices 0, 4, 8, 12 and 16.
                    float y = rt + 4f + i * (rb - rt - 8f) / 17f;
                    boolean major = i % 4 == 0;
                    b.line(FRAME_R + 1f, y, FRAME_R + 1f + (major ? 6f : 3f), y, Z_FRAME,
                            major ? 0.55f : 0.35f, major ? p : m, major ? 0.48f : 0.2f);
                }
            }
            default -> { }
        }
    }

    // ---- per-archetype CELL spine ----

    private static void spine(OmegaMesh.Builder b, String a, int p, int m, int dd, int w) {
        float rt = -76f;
        float rb = 48f;
        switch (a) {
            case "nano" -> {
                // Dotted spine with a brighter dot every fourth step.
                int n = (int) ((rb - rt) / 3f);
                for (int i = 0; i <= n; i++) {
                    float y = rt + ((rb - rt) * i) / n;
                    dot(b, 0f, y, 4f, i % 4 == 0 ? p : dd, i % 4 == 0 ? 0.5f : 0.2f);
                }
            }
            case "scan" -> {
                // Spine with fine ruling, a major mark every tenth step.
                b.line(0f, rt, 0f, rb, Z_TAPE, 0.4f, m, 0.3f);
                // 62 steps over 124 units gives exactly 2 units between marks, with 7 major marks.
                int n = 62;
                for (int i = 0; i <= n; i++) {
                    float y = rt + ((rb - rt) * i) / n;
                    boolean major = i % 10 == 0;
                    b.line(0f, y, major ? 3.4f : 1.8f, y, Z_TAPE,
                            major ? 0.45f : 0.28f, major ? w : p, major ? 0.4f : 0.12f);
                }
            }
            case "raptor" -> {
                b.line(0f, rt, 0f, rb, Z_TAPE, 1.0f, p, 0.5f); // thick scanner line
                // Faint offset line beside the spine.
                b.line(-2.2f, rt + 6f, -2.2f, rb - 6f, Z_TAPE + 6f, 0.5f, dd, 0.22f);
            }
            case "ginsu" -> {
                // Dashed spine in seven segments.
                for (int i = 0; i < 7; i++) {
                    float y = rt + ((rb - rt) * i) / 7f;
                    // Each dash covers 82% of its 124/7-unit slot, which is about 14.5 units,
                    // leaving a gap of about 3.2.
                    float y2 = rt + ((rb - rt) * (i + 0.82f)) / 7f;
                    b.line(0f, y, 0f, y2, Z_TAPE, 0.9f, p, 0.52f);
                }
            }
            default -> {
                b.line(0f, rt, 0f, rb, Z_TAPE, 0.8f, m, 0.5f);
            }
        }
    }

    // ---- gate ticks + labels ----

    /** Tick length out from x=0; {@link #labelX} reads it so the label column clears every archetype's marks. */
    private static float tickLen(String a, boolean major, boolean lit) {
        float len = lit ? TICK_LIT : (major ? TICK_MAJOR : TICK_MINOR);
        return switch (a) {
            case "scan" -> len * 1.6f;
            case "nano" -> len * 1.2f;
            default -> len;
        };
    }

    private static int litColor(int g, int w, int c) {
        // Gates at or below the second-to-last GATE_LOW entry light in the crit colour, and all
        // others in the warn colour. GATE_LOW must hold at least two entries, or this index is out
        // of bounds.
        return g <= RadaltStyle.GATE_LOW[RadaltStyle.GATE_LOW.length - 2] ? c : w;
    }

    private static void tick(OmegaMesh.Builder b, String a, int g, boolean major, boolean lit,
            int p, int m, int dd, int w, int c) {
        float y = tapeY(g);
        // Ticks outside the tape span are skipped, with half a unit of slack at each end.
        if (y < -76.5f || y > 48.5f) {
            return;
        }
        float len = tickLen(a, major, lit);
        int col = lit ? litColor(g, w, c) : (major ? p : dd);
        float a0 = lit ? 1f : (major ? 0.7f : 0.45f);
        float wd = lit ? 1.1f : (major ? 0.8f : 0.55f);
        switch (a) {
            case "nano" -> {
                // At least three dots per tick. Example: a major nano tick of length 7.2 gives n =
                // 2 (three dots), and a lit one of length 9.6 gives n = 3 (four dots). Only the
                // first dot is at full alpha.
                int n = Math.max(2, (int) (len / 2.6f));
                for (int i = 0; i <= n; i++) {
                    dot(b, 1.5f + (len * i) / n, y, 4f, col, a0 * (i == 0 ? 1f : 0.62f));
                }
            }
            case "shotgun" -> {
                b.line(0f, y, len, y, Z_TAPE, wd, col, a0);
                if (major || lit) {
                    b.line(len, y, len, y - 4f, Z_TAPE, wd * 0.8f, col, a0 * 0.8f);
                    b.origin(len, y - 4f);
                    b.band(1.3f, 1.9f, 0f, 360f, Z_TAPE, col, a0 * 0.9f);
                    b.origin(0f, 0f);
                }
            }
            case "mini" -> {
                // Minor ticks get the larger hex. The hex centre sits one radius past the 60%
                // stroke, so its left vertex lands just beyond the stroke's end.
                float r = major ? 2.6f : 3.4f;
                b.line(0f, y, len * 0.6f, y, Z_TAPE, wd, col, a0);
                hex(b, len * 0.6f + r, y, r, Z_TAPE, (major || lit) ? 0.7f : 0.45f, col, a0);
            }
            case "raptor" -> {
                b.line(0f, y, len, y, Z_TAPE, wd, col, a0);
                // Vertical end bar, taller on major or lit ticks.
                b.line(len, y - ((major || lit) ? 2.6f : 1.4f), len, y + ((major || lit) ? 2.6f : 1.4f), Z_TAPE, wd, col, a0 * 0.85f);
            }
            case "ginsu" -> {
                b.line(0f, y, len, y, Z_TAPE, wd, col, a0);
                // Slanted slit: reads as a diagonal cut end-on.
                b.line(len, y, len + 2.4f, y + 2.4f, Z_TAPE, wd * 0.8f, col, a0 * 0.7f);
                // Lit ticks get an extra mark left of the spine.
                if (lit) {
                    b.line(-3.4f, y, -1f, y, Z_TAPE, 1.6f, col, a0);
                }
            }
            case "relay", "draft" -> {
                b.line(0f, y, len - 2.2f, y, Z_TAPE, wd, col, a0);
                // A 45-degree hook that ends at the full tick length, 2.2 units up.
                b.line(len - 2.2f, y, len, y - 2.2f, Z_TAPE, wd, col, a0 * 0.8f);
            }
            case "scan" -> {
                b.line(0f, y, len, y, Z_TAPE, wd, col, a0);
                // Faint underline along the first half of the tick.
                b.line(0f, y + 1.6f, len * 0.5f, y + 1.6f, Z_TAPE, 0.3f, col, a0 * 0.35f);
            }
            default -> {
                // Single crisp stroke.
                b.line(0f, y, len, y, Z_TAPE, wd, col, a0);
            }
        }
    }

    // ---- warning rails ----

    private static void rails(OmegaMesh.Builder b, String a, double hurt, double warn, double lethal,
            int w, int c) {
        // Bands from the ground up: lethal in crit, then warn, then a dim
        // warn band up to the hurt height.
        rail(b, a, 0, lethal, c, 0.6f);
        // The bands are chained, so each threshold is the top of one band and the bottom of the
        // next: 0..lethal, lethal..warn, warn..hurt.
        rail(b, a, lethal, warn, w, 0.55f);
        rail(b, a, warn, hurt, w, 0.26f);
    }

    private static void rail(OmegaMesh.Builder b, String a, double aLo, double aHi, int c, float coreA) {
        // A band whose upper threshold is not above its lower one is skipped, so thresholds given
        // out of order drop that band instead of drawing it upside down.
        if (aHi <= aLo) {
            return;
        }
        float yTop = tapeY(aHi);   // taller threat = higher = smaller y
        float yBot = tapeY(aLo);
        // Bands under one tape unit tall are skipped. Because of the square-root scale this
        // happens near the top: 990..1000 maps to -75.38..-76, only 0.62 units.
        if (yBot - yTop < 1f) {
            return;
        }
        switch (a) {
            case "nano" -> {
                // Dotted rail.
                for (float y = yTop; y <= yBot; y += 3f) {
                    dot(b, RAIL_X, y, Z_RAIL, c, coreA);
                }
            }
            case "scan" -> {
                for (float y = yTop; y <= yBot; y += 2f) {
                    b.line(RAIL_X, y, RAIL_X - 2.6f, y, Z_RAIL, 0.3f, c, coreA * 0.8f);
                }
            }
            case "mini" -> {
                for (float y = yTop + 3f; y <= yBot; y += 7f) {
                    hex(b, RAIL_X - 1.4f, y, 2.6f, Z_RAIL, 0.5f, c, coreA);
                }
            }
            case "raptor" -> {
                b.line(RAIL_X, yTop, RAIL_X, yBot, Z_RAIL, 1.6f, c, coreA);
                b.line(RAIL_X - 2.4f, yTop, RAIL_X + 2.4f, yTop, Z_RAIL, 0.8f, c, coreA);
                b.line(RAIL_X - 2.4f, yBot, RAIL_X + 2.4f, yBot, Z_RAIL, 0.8f, c, coreA);
            }
            case "ginsu" -> {
                // Rail with a catch mark at the top.
                b.line(RAIL_X, yTop, RAIL_X, yBot, Z_RAIL, 1.4f, c, coreA);
                b.line(RAIL_X, yTop, RAIL_X - 4f, yTop, Z_RAIL, 1.0f, c, coreA * 0.9f);
            }
            default -> {
                // Plain warning line.
                b.line(RAIL_X, yTop, RAIL_X, yBot, Z_RAIL, 1.2f, c, coreA);
            }
        }
    }

    // ---- ground + pointer ----

    private static void ground(OmegaMesh.Builder b, String a, boolean inWater, boolean onLava,
            int p, int m, int dd, int c) {
        // The ground line sits at tapeY(0), the bottom of the tape.
        float g = 48f;
        // Lava overrides water, which overrides the muted default. Opacity follows the same order.
        int col = onLava ? c : (inWater ? p : m);
        float a0 = onLava ? 0.95f : (inWater ? 0.9f : 0.85f);
        switch (a) {
            case "nano" -> {
                // Eleven dots across plus or minus GROUND_HALF, with the centre dot the brightest.
                for (int i = -5; i <= 5; i++) {
                    dot(b, GROUND_HALF * i / 5f, g, 4f, col, i == 0 ? a0 : a0 * 0.55f);
                }
            }
            case "raptor" -> {
                b.line(-GROUND_HALF, g, GROUND_HALF, g, Z_TAPE, 1.4f, col, a0);
                b.line(-GROUND_HALF, g, -GROUND_HALF, g - 4f, Z_TAPE, 1.0f, col, a0 * 0.8f);
                b.line(GROUND_HALF, g, GROUND_HALF, g - 4f, Z_TAPE, 1.0f, col, a0 * 0.8f);
            }
            case "mini" -> {
                b.line(-GROUND_HALF, g, GROUND_HALF, g, Z_TAPE, 1.2f, col, a0);
                hex(b, 0f, g, 4.2f, Z_TAPE, 0.7f, col, a0 * 0.8f);
            }
            case "shotgun" -> {
                b.line(-GROUND_HALF, g, GROUND_HALF, g, Z_TAPE, 1.3f, col, a0);
                triangle(b, 0f, g - 1.2f, 3.6f, Z_TAPE, 0.8f, col, a0 * 0.9f, false);
            }
            case "scan" -> {
                b.line(-GROUND_HALF, g, GROUND_HALF, g, Z_TAPE, 1.1f, col, a0);
                for (int i = -4; i <= 4; i++) { // stipple
                    // The stipple lies below the bar, because y grows downward.
                    b.line(i * 2f, g + 1.4f, i * 2f, g + 3.6f, Z_TAPE, 0.3f, col, a0 * 0.4f);
                }
            }
            case "ginsu" -> {
                // Bar with a step down at the right end.
                b.line(-GROUND_HALF, g, GROUND_HALF - 3f, g, Z_TAPE, 1.3f, col, a0);
                b.line(GROUND_HALF - 3f, g, GROUND_HALF, g + 3f, Z_TAPE, 1.3f, col, a0);
            }
            case "relay", "draft" -> {
                // Shorter bar with both ends bent up.
                b.line(-5.6f, g, 5.6f, g, Z_TAPE, 1.2f, col, a0);
                b.line(-GROUND_HALF, g - 2.4f, -5.6f, g, Z_TAPE, 1.2f, col, a0);
                b.line(5.6f, g, GROUND_HALF, g - 2.4f, Z_TAPE, 1.2f, col, a0);
            }
            default -> {
                // Plain ground bar.
                b.line(-GROUND_HALF, g, GROUND_HALF, g, Z_TAPE, 1.1f, col, a0);
            }
        }
    }

    /** Pointer at the live AGL height, drawn per archetype. */
    private static void pointer(OmegaMesh.Builder b, String a, float py, int c, int m, int dd, float al) {
        switch (a) {
            case "ginsu" -> {
                // Box with a slanted corner, a heavy left cap and a stub to the spine.
                b.line(-31f, py - 5.4f, -10f, py - 5.4f, Z_MARK, 0.9f, c, al);
                b.line(-10f, py - 5.4f, -6f, py - 5.4f + 4f, Z_MARK, 0.9f, c, al);
                b.line(-6f, py - 5.4f + 4f, -6f, py + 5.4f, Z_MARK, 0.9f, c, al);
                b.line(-6f, py + 5.4f, -31f, py + 5.4f, Z_MARK, 0.9f, c, al);
                b.line(-31f, py + 5.4f, -31f, py - 5.4f, Z_MARK, 0.9f, c, al * 0.6f);
                b.line(-34f, py - 5.4f, -34f, py + 5.4f, Z_MARK, 1.8f, c, al);
                b.line(-6f, py, 0f, py, Z_MARK, 0.8f, c, al * 0.7f);
            }
            case "shotgun" -> {
                // Arrow at the spine with a leader line running down and left.
                triangleRight(b, -1f, py, POINT_LEN, POINT_HALF, Z_MARK, 1.0f, c, al);
                // The leader starts 5 units left of the arrow's apex, level with the arrow's base.
                b.line(-6f, py, -6f, py, Z_MARK, 0.8f, c, al * 0.8f);
                b.line(-6f, py, -6f, py + 7f, Z_MARK, 0.8f, c, al * 0.5f);
                b.line(-6f, py + 7f, -28f, py + 7f, Z_MARK, 0.8f, c, al * 0.5f);
            }
            case "nano" -> {
                // Dot wedge widening away from the spine, then a faint dotted trail.
                for (int i = 0; i < 4; i++) {
                    // Column i holds i + 1 dots centred on py, so the wedge widens away from the
                    // spine. Opacity drops 14% per column.
                    float x = -1.6f - i * 2.6f;
                    int n = i + 1;
                    for (int j = 0; j < n; j++) {
                        float y = py + (j - (n - 1) * 0.5f) * 2.6f;
                        dot(b, x, y, Z_MARK, c, al * (1f - i * 0.14f));
                    }
                }
                for (int i = 0; i < 6; i++) {
                    dot(b, -6f - i * 4.4f, py, Z_MARK, dd, al * 0.3f);
                }
            }
            case "scan" -> {
                // Bracket caret, a faint beam across the cell and fading rungs.
                b.line(-1f, py - 3f, -1f, py + 3f, Z_MARK, 0.5f, c, al);
                b.line(-1f, py - 3f, -5f, py - 3f, Z_MARK, 0.5f, c, al);
                b.line(-1f, py + 3f, -5f, py + 3f, Z_MARK, 0.5f, c, al);
                b.line(-36f, py, 24f, py, Z_MARK, 0.35f, c, al * 0.45f);
                // Rung opacity falls from 0.42 to 0.18 in steps of 0.06.
                for (int i = 0; i < 5; i++) { // step rungs = depth cue
                    b.line(-8f - i * 3f, py - 2.2f, -8f - i * 3f, py + 2.2f, Z_MARK,
                            0.3f, c, al * (0.42f - i * 0.06f));
                }
            }
            case "mini" -> {
                // Double hex marker with a stub to the spine.
                hex(b, -7f, py, 4.6f, Z_MARK, 0.9f, c, al);
                hex(b, -7f, py, 2f, 0f, 0.5f, c, al * 0.5f);
                b.line(-3.4f, py, 0f, py, Z_MARK, 0.8f, c, al * 0.8f);
            }
            case "raptor" -> {
                // Bracket pairs at both ends of the reading box.
                for (int s = 0; s < 2; s++) {
                    // The brackets open inward from both ends of the reading box, at x=-36 and
                    // x=-6.
                    float cx = s == 0 ? BOX_L : BOX_R;
                    float dir = s == 0 ? 4.4f : -4.4f;
                    b.line(cx, py - BOX_H, cx, py + BOX_H, Z_MARK, 0.9f, c, al);
                    b.line(cx, py - BOX_H, cx + dir, py - BOX_H, Z_MARK, 0.9f, c, al);
                    b.line(cx, py + BOX_H, cx + dir, py + BOX_H, Z_MARK, 0.9f, c, al);
                }
                b.line(BOX_R, py, 0f, py, Z_MARK, 1.0f, c, al);
                // Arrow head at the spine.
                b.line(-3f, py - 3f - 1.4f, 0f, py, Z_MARK, 1.0f, c, al);
                b.line(0f, py, -3f, py + 3f + 1.4f, Z_MARK, 1.0f, c, al);
            }
            case "relay", "draft" -> {
                // Chamfered reading box plus an arrow at the spine.
                float ch = 3.4f;
                b.line(BOX_L + ch, py - BOX_H, BOX_R - ch, py - BOX_H, Z_MARK, 0.9f, c, al);
                b.line(BOX_R - ch, py - BOX_H, BOX_R, py - BOX_H + ch, Z_MARK, 0.9f, c, al);
                b.line(BOX_R, py - BOX_H + ch, BOX_R, py + BOX_H - ch, Z_MARK, 0.9f, c, al);
                b.line(BOX_R, py + BOX_H - ch, BOX_R - ch, py + BOX_H, Z_MARK, 0.9f, c, al);
                b.line(BOX_R - ch, py + BOX_H, BOX_L + ch, py + BOX_H, Z_MARK, 0.9f, c, al);
                b.line(BOX_L + ch, py + BOX_H, BOX_L, py + BOX_H - ch, Z_MARK, 0.9f, c, al);
                b.line(BOX_L, py + BOX_H - ch, BOX_L, py - BOX_H + ch, Z_MARK, 0.9f, c, al);
                b.line(BOX_L, py - BOX_H + ch, BOX_L + ch, py - BOX_H, Z_MARK, 0.9f, c, al);
                triangleRight(b, -1f, py, 5f, 2.4f, Z_MARK, 0.9f, c, al);
            }
            default -> {
                // Filled wedge pointing at the spine with a faint stub.
                b.origin(-1f, py);
                // A wedge of radius 5, 62 degrees wide, centred on 180 degrees around the origin
                // at (-1, py).
                b.band(0f, 5f, 149f, 211f, Z_MARK, c, al);
                b.origin(0f, 0f);
                b.line(-6f, py, 0f, py, Z_MARK, 0.8f, c, al * 0.55f);
            }
        }
    }

    // ---- low-altitude chevrons ----

    private static void chevrons(OmegaMesh.Builder b, float py, int c, float al) {
        // Three chevrons just below the pointer, or above it when there is
        // not enough room before the ground line.
        float groundY = 48f;
        float below = py + POINT_HALF + 3f;
        // Three chevrons need 16.5 units (3 * 5.5). Example: at py = 40 the spot below starts at
        // 46, which leaves only 2 units before the ground at 48, so the stack starts above the
        // pointer at 40 - 6 - 16.5 = 17.5.
        float y0 = groundY - below >= CHEV * 3f ? below : py - POINT_HALF - 3f - CHEV * 3f;
        for (int i = 0; i < 3; i++) {
            float y = y0 + i * CHEV;
            // Opacity steps 1, 0.78, 0.56 down the stack.
            float fade = 1f - i * 0.22f;
            b.line(CHEV_X - CHEV * 0.7f, y, CHEV_X, y + CHEV * 0.6f, Z_MARK, 1.1f, c, al * fade);
            b.line(CHEV_X, y + CHEV * 0.6f, CHEV_X + CHEV * 0.7f, y, Z_MARK, 1.1f, c, al * fade);
        }
    }

    // ---- radial primitives ----

    private static void dot(OmegaMesh.Builder b, float cx, float cy, float cz, int col, float a) {
        // A short, wide stroke (1.4 long, 1.6 wide) that stands in for a round dot.
        float h = 0.7f;
        b.line(cx - h, cy, cx + h, cy, cz, 1.6f, col, a);
    }

    private static void hex(OmegaMesh.Builder b, float cx, float cy, float r, float cz, float w, int col, float a) {
        // Hexagon outline with vertices at 30 + 60i degrees.
        for (int i = 0; i < 6; i++) {
            double a1 = Math.toRadians(30 + i * 60);
            double a2 = Math.toRadians(30 + (i + 1) * 60);
            b.line(cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1),
                    cx + r * (float) Math.cos(a2), cy + r * (float) Math.sin(a2), cz, w, col, a);
        }
    }

    private static void triangle(OmegaMesh.Builder b, float cx, float cy, float r, float cz, float w,
            int col, float a, boolean pointDown) {
        // Because y grows downward, pointDown places the apex at cy + r. The base lies 0.72r on
        // the other side of cy and has a half-width of 0.92r.
        float s = pointDown ? 1f : -1f;
        b.line(cx, cy + s * r, cx + r * 0.92f, cy - s * r * 0.72f, cz, w, col, a);
        b.line(cx + r * 0.92f, cy - s * r * 0.72f, cx - r * 0.92f, cy - s * r * 0.72f, cz, w, col, a);
        b.line(cx - r * 0.92f, cy - s * r * 0.72f, cx, cy + s * r, cz, w, col, a);
    }

    private static void triangleRight(OmegaMesh.Builder b, float apexX, float cy, float len, float h,
            float cz, float w, int col, float a) {
        // The apex points toward +x. The base is len units to the left, with a half-height of h.
        b.line(apexX, cy, apexX - len, cy - h, cz, w, col, a);
        b.line(apexX - len, cy - h, apexX - len, cy + h, cz, w, col, a);
        b.line(apexX - len, cy + h, apexX, cy, cz, w, col, a);
    }
}
