// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.Sheets: only the members VECTOR HUD calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class Sheets {
    private static final RenderType SHEET = new RenderType("sheet", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);

    /** A block-atlas sheet layer in the entity vertex format (the one NightOptics leaves out of its heat mask). */
    public static RenderType m_110791_() { return SHEET; }
}
