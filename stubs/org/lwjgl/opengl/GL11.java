// Stand-in for LWJGL 3's org.lwjgl.opengl.GL11: only the queries VECTOR HUD's GlState makes.
// There is no GL device: it answers from the state the stand-in RenderSystem toggles (kept in GlStateManager).
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

public class GL11 {
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_DEPTH_TEST = 0x0B71;
    public static final int GL_DEPTH_WRITEMASK = 0x0B72;
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_SCISSOR_TEST = 0x0C11;
    private static final int GL_BLEND_DST_RGB = 0x80C8, GL_BLEND_SRC_RGB = 0x80C9,
            GL_BLEND_DST_ALPHA = 0x80CA, GL_BLEND_SRC_ALPHA = 0x80CB;

    /**
     * Any capability not listed reads as false, whatever its real GL state.
     */
    public static boolean glIsEnabled(int cap) {
        return switch (cap) {
            case GL_CULL_FACE -> GlStateManager.cull;
            case GL_DEPTH_TEST -> GlStateManager.depthTest;
            case GL_BLEND -> GlStateManager.blend;
            case GL_SCISSOR_TEST -> GlStateManager.scissor;
            default -> false;
        };
    }

    public static boolean glGetBoolean(int pname) {
        return pname == GL_DEPTH_WRITEMASK ? GlStateManager.depthMask : glIsEnabled(pname);
    }

    /**
     * Other names give 1 or 0 from glIsEnabled rather than the value real GL returns.
     */
    public static int glGetInteger(int pname) {
        return switch (pname) {
            case GL_BLEND_SRC_RGB -> GlStateManager.srcRgb;
            case GL_BLEND_DST_RGB -> GlStateManager.dstRgb;
            case GL_BLEND_SRC_ALPHA -> GlStateManager.srcAlpha;
            case GL_BLEND_DST_ALPHA -> GlStateManager.dstAlpha;
            default -> glIsEnabled(pname) ? 1 : 0;
        };
    }
}
