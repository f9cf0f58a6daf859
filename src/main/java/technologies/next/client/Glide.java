/*
 * Runs a per-tick flight assistant that predicts the player's glide with a simple velocity model,
 * watches that prediction for collisions and narrow passages, and arms when danger persists. Once
 * armed, it starts a GlidePath search, flies the same model along the returned polyline, resamples
 * the result into a timed path, and builds it in the draft Corridor, which publish swaps into
 * live. Each later tick verifies live points against the world, places gates on verified points,
 * advances the head as the player passes, and turns aim error into HUD commands and status text.
 * All state is static and shared: tick must run before renderWorld, which only reads it to draw
 * impact marks, the path strand, gates and labels.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Holds only static members; resetAll and resetCorridor are the two ways its state returns to the
 * idle baseline.
 */
public final class Glide {

    /**
     * Downward acceleration per tick, in blocks per tick squared, applied before lift and drag in
     * step.
     */
    private static final double GRAVITY = 0.08;
    /**
     * Ticks per second; multiplying a per-tick velocity by this gives metres per second, for
     * example 0.6 blocks/tick becomes 12 m/s.
     */
    private static final double MS = 20.0;

    /**
     * Fraction per tick by which horizontal velocity is pulled toward the heading at unchanged
     * horizontal speed; 0.10 closes about a tenth of the gap each tick.
     */
    private static final double VEL_GAIN = 0.10;

    private Glide() {}

    /**
     * Advances velocity by one tick for a given pitch (positive is nose down, since lookY is -sin)
     * and unit horizontal heading (hx, hz). Example: v = (0, 0, 1), pitch 0, heading (0, 1):
     * gravity gives y = -0.02, the sink conversion moves 0.002 into z and leaves y = -0.018,
     * steering takes z to 1.0018, and drag returns (0, -0.01764, 0.991782).
     */
    public static Vec3 step(Vec3 v, double xRotRad, double hx, double hz) {
        final double cos = Math.cos(xRotRad);
        final double sin = Math.sin(xRotRad);
        final double lookX = hx * cos;
        final double lookY = -sin;
        final double lookZ = hz * cos;

        // h is the horizontal length of the look vector, equal to |cos| for a unit heading; it
        // reaches 0 when looking straight up or down, so every branch that divides by h is
        // guarded.
        final double h = Math.sqrt(lookX * lookX + lookZ * lookZ);
        final double lookLen = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        final double vH = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);

        // Lift factor: cos squared, scaled down only if the look vector is shorter than 0.4; level
        // flight gives 1 and a vertical look gives 0.
        final double f = cos * cos * Math.min(1.0, lookLen / 0.4);

        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;

        // With full lift gravity is cut to a quarter (-0.08 + 0.06 = -0.02); with no lift the full
        // -0.08 applies.
        y += GRAVITY * (-1.0 + f * 0.75);

        // While sinking, a tenth of the sink speed times the lift factor is taken off y and added
        // forward along the heading, so diving feeds speed.
        if (y < 0 && h > 0) {
            final double d = y * -0.1 * f;
            x += lookX * d / h;
            y += d;
            z += lookZ * d / h;
        }

        // Nose-up pitch (negative xRotRad) trades horizontal speed for climb: d is removed
        // horizontally and 3.2 d is added to y, using the horizontal speed measured before this
        // tick.
        if (xRotRad < 0 && h > 0) {
            final double d = vH * -sin * 0.04;
            x -= lookX * d / h;
            y += d * 3.2;
            z -= lookZ * d / h;
        }

        // Uses vH from the start of the tick, so the pull aims at the old horizontal speed, not
        // the one already changed by the sink and climb terms.
        if (h > 0) {
            x += (lookX / h * vH - x) * VEL_GAIN;
            z += (lookZ / h * vH - z) * VEL_GAIN;
        }

