package technologies.next.client;

/**
 * Card lifecycle manager: a fixed pool of typed cards that earn their way onto
 * a capped deck ({@link #BUDGET} cards), hold, and leave, plus the seat layout
 * those cards are painted at.
 */
public final class NanoDeck {

    private NanoDeck() {}

    // ==================== kinds ====================

    /** Card kinds. Single-instance kinds have exactly one card (slot 0). */
    public static final int HOSTILE = 0, SCAN = 1, PLAYER = 2, DAMAGE = 3,
            AIR = 4, HUNGER = 5, ARMOUR = 6, TOOL = 7, EFFECT = 8,
            LIGHT = 9, FLIGHT = 10, CLOCK = 11, MASS = 12, ORE = 13,
            INSPECT = 14, KINDS = 15;

    /**
     * HOSTILE gets 3 slots, PLAYER 2 and every other kind 1, so the pool holds 3 + 2 + 13 = 18
     * cards.
     */
    private static int slotsOf(int kind) {
        return kind == HOSTILE ? 3 : kind == PLAYER ? 2 : 1;
    }
    /**
     * Lifecycle states IDLE, IN, SOLID and OUT. BUDGET caps how many non-FLIGHT cards may hold a
     * grant in one frame.
     */
    public static final int IDLE = 0, IN = 1, SOLID = 2, OUT = 3, BUDGET = 4;

    // ==================== tuning constants ======

    /** A card stays alive while it has been SOLID for less than this (seconds). */
    public static final float MIN_HOLD = 1.20f;
    /** Birth / death durations (seconds). */
    public static final float T_IN = 0.50f;
    public static final float T_OUT = 0.55f;
    /** Death runs faster once the anchor is lost. */
    public static final float T_OUT_LOST = 0.30f;
    /** Ladder bonus for currently-shown cards. */
    public static final float STICKY = 12.0f;

    /** Per-kind dropout linger (seconds). */
    private static final float[] LINGER = {
        1.2f, 0.8f, 3.0f, 0.0f, 0.6f, 1.0f, 1.0f, 1.0f, 0.0f, 1.5f, 0.8f, 0.0f, 2.0f, 2.0f, 0.0f
    };

    // ==================== contracts ====================

    /**
     * One card. Identity + per-frame payload + lifecycle state machine +
     * anchor state + paint geometry (written by layout, read by paint).
     */
    public static final class Card {
        public final int kind, slot;
        public final int index;          // absolute index in CARDS
        // ---- selection (set per frame) ----
        public boolean want;
        public boolean scanReady;        // birth skips IN and snaps to SOLID
        /** Selection ladder score (higher shows first). */
        public float relevance;
        // ---- identity ----
        public long key = Long.MIN_VALUE;// instance key
        // ---- lifecycle ----
        public int state = IDLE;
        public float p;                  // IN progress 0→1
        public float d;                  // OUT progress 0→1
        public float held;               // seconds continuously in SOLID
        public float off;                // seconds continuously unwanted
        public int seed;                 // per-birth salt
        // ---- anchor (instance cards only) ----
        public boolean anchored;
        public boolean anchorValid;      // current frame has a real projection
        public boolean lost;             // anchor off screen or gone
        public float tx, ty;             // target anchor point
        public float ax, ay;             // eased anchor point
        public int side = 1;             // -1 left of screen, +1 right
        public float lift, liftGoal;     // collision lift
        // ---- seat slide ----
        public float bx, by, byGoal;     // slot seat position
        public boolean seated;
        // ---- payload + paint scratch ----
        public boolean second;
        public float sx, sy;
        public String label = "", value = "", unit = "",
                k1 = "", v1 = "", k2 = "", v2 = "", v3 = "", flag = "";
        public float bar = -1.0f;        // <0 = no rail
        public int tier;
        public boolean hot;
        public boolean hotV1;
        public int dots = -1;            // dot row count, -1 = none
        public int dotsLit;              // dots at full opacity
        public float aux;
        public final float[] box = new float[16];
        public int boxN;
        public int count;

