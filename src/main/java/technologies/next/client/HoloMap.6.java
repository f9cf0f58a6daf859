/*
 * Draws the holographic map's geometry into a vertex buffer and can clip every quad to a volume.
 * That volume is the space below a top plane, cut to a lower dome of flat facets. Map helpers
 * submit four vertices per quad through mapVertex, which either passes them straight on or gathers
 * them, culls or clips them, and re-emits them. Emission goes through mv, which writes to the
 * buffer or, while grit is live, hands world-space positions to GritField through one shared sink.
 * configureVolume must run before clipping starts, and the volumeYShift, meltCut and grit fields
 * set up each pass. Static scratch arrays are shared by all calls.
 */
package technologies.next.client;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class HoloMap {

    /** Vertical offset added to map-space Y before the volume tests. */
    private static float volumeYShift;

    // ---- the volume ------------------------------------------------------
    //
    // The clip volume is the half-space below volumeBase intersected with a faceted lower
    // hemisphere of radius volumeRadius centred at (0, volumeBase, 0).

    /** Outward facet planes of the unit lower hemisphere, each {@code {nx,ny,nz,d}}; a point
     *  {@code p} relative to the centre is inside a facet when {@code n·p <= d * radius}. */
    private static final float[][] DOME_PLANES;

    /**
     * Builds 6 latitude bands of 24 longitude steps, 144 planes stored at index j * nLon + i, with
     * band 0 starting at the equator. Each facet is the plane through three points on the unit
     * sphere: corner a, the next longitude on the same latitude, and the next latitude down. Y is
     * negated, so the facets cover the lower half. The normal is the cross product of the two edge
     * vectors. Its sign is flipped when it points toward the centre, which keeps the stored d =
     * n·a positive and at most 1.
     */
    private static float[][] domePlanes() {
        int nLat = 6;
        int nLon = 24;
        float[][] planes = new float[nLon * nLat][4];
        for (int j = 0; j < nLat; j++) {
            double phi0 = Math.PI / 2 * j / nLat;
            double phi1 = Math.PI / 2 * (j + 1) / nLat;
            for (int i = 0; i < nLon; i++) {
                double th0 = 2 * Math.PI * i / nLon;
                double th1 = 2 * Math.PI * (i + 1) / nLon;
                double ax = Math.cos(phi0) * Math.cos(th0);
                double ay = -Math.sin(phi0);
                double az = Math.cos(phi0) * Math.sin(th0);
                double ux = Math.cos(phi0) * Math.cos(th1) - ax;
                double uy = 0;
                double uz = Math.cos(phi0) * Math.sin(th1) - az;
                double vx = Math.cos(phi1) * Math.cos(th0) - ax;
                double vy = -Math.sin(phi1) - ay;
                double vz = Math.cos(phi1) * Math.sin(th0) - az;
                double nx = uy * vz - uz * vy;
                double ny = uz * vx - ux * vz;
                double nz = ux * vy - uy * vx;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // orient the normal away from the centre
                boolean out = nx * ax + ny * ay + nz * az >= 0;
                if (!out) {
                    len = -len;
                }
                float[] pl = planes[j * nLon + i];
                pl[0] = (float) (nx / len);
                pl[1] = (float) (ny / len);
                pl[2] = (float) (nz / len);
                pl[3] = (float) ((nx * ax + ny * ay + nz * az) / len);
            }
        }
        return planes;
    }

    /** Scratch polygons for the clipper: x y z r g b a per vertex. */
    private static final float[][] CLIP_A;
    private static final float[][] CLIP_B;

    /** Top plane height and dome radius of the clip volume; a radius <= 0 disables the dome. */
    private static float volumeBase;
    private static float volumeRadius;
    /** Squared radius of the sphere inscribed in the facets — points within it skip the
     *  plane tests. */
    private static float volumeInnerSq;

    /** Vertices of the current quad gathered in {@link #CLIP_A}. */
    private static int clipVertexCount = 0;
    /** When set, {@link #mapVertex} clips quads against the volume. */
    private static boolean volumeClip;
    private static boolean gritLive;
    private static final GritSink GRIT;

    /** When set, vertices created on the top plane cut get alpha 0. */
    private static boolean meltCut;

    /** Scratch returned by {@link #pinC}. */
    private static final float[] PIN_C2;

    /** Width passed to {@link MapStyle#holoFlatLift} for the seat lift. */
    private static float flatW;

    /** Read through {@link #topFromBottomU()}. */
    private static float topFromBottomU;

    /** Sets the clip volume and drops any partly gathered quad. */
    private static void configureVolume(float base, float radius) {
        volumeBase = base;
        volumeRadius = radius;
        // Every facet plane passes through points on the unit sphere, so its distance d is at most
        // 1. Starting at 1 is therefore a safe upper bound for the minimum.
        float minD = 1f;
        for (float[] pl : DOME_PLANES) {
            minD = Math.min(minD, pl[3]);
        }
        // The inscribed sphere has radius R * minD. With radius 10 and minD 0.95, volumeInnerSq is
        // 90.25.
        volumeInnerSq = radius * radius * minD * minD;
        // Clears a partly gathered quad so its vertices are not mixed with those of the new
        // volume.
        clipVertexCount = 0;
    }

    /** Whether a map-space point lies inside the clip volume; non-finite points never do. */
    private static boolean insideVolume(float x, float y, float z) {
        // The shift is applied before any test, so the same map point moves in and out as
        // volumeYShift changes.
        y += volumeYShift;
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || y > volumeBase) {
            return false;
        }
        if (volumeRadius <= 0f) {
            return true;
        }
        // dy makes the point relative to the dome centre (0, volumeBase, 0). X and Z need no
        // offset because the centre sits on the Y axis.
        float dy = y - volumeBase;
        // A quick accept: a point inside the inscribed sphere is inside every facet, so the 144
        // plane tests are skipped.
        if (x * x + dy * dy + z * z <= volumeInnerSq) {
            return true;
        }
        for (float[] pl : DOME_PLANES) {
            if (pl[0] * x + pl[1] * dy + pl[2] * z > pl[3] * volumeRadius) {
                return false;
            }
        }
        return true;
    }

    /** Map vertex submitter. With volume clipping on, vertices are gathered into quads that are
     *  culled, emitted whole, or clipped against the top plane and the dome facets; a clipped
     *  polygon goes out as a fan of degenerate quads. */
    private static void mapVertex(BufferBuilder buf, Matrix4f m, float x, float y, float z, float r, float g, float b,
            float a) {
        if (!volumeClip) {
            mv(buf, m, x, y, z, r, g, b, a);
            return;
        }
        // The stored Y already includes the shift. Every later test and the emitted vertex use the
        // shifted value.
        y += volumeYShift;
        float[] vert = CLIP_A[clipVertexCount++];
        vert[0] = x;
        vert[1] = y;
        vert[2] = z;
        vert[3] = r;
        vert[4] = g;
        vert[5] = b;
        vert[6] = a;
        // A quad is only processed once its fourth vertex arrives. Callers must therefore submit
        // vertices in groups of four.
        if (clipVertexCount < 4) {
            return;
        }
        clipVertexCount = 0;
        // bounds of the quad, and whether every corner lies within the inscribed sphere
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = -minX, maxY = -minX, maxZ = -minX;
        boolean allInside = true;
        for (int i = 0; i < 4; i++) {
            float[] q = CLIP_A[i];
            // A quad with any non-finite corner is dropped whole, and nothing is emitted for it.
            if (!Float.isFinite(q[0]) || !Float.isFinite(q[1]) || !Float.isFinite(q[2])) {
                return;
            }
            minX = Math.min(minX, q[0]);
            maxX = Math.max(maxX, q[0]);
            minY = Math.min(minY, q[1]);
            maxY = Math.max(maxY, q[1]);
            minZ = Math.min(minZ, q[2]);
            maxZ = Math.max(maxZ, q[2]);
            float dy = q[1] - volumeBase;
            // allInside requires every corner below the top plane and inside the inscribed sphere.
            // With no dome, only the top-plane condition applies.
            if (dy > 0f || volumeRadius > 0f && q[0] * q[0] + dy * dy + q[2] * q[2] > volumeInnerSq) {
                allInside = false;
            }
        }
        // wholly above the top plane
        if (minY > volumeBase) {
            return;
        }
        if (volumeRadius > 0f) {
            // the bounds' closest point to the dome centre is outside the sphere
            float cx = minX > 0f ? minX : (maxX < 0f ? maxX : 0f);
            float cz = minZ > 0f ? minZ : (maxZ < 0f ? maxZ : 0f);
            float cy = maxY < volumeBase ? maxY - volumeBase : 0f;
            // The facets' corners lie on the sphere of radius volumeRadius, so a box farther away
            // than that radius cannot touch the dome.
            if (cx * cx + cy * cy + cz * cz > volumeRadius * volumeRadius) {
                return;
            }
        }
        if (allInside) {
            for (int i = 0; i < 4; i++) {
                emitMapVertex(buf, m, CLIP_A[i]);
            }
            return;
        }
        float[][] src = CLIP_A;
        float[][] dst = CLIP_B;
        // The top plane is y <= volumeBase, written as normal (0, 1, 0). meltCut is applied only
        // to this cut, so only vertices made on the top edge can be given alpha 0.
        int n = clipPlane(src, dst, 4, 0f, 1f, 0f, volumeBase, meltCut);
        // -1 means untouched, and 0 means fully above the plane. The n < 3 test drops any result
        // that cannot form a polygon.
        if (n != -1 && n < 3) {
            return;
        }
        // src and dst swap after every cut that writes, so src always holds the current polygon.
        // An untouched pass keeps the original four vertices in CLIP_A.
        if (n != -1) {
            float[][] tmp = src;
            src = dst;
            dst = tmp;
        } else {
            n = 4;
        }
        if (volumeRadius > 0f) {
            for (float[] pl : DOME_PLANES) {
                // Facet planes are stored relative to the dome centre: n·(p − c) <= d·R. Expanding
                // with c = (0, base, 0) gives n·p <= d·R + ny·base, so map-space points can be
                // tested directly. Each cut adds at most one vertex, and the scratch arrays must
                // hold that many rows.
                int next = clipPlane(src, dst, n, pl[0], pl[1], pl[2], pl[3] * volumeRadius + pl[1] * volumeBase, false);
                if (next != -1) {
                    if (next < 3) {
                        return;
                    }
                    n = next;
                    float[][] tmp = src;
                    src = dst;
                    dst = tmp;
                }
            }
        }
        // Four vertices here may be the untouched quad or a clipped polygon that still has four
        // corners. Either way, they go out as one quad.
        if (n == 4) {
            for (int i = 0; i < 4; i++) {
                emitMapVertex(buf, m, src[i]);
            }
        } else {
            // Fans the convex polygon from vertex 0, sending each triangle as a quad with its last
            // vertex doubled. Five vertices give triangles (0,1,2), (0,2,3) and (0,3,4), so three
            // quads.
            for (int i = 1; i < n - 1; i++) {
                emitMapVertex(buf, m, src[0]);
                emitMapVertex(buf, m, src[i]);
                emitMapVertex(buf, m, src[i + 1]);
                emitMapVertex(buf, m, src[i + 1]);
            }
        }
    }

    /** Clips a polygon to {@code n·p <= limit}. Returns -1 when it lies wholly inside (nothing
     *  written), otherwise the vertex count written to {@code out}. With {@code cutA0} the
     *  vertices created on the plane get alpha 0. */
    private static int clipPlane(float[][] in, float[][] out, int count, float nx, float ny, float nz, float limit,
            boolean cutA0) {
        int inside = 0;
        for (int i = 0; i < count; i++) {
            float[] p = in[i];
            if (nx * p[0] + ny * p[1] + nz * p[2] <= limit) {
                inside++;
            }
        }
        // Returning -1 lets the caller skip the copy and the buffer swap when the plane removes
        // nothing.
        if (inside == count) {
            return -1;
        }
        if (inside == 0) {
            return 0;
        }
        int written = 0;
        // Walks the edges as (prev, cur) pairs, starting from the closing edge, so each edge is
        // visited once.
        float[] prev = in[count - 1];
        float prevD = nx * prev[0] + ny * prev[1] + nz * prev[2] - limit;
        for (int i = 0; i < count; i++) {
            float[] cur = in[i];
            float curD = nx * cur[0] + ny * cur[1] + nz * cur[2] - limit;
            // Emits the crossing point whenever the edge crosses the plane. Since prevD and curD
            // differ in sign, the divisor is never zero.
            if ((prevD <= 0f) != (curD <= 0f)) {
                // t is where the signed distance reaches 0. With prevD = -1 and curD = 3, t =
                // 0.25, a quarter of the way from prev. All seven components are blended, colour
                // and alpha included.
                float t = prevD / (prevD - curD);
                float[] p = out[written++];
                for (int k = 0; k < 7; k++) {
                    p[k] = prev[k] + (cur[k] - prev[k]) * t;
                }
                if (cutA0) {
                    p[6] = 0f;
                }
            }
            // Inside vertices are copied after any crossing point, which keeps the polygon's
            // vertex order.
            if (curD <= 0f) {
                System.arraycopy(cur, 0, out[written++], 0, 7);
            }
            prev = cur;
            prevD = curD;
        }
        return written;
    }

    private static void emitMapVertex(BufferBuilder buf, Matrix4f m, float[] v) {
        mv(buf, m, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    private static float c01(float v) {
        // Clamps to 0..1. NaN fails both comparisons and is returned unchanged.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Emits one vertex through the pose matrix, or, while grit is live, hands its transformed
     *  position to the grit field. */
    private static void mv(BufferBuilder buf, Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
        // With grit off, the untransformed position and the matrix go straight to the buffer.
        if (!gritLive) {
            buf.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            return;
        }
        // The one shared sink is pointed at the current buffer before each put, so GritField's
        // output reaches this call's buffer.
        GRIT.b = buf;
        // Applies the matrix by hand in column-major order, with m30, m31 and m32 as the
        // translation. GritField therefore receives positions already transformed.
        GritField.put(GRIT,
                m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                m.m02() * x + m.m12() * y + m.m22() * z + m.m32(), r, g, b, a);
    }

    /** Resets the grit field when it is live, then flushes the buffer. */
    private static void gritFlush(BufferBuilder buf) {
        if (gritLive) {
            // The reset comes before the flush, so the grit field starts empty for the next batch.
            GritField.reset();
        }
        Draw.flush(buf);
    }

    /**
     * Receives vertices back from GritField and writes them with clamped colours. Writes are
     * skipped until a buffer has been set through mv.
     */
    private static final class GritSink implements GritField.Sink {
        BufferBuilder b;

        @Override
        public void v(float x, float y, float z, float r, float g, float bl, float a) {
            if (b != null) {
                b.m_5483_(x, y, z).m_85950_(c01(r), c01(g), c01(bl), c01(a)).m_5752_();
            }
        }

        @Override
        public boolean quads() {
            return true;
        }
    }

    /** Melt factor at (x, z): the near disc, raised by the far disc when that has a positive
     *  radius and the near one is not already full. */
    private static float meltData(float x, float z, float nx, float nz, float nr, float fx, float fz, float fr, float w) {
        float melt = HoloMapFrameMesh.meltDisc(x - nx, z - nz, nr, w);
        // The far disc is checked only when it exists and the near disc leaves room. The larger of
        // the two melt values wins.
        if (fr > 0 && melt < 1) {
            melt = Math.max(melt, HoloMapFrameMesh.meltDisc(x - fx, z - fz, fr, w));
        }
        return melt;
    }

    /** Vertical melt at map-space Y, taken after the volume shift. */
    private static float lineMelt(float y, float h, float band) {
        return HoloMapFrameMesh.meltV(y + volumeYShift, h, band);
    }

    /** Radial edge fade in panel-local XZ: full inside 78% of the edge radius, then a linear
     *  falloff over 30% of it. */
    private static float fadeAt(float lx, float lz, float edgeR) {
        // Squared distances are compared first, so the square root is taken only in the falloff
        // band. With edgeR = 100, the fade is 1 out to distance 78, 0.5 at 93, and 0 from 108 on.
        float rr = lx * lx + lz * lz;
        float inner = edgeR * 0.78f;
        if (rr <= inner * inner) {
            return 1;
        }
        float d = (float) Math.sqrt(rr);
        return Math.max(0, 1 - (d - inner) / (edgeR * 0.30f));
    }

    /** Per-marker label: a scaled, shadowless draw at (x, y). Nearly transparent colours
     *  are skipped. */
    private static void mark(GuiGraphics ctx, Minecraft mc, String s, float x, float y, int col, float k) {
        // The top byte of col is the alpha. Values below 8 out of 255 are skipped before any pose
        // work is done.
        if (((col >>> 24) & 0xff) < 8) {
            return;
        }
        PoseStack ms = ctx.m_280168_();
        // The pose-stack call before the try is matched by the one in finally, so the stack stays
        // balanced even if drawing throws.
        ms.m_85836_();
        try {
            ms.m_252880_(x, y, 0);
            ms.m_85841_(k, k, 1);
            Grit.text(ms, 9f);
            HudTypography.drawPlain(ctx, mc.f_91062_, s, 0, 0, col, false);
        } finally {
            ms.m_85849_();
        }
    }

    /**
     * Draws a flat ring at height y from quads spanning radii r − w to r + w, starting at rotDeg.
     * Dashes skip whole segments: with dashOn 3 and dashOff 2, segments with i % 5 of 0, 1 and 2
     * are drawn and 3 and 4 are skipped. When dashOff <= 0, period is 1 and every segment is
     * drawn.
     */
    private static void ring3D(BufferBuilder buf, Matrix4f m, float y, float r, float w, float cr, float cg, float cb, float al,
            int segs, float rotDeg, int dashOn, int dashOff) {
        float rot = (float) Math.toRadians(rotDeg);
        int period = dashOff > 0 ? dashOn + dashOff : 1;
        for (int i = 0; i < segs; i++) {
            if (dashOff > 0 && (i % period) >= dashOn) {
                continue;
            }
            float a0 = rot + (float) (2 * Math.PI * i / segs);
            float a1 = rot + (float) (2 * Math.PI * (i + 1) / segs);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            mapVertex(buf, m, c0 * (r - w), y, s0 * (r - w), cr, cg, cb, al);
            mapVertex(buf, m, c0 * (r + w), y, s0 * (r + w), cr, cg, cb, al);
            mapVertex(buf, m, c1 * (r + w), y, s1 * (r + w), cr, cg, cb, al);
            mapVertex(buf, m, c1 * (r - w), y, s1 * (r - w), cr, cg, cb, al);
        }
    }

    private static void hline3D(BufferBuilder buf, Matrix4f m, float ax, float az, float bx, float bz, float y, float w, float[] c,
            float aStart, float aEnd) {
        // Skipped only when both ends are nearly transparent. Otherwise alpha is blended from
        // aStart to aEnd along the line.
        if (aStart < 0.004f && aEnd < 0.004f) {
            return;
        }
        // A vertical strip of half-height w between the two XZ points, at height y.
        mapVertex(buf, m, ax, y - w, az, c[0], c[1], c[2], aStart);
        mapVertex(buf, m, bx, y - w, bz, c[0], c[1], c[2], aEnd);
        mapVertex(buf, m, bx, y + w, bz, c[0], c[1], c[2], aEnd);
        mapVertex(buf, m, ax, y + w, az, c[0], c[1], c[2], aStart);
    }

    /** A ribbon segment between two points, widened by {@code w} along X. */
    private static void ribbonSeg(BufferBuilder buf, Matrix4f m, float ax, float az, float ay, float bx, float bz, float by,
            float w, float[] c, float al) {
        // Nearly transparent segments are dropped before any vertex is gathered, which keeps the
        // clip quads aligned in fours.
        if (al < 0.004f) {
            return;
        }
        mapVertex(buf, m, ax - w, ay, az, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx - w, by, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx + w, by, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, ax + w, ay, az, c[0], c[1], c[2], al);
    }

    /** Constant-width path segment: both ends are offset by {@code w} along the segment normal
     *  in the X-Y plane; a degenerate segment is offset along X. */
    private static void arcSeg(BufferBuilder buf, Matrix4f m, float ax, float az, float ay, float bx, float bz, float by,
            float w, float[] c, float al) {
        if (al < 0.004f) {
            return;
        }
        // Only X and Y set the offset direction, so Z is carried unchanged at each end.
        float dx = bx - ax, dy = by - ay;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        float ox, oy;
        if (len < 1e-5f) {
            ox = w; oy = 0;
        } else {
            // The normal is (−dy, dx) scaled to length w. From a = (0, 0) to b = (3, 4) with w =
            // 1, len is 5 and the offset is (−0.8, 0.6).
            ox = -dy / len * w; oy = dx / len * w;
        }
        mapVertex(buf, m, ax + ox, ay + oy, az, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx + ox, by + oy, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, bx - ox, by - oy, bz, c[0], c[1], c[2], al);
        mapVertex(buf, m, ax - ox, ay - oy, az, c[0], c[1], c[2], al);
    }

    /** Vertical strut of half-width {@code w} at (x, z) between two heights. */
    private static void vline3D(BufferBuilder buf, Matrix4f m, float x, float z, float yTop, float yBot, float w,
            float cr, float cg, float cb, float al) {
        // Unlike the other helpers there is no alpha cull, so the quad is always submitted.
        mapVertex(buf, m, x - w, yTop, z, cr, cg, cb, al);
        mapVertex(buf, m, x + w, yTop, z, cr, cg, cb, al);
        mapVertex(buf, m, x + w, yBot, z, cr, cg, cb, al);
        mapVertex(buf, m, x - w, yBot, z, cr, cg, cb, al);
    }

    // ---- the holographic panel ---------------------------------------------

    /** A packed RGB colour with the clamped alpha {@code a} put in the top byte. */
    private static int colA(int argb, float a) {
        // Alpha is clamped to 0..1 and truncated when scaled to 0..255: 0.5 gives 127. The RGB
        // bits of argb are kept and its own alpha is dropped.
        return ((int) (Mth.m_14036_(a, 0, 1) * 255) << 24) | (argb & 0xFFFFFF);
    }

    /** One mesh vertex through the layout rotation (about Y) and the fade alpha. */
    private static void frameVertex(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Vertex v, float rc, float rs, float alpha) {
        int argb = v.color();
        // Rotates the mesh's x and y by the cosine and sine rc and rs. The mesh's z becomes the
        // map height.
        float rx = v.x() * rc - v.y() * rs;
        float rz = v.x() * rs + v.y() * rc;
        // Unpacks the vertex's ARGB into 0..1 channels. The mesh's own alpha is multiplied by the
        // fade alpha.
        mapVertex(buf, m, rx, v.z(), rz, ((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f * alpha);
    }

    /** Emits each triangle of the mesh's edges as a quad (first vertex doubled), rotated about Y
     *  by the given cosine and sine. */
    private static void frameMesh(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Mesh mesh, float rc, float rs, float alpha) {
        // Alpha below 0.004 skips the whole mesh, not single triangles.
        if (alpha < 0.004f) {
            return;
        }
        List<HoloPanelMesh.Triangle> tris = mesh.edges();
        for (int t = 0, tn = tris.size(); t < tn; t++) {
            HoloPanelMesh.Triangle tri = tris.get(t);
            // Vertex a is sent twice so that each triangle fills the four slots of a quad, which
            // keeps mapVertex's gathering aligned.
            frameVertex(buf, m, tri.a(), rc, rs, alpha);
            frameVertex(buf, m, tri.a(), rc, rs, alpha);
            frameVertex(buf, m, tri.b(), rc, rs, alpha);
            frameVertex(buf, m, tri.c(), rc, rs, alpha);
        }
    }

    /** {@code a} approaches {@code b} by {@code k}, snapping when within {@code snap}. */
    private static float approach(float a, float b, float k, float snap) {
        // Moves a fraction k of the gap to b. From a = 0 toward b = 10 with k = 0.5, the next
        // value is 5. Snapping stops the endless shrinking tail once the gap drops below snap.
        a += (b - a) * k;
        return Math.abs(b - a) < snap ? b : a;
    }

    /** Scratch setter for reusable 2-float points. */
    private static void setXY(float[] p, float x, float y) {
        p[0] = x;
        p[1] = y;
    }

    /** Fills the shared colour scratch; the result is overwritten by the next call. */
    private static float[] pinC(float r, float g, float b) {
        // Every call returns the same array, so two pinC results cannot be held at once. Each must
        // be used before the next call.
        PIN_C2[0] = r;
        PIN_C2[1] = g;
        PIN_C2[2] = b;
        return PIN_C2;
    }

    /** A group figure's triangles, offset by (dx, dy, dz) with the mesh's Y and Z swapped,
     *  at alpha multiplier {@code alpha}. */
    private static void groupMesh(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Mesh mesh,
            float dx, float dy, float dz, float alpha) {
        // Triangles go out as quads with vertex a doubled, the same as frameMesh but with no
        // rotation and no alpha cull.
        List<HoloPanelMesh.Triangle> tris = mesh.edges();
        for (int t = 0, tn = tris.size(); t < tn; t++) {
            HoloPanelMesh.Triangle tri = tris.get(t);
            groupVertex(buf, m, tri.a(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.a(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.b(), dx, dy, dz, alpha);
            groupVertex(buf, m, tri.c(), dx, dy, dz, alpha);
        }
    }

    private static void groupVertex(BufferBuilder buf, Matrix4f m, HoloPanelMesh.Vertex v,
            float dx, float dy, float dz, float alpha) {
        int argb = v.color();
        // The mesh's y is used as map Z and its z as map height, then the group offset is added.
        mapVertex(buf, m, dx + v.x(), dy + v.z(), dz + v.y(),
                ((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f * alpha);
    }
    /**
     * Returns the stored value of topFromBottomU.
     */
    static float topFromBottomU() {
            return topFromBottomU;
        }
    /**
     * Computed on each call from the current flatW, not cached.
     */
    static float seatLiftU() {
            return MapStyle.holoFlatLift(flatW);
        }
}
