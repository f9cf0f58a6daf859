// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistries: the registries VECTOR HUD fills.
package net.minecraftforge.registries;

import net.minecraft.sounds.SoundEvent;

public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new IForgeRegistry<>("sound_event");
}
