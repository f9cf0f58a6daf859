package technologies.next.client;

/**
 * Builds the gate emblem meshes. Every key is authored here as flat outlines stroked through
 * {@link OmegaMesh}. The same key yields the same shape everywhere.
 */
public final class GateMesh {
    public static final float APERTURE = 1f;

    private static final float TICK_MAJOR_L = 0.19333333f, TICK_MINOR_L = 0.07333333f;
    private static final float STROKE = 0.022f;
    private static final float GAP_DEG = 9f;
    /** Gates below this sequence carry the fine detail and the dark backing. */
    private static final int DETAIL_GATES = 4;

    /** Depth offsets of the drawn layers: backing furthest back, marks in front of the rim. */
    public static final float Z_BACK = 0.075f, Z_HALO = 0.034f, Z_RIM = 0f;
    public static final float Z_MARK = -0.03f;

    /** Shield outline: chamfer at the head corners, taper at the foot. */
    private static final float SHIELD_HEAD = 0.30f, SHIELD_FOOT = 0.55f;

    private static final float TARGET_R = 1.52f;
    private static final float TAPE_H = 0.62f;
    /**
     * Reticle corners sit at TARGET_R on both axes, √2·1.52 ≈ 2.1496 from centre. This reach
     * leaves about one STROKE beyond that.
     */
    public static final float TARGET_REACH = 2.171736f;

    private GateMesh() {}

    /** Shorthand for the calm form: no alarm, no target lead, default stroke width. */
    public static HoloPanelMesh.Mesh build(String key, int sequence, int ice, int muted, int rim, int warn, int crit) {
        return build(key, sequence, false, false, 0f, ice, muted, rim, warn, crit);
    }

    /**
     * Builds the emblem for {@code key}: a dark backing for near gates, a soft halo and the rim itself.
     * {@code abort} recolours the face with the alarm colour, {@code showTarget} adds the lead reticle and a
     * positive {@code strokeWidth} overrides the sequence's stroke unit.
     */
    public static HoloPanelMesh.Mesh build(String key, int sequence, boolean abort, boolean showTarget, float strokeWidth,
                                           int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Style st = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(st);
        // A null key matches no case, so it takes the plain form both here and in rimRadius.
        final String k = key == null ? "" : key;
        final int seq = Math.max(0, sequence);
        final float a = alpha(seq);
        // A zero or negative override falls back to the sequence's own width.
        final float w = strokeWidth > 0f ? strokeWidth : strokeUnit(seq);
        final boolean detail = seq < DETAIL_GATES;  // near gates carry the fine detail
        // Abort recolours main and trim only; dim and warm keep their colours.
        final int main = abort ? crit : ice;        // the face wears the alarm colour
        final int trim = abort ? crit : rim;

        // Dark backing silhouette, only for the near gates.
        if (seq < DETAIL_GATES) { final int back = backRgb(); form(b, k, new Ink(Z_BACK, w * 3.1f, Math.min(1f, a * 0.50f), false, true, back, back, back, back)); }
        // Halo silhouette under the rim, then the rim with its marks.
        form(b, k, new Ink(Z_HALO, w * 2.4f, a * 0.45f, false, true, main, main, main, main));
        // Only the rim has outlineOnly false, so only it gets marks. The backing and halo repeat the
        // bare outline at 3.1× and 2.4× the stroke.
        form(b, k, new Ink(Z_RIM, w, a, detail, false, main, muted, trim, warn));

        if (showTarget) target(b, k, w, a, main, muted);
        return b.build();
    }

    public static float rimRadius(String key, int sequence) {
        return rimRadius(key, sequence, 0f);
    }

    /** Outer radius of the emblem including its widest stroke, so space around it can be reserved. */
    public static float rimRadius(String key, int sequence, float stroke) {
        final String k = key == null ? "" : key;
        final int seq = Math.max(0, sequence);
        final boolean detail = seq < DETAIL_GATES;
        // Each base must track the outermost point its form draws, or space reserved from this
        // radius will clip it. Examples: ginsu 1 + 2·TICK_MINOR_L, nano's outer dot ring at
        // 1.1173, mini's outer edges at 1.22·circum(6), raptor's square corner √2.
        final float base = switch (k) {
            case "scan" -> 1.116f;
            // Near gates reach the end of the head tick scale at (0.70, 1.0967), about 1.3007.
            // Otherwise the chamfer corner (1, 0.70) is furthest, about 1.2207.
            case "relay", "draft" -> detail ? hypot(0.70f, 1.0966667f) : hypot(1.0f, 0.70f);
            case "raptor" -> (float) Math.sqrt(2d);
            case "shotgun" -> detail ? hypot(traceRun(), polarY(circum(8), 22.5f)) : circum(8);
            case "ginsu" -> 1.1466666f;
            case "mini" -> detail ? circum(6) * 1.22f : circum(6);
            case "nano" -> detail ? 1.1173333f : 1.0f;
            // Near gates reach the comb tips at 1 + TICK_MAJOR_L. Otherwise the notch chevron tip
            // at (0.0953, 1 + 0.9·0.0953) is furthest.
            default -> detail ? 1.1933334f : hypot(0.09533332f, 1.0857999f);
        };
        return base + widest(seq, stroke);
    }

