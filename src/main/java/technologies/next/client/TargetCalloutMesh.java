package technologies.next.client;

/**
 * Target callout geometry: the number plate with its stepped leader, the
 * placement search that keeps the plate clear of other HUD elements, and the
 * colour helpers for its text. Pure functions and vertex builders only;
 * colours arrive as arguments.
 */
public final class TargetCalloutMesh {

    private TargetCalloutMesh() {}

    // ---- Plate geometry (plate-local px) ----

    public static final float W = 134f;
    public static final float H = 48f;
    private static final float C = 7f; // corner chamfer

    // Text band anchors, glyph sizes and width caps.
    public static final float TITLE_X = 12f, TITLE_Y = 39.5f, TITLE_G = 8f, TITLE_MAXW = 80f;
    public static final float SUB_X = 34f, SUB_Y = 26f, SUB_G = 5f, SUB_MAXW = 46f;
    public static final float RANGE_X = 128f, RANGE_Y = 27f, RANGE_G = 13f, RANGE_MAXW = 64f;
    public static final float TIER_X = 34f, TIER_Y = 12.5f, TIER_G = 5f, TIER_MAXW = 94f;

    public static final float TEXT_MIN_LUM = 0.30f; // luminance floor for accents
    public static final float TEXT_CORE_LUM = 0.62f; // luminance target for the title fill
    public static final float GLOW_A = 0.60f, GLOW_D = 0.55f;
    public static final float SUB_MIN_LUM = 0.55f; // luminance floor for stat ink
    public static final float TITLE_G_MAX = 9f;
    public static final float SCREEN_U = 0.85f;
    public static final float LEAD = 44f, RISE = 0.68f; // leader length, rise per unit of lead

    public static int legibleAccent(final int rgb) {
        return lift(rgb, TEXT_MIN_LUM);
    }

