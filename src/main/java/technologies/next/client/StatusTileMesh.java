/*
 * Builds the line mesh for one status tile and computes the layout anchors that text drawn on the
 * tile has to line up with. build clamps its inputs, grows the data box outward by the GAP, PAD,
 * HEAD, strip and pip margins into a plate rectangle, and picks one hot colour and one alpha from
 * the clamped severity. It then emits plate, title bar, mark, body, the optional strip and the
 * optional pip row, in that order, into one OmegaMesh.Builder and returns the built mesh. Plate,
 * title bar, mark and pip row switch on the style key directly, while body and strip switch on a
 * family number from family(), and the shared glyph helpers switch on that number too. footprint
 * repeats build's extent arithmetic so a caller can size a tile without building it, and the
 * title, row, split, match and state functions give positions in the same frame, which is centred
 * on the data box. All methods are static and no mutable state is kept between calls.
 */
package technologies.next.client;

/**
 * Line mesh for a status tile: plate, title bar, mark, body, accessory strip and pip row, shaped per
 * style key and tile kind and emitted through the {@link OmegaMesh.Builder} primitives.
 */
public final class StatusTileMesh {

    /**
     * Tile kinds accepted by build and footprint. drawnKind lets 0 through 5 through and maps any
     * other value to KIND_REPORT, so KIND_COUNT is itself a drawn kind: body draws it as two
     * label/value rows, and the strip draws a progress bar for it.
     */
    public static final int KIND_REPORT = 0;
    public static final int KIND_FAULT = 1;
    public static final int KIND_OVERRIDE = 2;
    public static final int KIND_ORDNANCE = 3;
    public static final int KIND_VALUE = 4;
    public static final int KIND_COUNT = 5;

    private StatusTileMesh() {
    }

    private static float smooth01(float t) {
        final float x = t < 0.0f ? 0.0f : t > 1.0f ? 1.0f : t;
        return x * x * (3.0f - (2.0f * x));
    }

    // --- geometry constants (unit-normalized; every measure is k·u) ---------------------------------

    private static final float GAP = 5.0f;
    /**
     * Vertical margin between the data box and the title band above it, and between the data box
     * and the strip below it; the body and strip also use it for insets. GAP, on the previous
     * line, is the matching horizontal margin, so the plate spans ±(w/2 + GAP·u).
     */
    private static final float PAD = 2.4f;

    /**
     * Height of the title band above the padded box: for h = 40 and u = 1 the plate top is −20 −
     * 2.4 − 10 = −32.4.
     */
    private static final float HEAD = 10.0f;
    /**
     * The title bar's upper rule sits this many units below the plate top, so for u = 1 the
     * ceiling line lies 1.9 below yTop.
     */
    private static final float HEAD_CEIL = 1.9f;
    /**
     * Strip height for KIND_FAULT and KIND_ORDNANCE. The first DIAG_ROW units hold the chip or
     * rounds row, and the serial ticks sit centred in what is left.
     */
    private static final float STRIP_DIAG = 13.0f;
    private static final float DIAG_ROW = 8.4f;
    /**
     * Strip height for report and count tiles, applied only when fill is zero or more; a negative
     * fill gives those kinds no strip, and build then skips strip().
     */
    private static final float STRIP_BAR = 8.4f;
    /**
     * Extra height added below the strip (or below the padded box when there is no strip) when
     * pips are on.
     */
    private static final float PIPS = 6.4f;
    /**
     * Nominal stroke in units. build uses max(0.4, STROKE·u) so the width never falls under 0.4,
     * and footprint pads every side by half of STROKE·u.
     */
    private static final float STROKE = 1.0f;
    /** Base size unit for marks, pips and most glyphs. */
    private static final float MARK = 6.4f;
    /**
     * Pip cells; pipRow places cell 0 at the right edge and steps leftward, so lit cells are
     * counted from the right.
     */
    private static final int PIP_SLOTS = 5;
    /**
     * Number of round glyphs in the ordnance strip; the pitch divides the strip width by this.
     */
    private static final int ROUNDS = 4;
    /**
     * Cells in the progress track; fill is turned into a whole number of lit cells out of these.
     */
    private static final int BAR_CELLS = 16;
    /**
     * Space between a state label and its box edge. stateBox adds it on both sides of stateW, and
     * stateX adds it once, so the label starts STATE_PAD·u inside the box's left edge.
     */
    private static final float STATE_PAD = 1.8f;

    // --- layout fractions -----------------------------------------------------------------------------

    private static final float VALUE_FRAC = 0.3f;

    /** Fixed bit pattern drawn by the serial strip, most significant bit first. */
    private static final int SERIAL_BITS = -13637338;
    /**
     * The serial strip reads SERIAL_GROUPS × SERIAL_PER_GROUP = 32 bits, exactly the width of the
     * int SERIAL_BITS.
     */
    private static final int SERIAL_GROUPS = 4;
    private static final int SERIAL_PER_GROUP = 8;

    // --- per-style signature quantities ---------------------------------------------------------------

    private static final float SPINE_OUT = 1.9200001f;
    /**
     * SPINE_OUT and SPINE_LEN place the ginsu tick spine: ticks start SPINE_OUT·u right of the
     * plate, and major ticks run SPINE_LEN·u further out, which is why footprint widens the right
     * side by their sum.
     */
    private static final float SPINE_LEN = 3.712f;
    /**
     * How far the ginsu tab sticks out to the left and upward; footprint adds it to both the left
     * and top sides. The ginsu title bar also uses it, capped at the bar's corner cut, for its
     * stepped ceiling.
     */
    private static final float GINSU_STEP = 3.3279998f;
    /**
     * TRACE_RUN and TRACE_RISE are the two legs of the shotgun trace from the plate's top-right
     * chamfer, and TRACE_RING is the outer radius of the ring at its end; footprint adds the ring
     * radius to each leg.
     */
    private static final float TRACE_RUN = 15.360001f;
    private static final float TRACE_RISE = 5.7599998f;
    private static final float TRACE_RING = 1.6639999f;
    /**
     * Allowance below the plate for the shotgun hatch; the hatch itself is centred 0.61 of this
     * below the plate bottom.
     */
    private static final float HATCH_DROP = 4.416f;
    /**
     * TAPE_OUT and TAPE_LEN place the raptor tick tape: its spine runs TAPE_OUT·u right of the
     * plate, and major ticks extend TAPE_LEN·u from it.
     */
    private static final float TAPE_OUT = 2.688f;
    private static final float TAPE_LEN = 3.2f;
    /**
     * Offset of the shotgun crit rails above the top edge and below the bottom edge. It has the
     * same value as RING, which footprint adds for shotgun at crit.
     */
    private static final float COMB = 2.944f;
    /**
     * Tooth length on the scan rings and the outward offset of most crit outlines; footprint adds
     * it wherever those reach past the plate.
     */
    private static final float RING = 2.944f;
    /**
     * Dot size of the nano title rule, scaled by u.
     */
    private static final float NANO_DOT = 1.024f;

    // --- alpha levels --------------------------------------------------------------------------------

    private static final float A_HOT = 0.95f;
    /**
     * Alpha by clamped severity: A_COOL at level 0, A_WARM at level 1, A_HOT at level 2. Lit pips
     * use A_HOT at every level.
     */
    private static final float A_WARM = 0.78f;
    private static final float A_COOL = 0.62f;
    private static final float A_FAINT = 0.20f;

    // --- depth ---------------------------------------------------------------------------------------
    public static final float PLATE_T = 3.4f;
    /**
     * Depth values passed as z. thickPlate strokes the front face at −PLATE_T and the back face at
     * +PLATE_T; crit outlines and the shotgun trace use Z_BACK; the second, thinner outline copy
     * uses Z_SKIN; title-bar and body strokes use Z_HEAD; marks, field boxes and pips use Z_MARK.
     */
    public static final float Z_BACK = 7.0f;
    private static final float Z_SKIN = 2.2f;
    public static final float Z_PLATE = 0.0f;
    public static final float Z_HEAD = -6.0f;
    public static final float Z_MARK = -9.0f;

    /** scan's side-ring radius as a fraction of half the plate height. */
    private static final float COMB_R_MUL = 0.52f;

    /**
     * Nano plate dots are scattered in depth within ±CLOUD_Z, using a hash value per dot.
     */
    private static final float CLOUD_Z = 9.0f;
    private static final int CLOUD_N = 58;

    // --- grammar families ----------------------------------------------------------------------------

    private static final int FAM_LINE = 0;
    /**
     * Family numbers that body, strip and the shared glyphs switch on; FAM_LINE is the fallback
     * that every switch handles in its default branch.
     */
    private static final int FAM_DOTS = 1;
    private static final int FAM_HEX = 2;
    private static final int FAM_BRACKET = 3;
    private static final int FAM_TRI = 4;
    private static final int FAM_COMB = 5;

    /**
     * A null key becomes "" and, like any key not listed (ginsu, relay, draft and the others with
     * their own plate or title-bar shapes), maps to FAM_LINE. Those styles therefore draw body and
     * strip glyphs as plain lines.
     */
    private static int family(final String k) {
        return switch (k == null ? "" : k) {
            case "mini" -> FAM_HEX;
            case "raptor" -> FAM_BRACKET;
            case "shotgun" -> FAM_TRI;
            case "nano" -> FAM_DOTS;
            case "scan" -> FAM_COMB;
            default -> FAM_LINE;
        };
    }

    /** The kind build draws: out-of-range kinds draw as KIND_REPORT. */
    private static int drawnKind(final int kind) {
        // Example: −1 and 6 both draw as KIND_REPORT, while 5 (KIND_COUNT) is kept. build and
        // footprint both go through this, so their strip heights agree.
        return (kind < 0 || kind > KIND_COUNT) ? KIND_REPORT : kind;
    }

    /** Unit height of the accessory strip for one kind (0 when the kind has none). */
    private static float stripHeight(final int kind, final float fill) {
        // Only fault and ordnance tiles always get the taller strip; report and count get
        // STRIP_BAR when fill ≥ 0; override and value get none. Example: a report with fill = −1
        // returns 0, so build's ys1 equals y1 and no strip is drawn.
        return switch (kind) {
            case KIND_FAULT, KIND_ORDNANCE -> STRIP_DIAG;
            case KIND_REPORT, KIND_COUNT -> fill >= 0 ? STRIP_BAR : 0;
            default -> 0;
        };
    }

    // =============================================================================================
    // 1. Title slot
    // =============================================================================================

    /** Title left-anchor x. */
    public static float titleX(final float w, final float u) {
        // Works out to the plate's left edge (−w/2 − GAP·u) plus 6.568u, that is −w/2 + 1.568u;
        // for w = 100 and u = 1 that is −48.432. w and u are used as given, without the clamping
        // build applies.
        return -w / 2.0f - GAP * u + 6.568f * u;
    }

    /** Title baseline y. */
    public static float titleY(final float h, final float u) {
        // bandTop is build's yTop, so the baseline lands at −h/2 − 9.6u; for h = 40 and u = 1 that
        // is −32.4 + 2.8 = −29.6.
        final float bandTop = -h / 2.0f - PAD * u - HEAD * u;
        return bandTop + 2.8f * u;
    }

    // =============================================================================================
    // 2. Body
    // =============================================================================================

    /** Body rect in the unit square — the data box, u-free. */
    public static float bodyX(final float w) {
        // The frame is centred on the data box, so its top-left is (−w/2, −h/2) at any u; every
        // plate margin lies outside this rectangle.
        return -w / 2.0f;
    }

    public static float bodyY(final float h) {
        return -h / 2.0f;
    }

    /** Uniform row pitch. */
    public static float rowHeight(final int rows, final float h) {
        // rows below 1 count as 1, so the pitch is never a division by zero, and zero rows gives
        // one row of height h.
        return h / Math.max(1, rows);
    }

    /** Top edge of row {@code row} of {@code rows}. */
    public static float rowY(final int row, final int rows, final float h) {
        // A negative row counts as row 0. Example: rows = 2, h = 40 gives a pitch of 20, so row 0
        // starts at −20 and row 1 at 0, which is where the override and count bodies draw their
        // middle rule.
        return -h / 2.0f + rowHeight(rows, h) * Math.max(0, row);
    }

