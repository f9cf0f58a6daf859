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
package technologies.next.client;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public final class HoloMap {

    /**
     * Vertical half-window: farEmit keeps only surfaces within py ± RY, drops cells whose top is
     * below it and clamps higher tops to its ceiling.
     */
    private static int RY = 24;
    /**
     * Near-grid radius, never below 20; the near grid spans px-RG..px+RG on both axes.
     */
    private static int RG = Math.max(RX + FWD, 20);
    /**
     * Near-grid width; with RG = 20 this gives NX = 41, and COL is indexed gz * NX + gx.
     */
    private static int NX = RG * 2 + 1;
    private static int FAR_C = MapStyle.holoFarCell(28);
    /**
     * Latest published frame; focusTest reads only its farOn flag and tolerates null.
     */
    private static volatile Frame pub = null;

    /**
     * Near-grid column states; farFaces counts a column as already drawn when its value is 3.
     */
    private static final byte[] COL = new byte[9409];
    /**
     * The FAR_* arrays are per-frame results indexed k = j * farN + i, written by farCell and read
     * by farFaces.
     */
    private static final int[] FAR_TOP = new int[5184];
    private static final byte[] FAR_KIND = new byte[5184];
    private static final boolean[] FAR_FLUID = new boolean[5184];
    /**
     * farFaces emits nothing for a cell whose FAR_IN flag is clear.
     */
    private static final boolean[] FAR_IN = new boolean[5184];
    private static final boolean[] FAR_CANOPY = new boolean[5184];
    /**
     * The FS_* arrays form a persistent cache of 128 × 128 slots; each slot stores the cell
     * coordinates, cell size, epoch and sample time, so a slot shared by cells 128 apart is never
     * mistaken for a hit.
     */
    private static final int[] FS_CX = new int[16384];
    private static final int[] FS_CZ = new int[16384];
    private static final int[] FS_TOP = new int[16384];
    private static final byte[] FS_KIND = new byte[16384];
    private static final boolean[] FS_FLUID = new boolean[16384];
    private static final boolean[] FS_CANOPY = new boolean[16384];
    private static final byte[] FS_C = new byte[16384];
    private static final int[] FS_EP = new int[16384];
    private static final long[] FS_T = new long[16384];

    /**
     * A hostile cluster: members, whether any member is a Raider, the member centroid, and the
     * matchMemory index (-1 when unmatched).
     */
    private static final class Group {
        final ArrayList<LivingEntity> m = new ArrayList<>();
        boolean raid;
        double cx, cy, cz;
        int mem = -1;
    }
    private static final Group[] GROUPS = new Group[3];
    private static int groupCount;
    /**
     * Scratch buffers for gatherGroups; their length caps how many mobs are considered per pass.
     */
    private static final LivingEntity[] GE;
    private static final double[] GEX;
    private static final double[] GEZ;
    private static final boolean[] GUSED;

    /**
     * fState is the focus state, fT counts ticks within it and fCool counts down the idle
     * cooldown; fBackFrom is the weight that the return leg fades from.
     */
    private static int fState, fT, fCool;
    private static float fBackFrom;
    private static final ArrayList<LivingEntity> fMembers;
    private static boolean fRaid;

    /**
     * fTest marks a cycle started by focusTest; fCoolHeld keeps the cooldown that was running
     * then, so that it is restored instead of the usual 400.
     */
    private static boolean fTest;
    private static int fCoolHeld;
    /**
     * fGX and fGZ hold the focus target; fStartX and fStartZ hold the player's position when the
     * cycle started, and focusAbort measures drift from it.
     */
    private static double fGX, fGZ, fStartX, fStartZ;
    private static boolean fViewInit;

    private static final int[][] MEM_IDS;
    /**
     * Ring buffer of horizontal distances moved per tick; moveAt is the next slot to write.
     */
    private static final float[] MOVE_D;
    private static int moveAt;
    private static double moveX, moveZ;
    private static boolean moveInit;
    private static float moveAvg;

    /**
     * farN is the far-grid width in cells, and farC0x and farC0z are the cell coordinates of index
     * (0, 0), so cx = farC0x + i.
     */
    private static int farN, farC0x, farC0z;
    /**
     * Four neighbour offsets with the direction code that farFace records for each wall.
     */
    private static final int[] FAR_DI, FAR_DJ, FAR_DIR;

    // Samples the highest surface of one far cell, reusing the cached slot while it is still fresh.
    private static void farCell(Minecraft mc, BlockPos.MutableBlockPos pos, int k, int cx, int cz, int c, int bottom, int ep, long nowMs) {
        // floorMod keeps negative coordinates in range; for example cx = -1, cz = 3 gives slot 127
        // * 128 + 3 = 16259.
        int sl = Math.floorMod(cx, 128) * 128 + Math.floorMod(cz, 128);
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
            if (!fs.m_76178_()) { fluid = true; kind = (byte) (fs.m_205070_(FluidTags.f_13132_) ? 62 : MapStyle.KIND_WATER); }
            else { int kd = st.m_284242_(mc.f_91073_, pos).f_283805_ & 63; if (built(st.m_60734_())) kd |= 64; kind = (byte) kd; }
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
        for (int r = 0; r < n && out.count < 14000; r++) {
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
            byte wk = drop >= 2 ? (byte) (kind & 255 | 0x80) : kind;
            // The drop is capped at 255 so it fits the byte field, read unsigned.
            farFace(out, rx, ty - py, rz, FAR_DIR[q], fluid ? 1 : 3, Math.min(255, drop), wk);
            if (out.count >= 14000) return;
        }
    }

    private static void farFace(Frame out, short rx, int ry, short rz, int dir, int role, int drop, byte kind) {
        int at = out.count;
        if (at >= 14000) return;
        // fy keeps the relative y as a byte, and role | 8 flags the face as far terrain.
        out.fx[at] = rx; out.fy[at] = (byte) ry; out.fz[at] = rz;
        out.fd[at] = (byte) dir; out.ff[at] = (byte) (role | 8);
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
            if (best < 0 || bestN < 4) break;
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
        fState = 0; fT = 0; fCool = 0; fCoolHeld = 0; fBackFrom = 0f;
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
            case 1 -> ease((fT + delta) / 18f);
            case 2 -> 1f;
            case 3 -> fBackFrom * (1f - ease((fT + delta) / 18f));
            default -> 0f;
        };
    }

    private static void startBack() {
        // Starts the return from the weight the focus had reached, so an early abort does not
        // jump.
        if (fState == 1) fBackFrom = ease(Math.min(1f, (fT + 1f) / 18f));
        else if (fState == 2) fBackFrom = 1f;
        else fBackFrom = focusWeight(0f);
        fState = 3; fT = 0;
    }

    // States: 0 idle/cooldown, 1 moving to the focus, 2 holding, 3 returning.
    private static void focusTick(Minecraft mc, Player pl, float rShown, float pushShown, boolean farOn) {
        switch (fState) {
            case 0 -> {
                // Cooldown ticks down first; tryFocus runs only once it reaches zero.
                if (fCool > 0) { fCool--; return; }
                tryFocus(mc, pl, rShown, pushShown, farOn);
            }
            case 1, 2 -> {
                // Returns early when no members remain alive or focusAbort fires.
                if (!trackFocus() || focusAbort(mc, pl)) { startBack(); return; }
                if (fState == 1) {
                    if (++fT >= 18) { fState = 2; fT = 0; }
                } else if (++fT >= 90) startBack();
            }
            case 3 -> {
                if (++fT >= 18) {
                    fState = 0; fT = 0;
                    // A normal cycle imposes a 400-tick cooldown; a test cycle restores the
                    // cooldown it interrupted.
                    fCool = fTest ? fCoolHeld : 400;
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
        if (fState != 0) return "a focus cycle is already running - wait for it to return";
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
        fState = 1; fT = 0; fViewInit = false;
        Frame cur = pub;
        boolean far = cur != null && cur.farOn;
        return "focus test: the table centre moves " + Math.round(m) + " m ahead for 6 s, then returns. Stand still; walking,"
                + " being hit or a hostile within " + Math.round(8.0F)
                + " m sends it back early." + (far ? "" : " (No far terrain here - underground or"
                + " no loaded surface in the window - so the remote spot shows only the line and label.)");
    }

    private static final class FocusCommand {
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
        private static void register(CommandDispatcher<?> dsp) {
            LiteralArgumentBuilder<Object> test =
                    (LiteralArgumentBuilder<Object>)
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

}
