/*
 * Tracks, once per game tick, which living entity the player has locked, which hostiles are
 * marked, scan glow, health changes and the dark-ground grid, and draws all of it in a world pass
 * followed by a HUD pass. tick(mc) turns nearby health changes into queued damage numbers,
 * switches glow on nearby Monsters, chooses or holds the lock, and rebuilds barsCache and
 * hostilesCache. renderWorld draws the pulse ring, ground grid, health bars, death beam and damage
 * numbers in world space, then projects the marks into the SCREEN slots. renderHud must run after
 * renderWorld in the same frame, because screenFresh tells it whether there is a projection to
 * draw. The ground grid is built on a worker thread and handed over through one volatile field;
 * all other static state is used only from the calling thread.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import technologies.next.SuperiorHudMod;

/**
 * Target lock, hostile marks, scan glow and pulse, the dark-ground grid,
 * world health bars and floating damage numbers.
 */
public final class Targeting {

    private static final double SCAN_RANGE = 24;
    /**
     * Used three ways in the fallback lock search: as the query radius, as a hard distance cap,
     * and as the divisor that scales distance in the score.
     */
    private static final double LOCK_RANGE = 40;
    private static final double LOCK_CONE = 0.90;  // hostiles and players: within ~25deg
    private static final double NEUTRAL_CONE = 0.9965; // everything else: within ~5deg of dead-on
    private static final double BAR_RANGE = 24;
    /**
     * Both lists are cut to their cap nearest-first in tick, so only the closest entities are
     * kept.
     */
    private static final int BAR_MAX = 24;
    private static final int MARK_MAX = 16;
    private static final double DMG_RANGE = 48;
    /**
     * Number of ticks a lock survives with no candidate found, as long as the locked entity still
     * resolves and passes m_6084_.
     */
    private static final int LOCK_GRACE = 12;
    /**
     * Measured in ticks and counted down at the top of every tick, even while offline, so a
     * disconnect does not reset the wait.
     */
    private static final int VOICE_COOLDOWN = 600;

    private Targeting() {}

    /** Read-only view of the current hostile marks (already sorted/capped). */
    public static List<LivingEntity> marksView() {
        // Wraps the live list rather than a copy. tick clears and refills it in place, so a caller
        // that keeps the view sees each new roster.
        return Collections.unmodifiableList(hostilesCache);
    }

    /** Cap on simultaneously painted hostile marks. */
    public static int markMax() { return MARK_MAX; }

    /**
     * Only the entity id is stored, never the entity, and locked(mc) resolves it again on every
     * call; -1 means there is no lock.
     */
    private static int lockedId = -1;
    private static int lockGrace = 0;
    private static int voiceCooldown = 0;
    /**
     * Ids of entities this class switched glow on for, so they can be switched off when they leave
     * range, when the scan is disallowed, or in clear.
     */
    private static final Set<Integer> glowing = new HashSet<>();
    /**
     * Last health read per entity id. Each tick diffs against it to detect damage or healing, and
     * it is pruned every 100 ticks.
     */
    private static final Map<Integer, Float> lastHealth = new HashMap<>();

    /**
     * One floating number: a jittered world position, the absolute change, its age in ticks and
     * whether it was a heal.
     */
    private static final class Dmg {
        double x, y, z; float amount; int age; boolean heal;
    }
    /**
     * New entries go on the tail and every entry ages by one each tick, so the head is always the
     * oldest and expiry only needs to look at the head.
     */
    private static final Deque<Dmg> DAMAGE = new ArrayDeque<>();
    private static final int DMG_LIFE = 28;

    /* --- the lock --- */