        Card(int kind, int slot, int index) {
            this.kind = kind;
            this.slot = slot;
            this.index = index;
        }

        public boolean visible() { return state != IDLE; }

        /** IN progress while entering, 0 when idle, 1 otherwise. */
        public float solid() { return state == IN ? p : state == IDLE ? 0f : 1f; }

        /** OUT progress while leaving, 0 otherwise. */
        public float melt() { return state == OUT ? d : 0f; }
    }

    // === THE POOL: one card per single-instance kind, N per instance kind ===
    public static final Card[] CARDS;
    /**
     * Start index of each kind's first slot in CARDS.
     */
    private static final int[] FIRST = new int[KINDS];
    static {
        int n = 0;
        for (int k = 0; k < KINDS; k++) n += slotsOf(k);
        CARDS = new Card[n];
        int i = 0;
        for (int k = 0; k < KINDS; k++) {
            FIRST[k] = i;
            // The index runs across kinds, so CARDS[i].index == i and slots of one kind sit next
            // to each other.
            for (int s = 0; s < slotsOf(k); s++) CARDS[i] = new Card(k, s, i++);
        }
    }

    /**
     * No bounds check on slot. A slot at or past slotsOf(kind) returns a card of the next kind or
     * throws.
     */
    public static Card card(int kind, int slot) { return CARDS[FIRST[kind] + slot]; }

    /** True iff any HOSTILE slot is live. */
    public static boolean hostileShown() {
        for (int s = 0; s < slotsOf(HOSTILE); s++) {
            if (card(HOSTILE, s).visible()) return true;
        }
        return false;
    }

    // ==================== selection + reconcile ====================

    /** Wipe lifecycle state. */
    public static void reset() {
        for (Card c : CARDS) {
            c.state = IDLE; c.want = false; c.off = 0; c.held = 0;
            c.d = 0; c.p = 0;
            c.scanReady = false; c.seated = false; c.key = Long.MIN_VALUE; c.lost = false; c.anchorValid = false;
        }
    }

    /** Feed an anchored (instance) card its projection + on-screen validity. */
    public static void anchor(Card c, boolean exists, boolean projected, float x, float y, boolean onScreen) {
        // Without a projection the old tx/ty stay put and the card is marked lost. Unless still
        // wanted, it then stops being alive and fades at T_OUT_LOST.
        if (!exists || !projected) { c.anchorValid = false; c.lost = true; return; }
        c.tx = x; c.ty = y; c.anchorValid = true; c.lost = !onScreen;
    }

    /**
     * Scratch for ranking candidates. 64 must stay at least CARDS.length (18 now) or update()
     * overflows.
     */
    private static final int[] ORDER = new int[64];
    private static final float[] RANK = new float[64];

