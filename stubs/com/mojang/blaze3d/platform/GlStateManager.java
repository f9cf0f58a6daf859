// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager: only the members VECTOR HUD calls.
// There is no GL device: it keeps the capability toggles and blend factors that RenderSystem sets, and GL11 answers from them.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static boolean depthTest;
    public static boolean cull;
    public static boolean blend;
    public static boolean scissor;
    public static boolean depthMask = true;
    public static int srcRgb = 1, dstRgb = 0, srcAlpha = 1, dstAlpha = 0;
    public static int drawFramebuffer;

    /**
     * Only the id is recorded, and only for two targets; no GL call is made, while Minecraft's
     * method binds the framebuffer through GL.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 36009 || target == 36160) drawFramebuffer = framebuffer;
    }

    /**
     * Copies nothing here, while Minecraft's method performs a GL framebuffer blit.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {}

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }
}
