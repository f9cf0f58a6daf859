// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader: only the members VECTOR HUD calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader: there is no GL device, the vertices were counted when they were built. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
