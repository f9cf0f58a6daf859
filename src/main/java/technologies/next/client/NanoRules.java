package technologies.next.client;

/** The nano rule set as pure functions. No field stores a clock or a Minecraft type: time and world
 *  facts arrive as arguments. */
public final class NanoRules {
    /** The score a hostile must reach to raise the alert. */
    public static final float HOSTILE_IN = 30f;
    /** The lower score held while already alerted, a hysteresis band against flicker. */
    public static final float HOSTILE_STAY = 22f;
    /** Without line of sight, a hostile only counts inside this distance. */
    public static final float SIGHT_NEAR = 6f;
    /** A creeper inside this distance is hostile with no other evidence. */
    public static final float CREEPER_NEAR = 10f;
    /** Without line of sight, a body only counts toward the mass inside this distance. */
    public static final float MASS_NEAR = 12f;
    /** Mining time above which a block is worth holding a click for. */
    public static final float MINE_WORTH_S = 1.5f;
    public static final float LIGHT_PULSE_S = 6f;
    public static final float LIGHT_REARM_S = 3f;
    public static final float LIGHT_GAP_S = 30f;

    private NanoRules() {}

    /**
     * The threat verdict. A creeper within {@value #CREEPER_NEAR} is always hostile; without line of
     * sight anything beyond {@value #SIGHT_NEAR} is not; otherwise the score must reach the entry
     * threshold, or the lower stay threshold while already held.
     */
    public static boolean hostile(boolean held, float score, boolean sight, float distance, boolean creeper) {
        // The creeper rule runs first so it overrides the sight rule: a fused creeper at 8 with no
        // line of sight is hostile even though 8 is beyond SIGHT_NEAR.
        if (creeper && distance <= CREEPER_NEAR) return true;
        if (!sight && distance > SIGHT_NEAR) return false;
        // Hysteresis: a score of 25 keeps an alert already raised but cannot raise a new one.
        return score >= (held ? HOSTILE_STAY : HOSTILE_IN);
    }

    /** Whether a body counts toward the mass: always when in sight, otherwise only when near. */
    public static boolean massCounts(boolean sight, float distance) {
        return sight || distance <= MASS_NEAR;
    }

    /** Whether the crowd counts as a mass. Already on, lower counts keep it on (hysteresis). */
    public static boolean mass(boolean armed, int near, int raiders) {
        // Example: 5 near bodies keep an existing mass on but do not switch it on.
        return armed ? (near >= 4 || raiders >= 2) : (near >= 6 || raiders >= 3);
    }

    /** Is mining this block worth holding a click for? Always with the wrong tool, otherwise only
     *  when it takes longer than {@value #MINE_WORTH_S} s. */
    public static boolean mineWorth(boolean wrongTool, float clickSeconds) {
        return wrongTool || clickSeconds > MINE_WORTH_S;
    }

    /** Is the carried stock running low? Never when empty, never for a single damageable non-shooter
     *  item, never for an infinite one; otherwise at most 5 for a shooter and at most 8 for the rest. */
    public static boolean stockLow(boolean empty, boolean shooter, boolean infinite,
                                   int total, boolean damageable) {
        if (empty) return false;
        // Only a lone damageable non-shooter item is exempt; a shooter with total 1 still counts
        // as low.
        if (!shooter && total <= 1 && damageable) return false;
        // Example: a shooter is low at 5 and not at 6; any other item is low at 8 and not at 9.
        return !infinite && (shooter ? total <= 5 : total <= 8);
    }

    /** Cave darkness threshold while off. */
    private static final float CAVE_IN = 0.4f;
    /** Lower cave darkness threshold while already on. */
    private static final float CAVE_STAY = 0.3f;

    /**
     * When wasOn is true the state is already on and the lower 0.3 applies: risk 0.35 keeps it on
     * but cannot switch it on.
     */
    public static boolean caveDark(boolean wasOn, float risk) {
        return risk >= (wasOn ? CAVE_STAY : CAVE_IN);
    }

    /** Whether the light cue applies: dim sky light, covered or in a cave, not flying, and either a
     *  spawnable spot or a dark cave. */
    public static boolean lightCond(boolean skyLightDim, boolean covered, boolean cave, boolean flying,
                                    boolean spawnable, boolean caveDark) {
        // && binds tighter than ||, so a dark cave matters only when cave is also true.
        return skyLightDim && (covered || cave) && !flying && (spawnable || cave && caveDark);
    }

    /**
     * Edge-triggered pulse: a rising condition fires a pulse of fixed length, at most once per gap,
     * and re-arms only after the condition has been off for the re-arm time.
     */
    public static final class Pulse {
        public final long pulseNs;
        public final long gapNs;
        public final float rearm;
        private boolean armed = true;
        /** A pulse has fired at least once, so the gap applies. */
        private boolean fired;
        /** Seconds the condition has been off. */
        private float offFor;
        private long until;
        private long lastFire;

        public Pulse(float pulseSeconds, float rearmSeconds, float gapSeconds) {
            // Seconds become nanoseconds through a double, and the cast truncates: 6 s gives
            // 6_000_000_000.
            pulseNs = (long) (pulseSeconds * 1_000_000_000d);
            // Kept in seconds because offFor accumulates the dtSeconds passed to update.
            rearm = rearmSeconds;
            gapNs = (long) (gapSeconds * 1_000_000_000d);
        }