    /**
     * Sequence 0 has the heaviest stroke and the detail base, so this is the largest radius the
     * key takes at default stroke.
     */
    public static float rimRadius(String key) {
        return rimRadius(key, 0, 0f);
    }

    /** Widest stroke drawn at this sequence: the backing for near gates, otherwise the halo. */
    private static float widest(int sequence, float stroke) {
        final float w = stroke > 0f ? stroke : strokeUnit(sequence);
        // Sequence 0 at default stroke gives 0.022·3.1 = 0.0682. Sequence 5 gives 0.012375·2.4 ≈
        // 0.0297.
        return w * (Math.max(0, sequence) < DETAIL_GATES ? 3.1f : 2.4f);
    }

    /** Emblem opacity: fades linearly from 0.72 at sequence 0 to 0.52 from sequence 15 on. */
    public static float alpha(int sequence) {
        final int span = Math.max(1, 15);
        final float t = Math.min(1f, Math.max(0, sequence) / (float) span);
        // A power of 1.0 keeps the fade linear. Sequence 3 gives t = 0.2 and alpha 0.68. Negative
        // sequences count as 0.
        final float fade = (float) Math.pow(t, 1.0);
        return 0.72f + (0.52f - 0.72f) * fade;
    }

    /**
     * Stroke width in world units: the heavier weight at sequence 0, the lighter one for every later gate.
     *
     * @param sequence the gate's sequence
     * @return the world-unit stroke width for that sequence
     */
    public static float strokeUnit(int sequence) {
        // Sequence 0 gives 0.022 and every later gate 0.022·1.8/3.2 = 0.012375. Negative sequences
        // take the heavy weight.
        final float px = sequence <= 0 ? 3.2f : 1.8f;
        return STROKE * px / 3.2f;
    }

    /**
     * One drawn layer: plane depth, stroke width, opacity, detail flag, outline-only flag ({@code outlineOnly}) and the
     * four colour registers (main/dim/trim/warm).
     */
    private record Ink(float z, float w, float a, boolean detail, boolean outlineOnly, int main, int dim, int trim, int warm) {}

    private static void form(OmegaMesh.Builder b, String k, Ink ink) {
        // Keys here must match the switch in rimRadius. Any other key, including a null one, draws
        // the plain form.
        switch (k) {
            case "scan" -> scan(b, ink);
            case "relay", "draft" -> shield(b, ink);
            case "raptor" -> raptor(b, ink);
            case "ginsu" -> ginsu(b, ink);
            case "shotgun" -> shotgun(b, ink);
            case "mini" -> mini(b, ink);
            case "nano" -> nano(b, ink);
            default -> plain(b, ink);
        }
    }

    // ===== forms =====

    /** Default: four gapped quarter arcs, a tick comb for near gates and a notch chevron below. */
    private static void plain(OmegaMesh.Builder b, Ink ink) {
        // Four arcs, each leaving a small gap on the diagonals.
        for (int q = 0; q < 4; q++) {
            // For q = 0 the arc spans -40.5° to 40.5°, so each 9° gap is centred on a diagonal.
            arc(b, ink, 1f, -45f + q * 90f + GAP_DEG * 0.5f, -45f + (q + 1) * 90f - GAP_DEG * 0.5f, ink.main, ink.a);
        }
        // Silhouette layers stop after the arcs, so they never carry ticks or the notch.
        if (ink.outlineOnly) return;
        if (ink.detail) {
            comb(b, ink, 1f + ink.w * 0.5f, ink.main, ink.dim);
        }
        // The chevron starts at the stroke's outer edge, y = -1 - w/2. Its arms are 0.0953 wide
        // and drop 0.9 of that.
        float notchY = -1f - ink.w * 0.5f, nw = 0.09533332f;
        b.line(-nw, notchY - nw * 0.9f, 0f, notchY, Z_MARK, ink.w, ink.trim, ink.a);
        b.line(0f, notchY, nw, notchY - nw * 0.9f, Z_MARK, ink.w, ink.trim, ink.a);
    }

