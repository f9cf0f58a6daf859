// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members VECTOR HUD calls.
// Entities are drawn as their bounding box (six quads) into the entity layer of the given buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Camera camera;
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Camera camera) { this.camera = camera; }

    /** setRenderShadow */
    public void m_114468_(boolean flag) { shouldRenderShadow = flag; }

    /** cameraOrientation */
    public Quaternionf m_253208_() { return camera.m_253121_(); }

    /** shouldRender */
    public boolean m_114397_(Entity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The camera coordinates are ignored here; the game also asks the entity's renderer, which
        // checks render distance.
        return frustum.m_113029_(entity.m_20191_());
    }

    /** render */
    public void m_114384_(Entity entity, double x, double y, double z, float yaw, float partialTick,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        // Yaw and partialTick are ignored, and no shadow is ever drawn, whatever m_114468_ set.
        VertexConsumer vc = buffers.m_6299_(RenderType.ENTITY);
        Matrix4f m = pose.m_85850_().m_252922_();
        float hw = entity.m_20205_() / 2.0F, h = entity.m_20206_();
        float x0 = (float) x - hw, x1 = (float) x + hw, y0 = (float) y, y1 = (float) y + h, z0 = (float) z - hw, z1 = (float) z + hw;
        float[][] faces = {
            {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
            {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
            {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
        for (float[] f : faces)
            for (int i = 0; i < 12; i += 3) {
                vc.m_252986_(m, f[i], f[i + 1], f[i + 2]).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(0.0F, 1.0F, 0.0F);
                vc.m_5752_();
            }
    }
}
