/*
 * The renderer-neutral mesh every holo panel is made of, plus the draft language's fixed pieces.
 * A Mesh is two frozen triangle lists: faces (filled surfaces, depth-sorted when drawn under a
 * view) and edges (outline strips, drawn after the faces and never sorted). Vertices carry panel
 * coordinates and a packed ARGB colour. OmegaMesh.Builder and the *Mesh builders produce meshes;
 * HoloPanelRenderer draws them. The static builders here serve DraftGlass: build (the bowed glass
 * plate in GUI pixels), equipment (one armour-silhouette part) and reactor (the armour ring
 * gauge). alpha and bowY are the shared colour and curvature helpers.
 */
package technologies.next.client;

import java.util.ArrayList;
import java.util.List;

public final class HoloPanelMesh {
    private HoloPanelMesh() {}

    /** One corner: panel coordinates (z is depth, or height on the map) and packed ARGB. */
    public record Vertex(float x, float y, float z, int color) {}

    /** One triangle; the order a-b-c carries its facing. */
    public record Triangle(Vertex a, Vertex b, Vertex c) {}

    /** Filled faces and edge strips, kept apart because the renderer treats them differently. */
    public record Mesh(List<Triangle> faces, List<Triangle> edges) {}

    /**
     * The colour with its alpha byte replaced by {@code a} (clamped to 0..1, truncated). Example:
     * (0x3344FF66, 0.5) gives 0x7F44FF66.
     */
    public static int alpha(int color, float a) {
        int v = (int) (Math.max(0F, Math.min(1F, a)) * 255F);
        return (v << 24) | (color & 0xFFFFFF);
    }

    /**
     * The bowed y of the screen point (x, y) on a frame fw × fh at scale fu: the point sinks by
     * up to bow·fu toward the side edges, in the direction of its half of the screen (the sign
     * ramps over ±26fu around the vertical middle). Signature.bowSlopeDeg is its x-derivative.
     */
    public static float bowY(float x, float y, float fw, float fh, float fu, float bow) {
        // No frame bound: flat.
        if (fw <= 1F) return y;
        float t = Math.max(-1F, Math.min(1F, (x - fw * 0.5F) / (fw * 0.5F)));
        float side = Math.max(-1F, Math.min(1F, (fh * 0.5F - y) / Math.max(1F, 26F * fu)));
        // Example: fw 960, fh 540, fu 1, bow 13, x 960, y 100 gives 100 + 13 = 113.
        return y + side * bow * fu * t * t;
    }

    // ---- The draft glass plate ----

    /**
     * The draft plate in GUI pixels: a face fill (fill·alpha), a bevel band fading inward, a thin
     * border strip and, when gap is set, a fainter inner contour. The outline is the draft
     * silhouette (a cut top-left corner capped at 8u and a raised shelf from 0.6w) walked like
     * Signature.draftOutline, with every edge cut into pieces of at most 6u and each point bowed
     * with bowY for the sw × sh frame, so the plate follows the arc Signature's text follows.
     * face and edge are RGB; their alpha bytes are ignored.
     */
    public static Mesh build(float x, float y, float w, float h, int sw, int sh, float u, float bow,
                             float fill, float bevel, float gap, int face, int edge, float alpha) {
        List<Triangle> faces = new ArrayList<>();
        List<Triangle> edges = new ArrayList<>();
        float[] outer = draftOutline(x, y, w, h, u);
        // Pieces per silhouette edge, taken from the outer walk so every inset contour pairs with
        // it point for point.
        int[] cuts = new int[outer.length / 2];
        for (int i = 0; i < cuts.length; i++) {
            int j = (i + 1) % cuts.length;
            float len = (float) Math.hypot(outer[2 * j] - outer[2 * i], outer[2 * j + 1] - outer[2 * i + 1]);
            cuts[i] = Math.max(1, (int) Math.ceil(len / (6F * Math.max(0.25F, u))));
        }
        float[] out = bowed(outer, cuts, sw, sh, u, bow);

        // Face fill over the whole silhouette.
        if (fill > 0.001F) fillPolygon(out, alpha(face, fill * alpha), faces);

        // Bevel band: the same inset Signature uses for text clearance, capped at 13% of the
        // smaller side, from the edge colour at 0.42 down to 45% of that on the inner side.
        float bv = Math.min(bevel * u, Math.min(w, h) * 0.13F);
        if (bv > 0.05F) {
            float[] in = bowed(draftOutline(x + bv, y + bv, w - 2 * bv, h - 2 * bv, u), cuts, sw, sh, u, bow);
            ring(out, in, alpha(edge, 0.42F * alpha), alpha(edge, 0.42F * 0.45F * alpha), faces);
        }

        // The border: one thin line 0.8u deep inside the silhouette (a quarter of a tiny plate).
        float t = Math.min(Math.max(0.5F, 0.8F * u), Math.min(w, h) * 0.25F);
        float[] bIn = bowed(draftOutline(x + t, y + t, w - 2 * t, h - 2 * t, u), cuts, sw, sh, u, bow);
        ring(out, bIn, alpha(edge, 0.55F * alpha), alpha(edge, 0.55F * alpha), edges);

        // The doubled contour: a fainter, thinner line gap·u inside (at least 1 px).
        if (gap > 0.01F) {
            float g = Math.max(1F, gap * u);
            if (g + t < Math.min(w, h) * 0.5F) {
                float[] g0 = bowed(draftOutline(x + g, y + g, w - 2 * g, h - 2 * g, u), cuts, sw, sh, u, bow);
                float gt = g + t * 0.8F;
                float[] g1 = bowed(draftOutline(x + gt, y + gt, w - 2 * gt, h - 2 * gt, u), cuts, sw, sh, u, bow);
                ring(g0, g1, alpha(edge, 0.32F * alpha), alpha(edge, 0.32F * alpha), edges);
            }
        }
        return new Mesh(List.copyOf(faces), List.copyOf(edges));
    }

