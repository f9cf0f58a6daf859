/*
 * Speaks short voice lines for the HUD on the client, driven by a per-tick state watcher. tick()
 * calls step(), which compares the current player and world state with the prev* fields and calls
 * cue() on transitions, or on every tick while a hazard lasts. cue() passes through play(), which
 * filters by config, world presence, online state, alert setting, per-cue cooldown and whether the
 * sound file exists. play() then starts the line, interrupts a lower-priority line, or parks the
 * cue in a single pending slot that drainPending() retries on later ticks. All state is static and
 * shared, so calls are expected from one thread.
 */
package technologies.next.client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import technologies.next.SuperiorHudMod;
import technologies.next.VoiceCues;

public final class HudVoice {
    private HudVoice() {}

    /** Last play time per cue, for the per-cue cooldown. */
    private static final int COUNT = VoiceCues.IDS.length;
    /**
     * Seeded with Long.MIN_VALUE / 2 so that now - last[k] is huge but cannot overflow, and the
     * first request for any cue always clears its GAP_MS.
     */
    private static final long[] last = new long[COUNT];
    static { Arrays.fill(last, Long.MIN_VALUE / 2); }

    /**
     * Cached file probes: slots [0, COUNT) for the default voice, [COUNT, 2 * COUNT) for
     * the female voice. Each entry is re-probed after FILE_RECHECK_MS.
     */
    private static final long[] fileAt = new long[COUNT * 2];
    /**
     * All false until probed; fileAt starts far in the past, so the first hasFile() call for each
     * slot always probes.
     */
    private static final boolean[] fileOk = new boolean[COUNT * 2];
    static { Arrays.fill(fileAt, Long.MIN_VALUE / 2); }
    /** How long a deferred cue stays eligible to play. */
    private static final long PENDING_MS = 2_500L;
    private static final long START_GUARD_MS = 400L;
    /**
     * Only one cue can wait at a time; a newer one replaces it when its priority is at least the
     * stored one, or when the stored one is older than PENDING_MS.
     */
    private static String pendingId = null;
    private static int pendingPrio = 0;
    private static long pendingAt = 0L;
    /** Start time of the current line; busy() treats it as playing for START_GUARD_MS. */
    private static long curAt = Long.MIN_VALUE / 2;
    private static final long FILE_RECHECK_MS = 20_000L;
    private static SoundInstance cur = null;
    /**
     * Keeps the priority of the last line started even after it ends; it is only consulted while
     * busy() is true.
     */
    private static int curPrio = 0;
    private static boolean init;
    /**
     * Values from the previous tick, used for edge detection; forget() does not clear these, but
     * the first-tick flag in step() suppresses most cues that a stale value would trigger.
     */
    private static boolean prevBoot, prevDead, prevElytra, prevCreative, prevFlying, prevMount;
    private static boolean prevRain, prevStorm, prevNight, prevNoRoute;
    private static ResourceKey<Level> prevDim;
    private static final Set<MobEffect> prevFx = new HashSet<>();

    /** Play one discrete cue. Never throws; respects config, online state, priority and cooldown. */
    public static void cue(String id) {
        // Catching Throwable keeps any failure in config, sound or resource code from escaping
        // into the caller's tick.
        try { play(id); } catch (Throwable ignored) { }
    }

    private static void play(String id) {
        // Ids that VoiceCues does not know are silently ignored.
        int k = VoiceCues.index(id);
        if (k < 0) return;
        HudConfig cfg = HudConfig.get();
        if (!cfg.voice || cfg.voiceVolume <= 0.001f) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        // While the hud is offline only the hud_off cue may play.
        if (!SuperiorHud.isOnline() && !"hud_off".equals(id)) return;
        int prio = VoiceCues.PRIO[k];
        if (prio >= 2 && !cfg.alertSound) return;                           // alert-level cues need alert sounds enabled
        // Milliseconds from nanoTime, which is monotonic, so wall-clock changes do not affect
        // cooldowns.
        long now = System.nanoTime() / 1_000_000L;
        // E.g. GAP_MS 5000, last played at 10000, request at 13000: 3000 < 5000, so it is dropped.
        // last[k] only moves when a line actually starts, so a deferred cue does not use up its
        // cooldown.
        if (now - last[k] < VoiceCues.GAP_MS[k]) return;                    // per-cue cooldown
        boolean female = "female".equalsIgnoreCase(cfg.voiceType);
        if (!hasFile(mc, k, id, now, female)) return;                        // no media for this cue — stay silent
        var sm = mc.m_91106_();
        if (busy(mc, now)) {
            // A line is already playing: interrupt it only for a higher-priority cue;
            // otherwise defer this one.
            if (prio <= curPrio) {
                // E.g. pending cue has prio 2, new cue has prio 1 and pending is 1 s old: the old
                // one stays; after 2.5 s any cue replaces it.
                if (pendingId == null || prio >= pendingPrio || now - pendingAt > PENDING_MS) {
                    pendingId = id; pendingPrio = prio; pendingAt = now;
                }
                return;
            }
            // Stops the running line before the new one starts, so two lines never overlap.
            sm.m_120399_(cur);                                              // higher priority interrupts
        }
        var snd = SimpleSoundInstance.m_119755_(
                (female ? SuperiorHudMod.VOICE_F : SuperiorHudMod.VOICE)[k], 1.0f, Math.min(1.0f, cfg.voiceVolume));
        sm.m_120367_(snd);
        cur = snd; curPrio = prio; curAt = now;
        last[k] = now;
        if (id.equals(pendingId)) pendingId = null;                        // it played (fresh) — drop a stale deferral
    }

