/*
 * Emits the HUD's vector geometry (idle frame, info cards, scan prompt, health arc) as lines,
 * dots, arcs and glyphs through the Pen callbacks. All drawing state lives in static fields, so
 * only one draw can be in progress at a time. Each public entry point first calls begin, which
 * sets draw-in and melt progress, master alpha, unit size and hash seed, and zeroes the element
 * counter. Every primitive then takes the next counter value and derives its own fade timing and
 * flying motes from a hash of seed and index, so branches that draw nothing call skip to keep
 * later indices where they were. Anchored cards record their text bounds with keepOut; keepOutFlip
 * at the frame boundary turns them into the rectangles vitalArc dims its ink around on the next
 * frame.
 */
package technologies.next.client;

/** Vector drawing of the NANO HUD (idle frame, cards, scan prompt and the vital arc), emitted through a {@link Pen}. */
public final class NanoMesh {

    /**
     * Halo colours are the palette colour with every channel scaled to 56%; halo alpha runs from
     * 0.34 in darkness to 0.1 in full ambient light, e.g. ambient 0.5 gives 0.34 + (0.1 - 0.34) *
     * 0.5 = 0.22.
     */
    static final float HALO_SINK = 0.56f, HALO_A_DARK = 0.34f, HALO_A_BRIGHT = 0.1f;
    /** Cap height in px below which a glyph counts as small for the halo rings. */
    public static final float HALO_RING2_PX = 10f;
    /**
     * Factor ringA applies to the inner ring's alpha when the glyph is below HALO_RING2_PX.
     */
    public static final float HALO_SMALL = 0.7f;
    /**
     * The shade under a glyph takes the halo colour at half brightness, up to 72% of the glyph's
     * alpha, and reaches full strength once ambient * 1.3 hits 1, i.e. at ambient of about 0.77.
     */
    public static final float SHADE_SINK = 0.5f;
    public static final float SHADE_A = 0.72f;
    public static final float SHADE_RAMP = 1.3f;
    public static final float HOT_LIFT = 0.75f;

    /**
     * Only static members; the class is never instantiated.
     */
    private NanoMesh() {}

    /** The drawing surface the HUD geometry is emitted to. */
    public interface Pen {
        /** Stroke between two screen points. */
        void line(float x0, float y0, float x1, float y1, float halfW, int argb);

        /** Filled dot at (x,y). */
        void dot(float x, float y, float r, int argb);

        /** Stroked arc of radius r, sweeping from a0 to a1 degrees (0 = up). */
        void arc(float cx, float cy, float r, float w, float a0, float a1, int argb);

        /** One glyph at (cx,cy) scaled by {@code scale}; {@code shadowArgb} is its halo colour (0 = none),
         * {@code lineWorld} groups the glyphs of one name line (0 = standalone glyph). */
        void glyph(char c, float cx, float cy, float scale, int argb, int shadowArgb, int lineWorld);

        /** Advance width of this char at scale 1. */
        float advance(char c);

        /** Depth layer for the following draws; NaN resets. Default no-op. */
        default void depth(float z) {
        }

        /** Following draws use normal (non-additive) blending. */
        default void normalBlend(boolean on) {
        }

        /** Glyph whose start corner (lx, lyTop) is given in the unrotated frame of the anchor (px,py),
         * then rotated by ang about the anchor. */
        default void glyphRot(char c, float px, float py, float lx, float lyTop, float scale, float ang,
                              int argb, int shadowArgb) {
            // Standard 2D rotation of the local offset by ang radians, e.g. ang = pi/2, lx = 2,
            // lyTop = 0 puts the glyph at (px, py + 2). The line id passed is 0, so rotated glyphs
            // are never grouped into a name line.
            float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            glyph(c, px + lx * cs - lyTop * sn, py + lx * sn + lyTop * cs, scale, argb, shadowArgb, 0);
        }
    }

    /** HUD palette; {@link #set} also derives the hot label and the halo colours. */
    public static final class Ink {
        /**
         * Packed ARGB colours; most drawing code replaces their alpha with withA, and mix and
         * brighten return them opaque.
         */
        public int ice;
        public int glow;
        public int value;
        public int sub;
        public int dim;
        public int label;
        public int hot;
        /**
         * Derived in set from hot and value; not meant to be assigned directly.
         */
        public int hotLabel;
        /**
         * Stored as given; set clamps it to [0,1] only when computing haloA.
         */
        public float ambient;
        public int haloLabel;
        public int haloHot;
        public int haloIce;
        public float haloA;

        public void set(int ice, int glow, int value, int sub, int dim, int label,
                        int hot, float ambient) {
            this.ice = ice;
            this.glow = glow;
            this.value = value;
            this.sub = sub;
            this.dim = dim;
            this.label = label;
            this.hot = hot;
            // Moves hot 75% of the way toward value, then scales it so the brightest channel is
            // 255, e.g. hot (200,40,40) and value (240,240,240) mix to (230,190,190), which
            // brightens to (255,211,211).
            this.hotLabel = brighten(mix(hot, value, 0.75f));
            this.ambient = ambient;
            float amb = clamp01(ambient);
            // Label uses its own halo, hot and hotLabel share haloHot (see haloOf), and every
            // other colour falls back to haloIce.
            haloLabel = sunk(label, HALO_SINK);
            haloHot = sunk(hot, HALO_SINK);
            haloIce = sunk(ice, HALO_SINK);
            haloA = HALO_A_DARK + (HALO_A_BRIGHT - HALO_A_DARK) * amb;
        }
    }

    /** Halo alpha for a ring: small glyphs drop the outer ring and dim the inner one. */
    public static int ringA(int haloA, int ring, float capPx) {
        // Ring 0 is the outer ring. With haloA 200 and a 12 px cap, ring 0 gets round(200 * 0.45)
        // = 90 and ring 1 gets 200; at 8 px, ring 0 is dropped (0) and ring 1 gets round(200 *
        // 0.7) = 140.
        boolean small = capPx < HALO_RING2_PX;
        if (ring == 0) return small ? 0 : Math.round(haloA * HALO_OUTER);
        return small ? Math.round(haloA * HALO_SMALL) : haloA;
    }

    /**
     * Returns 2 from HALO_BIG_PX (22 px cap height) upward, otherwise 1.
     */
    public static int ringR(float capPx) {
        return capPx >= HALO_BIG_PX ? 2 : 1;
    }

    /** Shade colour under a glyph, growing with ambient light; 0 when there is no halo or it would be invisible. */
    public static int shadeOf(int argb, int halo, float ambient) {
        // Alpha comes from the glyph and colour from the halo. For example, glyph alpha 255 at
        // ambient 0.5 gives k = 0.65 and a = round(255 * 0.72 * 0.65) = 119; anything below 4 is
        // treated as invisible.
        if (halo >>> 24 == 0) return 0;
        float k = Math.min(1f, clamp01(ambient) * SHADE_RAMP);
        int a = Math.round((argb >>> 24 & 0xFF) * SHADE_A * k);
        if (a < 4) return 0;
        // Keeps the computed alpha and replaces the opaque alpha of sunk with it; the halo's own
        // alpha is ignored here.
        return a << 24 | sunk(halo, SHADE_SINK) & 0xFFFFFF;
    }