    /** ginsu: four stepped arc pairs joined by a riser, trim ticks at the ends and fine ticks for near gates. */
    private static void ginsu(OmegaMesh.Builder b, Ink ink) {
        final float m = 1f, gap = GAP_DEG * 0.5f;
        float t = TICK_MINOR_L;
        for (int p = 0; p < 4; p++) {
            // For p = 0 the pair runs 34.5° to 115.5° and steps at 79.05°. The second arc lies one
            // TICK_MINOR_L further out, joined at dm by the radial riser.
            float d0 = 30f + p * 90f + gap, d1 = 30f + (p + 1) * 90f - gap, dm = d0 + (d1 - d0) * 0.55f;
            arc(b, ink, m, d0, dm, ink.main, ink.a);
            arc(b, ink, m + t, dm, d1, ink.main, ink.a);
            b.radial(m, m + t, dm, ink.z, ink.w, ink.main, ink.a);
            if (ink.outlineOnly) continue;
            // The end tick reaches 1 + 2·TICK_MINOR_L, the ginsu rim radius.
            b.radial(m + t, m + t + TICK_MINOR_L, d1, ink.z, ink.w, ink.trim, ink.a);
            if (ink.detail) for (int i = 0; i < 5; i++) {
                float deg = d0 + (dm - d0) * (i + 0.5f) / 5f;
                b.radial(m + ink.w * 0.5f, m + ink.w * 0.5f + 0.040333334f, deg, ink.z, ink.w * 0.55f, ink.dim, ink.a * 0.55f);
            }
        }
    }

    /** shotgun: octagon with alternating bright and dim edges; near gates add two traced leaders and a hatch. */
    private static void shotgun(OmegaMesh.Builder b, Ink ink) {
        final int n = 8;
        // With off = 22.5° the vertices sit at 22.5° + 45°·i. circum(8) ≈ 1.0824 puts the edge
        // midpoints on the unit circle.
        float r = circum(n), y = 0.08f, off = 180f / n;
        for (int i = 0; i < n; i++) {
            float d0 = off + i * 360f / n, d1 = d0 + 360f / n;
            // Odd edges are centred on 0°, 90°, 180° and 270°. They are drawn bright, the diagonal
            // ones dim and thin. y = 0.08 trims 8% from each end.
            boolean axis = i % 2 == 1;
            edge(b, ink, r, d0, d1, y, axis ? ink.main : ink.dim, axis ? ink.a : ink.a * 0.45f, axis ? ink.w : ink.w * 0.6f);
        }
        if (ink.outlineOnly || !ink.detail) return;
        // Leaders start at two opposite vertices and end in a small ring.
        float px = polarX(r, off), py = polarY(r, off), shaft = traceRun();
        trace90(b, ink, px, py, shaft, py - TICK_MAJOR_L);
        // The second leader mirrors the first through the centre.
        trace90(b, ink, -px, -py, -shaft, -py + TICK_MAJOR_L);
        hatch(b, ink, -0.30933332f, -r - 0.116000004f, TICK_MAJOR_L);
    }

    /** nano: a ring of 72 dots, every sixth larger, plus an outer ring of 36 dim dots for near gates. */
    private static void nano(OmegaMesh.Builder b, Ink ink) {
        final int innerDots = 72;
        float mote = ink.w * 1.9f;
        for (int i = 0; i < innerDots; i++) {
            float deg = i * 360f / innerDots;
            // Every sixth dot falls every 30°. Silhouettes keep all dots the same size.
            boolean cardinal = !ink.outlineOnly && i % 6 == 0;
            dotAt(b, 1f, deg, ink.z, cardinal ? mote * 1.55f : mote, ink.main, ink.a);
        }
        if (ink.outlineOnly || !ink.detail) return;
        final int outerDots = 36;
        for (int i = 0; i < outerDots; i++) {
            // These dots are 10° apart, shifted half a step (5°) off the 0° line.
            dotAt(b, 1.1173333f, i * 360f / outerDots + 180f / outerDots, ink.z, mote * 0.8f, ink.dim, ink.a * 0.4f);
        }
    }