    /**
     * Recompute selection and advance every card's lifecycle one frame.
     *
     * @param dt frame delta seconds (clamped to 0.1 here)
     */
    public static void update(float dt) {
        // The negated test also rejects NaN, not just zero and negative deltas.
        if (!(dt > 0f)) return;
        // After a hitch the lifecycle advances at most 0.1 s, e.g. IN progress by at most 0.1 /
        // 0.5 = 0.2.
        dt = Math.min(dt, 0.10f);

        // candidates: every live card, ranked by relevance (+STICKY while shown)
        int n = 0;
        for (Card c : CARDS) {
            if (c.want) c.off = 0; else c.off += dt;
            // Alive if wanted, or if shown, not lost, not leaving and inside its hold or linger.
            // Example: a HOSTILE card held 2 s and unwanted for 0.5 s is alive because 0.5 < 1.2.
            // An unwanted OUT card is never a candidate, so it keeps dying.
            boolean alive = c.want || (!c.lost && c.state != IDLE && c.state != OUT
                    && (c.held < MIN_HOLD || c.off < LINGER[c.kind]));
            // FLIGHT has its own lifecycle, excluded from the budget contest
            if (alive && c.kind != FLIGHT) {
                ORDER[n] = c.index;
                // Shown cards get +12, so a newcomer must outrank a shown card by more than STICKY
                // to displace it.
                RANK[n] = c.relevance + ((c.state == SOLID || c.state == IN) ? STICKY : 0f);
                n++;
            }
        }
        // Sorts descending by rank. The strict < keeps lower pool indices first on ties.
        for (int i = 1; i < n; i++) { // insertion sort, record order tie-stable
            int oi = ORDER[i]; float ri = RANK[i];
            int j = i - 1;
            while (j >= 0 && RANK[j] < ri) { ORDER[j + 1] = ORDER[j]; RANK[j + 1] = RANK[j]; j--; }
            ORDER[j + 1] = oi; RANK[j + 1] = ri;
        }

        // FLIGHT liveness (no lost check, outside the budget)
        Card flight = card(FLIGHT, 0);
        // FLIGHT ignores lost, so it can stay up without an anchor.
        boolean flightAlive = flight.want
                || (flight.state != IDLE && flight.state != OUT
                && (flight.held < MIN_HOLD || flight.off < LINGER[FLIGHT]));

        for (Card c : CARDS) {
            boolean granted;
            if (c.kind == FLIGHT) {
                granted = flightAlive;
            } else {
                granted = false;
                // Only the first BUDGET ranked candidates are granted. Any card outside that cut,
                // including a shown one, gets granted = false.
                for (int ci = 0; ci < n && ci < BUDGET; ci++) {
                    if (ORDER[ci] == c.index) { granted = true; break; }
                }
            }
            step(c, granted, dt);
        }
    }

    private static void step(Card c, boolean granted, float dt) {
        switch (c.state) {
            case IDLE -> {
                if (granted) {
                    // A scanReady birth skips the IN fade and lands at p = 1. The flag is consumed
                    // by this birth.
                    c.state = c.scanReady ? SOLID : IN;
                    c.p = c.scanReady ? 1f : 0f;
                    c.scanReady = false;
                    c.d = 0; c.held = 0;
                    // LCG step mixed with the key and index hashes
                    c.seed = (int) (c.key * 2654435761L) ^ (seedCounter = seedCounter * 1103515245 + 12345)
                            ^ (c.index * 0x85EBCA6B);
                    // birth starts at the current anchor
                    c.ax = c.tx; c.ay = c.ty; c.lift = c.liftGoal; c.seated = false;
                }
            }
            case IN -> {
                // Mirrors progress so the fade has no jump: p = 0.7 becomes d = 0.3.
                if (!granted) { c.state = OUT; c.d = 1f - c.p; return; } // reverse seamlessly
                c.p += dt / T_IN;
                // held counts from the moment SOLID is reached, not from birth.
                if (c.p >= 1f) { c.p = 1f; c.state = SOLID; c.held = 0; }
            }
            case SOLID -> {
                c.held += dt;
                // No hold check here. MIN_HOLD and LINGER are already applied through liveness in
                // update().
                if (!granted) { c.state = OUT; c.d = 0; }
            }
            case OUT -> {
                if (granted && c.want) { // reverse seamlessly back to life
                    // Mirror of the IN→OUT reversal: d = 0.4 resumes at p = 0.6.
                    c.state = IN; c.p = 1f - c.d; return;
                }
                // A lost anchor shortens the death from 0.55 s to 0.30 s.
                c.d += dt / (c.lost ? T_OUT_LOST : T_OUT);
                // Clearing seated makes the next birth snap to its seat instead of sliding.
                // Clearing lost lets it be born again.
                if (c.d >= 1f) { c.d = 1f; c.state = IDLE; c.seated = false; c.lost = false; }
            }
            // Any unknown state value falls back to IDLE.
            default -> c.state = IDLE;
        }
    }

    /**
     * LCG state. It advances once per birth, and int overflow just wraps.
     */
    private static int seedCounter = 0x2F6A;

