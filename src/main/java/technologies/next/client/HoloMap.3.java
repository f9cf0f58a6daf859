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
package technologies.next.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import technologies.next.SuperiorHudMod;

public final class HoloMap {

    private static int RX = 20;
    private static int RY = 24;
    private static int FWD = MapStyle.fwd();
    /**
     * Half-width of the square grid. The disc of radius RX can be pushed FWD cells ahead, so the
     * grid must reach RX + FWD from the player in every direction, and never less than 20.
     */
    private static int RG = Math.max(RX + FWD, 20);
    private static int NX = 2 * RG + 1;
    private static int NY = 2 * RY + 1;

    private static int FAR_R = 28;
    private static int FAR_C = MapStyle.holoFarCell(FAR_R);
    /**
     * Voxel window indexed (y * NX + z) * NX + x. Bits 0–3 hold the top in eighths, bits 4–6 the
     * bottom, and bit 7 marks a floor, as scan reads them.
     */
    private static final byte[] VH = new byte[649221];
    private static final boolean[] WATER = new boolean[649221];
    private static final boolean[] FAR_IN = new boolean[72 * 72];
    private static boolean scanLoggedOnce = false;
    /**
     * Kind per voxel, taken from the low 7 bits of the cached kind byte; bit 7 goes into WATER
     * instead.
     */
    private static final byte[] VK = new byte[649221];
    /**
     * Footprint code per column: 0 outside, 1 on the swept capsule only, 2 in the pushed disc, and
     * 3 once the near pass has emitted every cell of a disc column.
     */
    private static final byte[] COL = new byte[9409];
    private static final byte[] COLR = new byte[9409];
    /**
     * One bit per y below 64, set for non-empty voxels, so the cover test above a walkable cell is
     * a single shift and mask.
     */
    private static final long[] CMASK = new long[9409];
    /**
     * Surface height per column relative to the player's block y. It stays NaN where no surface
     * was found or the column was skipped.
     */
    private static final float[] HGT = new float[9409];
    private static final int[] ORD_X = new int[9409];
    private static final int[] ORD_Z = new int[9409];
    /**
     * First holds a count per ring, then running start offsets, so that ORD_X/ORD_Z come out
     * grouped by ring.
     */
    private static final int[] RING_CNT = new int[32];
    private static int ordCount = 0;
    /**
     * Column cache: slot = floorMod(x,97)*97 + floorMod(z,97). Each slot holds up to 81 cells
     * starting at CS_Y0, tagged with world x/z, epoch and read time.
     */
    private static final byte[] CS_VH = new byte[9409 * 81];

    private static final byte[] CS_VK = new byte[9409 * 81];
    private static final byte[] CS_LUM = new byte[9409 * 81];
    private static final int[] CS_X = new int[9409];
    private static final int[] CS_Z = new int[9409];
    private static final int[] CS_Y0 = new int[9409];
    private static final int[] CS_N = new int[9409];
    private static final int[] CS_EP = new int[9409];
    private static final long[] CS_T = new long[9409];
    /**
     * A cached column is a hit only when its CS_EP equals this value, so changing it invalidates
     * every slot at once.
     */
    private static volatile int epoch = 1;

    private static volatile int lastQueried, lastReused;

    /**
     * Far grid per cell, indexed j * farN + i: top height (Integer.MIN_VALUE when not sampled),
     * kind byte and canopy flag.
     */
    private static final int[] FAR_TOP = new int[72 * 72];
    private static final byte[] FAR_KIND = new byte[72 * 72];
    private static final boolean[] FAR_CANOPY = new boolean[72 * 72];
    private static final float[] FIELD;
    private static int farN, farC0x, farC0z;
    private static boolean farSeam;

    private static volatile float scanPushX = 0f, scanPushZ = 0f;
    private static volatile boolean scanPushInit = false;

    /**
     * Being volatile, a thread that reads this field and sees a Frame also sees every write scan
     * made to that Frame before assigning it.
     */
    private static volatile Frame pub = null;

    private static void scan(Minecraft mc, Frame out) {
        if (mc.f_91073_ == null) return;
        final int px = out.jPx, py = out.jPy, pz = out.jPz;// One forward-push amount shared by the footprint and the far pass so the two never drift.
        float syaw = out.jYaw;
        float syr = (float) Math.toRadians(syaw);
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
        final int span = Math.min(81, NY + 12);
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
                int slot = Math.floorMod(wx, 97) * 97 + Math.floorMod(wz, 97);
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
                int sb = slot * 81 + (wy0 - CS_Y0[slot]);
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
                if ((cell & 0x80) != 0 && clear(vh, x, y + 1, z)) {// floor cell over open air
                    // Example: a cell with h1 = 8 at y = RY gives 0 + 1 − 1 = 0, and a cell with
                    // h1 = 4 at y = RY + 1 gives 1 + 0.5 − 1 = 0.5.
                    HGT[z * NX + x] = (y - RY) + ((cell & 0xF) / 8f) - 1f;
                    break;
                }
            }
        }// Snapshot the 41×41 height window around the player for the far pass; NaN where unknown.
        for (int z = 0; z < 41; z++) {
            int sz = z - 20 + RG;
            boolean rowIn = sz >= 0 && sz < NX;
            for (int x = 0; x < 41; x++) {
                int sx = x - 20 + RG;
                FIELD[z * 41 + x] = (rowIn && sx >= 0 && sx < NX) ? HGT[sz * NX + sx] : Float.NaN;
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
        int nearBudget = 14000 - (farDraw ? Math.min(4000, farNeed) : 0);// One face budget for the near pass; columns go in ring order, nearest first, and each Y loop bottom-up.
        for (int ci = 0; ci < ordCount && out.count < nearBudget; ci++) {
            final int x = ORD_X[ci];
            final int z = ORD_Z[ci];
            final long mask = CMASK[z * NX + x];// column mask: which cells hold a block (gates the cover test)
            int y = 0;
            for (; y < NY && out.count < nearBudget; y++) {
                int idx = (y * NX + z) * NX + x;
                int cell = vh[idx] & 0xFF;
                int h1 = cell & 0xF;
                if (h1 == 0) continue;
                int h0 = (cell & 0x70) >>> 4;
                byte flag = water[idx] ? (byte) 1 : (byte) 0;
                // A walkable cell needs the floor bit and two clear cells of standing room above
                // it.
                boolean walkable = (cell & 0x80) != 0 && clear(vh, x, y + 1, z) && clear(vh, x, y + 2, z);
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
        int base = slot * 81;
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
                        if (!fs.m_76178_()) kd = fs.m_205070_(FluidTags.f_13132_) ? 62 : MapStyle.KIND_WATER;
                        else kd = st.m_284242_(mc.f_91073_, pos).f_283805_ & 0x3F;
                        if (built(st.m_60734_())) kd |= 0x40;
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
        int ms = 2000;
        return ms + (h & 0x7fff_ffff) % Math.max(1, ms);
    }

    /**
     * Same scheme with base 6000, giving 6000–11999 ms.
     */
    private static long farLife(int cx, int cz) {
        int h = cx * 83492791 ^ cz * 297121507;
        int ms = 6000;
        return ms + (h & 0x7fff_ffff) % Math.max(1, ms);
    }

    private static final Comparator<int[]> LIGHT_ORDER;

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
        int n = Math.min(72, (2 * r + 2 * c) / c + 3);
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
                        if (top > overY && !FAR_CANOPY[k] && (FAR_KIND[k] & 0x40) == 0) overhead++;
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
}
