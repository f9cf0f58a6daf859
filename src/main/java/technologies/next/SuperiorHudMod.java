/*
 * Registers the mod's sound events with Forge and keeps each one in a static field. Every
 * initializer calls sound(), which builds a SoundEvent in the vectorhud namespace and queues it on
 * the shared DeferredRegister. The named cues come first, then a voice and a voice_f event for
 * each entry of VoiceCues.IDS. All of this queuing happens during class initialization. The
 * constructor then attaches the register to the mod event bus, and Forge adds the queued entries
 * from there.
 */
package technologies.next;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation value and MOD_ID are the same string and must stay in step, because the register
 * and every ResourceLocation here use MOD_ID.
 */
@Mod("vectorhud")
public class SuperiorHudMod {

    public static final String MOD_ID = "vectorhud";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Puts a path in this mod's namespace, so id("vectorhud_flight") gives
     * vectorhud:vectorhud_flight; every sound key below is built this way.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    /**
     * This must stay declared above the SoundEvent fields: static initializers run in text order,
     * and a sound() call placed before this line would find SOUNDS still null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);

    /**
     * Builds the event once and registers a supplier that returns that same instance, so the
     * static field and the registry entry are one object; it is private and only called during
     * static initialization.
     */
    private static SoundEvent sound(String name) {
        ResourceLocation location = id(name);
        SoundEvent ev = SoundEvent.m_262824_(location);
        SOUNDS.register(name, () -> ev);
        return ev;
    }

    /**
     * The string is both the registry name and the key path, for example
     * vectorhud:vectorhud_activate.
     */
    public static final SoundEvent SUPERIOR_ACTIVATE  = sound("vectorhud_activate");
    public static final SoundEvent SUPERIOR_SUIT_ACTIVE = sound("vectorhud_suit_active");
    public static final SoundEvent SUPERIOR_VITALS_LOW = sound("vectorhud_vitals_low");
    public static final SoundEvent SUPERIOR_DURABILITY = sound("vectorhud_durability");
    public static final SoundEvent SUPERIOR_NIGHTVISION = sound("vectorhud_nightvision");
    public static final SoundEvent SUPERIOR_FLIGHT     = sound("vectorhud_flight");
    public static final SoundEvent SUPERIOR_THRUSTER   = sound("vectorhud_thruster");
    public static final SoundEvent SUPERIOR_ICING      = sound("vectorhud_icing");
    public static final SoundEvent SUPERIOR_COMBAT     = sound("vectorhud_combat");
    public static final SoundEvent SUPERIOR_CREEPER    = sound("vectorhud_creeper");
    public static final SoundEvent SUPERIOR_POWERWARN  = sound("vectorhud_powerwarn");
    public static final SoundEvent SUPERIOR_HUNGER     = sound("vectorhud_hunger");

    public static final SoundEvent SUPERIOR_PULSE      = sound("vectorhud_pulse");
    public static final SoundEvent SUPERIOR_SENTRY     = sound("vectorhud_sentry");
    public static final SoundEvent SUPERIOR_ASSEMBLE   = sound("vectorhud_assemble");
    public static final SoundEvent SUPERIOR_FIRE       = sound("vectorhud_fire");
    public static final SoundEvent SUPERIOR_HURT       = sound("vectorhud_hurt");
    public static final SoundEvent SUPERIOR_COMBATMODE = sound("vectorhud_combatmode");
    public static final SoundEvent SUPERIOR_SUITON     = sound("vectorhud_suiton");
    public static final SoundEvent SUPERIOR_GOODNIGHT  = sound("vectorhud_goodnight");
    public static final SoundEvent SUPERIOR_COORDS     = sound("vectorhud_coords");

    public static final SoundEvent SUPERIOR_TOOLDUR    = sound("vectorhud_tooldur");
    public static final SoundEvent SUPERIOR_TARGETLOW  = sound("vectorhud_targetlow");
    public static final SoundEvent SUPERIOR_TOROUTE    = sound("vectorhud_toroute");
    public static final SoundEvent SUPERIOR_INVFULL    = sound("vectorhud_invfull");
    public static final SoundEvent SUPERIOR_HUNGERLOW  = sound("vectorhud_hungerlow");
    public static final SoundEvent SUPERIOR_SHOWPOS    = sound("vectorhud_showpos");
    public static final SoundEvent SUPERIOR_FALLLETHAL = sound("vectorhud_falllethal");
    public static final SoundEvent SUPERIOR_BEHIND_MOB    = sound("vectorhud_behind_mob");
    public static final SoundEvent SUPERIOR_BEHIND_TEAM   = sound("vectorhud_behind_team");
    public static final SoundEvent SUPERIOR_SCANNING      = sound("vectorhud_scanning");
    public static final SoundEvent SUPERIOR_BEHIND_PLAYER = sound("vectorhud_behind_player");
    public static final SoundEvent SUPERIOR_DAMAGE        = sound("vectorhud_damage");
    public static final SoundEvent SUPERIOR_SHOWROUTE     = sound("vectorhud_showroute");
    public static final SoundEvent SUPERIOR_NEARBASE      = sound("vectorhud_nearbase");
    public static final SoundEvent SUPERIOR_HEAT          = sound("vectorhud_heat");
    public static final SoundEvent SUPERIOR_MARK          = sound("vectorhud_mark");

    /**
     * These arrays are indexed like VoiceCues.IDS, so VoiceCues.index(id) gives the slot in either
     * one; VOICE holds the voice.<id> events and VOICE_F the voice_f.<id> events.
     */
    public static final SoundEvent[] VOICE   = new SoundEvent[VoiceCues.IDS.length];
    public static final SoundEvent[] VOICE_F = new SoundEvent[VoiceCues.IDS.length];
    static {
        // This runs after all the field initializers above, so SOUNDS already exists; for i = 0 it
        // queues vectorhud:voice.hud_boot and vectorhud:voice_f.hud_boot.
        for (int i = 0; i < VoiceCues.IDS.length; i++) {
            VOICE[i]   = sound("voice." + VoiceCues.IDS[i]);
            VOICE_F[i] = sound("voice_f." + VoiceCues.IDS[i]);
        }
    }

    /**
     * Forge constructs this object only after the class has initialized, so every sound is already
     * queued when the register joins the bus.
     */
    public SuperiorHudMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        SOUNDS.register(modBus);
    }
}
