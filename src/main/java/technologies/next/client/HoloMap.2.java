/*
 * Builds a holographic terrain map around the player on a single low-priority background thread,
 * driven by a client tick. Each tick gathers the player position, yaw, focus shift and nearby
 * living entities, and decides whether a new scan is needed. If so, it writes those inputs into
 * one of three rotating Frame objects and queues scan on the worker. A completed frame becomes
 * pub, which the draw path reads, and neither the published frame nor the one last drawn is reused
 * for a new scan. Static fields carry state between ticks, and leaving the world or turning the
 * map off resets them.
 */
package technologies.next.client;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import technologies.next.SuperiorHudMod;

public final class HoloMap {

    private static int RX = 20;
    private static int FWD = MapStyle.fwd();
    /** Vertical offset of the scan base below the player's foot block. */
    private static int YOFF;

    /** Single background worker — one scan in flight, samples never queue up behind each other. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vectorhud-holomap");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Set on the client thread just before a scan is queued and cleared by the worker in a finally
     * block, so at most one scan runs at a time and tick submits nothing while it is true.
     */
    private static volatile boolean scanning = false;
    /**
     * NaN means unset; cleared together with smoothInit whenever the map goes offline.
     */
    private static double domeGroundY = Double.NaN;
    private static double bowlLoY = Double.NaN;
    private static boolean smoothInit = false;

    /** 3 rotating frames: two publish/draw-pinned, one free for the in-flight scan. */
    private static final Frame[] FRAMES = {new Frame(), new Frame(), new Frame()};
    /** Latest completed frame. */
    private static volatile Frame pub = null;
    /** One-shot worker-fault log latch — a failing scan must SAY why, not silently empty both maps. */
    private static boolean faultLoggedOnce = false;
    private static boolean dryLoggedOnce = false;
    private static boolean stuckLoggedOnce = false;
    /**
     * Counts ticks without a published frame whose count is nonzero, and resets to zero as soon as
     * one appears.
     */
    private static int dryTicks = 0;
    /**
     * Counts ticks while a scan is flagged as running, and resets whenever scanning is false.
     */
    private static int stuckTicks = 0;
    /** Frame the renderer pinned last frame — must survive the next scan intact. */
    private static Frame drawnFrame = null;
    /** Locomotion push baked into the LAST submitted scan (window-shift gate). */
    private static volatile float scanPushX = 0f, scanPushZ = 0f;
    private static volatile boolean scanPushInit = false;
    /**
     * Tick of the last submitted scan; starting at -99 keeps the four-tick throttle from holding
     * back the first sample.
     */
    private static long lastSample = -99;
    /** Bumped whenever the world changes. */
    private static volatile int epoch = 1;

    /**
     * Compared by identity with the client level to detect a world change.
     */
    private static Object lastWorld = null;

    /** Ticks since the last group gather (gathered every 5 ticks). */
    private static int groupTick;
    /** Focus state; != 0: scan targets glide to fGX/fGZ instead of the player. */
    private static int fState;
    private static double fGX;
    private static double fGZ;
    private static final int[][] MEM_IDS;
    private static long holoTicks;
    private static boolean moveInit;
    private static boolean farWas;
    private static long farSince;
    private static final List<LivingEntity> pinEnts;
    /** Cached detail label and the key it was built for. */
    private static String detail;
    private static int detailKey;
    private static final String[] BUILT_MARKS;
    private static final String[] NATURAL_MARKS;
    private static byte[] builtTab;
    private static final float[] FIELD;
    private static float dispRs;
    private static float phiS;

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
            return (byte) (h1 | (h0 << 4) | 0x80);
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
        // The same array instance is returned every time; only whether it is returned depends on a
        // frame being published.
        return pub != null ? FIELD : null;
    }

    public static int fieldN() {
        return 41;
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
                cur0.rScan, cur0.fwd, 0.6F, phiS);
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
        double svx = vx, svz = vz;
        // svx and svz are effectively-final copies so the comparator lambda can capture them.
        pinEnts.sort((p, q) -> Double.compare(flatSq(p, svx, svz), flatSq(q, svx, svz)));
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
        target.jFocus = fState != 0;
        // Seed the fit from the published frame.
        target.jFitR = cur0 == null ? Float.NaN : cur0.fitR;
        target.jFitPhi = cur0 == null ? 1f : cur0.fitPhi;
        target.jFitLo = cur0 == null ? Float.NaN : cur0.fitLo;
        target.jFitHi = cur0 == null ? Float.NaN : cur0.fitHi;
        // Pinned entities for the scan: enemies and players only, at most 24.
        int hn = 0;
        for (LivingEntity e : pinEnts) {
            if (hn >= 24) break;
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

}
