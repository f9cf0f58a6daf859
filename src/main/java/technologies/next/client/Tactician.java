/*
 * Classifies the local player's situation each tick as patrol, cave, combat or flight, and keeps a
 * ranked list of nearby hostile mobs. tick drives everything: it first updates two flight
 * detectors, then rebuilds the threat list, then picks the situation and, in caves, an unlit-floor
 * ratio. One detector compares the player's motion with vanilla air physics, and the other tracks
 * a ridden vehicle's own movement. All state is static and shared, so the accessors return
 * whatever the latest tick left behind.
 */
package technologies.next.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class Tactician {
    static final int SURFACE = 0;
    static final int CAVE = 1;
    static final int COMBAT = 2;
    static final int FLIGHT = 3;

    private Tactician() {
    }

    /**
     * closing is the mob's velocity projected onto the unit vector toward the player, so it is
     * positive when the mob approaches; score is the smoothed value, not the raw one.
     */
    record Threat(LivingEntity entity, float score, boolean los, float closing) {
    }

    /**
     * Holds one of the four int constants; only tick assigns it.
     */
    private static int situation = SURFACE;
    private static int caveTicks = 0, calmTicks = 0;
    /**
     * World time of the last tick with player activity while threats existed; Long.MIN_VALUE / 2
     * means none yet (so now - lastCombatEvent is huge but cannot overflow).
     */
    private static long lastCombatEvent = Long.MIN_VALUE / 2;
    /**
     * Fraction 0..1 of sampled cave floor spots with zero block light; forced to 0 outside CAVE.
     */
    private static float spawnRisk = 0f;

    /**
     * Sorted by score, highest first, and capped at 16; tick rebuilds it from scratch, so callers
     * of threats() see a live view that changes every tick.
     */
    private static final List<Threat> threats = new ArrayList<>(16);
    private static final List<Threat> threatsView = Collections.unmodifiableList(threats);
    /**
     * Keyed by entity id; it carries the smoothed score from one tick to the next.
     */
    private static final HashMap<Integer, Float> smooth = new HashMap<>();
    /**
     * Ids scored this tick, used only to prune smooth and then cleared.
     */
    private static final HashSet<Integer> seen = new HashSet<>();

    private static final double G_DEFAULT = 0.08;
    private static final double DRAG_Y = 0.9800000190734863;
    private static final double AIR_FRICTION = 0.9100000262260437;
    private static final double AIR_ACCEL = 0.025999998673796654;
    private static final double RESID_EPS = 0.01;
    private static final double H_MIN = 0.33;
    private static final double DESCEND_VY = -0.1;
    private static final double DESCEND_MOVE = -0.02204081434053666;
    /**
     * Hysteresis for mod flight: carry must build 20 net evidence ticks to enter, saturates at 30,
     * and drains by 3 on ballistic ticks, so exiting from the cap takes 10 ballistic ticks or 30
     * plain ones.
     */
    private static final int CARRY_ENTER = 20;
    private static final int CARRY_CAP = 30;
    private static final int BALLISTIC_DRAIN = 3;

    static int situation() {
        return situation;
    }

    static String situationName() {
        return switch (situation) {
            case CAVE -> "CAVE OPS";
            case COMBAT -> "COMBAT";
            case FLIGHT -> "FLIGHT";
            default -> "PATROL";
        };
    }

    static List<Threat> threats() {
        return threatsView;
    }

    /**
     * Bands only the top score: 70 or more gives 3, 45 to 70 gives 2, any lower threat gives 1,
     * and an empty list gives 0.
     */
    static int threatLevel() {
        if (threats.isEmpty()) {
            return 0;
        }
        float top = threats.get(0).score();
        return top >= 70 ? 3 : top >= 45 ? 2 : 1;
    }

    /**
     * Returns -1 for ids that were not in range on the latest tick, because tick prunes smooth to
     * the ids it just scored.
     */
    static float scoreOf(int entityId) {
        Float v = smooth.get(entityId);
        return v == null ? -1f : v;
    }

    static float spawnRisk() {
        return spawnRisk;
    }

    /**
     * True on either of the two player checks, or while the mod-flight or vehicle-flight latch is
     * set.
     */
    static boolean flying(LocalPlayer pl) {
        if (pl.m_21255_() || pl.m_150110_().f_35935_) {
            return true;
        }
        return modFlight || vehicleFlight;
    }

    static boolean modFlight() {
        return modFlight;
    }

    /**
     * Example: a raw fall distance of 30, a recorded peak of 80 and a current Y of 70 give min(30,
     * 10) = 10; a player below the peak never yields less than 0.
     */
    static double fallDistance(LocalPlayer pl) {
        if (flying(pl)) {
            return 0.0;
        }
        // after a mod-flight session the fall is capped by the drop from the recorded exit peak
        if (Double.isNaN(exitPeakY)) {
            return pl.f_19789_;
        }
        return Math.min(pl.f_19789_, Math.max(0.0, exitPeakY - pl.m_20186_()));
    }

    // true while falling after a mod-flight session has ended
    static boolean afterModFlight() {
        return !modFlight && !Double.isNaN(exitPeakY);
    }

    private static boolean modFlight = false;
    /**
     * Evidence counter for mod flight, kept within 0..CARRY_CAP.
     */
    private static int carry = 0;
    private static boolean prevValid = false;
    private static double prevVy = 0.0, prevH = 0.0;
    /**
     * Last f_19797_ value processed, so repeated calls within one player tick do no work.
     */
    private static int lastAge = Integer.MIN_VALUE;
    // liftPeakY: Y of the latest tick that still carried lift/hold evidence while
    // modFlight is active. exitPeakY starts from it when the session ends and then
    // follows the highest Y reached afterwards.
    private static double exitPeakY = Double.NaN, liftPeakY = Double.NaN;

    /**
     * Clears both peaks too, so fallDistance falls back to the raw fall distance.
     */
    private static void resetFlight() {
        modFlight = false;
        carry = 0;
        prevValid = false;
        exitPeakY = Double.NaN;
        liftPeakY = Double.NaN;
    }

    /**
     * Needs two consecutive valid samples, because both residuals compare this tick's velocity
     * with the previous one.
     */
    private static void tickFlight(Minecraft mc, LocalPlayer pl) {
        if (pl.f_19797_ == lastAge) {
            return;
        }
        lastAge = pl.f_19797_;
        // Any of these states ends a session at once and drops the sample history.
        if (pl.m_20096_() || pl.m_20069_() || pl.m_20077_() || pl.m_6147_()
                || pl.m_20159_() || pl.m_21255_()
                || pl.m_150110_().f_35935_
                || pl.m_21209_()
                || pl.m_21023_(MobEffects.f_19591_)
                || pl.m_21023_(MobEffects.f_19620_)) {
            resetFlight();
            return;
        }
        // The previous sample is dropped without resetting the latch, so the next usable tick
        // re-primes instead of comparing across the gap.
        if (!mc.f_91073_.m_7232_(Mth.m_14107_(pl.m_20185_()) >> 4, Mth.m_14107_(pl.m_20189_()) >> 4)) {
            prevValid = false;
            return;
        }
        Vec3 v = pl.m_20184_();
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        if (!prevValid) {
            prevVy = v.f_82480_;
            prevH = h;
            prevValid = true;
            trackLiftPeak(pl, false);
            trackExitPeak(pl);
            return;
        }
        // With the no-gravity flag set, the expected vertical velocity only decays by drag.
        double g = pl.m_20068_() ? 0.0 : G_DEFAULT;
        // residuals against plain vanilla air physics: anything left over is outside lift
        double liftV = v.f_82480_ - (prevVy - g) * DRAG_Y;
        // Example: prevH 0.5 predicts 0.91 * 0.526 = 0.4787; a measured 0.5 leaves 0.0213, above
        // 0.01, and 0.5 is at least 0.33, so held.
        double holdH = h - AIR_FRICTION * (prevH + AIR_ACCEL);
        prevVy = v.f_82480_;
        prevH = h;
        boolean moving = h >= H_MIN;
        boolean lifted = liftV > RESID_EPS;
        boolean held = moving && holdH > RESID_EPS;
        // a sharp downward velocity while moving fast, with no vanilla fall distance accrued
        boolean nulled = moving && v.f_82480_ < (DESCEND_MOVE - g) * DRAG_Y && pl.f_19789_ < RESID_EPS;
        boolean enter = (lifted && moving) || held || nulled;
        // Once latched, vertical lift alone keeps the session alive even when horizontal speed is
        // low.
        boolean keep = enter || lifted;
        // Motion that matches vanilla physics within 0.01 on both axes drains carry three times
        // faster.
        boolean ballistic = Math.abs(liftV) <= RESID_EPS && holdH <= RESID_EPS;
        trackLiftPeak(pl, keep);
        // Entering needs the stricter enter test; staying in only needs keep.
        if (modFlight ? keep : enter) {
            carry = Math.min(CARRY_CAP, carry + 1);
        } else {
            carry = Math.max(0, carry - (ballistic ? BALLISTIC_DRAIN : 1));
        }
        if (!modFlight && carry >= CARRY_ENTER) {
            modFlight = true;
            exitPeakY = Double.NaN;
            liftPeakY = Double.NaN;
        } else if (modFlight && carry == 0) {
            modFlight = false;
            // The fall reference starts at the higher of the last evidence Y and the current Y.
            exitPeakY = Double.isNaN(liftPeakY) ? pl.m_20186_() : Math.max(liftPeakY, pl.m_20186_());
            liftPeakY = Double.NaN;
        }
        trackExitPeak(pl);
    }

    // while modFlight, an evidence tick resets liftPeakY to the current Y; other ticks
    // keep the highest Y seen since
    private static void trackLiftPeak(LocalPlayer pl, boolean evidence) {
        if (!modFlight) {
            return;
        }
        liftPeakY = evidence || Double.isNaN(liftPeakY)
                ? pl.m_20186_()
                : Math.max(liftPeakY, pl.m_20186_());
    }

    /**
     * After a session ends, the peak only rises, so a climb after exit still counts toward the
     * capped fall.
     */
    private static void trackExitPeak(LocalPlayer pl) {
        if (!modFlight && !Double.isNaN(exitPeakY)) {
            exitPeakY = Math.max(exitPeakY, pl.m_20186_());
        }
    }

    /**
     * Any entity registered under one of these namespaces counts as aircraft without a class-name
     * check.
     */
    static final String[] AIRCRAFT_NS = {"immersive_aircraft"};
    private static final Pattern AIRCRAFT_NAME = Pattern.compile(
            "(?i)(aircraft|airplane|aeroplane|airship|biplane|monoplane|helicopter|gyrocopter|glider)");
    /**
     * Aircraft need 2 clear blocks below and 6 evidence ticks to enter; other mounts need 4 blocks
     * and 40 ticks. Carry caps at 60, drains 2 per tick in clear air and 6 otherwise, and position
     * jumps of 8 or more blocks per tick are ignored.
     */
    private static final int VEH_AGL_MIN = 4;
    private static final int VEH_AGL_CRAFT = 2;
    private static final double VEH_SINK_MAX = -0.9;
    private static final int VEH_ENTER = 40;
    private static final int VEH_ENTER_AIRCRAFT = 6;
    private static final int VEH_CAP = 60;
    private static final int VEH_DRAIN = 2;
    private static final int VEH_LAND_DRAIN = 6;
    private static final double VEH_EMA = 0.5;
    private static final double VEH_JUMP = 8.0;

    private static boolean vehicleFlight = false;
    private static boolean vehicleCraft = false;
    private static int vehCarry = 0;
    private static int vehId = Integer.MIN_VALUE;
    /**
     * Current root vehicle; flightBody returns it only while vehicleFlight is set.
     */
    private static Entity vehBody = null;
    private static boolean vehPrimed = false;
    private static long vehLastTime = Long.MIN_VALUE;
    private static double vehPX, vehPY, vehPZ;
    private static double vehVX, vehVY, vehVZ;
    private static Vec3 vehVel = Vec3.f_82478_;
    /**
     * Caches the class-name verdict per concrete class, so the hierarchy walk runs once per class.
     */
    private static final HashMap<Class<?>, Boolean> AIRCRAFT_CLASS = new HashMap<>();
    /**
     * Shared mutable position reused by clearBelow; it is only valid during that call.
     */
    private static final BlockPos.MutableBlockPos VEH_P = new BlockPos.MutableBlockPos();

    static boolean vehicleFlight() {
        return vehicleFlight;
    }

    static boolean aircraft() {
        return vehicleFlight && vehicleCraft;
    }

    /**
     * Falls back to the player when vehicle flight is off or no body is recorded.
     */
    static Entity flightBody(LocalPlayer pl) {
        return vehicleFlight && vehBody != null ? vehBody : pl;
    }

    /**
     * vehVel is a smoothed per-tick displacement of the vehicle, not the entity's own reported
     * velocity.
     */
    static Vec3 flightVelocity(LocalPlayer pl) {
        return vehicleFlight ? vehVel : pl.m_20184_();
    }

    private static void resetVehicle() {
        vehicleFlight = false;
        vehicleCraft = false;
        vehCarry = 0;
        vehId = Integer.MIN_VALUE;
        vehBody = null;
        vehPrimed = false;
        vehLastTime = Long.MIN_VALUE;
        vehVZ = vehVY = vehVX = 0.0;
        vehVel = Vec3.f_82478_;
    }

    /**
     * The namespace test runs first; the class-name fallback stops at the first net.minecraft. or
     * java. class, so only classes from other packages are matched against the name pattern.
     */
    static boolean aircraftLike(Entity e) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        if (id != null) {
            for (String ns : AIRCRAFT_NS) {
                if (ns.equals(id.m_135827_())) {
                    return true;
                }
            }
        }
        Class<?> c = e.getClass();
        Boolean hit = AIRCRAFT_CLASS.get(c);
        if (hit == null) {
            hit = false;
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                String n = k.getName();
                if (n.startsWith("net.minecraft.") || n.startsWith("java.")) {
                    break;
                }
                if (AIRCRAFT_NAME.matcher(k.getSimpleName()).find()) {
                    hit = true;
                    break;
                }
            }
            AIRCRAFT_CLASS.put(c, hit);
        }
        return hit;
    }

    private static boolean floated(Entity root) {
        return root instanceof LivingEntity le
                && (le.m_21023_(MobEffects.f_19620_) || le.m_21023_(MobEffects.f_19591_));
    }

    /**
     * Checks a single column under the centre of the bounding box, from the block just under its
     * bottom face downward n blocks; it returns false at the first block that fails either
     * emptiness check.
     */
    private static boolean clearBelow(Minecraft mc, Entity root, int n) {
        AABB bb = root.m_20191_();
        int x = Mth.m_14107_((bb.f_82288_ + bb.f_82291_) * 0.5);
        int z = Mth.m_14107_((bb.f_82290_ + bb.f_82293_) * 0.5);
        // The 1e-4 nudge makes a box resting exactly on a block boundary start at the block
        // beneath it.
        int y0 = Mth.m_14107_(bb.f_82289_ - 1e-4);
        for (int i = 0; i < n; i++) {
            VEH_P.m_122178_(x, y0 - i, z);
            BlockState st = mc.f_91073_.m_8055_(VEH_P);
            if (!st.m_60812_(mc.f_91073_, VEH_P).m_83281_()
                    || !st.m_60819_().m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks the root vehicle itself, skipping minecarts, and estimates its velocity from position
     * differences between world-time ticks.
     */
    private static void tickVehicle(Minecraft mc, LocalPlayer pl) {
        if (!HudConfig.get().vehicleFlight || !pl.m_20159_()) {
            resetVehicle();
            return;
        }
        Entity root = pl.m_20201_();
        if (root == null || root == pl || root instanceof AbstractMinecart) {
            resetVehicle();
            return;
        }
        // A new vehicle id wipes all history so samples from two vehicles are never mixed.
        if (root.m_19879_() != vehId) {
            resetVehicle();
            vehId = root.m_19879_();
        }
        vehBody = root;
        long now = mc.f_91073_.m_46467_();
        // A repeat call in the same world tick keeps vehBody fresh but skips the rest.
        if (now == vehLastTime) {
            return;
        }
        long d = now - vehLastTime;
        // Gaps of 1 to 4 ticks divide the displacement per tick; longer gaps or a first sample
        // count as one step.
        int steps = vehLastTime != Long.MIN_VALUE && d >= 1 && d <= 4 ? (int) d : 1;
        vehLastTime = now;
        double x = root.m_20185_(), y = root.m_20186_(), z = root.m_20189_();
        if (vehPrimed) {
            double dx = (x - vehPX) / steps;
            double dy = (y - vehPY) / steps;
            double dz = (z - vehPZ) / steps;
            // Example: with steps 1, x moving from 10.0 to 10.6 after vehVX 0.2 sets vehVX to 0.2
            // + 0.4 * 0.5 = 0.4.
            if (Math.abs(dx) < VEH_JUMP && Math.abs(dy) < VEH_JUMP && Math.abs(dz) < VEH_JUMP) {
                vehVX += (dx - vehVX) * VEH_EMA;
                vehVY += (dy - vehVY) * VEH_EMA;
                vehVZ += (dz - vehVZ) * VEH_EMA;
                vehVel = new Vec3(vehVX, vehVY, vehVZ);
            }
        }
        vehPX = x;
        vehPY = y;
        vehPZ = z;
        vehPrimed = true;
        boolean craft = aircraftLike(root);
        boolean airborne = !root.m_20096_() && !root.m_20069_() && !root.m_20077_();
        boolean clear = airborne && clearBelow(mc, root, craft ? VEH_AGL_CRAFT : VEH_AGL_MIN);
        // aircraft only need clear air below; other mounts must also not be sinking
        // fast nor floated by an effect
        boolean evidence = craft ? clear : clear && vehVY > VEH_SINK_MAX && !floated(root);
        if (evidence) {
            vehCarry = Math.min(VEH_CAP, vehCarry + 1);
        } else {
            // Losing evidence in clear air drains slower than touching ground or fluid.
            vehCarry = Math.max(0, vehCarry - (clear ? VEH_DRAIN : VEH_LAND_DRAIN));
        }
        // The craft flag is captured only on entry and held until the latch clears.
        if (!vehicleFlight && vehCarry >= (craft ? VEH_ENTER_AIRCRAFT : VEH_ENTER)) {
            vehicleFlight = true;
            vehicleCraft = craft;
        } else if (vehicleFlight && vehCarry == 0) {
            vehicleFlight = false;
        }
    }

    /**
     * Must run once per client tick; the flight detectors update first because the situation
     * choice reads flying().
     */
    static void tick(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        // Offline or no player or level resets the situation, threats, cave counter, last combat
        // event and both detectors.
        if (pl == null || mc.f_91073_ == null || !SuperiorHud.isOnline()) {
            situation = SURFACE;
            threats.clear();
            caveTicks = 0;
            lastCombatEvent = Long.MIN_VALUE / 2;
            resetFlight();
            resetVehicle();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        tickFlight(mc, pl);
        tickVehicle(mc, pl);

        threats.clear();
        Vec3 eye = pl.m_146892_();
        // The box query is a cube of radius 32, and the distance check below trims it to a sphere.
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, pl.m_20191_().m_82400_(32),
                x -> x.m_6084_() && x != pl && x instanceof Monster && FairPlay.seen(x))) {
            float dist = e.m_20270_(pl);
            if (dist > 32f) {
                continue;
            }
            Vec3 toMe = pl.m_20182_().m_82546_(e.m_20182_());
            double len = toMe.m_82553_();
            // Closing speed is 0 when the mob is effectively at the player's position, avoiding a
            // division by near zero.
            float closing = len < 0.01 ? 0f : (float) e.m_20184_().m_82526_(toMe.m_82490_(1 / len));
            // The ray goes from the player's eye to the mob's mid-height and ignores fluids, so
            // only colliding blocks break line of sight.
            boolean los = mc.f_91073_.m_45547_(new ClipContext(eye,
                    e.m_20182_().m_82520_(0, e.m_20206_() * 0.5f, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl)).m_6662_() == HitResult.Type.MISS;
            float typeBonus = e instanceof Creeper ? 20f : e instanceof Raider ? 16f
                    : isRanged(e) ? 14f : 10f;
            // Raw score tops out at 100. Example: a creeper 16 blocks away closing at 0.35 with
            // sight scores 20 + 30 + 20 + 10 = 80.
            float raw = 40f * Math.max(0f, 1f - dist / 32f)
                    + 30f * Mth.m_14036_(closing / 0.35f, 0f, 1f)
                    + typeBonus + (los ? 10f : 0f);
            Float pv = smooth.get(e.m_19879_());
            // Exponential smoothing weighted 3:1 toward the past: a previous 60 and raw 80 give
            // 65.
            float score = pv == null ? raw : pv * 0.75f + raw * 0.25f;
            smooth.put(e.m_19879_(), score);
            seen.add(e.m_19879_());
            threats.add(new Threat(e, score, los, closing));
        }
        // Ids not scored this tick are dropped, so a returning mob starts again from its raw
        // score.
        smooth.keySet().retainAll(seen);
        seen.clear();
        threats.sort((a, b) -> Float.compare(b.score(), a.score()));
        if (threats.size() > 16) {
            threats.subList(16, threats.size()).clear();
        }

        // Either player field only counts while at least one threat exists.
        if ((pl.f_20916_ > 0 || pl.f_20911_) && !threats.isEmpty()) {
            lastCombatEvent = now;
        }
        boolean hostileClose = !threats.isEmpty() && threats.get(0).los()
                && threats.get(0).entity().m_20270_(pl) <= 14f;
        boolean projectileIn = !mc.f_91073_.m_6443_(Projectile.class,
                pl.m_20191_().m_82400_(10), x -> x.m_19749_() != pl && FairPlay.seen(x))
                .isEmpty();
        // After the last recorded event, combat persists for 160 ticks while any threat remains.
        boolean combat = hostileClose || projectileIn
                || (!threats.isEmpty() && now - lastCombatEvent <= 160);

        BlockPos bp = pl.m_20183_();
        // All three must hold: the sky-visibility check fails, sky light is 0, and the block Y is
        // below the level's m_5736_ value.
        boolean underground = !mc.f_91073_.m_45527_(bp)
                && mc.f_91073_.m_45517_(LightLayer.SKY, bp) == 0
                && bp.m_123342_() < mc.f_91073_.m_5736_();
        // caveTicks saturates at 400; more than 100 consecutive non-underground ticks clear it.
        if (underground) {
            caveTicks = Math.min(400, caveTicks + 1);
            calmTicks = 0;
        } else {
            calmTicks = Math.min(400, calmTicks + 1);
            if (calmTicks > 100) {
                caveTicks = 0;
            }
        }

        // Priority is combat, then flight, then cave.
        if (combat) {
            situation = COMBAT;
        } else if (flying(pl)) {
            situation = FLIGHT;
        } else if (caveTicks >= 40) {
            situation = CAVE;
        } else if (situation == CAVE && caveTicks > 0) {
            situation = CAVE;
        } else {
            situation = SURFACE;
        }

        if (situation == CAVE) {
            // once a second, sample random nearby floor spots for the share that is unlit
            if (now % 20 == 0) {
                int dark = 0, tot = 0;
                // The seed comes from world time, so a given tick always samples the same offsets.
                long sd = now * -7046029254386353131L;
                for (int i = 0; i < 48; i++) {
                    sd = sd * 6364136223846793005L + 1442695040888963407L;
                    // Unsigned shifts keep each modulo non-negative, giving offsets of -12..12 on
                    // x and z and -4..4 on y.
                    BlockPos sp = bp.m_7918_((int) ((sd >>> 40) % 25) - 12,
                            (int) ((sd >>> 20) % 9) - 4, (int) ((sd >>> 4) % 25) - 12);
                    // A spot counts when the sampled block passes the emptiness check and the
                    // block under it fails it.
                    if (mc.f_91073_.m_8055_(sp).m_60795_()
                            && !mc.f_91073_.m_8055_(sp.m_7495_()).m_60795_()) {
                        tot++;
                        if (mc.f_91073_.m_45517_(LightLayer.BLOCK, sp) == 0) {
                            dark++;
                        }
                    }
                }
                // With fewer than 6 floor spots the previous ratio is kept instead of trusting a
                // tiny sample.
                if (tot >= 6) {
                    spawnRisk = (float) dark / tot;
                }
            }
        } else {
            spawnRisk = 0f;
        }
    }

    /**
     * Substring match on the string form of the entity type, so any type whose text contains one
     * of these words counts.
     */
    private static boolean isRanged(LivingEntity e) {
        String id = e.m_6095_().toString();
        return id.contains("skeleton") || id.contains("stray") || id.contains("pillager")
                || id.contains("blaze") || id.contains("ghast") || id.contains("witch")
                || id.contains("shulker");
    }
}
