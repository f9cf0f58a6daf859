/*
 * Lists the three forms the central armor plate can take and resolves config strings to them. It
 * also holds the fixed layout numbers the renderer reads: offsets, text scales, alphas, status
 * thresholds and ring radii. ACTIVE is a writable static that holds the current form. Two small
 * tables map display slots to a reactor ring or a tile quadrant.
 */
package technologies.next.client;

/** Central armor plate: display forms and design tokens.
 *  SILHOUETTE = humanoid figure (default); REACTOR = ring reactor; TILES = 4-sector grid. */
public final class ArmorFace {
    private ArmorFace() {}

    public enum Face { SILHOUETTE, REACTOR, TILES }

    /**
     * Public and writable; it stays SILHOUETTE until something assigns it.
     */
    public static Face ACTIVE = Face.SILHOUETTE;

    /** Config form key -> Face (case-insensitive; null = unknown key). */
    public static Face of(String key) {
        if (key == null) return null;
        // Matching ignores case, so "Reactor" and "ARC" both give REACTOR.
        switch (key.toLowerCase()) {
            case "silhouette", "sil", "human", "figure" -> { return Face.SILHOUETTE; }
            case "reactor", "arc" -> { return Face.REACTOR; }
            case "tiles", "tile", "sector", "sectors" -> { return Face.TILES; }
            // "auto" is not a face, so of("auto") also returns null.
            default -> { return null; }
        }
    }

    /** Config keys: "auto" followed by the face forms. */
    public static final String[] KEYS = {"auto", "silhouette", "reactor", "tiles"};

    // ================= design tokens =================

    /** Form origin on the panel background. */
    public static final float ORIGIN_X = 78f, ORIGIN_Y = 118f;

    // --- reading column ---
    public static final float READ_X = 30f, READ_Y0 = -30f, READ_DY = 16f, READ_NAME_SCALE = 0.52f, READ_VALUE_SCALE = 0.75f, READ_LEAD_A = 0.35f;

    // --- title ---
    public static final float TITLE_DX = -40f, TITLE_DY = -44f, TITLE_SCALE = 0.55f;

    // --- shared status thresholds and alphas ---
    public static final float CRIT = 0.25f, WARN = 0.60f, EMPTY_A = 0.45f, WARN_A = 0.85f, OK_A = 0.80f, TRACK_A = 0.45f; // track alpha for full-circle gauge tracks

    // --- reactor geometry ---
    public static final float REACTOR_CORE_R = 9f, REACTOR_CORE_W = 0.9f;
    /**
     * Each ring is 1.3 times the one before it: 13 × 1.3 = 16.9 and 16.9 × 1.3 = 21.97.
     */
    public static final float[] REACTOR_R = {13f, 16.9f, 21.97f};
    public static final float REACTOR_BAND = 2f;
    public static final float REACTOR_ZERO_DEG = 186f, REACTOR_NOTCH_DEG = 12f; // zero angle + notch gap
    /**
     * Radii grow outward (core 9, rings up to 21.97, ticks 24.6 to 27.4, sweep 28.4 to 30), so
     * each layer sits outside the one before it.
     */
    public static final float REACTOR_TICK_R0 = 24.6f, REACTOR_TICK_R1 = 27.4f; public static final int REACTOR_TICKS = 24; public static final float REACTOR_TICK_A = 0.4f;
    /**
     * In REACTOR_SLOT_RING below, slots 0, 2 and 3 take rings 0, 1 and 2, while slot 1 maps to -1,
     * which is not a valid index into REACTOR_R.
     */
    public static final float REACTOR_SWEEP_R0 = 28.4f, REACTOR_SWEEP_R1 = 30f, REACTOR_SWEEP_DEG = 26f; public static final int SWEEP_PERIOD = 90; public static final float SWEEP_A = 0.22f;
    /** Slot -> reactor ring index. */
    public static final int[] REACTOR_SLOT_RING = {0, -1, 1, 2};

    // --- tiles geometry ---
    public static final float[] TILE_GAP_DEG = {45f, 135f, 225f, 315f}; // diagonal separators between quadrants
    public static final float TILE_GAP_W = 8f, TILE_R0 = 19f, TILE_R1 = 23.5f;
    /**
     * The dimmed track, from 20.4 to 22.1, lies inside the tile band of 19 to 23.5.
     */
    public static final float TILE_TRACK_R0 = 20.4f, TILE_TRACK_R1 = 22.1f;      // dimmed track
    /**
     * The pips start at 24.2, just outside the band's outer radius of 23.5.
     */
    public static final float TILE_QTR_R0 = 24.2f, TILE_QTR_R1 = 26.4f, TILE_QTR_A = 0.34f; // segment pips
    public static final float TILE_OCT_R = 11.5f, TILE_OCT_W = 0.8f;             // center octagon
    public static final float TILE_OCT_LABEL_DY = -5.5f;
    public static final float TILE_OCT_VALUE_DY = 0.5f, TILE_OCT_LABEL_SCALE = 0.45f, TILE_OCT_VALUE_SCALE = 0.7f;
    /**
     * The sweep starts at 27.6, past the pips that end at 26.4; below, slot 0 maps to quadrant 3
     * and slots 1 to 3 map to quadrants 0 to 2.
     */
    public static final float TILE_SWEEP_R0 = 27.6f, TILE_SWEEP_R1 = 29f;        // sweep ring
    /** Slot -> quadrant. */
    public static final int[] TILE_SLOT_SECTOR = {3, 0, 1, 2};
}
