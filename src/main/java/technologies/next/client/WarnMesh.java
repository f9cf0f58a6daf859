package technologies.next.client;

/** Builds the line geometry for the warning notice around a panel: a themed frame,
 *  a title rule, three severity pips and, at critical severity, an icon left of the
 *  frame. The shape is picked by key; colours come in as roles (ice, muted, rim,
 *  warn, crit). */
public final class WarnMesh {

    private static final float GAP = 6f;        // frame margin beyond the panel's sides, u
    private static final float PAD = 1.5f;      // frame margin above/below the panel, u
    private static final float STROKE = 1.1f;   // structural stroke, u
    private static final float ARM = 2.6f;      // corner bracket arm, u
    private static final float ARM_STEP = 1.1f; // extra bracket arm per severity step, u
    private static final float RING = 3.2f;     // offset of the critical echo frame, u
    private static final float MARK = 7.5f;     // symbol size unit (pips, icon), u
    private static final float MARK_OUT = 2.1f; // icon offset and title dash length, in MARK units
    private static final float A_HOT = 0.95f;   // alpha at full severity
    private static final float A_COOL = 0.75f;  // alpha at low severity
    private static final float A_FAINT = 0.42f; // alpha of faint echoes

    // Depth layers, local to this mesh.
    public static final float Z_BACK = 7f, Z_FRAME = 0f, Z_MARK = -4f;

    private WarnMesh() {}

    /** X of the title row on a w*h panel at scale u, so face text can be placed beside it. */
    public static float titleX(float w, float u) {
        return -w / 2f - GAP * u + PAD * u;
    }

    /** Top of the title row on a w*h panel at scale u. */
    public static float titleY(float h, float u) {
        return -h / 2f - PAD * u - MARK * u;
    }

    /** Centre X of the critical icon, left of the panel. */
    public static float markX(float w, float u) {
        return -w / 2f - MARK * u * MARK_OUT;
    }

    /**
     * Builds the whole notice centred on the panel's centre, with negative y upward. A null or
     * unknown key gets the default look in every part. Severity is clamped to 0..2, and only 2
     * (critical) adds echoes and the icon.
     */
    public static HoloPanelMesh.Mesh build(String key, float w, float h, int severity, float u,
                                           int iceC, int mutedC, int rimC, int warnC, int critC) {
        OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        String k = key == null ? "" : key;
        // Clamped because pips light cells with i <= lv and icon returns early below 2. So 0
        // lights one pip, 1 lights two, and 2 lights all three.
        int lv = severity < 0 ? 0 : (severity > 2 ? 2 : severity);
        // A zero, negative or NaN scale falls back to 1, and this s is what every helper below
        // receives as u.
        float s = u > 0 ? u : 1f;
        // Sizes are floored at 1 so chamfers, dial radii and tick spacing stay positive on a
        // degenerate panel.
        float ww = Math.max(1f, w), hh = Math.max(1f, h);
        // Frame bounds: w=100, h=40, u=1 gives x1=56, y1=21.5.
        float x1 = ww / 2 + GAP * s, x0 = -x1, y1 = hh / 2 + PAD * s, y0 = -y1;
        int hot = lv >= 2 ? critC : warnC;
        float a = lv >= 2 ? A_HOT : A_COOL;
        // The stroke never drops below 0.4, so at scales under about 0.36 lines stop thinning.
        float t = Math.max(0.4f, STROKE * s);

        frame(b, k, x0, y0, x1, y1, lv, t, s, iceC, mutedC, rimC, hot, a);
        title(b, k, x0, y0, x1, t, s, iceC, mutedC, rimC, hot);
        pips(b, k, x1, y0, lv, t, s, mutedC, hot);
        icon(b, k, ww, lv, t, s, iceC, hot);
        return b.build();
    }

    // -- frame ---------------------------------------------------------------------