    /** The draft silhouette's corners, clockwise from the end of the top-left cut. Not bowed. */
    private static float[] draftOutline(float x, float y, float w, float h, float u) {
        // The same walk as Signature.draftOutline: cut capped at 42% of either side and at 8u,
        // shelf height capped at 16% of h and at 4u.
        float c = Math.min(Math.min(h * 0.42F, w * 0.42F), 8F * u);
        float st = Math.min(h * 0.16F, 4F * u);
        return new float[] {
                x + c, y,
                x + w * 0.6F, y,
                x + w * 0.6F + st, y - st,
                x + w, y - st,
                x + w, y + h,
                x, y + h,
                x, y + c
        };
    }

    /** Cuts edge i of the corner walk into cuts[i] pieces and bows every point. */
    private static float[] bowed(float[] corners, int[] cuts, int sw, int sh, float u, float bow) {
        int n = corners.length / 2, total = 0;
        for (int c : cuts) total += c;
        float[] p = new float[total * 2];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            for (int s = 0; s < cuts[i]; s++) {
                float f = (float) s / cuts[i];
                float px = corners[2 * i] + (corners[2 * j] - corners[2 * i]) * f;
                float py = corners[2 * i + 1] + (corners[2 * j + 1] - corners[2 * i + 1]) * f;
                p[k++] = px;
                p[k++] = bowY(px, py, sw, sh, u, bow);
            }
        }
        return p;
    }

    /** Quads between two closed contours paired point for point; outer and inner take their own colour. */
    private static void ring(float[] outer, float[] inner, int co, int ci, List<Triangle> dst) {
        int n = outer.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Vertex a = new Vertex(outer[2 * i], outer[2 * i + 1], 0F, co);
            Vertex b = new Vertex(outer[2 * j], outer[2 * j + 1], 0F, co);
            Vertex c = new Vertex(inner[2 * j], inner[2 * j + 1], 0F, ci);
            Vertex d = new Vertex(inner[2 * i], inner[2 * i + 1], 0F, ci);
            dst.add(new Triangle(a, b, c));
            dst.add(new Triangle(a, c, d));
        }
    }

    /**
     * Ear-clips a simple polygon (either winding, concave allowed) into dst in one colour.
     * Points that are collinear with their neighbours are dropped without a triangle.
     */
    private static void fillPolygon(float[] p, int color, List<Triangle> dst) {
        int n = p.length / 2;
        if (n < 3) return;
        float area = 0F;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        if (Math.abs(area) < 1e-6F) return;
        float sign = area > 0F ? 1F : -1F;
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        int m = n, i = 0, misses = 0;
        while (m > 3) {
            if (misses >= m) {
                // No ear left (rounding on a nearly straight run): fan the remainder.
                for (int k = 1; k + 1 < m; k++) dst.add(tri(p, idx[0], idx[k], idx[k + 1], color));
                return;
            }
            int a = idx[(i + m - 1) % m], b = idx[i], c = idx[(i + 1) % m];
            float cross = (p[2 * b] - p[2 * a]) * (p[2 * c + 1] - p[2 * a + 1])
                    - (p[2 * b + 1] - p[2 * a + 1]) * (p[2 * c] - p[2 * a]);
            boolean clip;
            if (Math.abs(cross) < 1e-6F) {
                // A straight run: the middle point adds nothing to the outline.
                clip = true;
            } else if (cross * sign > 0F) {
                clip = true;
                for (int k = 0; k < m && clip; k++) {
                    int q = idx[k];
                    if (q != a && q != b && q != c && inside(p, q, a, b, c, sign)) clip = false;
                }
                if (clip) dst.add(tri(p, a, b, c, color));
            } else {
                clip = false;
            }
            if (clip) {
                System.arraycopy(idx, i + 1, idx, i, m - i - 1);
                m--;
                if (i >= m) i = 0;
                misses = 0;
            } else {
                i = (i + 1) % m;
                misses++;
            }
        }
        float cross = (p[2 * idx[1]] - p[2 * idx[0]]) * (p[2 * idx[2] + 1] - p[2 * idx[0] + 1])
                - (p[2 * idx[1] + 1] - p[2 * idx[0] + 1]) * (p[2 * idx[2]] - p[2 * idx[0]]);
        if (Math.abs(cross) >= 1e-6F) dst.add(tri(p, idx[0], idx[1], idx[2], color));
    }

    /** Whether point q lies inside or on triangle a-b-c of the given winding sign. */
    private static boolean inside(float[] p, int q, int a, int b, int c, float sign) {
        float qx = p[2 * q], qy = p[2 * q + 1];
        return edgeSide(p, a, b, qx, qy) * sign >= 0F
                && edgeSide(p, b, c, qx, qy) * sign >= 0F
                && edgeSide(p, c, a, qx, qy) * sign >= 0F;
    }

    private static float edgeSide(float[] p, int a, int b, float x, float y) {
        return (p[2 * b] - p[2 * a]) * (y - p[2 * a + 1]) - (p[2 * b + 1] - p[2 * a + 1]) * (x - p[2 * a]);
    }

    private static Triangle tri(float[] p, int a, int b, int c, int color) {
        return new Triangle(new Vertex(p[2 * a], p[2 * a + 1], 0F, color),
                new Vertex(p[2 * b], p[2 * b + 1], 0F, color),
                new Vertex(p[2 * c], p[2 * c + 1], 0F, color));
    }

    // ---- Armour silhouette ----

    /**
     * One armour part of the silhouette (SuperiorHud.SIL_PARTS[slot]) in GUI pixels: every
     * polygon of the part is filled faintly and outlined in rgb. Part coordinates are in units of
     * the icon size, centred on the icon, y down, so a point (px, py) lands at
     * (cx + px·size, cy + py·size). slot is the part's armour slot (0 helm … 3 boots).
     */
    public static Mesh equipment(float[][] part, int slot, float cx, float cy, float size, int rgb, float alpha) {
        List<Triangle> faces = new ArrayList<>();
        List<Triangle> edges = new ArrayList<>();
        // The stroke is a twentieth of the icon, at least 0.75 px: 1u at the fault panel's 20u.
        float t = Math.max(0.75F, size * 0.05F);
        for (float[] poly : part) {
            int n = poly.length / 2;
            if (n < 3) continue;
            float[] p = new float[n * 2];
            for (int i = 0; i < n; i++) {
                p[2 * i] = cx + poly[2 * i] * size;
                p[2 * i + 1] = cy + poly[2 * i + 1] * size;
            }
            fillPolygon(p, alpha(rgb, 0.35F * alpha), faces);
            int c = alpha(rgb, 0.9F * alpha);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float dx = p[2 * j] - p[2 * i], dy = p[2 * j + 1] - p[2 * i + 1];
                float l = (float) Math.hypot(dx, dy);
                if (l < 1e-4F) continue;
                // Each side is a strip of width t centred on it, lengthened by t/2 at both ends so
                // neighbouring sides meet without a notch at the corner.
                float ex = dx / l * t * 0.5F, ey = dy / l * t * 0.5F;
                float nx = -ey, ny = ex;
                Vertex a = new Vertex(p[2 * i] - ex + nx, p[2 * i + 1] - ey + ny, 0F, c);
                Vertex b = new Vertex(p[2 * j] + ex + nx, p[2 * j + 1] + ey + ny, 0F, c);
                Vertex d = new Vertex(p[2 * j] + ex - nx, p[2 * j + 1] + ey - ny, 0F, c);
                Vertex e = new Vertex(p[2 * i] - ex - nx, p[2 * i + 1] - ey - ny, 0F, c);
                edges.add(new Triangle(a, b, d));
                edges.add(new Triangle(a, d, e));
            }
        }
        return new Mesh(List.copyOf(faces), List.copyOf(edges));
    }

    // ---- Reactor gauge ----

    /**
     * The draft armour gauge around (cx, cy), sized by u, from ArmorFace's reactor tokens: one
     * ring per armour slot (REACTOR_SLOT_RING; the chest, which maps to -1, is the core), each a
     * faint track with the notch gap at REACTOR_ZERO_DEG and a lit arc for that slot's fraction,
     * plus the outer tick ring. pct[slot] is 0..1, negative for an empty slot. Lit arcs take ink,
     * warning below ArmorFace.WARN and danger below ArmorFace.CRIT; tracks and ticks take
     * structure. The sweep is animated and drawn by the caller, not here.
     */
    public static Mesh reactor(float cx, float cy, float u, float[] pct, int structure, int ink, int warning, int danger) {
        OmegaMesh.Builder b = new OmegaMesh.Builder(new OmegaMesh.Style(0F, 0F, 0F, 1, 0, 0F, false, false, ""));
        b.origin(cx, cy);
        float start = ArmorFace.REACTOR_ZERO_DEG + ArmorFace.REACTOR_NOTCH_DEG * 0.5F;
        float span = 360F - ArmorFace.REACTOR_NOTCH_DEG;
        for (int slot = 0; slot < ArmorFace.REACTOR_SLOT_RING.length && slot < pct.length; slot++) {
            float v = pct[slot];
            boolean empty = v < 0F;
            float f = Math.max(0F, Math.min(1F, v));
            int col = f < ArmorFace.CRIT ? danger : f < ArmorFace.WARN ? warning : ink;
            float litA = f < ArmorFace.WARN ? ArmorFace.WARN_A : ArmorFace.OK_A;
            int ring = ArmorFace.REACTOR_SLOT_RING[slot];
            if (ring < 0) {
                // The core: its ring in the slot's colour, and a pie of the fraction inside it.
                float r = ArmorFace.REACTOR_CORE_R * u, cw = ArmorFace.REACTOR_CORE_W * u;
                if (empty) {
                    b.arc(r - cw, r, 0F, 360F, 0F, structure, ArmorFace.EMPTY_A);
                } else {
                    b.arc(r - cw, r, 0F, 360F, 0F, col, litA);
                    b.filmBand(0F, r - cw, start, start + span * f, 0F, col, litA * 0.35F);
                }
                continue;
            }
            float r = ArmorFace.REACTOR_R[ring] * u, half = ArmorFace.REACTOR_BAND * u * 0.5F;
            // An empty slot keeps only its track, dimmer.
            b.filmBand(r - half, r + half, start, start + span, 0F, structure,
                    empty ? ArmorFace.TRACK_A * ArmorFace.EMPTY_A : ArmorFace.TRACK_A);
            if (!empty && f > 0F) b.arc(r - half, r + half, start, start + span * f, 0F, col, litA);
        }
        // The tick ring, one tick every 15° for 24 ticks.
        for (int i = 0; i < ArmorFace.REACTOR_TICKS; i++) {
            double a = Math.toRadians(ArmorFace.REACTOR_ZERO_DEG + 360F * i / ArmorFace.REACTOR_TICKS);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            b.wire(c * ArmorFace.REACTOR_TICK_R0 * u, s * ArmorFace.REACTOR_TICK_R0 * u,
                    c * ArmorFace.REACTOR_TICK_R1 * u, s * ArmorFace.REACTOR_TICK_R1 * u,
                    0F, Math.max(0.6F, 0.5F * u), structure, ArmorFace.REACTOR_TICK_A);
        }
        return b.build();
    }
}
