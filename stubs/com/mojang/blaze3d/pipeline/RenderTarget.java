// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget: only the members VECTOR HUD calls.
// No GL device: ids are handed out by a counter, binding records the bound target.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    /** The target bound for writing last. */
    public static RenderTarget bound;

    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    /** frameBufferId */
    public int f_83920_;
    private final int colorTextureId;
    public final boolean useDepth;
    public final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int filterMode = 9728;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
        this.f_83920_ = nextId++;
        this.colorTextureId = nextId++;
    }

    /** resize */
    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** setFilterMode */
    public void m_83936_(int mode) { this.filterMode = mode; }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /** clear */
    public void m_83954_(boolean onOsx) {}

    /** copyDepthFrom */
    public void m_83945_(RenderTarget other) {}

    /** bindWrite */
    public void m_83947_(boolean setViewport) { bound = this; }

    /** getColorTextureId */
    public int m_83975_() { return colorTextureId; }
}