    /** Fixed label/value split x. */
    public static float splitX(final float w) {
        // Equals 0.2w from the centre, so the right 30% of the box holds values: w = 100 puts the
        // split at x = 20. The count body draws its vertical divider here.
        return w / 2.0f - w * VALUE_FRAC;
    }

    // =============================================================================================
    // 3. Strip slots
    // =============================================================================================

    /** Top edge of the accessory strip. */
    public static float stripY(final float h, final float u) {
        // Same value as build's y1, the bottom of the padded box where the strip begins: h = 40
        // and u = 1 give 22.4.
        return h / 2.0f + PAD * u;
    }

    /** Right edge of the match readout in the strip. */
    public static float matchRightX(final float w, final float u) {
        // Works out to x1 − 5.16u, which is the progress bar's field box right edge (x1 − 3.36u
        // after the strip inset) less STATE_PAD·u. w = 100 and u = 1 give 49.84.
        return w / 2.0f + GAP * u - 5.16f * u;
    }

    /** Baseline of the match readout in the strip. */
    public static float matchY(final float h, final float u) {
        // Sits 1.896u below the strip top; h = 40 and u = 1 give 24.296.
        return stripY(h, u) + 3.7919993f * u * 0.5f;
    }

    /** Left edge of a state label measured at {@code stateW}. */
    public static float stateX(final float w, final float stateW, final float u) {
        // Works out to w/2 − 0.16u − stateW, which is stateBox's left edge plus STATE_PAD·u, so a
        // label of width stateW sits centred in that box. A negative stateW counts as 0. Example:
        // w = 100, u = 1, stateW = 20 gives 29.84.
        return w / 2.0f + GAP * u - 3.3600001f * u - STATE_PAD * u - Math.max(0.0f, stateW);
    }

    /** Baseline of the state label. */
    public static float stateY(final float h, final float u) {
        // Sits 1.704u below the strip top; h = 40 and u = 1 give 24.104.
        return stripY(h, u) + 3.4079995f * u * 0.5f;
    }

    /**
     * The bounds the mesh draws for these arguments, in the unit square at scale {@code u}:
     * {@code [l, t, r, b]}, including half the stroke width and each style's protruding ornaments.
     */
    public static float[] footprint(final String key, final int kind, final float w, final float h, final int severity,
            final boolean pips, final float fill, final float u) {
        // The same clamps build applies (null key, severity held to 0–2, non-positive u treated as
        // 1, w and h at least 1), so the bounds describe exactly what build would draw for these
        // arguments.
        final String k = key == null ? "" : key;
        final int lv = severity < 0 ? 0 : (severity > 2 ? 2 : severity);
        final float s = u > 0 ? u : 1.0f;
        final float ww = Math.max(1.0f, w), hh = Math.max(1.0f, h);
        // x1, yTop and yBot repeat build's frame arithmetic. Example: w = 100, h = 40, u = 1, a
        // report with fill 0.5 and pips gives x1 = 55, yTop = −32.4 and yBot = 20 + 2.4 + 8.4 +
        // 6.4 = 37.2.
        final float x1 = ww / 2.0f + GAP * s;
        final float yTop = -hh / 2.0f - PAD * s - HEAD * s;
        final float yBot = hh / 2.0f + PAD * s + stripHeight(drawnKind(kind), fill) * s + (pips ? PIPS * s : 0.0f);
        // Half a stroke is the base allowance on all four sides, since build strokes lines centred
        // on the plate outline.
        final float pen = STROKE * s * 0.5f;
        float l = pen, t = pen, r = pen, bo = pen;

        // Each case widens the sides by how far that key's plate ornaments reach beyond the
        // outline in plate(), and each must be updated if the matching plate branch changes.
        switch (k) {
            case "ginsu" -> { // tab step at top-left, tick spine on the right
                // The spine ticks start SPINE_OUT past the right edge and reach SPINE_LEN further;
                // the tab sits GINSU_STEP left of and above the plate corner.
                r += SPINE_OUT * s + SPINE_LEN * s;
                l += GINSU_STEP * s;
                t += GINSU_STEP * s;
            }
            case "shotgun" -> { // trace leaves the top-right corner, hatch hangs below the bottom
                // The trace ring is centred TRACE_RUN right of the chamfer corner and TRACE_RISE
                // above it, and its radius adds TRACE_RING to both. At crit the rails sit COMB
                // (equal to RING) beyond top and bottom.
                r += TRACE_RUN * s + TRACE_RING * s;
                t += TRACE_RISE * s + TRACE_RING * s;
                bo += HATCH_DROP * s;
                if (lv >= 2) {
                    t += RING * s;
                    bo += RING * s;
                }
            }
            case "nano" -> { // grain jitter around the edges
                // Corner clusters reach 2.6 grains sideways and 2.2 grains vertically, plus half
                // of the largest cluster dot (1.25 grains).
                final float grain = MARK * s * 0.105f;
                // With u = 1 a grain is 0.672, so d = 0.672 × 3.225 ≈ 2.167 sideways and dv =
                // 0.672 × 2.825 ≈ 1.898 vertically.
                final float d = grain * (2.6f + 0.625f), dv = grain * (2.2f + 0.625f);
                l += d;
                r += d;
                t += dv;
                bo += dv;
            }
            case "scan" -> { // side rings and their teeth
                // The same radius formula plate() uses, from the full plate height: for a
                // 69.6-high plate the ring radius is 34.8 × 0.52 = 18.096. Teeth add RING outward,
                // and at crit the extra line RING below the bottom adds one more RING.
                final float rad = ((yBot - yTop) * 0.5f) * COMB_R_MUL;
                l += rad + RING * s;
                r += rad + RING * s;
                t += RING * s;
                bo += RING * s + (lv >= 2 ? RING * s : 0.0f);
            }
            case "raptor" -> { // tick tape on the right
                // Tape spine at TAPE_OUT plus major ticks of TAPE_LEN.
                r += TAPE_OUT * s + TAPE_LEN * s;
            }
            case "mini" -> {
                // At crit the mini plate gets larger hexes at Z_BACK in the side notches; their
                // reach above and below is allowed for as 0.26 MARK.
                if (lv >= 2) {
                    t += MARK * s * 0.26f;
                    bo += MARK * s * 0.26f;
                }
            }
            default -> { // the crit outline around the cut plate
                // Matches cutPlate's crit outline, which is pushed out RING·u sideways and
                // 0.6·RING·u vertically; relay and draft also land here.
                if (lv >= 2) {
                    final float g = RING * s;
                    l += g;
                    r += g;
                    t += g * 0.6f;
                    bo += g * 0.6f;
                }
            }
        }
        // Ordered left, top, right, bottom. The example above gives [−55.5, −32.9, 55.5, 37.7].
        return new float[] { -x1 - l, yTop - t, x1 + r, yBot + bo };
    }

    // =============================================================================================
    // 4. build
    // =============================================================================================

    /**
     * Build the tile mesh.
     *
     * @param key      style key (unknown keys use the default shapes)
     * @param kind     one of the {@code KIND_*} values; out-of-range kinds are drawn as a report
     * @param w        data-box width
     * @param h        data-box height
     * @param u        scale factor
     */
    public static HoloPanelMesh.Mesh build(final String key, final int kind, final float w, final float h,
            final int severity, final boolean pips, final float fill, final float stateW, final float u,
            final int ice, final int muted, final int rim, final int warn, final int crit) {
        // The builder starts from a fixed base style; every primitive below passes its own depth,
        // width, colour and alpha.
        final OmegaMesh.Style sink0 = new OmegaMesh.Style(0, 0, 0, 1, 0, 0, false, false, "");
        final OmegaMesh.Builder B = new OmegaMesh.Builder(sink0);
        final String k = key == null ? "" : key;
        final int kd = drawnKind(kind);
        final int fam = family(k);
        // Same clamps as footprint: severity held to 0–2, u ≤ 0 replaced by 1, and w and h at
        // least 1 so the plate never collapses.
        final int lv = severity < 0 ? 0 : (severity > 2 ? 2 : severity);
        final float s = u > 0 ? u : 1.0f;
        final float ww = Math.max(1.0f, w), hh = Math.max(1.0f, h);

        // Plate frame: x0..x1 is symmetric about 0, y0..y1 is the padded box, yTop adds the title
        // band, ys1 is the strip bottom and yBot adds the pip row. w = 100, h = 40, u = 1, report,
        // fill 0.5, pips gives x 55, y0 −22.4, y1 22.4, yTop −32.4, ys1 30.8, yBot 37.2.
        final float x1 = ww / 2.0f + GAP * s, x0 = -x1;
        final float y0 = -hh / 2.0f - PAD * s, y1 = hh / 2.0f + PAD * s;
        final float yTop = y0 - HEAD * s;
        final float ys1 = y1 + stripHeight(kd, fill) * s;
        final float yBot = ys1 + (pips ? PIPS * s : 0.0f);

        // One hot colour and alpha serve the whole tile: level 0 uses ice with 0.62, level 1 warn
        // with 0.78, level 2 crit with 0.95.
        final int hot = lv >= 2 ? crit : (lv == 1 ? warn : ice);
        final float a = lv >= 2 ? A_HOT : (lv == 1 ? A_WARM : A_COOL);
        // Stroke width scales with u but never drops below 0.4.
        final float t = Math.max(0.4f, STROKE * s);
        // The plate spans the whole frame, title band and strip included.
        plate(B, k, x0, yTop, x1, yBot, lv, t, s, ice, muted, rim, hot, a);

        // The title bar fills the band from yTop down to y0, where its rule lies; the mark is
        // centred in the same band near the right edge.
        titleBar(B, k, x0, yTop, x1, y0, t, s, ice, muted, rim, hot, a);
        mark(B, k, x1, yTop, y0, lv, t, s, ice, muted, hot, a);

        // body receives the clamped data-box size and the family, so body glyph shapes follow
        // family() and not the raw key.
        body(B, fam, kd, x0, x1, y0, y1, ww, hh, lv, t, s, ice, muted, rim, hot, a);

        // The 0.01 margin treats a zero strip height as no strip: override and value tiles, and
        // report or count tiles with negative fill, skip this call.
        if (ys1 > y1 + 0.01f) {
            strip(B, fam, kd, x0, x1, y1, ys1, lv, fill, stateW, t, s, ice, muted, rim, hot, a);
        }
        // Pips sit between ys1 and yBot, so with no strip they follow directly below the padded
        // box.
        if (pips) {
            pipRow(B, k, kd, x0, x1, ys1, yBot, lv, t, s, muted, hot);
        }
        return B.build();
    }

    // ---------- plate ------------------------------------------------------------------------------

