/*
 * Draws HoloPanelMesh meshes as coloured triangles in GUI space. The full draw saves the blend,
 * depth, cull and depth-mask state, the shader and the shader colour. It then turns on alpha
 * blending, turns off depth test, depth writes and culling, and runs pass over the faces and then
 * over the edges. Everything is restored in a finally block. Each pass can project and depth-sort
 * through an OmegaMesh.View and shades each face via HoloMaterial3D. It emits vertices either
 * straight into a Draw builder or through GritField, which calls back into SINK. The sort keys,
 * shade factors, projection scratch and EMIT_GAIN are static, so every call shares them.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class HoloPanelRenderer {
    private HoloPanelRenderer() {}

    /**
     * With opacity 1 and no view, vertices stay flat in GUI coordinates and colours come out as
     * stored.
     */
    public static void draw(GuiGraphics ctx, HoloPanelMesh.Mesh mesh) {
        draw(ctx, mesh, 1.0F);
    }

    public static void draw(GuiGraphics ctx, HoloPanelMesh.Mesh mesh, float opacity) {
        draw(ctx, mesh, opacity, null);
    }

    // Renders the face triangles, then the edge triangles. With a view, each vertex is
    // projected on the CPU and faces are depth-sorted; otherwise vertices are flat.
    // GL state, shader and shader color are restored afterwards.
    public static void draw(GuiGraphics ctx, HoloPanelMesh.Mesh mesh, float opacity,
                            OmegaMesh.View view) {
        ctx.m_280262_();
        HudDraw.barrier();
        GlState.snapshot();
        // These are copied into locals right after the snapshot, so the finally block restores
        // this call's values whatever GlState holds later.
        boolean depth = GlState.depth, cull = GlState.cull, blend = GlState.blend, mask = GlState.mask;
        int srcRgb = GlState.srcRgb, dstRgb = GlState.dstRgb, srcAlpha = GlState.srcAlpha, dstAlpha = GlState.dstAlpha;
        ShaderInstance shader = RenderSystem.getShader(); // restored in finally
        float[] sc = RenderSystem.getShaderColor();
        float sr = sc[0], sg = sc[1], sb = sc[2], sa = sc[3];
        // The shader colour is only reset and restored when it is not already plain white; for
        // example (1, 1, 1, 0.5) counts as tinted.
        boolean tinted = sr != 1f || sg != 1f || sb != 1f || sa != 1f;
        // The flag is read once here, so the unitBegin and unitEnd calls stay paired even if
        // GritField.on changes during the passes.
        boolean grit = GritField.on;
        try {
            if (tinted) RenderSystem.setShaderColor(1, 1, 1, 1); // vertex colors must render raw
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_); // position + color shader
            if (grit) GritField.unitBegin();
            pass(ctx.m_280168_().m_85850_().m_252922_(), mesh.faces(), opacity, view, false);
            if (view != null) {
                // edges of a 3D panel blend additively
                RenderSystem.blendFunc(770, 1);
            }
            pass(ctx.m_280168_().m_85850_().m_252922_(), mesh.edges(), opacity, view, true);
        } finally {
            if (grit) GritField.unitEnd();
            // Clearing the sink's buffer makes any later GritSink.v call return without writing
            // into a builder this draw has already flushed.
            SINK.buffer = null;
            if (tinted) RenderSystem.setShaderColor(sr, sg, sb, sa);
            RenderSystem.setShader(() -> shader);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            RenderSystem.depthMask(mask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    private static void pass(Matrix4f m, List<HoloPanelMesh.Triangle> triangles, float opacity,
                             OmegaMesh.View view, boolean emission) {
        // Edge alpha is boosted only with glow on in LINE stroke mode.
        EMIT_GAIN = emission && HudDraw.GLOW3 && HudDraw.STROKE == HudDraw.Stroke.LINE ? 2.6F : 1f;
        if (triangles.isEmpty()) {
            return;
        }
        // With a view, faces are ordered by the mean depth of their three vertices.
        final int n = triangles.size();
        // Edges are never sorted and keep mesh order; faces are sorted only when a view is given.
        final boolean sorted = view != null && !emission;
        if (sorted) {
            // Both arrays are replaced together, so they always have equal length and only grow.
            if (order.length < n) {
                order = new int[n];
                depths = new float[n];
            }
            for (int i = 0; i < n; i++) {
                HoloPanelMesh.Triangle t = triangles.get(i);
                order[i] = i;
                depths[i] = (view.depth(t.a().x(), t.a().y(), t.a().z())
                        + view.depth(t.b().x(), t.b().y(), t.b().z())
                        + view.depth(t.c().x(), t.c().y(), t.c().z())) / 3f;
            }
            // n is at least 1 here because of the empty return above.
            sort(0, n - 1);
        }
        BufferBuilder b = Draw.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        final boolean grit = GritField.on;
        // This points SINK at this pass's builder, so vertices GritField hands back land in b
        // before the flush below.
        if (grit) SINK.buffer = b;
        for (int i = 0; i < n; i++) {
            HoloPanelMesh.Triangle t = triangles.get(sorted ? order[i] : i); // descending depth when sorted
            // material[0] scales RGB and material[1] scales opacity; without a view both are 1, so
            // colours stay as stored.
            if (view != null) HoloMaterial3D.shade(view, t, emission, material);
            else { material[0] = 1f; material[1] = 1f; }
            if (grit) {
                gritVertex(m, t.a(), opacity, view);
                gritVertex(m, t.b(), opacity, view);
                gritVertex(m, t.c(), opacity, view);
            } else {
                vertex(b, m, t.a(), opacity, view);
                vertex(b, m, t.b(), opacity, view);
                vertex(b, m, t.c(), opacity, view);
            }
        }
        if (grit) GritField.reset();
        Draw.flush(b);
    }

    /** Grit sink: writes position/color vertices into the current BufferBuilder. */
    private static final class GritSink implements GritField.Sink {
        BufferBuilder buffer;

        /**
         * Channels arrive as 0–1 floats and each is rounded to 0–255 and capped at 255, with alpha
         * also floored at 0; for example r = 1.2 writes 255.
         */
        @Override public void v(float x, float y, float z, float r, float g, float bl, float a) {
            BufferBuilder buf = buffer;
            if (buf == null) return;
            buf.m_5483_(x, y, z).m_6122_(Math.min(255, Math.round(r * 255)), Math.min(255, Math.round(g * 255)),
                            Math.min(255, Math.round(bl * 255)), Math.max(0, Math.min(255, Math.round(a * 255))))
                    .m_5752_();
        }
        /**
         * This reports false, which matches the TRIANGLES mode that pass opens the builder with.
         */
        @Override public boolean quads() { return false; }
    }

    /**
     * There is one shared sink; pass sets its buffer and draw clears it.
     */
    private static final GritSink SINK = new GritSink();

    /** Transforms a panel vertex by the pose matrix and hands it to the grit field. */
    private static void gritVertex(Matrix4f m, HoloPanelMesh.Vertex v, float opacity,
                                   OmegaMesh.View view) {
        int c = v.color();
        final float x, y, z;
        if (view == null) {
            x = v.x();
            y = v.y();
            z = 0f;
        } else {
            view.project(v.x(), v.y(), v.z(), PRJ);
            x = PRJ[0];
            y = PRJ[1];
            // The projected depth is negated and scaled down before the pose matrix; for example a
            // depth of 40 becomes z = -0.4.
            z = -PRJ[2] * 0.01f;
        }
        // The pose matrix is applied by hand, column-major with m30 to m32 as the translation,
        // because GritField.put takes final positions; vertex instead passes m to the builder.
        float sx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float sy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float sz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        // RGB is scaled by material[0], capped at 255 and turned into 0–1; for example green 0x80
        // at shade 1.5 gives 192/255. Alpha is the stored alpha times opacity*material[1] clamped
        // to 0–1, and EMIT_GAIN is not applied on this path.
        GritField.put(SINK, sx, sy, sz,
                Math.min(255, Math.round(((c >>> 16) & 0xff) * material[0])) / 255f,
                Math.min(255, Math.round(((c >>> 8) & 0xff) * material[0])) / 255f,
                Math.min(255, Math.round((c & 0xff) * material[0])) / 255f,
                Math.round(((c >>> 24) & 0xff) * Math.max(0f, Math.min(1f, opacity * material[1]))) / 255f);
    }

    // Quicksort of the triangle index permutation by `depths`, descending.
    private static void sort(int lo, int hi) {
        int i = lo, j = hi;
        // The middle entry's key is the pivot. The left scan stops at keys not above it and the
        // right scan at keys not below it, so larger depths end up first; equal keys are swapped
        // in place.
        float pivot = depths[order[(lo + hi) >>> 1]];
        while (i <= j) {
            while (depths[order[i]] > pivot) i++;
            while (depths[order[j]] < pivot) j--;
            if (i <= j) {
                int t = order[i];
                order[i++] = order[j];
                order[j--] = t;
            }
        }
        if (lo < j) sort(lo, j);
        if (i < hi) sort(i, hi);
    }

    /** Sort keys, grown to the largest panel seen. */
    private static int[] order = new int[0];
    private static float[] depths = new float[0];
    /** Per-face shade factors written by HoloMaterial3D before each triangle's emit. */
    private static final float[] material = new float[2];
    /**
     * Scratch output of view.project: x, y and depth.
     */
    private static final float[] PRJ = new float[3];
    private static float EMIT_GAIN = 1f;

    private static void vertex(BufferBuilder b, Matrix4f m, HoloPanelMesh.Vertex v,
                               float opacity, OmegaMesh.View view) {
        int c = v.color();
        final float x, y, z;
        if (view == null) {
            x = v.x();
            y = v.y();
            z = 0f;
        } else {
            view.project(v.x(), v.y(), v.z(), PRJ);
            x = PRJ[0];
            y = PRJ[1];
            z = -PRJ[2] * 0.01f;
        }
        // Unlike gritVertex, here the builder applies m, and alpha also takes EMIT_GAIN before the
        // 255 cap. For example, alpha 180 with gain 2.6 and full opacity gives 468, which is
        // written as 255.
        b.m_252986_(m, x, y, z)
                .m_6122_(
                        Math.min(255, Math.round(((c >>> 16) & 0xff) * material[0])),
                        Math.min(255, Math.round(((c >>> 8) & 0xff) * material[0])),
                        Math.min(255, Math.round((c & 0xff) * material[0])),
                        Math.min(255, Math.round(((c >>> 24) & 0xff) * EMIT_GAIN * Math.max(0f, Math.min(1f, opacity * material[1])))))
                .m_5752_();
    }
}
