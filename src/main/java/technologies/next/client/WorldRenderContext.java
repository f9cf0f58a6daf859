/*
 * The world-pass context: what SuperiorHudClient.onRenderLevel takes from Forge's
 * RenderLevelStageEvent once per frame (pose stack, camera, partial tick, projection, frustum)
 * plus the client's shared buffer source. Every renderWorld method and its helpers read it.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * consumers is typed as the MultiBufferSource interface, so callers can still test
 * {@code instanceof MultiBufferSource.BufferSource} before flushing it.
 */
public record WorldRenderContext(PoseStack matrixStack, Camera camera, float tickDelta,
                                 MultiBufferSource consumers, Matrix4f projectionMatrix,
                                 Frustum frustum) {}
