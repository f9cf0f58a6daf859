package technologies.next.client;

public final class GritField {

    private GritField() {
    }

    /** Vertex output the field writes its processed geometry to. */
    public interface Sink {
        void v(float x, float y, float z, float r, float g, float b, float a);

        boolean quads();

        /** Textured vertex. The default drops texture and normal and forwards
         * position and colour; sinks that carry UVs override it. */
        default void vt(float x, float y, float z, float r, float g, float b, float a,
                        float u, float v, float nx, float ny, float nz) {
            v(x, y, z, r, g, b, a);
        }
    }

    public static boolean on = false;
    static final float SMALL = 48.0f; // px^2, scaled by unit
    private static float lvl, unit = 1f;
    private static int seed;
    private static int counter;

    static final int MAX_BANDS = 8;

    private static final float[] Y0 = new float[MAX_BANDS];
    private static final float[] Y1 = new float[MAX_BANDS];
    private static final float[] DX = new float[MAX_BANDS];
    private static final int[] KIND = new int[MAX_BANDS];
    private static int bands;
    private static float bandLo = Float.POSITIVE_INFINITY;
    private static float bandHi = Float.NEGATIVE_INFINITY;

    // derived once in configure() from the level
    private static float pDrop, pFlick, pDF, pJit, split, jitX, jitY;

    // Draw-group jitter: every piece between unitBegin/unitEnd shares one offset,
    // keyed on the 24-unit cell of the group's first vertex. Nested begins keep
    // the outermost group.
    private static int unitDepth;
    private static boolean unitFresh;
    private static float jx, jy;

    public static void configure(float level, int epochSeed, float sw, float sh) {
        lvl = Math.max(0, Math.min(1, level));
        // Buffering and group state are cleared before the off check, so a reconfigure always
        // starts from an empty piece.
        n = 0;
        cur = null;
        unitDepth = 0;
        unitFresh = false;
        jx = jy = 0;
        counter = 0;
        bands = 0;
        seal();
        if (lvl <= 0.01f || sh <= 0 || sw <= 0) {
            on = false;
            return;
        }
        on = true;
        // Effect sizes are in units of a 540-pixel-high screen, e.g. sh 1080 gives unit 2; the
        // floor keeps tiny screens from collapsing them.
        unit = Math.max(0.25f, sh / 540f);
        seed = epochSeed;
        float g = lvl;

        pDrop = 0.14f * g;
        pFlick = 0.04f + 0.1f * g;
        pDF = pDrop + pFlick;
        pJit = 0.08f + 0.3f * g;
        jitX = (1f + 3f * g) * unit;
        jitY = (0.5f + 1.2f * g) * unit;
        split = (1f + 2.5f * g) * unit;

        // whether this epoch gets bands at all; more likely at higher levels.
        // Band i lies inside stratum [i*stratum, (i+1)*stratum).
        if (u01(seed ^ 0x5bd1e995) >= 0.45f + 0.55f * g) return;
        // At level 0.5 this gives 1 + round(3.5) = 5 bands; the cap keeps the count within the
        // arrays.
        int want = 1 + Math.round(7 * g);
        want = Math.min(MAX_BANDS, want);
        float stratum = sh / want;
        for (int i = 0; i < want; i++) {
            int s0 = seed + i * 7919;
            float kr = u01(s0 + 1);
            int kind;
            if (kr < 0.18f) kind = DROP;
            else if (kr < 0.18f + 0.20f * g) kind = ECHO;
            else if (kr < 0.18f + 0.20f * g + 0.25f + 0.30f * g) kind = SPLIT;
            else kind = SHIFT;
            float h = kind == DROP
                    ? (1f + u01(s0 + 2) * 1.2f) * unit
                    : (2f + u01(s0 + 2) * (3f + 10f * g)) * unit;
            // Capping the height at 80% of the stratum keeps each band inside its stratum, e.g. sh
            // 540 with 8 bands gives stratum 67.5 and height at most 54.
            h = Math.min(h, stratum * 0.8f);
            float y = stratum * i + u01(s0 + 3) * (stratum - h);
            float mag = (2f + u01(s0 + 4) * (4f + 10f * g)) * unit;
            Y0[bands] = y;
            Y1[bands] = y + h;
            DX[bands] = u01(s0 + 5) < 0.5f ? -mag : mag;
            KIND[bands] = kind;
            bands++;
        }
        seal();
        index(sh);
    }