    // ==================== geometry API (base u) ====================

    public static final float RIM_W = 70f;
    public static final float RIM_X = 12f;

    /** Geometry forwarder — real measuring lives in {@link NanoMesh}. */
    public static float rimHeight(Card c) { return NanoMesh.rimHeightU(c); }

    /** Right rail top follows the radar's alpha. */
    public static void seatRight(float radarAlpha) {
        // A radar alpha of 0.5 or more gives the full offset. At 0.25, m = 0.5 and rightTopU = 56
        // + 35 = 91.
        float m = radarAlpha * 2f; // full offset from half radar alpha up
        m = m < 0f ? 0f : m > 1f ? 1f : m;
        // rightTopU ranges from 56 to 126.
        rightTopU = 56f + RIM_W * m;
    }

    /** Left rail base follows the map's alpha. */
    public static void seatLeft(boolean vitalsBars, float mapAlpha) {
        seatLeft(vitalsBars, mapAlpha, 0f);
    }

    /**
     * Left rail base, lifted above the map while it shows.
     *
     * @param vitalsBars vitals bars shown
     * @param mapAlpha map alpha 0→1
     * @param mapTopU the map's top edge in base u, 0 when no map
     */
    public static void seatLeft(boolean vitalsBars, float mapAlpha, float mapTopU) {
        float base = vitalsBars ? 100f : 24f;
        // The lifted base is at least 236 u above the bottom edge, or 6 u over the map top if that
        // is higher.
        float lift = Math.max(236f, mapTopU + 6f);
        // Example: vitals on, lift 236, alpha 0.125 gives m = 0.5 and a base of 100 + 136 × 0.5 =
        // 168.
        float m = mapAlpha * 4f; // full lift from quarter map alpha up
        m = m < 0f ? 0f : m > 1f ? 1f : m;
        leftBaseU = base + (lift - base) * m;
    }

    /** Right rail top, base u. */
    public static float rightTopU = 56f;
    /** Left rail base, base u. */
    public static float leftBaseU = 100f;

    // ==================== layout: seat / place ====================

    private static final int[] LEFT_STACK = {
        DAMAGE, AIR, HUNGER, ARMOUR, TOOL, EFFECT, LIGHT
    };
    /**
     * Topmost y of the visible left stack. It is MAX_VALUE until the first layout and equals sh
     * when nothing is stacked.
     */
    public static float leftTop = Float.MAX_VALUE;
    /** Minimum vertical spacing between anchored cards on one side (base u). */
    private static final float SEP = 26f;

