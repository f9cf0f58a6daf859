/*
 * Keeps a grid of voxel cells around the player and turns it into map data: visible block faces
 * with packed flags, a ground datum, a fitted display radius and height band, entity pins, and
 * lights. Nearby entities are clustered into up to three groups; each group is tied to one of
 * several memory slots by shared entity ids or nearby position. tryFocus either just remembers
 * groups or starts a focus sequence toward one. All state is static and shared, so the scratch
 * buffers and returned lists are overwritten by the next call. render wraps the table drawing and
 * resets the grit field afterwards.
 */
package technologies.next.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.Vec3;

public final class HoloMap {

    // RX/RY: half extents of the scanned box, FWD: forward push from MapStyle,
    // RG: grid radius, NX/NY: grid width and height.
    private static int RX = 20, RY = 24;
    /**
     * Read once when the class initializes, so later MapStyle changes do not reach FWD unless it
     * is reassigned.
     */
    private static int FWD = MapStyle.fwd();
    /**
     * RG covers the box plus the forward push and is never below 20. NX and NY are odd so a centre
     * cell exists; if fwd() gave 5, RG = 25, NX = 51 and NY = 49.
     */
    private static int RG = Math.max(RX + FWD, 20), NX = 2 * RG + 1, NY = 2 * RY + 1;
    /**
     * Scan radius used by fitContent when far drawing is on; RX wins if it is larger.
     */
    private static int FAR_R = 28;
    /**
     * Baseline subtracted from entity heights in livePins.
     */
    private static double smoothY;

    // COL: 0 = column not mapped.
    private static final byte[] COL = new byte[9409];
    /**
     * Its low byte becomes the sixth value of each light entry in addLight.
     */
    private static final byte[] COLR = new byte[9409];
    // Per-column ground height; NaN = unknown.
    private static final float[] HGT = new float[9409];
    // Scratch ground samples for surfaceDatum: every column, and natural ground only.
    private static final float[] GROUND_ALL = new float[9409];
    /**
     * Only the first n entries of a call are meaningful; they are sorted in place.
     */
    private static final float[] GROUND_NATURAL = new float[9409];
    /**
     * Read by cacheTop as runs of NY bytes per column, packed like the vh cells.
     */
    private static final byte[] CS_VH = new byte[762129];

    /** A group of nearby entities and the memory slot it is tied to. */
    private static final class Group { final ArrayList<LivingEntity> m = new ArrayList<>(); boolean raid; double cx, cy, cz; int mem = -1; /* memory slot, -1: none */ }

    /**
     * Only the first groupCount entries are valid.
     */
    private static final Group[] GROUPS = new Group[3];
    private static int groupCount;

    // Focus sequence toward a picked group; tryFocus starts it at state 1.
    private static int fState;
    private static int fT;
    /**
     * A copy of the picked group's members at focus start, so later changes to the group list do
     * not alter it.
     */
    private static final ArrayList<LivingEntity> fMembers;
    private static boolean fRaid;
    /**
     * fGX/fGZ hold the target group centre; fStartX/fStartZ hold the player position when focus
     * began.
     */
    private static double fGX, fGZ, fStartX, fStartZ;
    private static boolean fViewInit;

    /**
     * Per slot: ids (null means free slot), id count, weighted centre, holoTicks at last refresh
     * and raid flag.
     */
    private static final int[][] MEM_IDS;
    private static final int[] MEM_N;
    private static final double[] MEM_X, MEM_Z;
    private static final long[] MEM_T;
    private static final boolean[] MEM_RAID;
    /**
     * holoTicks is the clock for MEM_T; a moveAvg of 0.05 or more blocks a new focus.
     */
    private static long holoTicks; private static float moveAvg;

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
        fState = 1; fT = 0; fViewInit = false;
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

    // Pin type: 0 monster, 1 player, 2 other, 3 raider, 4 mob targeting the local player.
    private static final List<LivingEntity> pinEnts;
    /**
     * Arrays here only grow and are reused; pinOut holds references into them, so callers must
     * copy pins before the next call.
     */
    private static final ArrayList<float[]> pinPool; // reused per frame
    private static final ArrayList<float[]> pinOut;
    /**
     * Set by the caller; check reads it for every face.
     */
    private static boolean farSeam; // when set, side faces toward unmapped columns are skipped
    private static final int[] MEM_HIT;

