// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SimpleSoundInstance: only the members VECTOR HUD calls.
// Keeps the SoundEvent's location, the volume and the pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent event, float volume, float pitch) {
        this.location = event.m_11660_();
        this.volume = volume;
        this.pitch = pitch;
    }

    /** forUI(SoundEvent, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, volume, pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return m_119755_(event, pitch, volume);
    }

    @Override public ResourceLocation m_7904_() { return location; }
}
