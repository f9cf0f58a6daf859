// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType: only the members VECTOR HUD calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    /** The layer the stand-in entity renderer draws into (entity format, quads). */
    public static final RenderType ENTITY = new RenderType("entity_cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        this.name = name;
        this.format = format;
        this.mode = mode;
    }

    /** format */
    public VertexFormat m_110508_() { return format; }

    /** mode */
    public VertexFormat.Mode m_173186_() { return mode; }

    @Override public String toString() { return name; }
}