    /** Re-derives the overall vertical extent of the bands. */
    private static void seal() {
        if (bands == 0) {
            bandLo = Float.POSITIVE_INFINITY;
            bandHi = Float.NEGATIVE_INFINITY;
            return;
        }
        // Band i lies in stratum i, so bands are sorted top-down; the first top and last bottom
        // bound them all.
        bandLo = Y0[0];
        bandHi = Y1[bands - 1];
    }

    /** Turns the field off and clears all buffered state. */
    public static void close() {
        on = false;
        lvl = 0;
        bands = 0;
        seal();
        n = 0;
        cur = null;
        unitDepth = 0;
        unitFresh = false;
        jx = jy = 0;
    }

    /** The field's intensity, set in configure(). */
    public static float level() {
        return lvl;
    }

    /** Live band count. */
    public static int bands() {
        return bands;
    }

    /**
     * Indices at or above bands() hold values from earlier epochs.
     */
    public static float bandY0(int i) {
        return Y0[i];
    }

    public static float bandY1(int i) {
        return Y1[i];
    }

    public static float bandDx(int i) {
        return DX[i];
    }

    public static int bandKind(int i) {
        return KIND[i];
    }

    /** The active epoch's seed, or the last configured one when inactive. */
    public static int seed() {
        return seed;
    }

    public static void unitBegin() {
        // Only the outermost begin starts a new group; nested begins keep its offset.
        if (unitDepth++ == 0) {
            unitFresh = true;
            jx = jy = 0;
        }
    }

    public static void unitEnd() {
        // The depth check makes an unmatched unitEnd a no-op instead of driving the depth
        // negative.
        if (unitDepth > 0 && --unitDepth == 0) {
            jx = jy = 0;
        }
    }

    public static void reset() {
        n = 0;
    }

    /** Horizontal offset of the SHIFT or SPLIT band containing sy; 0 elsewhere
     * or when the field is off. */
    public static float textDx(float sy) {
        if (!on) return 0;
        for (int i = 0; i < bands; i++) {
            if (sy >= Y0[i] && sy < Y1[i]) {
                // Bands don't overlap, so the first band containing sy is the only one.
                return KIND[i] == SHIFT || KIND[i] == SPLIT ? DX[i] : 0;
            }
        }
        return 0;
    }

    /** Buffers a position+colour vertex; once the sink's arity is reached the
     * piece is processed. */
    public static void put(Sink s, float x, float y, float z, float r, float g, float b, float a) {
        // Switching sinks discards any partly buffered piece, since bind() resets n to 0 and
        // re-reads the arity.
        if (s != cur) bind(s);
        // IN always uses stride F, even for position+colour vertices, so vertex i starts at i * F
        // in both layouts.
        int o = n * F;
        IN[o] = x;
        IN[o + 1] = y;
        IN[o + 2] = z;
        IN[o + 3] = r;
        IN[o + 4] = g;
        IN[o + 5] = b;
        IN[o + 6] = a;
        if (++n == arity) {
            n = 0;
            fw = F_PC;
            process(s, arity);
        }
    }

    /** Same buffering for textured vertices; u, v and normal are carried along
     * and interpolated with position when a piece is clipped. */
    public static void put(Sink s, float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, float nx, float ny, float nz) {
        if (s != cur) bind(s);
        int o = n * F;
        IN[o] = x;
        IN[o + 1] = y;
        IN[o + 2] = z;
        IN[o + 3] = r;
        IN[o + 4] = g;
        IN[o + 5] = b;
        IN[o + 6] = a;
        IN[o + 7] = u;
        IN[o + 8] = v;
        IN[o + 9] = nx;
        IN[o + 10] = ny;
        IN[o + 11] = nz;
        if (++n == arity) {
            n = 0;
            fw = F;
            process(s, arity);
        }
    }

    private static Sink cur;
    private static int arity = 4;
    private static boolean quadsOut = true;

    private static void bind(Sink s) {
        cur = s;
        n = 0;
        quadsOut = s.quads();
        // quad sinks buffer 4 vertices per piece, triangle sinks 3
        arity = quadsOut ? 4 : 3;
    }

    private static final int F = 12; // in-buffer floats/vertex: x,y,z,r,g,b,a,u,v,nx,ny,nz
    private static final int F_PC = 7; // position+color
    private static int fw = F_PC; // live layout while processing

