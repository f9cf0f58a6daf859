/*
 * Holds the voice cue ids and two parallel per-cue tables, priority and minimum repeat gap, all
 * addressed by the same position. A HashMap built once at class load turns an id string into that
 * position. The same position also selects the sound in the VOICE and VOICE_F arrays. Because
 * every table is read by position alone, their order and length must match.
 */
package technologies.next;

import java.util.HashMap;
import java.util.Map;

/** Voice cue ids. Cue id -> sound key vectorhud:voice.<id> (and vectorhud:voice_f.<id>). */
public final class VoiceCues {
    /**
     * Never instantiated; every member is static.
     */
    private VoiceCues() {}

    /**
     * Order here defines every index, so a new cue must go in at the same position in PRIO and
     * GAP_MS, or cues pick up the wrong priority and gap. For example, hostiles_detected sits at
     * 17, which gives it PRIO 2 and GAP_MS 30000.
     */
    public static final String[] IDS = {
            "hud_boot", "hud_ready", "hud_off", "suit_blocked", "theme_changed",
            "combat_on", "combat_off",
            "optics_auto", "optics_night", "optics_thermal", "optics_engaged", "optics_off",
            "scope_zoom", "scope_off",
            "target_acquired", "target_locked", "target_lost", "hostiles_detected", "kill_confirmed", "hostile_approach",
            "hostile_close", "swarm_disengage", "hostile_rear", "incoming_fire",
            "creeper_near", "creeper_imminent",
            "vitals_low", "vitals_critical", "damage_taken", "on_fire",
            "fall_warning", "fall_lethal", "death", "respawn",
            "armor_low", "armor_critical", "tool_worn",
            "hunger_low", "hunger_empty",
            "air_low", "air_critical",
            "lava_contact", "lava_below",
            "effect_gained", "effect_adverse", "ammo_empty",
            "weather_rain", "weather_storm", "weather_clear",
            "night_fall", "day_break", "dark_zone",
            "dimension_overworld", "dimension_nether", "dimension_end",
            "ore_rare", "structure_detected",
            "route_set", "route_nopath", "route_arrived",
            "mount_on", "mount_off", "flight_creative", "elytra_deployed", "flight_landed",
            "glide_calculating", "glide_generated", "glide_recalc", "glide_blocked", "glide_no_path",
            "cmd_turn_left", "cmd_turn_right", "cmd_pull_up", "cmd_push_down", "cmd_dive", "cmd_firework",
            "stall_warning", "ground_proximity", "pull_up",
            "brace_impact", "terrain_caution", "terrain_ahead", "impact_imminent", "flight_clear"
    };

    /** Priority per cue, indexed like IDS (higher = more urgent). */
    public static final int[] PRIO = {
            1, 1, 1, 2, 1,
            1, 1,
            1, 1, 1, 1, 1,
            1, 1,
            1, 1, 1, 2, 1, 2,
            3, 2, 2, 3,
            2, 3,
            2, 3, 2, 2,
            2, 3, 3, 1,
            2, 3, 2,
            2, 2,
            2, 3,
            3, 3,
            1, 2, 2,
            1, 1, 1,
            1, 1, 2,
            1, 1, 1,
            1, 1,
            1, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 1, 2, 2,
            1, 1, 1, 1, 1, 1,
            3, 2, 3,
            3, 2, 3, 3, 1
    };

    /** Per-cue minimum repeat gap in ms, indexed like IDS. */
    public static final int[] GAP_MS = {
            8000, 8000, 3000, 5000, 2000,
            4000, 4000,
            2000, 2000, 2000, 10000, 10000,
            1000, 1000,
            6000, 3000, 4000, 30000, 3000, 6000,
            5000, 20000, 20000, 4000,
            10000, 4000,
            25000, 12000, 10000, 20000,
            6000, 4000, 10000, 10000,
            60000, 30000, 60000,
            90000, 30000,
            10000, 5000,
            3000, 4000,
            5000, 8000, 20000,
            60000, 60000, 60000,
            120000, 120000, 40000,
            10000, 10000, 10000,
            30000, 60000,
            2000, 10000, 5000,
            5000, 5000, 5000, 6000, 6000,
            10000, 8000, 8000, 6000, 8000,
            3000, 3000, 3000, 3000, 4000, 4000,
            5000, 6000, 2500,
            2500, 6000, 3000, 3000, 8000
    };

    /**
     * Written only by the static block below and only read after that.
     */
    private static final Map<String, Integer> INDEX = new HashMap<>();
    static {
        // If an id appeared twice, the later position would overwrite the earlier one in the map.
        for (int i = 0; i < IDS.length; i++) INDEX.put(IDS[i], i);
    }

    /** Id -> index into IDS/PRIO/GAP_MS/VOICE, or -1 unknown. */
    public static int index(String id) {
        // Null and unknown ids both end in -1, so callers must check for a negative result before
        // indexing the arrays; index("hud_ready") returns 1.
        Integer i = id == null ? null : INDEX.get(id);
        return i == null ? -1 : i;
    }
}
