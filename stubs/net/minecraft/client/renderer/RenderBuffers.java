// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers: only the members VECTOR HUD calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
