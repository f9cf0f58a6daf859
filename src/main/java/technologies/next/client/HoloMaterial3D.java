/*
 * The per-triangle material of a 3D holo panel. shade takes the three vertices through the
 * view's camera transform (cameraX, cameraY, depth), forms the face normal there and writes two
 * factors that HoloPanelRenderer multiplies in: out[0] on RGB, out[1] on opacity. Faces are lit
 * by a fixed key light and fade as they turn edge-on; edge strips glow a little brighter at
 * glancing angles. Nothing is allocated, because it runs once per triangle.
 */
package technologies.next.client;

public final class HoloMaterial3D {
    private HoloMaterial3D() {}

    /**
     * The key light in camera space (x right, y down, depth away from the viewer), unit length:
     * from the upper left and in front of the panel.
     */
    private static final float LX = -0.35F, LY = -0.48F, LZ = -0.80F;

    /**
     * Writes the RGB factor to out[0] and the opacity factor to out[1]. Panels are drawn with
     * culling off, so both sides of a triangle shade alike.
     */
    public static void shade(OmegaMesh.View view, HoloPanelMesh.Triangle t, boolean emission, float[] out) {
        HoloPanelMesh.Vertex a = t.a(), b = t.b(), c = t.c();
        float ax = view.cameraX(a.x(), a.y(), a.z()), ay = view.cameraY(a.x(), a.y(), a.z()), az = view.depth(a.x(), a.y(), a.z());
        float ux = view.cameraX(b.x(), b.y(), b.z()) - ax, uy = view.cameraY(b.x(), b.y(), b.z()) - ay,
                uz = view.depth(b.x(), b.y(), b.z()) - az;
        float vx = view.cameraX(c.x(), c.y(), c.z()) - ax, vy = view.cameraY(c.x(), c.y(), c.z()) - ay,
                vz = view.depth(c.x(), c.y(), c.z()) - az;
        // Face normal in camera space.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate triangle has no orientation; it counts as facing the viewer.
        float facing = 1F, lit = 1F;
        if (len > 1e-6F) {
            // facing is 1 for a triangle square to the view axis and 0 when seen edge-on.
            facing = Math.abs(nz) / len;
            lit = Math.abs(nx * LX + ny * LY + nz * LZ) / len;
        }
        if (emission) {
            // Edge strips are light sources: not lit, a little hotter where they turn away.
            out[0] = 1F + 0.3F * (1F - facing);
            out[1] = 1F;
        } else {
            // Example: a face square to the view under the key light gets 0.7 + 0.5 * 0.8 = 1.1;
            // an extruded wall seen edge-on keeps 0.7 of its colour and 0.55 of its opacity.
            out[0] = 0.7F + 0.5F * lit;
            out[1] = 0.55F + 0.45F * facing;
        }
    }
}