    private static final float[] IN = new float[4 * F];
    private static int n;

    private static void process(Sink s, int k) {
        // grouped jitter first, so the band tests see the jittered positions
        if (unitDepth > 0 && (unitFresh || jx != 0 || jy != 0)) jitter(k);

        float[] in = IN;
        float y0 = in[1], y1 = y0;
        for (int i = 1; i < k; i++) {
            float y = in[i * F + 1];
            if (y < y0) y0 = y;
            else if (y > y1) y1 = y;
        }
        // triangles count in pairs, so both halves of a quad share one roll
        int piece;
        // Triangle counters 0 and 1 give piece 0, 2 and 3 give piece 1, and so on; quad sinks roll
        // once per counter value.
        if (k == 3) piece = counter++ >> 1;
        else piece = counter++;
        // The roll depends only on draw order and seed, so an unchanged frame drawn in the same
        // order gets the same effects every frame.
        float hv = u01(piece * -1640531535 ^ seed);

        // struck pieces: small ones may be dropped, the rest are drawn faded
        if (hv < pDF) {
            // Only rolls below pDrop on pieces under the SMALL area vanish; larger struck pieces
            // fall through and are drawn at 30% alpha.
            if (hv < pDrop && dropped(k, y1 - y0)) return;
            if (bands == 0 || y1 <= bandLo || y0 >= bandHi) emit(s, IN, k, -1, 0.30f);
            else banded(s, k, y0, y1, 0.30f);
            return;
        }

        // pieces clear of every band go straight through
        if (bands == 0 || y1 <= bandLo || y0 >= bandHi || !touches(y0, y1)) {
            plain(s, k);
            return;
        }
        banded(s, k, y0, y1, 1f);
    }

    /** Forwards the buffered piece unchanged. */
    private static void plain(Sink s, int k) {
        float[] in = IN;
        if (fw == F_PC) {
            for (int i = 0; i < k; i++) {
                int o = i * F;
                s.v(in[o], in[o + 1], in[o + 2],
                        in[o + 3], in[o + 4], in[o + 5], in[o + 6]);
            }
            return;
        }
        for (int i = 0; i < k; i++) {
            int o = i * F;
            s.vt(in[o], in[o + 1], in[o + 2], in[o + 3], in[o + 4], in[o + 5], in[o + 6],
                    in[o + 7], in[o + 8], in[o + 9], in[o + 10], in[o + 11]);
        }
    }

    // Draws the group's offset on its first piece and applies it to every piece
    // of the group.
    private static void jitter(int k) {
        if (unitFresh) {
            unitFresh = false;
            // The key uses the first vertex of the group's first piece; at unit 2 the cells are 48
            // pixels wide.
            int key = (int) Math.floor(IN[0] / (24f * unit)) * 73856093
                    ^ (int) Math.floor(IN[1] / (24f * unit)) * 19349663 ^ seed;
            if (u01(key) < pJit) {
                jx = (u01(key + 1) * 2f - 1f) * jitX;
                jy = (u01(key + 2) * 2f - 1f) * jitY;
            } else jx = jy = 0;
        }
        if (jx != 0 || jy != 0) {
            for (int i = 0; i < k; i++) {
                IN[i * F] += jx;
                IN[i * F + 1] += jy;
            }
        }
    }

    /** Whether the piece's bounding box (x extent times height h) is small
     * enough to drop. */
    private static boolean dropped(int k, float h) {
        float x0 = IN[0], x1 = x0;
        for (int i = 1; i < k; i++) {
            float x = IN[i * F];
            if (x < x0) x0 = x;
            else if (x > x1) x1 = x;
        }
        // With unit 2 the limit is 48 * 4 = 192 square pixels.
        return (x1 - x0) * h <= SMALL * unit * unit;
    }

    /** Row lookup: next[y] is the first band whose bottom lies below row y. */
    private static int[] next = new int[0];
    private static int rows;

    private static void index(float sh) {
        int r = (int) Math.ceil(sh) + 1;
        if (next.length < r) next = new int[r + 64];
        rows = r;
        int i = 0;
        for (int y = 0; y < r; y++) {
            while (i < bands && Y1[i] <= y) i++;
            next[y] = i;
        }
    }