    /** Steps each channel 12% toward white (at most 8 times) until the
     *  luminance reaches {@code min}; alpha is kept. */
    private static int lift(final int rgb, final float min) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int i = 0;
        // If 8 steps do not reach min, the last lifted colour is returned as it stands.
        while (i < 8 && lum(r, g, b) < min) {
            // Each step adds at most 255 - c, so channels never pass 255. Once a channel is within
            // 4 of 255, its step rounds to 0.
            r += Math.round((255 - r) * 0.12f);
            g += Math.round((255 - g) * 0.12f);
            b += Math.round((255 - b) * 0.12f);
            i++;
        }
        return rgb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** The title fill: the colour blended toward white in 4% steps until it
     *  reaches {@link #TEXT_CORE_LUM}; pure white if no step does. */
    public static int whiteCore(final int rgb) {
        final int r0 = rgb >> 16 & 255;
        final int g0 = rgb >> 8 & 255;
        final int b0 = rgb & 255;
        // i = 0 tests the colour unchanged, so colours already at 0.62 or above come back as
        // given. The steps run t from 0 to 1.
        for (int i = 0; i <= 25; i++) {
            final float t = i * 0.04f;
            final int r = Math.round(r0 + (255 - r0) * t);
            final int g = Math.round(g0 + (255 - g0) * t);
            final int b = Math.round(b0 + (255 - b0) * t);
            if (lum(r, g, b) >= TEXT_CORE_LUM) {
                return rgb & 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return rgb & 0xFF000000 | 0xFFFFFF;
    }

    /** Stat ink: lifted toward white up to {@link #SUB_MIN_LUM}. */
    public static int legibleInk(final int rgb) {
        return lift(rgb, SUB_MIN_LUM);
    }

    /** Title glyph size for a title measured at size 9: shrinks long titles
     *  to fit the band, clamped to 8..{@link #TITLE_G_MAX}. */
    public static float titleGlyph(final float width9) {
        // The negated test sends NaN, zero and negative widths to the largest size.
        if (!(width9 > 0)) {
            return TITLE_G_MAX;
        }
        // The band holds 80 px and the title was measured at size 9, so 80 × 9 = 720 gives the
        // largest size that fits. Example: width9 = 89.5 gives 720 / 90 = 8. Width9 = 60 gives
        // about 11.9, which is clamped to 9. Below size 8 nothing shrinks further, so titles wider
        // than 89.5 at size 9 still run past 80 px.
        return Math.max(8f, Math.min(TITLE_G_MAX, (720f / (width9 + 0.5f))));
    }

    // ---- Colour helpers: WCAG relative luminance ----

    private static float lum(final int r, final int g, final int b) {
        return 0.2126f * lin(r) + 0.7152f * lin(g) + 0.0722f * lin(b);
    }

    private static float lin(final int c) {
        final float s = c / 255f;
        return s <= 0.04045f ? s / 12.92f : (float) Math.pow((s + 0.055f) / 1.055f, 2.4f);
    }

    /** Drop shadow colour for a glyph ink: 4/5 of its alpha (at least 8)
     *  and a quarter of its RGB. */
    public static int shadowOf(final int argb) {
        // The unsigned shift keeps alpha in 0..255. The floor of 8 means even a fully transparent
        // ink gets a faintly visible shadow.
        final int a = Math.max(8, (argb >>> 24) * 4 / 5);
        // Masking with 0xFCFCFC clears the low two bits of each channel and the alpha byte, so the
        // shift by 2 cannot carry bits into the next channel. Example: 0xFFFFFFFF becomes
        // 0xCC3F3F3F.
        return a << 24 | (argb & 0xFCFCFC) >> 2;
    }

    // Candidate spots: {x side, y side, leader height fraction along the
    // plate, rise multiplier}. The second half mirrors the first to the left.
    private static final float[][] SPOTS = {
        {1f, -1f, 0f, 1f}, {1f, -1f, 0.5f, 1f}, {1f, -1f, 1f, 1f},
        {1f, 1f, 0f, 1f}, {1f, 1f, 0.5f, 1f}, {1f, 1f, 1f, 1f},
        {1f, -1f, 0f, 1.6f}, {1f, 1f, 1f, 1.6f},
        {-1f, -1f, 0f, 1f}, {-1f, -1f, 0.5f, 1f}, {-1f, -1f, 1f, 1f},
        {-1f, 1f, 0f, 1f}, {-1f, 1f, 0.5f, 1f}, {-1f, 1f, 1f, 1f},
        {-1f, -1f, 0f, 1.6f}, {-1f, 1f, 1f, 1.6f}
    };
    private static final float EDGE = 4f; // screen margin

    /**
     * Valid spot indices are 0..SPOT_COUNT-1. The first eight put the plate right of the anchor,
     * the last eight left of it.
     */
    public static final int SPOT_COUNT = SPOTS.length;

    /**
     * Picks a spot for the plate that avoids the screen edges and the hard
     * keep-out rects, preferring the previous spot while it stays usable.
     *
     * @param rim the subject's radius; the leader starts at 72% of it
     * @param out receives {anchorX, anchorY, x side, leader height, y side,
     *            spot index, rise}; needs at least 7 entries
     */
    public static void place(final float tx, final float ty,
                             final float rim, final float k, final float sw, final float sh,
                             final float[] keep, final int n, final int prev, final float[] out) {
        place(tx, ty, rim, k, sw, sh, keep, n, null, 0, prev, out);
    }

    /** {@link #place} with soft keep-out rects: soft overlap beyond a free
     *  budget of 5% of the plate area counts against a spot at a quarter of
     *  the weight of hard overlap. */
    public static void place(final float tx, final float ty,
                             final float rim, final float k, final float sw, final float sh,
                             final float[] keep, final int n, final float[] soft, final int ns,
                             final int prev, final float[] out) {
        final float reach = rim * 0.72f;
        // 321.6 is 5% of the plate area at scale 1 (134 × 48 = 6432), so the free budget grows
        // with k². At k = 2 a spot may overlap 1286.4 px² of soft rects before it is charged
        // anything.
        final float free = SOFT_FREE * W * H * k * k;
        int best = -1;
        int bestFree = -1;
        float bestScore = Float.MAX_VALUE;
        float bestHard = Float.MAX_VALUE;
        float bestFreeSoft = Float.MAX_VALUE;
        float prevHard = Float.MAX_VALUE;
        for (int i = 0; i < SPOTS.length; i++) {
            spot(i, tx, ty, reach, k, out);
            // A positive x side grows the plate rightwards from the anchor; otherwise the anchor
            // is its right edge.
            final float x0 = out[2] > 0 ? out[0] : out[0] - W * k;
            final float x1 = x0 + W * k;
            final float y0 = out[1] - H * k;
            final float y1 = out[1];
            // Off-screen area is weighted by EDGE (4) against keep-out overlap, so leaving the
            // screen costs four times as much as covering a hard rect.
            float hard = EDGE * outside(x0, y0, x1, y1, sw, sh);
            for (int j = 0; j < n; j++) {
                hard += overlap(x0, y0, x1, y1,
                    keep[j * 4], keep[j * 4 + 1], keep[j * 4 + 2], keep[j * 4 + 3]);
            }
            float crowd = 0f;
            // The null test sits in the loop condition, so ns is ignored when soft is null.
            for (int j = 0; soft != null && j < ns; j++) {
                crowd += overlap(x0, y0, x1, y1,
                    soft[j * 4], soft[j * 4 + 1], soft[j * 4 + 2], soft[j * 4 + 3]);
            }
            final float softS = Math.max(0f, crowd - free);
            if (i == prev) {
                prevHard = hard;
            }
            // The comparisons are strict, so ties go to the earlier entry and SPOTS order doubles
            // as preference order.
            if (hard <= 0f && softS < bestFreeSoft) {
                bestFreeSoft = softS;
                bestFree = i;
            }
            bestHard = Math.min(bestHard, hard);
            final float score = hard + SOFT_W * softS;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        // Keep the previous spot while it is clear; otherwise take the least
        // crowded clear spot; otherwise keep the previous spot if it is close
        // to the best hard score.
        final boolean prevOk = prev >= 0 && prev < SPOTS.length;
        final int pick;
        if (prevOk && prevHard <= 0f) {
            pick = prev;
        } else if (bestFree >= 0) {
            pick = bestFree;
        } else if (prevOk && prevHard <= bestHard * 1.25f + 1f) {
            pick = prev;
        } else {
            pick = best;
        }
        // After the search loop, out holds the last candidate tried, not the pick, so the chosen
        // spot is written again here.
        spot(pick, tx, ty, reach, k, out);
        // Last-resort clamp so the plate stays on screen.
        final float x0 = out[2] > 0 ? out[0] : out[0] - W * k;
        // Only one side per axis is moved, left before right and top before bottom. A plate wider
        // than the screen therefore ends up aligned to the left margin. The clamp moves the anchor
        // only; out[2..4] and out[6] keep the spot's values.
        if (x0 < EDGE) {
            out[0] += EDGE - x0;
        } else if (x0 + W * k > sw - EDGE) {
            out[0] -= x0 + W * k - (sw - EDGE);
        }
        if (out[1] - H * k < EDGE) {
            out[1] += EDGE - (out[1] - H * k);
        } else if (out[1] > sh - EDGE) {
            out[1] -= out[1] - (sh - EDGE);
        }
        // The index is stored as a float in the shared out array; feed it back as prev to keep the
        // plate from hopping.
        out[5] = pick;
    }

    /** Convenience: the spot chosen on an empty screen, as {anchorX, anchorY, x side}. */
    public static float[] place(final float tx, final float ty, final float rim, final float k,
                                final float sw, final float sh) {
        final float[] out = new float[7];
        // The empty keep-out list and prev = -1 mean only the screen edges count.
        place(tx, ty, rim, k, sw, sh, new float[0], 0, -1, out);
        return new float[]{out[0], out[1], out[2]};
    }

    /** Writes the anchor of spot {@code i} into {@code out[0..1]}, its x side,
     *  leader height and y side into {@code out[2..4]} and its rise into
     *  {@code out[6]}. */
    private static void spot(final int i, final float tx, final float ty,
                             final float reach, final float k, final float[] out) {
        final float qx = SPOTS[i][0];
        final float qy = SPOTS[i][1];
        final float t = SPOTS[i][2];
        final float rise = SPOTS[i][3];
        final float ex = tx + qx * reach;
        final float ey = ty + qy * reach;
        final float axp = ex + qx * LEAD * k;
        // The rise is vertical only: 44 × 0.68 = 29.92 px at k = 1 for rise 1, and 47.87 px for
        // rise 1.6.
        final float ayp = ey + qy * rise * RISE * LEAD * k;
        // fy runs from C to H - C (7, 24 or 41 for t = 0, 0.5 or 1), so the leader always meets
        // the plate between the chamfers.
        final float fy = C + t * (H - 2f * C);
        out[0] = axp;
        // Plate-local y maps to screen y as out[1] - y·k. This puts the leader end (ayp) at local
        // height fy on the plate edge, and out[1] itself is the screen y of the plate bottom.
        out[1] = ayp + fy * k;
        out[2] = qx;
        out[3] = fy;
        out[4] = qy;
        out[6] = rise;
    }

    /** The screen boxes of a placed spot: the plate box followed by the
     *  leader box, each as x0 y0 x1 y1. */
    public static void plateBoxes(final float[] at, final float k, final float[] out) {
        final float ax = at[0], ay = at[1], sx = at[2], fy = at[3], rise = at[6];
        final float x0 = sx > 0 ? ax : ax - W * k;
        out[0] = x0;
        out[1] = ay - H * k;
        out[2] = x0 + W * k;
        out[3] = ay;
        final float s = at[4] < 0 ? -1f : 1f;
        final float ly0 = fy;
        // This span must match the leader drawn by leaderSolid, which ends at fy +
        // s·rise·RISE·LEAD.
        final float ly1 = fy + s * rise * RISE * LEAD;
        // The leader box reaches LEAD back toward the subject, on the side opposite the plate.
        final float lxEnd = ax - sx * LEAD * k;
        out[4] = Math.min(ax, lxEnd);
        out[5] = ay - Math.max(ly0, ly1) * k;
        out[6] = Math.max(ax, lxEnd);
        out[7] = ay - Math.min(ly0, ly1) * k;
    }

    /** Alpha factor for something of radius {@code r} at (x, y) covered by
     *  the boxes from {@link #plateBoxes}: 1 when clear, down to 0.2. */
    public static float underFade(final float[] boxes, final float x, final float y, final float r) {
        // The negated test also catches NaN and zero radii, which return no fade.
        if (!(r > 0)) {
            return 1f;
        }
        final float x0 = x - r;
        final float y0 = y - r;
        final float x1 = x + r;
        final float y1 = y + r;
        final float cov = overlap(x0, y0, x1, y1, boxes[0], boxes[1], boxes[2], boxes[3])
            + overlap(x0, y0, x1, y1, boxes[4], boxes[5], boxes[6], boxes[7]);
        // Coverage is taken as a fraction of the 4r² box and doubled, so half coverage already
        // gives the full fade. The alpha then runs 1 → 0.2 (UNDER_ALPHA). Overlap of both boxes is
        // summed, and the min(1, …) caps it.
        final float f = Math.min(1f, 2f * cov / (4f * r * r));
        return 1f - (1f - UNDER_ALPHA) * f;
    }

    private static float overlap(final float ax0, final float ay0, final float ax1, final float ay1,
                                 final float bx0, final float by0, final float bx1, final float by1) {
        final float w = Math.min(ax1, bx1) - Math.max(ax0, bx0);
        final float h = Math.min(ay1, by1) - Math.max(ay0, by0);
        // Touching, disjoint or inverted rects give 0.
        return w > 0f && h > 0f ? w * h : 0f;
    }

    /** Area of the box outside the screen minus its margin. */
    private static float outside(final float x0, final float y0, final float x1, final float y1,
                                 final float sw, final float sh) {
        final float all = (x1 - x0) * (y1 - y0);
        // If the screen is smaller than twice the margin, the whole box counts as outside.
        return all - overlap(x0, y0, x1, y1, EDGE, EDGE, sw - EDGE, sh - EDGE);
    }

    public static final float SOFT_W = 0.25f; // weight of soft overlap
    public static final float SOFT_FREE = 0.05f; // free soft overlap, as a fraction of the plate area
    public static final float UNDER_ALPHA = 0.20f;
    public static final int KEEP_MAX = 10; // most keep-out rects written

    /**
     * Keep-out rects for {@link #place}, written as x0 y0 x1 y1 into
     * {@code out}; returns how many were written.
     *
     * @param magW width of the left text band, or negative to skip that block
     * @param oreW width of the right text band, or negative to skip that block
     */
    public static int keepOut(final float sw, final float sh, final float u,
                              final float magW, final float oreW,
                              final boolean held, final boolean scanLayer,
                              final boolean inspect, final float tx, final float ty,
                              final float subjR, final float[] out) {
        return keepOut(sw, sh, u, magW, 0f, 0f, oreW, held, scanLayer, inspect, tx, ty, subjR, out);
    }

    /** {@link #keepOut} with the left block shifted by {@code magDx} and
     *  raised by {@code magLift}. */
    public static int keepOut(final float sw, final float sh, final float u,
                              final float magW, final float magDx, final float magLift,
                              final float oreW,
                              final boolean held, final boolean scanLayer,
                              final boolean inspect, final float tx, final float ty,
                              final float subjR, final float[] out) {
        // At most 10 rects can be written here: 2 always, 2 left, 2 right, 1 held, 2 scan and 1
        // inspect. That fills KEEP_MAX, so out needs 40 floats.
        final float cx = sw / 2f;
        final float cy = sh / 2f;
        final float p = 3f * u;
        int n = 0;
        // The top strip and the centre square are unpadded; every other rect gets 3u of padding.
        n = rect(out, n, 0, 0, sw, 26f * u, 0);
        n = rect(out, n, cx - 22f * u, cy - 22f * u, cx + 22f * u, cy + 22f * u, 0);
        if (magW >= 0) {
            n = rect(out, n, cx - 111f * u + magDx, cy - 126f * u - magLift,
                cx - 49f * u + magDx, cy - 64f * u - magLift, p);
            n = rect(out, n, cx - 104f * u + magDx, cy - 61f * u - magLift,
                Math.max(cx - 40f * u, cx - 104f * u + magW) + magDx, cy - 41f * u - magLift, p);
        }
        if (oreW >= 0) {
            n = rect(out, n, cx + 66f * u, cy - 118f * u, cx + 118f * u, cy - 66f * u, p);
            n = rect(out, n, cx + 58f * u, cy - 62f * u,
                Math.max(cx + 118f * u, cx + 58f * u + oreW), cy - 40f * u, p);
        }
        if (held) {
            n = rect(out, n, cx + 11f * u, cy + 18f * u, cx + 100f * u, cy + 36f * u, p);
        }
        if (scanLayer) {
            // Keeps the block at least 124u from the left edge on narrow screens.
            final float lx = Math.max(124f * u, cx - 182f * u);
            n = rect(out, n, lx - 8f * u, cy - 110f * u, lx + 72f * u, cy + 14f * u, p);
            // Band just below the subject, kept above the bottom of the screen.
            final float by = Math.min(ty + Math.max(13f * u, subjR * 0.86f) + 8f * u,
                sh - 62f * u);
            n = rect(out, n, tx - 38f * u, by - 2f * u, tx + 38f * u, by + 18f * u, p);
        }
        if (inspect) {
            n = rect(out, n, cx - 156f * u, cy + 38f * u, cx - 40f * u, cy + 65f * u, p);
        }
        return n;
    }

    private static int rect(final float[] out, final int n, final float x0, final float y0,
                            final float x1, final float y1, final float pad) {
        // A full or short out drops later rects quietly, inspect first. The returned count covers
        // only what was written.
        if (n >= KEEP_MAX || out.length < (n + 1) * 4) {
            return n;
        }
        out[n * 4] = x0 - pad;
        out[n * 4 + 1] = y0 - pad;
        out[n * 4 + 2] = x1 + pad;
        out[n * 4 + 3] = y1 + pad;
        return n + 1;
    }

    // ---- The static plate mesh ----

    public static HoloPanelMesh.Mesh build(final int tier, final float hp01, final boolean hostile,
                                           final float leadLen, final int ink, final int accent,
                                           final int muted) {
        // The empty key selects the stepped outline.
        return build("", tier, hp01, hostile, leadLen, ink, accent, muted);
    }

    /**
     * @param key outline variant; unknown or empty keys use the stepped outline
     * @param tier number of lit tier segments
     * @param hp01 health fraction for the bar, or negative to hide it
     * @param hostile draws the hostile marker
     * @param leadLen leader length in plate px; 0 hides the leader
     */
    public static HoloPanelMesh.Mesh build(final String key, final int tier, final float hp01,
                                           final boolean hostile, final float leadLen, final int ink,
                                           final int accent, final int muted) {
        return assemble(key, tier, hp01, hostile, leadLen, ink, accent, muted, false);
    }

    public static HoloPanelMesh.Mesh buildSolid(final String key, final int tier, final float hp01,
                                                final boolean hostile, final int ink, final int accent,
                                                final int muted) {
        // The solid mesh has no leader; leaderSolid draws it separately.
        return assemble(key, tier, hp01, hostile, 0f, ink, accent, muted, true);
    }

    /** Solid mesh of the stepped leader alone, drawn from the plate edge
     *  out to {@code -LEAD}. */
    public static HoloPanelMesh.Mesh leaderSolid(final float fy, final int qy,
                                                  final float rise, final int ink) {
        final OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 3f, 1, 4, 0f, false, false, "");
        final TargetReticleMesh.Pen b = new TargetReticleMesh.Pen(flat, true);
        final float t = 0.90f;
        final float s = qy < 0 ? -1f : 1f;
        final float dy = rise * RISE * LEAD;
        // 14.96 is 0.34 × LEAD, the same elbow proportion the leader in assemble uses.
        final float mx = -14.96f; // elbow x
        // The first segment drops at most 14.96, and at most half the total drop.
        final float my = fy + s * Math.min(14.96f, dy * 0.5f);
        b.line(0f, fy, mx, my, 0f, t * 1.45f, ink, 0.92f);
        b.line(mx, my, -LEAD, fy + s * dy, 0f, t * 1.45f, ink, 0.92f);
        b.line(mx - 2.6f, my, mx + 2.6f, my, 0f, 2.6f, ink, 0.80f);
        return b.build();
    }

    private static HoloPanelMesh.Mesh assemble(final String key, final int tier, final float hp01,
                                               final boolean hostile, final float leadLen,
                                               final int ink, final int accent, final int muted,
                                               final boolean solid) {
        final OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 3f, 1, 4, 0f, false, false, "");
        final TargetReticleMesh.Pen b = new TargetReticleMesh.Pen(flat, solid);
        final float t = 0.90f;
        outline(b, key, t, ink, accent, muted);
        if (leadLen > 0) {
            // With leadLen = LEAD the elbow sits at (-14.96, -7.92) and the end at (-44, -22.88),
            // a drop of 29.88 from the start at y = C.
            b.line(0f, C, -leadLen * 0.34f, -leadLen * 0.18f, 0f, t * 1.45f, ink, 0.92f);
            b.line(-leadLen * 0.34f, -leadLen * 0.18f, -leadLen, -leadLen * 0.52f, 0f, t * 1.45f, ink, 0.92f);
            b.line(-leadLen * 0.34f - 2.6f, -leadLen * 0.18f, -leadLen * 0.34f + 2.6f, -leadLen * 0.18f, 0f, 2.6f, ink, 0.80f);
        }
        // Interior divider rules.
        b.line(6f, 28f, 128f, 28f, 0f, 0.55f, muted, 0.55f);
        b.line(6f, 15f, 78f, 15f, 0f, 0.45f, muted, 0.38f);
        for (int i = 0; i < 4; i++) {
            b.line(8f, 4.4f + i * 2.6f, 24f + i % 2 * 8, 4.4f + i * 2.6f, 0f, 0.45f, muted, 0.40f);
        }
        for (int i = 0; i < 4; i++) { // tier segments, right to left
            final float x = 123f - i * 7.5f;
            // tier ≤ 0 lights no segment and tier ≥ 4 lights all four, filling from x = 123
            // leftwards.
            final boolean on = i < tier;
            b.line(x, 35.5f, x - 5f, 35.5f, 0f, 1.6f, on ? accent : muted, on ? 0.95f : 0.16f);
        }
        // Tick marks along the left rail.
        for (int i = 0; i < 9; i++) {
            final float y = 6f + i * 4.2f;
            final float len = i % 3 == 0 ? 5.5f : 3f;
            b.line(3.5f, y, 3.5f + len, y, 0f, 0.45f, muted, i % 3 == 0 ? 0.55f : 0.32f);
        }
        b.line(132f, 46f, 120f, 46f, 0f, 0.9f, ink, 0.55f);
        b.line(132f, 46f, 132f, 36f, 0f, 0.9f, ink, 0.55f);
        b.line(128f, 28f, 108f, 28f, 0f, 1.8f, accent, 0.85f);
        // Health bar: dim track plus the filled part.
        if (hp01 >= 0) {
            b.line(6f, 1.6f, 128f, 1.6f, 0f, 0.80f, muted, 0.22f);
            // The bar spans x 6..128 (122 px), and the fill is clamped to that span.
            final float x1 = 6f + 122f * Math.max(0f, Math.min(1f, hp01));
            b.line(6f, 1.6f, x1, 1.6f, 0f, 1.6f, accent, 0.88f);
        }
        if (hostile) {
            // Two nested triangles.
            final float cx = 22f;
            final float cy = 18f;
            for (int k = 0; k < 2; k++) {
                final float r = k == 0 ? 6.2f : 3.4f;
                final float yy = cy + (k == 0 ? 0f : 1.1f);
                final float a = k == 0 ? 0.90f : 0.55f;
                b.line(cx, yy + r, cx + r * 0.92f, yy - r * 0.72f, 0f, 0.80f, accent, a);
                b.line(cx + r * 0.92f, yy - r * 0.72f, cx - r * 0.92f, yy - r * 0.72f, 0f, 0.80f, accent, a);
                b.line(cx - r * 0.92f, yy - r * 0.72f, cx, yy + r, 0f, 0.80f, accent, a);
            }
        }
        return b.build();
    }

    /** Per-variant plate outlines; point arrays are pairs of segment ends. */
    private static void outline(final TargetReticleMesh.Pen b, final String key,
                                final float t, final int ink, final int accent, final int muted) {
        final float st = 6f;
        // A null key is treated like the empty key and gets the stepped outline.
        switch (key != null ? key : "") {
            case "ginsu" -> {
                final float[][] p = {
                    {C, H - st}, {45.56f, H - st}, {45.56f, H - st}, {45.56f + st, H},
                    {45.56f + st, H}, {83.08f, H}, {83.08f, H}, {83.08f + st, H - st * 0.6f},
                    {83.08f + st, H - st * 0.6f}, {W - C, H - st * 0.6f}, {W - C, H - st * 0.6f},
                    {W, H - C - st * 0.6f}, {W, H - C - st * 0.6f}, {W, C}
                };
                // Point arrays must have an even length; each pair is one segment.
                for (int i = 0; i < p.length; i += 2) {
                    b.line(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1], 0f, t, ink, 0.80f);
                }
                // Tick column left of the plate.
                for (int i = 0; i < 14; i++) {
                    final float y = 5f + i * 3.1f;
                    b.line(-2.5f, y, -2.5f + (i % 4 == 0 ? 5.5f : 3f), y, 0f, 0.5f,
                        i % 4 == 0 ? accent : muted, i % 4 == 0 ? 0.7f : 0.28f);
                }
                b.line(W, C, 116f, 0f, 0f, t, ink, 0.55f);
                b.line(0f, C, 0f, 25f, 0f, t, ink, 0.55f);
            }
            case "shotgun" -> {
                final float[][] p = {
                    {C, H}, {W - 2f * C, H}, {W - 2f * C, H}, {W, H - 2f * C},
                    {W, H - 2f * C}, {W, C}, {0f, H - C}, {C, H}
                };
                for (int i = 0; i < p.length; i += 2) {
                    b.line(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1], 0f, t, ink, 0.82f);
                }
                b.line(W, C, 112f, 0f, 0f, t, ink, 0.55f);
                for (int i = 0; i < 4; i++) { // slanted hatches below the plate
                    b.line(6 + i * 6, 2f, 6 + i * 6 + 7, -6f, 0f, 2.2f, ink, 0.55f);
                }
                b.origin(W, H - 2f * C);
                b.band(2.2f, 3f, 0f, 360f, 0f, ink, 0.60f);
                // Puts the origin back to (0, 0) before the interior lines are drawn.
                b.origin(0f, 0f);
            }
            case "nano" -> { // dotted outline
                final float[][] seg = {
                    {C, H - st, W - C, H - st}, {W, H - C, W, C},
                    {0f, C, 0f, H - C - st}
                };
                for (final float[] e : seg) {
                    final float len = (float) Math.hypot(e[2] - e[0], e[3] - e[1]);
                    // At least 6 gaps. i ≤ n gives n + 1 dots, including both ends, with
                    // alternating alpha.
                    final int n = Math.max(6, Math.round(len / 3.4f));
                    for (int i = 0; i <= n; i++) {
                        final float f = (float) i / n;
                        final float x = e[0] + (e[2] - e[0]) * f;
                        final float y = e[1] + (e[3] - e[1]) * f;
                        b.line(x - 0.8f, y, x + 0.8f, y, 0f, 1.6f, ink, i % 2 == 0 ? 0.68f : 0.30f);
                    }
                }
            }
            case "scan" -> {
                b.line(C, H - st, W - C, H - st, 0f, t * 0.7f, ink, 0.62f);
                b.line(W - C, H - st, W, H - C - st, 0f, t * 0.7f, ink, 0.62f);
                b.line(W, H - C - st, W, C, 0f, t * 0.7f, ink, 0.62f);
                b.line(0f, C, 0f, H - C - st, 0f, t * 0.7f, ink, 0.62f);
                // Scale ticks along the top edge.
                for (int i = 0; i < 34; i++) {
                    // 34 ticks evenly spaced from x = 6 to 128, with a major tick every sixth (6
                    // majors).
                    final float x = 6f + i * 122f / 33f;
                    final boolean major = i % 6 == 0;
                    b.line(x, H - st, x, H - st + (major ? 6.5f : 3.2f), 0f, major ? 0.55f : 0.3f,
                        major ? accent : muted, major ? 0.6f : 0.24f);
                }
            }
            case "mini" -> {
                final float m = 13f;
                final float[][] p = {
                    {m, H}, {W - m, H}, {W - m, H}, {W, H - m}, {W, H - m}, {W, m},
                    {W, m}, {W - m, 0f}, {0f, H - m}, {m, H}
                };
                for (int i = 0; i < p.length; i += 2) {
                    b.line(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1], 0f, t, ink, 0.80f);
                }
                for (int i = 0; i < 3; i++) { // three small hexagons, the last one dim
                    final float cx = 8f + i * 10f;
                    for (int j = 0; j < 6; j++) {
                        // Vertices at 30° + 60°·j give a hexagon of radius 4.2 around (cx, 6).
                        final float d0 = 30f + j * 60f;
                        final float d1 = d0 + 60f;
                        b.line(cx + hx(4.2f, d0), 6f + hy(4.2f, d0), cx + hx(4.2f, d1), 6f + hy(4.2f, d1), 0f,
                            0.5f, i < 2 ? accent : muted, i < 2 ? 0.55f : 0.2f);
                    }
                }
            }
            case "raptor" -> {
                final float arm = 20f;
                // Corner brackets: {x, y, x direction, y direction}.
                final float[][] c4 = {
                    {0f, H - st, 1f, -1f}, {W, H, -1f, -1f}, {W, 0f, -1f, 1f}
                };
                for (final float[] q : c4) {
                    b.line(q[0], q[1], q[0] + q[2] * arm, q[1], 0f, t * 1.2f, ink, 0.88f);
                    b.line(q[0], q[1], q[0], q[1] + q[3] * arm * 0.6f, 0f, t * 1.2f, ink, 0.88f);
                }
                // Tick column right of the plate.
                for (int i = 0; i < 9; i++) {
                    final float y = 6f + i * 4.4f;
                    b.line(W + 2f, y, W + 2f + (i % 3 == 0 ? 6f : 3f), y, 0f, 0.5f,
                        i % 3 == 0 ? accent : muted, i % 3 == 0 ? 0.62f : 0.24f);
                }
            }
            case "relay", "draft" -> {
                final float[][] p = {
                    {C, H - st}, {69.68f, H - st}, {69.68f, H - st}, {69.68f + st, H},
                    {69.68f + st, H}, {108f, H}, {108f, H}, {W, 22f}, {W, 22f},
                    {W, C}, {0f, C}, {C, H - st}
                };
                for (int i = 0; i < p.length; i += 2) {
                    b.line(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1], 0f, t, ink, 0.80f);
                }
                b.line(W, C, 116f, 0f, 0f, t, ink, 0.55f);
                // Scale ticks along the top edge.
                for (int i = 0; i < 20; i++) {
                    // 20 ticks from x = 8 to 122, with a major tick every fourth.
                    final float x = 8f + i * 114f / 19f;
                    final boolean major = i % 4 == 0;
                    b.line(x, H - st, x, H - st + (major ? 5.5f : 2.8f), 0f, major ? 0.50f : 0.30f,
                        major ? accent : muted, major ? 0.55f : 0.22f);
                }
            }
            case "plain", "clean", "apex", "ghost", "monocle", "" -> stepped(b, t, ink);
            default -> stepped(b, t, ink);
        }
    }

    /** The default outline with a step in the top edge. */
    private static void stepped(final TargetReticleMesh.Pen b, final float t, final int ink) {
        final float st = 6f;
        final float[][] p = {
            {C, H - st}, {61.64f, H - st}, {61.64f, H - st}, {61.64f + st, H},
            {61.64f + st, H}, {W - C, H}, {W - C, H}, {W, H - C}, {W, H - C},
            {W, C}
        };
        for (int i = 0; i < p.length; i += 2) {
            b.line(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1], 0f, t, ink, 0.78f);
        }
        b.line(W, C, 118f, 0f, 0f, t, ink, 0.55f);
        b.line(118f, 0f, 94f, 0f, 0f, t, ink, 0.55f);
        b.line(0f, C, 0f, 23f, 0f, t, ink, 0.55f);
        b.line(0f, C, 13f, 1f, 0f, t, ink, 0.55f);
        b.line(C, H - st, 1f, H - st - 11f, 0f, t, ink, 0.55f);
        b.line(34f, 0f, 12f, 0f, 0f, t * 0.80f, ink, 0.34f);
    }

    /**
     * Angles are in degrees.
     */
    private static float hx(final float r, final float deg) {
        return r * (float) Math.cos(Math.toRadians(deg));
    }

    private static float hy(final float r, final float deg) {
        return r * (float) Math.sin(Math.toRadians(deg));
    }
}