    private static void plate(final OmegaMesh.Builder B, final String k, final float x0, final float yTop, final float x1, final float yBot,
            final int lv, final float t, final float u, final int ice, final int muted, final int rim, final int hot, final float a) {
        // A single chamfer size serves every cut shape in the plate. For a 110 × 69.6 plate at u =
        // 1 it is min(4.48, 15.3, 19.8) = 4.48.
        final float c = chamfer(x0, yTop, x1, yBot, u, 0.7f);
        switch (k) {
            case "ginsu" -> { // stepped tab at the top-left and a tick spine along the right
                final float st = GINSU_STEP * u;
                // The tab width is capped at 34% of the plate width or 4.2 MARK; a 110-wide plate
                // at u = 1 gets min(37.4, 26.88) = 26.88.
                final float tab = Math.min((x1 - x0) * 0.34f, MARK * u * 4.2f);
                // 22 points make 11 segments: the raised tab top, its step down, the top edge to
                // the chamfer, the right side with both chamfers, the bottom, the left side, and
                // the step back out to the tab.
                final float[][] e = {
                        { x0 - st, yTop - st }, { x0 - st + tab, yTop - st }, { x0 - st + tab, yTop - st }, { x0 - st + tab, yTop },
                        { x0 - st + tab, yTop }, { x1 - c, yTop }, { x1 - c, yTop }, { x1, yTop + c }, { x1, yTop + c },
                        { x1, yBot - c }, { x1, yBot - c }, { x1 - c, yBot }, { x1 - c, yBot }, { x0 + c, yBot },
                        { x0 + c, yBot }, { x0, yBot - c }, { x0, yBot - c }, { x0, yTop }, { x0, yTop }, { x0 - st, yTop },
                        { x0 - st, yTop }, { x0 - st, yTop - st } };
                thickPlate(B, e, t, ice, muted, 0.74f);
                final float sx = x1 + SPINE_OUT * u;
                // One tick roughly every 2.944u; a 69.6-high plate at u = 1 gets round(23.6) = 24
                // intervals, i.e. 25 ticks, with at least 3 intervals on short plates.
                final int n = Math.max(3, Math.round((yBot - yTop) / (MARK * u * 0.46f)));
                for (int i = 0; i <= n; i++) {
                    final float y = yTop + (yBot - yTop) * i / n;
                    // Every third tick, starting at the top, is a long hot tick; the rest are
                    // shorter, thinner and faint ice.
                    final boolean big = i % 3 == 0;
                    B.line(sx, y, sx + (big ? SPINE_LEN * u : SPINE_LEN * u * 0.52f), y, -PLATE_T, big ? t : t * 0.55f,
                            big ? hot : ice, big ? a : 0.28f);
                }
            }
            case "shotgun" -> { // open rails, a corner trace and a hatch below
                // Five open segments: top edge, top-right chamfer, bottom edge, bottom-left
                // chamfer and a left side starting 0.4c below the top. The right side and the
                // top-left chamfer are left undrawn.
                final float[][] rails = {
                        { x0 + c, yTop }, { x1 - c, yTop }, { x1 - c, yTop }, { x1, yTop + c },
                        { x0 + c, yBot }, { x1 - c, yBot }, { x0, yBot - c }, { x0 + c, yBot },
                        { x0, yTop + c * 0.4f }, { x0, yBot - c } };
                thickPlate(B, rails, t, ice, muted, 0.8f);
                // The trace runs TRACE_RUN to the right and TRACE_RISE up from (x1, yTop + c).
                // These are the same quantities footprint() adds for shotgun.
                trace90(B, x1, yTop + c, x1 + TRACE_RUN * u, yTop - TRACE_RISE * u, t, u, ice);
                // The hatch starts at the bottom-left chamfer end and hangs 0.61 of HATCH_DROP
                // below the plate.
                hatch(B, x0 + c, yBot + HATCH_DROP * u * 0.61f, MARK * u * 0.9f, t, ice);
                if (lv >= 2) {
                    // The crit rails repeat the top and bottom edges COMB·u further out, at Z_BACK
                    // and low alpha.
                    final float g = COMB * u;
                    B.line(x0 + c, yTop - g, x1 - c, yTop - g, Z_BACK, t * 0.7f, hot, 0.2f);
                    B.line(x0 + c, yBot + g, x1 - c, yBot + g, Z_BACK, t * 0.7f, hot, 0.2f);
                }
            }
            case "nano" -> {
                final float cxq = (x0 + x1) * 0.5f, midY = (yTop + yBot) * 0.5f;
                // Half extents are at least 1 so the interior scatter has a non-zero spread.
                final float halfW = Math.max(1.0f, (x1 - x0) * 0.5f), halfH = Math.max(1.0f, (yBot - yTop) * 0.5f);
                final float grain = MARK * u * 0.105f, gap = grain * 3.4f;
                final float wSpan = x1 - x0, hSpan = yBot - yTop;
                // Dot count follows the span at one dot every 3.4 grains, with at least 6 along
                // the width and 3 along the height; a 110-wide plate at u = 1 gets round(110 /
                // 2.285) = 48.
                final int nx = Math.max(6, Math.round(wSpan / gap));
                final int ny = Math.max(3, Math.round(hSpan / gap));
                // 1. edge rows along all four sides, larger and brighter toward the ends
                for (int i = 0; i <= nx; i++) {
                    final float t2 = (float) i / (float) nx, px = x0 + wSpan * t2;
                    // edge is 0 at the middle of a side and 1 at its ends, so size runs from 0.55
                    // to 1 of the base, alpha from 0.42 to 0.88, and only the outer tenth at each
                    // end is hot.
                    final float edge = Math.abs(t2 - 0.5f) * 2.0f, kk = 0.55f + 0.45f * edge;
                    for (int s2 = 0; s2 < 2; s2++) {
                        // Seeds i·7 + s2·3 + 1, 2, 3 give each dot separate jitter for y, depth
                        // and size; the vertical sides use i·11 + s2·5 in the same way. Because
                        // hash is deterministic, the cloud is identical on every build.
                        final float py = (s2 == 0 ? yTop : yBot) + (hash(i * 7 + s2 * 3 + 1) - 0.5f) * grain * 1.6f;
                        final float pz = (hash(i * 7 + s2 * 3 + 2) - 0.5f) * 2.0f * CLOUD_Z;
                        dot(B, px, py, pz, grain * (0.78f + 0.5f * hash(i * 7 + s2 * 3 + 3)) * kk,
                                edge > 0.8f ? hot : ice, 0.42f + 0.46f * edge);
                    }
                }
                for (int i = 0; i <= ny; i++) {
                    final float t2 = (float) i / (float) ny, py = yTop + hSpan * t2;
                    final float edge = Math.abs(t2 - 0.5f) * 2.0f, kk = 0.55f + 0.45f * edge;
                    for (int s2 = 0; s2 < 2; s2++) {
                        final float px = (s2 == 0 ? x0 : x1) + (hash(i * 11 + s2 * 5 + 1) - 0.5f) * grain * 1.6f;
                        final float pz = (hash(i * 11 + s2 * 5 + 2) - 0.5f) * 2.0f * CLOUD_Z;
                        dot(B, px, py, pz, grain * (0.78f + 0.5f * hash(i * 11 + s2 * 5 + 3)) * kk,
                                edge > 0.8f ? hot : ice, 0.42f + 0.46f * edge);
                    }
                }
                // 2. a cluster of grains at each corner
                for (int c2 = 0; c2 < 4; c2++) {
                    // Bit 0 of c2 picks the left or right edge and bit 1 the top or bottom,
                    // covering the four corners; in each cluster the first two dots are hot.
                    final float ax = ((c2 & 1) == 0) ? x0 : x1, ay2 = ((c2 & 2) == 0) ? yTop : yBot;
                    for (int q = 0; q < 7; q++) {
                        // Spread is ±2.6 grains sideways and ±2.2 vertically, the reach footprint
                        // allows for nano.
                        final float px = ax + (hash(c2 * 29 + q * 3 + 1) - 0.5f) * grain * 5.2f;
                        final float py = ay2 + (hash(c2 * 29 + q * 3 + 2) - 0.5f) * grain * 4.4f;
                        final float pz = (hash(c2 * 29 + q * 3 + 3) - 0.5f) * 2.0f * CLOUD_Z;
                        dot(B, px, py, pz, grain * (0.7f + 0.55f * hash(c2 * 29 + q)), q < 2 ? hot : ice,
                                0.50f + 0.38f * hash(c2 * 29 + q + 17));
                    }
                }
                // 3. sparse interior grains; every ninth candidate is hot
                for (int i = 0; i < 29; i++) {
                    // Candidates fall within 88% of the half width and 80% of the half height
                    // around the centre; those whose third hash exceeds 0.42 are skipped, so the
                    // interior stays sparse.
                    final float px = cxq + (hash(i * 5 + 1) * 2.0f - 1.0f) * halfW * 0.88f;
                    final float py = midY + (hash(i * 5 + 2) * 2.0f - 1.0f) * halfH * 0.80f;
                    if (hash(i * 5 + 3) > 0.42f) {
                        continue;
                    }
                    final float pz = (hash(i * 5 + 4) - 0.5f) * 2.0f * CLOUD_Z;
                    dot(B, px, py, pz, grain * (0.55f + 0.4f * hash(i * 5 + 5)), (i % 9 == 0) ? hot : ice,
                            (i % 9 == 0 ? 0.52f : 0.20f));
                }
                // 4. a dotted rule across the title row
                for (int i = 0; i < 26; i++) {
                    // i / 25 includes both ends, so 26 dots span the full width; i % 5 == 0 lights
                    // 6 of them.
                    final float px = x0 + wSpan * (i / 25.0f);
                    dot(B, px, yTop + HEAD * u * 0.82f, 0.0f, grain * 0.7f, i % 5 == 0 ? hot : ice,
                            i % 5 == 0 ? 0.78f : 0.32f);
                }
                // 5. crit: hot rows just inside the top and bottom edges
                if (lv >= 2) {
                    // The crit rows reuse nx positions, inset 2.6 grains inside the top and
                    // bottom.
                    for (int i = 0; i <= nx; i++) {
                        final float px = x0 + wSpan * ((float) i / (float) nx);
                        dot(B, px, yTop + grain * 2.6f, 0.0f, grain * 0.72f, hot, 0.58f);
                        dot(B, px, yBot - grain * 2.6f, 0.0f, grain * 0.72f, hot, 0.58f);
                    }
                }
            }
            case "scan" -> { // a toothed half-ring on each side
                // Ring radius is 52% of half the plate height; footprint derives its scan
                // allowance from the same expression.
                final float r = ((yBot - yTop) * 0.5f) * COMB_R_MUL;
                final float mid = (yTop + yBot) * 0.5f;
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // Builder origin is shared state: radial and band are issued after it moves to
                    // this side's centre, and it is returned to (0,0) before the other side or any
                    // later call.
                    B.origin(sgn < 0 ? x0 : x1, mid);
                    // The left ring sweeps 90° to 270° and the right −90° to 90°, together one
                    // full circle split across the two sides.
                    final float start = sgn < 0 ? 90.0f : -90.0f;
                    final int n = 32;
                    // 33 teeth over 180°; every eighth (5 in all, including both ends) is longer,
                    // thicker and hot.
                    for (int i = 0; i <= n; i++) { // teeth
                        final float deg = start + 180.0f * i / (float) n;
                        final boolean major = i % 8 == 0;
                        B.radial(r, r + (major ? RING * u : RING * u * 0.43f), deg, 0.0f,
                                major ? t : t * 0.4f, major ? hot : ice, major ? 0.6f : 0.2f);
                    }
                    B.band(r - t * 0.5f, r + t * 0.5f, start, start + 180.0f, 7.0f, muted, 0.24f);
                    B.origin(0, 0);
                }
                // Plain top and bottom edges join the two rings; the scan plate has no side edges
                // of its own.
                B.line(x0, yTop, x1, yTop, 0.0f, t * 0.5f, ice, 0.4f);
                B.line(x0, yBot, x1, yBot, 0.0f, t * 0.5f, ice, 0.4f);
                if (lv >= 2) {
                    B.line(x0, yBot + RING * u, x1, yBot + RING * u, 7.0f, t * 0.6f, hot, 0.2f);
                }
            }
            case "mini" -> { // beveled ribbon with a hex seat in each side notch
                final float mid = (yTop + yBot) * 0.5f;
                // e is the bevel depth, capped at half the height and 20% of the width, so the two
                // points at mid height never pass each other.
                final float e = Math.min((yBot - yTop) * 0.5f, (x1 - x0) * 0.20f);
                final float[][] p = {
                        { x0 + e, yTop }, { x1 - e, yTop }, { x1 - e, yTop }, { x1, mid }, { x1, mid }, { x1 - e, yBot },
                        { x1 - e, yBot }, { x0 + e, yBot }, { x0 + e, yBot }, { x0, mid }, { x0, mid }, { x0 + e, yTop } };
                // The six-sided ribbon is stroked twice: a full-width ice outline at z 0 and a
                // thinner muted copy at Z_SKIN.
                stroke(B, p, 0.0f, t, ice, 0.74f);
                stroke(B, p, Z_SKIN, t * 0.6f, muted, 0.24f);
                // Each seat hex sits centred in its side notch, at most 0.42 of the bevel depth so
                // it fits inside.
                final float seat = Math.min(MARK * u * 0.40f, e * 0.42f);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    hex(B, sgn < 0 ? x0 + e * 0.5f : x1 - e * 0.5f, mid, seat, 0.0f, t * 0.7f, muted, 0.34f);
                }
                if (lv >= 2) {
                    // The crit hexes are up to 1.62 times the seat size, capped at 0.55 of e,
                    // behind at Z_BACK.
                    final float big = Math.min(seat * 1.62f, e * 0.55f);
                    hex(B, x0 + e * 0.5f, mid, big, Z_BACK, t * 0.7f, hot, 0.20f);
                    hex(B, x1 - e * 0.5f, mid, big, Z_BACK, t * 0.7f, hot, 0.20f);
                }
            }
            case "raptor" -> { // corner brackets that grow with severity
                // The arm grows by 0.26 MARK per level: u = 1 gives 3.968, 5.632 and 7.296 for
                // levels 0, 1 and 2.
                final float arm = (3.9680002f + lv * MARK * 0.26f) * u;
                // Bits of q choose the corner as in the nano clusters; sx and sy point each
                // bracket's arms inward along the edges, with the horizontal arm 1.7 times the
                // vertical.
                for (int q = 0; q < 4; q++) {
                    final float x = ((q & 1) == 0) ? x0 : x1;
                    final float y = ((q & 2) == 0) ? yTop : yBot;
                    final float sx = ((q & 1) == 0) ? 1.0f : -1.0f, sy = ((q & 2) == 0) ? 1.0f : -1.0f;
                    B.line(x, y, x + sx * arm * 1.7f, y, 0.0f, t, ice, a);
                    B.line(x, y, x, y + sy * arm, 0.0f, t, ice, a);
                }
                // tick tape along the right face
                final float tx = x1 + TAPE_OUT * u;
                B.line(tx, yTop, tx, yBot, 0.0f, t * 0.7f, ice, 0.52f);
                // Same tick spacing as the ginsu spine, so a 69.6-high plate gets 25 ticks; every
                // third is major and ice, the rest muted.
                final int n = Math.max(3, Math.round((yBot - yTop) / (MARK * u * 0.46f)));
                for (int i = 0; i <= n; i++) {
                    final float y = yTop + (yBot - yTop) * i / (float) n;
                    final boolean major = i % 3 == 0;
                    B.line(tx, y, tx + (major ? TAPE_LEN * u : TAPE_LEN * u * 0.52f), y, 0.0f, major ? t : t * 0.6f, major ? ice : muted, major ? 0.68f : 0.32f);
                }
                // centre ticks on the top and bottom edges
                B.line(0.0f, yTop, 0.0f, yTop + arm * 0.7f, 0.0f, t, hot, a);
                B.line(0.0f, yBot - arm * 0.7f, 0.0f, yBot, 0.0f, t, hot, a);
            }
            case "relay", "draft" -> { // chamfered top corners, deeper folds at the bottom
                // Bottom folds are 1.7 times the top chamfer, capped at 30% of the plate height: u
                // = 1 on a 69.6-high plate gives min(7.616, 20.88) = 7.616.
                final float d = Math.min(c * 1.7f, (yBot - yTop) * 0.3f);
                final float[][] e = {
                        { x0 + c, yTop }, { x1 - c, yTop }, { x1 - c, yTop }, { x1, yTop + c }, { x1, yTop + c },
                        { x1, yBot - d }, { x1, yBot - d }, { x1 - d, yBot }, { x1 - d, yBot }, { x0 + d, yBot },
                        { x0 + d, yBot }, { x0, yBot - d }, { x0, yBot - d }, { x0, yTop + c }, { x0, yTop + c },
                        { x0 + c, yTop } };
                thickPlate(B, e, t, ice, muted, 0.72f);
                if (lv >= 2) { // each edge repeated, pushed outward
                    final float g = RING * u;
                    // Math.signum of each coordinate points away from the tile centre because the
                    // frame is centred on 0; points on an axis get signum 0 and stay put in that
                    // direction. y moves half as far as x.
                    for (int i = 0; i < e.length; i += 2) {
                        B.line(e[i][0] + Math.signum(e[i][0]) * g, e[i][1] + Math.signum(e[i][1]) * g * 0.5f,
                                e[i + 1][0] + Math.signum(e[i + 1][0]) * g, e[i + 1][1] + Math.signum(e[i + 1][1]) * g * 0.5f,
                                Z_BACK, t * 0.7f, hot, 0.20f);
                    }
                }
            }
            // Any key not listed, null and unknown keys included, draws the cut plate.
            default -> cutPlate(B, x0, yTop, x1, yBot, c, lv, t, u, ice, muted, hot);
        }
    }

    /**
     * Front ice outline at z 0, muted skin copy at Z_SKIN, and at crit a larger box pushed out
     * RING·u sideways and 0.6·RING·u vertically with the same corner cut, matching footprint's
     * default case.
     */
    private static void cutPlate(final OmegaMesh.Builder B, final float x0, final float yTop, final float x1, final float yBot,
            final float c, final int lv, final float t, final float u, final int ice, final int muted, final int hot) {
        final float[][] e = cutBox(x0, yTop, x1, yBot, c);
        stroke(B, e, 0.0f, t, ice, 0.72f);
        stroke(B, e, Z_SKIN, t * 0.55f, muted, 0.22f);
        if (lv >= 2) {
            final float g = RING * u;
            stroke(B, cutBox(x0 - g, yTop - g * 0.6f, x1 + g, yBot + g * 0.6f, c), Z_BACK, t * 0.7f, hot, 0.20f);
        }
    }

    /** The cut-rect outline as segment pairs. */
    private static float[][] cutBox(final float x0, final float y0, final float x1, final float y1, final float cut) {
        // Eight segments: top edge, top-right cut, right side, bottom-right cut, bottom edge,
        // bottom-left cut, left side, top-left cut. Callers cap cut at a fraction of both sides,
        // e.g. chamfer takes at most 0.18 of the width and 0.22 of the height.
        return new float[][] {
                { x0 + cut, y0 }, { x1 - cut, y0 }, { x1 - cut, y0 }, { x1, y0 + cut }, { x1, y0 + cut }, { x1, y1 - cut },
                { x1, y1 - cut }, { x1 - cut, y1 }, { x1 - cut, y1 }, { x0 + cut, y1 }, { x0 + cut, y1 }, { x0, y1 - cut },
                { x0, y1 - cut }, { x0, y0 + cut }, { x0, y0 + cut }, { x0 + cut, y0 } };
    }

    private static void stroke(final OmegaMesh.Builder B, final float[][] e, final float z, final float width, final int argb, final float alpha) {
        // Points are read in pairs, each pair one segment; a trailing odd point is ignored.
        for (int i = 0; i + 1 < e.length; i += 2) {
            B.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], z, width, argb, alpha);
        }
    }

    // ---------- title bar --------------------------------------------------------------------------

    private static void titleBar(final OmegaMesh.Builder B, final String k, final float x0, final float yTop, final float x1,
            final float yRule, final float t, final float u, final int ice, final int muted, final int rim, final int hot, final float a) {
        // Shared measures for every title-bar style. For x1 = 55 and u = 1: head is 3.968, hx is
        // −52.6, and the band middle lies halfway between yTop and the rule.
        final float mid = (yTop + yRule) * 0.5f;
        final float head = MARK * u * 0.62f;        // length of the hot lead mark
        final float hx = x0 + PAD * u;
        final float ceil = yTop + HEAD_CEIL * u, z = Z_HEAD;
        // The bar stops 1.9 MARK short of the right edge so it clears the mark; u = 1, x1 = 55
        // gives max(−48.632, 42.84) = 42.84, while the mark centre is at 48.92. The max keeps rx
        // right of the hot lead on narrow tiles.
        final float rx = Math.max(hx + head, x1 - MARK * u * 1.9f); // right end of the bar, clear of the mark slot
        // Corner cut of the bar, at most 0.42 MARK and 10% of the plate width.
        final float cc = Math.min(MARK * u * 0.42f, (x1 - x0) * 0.10f);
        switch (k) {
            case "nano" -> { // dotted rule with a hot lead
                final float step = MARK * u * 0.34f;
                // Dots every 0.34 MARK from the left edge to rx, at least 4 of them.
                final int n = Math.max(3, Math.round((rx - x0) / step));
                for (int i = 0; i <= n; i++) {
                    final float x = x0 + (rx - x0) * i / (float) n;
                    // Dots left of the lead mark's end are hot and at least 0.7 alpha; the rest
                    // are faint muted.
                    final boolean lead = x < hx + head;
                    dot(B, x, yRule, z, NANO_DOT * u, lead ? hot : muted, lead ? Math.max(a, 0.7f) : 0.22f);
                }
                // Two larger hot dots at mid band, 0.6 of a step apart, stand in for the lead
                // mark.
                for (int j = 0; j < 2; j++) {
                    dot(B, hx + j * step * 0.6f, mid, z, NANO_DOT * u * 1.4f, hot, Math.max(a, 0.85f));
                }
            }
            case "raptor" -> { // corner brackets inside the bar
                final float arm = MARK * u * 0.5f;
                for (int q = 0; q < 4; q++) {
                    // Bracket corners sit at x0 and rx and at the ceiling and the rule; vertical
                    // arms are half the horizontal.
                    final float x = ((q & 1) == 0) ? x0 : rx, y = ((q & 2) == 0) ? ceil : yRule;
                    final float sx = ((q & 1) == 0) ? 1.0f : -1.0f, sy = ((q & 2) == 0) ? 1.0f : -1.0f;
                    B.line(x, y, x + sx * arm, y, z, t * 0.7f, ice, 0.60f);
                    B.line(x, y, x, y + sy * arm * 0.5f, z, t * 0.7f, ice, 0.60f);
                }
                B.line(x0, yRule, rx, yRule, z, t * 0.9f, ice, 0.68f);
                B.line(hx, mid, hx + head, mid, z, t * 2.0f, hot, Math.max(a, 0.85f));
            }
            case "shotgun" -> {
                B.line(x0 + cc, ceil, rx, ceil, z, t * 0.4f, muted, 0.30f);
                B.line(x0, ceil + cc, x0 + cc, ceil, z, t * 0.4f, muted, 0.30f);
                B.line(x0 + cc, yRule, rx, yRule, z, t, ice, 0.70f);
                B.line(x0, yRule - cc, x0 + cc, yRule, z, t, ice, 0.70f);
                B.line(rx, yRule, rx, ceil, z, t * 0.5f, muted, 0.34f);
                B.line(hx, mid, hx + head, mid, z, t * 1.8f, hot, Math.max(a, 0.85f));
            }
            case "scan" -> { // comb teeth rising from the rule
                B.line(x0, ceil, rx, ceil, z, t * 0.4f, muted, 0.28f);
                B.line(x0, yRule, rx, yRule, z, t, ice, 0.66f);
                // One tooth every 0.26 MARK, at least 7 teeth; every fifth is taller and hot.
                // Teeth grow toward the ceiling because the rule is at the larger y.
                final int n = Math.max(6, Math.round((rx - x0) / (MARK * u * 0.26f)));
                for (int i = 0; i <= n; i++) {
                    final float x = x0 + (rx - x0) * i / (float) n;
                    B.line(x, yRule, x, yRule - MARK * u * (i % 5 == 0 ? 0.30f : 0.13f), z, t * 0.4f, i % 5 == 0 ? hot : muted, i % 5 == 0 ? 0.50f : 0.18f);
                }
                B.line(rx, ceil, rx, yRule, z, t * 0.4f, muted, 0.30f);
                B.line(hx, mid, hx + head, mid, z, t * 1.6f, hot, Math.max(a, 0.82f));
            }
            case "mini" -> { // hex caps at both ends and a hot hex as the lead
                // Hex caps of radius r sit inside both ends of the bar, so the rules are shortened
                // by r at each end.
                final float r = MARK * u * 0.30f;
                B.line(x0 + r, ceil, rx - r, ceil, z, t * 0.4f, muted, 0.28f);
                B.line(x0 + r, yRule, rx - r, yRule, z, t, ice, 0.68f);
                hex(B, x0 + r, (ceil + yRule) * 0.5f, r, z, t * 0.6f, muted, 0.34f);
                hex(B, rx - r, (ceil + yRule) * 0.5f, r, z, t * 0.6f, muted, 0.34f);
                hex(B, hx + head * 0.5f, mid, MARK * u * 0.34f, z, t * 0.9f, hot, Math.max(a, 0.85f));
            }
            case "ginsu" -> { // stepped ceiling, rim-coloured rule
                // The ceiling step is GINSU_STEP·u but never more than the bar's corner cut.
                final float st = Math.min(GINSU_STEP * u, cc);
                B.line(x0, ceil, rx - st, ceil, z, t * 0.4f, muted, 0.30f);
                B.line(rx - st, ceil, rx, ceil + st, z, t * 0.4f, muted, 0.30f);
                B.line(x0, yRule, rx, yRule, z, t, rim, 0.55f);
                B.line(rx, yRule, rx, yRule - MARK * u * 0.5f, z, t * 0.6f, rim, 0.45f);
                B.line(hx, mid, hx + head, mid, z, t * 2.2f, hot, Math.max(a, 0.92f));
            }
            case "relay", "draft" -> { // chamfers at both ends of the rule
                // These chamfers are 1.4 times the bar's corner cut, at both ends of the rule and
                // at the top-left.
                final float d = cc * 1.4f;
                B.line(x0 + d, ceil, rx - d, ceil, z, t * 0.4f, muted, 0.28f);
                B.line(x0, ceil + d, x0 + d, ceil, z, t * 0.4f, muted, 0.28f);
                B.line(x0 + d, yRule, rx - d, yRule, z, t, ice, 0.70f);
                B.line(x0, yRule - d, x0 + d, yRule, z, t, ice, 0.70f);
                B.line(rx - d, yRule, rx, yRule - d, z, t, ice, 0.70f);
                B.line(rx, yRule - d, rx, ceil + d, z, t * 0.45f, muted, 0.30f);
                B.line(hx, mid, hx + head, mid, z, t * 1.8f, hot, Math.max(a, 0.85f));
            }
            default -> cutTitleBar(B, x0, ceil, rx, yRule, mid, hx, head, cc, t, ice, muted, rim, hot, a);
        }
    }

    /**
     * Cut corners at the left of the ceiling and the rule, a rim-coloured closing line at rx, and
     * the hot lead across mid band; every style except nano, raptor, shotgun, scan, mini, ginsu,
     * relay and draft ends here.
     */
    private static void cutTitleBar(final OmegaMesh.Builder B, final float x0, final float ceil, final float rx,
            final float yRule, final float mid, final float hx, final float head, final float cc,
            final float t, final int ice, final int muted, final int rim, final int hot, final float a) {
        final float z = Z_HEAD;
        B.line(x0 + cc, ceil, rx, ceil, z, t * 0.4f, muted, 0.28f);
        B.line(x0, ceil + cc, x0 + cc, ceil, z, t * 0.4f, muted, 0.28f);
        B.line(x0 + cc, yRule, rx, yRule, z, t, ice, 0.70f);
        B.line(x0, yRule - cc, x0 + cc, yRule, z, t, ice, 0.70f);
        B.line(rx, yRule, rx, ceil, z, t * 0.45f, rim, 0.38f);
        B.line(hx, mid, hx + head, mid, z, t * 1.8f, hot, Math.max(a, 0.85f));
    }

    // ---------- mark slot: calm glyph at level 0, alarm glyph above --------------------------------

    private static void mark(final OmegaMesh.Builder B, final String k, final float x1, final float yTop, final float yRule,
            final int lv, final float t, final float u, final int ice, final int muted, final int hot, final float a) {
        // Glyph half-size s = 0.46 MARK and centre 0.95 MARK inside the right edge: u = 1, x1 = 55
        // gives s = 2.944 and cx = 48.92.
        final float s = MARK * u * 0.46f;
        final float cx = x1 - MARK * u * 0.95f;
        final float cy = (yTop + yRule) * 0.5f, z = Z_MARK;
        // At level 0 the mark draws a calm glyph in ice and muted and returns before the alarm
        // switch; only nano and mini have their own calm glyph.
        if (lv == 0) {
            switch (k) {
                case "nano" -> {
                    for (int i = 0; i < 3; i++) {
                        // Two rows of three dots 0.6s apart, the upper row brighter than the
                        // lower.
                        dot(B, cx - s * 0.6f + i * s * 0.6f, cy - s * 0.38f, z, s * 0.34f, ice, 0.70f);
                        dot(B, cx - s * 0.6f + i * s * 0.6f, cy + s * 0.38f, z, s * 0.34f, muted, 0.38f);
                    }
                }
                case "mini" -> hex(B, cx, cy, s * 0.82f, z, t * 0.8f, ice, 0.72f);
                default -> {
                    // Two bars, the lower one shorter and muted.
                    B.line(cx - s, cy - s * 0.42f, cx + s, cy - s * 0.42f, z, t * 1.5f, ice, 0.78f);
                    B.line(cx - s, cy + s * 0.42f, cx + s * 0.3f, cy + s * 0.42f, z, t * 1.5f, muted, 0.42f);
                }
            }
            return;
        }
        // Levels 1 and 2: nano, mini and raptor have their own alarm glyphs; every other key,
        // listed or not, draws alarmMark.
        switch (k) {
            case "nano" -> { // dotted triangle
                final int n = 4;
                // Two sides of five dots each run from the apex at cy − s out to ±0.92s, 1.72s
                // lower; at i = 0 both dots land on the apex.
                for (int i = 0; i <= n; i++) {
                    final float f = (float) i / n;
                    final float half = s * 0.92f * f;
                    final float y = cy - s + s * 1.72f * f;
                    dot(B, cx - half, y, z, s * 0.3f, hot, a);
                    dot(B, cx + half, y, z, s * 0.3f, hot, a);
                }
                // A base row of five dots spans 1.84s at cy + 0.72s, the same level as the sides'
                // last dots.
                for (int i = 0; i <= n; i++) {
                    dot(B, cx - s * 0.92f + s * 1.84f * i / n, cy + s * 0.72f, z, s * 0.3f, hot, a);
                }
            }
            case "mini" -> {
                hex(B, cx, cy, s, z, t, hot, a);
                // At crit a second hex at 0.54 of the size sits inside the first.
                if (lv >= 2) {
                    hex(B, cx, cy, s * 0.54f, z, t * 0.75f, hot, 0.58f);
                }
            }
            case "raptor" -> {
                tri(B, cx, cy, s, t, hot, a);
                if (lv >= 2) { // bracket pair around the triangle
                    // Each bracket stands 1.4s from the centre, and its short arms point back
                    // toward the triangle.
                    for (int sgn = -1; sgn <= 1; sgn += 2) {
                        final float bx = cx + sgn * s * 1.4f;
                        B.line(bx, cy - s, bx, cy + s, z, t * 0.8f, ice, 0.68f);
                        B.line(bx, cy - s, bx - sgn * s * 0.42f, cy - s, z, t * 0.8f, ice, 0.68f);
                        B.line(bx, cy + s, bx - sgn * s * 0.42f, cy + s, z, t * 0.8f, ice, 0.68f);
                    }
                }
            }
            case "relay" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "draft" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "apex" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "clean" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "plain" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "ghost" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            case "monocle" -> {
                alarmMark(B, cx, cy, s, lv, t, hot, a);
            }
            default -> alarmMark(B, cx, cy, s, lv, t, hot, a);
        }
    }

    /**
     * Hot triangle at every alarm level; at crit a smaller inner triangle and a V below are added.
     */
    private static void alarmMark(final OmegaMesh.Builder B, final float cx, final float cy, final float s,
            final int lv, final float t, final int hot, final float a) {
        tri(B, cx, cy, s, t, hot, a);
        if (lv >= 2) { // inner triangle and a V below
            // The inner triangle at 0.54 size is shifted down by 0.54 × 0.24 s so it sits lower
            // inside the outer one, toward its base.
            tri(B, cx, cy + s * 0.54f * 0.24f, s * 0.54f, t * 0.75f, hot, 0.58f);
            // The V's point lies 1.3s below the centre, with arms rising 0.34s to each side.
            final float cyk = cy + s * 1.3f;
            B.line(cx - s * 0.62f, cyk - s * 0.34f, cx, cyk, Z_MARK, t, hot, a);
            B.line(cx, cyk, cx + s * 0.62f, cyk - s * 0.34f, Z_MARK, t, hot, a);
        }
    }

    // ---------- body -------------------------------------------------------------------------------

    private static void body(final OmegaMesh.Builder B, final int fam, final int kind, final float x0, final float x1, final float y0,
            final float y1, final float w, final float h, final int lv, final float t, final float u, final int ice, final int muted,
            final int rim, final int hot, final float a) {
        // Report and ordnance tiles, and any kind not listed, draw no body glyphs. y0 and y1 here
        // are the padded box edges, while w and h are the clamped data box.
        switch (kind) {
            case KIND_FAULT -> { // four level ticks; the current level is lit
                // Four ticks at the left edge of the padded box: h = 40, u = 1 puts them at y
                // −16.8, −5.6, 5.6 and 16.8. lv is 0–2, so the lit tick is one of the first three.
                final float bx = x0 + PAD * u;
                final int n = 4;
                for (int i = 0; i < n; i++) {
                    final float y = y0 + (y1 - y0) * (i + 0.5f) / n;
                    ink(B, fam, bx, y, bx + MARK * u * 0.30f, y, Z_HEAD, t * 0.8f, i == lv ? hot : muted, i == lv ? a : 0.28f);
                }
            }
            case KIND_OVERRIDE -> { // side bar plus a rule between the two rows
                // The bar lane runs from 0.6 PAD inside the plate edge to 0.3 PAD left of the data
                // box: with u = 1 that is −w/2 − 3.56 to −w/2 − 0.72, a lane 2.84 wide.
                bar(B, fam, x0 + PAD * u * 0.6f, -w / 2.0f - PAD * u * 0.3f, y0 + PAD * u * 0.3f,
                        y1 - PAD * u * 0.3f, Z_HEAD, t, hot, Math.max(a, 0.85f), ice, u);
                // rowY(1, 2, h) is 0, so the rule splits the box into two equal rows.
                final float mid = rowY(1, 2, h);
                ink(B, fam, -w / 2.0f, mid, w / 2.0f, mid, Z_HEAD, t * 0.4f, muted, 0.26f);
            }
            case KIND_VALUE -> { // corner ticks and a stack of chevrons on the right
                final float lane = GAP * u;
                // Arms run outward from each data-box corner into the margin, limited to 42% of
                // the side gap or 26% of the box size.
                final float armX = Math.min(lane * 0.42f, w * 0.26f);
                final float armY = Math.min(PAD * u * 0.62f, h * 0.26f);
                for (int q = 0; q < 4; q++) {
                    final float cx = ((q & 1) == 0) ? -w / 2.0f : w / 2.0f;
                    final float cy = ((q & 2) == 0) ? -h / 2.0f : h / 2.0f;
                    final float sx = ((q & 1) == 0) ? -1.0f : 1.0f;
                    final float sy = ((q & 2) == 0) ? -1.0f : 1.0f;
                    ink(B, fam, cx, cy, cx + sx * armX, cy, Z_HEAD, t * 0.8f, ice, 0.62f);
                    ink(B, fam, cx, cy, cx, cy + sy * armY, Z_HEAD, t * 0.8f, ice, 0.62f);
                }
                // Chevrons sit in the right margin, 0.28 of the gap outside the plate's right edge
                // moved inward, i.e. at x1 − 1.4u.
                final float cxv = x1 - lane * 0.28f;
                final int n = 3;
                // Three chevrons centred on y = 0: h = 40, u = 1 gives pitch min(3.328, 14.13) =
                // 3.328, so centres at −3.328, 0 and 3.328.
                final float pitch = Math.min(MARK * u * 0.52f, (h + PAD * u) / n);
                // The size fits the lane and the pitch: u = 1 gives min(1.92, 1.3, 2.86) = 1.3.
                final float rv = Math.min(Math.min(MARK * u * 0.3f, lane * 0.26f), pitch * 0.86f);
                final float top = -pitch * (n - 1) * 0.5f;
                for (int i = 0; i < n; i++) {
                    // Alpha fades down the stack as a, 0.74a and 0.48a.
                    chevron(B, fam, cxv, top + i * pitch, rv, Z_MARK, t * 0.85f, hot, a * (1.0f - i * 0.26f));
                }
            }
            case KIND_COUNT -> { // two rows split into label and value columns
                final float mid = rowY(1, 2, h);
                // Row rule at y = 0 in rim colour, then the value divider at splitX, inset 0.4 PAD
                // from the padded box top and bottom.
                ink(B, fam, -w / 2.0f, mid, w / 2.0f, mid, Z_HEAD, t * 0.45f, rim, 0.38f);
                final float sx = splitX(w);
                ink(B, fam, sx, y0 + PAD * u * 0.4f, sx, y1 - PAD * u * 0.4f, Z_HEAD, t * 0.45f, muted, 0.34f);
                for (int r = 0; r < 2; r++) {
                    // Row centres are a quarter of h from the middle: h = 40 gives −10 and 10; the
                    // first row's marker is hot, the second muted.
                    final float cy = rowY(r, 2, h) + rowHeight(2, h) * 0.5f;
                    final float bx = x0 + PAD * u;
                    ink(B, fam, bx, cy, bx + MARK * u * 0.3f, cy, Z_HEAD, t * 1.4f, r == 0 ? hot : muted, r == 0 ? a : 0.34f);
                }
            }
            default -> {
            }
        }
    }

    // =============================================================================================
    // 5. Accessory strip
    // =============================================================================================

    private static void strip(final OmegaMesh.Builder B, final int fam, final int kind, final float x0, final float x1,
            final float yTop, final float yBot, final int lv, final float fill, final float stateW, final float t,
            final float u, final int ice, final int muted, final int rim, final int hot, final float a) {
        // Both ends are inset 1.4 PAD inside the plate, so with u = 1 the strip content runs from
        // x0 + 3.36 to x1 − 3.36. build only calls this when the strip height is non-zero, so only
        // report, count, fault and ordnance tiles reach it.
        final float inset = PAD * u * 1.4f;
        final float left = x0 + inset, right = x1 - inset;
        // Report and count strips hold only the progress bar, centred in the strip, and return
        // before the serial row.
        if (kind == KIND_REPORT || kind == KIND_COUNT) {
            progressBar(B, fam, left, right, (yTop + yBot) * 0.5f, fill,
                    t, u, ice, muted, hot, a);
            return;
        }
        // The first DIAG_ROW units form the glyph row: with u = 1 its centre is 4.2 below the
        // strip top and the glyph half-height is 2.52.
        final float rowBot = yTop + DIAG_ROW * u;
        final float cy = (yTop + rowBot) * 0.5f;
        final float half = DIAG_ROW * u * 0.30f;
        if (kind == KIND_FAULT) { // chip, bus with level taps, optional state box
            // Chip width is 1.5 MARK, capped at 28% of the strip width; its left edge starts 0.3
            // MARK inside the strip.
            final float bw = Math.min(MARK * u * 1.5f, (right - left) * 0.28f);
            final float cx = left + bw * 0.5f + MARK * u * 0.30f;
            // The chip turns hot at levels 1 and 2 and stays ice with alpha 0.7 at level 0.
            chip(B, fam, cx, cy, bw * 0.5f, half, t, lv >= 1 ? hot : ice, lv >= 1 ? a : 0.7f, muted);
            float boxL = right;
            // With no state width the box is skipped and the bus runs to the right inset edge;
            // stateBox returns its own left edge so the bus stops before it.
            if (stateW > 0.0f) {
                boxL = stateBox(B, fam, right, stateW, cy, half, t, u, hot, Math.max(a, 0.92f), ice);
            }
            final float bus = cx + bw * 0.5f + MARK * u * 0.30f;
            // The bus always reaches at least 0.3 MARK past its start, even when the state box
            // leaves less room.
            final float busR = Math.max(bus + MARK * u * 0.30f, boxL - MARK * u * 0.34f);
            ink(B, fam, bus, cy, busR, cy, Z_HEAD, t * 0.5f, muted, 0.34f);
            final int taps = 3;
            // Three taps at quarter points of the bus; tap i is lit when i ≤ lv, so level 0 lights
            // none and level 2 lights two.
            for (int i = 1; i <= taps; i++) {
                final float x = bus + (busR - bus) * i / (taps + 1.0f);
                ink(B, fam, x, cy, x, cy - half * 0.62f, Z_HEAD, t * 0.5f, i <= lv ? hot : muted, i <= lv ? a : 0.26f);
            }
        } else { // four rounds; spent ones are crossed out
            // Rounds are 1.35 MARK apart at most, shrunk so four fit in the strip; each takes 72%
            // of its pitch.
            final float pitch = Math.min(MARK * u * 1.35f, (right - left) / ROUNDS);
            final float rw = pitch * 0.72f;
            for (int i = 0; i < ROUNDS; i++) {
                final float lx = left + i * pitch;
                // lv + 1 rounds are crossed out from the left: one at level 0, two at level 1,
                // three at level 2.
                final boolean dead = i < Math.min(ROUNDS, lv + 1);
                round(B, fam, lx, lx + rw, cy, half * 0.58f, t, dead ? hot : ice, dead ? a : 0.52f);
                if (dead) {
                    ink(B, fam, lx, cy - half * 0.58f, lx + rw, cy + half * 0.58f, Z_MARK, t * 0.8f, hot, a);
                    ink(B, fam, lx, cy + half * 0.58f, lx + rw, cy - half * 0.58f, Z_MARK, t * 0.8f, hot, a);
                }
            }
        }
        // Serial ticks sit centred in the rest of the strip below the glyph row: with u = 1 and a
        // 13-high strip that is 10.7 below the strip top.
        serial(B, fam, left, right, (rowBot + yBot) * 0.5f, t, u, muted, rim);
    }

    // progress track of 16 cells with a value field at the right end
    private static void progressBar(final OmegaMesh.Builder B, final int fam, final float x0, final float x1, final float cy,
            final float fill, final float t, final float u, final int ice, final int muted, final int hot, final float a) {
        // fill is clamped to 0–1 before use; strip() passes it unchanged.
        final float f = fill < 0 ? 0 : (fill > 1 ? 1 : fill);
        // The value field takes 2.6 MARK, at most 30% of the width, at the right end; the track
        // stops 0.34 MARK before it.
        final float fieldW = Math.min(MARK * u * 2.6f, (x1 - x0) * 0.30f);
        final float fieldL = x1 - fieldW, trackR = fieldL - MARK * u * 0.34f;
        final float hh = MARK * u * 0.30f;
        // End stops mark both ends of the track.
        ink(B, fam, x0, cy - hh, x0, cy + hh, Z_HEAD, t * 0.70f, muted, 0.46f);
        ink(B, fam, trackR, cy - hh, trackR, cy + hh, Z_HEAD, t * 0.70f, muted, 0.46f);
        final float span = Math.max(1.0f, trackR - x0);
        // Lit cells are rounded: fill 0.5 lights 8 of 16, 0.03 lights round(0.48) = 0, and 1
        // lights all 16.
        final int teeth = BAR_CELLS, lit = Math.round(f * teeth);
        for (int i = 0; i < teeth; i++) {
            // Each cell covers the first 70% of its slot, leaving a gap before the next.
            final float sx = x0 + span * i / teeth, ex = x0 + span * (i + 0.7f) / teeth;
            final boolean on = i < lit;
            if (fam == FAM_DOTS) {
                dot(B, (sx + ex) * 0.5f, cy, Z_HEAD, hh * 1.1f, on ? hot : muted, on ? a : 0.16000001f);
            } else if (fam == FAM_HEX) {
                hex(B, (sx + ex) * 0.5f, cy, hh * 0.62f, Z_HEAD, t * 0.7f, on ? hot : muted, on ? a : 0.16000001f);
            } else {
                B.line(sx, cy, ex, cy, Z_HEAD, hh * 1.5f, on ? hot : muted, on ? a : 0.16000001f);
            }
        }
        // The field outline is 3 hh tall, in the family's shape, with fixed alpha 0.6 in ice.
        fieldBox(B, fam, fieldL, cy - hh * 1.5f, x1, cy + hh * 1.5f, t, u, ice, 0.60f);
    }

    // serial strip: SERIAL_BITS drawn as four groups of eight ticks
    private static void serial(final OmegaMesh.Builder B, final int fam, final float x0, final float x1, final float cy,
            final float t, final float u, final int muted, final int rim) {
        // 32 ticks in four groups, separated by gaps of 0.34 MARK; for u = 1 the three gaps take
        // 6.528 of the width.
        final int total = SERIAL_GROUPS * SERIAL_PER_GROUP;
        final float gap = MARK * u * 0.34f;
        final float span = x1 - x0 - gap * (SERIAL_GROUPS - 1);
        // A strip narrower than the three gaps draws no serial at all.
        if (span <= 0) {
            return;
        }
        final float pitch = span / total;
        final float tall = MARK * u * 0.30f;
        final float z = Z_HEAD;
        for (int g = 0; g < SERIAL_GROUPS; g++) {
            final float gx = x0 + g * (SERIAL_PER_GROUP * pitch + gap);
            for (int i = 0; i < SERIAL_PER_GROUP; i++) {
                final int bit = g * SERIAL_PER_GROUP + i;
                // Bit 0 is the int's top bit, so ticks read SERIAL_BITS left to right, most
                // significant bit first; set bits give tall rim-coloured ticks, clear bits short
                // muted ones.
                final boolean hi = ((SERIAL_BITS >>> (31 - bit)) & 1) != 0;
                final float x = gx + i * pitch, len = hi ? tall : tall * 0.46f;
                if (fam == FAM_DOTS) {
                    dot(B, x, cy, z, hi ? tall * 0.6f : tall * 0.34f, hi ? rim : muted, hi ? 0.52f : 0.26f);
                } else {
                    B.line(x, cy - len * 0.5f, x, cy + len * 0.5f, z, t * 0.42f, hi ? rim : muted, hi ? 0.55f : 0.26f);
                }
            }
            // The hairline runs from the first to the last tick of the group, 0.74 of a tall tick
            // below the centre.
            B.line(gx, cy + tall * 0.74f, gx + (SERIAL_PER_GROUP - 1) * pitch, cy + tall * 0.74f, z, t * 0.30f, muted, 0.20f); // hairline under each group
        }
    }

    /** Box for the state label at the right end of the strip, with a lead-in tick; returns its left edge. */
    private static float stateBox(final OmegaMesh.Builder B, final int fam, final float right, final float stateW,
            final float cy, final float half, final float t, final float u, final int hot, final float a, final int ice) {
        // The box hugs the right edge and is stateW plus STATE_PAD·u on each side wide: u = 1,
        // stateW = 20 gives a width of 23.6. Its half-height is at most 0.52 MARK.
        final float boxR = right, boxL = boxR - stateW - STATE_PAD * u * 2.0f;
        final float hh = Math.min(half, MARK * u * 0.52f);
        fieldBox(B, fam, boxL, cy - hh, boxR, cy + hh, t * 1.15f, u, hot, a);
        // A short ice lead-in tick ends at the box's left edge.
        ink(B, fam, boxL - MARK * u * 0.26f, cy, boxL, cy, Z_MARK, t * 0.6f, ice, 0.46f);
        return boxL;
    }

    // field outline in the family's shape
    private static void fieldBox(final OmegaMesh.Builder B, final int fam, final float x0, final float y0, final float x1, final float y1,
            final float t, final float u, final int c, final float a) {
        // Every family draws the field at Z_MARK, in the colour and alpha the caller passes.
        final float z = Z_MARK;
        switch (fam) {
            case FAM_DOTS -> {
                // Dots only mark the corners: a dot at each corner and a smaller, dimmer one
                // inward along the horizontal edge.
                final float r = MARK * u * 0.17f, dx = Math.min((x1 - x0) * 0.28f, MARK * u * 0.40f);
                for (int q = 0; q < 4; q++) {
                    final float px = ((q & 1) == 0) ? x0 : x1, py = ((q & 2) == 0) ? y0 : y1;
                    final float sx = ((q & 1) == 0) ? 1.0f : -1.0f;
                    dot(B, px, py, z, r, c, a);
                    dot(B, px + sx * dx, py, z, r * 0.74f, c, a * 0.58f);
                }
            }
            case FAM_HEX -> {
                // An elongated hexagon like the mini plate, with bevel depth capped at half the
                // height and 22% of the width.
                final float e = Math.min((y1 - y0) * 0.5f, (x1 - x0) * 0.22f);
                final float mid = (y0 + y1) * 0.5f;
                float[][] p = { { x0 + e, y0 }, { x1 - e, y0 }, { x1 - e, y0 }, { x1, mid }, { x1, mid }, { x1 - e, y1 },
                        { x1 - e, y1 }, { x0 + e, y1 }, { x0 + e, y1 }, { x0, mid }, { x0, mid }, { x0 + e, y0 } };
                stroke(B, p, z, t, c, a);
            }
            case FAM_BRACKET -> {
                // Full vertical sides with short horizontal arms at each corner, at most 26% of
                // the width.
                final float arm = Math.min((x1 - x0) * 0.26f, MARK * u * 0.40f);
                B.line(x0, y0, x0, y1, z, t, c, a);
                B.line(x1, y0, x1, y1, z, t, c, a);
                B.line(x0, y0, x0 + arm, y0, z, t, c, a);
                B.line(x0, y1, x0 + arm, y1, z, t, c, a);
                B.line(x1, y0, x1 - arm, y0, z, t, c, a);
                B.line(x1, y1, x1 - arm, y1, z, t, c, a);
            }
            case FAM_TRI -> {
                final float cc = Math.min((y1 - y0) * 0.34f, (x1 - x0) * 0.16f);
                stroke(B, cutBox(x0, y0, x1, y1, cc), z, t, c, a);
            }
            case FAM_COMB -> { // cut box with teeth along the bottom edge
                stroke(B, cutBox(x0, y0, x1, y1, Math.min((y1 - y0) * 0.22f, (x1 - x0) * 0.1f)), z, t, c, a);
                // One tooth about every 2.4 strokes (at least 3 units apart), at least 4 teeth;
                // every fourth is twice as long and brighter.
                final int n = Math.max(3, Math.round((x1 - x0) / Math.max(t * 2.4f, 3.0f)));
                for (int i = 0; i <= n; i++) {
                    final float x = x0 + (x1 - x0) * i / n;
                    B.line(x, y1, x, y1 - (i % 4 == 0 ? t * 1.4f : t * 0.7f), z, t * 0.35f, c,
                            i % 4 == 0 ? a * 0.7f : a * 0.34f);
                }
            }
            default -> {
                final float cc = Math.min((y1 - y0) * 0.30f, (x1 - x0) * 0.12f);
                stroke(B, cutBox(x0, y0, x1, y1, cc), z, t, c, a);
            }
        }
    }

    // =============================================================================================
    // 6. The pip row — five cells counted from the right edge
    // =============================================================================================

    private static void pipRow(final OmegaMesh.Builder B, final String k, final int kind, final float x0, final float x1,
            final float yTop, final float yBot, final int lv, final float t, final float u, final int muted, final int hot) {
        // room leaves 4.8u of margin; the pitch is 0.54 MARK + 0.55 PAD, shrunk to fit five: width
        // 110 at u = 1 gives pitch min(4.776, 21.04) = 4.776 and pip width 3.534.
        final float room = x1 - x0 - 4.8f * u;
        final float pitch = Math.min(MARK * u * 0.54f + PAD * u * 0.55f, room / PIP_SLOTS);
        final float pw = pitch * 0.74f;
        final float y = (yTop + yBot) * 0.5f, z = Z_MARK;
        final float right = x1 - PAD * u;
        // Fault tiles count down as severity rises (4, 3, 2 lit for levels 0, 1, 2); every other
        // kind counts up (1, 2, 3).
        final int on = kind == KIND_FAULT ? Math.max(0, PIP_SLOTS - (lv + 1)) : Math.min(PIP_SLOTS, lv + 1);
        // underline tray for every style but nano and raptor
        if (!"nano".equals(k) && !"raptor".equals(k)) {
            // The tray spans all five slots just below the pips, at z 0.
            B.line(right - PIP_SLOTS * pitch, y + pw * 0.62f, right, y + pw * 0.62f, 0.0f, t * 0.40f, muted, 0.24f);
        }
        for (int i = 0; i < PIP_SLOTS; i++) {
            final boolean lit = i < on;
            final int c = lit ? hot : muted;
            final float a = lit ? A_HOT : 0.16000001f;
            // Each pip's right end is at x and it extends pw to the left, so cell 0 is the
            // rightmost and lit cells fill from the right.
            final float x = right - i * pitch;
            switch (k) {
                // Styles other than nano, shotgun, scan, mini, raptor and ginsu draw a plain dash.
                case "nano" -> dot(B, x - pw * 0.5f, y, z, MARK * u * 0.19f, c, a);
                case "shotgun" -> { // triangle
                    final float r = pw * 0.5f;
                    B.line(x, y + r * 0.72f, x - r, y - r, z, t * 0.8f, c, a);
                    B.line(x - r, y - r, x - r * 2.0f, y + r * 0.72f, z, t * 0.8f, c, a);
                    B.line(x - r * 2.0f, y + r * 0.72f, x, y + r * 0.72f, z, t * 0.8f, c, a);
                }
                case "scan" -> { // three short bars
                    for (int j = 0; j < 3; j++) {
                        final float xx = x - pw + pw * j * 0.5f;
                        B.line(xx, y - pw * 0.34f, xx, y + pw * 0.34f, z, t * 0.7f, c, a);
                    }
                }
                case "mini" -> hex(B, x - pw * 0.5f, y, pw * 0.44f, z, t * 0.8f, c, a);
                case "raptor" -> { // open box
                    B.line(x - pw, y - pw * 0.34f, x, y - pw * 0.34f, z, t * 0.8f, c, a);
                    B.line(x - pw, y + pw * 0.34f, x, y + pw * 0.34f, z, t * 0.8f, c, a);
                    B.line(x - pw, y - pw * 0.34f, x - pw, y + pw * 0.34f, z, t * 0.8f, c, a);
                    B.line(x, y - pw * 0.34f, x, y + pw * 0.34f, z, t * 0.8f, c, a);
                }
                // The ginsu dash stops 0.18 pw short of the slot's right end and is a little
                // thicker than the others.
                case "ginsu" -> B.line(x - pw, y, x - pw * 0.18f, y, z, t * 2.4f, c, a); // shortened dash
                case "relay" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "draft" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "apex" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "clean" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "plain" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "ghost" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                case "monocle" -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
                default -> B.line(x - pw, y, x, y, z, t * 2.2f, c, a); // dash
            }
        }
    }

    // =============================================================================================
    // 7. Shared glyphs
    // =============================================================================================

    /** One stroke from {@code (x0,y0)} to {@code (x1,y1)} in the family's ink: a dot train, a toothed comb line, or a plain line. */
    private static void ink(final OmegaMesh.Builder B, final int fam, final float x0, final float y0, final float x1, final float y1,
            final float z, final float t, final int c, final float a) {
        // The same endpoints yield a dotted, toothed or plain stroke depending on the family,
        // which keeps body and strip glyphs in one vocabulary.
        final float len = (float) Math.hypot(x1 - x0, y1 - y0);
        if (fam == FAM_DOTS) {
            // The step is at least 2.2t and at least a ninth of the length, so a dotted stroke has
            // at most about ten dots: length 20 with t = 1 gives step 2.22 and n = 9, i.e. 10 dots
            // including both ends.
            final float step = Math.max(t * 2.2f, len / 9.0f);
            final int n = Math.max(1, Math.round(len / step));
            for (int i = 0; i <= n; i++) {
                dot(B, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, z, t * 1.5f, c, a);
            }
        } else if (fam == FAM_COMB) { // thin spine with perpendicular teeth, every fourth long
            B.line(x0, y0, x1, y1, z, t * 0.5f, c, a * 0.7f);
            // A near-zero length zeroes the direction, so teeth collapse onto the spine instead of
            // dividing by zero.
            final float ux = len < 1e-3f ? 0.0f : (x1 - x0) / len, uy = len < 1e-3f ? 0.0f : (y1 - y0) / len;
            // Teeth come every 2.4t or at least 3.4 units, with at least 3; each is turned 90°
            // from the stroke, with every fourth at full length and full alpha.
            final int n = Math.max(2, Math.round(len / Math.max(t * 2.4f, 3.4f)));
            for (int i = 0; i <= n; i++) {
                final float px = x0 + (x1 - x0) * i / n, py = y0 + (y1 - y0) * i / n;
                final float d = (i % 4 == 0 ? 1.0f : 0.55f) * t;
                B.line(px, py, px - uy * d, py + ux * d, z, t * 0.45f, c, i % 4 == 0 ? a : a * 0.5f);
            }
        } else {
            B.line(x0, y0, x1, y1, z, t, c, a);
        }
    }

    /** A vertical bar between {@code xa} and {@code xb}, drawn in the family's shape. */
    private static void bar(final OmegaMesh.Builder B, final int fam, final float xa, final float xb, final float y0, final float y1,
            final float z, final float t, final int c, final float a, final int ice, final float u) {
        // lane is at least t wide; the bar is up to 0.34 MARK and 60% of the lane.
        final float lane = Math.max(t, xb - xa);
        final float wdt = Math.min(MARK * u * 0.34f, lane * 0.60f);
        // Families whose glyphs have size pad the ends so the end glyphs stay inside y0..y1.
        final float vpad = switch (fam) {
            case FAM_DOTS -> wdt * 0.50f;
            case FAM_HEX -> wdt * 0.62f + t * 0.4f;
            case FAM_TRI -> wdt * 0.80f;
            default -> 0.0f;
        };
        float ya = y0 + vpad, yb = y1 - vpad;
        if (yb < ya) { // too short for the padding: collapse to the midpoint
            ya = (y0 + y1) * 0.5f;
            yb = ya;
        }
        switch (fam) {
            case FAM_DOTS -> {
                // At least 3 dots, spaced about one bar width apart.
                final int n = Math.max(2, Math.round((yb - ya) / Math.max(wdt, 1.0f)));
                for (int i = 0; i <= n; i++) {
                    dot(B, xa + wdt * 0.5f, ya + (yb - ya) * i / n, z, wdt, c, a);
                }
            }
            case FAM_HEX -> {
                // A hex with vertices at 30° + 60°k is 2 × 0.866 r wide, so r ≤ lane / (2 × 0.87)
                // keeps it inside the lane.
                final float r = Math.min(wdt * 0.62f, lane * 0.5f / 0.87f);
                final int n = Math.max(1, Math.round((yb - ya) / Math.max(1.0f, r * 1.9f)));
                for (int i = 0; i <= n; i++) {
                    hex(B, (xa + xb) * 0.5f, ya + (yb - ya) * i / n, r, z, t * 0.8f, c, a);
                }
            }
            case FAM_BRACKET -> {
                // The bracket's feet reach at most the full lane width.
                final float hx = Math.min(wdt * 1.6f, xb - xa);
                B.line(xa, ya, xa, yb, z, t, c, a);
                B.line(xa, ya, xa + hx, ya, z, t, c, a);
                B.line(xa, yb, xa + hx, yb, z, t, c, a);
            }
            case FAM_TRI -> {
                // A triangle is 2 × 0.92 r wide, hence the 0.92 limit; each one is centred in one
                // of n equal slots.
                final float r = Math.min(wdt * 0.80f, lane * 0.5f / 0.92f);
                final int n = Math.max(1, Math.round((yb - ya) / Math.max(1.0f, r * 2.4f)));
                for (int i = 0; i < n; i++) {
                    final float cy = ya + (yb - ya) * (i + 0.5f) / n;
                    tri(B, (xa + xb) * 0.5f, cy, r, t * 0.8f, c, a);
                }
            }
            case FAM_COMB -> { // spine with ruler ticks
                B.line(xa, ya, xa, yb, z, t * 0.7f, c, a);
                // Ruler ticks every 2.4t or at least 3 units; every fourth reaches the lane's
                // right edge in the given colour, the rest half way in ice.
                final int n = Math.max(3, Math.round((yb - ya) / Math.max(t * 2.4f, 3.0f)));
                for (int i = 0; i <= n; i++) {
                    final float cy = ya + (yb - ya) * i / n;
                    B.line(xa, cy, xa + (xb - xa) * (i % 4 == 0 ? 1.0f : 0.5f), cy, z, t * 0.45f, i % 4 == 0 ? c : ice, i % 4 == 0 ? a : a * 0.4f);
                }
            }
            // Plain families draw one line as wide as the bar, down its centre.
            default -> B.line(xa + wdt * 0.5f, ya, xa + wdt * 0.5f, yb, z, wdt, c, a);
        }
    }

    /** A downward chevron in the family's shape. */
    private static void chevron(final OmegaMesh.Builder B, final int fam, final float cx, final float cy, final float r,
            final float z, final float t, final int c, final float a) {
        if (fam == FAM_DOTS) {
            // Three dots per arm from the outer ends down to the tip at cy + 0.5r; both arms place
            // a dot on the tip.
            for (int i = 0; i <= 2; i++) {
                final float f = i / 2.0f;
                dot(B, cx - r + r * f, cy - r * 0.5f + r * f, z, t * 1.6f, c, a);
                dot(B, cx + r - r * f, cy - r * 0.5f + r * f, z, t * 1.6f, c, a);
            }
        } else if (fam == FAM_HEX) {
            // The hex family uses a hex at 0.72r in place of a chevron.
            hex(B, cx, cy, r * 0.72f, z, t * 0.8f, c, a);
        } else {
            B.line(cx - r, cy - r * 0.5f, cx, cy + r * 0.5f, z, t, c, a);
            B.line(cx, cy + r * 0.5f, cx + r, cy - r * 0.5f, z, t, c, a);
        }
    }

    /** A chip outline in the family's shape with three pins on each side. */
    private static void chip(final OmegaMesh.Builder B, final int fam, final float cx, final float cy, final float hw,
            final float hh, final float t, final int c, final float a, final int muted) {
        // Outline by family; the dots and comb families fall through to the cut box, whose corner
        // cut is 34% of the smaller half-size.
        switch (fam) {
            case FAM_HEX -> hex(B, cx, cy, Math.min(hw, hh) * 1.15f, Z_HEAD, t, c, a);
            case FAM_BRACKET -> {
                final float arm = Math.min(hw, hh) * 0.62f;
                for (int q = 0; q < 4; q++) {
                    final float x = cx + (((q & 1) == 0) ? -hw : hw);
                    final float y = cy + (((q & 2) == 0) ? -hh : hh);
                    final float sx = ((q & 1) == 0) ? 1.0f : -1.0f;
                    final float sy = ((q & 2) == 0) ? 1.0f : -1.0f;
                    B.line(x, y, x + sx * arm, y, Z_HEAD, t, c, a);
                    B.line(x, y, x, y + sy * arm, Z_HEAD, t, c, a);
                }
            }
            case FAM_TRI -> tri(B, cx, cy, Math.min(hw, hh) * 1.1f, t, c, a);
            default -> stroke(B, cutBox(cx - hw, cy - hh, cx + hw, cy + hh, Math.min(hw, hh) * 0.34f), Z_HEAD, t, c, a);
        }
        // Three muted pins per side, at the centre and half a half-height above and below, each
        // running 0.42 of the half-width outward and drawn with ink so it follows the family.
        for (int i = 0; i < 3; i++) {
            final float y = cy - hh * 0.5f + hh * 0.5f * i;
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                final float x = cx + sgn * hw;
                ink(B, fam, x, y, x + sgn * hw * 0.42f, y, Z_HEAD, t * 0.55f, muted, 0.4f);
            }
        }
    }

    /**
     * A round glyph with a nose of 26% and a tail of 16% of its length; only the dots family draws
     * it differently.
     */
    private static void round(final OmegaMesh.Builder B, final int fam, final float x0, final float x1, final float cy,
            final float hh, final float t, final int c, final float a) {
        final float nose = (x1 - x0) * 0.26f, tail = (x1 - x0) * 0.16f, z = Z_HEAD;
        if (fam == FAM_DOTS) { // dotted pill
            ink(B, fam, x0 + nose, cy - hh, x1 - tail, cy - hh, z, t, c, a);
            ink(B, fam, x0 + nose, cy + hh, x1 - tail, cy + hh, z, t, c, a);
            // One larger dot stands in for the pointed nose.
            dot(B, x0, cy, z, t * 2.0f, c, a);
        } else { // pointed nose, flared tail
            B.line(x0, cy, x0 + nose, cy - hh, z, t, c, a);
            B.line(x0, cy, x0 + nose, cy + hh, z, t, c, a);
            B.line(x0 + nose, cy - hh, x1 - tail, cy - hh, z, t, c, a);
            B.line(x0 + nose, cy + hh, x1 - tail, cy + hh, z, t, c, a);
            // The tail has a thinner back line and two flares opening out 1.6 hh from the centre.
            B.line(x1 - tail, cy - hh, x1 - tail, cy + hh, z, t * 0.7f, c, a * 0.7f);
            B.line(x1 - tail, cy - hh, x1, cy - hh * 1.6f, z, t * 0.8f, c, a * 0.8f);
            B.line(x1 - tail, cy + hh, x1, cy + hh * 1.6f, z, t * 0.8f, c, a * 0.8f);
        }
    }

    // ---------- primitives -------------------------------------------------------------------------

    private static void tri(final OmegaMesh.Builder B, final float cx, final float cy, final float r, final float t,
            final int c, final float a) {
        // Apex at cy − r and base at cy + 0.72r, 1.84r wide; tri always draws at Z_MARK, whatever
        // depth the caller uses elsewhere.
        B.line(cx, cy - r, cx + r * 0.92f, cy + r * 0.72f, Z_MARK, t, c, a);
        B.line(cx + r * 0.92f, cy + r * 0.72f, cx - r * 0.92f, cy + r * 0.72f, Z_MARK, t, c, a);
        B.line(cx - r * 0.92f, cy + r * 0.72f, cx, cy - r, Z_MARK, t, c, a);
    }

    private static void hex(final OmegaMesh.Builder B, final float cx, final float cy, final float r, final float z,
            final float t, final int c, final float a) {
        // Vertices at 30°, 90°, …, 330° put points at the top and bottom and vertical flat sides
        // at x = ±0.866r.
        for (int i = 0; i < 6; i++) {
            final float d0 = 30.0f + i * 60.0f;
            final float d1 = d0 + 60.0f;
            B.line(cx + polarX(r, d0), cy + polarY(r, d0), cx + polarX(r, d1), cy + polarY(r, d1), z, t, c, a);
        }
    }

    /** A dot as three short stacked strokes fading with depth. */
    private static void dot(final OmegaMesh.Builder B, final float x, final float y, final float z, final float r,
            final int c, final float a) {
        // Each stroke is r long and r wide, so the dot is a square patch; copies at z − e, z and z
        // + e fade to 0.6 and 0.36 of the alpha.
        final float h = r * 0.5f;
        final float e = r * 0.62f;
        for (int i = 0; i < 3; i++) {
            final float zz = z - e + e * i;
            final float fa = i == 0 ? a : i == 1 ? a * 0.6f : a * 0.36f;
            B.line(x - h, y, x + h, y, zz, r, c, fa);
        }
    }

    /** A depth post from {@code z0} to {@code z1}; the two ends are brighter than the middle. */
    private static void post(final OmegaMesh.Builder B, final float x, final float y, final float z0, final float z1,
            final float w, final int c, final float a) {
        // Four strokes at z0, one third, two thirds and z1; the middle two are drawn at 0.42 of
        // the alpha.
        for (int i = 0; i < 4; i++) {
            final float zz = z0 + (z1 - z0) * i / 3.0f;
            B.line(x - w * 0.5f, y, x + w * 0.5f, y, zz, w, c, i != 0 && i != 3 ? a * 0.42f : a);
        }
    }

    /** Outline stroked on the front and back faces of the plate, joined by posts at each segment start. */
    private static void thickPlate(final OmegaMesh.Builder B, final float[][] e, final float t, final int ice,
            final int muted, final float a) {
        // Front face at −PLATE_T in ice, back face at +PLATE_T thinner and at 0.4 alpha in muted.
        final float zf = -PLATE_T;
        final float zb = PLATE_T;
        stroke(B, e, zf, t, ice, a);
        stroke(B, e, zb, t * 0.74f, muted, a * 0.4f);
        final float w = Math.max(0.5f, t * 0.9f);
        // A post at each segment's start point; on a closed outline such as ginsu's that covers
        // every corner.
        for (int i = 0; i < e.length; i += 2) {
            post(B, e[i][0], e[i][1], zf, zb, w, ice, a * 0.58f);
        }
    }

    private static float chamfer(final float x0, final float y0, final float x1, final float y1, final float u,
            final float f) {
        // f scales the MARK-based size; the cut never exceeds 22% of the height or 18% of the
        // width, so opposite cuts cannot overlap.
        return Math.min(MARK * u * f, Math.min((y1 - y0) * 0.22f, (x1 - x0) * 0.18f));
    }

    /** Right-angle trace from {@code (x0,y0)} to {@code (x1,y1)} ending in a ring. */
    private static void trace90(final OmegaMesh.Builder B, final float x0, final float y0, final float x1, final float y1,
            final float t, final float u, final int c) {
        // Both legs and the ring are drawn at Z_BACK: first horizontally from (x0, y0), then
        // vertically to (x1, y1).
        B.line(x0, y0, x1, y0, Z_BACK, t * 0.6f, c, 0.42f);
        B.line(x1, y0, x1, y1, Z_BACK, t * 0.6f, c, 0.42f);
        // The ring band is set at the trace's end through the builder origin, which is reset to
        // (0,0) afterwards so later calls are not shifted.
        B.origin(x1, y1);
        B.band(TRACE_RING * u * 0.58f, TRACE_RING * u, 0.0f, 360.0f, Z_BACK, c, 0.55f);
        B.origin(0.0f, 0.0f);
    }

    private static void hatch(final OmegaMesh.Builder B, final float x, final float y, final float s, final float t,
            final int c) {
        // Four parallel diagonal strokes, 0.34s apart, each 0.3s across and 0.6s tall, at z 0.
        for (int i = 0; i < 4; i++) {
            final float ox = x + i * s * 0.34f;
            B.line(ox, y + s * 0.3f, ox + s * 0.3f, y - s * 0.3f, 0.0f, t * 0.7f, c, 0.45f);
        }
    }

    /** Deterministic pseudo-random value in [0, 1) for an integer seed. */
    private static float hash(final int i) {
        // Multiplications wrap in 32-bit int arithmetic, as Java defines. The final value keeps 23
        // bits and divides by 2^23, so the result lies in [0, 1), and the same seed always gives
        // the same value.
        int x = i * 374761393 + 668265263;
        x = (x ^ (x >>> 13)) * 1274126177;
        return ((x ^ (x >>> 16)) & 0x7fffff) / 8388608.0f;
    }

    /**
     * Takes degrees, converts them for Math.cos and scales by r.
     */
    private static float polarX(final float r, final float deg) {
        return r * (float) Math.cos(Math.toRadians(deg));
    }

    /**
     * The sine counterpart of polarX, also taking degrees.
     */
    private static float polarY(final float r, final float deg) {
        return r * (float) Math.sin(Math.toRadians(deg));
    }
}