        /**
         * Only the first true update after re-arming can fire. If the gap has not yet passed, the
         * edge is still used up without a pulse and must re-arm by staying off again.
         */
        public void update(boolean cond, long now, float dtSeconds) {
            if (cond) {
                offFor = 0f;
                if (armed) {
                    armed = false;
                    // The first pulse ignores the gap because lastFire has no meaning until
                    // something has fired.
                    if (!fired || now - lastFire >= gapNs) {
                        fired = true;
                        lastFire = now;
                        until = now + pulseNs;
                    }
                }
            } else if ((offFor += dtSeconds) >= rearm) armed = true;
        }

        public boolean on(long now) { return fired && now < until; }

        public void reset() {
            // Re-arming here lets a condition that is already true fire on the next update.
            armed = true;
            fired = false;
            offFor = 0f;
            until = 0;
            lastFire = 0;
        }
    }

    /** Fixed-width memory of seen players, evicting the least recently seen slot when full. */
    public static final class Contacts {
        public static final int N = 16;
        /**
         * SHOW, ABSENT and CROSS_GAP are nanoseconds: 6 s, 30 s and 20 s.
         */
        public static final long SHOW = 6_000_000_000L;
        public static final long ABSENT = 30_000_000_000L;
        public static final long CROSS_GAP = 20_000_000_000L;
        public static final float GREET = 48f;
        /**
         * NEAR_IN and NEAR_OUT form a hysteresis band: entering takes 16, leaving takes more than
         * 20.
         */
        public static final float NEAR_IN = 16f;
        public static final float NEAR_OUT = 20f;

        private final int[] id = new int[N];
        private final long[] last = new long[N];
        private final long[] event = new long[N];
        private final long[] cross = new long[N];
        private final boolean[] used = new boolean[N], greeted = new boolean[N],
                near = new boolean[N], hasEvent = new boolean[N], hasCross = new boolean[N];

        /** Feed one sighting. The first approach within {@code GREET} and each later crossing into
         *  {@code NEAR_IN} (at most once per {@code CROSS_GAP}) open an event; returns true while aimed
         *  or within {@code SHOW} of the last event. An absence longer than {@code ABSENT} starts over. */
        public boolean see(int entityId, float distance, boolean aimed, long now) {
            // The loop stops at a match. Otherwise empty ends up as the first free slot and old as
            // the least recently seen used slot.
            int k = -1, empty = -1, old = -1;
            for (int i = 0; i < N; i++) {
                if (used[i] && id[i] == entityId) { k = i; break; }
                if (!used[i]) {
                    if (empty < 0) empty = i;
                } else if (old < 0 || last[i] < last[old]) old = i;
            }
            // A claimed slot, whether free or evicted, goes through session so it carries no state
            // from its previous player.
            if (k < 0) { k = empty >= 0 ? empty : old; used[k] = true; id[k] = entityId; session(k); }
            else if (now - last[k] > ABSENT) session(k);
            // Written after the absence check, which needs the previous sighting time.
            last[k] = now;

            if (!greeted[k]) {
                if (distance <= GREET) {
                    greeted[k] = true;
                    hasEvent[k] = true;
                    event[k] = now;
                    // Near is set at the greeting so a first sighting already inside 16 does not
                    // later count as a crossing.
                    near[k] = distance <= NEAR_IN;
                }
            } else {
                boolean wasNear = near[k];
                near[k] = wasNear ? distance <= NEAR_OUT : distance <= NEAR_IN;
                // A crossing inside CROSS_GAP still flips near but opens no event.
                if (!wasNear && near[k] && (!hasCross[k] || now - cross[k] >= CROSS_GAP)) {
                    hasCross[k] = true;
                    cross[k] = now;
                    hasEvent[k] = true;
                    event[k] = now;
                }
            }
            // When aimed the result is true, yet the state above is still updated.
            return aimed || (hasEvent[k] && now - event[k] < SHOW);
        }

        private void session(int k) { greeted[k] = false; near[k] = false; hasEvent[k] = false; hasCross[k] = false; }

        /**
         * Only the used flags are cleared. Every later claim runs session, and matching and
         * eviction only consider used slots.
         */
        public void reset() { for (int i = 0; i < N; i++) used[i] = false; }
    }

    /** Seconds since the selected slot or its item last changed; 99 until a first change is seen. */
    public static final class SlotWatch {
        /**
         * -1 marks no slot seen yet, so the first call records the slot without counting it as a
         * change.
         */
        private int slot = -1;
        private Object item;
        private boolean changedOnce;
        private long changed;

        public float age(int sel, Object itemType, long now) {
            // The item is compared by identity.
            if (sel != slot || itemType != item) {
                if (slot >= 0) { changedOnce = true; changed = now; }
                slot = sel;
                item = itemType;
            }
            return changedOnce ? (now - changed) / 1_000_000_000f : 99f;
        }

        public void reset() { slot = -1; item = null; changedOnce = false; changed = 0; }
    }
}
