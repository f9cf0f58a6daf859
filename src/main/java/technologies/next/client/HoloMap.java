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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

import technologies.next.SuperiorHudMod;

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
     * RX/RY: half extents of the scanned box, FWD: forward push from MapStyle,
     * RG: grid radius, NX/NY: grid width and height.
     * RY is the vertical half-window: farEmit keeps only surfaces within py ± RY, drops cells whose
     * top is below it and clamps higher tops to its ceiling.
     * The disc of radius RX can be pushed FWD cells ahead, so the grid must reach RX + FWD from the
     * player in every direction, and never less than 20. COL is indexed gz * NX + gx.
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
     * zoom 1. FAR_R is the scan radius used by fitContent when far drawing is on; RX wins if it is
     * larger.
     */
    private static int FAR_R = 28, FAR_C = MapStyle.holoFarCell(28);

    /**
     * `NF` = 41 cells across, so each frame's `field` holds 41*41 = 1681 floats.
     */
    private static final int RF = 20, NF = RF * 2 + 1;
    /**
     * Capacity of each `Frame`'s face arrays. A scan can record at most this many faces.
     */
    private static final int MAX_FACES = 14000;

    private static final float VS = MapStyle.vs();
    // Single low-priority daemon thread for map scans: one scan in flight, samples never queue up
    // behind each other.
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "vectorhud-holomap");
                // A single thread runs scans strictly one after another. Daemon status lets the
                // game exit without waiting for a scan.
                t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;});
    public static java.util.concurrent.ExecutorService pool() { return POOL; }
    /**
     * Volatile, because it is read and written across the render thread and the scan thread.
     * Set on the client thread just before a scan is queued and cleared by the worker in a finally
     * block, so at most one scan runs at a time and tick submits nothing while it is true.
     */
    private static volatile boolean scanning = false;
    // smoothY: baseline subtracted from entity heights in livePins. domeGroundY: NaN means unset;
    // cleared together with smoothInit whenever the map goes offline.
    private static double smoothX, smoothZ, smoothY, domeGroundY = Double.NaN, bowlLoY = Double.NaN;
    /** Vertical offset added to map-space Y before the volume tests. */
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
        final float[] jHx = new float[FIT_PIN_MAX], jHy = new float[FIT_PIN_MAX], jHz = new float[FIT_PIN_MAX];
        // This frame's 41×41 height window, filled by the scan that publishes it.
        final float[] field = new float[NF * NF];
    }
    /**
     * Three frames are preallocated and reused; nothing is allocated per scan.
     * 3 rotating frames: two publish/draw-pinned, one free for the in-flight scan.
     */
    private static final Frame[] FRAMES = {new Frame(), new Frame(), new Frame()};
    /**
     * Volatile so the render thread sees a frame only after the scan that filled it has published
     * it.
     * Being volatile, a thread that reads this field and sees a Frame also sees every write scan
     * made to that Frame before assigning it.
     * Latest published frame; focusTest reads only its farOn flag and tolerates null.
     */
    private static volatile Frame pub = null;
    /** One-shot worker-fault log latch — a failing scan must SAY why, not silently empty both maps. */
    private static boolean scanLoggedOnce = false, faultLoggedOnce = false,
            dryLoggedOnce = false, stuckLoggedOnce = false;
    // Consecutive dry / stuck scans, counted for one-time diagnostic logging.
    // dryTicks counts ticks without a published frame whose count is nonzero, and resets to zero as
    // soon as one appears. stuckTicks counts ticks while a scan is flagged as running, and resets
    // whenever scanning is false.
    private static int dryTicks = 0, stuckTicks = 0;
    /** Frame the renderer pinned last frame — must survive the next scan intact. */
    private static Frame drawnFrame = null;

    private static final int[] ORDER = new int[MAX_FACES];
    private static final short[] FB = new short[MAX_FACES];
    /**
     * 513 counters.
     */
    private static final int[] CNT = new int[MapStyle.HOLO_SORT_BUCKETS + 1];

    /**
     * One byte per cell of the largest window, 97*97*69. `WATER` and `VK` share that indexing.
     * Voxel window indexed (y * NX + z) * NX + x. Bits 0–3 hold the top in eighths, bits 4–6 the
     * bottom, and bit 7 marks a floor, as scan reads them.
     */
    private static final byte[] VH = new byte[649221];
    private static final boolean[] WATER = new boolean[649221];
    /**
     * Kind per voxel, taken from the low 7 bits of the cached kind byte; bit 7 goes into WATER
     * instead.
     */
    private static final byte[] VK = new byte[649221];
    /**
     * `VH_H1` (15) masks the low four bits, and `VH_H0` (112) shifted right by `VH_H0_SH` (4)
     * reads bits 4..6. `VH_STAND` (128) is the remaining top bit.
     */
    private static final int VQ = 8, VH_H1 = 15, VH_H0 = 112, VH_H0_SH = 4, VH_STAND = 128;
    private static final double VH_FOOT = 1.0 / 64;
    /**
     * 97*97 per-column slots, one for each column of the largest window.
     * Footprint code per column: 0 outside, 1 on the swept capsule only, 2 in the pushed disc, and
     * 3 once the near pass has emitted every cell of a disc column; farFaces counts a column as
     * already drawn when its value is 3. COLR: its low byte becomes the sixth value of each light
     * entry in addLight.
     */
    private static final byte[] COL = new byte[9409], COLR = new byte[9409];
    /**
     * One bit per y below 64, set for non-empty voxels, so the cover test above a walkable cell is
     * a single shift and mask.
     */
    private static final long[] CMASK = new long[9409];
    /**
     * Surface height per column relative to the player's block y. It stays NaN where no surface
     * was found or the column was skipped.
     * GROUND_ALL and GROUND_NATURAL are scratch ground samples for surfaceDatum: every column, and
     * natural ground only. Only the first n entries of a call are meaningful; they are sorted in
     * place.
     */
    private static final float[] HGT = new float[9409],
            GROUND_ALL = new float[9409],
            GROUND_NATURAL = new float[9409];
    private static final int[] ORD_X = new int[9409], ORD_Z = new int[9409];
    /**
     * First holds a count per ring, then running start offsets, so that ORD_X/ORD_Z come out
     * grouped by ring.
     */
    private static final int[] RING_CNT = new int[32];
    private static int ordCount = 0;
    /**
     * Volatile, as these are shared between the scan and render threads.
     * Locomotion push baked into the LAST submitted scan (window-shift gate).
     */
    private static volatile float scanPushX = 0f, scanPushZ = 0f;
    private static volatile boolean scanPushInit = false;
    /**
     * Tick of the last submitted scan; starting at -99 keeps the four-tick throttle from holding
     * back the first sample.
     */
    private static long lastSample = -99;
    // Cross-tick column cache.
    private static final int CSN = 97, CS_NY = 81;
    /**
     * 97*97 columns by 81 layers, about 762 thousand bytes per array. That is deeper than the 69
     * layers of the live window.
     * Column cache: slot = floorMod(x,97)*97 + floorMod(z,97). Each slot holds up to 81 cells
     * starting at CS_Y0, tagged with world x/z, epoch and read time. CS_VH is read by cacheTop as
     * runs of NY bytes per column, packed like the vh cells.
     */
    private static final byte[] CS_VH = new byte[CSN * CSN * CS_NY], CS_VK = new byte[CSN * CSN * CS_NY], CS_LUM = new byte[CSN * CSN * CS_NY];
    private static final int[] CS_X = new int[CSN * CSN], CS_Z = new int[CSN * CSN],
            CS_Y0 = new int[CSN * CSN], CS_N = new int[CSN * CSN], CS_EP = new int[CSN * CSN];
    private static final long[] CS_T = new long[CSN * CSN];
    /**
     * A column cache slot whose recorded epoch differs from this value can be recognised as stale.
     * Bumped whenever the world changes.
     */
    private static volatile int epoch = 1;
    /**
     * Compared by identity with the client level to detect a world change.
     */
    private static Object lastWorld = null;
    private static volatile int lastQueried, lastReused;
    private static final int FAR_MAX_N = 72;
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Far grid of at most 72*72 = 5184 cells. `NONE` marks an empty top.
     * The FAR_* arrays are per-frame results indexed k = j * farN + i, written by farCell and read
     * by farFaces.
     */
    private static final int[] FAR_TOP = new int[FAR_MAX_N * FAR_MAX_N];
    private static final byte[] FAR_KIND = new byte[FAR_MAX_N * FAR_MAX_N];
    /**
     * farFaces emits nothing for a cell whose FAR_IN flag is clear.
     */
    private static final boolean[] FAR_FLUID = new boolean[FAR_MAX_N * FAR_MAX_N], FAR_IN = new boolean[FAR_MAX_N * FAR_MAX_N],
            FAR_CANOPY = new boolean[FAR_MAX_N * FAR_MAX_N];

    // FAR's cached top grid, FS × FS cells.
    private static final int FS = 128;
    /**
     * 128*128 = 16384 cached far cells, each with its own coordinates, epoch and time.
     * The FS_* arrays form a persistent cache; each slot stores the cell coordinates, cell size,
     * epoch and sample time, so a slot shared by cells 128 apart is never mistaken for a hit.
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

    /**
     * A hostile cluster: members, whether any member is a Raider, the member centroid, and the
     * matchMemory index (-1 when unmatched).
     */
    private static final class Group { final ArrayList<LivingEntity> m = new ArrayList<>(); boolean raid; double cx, cy, cz; int mem = -1; }
    /**
     * Three groups are preallocated and refilled in place; `groupCount` says how many are live.
     */
    private static final Group[] GROUPS = new Group[3];
    static { for (int i = 0; i < GROUPS.length; i++) GROUPS[i] = new Group(); }
    /** Ticks since the last group gather (gathered every 5 ticks). */
    private static int groupCount = 0, groupTick = 0;

    // =========================================================================
    // AUTO-FOCUS
    // =========================================================================

    /**
     * Scratch buffers for gatherGroups; their length caps how many mobs are considered per pass.
     */
    private static final LivingEntity[] GE = new LivingEntity[256];
    /**
     * Up to 256 entities, paired by index with their x and z values and a used flag.
     */
    private static final double[] GEX = new double[256], GEZ = new double[256];
    private static final boolean[] GUSED = new boolean[256];

    // Focus states.
    private static final int F_IDLE = 0, F_OUT = 1, F_HOLD = 2, F_BACK = 3;
    /**
     * Focus state; != 0: scan targets glide to fGX/fGZ instead of the player.
     * Focus sequence toward a picked group; tryFocus starts it at state 1. fT counts ticks within
     * it and fCool counts down the idle cooldown; fBackFrom is the weight that the return leg
     * fades from.
     */
    private static int fState = 0, fT = 0, fCool = 0;
    private static float fBackFrom = 0f;
    /**
     * A copy of the picked group's members at focus start, so later changes to the group list do
     * not alter it.
     */
    private static final ArrayList<LivingEntity> fMembers = new ArrayList<>();
    /**
     * fTest marks a cycle started by focusTest; fCoolHeld keeps the cooldown that was running
     * then, so that it is restored instead of the usual 400.
     */
    private static boolean fRaid = false, fTest = false;
    private static int fCoolHeld = 0;
    /**
     * fGX and fGZ hold the focus target; fStartX and fStartZ hold the player's position when the
     * cycle started, and focusAbort measures drift from it.
     */
    private static double fGX, fGZ, fStartX, fStartZ, fVX, fVZ;
    private static boolean fViewInit = false;

    /**
     * Eight memory slots, with IDs, count, centre, time and raid flag kept in parallel arrays
     * under the same index.
     * Per slot: ids (null means free slot), id count, weighted centre, holoTicks at last refresh
     * and raid flag.
     */
    private static final int[][] MEM_IDS = new int[8][];
    private static final int[] MEM_N = new int[8];
    private static final double[] MEM_X = new double[8], MEM_Z = new double[8];
    private static final long[] MEM_T = new long[8];
    private static final boolean[] MEM_RAID = new boolean[8];
    // holoTicks is the clock for MEM_T.
    private static long holoTicks = 0L;

    // Movement trend: short moving average of recent per-tick player travel.
    // Ring buffer of horizontal distances moved per tick.
    private static final float[] MOVE_D = new float[10];
    /**
     * Next write position in the 10-entry `MOVE_D` ring.
     */
    private static int moveAt = 0;
    private static double moveX, moveZ; private static boolean moveInit = false;
    // A moveAvg of 0.05 or more blocks a new focus.
    private static float moveAvg = 0.15f;
    private static boolean farWas = false; private static long farSince = Long.MIN_VALUE / 4;

    // Pin type: 0 monster, 1 player, 2 other, 3 raider, 4 mob targeting the local player.
    private static final List<LivingEntity> pinEnts = new ArrayList<>();
    /**
     * Arrays here only grow and are reused; pinOut holds references into them, so callers must
     * copy pins before the next call.
     */
    private static final ArrayList<float[]> pinPool = new ArrayList<>();
    private static final ArrayList<float[]> pinOut = new ArrayList<>();
    private static float shownAt = -1f;
    /**
     * Paired by index with `CARD_NAMES`. North is (0, -1), meaning negative z.
     */
    private static final float[][] CARD_DIRS = {{0f, -1f}, {1f, 0f}, {0f, 1f}, {-1f, 0f}};
    private static final String[] CARD_NAMES = {"N", "E", "S", "W"};
    /** Cached detail label and the key it was built for. */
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
    /**
     * farN is the far-grid width in cells, and farC0x and farC0z are the cell coordinates of index
     * (0, 0), so cx = farC0x + i.
     */
    private static int farN, farC0x, farC0z;
    /**
     * Set by the caller; check reads it for every face.
     * When set, side faces toward unmapped columns are skipped.
     */
    private static boolean farSeam = false;
    /**
     * Four neighbour offsets with the direction code that farFace records for each wall.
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
     * Scratch buffers for fitContent.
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
    private static final float[] FIT_HLAT = new float[FIT_PIN_MAX], FIT_HALONG = new float[FIT_PIN_MAX];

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
    /** Outward facet planes of the unit lower hemisphere, each {@code {nx,ny,nz,d}}; a point
     *  {@code p} relative to the centre is inside a facet when {@code n·p <= d * radius}. */
    private static final float[][] DOME_PLANES = domePlanes();
    /**
     * Scratch polygons for the clipper: x y z r g b a per vertex.
     * Each row holds seven floats, the same count as the x, y, z, r, g, b and a values that a
     * `GritSink` vertex receives.
     */
    private static final float[][] CLIP_A = new float[DOME_PLANES.length + 8][7];
    private static final float[][] CLIP_B = new float[DOME_PLANES.length + 8][7];
    /** When set, {@link #mapVertex} clips quads against the volume. */
    private static boolean volumeClip;
    /** Vertices of the current quad gathered in {@link #CLIP_A}. */
    private static int clipVertexCount;
    /** Top plane height and dome radius of the clip volume; a radius <= 0 disables the dome.
     *  volumeInnerSq: squared radius of the sphere inscribed in the facets — points within it
     *  skip the plane tests. */
    private static float volumeBase, volumeRadius, volumeInnerSq;
    private static boolean gritLive;

    // Writes grit vertices into the current buffer, colours clamped to 0..1.
    // Writes are skipped until a buffer has been set through mv.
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
    /** When set, vertices created on the top plane cut get alpha 0. */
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
    /** PIN_C2: scratch returned by {@link #pinC}. */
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
    /** Width passed to {@link MapStyle#holoFlatLift} for the seat lift. */
    private static float flatW = 0f;
    /** Read through {@link #topFromBottomU()}. */
    private static float topFromBottomU = 0f;


    /*
     * Builds a holographic terrain map around the player on a single low-priority background thread,
     * driven by a client tick. Each tick gathers the player position, yaw, focus shift and nearby
     * living entities, and decides whether a new scan is needed. If so, it writes those inputs into
     * one of three rotating Frame objects and queues scan on the worker. A completed frame becomes
     * pub, which the draw path reads, and neither the published frame nor the one last drawn is reused
     * for a new scan. Static fields carry state between ticks, and leaving the world or turning the
     * map off resets them.
     */

    /** Header label; the string is rebuilt only when its inputs change. */
    private static String detailLabel(int fore, int aft, int ry, boolean cut) {
        // Packs all four inputs into one int so an unchanged header reuses the cached string; aft
        // is shifted by 128 before packing.
        int key = (((fore * 257 + (aft + 128)) * 131 + ry) * 2 + (cut ? 1 : 0));
        if (key != detailKey) {
            detailKey = key;
            detail = "HOLOMAP · F" + fore + "/A" + aft + " · ±" + ry + "M" + (cut ? " · CUTAWAY" : "");
        }
        return detail;
    }

    /** Full-footprint shapes: top and bottom height in eighths packed as hi | lo << 4 | 0x80;
     *  empty or partial-footprint shapes give 0. */
    private static byte partial(VoxelShape shape) {
        if (shape.m_83281_()) return 0;
        // Each of the four X and Z comparisons has a 1/64 tolerance, and if any of them is true
        // the shape counts as partial-footprint and returns 0.
        if (!(shape.m_83288_(Direction.Axis.X) > 0.015625 || shape.m_83297_(Direction.Axis.X) < 0.984375
                || shape.m_83288_(Direction.Axis.Z) > 0.015625 || shape.m_83297_(Direction.Axis.Z) < 0.984375)) {
            double top = shape.m_83297_(Direction.Axis.Y);
            if (top <= 0) return 0;
            // The top is rounded up to eighths and clamped to 1..8, while the bottom is rounded
            // down and kept below the top; the 1e-6 nudges stop exact eighths from rounding a step
            // too far. For a top of 0.5 and a bottom of 0, h1 = 4 and h0 = 0, so the result is 4 |
            // 0x80 = 0x84.
            int h1 = (int) Math.ceil(top * 8 - 1e-6);
            h1 = h1 < 1 ? 1 : (h1 > 8 ? 8 : h1);
            int h0 = (int) Math.floor(shape.m_83288_(Direction.Axis.Y) * 8 + 1e-6);
            h0 = h0 < 0 ? 0 : (h0 > h1 - 1 ? h1 - 1 : h0);
            // Bit 0x80 keeps every packed value nonzero, because 0 is reserved for empty or
            // partial shapes.
            return (byte) (h1 | (h0 << 4) | VH_STAND);
        }
        return 0;
    }

    /** Classifies a block as built by fragments of its registry path, cached per id
     *  (0 unknown, 1 natural, 2 built); natural marks are checked first. */
    private static boolean built(Block block) {
        // A negative id counts as not built and leaves the cache untouched.
        int id = BuiltInRegistries.f_256975_.m_7447_(block);
        if (id < 0) return false;
        byte[] tab = builtTab;
        // The cache grows lazily to the registry size, or to id + 1 if that is larger, and keeps
        // the earlier classifications.
        if (id >= tab.length) {
            tab = new byte[Math.max(BuiltInRegistries.f_256975_.m_13562_(), id + 1)];
            System.arraycopy(builtTab, 0, tab, 0, builtTab.length);
            builtTab = tab;
        }
        byte mark = tab[id];
        if (mark != 0) return mark == 2;
        String path = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
        mark = 1;
        // A natural fragment wins even if a built fragment also matches, and a path matching
        // neither is cached as 1, so it also reads as natural.
        for (String nat : NATURAL_MARKS) if (path.contains(nat)) { tab[id] = 1; return false; }
        for (String bui : BUILT_MARKS) if (path.contains(bui)) { mark = 2; break; }
        tab[id] = mark;
        return mark == 2;
    }

    /** Height field of the published frame, or null while nothing is published. */
    public static float[] heightField() {
        // Each frame owns its array, so the returned one belongs to the frame that was published.
        Frame f = pub;
        return f != null ? f.field : null;
    }

    public static int fieldN() {
        return NF;
    }

    /** Client tick: gathers the scan inputs and hands the scan to the worker; rendering never waits. */
    public static void tick(Minecraft mc) {
        // Being offline, having the map off, or having no player or level drops the published
        // frame and clears focus, groups, pinned entities and smoothing, so the next session
        // starts from a free scan.
        if (!SuperiorHud.isOnline() || !HudConfig.get().holoMap || mc.f_91074_ == null
                || mc.f_91073_ == null) {
            pub = null; // fresh visit always free-scans
            drawnFrame = null;
            smoothInit = false; domeGroundY = Double.NaN; bowlLoY = Double.NaN;
            pinEnts.clear();
            clearGroups();
            focusReset();
            moveInit = false; farWas = false; lastWorld = null;
            return;
        }
        holoTicks++;
        LocalPlayer pl0 = mc.f_91074_;
        // A new level bumps epoch and discards groups, focus and remembered ids, because entity
        // identities do not carry across worlds.
        if (mc.f_91073_ != lastWorld) {             // new world: actor identity is meaningless
            lastWorld = mc.f_91073_;
            epoch++;
            clearGroups();
            focusReset();
            Arrays.fill(MEM_IDS, null);
            moveInit = false;
        }
        trackMotion(pl0);
        Frame cur0 = pub;
        boolean farOn = cur0 != null && cur0.farOn;
        // farSince records the tick of the last far toggle, which gives jFarHold below a 40-tick
        // hold after a change.
        if (farOn != farWas) { farWas = farOn; farSince = holoTicks; }
        // Without a published frame the radius falls back to RX capped by the style maximum, and a
        // positive dispRs overrides it as the shown radius.
        float r0Now = cur0 == null ? Math.min(RX, MapStyle.holoDispRMax()) : cur0.r0;
        float rShown = dispRs > 0 ? dispRs : r0Now;
        float pushShown = cur0 == null ? FWD : HoloMapFrameMesh.fitPush(rShown,
                cur0.rScan, cur0.fwd, MapStyle.HOLO_FIT_FRAC, phiS);
        // Regroup every 5 ticks.
        if (++groupTick >= 5) {
            groupTick = 0;
            gatherGroups(mc, pl0);
        }
        // Focus glide.
        focusTick(mc, pl0, rShown, pushShown, cur0 != null && cur0.farOn);
        float wT = focusWeight(0f);
        // Living entities around the (focus-shifted) view centre, nearest first, capped at 24.
        double vx = pl0.m_20185_() + wT * (fGX - pl0.m_20185_());
        double vz = pl0.m_20189_() + wT * (fGZ - pl0.m_20189_());
        pinEnts.clear();
        // The search box is the player's box moved to the view centre and grown by radius plus
        // push plus 2 horizontally, with the vertical growth capped at 64.
        double reach = r0Now + FWD + 2.0F;
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                pl0.m_20191_().m_82386_(vx - pl0.m_20185_(), 0, vz - pl0.m_20189_())
                        .m_82377_(reach, Math.min(reach, 64), reach), q -> q.m_6084_() && q != pl0 && FairPlay.seen(q))) {
            pinEnts.add(e);
        }
        pinEnts.sort((p, q) -> Double.compare(flatSq(p, vx, vz), flatSq(q, vx, vz)));
        while (pinEnts.size() > 24) pinEnts.remove(pinEnts.size() - 1); // budget drops FARTHEST-first, not id-order
        long t = holoTicks;
        int cbx = (int) Math.floor(pl0.m_20185_());
        int cby = (int) Math.floor(pl0.m_20186_()) - YOFF;
        int cbz = (int) Math.floor(pl0.m_20189_());
        int crawY = (int) Math.floor(pl0.m_20186_());
        // A new scan is needed when there is no frame yet, or when the base block or the raw foot
        // Y differs from the published frame.
        boolean moved = cur0 == null || cbx != cur0.baseX || cby != cur0.baseY
                || cbz != cur0.baseZ || crawY != cur0.rawY;
        float yaw0 = pl0.m_146908_();
        // Forward push of the scan window along the player's yaw, faded out while focused;
        // a large change of the push triggers a rescan.
        final float pushK = 1f - wT;
        float yr0 = (float) Math.toRadians(yaw0);
        // At yaw 0, sin is 0 and cos is 1, so wantX = 0 and wantZ = FWD * pushK; at full focus
        // pushK is 0 and the push vanishes.
        float wantX = -Mth.m_14031_(yr0) * FWD * pushK, wantZ = Mth.m_14089_(yr0) * FWD * pushK;
        // turned fires on the first push, or when the push has moved at least 2.5 blocks from the
        // last submitted one (squared distance of 6.25 or more).
        boolean turned = FWD > 0 && (!scanPushInit || (wantX - scanPushX) * (wantX - scanPushX)
                + (wantZ - scanPushZ) * (wantZ - scanPushZ) >= 2.5f * 2.5f);
        double farX = vx + wantX, farZ = vz + wantZ;
        boolean refocus = false;
        if (cur0 != null && cur0.farDrawn) {
            // The refocus gate is farC on either axis, but never below 2 blocks.
            double gate = Math.max(2, cur0.farC);
            refocus = Math.abs(farX - cur0.jFarX) >= gate || Math.abs(farZ - cur0.jFarZ) >= gate;
        }
        // Worker watchdog: log once when no frame shows up or a scan does not return.
        Frame seen0 = pub;
        if (seen0 != null && seen0.count != 0) dryTicks = 0;
        else if (++dryTicks == 100 && !dryLoggedOnce) {
            dryLoggedOnce = true;
            SuperiorHudMod.LOGGER.warn("[holomap] no frame after 100 ticks (scanning={}, holoMap={}, online={}) - the holo table and the radar terrain are both empty", scanning, HudConfig.get().holoMap, SuperiorHud.isOnline());
        }
        if (scanning) {
            if (++stuckTicks == 200 && !stuckLoggedOnce) {
                stuckLoggedOnce = true;
                SuperiorHudMod.LOGGER.warn("[holomap] a scan has not returned for 200 ticks - it is hung, not slow; the table and the radar stay empty");
            }
        } else stuckTicks = 0;
        // Unchanged input is still resampled every 4 ticks, and a running scan always defers.
        if (scanning || (!moved && !turned && !refocus && t - lastSample < 4)) return;
        // Rotate onto a frame that is neither published nor being drawn.
        Frame back = null;
        // With three frames and at most two pinned, one is normally free; if none is, the tick
        // submits nothing.
        for (Frame f : FRAMES) if (f != cur0 && f != drawnFrame) { back = f; break; }
        if (back == null) return;
        Frame target = back;
        shape(mc, cur0 != null && cur0.roofed);
        target.jPx = cbx; target.jPy = crawY - YOFF; target.jPz = cbz;
        target.jRawY = crawY; target.jFeetY = (float) pl0.m_20186_();
        target.jYaw = yaw0;
        target.jPushK = pushK;
        // Same far point as farX and farZ above, stored with the job.
        target.jFarX = vx - Mth.m_14031_(yr0) * FWD * pushK;
        target.jFarZ = vz + Mth.m_14089_(yr0) * FWD * pushK;
        target.jFarWas = farWas;
        target.jFarHold = cur0 != null && holoTicks - farSince < 40;
        target.jFocus = fState != F_IDLE;
        // Seed the fit from the published frame.
        target.jFitR = cur0 == null ? Float.NaN : cur0.fitR;
        target.jFitPhi = cur0 == null ? 1f : cur0.fitPhi;
        target.jFitLo = cur0 == null ? Float.NaN : cur0.fitLo;
        target.jFitHi = cur0 == null ? Float.NaN : cur0.fitHi;
        // Pinned entities for the scan: enemies and players only, at most 24.
        int hn = 0;
        for (LivingEntity e : pinEnts) {
            if (hn >= FIT_PIN_MAX) break;
            if (!(e instanceof Enemy) && !(e instanceof Player)) continue;
            // Offsets are measured from the base block's centre horizontally and from the player's
            // feet vertically.
            target.jHx[hn] = (float) (e.m_20185_() - cbx - 0.5);
            target.jHz[hn] = (float) (e.m_20189_() - cbz - 0.5);
            target.jHy[hn] = (float) (e.m_20186_() - pl0.m_20186_());
            hn++;
        }
        target.jHn = hn;
        lastSample = t;
        scanning = true;
        // The finally clears scanning even when scan throws, so one fault does not block later
        // scans; only the first fault is logged.
        POOL.execute(() -> {
            try { scan(mc, target); }
            catch (Throwable err) {
                if (!faultLoggedOnce) {
                    faultLoggedOnce = true;
                    SuperiorHudMod.LOGGER.error("[holomap] scan threw - the holo table AND the radar terrain will both stay empty until this is fixed", err);
                }
            } finally { scanning = false; }
        });
    }

    /*
     * Builds one frame of a block hologram around the player and hands it to readers. scan reads a
     * voxel window around the player, orders the columns to draw nearest-first, emits faces into a
     * Frame under a shared face budget, and then publishes the Frame through pub. Column reads go
     * through a 97×97 slot cache (the CS_* arrays), keyed by world x/z, epoch and vertical range, with
     * a lifetime that varies per column. Columns outside a small core can therefore be copied instead
     * of re-read. farSample reads a coarse grid to decide whether an outer ring is drawn and how much
     * of the budget it reserves. Every array is static, and scan refills it on each call instead of
     * allocating.
     */

    private static void scan(Minecraft mc, Frame out) {
        if (mc.f_91073_ == null) return;
        final int px = out.jPx, py = out.jPy, pz = out.jPz;// One forward-push amount shared by the footprint and the far pass so the two never drift.
        float syr = (float) Math.toRadians(out.jYaw);
        float fwx = -Mth.m_14031_(syr), fwz = Mth.m_14089_(syr);
        float pushLen = FWD * Mth.m_14036_(out.jPushK, 0f, 1f);
        float ccx0 = fwx * pushLen, ccz0 = fwz * pushLen;
        scanPushX = ccx0;
        scanPushZ = ccz0;
        scanPushInit = true;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();// Overhead class from a cheap ceiling probe
        boolean centre = false;
        int covered = 0;
        // Probes the 3×3 columns around the player from 2 to 12 blocks up. A column counts as
        // covered at its first cell whose state fails m_60795_. roofed needs the centre column
        // plus at least four neighbours.
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++)
                for (int i = 2; i <= 12; i++) {
                    pos.m_122178_(px + ox, py + i, pz + oz);
                    if (!mc.f_91073_.m_8055_(pos).m_60795_()) {
                        covered++;
                        centre |= (ox == 0 && oz == 0);
                        break;
                    }
                }
        final boolean roofed = centre && covered >= 5;// Footprint: a disc pushed ahead along the yaw (col 2), plus the swept capsule back to the player (col 1).
        Arrays.fill(COL, (byte) 0);
        Arrays.fill(RING_CNT, 0);
        final int rx2 = RX * RX;
        // (ex,ez) is the cell's offset from the player and (dx,dz) its offset from the pushed
        // centre. t is the forward projection, bounded by m_14036_ to 0..pushLen, so (qx,qz) is
        // the offset from the nearest point on the player-to-centre segment.
        for (int z = 0; z < NX; z++) {
            final float ez = z - RG;
            final float dz = ez - ccz0;
            for (int x = 0; x < NX; x++) {
                final float ex = x - RG;
                final float dx = ex - ccx0;
                final float t = Mth.m_14036_(ex * fwx + ez * fwz, 0f, pushLen);
                final float qx = ex - t * fwx, qz = ez - t * fwz;
                if (dx * dx + dz * dz <= rx2) {
                    COL[z * NX + x] = 2;
                    // Rings use q, the offset from the segment rather than from the pushed centre,
                    // so columns along the player's path sort first.
                    int ring = ringOf(qx, qz);
                    COLR[z * NX + x] = (byte) ring;
                    RING_CNT[ring]++;
                } else if (qx * qx + qz * qz <= rx2) {
                    COL[z * NX + x] = 1;
                }
            }
        }
        int acc = 0;
        for (int r = 0; r < RING_CNT.length; r++) {
            int n = RING_CNT[r];
            RING_CNT[r] = acc;
            acc += n;
        }
        ordCount = acc;
        for (int z = 0; z < NX; z++)
            for (int x = 0; x < NX; x++)
                if (COL[z * NX + x] == 2) {
                    int at = RING_CNT[COLR[z * NX + x]]++;
                    ORD_X[at] = x;
                    ORD_Z[at] = z;
                }

        List<int[]> lights = new ArrayList<>();// Light sources found while reading the columns, sorted and capped below.
        byte[] vh = VH;
        boolean[] water = WATER;
        byte[] vk = VK;
        Arrays.fill(vh, 0, NX * NY * NX, (byte) 0);// cells missing this frame read as air, never stale
        Arrays.fill(CMASK, 0, NX * NX, 0L);
        int ep = epoch;
        final long nowMs = System.nanoTime() / 1_000_000L;
        final int wy0 = py - RY;
        // Fresh reads take NY + 12 cells (61 here), centred on the window, so the player can move
        // 6 cells up or down before a cached column stops covering it.
        final int span = Math.min(CS_NY, NY + 12);
        final int hot2 = 36;// columns this close are always re-read
        // Columns outside the footprint but within 20 blocks (400 = 20²) are still read, so the
        // height field has data there.
        final int rf2 = 400;
        Arrays.fill(HGT, Float.NaN);
        int queried = 0;
        int reused = 0;
        for (int z = 0; z < NX; z++)
            for (int x = 0; x < NX; x++) {
                int col = COL[z * NX + x];
                if (col == 0) {
                    int rdx = x - RG;
                    int rdz = z - RG;
                    if (rdx * rdx + rdz * rdz > rf2) continue;
                }
                int wx = px + x - RG, wz = pz + z - RG;
                // For example, wx = -1 and wx = 96 both map to 96, which is why a hit also
                // compares the stored CS_X/CS_Z.
                int slot = Math.floorMod(wx, CSN) * CSN + Math.floorMod(wz, CSN);
                int ddx = x - RG, ddz = z - RG;
                // A hit needs all of these: outside the radius-6 core, the current epoch, the same
                // x/z, a cached range covering wy0..wy0+NY-1, and an age under colLife.
                boolean hit = ddx * ddx + ddz * ddz > hot2 // outside the always-fresh core
                        && CS_EP[slot] == ep && CS_X[slot] == wx && CS_Z[slot] == wz && CS_Y0[slot] <= wy0 && wy0 + NY <= CS_Y0[slot] + CS_N[slot] && nowMs - CS_T[slot] < colLife(wx, wz);
                if (hit) {
                    reused++;
                } else {
                    int y0 = wy0 - (span - NY) / 2;
                    queryColumn(mc, pos, slot, wx, wz, y0, span, nowMs, ep);
                    queried++;
                }
                // Offset of this frame's window bottom inside the slot's cached run; right after a
                // fresh query it is slot*81 + 6.
                int sb = slot * CS_NY + (wy0 - CS_Y0[slot]);
                if (col == 0) {// field-only cell: only the cached top height is needed
                    HGT[z * NX + x] = cacheTop(sb);
                } else for (int y = 0; y < NY; y++) {
                    int idx = (y * NX + z) * NX + x;
                    byte cell = CS_VH[sb + y];
                    int kv = CS_VK[sb + y];
                    int lm = CS_LUM[sb + y];
                    vh[idx] = cell;
                    // The light byte keeps the level in its low nibble and sets bit 4 when the
                    // emitting block also has a shape cell. Only disc columns contribute lights.
                    vk[idx] = (byte) (kv & 0x7F);
                    water[idx] = (kv & 0x80) != 0;
                    if (lm != 0 && col == 2) addLight(lights, x, y, z, lm & 0xF, (lm >> 4) & 1);
                    if (cell != 0 && y < 64) CMASK[z * NX + x] |= 1L << y;
                }
            }
        lastQueried = queried;
        lastReused = reused;// Surface height per column: the topmost floor cell with open air above.
        for (int z = 0; z < NX; z++) for (int x = 0; x < NX; x++) {
            if (COL[z * NX + x] == 0) continue;
            for (int y = NY - 1; y >= 0; y--) {
                int cell = vh[(y * NX + z) * NX + x] & 0xFF;
                if ((cell & VH_STAND) != 0 && clear(vh, x, y + 1, z)) {// floor cell over open air
                    // Example: a cell with h1 = 8 at y = RY gives 0 + 1 − 1 = 0, and a cell with
                    // h1 = 4 at y = RY + 1 gives 1 + 0.5 − 1 = 0.5.
                    HGT[z * NX + x] = (y - RY) + ((cell & VH_H1) / (float) VQ) - 1f;
                    break;
                }
            }
        }// Snapshot the 41×41 height window around the player for the far pass; NaN where unknown.
        for (int z = 0; z < NF; z++) {
            int sz = z - RF + RG;
            boolean rowIn = sz >= 0 && sz < NX;
            for (int x = 0; x < NF; x++) {
                int sx = x - RF + RG;
                out.field[z * NF + x] = (rowIn && sx >= 0 && sx < NX) ? HGT[sz * NX + sx] : Float.NaN;
            }
        }
        out.baseX = px;
        out.baseY = py;
        out.baseZ = pz;
        out.rawY = out.jRawY;
        out.groundY = surfaceDatum(vh, vk, py, out.jFeetY, roofed);
        out.roofed = roofed;
        // Only the first 320 lights in LIGHT_ORDER are kept.
        lights.sort(LIGHT_ORDER);
        while (lights.size() > 320) lights.remove(lights.size() - 1);
        out.lights = lights;
        out.count = 0;
        out.rx = RX;
        out.ry = RY;
        out.fwd = FWD;
        out.farR = FAR_R;
        out.farC = FAR_C;
        out.farFaces = 0;
        // Must run after out.roofed is set, because farSample reads it for its underground test.
        int farNeed = farSample(mc, pos, out, px, py, pz, ccx0, ccz0, ep, nowMs);
        out.farOn = farNeed > 0;
        boolean farDraw = out.farOn && (FAR_R > RX || out.jFocus);
        out.farDrawn = farDraw;
        farSeam = farDraw;
        // A drawn far pass reserves up to 4000 of the 14000 faces. For example, farNeed 2600
        // leaves 11400 faces for near columns.
        int nearBudget = MAX_FACES - (farDraw ? Math.min(MapStyle.HOLO_FAR_FACES, farNeed) : 0);// One face budget for the near pass; columns go in ring order, nearest first, and each Y loop bottom-up.
        for (int ci = 0; ci < ordCount && out.count < nearBudget; ci++) {
            final int x = ORD_X[ci];
            final int z = ORD_Z[ci];
            final long mask = CMASK[z * NX + x];// column mask: which cells hold a block (gates the cover test)
            int y = 0;
            for (; y < NY && out.count < nearBudget; y++) {
                int idx = (y * NX + z) * NX + x;
                int cell = vh[idx] & 0xFF;
                int h1 = cell & VH_H1;
                if (h1 == 0) continue;
                int h0 = (cell & VH_H0) >>> VH_H0_SH;
                byte flag = water[idx] ? (byte) 1 : (byte) 0;
                // A walkable cell needs the floor bit and two clear cells of standing room above
                // it.
                boolean walkable = (cell & VH_STAND) != 0 && clear(vh, x, y + 1, z) && clear(vh, x, y + 2, z);
                final boolean cover;
                {
                    int from = y + 3;// one mask test finds any block within 12 cells above the standing space
                    int top = Math.min(NY, 64);
                    if (walkable && from < top) {
                        // Example: at y = 10 bits 13–24 are tested; at y = 40 only bits 43–48 are,
                        // since top is NY = 49.
                        int rng = Math.min(12, top - from);
                        cover = (mask >>> from & ((1L << rng) - 1)) != 0;
                    } else cover = false;
                }
                emit(out, vh, x, y, z, h0, h1, flag, walkable, cover, vk[idx]);
            }
            if (y >= NY) COL[z * NX + x] = 3;// mark columns the budget did not cut short
        }
        if (farDraw) farEmit(out, px, py, pz);
        fitContent(out, py, roofed, farDraw);
        pub = out;// publish the finished frame
        if (!scanLoggedOnce) {
            scanLoggedOnce = true;
            SuperiorHudMod.LOGGER.info("[holomap] first frame published: {} faces ({} far; columns queried {}, from cache {})", out.count, out.farFaces, lastQueried, lastReused);
        }
    }

    /**
     * Chebyshev ring of the segment offset, capped at RX + 1 and at the last RING_CNT index. For
     * example, q = (3.6, −5.2) gives ring 5.
     */
    private static int ringOf(float qx, float qz) {
        int r = (int) Math.max(Math.abs(qx), Math.abs(qz));
        return r < 0 ? 0 : Math.min(Math.min(RX + 1, RING_CNT.length - 1), r);
    }

    /**
     * Fills the slot's run with n cells of column (wx,wz) upward from y0, then stamps it. If
     * m_7232_ reports the chunk (wx>>4, wz>>4) as absent, all cells are stored as zero. Its time
     * becomes Long.MIN_VALUE/4, so nowMs − CS_T exceeds any colLife without overflowing, and the
     * column is re-read on the next frame.
     */
    private static void queryColumn(Minecraft mc, BlockPos.MutableBlockPos pos, int slot, int wx, int wz, int y0, int n, long nowMs, int ep) {
        int base = slot * CS_NY;
        boolean loaded = mc.f_91073_.m_7232_(wx >> 4, wz >> 4);
        for (int i = 0; i < n; i++) {
            byte cell = 0, kv = 0, lm = 0;
            if (loaded) {
                pos.m_122178_(wx, y0 + i, wz);
                BlockState st = mc.f_91073_.m_8055_(pos);
                if (!st.m_60795_() && !st.m_60713_(Blocks.f_152480_)) {
                    VoxelShape shape = st.m_60812_(mc.f_91073_, pos);
                    boolean fullCube = !shape.m_83281_() && st.m_60838_(mc.f_91073_, pos);
                    FluidState fs = st.m_60819_();
                    int lum = st.m_60791_();
                    // A full cube has the floor bit, bottom 0 and top 8.
                    if (fullCube) cell = (byte) 0x88;// full cube
                    else if (!fs.m_76178_()) {// fluid: full height, a floor only if the block's own shape fills the cell
                        boolean floor = !shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) >= 0.99D && shape.m_83288_(Direction.Axis.Y) <= 0.01D;
                        cell = (byte) (0x08 | (floor ? 0x80 : 0));
                    } else cell = partial(shape);
                    // Light is capped at 15 to fit a nibble. A shapeless cell keeps only the
                    // level, while a cell with a shape also sets bit 4.
                    int l = lum > 15 ? 15 : lum;
                    if (cell == 0) {
                        if (l > 0) lm = (byte) l;
                    } else {
                        if (l > 0) lm = (byte) (l | 0x10);
                        int kd;
                        // Fluid cells take kind 62 when tagged f_13132_ and MapStyle.KIND_WATER
                        // otherwise; other cells take 6 bits from m_284242_. built adds 0x40, and
                        // bit 7 marks any fluid.
                        if (!fs.m_76178_()) kd = fs.m_205070_(FluidTags.f_13132_) ? MapStyle.KIND_LAVA : MapStyle.KIND_WATER;
                        else kd = st.m_284242_(mc.f_91073_, pos).f_283805_ & 0x3F;
                        if (built(st.m_60734_())) kd |= MapStyle.K_BUILT;
                        kv = (byte) (kd | (fs.m_76178_() ? 0 : 0x80));
                    }
                }
            }
            CS_VH[base + i] = cell;
            CS_VK[base + i] = kv;
            CS_LUM[base + i] = lm;
        }
        CS_X[slot] = wx;
        CS_Z[slot] = wz;
        CS_Y0[slot] = y0;
        CS_N[slot] = n;
        CS_EP[slot] = ep;
        CS_T[slot] = loaded ? nowMs : Long.MIN_VALUE / 4;
    }

    /**
     * Lifetime is 2000 ms plus an x/z hash modulo 2000, giving 2000–3999 ms. Columns read in the
     * same frame therefore do not all expire together.
     */
    private static long colLife(int wx, int wz) {
        int h = wx * 73856093 ^ wz * 19349663;
        int ms = MapStyle.HOLO_COL_REFRESH_MS;
        return ms + (h & 0x7fff_ffff) % Math.max(1, ms);
    }

    /**
     * Same scheme with base 6000, giving 6000–11999 ms.
     */
    private static long farLife(int cx, int cz) {
        int h = cx * 83492791 ^ cz * 297121507;
        int ms = MapStyle.HOLO_FAR_REFRESH_MS;
        return ms + (h & 0x7fff_ffff) % Math.max(1, ms);
    }

    /**
     * Lays out an n×n grid of c-sized cells around (jFarX, jFarZ) and samples those within r +
     * 1.5c through farCell. It returns 0 for off, or a positive face estimate for on.
     */
    private static int farSample(Minecraft mc, BlockPos.MutableBlockPos pos, Frame out, int px, int py, int pz, float ccx0, float ccz0, int ep, long nowMs) {
        int c = FAR_C;
        int r = FAR_R;
        double fx0 = out.jFarX;
        double fz0 = out.jFarZ;
        // Example with c = 4, fx0 = 100.3, r = 28: c0x = floorDiv(68, 4) = 17 and n = 64/4 + 3 =
        // 19. That covers cells 17..35, which is x 68..143.
        int c0x = Math.floorDiv((int) Math.floor(fx0) - r - c, c);
        int c0z = Math.floorDiv((int) Math.floor(fz0) - r - c, c);
        int n = Math.min(FAR_MAX_N, (2 * r + 2 * c) / c + 3);
        farN = n;
        farC0x = c0x;
        farC0z = c0z;
        int bottom = mc.f_91073_.m_141937_();
        int wlo = py - RY, whi = py + RY;
        double ncx = px + 0.5 + ccx0, ncz = pz + 0.5 + ccz0;
        // The near radius shrinks by half a far cell. A disc cell whose centre lies beyond it adds
        // 2 to need.
        double nr = Math.max(0, RX - c * 0.5);
        double sampleR = r + c * 1.5;
        boolean roofed = out.roofed;
        // The underground test looks only at cells within 10 blocks of the player. Such a cell
        // counts as overhead when its top is more than 3 above jRawY and it is neither canopy nor
        // flagged 0x40.
        double ucx = out.jPx + 0.5, ucz = out.jPz + 0.5, ur2 = 10 * 10;
        int overY = out.jRawY + 3;
        int inDisc = 0, inWin = 0, need = 0, around = 0, overhead = 0;
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                int cx = c0x + i, cz = c0z + j;
                double ccx = (cx + 0.5) * c, ccz = (cz + 0.5) * c;
                double dx = ccx - fx0, dz = ccz - fz0;
                double d2 = dx * dx + dz * dz;
                FAR_IN[k] = d2 <= (double) r * r;
                if (d2 > sampleR * sampleR) {
                    FAR_TOP[k] = Integer.MIN_VALUE;
                    continue;
                }
                farCell(mc, pos, k, cx, cz, c, bottom, ep, nowMs);
                if (!FAR_IN[k] || FAR_TOP[k] == Integer.MIN_VALUE) continue;
                inDisc++;
                int top = FAR_TOP[k];
                if (top >= wlo && top <= whi) inWin++;
                if (roofed) {
                    double udx = ccx - ucx, udz = ccz - ucz;
                    if (udx * udx + udz * udz <= ur2) {
                        around++;
                        if (top > overY && !FAR_CANOPY[k] && (FAR_KIND[k] & MapStyle.K_BUILT) == 0) overhead++;
                    }
                }
                double ndx = ccx - ncx, ndz = ccz - ncz;
                if (ndx * ndx + ndz * ndz > nr * nr) need += 2;// cells past the near clip
            }
        if (inDisc == 0) return 0;
        // Far is off when at least 70% of nearby cells are overhead. Otherwise it switches on at
        // 30% of disc tops inside the near vertical window and stays on down to 20%; 25 of 100
        // keeps it on but won't turn it on. jFarHold freezes the last state, and an on result is
        // at least 1.
        boolean underground = around > 0 && overhead >= around * 0.7f;
        float frac = out.jFarWas ? 0.20f : 0.30f;
        boolean want = !underground && inWin >= inDisc * frac;
        boolean on = out.jFarHold ? out.jFarWas : want;
        return on ? Math.max(1, need) : 0;
    }

    /*
     * Builds the data for a 3D hologram map and drives its focus animation. farCell samples coarse
     * "far" cells through a 128×128 slot cache into the per-frame FAR_* arrays. farEmit then walks
     * those cells in rings outward and, through farFaces and farFace, writes top and wall faces into a
     * Frame, skipping cells the near grid COL already covers. gatherGroups clusters nearby visible
     * hostiles into at most three groups. focusTick runs a state machine that eases the map centre
     * toward a group, or toward the point focusTest sets, and back again, ending early when
     * trackFocus, focusAbort or closeThreat say so. All state is static and shared between these
     * calls; trackMotion must run every tick for moveAvg to mean anything.
     */

    // Samples the highest surface of one far cell, reusing the cached slot while it is still fresh.
    private static void farCell(Minecraft mc, BlockPos.MutableBlockPos pos, int k, int cx, int cz, int c, int bottom, int ep, long nowMs) {
        // floorMod keeps negative coordinates in range; for example cx = -1, cz = 3 gives slot 127
        // * 128 + 3 = 16259.
        int sl = Math.floorMod(cx, FS) * FS + Math.floorMod(cz, FS);
        // A hit needs the same epoch, coordinates and cell size, and an age below farLife for this
        // cell.
        if (FS_EP[sl] == ep && FS_CX[sl] == cx && FS_CZ[sl] == cz
                && FS_C[sl] == c && (nowMs - FS_T[sl]) < farLife(cx, cz)) {
            FAR_TOP[k] = FS_TOP[sl]; FAR_KIND[k] = FS_KIND[sl]; FAR_FLUID[k] = FS_FLUID[sl];
            FAR_CANOPY[k] = FS_CANOPY[sl];
            return;
        }
        // Checks only the chunk that holds the cell's corner column; the arithmetic shift floors
        // negative coordinates, so c = 8 and cx = -3 gives -24 >> 4 = -2.
        boolean loaded = mc.f_91073_.m_7232_(cx * c >> 4, cz * c >> 4);
        int best = Integer.MIN_VALUE, bx = 0, bz = 0;
        boolean fluid = false, canopy = false;
        byte kind = 0;
        if (loaded) {
            for (int ox = 0; ox < c; ox++) for (int oz = 0; oz < c; oz++) {
                int wx = cx * c + ox, wz = cz * c + oz;
                // Takes the highest column in the c × c cell, one below the MOTION_BLOCKING
                // heightmap value; on ties the first column scanned wins.
                int top = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                if (top > best) { best = top; bx = wx; bz = wz; }
            }
        }
        // An unloaded cell never passes this test, and a top below bottom is reset to
        // Integer.MIN_VALUE, the sentinel that farFaces and its neighbour checks skip.
        if (best >= bottom) {
            pos.m_122178_(bx, best, bz);
            BlockState st = mc.f_91073_.m_8055_(pos);
            FluidState fs = st.m_60819_();
            canopy = st.m_60734_() instanceof LeavesBlock;
            // For fluids the tag check picks kind 62, otherwise KIND_WATER. For solid blocks only
            // the low six bits of f_283805_ are kept, and bit 64 marks blocks that built()
            // accepts; farFaces later uses bit 0x80 for tall walls.
            if (!fs.m_76178_()) { fluid = true; kind = (byte) (fs.m_205070_(FluidTags.f_13132_) ? MapStyle.KIND_LAVA : MapStyle.KIND_WATER); }
            else { int kd = st.m_284242_(mc.f_91073_, pos).f_283805_ & 63; if (built(st.m_60734_())) kd |= MapStyle.K_BUILT; kind = (byte) kd; }
        } else best = Integer.MIN_VALUE;
        FAR_TOP[k] = best; FAR_KIND[k] = kind; FAR_FLUID[k] = fluid; FAR_CANOPY[k] = canopy;
        FS_CX[sl] = cx; FS_CZ[sl] = cz; FS_C[sl] = (byte) c; FS_TOP[sl] = best; FS_KIND[sl] = kind; FS_FLUID[sl] = fluid;
        // An unloaded sample is stamped with Long.MIN_VALUE / 4, so its age is huge and it is
        // resampled on the next call; dividing by 4 keeps nowMs minus the stamp from overflowing.
        FS_CANOPY[sl] = canopy; FS_EP[sl] = ep; FS_T[sl] = loaded ? nowMs : Long.MIN_VALUE / 4;
    }

    // Walks the far grid in rings outward from the far centre, visiting only each ring's border cells.
    private static void farEmit(Frame out, int px, int py, int pz) {
        int c = FAR_C, n = farN;
        int wlo = py - RY, whi = py + RY;
        // ic and jc are the grid indices of the cell holding the far centre; floorDiv rounds
        // negative coordinates down.
        int ic = Math.floorDiv((int) Math.floor(out.jFarX), c) - farC0x;
        int jc = Math.floorDiv((int) Math.floor(out.jFarZ), c) - farC0z;
        // Rings go outward so that when the 14000-face cap is hit, the cells nearest the centre
        // have already been drawn; r runs up to n so that a centre in a corner still reaches the
        // far side.
        for (int r = 0; r < n && out.count < MAX_FACES; r++) {
            for (int j = jc - r; j <= jc + r; j++) {
                boolean edgeRow = (j == jc - r || j == jc + r);
                // Middle rows of ring r need only their two ends, so a step of 2r jumps from ic -
                // r to ic + r; for r = 3 that visits ic - 3 and ic + 3. Ring 0 uses step 1 so the
                // loop never has step 0.
                int step = (edgeRow || r == 0) ? 1 : (2 * r);
                for (int i = ic - r; i <= ic + r; i += step) {
                    // Parts of a ring that fall outside the grid are skipped while the ring
                    // continues.
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    farFaces(out, i, j, n, c, px, py, pz, wlo, whi);
                }
            }
        }
    }

    private static void farFaces(Frame out, int i, int j, int n, int c, int px, int py, int pz, int wlo, int whi) {
        int k = j * n + i, top = FAR_TOP[k];
        // Skips cells outside FAR_IN, cells with no surface, and cells whose top is below the
        // window.
        if (!FAR_IN[k] || top == Integer.MIN_VALUE || top < wlo) return;
        int ty = Math.min(top, whi);
        int cx = farC0x + i, cz = farC0z + j, covered = 0;
        // Skip cells whose columns are all already drawn by the near map.
        for (int ox = 0; ox < c; ox++) for (int oz = 0; oz < c; oz++) {
            // Converts the world column to near-grid indices, whose origin is at px - RG, pz - RG.
            int gx = cx * c + ox - (px - RG), gz = cz * c + oz - (pz - RG);
            if (gx >= 0 && gz >= 0 && gx < NX && gz < NX && COL[gz * NX + gx] == 3) covered++;
        }
        // Drawn only when at least one column is not already covered by the near map.
        if (covered >= c * c) return;
        // The cell corner relative to the player, stored as short offsets.
        short rx = (short) (cx * c - px), rz = (short) (cz * c - pz);
        byte kind = FAR_KIND[k];
        boolean fluid = FAR_FLUID[k];
        // Top face, direction 1, with role 1 for fluid and 2 for solid.
        farFace(out, rx, ty - py, rz, 1, fluid ? 1 : 2, 0, kind);
        for (int q = 0; q < 4; q++) {
            int ni = i + FAR_DI[q], nj = j + FAR_DJ[q];
            if (ni < 0 || nj < 0 || ni >= n || nj >= n) continue;
            int nt = FAR_TOP[nj * n + ni];
            if (nt == Integer.MIN_VALUE) continue;
            // A neighbour below the window counts as wlo - 1, so the wall reaches the window
            // floor. For example ty = 70 and a neighbour at 64 give drop 6 and a wall with bit
            // 0x80 set; a drop of 1 keeps the plain kind.
            int nty = Math.max(Math.min(nt, whi), wlo - 1);
            int drop = ty - nty;
            // Neighbours at the same height or higher get no wall from this cell; a higher
            // neighbour draws its own wall toward this one.
            if (drop < 1) continue;
            byte wk = drop >= 2 ? (byte) (kind & 255 | MapStyle.F_RIDGE) : kind;
            // The drop is capped at 255 so it fits the byte field, read unsigned.
            farFace(out, rx, ty - py, rz, FAR_DIR[q], fluid ? 1 : 3, Math.min(255, drop), wk);
            if (out.count >= MAX_FACES) return;
        }
    }

    private static void farFace(Frame out, short rx, int ry, short rz, int dir, int role, int drop, byte kind) {
        int at = out.count;
        if (at >= MAX_FACES) return;
        // fy keeps the relative y as a byte, and role | 8 flags the face as far terrain.
        out.fx[at] = rx; out.fy[at] = (byte) ry; out.fz[at] = rz;
        out.fd[at] = (byte) dir; out.ff[at] = (byte) (role | MapStyle.F_FAR);
        out.fh[at] = (byte) drop; out.fk[at] = kind;
        out.count = at + 1; out.farFaces++;
    }

    /**
     * Squared distance on the horizontal plane only; height is ignored.
     */
    private static double flatSq(LivingEntity e, double x, double z) {
        double dx = e.m_20185_() - x, dz = e.m_20189_() - z;
        return dx * dx + dz * dz;
    }

    private static void clearGroups() {
        for (Group g : GROUPS) { g.m.clear(); g.mem = -1; }
        groupCount = 0;
    }

    // Greedily clusters nearby hostiles: each pass takes the mob with the most unused neighbours in range.
    private static void gatherGroups(Minecraft mc, Player pl) {
        int n = 0;
        HudConfig cfg = HudConfig.get();
        // The search reach is 64 blocks, extended to hostileFar + 2 when the hostile alert is on.
        double reach = cfg.hostileAlert ? Math.max(64.0, cfg.hostileFar + 2.0) : 64.0;
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                pl.m_20191_().m_82400_(reach),
                q -> q.m_6084_() && q != pl && q instanceof Monster && FairPlay.seen(q))) {
            // Mobs beyond the buffer length are dropped for this pass.
            if (n >= GE.length) break;
            GE[n] = e; GEX[n] = e.m_20185_(); GEZ[n] = e.m_20189_(); n++;
        }
        clearGroups();
        Arrays.fill(GUSED, 0, n, false);
        // A radius of 14 blocks, compared squared.
        double r2 = 196.0;
        while (groupCount < GROUPS.length) {
            int best = -1, bestN = 0;
            // The count includes the mob itself at distance 0, so bestN is the size of the group
            // this seed would form.
            for (int i = 0; i < n; i++) if (!GUSED[i]) {
                int cnt = 0;
                for (int j = 0; j < n; j++) if (!GUSED[j]) {
                    double dx = GEX[j] - GEX[i], dz = GEZ[j] - GEZ[i];
                    if (dx * dx + dz * dz <= r2) cnt++;
                }
                if (cnt > bestN) { bestN = cnt; best = i; }
            }
            // A group needs at least four unused hostiles within 14 blocks of the seed; otherwise
            // clustering stops.
            if (best < 0 || bestN < MapStyle.HOLO_GROUP_MIN) break;
            Group g = GROUPS[groupCount++];
            g.raid = false;
            double sx = 0, sy = 0, sz = 0, bxw = GEX[best], bzw = GEZ[best];
            // Members are judged against the seed only, so two members can be up to 28 blocks
            // apart. The set taken matches bestN, so the size is at least 4 and the centroid
            // division below cannot divide by zero.
            for (int j = 0; j < n; j++) if (!GUSED[j]) {
                double dx = GEX[j] - bxw, dz = GEZ[j] - bzw;
                if (dx * dx + dz * dz <= r2) {
                    GUSED[j] = true;
                    g.m.add(GE[j]); sx += GEX[j]; sy += GE[j].m_20186_(); sz += GEZ[j];
                    g.raid |= GE[j] instanceof Raider;
                }
            }
            g.cx = sx / g.m.size(); g.cy = sy / g.m.size(); g.cz = sz / g.m.size();
        }
        // Clears the entity references so the scratch buffer holds no entities between passes.
        Arrays.fill(GE, 0, n, null);
        // Groups are matched to memory slots first, then every slot is refreshed.
        for (int gi = 0; gi < groupCount; gi++) GROUPS[gi].mem = matchMemory(GROUPS[gi]);
        for (int k = 0; k < MEM_IDS.length; k++) refreshMemory(k);
    }

    private static void focusReset() {
        fTest = false;
        fState = F_IDLE; fT = 0; fCool = 0; fCoolHeld = 0; fBackFrom = 0f;
        fMembers.clear(); fViewInit = false;
    }

    private static float ease(float t) {
        // Smoothstep on a clamped t: ease(0.25) = 0.15625, ease(0.5) = 0.5, and values outside [0,
        // 1] saturate.
        t = t < 0f ? 0f : t > 1f ? 1f : t;
        return t * t * (3f - 2f * t);
    }

    /**
     * delta is the partial tick, so the weight moves smoothly between ticks: it ramps up over 18
     * ticks in state 1, holds at 1 in state 2, and in state 3 falls from fBackFrom to 0 over 18
     * ticks.
     */
    private static float focusWeight(float delta) {
        return switch (fState) {
            case F_OUT -> ease((fT + delta) / MapStyle.HOLO_FOCUS_OUT_T);
            case F_HOLD -> 1f;
            case F_BACK -> fBackFrom * (1f - ease((fT + delta) / MapStyle.HOLO_FOCUS_BACK_T));
            default -> 0f;
        };
    }

    private static void startBack() {
        // Starts the return from the weight the focus had reached, so an early abort does not
        // jump.
        if (fState == F_OUT) fBackFrom = ease(Math.min(1f, (fT + 1f) / MapStyle.HOLO_FOCUS_OUT_T));
        else if (fState == F_HOLD) fBackFrom = 1f;
        else fBackFrom = focusWeight(0f);
        fState = F_BACK; fT = 0;
    }

    // States: 0 idle/cooldown, 1 moving to the focus, 2 holding, 3 returning.
    private static void focusTick(Minecraft mc, Player pl, float rShown, float pushShown, boolean farOn) {
        switch (fState) {
            case F_IDLE -> {
                // Cooldown ticks down first; tryFocus runs only once it reaches zero.
                if (fCool > 0) { fCool--; return; }
                tryFocus(mc, pl, rShown, pushShown, farOn);
            }
            case F_OUT, F_HOLD -> {
                // Returns early when no members remain alive or focusAbort fires.
                if (!trackFocus() || focusAbort(mc, pl)) { startBack(); return; }
                if (fState == F_OUT) {
                    if (++fT >= MapStyle.HOLO_FOCUS_OUT_T) { fState = F_HOLD; fT = 0; }
                } else if (++fT >= MapStyle.HOLO_FOCUS_HOLD_T) startBack();
            }
            case F_BACK -> {
                if (++fT >= MapStyle.HOLO_FOCUS_BACK_T) {
                    fState = F_IDLE; fT = 0;
                    // A normal cycle imposes a 400-tick cooldown; a test cycle restores the
                    // cooldown it interrupted.
                    fCool = fTest ? fCoolHeld : MapStyle.HOLO_FOCUS_COOLDOWN_T;
                    fCoolHeld = 0; fTest = false;
                    fMembers.clear(); fViewInit = false;
                }
            }
            // Any unknown state resets everything.
            default -> focusReset();
        }
    }

    /**
     * Returns a message for the chat instead of throwing. It refuses to run while the HUD or map
     * is off or a cycle is active.
     */
    public static String focusTest(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        if (pl == null || mc.f_91073_ == null) return "no world";
        if (!SuperiorHud.isOnline() || !HudConfig.get().holoMap)
            return "the HUD or the 3D map is off - turn it on first (the map resets the focus while off)";
        if (fState != F_IDLE) return "a focus cycle is already running - wait for it to return";
        float yr = (float) Math.toRadians(pl.m_146908_());
        float m = 40.0F;
        fMembers.clear();
        // With fTest set and fMembers empty, trackFocus keeps the fixed target instead of
        // following mobs.
        fTest = true; fCoolHeld = fCool; fRaid = false;
        // The target lies 40 blocks from the player along the direction derived from the yaw.
        fGX = pl.m_20185_() - Mth.m_14031_(yr) * m;
        fGZ = pl.m_20189_() + Mth.m_14089_(yr) * m;
        fStartX = pl.m_20185_(); fStartZ = pl.m_20189_();
        fState = F_OUT; fT = 0; fViewInit = false;
        Frame cur = pub;
        boolean far = cur != null && cur.farOn;
        return "focus test: the table centre moves " + Math.round(m) + " m ahead for 6 s, then returns. Stand still; walking,"
                + " being hit or a hostile within " + Math.round(8.0F)
                + " m sends it back early." + (far ? "" : " (No far terrain here - underground or"
                + " no loaded surface in the window - so the remote spot shows only the line and label.)");
    }

    static final class FocusCommand {
        // Registers the client command through Fabric's API by reflection, so the class loads without Fabric.
        static void install() {
            try {
                Class<?> cb = Class.forName("net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback");
                Object event = cb.getField("EVENT").get(null);
                // The proxy stands in for the callback interface. It forwards register to build
                // the command and answers hashCode, equals and toString so that the event can
                // store it.
                Object listener = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[]{cb},
                        (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "register" -> { if (args != null && args.length >= 1 && args[0] instanceof CommandDispatcher<?> dsp) register(dsp); return null; }
                        case "hashCode" -> { return System.identityHashCode(proxy); }
                        case "equals" -> { return args != null && args.length == 1 && proxy == args[0]; }
                        case "toString" -> { return "HoloMap.FocusCommand"; }
                        default -> { return null; }
                    }
                });
                // Any failure, including Fabric being absent, leaves the command unregistered
                // without error.
                Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(event, listener);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        }

        /**
         * The dispatcher's source type is unknown here, so the builders are cast to Object.
         */
        @SuppressWarnings("unchecked")
        static void register(CommandDispatcher<?> dsp) {
            LiteralArgumentBuilder<Object> test =
                    LiteralArgumentBuilder.literal("test")
                    .executes(c -> {
                        Minecraft mc = Minecraft.m_91087_();
                        String msg = HoloMap.focusTest(mc);
                        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_("§b[HOLOMAP]§f " + msg), false);
                        return 1;
                    });
            ((CommandDispatcher<Object>) dsp).register(
                    LiteralArgumentBuilder.literal("vectorhud")
                            .then(LiteralArgumentBuilder.literal("holo")
                                    .then(LiteralArgumentBuilder.literal("focus")
                                            .then(test))));
        }
    }

    private static boolean trackFocus() {
        if (fTest) return true;
        double sx = 0, sz = 0;
        int alive = 0;
        // Iterates backward so that removing a dead or removed member does not shift entries not
        // yet visited.
        for (int i = fMembers.size() - 1; i >= 0; i--) {
            LivingEntity e = fMembers.get(i);
            if (!e.m_6084_() || e.m_213877_()) {
                fMembers.remove(i);
            } else {
                sx += e.m_20185_(); sz += e.m_20189_(); alive++;
            }
        }
        if (alive == 0) return false;
        // The focus follows the average position of the surviving members.
        fGX = sx / alive; fGZ = sz / alive;
        return true;
    }

    private static boolean focusAbort(Minecraft mc, Player pl) {
        double mx = pl.m_20185_() - fStartX, mz = pl.m_20189_() - fStartZ;
        float lim = 8.0F;
        // Aborts if the player is more than 8 blocks from the start (compared squared, so 64),
        // moves faster than 0.15 on average, has a positive f_20916_, or is near a threat.
        return mx * mx + mz * mz > lim * lim
                || moveAvg > 0.15
                || pl.f_20916_ > 0 || closeThreat(mc, pl);
    }

    // Keeps a rolling average of horizontal distance moved per tick.
    private static void trackMotion(Player pl) {
        double x = pl.m_20185_(), z = pl.m_20189_();
        // The first call fills the buffer with 0.15, which equals but does not exceed focusAbort's
        // threshold, so a cycle is not aborted until real movement raises the average.
        if (!moveInit) { moveInit = true; Arrays.fill(MOVE_D, 0.15f); moveAt = 0; }
        else {
            double dx = x - moveX, dz = z - moveZ;
            MOVE_D[moveAt] = (float) Math.sqrt(dx * dx + dz * dz);
            moveAt = (moveAt + 1) % MOVE_D.length;
        }
        moveX = x; moveZ = z;
        float s = 0f;
        for (float d : MOVE_D) s += d;
        moveAvg = s / MOVE_D.length;
    }

    private static boolean closeThreat(Minecraft mc, Player pl) {
        float lim = 8.0F;
        // The cube query is only a prefilter; the m_20280_ result checked against 64 keeps mobs
        // strictly within 8 blocks.
        for (Mob mb : mc.f_91073_.m_6443_(Mob.class,
                pl.m_20191_().m_82400_(lim),
                q -> q.m_6084_() && (q instanceof Monster || q.m_5912_()) && FairPlay.seen(q)))
            if (mb.m_20280_(pl) < lim * lim) return true;
        return false;
    }

    /*
     * Keeps a grid of voxel cells around the player and turns it into map data: visible block faces
     * with packed flags, a ground datum, a fitted display radius and height band, entity pins, and
     * lights. Nearby entities are clustered into up to three groups; each group is tied to one of
     * several memory slots by shared entity ids or nearby position. tryFocus either just remembers
     * groups or starts a focus sequence toward one. All state is static and shared, so the scratch
     * buffers and returned lists are overwritten by the next call. render wraps the table drawing and
     * resets the grit field afterwards.
     */

    /**
     * Each unremembered group is either remembered without focus or becomes a candidate. The first
     * candidate wins unless a later one is a raid and it is not.
     */
    private static void tryFocus(Minecraft mc, Player pl, float rShown, float pushShown, boolean farOn) {
        if (groupCount == 0) return;
        if (!farOn) { // far view off: just remember every group not yet remembered
            for (int gi = 0; gi < groupCount; gi++) if (!GROUPS[gi].m.isEmpty() && GROUPS[gi].mem < 0) remember(GROUPS[gi]);
            return;
        }
        float r0 = (float) Math.toRadians(pl.m_146908_());
        // Disc centre: the player position moved by pushShown along the direction of angle r0, via
        // sine and cosine.
        double d0x = pl.m_20185_() - Mth.m_14031_(r0) * pushShown, d0z = pl.m_20189_() + Mth.m_14089_(r0) * pushShown;
        // For example, rShown 20 gives a 14.4-block disc.
        double range = 0.72f * rShown; // the visible disc
        double yWin = RY + 8;
        Group pick = null;
        for (int gi = 0; gi < groupCount; gi++) {
            Group g = GROUPS[gi];
            if (g.m.isEmpty() || g.mem >= 0) continue; // empty or already remembered
            double dx = g.cx - d0x, dz = g.cz - d0z;
            // Compares squared distances, so no square root is needed.
            if (dx * dx + dz * dz <= range * range) remember(g); // already in view: remember, no focus
            else if (Math.abs(g.cy - pl.m_20186_()) > yWin) remember(g); // too far above or below
            else if (pick == null || (g.raid && !pick.raid)) pick = g; // raids take priority
        }
        if (pick == null) return;
        // An early return leaves pick.mem at -1, so the same group can be picked again on a later
        // call.
        if (pl.f_20916_ > 0 || moveAvg >= 0.05 || closeThreat(mc, pl)) return; // no focus while hurt, moving or threatened
        // Calling remember first sets pick.mem, so the next call skips this group.
        remember(pick);
        fMembers.clear(); fMembers.addAll(pick.m); fRaid = pick.raid;
        fGX = pick.cx; fGZ = pick.cz; fStartX = pl.m_20185_(); fStartZ = pl.m_20189_();
        fState = F_OUT; fT = 0; fViewInit = false;
    }

    /** Slot matching g by shared entity ids, or by position for a recent non-raid fight; -1 if none. */
    private static int matchMemory(Group g) {
        final double r2 = 14 * 14;
        for (int k = 0; k < MEM_IDS.length; k++) {
            if (MEM_IDS[k] == null) continue;
            // Counts g's members whose ids appear in slot k.
            int n = 0; { for (LivingEntity e : g.m) { int id = e.m_19879_(); for (int q = 0; q < MEM_N[k]; q++) if (MEM_IDS[k][q] == id) { n++; break; } } }
            // Matches when at least half of the smaller side is shared. For a slot of 6 ids and a
            // group of 3, 2 shared gives 4 >= 3, a match, while 1 shared gives 2 < 3. The first
            // matching slot wins.
            if (n > 0 && n * 2 >= Math.min(MEM_N[k], g.m.size())) return k;
            // Position fallback applies only when both sides are non-raid and the slot was
            // refreshed within 6000 holoTicks.
            if (!g.raid && !MEM_RAID[k] && holoTicks - MEM_T[k] <= 6000) { // re-acquisition by position
                double dx = g.cx - MEM_X[k], dz = g.cz - MEM_Z[k];
                if (dx * dx + dz * dz <= r2) return k;
            }
        }
        return -1;
    }

    /**
     * Grows a missing or short array to 64 ids; 64 is the id cap per slot.
     */
    private static int[] memSlot(int k) {
        int[] a = MEM_IDS[k];
        if (a == null || a.length < 64) { a = new int[64]; MEM_IDS[k] = a; }
        return a;
    }

    /** Refresh slot k from every current group tied to it. Ids are interleaved, so the
     *  cap keeps members of every group. */
    private static void refreshMemory(int k) {
        int hits = 0, most = 0;
        // MEM_HIT's length limits how many groups are merged into one slot.
        for (int gi = 0; gi < groupCount && hits < MEM_HIT.length; gi++) if (GROUPS[gi].mem == k && !GROUPS[gi].m.isEmpty()) { MEM_HIT[hits++] = gi; most = Math.max(most, GROUPS[gi].m.size()); }
        if (hits == 0) return;
        int[] a = memSlot(k); int n = 0;
        // Takes member i of every group before member i+1. For groups of 50 and 30, the 64 ids are
        // all 30 of the smaller group and the first 34 of the larger.
        for (int i = 0; i < most && n < a.length; i++)
            for (int h = 0; h < hits && n < a.length; h++) { Group g = GROUPS[MEM_HIT[h]]; if (i < g.m.size()) a[n++] = g.m.get(i).m_19879_(); }
        double sx = 0, sz = 0; int w = 0; boolean raid = false; // membership-weighted centre
        // w is positive because every counted group is non-empty.
        for (int h = 0; h < hits; h++) { Group g = GROUPS[MEM_HIT[h]]; int m = g.m.size(); sx += g.cx * m; sz += g.cz * m; w += m; raid |= g.raid; }
        MEM_N[k] = n; MEM_X[k] = sx / w; MEM_Z[k] = sz / w; MEM_T[k] = holoTicks; MEM_RAID[k] = raid;
    }

    /** Assigns g a memory slot: a free one, else the oldest slot no current group uses. */
    private static void remember(Group g) {
        int k = -1; long oldest = Long.MAX_VALUE;
        for (int s = 0; s < MEM_IDS.length; s++) {
            // A free slot is taken at once.
            if (MEM_IDS[s] == null) { k = s; break; }
            boolean live = false;
            // A slot is live while any current group points at it; g itself still has mem -1 here.
            for (int gi = 0; gi < groupCount; gi++) if (GROUPS[gi].mem == s) { live = true; break; }
            if (!live && MEM_T[s] < oldest) { oldest = MEM_T[s]; k = s; }
        }
        // The groups already tied to slot 0 then share it with g, and refreshMemory merges them
        // all.
        if (k < 0) k = 0; // all in use: slot 0, last resort
        // mem must be set before the refresh, because refreshMemory gathers groups by mem == k.
        g.mem = k; refreshMemory(k);
    }

    /** Adds a light at grid cell (x, y, z), relative to the grid centre; capped at 4096 entries. */
    private static void addLight(List<int[]> lights, int x, int y, int z, int lum, int form) {
        if (lights.size() >= 4096) return;
        // Stores centre-relative coordinates; x and z must lie inside the grid to index COLR.
        lights.add(new int[]{x - RG, y - RY, z - RG, lum, form, COLR[z * NX + x] & 0xff});
    }

    /**
     * Returns the shared pinOut list. Each entry holds x and z offsets from jx and jz, height
     * relative to smoothY, the pin type and the distance to the local player.
     */
    private static List<float[]> livePins(Minecraft mc, float f, double jx, double jz, float lo, float hi) {
        pinOut.clear();
        LocalPlayer ref = mc.f_91074_;
        // Returns an empty list when either client reference is null.
        if (ref == null || mc.f_91073_ == null) return pinOut;
        for (LivingEntity e : pinEnts) {
            if (!e.m_6084_()) continue;
            boolean targeted = e instanceof Mob mb && mb.m_5448_() == ref;
            // Raider is tested first, so a raider targeting the player stays type 3.
            float type = e instanceof Raider ? 3f
                    : targeted ? 4f
                    : e instanceof Monster ? 0f
                    : e instanceof Player ? 1f : 2f;
            Vec3 p = e.m_20318_(f);
            int i = pinOut.size();
            if (i >= pinPool.size()) pinPool.add(new float[]{0, 0, 0, 0, 0});
            float[] s = pinPool.get(i);
            s[0] = (float) (p.f_82479_ - jx); s[1] = (float) (p.f_82481_ - jz);
            // frame mode 4 keeps the raw height, the others clamp it to the given band
            float sy = (float) (p.f_82480_ - smoothY);
            s[2] = MapStyle.MAP_FRAME == MapStyle.FRAME_BOWL ? sy : Mth.m_14036_(sy, lo, hi);
            s[3] = type;
            s[4] = e.m_20270_(ref);
            pinOut.add(s);
        }
        return pinOut;
    }

    /** Ground level of the mapped columns around the centre: the lower quartile of the natural
     *  ground (or of all ground) in the open, the median under a roof. NaN if nothing was found. */
    private static float surfaceDatum(byte[] vh, byte[] vk, int base, float feet, boolean roofed) {
        // Each column inside the radius gives one sample: the highest cell with bit 0x80 set and
        // an empty cell above. A vk bit 0x40 marks a sample as not natural.
        int all = 0, natural = 0;
        int radius = roofed ? 6 : RX;
        for (int z = Math.max(0, RG - radius); z <= Math.min(NX - 1, RG + radius); z++) {
            for (int x = Math.max(0, RG - radius); x <= Math.min(NX - 1, RG + radius); x++) {
                if (COL[z * NX + x] == 0 || (x - RG) * (x - RG) + (z - RG) * (z - RG) > radius * radius) continue;
                // Under a roof the search starts at feet height, so the roof itself is not taken
                // as ground.
                int top = roofed ? Math.min(NY - 1, (int) Math.floor(feet - base) + RY) : NY - 1;
                for (int y = top; y >= 0; y--) {
                    int idx = (y * NX + z) * NX + x;
                    int cell = vh[idx] & 0xff;
                    // The cell above must be empty; a cell above the grid counts as empty.
                    if ((cell & VH_STAND) == 0 || !clear(vh, x, y + 1, z)) continue;
                    // Low nibble is the top in eighths. With base 64, y = RY + 2 and nibble 8, the
                    // level is 64 + 2 + 1 = 67.
                    float level = base + y - RY + (cell & VH_H1) / (float) VQ;
                    if (roofed && level > feet + 0.05f) continue; // under a roof: skip ground above the feet
                    GROUND_ALL[all++] = level;
                    if ((vk[idx] & MapStyle.K_BUILT) == 0) GROUND_NATURAL[natural++] = level;
                    break;
                }
            }
        }
        if (all == 0) return Float.NaN;
        // Natural ground is used only in the open and with at least 8 samples.
        float[] samples = !roofed && natural >= 8 ? GROUND_NATURAL : GROUND_ALL;
        int n = samples == GROUND_NATURAL ? natural : all;
        Arrays.sort(samples, 0, n);
        // With 9 samples, the open case takes index 2, the third lowest, and the roofed case index
        // 4, the median.
        return samples[Math.min(n - 1, (int) ((n - 1) * (roofed ? 0.5f : 0.25f)))];
    }

    /** Fits the shown radius and height band of the frame to its faces and hazards. */
    private static void fitContent(Frame out, int py, boolean roofed, boolean farDraw) {
        out.rScan = farDraw ? (float) Math.max(RX, FAR_R) : RX;
        out.r0 = Math.min(out.rScan, MapStyle.holoDispRMax());
        out.fitR = out.r0;
        out.fitPhi = 1f;
        out.fitLo = Float.NaN;
        out.fitHi = Float.NaN;
        // Feet height relative to py, the same frame as the fy face heights.
        float feet = out.jFeetY - py;
        int nn = NX * NX;
        // NaN marks a column with no near face; only the first NX*NX entries are used.
        Arrays.fill(FIT_CLO, 0, nn, Float.NaN);
        float yr = (float) Math.toRadians(out.jYaw);
        // Unit forward vector from jYaw; lat and along are projections onto the side and forward
        // axes.
        float fwx = -Mth.m_14031_(yr), fwz = Mth.m_14089_(yr);
        int n = 0;
        for (int i = 0; i < out.count; i++) {
            int fb = out.ff[i] & 0xff;
            // Bit 0x10 is the edge flag set in check.
            if ((fb & MapStyle.F_EDGE) != 0) continue; // rim faces
            boolean far = (fb & MapStyle.F_FAR) != 0;
            float hTop, hBot;
            if (far) {
                if (out.fd[i] != 1) continue; // far cells: top faces only
                hTop = 1f; hBot = 0f;
            } else {
                int hh = out.fh[i] & 0xff;
                // fh packs the top in the low nibble and the bottom in bits 4–6, both in eighths;
                // 0x28 gives a top of 1 and a bottom of 0.25.
                hTop = (hh & VH_H1) / (float) VQ;
                hBot = ((hh & VH_H0) >> VH_H0_SH) / (float) VQ;
            }
            int by = out.fy[i];
            // With a roof, faces reaching above grid height 2.5 are skipped.
            if (roofed && by + hTop > 2.5f) continue;
            float v0 = by + hBot - feet, v1 = by + hTop - feet;
            if (far) {
                // The 14593-sample cap is shared by far faces and the merged near columns.
                if (n < FIT_CAP) {
                    float c = out.farC;
                    // Moves the far face to the middle of its c-wide cell.
                    float qx = out.fx[i] + c * 0.5f - 0.5f, qz = out.fz[i] + c * 0.5f - 0.5f;
                    FIT_LAT[n] = qx * fwz - qz * fwx;
                    FIT_ALONG[n] = qx * fwx + qz * fwz;
                    FIT_LO[n] = v0; FIT_HI[n] = v1; FIT_W[n] = c * c;
                    n++;
                }
            } else {
                // near faces: merge into one height span per column
                int k = (out.fz[i] + RG) * NX + (out.fx[i] + RG);
                if (k >= 0 && k < nn) {
                    if (Float.isNaN(FIT_CLO[k])) { FIT_CLO[k] = v0; FIT_CHI[k] = v1; }
                    else { FIT_CLO[k] = Math.min(FIT_CLO[k], v0); FIT_CHI[k] = Math.max(FIT_CHI[k], v1); }
                }
            }
        }
        // Near columns come after the far samples, with weight 1.
        for (int z = 0; z < NX && n < FIT_CAP; z++) {
            for (int x = 0; x < NX && n < FIT_CAP; x++) {
                int k = z * NX + x;
                if (Float.isNaN(FIT_CLO[k])) continue;
                float qx = x - RG, qz = z - RG;
                FIT_LAT[n] = qx * fwz - qz * fwx;
                FIT_ALONG[n] = qx * fwx + qz * fwz;
                FIT_LO[n] = FIT_CLO[k]; FIT_HI[n] = FIT_CHI[k]; FIT_W[n] = 1f;
                n++;
            }
        }
        float rMin = MapStyle.HOLO_FIT_R_MIN;
        float ryK = MapStyle.holoRyDispK();
        float shrink = MapStyle.HOLO_FIT_SHRINK;
        if (HoloMapFrameMesh.fitSpan(FIT_LO, FIT_HI, FIT_W, n, MapStyle.HOLO_FIT_VQ, FIT_HIST, FIT_BINS, FIT_OUT)) {
            float lo = FIT_OUT[0], hi = FIT_OUT[1];
            float pl = out.jFitLo, ph = out.jFitHi;
            // keep the previous band when it differs by less than 1.5
            if (Float.isFinite(pl) && lo > pl && lo - pl < shrink) lo = pl;
            if (Float.isFinite(ph) && hi < ph && ph - hi < shrink) hi = ph;
            out.fitLo = lo;
            out.fitHi = hi;
        }
        int hn = 0;
        float p0 = HoloMapFrameMesh.fitPush(out.r0, out.rScan, FWD, MapStyle.HOLO_FIT_FRAC, 1f);
        for (int i = 0; i < out.jHn; i++) {
            float hx = out.jHx[i], hz = out.jHz[i];
            float lat = hx * fwz - hz * fwx, along = hx * fwx + hz * fwz;
            float dz = along - p0;
            // Hazards outside the disc shifted forward by p0, or more than RY away vertically, are
            // ignored.
            if (lat * lat + dz * dz > out.r0 * out.r0 || Math.abs(out.jHy[i]) > RY) continue;
            FIT_HLAT[hn] = lat; FIT_HALONG[hn] = along; hn++;
            // Hazards widen the band only when fitSpan produced one.
            if (Float.isFinite(out.fitLo)) {
                out.fitLo = Math.min(out.fitLo, out.jHy[i]);
                out.fitHi = Math.max(out.fitHi, out.jHy[i] + 1f);
            }
        }
        if (Float.isFinite(out.fitLo)) rMin = Math.max(rMin, HoloMapFrameMesh.fitRMinV(out.fitLo, out.fitHi, ryK, RY, MapStyle.holoFitMk()));
        HoloMapFrameMesh.fitRadius(FIT_LAT, FIT_ALONG, FIT_W, n, FIT_HLAT, FIT_HALONG, hn, Math.min(rMin, out.r0),
                out.r0, out.rScan, FWD, MapStyle.HOLO_FIT_FRAC, MapStyle.HOLO_FIT_FILL, MapStyle.HOLO_FIT_Q, MapStyle.HOLO_FIT_STEP, FIT_OUT);
        float r = FIT_OUT[0], phi = FIT_OUT[1];
        float pr = out.jFitR;
        // keep the previous radius when it is only slightly larger
        if (Float.isFinite(pr) && r < pr && pr - r < 1.5f && pr <= out.r0) { r = pr; phi = out.jFitPhi; }
        out.fitR = r;
        out.fitPhi = phi;
    }

    /**
     * Cells above or below the grid count as empty; x and z must already be in range.
     */
    private static boolean clear(byte[] vh, int x, int y, int z) {
        if (y < 0 || y >= NY) return true;
        return (vh[(y * NX + z) * NX + x] & VH_H1) == 0;
    }

    /**
     * sb is the start of one column in CS_VH. Returns the top of its highest ground cell with an
     * empty cell above, minus 1, or NaN if there is none. With y = RY + 3 and nibble 4, that is
     * 2.5.
     */
    private static float cacheTop(int sb) {
        for (int y = NY - 1; y >= 0; y--) {
            int v = CS_VH[sb + y] & 0xff;
            if ((v & VH_STAND) == 0 || (y + 1 < NY && (CS_VH[sb + y + 1] & VH_H1) != 0)) continue;
            return y - RY + (v & VH_H1) / (float) VQ - 1f;
        }
        return Float.NaN;
    }

    /**
     * Directions: 0 down, 1 up, 2 and 3 along z, 4 and 5 along x. Only the up face can be canopy,
     * and the down face is never walkable.
     */
    private static void emit(Frame f, byte[] vh, int x, int y, int z, int h0, int h1, byte flag, boolean walk, boolean canopy, byte id) {
        check(f, vh, x, y, z, h0, h1,  x, y - 1, z, 0, flag, false, false, id);
        check(f, vh, x, y, z, h0, h1,  x, y + 1, z, 1, flag, walk,  canopy, id);
        check(f, vh, x, y, z, h0, h1,  x, y, z - 1, 2, flag, walk,  false, id);
        check(f, vh, x, y, z, h0, h1,  x, y, z + 1, 3, flag, walk,  false, id);
        check(f, vh, x, y, z, h0, h1,  x - 1, y, z, 4, flag, walk,  false, id);
        check(f, vh, x, y, z, h0, h1,  x + 1, y, z, 5, flag, walk,  false, id);
    }

    private static void check(Frame f, byte[] vh, int x, int y, int z, int h0, int h1, int nx, int ny, int nz, int dir, byte flag, boolean walk, boolean canopy, byte id) {
        // Past 14000 faces, further faces are dropped.
        if (f.count >= MAX_FACES) return; // face cap reached
        if (farSeam && dir >= 2 && (nx < 0 || nx >= NX || nz < 0 || nz >= NX || COL[nz * NX + nx] == 0)) return; // seam: no side faces toward unmapped columns
        // Neighbours outside the grid read as empty, so the face is emitted.
        int n = nx >= 0 && nx < NX && ny >= 0 && ny < NY && nz >= 0 && nz < NX ? (vh[(ny * NX + nz) * NX + nx] & 0xff) : 0;
        int nh1 = n & VH_H1;
        if (nh1 != 0) {
            int nh0 = (n & VH_H0) >>> VH_H0_SH;
            // A face is hidden when the neighbour covers it: below, own bottom 0 and neighbour top
            // full; above, own top full and neighbour starting at 0; sideways, the neighbour
            // spanning own range. A half-height block beside a full one hides its side; the full
            // block keeps its side.
            boolean hidden = dir == 0 ? (h0 == 0 && nh1 >= 8) : dir == 1 ? (h1 >= 8 && nh0 == 0) : nh0 <= h0 && nh1 >= h1;
            if (hidden) return;
        }
        int at = f.count;
        f.fx[at] = (short) (x - RG); f.fy[at] = (byte) (y - RY); f.fz[at] = (short) (z - RG); f.fd[at] = (byte) dir;
        boolean edge = nx < 0 || nx >= NX || nz < 0 || nz >= NX || ny < 0 || ny >= NY || COL[nz * NX + nx] == 0;
        // Walkable faces replace flag with 2 (top) or 3 (side); 4 marks canopy and 16 an edge
        // toward unmapped or outside columns.
        f.ff[at] = (byte) ((walk ? (dir == 1 ? 2 : 3) : flag) | (canopy ? MapStyle.F_COVER : 0) | (edge ? MapStyle.F_EDGE : 0));
        f.fh[at] = (byte) (h1 | h0 << 4);
        if (dir >= 2 && walk) {
            boolean bridge = (id & MapStyle.K_BUILT) != 0;
            // side of a walkable block: mark a ledge where the neighbour's ground is unknown or 2+ blocks lower
            if (!bridge && nx >= 0 && nx < NX && nz >= 0 && nz < NX && COL[nz * NX + nx] != 0) {
                // dn is this block's ground height, in the same frame as HGT. With dn = 2.0 and w
                // = -0.5, the 2.5 drop marks a ledge.
                float w = HGT[nz * NX + nx], dn = y - RY + h1 / (float) VQ - 1f;
                bridge = Float.isNaN(w) || dn - w >= 2f;
            }
            // Bit 0x80 of the face id marks the ledge; an incoming 0x40 forces it.
            if (bridge) id |= (byte) MapStyle.F_RIDGE;
        }
        f.fk[at] = id; f.count = at + 1;
    }

    /** Renders the map; the grit field is reset on every exit when it was on. */
    public static void render(GuiGraphics ctx, Minecraft mc, float pt, float lod) {
        // Reads the flag once, so the finally block resets the grit field even if GritField.on
        // changes during drawing.
        boolean ov = GritField.on;
        gritLive = ov;
        try {
            renderTable(ctx, mc, pt, lod);
        } finally {
            if (ov) GritField.reset();
            // Always cleared, so gritLive is true only while renderTable runs.
            gritLive = false; GRIT.b = null;
        }
    }

    /**
     * Draws the published frame as the holo table. lod is the table's share of its seat: it scales
     * every alpha, and below 1 it thins the far and off-level faces while MapStyle.HOLO_LOD is on.
     * The passes run in this order: the faces sorted back to front; the overlays (range rings, the
     * far ring, lights, ledges, the self marker, entity pins, group markers and the remote focus
     * spot), both through the clip volume; the frame mesh outside it; then the labels.
     */
    private static void renderTable(GuiGraphics ctx, Minecraft mc, float pt, float lod) {
        long nowNs = System.nanoTime();
        // Seconds since the last table frame, capped at 0.1 so a stall does not snap every easing.
        float dt = lastFrameNs == 0L ? 0f : Math.min(0.1f, (nowNs - lastFrameNs) / 1.0e9f);
        lastFrameNs = nowNs;
        Frame f = pub;
        LocalPlayer pl = mc.f_91074_;
        // With nothing published, no player or no share nothing is drawn, and the fade-in starts
        // over when the table comes back.
        if (f == null || pl == null || lod < 0.01f) {
            shownAt = -1f;
            topFromBottomU = 0f;
            return;
        }
        // Pinned, so the next scan rotates onto another frame instead of this one.
        drawnFrame = f;
        HudConfig cfg = HudConfig.get();
        String key = Signature.key();
        int sh = ctx.m_280206_();
        float u = (sh / 540f) * Mth.m_14036_(cfg.scale, 0.5f, 2.0f);
        float clock = pl.f_19797_ + pt;
        if (shownAt < 0f) shownAt = clock;
        // Fades in over 12 ticks after the table appears.
        float alpha = lod * ease((clock - shownAt) / 12f);

        // Flat-mapping in flight eases the table toward the flight tilt, a smaller size and a
        // lifted seat.
        boolean flat = cfg.flatMapInFlight && Tactician.flying(pl);
        flatW = approach(flatW, flat ? 1f : 0f, 1f - (float) Math.exp(-dt / MapStyle.HOLO_FLAT_TAU), 0.002f);
        float tilt = MapStyle.holoFlightTilt(MapStyle.holoTilt(pl.m_146909_()), flatW);
        float tr = (float) Math.toRadians(tilt);
        float cosT = Mth.m_14089_(tr), sinT = Mth.m_14031_(tr);
        float edgeU = MapStyle.HOLO_EDGE_MAX * MapStyle.holoFlatFit(tilt, flatW, seatLiftU());
        float edge = edgeU * u;
        float cx = HudLayout.MAP_LEFT_U * u + HudPlace.dx(HudLayout.Part.MAP);
        float cy = sh - (HudLayout.MAP_BOTTOM_U + seatLiftU()) * u + HudPlace.dy(HudLayout.Part.MAP);

        // The shown radius, push phase and height band ease toward the frame's fit; tick reads
        // dispRs and phiS back for the next scan.
        float kRange = 1f - (float) Math.exp(-dt / MapStyle.HOLO_RANGE_TAU);
        dispRs = dispRs > 0f ? approach(dispRs, f.fitR, kRange, 0.01f) : f.fitR;
        phiS = approach(phiS, f.fitPhi, kRange, 0.001f);
        if (Float.isFinite(f.fitLo)) {
            loS = approach(loS, f.fitLo, kRange, 0.01f);
            hiS = approach(hiS, f.fitHi, kRange, 0.01f);
        }
        float r = Math.max(MapStyle.HOLO_FIT_R_MIN, dispRs);
        // Pixels per block across the table, and per block of height.
        float K = edge / r, KY = K * VS;

        // The table is heading-up: the smoothed yaw turns the world so the view direction runs
        // along +z, away from the viewer.
        if (!viewYawInit) { viewYaw = pl.m_146908_(); viewYawInit = true; }
        else viewYaw += Mth.m_14177_(pl.m_146908_() - viewYaw) * MapStyle.holoYawK(dt);
        float yr = (float) Math.toRadians(viewYaw);
        float cY = Mth.m_14089_(yr), sY = Mth.m_14031_(yr);

        // The focus spot the table glides to: set at the start of a cycle, then eased after the
        // moving group's centre.
        if (fState != F_IDLE) {
            if (!fViewInit) { fVX = fGX; fVZ = fGZ; fViewInit = true; }
            else {
                float kF = 1f - (float) Math.exp(-dt / MapStyle.HOLO_FOCUS_TAU);
                fVX += (fGX - fVX) * kF;
                fVZ += (fGZ - fVZ) * kF;
            }
        }
        // Table centre: the player pushed ahead by the fitted push, glided to the focus spot by the
        // focus weight (the push fades out as the weight rises).
        Vec3 pp = pl.m_20318_(pt);
        float push = HoloMapFrameMesh.fitPush(r, f.rScan, f.fwd, MapStyle.HOLO_FIT_FRAC, phiS);
        float wF = fState != F_IDLE && fViewInit ? focusWeight(pt) : 0f;
        double tx = pp.f_82479_ + wF * (fVX - pp.f_82479_) - Mth.m_14031_(yr) * push * (1f - wF);
        double tz = pp.f_82481_ + wF * (fVZ - pp.f_82481_) + Mth.m_14089_(yr) * push * (1f - wF);

        // Vertical window: the bowl hangs from the ground datum, every other frame keeps the
        // standing space [-1, 2] in view. win holds the scaled half-height (u), the centre above
        // the feet and the unscaled half-height (blocks).
        boolean bowl = MapStyle.MAP_FRAME == MapStyle.FRAME_BOWL;
        float[] win = bowl ? WIN_G : WIN;
        if (bowl) HoloMapFrameMesh.fitWindowGround(loS, hiS, r, MapStyle.holoRyDispK(), f.ry, KY / u,
                MapStyle.HOLO_FIT_H_MIN_U, MapStyle.HOLO_FIT_VMARGIN_U, WIN_G);
        else HoloMapFrameMesh.fitWindow(loS, hiS, r, MapStyle.holoRyDispK(), f.ry, KY / u,
                MapStyle.HOLO_FIT_H_MIN_U, MapStyle.HOLO_FIT_VMARGIN_U, WIN);
        // The frame's half-height moves in HOLO_FRAME_H_STEP_U steps, so the frame mesh is not
        // rebuilt for every small change.
        frameHU = HoloMapFrameMesh.frameHalfHeight(frameHU, win[0], MapStyle.HOLO_FRAME_H_STEP_U);
        frameH = frameHU * u;
        double ty = f.jFeetY + win[1];
        float kPos = MapStyle.holoPosK(dt);
        if (!smoothInit) { smoothX = tx; smoothZ = tz; smoothY = ty; smoothInit = true; }
        else {
            smoothX += (tx - smoothX) * kPos;
            smoothZ += (tz - smoothZ) * kPos;
            smoothY += (ty - smoothY) * kPos;
        }
        // The ground datum follows the scan's surface datum slowly; without one the window floor
        // stands in.
        if (Float.isFinite(f.groundY)) {
            float kD = 1f - (float) Math.exp(-dt / MapStyle.HOLO_DOME_DATUM_TAU);
            domeGroundY = Double.isNaN(domeGroundY) ? f.groundY : domeGroundY + (f.groundY - domeGroundY) * kD;
        }
        float gy = (float) ((Double.isNaN(domeGroundY) ? smoothY - win[2] : domeGroundY) - smoothY) * KY;

        // The clip volume: everything above the frame top is cut; the bowl also clips to its dome,
        // HOLO_DOME_RIM inside the drawn rim. In the bowl the ground datum is shifted to sit
        // HOLO_DOME_BASE of the dome radius under the rim, HOLO_DOME_BASE_DEPTH blocks of floor
        // kept under it; bowlLoY is the world height of the bowl's lowest point after that shift.
        if (bowl) {
            volumeYShift = frameH - MapStyle.HOLO_DOME_BASE * edge - (gy - MapStyle.HOLO_DOME_BASE_DEPTH * KY);
            bowlLoY = smoothY + (frameH - edge - volumeYShift) / KY;
        } else {
            volumeYShift = 0f;
            bowlLoY = Double.NaN;
        }
        configureVolume(frameH, bowl ? edge - MapStyle.HOLO_DOME_RIM * u : 0f);

        // Frameless themes melt at the edges instead: the near scan disc and the far ring each fade
        // out over a band, dithered per block. The disc centres follow the published frame and snap
        // after a jump of more than HOLO_MELT_SNAP blocks.
        boolean melt = MapStyle.holoMelt(key);
        float jr = (float) Math.toRadians(f.jYaw);
        float pushJ = f.fwd * Mth.m_14036_(f.jPushK, 0f, 1f);
        meltTNX = f.baseX + 0.5 - Mth.m_14031_(jr) * pushJ;
        meltTNZ = f.baseZ + 0.5 + Mth.m_14089_(jr) * pushJ;
        meltTFX = f.jFarX;
        meltTFZ = f.jFarZ;
        float kM = 1f - (float) Math.exp(-dt / MapStyle.HOLO_MELT_TAU);
        if (Double.isNaN(meltNX) || Math.abs(meltTNX - meltNX) + Math.abs(meltTNZ - meltNZ) > MapStyle.HOLO_MELT_SNAP) {
            meltNX = meltTNX; meltNZ = meltTNZ;
        } else {
            meltNX += (meltTNX - meltNX) * kM;
            meltNZ += (meltTNZ - meltNZ) * kM;
        }
        if (Double.isNaN(meltFX) || Math.abs(meltTFX - meltFX) + Math.abs(meltTFZ - meltFZ) > MapStyle.HOLO_MELT_SNAP) {
            meltFX = meltTFX; meltFZ = meltTFZ;
        } else {
            meltFX += (meltTFX - meltFX) * kM;
            meltFZ += (meltTFZ - meltFZ) * kM;
        }
        float mnx = (float) (meltNX - smoothX), mnz = (float) (meltNZ - smoothZ);
        float mfx = (float) (meltFX - smoothX), mfz = (float) (meltFZ - smoothZ), mfr = f.farDrawn ? f.farR : 0f;
        float mw = HoloMapFrameMesh.meltDataW(r, MapStyle.HOLO_MELT_DATA_B, MapStyle.HOLO_MELT_DATA_FRAC);
        float band = HoloMapFrameMesh.meltBand(frameH, MapStyle.HOLO_MELT_V_U * u, MapStyle.HOLO_MELT_V_FRAC);
        meltCut = melt;

        int ice = SuperiorHud.themeIce(), muted = SuperiorHud.themeInk3(), rim = SuperiorHud.themeIceG();
        int warn = SuperiorHud.themeHot(), crit = SuperiorHud.themeRed();
        float[] ic = SuperiorHud.iceF(), hot = SuperiorHud.hotF();
        // The ice colour kept aside: pinC's scratch is overwritten by every pin.
        PIN_C[0] = ic[0]; PIN_C[1] = ic[1]; PIN_C[2] = ic[2];
        float redR = ((crit >> 16) & 0xff) / 255f, redG = ((crit >> 8) & 0xff) / 255f, redB = (crit & 0xff) / 255f;

        // Map space: pixels from the table centre, y up, z away from the viewer. The matrix tilts
        // it back by the tilt and flips y onto the screen.
        Matrix4f m = new Matrix4f(ctx.m_280168_().m_85850_().m_252922_()).translate(cx, cy, 0f).scale(1f, -1f, 1f)
                .rotateX(-tr);
        float offX = (float) (f.baseX - smoothX), offY = (float) (f.baseY - smoothY), offZ = (float) (f.baseZ - smoothZ);
        float feetRel = f.jFeetY - f.baseY;
        int n = f.count;

        ctx.m_280262_();
        HudDraw.barrier();
        GlState.snapshot();
        boolean depth = GlState.depth, cull = GlState.cull, blend = GlState.blend, mask = GlState.mask;
        int srcRgb = GlState.srcRgb, dstRgb = GlState.dstRgb, srcAlpha = GlState.srcAlpha, dstAlpha = GlState.dstAlpha;
        ShaderInstance shader = RenderSystem.getShader();
        // Where the remote focus tag goes, set by the overlay pass.
        float remX = 0f, remY = 0f;
        int remCol = 0;
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            if (MapStyle.depthTest()) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            if (gritLive) GritField.unitBegin();
            volumeClip = true;

            // ---- faces, back to front ----
            // A counting sort over HOLO_SORT_BUCKETS depth buckets of the face centres. The depth
            // bound is that of the largest near window, so far cells past it share the end buckets.
            boolean sorted = MapStyle.sortFaces();
            if (sorted) {
                float dMax = (MAX_NX * 0.5f * cosT + MAX_NY * 0.5f * VS * sinT) * K;
                Arrays.fill(CNT, 0);
                for (int i = 0; i < n; i++) {
                    float s = (f.ff[i] & MapStyle.F_FAR) != 0 ? f.farC * 0.5f : 0.5f;
                    float wx = offX + f.fx[i] + s, wz = offZ + f.fz[i] + s;
                    float d = (-wx * sY + wz * cY) * K * cosT - (offY + f.fy[i] + 0.5f) * KY * sinT;
                    int bk = (int) ((dMax - d) / (2f * dMax) * MapStyle.HOLO_SORT_BUCKETS);
                    bk = bk < 0 ? 0 : Math.min(MapStyle.HOLO_SORT_BUCKETS - 1, bk);
                    FB[i] = (short) bk;
                    CNT[bk + 1]++;
                }
                for (int b = 0; b < MapStyle.HOLO_SORT_BUCKETS; b++) CNT[b + 1] += CNT[b];
                for (int i = 0; i < n; i++) ORDER[CNT[FB[i]]++] = i;
            }
            BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int o = 0; o < n; o++) {
                int i = sorted ? ORDER[o] : o;
                int d = f.fd[i], fb = f.ff[i] & 0xff, kd = f.fk[i] & 0xff, fh = f.fh[i] & 0xff;
                boolean far = (fb & MapStyle.F_FAR) != 0;
                // A near face spans its cell's h0..h1 eighths; a far face is a farC-wide cell top,
                // or a wall dropping fh blocks from it.
                float size, y0, y1;
                if (far) { size = f.farC; y1 = f.fy[i] + 1f; y0 = y1 - fh; }
                else {
                    size = 1f;
                    y0 = f.fy[i] + (float) ((fh & VH_H0) >> VH_H0_SH) / VQ;
                    y1 = f.fy[i] + (float) (fh & VH_H1) / VQ;
                }
                float wx = offX + f.fx[i] + size * 0.5f, wz = offZ + f.fz[i] + size * 0.5f;
                float frac = Mth.m_14116_(wx * wx + wz * wz) / r;
                float rel = (y0 + y1) * 0.5f - feetRel;
                if (MapStyle.HOLO_LOD && lod < 1f && (frac > MapStyle.HOLO_LOD_R || Math.abs(rel) > MapStyle.HOLO_LOD_DY)) continue;
                int role = fb & MapStyle.F_ROLE;
                float a;
                if (far) a = MapStyle.HOLO_FAR_A * (d == 1 ? MapStyle.HOLO_A_FLOOR : MapStyle.HOLO_A_WALL);
                else if (role == 1) a = MapStyle.HOLO_A_WATER;
                // Walkable tops level with the feet (within VH_FOOT) are the floor the player is on.
                else if (role == 2) a = Math.abs(y1 - feetRel) <= VH_FOOT ? MapStyle.HOLO_A_WALK_HERE : MapStyle.HOLO_A_WALK;
                else if (role == 3) a = MapStyle.HOLO_A_WALL;
                else a = d == 1 ? MapStyle.HOLO_A_FLOOR : d == 0 ? MapStyle.HOLO_A_CEIL : MapStyle.HOLO_A_WALL;
                if ((kd & MapStyle.K_BUILT) != 0) a += MapStyle.HOLO_A_BUILT;
                // Canopy and the cut faces at the window's rim draw at half strength.
                if ((fb & MapStyle.F_COVER) != 0) a *= 0.5f;
                if ((fb & MapStyle.F_EDGE) != 0) a *= 0.5f;
                a *= MapStyle.holoBand(Math.abs(rel), f.ry);
                // Under a roof whatever reaches above HOLO_CLIP_Y over the feet is cut away, or kept
                // as a ghost.
                if (f.roofed && y1 - feetRel > MapStyle.HOLO_CLIP_Y) {
                    if (!MapStyle.HOLO_CUT_GHOST) continue;
                    a *= MapStyle.HOLO_GHOST_MUL;
                }
                float lx = (-wx * cY - wz * sY) * K, lz = (-wx * sY + wz * cY) * K;
                if (melt) {
                    float md = meltData(wx, wz, mnx, mnz, f.rx, mfx, mfz, mfr, mw)
                            * HoloMapFrameMesh.meltFade(frac, MapStyle.HOLO_MELT_IN, MapStyle.HOLO_MELT_OUT);
                    if (md < MapStyle.HOLO_MELT_DOT_IN) a *= HoloMapFrameMesh.meltDot(md / MapStyle.HOLO_MELT_DOT_IN,
                            HoloMapFrameMesh.meltSeed(f.baseX + f.fx[i], f.baseY + f.fy[i], f.baseZ + f.fz[i]),
                            MapStyle.HOLO_MELT_DOT_W);
                } else a *= fadeAt(lx, lz, edge);
                a *= alpha;
                if (a < 0.004f) continue;
                // The block's map colour graded toward the theme, shaded by face direction, level
                // and distance, and hazed toward ice at the edge.
                MapStyle.holoGrade(kd, ic, hot, GRAD);
                float lvl = MapStyle.holoShade(d) * MapStyle.holoLvl(rel) * MapStyle.holoDepth(Math.min(1f, frac));
                if (rel < -MapStyle.HOLO_UNDER_RANGE) lvl *= MapStyle.underLvl();
                if ((kd & MapStyle.K_BUILT) != 0) lvl *= MapStyle.HOLO_BUILT_LVL;
                float haze = MapStyle.HOLO_HAZE * Math.min(1f, frac);
                float cr = c01((GRAD[0] + (ic[0] - GRAD[0]) * haze) * lvl);
                float cg = c01((GRAD[1] + (ic[1] - GRAD[1]) * haze) * lvl);
                float cb = c01((GRAD[2] + (ic[2] - GRAD[2]) * haze) * lvl);
                float[][] cs = CORNERS[d];
                for (int q = 0; q < 4; q++) {
                    float[] c = cs[q];
                    float vx = offX + f.fx[i] + c[0] * size, vz = offZ + f.fz[i] + c[2] * size;
                    mapVertex(buf, m, (-vx * cY - vz * sY) * K, (offY + (c[1] == 0f ? y0 : y1)) * KY,
                            (-vx * sY + vz * cY) * K, cr, cg, cb, a);
                }
            }
            gritFlush(buf);

            // ---- overlays ----
            buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Range rings on the ground around the table centre, the index ones solid.
            for (int ring : MapStyle.HOLO_SELF_RANGE) {
                if (ring > r) break;
                boolean index = MapStyle.isIndex(ring / 8);
                ring3D(buf, m, gy, ring * K, MapStyle.HOLO_SELF_RANGE_W * u * 0.5f, PIN_C[0], PIN_C[1], PIN_C[2],
                        MapStyle.HOLO_SELF_RANGE_A * alpha * (index ? 1f : 0.6f), 96, viewYaw, index ? 1 : 3, index ? 0 : 2);
            }
            // The far ring's reach, dashed.
            if (f.farDrawn) ring3D(buf, m, gy, f.farR * K, 0.3f * u, PIN_C[0], PIN_C[1], PIN_C[2], 0.22f * alpha,
                    120, viewYaw, 2, 3);
            // Lights: a stem and a bead that grows with the light level; shaped emitters dimmer.
            List<int[]> lights = f.lights;
            for (int li = 0, ln = Math.min(lights.size(), MapStyle.HOLO_LIGHT_MAX); li < ln; li++) {
                int[] lt = lights.get(li);
                float wx = offX + lt[0] + 0.5f, wz = offZ + lt[2] + 0.5f;
                float lx = (-wx * cY - wz * sY) * K, lz = (-wx * sY + wz * cY) * K;
                float ly0 = (offY + lt[1] + MapStyle.HOLO_LIGHT_CENTRE) * KY, ly1 = ly0 + MapStyle.HOLO_LIGHT_STEM * KY;
                if (!insideVolume(lx, ly1, lz)) continue;
                float la = (lt[4] == MapStyle.L_BLOCK ? MapStyle.HOLO_LIGHT_A_BLOCK : MapStyle.HOLO_LIGHT_A) * alpha
                        * (melt ? lineMelt(ly1, frameH, band) : fadeAt(lx, lz, edge));
                float bead = (MapStyle.HOLO_LIGHT_BEAD + lt[3] * MapStyle.HOLO_LIGHT_BEAD_LUM) * K * 0.5f;
                vline3D(buf, m, lx, lz, ly1, ly0, 0.15f * u, hot[0], hot[1], hot[2], la * 0.5f);
                vline3D(buf, m, lx, lz, ly1 + bead, ly1 - bead, bead, hot[0], hot[1], hot[2], la);
            }
            // Ledges: a line along the top edge of every marked wall.
            for (int i = 0; i < n; i++) {
                int d = f.fd[i];
                if (d < 2 || (f.fk[i] & MapStyle.F_RIDGE) == 0) continue;
                boolean far = (f.ff[i] & MapStyle.F_FAR) != 0;
                if (far && (f.fh[i] & 0xff) < MapStyle.HOLO_RIDGE_DROP) continue;
                float size = far ? f.farC : 1f;
                float top = far ? f.fy[i] + 1f : f.fy[i] + (float) (f.fh[i] & VH_H1) / VQ;
                if (f.roofed && top - feetRel > MapStyle.HOLO_CLIP_Y) continue;
                float[] c2 = CORNERS[d][2], c3 = CORNERS[d][3];
                float ax = offX + f.fx[i] + c3[0] * size, az = offZ + f.fz[i] + c3[2] * size;
                float bx = offX + f.fx[i] + c2[0] * size, bz = offZ + f.fz[i] + c2[2] * size;
                float pax = (-ax * cY - az * sY) * K, paz = (-ax * sY + az * cY) * K;
                float pbx = (-bx * cY - bz * sY) * K, pbz = (-bx * sY + bz * cY) * K;
                float ra = MapStyle.HOLO_RIDGE_A * alpha;
                float ry = (offY + top) * KY;
                if (melt) ra *= lineMelt(ry, frameH, band);
                hline3D(buf, m, pax, paz, pbx, pbz, ry, MapStyle.HOLO_RIDGE_W * u * 0.5f, PIN_C,
                        ra * (melt ? 1f : fadeAt(pax, paz, edge)), ra * (melt ? 1f : fadeAt(pbx, pbz, edge)));
            }

            // The self marker: a drop line to the ground (the bowl floor at most), the heading axis
            // and four ticks.
            float sxw = (float) (pp.f_82479_ - smoothX), szw = (float) (pp.f_82481_ - smoothZ);
            float selfX = (-sxw * cY - szw * sY) * K, selfZ = (-sxw * sY + szw * cY) * K;
            float selfY = (float) ((pp.f_82480_ - smoothY) * KY);
            float dropTo = bowl ? Math.max(gy, (float) ((bowlLoY - smoothY) * KY)) : gy;
            float sa = alpha * (melt ? lineMelt(selfY, frameH, band) : fadeAt(selfX, selfZ, edge));
            vline3D(buf, m, selfX, selfZ, selfY, dropTo, MapStyle.HOLO_SELF_DROP_W * u * 0.5f, PIN_C[0], PIN_C[1],
                    PIN_C[2], MapStyle.HOLO_SELF_DROP_A * sa);
            ribbonSeg(buf, m, selfX, selfZ, selfY, selfX, selfZ + MapStyle.HOLO_SELF_SCALE * 8f * u, selfY, 0.25f * u,
                    PIN_C, MapStyle.HOLO_AXIS_A * sa);
            float g0 = MapStyle.HOLO_SELF_TICK_GAP * u, g1 = g0 + MapStyle.HOLO_SELF_TICK * u;
            float tw = MapStyle.HOLO_SELF_TICK_W * u;
            hline3D(buf, m, selfX - g1, selfZ, selfX - g0, selfZ, selfY, tw, PIN_C, sa, sa);
            hline3D(buf, m, selfX + g0, selfZ, selfX + g1, selfZ, selfY, tw, PIN_C, sa, sa);
            hline3D(buf, m, selfX, selfZ - g1, selfX, selfZ - g0, selfY, tw, PIN_C, sa, sa);
            hline3D(buf, m, selfX, selfZ + g0, selfX, selfZ + g1, selfY, tw, PIN_C, sa, sa);
            selfTagOn = sa > 0.05f && insideVolume(selfX, selfY, selfZ);
            selfTagX = cx + selfX + g1 + 2f * u;
            selfTagY = cy - ((selfY + volumeYShift) * cosT + selfZ * sinT) - 4f * u;
            int stk = (int) Math.floor(pp.f_82480_) * 2 + (flat ? 1 : 0);
            if (stk != selfTagKey) {
                selfTagKey = stk;
                selfTag = "Y" + (int) Math.floor(pp.f_82480_) + (flat ? " · FLAT" : "");
            }

            // Entity pins: a drop outline pointing at the entity, a stem to the ground, and a
            // triangle for hostiles or a diamond for players in the head.
            float ps = MapStyle.HOLO_SELF_SCALE * u;
            setXY(PIN_DROP[0], 0f, 0f);
            setXY(PIN_DROP[1], 0.8f * ps, 1.6f * ps);
            setXY(PIN_DROP[2], 1.0f * ps, 2.4f * ps);
            setXY(PIN_DROP[3], 0.5f * ps, 3.1f * ps);
            setXY(PIN_DROP[4], -0.5f * ps, 3.1f * ps);
            setXY(PIN_DROP[5], -1.0f * ps, 2.4f * ps);
            setXY(PIN_DROP[6], -0.8f * ps, 1.6f * ps);
            LEG_TRI[0] = -0.5f * ps; LEG_TRI[1] = 2.8f * ps; LEG_TRI[2] = 0.5f * ps; LEG_TRI[3] = 2.8f * ps;
            LEG_TRI[4] = 0f; LEG_TRI[5] = 1.9f * ps;
            LEG_DIA[0] = 0f; LEG_DIA[1] = 1.8f * ps; LEG_DIA[2] = 0.55f * ps; LEG_DIA[3] = 2.4f * ps;
            LEG_DIA[4] = 0f; LEG_DIA[5] = 3.0f * ps; LEG_DIA[6] = -0.55f * ps; LEG_DIA[7] = 2.4f * ps;
            List<float[]> pins = livePins(mc, pt, smoothX, smoothZ, -win[2], win[2]);
            for (int pi = 0, pn = Math.min(pins.size(), FIT_PIN_MAX); pi < pn; pi++) {
                float[] p = pins.get(pi);
                float px = (-p[0] * cY - p[1] * sY) * K, pz = (-p[0] * sY + p[1] * cY) * K, py = p[2] * KY;
                if (!insideVolume(px, py, pz)) continue;
                int type = (int) p[3];
                float pa = alpha * (melt ? lineMelt(py, frameH, band) : fadeAt(px, pz, edge));
                // A mob targeting the player pulses.
                if (type == 4) pa *= 0.7f + 0.3f * Mth.m_14031_(clock * 0.5f);
                if (pa < 0.004f) continue;
                float[] c = switch (type) {
                    case 1 -> pinC(ic[0], ic[1], ic[2]);
                    case 2 -> pinC(ic[0] * 0.6f, ic[1] * 0.6f, ic[2] * 0.6f);
                    case 3, 4 -> pinC(redR, redG, redB);
                    default -> pinC(hot[0], hot[1], hot[2]);
                };
                vline3D(buf, m, px, pz, py, gy, 0.12f * u, c[0], c[1], c[2], pa * 0.35f);
                for (int q = 0; q < PIN_DROP.length; q++) {
                    float[] a0 = PIN_DROP[q], a1 = PIN_DROP[(q + 1) % PIN_DROP.length];
                    arcSeg(buf, m, px + a0[0], pz, py + a0[1], px + a1[0], pz, py + a1[1], 0.2f * u, c, pa);
                }
                float[] leg = type == 1 ? LEG_DIA : type == 2 ? null : LEG_TRI;
                if (leg != null) for (int q = 0, ln = leg.length / 2; q < ln; q++) {
                    int q1 = (q + 1) % ln;
                    arcSeg(buf, m, px + leg[q * 2], pz, py + leg[q * 2 + 1], px + leg[q1 * 2], pz, py + leg[q1 * 2 + 1],
                            0.16f * u, c, pa);
                }
            }

            // Group markers: one mesh per group, sized to the members' spread (never below
            // HOLO_GROUP_RING_MIN blocks) and rebuilt when its rounded size, raid state, colour or
            // theme changes. Their labels are projected now and drawn after the passes.
            glCount = 0;
            for (int gi = 0; gi < GROUPS.length; gi++) {
                Group g = GROUPS[gi];
                if (gi >= groupCount || g.m.isEmpty()) {
                    GROUP_R[gi] = 0f;
                    GL_TXT_KEY[gi] = NONE;
                    continue;
                }
                float gx = (float) (g.cx - smoothX), gz = (float) (g.cz - smoothZ);
                float mx = (-gx * cY - gz * sY) * K, mz = (-gx * sY + gz * cY) * K, my = (float) ((g.cy - smoothY) * KY);
                double spread = 0;
                for (LivingEntity e : g.m) spread = Math.max(spread, Math.sqrt(flatSq(e, g.cx, g.cz)));
                float want = (float) Math.max(MapStyle.HOLO_GROUP_RING_MIN, spread + 1.5) * K;
                GROUP_R[gi] = GROUP_R[gi] > 0f ? approach(GROUP_R[gi], want, kRange, 0.05f * u) : want;
                int col = g.raid ? crit : warn;
                int half = Math.round(GROUP_R[gi] / u * 2f);
                int gk = ((key.hashCode() * 31 + half) * 31 + (g.raid ? 1 : 0)) * 31 + col;
                if (GROUP_MESH[gi] == null || GROUP_KEY[gi] != gk) {
                    GROUP_KEY[gi] = gk;
                    GROUP_MESH[gi] = HoloMapFrameMesh.group(key, half * 0.5f * u, u, g.raid, col);
                }
                glCount = gi + 1;
                float ga = insideVolume(mx, my, mz) ? alpha * (melt ? lineMelt(my, frameH, band) : fadeAt(mx, mz, edge)) : 0f;
                GL_COL[gi] = colA(col, ga);
                int tk = g.m.size() * 2 + (g.raid ? 1 : 0);
                if (GL_TXT_KEY[gi] != tk) {
                    GL_TXT_KEY[gi] = tk;
                    GL_TXT[gi] = (g.raid ? "RAID ×" : "HOSTILES ×") + g.m.size();
                }
                if (ga < 0.004f) continue;
                groupMesh(buf, m, GROUP_MESH[gi], mx, my, mz, ga);
                GL_X[gi] = cx + mx;
                GL_Y[gi] = cy - ((my + volumeYShift) * cosT + mz * sinT) - GROUP_R[gi] * sinT - 10f * u;
            }

            // The remote focus spot while a cycle runs: a dashed line from the player to it, its
            // members' positions and a tag. Going out and coming back draw at the focus weight,
            // holding at full strength.
            if (fState != F_IDLE && fViewInit) {
                float fa = alpha * switch (fState) {
                    case F_OUT, F_BACK -> focusWeight(pt);
                    case F_HOLD -> 1f;
                    default -> 0f;
                };
                float rxw = (float) (fVX - smoothX), rzw = (float) (fVZ - smoothZ);
                float rmx = (-rxw * cY - rzw * sY) * K, rmz = (-rxw * sY + rzw * cY) * K;
                float dx = rmx - selfX, dz = rmz - selfZ;
                float len = Mth.m_14116_(dx * dx + dz * dz);
                float dash = MapStyle.HOLO_FOCUS_DASH * K, gap = MapStyle.HOLO_FOCUS_GAP * K;
                for (float s0 = 0f; len > 1e-3f && s0 < len; s0 += dash + gap) {
                    float s1 = Math.min(len, s0 + dash);
                    float ax = selfX + dx * s0 / len, az = selfZ + dz * s0 / len;
                    float bx = selfX + dx * s1 / len, bz = selfZ + dz * s1 / len;
                    hline3D(buf, m, ax, az, bx, bz, gy, 0.3f * u, fRaid ? pinC(redR, redG, redB) : PIN_C,
                            fa * fadeAt(ax, az, edge), fa * fadeAt(bx, bz, edge));
                }
                int nm = Math.min(fMembers.size(), RGX.length);
                for (int q = 0; q < nm; q++) {
                    LivingEntity e = fMembers.get(q);
                    RGX[q] = e.m_20185_();
                    RGZ[q] = e.m_20189_();
                    float ex = (float) (RGX[q] - smoothX), ez = (float) (RGZ[q] - smoothZ);
                    float emx = (-ex * cY - ez * sY) * K, emz = (-ex * sY + ez * cY) * K;
                    vline3D(buf, m, emx, emz, gy + 0.8f * u, gy, 0.35f * u, redR, redG, redB, fa * fadeAt(emx, emz, edge));
                }
                float dist = Mth.m_14116_(rxw * rxw + rzw * rzw);
                float dm = (float) Math.sqrt(flatSq(pl, fVX, fVZ));
                int rtk = (fTest ? 1 : 0) | (fRaid ? 2 : 0) | nm << 2 | Math.round(dm) << 12;
                if (rtk != remoteTagKey) {
                    remoteTagKey = rtk;
                    remoteTag = fTest ? "FOCUS TEST · " + Math.round(dm) + "M"
                            : (fRaid ? "RAID ×" : "CONTACTS ×") + nm + " · " + Math.round(dm) + "M";
                }
                // The tag stays on the rim while the spot lies beyond it.
                float kr = dist * K > edge * 0.9f ? edge * 0.9f / (dist * K) : 1f;
                remX = cx + rmx * kr;
                remY = cy - ((gy + volumeYShift) * cosT + rmz * kr * sinT) - 12f * u;
                remCol = colA(fRaid ? crit : ice, fa);
            }
            gritFlush(buf);

            // ---- the frame, outside the clip volume ----
            volumeClip = false;
            if (!melt) {
                int fkNew = ((((key.hashCode() * 31 + Math.round(edge * 2f)) * 31 + Math.round(frameH * 2f)) * 31
                        + Math.round(u * 100f)) * 31 + ice) * 31 + (muted ^ rim * 3 ^ warn * 7 ^ crit * 11);
                if (frameParts == null || frameKey != fkNew) {
                    frameKey = fkNew;
                    frameParts = HoloMapFrameMesh.parts(key, edge, frameH, u, edge, ice, muted, rim, warn, crit);
                }
                buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                float fa = alpha * (MapStyle.HOLO_FRAME_DIM ? MapStyle.holoFrameDim(tilt) : 1f);
                // The base layers turn with the heading, the stack hoops at their own rates on top.
                frameMesh(buf, m, frameParts.dimmed(), cY, sY, fa);
                frameMesh(buf, m, frameParts.plain(), cY, sY, alpha);
                for (int si = 0; si < frameParts.spin().length; si++) {
                    float ph = (float) Math.toRadians(viewYaw + clock * 3f * frameParts.spinRate()[si]);
                    frameMesh(buf, m, frameParts.spin()[si], Mth.m_14089_(ph), Mth.m_14031_(ph), fa);
                }
                gritFlush(buf);
            }
        } finally {
            volumeClip = false;
            if (gritLive) GritField.unitEnd();
            RenderSystem.setShader(() -> shader);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            RenderSystem.depthMask(mask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }

        // ---- labels ----
        float k = 0.58f * u;
        // Compass letters on the rim, turning with the heading; north in the warning colour.
        float rimR = edge + 12f * u;
        for (int c = 0; c < CARD_DIRS.length; c++) {
            float dx = CARD_DIRS[c][0], dz = CARD_DIRS[c][1];
            float mx = (-dx * cY - dz * sY) * rimR, mz = (-dx * sY + dz * cY) * rimR;
            mark(ctx, mc, CARD_NAMES[c], cx + mx - 2.5f * k, cy - (frameH * cosT + mz * sinT) - 4f * k,
                    colA(c == 0 ? warn : ice, alpha * 0.7f), k);
        }
        for (int gi = 0; gi < glCount; gi++)
            if (GL_TXT_KEY[gi] != NONE) mark(ctx, mc, GL_TXT[gi], GL_X[gi], GL_Y[gi], GL_COL[gi], k);
        if (fState != F_IDLE && fViewInit)
            mark(ctx, mc, remoteTag, remX, remY, remCol, k);
        if (selfTagOn) mark(ctx, mc, selfTag, selfTagX, selfTagY, colA(ice, alpha * 0.8f), k);
        // The header: reach ahead and behind, the vertical reach and the cutaway flag, centred above
        // the table's top. Its width is measured again only when the text or the scale changes.
        float topU = edgeU * sinT + frameHU * cosT;
        String head = detailLabel(Math.round(r + push), Math.round(r - push), Math.round(win[2]), f.roofed);
        if (!head.equals(nameWText) || k != nameWK) {
            nameWText = head;
            nameWK = k;
            nameW = HudTypography.widthPlain(mc.f_91062_, head) * k;
        }
        mark(ctx, mc, head, cx - nameW * 0.5f, cy - topU * u - 14f * k, colA(ice, alpha * 0.75f), k);
        // NanoDeck seats its left rail above this.
        topFromBottomU = (sh - (cy - topU * u)) / u;
    }

    /*
     * Draws the holographic map's geometry into a vertex buffer and can clip every quad to a volume.
     * That volume is the space below a top plane, cut to a lower dome of flat facets. Map helpers
     * submit four vertices per quad through mapVertex, which either passes them straight on or gathers
     * them, culls or clips them, and re-emits them. Emission goes through mv, which writes to the
     * buffer or, while grit is live, hands world-space positions to GritField through one shared sink.
     * configureVolume must run before clipping starts, and the volumeYShift, meltCut and grit fields
     * set up each pass. Static scratch arrays are shared by all calls.
     */

    /**
     * Builds 6 latitude bands of 24 longitude steps, 144 planes stored at index j * nLon + i, with
     * band 0 starting at the equator. Each facet is the plane through three points on the unit
     * sphere: corner a, the next longitude on the same latitude, and the next latitude down. Y is
     * negated, so the facets cover the lower half. The normal is the cross product of the two edge
     * vectors. Its sign is flipped when it points toward the centre, which keeps the stored d =
     * n·a positive and at most 1.
     */
    private static float[][] domePlanes() {
        int nLat = MapStyle.HOLO_DOME_BANDS;
        int nLon = MapStyle.HOLO_DOME_SLICES;
        float[][] planes = new float[nLon * nLat][4];
        for (int j = 0; j < nLat; j++) {
            double phi0 = Math.PI / 2 * j / nLat;
            double phi1 = Math.PI / 2 * (j + 1) / nLat;
            for (int i = 0; i < nLon; i++) {
                double th0 = 2 * Math.PI * i / nLon;
                double th1 = 2 * Math.PI * (i + 1) / nLon;
                double ax = Math.cos(phi0) * Math.cos(th0);
                double ay = -Math.sin(phi0);
                double az = Math.cos(phi0) * Math.sin(th0);
                double ux = Math.cos(phi0) * Math.cos(th1) - ax;
                double uy = 0;
                double uz = Math.cos(phi0) * Math.sin(th1) - az;
                double vx = Math.cos(phi1) * Math.cos(th0) - ax;
                double vy = -Math.sin(phi1) - ay;
                double vz = Math.cos(phi1) * Math.sin(th0) - az;
                double nx = uy * vz - uz * vy;
                double ny = uz * vx - ux * vz;
                double nz = ux * vy - uy * vx;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // orient the normal away from the centre
                boolean out = nx * ax + ny * ay + nz * az >= 0;
                if (!out) {
                    len = -len;
                }
                float[] pl = planes[j * nLon + i];
                pl[0] = (float) (nx / len);
                pl[1] = (float) (ny / len);
                pl[2] = (float) (nz / len);
                pl[3] = (float) ((nx * ax + ny * ay + nz * az) / len);
            }
        }
        return planes;
    }

    // ---- the volume ------------------------------------------------------
    //
    // The clip volume is the half-space below volumeBase intersected with a faceted lower
    // hemisphere of radius volumeRadius centred at (0, volumeBase, 0).

    /** Sets the clip volume and drops any partly gathered quad. */
    private static void configureVolume(float base, float radius) {
        volumeBase = base;
        volumeRadius = radius;
        // Every facet plane passes through points on the unit sphere, so its distance d is at most
        // 1. Starting at 1 is therefore a safe upper bound for the minimum.
        float minD = 1f;
        for (float[] pl : DOME_PLANES) {
            minD = Math.min(minD, pl[3]);
        }
        // The inscribed sphere has radius R * minD. With radius 10 and minD 0.95, volumeInnerSq is
        // 90.25.
        volumeInnerSq = radius * radius * minD * minD;
        // Clears a partly gathered quad so its vertices are not mixed with those of the new
        // volume.
        clipVertexCount = 0;
    }

    /** Whether a map-space point lies inside the clip volume; non-finite points never do. */
    private static boolean insideVolume(float x, float y, float z) {
        // The shift is applied before any test, so the same map point moves in and out as
        // volumeYShift changes.
        y += volumeYShift;
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || y > volumeBase) {
            return false;
        }
        if (volumeRadius <= 0f) {
            return true;
        }
        // dy makes the point relative to the dome centre (0, volumeBase, 0). X and Z need no
        // offset because the centre sits on the Y axis.
        float dy = y - volumeBase;
        // A quick accept: a point inside the inscribed sphere is inside every facet, so the 144
        // plane tests are skipped.
        if (x * x + dy * dy + z * z <= volumeInnerSq) {
            return true;
        }
        for (float[] pl : DOME_PLANES) {
            if (pl[0] * x + pl[1] * dy + pl[2] * z > pl[3] * volumeRadius) {
                return false;
            }
        }
        return true;
    }

    /** Map vertex submitter. With volume clipping on, vertices are gathered into quads that are
     *  culled, emitted whole, or clipped against the top plane and the dome facets; a clipped
     *  polygon goes out as a fan of degenerate quads. */
    private static void mapVertex(BufferBuilder buf, Matrix4f m, float x, float y, float z, float r, float g, float b,
            float a) {
        if (!volumeClip) {
            mv(buf, m, x, y, z, r, g, b, a);
            return;
        }
        // The stored Y already includes the shift. Every later test and the emitted vertex use the
        // shifted value.
        y += volumeYShift;
        float[] vert = CLIP_A[clipVertexCount++];
        vert[0] = x;
        vert[1] = y;
        vert[2] = z;
        vert[3] = r;
        vert[4] = g;
        vert[5] = b;
        vert[6] = a;
        // A quad is only processed once its fourth vertex arrives. Callers must therefore submit
        // vertices in groups of four.
        if (clipVertexCount < 4) {
            return;
        }
        clipVertexCount = 0;
        // bounds of the quad, and whether every corner lies within the inscribed sphere
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = -minX, maxY = -minX, maxZ = -minX;
        boolean allInside = true;
        for (int i = 0; i < 4; i++) {
            float[] q = CLIP_A[i];
            // A quad with any non-finite corner is dropped whole, and nothing is emitted for it.
            if (!Float.isFinite(q[0]) || !Float.isFinite(q[1]) || !Float.isFinite(q[2])) {
                return;
            }
            minX = Math.min(minX, q[0]);
            maxX = Math.max(maxX, q[0]);
            minY = Math.min(minY, q[1]);
            maxY = Math.max(maxY, q[1]);
            minZ = Math.min(minZ, q[2]);
            maxZ = Math.max(maxZ, q[2]);
            float dy = q[1] - volumeBase;
            // allInside requires every corner below the top plane and inside the inscribed sphere.
            // With no dome, only the top-plane condition applies.
            if (dy > 0f || volumeRadius > 0f && q[0] * q[0] + dy * dy + q[2] * q[2] > volumeInnerSq) {
                allInside = false;
            }
        }
        // wholly above the top plane
        if (minY > volumeBase) {
            return;
        }
        if (volumeRadius > 0f) {
            // the bounds' closest point to the dome centre is outside the sphere
            float cx = minX > 0f ? minX : (maxX < 0f ? maxX : 0f);
            float cz = minZ > 0f ? minZ : (maxZ < 0f ? maxZ : 0f);
            float cy = maxY < volumeBase ? maxY - volumeBase : 0f;
            // The facets' corners lie on the sphere of radius volumeRadius, so a box farther away
            // than that radius cannot touch the dome.
            if (cx * cx + cy * cy + cz * cz > volumeRadius * volumeRadius) {
                return;
            }
        }
        if (allInside) {
            for (int i = 0; i < 4; i++) {
                emitMapVertex(buf, m, CLIP_A[i]);
            }
            return;
        }
        float[][] src = CLIP_A;
        float[][] dst = CLIP_B;
        // The top plane is y <= volumeBase, written as normal (0, 1, 0). meltCut is applied only
        // to this cut, so only vertices made on the top edge can be given alpha 0.
        int n = clipPlane(src, dst, 4, 0f, 1f, 0f, volumeBase, meltCut);
        // -1 means untouched, and 0 means fully above the plane. The n < 3 test drops any result
        // that cannot form a polygon.
        if (n != -1 && n < 3) {
            return;
        }
        // src and dst swap after every cut that writes, so src always holds the current polygon.
        // An untouched pass keeps the original four vertices in CLIP_A.
        if (n != -1) {
            float[][] tmp = src;
            src = dst;
            dst = tmp;
        } else {
            n = 4;
        }
        if (volumeRadius > 0f) {
            for (float[] pl : DOME_PLANES) {
                // Facet planes are stored relative to the dome centre: n·(p − c) <= d·R. Expanding
                // with c = (0, base, 0) gives n·p <= d·R + ny·base, so map-space points can be
                // tested directly. Each cut adds at most one vertex, and the scratch arrays must
                // hold that many rows.
                int next = clipPlane(src, dst, n, pl[0], pl[1], pl[2], pl[3] * volumeRadius + pl[1] * volumeBase, false);
                if (next != -1) {
                    if (next < 3) {
                        return;
                    }
                    n = next;
                    float[][] tmp = src;
                    src = dst;
                    dst = tmp;
                }
            }
        }
        // Four vertices here may be the untouched quad or a clipped polygon that still has four
        // corners. Either way, they go out as one quad.
        if (n == 4) {
            for (int i = 0; i < 4; i++) {
                emitMapVertex(buf, m, src[i]);
            }
        } else {
            // Fans the convex polygon from vertex 0, sending each triangle as a quad with its last
            // vertex doubled. Five vertices give triangles (0,1,2), (0,2,3) and (0,3,4), so three
            // quads.
            for (int i = 1; i < n - 1; i++) {
                emitMapVertex(buf, m, src[0]);
                emitMapVertex(buf, m, src[i]);
                emitMapVertex(buf, m, src[i + 1]);
                emitMapVertex(buf, m, src[i + 1]);
            }
        }
    }

    /** Clips a polygon to {@code n·p <= limit}. Returns -1 when it lies wholly inside (nothing
     *  written), otherwise the vertex count written to {@code out}. With {@code cutA0} the
     *  vertices created on the plane get alpha 0. */
    private static int clipPlane(float[][] in, float[][] out, int count, float nx, float ny, float nz, float limit,
            boolean cutA0) {
        int inside = 0;
        for (int i = 0; i < count; i++) {
            float[] p = in[i];
            if (nx * p[0] + ny * p[1] + nz * p[2] <= limit) {
                inside++;
            }
        }
        // Returning -1 lets the caller skip the copy and the buffer swap when the plane removes
        // nothing.
        if (inside == count) {
            return -1;
        }
        if (inside == 0) {
            return 0;
        }
        int written = 0;
        // Walks the edges as (prev, cur) pairs, starting from the closing edge, so each edge is
        // visited once.
        float[] prev = in[count - 1];
        float prevD = nx * prev[0] + ny * prev[1] + nz * prev[2] - limit;
        for (int i = 0; i < count; i++) {
            float[] cur = in[i];
            float curD = nx * cur[0] + ny * cur[1] + nz * cur[2] - limit;
            // Emits the crossing point whenever the edge crosses the plane. Since prevD and curD
            // differ in sign, the divisor is never zero.
            if ((prevD <= 0f) != (curD <= 0f)) {
                // t is where the signed distance reaches 0. With prevD = -1 and curD = 3, t =
                // 0.25, a quarter of the way from prev. All seven components are blended, colour
                // and alpha included.
                float t = prevD / (prevD - curD);
                float[] p = out[written++];
                for (int k = 0; k < 7; k++) {
                    p[k] = prev[k] + (cur[k] - prev[k]) * t;
                }
                if (cutA0) {
                    p[6] = 0f;
                }
            }
            // Inside vertices are copied after any crossing point, which keeps the polygon's
            // vertex order.
            if (curD <= 0f) {
                System.arraycopy(cur, 0, out[written++], 0, 7);
            }
            prev = cur;
            prevD = curD;
        }
        return written;
    }

    private static void emitMapVertex(BufferBuilder buf, Matrix4f m, float[] v) {
        mv(buf, m, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    private static float c01(float v) {
        // Clamps to 0..1. NaN fails both comparisons and is returned unchanged.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Emits one vertex through the pose matrix, or, while grit is live, hands its transformed
     *  position to the grit field. */
    private static void mv(BufferBuilder buf, Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
        // With grit off, the untransformed position and the matrix go straight to the buffer.
        if (!gritLive) {
            buf.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            return;
        }
        // The one shared sink is pointed at the current buffer before each put, so GritField's
        // output reaches this call's buffer.
        GRIT.b = buf;
        // Applies the matrix by hand in column-major order, with m30, m31 and m32 as the
        // translation. GritField therefore receives positions already transformed.
        GritField.put(GRIT,
                m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                m.m02() * x + m.m12() * y + m.m22() * z + m.m32(), r, g, b, a);
    }

    /** Resets the grit field when it is live, then flushes the buffer. */
    private static void gritFlush(BufferBuilder buf) {
        if (gritLive) {
            // The reset comes before the flush, so the grit field starts empty for the next batch.
            GritField.reset();
        }
        Draw.flush(buf);
    }

    /** Melt factor at (x, z): the near disc, raised by the far disc when that has a positive
     *  radius and the near one is not already full. */
    private static float meltData(float x, float z, float nx, float nz, float nr, float fx, float fz, float fr, float w) {
        float melt = HoloMapFrameMesh.meltDisc(x - nx, z - nz, nr, w);
        // The far disc is checked only when it exists and the near disc leaves room. The larger of
        // the two melt values wins.
        if (fr > 0 && melt < 1) {
            melt = Math.max(melt, HoloMapFrameMesh.meltDisc(x - fx, z - fz, fr, w));
        }
        return melt;
    }

    /** Vertical melt at map-space Y, taken after the volume shift. */
    private static float lineMelt(float y, float h, float band) {
        return HoloMapFrameMesh.meltV(y + volumeYShift, h, band);
    }

    /** Radial edge fade in panel-local XZ: full inside 78% of the edge radius, then a linear
     *  falloff over 30% of it. */
    private static float fadeAt(float lx, float lz, float edgeR) {
        // Squared distances are compared first, so the square root is taken only in the falloff
        // band. With edgeR = 100, the fade is 1 out to distance 78, 0.5 at 93, and 0 from 108 on.
        float rr = lx * lx + lz * lz;
        float inner = edgeR * 0.78f;
        if (rr <= inner * inner) {
            return 1;
        }
        float d = (float) Math.sqrt(rr);
        return Math.max(0, 1 - (d - inner) / (edgeR * 0.30f));
    }

    /** Per-marker label: a scaled, shadowless draw at (x, y). Nearly transparent colours
     *  are skipped. */
    private static void mark(GuiGraphics ctx, Minecraft mc, String s, float x, float y, int col, float k) {
        // The top byte of col is the alpha. Values below 8 out of 255 are skipped before any pose
        // work is done.
        if (((col >>> 24) & 0xff) < 8) {
            return;
        }
        PoseStack ms = ctx.m_280168_();
        // The pose-stack call before the try is matched by the one in finally, so the stack stays
        // balanced even if drawing throws.
        ms.m_85836_();
        try {
            ms.m_252880_(x, y, 0);
            ms.m_85841_(k, k, 1);
            Grit.text(ms, 9f);
            HudTypography.drawPlain(ctx, mc.f_91062_, s, 0, 0, col, false);
        } finally {
            ms.m_85849_();
        }
    }

    /**
     * Draws a flat ring at height y from quads spanning radii r − w to r + w, starting at rotDeg.
     * Dashes skip whole segments: with dashOn 3 and dashOff 2, segments with i % 5 of 0, 1 and 2
     * are drawn and 3 and 4 are skipped. When dashOff <= 0, period is 1 and every segment is
     * drawn.
     */
    private static void ring3D(BufferBuilder buf, Matrix4f m, float y, float r, float w, float cr, float cg, float cb, float al,
            int segs, float rotDeg, int dashOn, int dashOff) {
        float rot = (float) Math.toRadians(rotDeg);
        int period = dashOff > 0 ? dashOn + dashOff : 1;
        for (int i = 0; i < segs; i++) {
            if (dashOff > 0 && (i % period) >= dashOn) {
                continue;
            }
            float a0 = rot + (float) (2 * Math.PI * i / segs);
            float a1 = rot + (float) (2 * Math.PI * (i + 1) / segs);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            mapVertex(buf, m, c0 * (r - w), y, s0 * (r - w), cr, cg, cb, al);
            mapVertex(buf, m, c0 * (r + w), y, s0 * (r + w), cr, cg, cb, al);
            mapVertex(buf, m, c1 * (r + w), y, s1 * (r + w), cr, cg, cb, al);
            mapVertex(buf, m, c1 * (r - w), y, s1 * (r - w), cr, cg, cb, al);
        }
    }

    private static void hline3D(BufferBuilder buf, Matrix4f m, float ax, float az, float bx, float bz, float y, float w, float[] c,
            float aStart, float aEnd) {
        // Skipped only when both ends are nearly transparent. Otherwise alpha is blended from
        // aStart to aEnd along the line.
        if (aStart < 0.004f && aEnd < 0.004f) {
            return;
        }
        // A vertical strip of half-height w between the two XZ points, at height y.
        mapVertex(buf, m, ax, y - w, az, c[0], c[1], c[2], aStart);
        mapVertex(buf, m, bx, y - w, bz, c[0], c[1], c[2], aEnd);
        mapVertex(buf, m, bx, y + w, bz, c[0], c[1], c[2], aEnd);
        mapVertex(buf, m, ax, y + w, az, c[0], c[1], c[2], aStart);
    }

    /** A ribbon segment between two points, widened by {@code w} along X. */
    private static void ribbonSeg(BufferBuilder buf, Matrix4f m, float ax, float az, float ay, float bx, float bz, float by,
            float w, float[] c, float al) {
        // Nearly transparent segments are dropped before any vertex is gathered, which keeps the
        // clip quads aligned in fours.
        if (al < 0.004f) {
            return;
        }
        mapVertex(buf, m, ax - w, ay, az, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx - w, by, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx + w, by, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, ax + w, ay, az, c[0], c[1], c[2], al);
    }

    /** Constant-width path segment: both ends are offset by {@code w} along the segment normal
     *  in the X-Y plane; a degenerate segment is offset along X. */
    private static void arcSeg(BufferBuilder buf, Matrix4f m, float ax, float az, float ay, float bx, float bz, float by,
            float w, float[] c, float al) {
        if (al < 0.004f) {
            return;
        }
        // Only X and Y set the offset direction, so Z is carried unchanged at each end.
        float dx = bx - ax, dy = by - ay;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        float ox, oy;
        if (len < 1e-5f) {
            ox = w; oy = 0;
        } else {
            // The normal is (−dy, dx) scaled to length w. From a = (0, 0) to b = (3, 4) with w =
            // 1, len is 5 and the offset is (−0.8, 0.6).
            ox = -dy / len * w; oy = dx / len * w;
        }
        mapVertex(buf, m, ax + ox, ay + oy, az, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx + ox, by + oy, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx - ox, by - oy, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, ax - ox, ay - oy, az, c[0], c[1], c[2], al);
    }

    /** Vertical strut of half-width {@code w} at (x, z) between two heights. */
    private static void vline3D(BufferBuilder buf, Matrix4f m, float x, float z, float yTop, float yBot, float w,
            float cr, float cg, float cb, float al) {
        // Unlike the other helpers there is no alpha cull, so the quad is always submitted.
        mapVertex(buf, m, x - w, yTop, z, cr, cg, cb, al);
        mapVertex(buf, m, x + w, yTop, z, cr, cg, cb, al);
        mapVertex(buf, m, x + w, yBot, z, cr, cg, cb, al);
        mapVertex(buf, m, x - w, yBot, z, cr, cg, cb, al);
    }

    // ---- the holographic panel ---------------------------------------------

    /** A packed RGB colour with the clamped alpha {@code a} put in the top byte. */
    private static int colA(int argb, float a) {
        // Alpha is clamped to 0..1 and truncated when scaled to 0..255: 0.5 gives 127. The RGB
        // bits of argb are kept and its own alpha is dropped.
        return ((int) (Mth.m_14036_(a, 0, 1) * 255) << 24) | (argb & 0xFFFFFF);
    }

    /** One mesh vertex through the layout rotation (about Y) and the fade alpha. */
    private static void frameVertex(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Vertex v, float rc, float rs, float alpha) {
        int argb = v.color();
        // Rotates the mesh's x and y by the cosine and sine rc and rs. The mesh's z becomes the
        // map height.
        float rx = v.x() * rc - v.y() * rs;
        float rz = v.x() * rs + v.y() * rc;
        // Unpacks the vertex's ARGB into 0..1 channels. The mesh's own alpha is multiplied by the
        // fade alpha.
        mapVertex(buf, m, rx, v.z(), rz, ((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f * alpha);
    }

    /** Emits each triangle of the mesh's edges as a quad (first vertex doubled), rotated about Y
     *  by the given cosine and sine. */
    private static void frameMesh(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Mesh mesh, float rc, float rs, float alpha) {
        // Alpha below 0.004 skips the whole mesh, not single triangles.
        if (alpha < 0.004f) {
            return;
        }
        List<HoloPanelMesh.Triangle> tris = mesh.edges();
        for (int t = 0, tn = tris.size(); t < tn; t++) {
            HoloPanelMesh.Triangle tri = tris.get(t);
            // Vertex a is sent twice so that each triangle fills the four slots of a quad, which
            // keeps mapVertex's gathering aligned.
            frameVertex(buf, m, tri.a(), rc, rs, alpha);
            frameVertex(buf, m, tri.a(), rc, rs, alpha);
            frameVertex(buf, m, tri.b(), rc, rs, alpha);
            frameVertex(buf, m, tri.c(), rc, rs, alpha);
        }
    }

    /** {@code a} approaches {@code b} by {@code k}, snapping when within {@code snap}. */
    private static float approach(float a, float b, float k, float snap) {
        // Moves a fraction k of the gap to b. From a = 0 toward b = 10 with k = 0.5, the next
        // value is 5. Snapping stops the endless shrinking tail once the gap drops below snap.
        a += (b - a) * k;
        return Math.abs(b - a) < snap ? b : a;
    }

    /** Scratch setter for reusable 2-float points. */
    private static void setXY(float[] p, float x, float y) {
        p[0] = x;
        p[1] = y;
    }

    /** Fills the shared colour scratch; the result is overwritten by the next call. */
    private static float[] pinC(float r, float g, float b) {
        // Every call returns the same array, so two pinC results cannot be held at once. Each must
        // be used before the next call.
        PIN_C2[0] = r;
        PIN_C2[1] = g;
        PIN_C2[2] = b;
        return PIN_C2;
    }

    /** A group figure's triangles, offset by (dx, dy, dz) with the mesh's Y and Z swapped,
     *  at alpha multiplier {@code alpha}. */
    private static void groupMesh(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Mesh mesh,
            float dx, float dy, float dz, float alpha) {
        // Triangles go out as quads with vertex a doubled, the same as frameMesh but with no
        // rotation and no alpha cull.
        List<HoloPanelMesh.Triangle> tris = mesh.edges();
        for (int t = 0, tn = tris.size(); t < tn; t++) {
            HoloPanelMesh.Triangle tri = tris.get(t);
            groupVertex(buf, m, tri.a(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.a(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.b(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.c(), dx, dy, dz, alpha);
        }
    }

    private static void groupVertex(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Vertex v,
            float dx, float dy, float dz, float alpha) {
        int argb = v.color();
        // The mesh's y is used as map Z and its z as map height, then the group offset is added.
        mapVertex(buf, m, dx + v.x(), dy + v.z(), dz + v.y(),
                ((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f * alpha);
    }
    /**
     * Returns the stored value of topFromBottomU.
     */
    static float topFromBottomU() {
            return topFromBottomU;
        }
    /**
     * Computed on each call from the current flatW, not cached.
     */
    static float seatLiftU() {
            return MapStyle.holoFlatLift(flatW);
        }
}
