/*
 * Loads the mod the way Forge does into a new temp game folder, then checks the sound-event
 * registry under the vectorhud namespace. The total count and three spot lookups together check
 * how many events register and that each looked-up entry is the same object the mod's static
 * fields hold.
 */
package technologies.next;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Loading the mod as Forge does registers its named and voice sound events. */
class ModLoadTest {
    @Test
    void loadingTheModRegistersEverySoundEvent() throws Exception {
        // FML's paths are pointed at a new temp directory before loading, so each run starts from
        // an empty game folder.
        FMLPaths.loadAbsolutePaths(Files.createTempDirectory("vectorhud"));
        assertEquals("vectorhud", ModLoader.load());

        long ours = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                .filter(k -> k.getNamespace().equals("vectorhud")).count();
        // Each voice ID registers twice, once in VOICE and once in VOICE_F: with 84 IDs that is 37
        // + 168 = 205 events.
        assertEquals(37 + 2 * VoiceCues.IDS.length, ours);
        assertEquals(84, VoiceCues.IDS.length);
        assertSame(SuperiorHudMod.SUPERIOR_MARK,
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("vectorhud", "vectorhud_mark")));
        assertSame(SuperiorHudMod.VOICE[0],
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("vectorhud", "voice.hud_boot")));
        // Index 83 is the last of the 84 IDs, so this checks the far end of the female list.
        assertSame(SuperiorHudMod.VOICE_F[83],
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("vectorhud", "voice_f.flight_clear")));
    }
}
