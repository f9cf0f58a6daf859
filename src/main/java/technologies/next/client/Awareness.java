/*
 * Keeps static per-session HUD state that one tick(mc) call refreshes every client tick, while
 * onDamage and onDown bring in hit and death events and push appends kill-feed lines. Each tick
 * ages the feed and tracks self-damage, fire, low-health and death edges. Only while online does
 * it rebuild the projectile threats, scan creepers and rear monsters every fifth tick, and rebuild
 * the warnings. The renderer reads live collections through the getters, so their contents change
 * under it each tick. Edge flags such as wasBurning make cues fire once per transition, and
 * countdown fields throttle repeats.
 */
package technologies.next.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import technologies.next.SuperiorHudMod;

/** Combat and threat awareness: incoming projectiles, creeper and rear warnings, kill feed, session stats
 *  and server TPS. Threat scanning and warnings only run while SuperiorHud.isOnline(). */
public final class Awareness {
    private Awareness() {}

    /** Incoming projectile the crosshair/compass should warn about. */
    public static final class Threat { public float relYawRad; public double dist; }
    /**
     * Cleared and refilled on every online tick, so threats() only ever holds the current tick's
     * inbound projectiles.
     */
    private static final List<Threat> THREATS = new ArrayList<>();
    /**
     * Ticks until the projectile beep may repeat; set to 10 after a beep and decremented at the
     * top of tick even when no player exists.
     */
    private static int beepCooldown = 0;
    private static double creeperDist = -1; // nearest creeper, -1 if none in range
    private static int creeperVoiceCd = 0;

    /** Kill-feed entry. */
    public static final class Feed { public String text; public int color; public int age; }
    /**
     * Oldest entry sits at the head because entries are appended in order and all age together;
     * push caps the deque at seven entries.
     */
    private static final Deque<Feed> FEED = new ArrayDeque<>();
    /**
     * Age limit in ticks; an entry is removed once its age passes 220.
     */
    public static final int FEED_LIFE = 220;

    /** Session scoreboard + death markers + server perf. */
    public static int kills = 0, deaths = 0;
    public static float dmgDealt = 0, dmgTaken = 0;
    /**
     * Maps entity id to the game time of the last counted hit; onDown uses it for kill attribution
     * and tick prunes it.
     */
    private static final Map<Integer, Long> RECENT_DEALT = new HashMap<>();
    private static BlockPos deathPos = null;
    private static ResourceKey<Level> deathDim = null;
    private static boolean wasDead = false;
    /**
     * -1 means no reading yet, so the first tick never counts as damage.
     */
    private static float prevSelfHp = -1;

    /** Inspection title/subtitle, shown for a limited number of ticks. */
    private static String inspTitle = null, inspSub = null;
    /**
     * Set to 110 by inspect and counted down only on ticks where a player and level exist.
     */
    private static int inspTtl = 0;
    public static void inspect(String title, String sub) { inspTitle = title; inspSub = sub; inspTtl = 110; }
    public static String inspectTitle() { return inspTtl > 0 ? inspTitle : null; }
    public static String inspectSub() { return inspSub; }

    /** HUD warning line; lethal marks it as critical. */
    public static final class Warn { public final String text; public final boolean lethal;
        Warn(String t, boolean l) { this.text = t; this.lethal = l; } }
    private static final List<Warn> WARNS = new ArrayList<>();
    private static boolean rearHostile = false;
    private static int rearVoiceCd = 0;
    /**
     * Returns the live list, which tick clears and rebuilds each online tick and empties when
     * offline.
     */
    public static List<Warn> warns() { return WARNS; }
    private static boolean wasLowHp = false, wasBurning = false;
    private static int hurtVoiceCd = 0, fireVoiceCd = 0;
    /**
     * Wall-clock and game-time anchors from the previous TPS sample; zero means no sample taken
     * yet.
     */
    private static long tpsNano = 0, tpsWorldTime = 0;
    private static float tps = 20f;