    /** scan: a thin closed ring with a tick scale around it. */
    private static void scan(OmegaMesh.Builder b, Ink ink) {
        b.band(1f - ink.w * 0.225f, 1f + ink.w * 0.225f, 0f, 360f, ink.z, ink.main, ink.a);
        if (ink.outlineOnly) return;
        // Every twelfth of the circle gets a long warm tick, the rest short faint ones; near gates tick twice as dense.
        final int pts = 36 * (ink.detail ? 4 : 2), major = pts / 12;
        float r0 = 1f + ink.w * 0.5f;
        for (int i = 0; i < pts; i++) {
            boolean axis = i % major == 0;
            b.radial(r0, r0 + (axis ? 0.116000004f : 0.040333334f), i * 360f / pts, ink.z,
                    axis ? ink.w * 0.8f : ink.w * 0.38f, axis ? ink.warm : ink.main, axis ? ink.a * 0.85f : ink.a * 0.28f);
        }
    }

    /** mini: hexagon edges with dots on the vertices; near gates add an outer edge on every other side. */
    private static void mini(OmegaMesh.Builder b, Ink ink) {
        final int n = 6;
        // Vertices sit at 30° + 60°·i, and circum(6) ≈ 1.1547 puts the edge midpoints on the unit
        // circle. y = 0.12 trims 12% from each edge end.
        float r = circum(n), y = 0.12f, bore = 30f;
        for (int i = 0; i < n; i++) {
            edge(b, ink, r, bore + i * 60f, 90f + i * 60f, y, ink.main, ink.a, ink.w);
        }
        if (ink.outlineOnly) return;
        for (int i = 0; i < n; i++) {
            dot(b, polarX(r, bore + i * 60f), polarY(r, bore + i * 60f), Z_MARK, ink.w * 2.1f, ink.trim, ink.a);
        }
        if (!ink.detail) return;
        float rt = r * 1.22f, yo = y * 0.5f;
        for (int i = 0; i < n; i += 2) {
            edge(b, ink, rt, bore + i * 60f, 90f + i * 60f, yo, ink.dim, ink.a * 0.42f, ink.w * 0.6f);
        }
    }

    /** raptor: corner brackets of a square, short marks at top and bottom, and a side tape for near gates. */
    private static void raptor(OmegaMesh.Builder b, Ink ink) {
        float m = 1f, tk = 0.30933332f, ov = ink.w * 0.5f;
        for (int q = 0; q < 4; q++) {
            // Bit 0 of q picks the x sign and bit 1 the y sign, covering all four corners. Each
            // arm runs tk inward along its axis.
            float sx = (q & 1) == 0 ? -m : m, sy = (q & 2) == 0 ? -m : m;
            b.line(sx, sy, sx - Math.signum(sx) * tk, sy, ink.z, ink.w, ink.main, ink.a);
            b.line(sx, sy, sx, sy - Math.signum(sy) * tk, ink.z, ink.w, ink.main, ink.a);
        }
        // ov moves the marks out by half a stroke, so they start at the stroke's outer edge.
        b.line(0f, -m - ov, 0f, -m - ov - tk * 0.55f, ink.z, ink.w, ink.trim, ink.a);
        b.line(0f, m + ov, 0f, m + ov + tk * 0.55f, ink.z, ink.w, ink.trim, ink.a);
        if (ink.outlineOnly || !ink.detail) return;
        // Vertical tape on the right side with a tick every step, a long one every third.
        float fx = 1.1466666f, fw = TAPE_H;
        b.line(fx, -fw, fx, fw, ink.z, ink.w * 0.7f, ink.main, ink.a * 0.7f);
        int fn = 12;
        // The inclusive bound gives 13 ticks across 2·TAPE_H. The majors fall at y = -0.62, -0.31,
        // 0, 0.31 and 0.62.
        for (int i = 0; i <= fn; i++) {
            boolean major = i % 3 == 0;
            float y = -fw + (2 * fw) * i / fn;
            b.line(fx, y, fx + (major ? 0.10633333f : 0.040333334f), y, ink.z, major ? ink.w : ink.w * 0.6f,
                    major ? ink.main : ink.dim, major ? ink.a * 0.8f : ink.a * 0.38f);
        }
    }