        // Drag keeps 99% of horizontal and 98% of vertical velocity each tick.
        return new Vec3(x * 0.99, y * 0.98, z * 0.99);
    }

    /**
     * Overload that derives pitch and unit heading from a look vector, then delegates to the pitch
     * and heading form.
     */
    public static Vec3 step(Vec3 v, Vec3 look) {
        final double len = look.m_82553_();
        // A zero-length look vector falls back to level flight toward +z instead of dividing by
        // zero.
        if (len < 1.0e-9) return step(v, 0.0, 1.0, 0.0);
        final double ly = Mth.m_14008_(look.f_82480_ / len, -1.0, 1.0);
        final double xRot = -Math.asin(ly);
        final double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // A vertical look has no horizontal heading, so the current horizontal velocity direction
        // is used, and +z if the player is also not moving horizontally.
        if (h < 1.0e-9) {
            final double vh = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
            return vh > 1.0e-9 ? step(v, xRot, v.f_82479_ / vh, v.f_82481_ / vh) : step(v, xRot, 0.0, 1.0);
        }
        return step(v, xRot, look.f_82479_ / h, look.f_82481_ / h);
    }

    /**
     * Models a single rocket boost: the new velocity keeps half the old one and adds 0.85
     * blocks/tick along the look vector. From rest this gives 0.85 blocks/tick, which is 17 m/s
     * along the look.
     */
    public static Vec3 fireworkPush(Vec3 v, double xRotRad, double hx, double hz) {
        final double cos = Math.cos(xRotRad);
        final double lookX = hx * cos;
        final double lookY = -Math.sin(xRotRad);
        final double lookZ = hz * cos;
        return new Vec3(0.5 * v.f_82479_ + 0.85 * lookX,
                0.5 * v.f_82480_ + 0.85 * lookY, 0.5 * v.f_82481_ + 0.85 * lookZ);
    }

    /**
     * Turn response time constant in seconds, chosen so a first-order lag keeps 0.90 of its error
     * each tick: -1 / (20 × ln 0.9) ≈ 0.4746 s.
     */
    private static final double TURN_TAU_S = -1.0 / (MS * Math.log(0.90));

    /**
     * Results of probeFree: the box is clear, the box hits something, or a needed chunk is not
     * loaded.
     */
    private static final int PROBE_FREE = 1;
    private static final int PROBE_BLOCKED = 0;
    private static final int PROBE_UNLOADED = -1;

    /**
     * Corridor lifecycle: SOLVE while the first search runs with nothing shown, GEN for 8 ticks
     * after a fresh publish, LIVE while following, NOPATH when a search ends with an empty live
     * corridor.
     */
    private static final int PH_IDLE = 0;
    private static final int PH_SOLVE = 1;
    private static final int PH_GEN = 2;
    private static final int PH_LIVE = 3;
    private static final int PH_NOPATH = 4;

    /**
     * phaseTicks counts ticks in the current phase; speak promotes GEN to LIVE once it reaches 8.
     */
    private static int phase = PH_IDLE;
    private static int phaseTicks = 0;
    /**
     * True when the running search will replace an existing corridor; it only changes the wording
     * of status text.
     */
    private static boolean recalc = false;
    /**
     * Ticks since start, advanced once per online tick; it ages gates, dates station readings and
     * expires the GlidePath cache.
     */
    private static long clock = 0;

    /**
     * armed turns on after two consecutive dangerNow ticks; safeTicks counts armed ticks without
     * dangerHold and disarms at 60 (3 s).
     */
    private static boolean armed = false;
    private static int armTicks = 0;
    private static int safeTicks = 0;

    /**
     * Ticks the corridor survives after the flight test fails while armed; tick refills it to 12
     * every flying tick.
     */
    private static int flightGrace = 0;

    /**
     * Difficulty parts each lie in [0, 1]: narrowness, time to impact and steering error;
     * difficulty is their maximum, with the steering part counted only while armed.
     */
    private static double diffSqueeze = 0;
    private static double diffImminence = 0;
    private static double diffManeuver = 0;
    private static double difficulty = 0;
    private static double watchFreeR = 8.0;
    private static double watchImpactS = Double.MAX_VALUE;
    /**
     * Seconds of warning needed at the current speed, from requiredLeadS; it is always within [3,
     * 8].
     */
    private static double leadS = 3.0;
    /**
     * dangerNow arms the corridor; dangerHold uses 1.35 times the same thresholds to keep it
     * armed, so it does not drop out as soon as danger eases.
     */
    private static boolean dangerNow = false;
    private static boolean dangerHold = false;
    /**
     * Short reason shown at the end of status lines, from the watch result or from the last
     * resolve trigger.
     */
    private static String diffWhy = "";

    /**
     * After 10 consecutive ticks without any obstacle in the watch, unless endless mode is on,
     * tick drops the corridor or clears the HUD.
     */
    private static boolean obstacleSeen = false;
    private static int openTicks = 0;

    /**
     * Height above ground in blocks, or Double.MAX_VALUE when unknown; aglExact tells whether it
     * came from a ray hit rather than the heightmap estimate.
     */
    private static double aglM = Double.MAX_VALUE;
    private static boolean aglExact = false;
    private static double sinkMs = 0.0;
    /**
     * Last 25 m or 100 m height band; entering a lower band starts a 20-tick callout in
     * aglCallTicks.
     */
    private static int aglBand = Integer.MAX_VALUE;
    private static int aglCallTicks = 0;
    private static boolean aglShow = false;

    /**
     * Copy of Tactician.modFlight() from the latest AGL tick, used to keep the readout cool while
     * level in that mode.
     */
    private static boolean aglModFlight = false;

    /**
     * 160 ticks is 8 s of simulation. s* arrays hold followPath output, w* arrays hold the watch
     * prediction, and warc holds cumulative arc length per watch point.
     */
    private static final int MAXT = GlideStyle.LOOKAHEAD_TICKS;
    private static final double[] sx = new double[MAXT + 1];
    private static final double[] sy = new double[MAXT + 1];
    private static final double[] sz = new double[MAXT + 1];
    private static final double[] svx = new double[MAXT + 1];
    private static final double[] svy = new double[MAXT + 1];
    private static final double[] svz = new double[MAXT + 1];
    private static final double[] wxs = new double[MAXT + 1];
    private static final double[] wys = new double[MAXT + 1];
    private static final double[] wzs = new double[MAXT + 1];
    /**
     * warc[i] is the summed chord length from the start to watch point i, so stations and impact
     * points can be placed by distance.
     */
    private static final double[] warc = new double[MAXT + 1];
    /**
     * Resampled path buffer from resample, spaced 0.9 m apart; publish copies it into a Corridor.
     */
    private static final int QCAP = 336;
    private static final double[] qx = new double[QCAP];
    private static final double[] qy = new double[QCAP];
    private static final double[] qz = new double[QCAP];
    private static final double[] qvx = new double[QCAP];
    private static final double[] qvy = new double[QCAP];
    private static final double[] qvz = new double[QCAP];
    /**
     * qs is the interpolated speed in blocks per tick; qt is the cumulative travel time in seconds
     * to each point.
     */
    private static final double[] qs = new double[QCAP];
    /**
     * qn is the number of filled q entries, at most QCAP.
     */
    private static final double[] qt = new double[QCAP];
    private static int qn = 0;

    private static final int GCAP = 32;
    private static final int PCAP = 384;

    /**
     * A pass-through plane on the path: centre, normal n along the direction of travel, and
     * in-plane unit axes a and b used to draw and score the gate. rad is the drawn radius and
     * freeR the measured clearance; entry is expected speed in m/s, ratio the glide ratio since
     * the previous gate (0 means climbing), tCum the path time, and qIdx the path index.
     */
    private static final class Gate {
        double x, y, z;
        double nx, ny, nz;
        double ax, ay, az;
        double bx, by, bz;
        /**
         * Clamped to [0.3, 3] in growGates; advanceGates and gate drawing both scale by it.
         */
        double rad;
        double freeR;
        boolean tight;
        double entry;
        double ratio;
        double tCum;
        int qIdx;

        /**
         * Clock tick at creation; renderWorld fades the gate in over its first 6 ticks.
         */
        long born;

        /**
         * Copies every field, including born, so gates carried into a spliced corridor do not
         * replay their fade-in.
         */
        void copyFrom(Gate o) {
            x = o.x;
            y = o.y;
            z = o.z;
            nx = o.nx;
            ny = o.ny;
            nz = o.nz;
            ax = o.ax;
            ay = o.ay;
            az = o.az;
            bx = o.bx;
            by = o.by;
            bz = o.bz;
            rad = o.rad;
            freeR = o.freeR;
            tight = o.tight;
            entry = o.entry;
            ratio = o.ratio;
            tCum = o.tCum;
            qIdx = o.qIdx;
            born = o.born;
        }
    }

    /**
     * A timed path plus its gates, stored as fixed arrays that are reused. pHead is the last path
     * point passed, vn the length of the prefix probed clear, and head the first gate not yet
     * crossed. Two instances exist so a new corridor can be built without disturbing the one on
     * screen.
     */
    private static final class Corridor {
        final Gate[] gate = new Gate[GCAP];
        int n = 0;
        /**
         * Gates below head have been crossed; the ones from head to n-1 are still ahead.
         */
        int head = 0;
        final double[] px = new double[PCAP];
        final double[] py = new double[PCAP];
        final double[] pz = new double[PCAP];
        final double[] pvx = new double[PCAP];
        final double[] pvy = new double[PCAP];
        final double[] pvz = new double[PCAP];
        final double[] pt = new double[PCAP];
        int pn = 0;
        /**
         * Invariant kept by advancePath: pHead stays at most pn-2 while the path has two or more
         * points, so one segment always lies ahead.
         */
        int pHead = 0;
        /**
         * Points below vn passed probeFree; growGates only places gates on this verified prefix.
         */
        int vn = 0;
        /**
         * Path index where the next gate will be placed; it advances by 16 points per gate.
         */
        int nextGate = 0;
        double reachM = 0.0;
        /**
         * First path index found blocked, or -1; once set it drives the blocked status and an
         * urgent re-solve.
         */
        int blockedAt = -1;
        /**
         * bestEffort marks a path whose end lies under 40 m horizontally from its anchor;
         * uncharted marks verification that stopped at an unloaded chunk.
         */
        boolean bestEffort = false;
        /**
         * Set by verifyLive on each call, so it reflects only the most recent verification pass.
         */
        boolean uncharted = false;
        int thrustTicks = 0;

        boolean partial = false;
        double pitchDeg = 0.0;
        double yawTargetDeg = 0.0;
        double pitch2Deg = 0.0;
        double yaw2TargetDeg = 0.0;
        /**
         * Path time at which stage-one targets hand over to stage-two targets; Double.MAX_VALUE
         * turns stage one off.
         */
        double holdS = Double.MAX_VALUE;
        int recheck = 0;

        /**
         * Stage one applies only while holdS is finite and the head time is still before it.
         */
        boolean stageOne() {
            return holdS < Double.MAX_VALUE && tNow() < holdS;
        }

        /**
         * Path time at the head, clamping pHead to the last point; an empty path reports 0.
         */
        double tNow() {
            return pn > 0 ? pt[Math.min(pHead, pn - 1)] : 0.0;
        }

        double pitchNow() {
            return stageOne() ? pitchDeg : pitch2Deg;
        }

        double yawNow() {
            return stageOne() ? yawTargetDeg : yaw2TargetDeg;
        }

        /**
         * Allocates every gate slot once, so copyFrom and growGates overwrite slots and never
         * allocate during flight.
         */
        Corridor() {

            for (int i = 0; i < GCAP; i++)
                gate[i] = new Gate();
        }

        /**
         * Resets counters and flags only; array contents and the stage pitch and yaw targets stay,
         * and entries past pn or n are simply ignored.
         */
        void clear() {
            n = 0;
            head = 0;
            pn = 0;
            pHead = 0;
            vn = 0;
            nextGate = 0;
            reachM = 0.0;
            blockedAt = -1;
            bestEffort = false;
            uncharted = false;
            thrustTicks = 0;
            partial = false;
            holdS = Double.MAX_VALUE;
            recheck = 0;
        }

        /**
         * Gates not yet crossed, never negative.
         */
        int remaining() {
            return Math.max(0, n - head);
        }
    }

    /**
     * Double buffer: publish fills draft, then swaps it into live and clears the old live for
     * reuse.
     */
    private static Corridor live = new Corridor();
    private static Corridor draft = new Corridor();

    /**
     * Closest eye distance to the head gate since that gate became head; advanceGates and publish
     * reset it to MAX so a new head starts fresh.
     */
    private static double bestDist = Double.MAX_VALUE;
    private static int shownTicks = 0;
    /**
     * resolveCooldown blocks new searches for a number of ticks after one starts or fails;
     * missTicks rises on a missed gate and falls by one otherwise.
     */
    private static int resolveCooldown = 0;
    /**
     * Requires 3 net ticks of misses before a resolve, so a single bad gate does not trigger one.
     */
    private static int missTicks = 0;
    private static int strayTicks = 0;

    /**
     * State of the running search: the anchor position, velocity and attitude it started from, and
     * what followPath later produces from it.
     */
    private static boolean jobRunning = false;
    private static int jobTicks = 0;
    /**
     * Live path index the new path joins at, or -1 when it starts from the player.
     */
    private static int jobSplice = -1;
    private static double jobAx, jobAy, jobAz, jobAvx, jobAvy, jobAvz, jobAPitch, jobAYaw;
    private static double jobCourseYaw;
    private static double jobAvhMs = 0.0;
    /**
     * Horizontal speed in m/s below which followPath stops when no thrust is left; beginSolve sets
     * it to 85% of the anchor speed, capped at 15.
     */
    private static double jobStallVh = 15.0;

    private static double jobPitchDeg = 0.0;
    private static double jobYawTargetDeg = 0.0;
    private static int jobThrustUsed = 0;

    /**
     * True while the steering target calls for a rocket: thrust is planned and the target pitch is
     * at least 6 degrees nose up.
     */
    private static boolean fwCue = false;

    public static boolean fireworkCue() {
        return fwCue;
    }

    /**
     * Narrowest gate within 80 m whose clearance is under 2.2 m, as a width (twice freeR) and a
     * distance, used for the THRU GAP status.
     */
    private static boolean gapOn = false;
    private static double gapW = 0.0;
    private static double gapD = 0.0;

    /**
     * Clearance stations at fixed arc distances along the watch prediction, filled two per tick in
     * round-robin; staAt records when each was last measured.
     */
    private static final int NSTA = GlideStyle.WATCH_STATION_M.length;
    private static final double[] staR = new double[NSTA];
    private static final long[] staAt = new long[NSTA];
    /**
     * Next station to measure; it wraps modulo NSTA.
     */
    private static int staCursor = 0;

    /**
     * Impact highlight: up to 64 blocks around the predicted hit block, each with a bitmask of
     * exposed faces; mkCore marks the hit block itself.
     */
    private static final int MKCAP = 64;
    private static final int[] mkX = new int[MKCAP];
    private static final int[] mkY = new int[MKCAP];
    private static final int[] mkZ = new int[MKCAP];
    /**
     * Bit 1 is -x, 2 is +x, 4 is -y, 8 is +y, 16 is -z and 32 is +z, matching the face cases in
     * face.
     */
    private static final int[] mkFace = new int[MKCAP];
    private static final boolean[] mkCore = new boolean[MKCAP];
    private static int mkN = 0;
    /**
     * mkHold counts ticks left before the marks vanish; mkAge counts ticks since the last rebuild,
     * and a rebuild is forced at 6.
     */
    private static int mkHold = 0;
    /**
     * mkCx is Integer.MIN_VALUE when there is no current impact block, so any real hit counts as
     * moved.
     */
    private static int mkAge = 0;
    private static int mkCx = Integer.MIN_VALUE, mkCy, mkCz;

    /**
     * hotPath switches rendering to the hot palette when the corridor is blocked, best-effort or
     * the head gate is tight.
     */
    private static boolean warn = false;
    private static boolean hotPath = false;
    private static String status = null;
    private static String command = null;

    private static double ratio = 0.0;
    private static boolean climbing = false;

    private static double curPitchDeg = 0.0;
    private static double curYawDeg = 0.0;

    /**
     * stale holds for 12 ticks after the model's one-tick prediction misses real velocity by more
     * than 0.15 blocks/tick; staleTicks counts how long it has lasted.
     */
    private static boolean stale = false;
    private static int staleTicks = 0;
    /**
     * Velocity from the previous flying tick, or null after a reset so the first tick skips the
     * divergence check.
     */
    private static Vec3 prevVel = null;
    private static int divergeTicks = 0;

    /**
     * True only while unconsumed path points remain and the corridor is armed or still in flight
     * grace.
     */
    public static boolean active() {
        return live.pn > live.pHead && (armed || flightGrace > 0);
    }

    public static String status() {
        return status;
    }

    public static String command() {
        return command;
    }

    public static boolean alert() {
        return warn;
    }

    public static double reach() {
        return live.reachM;
    }

    public static double glideRatio() {
        return ratio;
    }

    public static int gatesRemaining() {
        return live.remaining();
    }

    /**
     * Positive when the target is more nose-down than the current pitch, because positive pitch
     * points down here.
     */
    public static double pitchErrorDeg() {
        return live.pitchNow() - curPitchDeg;
    }

    public static double difficulty() {
        return difficulty;
    }

    public static double corridorRadius() {
        return watchFreeR;
    }

    public static double leadSeconds() {
        return leadS;
    }

    public static double agl() {
        return aglM;
    }

    /**
     * Configured lead multiplier; non-finite or non-positive values mean 1, and others are clamped
     * to [0.5, 2.5].
     */
    private static double leadScale() {
        final float s = HudConfig.get().glideLeadScale;
        if (!Float.isFinite(s) || s <= 0f) return 1.0;
        return Mth.m_14036_(s, 0.5f, 2.5f);
    }

    /**
     * Maps the difficulty setting inversely: 0.34 / clamp(d, 0.10, 0.90), then clamped to [0.38,
     * 3.4]. Examples: d = 0.34 gives 1.0, d = 0.10 gives 3.4, and d = 0.90 gives 0.378, raised to
     * 0.38.
     */
    private static double sensitivity() {
        final double d = HudConfig.get().glideDifficulty;
        if (!Double.isFinite(d) || d <= 0.0) return 1.0;
        return Mth.m_14008_(0.34 / Mth.m_14008_(d, 0.10, 0.90), 0.38, 3.4);
    }

    /**
     * Clearance radius at or below which the watch counts as dangerous: 5.7 m at sensitivity 1,
     * kept within [1.5, 7.9].
     */
    private static double armRadius() {
        return Mth.m_14008_(5.7 * sensitivity(), 1.5, 7.9);
    }

    /**
     * A configured 12 is read as 16, then the count is clamped to 4 to 24 visible gates.
     */
    private static int gateVisible() {
        int cfg = HudConfig.get().glideGateVisible;
        if (cfg == 12) cfg = 16;
        return Mth.m_14045_(cfg, 4, 24);
    }

    /**
     * Path points probed per tick: 48 when the setting is unset or not positive, otherwise capped
     * to 1 to 256.
     */
    private static int verifyBudget() {
        int cfg = HudConfig.get().glideVerifyBudget;
        if (cfg <= 0) cfg = GlideStyle.VERIFY_PER_TICK;
        return Math.max(1, Math.min(cfg, 256));
    }

    /**
     * Turning rate is taken as speed (at least 6 m/s) times 30 degrees per second; need is the
     * time to sweep 10 m laterally at that rate. A 26-step bisection on [0, 8] s then finds t
     * where a lagged response with TURN_TAU_S has covered need. Example: 20 m/s gives a rate of
     * 10.47 and a need of 0.955 s, which solves to about 1.405 s.
     */
    private static double maneuverTimeS(double speedMs) {
        final double rate = Math.max(speedMs, 6.0) * Math.toRadians(30.0);
        final double need = 10.0 / rate;
        double lo = 0, hi = 8;
        for (int i = 0; i < 26; i++) {
            final double t = (lo + hi) * 0.5;
            // Lagged response integral: after t seconds a first-order lag has delivered t - tau(1
            // - e^(-t/tau)) seconds' worth of full-rate turning.
            final double f = t - TURN_TAU_S * (1.0 - Math.exp(-t / TURN_TAU_S));
            if (f < need) lo = t;
            else hi = t;
        }
        return (lo + hi) * 0.5;
    }

    /**
     * Reaction time (0.90 s) plus maneuver time plus margin (0.35 s), times 2.2 and the user
     * scales, clamped to [3, 8] s. Example at 20 m/s with both scales at 1: (0.9 + 1.405 + 0.35) ×
     * 2.2 ≈ 5.84 s.
     */
    private static double requiredLeadS(double speedMs) {
        double t = 0.90 + maneuverTimeS(speedMs) + 0.35;
        t *= 2.2 * sensitivity() * leadScale();
        return Mth.m_14008_(t, 3.0, 8.0);
    }

    /**
     * Per-tick driver. The order matters: difficulty is measured first because it decides arming,
     * live path bookkeeping runs before resolve decisions, a started search is stepped in the same
     * tick, and speak builds text from the final state.
     */
    public static void tick(Minecraft mc) {
        final LocalPlayer pl = mc.f_91074_;
        final ClientLevel w = mc.f_91073_;
        if (pl == null || w == null || !SuperiorHud.isOnline() || !HudConfig.get().glideTunnel) {
            resetAll();
            return;
        }

        // clock advances and the path cache expires before anything reads them this tick.
        clock++;
        GlidePath.expireCache(clock);
        // AGL runs before the flight test so the ground readout also works when the flight test
        // fails.
        tickAgl(w, pl);

        // Corridor logic only runs while this combined player-state test holds.
        final boolean flying = pl.m_21255_() && !pl.m_20069_() && !pl.m_20159_()
                && !pl.m_150110_().f_35935_;
        if (!flying) {
            fadeImpactMarks();

            // An armed corridor survives up to 12 non-flying ticks, so a brief interruption does
            // not force a new search; past that, or when unarmed, everything resets.
            if (armed && flightGrace > 0) {
                flightGrace--;
                return;
            }
            resetCorridor();
            return;
        }
        // Refilled every flying tick, so grace counts only consecutive ticks without flight.
        flightGrace = 12;
        final boolean endless = HudConfig.get().glideEndless;
        if (resolveCooldown > 0) resolveCooldown--;
        // Stops incrementing just below 2^30 so the counter can never overflow.
        if (shownTicks < (1 << 30) - 1) shownTicks++;

        final Vec3 vNow = pl.m_20184_();
        final Vec3 look = pl.m_20252_(1.0f);
        curPitchDeg = pl.m_146909_();
        curYawDeg = pl.m_146908_();
        final Vec3 p0 = pl.m_20182_();

        // Predicts this tick's velocity from last tick's using the current look. A miss beyond
        // 0.15 blocks/tick (3 m/s) marks the model stale for 12 ticks, and each good tick wears
        // one off.
        if (prevVel != null) {
            final Vec3 pred = step(prevVel, look);
            if (pred.m_82554_(vNow) > 0.15)
                divergeTicks = 12;
            else if (divergeTicks > 0) divergeTicks--;
        }
        prevVel = vNow;
        // Flagged ticks can later force a MODEL RESYNC once they pass 60.
        stale = divergeTicks > 0;
        staleTicks = stale ? staleTicks + 1 : 0;

        // Must run before the open-sky and arming checks, which read obstacleSeen, dangerNow and
        // dangerHold set here.
        measureDifficulty(w, pl, p0, vNow, look);
        tickImpactMarks(w);

        // In non-endless mode, ten ticks in a row with no obstacle end the episode; one tick with
        // an obstacle resets the count.
        if (!obstacleSeen && !endless) {
            if (++openTicks >= 10) {
                if (armed) resetCorridor();
                else {
                    phase = PH_IDLE;
                    status = null;
                    command = null;
                    warn = false;
                }
                return;
            }
        } else openTicks = 0;

        // Armed: stays armed while dangerHold holds (or endless mode is on), and disarms after 60
        // calm ticks.
        if (armed) {
            if (dangerHold || endless) safeTicks = 0;
            else if (++safeTicks >= 60) {
                resetCorridor();
                return;
            }
        } else {

            // Unarmed: needs two consecutive dangerNow ticks to arm, which filters single-tick
            // spikes.
            if (dangerNow || endless) armTicks++;
            else armTicks = 0;
            if (armTicks < 2) {
                phase = PH_IDLE;
                status = null;
                command = null;
                warn = false;
                return;
            }
            // Arming starts a fresh search from the player's own state (splice -1) and resets
            // shownTicks, which holds off miss-based resolves for 60 ticks.
            armed = true;
            safeTicks = 0;
            recalc = false;
            shownTicks = 0;
            beginSolve(w, pl, vNow, look, -1);
        }

        String resolveWhy = null;
        fwCue = false;
        // Bookkeeping order: advance the path head, then gates, verify more points, place gates
        // only on verified points, re-probe old points, then aim.
        if (live.pn > 0) {
            advancePath(pl);
            final boolean missed = advanceGates(pl);
            verifyLive(w, pl);
            growGates(w, pl);
            recheckLive(w, pl);
            updateSteering(pl);

            final int remain = live.remaining();
            boolean strayed = false;
            // Strayed means the eye has moved more than 45 m farther from the head gate than its
            // closest approach.
            if (remain > 0) {
                final Gate g = live.gate[live.head];
                final Vec3 eye = pl.m_146892_();
                final double d = Math
                        .sqrt(sq(eye.f_82479_ - g.x) + sq(eye.f_82480_ - g.y) + sq(eye.f_82481_ - g.z));
                if (d < bestDist) bestDist = d;
                else if (d > bestDist + 45.0) strayed = true;
            }
            // Misses decay by one per clean tick instead of resetting, so scattered misses can
            // still add up to 3.
            missTicks = missed ? missTicks + 1 : Math.max(0, missTicks - 1);
            strayTicks = strayed ? strayTicks + 1 : 0;

            // A block ahead within 1.35 leads triggers an urgent resolve even when danger has
            // otherwise eased.
            final boolean blockUrgent = blockAheadS() <= leadS * 1.35;
            // Miss, stray and resync resolves wait until the corridor has been shown for 60 ticks,
            // unless it has no gates at all.
            final boolean mayResolve = shownTicks > 60 || live.n == 0;
            boolean urgent = false;
            if (blockUrgent) {
                resolveWhy = "BLOCKED";
                urgent = true;
            } else if (dangerHold || endless) {
                // Trigger priority: missed gates, then straying, then extending a short fully
                // verified corridor, then a resync after 60 stale ticks.
                if (missTicks >= 3 && mayResolve) resolveWhy = "GATE MISSED";
                else if (strayTicks >= 3 && mayResolve) resolveWhy = "OFF CORRIDOR";
                else if (remain <= 8 && (live.vn >= live.pn || remain == 0))
                    resolveWhy = "EXTEND";
                else if (staleTicks > 60 && mayResolve) {

                    // Clearing staleTicks here means the resync fires at most once per 60 stale
                    // ticks.
                    resolveWhy = "MODEL RESYNC";
                    staleTicks = 0;
                }
            }
            if (resolveWhy != null) {
                missTicks = 0;
                strayTicks = 0;
            }

            // The trigger counters are already cleared above, so a request blocked by a running
            // job or the cooldown has to build up again.
            if (resolveWhy != null && !jobRunning && resolveCooldown == 0) {
                recalc = true;
                int sp;
                // EXTEND joins at the tail so the new path continues the current one; the other
                // triggers join about 1.2 s ahead of the player. Either falls back to -1, which
                // starts from the player.
                if ("EXTEND".equals(resolveWhy)) {
                    sp = tailIndex();
                    if (sp < 0) {
                        sp = spliceIndex(pl);
                    }
                } else sp = spliceIndex(pl);
                beginSolve(w, pl, vNow, look, sp);
                // Urgent re-solves may repeat after 10 ticks, others after 30.
                resolveCooldown = urgent ? 10 : 30;
                diffWhy = resolveWhy;
            }
        } else if (phase == PH_LIVE || phase == PH_GEN || phase == PH_NOPATH) {
            // The live path has been fully consumed, or emptied, after a corridor existed, so a
            // new one is solved from the player's state.
            resolveWhy = "CORRIDOR END";
            if (!jobRunning && resolveCooldown == 0) {
                recalc = false;
                beginSolve(w, pl, vNow, look, -1);
                resolveCooldown = 10;
                diffWhy = resolveWhy;
            }
        }

        // Steps the search that may have been started earlier in this tick.
        if (jobRunning) tickSolve(w, pl);

        phaseTicks++;
        speak(pl, vNow);
    }

    /**
     * Runs only on non-flying ticks; counts the hold down and forgets the marks when it expires.
     */
    private static void fadeImpactMarks() {
        if (mkN == 0 && mkHold <= 0) return;
        if (--mkHold <= 0) {
            mkHold = 0;
            mkN = 0;
            mkCx = Integer.MIN_VALUE;
        }
    }

    /**
     * Full reset, used when the feature cannot run; beyond resetCorridor it clears the AGL
     * readout, the impact marks and the path cache.
     */
    private static void resetAll() {
        resetCorridor();
        aglShow = false;
        aglModFlight = false;
        aglM = Double.MAX_VALUE;
        aglBand = Integer.MAX_VALUE;
        aglCallTicks = 0;
        mkN = 0;
        mkHold = 0;
        mkCx = Integer.MIN_VALUE;
        GlidePath.clearCache();
    }

    /**
     * Drops the corridor and the arming state but leaves the AGL readout, impact marks and
     * GlidePath cache untouched.
     */
    private static void resetCorridor() {
        phase = PH_IDLE;
        phaseTicks = 0;
        recalc = false;
        armed = false;
        armTicks = 0;
        safeTicks = 0;
        flightGrace = 0;
        status = null;
        command = null;
        warn = false;
        hotPath = false;
        ratio = 0.0;
        climbing = false;
        shownTicks = 0;
        stale = false;
        staleTicks = 0;
        live.clear();
        draft.clear();
        jobRunning = false;
        jobTicks = 0;
        gapOn = false;
        openTicks = 0;
        missTicks = 0;
        strayTicks = 0;
        bestDist = Double.MAX_VALUE;
        prevVel = null;
        divergeTicks = 0;
        fwCue = false;
        jobThrustUsed = 0;
        jobPartial = false;
    }

    /**
     * Keeps the ground readout current. sinkMs is computed first and is positive when descending.
     * The readout is shown only while airborne and in a falling state, and it hides itself when
     * the height is unknown.
     */
    private static void tickAgl(ClientLevel w, LocalPlayer pl) {
        final Vec3 v = pl.m_20184_();
        // Always refreshed, even with the readout off, because renderAgl and its time-to-ground
        // line read it.
        sinkMs = -v.f_82480_ * MS;
        if (!HudConfig.get().glideAgl) {
            aglShow = false;
            aglBand = Integer.MAX_VALUE;
            aglCallTicks = 0;
            return;
        }

        // Both tests must pass; otherwise the band is reset to MAX so the next time the readout
        // shows, the first band triggers a callout.
        final boolean airborne = !pl.m_20096_() && !pl.m_20069_() && !pl.m_20159_()
                && !pl.m_150110_().f_35935_;
        aglModFlight = Tactician.modFlight();
        final boolean falling = pl.m_21255_() || aglModFlight
                || Tactician.afterModFlight() && sinkMs > 0.5
                || Tactician.fallDistance(pl) >= 6.0;
        if (!airborne || !falling) {
            aglShow = false;
            aglBand = Integer.MAX_VALUE;
            aglCallTicks = 0;
            return;
        }

        // Casts 64 blocks straight down from 0.3 above the feet, stopping at fluids as well as
        // blocks.
        final Vec3 from = pl.m_20182_().m_82520_(0.0, 0.3, 0.0);
        final Vec3 to = from.m_82520_(0.0, -64.0, 0.0);
        final BlockHitResult rc = w.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, pl));
        if (rc != null && rc.m_6662_() == HitResult.Type.BLOCK) {
            aglM = from.f_82480_ - rc.m_82450_().f_82480_;
            aglExact = true;
        } else {
            // On a miss the ground is more than 64 blocks down, so the heightmap estimate is
            // clamped to [64, 512] to stay consistent with the ray; an unloaded column gives MAX.
            aglExact = false;
            int top = topAt(w, from.f_82479_, from.f_82481_);
            if (top == Integer.MIN_VALUE) aglM = Double.MAX_VALUE;
            else {
                final double d = from.f_82480_ - top;
                aglM = Math.min(Math.max(d, 64.0), 512.0);
            }
        }
        if (aglM == Double.MAX_VALUE) {
            aglShow = false;
            return;
        }

        // Bands are 25 m below 100 m and 100 m above. Example: going from 74 m (band 2) to 49 m
        // (band 1) starts a 20-tick callout.
        final double bandM = aglM < 100.0 ? 25.0 : 100.0;
        final int band = (int) Math.floor(aglM / bandM);
        if (band < aglBand) aglCallTicks = 20;
        aglBand = band;
        if (aglCallTicks > 0) aglCallTicks--;
        // Always shown under 60 m; above that, only during a callout.
        aglShow = aglCallTicks > 0 || aglM < 60.0;
    }

    /**
     * Simulates the current attitude forward, finds the first collision along it and the tightest
     * clearance near it, and turns these into difficulty, danger flags, obstacleSeen and diffWhy.
     */
    private static void measureDifficulty(ClientLevel w, LocalPlayer pl, Vec3 p0, Vec3 v0,
            Vec3 look) {

        // The heading comes from the look vector, or from yaw as (-sin, cos) when looking straight
        // up or down; step uses the same convention.
        final double lh = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        final double hx, hz;
        if (lh > 1.0e-6) {
            hx = look.f_82479_ / lh;
            hz = look.f_82481_ / lh;
        } else {
            final double yr = Math.toRadians(curYawDeg);
            hx = -Math.sin(yr);
            hz = Math.cos(yr);
        }
        // The watch holds the current pitch and heading for the whole prediction, so it shows
        // where the player goes if they do nothing.
        final int n = integrateWatch(w, p0, v0, Math.toRadians(curPitchDeg), hx, hz);

        final double speedMs = v0.m_82553_() * MS;
        leadS = requiredLeadS(speedMs);

        double hitS = Double.MAX_VALUE;
        BlockPos hitAt = null;
        double clearArc = n > 0 ? warc[n - 1] : 0.0;

        // Ray casts are batched: chords run from the last cast point and are cast once 16 m of arc
        // has built up, or at the final point, all 0.3 above the predicted feet.
        double lastX = p0.f_82479_, lastY = p0.f_82480_ + 0.3, lastZ = p0.f_82481_;
        int lastIdx = -1;
        double acc = 0.0;
        for (int i = 0; i < n; i++) {
            double cx = wxs[i], cy = wys[i] + 0.3, cz = wzs[i];
            acc += Math.sqrt(sq(cx - lastX) + sq(cy - lastY) + sq(cz - lastZ));
            final boolean last = i == n - 1;
            if (acc < 16.0 && !last) continue;
            final Vec3 a = new Vec3(lastX, lastY, lastZ);
            final Vec3 b = new Vec3(cx, cy, cz);
            final BlockHitResult rc = w.m_45547_(new ClipContext(a, b,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
            if (rc != null && rc.m_6662_() == HitResult.Type.BLOCK) {
                final double segLen = a.m_82554_(b);
                final double u = segLen > 1.0e-6 ? Mth
                        .m_14008_(a.m_82554_(rc.m_82450_()) / segLen, 0.0, 1.0) : 0.0;
                // Interpolates the hit tick between the cast endpoints. Example: lastIdx 7, i =
                // 15, hit halfway along gives t0 = 8 and tickF = 11.5, which is 0.575 s.
                final double t0 = lastIdx + 1;
                final double tickF = t0 + (i - t0) * u;
                hitS = Math.max(0.0, tickF / MS);
                hitAt = rc.m_82425_();

                // Cuts the clear arc back to the hit point, so stations past the impact report
                // open instead of probing through the wall.
                clearArc = warc[i] - (1.0 - u) * (warc[i] - (lastIdx >= 0 ? warc[lastIdx] : 0.0));
                break;
            }
            acc = 0.0;
            lastX = cx;
            lastY = cy;
            lastZ = cz;
            lastIdx = i;
        }
        watchImpactS = hitS;
        // Imminence falls linearly from 1 at contact to 0 at 6 s; a hit at 1.5 s gives 0.75.
        diffImminence = hitS < Double.MAX_VALUE
                ? Mth.m_14008_(1.0 - (hitS / 6.0), 0.0, 1.0)
                : 0.0;

        // Impact marks are requested only for hits within 4.5 s, and only when the setting is on.
        if (HudConfig.get().glideImpactPaint && hitS <= 4.5 && hitAt != null) markImpactAt(hitAt);

        measureStations(w, pl, n, clearArc);
        // Only readings taken in the last 16 ticks count; with none, 8 m (open) applies.
        double minFree = 8.0;
        for (int i = 0; i < NSTA; i++) {
            if (staAt[i] > 0 && clock - staAt[i] <= GlideStyle.WATCH_STATION_TTL && staR[i] < minFree) minFree = staR[i];
        }
        watchFreeR = minFree;
        // Squeeze is 0 at 8 m of clearance and reaches 1 at 1.2 m; 4.6 m gives 0.5.
        diffSqueeze = Mth.m_14008_((8.0 - minFree) / 6.8, 0.0, 1.0);

        // Steering error scaled so 25 degrees of pitch or 45 degrees of yaw is full difficulty.
        if (live.pn > 0) {
            final double dp = Math.abs(live.pitchNow() - curPitchDeg) / 25.0;
            final double dy = Math.abs(Mth.m_14175_(live.yawNow() - curYawDeg)) / 45.0;
            diffManeuver = Mth.m_14008_(Math.max(dp, dy), 0.0, 1.0);
        } else diffManeuver = 0.0;

        // Steering error counts only while armed, so an unarmed player is not flagged for ignoring
        // a path.
        difficulty = Math.max(diffSqueeze, diffImminence);
        if (armed) {
            difficulty = Math.max(difficulty, diffManeuver);
        }

        final double rArm = armRadius();
        // Example with a 5.84 s lead and a 5.7 m radius: arm when impact is within 5.84 s or
        // clearance is 5.7 m or less; stay armed until impact exceeds 7.88 s and clearance exceeds
        // 7.695 m.
        dangerNow = watchImpactS <= leadS || watchFreeR <= rArm;
        dangerHold = watchImpactS <= leadS * 1.35 || watchFreeR <= rArm * 1.35;

        // Any predicted impact, any clearance below 8 m, or a blocked corridor ahead counts as
        // seeing an obstacle.
        obstacleSeen = watchImpactS < Double.MAX_VALUE || watchFreeR < 8.0
                || blockAheadS() <= leadS * 1.35;

        // The reason follows whichever part dominates: impact when imminence is at least the
        // squeeze, otherwise tightness, then steering error, otherwise CLEAR.
        if (watchImpactS < Double.MAX_VALUE && diffImminence >= diffSqueeze)
            diffWhy = String.format("IMPACT %.1fS", watchImpactS);
        else if (diffSqueeze > 0.0)
            diffWhy = String.format("TIGHT %.1fM", minFree);
        else if (armed && diffManeuver > 0.0)
            diffWhy = "MANEUVER";
        else diffWhy = "CLEAR";
    }

    /**
     * Refreshes two stations per tick, so each station is re-measured every NSTA/2 ticks. Each
     * station finds the watch point at its arc distance and measures clearance across the
     * direction of travel there.
     */
    private static void measureStations(ClientLevel w, LocalPlayer pl, int n, double clearArc) {
        if (n < 2) return;
        for (int k = 0; k < 2; k++) {
            final int s = staCursor;
            // The cursor wraps so all stations are refreshed in turn.
            staCursor = (staCursor + 1) % NSTA;
            final double want = GlideStyle.WATCH_STATION_M[s];
            staAt[s] = clock;
            // Stations beyond the impact cut or beyond the simulated arc report 8 m, meaning open,
            // and still get a fresh timestamp.
            if (want > clearArc || want > warc[n - 1]) {
                staR[s] = 8.0;
                continue;
            }
            // Starting at 1 guarantees a previous point for the direction, and the loop never
            // passes the second-to-last point.
            int idx = 1;
            while (idx < n - 1 && warc[idx] < want) idx++;
            final double cx = wxs[idx], cy = wys[idx] + 0.3, cz = wzs[idx];
            final double dx = cx - wxs[idx - 1], dy = cy - (wys[idx - 1] + 0.3),
                    dz = cz - wzs[idx - 1];
            final double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl < 1.0e-6) {
                staR[s] = 8.0;
                continue;
            }
            // The direction is the chord from the previous watch point, normalised.
            staR[s] = clearanceRadius(w, pl, cx, cy, cz, dx / dl, dy / dl, dz / dl);
        }
    }

    /**
     * Returns the smallest distance at which 12 rays, fanned around the plane perpendicular to n,
     * hit a collider, up to 16 m. Example with the downward factor: a ray straight down that hits
     * at 3 m counts as 3 × 2.2 = 6.6 m.
     */
    private static double clearanceRadius(ClientLevel w, LocalPlayer pl, double cx, double cy,
            double cz, double nx, double ny, double nz) {
        double ux, uy, uz;
        // Builds the in-plane axes from the cross product with world up, switching to +z when n is
        // near vertical so the cross product does not vanish.
        if (Math.abs(ny) > 0.9) {
            ux = 0;
            uy = 0;
            uz = 1;
        } else {
            ux = 0;
            uy = 1;
            uz = 0;
        }
        double ax = ny * uz - nz * uy, ay = nz * ux - nx * uz, az = nx * uy - ny * ux;
        final double al = Math.sqrt(ax * ax + ay * ay + az * az);
        if (al < 1.0e-6) return 16.0;
        ax /= al;
        ay /= al;
        az /= al;
        double bx = ny * az - nz * ay, by = nz * ax - nx * az, bz = nx * ay - ny * ax;
        final double bl = Math.sqrt(bx * bx + by * by + bz * bz);
        if (bl < 1.0e-6) return 16.0;
        bx /= bl;
        by /= bl;
        bz /= bl;
        final Vec3 from = new Vec3(cx, cy, cz);
        final double maxR = 16.0;
        double best = maxR;
        // Twelve rays, 30 degrees apart, starting along axis a.
        final int spokes = 12;
        for (int k = 0; k < spokes; k++) {
            final double a = 2.0 * Math.PI * k / spokes;
            final double c = Math.cos(a), s = Math.sin(a);

            final double dx = ax * c + bx * s, dy = ay * c + by * s, dz = az * c + bz * s;
            final Vec3 to = from.m_82520_(dx * maxR, dy * maxR, dz * maxR);
            final BlockHitResult rc = w.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
            if (rc != null && rc.m_6662_() == HitResult.Type.BLOCK) {
                // downward spokes count as roomier than they are
                final double down = Math.max(0.0, -dy);
                final double d = from.m_82554_(rc.m_82450_()) * (1.0 + down * (GlideStyle.DOWN_LENIENCY - 1.0));
                if (d < best) best = d;
            }
        }
        return Math.min(best, maxR);
    }

    /**
     * Chooses the search anchor: a live path point at the splice, with the live targets as the
     * starting attitude, or otherwise the player's position, velocity and view. It then starts a
     * GlidePath job there.
     */
    private static void beginSolve(ClientLevel w, LocalPlayer pl, Vec3 vNow, Vec3 look,
            int splice) {
        jobSplice = splice;
        // An out-of-range splice falls through to the player anchor and is recorded as -1.
        if (splice >= 0 && splice < live.pn) {
            jobAx = live.px[splice];
            jobAy = live.py[splice];
            jobAz = live.pz[splice];
            jobAvx = live.pvx[splice];
            jobAvy = live.pvy[splice];
            jobAvz = live.pvz[splice];

            jobAPitch = live.pitchDeg;
            jobAYaw = live.yawTargetDeg;
        } else {
            jobSplice = -1;
            final Vec3 p = pl.m_20182_();
            jobAx = p.f_82479_;
            jobAy = p.f_82480_;
            jobAz = p.f_82481_;
            jobAvx = vNow.f_82479_;
            jobAvy = vNow.f_82480_;
            jobAvz = vNow.f_82481_;
            jobAPitch = curPitchDeg;
            jobAYaw = curYawDeg;
        }

        // Course yaw follows the same convention as the heading: velocity (0, 0, 1) gives 0
        // degrees and (1, 0, 0) gives -90. Near-zero horizontal speed uses the anchor yaw instead.
        final double vh = Math.sqrt(jobAvx * jobAvx + jobAvz * jobAvz);
        if (vh > 1.0e-4) jobCourseYaw = -Math.toDegrees(Math.atan2(jobAvx, jobAvz));
        else jobCourseYaw = jobAYaw;
        jobAvhMs = vh * MS;
        // Example: an anchor at 12 m/s horizontal stalls below 10.2 m/s; anything above 17.6 m/s
        // is capped at a 15 m/s threshold.
        jobStallVh = Math.min(15.0, jobAvhMs * 0.85);

        jobTicks = 0;
        GlidePath.begin(w, pl, jobAx, jobAy, jobAz, jobCourseYaw);
        // state 1: search still running
        jobRunning = GlidePath.state() == 1;
        if (!jobRunning) {
            resolveCooldown = Math.max(resolveCooldown, 20);
            return;
        }
        // The first search shows SOLVE; re-solves during GEN or LIVE keep the current corridor and
        // phase on screen.
        if (phase != PH_LIVE && phase != PH_GEN) {
            phase = PH_SOLVE;
            phaseTicks = 0;
        }
    }

    /**
     * Index of the last verified point, kept at least two points before the end and strictly ahead
     * of the head; -1 otherwise. Example: pn 100 and vn 60 give 59.
     */
    private static int tailIndex() {
        if (live.pn < 3) return -1;
        // Capping at vn-1 makes the spliced prefix consist only of probed points.
        int k = Math.min(live.pn - 2, live.vn - 1);
        return k > live.pHead ? k : -1;
    }

    /**
     * Returns the first path point about 1.2 s of path time past the head, limited to the verified
     * prefix, or -1. Either way the result is strictly ahead of the head, so the player does not
     * have to fly the new path from behind.
     */
    private static int spliceIndex(LocalPlayer pl) {
        if (live.pn < 3 || live.pHead >= live.pn - 2) return -1;
        final Vec3 p = pl.m_20182_();
        final int h = live.pHead;
        final double dev = Math.sqrt(sq(p.f_82479_ - live.px[h]) + sq(p.f_82480_ - live.py[h])
                + sq(p.f_82481_ - live.pz[h]));
        // If the player is more than 12 m from the head point, the old path no longer describes
        // them, so the search starts from the player instead.
        if (dev > 12.0) return -1;

        final double t0 = live.pt[h];
        int k = h;
        // The loop stops at pn-2, so the splice leaves at least one point after it.
        while (k < live.pn - 2 && live.pt[k] - t0 < 1.2)
            k++;
        // An unverified splice point is pulled back to the last verified point, but never behind
        // the head.
        if (k > live.vn - 1) k = Math.max(h, live.vn - 1);
        return k > h ? k : -1;
    }

    /**
     * Steps the running search with a budget of 900 per tick. After 24 ticks it forces an abort,
     * which can still report a usable path. Any result other than a path leaves the live corridor
     * in place and applies a 20-tick cooldown.
     */
    private static void tickSolve(ClientLevel w, LocalPlayer pl) {
        jobTicks++;
        int st = GlidePath.step(w, pl, 900);
        // 1: still running, 2: finished with a path
        if (st == 1) {

            // Before the 24-tick limit a running job simply continues next tick.
            if (jobTicks < 24) return;

            st = GlidePath.abort(w, pl);
        }
        jobRunning = false;
        if (st != 2) {

            // NOPATH is shown only when there is no older corridor to keep following.
            if (live.pn == 0) {
                phase = PH_NOPATH;
                phaseTicks = 0;
            }
            resolveCooldown = Math.max(resolveCooldown, 20);
            return;
        }
        finishSolve(w);
    }

    /**
     * Turns the finished search into a corridor: fly the model along it, resample, then publish.
     * Fewer than 8 flown ticks or fewer than 4 resampled points count as failure, with the same
     * 20-tick cooldown.
     */
    private static void finishSolve(ClientLevel w) {
        final int n = followPath(w);
        if (n < 8) {
            if (live.pn == 0) {
                phase = PH_NOPATH;
                phaseTicks = 0;
            }
            resolveCooldown = Math.max(resolveCooldown, 20);
            return;
        }
        resample(n);
        if (qn < 4) {
            resolveCooldown = Math.max(resolveCooldown, 20);
            return;
        }
        jobPitchDeg = Double.isNaN(followPitch0) ? 0.0 : followPitch0;
        jobYawTargetDeg = Mth.m_14175_(Double.isNaN(followYaw0) ? jobCourseYaw : followYaw0);
        // Horizontal distance from the anchor to the resampled end; under 40 m publishes the
        // corridor as best effort.
        final double reach = Math.hypot(qx[qn - 1] - jobAx, qz[qn - 1] - jobAz);

        // Set before publish because publish copies it into the draft's partial flag.
        jobPartial = !GlidePath.reachedGoal();
        publish(reach < 40.0);
    }

    private static boolean jobPartial = false;
    private static double followPitch0 = Double.NaN;
    private static double followYaw0 = Double.NaN;

    /**
     * Flies step along the GlidePath polyline for up to 160 ticks and writes each tick's position
     * and velocity to the s arrays. Each tick it projects onto the current segment and aims 18 m
     * ahead along the polyline. Pitch changes at most 9 degrees and yaw at most 12 degrees per
     * tick. Rockets fire while thrust remains and pitch is at least 6 degrees nose up.
     */
    private static int followPath(ClientLevel w) {
        final int pn = GlidePath.outN();
        followPitch0 = Double.NaN;
        followYaw0 = Double.NaN;
        if (pn < 2) return 0;
        double x = jobAx, y = jobAy, z = jobAz;
        Vec3 v = new Vec3(jobAvx, jobAvy, jobAvz);
        double pitch = jobAPitch, yaw = jobAYaw;
        int seg = 0;
        int n = 0;
        // Flight stops when the simulated y drops below one block above this level.
        final int bottom = w.m_141937_();
        final double pr = 9.0, lr = 12.0;

        // jobThrustUsed ends up as the number of ticks that actually used fireworkPush, later
        // reported as BOOST.
        int thrustLeft = GlidePath.thrustTicks();
        jobThrustUsed = 0;

        // Nose-up limit: 32 degrees when rockets are available, only 3 degrees otherwise, since
        // unpowered climbing bleeds speed.
        final double pitchFloor = thrustLeft > 0 ? -32.0 : -3.0;
        int tailTicks = 0;
        for (int i = 0; i < MAXT; i++) {

            // Skips segments already passed (projection 1 or more) but always leaves the last
            // segment current.
            while (seg < pn - 2 && segParam(x, y, z, seg) >= 1.0)
                seg++;
            final double t = Mth.m_14008_(segParam(x, y, z, seg), 0.0, 1.0);
            final double fx = GlidePath.outX(seg) + (GlidePath.outX(seg + 1) - GlidePath.outX(seg)) * t;
            final double fy = GlidePath.outY(seg) + (GlidePath.outY(seg + 1) - GlidePath.outY(seg)) * t;
            final double fz = GlidePath.outZ(seg) + (GlidePath.outZ(seg + 1) - GlidePath.outZ(seg)) * t;

            // Leaving the polyline by more than 7 m ends the flight; the model has stopped
            // following the found route.
            if (sq(x - fx) + sq(y - fy) + sq(z - fz) > sq(7.0)) break;

            // The aim point is 18 m of polyline length ahead of the projected foot, found by
            // walking segment lengths.
            final double want = 18.0;
            double acc = 0.0, cx = fx, cy = fy, cz = fz;
            double tx = 0.0, ty = 0.0, tz = 0.0;
            boolean found = false;
            boolean tailAim = false;
            for (int j = seg; j < pn - 1; j++) {
                final double bx = GlidePath.outX(j + 1), by = GlidePath.outY(j + 1), bz = GlidePath.outZ(j + 1);
                final double sel = Math.sqrt(sq(bx - cx) + sq(by - cy) + sq(bz - cz));
                if (acc + sel >= want) {
                    final double u = sel > 1.0e-9 ? (want - acc) / sel : 1.0;
                    tx = cx + (bx - cx) * u;
                    ty = cy + (by - cy) * u;
                    tz = cz + (bz - cz) * u;
                    found = true;
                    break;
                }
                acc += sel;
                cx = bx;
                cy = by;
                cz = bz;
            }
            // When the polyline ends within 18 m: at 9 m or more the end point becomes the aim;
            // under 9 m the last segment's direction is held with a calibrated minimum-sink pitch,
            // for at most 40 ticks.
            if (!found) {
                if (acc < 9.0) {
                    if (tailTicks++ >= 40) break;
                    tailAim = true;
                } else {
                    tx = cx;
                    ty = cy;
                    tz = cz;
                }
            }

            double yawT, pitchT;
            // Tail mode aims in yaw only; pitch comes from sinkPitchDeg applied to
            // GlidePath.minSink(), clamped to the floor and 55 degrees.
            if (tailAim) {
                final double ex = GlidePath.outX(pn - 1) - GlidePath.outX(pn - 2);
                final double ez = GlidePath.outZ(pn - 1) - GlidePath.outZ(pn - 2);
                if (Math.hypot(ex, ez) < 1.0e-6) break;
                yawT = -Math.toDegrees(Math.atan2(ex, ez));
                pitchT = Mth.m_14008_(sinkPitchDeg(GlidePath.minSink()), pitchFloor, 55.0);
            } else {
                final double ddx = tx - x, ddy = ty - y, ddz = tz - z;
                final double len = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                if (len < 1.0e-6) break;
                yawT = -Math.toDegrees(Math.atan2(ddx, ddz));
                pitchT = Mth.m_14008_(
                        Math.toDegrees(-Math.asin(Mth.m_14008_(ddy / len, -1.0, 1.0))),
                        pitchFloor, 55.0);
                // The geometric pitch to the aim point goes through calibratePitch, so descents
                // use the calibrated pitch for that slope rather than the raw angle.
                pitchT = Mth.m_14008_(calibratePitch(pitchT), pitchFloor, 55.0);
            }

            // The first tick's targets become the corridor's initial steering targets in
            // finishSolve.
            if (i == 0) {
                followYaw0 = yawT;
                followPitch0 = pitchT;
            }
            // Rate limits: a 20-degree pitch error closes in three ticks (9, 9, 2).
            final double dp = pitchT - pitch;
            pitch += Math.abs(dp) <= pr ? dp : Math.signum(dp) * pr;
            final double dyw = Mth.m_14175_(yawT - yaw);
            yaw += Math.abs(dyw) <= lr ? dyw : Math.signum(dyw) * lr;
            final double yr = Math.toRadians(yaw);
            // The rocket push is applied before the glide step in the same tick, as the planned
            // thrust.
            if (thrustLeft > 0 && pitch <= -6.0) {
                v = fireworkPush(v, Math.toRadians(pitch), -Math.sin(yr), Math.cos(yr));
                thrustLeft--;
                jobThrustUsed++;
            }
            v = step(v, Math.toRadians(pitch), -Math.sin(yr), Math.cos(yr));
            x += v.f_82479_;
            y += v.f_82480_;
            z += v.f_82481_;
            sx[n] = x;
            sy[n] = y;
            sz[n] = z;
            svx[n] = v.f_82479_;
            svy[n] = v.f_82480_;
            svz[n] = v.f_82481_;
            n++;
            // The point below the floor is still recorded before stopping.
            if (y < bottom + 1) break;

            // Without thrust, the path ends once horizontal speed falls below the stall threshold,
            // so the corridor never plans a stall.
            if (thrustLeft <= 0 && Math.hypot(v.f_82479_, v.f_82481_) * MS < jobStallVh) break;
        }
        return n;
    }

    /**
     * Piecewise-linear lookup of pitch against the GlideStyle calibration tables, which must be
     * sorted by ratio. Values at or below the first entry return the first pitch; values past the
     * last return 55.
     */
    private static double sinkPitchDeg(double ratio) {
        final double[] r = GlideStyle.PATH_PITCH_CAL_RATIO;
        final double[] d = GlideStyle.PATH_PITCH_CAL_DEG;
        if (ratio <= r[0]) return d[0];
        for (int i = 1; i < r.length; i++) {
            if (ratio <= r[i]) {
                final double t = (ratio - r[i - 1]) / (r[i] - r[i - 1]);
                return d[i - 1] + t * (d[i] - d[i - 1]);
            }
        }
        // Values above the table's last ratio saturate at the pitch ceiling used elsewhere.
        return 55.0;
    }

    /**
     * Level and nose-up angles pass through unchanged. A nose-down angle is converted to drop per
     * horizontal run (tan; 10 degrees gives 0.176) and looked up in the calibration table.
     */
    private static double calibratePitch(double geoDeg) {

        if (geoDeg <= 0.0) return geoDeg;
        return sinkPitchDeg(Math.tan(Math.toRadians(geoDeg)));
    }

    /**
     * Projection parameter of a point onto the segment from seg to seg+1: 0 at the start, 1 at the
     * end, not clamped.
     */
    private static double segParam(double x, double y, double z, int seg) {
        final double ax0 = GlidePath.outX(seg), ay0 = GlidePath.outY(seg), az0 = GlidePath.outZ(seg);
        final double dx = GlidePath.outX(seg + 1) - ax0;
        final double dy = GlidePath.outY(seg + 1) - ay0;
        final double dz = GlidePath.outZ(seg + 1) - az0;
        final double d2 = dx * dx + dy * dy + dz * dz;
        // A zero-length segment reports 1 so the walk in followPath moves past it.
        if (d2 < 1.0e-9) return 1.0;
        return ((x - ax0) * dx + (y - ay0) * dy + (z - az0) * dz) / d2;
    }

    /**
     * Re-aims the live targets every tick at the path point about 18 m of path length past the
     * head, measured from the eye. Both stage targets are set equal and holdS is cleared.
     */
    private static void updateSteering(LocalPlayer pl) {
        if (live.pn < 2) return;
        final Vec3 e = pl.m_146892_();
        final int last = live.pn - 1;
        int i = Mth.m_14045_(live.pHead, 0, last);
        double acc = 0.0;
        // Walks whole segments until 18 m is reached, so the aim point can overshoot by up to one
        // segment.
        while (i < last && acc < 18.0) {
            acc += Math.sqrt(sq(live.px[i + 1] - live.px[i]) + sq(live.py[i + 1] - live.py[i])
                    + sq(live.pz[i + 1] - live.pz[i]));
            i++;
        }
        // The +0.4 matches the height of gate centres above path points, so steering aims through
        // the gates.
        final double ddx = live.px[i] - e.f_82479_, ddy = live.py[i] + 0.4 - e.f_82480_, ddz = live.pz[i]
                - e.f_82481_;
        final double len = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        if (len < 1.0e-3) return;
        live.yawTargetDeg = Mth.m_14175_(-Math.toDegrees(Math.atan2(ddx, ddz)));
        // Same nose-up floors as followPath: 32 degrees with planned thrust, otherwise 3.
        final double floor = live.thrustTicks > 0 ? -32.0 : -3.0;
        live.pitchDeg = Mth.m_14008_(calibratePitch(Mth.m_14008_(
                Math.toDegrees(-Math.asin(Mth.m_14008_(ddy / len, -1.0, 1.0))), floor, 55.0)),
                floor, 55.0);

        // Recomputed every steering update, so the firework cue drops as soon as the target pitch
        // falls back.
        fwCue = live.thrustTicks > 0 && live.pitchDeg <= -6.0;

        // Keeping both stages identical means pitchNow and yawNow return the same values whichever
        // stage applies.
        live.yaw2TargetDeg = live.yawTargetDeg;
        live.pitch2Deg = live.pitchDeg;
        live.holdS = Double.MAX_VALUE;
    }

    /**
     * Predicts the next up to 160 ticks at a fixed attitude, without collision checks, and returns
     * the count. warc accumulates the chord length between successive points.
     */
    private static int integrateWatch(ClientLevel w, Vec3 p0, Vec3 v0, double pitchRad, double hx,
            double hz) {
        double x = p0.f_82479_, y = p0.f_82480_, z = p0.f_82481_;
        Vec3 v = v0;
        int n = 0;
        final int bottom = w.m_141937_();
        double arc = 0.0, lx = x, ly = y, lz = z;
        // Stops early one block above the world bottom; collisions are left to measureDifficulty.
        for (int i = 0; i < MAXT; i++) {
            v = step(v, pitchRad, hx, hz);
            x += v.f_82479_;
            y += v.f_82480_;
            z += v.f_82481_;
            arc += Math.sqrt(sq(x - lx) + sq(y - ly) + sq(z - lz));
            lx = x;
            ly = y;
            lz = z;
            wxs[n] = x;
            wys[n] = y;
            wzs[n] = z;
            warc[n] = arc;
            n++;
            if (y < bottom + 1) break;
        }
        return n;
    }

    /**
     * Converts per-tick positions into points every 0.9 m of chord length, starting from the
     * anchor, carrying leftover distance across ticks. Velocity and speed are interpolated
     * linearly, and time adds 0.9 m divided by the local speed. Example: a 2.0 m tick emits points
     * at 0.9 and 1.8 and carries 0.2, so the next point lands 0.7 m into the following tick.
     */
    private static void resample(int n) {
        qn = 0;
        double px = jobAx, py = jobAy, pz = jobAz, carry = 0.0;
        double vx = jobAvx, vy = jobAvy, vz = jobAvz;
        double spd = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double tcum = 0.0;
        for (int i = 0; i < n && qn < QCAP; i++) {
            final double cx = sx[i], cy = sy[i], cz = sz[i];
            final double dx = cx - px, dy = cy - py, dz = cz - pz;
            final double seg = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length steps are skipped; the carry and the previous point stay as they were.
            if (seg < 1.0e-9) continue;
            final double nvx = svx[i], nvy = svy[i], nvz = svz[i];
            final double nspd = Math.sqrt(nvx * nvx + nvy * nvy + nvz * nvz);
            // The first sample in a segment finishes the 0.9 m spacing left over from the previous
            // segment.
            double t = 0.9 - carry;
            while (t <= seg && qn < QCAP) {
                final double u = t / seg;
                qx[qn] = px + dx * u;
                qy[qn] = py + dy * u;
                qz[qn] = pz + dz * u;
                qvx[qn] = vx + (nvx - vx) * u;
                qvy[qn] = vy + (nvy - vy) * u;
                qvz[qn] = vz + (nvz - vz) * u;
                final double s = spd + (nspd - spd) * u;
                qs[qn] = s;
                // Speed is floored at 0.05 blocks/tick (1 m/s) so a near-stop cannot add unbounded
                // time. At 1.0 blocks/tick each point adds 0.045 s.
                tcum += 0.9 / (Math.max(s, 0.05) * MS);
                qt[qn] = tcum;
                qn++;
                t += 0.9;
            }
            // t has overshot by one step when the loop exits; the remainder past the last emitted
            // point carries into the next segment.
            carry = seg - (t - 0.9);
            px = cx;
            py = cy;
            pz = cz;
            vx = nvx;
            vy = nvy;
            vz = nvz;
            spd = nspd;
        }
    }

    /**
     * Tests a 1.6 m cube centred 0.3 above the given foot height. It reports UNLOADED when any of
     * the chunks under its corners or centre is not loaded, BLOCKED when the level's box test
     * fails or any block the cube touches fails the per-block state check, and FREE otherwise.
     */
    private static int probeFree(ClientLevel w, LocalPlayer pl, double x, double yFoot,
            double z) {
        final int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        final double h = 0.8;

        // Checking loaded chunks first means an unloaded area is never mistaken for free or
        // blocked.
        if (!w.m_7232_((int) Math.floor(x - h) >> 4, (int) Math.floor(z - h) >> 4)
                || !w.m_7232_((int) Math.floor(x + h) >> 4, (int) Math.floor(z + h) >> 4)
                || !w.m_7232_(bx >> 4, bz >> 4))
            return PROBE_UNLOADED;
        // Shifted up 0.3, the same offset the watch rays use, so probes and rays sample the same
        // height.
        final double cy = yFoot + 0.3;
        final AABB box = new AABB(x - h, cy - h, z - h, x + h, cy + h, z + h);
        if (!w.m_45756_(pl, box)) return PROBE_BLOCKED;
        final int y0 = Mth.m_14107_(cy - h), y1 = Mth.m_14107_(cy + h);
        final int x0 = Mth.m_14107_(x - h), x1 = Mth.m_14107_(x + h);
        final int z0 = Mth.m_14107_(z - h), z1 = Mth.m_14107_(z + h);
        // A second pass over every block cell the cube touches, since the box test alone does not
        // cover this per-block state.
        for (int ix = x0; ix <= x1; ix++)
            for (int iy = y0; iy <= y1; iy++)
                for (int iz = z0; iz <= z1; iz++)
                    if (!w.m_6425_(PROBE_POS.m_122178_(ix, iy, iz)).m_76178_()) return PROBE_BLOCKED;
        return PROBE_FREE;
    }

    /**
     * One mutable position reused by every probe to avoid allocating per block.
     */
    private static final BlockPos.MutableBlockPos PROBE_POS = new BlockPos.MutableBlockPos();

    /**
     * Like clearanceRadius but without the downward weighting. Each ray is cast only as far as the
     * best distance found so far, so later rays are shorter; the result is at most maxR.
     */
    private static double freeRadius(ClientLevel w, LocalPlayer pl, double cx, double cy,
            double cz, double ax, double ay, double az, double bx, double by, double bz,
            int spokes, double maxR) {
        final Vec3 from = new Vec3(cx, cy, cz);
        double best = maxR;
        for (int k = 0; k < spokes; k++) {
            final double a = 2.0 * Math.PI * k / spokes;
            final double c = Math.cos(a), s = Math.sin(a);
            final double dx = ax * c + bx * s, dy = ay * c + by * s, dz = az * c + bz * s;
            // Casting only to the current best is enough, because only a closer hit could lower
            // the minimum.
            final Vec3 to = from.m_82520_(dx * best, dy * best, dz * best);
            final BlockHitResult rc = w.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
            if (rc != null && rc.m_6662_() == HitResult.Type.BLOCK) {
                final double d = from.m_82554_(rc.m_82450_());
                if (d < best) best = d;
            }
        }
        return best;
    }

    /**
     * Builds the new corridor in draft and swaps it in. For a splice, live points from the head to
     * the splice are copied with times rebased so the head is 0, along with their verification
     * count and the gates on them. The resampled points follow, time-offset to continue from the
     * prefix.
     */
    private static void publish(boolean bestEffort) {
        final Corridor d = draft;
        d.clear();
        d.bestEffort = bestEffort;
        d.partial = jobPartial;
        d.thrustTicks = jobThrustUsed;
        d.pitchDeg = jobPitchDeg;
        d.yawTargetDeg = jobYawTargetDeg;
        d.pitch2Deg = jobPitchDeg;
        d.yaw2TargetDeg = jobYawTargetDeg;

        int wri = 0, prefixGates = 0;
        // A splice made against a live path that has since shrunk below jobSplice is ignored, and
        // the corridor is rebuilt without a prefix.
        if (jobSplice >= 0 && live.pn > 0 && jobSplice < live.pn) {
            final int h = live.pHead;
            final double t0 = live.pt[h];
            for (int i = h; i <= jobSplice && wri < PCAP; i++, wri++) {
                d.px[wri] = live.px[i];
                d.py[wri] = live.py[i];
                d.pz[wri] = live.pz[i];
                d.pvx[wri] = live.pvx[i];
                d.pvy[wri] = live.pvy[i];
                d.pvz[wri] = live.pvz[i];
                // Rebasing time to the head keeps tNow and the gate entry times relative to the
                // player's current position.
                d.pt[wri] = live.pt[i] - t0;
            }
            // The copied points keep their verified status, up to the number actually copied.
            d.vn = Math.min(wri, Math.max(0, live.vn - h));
            // Only gates not yet crossed, lying between the head and the splice, are carried over,
            // with indices and times rebased the same way.
            for (int k = live.head; k < live.n && d.n < GCAP; k++) {
                final Gate g = live.gate[k];
                if (g.qIdx <= jobSplice && g.qIdx >= h) {
                    d.gate[d.n].copyFrom(g);
                    d.gate[d.n].qIdx = g.qIdx - h;
                    d.gate[d.n].tCum = g.tCum - t0;
                    d.n++;
                }
            }
            prefixGates = d.n;
        }

        // The new path's times start where the prefix ends.
        final double tBase = wri > 0 ? d.pt[wri - 1] : 0.0;
        d.holdS = Double.MAX_VALUE;
        // With a prefix the first resampled point is skipped, so the new points follow straight on
        // from the copied splice point.
        final int start = wri > 0 ? 1 : 0;
        for (int i = start; i < qn && wri < PCAP; i++, wri++) {
            d.px[wri] = qx[i];
            d.py[wri] = qy[i];
            d.pz[wri] = qz[i];
            d.pvx[wri] = qvx[i];
            d.pvy[wri] = qvy[i];
            d.pvz[wri] = qvz[i];
            d.pt[wri] = tBase + qt[i];
        }
        d.pn = wri;
        // Fewer than 4 points leaves live untouched; the half-built draft is cleared on the next
        // publish.
        if (d.pn < 4) return;
        d.pHead = 0;
        d.recheck = 0;

        // Rounds to 16 points between gates, about 14.4 m at 0.9 m spacing; growGates uses the
        // same spacing.
        final int every = Math.max(1, (int) Math.round(GlideStyle.GATE_SPACING / GlideStyle.PROBE_STEP));
        d.nextGate = prefixGates > 0 ? d.gate[prefixGates - 1].qIdx + every : every;

        // Swap rather than copy: the old live arrays become the next draft and are cleared for
        // reuse.
        final Corridor t = live;
        live = d;
        draft = t;
        draft.clear();
        bestDist = Double.MAX_VALUE;
        // A splice into a corridor already LIVE only restarts phaseTicks; a fresh corridor enters
        // GEN and resets shownTicks, which holds off resolves for 60 ticks.
        if (prefixGates > 0 && phase == PH_LIVE) phaseTicks = 0;
        else {
            phase = PH_GEN;
            phaseTicks = 0;
            shownTicks = 0;
        }
        refreshReach();
    }

    /**
     * Horizontal distance from the head point to the last path point, or 0 with fewer than two
     * points.
     */
    private static void refreshReach() {
        if (live.pn < 2) {
            live.reachM = 0.0;
            return;
        }
        final int h = Math.min(live.pHead, live.pn - 1);
        live.reachM = Math.hypot(live.px[live.pn - 1] - live.px[h],
                live.pz[live.pn - 1] - live.pz[h]);
    }

    /**
     * Extends the verified prefix by up to the configured budget per tick. An unloaded probe stops
     * the pass and marks the corridor uncharted; a blocked probe truncates the path at that point.
     */
    private static void verifyLive(ClientLevel w, LocalPlayer pl) {
        int budget = verifyBudget();
        live.uncharted = false;
        while (budget-- > 0 && live.vn < live.pn) {
            final int i = live.vn;
            final int r = probeFree(w, pl, live.px[i], live.py[i], live.pz[i]);
            // Returning leaves vn unchanged, so the same point is probed again next tick once its
            // chunk may have loaded.
            if (r == PROBE_UNLOADED) {
                live.uncharted = true;
                return;
            }
            if (r == PROBE_BLOCKED) {
                truncate(i);
                return;
            }
            live.vn++;
        }
    }

    /**
     * Places up to three gates per tick, every 16 path points, only where the point after the gate
     * is also verified. Each gate's plane faces the local direction of travel, and its radius
     * comes from an 8-ray, 3 m clearance scan.
     */
    private static void growGates(ClientLevel w, LocalPlayer pl) {
        int built = 0;
        final int every = Math.max(1, (int) Math.round(GlideStyle.GATE_SPACING / GlideStyle.PROBE_STEP));
        // Requires nextGate+1 < vn, so the neighbour used for the normal has been probed too.
        while (built < 3 && live.n < GCAP && live.nextGate + 1 < live.vn) {
            final int i = live.nextGate;
            live.nextGate += every;
            // Index 0 is skipped, but nextGate still advances past it.
            if (i < 1) continue;

            // The normal is the central difference over the neighbouring points, clamped to the
            // verified range.
            final int a = Math.max(0, i - 1), b = Math.min(live.vn - 1, i + 1);
            double nx = live.px[b] - live.px[a], ny = live.py[b] - live.py[a],
                    nz = live.pz[b] - live.pz[a];
            final double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nl < 1.0e-6) continue;
            nx /= nl;
            ny /= nl;
            nz /= nl;

            // Same basis construction as clearanceRadius: cross with world up, or with +z when the
            // path is near vertical.
            double ux, uy, uz;
            if (Math.abs(ny) > 0.9) {
                ux = 0;
                uy = 0;
                uz = 1;
            } else {
                ux = 0;
                uy = 1;
                uz = 0;
            }
            double axx = ny * uz - nz * uy, ayy = nz * ux - nx * uz, azz = nx * uy - ny * ux;
            final double al = Math.sqrt(axx * axx + ayy * ayy + azz * azz);
            if (al < 1.0e-6) continue;
            axx /= al;
            ayy /= al;
            azz /= al;
            double bxx = ny * azz - nz * ayy, byy = nz * axx - nx * azz, bzz = nx * ayy
                    - ny * axx;
            final double bl = Math.sqrt(bxx * bxx + byy * byy + bzz * bzz);
            if (bl < 1.0e-6) continue;
            bxx /= bl;
            byy /= bl;
            bzz /= bl;

            // The centre is 0.4 above the path point; updateSteering and strand use the same
            // offset.
            final double cx = live.px[i], cy = live.py[i] + 0.4, cz = live.pz[i];
            final double free = freeRadius(w, pl, cx, cy, cz, axx, ayy, azz, bxx, byy, bzz, 8,
                    3.0);

            // Half a block of margin. Example: free 1.4 gives usable 0.9, which is tight (under
            // 1.1) with a drawn radius of 0.9; a scan with nothing within 3 m gives usable 2.5.
            final double usable = free - 0.5;

            final Gate g = live.gate[live.n];
            // The comparison is against a float literal, so 1.1 is its float value.
            g.tight = usable < 1.1f;
            g.freeR = free;
            g.rad = Mth.m_14008_(usable, 0.3f, 3.0);
            g.x = cx;
            g.y = cy;
            g.z = cz;
            g.nx = nx;
            g.ny = ny;
            g.nz = nz;
            g.ax = axx;
            g.ay = ayy;
            g.az = azz;
            g.bx = bxx;
            g.by = byy;
            g.bz = bzz;
            final double spd = Math
                    .sqrt(sq(live.pvx[i]) + sq(live.pvy[i]) + sq(live.pvz[i]));
            g.entry = spd * MS;
            g.tCum = live.pt[i];
            g.qIdx = i;
            g.born = clock;

            // The glide ratio is measured from the previous gate, or for the first gate from the
            // head point raised by the same 0.4.
            final int prev = live.n - 1;
            final double lx = prev >= 0 ? live.gate[prev].x : live.px[live.pHead];
            final double ly = prev >= 0 ? live.gate[prev].y
                    : live.py[live.pHead] + 0.4;
            final double lz = prev >= 0 ? live.gate[prev].z : live.pz[live.pHead];
            final double drop = ly - cy;

            final double run = Math.hypot(cx - lx, cz - lz);
            // Horizontal run over drop; a 20 m run for a 2 m drop gives 10, shown as 1:10. A drop
            // of 0.05 m or less, including any climb, gives 0, which is shown as climbing.
            g.ratio = drop > 0.05 ? run / drop : 0.0;
            live.n++;
            built++;
        }
        refreshReach();
    }

    /**
     * Re-probes up to 8 already verified points per tick, cycling from the head to vn and back, so
     * blocks placed after verification are still caught. Only a blocked result acts; unloaded
     * results are ignored here.
     */
    private static void recheckLive(ClientLevel w, LocalPlayer pl) {
        if (live.vn < 2) return;
        int budget = GlideStyle.RECHECK_PER_TICK;
        while (budget-- > 0) {
            // Wrapping to pHead restarts the sweep at the player rather than from the path start.
            if (live.recheck >= live.vn) {
                live.recheck = live.pHead;
                return;
            }
            final int i = live.recheck++;
            final int r = probeFree(w, pl, live.px[i], live.py[i], live.pz[i]);
            if (r == PROBE_BLOCKED) {
                truncate(i);
                return;
            }
        }
    }

    /**
     * Records a blocked point and marks the corridor partial. A block more than one point past the
     * head cuts the path and its verified prefix there, stops gate placement beyond the cut, and
     * drops gates at or past it. A block at the head or the point after it sets only the flags, so
     * the segment being flown stays.
     */
    private static void truncate(int i) {
        live.blockedAt = i;
        live.partial = true;
        // Cutting here would leave fewer than two points ahead of the player; the blocked flag
        // alone triggers an urgent resolve in tick.
        if (i <= live.pHead + 1) return;
        live.pn = Math.min(live.pn, i);
        live.vn = Math.min(live.vn, i);
        // Pushing nextGate to the end keeps growGates from placing gates on the cut region.
        live.nextGate = Math.max(live.nextGate, live.pn);
        // Gates are in path order, so the first one at or past the cut marks where the list ends.
        int keep = live.n;
        for (int k = live.head; k < live.n; k++) {
            if (live.gate[k].qIdx >= i) {
                keep = k;
                break;
            }
        }
        live.n = Math.max(live.head, keep);
        live.recheck = live.pHead;
        refreshReach();
    }

    /**
     * Advances past every gate whose plane the eye has crossed, meaning it lies on the positive
     * side of the normal. The function reports a miss when the in-plane offset at crossing exceeds
     * max(3 × rad, 12). With rad clamped to 3, this tolerance is always 12 m.
     */
    private static boolean advanceGates(LocalPlayer pl) {
        final Vec3 p = pl.m_146892_();
        boolean missed = false;
        while (live.head < live.n) {
            final Gate g = live.gate[live.head];
            final double ox = p.f_82479_ - g.x, oy = p.f_82480_ - g.y, oz = p.f_82481_ - g.z;
            // Still in front of the head gate; later gates cannot have been crossed either.
            if (ox * g.nx + oy * g.ny + oz * g.nz <= 0.0) break;
            final double da = ox * g.ax + oy * g.ay + oz * g.az;
            final double db = ox * g.bx + oy * g.by + oz * g.bz;

            // Scoring uses the offset at the tick the crossing is noticed, which includes any
            // overshoot along the normal.
            final double tol = Math.max(g.rad * 3.0, 12.0);
            if (Math.hypot(da, db) > tol) missed = true;
            live.head++;
            bestDist = Double.MAX_VALUE;
        }
        return missed;
    }

    /**
     * Moves the head forward while the player's feet are past the plane through the head point
     * that is perpendicular to the next segment. It stops two points before the end so steering
     * always has a segment.
     */
    private static void advancePath(LocalPlayer pl) {
        final Vec3 p = pl.m_20182_();
        while (live.pHead < live.pn - 2) {
            final int i = live.pHead;
            final double dx = live.px[i + 1] - live.px[i];
            final double dy = live.py[i + 1] - live.py[i];
            final double dz = live.pz[i + 1] - live.pz[i];
            // A non-positive dot product means the player has not yet reached the head point along
            // the segment.
            if ((p.f_82479_ - live.px[i]) * dx + (p.f_82480_ - live.py[i]) * dy
                    + (p.f_82481_ - live.pz[i]) * dz <= 0.0)
                break;
            live.pHead++;
            // Keeps the recheck sweep from spending probes on points already behind the player.
            if (live.recheck < live.pHead) live.recheck = live.pHead;
        }
        refreshReach();
    }

    /**
     * Keeps the marks alive for 10 more ticks and requests a rebuild when the hit block changed,
     * the marks are 6 ticks old, or none exist.
     */
    private static void markImpactAt(BlockPos hit) {
        mkHold = 10;
        final boolean moved = hit.m_123341_() != mkCx || hit.m_123342_() != mkCy || hit.m_123343_() != mkCz;
        // Rebuilding every 6 ticks picks up block changes around an unchanged hit position.
        if (moved || mkAge >= 6 || mkN == 0) {
            mkCx = hit.m_123341_();
            mkCy = hit.m_123342_();
            mkCz = hit.m_123343_();
            mkAge = 0;
            // -1 signals tickImpactMarks to rebuild; it is not a count.
            mkN = -1;
        }
    }

    /**
     * Ages the marks on flying ticks. When a rebuild is requested it samples a 5×5×5 block window
     * around the hit and records each solid block with at least one exposed face, up to 64.
     */
    private static void tickImpactMarks(ClientLevel w) {
        if (mkHold > 0) mkHold--;
        mkAge++;
        if (mkHold <= 0) {
            mkN = 0;
            mkCx = Integer.MIN_VALUE;
            return;
        }
        if (mkN >= 0) return;

        // A radius of 2 gives a 5-block window, 125 samples read once into a flat array indexed by
        // dy, then dx, then dz.
        final int r = 2;
        final int d = r * 2 + 1;
        final boolean[] solid = new boolean[d * d * d];
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    solid[((dy + r) * d + (dx + r)) * d + (dz + r)] = solidAt(w, mkCx + dx,
                            mkCy + dy, mkCz + dz);
        mkN = 0;
        for (int dy = -r; dy <= r && mkN < MKCAP; dy++)
            for (int dx = -r; dx <= r && mkN < MKCAP; dx++)
                for (int dz = -r; dz <= r && mkN < MKCAP; dz++) {
                    if (!solid[((dy + r) * d + (dx + r)) * d + (dz + r)]) continue;
                    // A neighbour outside the window counts as open, so solid blocks on the
                    // window's edge show their outer faces.
                    int mask = 0;
                    if (!gridSolid(solid, d, r, dx - 1, dy, dz)) mask |= 1;
                    if (!gridSolid(solid, d, r, dx + 1, dy, dz)) mask |= 2;
                    if (!gridSolid(solid, d, r, dx, dy - 1, dz)) mask |= 4;
                    if (!gridSolid(solid, d, r, dx, dy + 1, dz)) mask |= 8;
                    if (!gridSolid(solid, d, r, dx, dy, dz - 1)) mask |= 16;
                    if (!gridSolid(solid, d, r, dx, dy, dz + 1)) mask |= 32;
                    if (mask == 0) continue;
                    mkX[mkN] = mkCx + dx;
                    mkY[mkN] = mkCy + dy;
                    mkZ[mkN] = mkCz + dz;
                    mkFace[mkN] = mask;
                    // Only the hit block itself gets the stronger core alpha in renderWorld.
                    mkCore[mkN] = (dx == 0 && dy == 0 && dz == 0);
                    mkN++;
                }
    }

    /**
     * Lookup in the sampled window; offsets outside the window read as not solid.
     */
    private static boolean gridSolid(boolean[] g, int d, int r, int dx, int dy, int dz) {
        if (dx < -r || dx > r || dy < -r || dy > r || dz < -r || dz > r) return false;
        return g[((dy + r) * d + (dx + r)) * d + (dz + r)];
    }

    /**
     * Unloaded chunks read as not solid. Otherwise a block counts as solid when its shape query
     * result is not empty.
     */
    private static boolean solidAt(ClientLevel w, int x, int y, int z) {
        if (!w.m_7232_(x >> 4, z >> 4)) return false;
        final BlockPos p = new BlockPos(x, y, z);
        return !w.m_8055_(p).m_60812_(w, p).m_83281_();
    }

    /**
     * Returns an empty prefix when Warn.head(0) already reads PULL UP, so the text is not shown
     * twice; otherwise returns PULL UP followed by a space.
     */
    private static String pullUpPrefix() {
        return "PULL UP".equals(Warn.head(0)) ? "" : "PULL UP ";
    }

    /**
     * Chooses command, status and warn for this tick. Without a usable line it reports search
     * progress or no path. Otherwise it picks a single command by priority: blocked, best effort,
     * firework, turn, (none while stale), pitch, then dive. It then assembles the status line.
     */
    private static void speak(LocalPlayer pl, Vec3 v0) {
        final int remain = live.remaining();
        // A usable line needs more than two points beyond the head.
        final boolean haveLine = live.pn > live.pHead + 2;
        if (!haveLine) {
            command = (!jobRunning && !pullUpPrefix().isEmpty()) ? "PULL UP" : null;
            warn = true;
            hotPath = true;
            if (jobRunning) {
                // Progress is the larger of expanded nodes over 2600 and elapsed ticks over the
                // 24-tick limit; 12 ticks shows at least 50%.
                double prog = Math.max(GlidePath.expanded() / 2600.0, jobTicks / 24.0);
                prog = Mth.m_14008_(prog, 0.0, 1.0);
                warn = false;
                status = (recalc ? "RECALCULATING TRAJECTORY  "
                        : "CALCULATING TRAJECTORY  ") + bar(prog)
                        + String.format("  %3.0f%%", prog * 100.0) + "  \u00b7 " + diffWhy;
                if (recalc) HudVoice.cue("glide_recalc");
                else HudVoice.cue("glide_calculating");
            } else {
                status = "NO SAFE PATH \u00b7 " + diffWhy;
                HudVoice.cue("glide_no_path");
            }
            return;
        }

        // GEN shows its generated text for 8 ticks before settling into LIVE.
        if (phase == PH_GEN && phaseTicks >= 8) {
            phase = PH_LIVE;
            phaseTicks = 0;
        }

        final double curMs = v0.m_82553_() * MS;
        final double perr = live.pitchNow() - curPitchDeg;
        final double yerr = Mth.m_14175_(live.yawNow() - curYawDeg);
        final Gate g = remain > 0 ? live.gate[live.head] : null;
        ratio = g != null ? g.ratio : 0.0;
        // A ratio of 0 means the head gate is reached by climbing; with no gate ahead it also
        // reads as climbing.
        climbing = ratio <= 0.0;
        final double dv = g != null ? (curMs - g.entry) : 0.0;
        command = null;
        warn = false;
        // Drives the hot palette in renderWorld.
        hotPath = live.blockedAt >= 0 || live.bestEffort || (g != null && g.tight);
        // Commands are exclusive: the first matching condition wins and the rest are skipped.
        if (live.blockedAt >= 0) {
            command = pullUpPrefix().isEmpty() ? "CORRIDOR BLOCKED" : "PULL UP \u00b7 CORRIDOR BLOCKED";
            warn = true;
            HudVoice.cue("glide_blocked");
        } else if (live.bestEffort) {
            command = pullUpPrefix().isEmpty() ? "BEST EFFORT" : "PULL UP \u00b7 BEST EFFORT";
            warn = true;
            HudVoice.cue("glide_no_path");
        } else if (fwCue) {
            command = String.format("DEPLOY FIREWORK \u00b7 %s%.0f\u00b0 \u00b7 %d LEFT", pullUpPrefix(),
                    Math.max(0.0, -live.pitchNow()), GlidePath.rocketCount());
            warn = true;
            HudVoice.cue("cmd_firework");
        } else if (Math.abs(yerr) >= 10.0) {
            command = yerr < 0.0 ? String.format("TURN LEFT %.0f\u00B0", -yerr)
                    : String.format("TURN RIGHT %.0f\u00B0", yerr);
            warn = true;
            if (yerr < 0.0) HudVoice.cue("cmd_turn_left");
            else HudVoice.cue("cmd_turn_right");
        } else if (stale) command = null;
        else if (Math.abs(perr) >= 3.0) {
            // A negative error means the target is more nose-up, so the command is the pull-up
            // text plus degrees, or just the degrees when Warn already shows PULL UP.
            command = perr < 0.0 ? String.format("%s%.0f\u00B0", pullUpPrefix(), -perr)
                    : String.format("PUSH %.0f\u00B0", perr);
            warn = true;
            if (perr >= 0.0) HudVoice.cue("cmd_push_down");
            else if (!pullUpPrefix().isEmpty()) HudVoice.cue("cmd_pull_up");
        } else if (g != null && dv < -3.0) {
            // Asks for a dive when the player is more than 3 m/s slower than the head gate's
            // planned entry speed.
            command = String.format("DIVE \u00B7 NOSE DOWN \u00B7 GAIN %.1f M/S", -dv);
            warn = true;
            HudVoice.cue("cmd_dive");
        }

        // Recomputed from scratch each tick, so the gap note disappears once no narrow gate is
        // within range.
        gapOn = false;
        gapW = 0;
        gapD = 0;
        if (remain > 0) {
            final Vec3 eye0 = pl.m_146892_();
            // Only gates with clearance under 2.2 m count; the narrowest within 80 m wins.
            double narrow = 2.2;
            for (int j = 0; j < remain; j++) {
                final Gate gj = live.gate[live.head + j];
                final double dj = Math.sqrt(
                        sq(eye0.f_82479_ - gj.x) + sq(eye0.f_82480_ - gj.y) + sq(eye0.f_82481_ - gj.z));
                if (dj > 80.0) break;
                if (gj.freeR < narrow) {
                    narrow = gj.freeR;
                    gapOn = true;
                    gapW = gj.freeR * 2.0;
                    gapD = dj;
                }
            }
        }

        final StringBuilder sb = new StringBuilder();
        if (live.bestEffort) sb.append("NO SAFE PATH \u00b7 BEST EFFORT  ");
        else if (phase == PH_GEN) {
            sb.append(recalc ? "TRAJECTORY UPDATED  " : "ESCAPE TRAJECTORY GENERATED  ");
            HudVoice.cue("glide_generated");
        } else if (live.blockedAt >= 0) sb.append("CORRIDOR BLOCKED @ ");
        else sb.append("GLIDE CORRIDOR  ");
        sb.append(String.format("%.0fM", live.reachM));
        sb.append(String.format("  \u00B7 %d GATES", remain));
        if (live.vn < live.pn) sb.append(String.format("  \u00B7 VERIFYING %.0f%%",
                100.0 * live.vn / Math.max(1, live.pn)));
        if (!climbing && g != null) sb.append(String.format("  \u00B7 1:%.1f", ratio));
        else if (g != null) sb.append("  \u00B7 ZOOM \u00B7 TRADING SPEED");
        if (g != null) sb.append(String.format("  \u00B7 WIDTH %.1fM", g.freeR));
        sb.append("  \u00B7 ").append(diffWhy);
        if (g != null && g.tight) {
            sb.append("  \u00B7 TIGHT");
            warn = true;
        }
        if (gapOn) sb.append(String.format("  \u00B7 THRU GAP %.1fM @ %.0fM", gapW, gapD));
        if (live.thrustTicks > 0) {
            // Rocket count rounded up per 20 thrust ticks; 25 planned ticks show 2.
            int need = (live.thrustTicks + 20 - 1) / 20;
            sb.append(String.format("  \u00B7 BOOST %d/%d", need, GlidePath.rocketCount()));
        }
        if (live.partial) sb.append("  \u00B7 PARTIAL");
        if (live.uncharted) sb.append("  \u00B7 UNCHARTED AHEAD");
        if (stale) sb.append("  \u00B7 MODEL DIVERGED");
        if (jobRunning) sb.append("  \u00B7 RECALCULATING");
        status = sb.toString();
    }

    /**
     * Twelve-cell text bar; 0.5 fills 6 cells, giving [======------].
     */
    private static String bar(double t) {
        final int cells = 12;
        final int filled = Mth.m_14045_((int) Math.round(t * cells), 0, cells);
        final StringBuilder sb = new StringBuilder(cells + 2);
        sb.append('[');
        for (int i = 0; i < cells; i++)
            sb.append(i < filled ? '=' : '-');
        sb.append(']');
        return sb.toString();
    }

    /**
     * Heightmap top at the column, or Integer.MIN_VALUE when its chunk is not loaded.
     */
    private static int topAt(ClientLevel w, double x, double z) {
        final int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        if (!w.m_7232_(bx >> 4, bz >> 4)) return Integer.MIN_VALUE;
        return w.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    private static double sq(double a) {
        return a * a;
    }

    /**
     * Path time from the head to the blocked point, floored at 0; Double.MAX_VALUE when nothing is
     * blocked.
     */
    private static double blockAheadS() {
        if (live.blockedAt < 0 || live.pn <= 0) return Double.MAX_VALUE;
        final int hh = Mth.m_14045_(live.pHead, 0, live.pn - 1);
        final int bb = Mth.m_14045_(live.blockedAt, 0, live.pn - 1);
        return Math.max(0.0, live.pt[bb] - live.pt[hh]);
    }

    /**
     * Straight-line distance from a point to the camera position.
     */
    private static double dist(double x, double y, double z, Vec3 cam) {
        return Math.sqrt(sq(x - cam.f_82479_) + sq(y - cam.f_82480_) + sq(z - cam.f_82481_));
    }

    /**
     * World width that covers about px pixels at distance d: px·d/(2·pxPerRad), clamped to [0.004,
     * 0.6]. Example: 2.4 px at 50 m with 771 px per radian gives about 0.078.
     */
    private static float strokeW(float px, double d, double pxPerRad) {
        return (float) Mth.m_14008_(px * d / (2.0 * pxPerRad), 0.004, 0.6);
    }

    private static float lineAlpha(double d) {
        return alphaRamp(d, 0.34f, 0.88f);
    }

    private static float coreAlpha(double d) {
        return alphaRamp(d, 0.72f, 1.0f);
    }

    /**
     * Zero within 14 m, fading in over the next 14 m. The far alpha then blends from aNear to aFar
     * between 14 m and 150 m. Example at 21 m: fadeIn 0.5 smooths to 0.5, and far is 7/136 ≈ 0.05.
     */
    private static float alphaRamp(double d, float aNear, float aFar) {
        double fadeIn = Mth.m_14008_((d - 14.0) / 14.0, 0.0, 1.0);
        // Smoothstep, so the fade starts and ends without an abrupt change.
        fadeIn = fadeIn * fadeIn * (3.0 - 2.0 * fadeIn);
        // The far blend spans 14 m to 150 m, a 136 m range.
        final double far = Mth.m_14008_((d - 14.0) / 136.0, 0.0, 1.0);
        return (float) ((aNear + (aFar - aNear) * far) * fadeIn);
    }

    /**
     * Backing strand alpha follows the ambient level and the same near fade-in, at half strength;
     * it is 0 when ambient is negligible.
     */
    private static float backAlpha(double d) {
        final float amb = Mth.m_14036_(HudDraw.AMBIENT * 1.6f, 0f, 1f);
        if (amb <= 0.01f) return 0f;
        double fadeIn = Mth.m_14008_((d - 14.0) / 14.0, 0.0, 1.0);
        fadeIn = fadeIn * fadeIn * (3.0 - 2.0 * fadeIn);
        return (float) (0.5f * amb * fadeIn);
    }

    /**
     * Draws from state tick has already computed: impact marks (depth-tested), then the path
     * strand and gates (drawn over terrain), then world-space labels. Nothing here changes
     * corridor state.
     */
    public static void renderWorld(WorldRenderContext ctx) {
        final Minecraft mc = Minecraft.m_91087_();
        final LocalPlayer pl = mc.f_91074_;
        if (pl == null) return;
        final Vec3 cam = ctx.camera().m_90583_();
        final PoseStack ms = ctx.matrixStack();
        final float delta = ctx.tickDelta();
        final float[] ice = SuperiorHud.iceF(), hot = SuperiorHud.hotF();
        final float[] c = hotPath ? hot : ice;
        final float r = c[0], g = c[1], b = c[2];
        // The line needs at least two path points ahead of the head while armed or in grace.
        final boolean showLine = (armed || flightGrace > 0) && live.pn > live.pHead + 1;
        final int visible = showLine ? Math.min(gateVisible(), live.remaining()) : 0;
        // Diverged-model frames are dimmed to 78%.
        final float staleMul = stale ? 0.78f : 1.0f;

        // Pixels per radian from the vertical field of view and framebuffer height. Example: 1080
        // px at 70 degrees gives 540 / tan 35° ≈ 771.
        final double fov = Math.toRadians(Mth.m_14036_(Attitude.fovDeg(), 20f, 140f));
        final int fbH = Math.max(1, mc.m_91268_().m_85442_());
        final double pxPerRad = fbH * 0.5 / Math.tan(fov * 0.5);
        // Overall alpha runs from 0.62 to 1.0 with ambient, so the corridor never goes fully dim.
        final float amb = 0.62f
                + 0.38f * Mth.m_14036_(HudDraw.AMBIENT * 1.6f, 0f, 1f);
        final float aMul = staleMul * amb;

        // Marks fade with the remaining hold: 10 ticks is full, 5 is half.
        if (mkN > 0 && mkHold > 0) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            // Depth test is on for the marks so they sit on the terrain; depth writes are off so
            // translucent faces do not hide each other.
            RenderSystem.enableDepthTest();
            RenderSystem.setShader(GameRenderer::m_172811_);
            ms.m_85836_();
            ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            final Matrix4f mm = ms.m_85850_().m_252922_();
            final BufferBuilder mb = Draw.begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85815_);
            // The same fade value scales both fill and edge alpha.
            final float fade = Mth.m_14036_(mkHold / 10f, 0f, 1f);
            for (int i = 0; i < mkN; i++) {
                // The hit block gets stronger fill and edges than its neighbours.
                final float fa = (mkCore[i] ? 0.50f : 0.20f) * fade;
                final float ea = 0.85f * fade * (mkCore[i] ? 1.0f : 0.72f);
                for (int f = 0; f < 6; f++)
                    if ((mkFace[i] & (1 << f)) != 0)
                        face(mb, mm, mkX[i], mkY[i], mkZ[i], f, hot[0], hot[1], hot[2], fa, ea);
            }
            Draw.flush(mb);
            ms.m_85849_();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        // The strand and gates are drawn with the depth test off so the corridor stays visible
        // through terrain.
        if (showLine) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172811_);
            ms.m_85836_();
            ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            final Matrix4f m = ms.m_85850_().m_252922_();
            final BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85815_);

            if (showLine) {
                // Three passes layer backing, glow and core along the same polyline.
                for (int pass = 0; pass < 3; pass++)
                    strand(buf, m, cam, pxPerRad, pass, r, g, b, aMul);
                final String gk = Signature.key();
                final int cIce = hotPath ? SuperiorHud.themeHot() : SuperiorHud.themeIce();
                final int cMuted = SuperiorHud.themeInk3();
                final int cRim = SuperiorHud.themeInk2();
                final int cWarn = SuperiorHud.themeHot();
                final int cCrit = SuperiorHud.themeHot();
                // Also limited by the GEO cache size, since gate geometry is cached per visible
                // slot.
                for (int j = 0; j < visible && j < GEO.length; j++) {
                    final Gate gg = live.gate[live.head + j];
                    // Fade-in over the gate's first 6 ticks, smoothed with the partial tick.
                    final float age = (clock - gg.born) + delta;
                    final float u = Mth.m_14036_(age / 6.0f, 0f, 1f);
                    if (u <= 0f) continue;
                    // Signed distance from the camera to the gate plane; gates within 2 m, or
                    // already behind the camera, are skipped.
                    final double dPlane = (gg.x - cam.f_82479_) * gg.nx + (gg.y - cam.f_82480_) * gg.ny
                            + (gg.z - cam.f_82481_) * gg.nz;
                    if (dPlane <= 2.0) continue;

                    // Fades in as the plane goes from 2 m to 6 m ahead, so a gate does not pop
                    // when it is about to be crossed.
                    float aScale = aMul * u
                            * (float) Mth.m_14008_((dPlane - 2.0) / 4.0, 0.0, 1.0);
                    final double dGate = dist(gg.x, gg.y, gg.z, cam);
                    final double drawRad = gg.rad;
                    // Angular radius of the gate; above 26 degrees it fades, and at 42 degrees or
                    // more it is hidden so it does not fill the view.
                    final double angDeg = Math.toDegrees(Math.atan2(drawRad, Math.max(0.05, dGate)));
                    if (angDeg >= GlideStyle.RING_ANG_GONE_DEG) continue;
                    if (angDeg > GlideStyle.RING_ANG_FULL_DEG) aScale *= (float) ((GlideStyle.RING_ANG_GONE_DEG - angDeg)
                            / (GlideStyle.RING_ANG_GONE_DEG - GlideStyle.RING_ANG_FULL_DEG));
                    // Skips gates whose mesh alpha for this slot would be invisible anyway.
                    if (GateMesh.alpha(j) * aScale <= 0.004f) continue;

                    // The head gate gets a thicker target stroke, 3.2 px against 1.8.
                    final float px = j == 0 ? GlideStyle.GATE_PX_CUR : GlideStyle.GATE_PX_FAR;
                    // The stroke is converted to the gate's local unit-radius space and capped so
                    // rings cannot close up: a third of the radius for the first four gates,
                    // otherwise 1/2.4.
                    float sLocal = (float) (2.0 * strokeW(px, dGate, pxPerRad) / drawRad);
                    final float widest = j < 4 ? 3.1f : 2.4f;
                    sLocal = Math.min(sLocal, 1.0f / widest);
                    // Rescales the backing alpha for gate backing quads: backAlpha divided by 0.5
                    // × 0.72 = 0.36.
                    final float backMul = backAlpha(dGate)
                            / Math.max(0.001f, 0.5f) / Math.max(0.001f, 0.72f);
                    // Marks the last built gate, which gateGeo builds with a separate look.
                    final boolean lead = live.head + j == live.n - 1;
                    gate(buf, m, gateGeo(j, gk, gg.tight, lead, strokeBucket(sLocal), cIce, cMuted,
                            cRim, cWarn, cCrit), gg, drawRad, aScale, backMul);
                }
            }
            Draw.flush(buf);
            ms.m_85849_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        // Labels need a consumer source; without one, only geometry is drawn.
        if (ctx.consumers() == null) return;
        final int colMain = argb(r, g, b);
        final int colHot = argb(hot[0], hot[1], hot[2]);
        final int colIce = argb(ice[0], ice[1], ice[2]);
        if (aglShow) renderAgl(mc, ctx, ms, cam, pl, colIce, colHot);
        // The AGL readout is drawn even when there is no corridor status.
        if (status == null) return;

        // Up to four gates get labels: a full readout card for the head gate and a short
        // number-and-distance tag for the next three.
        if (showLine && visible > 0) {
            final Vec3 eye = pl.m_146892_();
            final double curMs = pl.m_20184_().m_82553_() * MS;
            // Entry countdown is the gate's path time minus the head's path time, floored at 0.
            final double tHead = live.pt[Math.min(live.pHead, live.pn - 1)];

            // At most four gates get labels.
            final int labels = Math.min(visible, 4);
            for (int j = 0; j < labels; j++) {
                final Gate gj = live.gate[live.head + j];
                final double dj = Math
                        .sqrt(sq(eye.f_82479_ - gj.x) + sq(eye.f_82480_ - gj.y) + sq(eye.f_82481_ - gj.z));
                final double top = gj.y + gj.rad + 1.2;
                if (j == 0) {

                    // While the model is diverged, the planned entry speed is hidden rather than
                    // shown as if reliable.
                    final String entry = stale ? "ENTRY SET     \u2014\u2014"
                            : String.format("ENTRY SET     %.1f M/S", gj.entry);
                    final String[] lines = { String.format("GATE %02d%s", live.head + j + 1,
                            gj.tight ? "  TIGHT" : ""), String.format("DISTANCE      %.0f M", dj),
                            entry, String.format("CURRENT       %.1f M/S", curMs),
                            String.format("ENTRY IN      %.1f S",
                                    Math.max(0.0, gj.tCum - tHead)),
                            String.format("WIDTH         %.1f M", gj.freeR),
                            gj.ratio > 0 ? String.format("GLIDE SET     1:%.1f", gj.ratio)
                                    : "GLIDE SET     CLIMB" };
                    label(mc, ctx, ms, cam, gj.x, top, gj.z, 0.020f,
                            gj.tight ? colHot : colIce, lines);
                    if (command != null)
                        label(mc, ctx, ms, cam, gj.x, gj.y - gj.rad - 0.6, gj.z, 0.026f, colHot,
                                command);
                } else label(mc, ctx, ms, cam, gj.x, top, gj.z, 0.016f, gj.tight ? colHot : colIce,
                        String.format("%02d \u00b7 %.0f M%s", live.head + j + 1, dj,
                                gj.tight ? " \u00b7 TIGHT" : ""));
            }
        }

        // Status sits 3.4 m above the head gate's rim, or 12 m ahead of the eye when no gate is
        // visible.
        final double tx, ty, tz;
        if (showLine && visible > 0) {
            final Gate gg = live.gate[live.head];
            tx = gg.x;
            ty = gg.y + gg.rad + 3.4;
            tz = gg.z;
        } else {
            final Vec3 look = pl.m_20252_(1.0f);
            final Vec3 e = pl.m_146892_().m_82549_(look.m_82490_(12.0));
            tx = e.f_82479_;
            ty = e.f_82480_;
            tz = e.f_82481_;
        }
        // With no gates visible the command goes under the status line, since there is no gate
        // card to hold it.
        if (visible == 0 && command != null)
            label(mc, ctx, ms, cam, tx, ty, tz, 0.024f, colMain, status, command);
        else label(mc, ctx, ms, cam, tx, ty, tz, 0.024f, colMain, status);
    }

    /**
     * Draws the path from the head to the end through every second point, 0.4 above the path, as
     * crossed ribbons. Pass 0 is a wide backing in the theme colour (or a fixed dark colour), pass
     * 1 a mid-width glow, and pass 2 a thin core. Points past the verified prefix are thinner and
     * at 80% alpha, and a partial path fades over its last 45 m.
     */
    private static void strand(BufferBuilder buf, Matrix4f m, Vec3 cam, double pxPerRad, int pass,
            float r, float g, float b, float aMul) {
        final int last = live.pn - 1;
        // Stride 2 halves the vertex count; pathLenFrom uses the same stride so distances match.
        final int stride = Math.max(1, GlideStyle.PATH_DRAW_EVERY);
        final int first = live.pHead;
        if (last <= first) return;
        float cr0 = r;
        float cg0 = g;
        float cb0 = b;
        // Only the backing pass replaces the colour; the glow and core use the palette colour.
        if (pass == 0) {
            final int back = HudDraw.BACKING;
            if (back != 0) {
                cr0 = ((back >> 16) & 0xff) / 255.0f;
                cg0 = ((back >> 8) & 0xff) / 255.0f;
                cb0 = (back & 0xff) / 255.0f;
            } else {
                cr0 = GlideStyle.BACK_R;
                cg0 = GlideStyle.BACK_G;
                cb0 = GlideStyle.BACK_B;
            }
        }

        // Width multipliers per pass: backing 2.92, glow 2.30, core 0.46 of the base stroke.
        final float pxMul = pass == 0 ? GlideStyle.LINE_BACK_PX_MUL : pass == 1 ? GlideStyle.LINE_HALO_PX_MUL
                : GlideStyle.LINE_CORE_PX_MUL;

        double tailFrom = Double.MAX_VALUE, total = 0;
        // Only partial corridors fade their tail; elsewhere the fade stays at 1.
        if (live.partial) {
            total = pathLenFrom(first, last);
            tailFrom = Math.max(0.0, total - 45.0);
        }

        double walked = 0.0;
        double ax0 = live.px[first];
        double ay0 = live.py[first] + 0.4;
        double az0 = live.pz[first];
        double d0 = dist(ax0, ay0, az0, cam);
        float t0 = 1.0f;
        // Carries the previous endpoint, distance and fade forward so each segment shares them
        // with the next.
        for (int i = first + stride; i <= last; i += stride) {
            final double bx1 = live.px[i], by1 = live.py[i] + 0.4, bz1 = live.pz[i];
            final double d1 = dist(bx1, by1, bz1, cam);
            walked += Math.sqrt(sq(bx1 - ax0) + sq(by1 - ay0) + sq(bz1 - az0));
            final float t1 = live.partial ? tailFade(walked, tailFrom, total) : 1.0f;
            // An endpoint at or past vn is unverified and drawn as provisional.
            final boolean prov = i >= live.vn;
            final float pMul = prov ? GlideStyle.PROV_A_MUL : 1.0f;
            final float px = (prov ? GlideStyle.LINE_PX_PROV : GlideStyle.LINE_PX) * pxMul;
            double qx0 = ax0, qy0 = ay0, qz0 = az0;
            double e0 = d0;
            // clip the segment part closer than 14 m to the camera
            if (e0 < 14.0) {
                if (d1 <= 14.0) {
                    ax0 = bx1;
                    ay0 = by1;
                    az0 = bz1;
                    d0 = d1;
                    t0 = t1;
                    continue;
                }
                // Moves the segment start to where it crosses 14 m from the camera. Example: ends
                // at 10 m and 18 m give t = 0.5, the midpoint.
                final double t = (14.0 - e0) / (d1 - e0);
                qx0 = ax0 + (bx1 - ax0) * t;
                qy0 = ay0 + (by1 - ay0) * t;
                qz0 = az0 + (bz1 - az0) * t;
                e0 = 14.0;
            }
            // Alpha is computed at both ends, and the ribbon interpolates between them.
            final float a0 = strandAlpha(pass, e0) * aMul * pMul * t0;
            final float a1 = strandAlpha(pass, d1) * aMul * pMul * t1;
            if (a0 > 0.002f || a1 > 0.002f)
                cross(buf, m, qx0, qy0, qz0, bx1, by1, bz1, strokeW(px, e0, pxPerRad),
                        strokeW(px, d1, pxPerRad), cr0, cg0, cb0, a0, a1);
            ax0 = bx1;
            ay0 = by1;
            az0 = bz1;
            d0 = d1;
            t0 = t1;
        }
    }

    /**
     * Maps pass to alpha curve: backing, dimmed glow, core.
     */
    private static float strandAlpha(int pass, double d) {
        if (pass == 0) return backAlpha(d);
        if (pass == 1) return lineAlpha(d) * 0.51f;
        return coreAlpha(d);
    }

    /**
     * Length of the strided polyline from first to last, matching how strand measures walked.
     */
    private static double pathLenFrom(int first, int last) {
        double s = 0.0;
        final int stride = Math.max(1, GlideStyle.PATH_DRAW_EVERY);
        for (int i = first + stride; i <= last; i += stride)
            s += Math.sqrt(sq(live.px[i] - live.px[i - stride])
                    + sq(live.py[i] - live.py[i - stride])
                    + sq(live.pz[i] - live.pz[i - stride]));
        return s;
    }

    /**
     * Unchanged before the fade start; from there to the end it falls linearly to 10% (1 - 0.9u).
     */
    private static float tailFade(double walked, double from, double total) {
        if (walked <= from || total <= from) return 1f;
        final double u = Mth.m_14008_((walked - from) / (total - from), 0.0, 1.0);
        return (float) (1.0 - (1.0 - GlideStyle.PARTIAL_END_A) * u);
    }

    /**
     * Draws the ground readout 10 m along the look and 1.1 below. It turns hot under 30 m, unless
     * in mod flight without sinking, and then adds a PULL UP line.
     */
    private static void renderAgl(Minecraft mc, WorldRenderContext ctx, PoseStack ms, Vec3 cam,
            LocalPlayer pl, int colIce, int colHot) {
        final Vec3 look = pl.m_20252_(1.0f);
        final Vec3 e = pl.m_146892_().m_82549_(look.m_82490_(10.0));
        // In mod flight, level or climbing under 30 m stays cool; any sink over 0.5 m/s turns it
        // hot.
        final boolean hot = aglM < 30.0 && (!aglModFlight || sinkMs > 0.5);
        final int col = hot ? colHot : colIce;
        // The heightmap estimate shows 512 M+ when clamped at its cap, since the true height could
        // be greater.
        final String head = (aglExact || aglM < 512.0)
                ? String.format("GROUND  %.0f M", aglM)
                : String.format("GROUND  %.0f M+", 512.0);
        final String second;
        // Time to ground is height over sink rate; 60 m at 12 m/s shows 5.0 s.
        if (sinkMs > 0.5)
            second = String.format("SINK %.0f M/S  \u00b7  %.1f S", sinkMs, aglM / sinkMs);
        else second = "LEVEL";
        if (hot)
            label(mc, ctx, ms, cam, e.f_82479_, e.f_82480_ - 1.1, e.f_82481_, 0.022f, col, head, second, "PULL UP");
        else label(mc, ctx, ms, cam, e.f_82479_, e.f_82480_ - 1.1, e.f_82481_, 0.022f, col, head, second);
    }

    /**
     * Packs opaque ARGB, truncating each channel; inputs are expected in [0, 1].
     */
    private static int argb(float r, float g, float b) {
        return 0xff000000 | ((int) (r * 255) << 16) | ((int) (g * 255) << 8)
                | (int) (b * 255);
    }

    /**
     * Draws one or more text lines as a camera-facing billboard at a world point. Lines are
     * centred horizontally and stacked 10 units apart, in the scaled space.
     */
    private static void label(Minecraft mc, WorldRenderContext ctx, PoseStack ms, Vec3 cam,
            double x, double y, double z, float scale, int col, String... lines) {
        final Font tr = mc.f_91062_;

        // Uses the dispatcher's camera rotation so the text faces the viewer.
        final Quaternionf rot = mc.m_91290_().m_253208_();
        final float flipX = Billboard.signX(rot, ctx.camera().m_90590_());
        ms.m_85836_();
        ms.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
        ms.m_252781_(rot);

        // Negative y scale flips text upright in world space; flipX comes from Billboard.signX and
        // sets the horizontal mirroring.
        ms.m_85841_(flipX * scale, -scale, scale);
        final Matrix4f m = ms.m_85850_().m_252922_();
        for (int i = 0; i < lines.length; i++) {
            final String s = lines[i];
            // Shifts left by half the string width so each line is centred on the anchor.
            final float f = -tr.m_92895_(s) / 2f;
            tr.m_271703_(s, f, i * (9.0f + 1f), col, false, m, ctx.consumers(),
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }
        ms.m_85849_();
    }

    /**
     * Draws one face of a block as an inset fill plus four edge strips, pushed 0.014 outward so it
     * does not depth-fight the block. f follows the mkFace bit order.
     */
    private static void face(BufferBuilder buf, Matrix4f m, int bx, int by, int bz, int f,
            float r, float g, float b, float fillA, float edgeA) {
        // The outward push for each face.
        final double inf = 0.014;
        final double ox, oy, oz, ux, uy, uz, vx, vy, vz;
        switch (f) {
            case 0:
                ox = bx - inf;
                oy = by;
                oz = bz;
                ux = 0;
                uy = 1;
                uz = 0;
                vx = 0;
                vy = 0;
                vz = 1;
                break;
            case 1:
                ox = (bx + 1) + inf;
                oy = by;
                oz = bz;
                ux = 0;
                uy = 1;
                uz = 0;
                vx = 0;
                vy = 0;
                vz = 1;
                break;
            case 2:
                ox = bx;
                oy = by - inf;
                oz = bz;
                ux = 1;
                uy = 0;
                uz = 0;
                vx = 0;
                vy = 0;
                vz = 1;
                break;
            case 3:
                ox = bx;
                oy = (by + 1) + inf;
                oz = bz;
                ux = 1;
                uy = 0;
                uz = 0;
                vx = 0;
                vy = 0;
                vz = 1;
                break;
            case 4:
                ox = bx;
                oy = by;
                oz = bz - inf;
                ux = 1;
                uy = 0;
                uz = 0;
                vx = 0;
                vy = 1;
                vz = 0;
                break;
            default:
                ox = bx;
                oy = by;
                oz = (bz + 1) + inf;
                ux = 1;
                uy = 0;
                uz = 0;
                vx = 0;
                vy = 1;
                vz = 0;
                break;
        }
        // Edges are 0.085 of the face wide; the fill covers the 0.83 square between them, so fill
        // and edges do not overlap.
        final float ew = 0.085f;
        sub(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, ew, ew, 1 - 2 * ew, 1 - 2 * ew, r, g, b,
                fillA);
        sub(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, 0, 0, 1, ew, r, g, b, edgeA);
        sub(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, 0, 1 - ew, 1, ew, r, g, b, edgeA);
        sub(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, 0, ew, ew, 1 - 2 * ew, r, g, b, edgeA);
        sub(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, 1 - ew, ew, ew, 1 - 2 * ew, r, g, b, edgeA);
    }

    /**
     * Emits one quad covering [u0, u0 + du] × [v0, v0 + dv] in the face's (u, v) basis, scaled in
     * blocks from the face origin.
     */
    private static void sub(BufferBuilder buf, Matrix4f m, double ox, double oy, double oz,
            double ux, double uy, double uz, double vx, double vy, double vz, double u0,
            double v0, double du, double dv, float r, float g, float b, float a) {
        final double u1 = u0 + du, v1 = v0 + dv;
        pt(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, u0, v0, r, g, b, a);
        pt(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, u1, v0, r, g, b, a);
        pt(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, u1, v1, r, g, b, a);
        pt(buf, m, ox, oy, oz, ux, uy, uz, vx, vy, vz, u0, v1, r, g, b, a);
    }

    /**
     * Emits one coloured vertex at origin + u·U + v·V, transformed by the matrix.
     */
    private static void pt(BufferBuilder buf, Matrix4f m, double ox, double oy, double oz,
            double ux, double uy, double uz, double vx, double vy, double vz, double u, double v,
            float r, float g, float b, float a) {
        buf.m_252986_(m, (float) (ox + ux * u + vx * v), (float) (oy + uy * u + vy * v),
                (float) (oz + uz * u + vz * v)).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Flattened gate quads in gate-local coordinates: 8 floats per quad (four x,y corners) and one
     * ARGB per quad. back is how many leading quads are backing plate.
     */
    private static final class GateGeo {
        final float[] xy;
        final int[] argb;
        final int n;

        /**
         * Quads below this index are drawn as backing in gate.
         */
        final int back;

        GateGeo(float[] xy, int[] argb, int n, int back) {
            this.xy = xy;
            this.argb = argb;
            this.n = n;
            this.back = back;
        }
    }

    /**
     * One cached geometry per visible gate slot, reused until its key changes.
     */
    private static final GateGeo[] GEO = new GateGeo[GCAP];
    private static final long[] GEO_KEY = new long[GCAP];
    /**
     * Stroke widths are quantised to twelve steps per factor of e, about 8.7% apart, so small
     * distance changes reuse cached meshes.
     */
    private static final double STROKE_STEPS = 12.0;

    // backing plate colour as packed RGB bytes
    private static final int GATE_BACK_RGB = (Math.round(GlideStyle.BACK_R * 255f) << 16)
            | (Math.round(GlideStyle.BACK_G * 255f) << 8)
            | Math.round(GlideStyle.BACK_B * 255f);

    /**
     * Example: stroke 0.1 gives ln ≈ -2.303, times 12 ≈ -27.6, which rounds to -28; gateGeo
     * rebuilds with exp(-28/12) ≈ 0.097.
     */
    private static int strokeBucket(float stroke) {
        return (int) Math.round(Math.log(Math.max(1e-4f, stroke)) * STROKE_STEPS);
    }

    /**
     * Returns the cached geometry for slot seq when every input matches; otherwise it builds the
     * mesh with GateMesh, folds it into quads, and caches it. The key mixes the inputs with a
     * factor-31 hash.
     */
    private static GateGeo gateGeo(int seq, String key, boolean tight, boolean lead, int bucket,
            int ice, int muted, int rim, int warn, int crit) {
        // A null key hashes as 0.
        long k = key == null ? 0L : key.hashCode();
        k = k * 31 + seq;
        k = k * 31 + (tight ? 1 : 0);
        k = k * 31 + (lead ? 1 : 0);
        k = k * 31 + bucket;
        k = k * 31 + ice;
        k = k * 31 + muted;
        k = k * 31 + rim;
        k = k * 31 + warn;
        k = k * 31 + crit;
        // Same slot and same key means the cached geometry is reused without rebuilding.
        if (GEO[seq] != null && GEO_KEY[seq] == k) return GEO[seq];
        // Rebuilds from the bucket rather than the raw stroke, so every stroke in a bucket gets
        // identical geometry.
        final float stroke = (float) Math.exp(bucket / STROKE_STEPS);
        final GateGeo geo = fold(GateMesh.build(key, seq, tight, lead, stroke, ice, muted, rim, warn, crit));
        GEO[seq] = geo;
        GEO_KEY[seq] = k;
        return geo;
    }

    /**
     * Converts a triangle list into quads. Consecutive triangles that share the diagonal merge
     * into one quad; a lone triangle becomes a quad that repeats its last corner. Zero-area quads
     * and exact reverses of the previous quad are dropped, and the leading run of backing-coloured
     * quads is counted.
     */
    private static GateGeo fold(HoloPanelMesh.Mesh mesh) {
        final List<HoloPanelMesh.Triangle> src = mesh.edges();
        final int cap = src.size();
        final float[] xy = new float[cap * 8];

        final int[] argb = new int[cap];
        int n = 0, back = 0;
        boolean run = true;
        for (int i = 0; i < cap;) {
            final HoloPanelMesh.Triangle t0 = src.get(i);
            final HoloPanelMesh.Triangle t1 = i + 1 < cap ? src.get(i + 1) : null;

            // Two triangles pair up when the second starts at the first's first corner and its
            // second corner is the first's third corner, so together they form a0, b0, c0, c1.
            final boolean pair = t1 != null && sameXY(t1.a(), t0.a()) && sameXY(t1.b(), t0.c());
            final float x0 = t0.a().x(), y0 = t0.a().y();
            final float x1 = t0.b().x(), y1 = t0.b().y();
            final float x2 = t0.c().x(), y2 = t0.c().y();
            // An unpaired triangle repeats its third corner, giving a degenerate quad that draws
            // as the triangle.
            final float x3 = pair ? t1.c().x() : x2, y3 = pair ? t1.c().y() : y2;
            i += pair ? 2 : 1;

            // Twice the signed shoelace area of the quad; zero means nothing visible would be
            // drawn.
            final double area = (double) x0 * y1 - (double) x1 * y0
                    + (double) x1 * y2 - (double) x2 * y1
                    + (double) x2 * y3 - (double) x3 * y2
                    + (double) x3 * y0 - (double) x0 * y3;
            if (Math.abs(area) < 1.0e-9) continue;

            final int p = (n - 1) * 8;
            // Skips a quad that is the exact reverse of the previous one, the back-side duplicate
            // of the same shape.
            if (n > 0 && xy[p] == x3 && xy[p + 1] == y3 && xy[p + 2] == x2 && xy[p + 3] == y2
                    && xy[p + 4] == x1 && xy[p + 5] == y1 && xy[p + 6] == x0
                    && xy[p + 7] == y0)
                continue;
            final int c = t0.a().color();
            // Counting stops at the first quad in another colour, so only a leading run of backing
            // is treated as backing.
            if (run && (c & 0xFFFFFF) == GATE_BACK_RGB) back = n + 1;
            else run = false;
            final int o = n * 8;
            xy[o] = x0;
            xy[o + 1] = y0;
            xy[o + 2] = x1;
            xy[o + 3] = y1;
            xy[o + 4] = x2;
            xy[o + 5] = y2;
            xy[o + 6] = x3;
            xy[o + 7] = y3;
            argb[n++] = c;
        }
        return new GateGeo(xy, argb, n, back);
    }

    /**
     * Compares only x and y; colour and other vertex data are ignored.
     */
    private static boolean sameXY(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b) {
        return a.x() == b.x() && a.y() == b.y();
    }

    /**
     * Maps each quad corner from gate-local (x, y) onto the gate's a and b axes, scaled by rad
     * around the centre. Per-quad alpha is multiplied by aScale, and by backMul for backing quads,
     * which use HudDraw.BACKING as their colour when it is non-zero.
     */
    private static void gate(BufferBuilder buf, Matrix4f m, GateGeo geo, Gate gg, double rad,
            float aScale, float backMul) {
        final int plate = HudDraw.BACKING;
        for (int q = 0; q < geo.n; q++) {
            final int c = geo.argb[q];
            final boolean isBack = q < geo.back;
            // Alpha comes from the quad colour's top byte, so the mesh's own transparency is kept.
            float a = ((c >>> 24) & 0xff) / 255.0f * aScale * (isBack ? backMul : 1.0f);
            if (a <= 0.004f) continue;
            if (a > 1f) a = 1f;
            // A zero backing setting keeps the mesh's own colour.
            final int rgb = (isBack && plate != 0) ? plate : c;
            final float cr = ((rgb >> 16) & 0xff) / 255.0f;
            final float cg = ((rgb >> 8) & 0xff) / 255.0f;
            final float cb = (rgb & 0xff) / 255.0f;
            final int o = q * 8;
            for (int k = 0; k < 4; k++) {
                final double lx = geo.xy[o + k * 2];
                final double ly = geo.xy[o + k * 2 + 1];
                // All four corners share one colour and alpha; the quad is flat in the gate plane.
                buf.m_252986_(m, (float) (gg.x + (gg.ax * lx + gg.bx * ly) * rad),
                        (float) (gg.y + (gg.ay * lx + gg.by * ly) * rad),
                        (float) (gg.z + (gg.az * lx + gg.bz * ly) * rad))
                        .m_85950_(cr, cg, cb, a).m_5752_();
            }
        }
    }

    /**
     * Draws a segment as two perpendicular ribbons so it keeps a visible width from any angle. The
     * first ribbon is widened horizontally and the second along the axis perpendicular to both the
     * segment and that width. Width tapers from w0 to w1 and alpha from a0 to a1.
     */
    private static void cross(BufferBuilder buf, Matrix4f m, double x0, double y0, double z0,
            double x1, double y1, double z1, float w0, float w1, float r, float g, float b,
            float a0, float a1) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return;
        dx /= len;
        dy /= len;
        dz /= len;

        // The horizontal width direction is perpendicular to the segment in the x–z plane; a
        // vertical segment uses the x axis instead.
        double hx = -dz, hz = dx;
        double hl = Math.sqrt(hx * hx + hz * hz);
        // Fallback for a straight up or down segment, where the horizontal perpendicular has no
        // length.
        if (hl < 1.0e-6) {
            hx = 1;
            hz = 0;
            hl = 1;
        }
        hx /= hl;
        hz /= hl;
        final double h0x = hx * w0, h0z = hz * w0;
        final double h1x = hx * w1, h1z = hz * w1;
        buf.m_252986_(m, (float) (x0 - h0x), (float) y0, (float) (z0 - h0z))
                .m_85950_(r, g, b, a0).m_5752_();
        buf.m_252986_(m, (float) (x0 + h0x), (float) y0, (float) (z0 + h0z))
                .m_85950_(r, g, b, a0).m_5752_();
        buf.m_252986_(m, (float) (x1 + h1x), (float) y1, (float) (z1 + h1z))
                .m_85950_(r, g, b, a1).m_5752_();
        buf.m_252986_(m, (float) (x1 - h1x), (float) y1, (float) (z1 - h1z))
                .m_85950_(r, g, b, a1).m_5752_();

        // Cross product of the segment direction with the horizontal width axis, giving the second
        // ribbon's orientation; it is skipped if the result vanishes.
        double ox = dy * hz, oy = dz * hx - dx * hz, oz = -dy * hx;
        final double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (ol < 1.0e-6) return;
        ox /= ol;
        oy /= ol;
        oz /= ol;
        final double o0x = ox * w0, o0y = oy * w0, o0z = oz * w0;
        final double o1x = ox * w1, o1y = oy * w1, o1z = oz * w1;
        buf.m_252986_(m, (float) (x0 - o0x), (float) (y0 - o0y), (float) (z0 - o0z))
                .m_85950_(r, g, b, a0).m_5752_();
        buf.m_252986_(m, (float) (x0 + o0x), (float) (y0 + o0y), (float) (z0 + o0z))
                .m_85950_(r, g, b, a0).m_5752_();
        buf.m_252986_(m, (float) (x1 + o1x), (float) (y1 + o1y), (float) (z1 + o1z))
                .m_85950_(r, g, b, a1).m_5752_();
        buf.m_252986_(m, (float) (x1 - o1x), (float) (y1 - o1y), (float) (z1 - o1z))
                .m_85950_(r, g, b, a1).m_5752_();
    }
}
