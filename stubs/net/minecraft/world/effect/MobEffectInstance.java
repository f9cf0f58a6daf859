// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance: only the members VECTOR HUD calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    /**
     * Public in this stub, so its LivingEntity tick counts it down directly; the game keeps this
     * field private.
     */
    public int duration;
    private final int amplifier;
    private final boolean ambient;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false); }

    /** getEffect / getDuration / getAmplifier / isAmbient / isInfiniteDuration */
    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }
}
