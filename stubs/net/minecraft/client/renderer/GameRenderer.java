// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: only the members VECTOR HUD calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private final Camera mainCamera = new Camera();

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    /** getMainCamera */
    public Camera m_109153_() { return mainCamera; }
}