    /** relay/draft: shield outline with gaps at the side midpoints; near gates add a foot rule and a tick scale over the head. */
    private static void shield(OmegaMesh.Builder b, Ink ink) {
        // The head is at y = -1 and the foot at y = +1. Both sides break at y = 0 for ±notch,
        // which is 1.6 strokes.
        final float hw = SHIELD_HEAD, fy = SHIELD_FOOT, notch = ink.w * 1.6f;
        chain(b, ink, ink.main, ink.a, new float[]{-1f + hw, -1f, 1f - hw, -1f});            // head
        chain(b, ink, ink.main, ink.a, new float[]{1f - hw, -1f, 1f, -1f + hw, 1f, -notch}); // right chamfer and upper side
        // The foot corners are cut from (±1, 0.45) to (±0.45, 1).
        chain(b, ink, ink.main, ink.a, new float[]{1f, notch, 1f, 1f - fy, 1f - fy, 1f, -1f + fy, 1f, -1f, 1f - fy, -1f, notch}); // down to the foot and back up the left
        chain(b, ink, ink.main, ink.a, new float[]{-1f, -notch, -1f, -1f + hw, -1f + hw, -1f}); // left upper side and chamfer
        if (ink.outlineOnly || !ink.detail) return;
        b.line(1f - fy * 0.55f, 1f + ink.w, -1f + fy * 0.55f, 1f + ink.w, ink.z, ink.w * 0.55f, ink.trim, ink.a * 0.55f);
        int ticks = 8;
        for (int i = 0; i <= ticks; i++) {
            // Nine ticks run from x = -0.70 to 0.70, with majors at both ends and the centre.
            float x = -1f + hw + (2f - 2f * hw) * i / ticks;
            boolean major = i % 4 == 0;
            b.line(x, -1f - ink.w * 0.5f, x, -1f - ink.w * 0.5f - (major ? 0.096666664f : 0.036666665f), ink.z,
                    major ? ink.w * 0.8f : ink.w * 0.5f, major ? ink.main : ink.dim, major ? ink.a * 0.7f : ink.a * 0.3f);
        }
    }

    /** Lead reticle: corner brackets, a dashed ring except on the angular forms, and a small central diamond. */
    private static void target(OmegaMesh.Builder b, String k, float w, float a, int main, int dim) {
        float r = TARGET_R, arm = 0.29f;
        for (int q = 0; q < 4; q++) {
            float x = (q & 1) == 0 ? -r : r, y = (q & 2) == 0 ? -r : r;
            b.line(x, y, x - Math.signum(x) * arm, y, Z_MARK, w, main, a);
            b.line(x, y, x, y - Math.signum(y) * arm, Z_MARK, w, main, a);
        }
        // The angular forms get only the brackets and the diamond.
        if (!"raptor".equals(k) && !"shotgun".equals(k) && !"mini".equals(k)) {
            for (int i = 0; i < 12; i++) {
                // There are twelve 30° slots, each dash 18° long and starting 6° in. Skipping
                // every third slot leaves 8 dashes in four pairs.
                if (i % 3 != 2) {
                    float d0 = i * 30f + 6f;
                    b.band(r - w * 0.25f, r + w * 0.25f, d0, d0 + 18f, Z_MARK, dim, a * 0.4f);
                }
            }
        }
        float s = 0.1f;
        b.line(0f, -s, s, 0f, Z_MARK, w * 0.8f, main, a * 0.85f);
        b.line(s, 0f, 0f, s, Z_MARK, w * 0.8f, main, a * 0.85f);
        b.line(0f, s, -s, 0f, Z_MARK, w * 0.8f, main, a * 0.85f);
        b.line(-s, 0f, 0f, -s, Z_MARK, w * 0.8f, main, a * 0.85f);
    }

    // ===== primitives over OmegaMesh =====

    /** A ring segment of the ink's stroke width around radius {@code r}, from angle {@code d0} to {@code d1}. */
    private static void arc(OmegaMesh.Builder b, Ink ink, float r, float d0, float d1, int c, float a) {
        b.band(r - ink.w * 0.5f, r + ink.w * 0.5f, d0, d1, ink.z, c, a);
    }

    /** A chord between two angles on radius {@code r}, shortened by the fraction {@code y} at both ends. */
    private static void edge(OmegaMesh.Builder b, Ink ink, float r, float d0, float d1, float y, int c, float a, float w) {
        float x0 = polarX(r, d0), y0 = polarY(r, d0), x1 = polarX(r, d1), y1 = polarY(r, d1);
        // y is the fraction of the chord trimmed from each end. At 0 the full chord is drawn; at
        // 0.5 it collapses to a point.
        b.line(x0 + (x1 - x0) * y, y0 + (y1 - y0) * y, x1 - (x1 - x0) * y, y1 - (y1 - y0) * y, ink.z, w, c, a);
    }

