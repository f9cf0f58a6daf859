// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.NamedGuiOverlay: only the members VECTOR HUD calls (one
// instance per overlay, compared by identity).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {
}