    /**
     * True while a line is playing. Within START_GUARD_MS of its start it counts as
     * busy regardless of the sound manager's state.
     */
    private static boolean busy(Minecraft mc, long now) {
        // The guard window makes a just-started line count as playing for 400 ms, whatever the
        // sound manager reports.
        return cur != null && (now - curAt < START_GUARD_MS
                || mc.m_91106_().m_120403_(cur));
    }

    /** Replay a deferred cue once the floor clears (checked every tick). */
    private static void drainPending(Minecraft mc) {
        if (pendingId == null) return;
        long now = System.nanoTime() / 1_000_000L;
        if (now - pendingAt > PENDING_MS) { pendingId = null; return; }     // too stale to matter
        if (busy(mc, now)) return;                                          // floor still held — keep waiting
        String id = pendingId;
        pendingId = null;                                                    // play() re-defers if now unaffordable
        // Goes back through all of play()'s checks, so the cue can still be dropped by cooldown,
        // offline state or config, or deferred again.
        cue(id);
    }

    /** Cached existence probe against the active voice tree (re-check covers pack swaps). */
    private static boolean hasFile(Minecraft mc, int k, String id, long now, boolean female) {
        // Female probes use the upper half of the cache, so switching voice type never reuses the
        // other voice's result.
        int j = female ? COUNT + k : k;
        if (now - fileAt[j] >= FILE_RECHECK_MS) {
            fileAt[j] = now;
            // The result is cached for FILE_RECHECK_MS, so a file that appears or disappears can
            // take up to 20 s to be noticed.
            fileOk[j] = mc.m_91098_().m_213713_(new ResourceLocation(
                    "vectorhud", (female ? "sounds/voice_f/" : "sounds/voice/") + id + ".ogg")).isPresent();
        }
        return fileOk[j];
    }

    /** True while the current line is still playing. */
    static boolean speaking() { Minecraft mc = Minecraft.m_91087_(); return cur != null && mc != null && mc.m_91106_().m_120403_(cur); }

    /** Drop all transition edges so world rejoin never fires cues retroactively. */
    private static void forget() { init = false; prevDim = null; prevFx.clear(); }

    /** Per-tick edge detection. Never throws. */
    public static void tick(Minecraft mc) {
        try { step(mc); } catch (Throwable ignored) { }
    }

