// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: only the members VECTOR HUD calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null);

    /**
     * Keeps only a colour and a font, where the game's Style also keeps bold, italic and other
     * attributes.
     */
    private final ChatFormatting color;
    private final ResourceLocation font;

    private Style(ChatFormatting color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    /** withFont(ResourceLocation) */
    public Style m_131150_(ResourceLocation font) { return new Style(color, font); }
    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) { return new Style(f, font); }
}