    /** Seat slots, place rails, resolve collisions (base u). */
    public static void layout(float sw, float sh, float u, float dt) {
        // Frame-rate independent ease. At dt = 1/60, k ≈ 0.21. A dt of zero or less gives k = 0,
        // and nothing slides.
        float k = 1f - (float) Math.exp(-Math.max(0f, dt) * 14f); // seat slide rate

        // LEFT signals rail: stack upward from the base seat, no overlap.
        float y = sh - leftBaseU * u;
        leftTop = sh;
        for (int kind : LEFT_STACK) {
            Card c = card(kind, 0);
            if (!c.visible()) continue;
            float h = rimHeight(c) * u;
            c.side = -1;
            c.bx = RIM_X * u;
            c.byGoal = y - h;
            // The first layout after a birth places the card on its goal. Later frames slide
            // toward the goal.
            if (!c.seated) { c.by = c.byGoal; c.seated = true; } // instant seat
            else c.by += (c.byGoal - c.by) * k;                  // slide
            leftTop = Math.min(leftTop, c.by);
            // Each visible card consumes its height plus an 18 u gap, moving further up.
            y -= h + 18f * u;
        }

        // RIGHT: player cards stack downward from the rail top.
        float py = rightTopU * u;
        // Matches the two PLAYER slots from slotsOf.
        for (int s = 0; s < 2; s++) {
            Card c = card(PLAYER, s);
            if (!c.visible()) continue;
            c.side = 1;
            c.bx = sw - 14f * u;
            c.byGoal = py;
            if (!c.seated) { c.by = c.byGoal; c.seated = true; }
            else c.by += (c.byGoal - c.by) * k;
            py += (NanoMesh.contactHeightU() + 8f) * u;
        }
        // FLIGHT seats under the player stack
        Card f = card(FLIGHT, 0);
        // FLIGHT is placed every frame, visible or not, and never above 40 % of the screen height.
        f.side = 1; f.bx = sw - 14f * u; f.by = f.byGoal = Math.max(py + 4f * u, sh * 0.40f); f.seated = true;
        // clock: own right seat near the bottom
        Card clk = card(CLOCK, 0);
        clk.side = 1; clk.bx = sw - 14f * u; clk.by = clk.byGoal = sh - 92f * u; clk.seated = true;
        // MASS anchors top-centre; INSPECT sits centre-left
        Card m = card(MASS, 0);
        m.side = 1; m.bx = sw * 0.5f; m.by = m.byGoal = 40f * u; m.seated = true;
        Card ins = card(INSPECT, 0);
        ins.side = -1; ins.bx = sw * 0.5f - 150f * u; ins.by = ins.byGoal = sh * 0.5f + 38f * u; ins.seated = true;

        // --- anchored cards: clamp, ease, assign a side -------------------
        float cx = sw * 0.5f;
        for (Card c : CARDS) {
            if (!c.anchored || !c.visible() || !c.anchorValid) continue;
            // Keeps the anchor 20 u from the sides, 24 u from the top and 30 u from the bottom.
            float gx = Math.max(20f * u, Math.min(sw - 20f * u, c.tx));
            float gy = Math.max(24f * u, Math.min(sh - 30f * u, c.ty));
            // a fresh birth starts at the anchor instead of easing in
            if (c.state == IN && c.p < 0.02f) { c.ax = gx; c.ay = gy; }
            else { float ka = 1f - (float) Math.exp(-Math.max(0f, dt) * 18f); c.ax += (gx - c.ax) * ka; c.ay += (gy - c.ay) * ka; }
            // hysteresis near centre so the side never flip-flops
            if (c.side > 0 && c.ax < cx - 12f * u) { c.side = -1; }
            else if (c.side < 0 && c.ax > cx + 12f * u) { c.side = 1; }
            // Only cards with a valid anchor reset their liftGoal here. Other anchored visible
            // cards carry the previous frame's value into the collision passes.
            c.liftGoal = 0f;
        }
        // collision lift: only same-side pairs within reach compare
        for (int pass = 0; pass < 2; pass++) {
            for (Card a : CARDS) {
                if (!a.anchored || !a.visible()) continue;
                for (Card b : CARDS) {
                    if (b == a || !b.anchored || !b.visible() || b.side != a.side) continue;
                    // Each unordered pair is handled once.
                    if (b.index < a.index) continue;
                    float ka = a.ay - a.liftGoal, kb = b.ay - b.liftGoal;
                    if (Math.abs(a.ax - b.ax) > 80f * u) continue;
                    if (Math.abs(ka - kb) >= SEP * u) continue;
                    // The higher card (smaller adjusted y) is lifted until the gap is SEP. At u =
                    // 1, keys 100 and 90 lift b by 16, making the gap 26.
                    if (kb <= ka) b.liftGoal += SEP * u - (ka - kb);
                    else a.liftGoal += SEP * u - (kb - ka);
                }
            }
        }
        for (Card c : CARDS) {
            if (!c.anchored || !c.visible()) continue;
            // Lift eases at the same rate as the seat slide.
            c.lift += (c.liftGoal - c.lift) * k;
        }
    }

    // ==================== debug ====================

    /** Number of cards currently visible. Debug aid. */
    public static int visibleCount() {
        int n = 0;
        for (Card c : CARDS) if (c.visible()) n++;
        return n;
    }
}
