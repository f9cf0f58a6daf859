// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: only the members VECTOR HUD calls.
// The mod plays these note-block holders for its beeps; the instrument behind each SRG id is this
// stand-in's reading of the mapping, and only names the event the stand-in prints.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    private static final ResourceKey<?> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "sound_event"));

    /** NOTE_BLOCK_BASEDRUM (terrain), NOTE_BLOCK_BASS (ground), NOTE_BLOCK_BELL (route), NOTE_BLOCK_HARP (scope),
     *  NOTE_BLOCK_HAT (hostile), NOTE_BLOCK_PLING (lock) */
    public static final Holder.Reference<SoundEvent> f_12170_ = note("basedrum");
    public static final Holder.Reference<SoundEvent> f_12209_ = note("bass");
    public static final Holder.Reference<SoundEvent> f_12211_ = note("bell");
    public static final Holder.Reference<SoundEvent> f_12215_ = note("harp");
    public static final Holder.Reference<SoundEvent> f_12216_ = note("hat");
    public static final Holder.Reference<SoundEvent> f_12490_ = note("pling");

    private static Holder.Reference<SoundEvent> note(String instrument) {
        ResourceLocation id = new ResourceLocation("minecraft", "block.note_block." + instrument);
        return new Holder.Reference<>(ResourceKey.m_135785_(REGISTRY, id), SoundEvent.m_262824_(id));
    }
}