    public static LivingEntity locked(Minecraft mc) {
        // Returns null when no id is held, when there is no level, when the id no longer resolves,
        // or when the entity is not a LivingEntity passing m_6084_. Callers therefore never
        // receive a dead lock.
        if (lockedId < 0 || mc.f_91073_ == null) return null;
        Entity e = mc.f_91073_.m_6815_(lockedId);
        return e instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    public static void tick(Minecraft mc) {
        if (voiceCooldown > 0) voiceCooldown--;
        // Ages every number, then drops expired ones from the head. An entry added at age 0 is
        // removed on the tick its age reaches 29.
        DAMAGE.forEach(d -> d.age++);
        while (!DAMAGE.isEmpty() && DAMAGE.peekFirst().age > DMG_LIFE) DAMAGE.pollFirst();
        // Without a player, level or online HUD, all lock, glow and cache state is dropped. Glow
        // flags on entities are switched off first, so no Monster is left glowing.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SuperiorHud.isOnline()) {
            clear(mc);
            return;
        }
        LocalPlayer pl = mc.f_91074_;
        HudConfig cfg = HudConfig.get();

        /* -- damage feed -- */
        if (cfg.damageNumbers) {
            // Takes every living entity near the player except the player itself and compares its
            // current health with the value stored on the previous tick.
            for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                    pl.m_20191_().m_82400_(DMG_RANGE), x -> x != pl)) {
                Float prev = lastHealth.get(e.m_19879_());
                float now = e.m_21223_();
                // The first sighting of an id only stores its health. The 0.01 threshold ignores
                // float noise, and FairPlay.seen gates which changes are shown.
                if (prev != null && Math.abs(prev - now) > 0.01f && FairPlay.seen(e)) {
                    Dmg d = new Dmg();
                    // The random value is in [0,1), so subtracting 0.5 and scaling by width places
                    // the number up to half a width either side. A 0.6-wide mob gives ±0.3 blocks.
                    d.x = e.m_20185_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * e.m_20205_();
                    d.y = e.m_20227_(0.9);
                    d.z = e.m_20189_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * e.m_20205_();
                    // Example: prev 20, now 14 gives amount 6 and heal false, so
                    // Awareness.onDamage receives 6. Prev 14, now 16 gives a +2 heal and notifies
                    // nobody.
                    d.amount = Math.abs(prev - now);
                    d.heal = now > prev;
                    // The oldest entry is dropped before appending, which keeps the queue at 61
                    // entries at most no matter how many changes arrive in one tick.
                    if (DAMAGE.size() > 60) DAMAGE.pollFirst();
                    DAMAGE.addLast(d);
                    if (!d.heal) {
                        Awareness.onDamage(mc, e, prev - now);
                        // Health at or below 0.01 counts as downed. Awareness.onDown is called
                        // after onDamage, for the same change.
                        if (now <= 0.01f) Awareness.onDown(mc, e);
                    }
                }
                // Stored after the comparison, so the next tick diffs against this reading. An
                // entity that leaves range keeps its old entry and is compared with it if it comes
                // back.
                lastHealth.put(e.m_19879_(), now);
            }
            // Runs once every 100 ticks, keyed on f_19797_, and only while damage numbers are on.
            // Ids whose lookup returns null are removed so the map cannot grow without limit.
            if (pl.f_19797_ % 100 == 0)   // drop entries of entities that are gone
                lastHealth.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
        }

        /* -- scan glow + combat voice -- */
        if (FairPlay.allow(cfg.scanGlow) && pl.f_19797_ % 5 == 0) {
            // Every fifth tick, the Monsters near the player are rebuilt into a fresh id set and
            // each one has glow switched on again.
            Set<Integer> now = new HashSet<>();
            boolean fresh = false;
            for (Monster h : mc.f_91073_.m_6443_(Monster.class,
                    pl.m_20191_().m_82400_(SCAN_RANGE), Entity::m_6084_)) {
                now.add(h.m_19879_());
                // fresh is set only when a Monster was not glowing after the last scan, so a new
                // arrival raises the alert but the same group staying in range does not.
                if (!glowing.contains(h.m_19879_())) fresh = true;
                h.m_146915_(true);
            }
            // Glow is switched off only for ids that dropped out of this scan and still resolve.
            // Ids that no longer resolve are simply forgotten at the swap below.
            for (int id : glowing) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (!now.contains(id) && e != null) e.m_146915_(false);
            }
            glowing.clear();
            glowing.addAll(now);
            // The cooldown and the pulse are set even when alertSound is off, so the ground ring
            // still fires and the 600-tick wait applies to the muted alert too.
            if (fresh && voiceCooldown == 0 && !now.isEmpty() && !SuperiorHud.isBattle()) {
                if (cfg.alertSound) {
                    mc.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(SuperiorHudMod.SUPERIOR_COMBAT, 1.0f, 1.0f));
                    Tts.say("Hostiles detected.");
                    HudVoice.cue("hostiles_detected");
                }
                voiceCooldown = VOICE_COOLDOWN;
                scanPulse(mc);
            }
        } else if (!FairPlay.allow(cfg.scanGlow) && !glowing.isEmpty()) {
            // When glow becomes disallowed, every glowing id is switched off once and the set is
            // emptied, so this branch does nothing on later ticks.
            for (int id : glowing) {
                Entity ge = mc.f_91073_.m_6815_(id);
                if (ge != null) ge.m_146915_(false);
            }
            glowing.clear();
        }

        /* -- lock: the crosshair target, else the best forward-aligned entity -- */
        LivingEntity best = null;
        // An entity under the crosshair wins outright. This path applies no FairPlay.seen check
        // and no distance cap, unlike the cone search below.
        if (mc.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity le
                && le != pl && le.m_6084_()) {
            best = le;
        }
        if (best == null) {
            // Fallback: every candidate is scored by how well it lines up with the look vector
            // from the eye, using the direction to the middle of its height.
            Vec3 look = pl.m_20252_(1f);
            Vec3 eye = pl.m_146892_();
            double bestScore = -1;
            for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                    pl.m_20191_().m_82400_(LOCK_RANGE), x -> x.m_6084_() && x != pl && FairPlay.seen(x))) {
                Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
                double dist = to.m_82553_();
                // Candidates closer than 0.5 are skipped, since their direction is unreliable at
                // that range. The distance cap also trims the box query's corners down to a
                // sphere.
                if (dist < 0.5 || dist > LOCK_RANGE) continue;
                double dot = to.m_82541_().m_82526_(look);
                boolean threat = e instanceof Monster || e instanceof Player;
                // Monsters and players pass with a dot of 0.90 or more; any other entity needs
                // 0.9965, so it must be nearly dead-centre.
                if (dot < (threat ? LOCK_CONE : NEUTRAL_CONE)) continue;
                // Alignment counts double against normalised distance. A Monster at 10 m with dot
                // 0.95 scores 1.90 − 0.25 = 1.65, while a cow at 4 m with dot 0.997 scores 1.994 −
                // 0.10 = 1.894 and wins. Any candidate that passes scores at least 0.8, so
                // bestScore = −1 never blocks one.
                double score = dot * 2 - dist / LOCK_RANGE;
                if (score > bestScore) { bestScore = score; best = e; }
            }
        }
        if (best != null) {
            // On a change of id, beginLost runs first, while lockStart and lastLock* still
            // describe the old target. It then clears lockStart, and the new start time is stored.
            // If there was no earlier lock, beginLost does nothing.
            if (best.m_19879_() != lockedId) {
                beginLost(mc);   // the old lock slides out before the new one starts
                lockStart = mc.f_91073_.m_46467_();
                HudVoice.cue("target_acquired");
            }
            lockedId = best.m_19879_();
            // Grace is refilled on every tick a candidate is found, so it only drains once nothing
            // qualifies.
            lockGrace = LOCK_GRACE;
        } else if (lockGrace > 0 && locked(mc) != null) {
            lockGrace--;   // brief loss of sight: keep the lock for a few ticks
        } else {
            // The lost cue and animation fire only when a lock actually existed, so repeated empty
            // ticks stay silent.
            if (lockedId >= 0) {
                HudVoice.cue("target_lost");
                beginLost(mc);
            }
            lockedId = -1;
            lockGrace = 0;
        }

        /* last known lock position, used by the lost-lock animation */
        LivingEntity lk = locked(mc);
        // Recorded every tick while locked. beginLost copies these fields, so the lost animation
        // starts from the last tick's position and box, not the current one.
        if (lk != null) {
            lastLockX = lk.m_20185_();
            lastLockY = lk.m_20186_() + lk.m_20206_() / 2;
            lastLockZ = lk.m_20189_();
            lastLockSize = Math.max(lk.m_20205_(), lk.m_20206_()) + 0.6f;
            lastLockHostile = lk instanceof Monster;
        }

        /* -- health bars: nearest BAR_MAX, drawn far to near -- */
        barsCache.clear();
        // Bars are limited to Monsters and players. Sorting nearest-first and cutting at BAR_MAX
        // keeps the 24 closest; the reverse sort then lets renderWorld paint far to near, so
        // nearer bars cover farther ones while depth is off.
        if (cfg.worldHealthBars) {
            barsCache.addAll(mc.f_91073_.m_6443_(LivingEntity.class,
                    pl.m_20191_().m_82400_(BAR_RANGE),
                    x -> x.m_6084_() && x != pl && (x instanceof Monster || x instanceof Player) && FairPlay.seen(x)));
            barsCache.sort((a, b) -> Double.compare(a.m_20280_(pl), b.m_20280_(pl)));
            if (barsCache.size() > BAR_MAX) barsCache.subList(BAR_MAX, barsCache.size()).clear();
            barsCache.sort((a, b) -> Double.compare(b.m_20280_(pl), a.m_20280_(pl)));
        }

        /* -- hostile mark roster: nearest up to MARK_MAX -- */
        hostilesCache.clear();
        // The mark roster holds Monsters within BAR_RANGE. A locked entity that is not a Monster
        // is inserted as well, so locking a player or animal still marks it.
        if (cfg.lockBracket) {
            hostilesCache.addAll(mc.f_91073_.m_6443_(LivingEntity.class,
                    pl.m_20191_().m_82400_(BAR_RANGE),
                    x -> x.m_6084_() && x != pl && x instanceof Monster && FairPlay.seen(x)));
            LivingEntity lk2 = locked(mc); // a locked non-hostile is marked too
            if (lk2 != null && !(lk2 instanceof Monster) && !hostilesCache.contains(lk2))
                hostilesCache.add(0, lk2);
            hostilesCache.sort((a, b) -> Double.compare(a.m_20280_(pl), b.m_20280_(pl)));
            // The cap is applied by distance before the final order, so a locked entity beyond the
            // 16 nearest is cut here; renderWorld appends the target again when it is missing. The
            // last sort puts the lock first, then orders by Tactician score, highest first.
            if (hostilesCache.size() > MARK_MAX) hostilesCache.subList(MARK_MAX, hostilesCache.size()).clear();
            // locked target first, then by threat score, highest first
            hostilesCache.sort((a, b) -> a == b ? 0
                    : a == lk2 ? -1 : b == lk2 ? 1
                    : Float.compare(Tactician.scoreOf(b.m_19879_()), Tactician.scoreOf(a.m_19879_())));
        }
    }

    /**
     * Resets the lock, both animation clocks, the mark ages, glow flags and every cache.
     * voiceCooldown, the pulse and the ground snapshot are kept. Glow can only be switched off
     * while a level exists.
     */
    private static void clear(Minecraft mc) {
        lockedId = -1;
        lockGrace = 0;
        lockStart = Long.MIN_VALUE;
        lostStart = Long.MIN_VALUE;
        markSeen.clear();
        if (mc.f_91073_ != null) for (int id : glowing) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e != null) e.m_146915_(false);
        }
        glowing.clear();
        lastHealth.clear();
        DAMAGE.clear();
        barsCache.clear();
        hostilesCache.clear();
        marksScratch.clear();
    }

    /**
     * barsCache and hostilesCache are rebuilt by tick and read by the render passes. marksScratch
     * is refilled every frame in renderWorld.
     */
    private static final List<LivingEntity> barsCache = new ArrayList<>();
    private static final List<LivingEntity> hostilesCache = new ArrayList<>();
    private static final List<LivingEntity> marksScratch = new ArrayList<>();

    /* --- scan pulse: a ground ring expanding from the player --- */

    private static long pulseStart = -1;
    /**
     * Set to the player's X and Z when the pulse starts, so the ring stays centred there even if
     * the player moves away.
     */
    private static double pulseX, pulseZ;

    /**
     * Stores the current game time as pulseStart; renderScanPulse then draws the ring for 44 ticks
     * from that time.
     */
    public static void scanPulse(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        pulseStart = mc.f_91073_.m_46467_();
        pulseX = mc.f_91074_.m_20185_();
        pulseZ = mc.f_91074_.m_20189_();
    }

    /* --- dark ground: where light is low, the standable top faces within DG_R
     * blocks are scanned off the render thread and drawn as a grid around the
     * player, with red edges at drops and outlines of exposed walls. */

    private static final int DG_R = 14, DG_N = DG_R * 2 + 1; // 29x29 grid
    /**
     * A position is dark only when both block light and sky light are below 8. Block 7 with sky 0
     * is dark; block 7 with sky 8 is not.
     */
    public static final int DARK_LIGHT = 8;

    public static boolean darkAt(Level w, BlockPos bp) {
        return w.m_45517_(LightLayer.BLOCK, bp) < DARK_LIGHT
                && w.m_45517_(LightLayer.SKY, bp) < DARK_LIGHT;
    }

    /** One scan result, published with a single volatile swap so the render
     * thread never sees a half-built grid. */
    private static final class DarkSnap {
        /**
         * Arrays are indexed by gz*DG_N+gx, so with DG_N = 29, cell (3, 2) sits at index 61.
         */
        final float[] grid = new float[DG_N * DG_N]; // standable top face per cell, NaN none
        final float[] ceil = new float[DG_N * DG_N]; // ceiling underside per cell, NaN none
        final short[] wallX = new short[DG_N * DG_N]; // exposed wall rows per cell,
        final short[] wallZ = new short[DG_N * DG_N]; // bit k = block row (gy+k)
        int baseX, baseZ;                        // grid[gz*DG_N+gx] is world (baseX+gx, y, baseZ+gz)
    }
    /**
     * null means there is nothing to draw. The worker only ever replaces the whole object, so a
     * reader that copies the field once sees one complete scan.
     */
    private static volatile DarkSnap darkSnap = null;
    /**
     * Set on the render thread before a scan is submitted and cleared by the worker in finally, so
     * at most one scan runs at a time.
     */
    private static volatile boolean darkScanning = false;
    /**
     * Game time of the last light sample. Starting at -99 means the first frame samples at once.
     */
    private static long darkSampled = -99;
    /**
     * Result of the last light sample at the player's block. The grid is painted only while it is
     * true.
     */
    private static boolean darkActive = false;
    private static final int ACQ_TICKS = 8;
    private static final int FLASH_TICKS = 4;
    private static final int LOST_TICKS = 7;
    /**
     * Marks start at 2.35 times their settled size and shrink to 1; a lost lock grows back toward
     * 2.35 as it fades.
     */
    private static final float CONV_FROM = 2.35f;
    private static final float TOTAL_SPIN = 180f;

    /** Top face a mob can stand on: solid, flush on top, two passable blocks above. */
    private static float groundY(ClientLevel world, int x, int z, int nearY) {
        // Scans 26 blocks downward, from nearY+3 to nearY−22. A block qualifies if it is not
        // m_60795_, has a non-empty collision shape reaching at least 0.99 on Y, and has empty
        // collision shapes in the two blocks above it. Example: nearY 64, stone at 63 with air at
        // 64 and 65 returns 64.02. No match returns NaN.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, nearY + 3, z);
        for (int i = 0; i < 26; i++) {
            BlockState st = world.m_8055_(pos);
            if (!st.m_60795_()) {
                VoxelShape shape = st.m_60812_(world, pos);
                if (!shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) >= 0.99) {
                    int fy = pos.m_123342_();
                    pos.m_142448_(fy + 1);
                    boolean head1 = world.m_8055_(pos).m_60812_(world, pos).m_83281_();
                    pos.m_142448_(fy + 2);
                    boolean head2 = world.m_8055_(pos).m_60812_(world, pos).m_83281_();
                    if (head1 && head2) return fy + 1.02f;   // sit ON the block top
                    // Resets Y to the candidate block after the two head probes, so the decrement
                    // below moves one block under the candidate and does not skip any rows.
                    pos.m_142448_(fy);
                }
            }
            pos.m_142448_(pos.m_123342_() - 1);
        }
        return Float.NaN;
    }

    /** Underside of the first block above whose collision shape reaches its
     * bottom face, searching upward from two blocks above nearY. */
    private static float ceilingY(ClientLevel world, int x, int z, int nearY) {
        // Scans upward from nearY+2 through nearY+27. The first block whose shape starts within
        // 0.01 of its bottom face gives that face minus 0.02. Example: nearY 64 with stone at 67
        // returns 66.98.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, nearY + 2, z);
        for (int i = 0; i < 26; i++) {
            BlockState st = world.m_8055_(pos);
            if (!st.m_60795_()) {
                VoxelShape shape = st.m_60812_(world, pos);
                if (!shape.m_83281_() && shape.m_83288_(Direction.Axis.Y) <= 0.01)
                    return pos.m_123342_() - 0.02f;
            }
            pos.m_142448_(pos.m_123342_() + 1);
        }
        return Float.NaN;
    }

    private static void renderScanPulse(WorldRenderContext ctx, Minecraft mc, PoseStack ms, Vec3 cam, float delta) {
        if (pulseStart < 0 || mc.f_91073_ == null) return;
        // Progress runs from 0 to 1 over 44 ticks, using delta for smooth frames. The radius grows
        // from 3 to 27 and alpha falls from 0.55 to 0. At t = 0.5 the ring has radius 15 and alpha
        // 0.275.
        float t = (mc.f_91073_.m_46467_() - pulseStart + delta) / 44f;
        // Once the ring finishes, pulseStart goes back to -1, so later frames return at the first
        // check and do no ground probes.
        if (t >= 1f) { pulseStart = -1; return; }
        float rad = 3f + t * 24f;
        float alpha = (1f - t) * 0.55f;
        // Ground probes start from the player's current height, not from the height when the pulse
        // began.
        int nearY = (int) Math.floor(mc.f_91074_.m_20186_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder pb =
                Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ms.m_85836_();
        // X and Z are taken relative to the pulse origin, but Y only subtracts the camera height,
        // so the vertices below use absolute world Y from groundY.
        ms.m_85837_(pulseX - cam.f_82479_, -cam.f_82480_, pulseZ - cam.f_82481_);
        Matrix4f m = ms.m_85850_().m_252922_();
        int ir = (int) Math.ceil(rad);
        float band = 1.6f, e = 0.06f;
        // one theme read per pass, not one per edge
        float[] icf = SuperiorHud.iceF();
        for (int bx = -ir; bx <= ir; bx++) {
            for (int bz = -ir; bz <= ir; bz++) {
                double d = Math.sqrt(bx * bx + bz * bz);
                // Only columns whose centre distance lies in the last 1.6 blocks inside the radius
                // are drawn, which gives a band rather than a filled disc. Every band column calls
                // groundY on each frame.
                if (d > rad || d < rad - band) continue;
                float gRaw = groundY(mc.f_91073_,
                        (int) Math.floor(pulseX) + bx, (int) Math.floor(pulseZ) + bz, nearY);
                if (Float.isNaN(gRaw)) continue;
                float gy = gRaw + 0.02f;
                // Converts the block's corner to an offset from the pulse origin. With pulseX 10.4
                // and bx 2, floor(12.4) − 10.4 gives 1.6, which matches the column groundY probed
                // at floor(10.4)+2.
                float fx = (float) (Math.floor(pulseX + bx) - pulseX);
                float fz = (float) (Math.floor(pulseZ + bz) - pulseZ);
                // Alpha is full at the outer rim and falls to 40% at the inner edge of the band.
                // For example, d = rad − 0.8 gives alpha × 0.7.
                float a2 = alpha * (1f - (float) ((rad - d) / band) * 0.6f);
                edge(pb, m, icf, fx, gy, fz, fx + 1, gy, fz, e, a2);
                edge(pb, m, icf, fx, gy, fz + 1, fx + 1, gy, fz + 1, e, a2);
                edge(pb, m, icf, fx, gy, fz, fx, gy, fz + 1, e, a2);
                edge(pb, m, icf, fx + 1, gy, fz, fx + 1, gy, fz + 1, e, a2);
            }
        }
        Draw.flush(pb);
        ms.m_85849_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void edge(BufferBuilder pb, Matrix4f m, float[] icf, float x1, float y1, float z1,
                             float x2, float y2, float z2, float w, float a) {
        // Callers pass only segments parallel to X or Z. Along X, the quad widens by w on each
        // side in Z; along Z, it widens in X. The strip is 2w wide.
        float dx = z2 - z1 == 0 ? 0 : w, dz = x2 - x1 == 0 ? 0 : w;
        pb.m_252986_(m, x1 - dx, y1, z1 - dz).m_85950_(icf[0], icf[1], icf[2], a).m_5752_();
        pb.m_252986_(m, x2 - dx, y2, z2 - dz).m_85950_(icf[0], icf[1], icf[2], a).m_5752_();
        pb.m_252986_(m, x2 + dx, y2, z2 + dz).m_85950_(icf[0], icf[1], icf[2], a).m_5752_();
        pb.m_252986_(m, x1 + dx, y1, z1 + dz).m_85950_(icf[0], icf[1], icf[2], a).m_5752_();
    }

    private static void renderDarkRings(WorldRenderContext ctx, Minecraft mc, PoseStack ms, Vec3 cam) {
        // Turning the grid off, or having no player, also clears darkActive, so the paint below
        // stops at once.
        if (!HudConfig.get().terrainGrid || mc.f_91074_ == null) { darkActive = false; return; }
        long t = mc.f_91073_.m_46467_();
        // Light is sampled at most once every 8 ticks, and never while a scan is still running. A
        // new scan starts only when the player's block is dark.
        if ((t - darkSampled >= 8 || t < darkSampled) && !darkScanning) {   // throttle + at-most-one-in-flight
            darkSampled = t;
            BlockPos bp = mc.f_91074_.m_20183_();
            darkActive = darkAt(mc.f_91073_, bp);
            if (darkActive) {
                final int nearY = (int) Math.floor(mc.f_91074_.m_20186_());
                final int bx0 = (int) Math.floor(mc.f_91074_.m_20185_()) - DG_R;
                final int bz0 = (int) Math.floor(mc.f_91074_.m_20189_()) - DG_R;
                // The player moved far since the last bake: drop the stale
                // snapshot so nothing is drawn until the new one is ready.
                DarkSnap prev = darkSnap;
                // If the player moved more than 14 blocks on either axis since the last snapshot's
                // base, that snapshot is dropped. Shorter moves keep drawing the old snapshot,
                // still aligned to the world, until the new one arrives.
                if (prev != null && (Math.abs(prev.baseX - bx0) > DG_R
                        || Math.abs(prev.baseZ - bz0) > DG_R)) darkSnap = null;
                // nearY, the base corner and the level are captured as finals, because the worker
                // must not read the player later.
                final ClientLevel world = mc.f_91073_;
                darkScanning = true;
                HoloMap.pool().execute(() -> {
                    try {
                        // The grid and ceiling arrays are filled before bakeWalls, because wall
                        // masks read neighbouring grid values.
                        DarkSnap built = new DarkSnap();
                        built.baseX = bx0;
                        built.baseZ = bz0;
                        for (int gz = 0; gz < DG_N; gz++)
                            for (int gx = 0; gx < DG_N; gx++) {
                                built.grid[gz * DG_N + gx] = groundY(world, bx0 + gx, bz0 + gz, nearY);
                                built.ceil[gz * DG_N + gx] = ceilingY(world, bx0 + gx, bz0 + gz, nearY);
                            }
                        bakeWalls(world, built);
                        darkSnap = built;   // one volatile swap: the paint never sees half
                    } catch (Throwable ignored) { // a failed scan: skip this bake, try next
                    } finally { darkScanning = false; }
                });
            }
        }
        if (!darkActive) return;
        // darkSnap is read into a local once, so all the drawing below uses a single snapshot even
        // if the worker publishes a newer one partway through.
        DarkSnap snap = darkSnap;
        if (snap == null) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest(); // ground paint: terrain occludes it
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder rb =
                Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ms.m_85836_();
        // The grid is anchored at the snapshot's own base corner, not the player, so cell gx lands
        // on world X baseX+gx. Y again stays absolute.
        ms.m_85837_(snap.baseX - cam.f_82479_, -cam.f_82480_, snap.baseZ - cam.f_82481_);
        Matrix4f m = ms.m_85850_().m_252922_();
        boolean calm = FriendlyHud.active(); // friendly HUD: only the drop edges
        float[] icf = SuperiorHud.iceF();
        for (int gz = 0; gz < DG_N; gz++)
            for (int gx = 0; gx < DG_N; gx++) {
                int dx = gx - DG_R, dz = gz - DG_R;
                // Only cells inside a circle of radius 14 are drawn, and bakeWalls skips the same
                // cells.
                if (dx * dx + dz * dz > DG_R * DG_R) continue;
                float raw = snap.grid[gz * DG_N + gx];
                if (Float.isNaN(raw)) continue;
                float gy = raw + 0.02f;
                // Alpha is 0.26 at the centre and halves toward the rim. At dx 7, dz 0 the ratio
                // is 49/196 = 0.25, which gives 0.26 × 0.875 ≈ 0.23.
                float al = 0.26f * (1f - (dx * dx + dz * dz) / (float) (DG_R * DG_R) * 0.5f);
                if (!calm) {
                    edge(rb, m, icf, gx, gy, gz, gx + 1, gy, gz, 0.05f, al);
                    edge(rb, m, icf, gx, gy, gz + 1, gx + 1, gy, gz + 1, 0.05f, al);
                    edge(rb, m, icf, gx, gy, gz, gx, gy, gz + 1, 0.05f, al);
                    edge(rb, m, icf, gx + 1, gy, gz, gx + 1, gy, gz + 1, 0.05f, al);
                }
                // Fall edge: red on the sides where the neighbor cell has no
                // standable face or lies more than 3 blocks lower.
                if (gx + 1 < DG_N && drop(snap.grid[gz * DG_N + gx + 1], gy))
                    redEdge(rb, m, gx + 1, gy, gz, gx + 1, gy, gz + 1);
                // Each side is tested on its own. Cells on the grid border never test the side
                // that points outward, so the outer ring gets no drop edge there.
                if (gx > 0 && drop(snap.grid[gz * DG_N + gx - 1], gy))
                    redEdge(rb, m, gx, gy, gz, gx, gy, gz + 1);
                if (gz + 1 < DG_N && drop(snap.grid[(gz + 1) * DG_N + gx], gy))
                    redEdge(rb, m, gx, gy, gz + 1, gx + 1, gy, gz + 1);
                if (gz > 0 && drop(snap.grid[(gz - 1) * DG_N + gx], gy))
                    redEdge(rb, m, gx, gy, gz, gx + 1, gy, gz);
                // Walls: the exposed face of a raised edge toward this cell.
                if (!calm) {
                    // Walls are only built toward the +X and +Z neighbours, and only when that
                    // neighbour is higher. A rise toward −X or −Z is therefore not outlined.
                    wallGrid(rb, m, icf, gx, gz, gy, gx + 1 < DG_N ? snap.grid[gz * DG_N + gx + 1] : Float.NaN, true, al, snap.wallX[gz * DG_N + gx]);
                    wallGrid(rb, m, icf, gx, gz, gy, gz + 1 < DG_N ? snap.grid[(gz + 1) * DG_N + gx] : Float.NaN, false, al, snap.wallZ[gz * DG_N + gx]);
                }
                float cy2 = snap.ceil[gz * DG_N + gx];
                // Ceiling above the cell: outline it faintly, if it is between
                // 1.9 and 14 blocks above the floor.
                if (!calm && !Float.isNaN(cy2) && cy2 - gy > 1.9f && cy2 - gy < 14f) {
                    // A ceiling outline uses 55% of the cell's alpha. A ceiling less than 1.9
                    // blocks above the floor or 14 or more blocks above it is not drawn.
                    float ca = al * 0.55f;
                    edge(rb, m, icf, gx, cy2, gz, gx + 1, cy2, gz, 0.05f, ca);
                    edge(rb, m, icf, gx, cy2, gz + 1, gx + 1, cy2, gz + 1, 0.05f, ca);
                    edge(rb, m, icf, gx, cy2, gz, gx, cy2, gz + 1, 0.05f, ca);
                    edge(rb, m, icf, gx + 1, cy2, gz, gx + 1, cy2, gz + 1, 0.05f, ca);
                }
            }
        Draw.flush(rb);
        ms.m_85849_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** A wall block counts as exposed when it is a solid full block and the
     * block at the same height in the floor cell (ix, iz) is passable. */
    private static boolean exposed(ClientLevel world, BlockPos.MutableBlockPos p,
                                   BlockPos.MutableBlockPos q, int bx, int by, int bz, int ix, int iz) {
        // The wall block must not be m_60795_, must have a non-empty collision shape, and must
        // pass m_60838_. The floor column's block at the same Y must be m_60795_ or have an empty
        // shape. Both mutable positions are overwritten on each call.
        p.m_122178_(bx, by, bz);
        BlockState st = world.m_8055_(p);
        if (st.m_60795_() || st.m_60812_(world, p).m_83281_() || !st.m_60838_(world, p)) return false;
        q.m_122178_(ix, by, iz);
        BlockState sq = world.m_8055_(q);
        return sq.m_60795_() || sq.m_60812_(world, q).m_83281_();
    }

    /** Runs on the worker thread inside the scan: exposure masks per wall
     * cell, so per-frame painting is pure arithmetic. */
    private static void bakeWalls(ClientLevel world, DarkSnap snap) {
        // Two mutable positions are reused for every exposed call, so a full scan allocates no
        // positions per block. Cells outside the circle keep the zero masks of the new arrays.
        BlockPos.MutableBlockPos pa = new BlockPos.MutableBlockPos(), pb = new BlockPos.MutableBlockPos();
        for (int gz = 0; gz < DG_N; gz++)
            for (int gx = 0; gx < DG_N; gx++) {
                int ddx = gx - DG_R, ddz = gz - DG_R;
                if (ddx * ddx + ddz * ddz > DG_R * DG_R) continue;
                int i = gz * DG_N + gx;
                snap.wallX[i] = wallMask(world, snap, pa, pb, gx, gz, gx + 1 < DG_N ? snap.grid[gz * DG_N + gx + 1] : Float.NaN, true);
                snap.wallZ[i] = wallMask(world, snap, pa, pb, gx, gz, gz + 1 < DG_N ? snap.grid[(gz + 1) * DG_N + gx] : Float.NaN, false);
            }
    }

    /** Bit k is set when the wall block k rows above the floor is exposed;
     * only for rises of more than 1.5 blocks, at most 8 blocks up. */
    private static short wallMask(ClientLevel world, DarkSnap snap, BlockPos.MutableBlockPos pa,
                                  BlockPos.MutableBlockPos pb, int gx, int gz, float neighbor, boolean alongX) {
        float raw = snap.grid[gz * DG_N + gx];
        // A missing floor or a missing neighbour gives no wall. The grid border passes NaN for the
        // outward neighbour.
        if (Float.isNaN(raw) || Float.isNaN(neighbor)) return 0;
        float gy = raw + 0.02f;
        // Rises of 1.5 blocks or less get no wall. Example: floor 64.02 with neighbour 65.02 is a
        // one-block step and returns 0.
        if (neighbor <= gy + 1.5f) return 0;
        float top = Math.min(neighbor, gy + 8f);
        int wx = snap.baseX + gx + (alongX ? 1 : 0), wz = snap.baseZ + gz + (alongX ? 0 : 1);
        int ix = snap.baseX + gx, iz = snap.baseZ + gz;
        short mask = 0;
        int k = 0;
        // Rows start at the floor height and step by one until they reach the neighbour or 8
        // blocks up. The k < 15 limit keeps bits inside the short. Example: floor 64.02, neighbour
        // 67.02 tests blocks 64 to 67; a solid column sets bits 0–2, and bit 3 stays clear because
        // block 67 is passable. wallGrid must walk the same row sequence, or the bits no longer
        // match their rows.
        for (float wy = gy; wy <= top + 0.01f && k < 15; wy += 1f, k++)
            if (exposed(world, pa, pb, wx, (int) Math.floor(wy), wz, ix, iz)) mask |= (short) (1 << k);
        return mask;
    }

    /** Draws the rows of a raised edge that the mask marks as exposed: a
     * horizontal rail at each row plus vertical posts at both ends. */
    private static void wallGrid(BufferBuilder rb, Matrix4f m, float[] icf, int gx, int gz, float gy,
                                 float neighbor, boolean alongX, float al, short mask) {
        // The cap, the rise test and the row walk repeat wallMask exactly, so bit k refers to the
        // same height in both methods.
        if (mask == 0 || Float.isNaN(neighbor)) return;
        if (neighbor <= gy + 1.5f) return;   // wall only for rises over 1.5 blocks
        float top = Math.min(neighbor, gy + 8f);
        // A wall toward +X lies on the line x = gx+1 and runs along Z for one cell; a wall toward
        // +Z lies on z = gz+1 and runs along X.
        float x = alongX ? gx + 1 : gx, z = alongX ? gz : gz + 1, w = 0.035f;
        float a2 = al * 0.7f;
        int k = 0;
        for (float wy = gy; wy <= top + 0.01f && k < 15; wy += 1f, k++)
            if ((mask & (1 << k)) != 0) {
                if (alongX) {   // horizontal rail across one cell
                    rb.m_252986_(m, x - w, wy, z).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + w, wy, z).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + w, wy, z + 1).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x - w, wy, z + 1).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                } else {
                    rb.m_252986_(m, x, wy, z - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + 1, wy, z - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + 1, wy, z + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x, wy, z + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                }
            }
        k = 0;
        for (float wy = gy; wy <= top + 0.01f && k < 15; wy += 1f, k++) {
            if ((mask & (1 << k)) == 0) continue;   // row not exposed
            // A post spans one row, but never above the cap height. A slice thinner than 0.05 at
            // the top is skipped, so no zero-height quads are drawn.
            float y0 = wy, y1 = Math.min(wy + 1f, top);
            if (y1 - y0 < 0.05f) continue;
            for (int side = 0; side <= 1; side++) { // vertical post at both ends
                if (alongX) {
                    float zz = z + side;
                    rb.m_252986_(m, x - w, y0, zz - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + w, y0, zz + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x + w, y1, zz + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, x - w, y1, zz - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                } else {
                    float xx = x + side;
                    rb.m_252986_(m, xx - w, y0, z - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, xx + w, y0, z + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, xx + w, y1, z + w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                    rb.m_252986_(m, xx - w, y1, z - w).m_85950_(icf[0], icf[1], icf[2], a2).m_5752_();
                }
            }
        }
    }

    /** No support within 3m below: stepping off this face = real fall damage. */
    private static boolean drop(float neighbor, float here) {
        // The comparison is strict: a neighbour exactly 3 blocks lower is not a drop, but 3.01
        // lower is. Example: here 64.02 and neighbour 61.0 gives a red edge.
        return Float.isNaN(neighbor) || neighbor < here - 3f;
    }

    /** A solid red strip along one cell side. */
    private static void redEdge(BufferBuilder rb, Matrix4f m, float x1, float y, float z1,
                                float x2, float y2, float z2) {
        // The strip is 0.14 wide on each side, much wider than grid lines, and sits 0.01 above the
        // floor so it draws over them. The colour is fixed and does not follow the theme.
        float w = 0.14f, dx = z2 - z1 == 0 ? 0 : w, dz = x2 - x1 == 0 ? 0 : w;
        rb.m_252986_(m, x1 - dx, y + 0.01f, z1 - dz).m_85950_(1f, 0.42f, 0.35f, 0.85f).m_5752_();
        rb.m_252986_(m, x2 - dx, y + 0.01f, z2 - dz).m_85950_(1f, 0.42f, 0.35f, 0.85f).m_5752_();
        rb.m_252986_(m, x2 + dx, y + 0.01f, z2 + dz).m_85950_(1f, 0.42f, 0.35f, 0.85f).m_5752_();
        rb.m_252986_(m, x1 + dx, y + 0.01f, z1 + dz).m_85950_(1f, 0.42f, 0.35f, 0.85f).m_5752_();
    }

    /* --- rendering --- */

    public static void renderWorld(WorldRenderContext ctx) {
        // The projection count is reset before any early return, so a frame that skips world
        // drawing leaves renderHud with nothing to draw.
        screenCount = 0; screenFresh = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SuperiorHud.isOnline()) return;
        hookHud();
        HudConfig cfg = HudConfig.get();
        float delta = ctx.tickDelta();
        Vec3 cam = ctx.camera().m_90583_();
        PoseStack ms = ctx.matrixStack();
        LivingEntity target = locked(mc);

        // The pulse and the ground grid draw with depth testing on. Pending consumer batches are
        // flushed before depth is turned off, so earlier world geometry still draws with depth.
        renderScanPulse(ctx, mc, ms, cam, delta);
        renderDarkRings(ctx, mc, ms, cam);
        // flush pending batches before drawing without depth
        if (ctx.consumers() instanceof MultiBufferSource.BufferSource im)
            im.m_109911_();
        RenderSystem.disableDepthTest();

        // barsCache is already ordered far to near. Entities that died after the tick are skipped.
        if (cfg.worldHealthBars && !barsCache.isEmpty()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder hb =
                    Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            int n = 0;
            for (LivingEntity e : barsCache) {
                if (!e.m_6084_()) continue;
                if (++n > BAR_MAX) break;
                drawHealthBar(hb, ms, cam, e, delta, e == target);
            }
            Draw.flush(hb);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        if (cfg.lockBracket) {
            marksScratch.clear();
            // Marks are the live entities from the roster, plus the lock appended at the end when
            // the cap or the alive check dropped it.
            for (LivingEntity e : hostilesCache) if (e.m_6084_()) marksScratch.add(e);
            if (target != null && !marksScratch.contains(target)) marksScratch.add(target);
            // project now; the marks are drawn later in renderHud
            projectLockMarks(ctx, mc, cam, delta, target, marksScratch);
        }

        // Death marker: a beam from the bottom to the top of the world.
        BlockPos dp = Awareness.deathPos(mc.f_91073_);
        if (dp != null && dp.m_123314_(mc.f_91074_.m_20183_(), 192.0D)) {
            ms.m_85836_();
            // Only X and Z are translated, with Y left at 0, so y1 and y2 below are the world's
            // bottom and top relative to the camera.
            ms.m_85837_(dp.m_123341_() + 0.5 - cam.f_82479_, 0, dp.m_123343_() + 0.5 - cam.f_82481_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            Matrix4f bm = ms.m_85850_().m_252922_();
            BufferBuilder bb =
                    Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            float y1 = (float) (mc.f_91073_.m_141937_() - cam.f_82480_);
            float y2 = (float) (mc.f_91073_.m_151558_() - cam.f_82480_);
            // Each plane is 0.7 wide. Alpha is 0.35 at the bottom of the world and fades to 0.05
            // at the top.
            float w2 = 0.35f; // two crossed planes read from any angle
            bb.m_252986_(bm, -w2, y1, 0).m_85950_(0.35f, 0.84f, 1f, 0.35f).m_5752_();
            bb.m_252986_(bm, w2, y1, 0).m_85950_(0.35f, 0.84f, 1f, 0.35f).m_5752_();
            bb.m_252986_(bm, w2, y2, 0).m_85950_(0.35f, 0.84f, 1f, 0.05f).m_5752_();
            bb.m_252986_(bm, -w2, y2, 0).m_85950_(0.35f, 0.84f, 1f, 0.05f).m_5752_();
            bb.m_252986_(bm, 0, y1, -w2).m_85950_(0.35f, 0.84f, 1f, 0.35f).m_5752_();
            bb.m_252986_(bm, 0, y1, w2).m_85950_(0.35f, 0.84f, 1f, 0.35f).m_5752_();
            bb.m_252986_(bm, 0, y2, w2).m_85950_(0.35f, 0.84f, 1f, 0.05f).m_5752_();
            bb.m_252986_(bm, 0, y2, -w2).m_85950_(0.35f, 0.84f, 1f, 0.05f).m_5752_();
            Draw.flush(bb);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            ms.m_85849_();
        }

        if (cfg.damageNumbers && !DAMAGE.isEmpty() && ctx.consumers() != null) {
            Font tr = mc.f_91062_;
            float flipX = billboardSignX(ctx.camera());
            for (Dmg d : DAMAGE) {
                // Progress t is age over 28 ticks. Text rises from 0.5 to 1.3 blocks and stays
                // opaque until t = 0.7, then fades in a straight line. At age 24, t ≈ 0.857 gives
                // alpha about 121.
                float t = d.age / (float) DMG_LIFE;
                float rise = 0.5f + t * 0.8f;
                int a = (int) (255f * (t > 0.7f ? (1f - t) / 0.3f : 1f));
                if (a < 8) continue;
                // Amounts of 10 or more are cut to an integer; smaller ones show one decimal. 12.7
                // shows as "-12" and 3.5 as "-3.5".
                String txt = d.amount >= 10 ? String.valueOf((int) d.amount)
                                            : String.format("%.1f", d.amount);
                txt = (d.heal ? "+" : "-") + txt;
                int color = (a << 24) | (d.heal ? 0x7CFF9C : 0xFF6655);
                ms.m_85836_();
                ms.m_85837_(d.x - cam.f_82479_, d.y + rise - cam.f_82480_, d.z - cam.f_82481_);
                ms.m_252781_(ctx.camera().m_253121_());
                // The negative Y scale turns GUI-style text upright in world space. flipX mirrors
                // X when the camera's basis would otherwise show the text reversed.
                ms.m_85841_(flipX * 0.03f, -0.03f, 0.03f);
                Matrix4f m = ms.m_85850_().m_252922_();
                tr.m_271703_(txt, -tr.m_92895_(txt) / 2f, 0, color, false, m,
                        ctx.consumers(), Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                ms.m_85849_();
            }
        }
        // Depth testing was turned off before the bars, so it is turned back on before the pass
        // ends.
        RenderSystem.enableDepthTest();
    }

    /* --- lock marks: projected in the world pass, drawn in the HUD pass --- */

    private static long lockStart = Long.MIN_VALUE;
    /**
     * Game time the lost animation began, or MIN_VALUE when no lost mark is fading. lockStart uses
     * the same sentinel for "no lock start".
     */
    private static long lostStart = Long.MIN_VALUE;
    private static double lastLockX, lastLockY, lastLockZ;
    private static float lastLockSize = 1f;
    private static boolean lastLockHostile;
    private static double lostX, lostY, lostZ;
    private static float lostSize = 1f;
    private static boolean lostHostile;
    /** entity id -> game time the mark first painted. */
    private static final Map<Integer, Long> markSeen = new HashMap<>();

    /** The lock has been held for at least the acquire time. */
    public static boolean lockConfirmed(Minecraft mc) {
        // True only after the lock has been held for 8 ticks, which is the same time
        // projectLockMarks takes to settle a mark.
        return locked(mc) != null && mc.f_91073_ != null && lockStart != Long.MIN_VALUE
                && mc.f_91073_.m_46467_() - lockStart >= ACQ_TICKS;
    }

    /** Starts the lost-lock animation at the last known lock position. */
    private static void beginLost(Minecraft mc) {
        // Does nothing without a lock start, so losing the lock twice, or switching from no lock,
        // starts no animation. Clearing lockStart here makes any second call a no-op as well.
        if (mc.f_91073_ == null || lockStart == Long.MIN_VALUE) return;
        lostStart = mc.f_91073_.m_46467_();
        lostX = lastLockX; lostY = lastLockY; lostZ = lastLockZ;
        lostSize = lastLockSize; lostHostile = lastLockHostile;
        lockStart = Long.MIN_VALUE;
    }

    /**
     * One projected mark: NDC centre, radius in NDC-Y units, size factor, alpha, flags and packed
     * colour, plus plate text for the primary mark.
     */
    private static final class ScreenMark {
        float nx, ny, rn, grow, alpha; boolean primary, locked, plate; int color;
        // plate data, filled for the primary mark once its lock settles
        float enter; int tier, qr, accent; boolean hostile;
        String name, sub, range, tierName;
        int id; // entity id: keeps the plate placement choice stable
        boolean lost; // a lost lock animating out
        String magLine; // "Name dist [DANGER]"
    }
    /**
     * The slots are allocated once and reused each frame. Marks fill at most 17 slots, which
     * leaves the last slot for the fading lost lock.
     */
    private static final ScreenMark[] SCREEN = new ScreenMark[MARK_MAX + 2];
    static { for (int i = 0; i < SCREEN.length; i++) SCREEN[i] = new ScreenMark(); }
    /**
     * Written by the world pass and read once by the HUD pass; renderHud clears screenFresh so a
     * projection is drawn only once.
     */
    private static int screenCount;
    private static boolean screenFresh;
    private static boolean hudHooked;
    /**
     * Scratch objects shared by all projections in a frame, so project allocates nothing.
     */
    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    private static final Vector4f CLIP = new Vector4f();
    /** LRU cache of reticle meshes, keyed by signature, lock state and color. */
    private static final Map<String, HoloPanelMesh.Mesh> MARK_MESHES = new LinkedHashMap<>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, HoloPanelMesh.Mesh> e) { return size() > 32; }
    };

    private static void hookHud() {
        if (hudHooked) return;
        hudHooked = true;
    }

    private static final float TEXT_Z = 4000f; // plate text drawn above the plate meshes
    private static final ResourceLocation LATE = new ResourceLocation("vectorhud", "target_marks_late");

    /** Projects the marks (and a lost lock) to the screen into SCREEN; they
     * are drawn later in renderHud. */
    private static void projectLockMarks(WorldRenderContext ctx, Minecraft mc, Vec3 cam, float delta,
                                         LivingEntity target, List<LivingEntity> marks) {
        // Ids are kept in markSeen only while their entity is still marked, so an entity that
        // leaves and returns starts its settle animation again.
        long now = mc.f_91073_.m_46467_();
        // forget marks whose entity is no longer marked
        Set<Integer> ids = new HashSet<>();
        for (LivingEntity e : marks) ids.add(e.m_19879_());
        markSeen.keySet().retainAll(ids);
        // nothing to paint and nothing animating out
        if (marks.isEmpty() && lostStart == Long.MIN_VALUE) return;
        Camera camera = ctx.camera();
        // Adds the camera's pitch, and its yaw plus 180 degrees, both in radians, to the
        // projection. Positions are camera-relative, so no translation is needed.
        VIEW_PROJ.set(ctx.projectionMatrix())
                .rotateXYZ(camera.m_90589_() * 0.017453292f,
                           camera.m_90590_() * 0.017453292f + 3.1415927f, 0f);
        // The projection's Y scale turns a world radius into NDC: rn = half·m11/w. With half 0.8,
        // m11 2 and w 10, rn is 0.16, which drawMarks turns into 8% of screen height.
        float m11 = Math.abs(ctx.projectionMatrix().m11());
        HudConfig cfg = HudConfig.get();
        // camera forward vector, for a cheap behind-the-camera reject
        float camYaw = (float) Math.toRadians(camera.m_90590_());
        float camPitch = (float) Math.toRadians(camera.m_90589_());
        // Forward vector built from yaw and pitch. A mark is skipped when its direction's forward
        // component is below 0.12 of its length, which means more than about 83° off axis. Points
        // within 0.05 of the camera skip the test.
        double fwdX = -Mth.m_14031_(camYaw) * Mth.m_14089_(camPitch);
        double fwdY = -Mth.m_14031_(camPitch);
        double fwdZ = Mth.m_14089_(camYaw) * Mth.m_14089_(camPitch);

        int n = 0;
        for (LivingEntity e : marks) {
            // At most 16 marks are projected, plus a lock appended seventeenth, and never beyond
            // slot 16.
            if ((++n > MARK_MAX && e != target) || screenCount >= SCREEN.length - 1) break;
            Vec3 pos = e.m_20318_(delta).m_82520_(0, e.m_20206_() / 2f, 0);
            double rx = pos.f_82479_ - cam.f_82479_, ry = pos.f_82480_ - cam.f_82480_, rz = pos.f_82481_ - cam.f_82481_;
            // skip targets outside a wide cone in front of the camera
            double len0 = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (len0 > 0.05
                    && rx * fwdX + ry * fwdY + rz * fwdZ < len0 * 0.12) continue;
            ScreenMark sm = SCREEN[screenCount];
            float w = project(rx, ry, rz, sm);
            // If project returns 0, screenCount is not advanced, so this slot is overwritten by
            // the next mark.
            if (w <= 0f) continue;
            boolean primary = e == target;
            long seen = markSeen.computeIfAbsent(e.m_19879_(), k -> now);
            // The primary mark ages from the lock start; other marks age from their first paint
            // time.
            float ageF = primary && lockStart != Long.MIN_VALUE
                    ? now - lockStart + delta
                    : now - seen + delta;
            // settle: over the first 8 ticks the mark shrinks in and fades up
            float p = Math.min(1f, ageF / ACQ_TICKS);
            // Quadratic ease-out: p 0.5 gives 0.75. The size factor is 1 + 1.35·(1 − ease): 2.35
            // at first, 1.34 at p 0.5, and 1 once settled.
            float ease = 1f - (1f - p) * (1f - p);
            // acquire flash: a 4-tick pop once the primary lock settles
            float flash = primary && p >= 1f ? Math.max(0f, 1f - (ageF - ACQ_TICKS) / FLASH_TICKS) : 0f;
            // sized to the target's box (+0.6 primary / +0.35 others)
            float half = (Math.max(e.m_20205_(), e.m_20206_())
                    + (primary ? 0.6f : 0.35f)) / 2f;
            sm.rn = half * m11 / w;
            sm.grow = 1f + (CONV_FROM - 1f) * (1f - ease) + flash * 0.10f;
            // Alpha runs from 0.55 to 1 as the mark settles. Non-primary marks are scaled by 0.72,
            // so a settled secondary mark ends at 0.72.
            sm.alpha = Math.min(1f, (primary ? 1f : 0.72f) * (0.55f + 0.45f * ease));
            sm.primary = primary; sm.lost = false;
            sm.locked = ease >= 0.999f;
            // The colour is quantized so markMesh keys stay few.
            sm.color = quantize(e instanceof Monster ? SuperiorHud.hotF() : SuperiorHud.iceF());
            // the plate enters over 2 ticks once the primary mark has settled
            sm.plate = primary && p >= 1f && cfg.targetPanel;
            // The plate's enter value goes from 0 at age 8 to 1 at age 10, and fillPlate clamps it
            // at 0.
            if (sm.plate) fillPlate(sm, mc, e, Math.min(1f, (ageF - ACQ_TICKS) / 2f));
            screenCount++;
        }
        // lost lock: the old mark blooms outward and fades over 7 ticks
        if (lostStart != Long.MIN_VALUE) {
            // The lost mark fades over 7 ticks. The size factor 1 + 1.35·lf² grows slowly at first
            // and then faster, while alpha falls from 0.85 to 0.
            float lf = (now - lostStart + delta) / LOST_TICKS;
            if (lf >= 1f) lostStart = Long.MIN_VALUE;
            else if (screenCount < SCREEN.length) {
                ScreenMark sm = SCREEN[screenCount];
                float w = project(lostX - cam.f_82479_, lostY - cam.f_82480_, lostZ - cam.f_82481_, sm);
                if (w > 0f) {
                    sm.rn = lostSize / 2f * m11 / w;
                    sm.grow = 1f + (CONV_FROM - 1f) * lf * lf;
                    sm.alpha = 0.85f * (1f - lf);
                    sm.primary = true; sm.lost = true; sm.locked = false; sm.plate = false;
                    sm.color = quantize(lostHostile ? SuperiorHud.hotF() : SuperiorHud.iceF());
                    screenCount++;
                }
            }
        }
        // Even a frame that culled every mark leaves screenFresh false, so renderHud returns at
        // once.
        screenFresh = screenCount > 0;
    }

    /** Projects a camera-relative point, stores its NDC position in the mark
     * and returns clip w; 0 when behind the camera or far off-screen. */
    private static float project(double rx, double ry, double rz, ScreenMark sm) {
        CLIP.set((float) rx, (float) ry, (float) rz, 1f);
        VIEW_PROJ.transform(CLIP);
        // The negated comparison also rejects a NaN w, not only w ≤ 0.05.
        if (!(CLIP.w > 0.05f)) return 0f; // behind or too close to the camera
        sm.nx = CLIP.x / CLIP.w;
        sm.ny = CLIP.y / CLIP.w;
        // Points more than 1.6 NDC units off-centre are dropped. A mark partly on screen within
        // that margin is kept, and drawMarks culls again in pixels.
        if (Math.abs(sm.nx) > 1.6f || Math.abs(sm.ny) > 1.6f) return 0f; // cull far off-screen
        return CLIP.w;
    }

    /** Packs a float color to ARGB with 4 bits per channel, so mesh keys stay few. */
    private static int quantize(float[] c) {
        // Each channel is rounded to 4 bits, then multiplied by 0x11 to fill a byte. A channel of
        // 0.5 rounds to 8, which becomes 0x88. Multiplication binds before the shift, and the
        // shift before the OR.
        return 0xFF000000
                | Math.round(c[0] * 15f) * 0x11 << 16
                | Math.round(c[1] * 15f) * 0x11 << 8
                | Math.round(c[2] * 15f) * 0x11;
    }

    /** Fills the plate fields: tier from the threat score, health quantized
     * to 24 steps, labels and the magnify line. */
    private static void fillPlate(ScreenMark sm, Minecraft mc, LivingEntity e, float enter) {
        boolean hostile = e instanceof Monster, isPl = e instanceof Player;
        float sc = SuperiorHud.scoreOfSafe(e);
        sm.enter = Math.max(0f, enter);
        sm.hostile = hostile;
        sm.accent = hostile ? SuperiorHud.themeRed()
                : isPl ? SuperiorHud.themeHot() : 0xFF54E08C;
        // Hostile tiers come from the score: 70 or more is 4, 45 or more is 3, 25 or more is 2,
        // anything else is 1. A non-hostile player is tier 2 and any other entity tier 1. Example:
        // score 50 gives tier 3, CHARLIE.
        sm.tier = !hostile ? (isPl ? 2 : 1)
                : sc >= 70 ? 4 : sc >= 45 ? 3 : sc >= 25 ? 2 : 1;
        // Health is stored in 24 steps, so only 25 values can reach the callout mesh key. Example:
        // 13 of 20 health gives 0.65 × 24 = 15.6, which rounds to 16.
        sm.qr = Math.round(Mth.m_14036_(e.m_21223_() / e.m_21233_(), 0f, 1f) * 24f);
        sm.name = SuperiorHud.entityName(e).toUpperCase();
        sm.sub = hostile ? "HOSTILE CONTACT" : isPl ? "PLAYER CONTACT" : "PASSIVE CONTACT";
        sm.range = String.format("%.1fM", e.m_20270_(mc.f_91074_));
        sm.tierName = "THREAT LEVEL: " + (hostile
                ? (sc >= 70 ? "DELTA" : sc >= 45 ? "CHARLIE" : sc >= 25 ? "BRAVO" : "ALPHA")
                : isPl ? "UNKNOWN" : "PASSIVE");
        sm.id = e.m_19879_();
        sm.magLine = magLine(mc, e);
    }

    /** The magnify line SuperiorHud draws under the magnifier and placePlate measures. */
    static String magLine(Minecraft mc, LivingEntity e) {
        return SuperiorHud.entityName(e) + String.format(" %.1fM", e.m_20270_(mc.f_91074_))
                + (e instanceof Monster ? " — DANGER" : "");
    }

    /** The ore line SuperiorHud draws under the ore inset and placePlate measures; null while it is not shown. */
    static String oreLine(Minecraft mc) {
        int[] ore = OreScan.nearest();
        if (!FairPlay.allow(HudConfig.get().oreScan) || ore == null || SuperiorHud.isBattle() || Scope.active()
                || mc.f_91074_ == null) return null;
        return OreScan.nearestName().toUpperCase() + String.format("  %.0fM  Y%d (%+d)",
                OreScan.nearestDist(), ore[1], ore[1] - (int) mc.f_91074_.m_20186_());
    }

    /** Sign for the billboard X scale, so text faces the viewer the right way. */
    private static float billboardSignX(Camera camera) {
        Vector3f x = camera.m_253121_().transform(new Vector3f(1f, 0f, 0f));
        double yaw = Math.toRadians(camera.m_90590_());
        // Turns the camera's +X through its rotation and compares it with the direction that yaw
        // alone gives. A negative result makes billboard text mirror its X scale.
        return x.x * -Math.cos(yaw) + x.z * -Math.sin(yaw) >= 0 ? 1f : -1f;
    }

    /* --- HUD pass: draw the projected marks --- */

    public static void renderHud(GuiGraphics dc) {
        // Consumes this frame's projection, so a second HUD call in the same frame draws nothing.
        if (!screenFresh) return; // nothing projected this frame
        screenFresh = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !SuperiorHud.isOnline() || screenCount == 0
                || mc.f_91066_.f_92062_ || SuperiorHud.debugScreenUp(mc)) return;
        GlState.frame++;
        float sw = dc.m_280182_(), sh = dc.m_280206_();
        // One unit is screen height over 540, times the configured scale clamped to 0.5–2. With a
        // height of 1080 and scale 1, u is 2.
        float u = sh / 540f * Mth.m_14036_(HudConfig.get().scale, 0.5f, 2.0f);
        String key = Signature.key();
        PoseStack ms = dc.m_280168_();
        ms.m_85836_();
        ms.m_166856_(); // marks are placed in GUI pixels
        try {
            drawMarks(dc, mc, ms, key, sw, sh, u);
        } finally { ms.m_85849_(); }
        dc.m_280262_();
    }

    /** Places every mark, picks the one that carries the plate, then draws. */
    private static void drawMarks(GuiGraphics dc, Minecraft mc, PoseStack ms, String key, float sw, float sh, float u) {
        int plated = -1; int ns = 0; float px = 0, py = 0, ps = 0;
        // first pass: screen positions into MARK_AT, rects of other marks into SOFT
        for (int i = 0; i < screenCount; i++) {
            ScreenMark sm = SCREEN[i];
            // NDC is mapped to pixels with Y flipped. Example: ny 0.5 and sh 540 give y = 135.
            float x = (sm.nx + 1f) * 0.5f * sw, y = (1f - sm.ny) * 0.5f * sh;
            float base = (sm.primary ? 1.25f : 0.9f) * u;
            float rn = sm.rn * sh * 0.5f;
            float s = base * TargetReticleMesh.vary(rn, base);
            float drawS = s * sm.grow;
            // Marks whose centre lies more than 30 drawn units outside the screen are flagged with
            // NaN, so the second pass skips them.
            float reach = 30f * drawS;
            if (x < -reach || y < -reach || x > sw + reach || y > sh + reach) {
                MARK_AT[i * 3] = Float.NaN; continue;
            }
            MARK_AT[i * 3] = x; MARK_AT[i * 3 + 1] = y; MARK_AT[i * 3 + 2] = drawS;
            // The plate goes to the first mark whose plate has begun entering. Every other mark
            // that is not fading adds a soft rectangle of half-size 26·s for the plate to avoid.
            if (sm.plate && sm.enter > 0.02f && plated < 0) {
                { plated = i; px = x; py = y; ps = s; } // the first qualifying mark holds the plate
            } else if (!sm.lost) {
                float r = 26f * s;
                SOFT[ns * 4] = x - r; SOFT[ns * 4 + 1] = y - r;
                SOFT[ns * 4 + 2] = x + r; SOFT[ns * 4 + 3] = y + r; ns++;
            }
        }
        if (plated >= 0) {
            ScreenMark pm = SCREEN[plated];
            placePlate(mc, pm, key, px, py, 26f * ps, pm.rn * sh * 0.5f, u, sw, sh, ns);
            // The plate boxes come from the placement just written to PLACE, so plateBoxes must
            // run after placePlate.
            TargetCalloutMesh.plateBoxes(PLACE, 0.85f * u, PLATE_BOX);
            // Once the plate is visibly entering, its box plus a 2u margin is reserved in
            // NanoMesh.
            if (pm.enter > 0.05f)
                NanoMesh.keepOut(PLATE_BOX[0] - 2f*u, PLATE_BOX[1] - 2f*u, PLATE_BOX[2] + 2f*u, PLATE_BOX[3] + 2f*u);
        }
        // second pass: draw the marks
        for (int i = 0; i < screenCount; i++) {
            float x = MARK_AT[i * 3];
            if (Float.isNaN(x)) continue; // culled in the first pass
            ScreenMark sm = SCREEN[i];
            float y = MARK_AT[i * 3 + 1], drawS = MARK_AT[i * 3 + 2];
            float a = sm.alpha;
            if (plated >= 0 && i != plated) {
                // marks under the plate fade as it enters
                float f = TargetCalloutMesh.underFade(PLATE_BOX, x, y, 26f * drawS);
                // Alpha drops by the amount the plate covers, scaled by enter. With f = 0.2 and
                // enter 1, a mark keeps 20% of its alpha.
                a *= 1f - (1f - f) * Math.min(1f, SCREEN[plated].enter);
            }
            // The friendly signature draws its own marks through FriendlyHud and skips the reticle
            // mesh and the plate.
            if ("friendly".equals(key)) {
                FriendlyHud.mark(dc, ms, mc.f_91062_, i, x, y, Math.max(26f * drawS * 0.5f, sm.rn * sh * 0.5f),
                        sm.locked, sm.primary || i == plated, sm.hostile, a, sm.name,
                        sm.range, sm.id, sw, sh, u);
                continue;
            }
            ms.m_85836_();
            ms.m_252880_(x, y, 0);
            ms.m_85841_(drawS, drawS, 1f);
            HoloPanelRenderer.draw(dc, markMesh(key, sm.locked, sm.color), a, null);
            ms.m_85849_();
        }

        if (plated < 0) return; // no mark is holding the plate this frame
        if (!"friendly".equals(key)) drawPlate(dc, mc, SCREEN[plated], key, u);
    }
    private static HoloPanelMesh.Mesh markMesh(String key, boolean locked, int color) {
        // The key joins the signature, the locked flag and the quantized colour, so settling and
        // unsettling marks use different meshes.
        String ck = key + ":" + (locked ? 1 : 0) + ":" + color;
        HoloPanelMesh.Mesh m = MARK_MESHES.get(ck);
        if (m == null) {
            m = TargetReticleMesh.buildSolid(key, locked, false, color, color);
            MARK_MESHES.put(ck, m);
        }
        return m;
    }

    private static final Map<String, HoloPanelMesh.Mesh> CALLOUTS = new HashMap<>();

    /** Draws the plate and its leader line at the placement in PLACE, then the
     * four text lines on top. */
    private static void drawPlate(GuiGraphics dc, Minecraft mc, ScreenMark sm, String key, float u) {
        Font tr = mc.f_91062_;
        float k = 0.85f * u;
        float ax = PLACE[0], ay = PLACE[1], sx = PLACE[2];
        float fy = PLACE[3]; int qy = PLACE[4] < 0f ? -1 : 1;
        float rise = PLACE[6];
        int ink1 = SuperiorHud.themeInk1();
        int ink3 = SuperiorHud.themeInk3();
        // Every input to the mesh is part of the key, so a change in health step, tier or theme
        // ink builds a new mesh.
        String ck = key + ":" + sm.tier + ":" + (sm.hostile ? 1 : 0) + ":" + sm.qr
                + ":" + sm.accent + ":" + ink1;
        HoloPanelMesh.Mesh mesh = CALLOUTS.get(ck);
        if (mesh == null) {
            mesh = TargetCalloutMesh.buildSolid(key, sm.tier, sm.qr / 24f, sm.hostile,
                    ink1, sm.accent, ink3);
            // Reaching 193 entries clears the whole cache rather than evicting one entry. LEADERS
            // works the same way past 48.
            if (CALLOUTS.size() > 192) CALLOUTS.clear(); // keep the cache bounded
            CALLOUTS.put(ck, mesh);
        }
        // The leader key rounds fy to a quarter and rise to a tenth, so small placement shifts
        // reuse the same leader mesh.
        String lk = qy + ":" + Math.round(fy * 4f) + ":" + Math.round(rise * 10f) + ":" + ink1;
        HoloPanelMesh.Mesh lead = LEADERS.get(lk);
        if (lead == null) {
            lead = TargetCalloutMesh.leaderSolid(fy, qy, rise, ink1);
            if (LEADERS.size() > 48) LEADERS.clear();
            LEADERS.put(lk, lead);
        }
        PoseStack ms = dc.m_280168_();
        ms.m_85836_();
        ms.m_252880_(ax, ay, 0);
        // Plate meshes are drawn in plate units of k pixels. A negative sx flips the plate to the
        // other side of the mark.
        ms.m_85841_(sx * k, -k, 1f); // sx mirrors X; Y points up in plate space
        HoloPanelRenderer.draw(dc, mesh, sm.enter, null);
        HoloPanelRenderer.draw(dc, lead, sm.enter, null);
        ms.m_85849_();

        float en = sm.enter;
        // Each text colour's alpha scales with enter, so text fades in with the plate. At enter
        // 0.5, inkA has alpha 125.
        int inkA = (int) (250f * en) << 24 | ink1 & 0xFFFFFF;
        int subA = (int) (225f * en) << 24 | TargetCalloutMesh.legibleInk(SuperiorHud.themeInk2()) & 0xFFFFFF;
        int coreA = (int) (245f * en) << 24 | TargetCalloutMesh.whiteCore(sm.accent) & 0xFFFFFF;
        int glowA = (int) (245f * en * 0.6f) << 24
                | TargetCalloutMesh.legibleAccent(sm.accent) & 0xFFFFFF;
        // title glyph size derived from the name width
        float titleG = sm.name == null || sm.name.isEmpty() ? 8f
                : TargetCalloutMesh.titleGlyph(HudTypography.width(tr, sm.name));
        // Lines are placed in plate units: the title at y 39.5, the subtitle at 26, the range
        // right-aligned at x 128, and the threat line at 12.5.
        plateText(dc, tr, sm.name, 12f, 39.5f, titleG, 80f, false, ax, ay, sx, k, coreA, glowA);
        plateText(dc, tr, sm.sub, 34f, 26f, 5f, 46f, false, ax, ay, sx, k, subA, 0);
        plateText(dc, tr, sm.range, 128f, 27f, 13f, 64f, true, ax, ay, sx, k, inkA, 0);
        plateText(dc, tr, sm.tierName, 34f, 12.5f, 5f, 94f, false, ax, ay, sx, k, coreA, glowA);
    }

    /** Gathers the screen areas the plate must avoid and writes the placement
     * into PLACE; the chosen slot is kept while the same entity holds the plate. */
    private static void placePlate(Minecraft mc, ScreenMark sm, String key, float tx, float ty, float rim, float subjR,
                                   float u, float sw, float sh, int ns) {
        Font tr = mc.f_91062_;
        float k = 0.85f * u;
        HudConfig cfg = HudConfig.get();
        boolean scoped = Scope.active();
        float magW = -1f, oreW = -1f;
        // The magnify line is measured only when it will be shown: not scoped, not in minimal
        // mode, and with a line available. Otherwise magW stays -1, meaning "absent".
        if (!scoped && !cfg.minimal && sm.magLine != null)
            magW = HudTypography.width(tr, sm.magLine) * 0.66f * u;
        String oreLine = oreLine(mc);
        // The ore line reserves at least 40u of width even when its text is shorter.
        if (oreLine != null) oreW = Math.max(HudTypography.width(tr, oreLine) * 0.68f * u, 40f * u);
        boolean held = cfg.heldStock && !scoped && mc.f_91074_ != null && !mc.f_91074_.m_21205_().m_41619_();
        boolean scanLayer = !scoped && "scan".equals(key);
        boolean inspect = !scoped && Awareness.inspectTitle() != null;
        // Writes keep-out rectangles into KEEP and returns how many; only that many are passed on
        // to place.
        int nk = TargetCalloutMesh.keepOut(sw, sh, u, magW, magW >= 0f ? SuperiorHud.magnifyShift() : 0f,
                magW >= 0f ? SuperiorHud.magnifyLift() : 0f, oreW, held, scanLayer, inspect, tx, ty, subjR, KEEP);
        // A new entity holding the plate resets the preferred slot. Otherwise the last chosen slot
        // is passed back, so the plate does not jump between slots from frame to frame.
        if (sm.id != platePickId) {
            platePickId = sm.id;
            platePick = -1;
        }
        TargetCalloutMesh.place(tx, ty, rim, k, sw, sh, KEEP, nk, SOFT, ns, platePick, PLACE);
        platePick = (int) PLACE[5];
    }

    /** One plate text line at plate coordinates (lx, ly), fitted to maxW, with
     * a shadow and an optional 4-direction glow. */
    private static void plateText(GuiGraphics dc, Font tr, String s, float lx, float ly, float glyph, float maxW,
                                  boolean right, float ax, float ay, float sx, float k, int col, int glow) {
        // Skipped when the colour's alpha is below 8, which also skips every line while the
        // plate's enter value is close to 0.
        if (s == null || s.isEmpty() || col >>> 24 < 8) return;
        float fs = glyph / 9f;
        // Text is trimmed to maxW in unscaled font pixels. With glyph 5 and maxW 46, fs is 0.556,
        // which allows about 82 pixels.
        s = HudTypography.trim(tr, s, Math.max(1, (int) (maxW / fs)));
        float wl = HudTypography.width(tr, s) * fs;
        float x0 = right ? lx - wl : lx;
        // When the plate is mirrored, the text's right edge is placed where its left edge would
        // be. The slot flips, but the text itself still reads left to right.
        float left = sx > 0f ? ax + x0 * k : ax - (x0 + wl) * k;
        float top = ay - ly * k;
        float ts = k * fs;
        PoseStack ms = dc.m_280168_();
        ms.m_85836_();
        try {
            ms.m_252880_(left, top, TEXT_Z);
            ms.m_85841_(ts, ts, 1f);
            Grit.text(ms, 9f);
            boolean glowOn = glow >>> 24 >= 8;
            // The shadow is drawn first, from the glow colour when glow is on and otherwise from
            // the text colour. The glow copies go over it and the main text last.
            HudTypography.draw(dc, tr, s, 1, 1,
                    TargetCalloutMesh.shadowOf(glowOn ? col & ~0xFFFFFF | glow & 0xFFFFFF : col), false);
            if (glowOn) {
                float d = 0.55f;
                for (int i = 0; i < 4; i++) {
                    float gx = GLOW_DIR[i * 2] * d, gy = GLOW_DIR[i * 2 + 1] * d;
                    // Each glow offset is undone right after its draw, so all four copies spread
                    // out from the same origin.
                    ms.m_252880_(gx, gy, 0);
                    HudTypography.draw(dc, tr, s, 0, 0, glow, false);
                    ms.m_252880_(-gx, -gy, 0);
                }
            }
            HudTypography.draw(dc, tr, s, 0, 0, col, false);
        } finally { ms.m_85849_(); }
    }

    /* Placement scratch, allocated once and reused every frame. */
    private static final float[] PLACE = new float[7];   // placement written by TargetCalloutMesh.place
    /**
     * Ten keep-out rectangles of four floats each.
     */
    private static final float[] KEEP = new float[40];   // keep-out rects (10 × 4)


    private static final Map<String, HoloPanelMesh.Mesh> LEADERS = new HashMap<>();

    /**
     * Indexed by SCREEN slot: three floats per mark for MARK_AT, and four floats per soft
     * rectangle in SOFT.
     */
    private static final float[] MARK_AT = new float[SCREEN.length * 3]; // x, y, scale per mark
    private static final float[] SOFT = new float[SCREEN.length * 4]; // rect per mark without the plate
    private static final float[] PLATE_BOX = new float[8];
    private static final float[] GLOW_DIR = // 4-direction offsets for the text glow
            {1, 0, -1, 0, 0, 1, 0, -1};

    /**
     * platePick is the slot chosen last for the entity in platePickId. Integer.MIN_VALUE forces a
     * reset on first use.
     */
    private static int platePick = -1; private static int platePickId = Integer.MIN_VALUE; // placement slot kept per entity

    /* --- reticle shapes drawn from quads --- */

    private static void markPin(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        // Four bars on the axes, running from 1.04h to 1.34h out, plus a small diamond of four
        // lines at distance d around the centre.
        float rIn = h * 1.04f, rOut = h * 1.34f;
        float pw = Math.max(h * 0.03f, 0.012f);
        quad(buf, m, rIn, -pw, rOut, pw, cr, cg, cb, a);
        quad(buf, m, -rOut, -pw, -rIn, pw, cr, cg, cb, a);
        quad(buf, m, -pw, rIn, pw, rOut, cr, cg, cb, a);
        quad(buf, m, -pw, -rOut, pw, -rIn, cr, cg, cb, a);
        float d = Math.max(h * 0.1f, 0.05f);
        float lw = Math.max(h * 0.016f, 0.008f);
        lineQuad(buf, m, d, 0, 0, d, lw, cr, cg, cb, a);
        lineQuad(buf, m, 0, d, -d, 0, lw, cr, cg, cb, a);
        lineQuad(buf, m, -d, 0, 0, -d, lw, cr, cg, cb, a);
        lineQuad(buf, m, 0, -d, d, 0, lw, cr, cg, cb, a);
    }

    /**
     * Four L-shaped corner brackets at ±h with arms 0.46h long, plus ten dashes of 0.14h along the
     * horizontal axis, spaced 0.26h, with the centre dash left out.
     */
    private static void markRaptor(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float arm = h * 0.46f;
        float t = Math.max(h * 0.055f, 0.018f);
        for (int q = 0; q < 4; q++) {
            float sx = (q & 1) == 0 ? -1f : 1f, sy = (q & 2) == 0 ? -1f : 1f;
            float px = sx * h, py = sy * h;
            quad(buf, m, px, py, px - sx * arm, py - sy * t, cr, cg, cb, a);
            quad(buf, m, px, py, px - sx * t, py - sy * arm, cr, cg, cb, a);
        }
        float dw = Math.max(h * 0.022f, 0.009f);
        for (int i = -5; i <= 5; i++) {
            if (i == 0) continue;
            float x0 = i * h * 0.26f, x1 = x0 + h * 0.14f;
            // min and max keep x1 on the left for negative i as well, so quad always gets its
            // corners in the same order.
            quad(buf, m, Math.min(x0, x1), -dw, Math.max(x0, x1), dw, cr, cg, cb, a * 0.8f);
        }
    }

    private static void markTrace(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float lw = Math.max(h * 0.022f, 0.009f);
        float r = h * 1.16f;
        // A hexagon of radius 1.16h, then four arcs of 42° each (seven steps of 6°) starting at
        // 24°, 114°, 204° and 294°.
        for (int i = 0; i < 6; i++) {
            double d0 = Math.toRadians(i * 60), d1 = Math.toRadians((i + 1) * 60);
            lineQuad(buf, m, (float) Math.cos(d0) * r, (float) Math.sin(d0) * r, (float) Math.cos(d1) * r,
                    (float) Math.sin(d1) * r, lw, cr, cg, cb, a * 0.7f);
        }
        float ar = h * 0.72f;
        float at = Math.max(h * 0.085f, 0.03f);
        for (int k = 0; k < 4; k++) {
            float base = k * 90f + 24f;
            for (int j = 0; j < 7; j++) {
                double d0 = Math.toRadians(base + j * 6f), d1 = Math.toRadians(base + (j + 1) * 6f);
                lineQuad(buf, m, (float) Math.cos(d0) * ar, (float) Math.sin(d0) * ar, (float) Math.cos(d1) * ar,
                        (float) Math.sin(d1) * ar, at, cr, cg, cb, a);
            }
        }
        // A chevron on each side pointing inward, at 0.96h out, reaching 0.22h toward the centre.
        for (int s = -1; s <= 1; s += 2) {
            float x = s * h * 0.96f, y = h * 0.26f;
            lineQuad(buf, m, x, y, x - s * h * 0.22f, 0, lw * 2f, cr, cg, cb, a);
            lineQuad(buf, m, x - s * h * 0.22f, 0, x, -y, lw * 2f, cr, cg, cb, a);
        }
        float t2 = h * 0.1f;
        quad(buf, m, -t2, -lw * 0.6f, t2, lw * 0.6f, cr, cg, cb, a);
        quad(buf, m, -lw * 0.6f, -t2, lw * 0.6f, t2, cr, cg, cb, a);
    }

    private static void markClaw(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float lw = Math.max(h * 0.026f, 0.01f);
        float arm = h * 0.3f;
        for (int q = 0; q < 4; q++) {
            float sx = (q & 1) == 0 ? -1f : 1f, sy = (q & 2) == 0 ? -1f : 1f;
            // Corner brackets at 1.06h with arms 0.3h long, a short outward spur at each corner,
            // and one diagonal slash in the +X/+Y quadrant.
            float px = sx * h * 1.06f, py = sy * h * 1.06f;
            lineQuad(buf, m, px, py, px - sx * arm, py, lw, cr, cg, cb, a);
            lineQuad(buf, m, px, py, px, py - sy * arm, lw, cr, cg, cb, a);
            lineQuad(buf, m, px, py, px + sx * h * 0.1f, py + sy * h * 0.1f, lw * 1.4f, cr, cg, cb, a);
        }
        lineQuad(buf, m, h * 0.78f, h * 0.78f, h * 1.42f, h * 1.42f, lw, cr, cg, cb, a * 0.85f);
    }

    private static void markCross(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float lw = Math.max(h * 0.02f, 0.008f);
        for (int q = 0; q < 4; q++) {
            float sx = (q & 1) == 0 ? -1f : 1f, sy = (q & 2) == 0 ? -1f : 1f;
            float ox = sx * h * 1.22f, oy = sy * h * 1.22f;
            float ix = sx * h * 0.3f, iy = sy * h * 0.3f;
            float w = h * 0.12f;
            // a wedge from the outer corner to a point near the center
            buf.m_252986_(m, ox - sy * w, oy + sx * w, 0).m_85950_(cr, cg, cb, a * 0.55f).m_5752_();
            buf.m_252986_(m, ox + sy * w, oy - sx * w, 0).m_85950_(cr, cg, cb, a * 0.55f).m_5752_();
            buf.m_252986_(m, ix, iy, 0).m_85950_(cr, cg, cb, a).m_5752_();
            buf.m_252986_(m, ix, iy, 0).m_85950_(cr, cg, cb, a).m_5752_();
        }
        float d = h * 0.2f;
        lineQuad(buf, m, -d, -d, d, -d, lw, cr, cg, cb, a);
        lineQuad(buf, m, d, -d, d, d, lw, cr, cg, cb, a);
        lineQuad(buf, m, d, d, -d, d, lw, cr, cg, cb, a);
        lineQuad(buf, m, -d, d, -d, -d, lw, cr, cg, cb, a);
    }

    private static void markSilent(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float lw = Math.max(h * 0.014f, 0.006f);
        float r = h * 1.1f;
        // A square at 1.1h drawn at 55% alpha, with solid ticks of length 0.16h at each corner and
        // the middle of each side.
        lineQuad(buf, m, -r, -r, r, -r, lw, cr, cg, cb, a * 0.55f);
        lineQuad(buf, m, r, -r, r, r, lw, cr, cg, cb, a * 0.55f);
        lineQuad(buf, m, r, r, -r, r, lw, cr, cg, cb, a * 0.55f);
        lineQuad(buf, m, -r, r, -r, -r, lw, cr, cg, cb, a * 0.55f);
        float k = h * 0.16f, kw = lw * 2.4f;
        for (int s = -1; s <= 1; s += 2) {
            quad(buf, m, s * r - kw, r, s * r + kw, r + k, cr, cg, cb, a);
            quad(buf, m, s * r - kw, -r - k, s * r + kw, -r, cr, cg, cb, a);
            quad(buf, m, r, s * r - kw, r + k, s * r + kw, cr, cg, cb, a);
            quad(buf, m, -r - k, s * r - kw, -r, s * r + kw, cr, cg, cb, a);
        }
        quad(buf, m, -kw, r, kw, r + k, cr, cg, cb, a);
        quad(buf, m, -kw, -r - k, kw, -r, cr, cg, cb, a);
        quad(buf, m, r, -kw, r + k, kw, cr, cg, cb, a);
        quad(buf, m, -r - k, -kw, -r, kw, cr, cg, cb, a);
    }

    private static void markParticle(BufferBuilder buf, Matrix4f m, float h, float cr, float cg, float cb, float a) {
        float r = h * 1.1f;
        float p = Math.max(h * 0.026f, 0.01f);
        for (int i = 0; i < 40; i++) {
            double d = Math.toRadians(i * 9f);
            // Forty dots, one every 9°, with radii cycling 1.06, 0.97 and 1.01 times r. Every
            // fourth dot is at 90% alpha and the rest at 45%.
            float rr = r * (i % 3 == 0 ? 1.06f : i % 3 == 1 ? 0.97f : 1.01f);
            float x = (float) Math.cos(d) * rr, y = (float) Math.sin(d) * rr;
            float aa = a * (i % 4 == 0 ? 0.9f : 0.45f);
            quad(buf, m, x - p, y - p, x + p, y + p, cr, cg, cb, aa);
        }
        float t2 = h * 0.08f;
        float lw = Math.max(h * 0.012f, 0.005f);
        quad(buf, m, -t2, -lw, t2, lw, cr, cg, cb, a);
        quad(buf, m, -lw, -t2, lw, t2, cr, cg, cb, a);
    }

    /** Ring segment between radii r0 and r1 from angle d0 to d1 (degrees). */
    private static void arcBand(BufferBuilder buf, Matrix4f m, float r0, float r1, float d0, float d1, int steps,
                                float cr, float cg, float cb, float a) {
        // The sweep is split into equal steps, and each step is a quad between radii r0 and r1.
        // Angles are given in degrees and converted here.
        float step = (d1 - d0) / steps;
        for (int i = 0; i < steps; i++) {
            float a0 = (d0 + step * i) * 0.017453292f, a1 = (d0 + step * (i + 1)) * 0.017453292f;
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            buf.m_252986_(m, c0 * r0, s0 * r0, 0).m_85950_(cr, cg, cb, a).m_5752_();
            buf.m_252986_(m, c0 * r1, s0 * r1, 0).m_85950_(cr, cg, cb, a).m_5752_();
            buf.m_252986_(m, c1 * r1, s1 * r1, 0).m_85950_(cr, cg, cb, a).m_5752_();
            buf.m_252986_(m, c1 * r0, s1 * r0, 0).m_85950_(cr, cg, cb, a).m_5752_();
        }
    }

    /** A line of half-width w as one quad. */
    private static void lineQuad(BufferBuilder buf, Matrix4f m, float x1, float y1, float x2, float y2, float w,
                                 float cr, float cg, float cb, float a) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-5f) return;
        // The normal is the unit direction turned 90° and scaled by w, so the line is 2w wide.
        // Segments shorter than 1e-5 are skipped to avoid dividing by zero.
        float nx = -dy / len * w, ny = dx / len * w;
        buf.m_252986_(m, x1 + nx, y1 + ny, 0).m_85950_(cr, cg, cb, a).m_5752_();
        buf.m_252986_(m, x2 + nx, y2 + ny, 0).m_85950_(cr, cg, cb, a).m_5752_();
        buf.m_252986_(m, x2 - nx, y2 - ny, 0).m_85950_(cr, cg, cb, a).m_5752_();
        buf.m_252986_(m, x1 - nx, y1 - ny, 0).m_85950_(cr, cg, cb, a).m_5752_();
    }

    private static float up(float ch, float flash) {
        // Pushes a channel toward 1 by up to 85% at full flash. A channel of 0.2 with flash 1
        // gives 0.88.
        return ch + (1f - ch) * flash * 0.85f;
    }

    /** Camera-facing health bar above the entity; green, amber or red by health. */
    private static void drawHealthBar(BufferBuilder buf, PoseStack ms, Vec3 cam, LivingEntity e, float delta,
                                      boolean isLocked) {
        // Health ratio clamped to 0–1. Above 0.5 is green, above 0.25 amber, anything else red;
        // exactly 0.5 is amber.
        float ratio = Mth.m_14036_(e.m_21223_() / e.m_21233_(), 0f, 1f);
        Vec3 pos = e.m_20318_(delta);
        // Width is at least 0.9 × 0.55 on each side, so narrow mobs still get a readable bar. A
        // 0.6-wide mob gets a half-width of 0.495.
        float half = Math.max(e.m_20205_(), 0.9f) * 0.55f;
        float h = 0.085f;
        float y0 = e.m_20206_() + 0.42f;
        ms.m_85836_();
        ms.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ + y0 - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
        // The bar is rotated to face the camera and placed 0.42 above the entity's height.
        ms.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        Matrix4f m = ms.m_85850_().m_252922_();
        quad(buf, m, -half - 0.02f, -h - 0.02f, half + 0.02f, 0.02f, 0f, 0f, 0f, 0.55f);
        float r, g, b;
        if (ratio > 0.5f) { r = 0.32f; g = 1f; b = 0.55f; }
        else if (ratio > 0.25f) { r = 1f; g = 0.82f; b = 0.29f; }
        else { r = 1f; g = 0.36f; b = 0.3f; }
        // The fill starts at the left edge and covers ratio × full width. At ratio 0.25 it ends at
        // −half + 0.5·half.
        quad(buf, m, -half, -h, -half + half * 2f * ratio, 0f, r, g, b, 0.9f);
        if (isLocked) {
            float c = 0.02f;
            // A locked entity gets two rails 0.02 thick, 0.04 outside the background, above and
            // below the bar.
            quad(buf, m, -half - 0.04f, -h - 0.04f, half + 0.04f, -h - 0.04f + c, 0.35f, 0.84f, 1f, 0.9f);
            quad(buf, m, -half - 0.04f, 0.04f - c, half + 0.04f, 0.04f, 0.35f, 0.84f, 1f, 0.9f);
        }
        ms.m_85849_();
    }

    private static void quad(BufferBuilder buf, Matrix4f m, float x1, float y1, float x2, float y2,
                             float r, float g, float b, float a) {
        // An axis-aligned rectangle in the local XY plane at z = 0. Its corners go in order around
        // the edge, as QUADS mode needs.
        buf.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x2, y1, 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x2, y2, 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x1, y2, 0).m_85950_(r, g, b, a).m_5752_();
    }

}