    private static void step(Minecraft mc) {
        var p = mc.f_91074_; var level = mc.f_91073_;
        // Clearing the edges here means the next tick with a world only records a baseline.
        if (p == null || level == null) { forget(); return; }               // world actually gone -> re-baseline on return
        if (mc.m_91104_()) return;                                          // paused: the baseline stays frozen
        drainPending(mc);                                                   // a held line plays the moment the floor clears
        // On that first tick, transitions compared against stale prev* values give no cue.
        boolean first = !init; init = true;                                 // baseline (re)capture: no cue, just edges
        boolean creative = p.m_150110_().f_35937_ || p.m_5833_(), boot = SuperiorHud.bootDone();
        if (boot && !prevBoot && !first) cue("hud_ready");                  // fires on the boot edge
        prevBoot = boot;
        boolean dead = p.m_21224_() || p.m_21223_() <= 0f;
        if (!dead && prevDead && !first) cue("respawn");                    // transition only
        prevDead = dead;
        // Returning early leaves the later prev* fields untouched, so after respawn those edges
        // compare against values from before death.
        if (dead) return;                                                    // silent while down — no cue spam

        // ---- environment ----
        var dim = level.m_46472_();
        // prevDim is null after forget(), so rejoining a world never announces the dimension.
        if (prevDim != null && !dim.equals(prevDim)) {
            if (dim.equals(Level.f_46429_)) cue("dimension_nether");
            else if (dim.equals(Level.f_46430_)) cue("dimension_end");
            else if (dim.equals(Level.f_46428_)) cue("dimension_overworld");
        }
        prevDim = dim;
        boolean sky = level.m_6042_().f_223549_(); boolean rain = sky && level.m_46471_(),
                storm = sky && level.m_46470_();
        // E.g. 37000 mod 24000 gives 13000, inside the night window [13000, 23000); night is only
        // set where sky is true.
        long tod = level.m_46468_() % 24000L; boolean night = sky && tod >= 13000L && tod < 23000L;
        if (!first) {
            // Storm is checked first, so at most one weather cue fires per tick, and rain only
            // announces when it starts without a storm.
            if (storm && !prevStorm) cue("weather_storm");
            else if (rain && !prevRain && !storm) cue("weather_rain");
            else if (!rain && prevRain && sky) cue("weather_clear");
            if (night && !prevNight) cue("night_fall"); else if (!night && prevNight && sky) cue("day_break");
        }
        prevRain = rain; prevStorm = storm; prevNight = night;

        // Hazard and vitals cues fire on every tick while the condition holds; only the per-cue
        // GAP_MS keeps them from repeating.
        if (p.m_20077_()) cue("lava_contact");
        if (Radalt.lavaBelow()) cue("lava_below");                          // lava beneath

        // ---- survival vitals (safety — no edge gating, sparing applies via PRIO) ----
        if (p.m_5842_() && !creative) {
            int air = p.m_20146_();
            // E.g. with 300 as the maximum, air_low starts at 100 and air_critical takes over at
            // 40.
            if (air <= 40) cue("air_critical"); else if (air <= p.m_6062_() / 3) cue("air_low");
        }
        if (!creative) {
            int food = p.m_36324_().m_38702_();
            if (food <= 0) cue("hunger_empty"); else if (food <= 6) cue("hunger_low");
        }
        float[] aw = SystemsCluster.armourWorst(p);                          // [worstNorm, equipped flag] (-1 => unequipped)
        // aw[1] below zero marks no armour equipped, so no armour cue.
        if (aw != null && aw.length > 1 && aw[1] >= 0f) {
            if (aw[0] < 0.10f) cue("armor_critical"); else if (aw[0] < 0.30f) cue("armor_low");
        }
        if (worn(p.m_21205_()) || worn(p.m_21206_())) cue("tool_worn");
        var hand = p.m_21205_();
        // ammo_empty needs a bow, or a crossbow for which the CrossbowItem check is false, and an
        // empty stack from the ammo lookup.
        if (!creative && (hand.m_41720_() instanceof BowItem
                || (hand.m_41720_() instanceof CrossbowItem && !CrossbowItem.m_40932_(hand)))
                && p.m_6298_(hand).m_41619_()) cue("ammo_empty");

        // ---- effects (cure announcements excluded by design) ----
        var fx = p.m_21221_().keySet();
        if (!first) for (var e : fx) {
            // Only effects absent on the previous tick announce; effects that end cause no cue.
            if (!prevFx.contains(e)) cue(e.m_19483_() == MobEffectCategory.HARMFUL
                    ? "effect_adverse" : "effect_gained");
        }
        prevFx.clear(); prevFx.addAll(fx);

        // ---- navigation ----
        boolean nr = OreScan.noRoute();
        // Not gated by the first-tick flag, so it can fire right after joining if noRoute() is
        // already true.
        if (nr && !prevNoRoute) cue("route_nopath");
        prevNoRoute = nr;
        boolean mount = p.m_20159_();
        if (!first && mount != prevMount) cue(mount ? "mount_on" : "mount_off");
        prevMount = mount;

        // ---- flight / aero ----
        boolean elytra = p.m_21255_(), creativeFly = p.m_150110_().f_35935_, flying = Tactician.flying(p);
        if (!first) {
            if (elytra && !prevElytra) cue("elytra_deployed"); if (creativeFly && !prevCreative) cue("flight_creative");
            // prevFlying is updated even when the extra check fails, so a tick where it fails
            // gives no landing cue.
            if (prevFlying && !flying && p.m_20096_()) cue("flight_landed");
        }
        prevElytra = elytra; prevCreative = creativeFly; prevFlying = flying;

        if (elytra) {                                                       // aero stall: slow forward speed while sinking fast
            // Both speeds are scaled by 20; e.g. hs 10 (< 15) with vertical -0.5 × 20 = -10 (< -8)
            // triggers stall_warning.
            var v = p.m_20184_(); double hs = v.m_165924_() * 20.0;
            if (hs < 15.0 && v.f_82480_ * 20.0 < -8.0) cue("stall_warning");
        }
    }

    /** True when a damageable item (arrows excluded) has under 10% durability left. */
    private static boolean worn(ItemStack s) {
        if (s == null || s.m_41619_() || !s.m_41763_() || s.m_41720_() instanceof ArrowItem) return false;
        // E.g. max 250 with 230 damage: 20 / 250 = 0.08 < 0.10, so the item counts as worn.
        int max = s.m_41776_(); return max > 0 && (float) (max - s.m_41773_()) / max < 0.10f;
    }
}
