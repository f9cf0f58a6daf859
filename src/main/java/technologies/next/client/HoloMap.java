/*
 * Holds the shared static state for a holographic block map drawn around the player. The state
 * covers the scan window's size and offsets, fixed-size buffers for scanned columns, cached column
 * and far-ring grids, triple-buffered scan frames, entity group and focus tracking, pin and label
 * caches, and clipping scratch. `shape` resizes the window from the player's situation and zoom
 * before a scan; `groundMedian` feeds it a ground level while flat-mapping in flight. Scans run on
 * one background thread and hand results over through the volatile `pub` frame, while drawing
 * reads `drawnFrame`.
 */
package technologies.next.client;
import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HoloMap {

    /**
     * Hard caps that size every buffer below: `MAX_NX` = 48*2+1 = 97 columns per side and `MAX_NY`
     * = 34*2+1 = 69 layers. This is why `COL` holds 97*97 = 9409 entries and `VH` holds 9409*69 =
     * 649221.
     */
    private static final int MAX_RX = 30, MAX_RY = 34, MAX_FWD = 18, MAX_RG = 48, MAX_NX = MAX_RG * 2 + 1, MAX_NY = MAX_RY * 2 + 1;

    /**
     * Static-only holder; no instances are made.
     */
    private HoloMap() {}

    /**
     * Start values match the base radii in `shape` before any adjustment, so they are uncapped
     * until `shape` first runs. Each extent N is 2R+1 cells, so the player's cell sits in the
     * middle.
     */
    private static int RX = 20, RY = 24, FWD = MapStyle.fwd(), RG = Math.max(RX + FWD, 20),
                       NX = RG * 2 + 1, NY = RY * 2 + 1;
    // Blocks the drawn window is shifted down from the player's feet.
    private static int YOFF = 0;

    // Sizes the scan window for the player's situation: wider when not under a
    // roof, larger again when airborne, with a vertical offset that lowers the
    // window toward the ground below.
    private static void shape(Minecraft mc, boolean roofed) {
        // With a null player, all adjustments are skipped and the window keeps the base 20 by 24
        // radii, scaled only by zoom.
        var p = mc.f_91074_;
        float z = MapStyle.holoZoom();
        int rx = 20, ry = 24, yo = 0;
        boolean air = false;
        // `Integer.MIN_VALUE` is the "no flat ground" sentinel, and `groundMedian` returns the
        // same value when it finds nothing.
        int flatG = Integer.MIN_VALUE;      // local ground under the player while flat-mapping
        if (p != null) {
            // Open sky adds 4 to both radii. Flat-mapping requires this branch, so its sample
            // radius is `round((24 + 6) * z)`, which is 30 blocks at zoom 1.
            if (!roofed) { rx += 4; ry += 4; }
            // Flat-mapping in flight: sample the median ground under the player.
            if (!roofed && mc.f_91073_ != null && !mc.f_91073_.m_6042_().f_63856_()
                    && HudConfig.get().flatMapInFlight && Tactician.flying(p))
                flatG = groundMedian(mc.f_91073_, p.m_20185_(), p.m_20189_(),
                        Math.round((rx + 6) * z));
            // Flat-mapping takes priority over the drop test, so the airborne enlargement is never
            // applied twice.
            if (flatG != Integer.MIN_VALUE) {
                air = true;
                rx += 6;
                ry += 8;
            } else if (!p.m_20096_()) {
                // Without a world, `gy` falls back to the player's own height, so `drop` is 0 and
                // the airborne case cannot trigger.
                int gy = mc.f_91073_ == null ? (int) p.m_20186_()
                        : mc.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE,
                        (int) Math.floor(p.m_20185_()), (int) Math.floor(p.m_20189_()));
                int drop = (int) p.m_20186_() - gy;
                // Only a fall of more than 6 blocks counts as airborne. Smaller gaps, such as a
                // jump, leave the window as it is.
                if (drop > 6) {
                    air = true;
                    rx += 6;
                    ry += 8;
                    // Lower the window toward the ground below, by at most 48 blocks.
                    yo = Math.min(drop - ry / 2, 48);
                    yo = Math.max(0, yo);
                }
            }
        }
        // Zoom scales the radii, then they are clamped. `RX` stays in 6..30 and `RY` in 8..34, so
        // at zoom 1.5 an `rx` of 30 becomes 45 and is cut to 30.
        RX = Math.min(MAX_RX, Math.max(6, Math.round(rx * z)));
        RY = Math.min(MAX_RY, Math.max(8, Math.round(ry * z)));
        // Zoom above 1 never lengthens the forward reach; below 1 it shrinks it.
        FWD = Math.min(MAX_FWD, Math.round(MapStyle.fwd() * Math.min(1.0F, z)));
        // `RG` is at least `RX + FWD` and at least 20, and at most 48. That keeps `NX` at 97 or
        // less, within the arrays sized from `MAX_NX`.
        RG = Math.min(MAX_RG, Math.max(RX + FWD, 20));
        NX = RG * 2 + 1;
        NY = RY * 2 + 1;
        // While flat-mapping, centre the window half its height above the sampled ground.
        if (flatG != Integer.MIN_VALUE && p != null)
            yo = Math.max(0, (int) Math.floor(p.m_20186_()) - (flatG + Math.round(RY * 0.5F)));
        YOFF = yo;
        // Far ring radius: 30 blocks airborne, 28 otherwise, scaled by zoom and capped.
        int rf = air ? 30 : 28;
        // The far radius is never smaller than `RX`, so the far ring always lies at or beyond the
        // near window.
        FAR_R = Math.max(RX, Math.min(MapStyle.holoFarRCap(), Math.round(rf * z)));
        FAR_C = MapStyle.holoFarCell(FAR_R);
    }

    /**
     * Scratch for `groundMedian`, shared across calls, so calls must not overlap.
     */
    private static final int[] GROUND_S = new int[5 * 5];

    /** Median ground top over a 5×5 lattice spread across 0.8 of radius r;
     *  Integer.MIN_VALUE when no sampled column has ground. */
    private static int groundMedian(Level w, double x, double z, int r) {
        // `n` is fixed at 5, so the `n > 1` guard below always takes the first branch.
        final int n = 5;
        int k = 0, bottom = w.m_141937_();
        // The lattice spacing is 0.4·r. For r = 30 the step is 12 and samples fall at offsets -24,
        // -12, 0, 12 and 24 on each axis.
        float step = n > 1 ? 2f * r * 0.8f / (n - 1) : 0f;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                int sx = (int) Math.floor(x + (i - (n - 1) * 0.5f) * step);
                int sz = (int) Math.floor(z + (j - (n - 1) * 0.5f) * step);
                int top = w.m_6924_(Heightmap.Types.MOTION_BLOCKING, sx, sz);
                // Columns whose heightmap top is not above the world's bottom are skipped. `top -
                // 1` converts the heightmap value, which is one past the highest block, into that
                // block's Y.
                if (top > bottom) GROUND_S[k++] = top - 1;
            }
        if (k == 0) return Integer.MIN_VALUE;
        java.util.Arrays.sort(GROUND_S, 0, k);
        // For all 25 samples this is the 13th lowest. For an even count it takes the upper middle,
        // since no averaging is done.
        return GROUND_S[k / 2];
    }
    /**
     * Declared after `shape` but assigned by it; these start values match the non-airborne ring at
     * zoom 1.
     */
    private static int FAR_R = 28, FAR_C = MapStyle.holoFarCell(28);

    /**
     * `NF` = 41 cells across, so `FIELD` holds 41*41 = 1681 floats.
     */
    private static final int RF = 20, NF = RF * 2 + 1;
    /**
     * Capacity of each `Frame`'s face arrays. A scan can record at most this many faces.
     */
    private static final int MAX_FACES = 14000;

    private static final float VS = MapStyle.vs();
    // Single low-priority daemon thread for map scans.
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "vectorhud-holomap");
                // A single thread runs scans strictly one after another. Daemon status lets the
                // game exit without waiting for a scan.
                t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;});
    public static java.util.concurrent.ExecutorService pool() { return POOL; }
    /**
     * Volatile, because it is read and written across the render thread and the scan thread.
     */
    private static volatile boolean scanning = false;
    private static double smoothX, smoothZ, smoothY, domeGroundY = Double.NaN, bowlLoY = Double.NaN;
    private static float volumeYShift;
    private static boolean smoothInit = false;
    private static float viewYaw; private static boolean viewYawInit = false;   // smoothed heading
    private static long lastFrameNs = 0;

    private static final float[] GRAD = new float[3];
    private static final int FIT_PIN_MAX = 24;

    /** One scan's results. Three are rotated so a scan publishes a complete frame
     *  instead of patching over the one being drawn. */
    private static final class Frame {
        /**
         * Parallel per-face arrays indexed 0..`count`-1. `fy` and the other byte arrays hold only
         * -128..127.
         */
        final short[] fx = new short[MAX_FACES];
        final byte[] fy = new byte[MAX_FACES];
        final short[] fz = new short[MAX_FACES];
        final byte[] fd = new byte[MAX_FACES], ff = new byte[MAX_FACES],
                     fk = new byte[MAX_FACES], fh = new byte[MAX_FACES];
        int count;     // faces emitted
        int baseX, baseY, baseZ;
        int rawY;      // scan center's true Y
        float groundY = Float.NaN;
        boolean roofed;
        List<int[]> lights = Collections.emptyList();
        // Each frame carries the shape it was scanned with.
        int rx, ry, fwd;
        // This frame's FAR ring.
        boolean farOn;
        int farR, farC, farFaces;
        int jPx, jPy, jPz;
        int jRawY;
        float jYaw, jFeetY;
        float jPushK;
        double jFarX, jFarZ;
        boolean jFarWas;
        boolean jFarHold;
        float rScan, r0;
        float fitR;
        float fitPhi = 1f;
        float fitLo = Float.NaN, fitHi = Float.NaN;
        boolean farDrawn;
        boolean jFocus;
        float jFitR = Float.NaN;
        float jFitPhi = 1f;
        float jFitLo = Float.NaN, jFitHi = Float.NaN;
        int jHn;
        final float[] jHx = new float[24], jHy = new float[24], jHz = new float[24];
    }
    /**
     * Three frames are preallocated and reused; nothing is allocated per scan.
     */
    private static final Frame[] FRAMES = {new Frame(), new Frame(), new Frame()};
    /**
     * Volatile so the render thread sees a frame only after the scan that filled it has published
     * it.
     */
    private static volatile Frame pub = null;
    private static boolean scanLoggedOnce = false, faultLoggedOnce = false,
            dryLoggedOnce = false, stuckLoggedOnce = false;
    // Consecutive dry / stuck scans, counted for one-time diagnostic logging.
    private static int dryTicks = 0, stuckTicks = 0;
    private static Frame drawnFrame = null;

    private static final int[] ORDER = new int[MAX_FACES];
    private static final short[] FB = new short[MAX_FACES];
    /**
     * 513 counters.
     */
    private static final int[] CNT = new int[513];

    /**
     * One byte per cell of the largest window, 97*97*69. `WATER` and `VK` share that indexing.
     */
    private static final byte[] VH = new byte[649221];
    private static final boolean[] WATER = new boolean[649221];
    private static final byte[] VK = new byte[649221];
    /**
     * `VH_H1` (15) masks the low four bits, and `VH_H0` (112) shifted right by `VH_H0_SH` (4)
     * reads bits 4..6. `VH_STAND` (128) is the remaining top bit.
     */
    private static final int VQ = 8, VH_H1 = 15, VH_H0 = 112, VH_H0_SH = 4, VH_STAND = 128;
    private static final double VH_FOOT = 1.0 / 64;
    /**
     * 97*97 per-column slots, one for each column of the largest window.
     */
    private static final byte[] COL = new byte[9409], COLR = new byte[9409];
    private static final long[] CMASK = new long[9409];
    private static final float[] HGT = new float[9409],
            GROUND_ALL = new float[9409],
            GROUND_NATURAL = new float[9409];
    private static final int[] ORD_X = new int[9409], ORD_Z = new int[9409];
    private static final int[] RING_CNT = new int[32];
    private static int ordCount = 0;
    /**
     * Volatile, as these are shared between the scan and render threads.
     */
    private static volatile float scanPushX = 0f, scanPushZ = 0f;
    private static volatile boolean scanPushInit = false;
    private static long lastSample = -99;
    // Cross-tick column cache.
    private static final int CSN = 97, CS_NY = 81;
    /**
     * 97*97 columns by 81 layers, about 762 thousand bytes per array. That is deeper than the 69
     * layers of the live window.
     */
    private static final byte[] CS_VH = new byte[CSN * CSN * CS_NY], CS_VK = new byte[CSN * CSN * CS_NY], CS_LUM = new byte[CSN * CSN * CS_NY];
    private static final int[] CS_X = new int[CSN * CSN], CS_Z = new int[CSN * CSN],
            CS_Y0 = new int[CSN * CSN], CS_N = new int[CSN * CSN], CS_EP = new int[CSN * CSN];
    private static final long[] CS_T = new long[CSN * CSN];
    /**
     * A column cache slot whose recorded epoch differs from this value can be recognised as stale.
     */
    private static volatile int epoch = 1;
    private static Object lastWorld = null;
    private static volatile int lastQueried, lastReused;
    private static final int FAR_MAX_N = 72;
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Far grid of at most 72*72 = 5184 cells. `NONE` marks an empty top.
     */
    private static final int[] FAR_TOP = new int[FAR_MAX_N * FAR_MAX_N];
    private static final byte[] FAR_KIND = new byte[FAR_MAX_N * FAR_MAX_N];
    private static final boolean[] FAR_FLUID = new boolean[FAR_MAX_N * FAR_MAX_N], FAR_IN = new boolean[FAR_MAX_N * FAR_MAX_N],
            FAR_CANOPY = new boolean[FAR_MAX_N * FAR_MAX_N];

    // FAR's cached top grid, FS × FS cells.
    private static final int FS = 128;
    /**
     * 128*128 = 16384 cached far cells, each with its own coordinates, epoch and time.
     */
    private static final int[] FS_CX = new int[FS * FS], FS_CZ = new int[FS * FS], FS_TOP = new int[FS * FS];
    private static final byte[] FS_KIND = new byte[FS * FS];
    private static final boolean[] FS_FLUID = new boolean[FS * FS], FS_CANOPY = new boolean[FS * FS];
    private static final byte[] FS_C = new byte[FS * FS];
    private static final int[] FS_EP = new int[FS * FS];
    private static final long[] FS_T = new long[FS * FS];

    // =========================================================================
    // GROUPS
    // =========================================================================

    private static final class Group { final ArrayList<LivingEntity> m = new ArrayList<>(); boolean raid; double cx, cy, cz; int mem = -1; }
    /**
     * Three groups are preallocated and refilled in place; `groupCount` says how many are live.
     */
    private static final Group[] GROUPS = new Group[3];
    static { for (int i = 0; i < GROUPS.length; i++) GROUPS[i] = new Group(); }
    private static int groupCount = 0, groupTick = 0;

    // =========================================================================
    // AUTO-FOCUS
    // =========================================================================

    private static final LivingEntity[] GE = new LivingEntity[256];
    /**
     * Up to 256 entities, paired by index with their x and z values and a used flag.
     */
    private static final double[] GEX = new double[256], GEZ = new double[256];
    private static final boolean[] GUSED = new boolean[256];

    // Focus states.
    private static final int F_IDLE = 0, F_OUT = 1, F_HOLD = 2, F_BACK = 3;
    private static int fState = 0, fT = 0, fCool = 0;
    private static float fBackFrom = 0f;
    private static final ArrayList<LivingEntity> fMembers = new ArrayList<>();
    private static boolean fRaid = false, fTest = false;
    private static int fCoolHeld = 0;
    private static double fGX, fGZ, fStartX, fStartZ, fVX, fVZ;
    private static boolean fViewInit = false;

    /**
     * Eight memory slots, with IDs, count, centre, time and raid flag kept in parallel arrays
     * under the same index.
     */
    private static final int[][] MEM_IDS = new int[8][];
    private static final int[] MEM_N = new int[8];
    private static final double[] MEM_X = new double[8], MEM_Z = new double[8];
    private static final long[] MEM_T = new long[8];
    private static final boolean[] MEM_RAID = new boolean[8];
    private static long holoTicks = 0L;

    // Movement trend: short moving average of recent per-tick player travel.
    private static final float[] MOVE_D = new float[10];
    /**
     * Next write position in the 10-entry `MOVE_D` ring.
     */
    private static int moveAt = 0;
    private static double moveX, moveZ; private static boolean moveInit = false;
    private static float moveAvg = 0.15f;
    private static boolean farWas = false; private static long farSince = Long.MIN_VALUE / 4;

    private static final List<LivingEntity> pinEnts = new ArrayList<>();
    private static final ArrayList<float[]> pinPool = new ArrayList<>();
    private static final ArrayList<float[]> pinOut = new ArrayList<>();
    private static float shownAt = -1f;
    /**
     * Paired by index with `CARD_NAMES`. North is (0, -1), meaning negative z.
     */
    private static final float[][] CARD_DIRS = {{0f, -1f}, {1f, 0f}, {0f, 1f}, {-1f, 0f}};
    private static final String[] CARD_NAMES = {"N", "E", "S", "W"};
    private static String detail = "";
    private static int detailKey = Integer.MIN_VALUE;
    private static String nameWText = null;
    private static float nameWK = Float.NaN;
    private static float nameW = 0f;
    // Block-id fragments that mark built vs natural blocks.
    private static final String[] BUILT_MARKS = {"_planks", "brick", "concrete", "_wool", "glass", "glazed_terracotta", "polished_",
            "smooth_", "cut_", "chiseled_", "_block", "lamp", "lantern", "door", "carpet", "tile"};
    /**
     * Several of these contain built fragments such as "_block" and "smooth_". The two lists
     * overlap, so a match against this list has to be weighed as well as the built list.
     */
    private static final String[] NATURAL_MARKS = {"magma_block", "amethyst_block", "bone_block", "nether_wart_block",
            "mushroom_block", "dried_kelp_block", "honey_block", "slime_block", "moss_block", "smooth_basalt"};
    /**
     * Starts empty, so it must be filled before any lookup.
     */
    private static byte[] builtTab = new byte[0];
    private static final float[] FIELD = new float[NF * NF];
    private static int farN, farC0x, farC0z;
    private static boolean farSeam = false;
    /**
     * Neighbour steps paired by index with `FAR_DIR`. Here i moves along x and j along z, so j - 1
     * pairs with face 2 (the z = 0 side) and i - 1 with face 4 (the x = 0 side) in `CORNERS`.
     */
    private static final int[] FAR_DI = {0, 0, -1, 1};
    private static final int[] FAR_DJ = {-1, 1, 0, 0};
    private static final int[] FAR_DIR = {2, 3, 4, 5};
    private static final String FOCUS_CMD_ROOT = "vectorhud";
    static { FocusCommand.install(); }
    private static final int[] MEM_HIT = new int[3];
    // Lights ordered by p[5] >> 2, ties broken by a position hash.
    private static final Comparator<int[]> LIGHT_ORDER = (p, q) -> {
        int d = Integer.compare(p[5] >> 2, q[5] >> 2);
        if (d != 0) return d;
        // Integer multiplication wraps on overflow, which still yields a fixed, deterministic tie
        // order for equal groups.
        int hp = p[0] * 668265263 ^ p[2] * 374761393;
        int hq = q[0] * 668265263 ^ q[2] * 374761393;
        return Integer.compare(hp, hq);
    };

    private static final int FIT_CAP = 14593;
    /**
     * One pair of floats per column of the largest 97 by 97 window.
     */
    private static final float[] FIT_CLO = new float[9409], FIT_CHI = new float[9409];
    private static final float[] FIT_LAT = new float[FIT_CAP], FIT_ALONG = new float[FIT_CAP],
            FIT_LO = new float[FIT_CAP], FIT_HI = new float[FIT_CAP], FIT_W = new float[FIT_CAP];
    private static final int FIT_BINS = 2048;
    /**
     * Two 2048-bin halves in one array.
     */
    private static final float[] FIT_HIST = new float[FIT_BINS * 2];
    private static final float[] FIT_OUT = new float[2];
    private static final float[] FIT_HLAT = new float[24], FIT_HALONG = new float[24];

    // Unit-cube face corners, one quad per face direction.
    private static final float[][][] CORNERS = {
            {{0f, 0f, 0f}, {1f, 0f, 0f}, {1f, 0f, 1f}, {0f, 0f, 1f}},
            {{0f, 1f, 0f}, {1f, 1f, 0f}, {1f, 1f, 1f}, {0f, 1f, 1f}},
            {{0f, 0f, 0f}, {1f, 0f, 0f}, {1f, 1f, 0f}, {0f, 1f, 0f}},
            {{0f, 0f, 1f}, {1f, 0f, 1f}, {1f, 1f, 1f}, {0f, 1f, 1f}},
            {{0f, 0f, 0f}, {0f, 0f, 1f}, {0f, 1f, 1f}, {0f, 1f, 0f}},
            {{1f, 0f, 0f}, {1f, 0f, 1f}, {1f, 1f, 1f}, {1f, 1f, 0f}}};
    private static final float[] LEG_TRI = new float[6];
    private static final float[] LEG_DIA = new float[8];
    private static final float[][] DOME_PLANES = domePlanes();
    /**
     * Each row holds seven floats, the same count as the x, y, z, r, g, b and a values that a
     * `GritSink` vertex receives.
     */
    private static final float[][] CLIP_A = new float[DOME_PLANES.length + 8][7];
    private static final float[][] CLIP_B = new float[DOME_PLANES.length + 8][7];
    private static boolean volumeClip;
    private static int clipVertexCount;
    private static float volumeBase, volumeRadius, volumeInnerSq;
    private static boolean gritLive;

    // Writes grit vertices into the current buffer, colours clamped to 0..1.
    private static final class GritSink implements GritField.Sink {
        BufferBuilder b;

        @Override
        public void v(float x, float y, float z, float r, float g, float bl, float a) {
            // With no buffer assigned, vertices are dropped silently, so `b` must be set before
            // drawing and cleared after.
            if (b != null)
                b.m_5483_(x, y, z).m_85950_(c01(r), c01(g), c01(bl), c01(a)).m_5752_();
        }

        @Override
        public boolean quads() { return true; }
    }
    /**
     * A single shared sink, so only one buffer can be fed at a time.
     */
    private static final GritSink GRIT = new GritSink();

    /**
     * NaN until set.
     */
    private static double meltNX = Double.NaN, meltNZ = Double.NaN, meltFX = Double.NaN, meltFZ = Double.NaN;
    private static double meltTNX = Double.NaN, meltTNZ = Double.NaN, meltTFX = Double.NaN, meltTFZ = Double.NaN;
    private static boolean meltCut;
    private static HoloMapFrameMesh.Parts frameParts = null;
    private static int frameKey = Integer.MIN_VALUE;
    private static float frameH = Float.NaN, frameHU = Float.NaN;
    private static final HoloPanelMesh.Mesh[] GROUP_MESH = new HoloPanelMesh.Mesh[3];
    private static final int[] GROUP_KEY = new int[3];
    private static final float[] GROUP_R = new float[3];
    private static final float[] GL_X = new float[3], GL_Y = new float[3];
    private static final int[] GL_COL = new int[3];
    private static final String[] GL_TXT = new String[3];
    private static final int[] GL_TXT_KEY = new int[3];
    private static int glCount = 0;
    /**
     * The initial vertical span of -24..24 mirrors the default `RY` of 24.
     */
    private static float dispRs = 0f, phiS = 1f, loS = -24f, hiS = 24f;
    private static final float[] WIN_G = new float[3], WIN = new float[3];
    private static final float[] PIN_C = new float[3], PIN_C2 = new float[3];
    private static final float[][] PIN_DROP = new float[7][2];
    /**
     * Sized like `GE`, so one slot per tracked entity.
     */
    private static final double[] RGX = new double[256], RGZ = new double[256];
    private static String remoteTag = "";
    private static int remoteTagKey = Integer.MIN_VALUE;
    private static String selfTag = "";
    private static int selfTagKey = Integer.MIN_VALUE;
    private static float selfTagX, selfTagY;
    private static boolean selfTagOn = false;
    private static float flatW = 0f;
    private static float topFromBottomU = 0f;

}