    /** Component-wise darken toward black, fully opaque. */
    static int sunk(int rgb, float s) {
        // Each channel is scaled and rounded, and the input alpha is discarded in favour of 255,
        // e.g. (200,100,50) at 0.56 becomes (112,56,28). Factors in [0,1] keep channels in range.
        int r = Math.round(((rgb >> 16) & 0xFF) * s);
        int g = Math.round(((rgb >> 8) & 0xFF) * s);
        int b = Math.round((rgb & 0xFF) * s);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Scales the colour so its brightest channel reaches 255. */
    public static int brighten(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int m = Math.max(r, Math.max(g, b));
        // Black, or a colour with no RGB, cannot be scaled, so it comes back opaque and unchanged.
        if (m <= 0) return 0xFF000000 | rgb & 0xFFFFFF;
        float k = 255f / m;
        // Math.min guards against rounding pushing a channel past 255.
        return 0xFF000000 | Math.min(255, Math.round(r * k)) << 16 | Math.min(255, Math.round(g * k)) << 8
                | Math.min(255, Math.round(b * k));
    }

    /**
     * Mutable global text scale; multiplies cap heights in half, hU and text, but not advances in
     * width.
     */
    public static float TS = 1f;
    /** Cap midpoint below a glyph's top, in glyph units. */
    public static float CAP_MID = 3.787f;
    /** Cap height in glyph units. */
    public static float CAP_UNITS = 6.426f;
    /** Animation clock in seconds. */
    public static float TIME = 0f;
    /**
     * Glyph scales for card labels, values, row keys and row values, plus the label letter
     * tracking (in advance units).
     */
    static final float LBL = 0.80f;
    static final float TRK = 2.5f;
    static final float VAL = 1.36f;
    static final float ROW = 0.60f;
    static final float ROWV = 0.66f;
    /** Row key tracking. */
    static final float TRK_ROW = 1.8f;
    /** Name underline length in units. */
    static final float NAME_BAR = 9f;
    /**
     * Horizontal alignment codes for text and textRot: x is the left edge, right edge or centre of
     * the string.
     */
    static final int LEFT = 0, RIGHT = 1, CENTER = 2;
    /**
     * Ring-0 alpha factor used by ringA, and the cap height from which ringR returns 2.
     */
    public static final float HALO_OUTER = 0.45f;
    public static final float HALO_BIG_PX = 22f;
    public static final float SCAN_BODY = 0.58f;
    public static final float SCAN_MIN_PX = 7f;

    private static Ink hi;       // halo palette for the draw in progress; null = no halo
    private static int scanRun;  // active name-line identity, 0 = none
    private static int runSeq;   // source of name-line identities
    /**
     * Set by begin: fp is draw-in progress, fd is melt progress (both 0..1), fa is the master
     * alpha multiplier and fu is the pixel size of one unit.
     */
    private static float fp = 1f, fd = 0f, fa = 1f, fu = 1f;
    /**
     * Seed of the current pass, mixed with element indices by h01.
     */
    private static int fseed;
    /**
     * Index of the next element; each primitive takes one so that element's hashed timing stays
     * the same frame to frame.
     */
    private static int fk;
    private static float srcX, srcY, srcW;    // point the motes come from / go to
    private static boolean still = true;      // fully drawn in and not melting: no motes
    private static float kx0, ky0, ks, kside = 1f; // keystone origin, strength and side
    private static float kspan = 1f;               // keystone normaliser

    // Keep-out rectangles: recorded this frame, applied to the next frame's ink.
    static final int KO_MAX = 48;
    /** Lowest alpha factor inside a keep-out rectangle. */
    static final float KO_FLOOR = 0.1f;
    /**
     * Each rectangle takes four floats (x0, y0, x1, y1); KO_CUR collects this frame's rectangles
     * and KO_PREV holds the ones applied now, koCur and koPrev counting each.
     */
    private static final float[] KO_CUR = new float[KO_MAX * 4];
    private static final float[] KO_PREV = new float[KO_MAX * 4];
    private static int koCur, koPrev;
    /**
     * koOn is switched on only inside vitalArc; koPad and koFeather are pixel distances used by
     * koDim.
     */
    private static boolean koOn;
    private static float koPad, koFeather = 1f;
    private static boolean koRec;                  // record the current card's text bounds
    private static float krx0, kry0, krx1, kry1;   // current card's recorded text bounds

    /**
     * Icon codes 0 to 3, the same range as the act slots idle reads.
     */
    public static final int ICON_HOSTILE = 0;
    public static final int ICON_SCAN = 1;
    public static final int ICON_CONTACT = 2;
    public static final int ICON_FLIGHT = 3;

    /** Vital arc geometry: radius and the HP span in degrees (0 = up), plus offsets in units. */
    public static final float VA_R = 60f, VA_TOP = 115f, VA_ROOT = 175f;
    /**
     * The armour band covers the first 42% of the HP span from VA_TOP: with a 60 degree span it
     * ends at 115 + 25.2 = 140.2 degrees.
     */
    public static final float VA_ARM_SPAN = 0.42f;
    /**
     * Radial offsets in units: armour band outside the HP arc, absorb band inside it.
     */
    public static final float VA_ARM_OFF = 2.6f;
    public static final float VA_ABS_OFF = 2.3f;
    /**
     * Alpha and width of the empty HP track.
     */
    public static final float VA_TRACK_A = 0.28f;
    public static final float VA_TRACK_W = 0.5f;
    /**
     * Tick length beyond the arc, guide radius offset, and the degree range of the dashed guide
     * arc.
     */
    public static final float VA_TICK_OUT = 11f;
    public static final float VA_GUIDE = 12f;
    public static final float VA_GUIDE_D0 = 36f;
    public static final float VA_GUIDE_D1 = 218f;
    /**
     * Radius offsets for the numbers: outside the arc edge, and negative for the labels placed
     * inside it.
     */
    public static final float VA_NUM_EDGE = 5.1f;
    public static final float VA_NUM_IN = -6.6f;
    public static final float VA_REACH_DOWN = 72f;
    public static final float VA_DELTA_HOLD = 2f;

    /**
     * Scratch output of at(); read it before the next at() call, as radial copies the first point
     * before computing the second.
     */
    private static float qx, qy;   // result of at()

    /** Records a rectangle that ink of the next frame keeps clear of. */
    public static void keepOut(float x0, float y0, float x1, float y1) {
        // Rectangles past KO_MAX, or with zero or inverted size, are dropped without notice.
        if (koCur < KO_MAX && x1 > x0 && y1 > y0) {
            int k = koCur++ * 4;
            KO_CUR[k] = x0;
            KO_CUR[k + 1] = y0;
            KO_CUR[k + 2] = x1;
            KO_CUR[k + 3] = y1;
        }
    }

    /** Frame boundary: this frame's rectangles become the ones applied next frame. */
    public static void keepOutFlip() {
        // Only the used prefix is copied; entries beyond koPrev in KO_PREV are never read.
        System.arraycopy(KO_CUR, 0, KO_PREV, 0, koCur * 4);
        koPrev = koCur;
        koCur = 0;
    }

    /**
     * Number of rectangles being applied this frame, i.e. recorded last frame.
     */
    public static int keepOuts() {
        return koPrev;
    }

    /** Alpha factor at (x,y): KO_FLOOR inside a keep-out rectangle, smoothstep back to 1 over the feather. */
    private static float koDim(float x, float y) {
        // Takes the minimum over all rectangles, so overlaps do not darken further. With koPad 1.5
        // and koFeather 4, a point 3.5 px outside a box has d = 2 and t = 0.5, and smoothstep
        // gives 0.1 + 0.9 * 0.5 = 0.55; inside the pad it stays at 0.1.
        float k = 1f;
        for (int i = 0; i < koPrev; i++) {
            int j = i * 4;
            // distance to the box
            float dx = Math.max(Math.max(KO_PREV[j] - x, x - KO_PREV[j + 2]), 0f);
            float dy = Math.max(Math.max(KO_PREV[j + 1] - y, y - KO_PREV[j + 3]), 0f);
            float d = (float) Math.sqrt(dx * dx + dy * dy) - koPad;
            if (d < koFeather) {
                float t = d <= 0f ? 0f : d / koFeather;
                k = Math.min(k, KO_FLOOR + (1f - KO_FLOOR) * t * t * (3f - 2f * t));
            }
        }
        return k;
    }

    /**
     * Begin a growth pass. solid controls how far the draw-in has progressed, melt how far the draw-out has;
     * master scales all alpha.
     */
    static void begin(float solid, float melt, float master, float u, int seed) {
        // Resets per-pass state: keystone off (ks = 0), mote source weight 0, no halo palette, no
        // active name line. It leaves koOn, koRec and the recorded bounds to the caller.
        fp = clamp01(solid);
        fd = clamp01(melt);
        fa = master;
        fu = u;
        fseed = seed;
        fk = 0;
        srcW = 0f;
        ks = 0f;
        // Fully drawn and not melting: solidA returns 1 and motes returns at once, which skips all
        // hashing.
        still = fp >= 1f && fd <= 0f;
        hi = null;
        scanRun = 0;
    }

    static void skip(int n) {
        // Advances the counter by the number of elements the skipped branch would have drawn, so
        // later elements keep their timing.
        fk += n;
    }                    // for branches that draw nothing, keep seq stable

    /** Point where the motes condense from; w is how strongly they are pulled toward it. */
    static void source(float x, float y, float w) {
        // A weight of 0 leaves motes starting around their target; 1 starts them fully at the
        // source point (before the per-mote factor of 0.4 to 1).
        srcX = x;
        srcY = y;
        srcW = w;
    }

    /** Sets a keystone that widens geometry away from (ox,oy) toward the given side. */
    static void keystone(float ox, float oy, float side, float strength, float span) {
        kx0 = ox;
        ky0 = oy;
        // Only the sign of side matters. The span is floored at 1 so kt never divides by a tiny
        // value.
        kside = side >= 0 ? 1f : -1f;
        ks = strength;
        kspan = Math.max(1f, span);
    }

    /** Keystone amount at x, clamped to [0, 1.4]. */
    private static float kt(float x) {
        if (ks == 0f) return 0f;
        // Fraction of the span past the origin on the chosen side, e.g. origin 100, span 60, side
        // +1: x = 130 gives 0.5, x = 190 gives 1.5 clamped to 1.4, and x = 70 gives 0.
        float t = (x - kx0) * kside / kspan;
        return t < 0f ? 0f : (t > 1.4f ? 1.4f : t);
    }

    private static float mx(float x) {
        // x stretches by half as much as y: with ks 0.16 and kt 0.5 the x factor is 1.04 and the y
        // factor 1.08.
        return ks == 0f ? x : kx0 + (x - kx0) * (1f + 0.5f * ks * kt(x));
    }

    private static float my(float x, float y) {
        return ks == 0f ? y : ky0 + (y - ky0) * (1f + ks * kt(x));
    }

    /** Local keystone scale. */
    private static float msc(float x) {
        return 1f + ks * kt(x);
    }

    /**
     * Each element waits a hashed delay of up to 0.38 of fp and then takes 0.62 to finish, e.g.
     * hash 0.5 starts at fp 0.19 and completes at 0.81; the latest ones finish exactly at fp = 1.
     */
    private static float qIn(int k) {
        return clamp01((fp - 0.38f * h01(fseed, k, 7)) / 0.62f);
    }

    /**
     * Melt progress uses the same scheme with a 0.40 delay and salt 8, so elements leave in a
     * different order than they arrived.
     */
    private static float qOut(int k) {
        return clamp01((fd - 0.40f * h01(fseed, k, 8)) / 0.60f);
    }

    /** Alpha of element k for the current draw-in / draw-out progress. */
    private static float solidA(int k) {
        // An element becomes visible only once its own progress passes 0.55, and melting fades it
        // over the first half of its melt progress.
        if (still) return 1f;
        float a = smooth(0.55f, 1f, qIn(k));
        if (fd > 0f) a *= 1f - smooth(0, 0.5f, qOut(k));
        return a;
    }

    /**
     * Motes along a segment: while drawing in they fly from the source to the segment, while drawing out
     * they drift off and up.
     */
    private static void motes(Pen pen, int k, float x0, float y0, float x1, float y1, int n, int rgb) {
        // No motes once settled, before an element's window has started or after it has ended.
        if (still || n <= 0) return;
        boolean out = fd > 0f;
        float q = out ? qOut(k) : qIn(k);
        if (q <= 0f || q >= 1f) return;
        float u = fu;
        for (int i = 0; i < n; i++) {
            // Three hashes per mote set its position along the segment, its scatter angle and its
            // scatter radius.
            float h1 = h01(fseed, k * 31 + i, 1), h2 = h01(fseed, k * 31 + i, 2), h3 = h01(fseed, k * 31 + i, 3);
            // One slot per mote with jitter inside the middle 60% of the slot, e.g. n = 3, i = 1,
            // h1 = 0.5 gives t = (1 + 0.2 + 0.3) / 3 = 0.5.
            float t = (i + 0.2f + 0.6f * h1) / n;
            float tx = x0 + (x1 - x0) * t, ty = y0 + (y1 - y0) * t;
            float ang = h2 * 6.2831855f, rad = (7 + 20 * h3) * u;
            float ox = (float) Math.cos(ang) * rad, oy = (float) Math.sin(ang) * rad;
            float px, py, a;
            if (!out) {
                // Start point: scattered around the target by 7 to 27 units and pulled toward the
                // source by srcW times a per-mote 0.4 to 1.0.
                float sx = tx + ox + (srcX - tx) * srcW * (0.4f + 0.6f * h1);
                float sy = ty + oy * 0.7f + (srcY - ty) * srcW * (0.4f + 0.6f * h1);
                // Travel completes at q = 0.8, so motes have landed before they fade out.
                float e = easeOut(clamp01(q / 0.8f));
                px = sx + (tx - sx) * e;
                py = sy + (ty - sy) * e;
                // Alpha fades in over q 0 to 0.15, holds, then fades out from 0.70 to 1.
                a = q < 0.15f ? q / 0.15f : (q > 0.70f ? Math.max(0, (1 - q) / 0.30f) : 1f);
            } else {
                // Melting motes drift outward on a quadratic curve and rise by up to about 11
                // units.
                float e = q * q * 1.3f;
                px = tx + ox * 0.9f * e;
                py = ty + oy * 0.45f * e - 11f * u * e;
                a = q < 0.2f ? q / 0.2f : Math.max(0, 1 - (q - 0.2f) / 0.8f);
            }
            // Alpha adds 0.25 to the colour's own alpha fraction, so even faint strokes shed
            // visible motes; withA clamps the product to 1.
            pen.dot(px, py, (0.55f + 0.55f * h1) * u, withA(rgb, fa * 0.85f * a * ((rgb >>> 24 & 0xFF) / 255f + 0.25f)));
        }
    }

    /** Draw a line segment. */
    static void seg(Pen pen, float x0, float y0, float x1, float y1, float w, int argb) {
        // The index is taken before any early skip, so invisible segments still consume exactly
        // one index.
        int k = fk++;
        float X0 = mx(x0), Y0 = my(x0, y0), X1 = mx(x1), Y1 = my(x1, y1);
        float a = solidA(k);
        if (koOn) a *= koDim((X0 + X1) * 0.5f, (Y0 + Y1) * 0.5f);
        // Width grows with the mean keystone of both ends. Strokes below 0.004 alpha are not sent,
        // but their motes still run.
        if (a > 0.004f) pen.line(X0, Y0, X1, Y1, w * (1 + 0.5f * ks * (kt(x0) + kt(x1)) * 0.5f), mulA(argb, fa * a));
        float len = (float) Math.hypot(X1 - X0, Y1 - Y0);
        // About one mote per 5 units of screen length, clamped to 2 to 9, e.g. a 30 px segment at
        // fu 1 gets 6.
        motes(pen, k, X0, Y0, X1, Y1, Math.max(2, Math.min(9, Math.round(len / (5f * fu)))), argb);
    }

    static void arc(Pen pen, float cx, float cy, float r, float w, float d0, float d1, int argb) {
        // Keystone is applied at the centre only and scales the radius uniformly; keep-out does
        // not apply to this primitive (arcLine covers that).
        int k = fk++;
        float X = mx(cx), Y = my(cx, cy), R = r * msc(cx);
        float a = solidA(k);
        if (a > 0.004f) pen.arc(X, Y, R, w, d0, d1, mulA(argb, fa * a));
        if (still) return;
        // One mote per sample, sample count from arc length / 5fu clamped to 3 to 10, e.g. a full
        // ring of R 10 at fu 1 measures 62.8 px, giving 13, clamped to 10.
        int n = Math.max(3, Math.min(10, Math.round((d1 - d0) / 360f * 6.2831855f * R / (5f * fu))));
        float step = (d1 - d0) / n;
        for (int i = 0; i < n; i++) {
            float da = (float) Math.toRadians(d0 + step * (i + 0.5f));
            float px = X + (float) Math.sin(da) * R;
            float py = Y - (float) Math.cos(da) * R;
            motes(pen, k * 7 + i, px, py, px, py, 1, argb);
        }
    }

    /** Arc drawn as a chain of line segments, so it takes the keystone and keep-out per segment. */
    static void arcLine(Pen pen, float cx, float cy, float r, float w, float d0, float d1, int argb) {
        // One index for the whole chain, so all its segments fade in together.
        int k = fk++;
        float a = solidA(k);
        // Steps are at most 1.25 degrees, minimum 2, e.g. a 60 degree arc is drawn as 48 segments.
        int n = Math.max(2, (int) Math.ceil(Math.abs(d1 - d0) / 1.25f));
        float px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            // Angles run clockwise from up: x uses sin and y uses -cos, as screen y grows
            // downward.
            float d = (float) Math.toRadians(d0 + (d1 - d0) * i / n);
            float x = cx + (float) Math.sin(d) * r, y = cy - (float) Math.cos(d) * r;
            if (i > 0) {
                float X0 = mx(px), Y0 = my(px, py), X1 = mx(x), Y1 = my(x, y);
                float ak = koOn ? a * koDim((X0 + X1) * 0.5f, (Y0 + Y1) * 0.5f) : a;
                if (ak > 0.004f) pen.line(X0, Y0, X1, Y1, w, mulA(argb, fa * ak));
                motes(pen, k * 13 + i, X0, Y0, X1, Y1, 1, argb);
            }
            px = x;
            py = y;
        }
    }

