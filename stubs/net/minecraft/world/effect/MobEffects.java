// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: only the members VECTOR HUD calls,
// plus a lookup by id for the stand-in game.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MobEffects {
    private MobEffects() {}

    private static final Map<String, MobEffect> BY_ID = new LinkedHashMap<>();

    /** NIGHT_VISION, SLOW_FALLING, LEVITATION */
    public static final MobEffect f_19611_ = register("night_vision", "Night Vision", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19591_ = register("slow_falling", "Slow Falling", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19620_ = register("levitation", "Levitation", MobEffectCategory.HARMFUL);
    static {
        register("speed", "Speed", MobEffectCategory.BENEFICIAL);
        register("regeneration", "Regeneration", MobEffectCategory.BENEFICIAL);
        register("fire_resistance", "Fire Resistance", MobEffectCategory.BENEFICIAL);
        register("poison", "Poison", MobEffectCategory.HARMFUL);
        register("wither", "Wither", MobEffectCategory.HARMFUL);
        register("blindness", "Blindness", MobEffectCategory.HARMFUL);
        register("slowness", "Slowness", MobEffectCategory.HARMFUL);
        register("invisibility", "Invisibility", MobEffectCategory.BENEFICIAL);
    }

    private static MobEffect register(String id, String name, MobEffectCategory c) {
        MobEffect e = new MobEffect(name, c);
        BY_ID.put(id, e);
        return e;
    }

    /** The effect with this id ("poison" or "minecraft:poison"), or null. */
    public static MobEffect byId(String id) { return BY_ID.get(id.startsWith("minecraft:") ? id.substring(10) : id); }
}
