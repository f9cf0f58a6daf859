package technologies.next.client;

import java.util.Arrays;

/**
 * Per-element visibility policy: context {@link Input} → per-element goals →
 * spring-eased alphas that drawers multiply in.
 */
public final class NanoPolicy {

    private NanoPolicy() {}

    // ==================== the element catalogue ====================

    public static final int VITALS = 0;
    public static final int RETICLE = 1;
    public static final int TARGET_MARKS = 2;
    public static final int TELEMETRY = 3;
    public static final int COMPASS = 4;
    public static final int ALT_LADDER = 5;
    public static final int HORIZON = 6;
    public static final int RADALT = 7;
    public static final int GAUGES = 8;
    public static final int STATUS_TILES = 9;
    public static final int HOTBAR = 10;
    public static final int HOLOMAP = 11;
    public static final int SYSTEMS = 12;
    public static final int INSPECT = 13;
    public static final int CRAFT = 14;
    public static final int RADAR = 15;
    public static final int FEED = 16;
    public static final int CONTACTS = 17;
    public static final int CORNER_MARKS = 18;
    public static final int ORE_SCAN = 19;
    public static final int BATTLE_LAYER = 20;
    public static final int STRUCT_SCAN = 21;
    public static final int HELD_EQUIPMENT = 22;
    public static final int MAGNIFY = 23;
    public static final int DOCK = 24;
    public static final int ARMOR_WIRE = 25;
    public static final int HELD_STOCK = 26;
    public static final int COUNT = 27;

    /**
     * Indexed by the element constants. Order and length must track them up to COUNT.
     */
    private static final String[] NAMES = {
        "VITALS", "RETICLE", "TARGET_MARKS", "TELEMETRY", "COMPASS",
        "ALT_LADDER", "HORIZON", "RADALT", "GAUGES", "STATUS_TILES",
        "HOTBAR", "HOLOMAP", "SYSTEMS", "INSPECT", "CRAFT", "RADAR",
        "FEED", "CONTACTS", "CORNER_MARKS", "ORE_SCAN", "BATTLE_LAYER",
        "STRUCT_SCAN", "HELD_EQUIPMENT", "MAGNIFY", "DOCK", "ARMOR_WIRE",
        "HELD_STOCK"
    };

    public static String name(int element) {
        // Out-of-range ids read as "?" instead of throwing.
        return element >= 0 && element < COUNT ? NAMES[element] : "?";
    }

    // ==================== context input ====================

    /** The context signals the visibility goals are derived from. */
    public static final class Input {
        public boolean flying;
        public boolean cave;
        public boolean combat;
        public boolean riding;
        public boolean routeActive;
        public boolean horizonAlways;
        public boolean feedActive;
        public boolean flightTiles;
        public boolean rearHostile;
        /** Seconds since the hotbar's selection last changed. */
        public float slotAge = 99f;
        public boolean stockLow;
        public boolean rangedDrawn;
        public boolean mass;
        public void clear() {
            flying = cave = combat = riding = routeActive = false;
            horizonAlways = false;
            feedActive = false; flightTiles = false; rearHostile = false;
            slotAge = 99f; stockLow = rangedDrawn = false;
            mass = false;
        }
    }

    public static final Input IN = new Input();

    // ==================== visibility opacity envelope ====================

    /** How long a freshly selected hotbar slot counts as fresh (seconds). */
    public static final float SLOT_HOLD = 2.5f;
    // The minimap's rest alphas.
    public static final float MAP_REST = 0.30f;
    public static final float MAP_ON = 0.85f;
    /** Spring rates for showing / hiding. */
    private static final float W_IN = 9f;
    private static final float W_OUT = 4.2f;

    /** Only the nano family runs generative edges. */
    public static boolean generative(String key) {
        // null is treated like any non-nano key.
        return switch (key == null ? "" : key) {
            case "nano" -> true;
            default -> false;
        };
    }

    /** The opacity goals this frame. */
    private static final float[] GOAL = new float[COUNT];
    /** Eased visibility — what drawers multiply in. 1 until policy first runs. */
    private static final float[] CUR = new float[COUNT];
    private static final float[] VEL = new float[COUNT];
    private static boolean primed;

    static {
        // Elements read as fully visible until the first update() primes CUR.
        for (int i = 0; i < COUNT; i++) CUR[i] = 1f;
    }