    /** The threats() are snapshotted each tick and consumed by the renderer. */
    public static List<Threat> threats() { return THREATS; }
    public static double creeperDistance() { return creeperDist; }
    public static Deque<Feed> feed() { return FEED; }
    public static float tps() { return tps; }
    public static BlockPos deathPos(Level world) {
        // Returns null when nothing is logged, no world is given, or the world's dimension differs
        // from the one recorded at death.
        return deathPos != null && world != null && world.dimension() == deathDim ? deathPos : null;
    }
    public static void clearDeath() { deathPos = null; deathDim = null; }

    /**
     * Feed aging and the beep and creeper cooldowns run before the player check, so they keep
     * running with no player; every other countdown pauses until a player and level exist.
     */
    public static void tick(Minecraft mc) {
        if (beepCooldown > 0) beepCooldown--;
        if (creeperVoiceCd > 0) creeperVoiceCd--;
        FEED.forEach(f -> f.age++);
        while (!FEED.isEmpty() && FEED.peekFirst().age > FEED_LIFE) FEED.pollFirst();
        LocalPlayer pl = mc.player;
        if (pl == null || mc.level == null) return;

        // Inspection expiry, then self-damage tally; the hurt voice line only plays while online.
        if (inspTtl > 0) inspTtl--;
        HudConfig cfgS = HudConfig.get();
        boolean snd = cfgS.alertSound;
        float hp = pl.getHealth();
        // The 0.01 margin ignores tiny float changes; health going from 20 to 17 adds 3 to
        // dmgTaken and, being at least 2, can play the hurt cue if the 200-tick cooldown is clear.
        // Healing never lowers the tally.
        if (prevSelfHp > 0 && hp < prevSelfHp - 0.01f) {
            dmgTaken += prevSelfHp - hp;
            if (snd && SuperiorHud.isOnline() && prevSelfHp - hp >= 2f && hurtVoiceCd == 0) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SuperiorHudMod.SUPERIOR_HURT, 1f, 1f));
                Tts.say("Damage sustained."); HudVoice.cue("damage_taken"); hurtVoiceCd = 200;
            }
        }
        // Stored every tick, so damage is measured tick to tick and a drain of 1 per tick never
        // reaches the 2-point voice threshold.
        prevSelfHp = hp;
        if (hurtVoiceCd > 0) hurtVoiceCd--;
        if (fireVoiceCd > 0) fireVoiceCd--;
        // Fire alert — declared once up here so the audio block AND the WARNS block share it (sound, then visual).
        boolean burning = pl.isOnFire();
        // Fires only on the tick burning starts, then waits at least 600 ticks before it can fire
        // again.
        if (snd && burning && !wasBurning && SuperiorHud.isOnline() && fireVoiceCd == 0) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SuperiorHudMod.SUPERIOR_FIRE, 1f, 1f));
            Tts.say("You are on fire."); fireVoiceCd = 600;
        }
        wasBurning = burning;
        // Low-health tone fires once when health first drops below 30%.
        boolean low = hp > 0 && hp / pl.getMaxHealth() < 0.30f;
        if (snd && low && !wasLowHp && SuperiorHud.isOnline())
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.f_12216_.value(), 0.62f, 0.8f));
        wasLowHp = low;
        // The wasDead edge counts one death per transition and records block position and
        // dimension for deathPos.
        boolean dead = pl.isDeadOrDying() || hp <= 0;
        if (dead && !wasDead) {
            deaths++; deathPos = pl.blockPosition(); deathDim = mc.level.dimension();
            push("DEATH — position logged", 0xFFFF6655); HudVoice.cue("death");
        }
        wasDead = dead;

        // Offline leaves no threats, creeper distance or warnings for the renderer, and skips TPS
        // sampling and hit pruning.
        if (!SuperiorHud.isOnline()) { THREATS.clear(); creeperDist = -1; WARNS.clear(); return; }
        THREATS.clear();
        Vec3 eye = pl.getEyePosition();
        List<Projectile> projs = mc.level.getEntitiesOfClass(Projectile.class,
                pl.getBoundingBox().inflate(32), pr -> pr.isAlive() && pr.getOwner() != pl && FairPlay.seen(pr));
        for (Projectile pr : projs) {
            Vec3 vel = pr.getDeltaMovement();
            // Squared speed below 0.04 means under 0.2 blocks per tick, so resting or nearly
            // stopped projectiles are ignored.
            if (vel.lengthSqr() < 0.04) continue;
            Vec3 toMe = eye.subtract(pr.position());
            double dist = toMe.length();
            // The query box is square, so this trims it to a 32-block sphere and also drops
            // projectiles closer than 1.5 blocks.
            if (dist < 1.5 || dist > 32) continue;
            // Both vectors are unit length, so a dot of at least 0.9 keeps projectiles heading
            // within about 25.8 degrees of the eye.
            if (vel.normalize().dot(toMe.normalize()) < 0.9) continue; // only inbound
            Threat t = new Threat();
            // For a projectile at dx=+1, dz=0 this gives -90; with player yaw 0 the wrapped
            // difference is -90 degrees, stored as about -1.571 radians.
            double ty = Math.toDegrees(Math.atan2(-(pr.getX() - pl.getX()), pr.getZ() - pl.getZ()));
            t.relYawRad = (float) Math.toRadians(Mth.wrapDegrees(ty - pl.getYRot()));
            t.dist = dist;
            THREATS.add(t);
        }
        // The threat list is built even when projectileWarning or sound is off; the beep then
        // repeats every 10 ticks while any threat remains.
        if (snd && cfgS.projectileWarning && !THREATS.isEmpty() && beepCooldown == 0) { // audio tick can be off while the marker shows
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.f_12216_.value(), 1.9f, 0.6f));
            beepCooldown = 10;
        }
        // Runs on every fifth player tick; creeperDist and rearHostile keep their values between
        // scans, so the warnings below repeat them on the ticks in between.
        if (pl.tickCount % 5 == 0) {
            creeperDist = -1;
            boolean fp = FairPlay.active();
            for (Creeper c : mc.level.getEntitiesOfClass(Creeper.class,
                    pl.getBoundingBox().inflate(7), LivingEntity::isAlive)) {
                // Under fair play a creeper only counts if it is seen or swelling, where
                // getSwellDir is above zero.
                if (fp && !FairPlay.seen(c) && c.getSwellDir() <= 0) continue; // two-signal: visible OR hissing
                double d = c.distanceTo(pl);
                // Keeps the smallest distance, with -1 meaning none found yet.
                if (creeperDist < 0 || d < creeperDist) creeperDist = d;
            }
            // Creeper alert: sound plus spoken line, voice-limited.
            if (snd && cfgS.creeperWarning && creeperDist > 0 && creeperVoiceCd == 0) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SuperiorHudMod.SUPERIOR_CREEPER, 1f, 1f));
                Tts.say("Creeper proximity alert.");
                creeperVoiceCd = 600; // 30s — the alert means something; don't spam it
            }
            // Hostile behind: a monster roughly opposite the look direction. Under fair play only while hurt and seen.
            rearHostile = false;
            Vec3 look = pl.getViewVector(1f);
            for (Monster h : mc.level.getEntitiesOfClass(Monster.class,
                    pl.getBoundingBox().inflate(10), LivingEntity::isAlive)) {
                // Under fair play a monster only counts while the player is hurt and the monster
                // is seen.
                if (fp && (pl.hurtTime <= 0 || !FairPlay.seen(h))) continue;
                Vec3 to = h.position().subtract(pl.position());
                // Monsters within one block are skipped because their direction from the feet is
                // not meaningful.
                if (to.lengthSqr() < 1) continue;
                // A dot below -0.25 puts the monster more than about 104.5 degrees from the look
                // vector, which includes pitch.
                if (look.dot(to.normalize()) < -0.25) { rearHostile = true; break; }
            }
            if (snd && rearHostile && rearVoiceCd == 0) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SuperiorHudMod.SUPERIOR_BEHIND_MOB, 1f, 1f));
                Tts.say("Hostile behind you."); rearVoiceCd = 400;
            }
        }
        // Decremented every online tick, but only read on scan ticks.
        if (rearVoiceCd > 0) rearVoiceCd--;
        // Client-derived warnings, rebuilt every tick.
        WARNS.clear();
        if (creeperDist > 0) WARNS.add(new Warn(String.format("CREEPER PROXIMITY %.1fM", creeperDist), true));
        if (rearHostile) WARNS.add(new Warn("HOSTILE — REAR", true));
        if (!THREATS.isEmpty()) WARNS.add(new Warn("INCOMING FIRE", true));
        // Vanilla fallDistance is used while elytra flying; otherwise the value comes from
        // Tactician.fallDistance.
        double fallD = pl.isFallFlying() ? pl.fallDistance : Tactician.fallDistance(pl);
        if (fallD > 4.0 && !pl.onGround() && !pl.isInWater() && !pl.getAbilities().flying && !Tactician.modFlight()) {
            // A fall of 9.5 gives (int) 6.5 = 6, which is marked lethal when current health is 6
            // or less.
            int dmg = (int) (fallD - 3); // rough fall-damage estimate
            WARNS.add(new Warn("FALL WARNING −" + dmg, dmg >= hp));
        }
        if (burning) WARNS.add(new Warn("IGNITION — FIRE", false));
        if (low) WARNS.add(new Warn("VITALS CRITICAL", true));

        // Every 40 ticks, game ticks advanced divided by real seconds gives TPS clamped to 0..20;
        // 40 ticks over 2.5 seconds gives 16. The first sample, or a game time that did not
        // advance, only resets the anchors.
        if (pl.tickCount % 40 == 0) {
            long nano = System.nanoTime();
            long wt = mc.level.getGameTime();
            if (tpsNano > 0 && wt > tpsWorldTime) {
                double real = (nano - tpsNano) / 1e9;
                tps = (float) Mth.clamp((wt - tpsWorldTime) / real, 0.0, 20.0);
            }
            tpsNano = nano; tpsWorldTime = wt;
        }
        // Drops hit records older than 100 game ticks, and those ahead of this world's clock.
        if (pl.tickCount % 200 == 0) { // prune stale hit records (~10s)
            long now = mc.level.getGameTime();
            RECENT_DEALT.values().removeIf(v -> now - v > 100 || v > now);
        }
    }

    /** Damage-dealt bookkeeping. Counts a hit only while the local player is swinging and the entity is the
     *  locked target or within reach; records the hit time for kill attribution. */
    static void onDamage(Minecraft mc, LivingEntity e, float amount) {
        LocalPlayer pl = mc.player; if (pl == null) return;
        // A swing in progress or a nonzero swing timer both count as swinging.
        boolean swinging = pl.swinging || pl.swingTime > 0;
        // The entity counts if it is the locked target or closer than 5.5 blocks.
        boolean focused = Targeting.locked(mc) == e || pl.distanceTo(e) < 5.5f;
        if (swinging && focused) {
            dmgDealt += amount; // client-local tape, never a server dataset
            // Overwrites any earlier time, so attribution always uses the latest counted hit.
            RECENT_DEALT.put(e.getId(), mc.level.getGameTime());
        }
    }

    /** Entity went down: a kill if the local player hit it within the last 100 ticks, otherwise a plain down. */
    static void onDown(Minecraft mc, LivingEntity e) {
        String name = SuperiorHud.entityName(e);
        Long t = RECENT_DEALT.get(e.getId());
        // A hit at game time 1000 and a death at 1090 is a kill, while a death at 1101 is a plain
        // down; a pruned or missing record, or one from a world whose clock ran ahead, also gives
        // a plain down.
        long now = mc.level.getGameTime();
        boolean mine = t != null && t <= now && now - t <= 100;   // ~5s
        if (mine) { kills++; push("KILL  " + name, 0xFF59D7FF); HudVoice.cue("kill_confirmed"); }
        else      { push("DOWN  " + name, 0xFF8FA8B8); }
    }

    static void push(String text, int color) {
        Feed f = new Feed(); f.text = text; f.color = color;
        // Removing the head first when over six entries keeps the deque at seven entries at most.
        if (FEED.size() > 6) FEED.pollFirst();
        FEED.addLast(f);
    }
}
