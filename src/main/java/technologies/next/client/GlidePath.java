/*
 * Plans a gliding route through the live world for a waypoint flight and hands it out as a list of
 * world points. The caller runs it in three stages. begin() fixes a start pose and a goal, counts
 * rockets, and seeds a single root node. step() is then called again and again with a probe budget
 * until it returns ST_DONE or ST_FAIL, and abort() can end a run early. The result is read back
 * through outN()/outX()/outY()/outZ(). All state is static and shared, including the cell and risk
 * caches, which outlive a single search and are only wiped by clearCache() or expireCache(). Calls
 * into this class therefore must not overlap.
 */
package technologies.next.client;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Path planner for Elytra waypoint travel.
 *
 * <p>A bounded A* over a discretised flight lattice: two-block cells, a fan of heading changes and
 * descent slopes per expansion, and optional rocket-powered climb edges limited by the rockets in
 * the inventory. It is anytime by budget: {@link #step} advances the search by a bounded number of
 * probes, and {@link #abort} finishes with the best partial chain.
 *
 * <p>Edges are swept through cached cell probes of the live client world. Cells outside loaded
 * chunks are treated as passable but cost extra; water and lava cells block edges.
 *
 * <p>The finished chain is string-pulled, smoothed with a tensioned Catmull-Rom spline and nudged
 * sideways and vertically towards more clearance.
 */
public final class GlidePath {

    // ---- lifecycle -------------------------------------------------------
    public static final int ST_IDLE = 0;
    /**
     * A search is live between begin() and the step() or abort() call that reaches finish();
     * step() and abort() do nothing outside this state.
     */
    public static final int ST_RUN = 1;
    /**
     * Set by finish() only when the emitted polyline has at least two points.
     */
    public static final int ST_DONE = 2;
    public static final int ST_FAIL = 3;

    /**
     * Only static members, so no instances.
     */
    private GlidePath() {}

    /**
     * Read by step(), abort() and expireCache(); written by begin() and finish().
     */
    private static int state = ST_IDLE;

    // ---- grid / planner budget ------------------------------------------
    // Cells are two-block cubes; every edge is still swept through every traversed cell.
    private static final double CELL = 2.0;
    /** Minimum descent slope (vertical drop per horizontal block) of a glide. */
    private static final double MIN_SINK = 0.09899029895070283;

    /**
     * The cell states are stored as bytes in the cache, and probeCell() and fluidOf() return them.
     */
    private static final byte CELL_FREE = 1;
    private static final byte CELL_BLOCKED = 2;
    // Outside the loaded chunks: neither known free nor known blocked. Never cached.
    private static final byte CELL_UNLOADED = 3;
    // Collider-free cells holding fluid. Both block edges; lava weighs more in the risk count.
    private static final byte CELL_WATER = 4;
    private static final byte CELL_LAVA = 5;

    // Cell-state cache. Keys are packed cell coordinates; values are CELL_* states.
    private static final int CCAP = 65536;
    /**
     * CCAP is a power of two, so masking with CMASK wraps a probe index the same way a modulo
     * would.
     */
    private static final int CMASK = CCAP - 1;

    /**
     * Exposes the slope floor that the planner itself uses for glide edges, goal placement and
     * string-pulling.
     */
    public static double minSink() {
        return MIN_SINK;
    }

    /** Free and unloaded cells may be flown through. */
    private static boolean passable(byte s) {
        return s == CELL_FREE || s == CELL_UNLOADED;
    }

    /**
     * Slot 0L means empty, which is why cellKey() always sets the top bit. Entries are never
     * deleted one by one, only wiped together by clearCache().
     */
    private static final long[] cKey = new long[CCAP];
    private static final byte[] cVal = new byte[CCAP];
    /**
     * Counts stored entries so that cellState() can wipe the table once it is 60% full, which
     * keeps the linear probing loops short and always ends them.
     */
    private static int cCount = 0;

    // 26-neighbour risk count cache.
    private static final long[] rKey = new long[CCAP];
    private static final byte[] rVal = new byte[CCAP];
    private static int rCount = 0;

    /**
     * Real probes made in the current step() call. This is reset at each call and compared with
     * its budget, so cache hits cost nothing against that budget.
     */
    private static int probes = 0;
    /**
     * Running total of real probes since class load. begin() never resets it.
     */
    private static int totalProbes = 0;

    // ---- A* node pool ------------------------------------------------------
    private static final int NCAP = 6000;
    /**
     * Parallel arrays form the node pool. A node is an index from 0 to nN-1, and nothing is freed
     * until begin() resets nN.
     */
    private static final double[] nx = new double[NCAP];
    private static final double[] ny = new double[NCAP];
    private static final double[] nz = new double[NCAP];
    /**
     * Heading bucket, 0 to 23, of the edge that reached this node. For the root it is the start
     * yaw.
     */
    private static final int[] nHead = new int[NCAP];
    /**
     * Index of the predecessor node, or -1 for the root. finish() follows these links to rebuild
     * the chain.
     */
    private static final int[] nParent = new int[NCAP];
    private static final double[] nG = new double[NCAP];
    private static final double[] nF = new double[NCAP];
    /** Heuristic distance to the goal, kept for the best-partial fallback. */
    private static final double[] nH = new double[NCAP];
    /**
     * Value -1 until the node is first expanded, then the cached risk26 count (0 to 26).
     */
    private static final byte[] nRisk = new byte[NCAP];
    /** Cumulative rocket ticks spent from the root to this node. */
    private static final short[] nThrust = new short[NCAP];
    /**
     * Number of nodes allocated so far. newNode() returns -1 once it reaches NCAP.
     */
    private static int nN = 0;

    // Open-addressing seen-state table; cleared per begin().
    private static final int SCAP = 32768;
    /**
     * The table has 32768 slots against at most 6000 nodes, so it can never fill and the probe
     * loop in edgeTo() always ends.
     */
    private static final int SMASK = SCAP - 1;
    private static final long[] sKey = new long[SCAP];
    /**
     * Node index for each state key, valid only where sKey in the same slot is non-zero.
     */
    private static final int[] sVal = new int[SCAP];

    // ---- open-set binary heap (indices into the node pool) ---------------
    /** Open-set heap, 1-based; room for repeated pushes of improved nodes. */
    private static final int[] heap = new int[4 * NCAP + 1];
    /**
     * Number of live heap entries. heap[1] is the minimum when this is at least 1.
     */
    private static int heapN = 0;

    // ---- search target ---------------------------------------------------
    private static double ax, ay, az;   // start
    /**
     * Derived from the yaw as (-sin, cos). progress() and the goal placement both measure along
     * it.
     */
    private static double dirX, dirZ;   // unit heading at the start
    private static double gx, gy, gz;   // goal
    /**
     * Node that finish() turns into a route. It is either the best partial by offerBest() score or
     * the node that reached the goal.
     */
    private static int bestNode = -1;
    /**
     * Lowest offerBest() score so far, which is the heuristic plus 0.6 per risk point.
     */
    private static double bestH = Double.MAX_VALUE;
    /**
     * Total expansions in this search. step() stops at 2600.
     */
    private static int expanded = 0;
    private static boolean reachedGoal = false;

    // ---- raw and smoothed world waypoints --------------------------------
    private static final int RAWCAP = 256;
    /**
     * Parent chain of the chosen node, then the string-pulled subset of it, ordered from start to
     * end.
     */
    private static final double[] rawX = new double[RAWCAP];
    private static final double[] rawY = new double[RAWCAP];
    private static final double[] rawZ = new double[RAWCAP];
    private static int rawN = 0;

    /**
     * Final output. At most 128 points ever fit, and emit() drops anything beyond that.
     */
    private static final int OCAP = 128;
    private static final double[] outX = new double[OCAP];
    private static final double[] outY = new double[OCAP];
    private static final double[] outZ = new double[OCAP];
    private static int outN = 0;

    /**
     * Valid after finish(). begin() resets it to 0, so a running search reports no points.
     */
    public static int outN() {
        return outN;
    }

    public static double outX(int i) {
        return outX[i];
    }

    public static double outY(int i) {
        return outY[i];
    }

    public static double outZ(int i) {
        return outZ[i];
    }

    /** {@code true} if the search reached the goal region (else it returned its best partial). */
    public static boolean reachedGoal() {
        return reachedGoal;
    }

    /**
     * Number of nodes popped and expanded in the current or last search.
     */
    public static int expanded() {
        return expanded;
    }

    public static int probeCount() {
        return totalProbes;
    }

    /** Current lifecycle state, one of the {@code ST_*} constants. */
    public static int state() {
        return state;
    }

    // ---- packed cell key -------------------------------------------------
    /** 21 bits per axis. */
    private static long cellKey(int cx, int cy, int cz) {
        // Presence marker keeps the key non-zero even at the origin (0 marks an empty slot).
        return (1L << 63)
                | (((long) (cx & 0x1FFFFF)) << 42)
                | (((long) (cy & 0x1FFFFF)) << 21)
                | (cz & 0x1FFFFF);
    }

    /**
     * Home slot of a cell key. It multiplies by a fixed odd constant and keeps the high bits:
     * shifting right by 47 leaves 17 bits, and CMASK keeps 16 of them.
     */
    private static int slot(long key) {
        // Linear-probe hash.
        long h = key * 0x9E3779B97F4A7C15L;
        // The high product bits depend on all input bits, so neighbouring cells do not crowd into
        // neighbouring slots.
        return (int) (h >>> 47) & CMASK;
    }

    /**
     * Floors the block coordinate divided by 2. For example, -0.5 maps to cell -1 and 3.9 maps to
     * cell 1.
     */
    private static int cellOf(double v) {
        return Mth.m_14107_(v / CELL);
    }

    /** Cached classification of one cell; unloaded results are not cached. */
    private static byte cellState(ClientLevel w, LocalPlayer pl, int cx, int cy, int cz) {
        // Both caches use the same key and slot function, but each keeps its own table.
        long key = cellKey(cx, cy, cz);
        int i;
        // The loop ends because the table is never more than 60% full. When it stops on an empty
        // slot, i is where the new value goes.
        for (i = slot(key); cKey[i] != 0; i = (i + 1) & CMASK) {
            if (cKey[i] == key) return cVal[i];
        }
        // On a miss this is a real probe and counts against the step() budget.
        byte v = probeCell(w, pl, cx, cy, cz);
        // Unloaded: not cached, so a chunk that arrives later is read on the next query.
        if (v == CELL_UNLOADED) return v;
        // Once 39321 entries (60% of 65536) are stored, both caches are wiped. The empty slot
        // found above is no longer meaningful, so the slot is recomputed.
        if (cCount >= (int) (CCAP * 0.60)) {
            clearCache();
            i = slot(key);
        }
        cKey[i] = key;
        cVal[i] = v;
        cCount++;
        return v;
    }

    /**
     * Classifies the 2x2x2 block cube whose minimum corner is (cx*2, cy*2, cz*2). The order of
     * checks matters: world floor first, then sky above the build limit, then loaded chunks, then
     * colliders, then fluids.
     */
    private static byte probeCell(ClientLevel w, LocalPlayer pl, int cx, int cy, int cz) {
        probes++;
        totalProbes++;
        final double c = CELL;
        // With cell (3, 40, -2), for example, the cube spans x 6..8, y 80..82, z -4..-2.
        final double x0 = cx * c, y0 = cy * c, z0 = cz * c;
        // at or below the world floor: never playable
        if (y0 + c <= w.m_141937_() + 1) return CELL_BLOCKED;
        // above the build cap is open sky
        if (y0 >= w.m_151558_()) return CELL_FREE;
        // outside the loaded chunks is UNKNOWN, never assumed open air
        int cxa = Mth.m_14107_(x0) >> 4, cxb = Mth.m_14107_(x0 + c - 0.01) >> 4;
        // The floor of (x0 + 2 - 0.01) is the last block column inside the cell. Both edge columns
        // are shifted down to chunk coordinates, so a cell that straddles a chunk border checks
        // both chunks.
        int cza = Mth.m_14107_(z0) >> 4, czb = Mth.m_14107_(z0 + c - 0.01) >> 4;
        // Only the (min x, min z) and (max x, max z) chunk pairs are checked. If either is not
        // loaded, the cell is unloaded.
        if (!w.m_7232_(cxa, cza) || !w.m_7232_(cxb, czb)) return CELL_UNLOADED;
        // shrink by a sliver so faces merely touching the cell don't register as contact
        final double e = 0.001;
        // The sliver is 0.001 on every side, so a full block that only touches a cell face does
        // not block the neighbouring cell.
        AABB box = new AABB(x0 + e, y0 + e, z0 + e, x0 + c - e, y0 + c - e, z0 + c - e);
        // The collision query on w with the player as the entity decides whether the cell is
        // blocked. Passing the player lets that query take the entity into account.
        if (!w.m_45756_(pl, box)) return CELL_BLOCKED;
        // no collider: classify the fluid inside the cell
        return fluidOf(w, x0, y0, z0, c);
    }

    /**
     * A mutable position reused for every fluid lookup. This avoids allocation but ties all
     * callers to one thread.
     */
    private static final BlockPos.MutableBlockPos FPOS = new BlockPos.MutableBlockPos();

    /** Priciest fluid wins inside the cell: LAVA beats WATER beats open air (CELL_FREE). */
    private static byte fluidOf(ClientLevel w, double x0, double y0, double z0, double c) {
        // The same last-block-in-cell rule as in probeCell(). A cell at x0 = 6 covers block
        // columns 6 and 7.
        int bx0 = Mth.m_14107_(x0), bx1 = Mth.m_14107_(x0 + c - 0.01);
        int by0 = Mth.m_14107_(y0), by1 = Mth.m_14107_(y0 + c - 0.01);
        int bz0 = Mth.m_14107_(z0), bz1 = Mth.m_14107_(z0 + c - 0.01);
        // Any non-empty fluid at least upgrades the result to water.
        byte found = CELL_FREE;   // default: open / fluid-free
        for (int bx = bx0; bx <= bx1; bx++) {
            for (int by = by0; by <= by1; by++) {
                for (int bz = bz0; bz <= bz1; bz++) {
                    FluidState fs = w.m_6425_(FPOS.m_122178_(bx, by, bz));
                    // An empty fluid state is skipped, so only blocks that actually hold fluid
                    // affect the result.
                    if (fs.m_76178_()) continue;
                    if (fs.m_205070_(FluidTags.f_13132_)) return CELL_LAVA; // priciest: short-circuit
                    found = CELL_WATER; // keep scanning in case lava follows later in the box
                }
            }
        }
        return found;
    }

    /**
     * Counts the 26 neighbouring cells weighted by danger and caches the result. expand() uses it
     * once per node in the cost multiplier and in the best-partial score.
     */
    private static int risk26(ClientLevel w, LocalPlayer pl, int cx, int cy, int cz) {
        long key = cellKey(cx, cy, cz);
        int i;
        // Looks up the cached count first. It uses the same key as the cell cache but its own
        // rKey/rVal table.
        for (i = slot(key); rKey[i] != 0; i = (i + 1) & CMASK) {
            if (rKey[i] == key) return rVal[i] & 0xFF;
        }
        // Example: three blocked cells, one water cell and one lava cell give 3 + 1 + 4 = 8.
        int n = 0;
        boolean sawUnloaded = false;
        // Count non-free neighbours: blocked, water and unloaded count once, lava four times.
        // A result that saw unloaded cells is not cached.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    byte s = cellState(w, pl, cx + dx, cy + dy, cz + dz);
                    if (s == CELL_BLOCKED || s == CELL_WATER) n++;
                    else if (s == CELL_LAVA) n += 4;
                    else if (s == CELL_UNLOADED) { n++; sawUnloaded = true; }
                }
            }
        }
        // The cap keeps the value inside the 0 to 26 range that expand() divides by 26. Without
        // it, seven lava neighbours alone would give 28.
        if (n > 26) n = 26;
        // Unloaded neighbours may load later, so such a count is returned but not stored.
        if (sawUnloaded) return n;
        // The cellState() calls above may already have wiped both tables. The slot is therefore
        // searched again here, not reused from the first loop.
        if (rCount >= (int) (CCAP * 0.60)) clearCache();
        // Finds either the slot holding this key or the first empty slot.
        for (i = slot(key); rKey[i] != 0 && rKey[i] != key; i = (i + 1) & CMASK) {}
        rKey[i] = key;
        rVal[i] = (byte) n;
        rCount++;
        return n;
    }

    /**
     * Wipes both caches at once and resets their fill counts. Stored values never go stale any
     * other way.
     */
    public static void clearCache() {
        Arrays.fill(cKey, 0L);
        Arrays.fill(rKey, 0L);
        cCount = 0;
        rCount = 0;
    }

    /** Clock value at the last cache reset; {@code Long.MIN_VALUE} until the first call. */
    private static long cacheStamp = Long.MIN_VALUE;

    /**
     * Age out the cell cache so terrain changes show up: the cache is reused across searches and
     * dropped once it is 300 clock units old. Does nothing while a search is running, so one search
     * reads one stable cache. Cheap enough to call every tick.
     */
    public static void expireCache(long clock) {
        // A running search keeps its snapshot, so the clock is checked again on a later call once
        // the search has ended.
        if (state == ST_RUN) return;
        // The first call only records the clock, so the first wipe happens 300 units later, not
        // right away.
        if (cacheStamp == Long.MIN_VALUE) {
            cacheStamp = clock;
            return;
        }
        // Example: stamp 1000 and clock 1300 wipe the caches and restart the age count at 1300.
        if (clock - cacheStamp >= 300L) {
            clearCache();
            cacheStamp = clock;
        }
    }

    // Climb budget set in begin(); 20 thrust ticks per usable rocket.
    private static int thrustBudget = 0;
    /**
     * Rocket ticks on the path of the chosen node. finish() sets it from nThrust.
     */
    private static int thrustUsed = 0;
    /**
     * Counted across every inventory slot, whatever stack it sits in.
     */
    private static int rockets = 0;

    /** Rocket count captured at the last {@link #begin}. */
    public static int rocketCount() {
        return rockets;
    }

    /** Thrust ticks the finished plan actually spent (0 = no climb scheduled). */
    public static int thrustTicks() {
        return thrustUsed;
    }

    /** A climb is allowed only when the current search has a thrust budget. */
    public static boolean climbAllowed() {
        return thrustBudget > 0;
    }

    /**
     * Sums the stack sizes of every non-empty inventory stack that matches the firework item.
     */
    private static int countRockets(LocalPlayer pl) {
        int n = 0;
        int size = pl.m_150109_().m_6643_();
        for (int i = 0; i < size; i++) {
            ItemStack st = pl.m_150109_().m_8020_(i);
            if (!st.m_41619_() && st.m_150930_(Items.f_42688_)) n += st.m_41613_();
        }
        return n;
    }

    // ---- search ----------------------------------------------------------
    /** Begin an anytime search from the given pose toward a goal ahead along its yaw. */
    public static void begin(ClientLevel w, LocalPlayer pl, double x, double y, double z, double yawDeg) {
        // begin() resets search state but not the cell and risk caches, so terrain read by an
        // earlier search is reused.
        ax = x;
        ay = y;
        az = z;
        // The yaw turns into a horizontal unit vector (-sin, cos). A yaw of 0 points along +Z and
        // a yaw of 90 points along -X.
        double yr = Math.toRadians(yawDeg);
        dirX = -Math.sin(yr);
        dirZ = Math.cos(yr);

        // The pool, heap and output are reused by resetting their counts. Old node contents stay
        // in the arrays but cannot be reached.
        nN = 0;
        heapN = 0;
        expanded = 0;
        bestNode = -1;
        bestH = Double.MAX_VALUE;
        reachedGoal = false;
        outN = 0;
        rawN = 0;
        thrustUsed = 0;
        // The seen-state table has to be emptied here, because its values point into a pool that
        // was just reset.
        Arrays.fill(sKey, 0L);

        // Half of the rockets (at most 6 counted, rounded down, at least 1 if any are carried)
        // may be spent on climbs. Zero rockets -> 0 budget -> pure glide.
        rockets = countRockets(pl);
        // Examples: 5 rockets give min 5, then floor(2.5) = 2, so 40 ticks. 1 rocket gives
        // floor(0.5) = 0, lifted to 1, so 20 ticks. 10 rockets are capped at 6, giving 3, so 60
        // ticks.
        int usable = Math.min(rockets, 6);
        usable = Math.max(rockets > 0 ? 1 : 0, (int) Math.floor(usable * 0.5));
        thrustBudget = usable * 20;

        // The goal is 140 blocks ahead along the heading and 140 * MIN_SINK, about 13.86 blocks,
        // lower. That is where a straight minimum-slope glide would end.
        double d = 140.0;
        gx = ax + dirX * d;
        gz = az + dirZ * d;
        gy = ay - d * MIN_SINK;
        // Snapping has to come before the roof check, because lowerGoalUnderRoof() only acts on a
        // goal cell that is already passable.
        snapGoal(w, pl);
        // A goal in the open but under an overhang would sit above the ceiling; drop it under it.
        lowerGoalUnderRoof(w, pl);

        // The root's heading bucket comes from the start yaw, so the first fan of turns is
        // relative to where the player faces.
        int hb = bucketOf(yawDeg);
        // The root has parent -1, cost 0 and no thrust. It can only fail if the pool is full,
        // which cannot happen right after the reset.
        int root = newNode(ax, ay, az, hb, -1, 0, heur(ax, ay, az), 0);
        if (root < 0) {
            state = ST_FAIL;
            return;
        }
        bestNode = root;
        // The root is a fallback choice without a real score. Resetting bestH lets the root's own
        // score, and any later node, replace it once offerBest() runs on expansion.
        bestH = Double.MAX_VALUE;
        heapPush(root);
        state = ST_RUN;
    }

    /**
     * Move a buried goal onto the nearest passable cell in its column: below first, then, if a
     * thrust budget exists, above within the reachable climb.
     */
    private static void snapGoal(ClientLevel w, LocalPlayer pl) {
        // Moves only along the goal's cell column. x and z never change here.
        int cx = cellOf(gx), cz = cellOf(gz);
        int cy = cellOf(gy);
        // A passable goal cell, free or unloaded, stays where it is.
        if (passable(cellState(w, pl, cx, cy, cz))) return;
        // Searches up to 20 cells, which is 40 blocks, below the goal.
        int span = (int) Math.ceil(20.0);
        for (int k = 1; k <= span; k++) {
            if (passable(cellState(w, pl, cx, cy - k, cz))) {
                // Places the goal at the centre of the found cell. For example, cell 7 gives y =
                // 15.
                gy = (cy - k) * CELL + CELL / 2.0;
                return;
            }
        }
        if (thrustBudget > 0) {
            // Each climb edge spends 10 ticks and rises 6 blocks, so the budget allows budget/10
            // climbs of 6 blocks each. A 40-tick budget gives 24 blocks, which is 12 cells.
            double maxUp = thrustBudget / 10.0 * 12.0 * 0.5;
            // The upward search never goes past the same 20-cell span as the downward one.
            int upSpan = (int) Math.min(span, Math.floor(maxUp / CELL));
            for (int k = 1; k <= upSpan; k++) {
                if (passable(cellState(w, pl, cx, cy + k, cz))) {
                    gy = (cy + k) * CELL + CELL / 2.0;
                    return;
                }
            }
        }
        // sealed column: leave the goal as it is.
    }

    /**
     * If the goal's cell is passable but a non-passable cell lies within three cells above it, move
     * the goal down to one cell above the bottom of the passable run below it.
     */
    private static void lowerGoalUnderRoof(ClientLevel w, LocalPlayer pl) {
        // Runs after snapGoal(), when the goal cell is normally passable.
        int cx = cellOf(gx), cz = cellOf(gz);
        int cy = cellOf(gy);
        // A goal that is still buried (a sealed column) is left for the search to approach as a
        // partial.
        if (!passable(cellState(w, pl, cx, cy, cz))) return;
        boolean roof = false;
        // A roof counts if any of the three cells above the goal, up to 6 blocks up, is not
        // passable.
        for (int k = 1; k <= 3 && !roof; k++) roof = !passable(cellState(w, pl, cx, cy + k, cz));
        if (!roof) return;
        int span = (int) Math.ceil(20.0);
        // floor ends at the lowest passable cell in an unbroken run of up to 20 cells below the
        // goal.
        int floor = cy;
        // The loop stops at the first non-passable cell, so floor never crosses a solid layer.
        for (int k = 1; k <= span && passable(cellState(w, pl, cx, cy - k, cz)); k++) {
            floor = cy - k;
        }
        // Example: goal cell 10, cells 9 and 8 passable and 7 solid give floor 8, so gy = 9*2 + 1
        // = 19, the centre of the cell above the floor cell. If the cell just below the goal is
        // solid, the goal stays put.
        if (floor != cy) gy = (floor + 1) * CELL + CELL / 2.0;
    }

    /**
     * Maps a yaw to one of 24 buckets of 15 degrees, the same buckets that expand() turns through.
     */
    private static int bucketOf(double yawDeg) {
        int nb = 24;
        // Example: a wrapped yaw of 97 gives 97/15 = 6.47, which rounds to bucket 6.
        int b = (int) Math.round(Mth.m_14175_(yawDeg) / (360.0 / nb));
        // Folds negative buckets and the rounding edge into 0 to 23. For example, -11 becomes 13,
        // and 24 (from a yaw near 180) becomes 0.
        return ((b % nb) + nb) % nb;
    }

    private static double heur(double x, double y, double z) {
        double dx = gx - x, dy = gy - y, dz = gz - z;
        // Straight-line distance times 1.25. The inflated estimate pushes the search toward the
        // goal and trades shortest paths for fewer expansions.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * 1.25;
    }

    /** Horizontal distance of a node from the start, measured along the start heading. */
    private static double progress(int i) {
        // Compares with the 128-block cut-off in step(), which ends the search once a node is that
        // far ahead even if it is off to the side of the goal.
        return (nx[i] - ax) * dirX + (nz[i] - az) * dirZ;
    }

    // ---- node store -------------------------------------------------------
    private static int newNode(double x, double y, double z, int head, int parent, double g, double h, int thrust) {
        // Returns -1 when the pool is full. edgeTo() passes this on as false, which stops the
        // current expansion.
        if (nN >= NCAP) return -1;
        int i = nN++;
        nx[i] = x;
        ny[i] = y;
        nz[i] = z;
        nHead[i] = head;
        nParent[i] = parent;
        nG[i] = g;
        nH[i] = h;
        nF[i] = g + h;
        // The byte sentinel -1 works because real risk values never go above 26.
        nRisk[i] = -1; // risk26 is sampled when expanded, not when generated
        nThrust[i] = (short) thrust;
        return i;
    }

    /**
     * Scores nodes when they are expanded. Nodes that were generated but never popped are never
     * candidates for the partial result.
     */
    private static void offerBest(int i, int risk) {
        // Best partial: closest to the goal, with a penalty for crowded surroundings.
        double score = nH[i] + risk * 0.60;
        // Strictly less, so among equal scores the earliest expanded node is kept.
        if (score < bestH) {
            bestH = score;
            bestNode = i;
        }
    }

    // ---- array min-heap (hot path: no boxing, no per-push allocation) ----
    private static void heapPush(int node) {
        // When the heap is full the push is silently dropped, and that node is never expanded from
        // this entry.
        if (heapN >= heap.length - 1) return; // open set full: keep what we have
        int i = ++heapN;
        heap[i] = node;
        // Sift-up by f value. The parent of slot i is i/2 because the heap is 1-based.
        while (i > 1 && nF[heap[i >> 1]] > nF[heap[i]]) {
            int t = heap[i >> 1];
            heap[i >> 1] = heap[i];
            heap[i] = t;
            i >>= 1;
        }
    }

    /**
     * Callers have to make sure heapN > 0. step() checks this before every pop.
     */
    private static int heapPop() {
        int top = heap[1];
        // Moves the last entry to the root and shrinks the heap, then sifts down by choosing the
        // smaller child.
        heap[1] = heap[heapN--];
        int i = 1;
        while (true) {
            int l = i << 1, r = l + 1, m = i;
            if (l <= heapN && nF[heap[l]] < nF[heap[m]]) m = l;
            if (r <= heapN && nF[heap[r]] < nF[heap[m]]) m = r;
            if (m == i) break;
            int t = heap[m];
            heap[m] = heap[i];
            heap[i] = t;
            i = m;
        }
        return top;
    }

    /** (cell, heading bucket) key: one node per state, the cheaper path wins. */
    private static long stateKey(double x, double y, double z, int head) {
        // 19 bits per cell axis; heading in bits 57-61.
        return (1L << 63)
                | (((long) head & 0x1F) << 57)
                | (((long) (cellOf(x) & 0x7FFFF)) << 38)
                | (((long) (cellOf(y) & 0x7FFFF)) << 19)
                | (cellOf(z) & 0x7FFFFL);
    }

    /**
     * Same idea as slot(), with a different multiplier. Shifting right by 49 leaves exactly the 15
     * bits that SMASK keeps.
     */
    private static int stateSlot(long key) {
        // The constant is odd, so the multiplication maps distinct keys to distinct products, and
        // collisions only come from the shift and mask.
        long h = key * 0xD6E8FEB86659FD93L;
        return (int) (h >>> 49) & SMASK;
    }

    // ---- anytime stepping -------------------------------------------------

    /**
     * Advance the search until {@code budget} cell probes or 400 expansions are spent. Returns the
     * new state: {@link #ST_DONE} or {@link #ST_FAIL} once the search finished, else {@link #ST_RUN}.
     */
    public static int step(ClientLevel w, LocalPlayer pl, int budget) {
        // After finish() or before begin(), calls just report the state.
        if (state != ST_RUN) return state;
        // Only real probes count toward the budget, so a search over terrain that is already
        // cached can spend up to 400 expansions in one call.
        probes = 0;
        int startExp = expanded;
        // Both limits reset on each call. A call returns ST_RUN after about budget probes or 400
        // expansions, whichever comes first.
        while (probes < budget && expanded - startExp < 400) {
            // An empty open set means every reachable state was expanded, so finish() emits the
            // best partial.
            if (heapN == 0) return finish(w, pl); // open set exhausted
            // The hard caps are 2600 expansions per search and a pool within 32 nodes of NCAP.
            // Either one ends the search with the best partial.
            if (expanded >= 2600 || nN >= NCAP - 32) return finish(w, pl);

            int cur = heapPop();
            expanded++;

            double dgx = gx - nx[cur], dgy = gy - ny[cur], dgz = gz - nz[cur];
            // The goal counts as reached within 12 blocks, which is one edge length, or once the
            // node is 128 blocks ahead along the start heading. reachedGoal is then true and this
            // node becomes the one finish() uses.
            if (dgx * dgx + dgy * dgy + dgz * dgz <= 12.0 * 12.0
                    || progress(cur) >= 128.0) {
                bestNode = cur;
                reachedGoal = true;
                return finish(w, pl);
            }
            // Successors are generated only for nodes that did not end the search.
            expand(w, pl, cur);
        }
        return ST_RUN;
    }

    /** Relax all (heading-turn x descent) successors of {@code cur}, plus a climb edge per heading. */
    private static void expand(ClientLevel w, LocalPlayer pl, int cur) {
        // The cell of the node itself, used for the risk lookup around it.
        int cx = cellOf(nx[cur]), cy = cellOf(ny[cur]), cz = cellOf(nz[cur]);
        // A node reopened by edgeTo() keeps its stored risk, so the second pop costs no probes.
        int risk = nRisk[cur] >= 0 ? (nRisk[cur] & 0xFF) : risk26(w, pl, cx, cy, cz);
        nRisk[cur] = (byte) risk; // per-node cache: a popped node pays risk26 at most once
        // Every expanded node is a candidate for the best partial before its successors are added.
        offerBest(cur, risk);

        int nb = 24;
        double bucketDeg = 360.0 / nb;
        // Each entry in the fan is a change in heading buckets, 15 degrees per bucket. Each entry
        // in the sink list is a descent slope in blocks down per block ahead.
        int[] fan = GlideStyle.PATH_FAN;
        double[] sink = GlideStyle.PATH_SINK;

        // Every edge covers 12 horizontal blocks, whatever its heading or slope.
        double edge = 12.0;
        for (int fi = 0; fi < fan.length; fi++) {
            int turn = Math.abs(fan[fi]);
            // Wraps the new heading into 0 to 23. For example, bucket 1 with a turn of -3 gives
            // -2, which becomes 22.
            int hb = (((nHead[cur] + fan[fi]) % nb) + nb) % nb;
            double yr = Math.toRadians(hb * bucketDeg);
            // The same heading vector convention as in begin(), so bucket b points along the yaw
            // b*15.
            double ex = -Math.sin(yr), ez = Math.cos(yr);
            // Sharper turns need a steeper minimum descent.
            double minSink = MIN_SINK * (1.0 + 0.45 * turn / 2.0);
            // Tracks the last slope used so that entries clamped to the same value do not sweep
            // the same edge twice.
            double prevSink = -1;
            for (int si = 0; si < sink.length; si++) {
                // Example: a turn of 2 buckets raises the floor to MIN_SINK * 1.45. Any table
                // slope below that is lifted to it.
                double s = Math.max(sink[si], minSink);
                if (s == prevSink) continue; // clamped to the same slope as the previous entry
                prevSink = s;
                // Negative means descending. At a slope of 0.2 the edge drops 2.4 blocks over its
                // 12.
                double dy = -edge * s;
                // Maps the slope linearly from MIN_SINK (0) to the last PATH_SINK entry (1),
                // clamped to that range, so steeper descents cost more height.
                double altPen = Mth.m_14008_((s - MIN_SINK) / (GlideStyle.PATH_SINK[sink.length - 1] - MIN_SINK), 0.0, 1.0);
                // Example: risk 13, turn 2 and altPen 0.5 give 1 + 0.65 + 0.55 + 0.225 = 2.425
                // times the edge length.
                double mul = 1.0 + 1.3 * risk / 26.0
                        + 0.55 * (turn / 2.0)
                        + 0.45 * altPen;
                // false only when the pool is full. Returning at once skips the rest of this fan,
                // since no new node could be stored.
                if (!edgeTo(w, pl, cur, ex, ez, edge, dy, hb, mul, 0)) return;
            }
            // Rocket climb edge: only while the accumulated thrust stays within the budget.
            if (thrustBudget > 0) {
                // Each climb adds 10 ticks to the path total. A 20-tick budget therefore allows at
                // most two climb edges on any one path.
                int used = nThrust[cur] + 10;
                if (used <= thrustBudget) {
                    // Climb edges rise 6 blocks over 12. They have no altitude penalty, but
                    // edgeTo() adds 40 to their cost.
                    double dyUp = edge * 0.5;
                    double mul = 1.0 + 1.3 * risk / 26.0
                            + 0.55 * (turn / 2.0);
                    if (!edgeTo(w, pl, cur, ex, ez, edge, dyUp, hb, mul, 10))
                        return;
                }
            }
        }
    }

    /** Sweep one edge and relax the successor state; {@code false} only if the node pool hit capacity. */
    private static boolean edgeTo(
            ClientLevel w,
            LocalPlayer pl,
            int cur,
            double ex,
            double ez,
            double edge,
            double dy,
            int hb,
            double mul,
            int thrust) {
        // The successor sits one full edge away. Its cell and heading bucket form the state key
        // below.
        double bx = nx[cur] + ex * edge, by = ny[cur] + dy, bz = nz[cur] + ez * edge;
        int un = sweep(w, pl, nx[cur], ny[cur], nz[cur], bx, by, bz);
        // Blocked edges return true because the pool still has room and the expansion should go on
        // with the other successors.
        if (un < 0) return true; // blocked edge: skip it
        // length times cost multiplier, extra cost per unloaded cell crossed, plus thrust cost
        double len = Math.sqrt(edge * edge + dy * dy);
        // Example: a 12.06-block glide edge with mul 2 that crosses one unloaded cell costs 12.06
        // * 2.06, about 24.8. A climb edge adds a further 10 * 4 = 40.
        double g = nG[cur]
                + len * (mul + 0.06 * un)
                + thrust * 4.0;
        // The path's thrust total is carried into the successor so that later climb edges can be
        // checked against the budget.
        int thrustCum = nThrust[cur] + thrust;
        // Two edges that land in the same 2-block cell with the same heading bucket share one
        // node, whatever the exact landing point.
        long key = stateKey(bx, by, bz, hb);
        int i;
        // Stops at the matching key or at the first empty slot. An empty slot is both where a new
        // node is recorded and proof that the state was never seen.
        for (i = stateSlot(key); sKey[i] != 0L && sKey[i] != key; i = (i + 1) & SMASK) {}
        // A known state is only updated when the new path is cheaper.
        if (sKey[i] == key) {
            int old = sVal[i];
            // Ties keep the existing parent, so equal-cost paths never cause a reopen.
            if (nG[old] <= g) return true;
            // Updates the cost, parent and thrust, but the stored position stays that of the first
            // arrival in this cell.
            nG[old] = g;
            nF[old] = g + nH[old];
            nParent[old] = cur;
            nThrust[old] = (short) thrustCum;
            // The node now has more than one heap entry. The older one pops later with the current
            // f and triggers another expansion, which the stored nRisk keeps cheap.
            heapPush(old); // lazy decrease-key: a stale heap entry just pops and re-expands once
            return true;
        }
        // The heuristic is computed once here and reused for every later reopen and for
        // offerBest().
        int nd = newNode(bx, by, bz, hb, cur, g, heur(bx, by, bz), thrustCum);
        // The state key is recorded only after the node exists, so a full pool never leaves a key
        // that points at an unused index.
        if (nd < 0) return false;
        sKey[i] = key;
        sVal[i] = nd;
        heapPush(nd);
        return true;
    }

    /**
     * Discrete edge traversal at roughly one point per block. Returns the number of unloaded cells
     * crossed (>=0: the edge is traversable), or -1 as soon as a non-passable cell (blocked, water
     * or lava) is touched.
     */
    private static int sweep(ClientLevel w, LocalPlayer pl, double x0, double y0, double z0, double x1, double y1,
            double z1) {
        // Used both to expand edges and to check shortcuts and curve pieces after the search.
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // One sample per block of length, at least one. A 12.06-block edge gives 13 samples at t =
        // 1/13, 2/13, ..., 1.
        int n = Math.max(1, (int) Math.ceil(len / 1.0));
        int un = 0;
        // The start point is the current node, which was reached by an earlier sweep, or the root
        // pose.
        int lx = cellOf(x0), ly = cellOf(y0), lz = cellOf(z0); // start cell is not checked
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            int cx = cellOf(x0 + dx * t), cy = cellOf(y0 + dy * t), cz = cellOf(z0 + dz * t);
            // Consecutive samples in the same cell are judged once, so each distinct cell adds at
            // most one to the unloaded count.
            if (cx == lx && cy == ly && cz == lz) continue; // same cell as previous sample: already judged
            lx = cx;
            ly = cy;
            lz = cz;
            // Goes through the cache, so repeated sweeps over the same area cost no new probes.
            byte s = cellState(w, pl, cx, cy, cz);
            if (!passable(s)) return -1;
            // Unloaded cells are flown through but counted. edgeTo() charges 0.06 times the length
            // for each one.
            if (s == CELL_UNLOADED) un++;
        }
        return un;
    }

    /** Stop a running search and emit its best partial chain. */
    public static int abort(ClientLevel w, LocalPlayer pl) {
        // Does nothing unless a search is running. Otherwise it emits the same route as a natural
        // finish from the current best node.
        if (state != ST_RUN) return state;
        return finish(w, pl);
    }

    /**
     * Turn {@code bestNode} into a world waypoint list: parent chain -> string-pull -> spline
     * smoothing -> clearance nudge.
     */
    private static int finish(ClientLevel w, LocalPlayer pl) {
        // Any earlier output is dropped first, so a failure always leaves outN at 0.
        outN = 0;
        // begin() always sets bestNode when it creates the root, so this holds only when no root
        // could be made.
        if (bestNode < 0) {
            state = ST_FAIL;
            return state;
        }
        // raw chain: count the parents, then fill start-to-end
        int cnt = 0;
        // Counts at most RAWCAP links. The fill below follows the same links from bestNode, so the
        // arrays hold the last RAWCAP nodes of the chain, ordered from start to end.
        for (int i = bestNode; i >= 0 && cnt < RAWCAP; i = nParent[i]) cnt++;
        rawN = cnt;
        int k = cnt - 1;
        for (int i = bestNode; i >= 0 && k >= 0; i = nParent[i], k--) {
            rawX[k] = nx[i];
            rawY[k] = ny[i];
            rawZ[k] = nz[i];
        }
        // Read before string-pulling, so it counts the climbs of the search chain even if later
        // passes drop those vertices.
        thrustUsed = Math.max(0, nThrust[bestNode]);
        // A chain of only the root, for example after an abort before any expansion, yields no
        // route.
        if (rawN < 2) {
            state = ST_FAIL;
            return state;
        }

        // The stages have to run in this order. smooth() reads the pulled raw arrays, and nudge()
        // reworks the output that smooth() writes.
        stringPull(w, pl);
        smooth(w, pl);
        nudge(w, pl);
        // Only a route of at least two points counts as done. reachedGoal still tells whether the
        // route is a partial one.
        state = outN >= 2 ? ST_DONE : ST_FAIL;
        return state;
    }

    /**
     * Greedy straight-line pruning. From the current kept node, scan candidates from the far end
     * inward and keep the first one that both descends at least 0.92 times the minimum glide slope
     * and has a clear sweep.
     */
    private static void stringPull(ClientLevel w, LocalPlayer pl) {
        // A scratch array allocated on each call. The kept indices are stored in increasing order.
        int n = rawN;
        int[] keep = new int[n];
        int kn = 0;
        keep[kn++] = 0;
        int i = 0;
        while (i < n - 1) {
            // If no shortcut is accepted, the next chain node is kept, which preserves the
            // original swept path.
            int best = i + 1; // adjacent chain nodes are connected by a swept edge
            // Scans from the far end, so the first candidate that passes is the farthest shortcut
            // possible from i.
            for (int j = n - 1; j > i + 1; j--) {
                // Horizontal span, used to demand a real glide slope for the shortcut.
                double dh = Math.hypot(rawX[j] - rawX[i], rawZ[j] - rawZ[i]);
                double dy = rawY[j] - rawY[i];
                // Example: a 40-block horizontal jump has to drop at least 40 * MIN_SINK * 0.92,
                // about 3.64 blocks. Any span that climbs is always rejected, so segments around
                // climbs are kept.
                if (dy > -dh * MIN_SINK * 0.92) continue; // too shallow to glide: reject
                // Each shortcut is swept again through the cell cache, so it crosses only free or
                // unloaded cells.
                if (sweep(w, pl, rawX[i], rawY[i], rawZ[i], rawX[j], rawY[j], rawZ[j]) < 0) continue;
                best = j; // farthest clear wins: first hit scanning from the far end
                break;
            }
            keep[kn++] = best;
            i = best;
        }
        // Compacts in place. keep[a] >= a always holds, so no entry is overwritten before it is
        // read.
        rawN = kn;
        for (int a = 0; a < kn; a++) {
            int s = keep[a];
            rawX[a] = rawX[s];
            rawY[a] = rawY[s];
            rawZ[a] = rawZ[s];
        }
    }

    /**
     * Catmull-Rom smoothing with clamped end controls. For each segment the tensions are tried in
     * order and the first curve with a clear sweep is emitted; otherwise the straight segment is.
     */
    private static void smooth(ClientLevel w, LocalPlayer pl) {
        // Rebuilds the output from the pulled raw points and discards the unsmoothed chain.
        outN = 0;
        int n = rawN;
        if (n < 2) return;
        // The first raw point is emitted once. Each segment then emits its samples from t > 0 up
        // to and including its end point.
        emit(rawX[0], rawY[0], rawZ[0]);
        // With only two points there are no neighbours to shape a curve, so the segment is emitted
        // as a line.
        if (n == 2) {
            emitLine(0, 1);
            return;
        }
        for (int i = 0; i < n - 1; i++) {
            // The end controls are clamped by reusing the end points. The first segment uses raw
            // point 0 as its own predecessor, and the last uses n-1 as its own successor.
            int prev = Math.max(0, i - 1), cur = i, next = i + 1, after = Math.min(n - 1, i + 2);
            // Curve samples are spaced about 3 blocks apart. For example, a 12-block segment gives
            // 4 samples.
            double d = Math.sqrt(sq(rawX[next] - rawX[cur]) + sq(rawY[next] - rawY[cur]) + sq(rawZ[next] - rawZ[cur]));
            // The sample buffer holds OCAP points, so a segment over 384 blocks would not fit.
            int steps = Math.max(1, (int) Math.ceil(d / 3.0));
            if (steps > OCAP) {
                // too long for the curve buffer: emit the straight segment
                emitLine(cur, next);
                continue;
            }
            boolean done = false;
            // Tensions are tried in table order. The first one whose whole curve sweeps clear is
            // used.
            for (int ti = 0; ti < GlideStyle.PATH_SMOOTH_TENSION.length && !done; ti++) {
                double tau = GlideStyle.PATH_SMOOTH_TENSION[ti];
                for (int s = 1; s <= steps; s++) {
                    double t = (double) s / steps;
                    tmpX[s - 1] = crT(rawX[prev], rawX[cur], rawX[next], rawX[after], t, tau);
                    tmpY[s - 1] = crT(rawY[prev], rawY[cur], rawY[next], rawY[after], t, tau);
                    tmpZ[s - 1] = crT(rawZ[prev], rawZ[cur], rawZ[next], rawZ[after], t, tau);
                }
                // The sweep checks the curve from the segment start through every sample, so a
                // curve that bulges into terrain is rejected even when both ends are clear.
                if (!curveClear(w, pl, rawX[cur], rawY[cur], rawZ[cur], steps)) continue;
                // Output past OCAP points is silently truncated, so very long routes lose their
                // tail.
                for (int s = 0; s < steps && outN < OCAP; s++) emit(tmpX[s], tmpY[s], tmpZ[s]);
                done = true;
            }
            // The fallback is the straight segment, emitted without a new sweep check.
            if (!done) emitLine(cur, next);
        }
    }

    /** Curve sample buffer for one smoothed segment. */
    private static final double[] tmpX = new double[OCAP];
    private static final double[] tmpY = new double[OCAP];
    private static final double[] tmpZ = new double[OCAP];

    /** Candidate waypoints of a nudge pass. */
    private static final double[] qX = new double[OCAP];
    private static final double[] qY = new double[OCAP];
    private static final double[] qZ = new double[OCAP];

    /**
     * Whether a player-sized column of the given half width (plus padding) around a point is free of
     * colliders and fluid. Unloaded chunks and open sky read as free; the world floor does not.
     */
    private static boolean fineFree(ClientLevel w, LocalPlayer pl, double x, double yFoot, double z, double half,
            double pad) {
        // The column runs from 0.35 below the foot to 1.8 + 0.35 above it, plus padding at both
        // ends. With pad 0 that is 2.5 blocks tall.
        double lo = yFoot - 0.35 - pad;
        double hi = yFoot + 1.8 + 0.35 + pad;
        // Checked before the chunk test, so a point near the world floor is never free, even in an
        // unloaded chunk.
        if (lo <= w.m_141937_() + 1) return false; // at the world floor: never playable
        if (lo >= w.m_151558_()) return true; // above the build cap: open sky
        // Only the (min, min) and (max, max) corner chunks are checked. Unlike probeCell(), an
        // unloaded result here counts as free.
        if (!w.m_7232_((int) Math.floor(x - half) >> 4, (int) Math.floor(z - half) >> 4)
                || !w.m_7232_((int) Math.floor(x + half) >> 4, (int) Math.floor(z + half) >> 4)) return true;
        AABB box = new AABB(x - half, lo, z - half, x + half, hi, z + half);
        // The same collision query and player as in probeCell(), here on the exact column box.
        if (!w.m_45756_(pl, box)) return false;
        // Scans every block that overlaps the column box for fluid, so water and lava both count
        // as occupied.
        int bx0 = Mth.m_14107_(x - half), bx1 = Mth.m_14107_(x + half);
        int by0 = Mth.m_14107_(lo), by1 = Mth.m_14107_(hi);
        int bz0 = Mth.m_14107_(z - half), bz1 = Mth.m_14107_(z + half);
        for (int bx = bx0; bx <= bx1; bx++)
            for (int by = by0; by <= by1; by++)
                for (int bz = bz0; bz <= bz1; bz++)
                    // any fluid in the column counts as occupied
                    if (!w.m_6425_(FPOS.m_122178_(bx, by, bz)).m_76178_()) return false;
        return true;
    }

    /** Index of the first clearance ladder rung that is free at the point; ladder length if none is. */
    private static int clearLevel(ClientLevel w, LocalPlayer pl, double x, double y, double z) {
        // The ladder is a list of half widths. The index of the first width whose padded column is
        // free is the point's clearance level.
        double[] lad = GlideStyle.PATH_CLEAR_LADDER;
        // The padding for each rung is its half width minus 0.65.
        for (int i = 0; i < lad.length; i++)
            if (fineFree(w, pl, x, y, z, lad[i], lad[i] - 0.65))
                return i;
        // A point where no rung fits gets the worst level, one past the last index.
        return lad.length;
    }

    /**
     * Clearance cost of a polyline: the cube of the clearance level, summed over samples every half
     * block along it.
     */
    private static double clearPenalty(ClientLevel w, LocalPlayer pl, double[] px, double[] py, double[] pz, int n) {
        // Summed over all samples. Lower is better, and 0 means every sample fits the first rung.
        double acc = 0;
        for (int i = 0; i < n - 1; i++) {
            double d = Math.sqrt(sq(px[i + 1] - px[i]) + sq(py[i + 1] - py[i]) + sq(pz[i + 1] - pz[i]));
            // Samples every half block, with t > 0, so each inner vertex is sampled once as a
            // segment end and the first vertex is never sampled. A 3-block segment gives 6
            // samples.
            int m = Math.max(1, (int) Math.ceil(d / 0.5));
            for (int k = 1; k <= m; k++) {
                double t = (double) k / m;
                int lv = clearLevel(w, pl, px[i] + (px[i + 1] - px[i]) * t, py[i] + (py[i + 1] - py[i]) * t,
                        pz[i] + (pz[i + 1] - pz[i]) * t);
                // Cubing weights poor spots heavily. One sample at level 3 costs 27, more than
                // twenty samples at level 1.
                acc += lv * lv * lv;
            }
        }
        return acc;
    }

    /**
     * Shift interior waypoints sideways, then vertically, toward more clearance. Endpoints stay in
     * place and a pass is kept only if it lowers the clearance penalty.
     */
    private static void nudge(ClientLevel w, LocalPlayer pl) {
        // With fewer than three points there is no inner point to move.
        if (outN < 3) return;
        // Both passes compare against this penalty. The lateral pass runs first and hands its
        // result to the vertical pass.
        double base = clearPenalty(w, pl, outX, outY, outZ, outN);
        // The lateral pass may change outX/outZ. The vertical pass then starts from that result
        // and its penalty.
        base = nudgeAxis(w, pl, base, false);
        nudgeAxis(w, pl, base, true);
    }

    /** Per-point offset scratch for the nudge passes. */
    private static final double[] offRaw = new double[OCAP];
    private static final double[] offSm = new double[OCAP];
    private static final double[] axU = new double[OCAP];
    private static final double[] axW = new double[OCAP];

    /**
     * One lateral or vertical nudge pass: pick the best offset per point, smooth the offsets, limit
     * their change between neighbours, and accept the result only if the penalty drops. Returns the
     * penalty of the resulting path.
     */
    private static double nudgeAxis(ClientLevel w, LocalPlayer pl, double base, boolean vertical) {
        // Only the output arrays change, and only when the pass lowers the penalty.
        int n = outN;
        // Lateral offsets reach up to 4 blocks each way and vertical ones 2.5, searched in
        // 0.25-block steps.
        double range = vertical
                ? 2.5
                : 4.0;
        double rate = vertical
                ? 0.4
                : 0.6;
        double st = 0.25;
        // This gives m = 16 candidate steps each way laterally (33 offsets) and 10 each way
        // vertically (21 offsets).
        int m = (int) Math.round(range / st);

        // The scratch arrays are shared by both passes, so they are cleared for every point first.
        for (int i = 0; i < n; i++) {
            offRaw[i] = 0;
            axU[i] = 0;
            axW[i] = 0;
        }
        // Endpoints are never searched. Their raw offset stays 0.
        for (int i = 1; i < n - 1; i++) {
            // unit perpendicular in the XZ plane: tangent rotated 90deg; vertical = +Y
            double ux, uy, uz;
            if (vertical) {
                ux = 0;
                uy = 1;
                uz = 0;
            } else {
                // The tangent is estimated from the two neighbouring points, which steadies it at
                // sharp corners.
                double ax0 = outX[i + 1] - outX[i - 1], az0 = outZ[i + 1] - outZ[i - 1];
                double ln = Math.hypot(ax0, az0);
                if (ln < 1e-6) continue;    // degenerate tangent
                // Rotates the horizontal tangent (ax0, az0) by 90 degrees to (-az0, ax0), which
                // gives a unit vector pointing sideways from the path.
                ux = -az0 / ln;
                uy = 0;
                uz = ax0 / ln;
                axU[i] = ux;
                axW[i] = uz; // record lateral axis for the write-back pass
            }
            // lowest clearance level wins, ties go to the smaller offset
            int bestLv = Integer.MAX_VALUE;
            double bestS = 0;
            // Tries every offset from -range to +range, measuring clearance at the moved point.
            for (int j = -m; j <= m; j++) {
                double s = j * st;
                int lv = clearLevel(w, pl, outX[i] + ux * s, outY[i] + uy * s, outZ[i] + uz * s);
                // Ties go to the offset closest to zero, so a point that is already well placed
                // stays put.
                if (lv < bestLv || (lv == bestLv && Math.abs(s) < Math.abs(bestS))) {
                    bestLv = lv;
                    bestS = s;
                }
            }
            // A raw offset per point, which is smoothed before use.
            offRaw[i] = bestS;
        }
        // moving average over +/-2 neighbours; endpoints never move
        int halfWindow = 2;
        // A 5-point moving average, cut short near the ends. For example, point 1 averages points
        // 0 to 3.
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - halfWindow), b = Math.min(n - 1, i + halfWindow);
            double s = 0;
            for (int k = a; k <= b; k++) s += offRaw[k];
            offSm[i] = s / (b - a + 1);
        }
        // Pins the endpoints after averaging, so the route still starts at the player and ends at
        // its last point.
        offSm[0] = 0;
        offSm[n - 1] = 0;
        // limit the offset change between neighbouring points to rate, forward then backward
        for (int i = 1; i < n; i++)
            if (offSm[i] - offSm[i - 1] > rate) offSm[i] = offSm[i - 1] + rate;
            else if (offSm[i] - offSm[i - 1] < -rate) offSm[i] = offSm[i - 1] - rate;
        // The backward pass limits changes between neighbours from the far end, so a large offset
        // next to the pinned end point is also reduced. For example, with rate 0.6, offsets 0 then
        // 2.0 become 0 then 0.6.
        for (int i = n - 2; i >= 0; i--)
            if (offSm[i] - offSm[i + 1] > rate) offSm[i] = offSm[i + 1] + rate;
            else if (offSm[i] - offSm[i + 1] < -rate) offSm[i] = offSm[i + 1] - rate;

        // build the candidate path; points without an offset or lateral axis stay in place
        boolean changed = false;
        // Builds the candidate path in qX/qY/qZ so that the current output stays intact if the
        // pass is rejected.
        for (int i = 0; i < n; i++) {
            double s = offSm[i];
            // Points with almost no offset, and lateral points whose tangent was degenerate, keep
            // their position.
            if (Math.abs(s) < 1e-6 || (!vertical && axU[i] == 0 && axW[i] == 0)) {
                qX[i] = outX[i];
                qY[i] = outY[i];
                qZ[i] = outZ[i];
            } else {
                if (vertical) {
                    qX[i] = outX[i];
                    qY[i] = outY[i] + s;
                    qZ[i] = outZ[i];
                } else {
                    qX[i] = outX[i] + axU[i] * s;
                    qY[i] = outY[i];
                    qZ[i] = outZ[i] + axW[i] * s;
                }
                changed = true;
            }
        }
        // With no moved point there is nothing to compare, so the penalty is passed on unchanged.
        if (!changed) return base;
        // The whole candidate path is scored, because moving one point also changes the segments
        // on each side of it.
        double after = clearPenalty(w, pl, qX, qY, qZ, n);
        // Only a strict drop is accepted, so an equal score leaves the path as it is.
        if (after >= base) return base;
        // The candidate replaces the output in place. outN does not change.
        System.arraycopy(qX, 0, outX, 0, n);
        System.arraycopy(qY, 0, outY, 0, n);
        System.arraycopy(qZ, 0, outZ, 0, n);
        return after;
    }

    /** Whether every piece of the sampled curve in {@code tmpX/Y/Z}, starting at the given point, sweeps clear. */
    private static boolean curveClear(ClientLevel w, LocalPlayer pl, double px, double py, double pz, int steps) {
        // Each curve piece is swept from the end of the previous one, starting at the segment's
        // first raw point.
        for (int s = 0; s < steps; s++) {
            if (sweep(w, pl, px, py, pz, tmpX[s], tmpY[s], tmpZ[s]) < 0) return false;
            px = tmpX[s];
            py = tmpY[s];
            pz = tmpZ[s];
        }
        return true;
    }

    /**
     * Splits a raw segment into straight pieces about 3 blocks long. It emits points from t > 0 up
     * to the end point and never re-emits the start.
     */
    private static void emitLine(int a, int b) {
        double d = Math.sqrt(sq(rawX[b] - rawX[a]) + sq(rawY[b] - rawY[a]) + sq(rawZ[b] - rawZ[a]));
        // Same spacing rule as smooth(). For example, a 7-block segment gives 3 points.
        int steps = Math.max(1, (int) Math.ceil(d / 3.0));
        for (int s = 1; s <= steps && outN < OCAP; s++) {
            double t = (double) s / steps;
            emit(rawX[a] + (rawX[b] - rawX[a]) * t, rawY[a] + (rawY[b] - rawY[a]) * t, rawZ[a] + (rawZ[b] - rawZ[a])
                    * t);
        }
    }

    /**
     * The single writer of the output arrays. Every path into the output goes through the OCAP
     * check here.
     */
    private static void emit(double x, double y, double z) {
        if (outN >= OCAP) return;
        outX[outN] = x;
        outY[outN] = y;
        outZ[outN] = z;
        outN++;
    }

    /** Cardinal-spline (Hermite) interpolation between p1 and p2 at t, tangents scaled by tension tau. */
    private static double crT(double p0, double p1, double p2, double p3, double t, double tau) {
        // Tangents at p1 and p2 are half the neighbour differences, scaled by tau. A tau of 1
        // gives the plain Catmull-Rom curve, and a tau of 0 gives zero end tangents.
        double m1 = tau * (p2 - p0) * 0.5;
        double m2 = tau * (p3 - p1) * 0.5;
        double t2 = t * t, t3 = t2 * t;
        // The Hermite basis equals p1 at t = 0 and p2 at t = 1, so each smoothed segment passes
        // through its raw end points.
        return (2 * t3 - 3 * t2 + 1) * p1 + (t3 - 2 * t2 + t) * m1 + (-2 * t3 + 3 * t2) * p2 + (t3 - t2) * m2;
    }

    /**
     * A squaring helper for the distance sums.
     */
    private static double sq(double v) {
        return v * v;
    }
}