    private static void frame(OmegaMesh.Builder b, String k, float x0, float y0, float x1, float y1,
                              int lv, float t, float u, int iceC, int mutedC, int rimC, int hot, float a) {
        switch (k) {
            case "raptor": {
                // corner brackets, a tick ruler down the right side and centre marks top and bottom
                float arm = (ARM + lv * ARM_STEP) * u;
                // Bit 0 of q picks the left or right edge and bit 1 the top or bottom. dx and dy
                // point each arm inward, and the horizontal arm is 1.6x the vertical.
                for (int q = 0; q < 4; q++) {
                    float cx = (q & 1) == 0 ? x0 : x1, cy = (q & 2) == 0 ? y0 : y1;
                    float dx = (q & 1) == 0 ? 1f : -1f, dy = (q & 2) == 0 ? 1f : -1f;
                    b.line(cx, cy, cx + dx * arm * 1.6f, cy, 0f, t, iceC, a);
                    b.line(cx, cy, cx, cy + dy * arm, 0f, t, iceC, a);
                }
                float tx = x1 + MARK * u * 0.5f;
                b.line(tx, y0, tx, y1, 0f, t * 0.7f, iceC, 0.55f);
                // About one tick per 0.42 MARK, at least 4, with every fourth tick long. A frame
                // 43 tall at u=1 gives 43/3.15 ≈ 14, so 15 ticks with long ones at 0, 4, 8 and 12;
                // the last tick is not always long.
                int n = Math.max(4, Math.round((y1 - y0) / (MARK * u * 0.42f)));
                for (int i = 0; i <= n; i++) {
                    float y = y0 + (y1 - y0) * i / n;
                    boolean m = i % 4 == 0;
                    b.line(tx, y, tx + (m ? MARK * u * 0.55f : MARK * u * 0.3f), y,
                            0f, m ? t : t * 0.6f, m ? iceC : mutedC, m ? 0.7f : 0.35f);
                }
                b.line(0, y0, 0, y0 + arm * 0.6f, 0f, t, hot, a);
                b.line(0, y1 - arm * 0.6f, 0, y1, 0f, t, hot, a);
                break;
            }
            case "ginsu": {
                // chamfered outline with a stepped notch at two corners, doubled faintly
                // behind, plus a tick ruler beyond the right edge
                float c = chamfer(x0, y0, x1, y1, u, 0.62f);
                // The notch step is capped at 0.78 of the chamfer so it stays inside the cut
                // corner.
                float st = Math.min(MARK * u * 0.48f, c * 0.78f);
                // Flat list of segment endpoints in pairs, each segment starting where the
                // previous one ended. The loop must step by 2, and edits must keep the count even.
                float[][] e = {{x0 + c, y0}, {x1 - c - st, y0}, {x1 - c - st, y0}, {x1 - c - st, y0 + st},
                        {x1 - c - st, y0 + st}, {x1 - c, y0 + st}, {x1 - c, y0 + st}, {x1, y0 + st + c},
                        {x1, y0 + st + c}, {x1, y1 - c}, {x1, y1 - c}, {x1 - c, y1}, {x1 - c, y1},
                        {x0 + c + st, y1}, {x0 + c + st, y1}, {x0 + c + st, y1 - st},
                        {x0 + c + st, y1 - st}, {x0 + c, y1 - st}, {x0 + c, y1 - st},
                        {x0, y1 - st - c}, {x0, y1 - st - c}, {x0, y0 + c}, {x0, y0 + c}, {x0 + c, y0}};
                for (int i = 0; i < e.length; i += 2) {
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], 0f, t, iceC, 0.72f);
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], Z_BACK, t * 0.6f, mutedC, 0.24f);
                }
                float sx = x1 + 1.5f * u;
                int n = Math.max(4, Math.round((y1 - y0) / (MARK * u * 0.34f)));
                for (int i = 0; i <= n; i++) {
                    float y = y0 + (y1 - y0) * i / n;
                    boolean m = i % 4 == 0;
                    b.line(sx, y, sx + (m ? MARK * u * 0.6f : MARK * u * 0.32f), y,
                            0f, m ? t : t * 0.55f, m ? hot : iceC, m ? a : 0.3f);
                }
                break;
            }
            case "shotgun": {
                // partly chamfered outline, two right-angle traces ending in rings off
                // opposite corners, and a hatch below; echo rails at critical
                float cut = chamfer(x0, y0, x1, y1, u, 0.62f);
                b.line(x0 + cut, y0, x1 - cut, y0, 0f, t, iceC, 0.78f);
                b.line(x1 - cut, y0, x1, y0 + cut, 0f, t, iceC, 0.78f);
                b.line(x0 + cut, y1, x1 - cut, y1, 0f, t, iceC, 0.78f);
                b.line(x0, y1 - cut, x0 + cut, y1, 0f, t, iceC, 0.78f);
                float run = MARK * u * 2.1f;
                trace90(b, x1, y0 + cut, x1 + run, y0 - MARK * u, t, u, iceC);
                trace90(b, x0, y1 - cut, x0 - run, y1 + MARK * u, t, u, iceC);
                hatch(b, x0 + cut * 2f, y1 + MARK * u * 0.5f, MARK * u, t, iceC);
                if (lv >= 2) {
                    float g = RING * u;
                    b.line(x0 + cut, y0 - g, x1 - cut, y0 - g, Z_BACK, t * 0.7f, hot, A_FAINT);
                    b.line(x0 + cut, y1 + g, x1 - cut, y1 + g, Z_BACK, t * 0.7f, hot, A_FAINT);
                }
                break;
            }
            case "nano": {
                // the perimeter as a row of dots, a faint dot row above, and a hot
                // dot row below at critical
                float step = MARK * u * 0.42f;
                float r = MARK * u * 0.19f;
                int cols = Math.max(4, Math.round((x1 - x0) / step));
                // At least 2 rows so the side loop below has a valid divisor. The side loop skips
                // j=0 and j=rows because the top and bottom rows already place the corner dots.
                int rows = Math.max(2, Math.round((y1 - y0) / step));
                for (int i = 0; i <= cols; i++) {
                    float x = x0 + (x1 - x0) * i / cols;
                    dot(b, x, y0, 0f, r, iceC, 0.52f);
                    dot(b, x, y1, 0f, r, iceC, 0.52f);
                    dot(b, x, y0 - step, Z_BACK, r * 0.8f, mutedC, 0.2f);
                }
                for (int j = 1; j < rows; j++) {
                    float y = y0 + (y1 - y0) * j / rows;
                    dot(b, x0, y, 0f, r, iceC, 0.52f);
                    dot(b, x1, y, 0f, r, iceC, 0.52f);
                }
                if (lv >= 2) {
                    // Every other column only, so the critical row is sparser than the perimeter.
                    for (int i = 0; i <= cols; i += 2) {
                        float x = x0 + (x1 - x0) * i / cols;
                        dot(b, x, y1 + step, 0f, r * 1.3f, hot, a);
                    }
                }
                break;
            }
            case "scan": {
                // outward half-circle tick dials on both ends, thin rails between them
                float r = (y1 - y0) * 0.5f;
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // The origin is moved for the radial ticks and band and put back to (0,0)
                    // before the next end and before the rails.
                    b.origin(sgn < 0 ? x0 : x1, 0f);
                    // The left dial sweeps 90..270 and the right -90..90, so both face outward.
                    // With 41 ticks and a long one every 8th, there are 6 long ticks including
                    // both ends.
                    float start = sgn < 0 ? 90f : -90f;
                    int n = 40;
                    for (int i = 0; i <= n; i++) {
                        float deg = start + 180f * i / n;
                        boolean major = i % 8 == 0;
                        b.radial(r, r + (major ? MARK * u * 0.5f : MARK * u * 0.22f), deg,
                                0f, major ? t : t * 0.42f, major ? hot : iceC, major ? 0.62f : 0.22f);
                    }
                    b.band(r - t * 0.5f, r + t * 0.5f, start, start + 180f, Z_BACK, mutedC, 0.26f);
                    b.origin(0f, 0f);
                }
                b.line(x0, y0, x1, y0, 0f, t * 0.5f, iceC, 0.38f);
                b.line(x0, y1, x1, y1, 0f, t * 0.5f, iceC, 0.38f);
                if (lv >= 2) b.line(x0, y1 + RING * u, x1, y1 + RING * u, Z_BACK, t * 0.6f, hot, A_FAINT);
                break;
            }
            case "mini": {
                // hexagons centred on both ends, with rails top and bottom
                float r = (y1 - y0) * 0.62f;
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    float ex = sgn < 0 ? x0 : x1;
                    hex(b, ex, 0f, r, 0f, t, iceC, 0.72f);
                    hex(b, ex, 0f, r * 0.66f, Z_BACK, t * 0.6f, mutedC, 0.26f);
                    if (lv >= 2) hex(b, ex, 0f, r * 1.22f, Z_BACK, t * 0.7f, hot, A_FAINT);
                }
                b.line(x0, y0, x1, y0, 0f, t * 0.8f, iceC, 0.55f);
                b.line(x0, y1, x1, y1, 0f, t * 0.8f, iceC, 0.55f);
                break;
            }
            case "relay":
            case "draft": {
                // top corners chamfered, bottom corners cut deeper; an outset echo at critical
                float c = chamfer(x0, y0, x1, y1, u, 0.62f);
                // The bottom cut is deeper (1.6x) but capped at 0.42 of the height. Because the
                // chamfer is at most 0.22 of the width, no vertex reaches x=0.
                float d = Math.min(c * 1.6f, (y1 - y0) * 0.42f);
                float[][] e = {{x0 + c, y0}, {x1 - c, y0}, {x1 - c, y0}, {x1, y0 + c}, {x1, y0 + c}, {x1, y1 - d},
                        {x1, y1 - d}, {x1 - d, y1}, {x1 - d, y1}, {x0 + d, y1}, {x0 + d, y1}, {x0, y1 - d},
                        {x0, y1 - d}, {x0, y0 + c}, {x0, y0 + c}, {x0 + c, y0}};
                for (int i = 0; i < e.length; i += 2) {
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], 0f, t, iceC, 0.7f);
                }
                if (lv >= 2) {
                    float g = RING * u;
                    for (int i = 0; i < e.length; i += 2) {
                        // signum pushes each vertex away from the centre, by g sideways and g/2
                        // vertically. This relies on the frame being centred on the origin with no
                        // vertex on an axis.
                        float ax = e[i][0] + Math.signum(e[i][0]) * g;
                        float ay = e[i][1] + Math.signum(e[i][1]) * g * 0.5f;
                        float bx = e[i + 1][0] + Math.signum(e[i + 1][0]) * g;
                        float by = e[i + 1][1] + Math.signum(e[i + 1][1]) * g * 0.5f;
                        b.line(ax, ay, bx, by, Z_BACK, t * 0.7f, hot, A_FAINT);
                    }
                }
                break;
            }
            default: {
                // side brackets; at critical a second pair echoes outside them
                float arm = (ARM + lv * ARM_STEP) * u;
                // dir +1 opens the left bracket rightward and -1 opens the right one leftward, so
                // both face the panel.
                bracket(b, x0, y0, y1, arm, t, 0f, hot, a, +1);
                bracket(b, x1, y0, y1, arm, t, 0f, hot, a, -1);
                if (lv >= 2) {
                    float g = RING * u;
                    bracket(b, x0 - g, y0 - g * 0.5f, y1 + g * 0.5f, arm, t * 0.7f, Z_BACK, hot, A_FAINT, +1);
                    bracket(b, x1 + g, y0 - g * 0.5f, y1 + g * 0.5f, arm, t * 0.7f, Z_BACK, hot, A_FAINT, -1);
                }
                break;
            }
        }
    }

    private static void bracket(OmegaMesh.Builder b, float cx, float cy0, float cy1, float arm,
                                float t, float z, int c, float a, int dir) {
        b.line(cx, cy0, cx, cy1, z, t, c, a);
        b.line(cx, cy0, cx + dir * arm, cy0, z, t, c, a);
        b.line(cx, cy1, cx + dir * arm, cy1, z, t, c, a);
    }

    // -- title row -----------------------------------------------------------------

    private static void title(OmegaMesh.Builder b, String k, float x0, float y0, float x1,
                              float t, float u, int iceC, int mutedC, int rimC, int hot) {
        float ry = y0 - PAD * u;                 // just above the frame
        float head = MARK * u * MARK_OUT;        // length of the bright title dash
        // The guide stops at the pips but is never shorter than the bright dash. For w=100, u=1:
        // max(-40.25, 37.55) = 37.55.
        float rx = Math.max(x0 + head, pipsLeft(x1, u));   // guide stops where the pips begin
        switch (k) {
            case "raptor": {
                b.line(x0, ry, x0, ry - MARK * u * 0.5f, 0f, t, iceC, 0.8f);
                b.line(x0, ry, x0 + head, ry, 0f, t * 1.8f, iceC, 0.8f);
                b.line(x0 + head, ry, rx, ry, 0f, t * 0.45f, mutedC, 0.3f);
                break;
            }
            case "shotgun": {
                // dim guide with a clipped left end, bright dash above it
                float cut = MARK * u * 0.4f;
                b.line(x0 + cut, ry, rx, ry, 0f, t * 0.5f, mutedC, 0.34f);
                b.line(x0, ry - cut, x0 + cut, ry, 0f, t * 0.5f, mutedC, 0.34f);
                b.line(x0 + cut, ry - PAD * u, x0 + cut + head, ry - PAD * u, 0f, t * 1.7f, iceC, 0.8f);
                break;
            }
            case "nano": {
                // a dotted guide, bright over the head length, faint after it
                float step = MARK * u * 0.42f;
                int n = Math.max(3, Math.round((rx - x0) / step));
                for (int i = 0; i <= n; i++) {
                    float x = x0 + (rx - x0) * i / n;
                    // Brightness uses the nominal spacing i*step, not the actual spacing
                    // (rx-x0)/n, so the bright run only approximates head.
                    dot(b, x, ry, 0f, MARK * u * 0.17f, i * step < head ? iceC : mutedC,
                            i * step < head ? 0.62f : 0.22f);
                }
                break;
            }
            case "scan": {
                // a faint guide with comb ticks, every fifth one tall and hot
                b.line(x0, ry, rx, ry, 0f, t * 0.5f, mutedC, 0.34f);
                int n = Math.max(6, Math.round((rx - x0) / (MARK * u * 0.3f)));
                for (int i = 0; i <= n; i++) {
                    float x = x0 + (rx - x0) * i / n;
                    boolean m = i % 5 == 0;
                    // Ticks rise upward from the guide, away from the frame.
                    b.line(x, ry, x, ry - MARK * u * (m ? 0.28f : 0.14f), 0f, t * 0.4f,
                            m ? hot : mutedC, m ? 0.5f : 0.2f);           // comb ticks
                }
                break;
            }
            case "mini": {
                // a small hexagon at the left end of a faint guide
                hex(b, x0 + MARK * u * 0.34f, ry - MARK * u * 0.34f, MARK * u * 0.34f,
                        0f, t * 0.8f, hot, 0.8f);
                b.line(x0 + MARK * u * 0.8f, ry, rx, ry, 0f, t * 0.5f, mutedC, 0.34f);
                break;
            }
            case "ginsu": {
                b.line(x0, ry, rx, ry, 0f, t * 0.55f, rimC, 0.45f);
                b.line(x0, ry - PAD * u, x0 + head, ry - PAD * u, 0f, t * 2f, hot, 0.9f);
                break;
            }
            default: {
                // dim guide, bright dash above its left end, and an end stop before the pips
                b.line(x0, ry, rx, ry, 0f, t * 0.55f, rimC, 0.5f);
                b.line(x0, ry - PAD * u, x0 + head, ry - PAD * u, 0f, t * 1.7f, iceC, 0.8f);
                b.line(rx, ry, rx, ry - MARK * u * 0.5f, 0f, t * 0.5f, rimC, 0.45f);
                break;
            }
        }
    }

    // -- severity pips: three cells, lit up to the severity level -----------------

    private static void pips(OmegaMesh.Builder b, String k, float x1, float y0, int lv,
                             float t, float u, int mutedC, int hot) {
        // Cell width and gap must match pipsLeft, or the title guide will overrun or stop short of
        // the pips.
        float pw = MARK * u * 0.62f, gap = PAD * u;
        float y = y0 - MARK * u * 0.5f;
        for (int i = 0; i < 3; i++) {
            boolean on = i <= lv;
            int c = on ? hot : mutedC;
            float aa = on ? A_HOT : 0.16f;
            // Cells run right to left from the frame's right edge: cell i spans [px-pw, px], so
            // the first lit cell is the rightmost.
            float px = x1 - i * (pw + gap);
            switch (k) {
                case "nano": {
                    dot(b, px - pw * 0.5f, y, Z_MARK, MARK * u * 0.19f, c, aa);
                    break;
                }
                case "shotgun": {
                    float r = pw * 0.5f;
                    b.line(px - r, y - r, px, y + r * 0.72f, Z_MARK, t * 0.8f, c, aa);
                    b.line(px, y + r * 0.72f, px - r * 2f, y + r * 0.72f, Z_MARK, t * 0.8f, c, aa);
                    b.line(px - r * 2f, y + r * 0.72f, px - r, y - r, Z_MARK, t * 0.8f, c, aa);
                    break;
                }
                case "scan": {
                    // three short vertical bars per cell
                    for (int j = 0; j < 3; j++) {
                        // Bars at px-pw, px-pw/2 and px, spanning the cell.
                        float bx = px - pw + pw * j * 0.5f;
                        b.line(bx, y - pw * 0.34f, bx, y + pw * 0.34f, Z_MARK, t * 0.7f, c, aa);
                    }
                    break;
                }
                case "mini": {
                    hex(b, px - pw * 0.5f, y, pw * 0.46f, Z_MARK, t * 0.8f, c, aa);
                    break;
                }
                default: {
                    // one thick bar per cell
                    b.line(px - pw, y, px, y, Z_MARK, t * 2.2f, c, aa);
                    break;
                }
            }
        }
    }

    // -- the icon: drawn in the hot colour at critical severity only ----------------

    private static void icon(OmegaMesh.Builder b, String k, float w, int lv, float t, float u,
                             int iceC, int hot) {
        // Nothing is drawn below critical, so markX is only meaningful at severity 2.
        if (lv < 2) return;                      // the pips carry it below critical
        float s = MARK * u;
        float x = markX(w, u);
        switch (k) {
            case "nano": {
                // a dotted triangle: two converging sides and a dotted base
                int n = 5;
                for (int i = 0; i <= n; i++) {
                    float f = (float) i / n, half = s * 0.92f * f;
                    // At i=0 both sides put a dot at the apex, and at i=n the side dots land on
                    // the base corners, so those points get two overlapping dots.
                    float yy = -s + s * 1.72f * f;           // apex at -s, base at +0.72s
                    dot(b, x - half, yy, Z_MARK, s * 0.17f, hot, A_HOT);
                    dot(b, x + half, yy, Z_MARK, s * 0.17f, hot, A_HOT);
                }
                for (int i = 0; i <= n; i++)                 // the base
                    dot(b, x - s * 0.92f + s * 1.84f * i / n, s * 0.72f, Z_MARK, s * 0.17f, hot, A_HOT);
                break;
            }
            case "mini": {
                hex(b, x, 0f, s, Z_MARK, t, hot, A_HOT);
                hex(b, x, 0f, s * 0.56f, Z_MARK, t * 0.75f, hot, 0.55f);
                break;
            }
            case "raptor": {
                // a triangle between two square brackets
                tri(b, x, 0f, s, t, hot, A_HOT);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // Brackets sit 1.35 s either side of the centre, and their short ends turn
                    // inward toward the triangle.
                    float bx = x + sgn * s * 1.35f;
                    b.line(bx, -s, bx, s, Z_MARK, t * 0.8f, iceC, 0.7f);
                    b.line(bx, -s, bx - sgn * s * 0.4f, -s, Z_MARK, t * 0.8f, iceC, 0.7f);
                    b.line(bx, s, bx - sgn * s * 0.4f, s, Z_MARK, t * 0.8f, iceC, 0.7f);
                }
                break;
            }
            default: {
                // a triangle with a smaller one inside and two chevrons below
                tri(b, x, 0f, s, t, hot, A_HOT);
                // The inner triangle's centre is lowered by 0.24 of its size. With s=1 it spans
                // -0.43 to 0.54 inside the outer -1 to 0.72.
                tri(b, x, s * 0.56f * 0.24f, s * 0.56f, t * 0.75f, hot, 0.55f);
                for (int j = 0; j < 2; j++) {
                    // Chevron vertices sit at 1.25 s and 1.87 s, below the outer base at 0.72 s.
                    // At s=7.5 that is 9.4 and 14.0.
                    float cy = s * (1.25f + j * 0.62f);
                    float w2 = s * 0.62f;
                    float h2 = s * 0.34f;
                    b.line(x - w2, cy - h2, x, cy, Z_MARK, t, hot, A_HOT);
                    b.line(x, cy, x + w2, cy - h2, Z_MARK, t, hot, A_HOT);
                }
                break;
            }
        }
    }

    // -- primitives ---------------------------------------------------------------

    // A right-angle trace: across, then up or down to (x1, y1), ending in a small ring.
    private static void trace90(OmegaMesh.Builder b, float x0, float y0, float x1, float y1,
                                float t, float u, int iceC) {
        b.line(x0, y0, x1, y0, Z_BACK, t * 0.6f, iceC, 0.42f);
        b.line(x1, y0, x1, y1, Z_BACK, t * 0.6f, iceC, 0.42f);
        // the ring at the trace's end
        b.origin(x1, y1);
        // The ring's band spans 0.17 to 0.29 MARK around the moved origin, and the origin is reset
        // afterwards.
        b.band(MARK * u * 0.17f, MARK * u * 0.29f, 0f, 360f, Z_BACK, iceC, 0.55f);
        b.origin(0f, 0f);
    }

    // Four short parallel diagonal strokes.
    private static void hatch(OmegaMesh.Builder b, float x, float y, float s, float t, int iceC) {
        for (int i = 0; i < 4; i++) {
            // Strokes are 0.34 s apart, each rising 0.6 s while leaning right.
            float dx = x + i * s * 0.34f;
            b.line(dx, y + s * 0.3f, dx + s * 0.3f, y - s * 0.3f, Z_BACK, t * 0.7f, iceC, 0.45f);
        }
    }

    /**
     * Apex at cy-r, base at cy+0.72r, half-width 0.92r. This is always at Z_MARK, whatever layer
     * the caller uses.
     */
    private static void tri(OmegaMesh.Builder b, float cx, float cy, float r, float t, int c, float a) {
        b.line(cx, cy - r, cx + r * 0.92f, cy + r * 0.72f, Z_MARK, t, c, a);
        b.line(cx + r * 0.92f, cy + r * 0.72f, cx - r * 0.92f, cy + r * 0.72f, Z_MARK, t, c, a);
        b.line(cx - r * 0.92f, cy + r * 0.72f, cx, cy - r, Z_MARK, t, c, a);
    }

    private static void hex(OmegaMesh.Builder b, float cx, float cy, float r, float z, float t, int c, float a) {
        for (int i = 0; i < 6; i++) {
            // Vertices at 30°+60°i put points at 90° and 270°, giving a flat-to-flat width of
            // about 1.73 r.
            float a0 = 30f + i * 60f, a1 = a0 + 60f;
            b.line(cx + r * (float) Math.cos(Math.toRadians(a0)), cy + r * (float) Math.sin(Math.toRadians(a0)),
                    cx + r * (float) Math.cos(Math.toRadians(a1)), cy + r * (float) Math.sin(Math.toRadians(a1)),
                    z, t, c, a);
        }
    }

    // A dot drawn as a short line as thick as it is long.
    private static void dot(OmegaMesh.Builder b, float x, float y, float z, float size, int c, float a) {
        // size is the dot's full width, not a radius.
        b.line(x - size * 0.5f, y, x + size * 0.5f, y, z, size, c, a);
    }

    /** Chamfer depth, capped by the frame's height and width. */
    private static float chamfer(float x0, float y0, float x1, float y1, float u, float frac) {
        // The chamfer is limited to 34% of the frame height and 22% of its width, so the cuts
        // never meet on small frames.
        return Math.min(MARK * u * frac, Math.min((y1 - y0) * 0.34f, (x1 - x0) * 0.22f));
    }

    /** Left edge of the pip row, so the title guide stops short of it. */
    private static float pipsLeft(float x1, float u) {
        float pw = MARK * u * 0.62f, gap = PAD * u;
        // This edge sits one gap left of the leftmost cell, which starts at x1-2*gap-3*pw. The
        // guide therefore stops a gap short of the pips.
        return x1 - 3f * (pw + gap);
    }
}