    private static boolean touches(float y0, float y1) {
        int i;
        if (y0 < 0) {
            i = 0;
        } else {
            // next[r] covers bottoms up to row r; the loop below skips bands ending between r and
            // the fractional y0.
            int r = (int) y0;
            // Bands lie within [0, sh), so a piece starting at or beyond the last row can't meet
            // one.
            if (r >= rows) return false;
            i = next[r];
            while (i < bands && Y1[i] <= y0) i++;
        }
        // With sorted bands, if the first band ending below y0 starts at or after y1, no later
        // band can overlap.
        return i < bands && Y0[i] < y1;
    }

    public static final int SHIFT = 0, SPLIT = 1, ECHO = 2, DROP = 3;

    /** Splits the piece into slabs along band edges and emits each slab with
     * its band's effect. */
    private static void banded(Sink s, int k, float y0, float y1, float am) {
        // first band the piece meets, top-down
        int b0 = -1;
        for (int i = 0; i < bands; i++) {
            if (Y1[i] > y0 && Y0[i] < y1) {
                b0 = i;
                break;
            }
        }
        if (b0 < 0) { // spans a gap between bands
            // Full-strength pieces go through plain() so their vertices keep the original layout;
            // faded ones need the alpha scale.
            if (am == 1f) plain(s, k);
            else emit(s, IN, k, -1, am);
            return;
        }
        // the piece lies inside one band
        if (Y0[b0] <= y0 && y1 <= Y1[b0]) {
            emit(s, IN, k, b0, am);
            return;
        }
        float lo = y0;
        // Gaps before a band become slabs with band -1; each band's overlap becomes a slab
        // carrying that band's effect.
        for (int i = b0; i < bands && Y0[i] < y1; i++) {
            if (Y0[i] > lo) {
                slab(s, k, lo, Y0[i], -1, am, y0, y1);
                lo = Y0[i];
            }
            float hi = Math.min(Y1[i], y1);
            if (hi > lo) {
                slab(s, k, lo, hi, i, am, y0, y1);
                lo = hi;
            }
        }
        // Whatever lies below the last overlapping band is drawn unshifted.
        if (lo < y1) slab(s, k, lo, y1, -1, am, y0, y1);
    }

    /**
     * One quad clipped against two lines gains at most one vertex per line, so 6 vertices fit in
     * 8.
     */
    private static final float[] CA = new float[8 * F];
    private static final float[] CB = new float[8 * F];

    /** Clips the piece to [lo, hi] and emits what remains. */
    private static void slab(Sink s, int k, float lo, float hi, int band, float am, float y0, float y1) {
        float[] src = IN;
        int m = k;
        // Only band edges that actually cut the piece are clipped against; a slab starting at y0
        // needs no top clip.
        if (lo > y0) {
            m = clip(src, m, CA, lo, true);
            // Fewer than 3 vertices leave no area, so the slab is skipped.
            if (m < 3) return;
            src = CA;
        }
        if (hi < y1) {
            m = clip(src, m, CB, hi, false);
            if (m < 3) return;
            src = CB;
        }
        emit(s, src, m, band, am);
    }

    /** Sutherland–Hodgman against one horizontal line, keeping y <= yc or >= yc.
     * fw picks how many floats per vertex are copied and interpolated. */
    static int clip(float[] src, int cnt, float[] dst, float yc, boolean keepGE) {
        final int w = fw;
        int out = 0;
        for (int i = 0; i < cnt; i++) {
            int a = i * F;
            // The last edge wraps back to vertex 0.
            int b = i + 1 == cnt ? 0 : a + F;
            float ya = src[a + 1];
            float yb = src[b + 1];
            boolean ina = keepGE ? ya >= yc : ya <= yc;
            boolean inb = keepGE ? yb >= yc : yb <= yc;
            if (ina) {
                int o = out * F;
                for (int j = 0; j < w; j++) dst[o + j] = src[a + j];
                out++;
            }
            if (ina != inb) {
                // ina differs from inb only when ya and yb lie on different sides, so the divisor
                // is never zero.
                float t = (yc - ya) / (yb - ya);
                int o = out * F;
                // Only the live layout's floats are interpolated; in position+colour mode the UV
                // and normal slots stay unused.
                for (int j = 0; j < w; j++) dst[o + j] = src[a + j] + (src[b + j] - src[a + j]) * t;
                // Writing yc exactly makes adjacent slabs share their edge without rounding gaps.
                dst[o + 1] = yc;
                out++;
            }
        }
        return out;
    }