    /** Derive the per-element visibility goals from the context. */
    static void goals(Input in) {
        // These seven always aim for full visibility. A fresh array is allocated on every call.
        for (int e : new int[] {VITALS, RETICLE, TARGET_MARKS, RADALT, GAUGES,
                STRUCT_SCAN, MAGNIFY}) GOAL[e] = 1f;
        GOAL[TELEMETRY] = 0f;

        // An active route wins over flying.
        GOAL[COMPASS] = in.routeActive ? 1f : in.flying ? 0.55f : 0f;
        GOAL[HORIZON] = in.horizonAlways ? 1f : in.flying ? 0.70f : 0f;
        GOAL[ALT_LADDER] = 0f;
        GOAL[STATUS_TILES] = 0f;
        boolean freshSlot = in.slotAge < SLOT_HOLD;
        GOAL[FEED] = in.feedActive ? 1f : 0f;
        GOAL[HELD_EQUIPMENT] = freshSlot ? 0.9f : 0f;
        // HELD_STOCK shows on a fresh slot, low stock or a ranged draw
        GOAL[HELD_STOCK] = (!freshSlot && !in.stockLow && !in.rangedDrawn) ? 0f : 1f;
        GOAL[HOTBAR] = 1f;

        GOAL[SYSTEMS] = 0f;
        GOAL[ORE_SCAN] = 0f;
        GOAL[BATTLE_LAYER] = 0f;
        GOAL[DOCK] = 0f;
        GOAL[ARMOR_WIRE] = 0f;

        // HOLO MAP: rests low on foot, rises in caves/air/mass
        GOAL[HOLOMAP] = (in.cave || in.flying || in.mass) ? MAP_ON : MAP_REST;
        GOAL[CRAFT] = in.riding ? 1f : 0f;
        GOAL[INSPECT] = 0f;
        GOAL[CONTACTS] = 0f;
        GOAL[CORNER_MARKS] = 0f;

        // RADAR only for a threat behind you in combat
        GOAL[RADAR] = (in.combat && in.rearHostile) ? 0.8f : 0f;
    }

    /**
     * Advance every element's visibility one frame toward its goal with a
     * critically damped spring (faster to show than to hide). The first call,
     * or a missing or too large delta, snaps straight to the goals.
     */
    public static void update(Input in, float dt) {
        goals(in);
        // The first call, a zero, negative or NaN delta, or a gap over 0.3 s, jumps straight to
        // the goals and zeroes velocity.
        if (!primed || !(dt > 0f) || dt > 0.3f) {
            System.arraycopy(GOAL, 0, CUR, 0, COUNT);
            Arrays.fill(VEL, 0f);
            primed = true;
            return;
        }
        // Substeps keep each Euler step at most 0.5 / W_IN ≈ 0.056 s. For example, dt = 0.1 runs 2
        // steps of 0.05.
        int steps = Math.max(1, (int) Math.ceil(dt * W_IN / 0.5f));
        float h = dt / steps;
        for (int i = 0; i < COUNT; i++) {
            float g = GOAL[i], x = CUR[i], v = VEL[i];
            // The rate is picked once per frame from the direction: 9 while rising, 4.2 while
            // falling.
            float w = g > x ? W_IN : W_OUT;
            for (int s = 0; s < steps; s++) {
                // Critically damped spring, x'' = w²(g − x) − 2w·x'.
                v += (w * w * (g - x) - 2f * w * v) * h;
                x += v * h;
            }
            // Snaps once close and slow, so values settle exactly on the goal.
            if (Math.abs(g - x) < 0.002f && Math.abs(v) < 0.01f) {
                x = g;
                v = 0f;
            }
            CUR[i] = x; VEL[i] = v;
        }
    }

    /** Eased visibility ∈ [0,1] for an element. 1 for unmodelled elements. */
    public static float alpha(int element) {
        // These four return 1 whatever their goal or eased value.
        if (element == VITALS
                || element == RETICLE
                || element == TARGET_MARKS
                || element == HOTBAR) return 1f; // always shown
        if (element < 0 || element >= COUNT) return 1f;
        float v = CUR[element];
        // Clamped because the discrete spring can land slightly outside [0,1].
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Raw policy goal (the eased value feeds drawers). */
    public static float goal(int element) {
        // This is the unsmoothed goal. Unknown ids read as 1.
        return element >= 0 && element < COUNT ? GOAL[element] : 1f;
    }

    public static void reset() {
        // the next update() snaps to the goals
        primed = false;
    }
}