    private static void chain(OmegaMesh.Builder b, Ink ink, int c, float a, float[] xy) {
        // Consecutive point pairs are joined. Fewer than four values draw nothing, and a trailing
        // odd value is ignored.
        for (int i = 0; i + 3 < xy.length; i += 2) {
            b.line(xy[i], xy[i + 1], xy[i + 2], xy[i + 3], ink.z, ink.w, c, a);
        }
    }

    /**
     * Twelve radial ticks at radius r, one every 30 degrees; every third of them (90 degrees apart) is long and
     * bright, the rest shorter and dimmer.
     */
    private static void comb(OmegaMesh.Builder b, Ink ink, float r, int c, int dim) {
        int n = 36, seg = 0;
        // Stepping i by 3 out of 36 gives 12 ticks 30° apart. seg counts the ticks, so every third
        // one (0°, 90°, 180°, 270°) leads.
        for (int i = 0; i < n; i += 3) {
            boolean lead = seg % 3 == 0;
            seg++;
            b.radial(r, r + (lead ? TICK_MAJOR_L : TICK_MINOR_L), i * 360f / n, ink.z, lead ? ink.w : ink.w * 0.62f, lead ? c : dim,
                    lead ? ink.a : ink.a * 0.55f);
        }
    }

    private static void dot(OmegaMesh.Builder b, float cx, float cy, float z, float d, int c, float a) {
        // Length and width are both d, giving a square dot.
        b.line(cx - d * 0.5f, cy, cx + d * 0.5f, cy, z, d, c, a);
    }

    /** A short tangential stroke of length {@code d} centred on radius {@code r} at angle {@code deg}, on plane {@code z}. */
    private static void dotAt(OmegaMesh.Builder b, float r, float deg, float z, float d, int c, float a) {
        // (tx, ty) = (-sin, cos) is the unit tangent, so the stroke lies along the circle.
        float tx = -polarY(1f, deg), ty = polarX(1f, deg), cx = polarX(r, deg), cy = polarY(r, deg);
        b.line(cx - tx * d * 0.5f, cy - ty * d * 0.5f, cx + tx * d * 0.5f, cy + ty * d * 0.5f, z, d, c, a);
    }

    /** A right-angled leader from ({@code x0}, {@code y0}) across to {@code x1}, then to {@code y1}, ending in a small ring. */
    private static void trace90(OmegaMesh.Builder b, Ink ink, float x0, float y0, float x1, float y1) {
        float wt = ink.w * 0.6f, a = ink.a * 0.48f;
        b.line(x0, y0, x1, y0, ink.z, wt, ink.main, a);
        b.line(x1, y0, x1, y1, ink.z, wt, ink.main, a);
        // The end ring is placed by moving the builder origin. It is set back to (0, 0) because
        // every other shape uses centre-relative coordinates.
        b.origin(x1, y1);
        b.band(0.022f, 0.03813333f, 0f, 360f, ink.z, ink.main, ink.a * 0.62f);
        b.origin(0f, 0f);
    }

    /** Four short parallel slashes starting at ({@code x}, {@code y}), sized by {@code s}. */
    private static void hatch(OmegaMesh.Builder b, Ink ink, float x, float y, float s) {
        for (int i = 0; i < 4; i++) {
            float ox = x + i * s * 0.34f;
            b.line(ox, y + s * 0.3f, ox + s * 0.3f, y - s * 0.3f, ink.z, ink.w * 0.7f, ink.main, ink.a * 0.5f);
        }
    }

    /** Circumradius of a regular n-gon whose inradius is 1. */
    private static float circum(int n) {
        // n = 8 gives about 1.0824 and n = 6 about 1.1547.
        return 1f / (float) Math.cos(Math.PI / n);
    }

    /** Horizontal reach of the shotgun leaders. */
    private static float traceRun() {
        // The leader runs 0.2127 past the octagon's vertex radius.
        return circum(8) + 0.21266666f;
    }

    private static float hypot(float a, float b) {
        // The squares are taken in double.
        return (float) Math.sqrt((double) a * a + (double) b * b);
    }

    /** Dark colour of the backing silhouette. */
    private static int backRgb() { return Math.round(5.1f) << 16 | Math.round(7.9049997f) << 8 | Math.round(14.025f); }

    private static float polarX(float r, float deg) {
        return r * (float) Math.cos(Math.toRadians(deg));
    }

    private static float polarY(float r, float deg) {
        return r * (float) Math.sin(Math.toRadians(deg));
    }
}
