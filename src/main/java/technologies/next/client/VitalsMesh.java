package technologies.next.client;

/**
 * Builds the vitals overlay meshes: the three sector gauges (health / armour /
 * food) made of discrete cells, the air strip, and the per-key endpoint caps and
 * rim decorations.
 */
public final class VitalsMesh {
    private VitalsMesh() {}

    /**
     * Four distinct depths, one per layer: trim 16, caps 12, track 8, fill 0. The datum tick
     * shares the track depth.
     */
    public static final float Z_TRIM = 16.0f;   // rim decoration
    public static final float Z_CAP = 12.0f;    // endpoint caps
    public static final float Z_TRACK = 8.0f;
    public static final float Z_FILL = 0.0f;

    public static HoloPanelMesh.Mesh build(String key, float hp01, float armour01, float food01,
                                           float pulse, int ice, int muted, int rim,
                                           int warn, int crit) {
        OmegaMesh.Style flat = new OmegaMesh.Style(
                0f, 0f, 0f, 1, 0, 0f, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        // Low health / food switch to the crit colour and pulse.
        boolean hpLow = hp01 < VitalStyle.HP_WARN, fdLow = food01 < VitalStyle.FOOD_WARN;
        // Rings go inner to outer: food (r 49), armour (r 65), health (r 82). The bands do not
        // overlap: 47.2–50.8, 63.5–66.5 and 79.9–84.1.
        gauge(b, VitalStyle.R_FOOD, VitalStyle.W_FOOD, food01,
                fdLow ? crit : ice, muted, 1f, fdLow ? pulse : 1f);
        // Armour never switches to crit and never pulses. ARM_MUL (0.8) dims it instead.
        gauge(b, VitalStyle.R_ARM, VitalStyle.W_ARM, armour01, rim, muted, VitalStyle.ARM_MUL, 1f); // armour = rim colour
        gauge(b, VitalStyle.R_HP, VitalStyle.W_HP, hp01,
                hpLow ? crit : ice, muted, 1f, hpLow ? pulse : 1f);
        // Endpoint caps and rim decoration for the given key.
        trim(b, key, ice, muted, rim, warn, crit);
        return b.build();
    }

    /**
     * The air strip: a row of cells, each an unlit {@code muted} slot filled
     * left to right with {@code ice} (or {@code crit} while air is low, scaled by
     * {@code pulse}), followed by the per-key end caps.
     */
    public static HoloPanelMesh.Mesh airStrip(String key, float air01,
                                               float pulse, int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Style flat = new OmegaMesh.Style(
                0f, 0f, 0f, 1, 0, 0f, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        // Low is tested on the raw air01, before clamping.
        boolean low = air01 < VitalStyle.AIR_WARN;
        // The pulse scales the unlit track as well as the fill, so the whole strip flashes.
        float p = low ? pulse : 1f;
        int col = low ? crit : ice;
        // Keeps at least one cell even if CELLS is set to 0 or below.
        int n = Math.max(1, VitalStyle.CELLS);
        float w = VitalStyle.AIR_CELL_W, h = VitalStyle.AIR_CELL_H, g = VitalStyle.AIR_CELL_GAP;
        float a = clamp01(air01);
        for (int i = 0; i < n; i++) {
            // Cell i starts at i · (5.0 + 1.6) = 6.6i px. It is a mid-height line whose stroke
            // width h makes it a 5.0 × 3.2 block.
            float x0 = i * (w + g);
            b.line(x0, h * 0.5f, x0 + w, h * 0.5f, Z_TRACK, h, muted, VitalStyle.TRACK_A * p);
            // For example, air 0.35 with 10 cells gives a·n = 3.5: cells 0–2 are full, cell 3 is
            // half filled from its left, and cells 4–9 show only the track.
            float f = clamp01(a * n - i);
            // Near-zero fills emit nothing. The loop still continues, because every cell needs its
            // track.
            if (f > 0.001f) {
                b.line(x0, h * 0.5f, x0 + w * f, h * 0.5f, Z_FILL, h, col, VitalStyle.FILL_A * p);
            }
        }
        // w equals the right edge of the last cell, (n − 1)(w + g) + w, so the caps sit one gap
        // beyond each end cell.
        airCaps(b, key, airStripWidth(), h, ice, muted, rim, warn, crit);
        return b.build();
    }

    /** Total width the air strip occupies. */
    public static float airStripWidth() {
        int n = Math.max(1, VitalStyle.CELLS);
        return n * VitalStyle.AIR_CELL_W + (n - 1) * VitalStyle.AIR_CELL_GAP;
    }

    /**
     * A sine alpha scale (0.1↔1.0) while {@code low}, else a steady 1.
     */
    public static float pulse(boolean low, float clock) {
        // Never drops below 0.10, so a low reading dims but stays visible.
        return low ? 0.55f + 0.45f * (float) Math.sin(clock * VitalStyle.PULSE_SPEED) : 1f;
    }

    /**
     * One sector band as discrete cells with gaps, filling from the zero end.
     * A faint {@code trackCol} track and a datum tick at the zero end give the
     * gauge its body; cell k fills by {@code clamp(value·N − k)} in
     * {@code fillCol}, all alphas scaled by {@code mul} and {@code pulse}.
     */
    private static void gauge(OmegaMesh.Builder b, float r, float w, float value,
                              int fillCol, int trackCol, float mul, float pulse) {
        float rIn = r - w * 0.5f, rOut = r + w * 0.5f;
        // bd subtracts 90, so the empty end 150° becomes 60 and the full end 30° becomes −60. The
        // sweep runs from zero down to full.
        float zero = bd(VitalStyle.DEG_ZERO), full = bd(VitalStyle.DEG_FULL);
        // Every band call passes the smaller angle first: full before zero here, and the lo side
        // before hi for fills.
        b.band(rIn, rOut, full, zero, Z_TRACK, trackCol, VitalStyle.TRACK_A * mul * pulse);
        // 0.9° wide, centred on the empty end, overhanging each band edge by 1.5.
        b.band(rIn - VitalStyle.DATUM_OUT, rOut + VitalStyle.DATUM_OUT,
                zero - VitalStyle.DATUM_DEG * 0.5f, zero + VitalStyle.DATUM_DEG * 0.5f,
                Z_TRACK, trackCol, VitalStyle.DATUM_A * mul * pulse); // faint datum tick at the zero end
        int n = Math.max(1, VitalStyle.CELLS);
        // With 10 cells, cell = 120 / 10 = 12°. A single cell drops the gap so it covers the whole
        // sweep.
        float cell = (zero - full) / n, gap = n > 1 ? VitalStyle.CELL_GAP_DEG : 0f;
        float v = clamp01(value);
        for (int i = 0; i < n; i++) {
            // For example, value 0.45 gives v·n = 4.5: cells 0–3 are full, cell 4 is half full,
            // and the loop stops at cell 5.
            float fill = clamp01(v * n - i);
            if (fill <= 0.001f) break;          // later cells are empty too
            // Each slot keeps half a gap off both boundaries. Slot 0 runs from 59.15 down to
            // 48.85, which is 10.3° wide.
            float hi = zero - i * cell - gap * 0.5f;           // zero-side edge of slot i
            float lo = zero - (i + 1) * cell + gap * 0.5f;
            // The fill grows from hi toward lo, so from the empty end toward the full end. A
            // half-filled slot 0 covers 54.0 to 59.15.
            b.band(rIn, rOut, hi - (hi - lo) * fill, hi, Z_FILL, fillCol, VitalStyle.FILL_A * mul * pulse);
        }
    }

    /** Caps at both ends of every gauge, the scan comb, and the outer frame. */
    private static void trim(OmegaMesh.Builder b, String key, int ice, int muted, int rim,
                              int warn, int crit) {
        // These are the same radius/width pairs build uses, so caps and combs line up with the
        // drawn bands.
        float[][] gauges = {{VitalStyle.R_FOOD, VitalStyle.W_FOOD}, {VitalStyle.R_ARM, VitalStyle.W_ARM},
                {VitalStyle.R_HP, VitalStyle.W_HP}};
        for (float[] g : gauges) {
            float rIn = g[0] - g[1] * 0.5f, rOut = g[0] + g[1] * 0.5f;
            // side = +1 at 150° and −1 at 30°. Positive along points toward larger gauge degrees,
            // so both caps extend past their endpoint, away from the sweep.
            cap(b, key, VitalStyle.DEG_ZERO, 1f, rIn, rOut, ice, muted, rim, warn, crit);
            cap(b, key, VitalStyle.DEG_FULL, -1f, rIn, rOut, ice, muted, rim, warn, crit);
            comb(b, key, rOut, muted, warn);
        }
        frame(b, key, ice, muted, rim, warn, crit);
    }

    /**
     * The gauge end cap at the sweep endpoint {@code deg}, drawn in the local
     * frame; {@code side} (±1) mirrors it for the two ends. Unknown keys draw
     * nothing.
     */
    private static void cap(OmegaMesh.Builder b, String key, float deg, float side,
                            float rIn, float rOut, int ice, int muted, int rim, int warn, int crit) {
        // The same 1.5 clearance that frame adds beyond the health band.
        float g = 1.5f; // the cap's gap off the band
        // A String switch throws NullPointerException on null. Mapping null to the empty string
        // (here, in frame and in airCaps) makes it fall to no case.
        switch (key == null ? "" : key) {
            case "ginsu" -> { // L-bracket: radial run, shoulder, short tangent hook
                lineL(b, deg, rOut + g, 0, rOut + g, side * 4.6f, Z_CAP, 0.8f, ice, 0.70f);                       // radial
                lineL(b, deg, rOut + g, side * 4.6f, rOut + g + 3.2f, side * 4.6f, Z_CAP, 0.8f, ice, 0.70f);      // out
                lineL(b, deg, rOut + g + 3.2f, side * 4.6f, rOut + g + 3.2f, side * 9.2f, Z_CAP, 0.8f, ice, 0.52f); // hook
                if (side > 0) { // crit nick at the zero end only
                    lineL(b, deg, rIn - g, side * 3.4f, rIn - g - 3.6f, side * 3.4f, Z_CAP, 1.5f, crit, 0.85f);
                }
            }
            case "shotgun" -> { // stem with an arrow head
                lineL(b, deg, rOut + g, 0, rOut + g + 7f, 0, Z_CAP, 0.7f, ice, 0.68f);                   // axis
                lineL(b, deg, rOut + g + 7f, 0, rOut + g + 7f, side * 11f, Z_CAP, 0.7f, ice, 0.68f);     // stem
                float rt = rOut + g + 7f, at = side * 11f;
                lineL(b, deg, rt + 4.2f, at, rt - 2.4f, at + side * 2.8f, Z_CAP, 0.7f, ice, 0.85f);
                lineL(b, deg, rt - 2.4f, at + side * 2.8f, rt - 2.4f, at - side * 2.8f, Z_CAP, 0.7f, ice, 0.85f);
                lineL(b, deg, rt - 2.4f, at - side * 2.8f, rt + 4.2f, at, Z_CAP, 0.7f, ice, 0.85f);       // arrow
            }
            // Rows step 2.8 outward. Alpha is 0.16, 0.30 and 0.44 from the inner to the outer row.
            case "nano" -> { // 3 x 4 grid of dots, brighter further out
                for (int row = 0; row < 3; row++) {
                    for (int i = 0; i < 4; i++)
                        dot(b, deg, rOut + g + row * 2.8f, side * (2.4f + i * 2.8f),
                                Z_CAP, ice, 0.16f + 0.14f * row);
                }
            }
            case "scan" -> { // radial arms outward and inward
                lineL(b, deg, rOut + g, 0, rOut + g + 9f, 0, Z_CAP, 0.6f, warn, 0.72f);                  // arm
                lineL(b, deg, rIn - g, 0, rIn - g - 4.4f, 0, Z_CAP, 0.5f, warn, 0.40f);
            }
            case "mini" -> hex(b, deg, rOut + g + 4.8f, side * 4.8f, 4.8f, Z_CAP, 0.7f, ice, 0.62f);    // hex cap, outset
            case "raptor" -> { // bracket [ or ]
                lineL(b, deg, rOut + g, 0, rOut + g, side * 9f, Z_CAP, 0.75f, ice, 0.72f);              // outer rail
                lineL(b, deg, rOut + g, 0, rOut + g + 6f, 0, Z_CAP, 0.75f, ice, 0.72f);                  // top foot
                lineL(b, deg, rIn - g, 0, rIn - g, side * 9f, Z_CAP, 0.75f, ice, 0.50f);
                lineL(b, deg, rIn - g, 0, rIn - g - 6f, 0, Z_CAP, 0.75f, ice, 0.50f);
            }
            case "relay", "draft" -> { // bevelled corner brace
                float c = 3.4f;
                lineL(b, deg, rOut + g, side * 9f, rOut + g, side * c, Z_CAP, 0.8f, rim, 0.62f);       // outer rail
                lineL(b, deg, rOut + g, side * c, rOut + g - c, 0, Z_CAP, 0.8f, rim, 0.62f);            // bevel
                lineL(b, deg, rOut + g - c, 0, rIn - g + c, 0, Z_CAP, 0.8f, rim, 0.62f);                // inner edge
                lineL(b, deg, rIn - g + c, 0, rIn - g, side * c, Z_CAP, 0.8f, rim, 0.62f);              // bevel
                lineL(b, deg, rIn - g, side * c, rIn - g, side * 9f, Z_CAP, 0.8f, rim, 0.62f);          // inner rail
            }
            default -> { }
        }
    }

    /** {@code scan} only: a comb of ticks just outside each band, five per cell. */
    private static void comb(OmegaMesh.Builder b, String key, float rOut, int muted, int warn) {
        if ("scan".equals(key)) {
            float r = rOut + 1.5f;
            // CELLS · 5 = 50 ticks of length 4.4 across the 120° sweep, starting 1.5 outside the
            // band.
            b.ticks(r, 4.4f, bd(VitalStyle.DEG_FULL), bd(VitalStyle.DEG_ZERO),
                    Math.max(1, VitalStyle.CELLS) * 5, Z_TRIM, warn, 0.34f);
        }
    }

    /** Per-key frame pieces outside the health band's outer rim. */
    private static void frame(OmegaMesh.Builder b, String key, int ice, int muted, int rim, int warn, int crit) {
        // The health band's outer edge plus the cap clearance: 82 + 2.1 + 1.5 = 85.6.
        float rHp = VitalStyle.R_HP + VitalStyle.W_HP * 0.5f + 1.5f;
        // Kept in gauge degrees (span 120). arcX/arcY apply bd themselves, while Builder calls
        // such as radial are given bd(...) explicitly.
        float zero = VitalStyle.DEG_ZERO, full = VitalStyle.DEG_FULL, span = zero - full;
        switch (key == null ? "" : key) {
            case "ginsu" -> { // three staggered arcs with hooked tips, the middle one with a crit tip
                for (int i = 0; i < 3; i++) {
                    // Each arc is a third of the sweep less 16°, inset 12° from full: 42–66°,
                    // 82–106° and 122–146°. Each is drawn as one straight chord.
                    float d0 = full + 12f + i * span / 3f, d1 = d0 + span / 3f - 16f;
                    // Radii alternate 89.6, 93.0, 89.6.
                    float r = rHp + 4.0f + (i % 2) * 3.4f;           // staggered
                    b.line(arcX(r, d0), arcY(r, d0), arcX(r, d1), arcY(r, d1), Z_TRIM, 0.8f, ice, 0.48f);
                    b.radial(r, r + 3.4f, bd(d1), Z_TRIM, 0.8f, ice, 0.48f); // hooked tip
                    if (i == 1) b.radial(r + 3.4f, r + 7.6f, bd(d1), Z_TRIM, 1.4f, crit, 0.80f);
                }
            }
            case "shotgun" -> { // hatched patches at the sweep ends
                hatch(b, arcX(rHp + 9f, full + 8f), arcY(rHp + 9f, full + 8f), ice);
                hatch(b, arcX(rHp + 9f, zero - 8f), arcY(rHp + 9f, zero - 8f), ice);
                // Because DEG_ZERO + DEG_FULL = 180, 34° and 146° mirror about 90° and share arcX.
                // The vertical line therefore meets the arc at both ends, at y ≈ ±84.2 for r =
                // 101.6.
                b.line(arcX(rHp + 16f, full + 4f), arcY(rHp + 16f, full + 4f),
                        arcX(rHp + 16f, full + 4f), arcY(rHp + 16f, zero - 4f), Z_TRIM, 0.45f, muted, 0.34f);
            }
            case "nano" -> { // two dotted rows along the sweep
                // 40 intervals give 41 dots per row, 3° apart, at radii 88.4 and 91.8.
                int n = Math.max(1, VitalStyle.CELLS) * 4;
                for (int row = 0; row < 2; row++) {
                    float r = rHp + 2.8f + row * 3.4f;
                    for (int i = 0; i <= n; i++) {
                        float d = full + span * i / (float) n;
                        float x = arcX(r, d), y = arcY(r, d);
                        b.line(x - 0.7f, y, x + 0.7f, y, Z_TRIM, 1.4f, row == 0 ? ice : muted,
                                row == 0 ? 0.26f : 0.15f);
                    }
                }
            }
            case "mini" -> { // three hexagons along the sweep
                for (int i = 0; i < 3; i++) {
                    // One hexagon at the middle of each third: 50°, 90° and 130°.
                    float d = full + span * (i + 0.5f) / 3f;
                    hexXY(b, arcX(rHp + 7f, d), arcY(rHp + 7f, d), 5.6f, Z_TRIM, 0.7f, rim, 0.48f);
                }
            }
            case "raptor" -> { // vertical tick staff at the sweep midpoint
                // At 90°, bd gives 0, so x is just rHp + 7 = 92.6.
                float x = arcX(rHp + 7f, 90f);
                int n = Math.max(1, VitalStyle.CELLS);
                // The staff spans the health radius's y range, 82 · sin(∓60°) ≈ ∓71.0.
                b.line(x, arcY(VitalStyle.R_HP, full), x, arcY(VitalStyle.R_HP, zero), Z_TRIM, 0.6f, muted, 0.38f);
                // n + 1 ticks counted from the empty end. With 10 cells, the majors (i % 5 == 0)
                // fall at both ends and at the midpoint.
                for (int i = 0; i <= n; i++) {
                    float d = zero - span * i / (float) n, y = arcY(VitalStyle.R_HP, d);
                    boolean major = i % 5 == 0;
                    b.line(x, y, x + (major ? 6.4f : 3.2f), y, Z_TRIM, major ? 0.7f : 0.45f,
                            major ? ice : muted, major ? 0.60f : 0.26f);
                }
            }
            case "relay", "draft" -> { // polyline rim plate
                float r = rHp + 6f;
                // Corners at 150°, 126°, 90°, 54° and 30° on radius 91.6. Four chords join
                // consecutive corners.
                float[] ds = {zero, zero - 24f, full + span * 0.5f, full + 24f, full};
                for (int i = 0; i + 1 < ds.length; i++) {
                    b.line(arcX(r, ds[i]), arcY(r, ds[i]), arcX(r, ds[i + 1]), arcY(r, ds[i + 1]), Z_TRIM, 0.8f, rim, 0.55f);
                }
            }
            // scan and unknown keys: no frame
        }
    }

    /** Per-key end caps around the air strip of width {@code w} and height {@code h}. */
    private static void airCaps(OmegaMesh.Builder b, String key, float w, float h, int ice, int muted, int rim,
                                int warn, int crit) {
        float g = VitalStyle.AIR_CELL_GAP;
        switch (key == null ? "" : key) {
            case "ginsu" -> { // left L-bracket, crit nick on the right
                b.line(-g - 3.4f, 0f, -g, 0f, Z_CAP, 0.8f, ice, 0.7f);
                b.line(-g - 3.4f, 0f, -g - 3.4f, h, Z_CAP, 0.8f, ice, 0.7f);
                b.line(w + g, h, w + g + 3.4f, h, Z_CAP, 1.5f, crit, 0.85f);
            }
            case "shotgun" -> { // stem with an arrow head on the right
                b.line(w + g, h * 0.5f, w + g + 6f, h * 0.5f, Z_CAP, 0.7f, ice, 0.68f);
                b.line(w + g + 6f, h * 0.5f, w + g + 6f, h * 0.5f - 6f, Z_CAP, 0.7f, ice, 0.68f);
                b.line(w + g + 3f, h * 0.5f - 6f, w + g + 9f, h * 0.5f - 6f, Z_CAP, 0.7f, ice, 0.85f);
                b.line(w + g + 9f, h * 0.5f - 6f, w + g + 6f, h * 0.5f - 11f, Z_CAP, 0.7f, ice, 0.85f);
                b.line(w + g + 6f, h * 0.5f - 11f, w + g + 3f, h * 0.5f - 6f, Z_CAP, 0.7f, ice, 0.85f);
            }
            case "nano" -> { // row of dots above the left end
                for (int i = 0; i < 6; i++) {
                    float x = -g - 2.8f + i * 2.8f;
                    b.line(x - 0.7f, -2.8f, x + 0.7f, -2.8f, Z_CAP, 1.4f, ice, 0.22f);
                }
            }
            case "scan" -> { // ruler ticks above the strip, major at each cell
                int n = Math.max(1, VitalStyle.CELLS);
                // 2n + 1 = 21 ticks spread evenly across the full width w, about 3.22 px apart for
                // 10 cells. Even i are the major ticks.
                for (int i = 0; i <= n * 2; i++) {
                    float x = w * i / (n * 2f);
                    boolean major = i % 2 == 0;
                    b.line(x, -1.6f, x, -1.6f - (major ? 3.6f : 1.8f), Z_CAP, major ? 0.5f : 0.3f,
                            major ? warn : muted, major ? 0.58f : 0.22f);
                }
            }
            case "mini" -> hexXY(b, -g - 4.4f, h * 0.5f, 4.4f, Z_CAP, 0.7f, ice, 0.62f);
            case "raptor" -> { // brackets [ ] around the strip
                for (int s = 0; s < 2; s++) {
                    // s = 0 is one gap left of the first cell and s = 1 is one gap right of the
                    // last. The sign of d points the feet outward.
                    float x = s == 0 ? -g : w + g;
                    float d = s == 0 ? -4.4f : 4.4f;
                    b.line(x, -1.4f, x, h + 1.4f, Z_CAP, 0.75f, ice, 0.7f);
                    b.line(x, -1.4f, x + d, -1.4f, Z_CAP, 0.75f, ice, 0.7f);
                    b.line(x, h + 1.4f, x + d, h + 1.4f, Z_CAP, 0.75f, ice, 0.7f);
                }
            }
            case "relay", "draft" -> { // bevelled end braces
                float c = 2.4f;
                for (int s = 0; s < 2; s++) {
                    float x = s == 0 ? -g : w + g;
                    // The same left/right mirroring, with a brace bevelled by c = 2.4 at its top
                    // and bottom corners.
                    float d = s == 0 ? -c : c;
                    b.line(x, c, x + d, 0f, Z_CAP, 0.8f, rim, 0.62f);
                    b.line(x + d, 0f, x + d, h, Z_CAP, 0.8f, rim, 0.62f);
                    b.line(x + d, h, x, h - c, Z_CAP, 0.8f, rim, 0.62f);
                }
            }
            default -> { }
        }
    }

    /** A hexagon in plain XY coordinates. */
    private static void hexXY(OmegaMesh.Builder b, float cx, float cy, float rad, float z, float w, int col, float a) {
        for (int i = 0; i < 6; i++) {
            // Vertices every 60° starting at 30°. rad is the centre-to-vertex distance.
            double t0 = Math.toRadians(30 + i * 60), t1 = Math.toRadians(30 + (i + 1) * 60);
            b.line(cx + rad * (float) Math.cos(t0), cy + rad * (float) Math.sin(t0),
                    cx + rad * (float) Math.cos(t1), cy + rad * (float) Math.sin(t1), z, w, col, a);
        }
    }

    /** 4-line hatch patch. */
    private static void hatch(OmegaMesh.Builder b, float cx, float cy, int col) {
        for (int i = 0; i < 4; i++) {
            // Strokes step right by 3.2 from cx, so the patch spans cx to cx + 14 and cy ± 4.4. It
            // is anchored at its left edge, not centred.
            float x = cx + i * 3.2f;
            b.line(x, cy + 4.4f, x + 4.4f, cy - 4.4f, Z_TRIM, 0.55f, col, 0.48f);
        }
    }

    // ── arc + local-frame line primitives ────────────────────────────────────

    /** Gauge degrees → the Builder's angle frame. */
    private static float bd(float deg) { return deg - 90f; }
    private static float arcX(float r, float deg) {
        // Takes raw gauge degrees; for example arcX(82, 30) = 82 · cos(−60°) = 41.
        return r * (float) Math.cos(Math.toRadians(bd(deg)));
    }
    private static float arcY(float r, float deg) {
        return r * (float) Math.sin(Math.toRadians(bd(deg)));
    }

    /**
     * A line whose endpoints are given in a local frame at {@code deg}: {@code rad}
     * along the arc normal, {@code along} along the tangent. Lets every cap be
     * drawn as local geometry then rotated onto either endpoint.
     */
    private static void lineL(OmegaMesh.Builder b, float deg, float r0, float a0, float r1, float a1,
                              float z, float w, int col, float alpha) {
        b.line(localX(deg, r0, a0), localY(deg, r0, a0), localX(deg, r1, a1), localY(deg, r1, a1),
                z, w, col, alpha);
    }
    private static float localX(float deg, float rad, float along) {
        // Rotates (rad, along) by the endpoint angle. along = 0 reproduces arcX/arcY, and +along
        // follows increasing gauge degrees.
        double t = Math.toRadians(bd(deg));
        return (float) (rad * Math.cos(t) - along * Math.sin(t));
    }
    private static float localY(float deg, float rad, float along) {
        double t = Math.toRadians(bd(deg));
        return (float) (rad * Math.sin(t) + along * Math.cos(t));
    }
    /** A tiny dot at a local (rad,along), drawn as a short tangent line. */
    private static void dot(OmegaMesh.Builder b, float deg, float rad, float along, float z, int col, float alpha) {
        // A 1.4 length at 1.4 stroke width gives a roughly square dot.
        lineL(b, deg, rad, along - 0.7f, rad, along + 0.7f, z, 1.4f, col, alpha);
    }
    /** A hexagon in the local frame at {@code deg}. */
    private static void hex(OmegaMesh.Builder b, float deg, float rc, float ac, float rad, float z, float w, int col, float alpha) {
        // Like hexXY, but vertices are placed in (rad, along) and then rotated, so the hexagon
        // turns with the endpoint.
        for (int i = 0; i < 6; i++) {
            double t0 = Math.toRadians(30 + i * 60), t1 = Math.toRadians(30 + (i + 1) * 60);
            lineL(b, deg, rc + rad * (float) Math.cos(t0), ac + rad * (float) Math.sin(t0),
                    rc + rad * (float) Math.cos(t1), ac + rad * (float) Math.sin(t1), z, w, col, alpha);
        }
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