    private static void emit(Sink s, float[] p, int m, int band, float am) {
        // band == -1: outside every band
        int kind = band < 0 ? -1 : KIND[band];
        switch (kind) {
            case SHIFT -> out(s, p, m, DX[band], am, 0);
            case SPLIT -> {
                // The red and cyan copies sit split pixels either side at half alpha; the main
                // copy is written last at 90%.
                out(s, p, m, DX[band] + split, am * 0.5f, 1);
                out(s, p, m, DX[band] - split, am * 0.5f, 2);
                out(s, p, m, DX[band], am * 0.9f, 0);
            }
            case ECHO -> {
                out(s, p, m, 0f, am, 0);
                // ECHO keeps the original in place and adds a faint copy offset by the band's
                // shift.
                out(s, p, m, DX[band], am * 0.42f, 0);
            }
            // DROP bands leave only a 10% ghost of the piece.
            case DROP -> out(s, p, m, 0f, am * 0.10f, 0);
            default -> out(s, p, m, 0f, am, 0);
        }
    }

    /** Writes the polygon shifted by dx with alpha scaled by am. Polygons are
     * fanned into the sink's arity; quad sinks repeat the last vertex of each
     * fan triangle. */
    private static void out(Sink s, float[] p, int m, float dx, float am, int tint) {
        if (tint == 0 && fw == F_PC) {
            // An unclipped quad on a quad sink is passed through without fanning.
            if (quadsOut && m == 4) {
                pc(s, p, 0, dx, am);
                pc(s, p, 1, dx, am);
                pc(s, p, 2, dx, am);
                pc(s, p, 3, dx, am);
            } else {
                // A polygon of m vertices fans into m - 2 triangles, e.g. a clipped pentagon gives
                // 3 triangles, or 12 vertices on a quad sink.
                for (int i = 1; i + 1 < m; i++) {
                    pc(s, p, 0, dx, am);
                    pc(s, p, i, dx, am);
                    pc(s, p, i + 1, dx, am);
                    if (quadsOut) pc(s, p, i + 1, dx, am);
                }
            }
            return;
        }
        if (quadsOut) {
            if (m == 4) {
                v(s, p, 0, dx, am, tint);
                v(s, p, 1, dx, am, tint);
                v(s, p, 2, dx, am, tint);
                v(s, p, 3, dx, am, tint);
            } else {
                for (int i = 1; i + 1 < m; i++) {
                    v(s, p, 0, dx, am, tint);
                    v(s, p, i, dx, am, tint);
                    v(s, p, i + 1, dx, am, tint);
                    v(s, p, i + 1, dx, am, tint);
                }
            }
            return;
        }
        for (int i = 1; i + 1 < m; i++) {
            v(s, p, 0, dx, am, tint);
            v(s, p, i, dx, am, tint);
            v(s, p, i + 1, dx, am, tint);
        }
    }

    /** Untinted position+colour vertex. */
    private static void pc(Sink s, float[] p, int j, float dx, float am) {
        int o = j * F;
        s.v(p[o] + dx, p[o + 1], p[o + 2],
                p[o + 3], p[o + 4], p[o + 5], p[o + 6] * am);
    }

    private static void v(Sink s, float[] p, int j, float dx, float am, int tint) {
        int o = j * F;
        float r = p[o + 3], g = p[o + 4], b = p[o + 5];
        // tints keep the vertex's brightest channel and recolour toward red or cyan
        if (tint != 0) {
            float l = Math.max(r, Math.max(g, b));
            if (tint == 1) { // red
                r = l;
                g = l * 0.35f;
                b = l * 0.28f;
            } else { // cyan
                r = l * 0.39f;
                g = l * 0.71f;
                b = l;
            }
        }
        if (fw == F_PC) {
            s.v(p[o] + dx, p[o + 1], p[o + 2], r, g, b, p[o + 6] * am);
        } else {
            s.vt(p[o] + dx, p[o + 1], p[o + 2], r, g, b, p[o + 6] * am,
                    p[o + 7], p[o + 8], p[o + 9], p[o + 10], p[o + 11]);
        }
    }

    /** Integer hash mapped to [0, 1]. */
    public static float u01(int n) {
        int h = n * 374761393 + 668265263;
        h = (h ^ h >> 13) * 1274126177;
        // Only 16 bits survive, so results are multiples of 1/65535 and 1.0 itself can occur.
        return ((h ^ h >> 16) & 0xFFFF) / 65535f;
    }
}