    /**
     * Returns the shared pinOut list. Each entry holds x and z offsets from jx and jz, height
     * relative to smoothY, the pin type and the distance to the local player.
     */
    private static List<float[]> livePins(Minecraft mc, float f, double jx, double jz, float commitLo, float hi) {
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
            s[2] = MapStyle.MAP_FRAME == 4 ? sy : Mth.m_14036_(sy, commitLo, hi);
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
                    if ((cell & 0x80) == 0 || !clear(vh, x, y + 1, z)) continue;
                    // Low nibble is the top in eighths. With base 64, y = RY + 2 and nibble 8, the
                    // level is 64 + 2 + 1 = 67.
                    float level = base + y - RY + (cell & 0xf) / 8f;
                    if (roofed && level > feet + 0.05f) continue; // under a roof: skip ground above the feet
                    GROUND_ALL[all++] = level;
                    if ((vk[idx] & 0x40) == 0) GROUND_NATURAL[natural++] = level;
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

    // Scratch buffers for fitContent.
    private static final float[] FIT_CLO, FIT_CHI;
    private static final float[] FIT_LAT, FIT_ALONG, FIT_LO, FIT_HI, FIT_W, FIT_HIST, FIT_OUT;
    private static final float[] FIT_HLAT, FIT_HALONG;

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
            if ((fb & 0x10) != 0) continue; // rim faces
            boolean far = (fb & 8) != 0;
            float hTop, hBot;
            if (far) {
                if (out.fd[i] != 1) continue; // far cells: top faces only
                hTop = 1f; hBot = 0f;
            } else {
                int hh = out.fh[i] & 0xff;
                // fh packs the top in the low nibble and the bottom in bits 4–6, both in eighths;
                // 0x28 gives a top of 1 and a bottom of 0.25.
                hTop = (hh & 0xf) / 8f;
                hBot = (hh >> 4 & 7) / 8f;
            }
            int by = out.fy[i];
            // With a roof, faces reaching above grid height 2.5 are skipped.
            if (roofed && by + hTop > 2.5f) continue;
            float v0 = by + hBot - feet, v1 = by + hTop - feet;
            if (far) {
                // The 14593-sample cap is shared by far faces and the merged near columns.
                if (n < 14593) {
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
        for (int z = 0; z < NX && n < 14593; z++) {
            for (int x = 0; x < NX && n < 14593; x++) {
                int k = z * NX + x;
                if (Float.isNaN(FIT_CLO[k])) continue;
                float qx = x - RG, qz = z - RG;
                FIT_LAT[n] = qx * fwz - qz * fwx;
                FIT_ALONG[n] = qx * fwx + qz * fwz;
                FIT_LO[n] = FIT_CLO[k]; FIT_HI[n] = FIT_CHI[k]; FIT_W[n] = 1f;
                n++;
            }
        }
        float rMin = 4f;
        float ryK = MapStyle.holoRyDispK();
        float shrink = 1.5f;
        if (HoloMapFrameMesh.fitSpan(FIT_LO, FIT_HI, FIT_W, n, 0.01f, FIT_HIST, 2048, FIT_OUT)) {
            float lo = FIT_OUT[0], hi = FIT_OUT[1];
            float pl = out.jFitLo, ph = out.jFitHi;
            // keep the previous band when it differs by less than 1.5
            if (Float.isFinite(pl) && lo > pl && lo - pl < 1.5f) lo = pl;
            if (Float.isFinite(ph) && hi < ph && ph - hi < 1.5f) hi = ph;
            out.fitLo = lo;
            out.fitHi = hi;
        }
        int hn = 0;
        float p0 = HoloMapFrameMesh.fitPush(out.r0, out.rScan, FWD, 0.6f, 1f);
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
                out.r0, out.rScan, FWD, 0.6f, 0.86f, 0.95f, 0.5f, FIT_OUT);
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
        return (vh[(y * NX + z) * NX + x] & 0xf) == 0;
    }

    /**
     * sb is the start of one column in CS_VH. Returns the top of its highest ground cell with an
     * empty cell above, minus 1, or NaN if there is none. With y = RY + 3 and nibble 4, that is
     * 2.5.
     */
    private static float cacheTop(int sb) {
        for (int y = NY - 1; y >= 0; y--) {
            int v = CS_VH[sb + y] & 0xff;
            if ((v & 0x80) == 0 || (y + 1 < NY && (CS_VH[sb + y + 1] & 0xf) != 0)) continue;
            return y - RY + (v & 0xf) / 8f - 1f;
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
        if (f.count >= 14000) return; // face cap reached
        if (farSeam && dir >= 2 && (nx < 0 || nx >= NX || nz < 0 || nz >= NX || COL[nz * NX + nx] == 0)) return; // seam: no side faces toward unmapped columns
        // Neighbours outside the grid read as empty, so the face is emitted.
        int n = nx >= 0 && nx < NX && ny >= 0 && ny < NY && nz >= 0 && nz < NX ? (vh[(ny * NX + nz) * NX + nx] & 0xff) : 0;
        int nh1 = n & 0xf;
        if (nh1 != 0) {
            int nh0 = (n & 0x70) >>> 4;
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
        f.ff[at] = (byte) ((walk ? (dir == 1 ? 2 : 3) : flag) | (canopy ? 4 : 0) | (edge ? 16 : 0));
        f.fh[at] = (byte) (h1 | h0 << 4);
        if (dir >= 2 && walk) {
            boolean bridge = (id & 0x40) != 0;
            // side of a walkable block: mark a ledge where the neighbour's ground is unknown or 2+ blocks lower
            if (!bridge && nx >= 0 && nx < NX && nz >= 0 && nz < NX && COL[nz * NX + nx] != 0) {
                // dn is this block's ground height, in the same frame as HGT. With dn = 2.0 and w
                // = -0.5, the 2.5 drop marks a ledge.
                float w = HGT[nz * NX + nx], dn = y - RY + h1 / 8f - 1f;
                bridge = Float.isNaN(w) || dn - w >= 2f;
            }
            // Bit 0x80 of the face id marks the ledge; an incoming 0x40 forces it.
            if (bridge) id |= (byte) 0x80;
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

    private static boolean gritLive;
    private static final GritSink GRIT;
}