    /** Closed circle (a full arc). */
    static void ring(Pen pen, float cx, float cy, float r, float w, int argb) {
        arc(pen, cx, cy, r, w, 0, 360, argb);
    }

    /** A single dot. */
    static void pt(Pen pen, float x, float y, float s, int argb) {
        // Dots get both the keystone position and its local scale on their radius.
        int k = fk++;
        float X = mx(x), Y = my(x, y), a = solidA(k);
        if (koOn) a *= koDim(X, Y);
        if (a > 0.004f) pen.dot(X, Y, s * msc(x), mulA(argb, fa * a));
        motes(pen, k, X, Y, X, Y, 1, argb);
    }

    /** Width of {@code s} at the given scale and tracking. */
    static float width(Pen pen, String s, float scale, float track) {
        // Sums advances plus tracking between glyphs (the trailing tracking is removed), then
        // scales by scale and fu. E.g. advances 5 and 6, tracking 2.5, scale 0.8, fu 1: (5 + 2.5 +
        // 6) * 0.8 = 10.8.
        if (s == null || s.isEmpty()) return 0f;
        float w = 0;
        for (int i = 0; i < s.length(); i++) w += pen.advance(s.charAt(i)) + track;
        return (w - track) * scale * fu;
    }

    /** Text centred vertically on yMid, aligned by {@code align}; returns its width. */
    static float text(Pen pen, String s, float x, float yMid, float scale, float track, int argb, int align) {
        if (s == null || s.isEmpty()) return 0f;
        float w = width(pen, s, scale, track);
        // Converts the anchor to the left edge of the string.
        float gx = align == RIGHT ? x - w : (align == CENTER ? x - w * 0.5f : x);
        float gs = scale * fu;
        // Captured once, so every glyph of a name line carries the same run id.
        int run = scanRun;
        float capH = CAP_UNITS * gs * TS;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            float adv = pen.advance(ch) * gs;
            // Spaces also consume an index, so a glyph's timing depends on its position in the
            // string.
            int k = fk++;
            if (ch != ' ') {
                float cxg = gx + adv * 0.5f;                    // centre of this glyph
                float sc = gs * msc(cxg);
                // X is keystoned from the glyph's left edge, and Y from its centre column,
                // matching the scale taken at the centre.
                float X = mx(gx), Ym = my(cxg, yMid);
                float a = solidA(k);
                // Only glyphs that are reasonably visible (over 5% alpha) widen the keep-out
                // bounds of the card.
                if (koRec && a * fa > 0.05f) {                  // grow the card's recorded text bounds
                    float hh = capH * 0.5f * msc(cxg);
                    krx0 = Math.min(krx0, X);
                    krx1 = Math.max(krx1, X + adv * msc(cxg));
                    kry0 = Math.min(kry0, Ym - hh);
                    kry1 = Math.max(kry1, Ym + hh);
                }
                if (a > 0.004f) {
                    int col = mulA(argb, fa * a);
                    // Halo alpha follows the glyph's own faded alpha, times the palette's haloA.
                    int halo = hi == null ? 0 : withA(haloOf(argb), hi.haloA * ((col >>> 24 & 0xFF) / 255f));
                    // The glyph is positioned by its top, which is CAP_MID scaled units above the
                    // midline.
                    pen.glyph(ch, X, Ym - CAP_MID * sc, sc, col, halo, run);
                }
                if (!still) {
                    float x0 = X, x1 = X + adv * msc(cxg);
                    motes(pen, k, x0, Ym - capH * 0.35f, x1, Ym + capH * 0.35f, 3, argb);
                }
            }
            // Advance is not keystoned, so spacing follows the unwarped layout while positions go
            // through mx.
            gx += adv + track * gs;
        }
        return w;
    }

    /** Text laid along a rotated baseline through (px,py); returns its width. */
    static float textRot(Pen pen, String s, float px, float py, float ang, float scale, float track,
                         int argb, int align) {
        if (s == null || s.isEmpty()) return 0f;
        float w = width(pen, s, scale, track);
        // The layout runs along a local axis starting at the anchor, with 0 at the anchor point.
        float gx = align == RIGHT ? -w : (align == CENTER ? -w * 0.5f : 0f);
        float gs = scale * fu;
        float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        int haloRgb = haloOf(argb);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            float adv = pen.advance(ch) * gs;
            int k = fk++;
            if (ch != ' ') {
                float lm = gx + adv * 0.5f;                  // local glyph centre along the text axis
                // Glyph centre on screen, used for keep-out and motes; glyphRot itself gets the
                // corner in the local frame.
                float X = px + lm * cs, Y = py + lm * sn;
                float a = solidA(k);
                if (koOn) a *= koDim(X, Y);
                if (a > 0.004f) {
                    int col = mulA(argb, fa * a);
                    int halo = hi == null ? 0 : withA(haloRgb, hi.haloA * ((col >>> 24 & 0xFF) / 255f));
                    pen.glyphRot(ch, px, py, gx, -CAP_MID * gs, gs, ang, col, halo);
                }
                if (!still) {
                    float hx = adv * 0.5f * cs, hy = adv * 0.5f * sn;
                    motes(pen, k, X - hx, Y - hy, X + hx, Y + hy, 3, argb);
                }
            }
            gx += adv + track * gs;
        }
        return w;
    }

    /** A name line: the whole string shares one non-zero run id. Returns its width. */
    static float nameText(Pen pen, String s, float x, float yMid, float scale, int argb, int align) {
        // Run ids stay within 30 bits, so they are positive and nonzero; when the mask wraps to 0
        // the sequence restarts at 1.
        scanRun = ++runSeq & 0x3FFFFFFF;
        if (scanRun == 0) {
            runSeq = 1;
            scanRun = 1;
        }
        // finally clears the run even if text throws, so later text is never grouped into this
        // line.
        try {
            return text(pen, s, x, yMid, scale, TRK, argb, align);
        } finally {
            scanRun = 0;
        }
    }

    /**
     * Picks the halo by matching RGB (alpha ignored) against the palette; unmatched colours get
     * the ice halo. It returns 0 when no palette is set.
     */
    private static int haloOf(int argb) {
        if (hi == null) return 0;
        int rgb = argb & 0xFFFFFF;
        if (rgb == (hi.label & 0xFFFFFF)) return hi.haloLabel;
        if (rgb == (hi.hotLabel & 0xFFFFFF) || rgb == (hi.hot & 0xFFFFFF)) return hi.haloHot;
        return hi.haloIce;
    }

    /** Short underline beneath a name. */
    static void nameBar(Pen pen, Ink ink, float x, float y, float dir, float u) {
        nameBar(pen, ink.label, x, y, dir, u);
    }

    static void nameBar(Pen pen, int rgb, float x, float y, float dir, float u) {
        // The underline is NAME_BAR units long, runs from x in the direction of dir's sign, and is
        // drawn at 95% alpha.
        float len = NAME_BAR * u;
        seg(pen, x, y, x + dir * len, y, 1.25f * u, withA(rgb, 0.95f));
    }

    /** A thin track with a thicker fill of {@code frac} of its length. */
    static void bar(Pen pen, float x, float y, float w, float frac, float dir, int track, int fill, float u) {
        // The thin track always spans the full width; the thicker fill is clamped to the track's
        // length and drawn only when frac is positive.
        seg(pen, x, y, x + dir * w, y, 0.32f * u, track);
        float fw = w * clamp01(frac);
        if (frac > 0) seg(pen, x, y, x + dir * fw, y, 1.1f * u, fill);
    }

    /** Idle frame: side arcs with ticks, the four status icons on the left and the corner brackets. */
    public static void idle(Pen pen, Ink ink, float sw, float sh, float u, float boot, float[] act) {
        // Idle draws in with boot, never melts and uses full master alpha.
        begin(boot, 0f, 1f, u, 0x51E0A);

        // Arc centres lie R beyond each screen edge, so only a shallow 42 degree slice reaches 22u
        // onto the screen. Angle 270 on the right and 90 on the left point the slice's middle
        // inward.
        float cy = sh * 0.5f, R = sh * 0.62f;
        for (int s = -1; s <= 1; s += 2) {
            float cxA = s > 0 ? sw - 22f * u + R : 22f * u - R;
            float mid = s > 0 ? 270f : 90f;                // screen-angle, 0 = up
            source(s > 0 ? sw : 0f, cy, 0.5f);
            // Half-sweep in degrees of the faint side arc.
            float hw = 21f;
            arc(pen, cxA, cy, R, 0.4f * u, mid - hw, mid + hw, withA(ink.ice, 0.16f));
            arc(pen, cxA, cy, R - 1.6f * u, 0.8f * u, mid - 3.5f, mid + 3.5f, withA(ink.ice, 0.30f));
            // ticks pointing inward, the centre one longer
            for (int t = -2; t <= 2; t++) {
                float da = (float) Math.toRadians(mid + t * 6.5f);
                float px = cxA + (float) Math.sin(da) * R, py = cy - (float) Math.cos(da) * R;
                float qx = cxA + (float) Math.sin(da) * (R - (t == 0 ? 3.4f : 2.2f) * u),
                        qy = cy - (float) Math.cos(da) * (R - (t == 0 ? 3.4f : 2.2f) * u);
                seg(pen, px, py, qx, qy, 0.35f * u, withA(ink.ice, 0.22f));
            }
        }

        // Status icons; they fade out as they near the top of the left card stack.
        float ix = 34f * u;
        source(0f, cy, 0.4f);
        for (int i = 0; i < 4; i++) {
            // Icons are stacked 17u apart, starting 26u above the vertical centre.
            float iy = cy - 26f * u + i * 17f * u;
            float on = act == null ? 0f : clamp01(act[i]);
            int col = on > 0.05f ? mix(ink.ice, ink.label, on) : ink.ice;
            float r = 3.4f * u;

            // Fades icons as they meet the left card stack: 1 when the icon's bottom plus 3u is 6u
            // or more above NanoDeck.leftTop, 0 when it touches, e.g. 3u of clearance gives 0.5.
            float clear = clamp01((NanoDeck.leftTop - (iy + r + 3f * u)) / (6f * u));
            // Alpha runs from 0.15 idle to 0.85 fully active, times the clearance.
            float a = (0.15f + 0.7f * on) * clear;
            ring(pen, ix, iy, r, 0.35f * u, withA(col, a));
            int g = withA(col, a * 1.1f);                      // marks run brighter than the ring
            switch (i) {
                case 0 -> { // triangle
                    seg(pen, ix - 1.7f * u, iy - 1.0f * u, ix + 1.7f * u, iy - 1.0f * u, 0.35f * u, g);
                    seg(pen, ix + 1.7f * u, iy - 1.0f * u, ix, iy + 1.7f * u, 0.35f * u, g);
                    seg(pen, ix, iy + 1.7f * u, ix - 1.7f * u, iy - 1.0f * u, 0.35f * u, g);
                }
                case 1 -> { // cross
                    seg(pen, ix - 1.5f * u, iy - 1.5f * u, ix + 1.5f * u, iy + 1.5f * u, 0.35f * u, g);
                    seg(pen, ix - 1.5f * u, iy + 1.5f * u, ix + 1.5f * u, iy - 1.5f * u, 0.35f * u, g);
                }
                case 2 -> { // signal arcs
                    arc(pen, ix, iy + 1.2f * u, 1.3f * u, 0.3f * u, -50f, 50f, g);
                    arc(pen, ix, iy + 1.2f * u, 2.4f * u, 0.3f * u, -45f, 45f, g);
                    pt(pen, ix, iy + 1.2f * u, 0.7f * u, g);
                }
                default -> { // chevron
                    seg(pen, ix - 1.8f * u, iy + 0.9f * u, ix, iy - 1.0f * u, 0.35f * u, g);
                    seg(pen, ix, iy - 1.0f * u, ix + 1.8f * u, iy + 0.9f * u, 0.35f * u, g);
                }
            }
        }

        // corner brackets
        float m = 8f * u;       // inset from the screen corner
        float L = 5f * u;       // arm length
        int cc = withA(ink.ice, 0.14f);
        // Weight 0 keeps the bracket motes scattered around their own strokes instead of pulled
        // toward a point.
        source(sw * 0.5f, cy, 0f);
        // top-left
        seg(pen, m, m, m + L, m, 0.35f * u, cc);
        seg(pen, m, m, m, m + L, 0.35f * u, cc);
        // top-right
        seg(pen, sw - m, m, sw - m - L, m, 0.35f * u, cc);
        seg(pen, sw - m, m, sw - m, m + L, 0.35f * u, cc);
        // bottom-left
        seg(pen, m, sh - m, m + L, sh - m, 0.35f * u, cc);
        seg(pen, m, sh - m, m, sh - m - L, 0.35f * u, cc);
        // bottom-right
        seg(pen, sw - m, sh - m, sw - m - L, sh - m, 0.35f * u, cc);
        seg(pen, sw - m, sh - m, sw - m, sh - m - L, 0.35f * u, cc);

    }

    /** Values shown by {@link #vitalArc}. */
    public static final class Vital {
        /**
         * hp, trail, absorb and armour are fractions clamped to [0,1] when drawn; trailA fades the
         * damage trail, lit and pulse scale brightness, and the delta fields drive the change
         * label's own draw-in and melt.
         */
        public float hp;
        public float trail;
        public float trailA;
        public float absorb;
        public float armour;
        public float lit = 1f;
        public float pulse = 1f;
        public boolean low;
        public String hpS;
        public String pctS;
        public String armS;
        public String absS;
        public String deltaS;
        public float deltaP;
        public float deltaD;
        public boolean deltaLoss;
    }

    /** Scales saturation by k around the channel mean. */
    static int vivid(int rgb, float k) {
        // Pushes each channel away from the mean by k and clamps, e.g. (100,150,200) with mean 150
        // and k 1.9 gives (55,150,245).
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        float m = (r + g + b) / 3f;
        int r2 = Math.round(Math.max(0, Math.min(255, m + (r - m) * k)));
        int g2 = Math.round(Math.max(0, Math.min(255, m + (g - m) * k)));
        int b2 = Math.round(Math.max(0, Math.min(255, m + (b - m) * k)));
        return 0xFF000000 | r2 << 16 | g2 << 8 | b2;
    }

    /** Point at radius r and angle deg (0 = up) around (cx,cy), stored in qx/qy. */
    private static void at(float cx, float cy, float r, float deg) {
        double d = Math.toRadians(deg);
        qx = cx + (float) Math.sin(d) * r;
        qy = cy - (float) Math.cos(d) * r;
    }

    /**
     * Copies the first at() result before the second call overwrites qx and qy.
     */
    private static void radial(Pen pen, float cx, float cy, float r0, float r1, float deg, float w, int argb) {
        at(cx, cy, r0, deg);
        float x0 = qx, y0 = qy;
        at(cx, cy, r1, deg);
        seg(pen, x0, y0, qx, qy, w, argb);
    }

    /**
     * Radial stroke of length L centred on radius r.
     */
    private static void block(Pen pen, float cx, float cy, float r, float deg, float L, float W, int argb) {
        radial(pen, cx, cy, r - L * 0.5f, r + L * 0.5f, deg, W, argb);
    }

    /** Circle drawn as n segments. */
    private static void loop(Pen pen, float x, float y, float r, float w, int n, int argb) {
        // Starts at the top of the circle and draws n chords, each as its own seg element.
        float px = x, py = y - r;
        for (int i = 1; i <= n; i++) {
            double d = 2 * Math.PI * i / n;
            float nx = x + (float) Math.sin(d) * r, ny = y - (float) Math.cos(d) * r;
            seg(pen, px, py, nx, ny, w, argb);
            px = nx;
            py = ny;
        }
    }

    /** Small filled triangle pointing along ang, built from three strokes. */
    private static void tri(Pen pen, float x, float y, float ang, float s, int argb) {
        // Three crosswise strokes at 0.15, 0.44 and 0.74 of s along ang, each narrower than the
        // last (width factor 1 - t), forming a wedge tapering toward the tip.
        float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        float bx = x - cs * s * 0.45f, by = y - sn * s * 0.45f;
        float px = -sn * s * 0.5f, py = cs * s * 0.5f;
        for (int i = 0; i < 3; i++) {
            float t = (i + 0.5f) / 3.4f;
            float mx0 = bx + cs * s * t, my0 = by + sn * s * t;
            float hw = 1f - t;
            seg(pen, mx0 - px * hw, my0 - py * hw, mx0 + px * hw, my0 + py * hw, s * 0.34f, argb);
        }
    }

    /**
     * Places the text centre on the circle at deg and rotates it by deg - 180 degrees, so at 180
     * (bottom) it reads horizontally.
     */
    private static float arcText(Pen pen, String s, float cx, float cy, float r, float deg, float scale,
                                 float track, int argb) {
        at(cx, cy, r, deg);
        return textRot(pen, s, qx, qy, (float) Math.toRadians(deg - 180f), scale, track, argb, CENTER);
    }

    /** Health arc: HP fills from VA_ROOT toward VA_TOP, with armour, absorb, trail and the numbers around it. */
    public static void vitalArc(Pen pen, Ink ink, float cx, float cy, float u,
                                float boot, float master, Vital v) {
        // Keep-out is on for the whole arc; it dims seg, pt, arcLine and the rotated numbers, but
        // not arc or text.
        begin(boot, 0f, master, u, 0x5A2C);
        hi = ink;
        koOn = true;
        koPad = 1.5f * u;
        koFeather = 4f * u;

        // HP fills from VA_ROOT back toward VA_TOP across a 60 degree span.
        float R = VA_R * u, span = VA_ROOT - VA_TOP;
        float lit = clamp01(v.lit), pulse = v.pulse;
        // Low HP swaps the body, core and glow colours to the hot palette.
        int body = v.low ? ink.hot : vivid(ink.ice, 1.9f);
        int core = v.low ? ink.hotLabel : mix(body, ink.value, 0.55f);
        int glow = v.low ? ink.hot : body;
        int salmon = mix(ink.hot, ink.value, 0.42f);
        int track = vivid(ink.ice, 1.9f);

        // Motes of the arc condense from the middle of the HP span at 145 degrees.
        at(cx, cy, R, 145f);
        source(qx, qy, 0.35f);
        try {
            // Depth -1 puts the guide, ticks and decoration behind the HP layers at depth 1.
            pen.depth(-1);   // background furniture
            // dashed guide arc
            float rg = R + VA_GUIDE * u;
            // 10.5 degree dashes every 14 degrees from 36 to 204, so 13 dashes, the last one
            // running 204 to 214.5.
            for (float d = VA_GUIDE_D0; d < VA_GUIDE_D1; d += 14f)
                arcLine(pen, cx, cy, rg, 0.30f * u, d, Math.min(VA_GUIDE_D1, d + 10.5f), withA(ink.ice, 0.22f));
            {
                float tOut = R + VA_TICK_OUT * u;
                float edgeA = 0.50f;
                radial(pen, cx, cy, R - 3.2f * u, tOut, VA_TOP, 0.4f * u, withA(ink.ice, edgeA));
                radial(pen, cx, cy, R - 3.2f * u, tOut, VA_ROOT, 0.4f * u, withA(ink.ice, edgeA));
                float notch = 1f * u;
                // Nine notches at tenths of the span; the fifth, at 145 degrees, is longer and
                // brighter.
                for (int i = 1; i < 10; i++) {
                    float L = i == 5 ? 2f * u : 1.2f * u;
                    radial(pen, cx, cy, R - notch - L, R - notch, VA_ROOT - span * i / 10f, 0.32f * u,
                            withA(ink.ice, i == 5 ? 0.45f : 0.32f));
                }
            }
            // static decoration
            block(pen, cx, cy, R + 4.2f * u, 66f, 3.4f * u, 1.3f * u, withA(ink.ice, 0.42f));
            block(pen, cx, cy, R + 4.6f * u, 73f, 1.7f * u, 1.7f * u, withA(ink.value, 0.55f));
            block(pen, cx, cy, R + 3.6f * u, 79f, 2.6f * u, 0.9f * u, withA(salmon, 0.55f));
            block(pen, cx, cy, R + 5.0f * u, 85f, 1.2f * u, 1.2f * u, withA(ink.ice, 0.36f));
            // Small 14-chord circle with a centre dot, inside the arc at 100 degrees.
            at(cx, cy, R - 18f * u, 100f);
            loop(pen, qx, qy, 2.0f * u, 0.34f * u, 14, withA(ink.ice, 0.55f));
            pt(pen, qx, qy, 0.8f * u, withA(ink.value, 0.85f));
            float out = (float) Math.toRadians(18);
            at(cx, cy, R - 15.5f * u, 108f);
            tri(pen, qx, qy, out, 2.4f * u, withA(ink.ice, 0.75f));
            at(cx, cy, R - 12.6f * u, 112f);
            tri(pen, qx, qy, out, 2.4f * u, withA(ink.ice, 0.75f));
            arcLine(pen, cx, cy, 24f * u, 0.36f * u, 77f, 103f, withA(ink.ice, 0.55f));
            radial(pen, cx, cy, 24f * u, 22.4f * u, 77f, 0.36f * u, withA(ink.ice, 0.55f));
            radial(pen, cx, cy, 24f * u, 22.4f * u, 103f, 0.36f * u, withA(ink.ice, 0.55f));
            seg(pen, cx + 21.5f * u, cy, cx + 35f * u, cy, 0.32f * u, withA(ink.ice, 0.42f));
            pt(pen, cx + 33f * u, cy - 5.5f * u, 0.8f * u, withA(ink.ice, 0.55f));
            pt(pen, cx + 33f * u, cy + 5.5f * u, 0.8f * u, withA(ink.ice, 0.55f));
            float along = (float) Math.toRadians(181f);
            at(cx, cy, R, 181.5f);
            tri(pen, qx, qy, along, 2.2f * u, withA(ink.ice, 0.75f));
            at(cx, cy, R, 186.5f);
            tri(pen, qx, qy, (float) Math.toRadians(186.5), 2.2f * u, withA(ink.ice, 0.75f));
            arcLine(pen, cx, cy, R + 0.6f * u, 0.90f * u, 190.5f, 194.5f, withA(salmon, 0.75f));
            for (int i = 0; i < 3; i++) {
                at(cx, cy, R, 198f + i * 3.6f);
                pt(pen, qx, qy, (i == 1 ? 1.1f : 1.1f) * u, withA(i == 1 ? salmon : ink.sub, i == 1 ? 0.62f : 0.55f));
            }
            // NaN clears the background layer before switching to depth 1.
            pen.depth(Float.NaN);
            pen.depth(1);

            float f = clamp01(v.hp);
            // E.g. hp 0.5 puts the tip at 175 - 60 * 0.5 = 145 degrees.
            float tipD = VA_ROOT - span * f;             // angle of the end of the HP fill
            float k = lit * pulse;

            // Normal blending covers the track, fill, split, trail, armour and absorb; it is
            // switched off again for the outer glow and core.
            pen.normalBlend(true);
            arcLine(pen, cx, cy, R, 0.5f * u, VA_TOP, VA_ROOT, withA(track, VA_TRACK_A));
            if (f > 0.001f) {
                arcLine(pen, cx, cy, R, 4.2f * u, tipD, VA_ROOT, withA(glow, 0.12f * k));
                arcLine(pen, cx, cy, R, 1.5f * u, tipD, VA_ROOT, withA(body, 0.95f * k));
            } else {
                // Two skipped indices match the two fill strokes, keeping later elements' timing
                // independent of whether HP is empty.
                skip(2);
            }
            if (v.low && f > 0.001f) {
                // low HP: a periodic split of the fill into two offset coloured copies, faster when lower
                float severity = clamp01((0.25f - f) / 0.25f);
                float period = 2.6f - 0.9f * severity;
                float phase = (TIME % period) / period;
                float attack = 0.16f;
                float envelope = phase < attack
                        ? (float) Math.sin(Math.PI * phase / attack) : 0f;
                float separation = envelope * (0.65f + 1.15f * severity) * u;
                if (envelope > 0.001f) {
                    arcLine(pen, cx - separation, cy + separation * 0.22f,
                            R, 0.70f * u, tipD, VA_ROOT, withA(0xFFFF536D, envelope * 0.62f));
                    arcLine(pen, cx + separation, cy - separation * 0.22f,
                            R, 0.70f * u, tipD, VA_ROOT, withA(0xFF52E8FF, envelope * 0.62f));
                }
            }
            float trl = clamp01(v.trail);
            // damage trail between the old and the current HP, breaking up into dots as it fades
            if (trl > f + 0.002f && v.trailA > 0.01f) {
                // The old HP angle tD lies nearer VA_TOP, so the trail covers tD to tipD.
                float tD = VA_ROOT - span * trl;
                arcLine(pen, cx, cy, R, 1.5f * u, tD, tipD, withA(mix(ink.hot, ink.value, 0.25f), 0.9f * v.trailA));
                // About one dot per 1.5 degrees, clamped to 1 to 30, e.g. 145 to 157 degrees gives
                // 8. A fixed seed keeps each dot's offset stable while the scatter radius grows as
                // trailA fades.
                int n = Math.max(1, Math.min(30, Math.round((tipD - tD) / 1.5f)));
                for (int i = 0; i < n; i++) {
                    float rr = R + (1f - v.trailA) * (2f + 7f * h01(0x7A11, i, 3)) * u;
                    at(cx, cy, rr, tD + (tipD - tD) * (i + 0.5f) / n);
                    pt(pen, qx, qy, (0.9f + 0.6f * h01(0x7A11, i, 5)) * u, withA(ink.hot, 0.9f * v.trailA));
                }
            }

            // armour band outside the HP arc
            float aEnd = VA_TOP + span * VA_ARM_SPAN, ra = R + VA_ARM_OFF * u;
            // Faint full armour track; the brighter fill below grows from VA_TOP by the armour
            // fraction.
            arcLine(pen, cx, cy, ra, 0.35f * u, VA_TOP, aEnd, withA(salmon, 0.22f));
            float arm = clamp01(v.armour);
            if (arm > 0.001f) {
                arcLine(pen, cx, cy, ra, 0.95f * u, VA_TOP, VA_TOP + (aEnd - VA_TOP) * arm,
                        withA(salmon, 0.92f * (0.55f + 0.45f * lit)));
            } else {
                skip(1);
            }
            // absorption band inside the HP arc
            float ab = clamp01(v.absorb);
            if (ab > 0.001f) {
                // Absorb fills inward of the arc, from the root by its fraction of the span.
                arcLine(pen, cx, cy, R - VA_ABS_OFF * u, 0.6f * u, VA_ROOT - span * ab, VA_ROOT, withA(ink.value, 0.85f));
            } else {
                skip(1);
            }
            pen.normalBlend(false);
            // Additive glow and thin core over the fill, scaled by lit * pulse.
            if (f > 0.001f) {
                arcLine(pen, cx, cy, R, 4.6f * u, tipD, VA_ROOT, withA(glow, 0.20f * k));
                arcLine(pen, cx, cy, R, 0.6f * u, tipD, VA_ROOT, withA(core, 0.70f * k));
            } else {
                skip(2);
            }
            pen.depth(Float.NaN);

            if (f > 0.001f) {                                              // tip marker
                // Depth 2 draws the tip marker above the fill layers.
                pen.depth(2);
                radial(pen, cx, cy, R - 2.2f * u, R + 2.4f * u, tipD, 0.45f * u,
                        withA(v.low ? ink.hotLabel : ink.value, 0.95f * lit));
                pen.depth(Float.NaN);
            } else {
                skip(1);
            }
            // Number alpha runs from 0.45 unlit to 1 fully lit.
            float numA = 0.45f + 0.55f * lit;
            int vc = v.low ? ink.hotLabel : ink.value;
            float ro = R + VA_NUM_EDGE * u;
            // Radii are pushed out by half the cap height so the glyphs sit beyond the arc edge;
            // armour, HP and percent sit at 128, 148.5 and 169.5 degrees.
            arcText(pen, v.armS, cx, cy, ro + half(0.60f), 128f, 0.60f, 1.1f, withA(salmon, 0.95f * numA));
            arcText(pen, v.hpS, cx, cy, ro + half(0.80f), 148.5f, 0.80f, 0.9f, withA(vc, numA * pulse));
            arcText(pen, v.pctS, cx, cy, ro + half(0.60f), 169.5f, 0.60f, 1.1f, withA(v.low ? ink.hotLabel : ink.sub, 0.95f * numA));
            if (ab > 0.001f) {
                arcText(pen, v.absS, cx, cy, R + VA_NUM_IN * u, 166f, 0.60f, 1.1f, withA(ink.value, 0.9f * numA));
            }

            // HP change label inside the arc near the tip, with its own draw-in / draw-out
            if (v.deltaS != null && v.deltaP > 0.001f && v.deltaD < 0.999f) {
                // A fresh pass with its own seed: draw-in is capped by boot, and begin clears the
                // halo palette, so it is set again.
                begin(Math.min(boot, v.deltaP), v.deltaD, master, u, 53626);
                hi = ink;
                // The label follows the tip but is clamped to 122 to 150 degrees.
                float dD = Math.max(122f, Math.min(150f, tipD));
                at(cx, cy, R + VA_NUM_IN * u, dD);
                source(qx, qy, 0.5f);
                arcText(pen, v.deltaS, cx, cy, R + VA_NUM_IN * u, dD, 0.68f, 0.9f,
                        withA(v.deltaLoss ? ink.hotLabel : ink.value, 0.95f));
            }
        } finally {
            // Restores blend, depth, keep-out and halo even if drawing throws.
            pen.normalBlend(false);
            pen.depth(Float.NaN);
            koOn = false;
            hi = null;
        }
    }

    /** Draws one card by its kind; anchored cards record their text bounds as a keep-out rectangle. */
    public static void card(Pen pen, Ink ink, NanoDeck.Card c, float u, float master) {
        // Bounds start inverted so the first recorded glyph sets them; if none is recorded, no
        // keep-out is added.
        if (!c.visible() || master <= 0.004f) return;
        begin(c.solid(), c.melt(), master, u, c.seed);
        hi = ink;
        koRec = c.anchored;
        kry0 = Float.MAX_VALUE;
        krx0 = Float.MAX_VALUE;
        kry1 = -Float.MAX_VALUE;
        krx1 = -Float.MAX_VALUE;
        try {
            // Unknown kinds fall back to the rim card.
            switch (c.kind) {
                case NanoDeck.HOSTILE -> hostile(pen, ink, c, u);
                case NanoDeck.SCAN -> scan(pen, ink, c, u, false);
                case NanoDeck.PLAYER -> contact(pen, ink, c, u);
                case NanoDeck.FLIGHT -> flight(pen, ink, c, u);
                case NanoDeck.CLOCK -> clock(pen, ink, c, u);
                case NanoDeck.MASS -> mass(pen, ink, c, u);
                case NanoDeck.ORE -> scan(pen, ink, c, u, true);
                default -> rim(pen, ink, c, u);
            }
        } finally {
            if (koRec && krx1 > krx0 && kry1 > kry0) {
                // The keep-out rectangle is padded by 2.5u on every side.
                keepOut(krx0 - 2.5f * u, kry0 - 2.5f * u, krx1 + 2.5f * u, kry1 + 2.5f * u);
            }
            koRec = false;
        }
    }

    /** Half the cap height in screen px at the given scale. */
    private static float half(float s) {
        // Pixel version of hU, e.g. scale 0.8 with TS 1 and fu 1 gives 6.426 * 0.5 * 0.8 = 2.57
        // px.
        return CAP_UNITS * 0.5f * s * TS * fu;
    }

    private static int keyInk(Ink ink) {
        return withA(ink.sub, 0.92f);
    }

    /**
     * Same width sum as pair, so cards can size themselves before drawing.
     */
    private static float pairWidth(Pen pen, String k, String v) {
        boolean hasK = k != null && !k.isEmpty(), hasV = v != null && !v.isEmpty();
        if (!hasK && !hasV) return 0f;
        float gap = (hasK && hasV) ? 2.2f * fu * TS : 0f;
        return (hasK ? width(pen, k, ROW, TRK_ROW) : 0f) + gap
                + (hasV ? width(pen, v, ROWV, 0.4f) : 0f);
    }

    private static void hostile(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        float s = c.side;
        float ax = c.ax, ay = c.ay;
        // The knee sits 9u out toward the card side and 9u up, raised further by lift; the
        // keystone widens the card away from it.
        float kx = ax + s * 9f * u, ky = ay - 9f * u - c.lift;
        int acc = c.hot ? ink.hot : ink.ice;
        source(ax, ay, 0.6f);
        keystone(kx, ky, s, 0.16f, 60f * u);
        if (c.anchorValid) {
            pt(pen, ax, ay, 1.4f * u, withA(c.hot ? ink.hot : ink.ice, 0.95f));
            seg(pen, ax, ay, kx, ky, 0.45f * u, withA(ink.ice, 0.55f));
            ring(pen, kx, ky, 1.6f * u, 0.45f * u, withA(acc, 0.85f));
        } else {
            // Three skipped indices match the dot, leader and ring.
            skip(3);
        }
        float lw = width(pen, c.label, LBL, TRK);
        float vw = width(pen, c.value, VAL, 0.4f);
        float pw = c.k1.isEmpty() ? 0f : pairWidth(pen, c.k1, c.v1) + 4f * u;
        // At least 52u, or wider to fit the label plus 14u, or the value and pair plus 6u.
        float W = Math.max(52f * u, Math.max(lw + 14f * u, vw + pw + 6f * u));
        float x0 = kx + s * 2.2f * u;
        seg(pen, x0, ky, kx + s * W, ky, 0.32f * u, withA(ink.ice, 0.3f));
        if (c.bar > 0f) {
            seg(pen, x0, ky, x0 + s * (W - 2.2f * u) * clamp01(c.bar), ky, 1.05f * u, withA(acc, 0.9f));
        }
        seg(pen, kx + s * W, ky - 1.6f * u, kx + s * W, ky + 1.6f * u, 0.32f * u, withA(ink.ice, 0.35f));
        // Text grows away from the anchor: left-aligned on the right side, right-aligned on the
        // left.
        int al = s > 0f ? LEFT : RIGHT;
        float nb = ky - 2.3f * u;
        float lMid = nb - 2f * u - half(LBL);
        nameText(pen, c.label, x0 + s * u, lMid, LBL, withA(ink.label, 1f), al);
        nameBar(pen, ink, x0 + s * u, nb, s, u);
        // tier bars after the name
        float capB = lMid + half(LBL);
        // Three bars 2.4u apart, 2.4, 3.7 and 5.0u tall, rising from the label's cap bottom; the
        // first tier of them are lit.
        for (int i = 0; i < 3; i++) {
            float bx = x0 + s * (u + lw + 3.5f * u + i * 2.4f * u);
            float bh = (2.4f + 1.3f * i) * u;
            boolean lit = i < c.tier;
            seg(pen, bx, capB, bx, capB - bh, 1f * u, withA(lit ? acc : ink.ice, lit ? 0.92f : 0.18f));
        }
        float vMid = ky + 2.4f * u + half(VAL);
        text(pen, c.value, x0 + s * u, vMid, VAL, 0.4f, withA(ink.value, 1f), al);
        if (!c.k1.isEmpty()) {
            // Aligns the pair's bottom with the value's bottom.
            pair(pen, c.k1, c.v1, x0 + s * (u + vw + 4f * u), vMid + half(VAL) - half(ROWV), s, ink, c.hotV1);
        }
    }

    /** Vertex index pairs of the 12 box edges. */
    private static final int[] EDGES = {0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7};
    static final float CONTACT_NAME = 0.84f;
    static final float MASS_VAL = 1.7f;

    /** Wireframe box from 8 projected corners (x,y pairs): faint edges with bright ends and middles. */
    static void wireBox(Pen pen, Ink ink, float[] b, float u, float alpha) {
        // Four strokes per edge: a faint full line, bright 20% ends, and a 10% tick at the middle;
        // 12 edges give the 48 that scan skips.
        for (int e = 0; e < EDGES.length; e += 2) {
            int i = EDGES[e], j = EDGES[e + 1];
            float x0 = b[i * 2], y0 = b[i * 2 + 1];
            float x1 = b[j * 2], y1 = b[j * 2 + 1];
            seg(pen, x0, y0, x1, y1, 0.35f * u, withA(ink.ice, 0.45f * alpha));
            float dx = (x1 - x0) * 0.2f, dy = (y1 - y0) * 0.2f;
            seg(pen, x0, y0, x0 + dx, y0 + dy, 0.7f * u, withA(ink.value, 0.85f * alpha));
            seg(pen, x1, y1, x1 - dx, y1 - dy, 0.7f * u, withA(ink.value, 0.85f * alpha));
            float mx0 = (x0 + x1) * 0.5f, my0 = (y0 + y1) * 0.5f;
            seg(pen, mx0 - dx * 0.25f, my0 - dy * 0.25f, mx0 + dx * 0.25f, my0 + dy * 0.25f, 0.7f * u,
                    withA(ink.ice, 0.75f * alpha));
        }
    }

    private static void scan(Pen pen, Ink ink, NanoDeck.Card c, float u, boolean ore) {
        float s = c.side;
        float ox = c.ax, oy = c.ay;
        boolean lead = c.anchorValid;
        // The leader starts from the box corner furthest toward the card side (largest x * side).
        if (lead && c.boxN == 8) {
            source(c.ax, c.ay, 0.2f);
            wireBox(pen, ink, c.box, u, ore ? 0.75f : 1f);
            // lead line starts at the box corner furthest toward the card side
            float best = -1e9f;
            for (int i = 0; i < 8; i++) {
                float v = c.box[i * 2] * s;
                if (v > best) {
                    best = v;
                    ox = c.box[i * 2];
                    oy = c.box[i * 2 + 1];
                }
            }
        } else {
            skip(48);   // wireBox: 12 edges x 4 segments
        }
        // The knee sits 10u out and 7u up from the leader's origin.
        float kx = ox + s * 10f * u, ky = oy - 7f * u - c.lift;
        source(ox, oy, 0.6f);
        keystone(kx, ky, s, 0.18f, 64f * u);
        if (lead) {
            seg(pen, ox, oy, kx, ky, 0.45f * u, withA(ink.ice, 0.55f));
            ring(pen, ox, oy, 1.2f * u, 0.4f * u, withA(ink.ice, 0.8f));
        } else {
            skip(2);
        }
        float lw = width(pen, c.label, LBL, TRK);
        float vw = width(pen, c.value, VAL, 0.4f);
        float uw = width(pen, c.unit, ROW, TRK_ROW);
        float rw = pairWidth(pen, c.k1, c.v1) + (c.k2.isEmpty() ? 0f : 6f * u + pairWidth(pen, c.k2, c.v2));
        // At least 56u, or wide enough for the label, value plus unit, or both pairs.
        float W = Math.max(56f * u, Math.max(lw + 8f * u, Math.max(vw + uw + 10f * u, rw + 4f * u)));
        int al = s > 0f ? LEFT : RIGHT;
        float x0 = kx;
        seg(pen, x0, ky, x0 + s * W, ky, 0.32f * u, withA(ink.ice, 0.32f));
        if (c.bar > 0f) {
            seg(pen, x0, ky, x0 + s * W * clamp01(c.bar), ky, 1.1f * u, withA(ink.label, 0.95f));
        }
        float nb = ky - 2.3f * u;
        nameText(pen, c.label, x0, nb - 2f * u - half(LBL), LBL, withA(ink.label, 1f), al);
        nameBar(pen, ink, x0, nb, s, u);
        float vMid = ky + 2.4f * u + half(VAL);
        text(pen, c.value, x0, vMid, VAL, 0.4f, withA(ink.value, 1f), al);
        // The unit is bottom-aligned with the value, after a 2.5u gap.
        text(pen, c.unit, x0 + s * (vw + 2.5f * u), vMid + half(VAL) - half(ROW), ROW, TRK_ROW, keyInk(ink), al);
        float rMid = vMid + half(VAL) + 2.6f * u + half(ROWV);
        float w1 = pair(pen, c.k1, c.v1, x0, rMid, s, ink, false);
        if (!c.k2.isEmpty()) {
            pair(pen, c.k2, c.v2, x0 + s * (w1 + 6f * u), rMid, s, ink, false);
        }
        if (!c.flag.isEmpty()) {
            text(pen, c.flag, x0, rMid + half(ROWV) + 2.4f * u + half(ROW), ROW, TRK_ROW, withA(ink.hotLabel, 0.95f),
                    al);
        }
    }

    /** Scan prompt: optional target box plus a centred label with a progress bar. */
    public static void scanning(Pen pen, Ink ink, float settle, float fade, float[] box, int boxN, boolean drawBox,
                                float sw, float sh, float u, float master) {
        boolean bx = drawBox && boxN == 8;
        // Nothing is drawn while barely settled or with no master alpha, nor once faded without a
        // box to show.
        if (settle <= 0.01f || master <= 0.004f || fade >= 1f && !bx) return;
        float s = Math.min(1f, settle);
        // The box pass uses settle as draw-in; the label then gets a separate pass drawing in
        // three times faster and melting with fade.
        begin(s, 0f, master, u, 379409);
        if (bx) {
            source((box[0] + box[14]) * 0.5f, (box[1] + box[15]) * 0.5f, 0.3f);
            wireBox(pen, ink, box, u, 1f);
        }
        if (fade >= 1f) return;
        begin(Math.min(1f, s * 3f), clamp01(fade), master, u, 379410);
        hi = ink;
        float cx = sw * 0.5f;
        float y = sh - 72f * u;
        nameText(pen, "SCANNING\u2026", cx, y, LBL, withA(ink.label, 0.95f), CENTER);
        float w = 40f * u;
        float by = y + half(LBL) + 2.6f * u;
        seg(pen, cx - w * 0.5f, by, cx + w * 0.5f, by, 0.32f * u, withA(ink.ice, 0.3f));
        // Progress fill grows from the left by settle.
        seg(pen, cx - w * 0.5f, by, cx - w * 0.5f + w * s, by, 1.1f * u, withA(ink.label, 0.9f));
    }

    public static void scanning(Pen pen, Ink ink, float settle, float[] box, int boxN, float sw, float sh, float u,
                                float master) {
        // Shortcut with no fade and the box enabled; it draws nothing once settle reaches 1.
        if (settle >= 1f) return;
        scanning(pen, ink, settle, 0f, box, boxN, true, sw, sh, u, master);
    }

    private static void contact(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        float kS = 0.24f;
        float nameW = 7.5f * u + width(pen, c.label, CONTACT_NAME, TRK);
        float kw0 = width(pen, "RANGE", ROW, TRK_ROW);
        float rowW = kw0 + 2.5f * u + width(pen, c.value, VAL, 0.4f) + 8f * u + pairWidth(pen, "BRG", c.v1);
        // The minimum of 100u / 1.12, about 89.3u, keeps the warped card at least 100u wide.
        float Wn = Math.max(100f * u / (1f + 0.5f * kS), Math.max(nameW, rowW) + 2f * u);
        // Keystone stretches x by up to 1 + 0.5 * 0.24 = 1.12 at the span end, so the unwarped
        // width Wn lands exactly at bx: xo maps to xL + 1.12 Wn = bx.
        float W = Wn * (1f + 0.5f * kS);
        float xL = c.bx - W, xo = xL + Wn, y = c.by;
        keystone(xL, y + 14f * u, 1f, kS, Wn);
        source(xo, y + 9f * u, 0.5f);
        float nMid = y + half(CONTACT_NAME) + 0.4f * u;
        float ch = half(CONTACT_NAME) * 2f;
        // three stacked chevrons before the name
        for (int i = 0; i < 3; i++) {
            float ey = nMid - ch * 0.5f + (1.2f + i * 1.7f) * u;
            seg(pen, xL, ey - 1.3f * u, xL + 2.1f * u, ey, 0.6f * u, withA(ink.label, 0.9f - i * 0.2f));
            seg(pen, xL + 2.1f * u, ey, xL + 4.2f * u, ey - 1.3f * u, 0.6f * u, withA(ink.label, 0.9f - i * 0.2f));
        }
        nameText(pen, c.label, xL + 7.5f * u, nMid, CONTACT_NAME, withA(ink.label, 1f), LEFT);
        float nb = nMid + half(CONTACT_NAME) + 2.2f * u;
        nameBar(pen, ink, xL + 7.5f * u, nb, 1f, u);
        float by = nb + 2.8f * u;
        seg(pen, xL, by - 1.4f * u, xo, by - 1.4f * u, 0.25f * u, withA(ink.glow, 0.16f));
        bar(pen, xL, by, Wn, c.bar, 1f, withA(ink.ice, 0.3f), withA(ink.ice, 0.95f), u);
        float rMid = by + 2.8f * u + half(VAL);
        float kw = text(pen, "RANGE", xL, rMid + half(VAL) - half(ROW), ROW, TRK_ROW, keyInk(ink), LEFT);
        float vw = text(pen, c.value, xL + kw + 2.5f * u, rMid, VAL, 0.4f, withA(ink.value, 1f), LEFT);
        pair(pen, "BRG", c.v1, xL + kw + vw + 8f * u, rMid + half(VAL) - half(ROWV), 1f, ink, false);
        // animated waveform of dot columns
        float wy = rMid + half(VAL) + 5f * u;
        // 24 dot columns 2.4u apart; amp runs 0.35 to 1 and gives 1 to 3 dots per column, e.g. amp
        // 1 with bar 1 gives 3. Alpha drops 0.06 per row.
        for (int i = 0; i < 24; i++) {
            float px = xL + i * 2.4f * u;
            float amp = 0.35f
                    + 0.65f * Math.abs((float) Math.sin(TIME * 2.1f + i * 0.55f) * (float) Math.sin(i * 0.23f + 0.4f));
            int m = 1 + Math.round(amp * 2f * Math.max(0.2f, c.bar));
            for (int j = 0; j < m; j++) {
                pt(pen, px, wy - j * 1.3f * u, 0.55f * u, withA(ink.ice, 0.3f - j * 0.06f));
            }
        }
        if (c.second) {
            // Zero strength turns the keystone off, so the second marker is drawn unwarped at its
            // own point.
            keystone(0f, 0f, 1f, 0f, 1f);
            source(c.sx, c.sy, 0.3f);
            float dx = xL - c.sx, dy = by - c.sy;
            float dl = (float) Math.sqrt(dx * dx + dy * dy);
            if (dl > 1f) {
                float r0 = 2.6f * u;
                // The leader starts 2.6u from the marker and points at the bar start, at most 12u
                // long.
                float r1 = r0 + Math.min(12f * u, dl);
                seg(pen, c.sx + dx / dl * r0, c.sy + dy / dl * r0, c.sx + dx / dl * r1, c.sy + dy / dl * r1, 0.35f * u,
                        withA(ink.ice, 0.45f));
            }
            ring(pen, c.sx, c.sy, 1.7f * u, 0.4f * u, withA(ink.label, 0.85f));
            pt(pen, c.sx, c.sy, 0.7f * u, withA(ink.label, 0.9f));
        }
    }

    /** Height of a contact card in units. */
    public static float contactHeightU() {
        float h = CAP_UNITS * 0.5f * TS;
        // Sums the vertical steps of contact in units; with TS 1 this is 0.4 + 5.40 + 2.2 + 2.8 +
        // 2.8 + 8.74 + 5.5, about 27.8.
        return 0.4f + 2f * h * CONTACT_NAME + 2.2f + 2.8f + 2.8f + 2f * h * VAL + 5.5f;
    }

    private static void flight(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        float kS = 0.14f;
        // Widest coordinate value, so the X, Y and Z keys share one column.
        float vmax = Math.max(width(pen, c.v1, CONTACT_NAME, 0.4f),
                Math.max(width(pen, c.v2, CONTACT_NAME, 0.4f), width(pen, c.v3, CONTACT_NAME, 0.4f)));
        float need = Math.max(width(pen, c.label, LBL, TRK) + 10f * u,
                Math.max(width(pen, c.value, VAL, 0.4f) + width(pen, c.unit, ROW, TRK_ROW) + 4f * u,
                        Math.max(vmax + width(pen, "X", ROW, TRK_ROW) + 6f * u, pairWidth(pen, c.k1, c.k2) + 2f * u)));
        float Wn = Math.max(78f * u / (1f + 0.5f * kS), need);
        // Same keystone fit as contact with 0.14: the warped width is 1.07 Wn and lands on bx.
        float W = Wn * (1f + 0.5f * kS);
        float xi = c.bx - W, xo = xi + Wn, y = c.by;
        keystone(xi, y + 20f * u, 1f, kS, Wn);
        source(xo, y + 8f * u, 0.5f);
        float lMid = y + half(LBL) + 0.5f * u;
        float lw = nameText(pen, c.label, xo, lMid, LBL, withA(ink.label, 1f), RIGHT);
        float h = half(LBL);
        // two chevrons before the right-aligned name
        for (int i = 0; i < 2; i++) {
            // Chevrons sit left of the right-aligned name, 2.6u apart, the second fainter.
            float ex = xo - lw - (3.4f + i * 2.6f) * u;
            seg(pen, ex - 1.8f * u, lMid - h, ex, lMid, 0.6f * u, withA(ink.label, 0.85f - 0.3f * i));
            seg(pen, ex, lMid, ex - 1.8f * u, lMid + h, 0.6f * u, withA(ink.label, 0.85f - 0.3f * i));
        }
        float nb = lMid + h + 2.2f * u;
        nameBar(pen, ink, xo, nb, -1f, u);
        float by = nb + 2.6f * u;
        bar(pen, xo, by, Wn, c.bar, -1f, withA(ink.ice, 0.3f), withA(ink.ice, 0.92f), u);
        seg(pen, xo - 3f * u, by + 1.5f * u, xi + 6f * u, by + 1.5f * u, 0.25f * u, withA(ink.glow, 0.14f));
        float vMid = by + 3f * u + half(VAL);
        float uw = text(pen, c.unit, xo, vMid + half(VAL) - half(ROW), ROW, TRK_ROW, keyInk(ink), RIGHT);
        text(pen, c.value, xo - uw - 2.5f * u, vMid, VAL, 0.4f, withA(ink.value, 1f), RIGHT);
        float ry = vMid + half(VAL) + 3.2f * u + half(CONTACT_NAME);
        for (int i = 0; i < 3; i++) {
            String key = i == 0 ? "X" : i == 1 ? "Y" : "Z";
            String v = i == 0 ? c.v1 : i == 1 ? c.v2 : c.v3;
            text(pen, key, xo - vmax - 3.5f * u, ry + half(CONTACT_NAME) - half(ROW), ROW, TRK_ROW,
                    withA(ink.label, 0.95f), RIGHT);
            text(pen, v, xo, ry, CONTACT_NAME, 0.4f, withA(ink.value, 0.95f), RIGHT);
            ry += 2f * half(CONTACT_NAME) + 2.4f * u;
        }
        if (!c.k1.isEmpty()) {
            pair(pen, c.k1, c.k2, xo, ry + 0.4f * u, -1f, ink, false);
        }
    }

    private static void clock(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        float r = 12f * u;
        float cx = c.bx - r - 4f * u, cy = c.by + r + 2f * u;
        source(cx, cy, 0.5f);
        ring(pen, cx, cy, r, 0.35f * u, withA(ink.ice, 0.35f));
        // 24 ticks 15 degrees apart; every sixth (at 0, 90, 180 and 270 degrees) is longer and
        // brighter.
        for (int i = 0; i < 24; i++) {
            float da = (float) Math.toRadians(i * 15f);
            float r1 = r + 1.4f * u;
            float r2 = r + (i % 6 == 0 ? 3.4f : 2.4f) * u;
            seg(pen, cx + (float) Math.sin(da) * r1, cy - (float) Math.cos(da) * r1, cx + (float) Math.sin(da) * r2,
                    cy - (float) Math.cos(da) * r2, 0.3f * u, withA(ink.ice, i % 6 == 0 ? 0.45f : 0.2f));
        }
        // aux sweeps clockwise from the top; the arc is drawn only past 1 degree, while the end
        // dot is always drawn.
        float deg = clamp01(c.aux) * 360f;
        if (deg > 1f) {
            arc(pen, cx, cy, r - 2.2f * u, 0.9f * u, 0f, deg, withA(ink.ice, 0.8f));
        }
        float da = (float) Math.toRadians(deg);
        pt(pen, cx + (float) Math.sin(da) * r, cy - (float) Math.cos(da) * r, 1.6f * u, withA(ink.value, 1f));
        for (int i = 0; i < 12; i++) {
            arc(pen, cx, cy, r * 0.52f, 0.3f * u, i * 30f + 4f, i * 30f + 19f, withA(ink.ice, 0.22f));
        }
        float tx = cx - r - 6f * u;
        float vMid = cy + 1f * u;
        // The label sits above the value, and both are right-aligned 6u left of the dial.
        float lMid = vMid - half(VAL) - 2f * u - half(LBL);
        nameText(pen, c.label, tx, lMid, LBL, withA(ink.label, 1f), RIGHT);
        text(pen, c.value, tx, vMid, VAL, 0.6f, withA(ink.value, 1f), RIGHT);
        if (!c.k1.isEmpty()) {
            text(pen, c.k1, tx, vMid + half(VAL) + 2.5f * u + half(ROW), ROW, TRK_ROW, keyInk(ink), RIGHT);
        }
    }

    private static void mass(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        float cx = c.bx, y = c.by;
        source(cx, y + 12f * u, 0.4f);
        float lMid = y + half(LBL);
        nameText(pen, c.label, cx, lMid, LBL, withA(ink.hotLabel, 1f), CENTER);
        float vMid = lMid + half(LBL) + 3.2f * u + half(MASS_VAL);
        float vw = text(pen, c.value, cx, vMid, MASS_VAL, 0.4f, withA(ink.value, 1f), CENTER);
        // ring around the value, opened where the label sits above it
        float ar = Math.max(19f * u, vw * 0.5f + 9f * u);
        float gap = vMid - (lMid + half(LBL)) - 1.5f * u;
        // d0 is the angle from vertical where the ring is level with the gap height, so the two
        // arcs leave matching openings top and bottom, e.g. gap 10u and ar 20u give d0 60 and arcs
        // 60 to 120 and 240 to 300 degrees.
        float d0 = (float) Math.toDegrees(Math.acos(Math.min(1f, Math.max(0f, gap) / ar)));
        arc(pen, cx, vMid, ar, 0.45f * u, 180f + d0, 360f - d0, withA(ink.hot, 0.6f));
        arc(pen, cx, vMid, ar, 0.45f * u, d0, 180f - d0, withA(ink.hot, 0.6f));
        // At most 24 dots, centred under the value; the first dotsLit are hot.
        int n = Math.min(24, Math.max(0, c.count));
        float dy = vMid + half(MASS_VAL) + 5f * u;
        float sp = 2.8f * u;
        float x0 = cx - (n - 1) * sp * 0.5f;
        for (int i = 0; i < n; i++) {
            boolean hot = i < c.dotsLit;
            pt(pen, x0 + i * sp, dy, (hot ? 1.3f : 1f) * u, withA(hot ? ink.hot : ink.ice, hot ? 0.95f : 0.7f));
        }
    }

    /** Key/value pair; dir < 0 right-aligns it at x. Returns its width. */
    static float pair(Pen pen, String k, String v, float x, float yMid, float dir, Ink ink, boolean hot) {
        boolean hasK = k != null && !k.isEmpty(), hasV = v != null && !v.isEmpty();
        if (!hasK && !hasV) return 0f;
        float gap = (hasK && hasV) ? 2.2f * fu * TS : 0f;
        float kw = hasK ? width(pen, k, ROW, TRK_ROW) : 0f;
        float vw = hasV ? width(pen, v, ROWV, 0.4f) : 0f;
        // dir > 0 starts the pair at x; otherwise it ends at x.
        float x0 = dir > 0f ? x : x - (kw + gap + vw);
        if (hasK) {
            // The key is bottom-aligned with the value text.
            text(pen, k, x0, yMid + half(ROWV) - half(ROW), ROW, TRK_ROW, keyInk(ink), LEFT);
        }
        if (hasV) {
            text(pen, v, x0 + kw + gap, yMid, ROWV, 0.4f, withA(hot ? ink.hotLabel : ink.sub, 1f), LEFT);
        }
        return kw + gap + vw;
    }

    /** Half the cap height in units at the given scale. */
    private static float hU(float scale) {
        // Unit-space twin of half, without fu, for the unit-based height functions.
        return CAP_UNITS * 0.5f * scale * TS;
    }

    /**
     * Rim layout offsets in units from the card top. With TS 1: label middle 3.07, name bar 7.74,
     * bar 10.14, value middle 17.31, row middle 26.60.
     */
    private static float rimLabelMid() {
        return hU(LBL) + 0.5f;
    }

    private static float rimNameBarY() {
        return 2f * hU(LBL) + 2.6f;
    }

    private static float rimBarY() {
        return rimNameBarY() + 2.4f;
    }

    private static float rimValMid() {
        return rimBarY() + 2.8f + hU(VAL);
    }

    private static float rimRowMid() {
        return rimValMid() + hU(VAL) + 2.8f + hU(ROWV);
    }

    /**
     * A rim card has a key/value row when any of the four strings is non-empty.
     */
    private static boolean rows(NanoDeck.Card c) {
        return !c.k1.isEmpty() || !c.v1.isEmpty() || !c.k2.isEmpty() || !c.v2.isEmpty();
    }

    /** Height of a rim card in units. */
    public static float rimHeightU(NanoDeck.Card c) {
        // With TS 1 and rows this gives 26.60 + 2.12 + 1.2 = 29.92 units, plus 4.6 when dots are
        // shown.
        float bottom = rows(c) ? rimRowMid() + hU(ROWV) : rimValMid() + hU(VAL);
        if (c.dots > 0) bottom += 4.6f;
        return bottom + 1.2f;
    }

    private static void rim(Pen pen, Ink ink, NanoDeck.Card c, float u) {
        // Text grows inward (dir = -side); the outer edge xo lands on bx after the keystone, as in
        // contact.
        float side = c.side, dir = -side;
        float kS = 0.22f;
        float lw0 = width(pen, c.label, LBL, TRK);
        float fw = c.flag.isEmpty() ? 0f : 3.5f * u + width(pen, c.flag, ROW, TRK_ROW);
        float vw0 = width(pen, c.value, VAL, 0.4f);
        float uw0 = c.unit.isEmpty() ? 0f : 2f * u + width(pen, c.unit, ROW, TRK_ROW);
        float r1 = pairWidth(pen, c.k1, c.v1), r2 = pairWidth(pen, c.k2, c.v2);
        float need = Math.max(7.5f * u + lw0 + fw, Math.max(vw0 + uw0, r1 + (r2 > 0f ? 5f * u + r2 : 0f)))
                + 4f * u;
        float Wn = Math.max(70f * u / (1f + 0.5f * kS), need);
        float W = Wn * (1f + 0.5f * kS);
        float xi = c.bx + dir * W, xo = xi - dir * Wn, y = c.by;
        float h = rimHeightU(c) * u;
        keystone(xi, y + h * 0.5f, side, kS, Wn);
        source(xo - side * 6f * u, y + h * 0.5f, 0.5f);
        int al = dir > 0f ? LEFT : RIGHT;
        int acc = c.hot ? ink.hot : ink.ice;
        // A hot card shows the label in hotLabel unless a flag is present, in which case the flag
        // carries hotLabel instead.
        int lab = c.hot && c.flag.isEmpty() ? ink.hotLabel : ink.label;
        float lMid = y + rimLabelMid() * u;
        float hh = half(LBL);
        // two chevrons before the name
        for (int i = 0; i < 2; i++) {
            float ex = xo + dir * (0.4f + i * 2.5f) * u;
            seg(pen, ex + dir * 1.8f * u, lMid - hh, ex, lMid, 0.6f * u, withA(lab, 0.85f - 0.3f * i));
            seg(pen, ex, lMid, ex + dir * 1.8f * u, lMid + hh, 0.6f * u, withA(lab, 0.85f - 0.3f * i));
        }
        float lx = xo + dir * 7.5f * u;
        float lw = nameText(pen, c.label, lx, lMid, LBL, withA(lab, 1f), al);
        if (!c.flag.isEmpty()) {
            text(pen, c.flag, lx + dir * (lw + 3.5f * u), lMid + hh - half(ROW), ROW, TRK_ROW,
                    withA(ink.hotLabel, 0.95f), al);
        }
        // The underline turns hot when the label is hot.
        nameBar(pen, lab == ink.label ? ink.label : ink.hot, lx, y + rimNameBarY() * u, dir, u);
        float by = y + rimBarY() * u;
        bar(pen, xo, by, Wn, c.bar, dir, withA(ink.ice, 0.3f), withA(acc, 0.92f), u);
        seg(pen, xi, by - 1.5f * u, xi, by + 1.5f * u, 0.32f * u, withA(ink.ice, 0.35f));
        seg(pen, xo + dir * 3f * u, by + 1.7f * u, xi - dir * 8f * u, by + 1.7f * u, 0.25f * u,
                withA(ink.glow, 0.13f));
        float vMid = y + rimValMid() * u;
        float vw = text(pen, c.value, xo, vMid, VAL, 0.4f, withA(ink.value, 1f), al);
        text(pen, c.unit, xo + dir * (vw + 2f * u), vMid + half(VAL) - half(ROW), ROW, TRK_ROW, keyInk(ink), al);
        float rMid = y + rimRowMid() * u;
        float w1 = pair(pen, c.k1, c.v1, xo, rMid, dir, ink, false);
        if (!c.k2.isEmpty() || !c.v2.isEmpty()) {
            pair(pen, c.k2, c.v2, xo + dir * (w1 + 5f * u), rMid, dir, ink, false);
        }
        if (c.dots > 0) {
            // Dots go below the rows, or below the value when there are no rows, 3.1u apart.
            float dy = (rows(c) ? rMid + half(ROWV) : vMid + half(VAL)) + 2.8f * u;
            for (int i = 0; i < c.dots; i++) {
                boolean lit = i < c.dotsLit;
                pt(pen, xo + dir * (1f + i * 3.1f) * u, dy, (lit ? 1.15f : 0.8f) * u,
                        withA(lit ? acc : ink.ice, lit ? 0.92f : 0.2f));
            }
        }
    }

    /** Colour with the given alpha replacing its own. */
    public static int withA(int rgb, float a) {
        // Alpha is clamped to [0,1] and replaces the input alpha, e.g. 0.5 gives 128.
        int al = Math.round(clamp01(a) * 255f);
        return al << 24 | (rgb & 0xFFFFFF);
    }

    /** Scale an ARGB colour's own alpha. */
    static int mulA(int argb, float k) {
        // Multiplies the colour's existing alpha by the clamped factor.
        int al = Math.round((argb >>> 24 & 0xFF) * clamp01(k));
        return al << 24 | (argb & 0xFFFFFF);
    }

    public static int mix(int a, int b, float t) {
        // Input alphas are dropped and the result is opaque; t is clamped to [0,1].
        t = clamp01(t);
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    static float smooth(float e0, float e1, float x) {
        float t = clamp01((x - e0) / (e1 - e0));
        // Smoothstep: 0 at e0, 1 at e1, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

    static float easeOut(float t) {
        // Cubic ease-out, e.g. t 0.5 gives 0.875.
        float f = 1f - t;
        return 1f - f * f * f;
    }

    /** Deterministic hash of (seed, i, salt) to [0, 1). */
    static float h01(int seed, int i, int salt) {
        // Integer multiply and xor-shift mixing; the top 24 bits divided by 2^24 give a value in
        // [0,1).
        int x = seed ^ i * 668265261 ^ salt * 374761393;
        x ^= x >>> 15;
        x *= 739982445;
        x ^= x >>> 12;
        x *= 695872825;
        x ^= x >>> 15;
        return (x >>> 8) / 16777216f;
    }

}
