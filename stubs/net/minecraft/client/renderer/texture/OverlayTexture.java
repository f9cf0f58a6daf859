// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture: only the members VECTOR HUD calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: u = 0, v = 10 */
    public static final int f_118083_ = 0 | 10 << 16;
}
