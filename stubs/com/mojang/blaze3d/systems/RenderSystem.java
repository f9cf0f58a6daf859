// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: only the members VECTOR HUD calls.
// Toggles the state GlStateManager keeps (GL11 answers from it); draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Object[] shaderTextures = new Object[12];
    private static ShaderInstance shader;

    public static void enableDepthTest() { GlStateManager.depthTest = true; }
    public static void disableDepthTest() { GlStateManager.depthTest = false; }
    public static void depthMask(boolean flag) { GlStateManager.depthMask = flag; }
    public static void enableCull() { GlStateManager.cull = true; }
    public static void disableCull() { GlStateManager.cull = false; }
    public static void enableBlend() { GlStateManager.blend = true; }
    public static void disableBlend() { GlStateManager.blend = false; }

    /**
     * The rectangle is ignored here, while Minecraft passes it to GL as the scissor box.
     */
    public static void enableScissor(int x, int y, int width, int height) { GlStateManager.scissor = true; }
    public static void disableScissor() { GlStateManager.scissor = false; }

    public static void defaultBlendFunc() {
        blendFuncSeparate(770, 771, 1, 0);
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        blendFunc(src.value, dst.value);
    }

    public static void blendFunc(int src, int dst) {
        blendFuncSeparate(src, dst, src, dst);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager.srcRgb = srcRgb;
        GlStateManager.dstRgb = dstRgb;
        GlStateManager.srcAlpha = srcAlpha;
        GlStateManager.dstAlpha = dstAlpha;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() { return shaderColor; }

    /**
     * The supplier runs at once on any thread here, while Minecraft defers the call when it is off
     * the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, int textureId) { shaderTextures[unit] = textureId; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { shaderTextures[unit] = texture; }
}
