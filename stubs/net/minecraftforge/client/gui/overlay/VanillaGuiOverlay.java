// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: the overlays VECTOR HUD names, plus
// the chat panel, an overlay it leaves drawing. The stand-in game posts RenderGuiOverlayEvent.Pre for each value.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR, CROSSHAIR, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL, AIR_LEVEL, MOUNT_HEALTH, EXPERIENCE_BAR, CHAT_PANEL;

    private final NamedGuiOverlay type =
            new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)));

    public NamedGuiOverlay type() { return type; }

    public ResourceLocation id() { return type.id(); }
}
