// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: only the members VECTOR HUD calls, plus
// poison and invisibility, all found by id for the stand-in game's `effect` line.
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
        register("poison", "Poison", MobEffectCategory.HARMFUL);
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
