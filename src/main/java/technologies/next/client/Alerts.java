/*
 * Turns terrain, ground, hostile and lock states into beeps and voice cues, once per client tick.
 * Each hazard keeps its last tier and a cooldown in static fields. A rise in tier beeps at once,
 * louder, and may speak. A steady or lower non-zero tier beeps again only when its cooldown
 * reaches zero. p() maps a tier to a pitch and ival() maps it to a cooldown in ticks.
 */
package technologies.next.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Hazard alarms. Every state rings once on escalation, then repeats on an interval
 *  that tightens with severity: severity tier -> pitch + repeat rate.
 *  All gated by the HUD being online and the alertSound setting. */
public final class Alerts {
    private Alerts() {}

    // severity tier 0..3 per hazard (0 = clear)
    private static int terrainTier = 0, terrainCd = 0;
    /**
     * Cooldowns count ticks down to zero, and each beep reloads them with ival(tier).
     */
    private static int groundTier = 0, groundCd = 0;
    private static int lockTier = 0;            // 0 none / 1 locked
    private static int foeTier = 0, foeCd = 0;  // 0 / 1 far / 2 mid / 3 near
    private static int clock = 0;

    public static void tick(Minecraft mc) {
        clock++;
        // This resets the tiers but not the cooldowns, so when the HUD returns, any active hazard
        // counts as a fresh rise and beeps at once.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SuperiorHud.isOnline()
                || !HudConfig.get().alertSound) {
            terrainTier = 0; groundTier = 0; lockTier = 0; foeTier = 0;
            return;
        }
        // Returning here, before the countdowns below, also holds the cooldowns while the game is
        // paused.
        if (mc.m_91104_()) return;   // paused: state freezes
        if (terrainCd > 0) terrainCd--;
        if (groundCd > 0) groundCd--;

        // Terrain collision — tiers from time-to-impact
        int tier = 0;
        if (Impact.terrainActive()) {
            float s = Impact.terrainSeconds();
            // Example: 1.5 s to impact gives tier 2, 2.5 s gives tier 1, and 3 s or more gives
            // tier 0.
            tier = s < 1.2f ? 3 : s < 2.0f ? 2 : s < 3.0f ? 1 : 0;
        }
        if (tier > terrainTier) {
            beep(mc, SoundEvents.f_12170_.m_203334_(), 0.30f, p(tier));
            terrainCd = ival(tier);
            // Caution is spoken only on a rise to tier 1 or 2; a jump straight to tier 3 beeps
            // without speech.
            if (tier <= 2) HudVoice.cue("terrain_caution");
        } else if (tier > 0 && terrainCd == 0) {
            beep(mc, SoundEvents.f_12170_.m_203334_(), 0.20f, p(tier));
            terrainCd = ival(tier);
        }
        // This reads groundTier from the previous tick, while the ground check below reads the
        // updated terrainTier, so the two flight_clear cues cannot both fire in one tick.
        if (terrainTier >= 2 && tier == 0 && groundTier == 0) HudVoice.cue("flight_clear");
        terrainTier = tier;

        // Ground proximity — tiers from radalt alarm
        int gtier = Radalt.alarmTier();
        if (gtier > groundTier) {
            beep(mc, SoundEvents.f_12209_.m_203334_(), 0.34f, p(gtier));
            groundCd = ival(gtier);
            // Spoken only on entering tier 1; a rise straight to tier 2 or 3 stays silent.
            if (gtier == 1) HudVoice.cue("ground_proximity");
        } else if (gtier > 0 && groundCd == 0) {
            beep(mc, SoundEvents.f_12209_.m_203334_(), 0.24f, p(gtier));
            groundCd = ival(gtier);
        }
        if (groundTier >= 2 && gtier == 0 && terrainTier == 0) HudVoice.cue("flight_clear");
        groundTier = gtier;

        // Hostile proximity — tiers from the configured hostile ranges
        HudConfig cfgA = HudConfig.get();
        if (foeCd > 0) foeCd--;
        int ftier = 0;
        if (cfgA.hostileAlert) {
            float dn = SuperiorHud.nearestHostile();
            // The nearest range is tested first, which assumes hostileNear <= hostileMid <=
            // hostileFar; with 4, 8 and 16, a hostile at distance 6 gives tier 2.
            ftier = dn <= cfgA.hostileNear ? 3 : dn <= cfgA.hostileMid ? 2 : dn <= cfgA.hostileFar ? 1 : 0;
        }
        if (ftier > foeTier) {
            beep(mc, SoundEvents.f_12216_.m_203334_(), 0.30f, p(ftier));
            foeCd = ival(ftier);
            if (ftier >= 3) HudVoice.cue("hostile_close");
            else HudVoice.cue("hostile_approach");
        } else if (ftier > 0 && foeCd == 0) {
            beep(mc, SoundEvents.f_12216_.m_203334_(), 0.18f, p(ftier));
            foeCd = ival(ftier);
        }
        foeTier = ftier;

        // Target lock — one-shot when the lock is acquired
        boolean lk = Targeting.lockConfirmed(mc);
        // Fires on the rising edge only: a held lock sounds once, and losing the lock arms the
        // next one.
        if (lk && lockTier == 0) {
            beep(mc, SoundEvents.f_12490_.m_203334_(), 0.22f, 1.75f);
            HudVoice.cue("target_locked");
        }
        lockTier = lk ? 1 : 0;
    }

    private static float p(int tier) { return tier >= 3 ? 2.0f : tier == 2 ? 1.6f : 1.25f; }
    /**
     * Ticks between repeats are 8 at tier 3, 16 at tier 2 and 32 at tier 1, which is 0.4 s to 1.6
     * s at 20 ticks per second; callers pass only tiers above 0.
     */
    private static int ival(int tier) { return tier >= 3 ? 8 : tier == 2 ? 16 : 32; }

    private static void beep(Minecraft mc, SoundEvent ev, float vol, float pitch) {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, vol));
    }
}
