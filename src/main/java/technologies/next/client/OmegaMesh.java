/*
 * Turns named display styles into flat-shaded holographic geometry and maps that geometry to the
 * screen. style picks a preset by key. A Builder collects triangles into two lists, filled faces
 * and thin edge strips, through calls such as band, sector, line, film and plate, all shifted by
 * the current origin. build then freezes the lists into a HoloPanelMesh.Mesh, after an optional
 * per-axis aspect scale. View, or pilotView for the mirrored inward view, projects mesh points
 * using the style's yaw and roll plus a caller yaw and pitch, while glow and glass alpha follow
 * HudDraw.GLOW3 and HudDraw.STROKE at the moment each shape is added.
 */
package technologies.next.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the holographic shapes as renderer-neutral mesh data and projects them with a
 * pseudo-3D perspective view.
 * Holds no state of its own: the arrays are fixed tables and every method writes only into the
 * Builder it is passed.
 */
public final class OmegaMesh {
    /** Gain applied to the reel's glass alpha on the glowing line path. */
    static final float REEL_GAIN = 2.6F;

    public static final float FLAT_FIX = 1.1160715F;

    private OmegaMesh() {}

    /**
     * Returns the colour unchanged; sector and plate pass their fill colour through it before the
     * alpha is applied.
     */
    static int reelFace(int color) {
        return color;
    }

    /** Reel face alpha; boosted when glowing lines are drawn. */
    static float reelGlass(float glass) {
        // On the glowing line path the factor is 2.6 × 0.45 × 0.55 ≈ 0.64, so a glass of 0.07
        // becomes about 0.045, and min caps the result at 1. Otherwise the alpha passes through as
        // given.
        return HudDraw.GLOW3 && HudDraw.STROKE == HudDraw.Stroke.LINE ? Math.min(1.0F, glass * REEL_GAIN * 0.45F * 0.55F)
                : glass;
    }

    /**
     * Parameters handed to every Builder; of these, the shown layouts read depth() directly,
     * scaling it by 0.2 as the base push for most strokes.
     *
     * @param yaw    base viewing yaw, radians
     * @param roll   base roll, radians
     * @param depth  extrusion depth
     * @param rings  concentric bands around the reel centre
     * @param sides  clip the reel to this many flat facets; 0 keeps the perfect disc
     * @param glass  base fill alpha of the reel face
     * @param open   whether the style is open
     * @param beads  whether the style shows beads
     * @param title  caption text
     */
    public record Style(float yaw, float roll, float depth,
            int rings, int sides, float glass, boolean open, boolean beads, String title) {}

    /**
     * Unknown keys fall back to the OMEGA preset, and a null key throws NullPointerException from
     * the string switch. Only strata, trace, mini and raptor set sides, giving 12, 6, 6 and 8
     * facets.
     */
    public static Style style(String key) {
        return switch (key) {
            case "plain" -> new Style(0.64F, -0.10F, 12.0F, 5, 0, 0.025F, false, false, "KEYHOLE / SYSTEMS");
            case "clean" -> new Style(0.30F, -0.08F, 15.0F, 4, 0, 0.018F, false, false, "ORBIT / SYSTEMS");
            case "apex" -> new Style(0.43F, -0.10F, 28.0F, 5, 0, 0.070F, false, false, "APEX / SYSTEMS");
            case "strata" -> new Style(0.23F, -0.06F, 12.0F, 2, 12, 0.035F, false, false, "STRATA / SYSTEMS");
            case "trace" -> new Style(0.31F, -0.08F, 22.0F, 3, 6, 0.025F, false, false, "TRACE / SYSTEMS");
            case "draft" -> new Style(0.48F, -0.12F, 32.0F, 4, 0, 0.090F, true, false, "DRAFT / SYSTEMS");
            case "relay" -> new Style(0.42F, -0.10F, 30.0F, 4, 0, 0.070F, true, true, "EXT DIAGNOSTICS");
            case "scan" -> new Style(0.38F, -0.08F, 35.0F, 7, 0, 0.025F, false, true, "SCAN / SYSTEMS");
            case "mini" -> new Style(0.36F, -0.10F, 25.0F, 3, 6, 0.045F, false, true, "AEGIS / SYSTEMS");
            case "nano" -> new Style(0.24F, -0.07F, 18.0F, 3, 0, 0.018F, true, true, "NANO / SYSTEMS");
            case "ghost" -> new Style(0.20F, -0.05F, 13.0F, 2, 0, 0.009F, true, true, "GHOST / SYSTEMS");
            case "raptor" -> new Style(0.20F, -0.05F, 16.0F, 3, 8, 0.025F, false, false, "RAPTOR / SYSTEMS");
            default -> new Style(0.32F, -0.08F, 20.0F, 3, 0, 0.040F, false, false, "OMEGA / SYSTEMS");
        };
    }

    /**
     * Perspective projection: rotates by yaw/pitch, applies roll, then scales by depth.
     */
    public static final class View {
        public final float cx;
        public final float cy;
        public final float u;
        /**
         * Sine and cosine of the combined yaw, of the pitch and of the style roll are cached once
         * here, so a projection does no trigonometry.
         */
        private final float sy;
        private final float cyaw;
        private final float sp;
        private final float cp;
        private final float sr;
        private final float cr;
        /** Quadratic bend applied to z along x and (a quarter as strongly) along y. */
        private final float curve;

        /**
         * Uses the default positive curve; only pilotView passes a different one.
         */
        public View(float cx, float cy, float u, Style s, float yaw, float pitch) {
            this(cx, cy, u, s, yaw, pitch, 0.0028F);
        }

        private View(float cx, float cy, float u, Style s, float yaw, float pitch, float curve) {
            this.cx = cx;
            this.cy = cy;
            this.u = u;
            this.curve = curve;
            // Style yaw and caller yaw are summed, but roll comes only from the style, which is
            // why pilotView folds its extra roll into a copied Style.
            sy = (float) Math.sin(s.yaw + yaw);
            cyaw = (float) Math.cos(s.yaw + yaw);
            sp = (float) Math.sin(pitch);
            cp = (float) Math.cos(pitch);
            sr = (float) Math.sin(s.roll);
            cr = (float) Math.cos(s.roll);
        }

        /** Depth after the camera rotation and curve. */
        public float depth(float x, float y, float z) {
            // With curve 0.0028, a point at x = 100 gains 28 in z and one at y = 100 gains 7. The
            // constant 65 means the origin projects at scale u × 560 / 625 ≈ 0.896u.
            float zz = z + curve * x * x + curve * 0.25F * y * y;
            float rz = x * sy + zz * cyaw;
            return 65.0F + rz * cp + y * sp;
        }

        /** Camera-space horizontal position before perspective. */
        public float cameraX(float x, float y, float z) {
            // Uses the same bent z as depth and project; all copies of this formula must change
            // together or x, y and project will disagree.
            return x * cyaw - (z + curve * x * x + curve * 0.25F * y * y) * sy;
        }

        /** Camera-space vertical position before perspective. */
        public float cameraY(float x, float y, float z) {
            return y * cp - (x * sy + (z + curve * x * x + curve * 0.25F * y * y) * cyaw) * sp;
        }

        public float x(float x, float y, float z) {
            float px = cameraX(x, y, z);
            float py = cameraY(x, y, z);
            // Rotates the camera point by roll in the screen plane, then scales by u × 560 / (560
            // + depth), which matches out[0] of project but evaluates the bend three times.
            return this.cx + (px * cr - py * sr) * u * 560.0F / (560.0F + depth(x, y, z));
        }

        public float y(float x, float y, float z) {
            float px = cameraX(x, y, z);
            float py = cameraY(x, y, z);
            return this.cy + (px * sr + py * cr) * u * 560.0F / (560.0F + depth(x, y, z));
        }

        /**
         * Projects one point into screen coordinates; out receives x, y and depth.
         */
        public void project(float x, float y, float z, float[] out) {
            // Inlines cameraX, cameraY and depth so the bend and rotations are computed once; out
            // must hold at least three floats.
            float zz = z + curve * x * x + curve * 0.25F * y * y;
            float px = x * cyaw - zz * sy;
            float rz = x * sy + zz * cyaw;
            float py = y * cp - rz * sp;
            float d = 65.0F + rz * cp + y * sp;
            // The scale stays positive and finite only while d is above -560.
            float k = u * 560.0F / (560.0F + d);
            out[0] = cx + (px * cr - py * sr) * k;
            out[1] = cy + (px * sr + py * cr) * k;
            out[2] = d;
        }
    }

    /**
     * A view facing the player: the style's yaw and roll are negated, the given roll is added,
     * and the curve flips sign.
     */
    public static View pilotView(float cx, float cy, float u, Style s, float yaw, float pitch, float roll) {
        // Copies every field except yaw and roll, so rings, sides, glass and title stay those of
        // s.
        Style inward = new Style(-s.yaw(), -s.roll() + roll, s.depth(), s.rings(), s.sides(), s.glass(), s.open(), s.beads(), s.title());
        // Reverses the sign of the default 0.0028 bend and halves it.
        return new View(cx, cy, u, inward, yaw, pitch, -0.0014F);
    }

    /**
     * Builds the renderer-neutral mesh from faces and edges.
     */
    public static final class Builder {
        /**
         * faces holds filled surfaces; edges holds outline strips from band, line, wire and arc.
         * The Mesh keeps the two apart.
         */
        private final List<HoloPanelMesh.Triangle> faces = new ArrayList<>();
        private final List<HoloPanelMesh.Triangle> edges = new ArrayList<>();
        private final Style style;
        /**
         * Origin offset added to every coordinate the builder receives; call origin before
         * emitting the shapes it should shift.
         */
        private float ox;
        private float oy;
        /** Re-entrancy guard: a glowing line draws its plain layers recursively. */
        private boolean reelGlowing;

        public Builder(Style style) {
            this.style = style;
        }

        public void origin(float x, float y) {
            ox = x;
            oy = y;
        }

        private HoloPanelMesh.Vertex v(float r, float a, float z, int c) {
            double t = Math.toRadians(a);
            // Radii of 58 and above stay circular, so outer rings keep a round outline even on
            // faceted styles.
            if (style.sides > 0 && r < 58.0F) {
                // snap the radius onto a regular polygon with style.sides facets
                double s = Math.PI * 2.0D / style.sides;
                double part = t + Math.PI / style.sides;
                part -= Math.floor(part / s) * s;
                // With sides = 6, facets span 60° and the factor is cos 30° / cos(part − 30°). r
                // is kept at 30°, 90° and so on, and shrinks to about 0.866 r at 0° and 60°, where
                // the facet midpoints lie.
                r *= (float) (Math.cos(Math.PI / style.sides) / Math.cos(part - Math.PI / style.sides));
            }
            // Angles are degrees measured from +x toward +y around the origin.
            return new HoloPanelMesh.Vertex(ox + r * (float) Math.cos(t), oy + r * (float) Math.sin(t), z, c);
        }

        public void band(float inner, float outer, float start, float end, float z, int color, float alpha) {
            // An empty or reversed angle or radius range adds nothing.
            if (end <= start || outer <= inner) {
                return;
            }
            // The segment count comes from HudResolution.arcSteps, given the outer radius, the
            // sweep in degrees and 6.
            int n = HudResolution.arcSteps(outer, end - start, 6F);
            int c = HoloPanelMesh.alpha(color, alpha);
            for (int i = 0; i < n; i++) {
                float a = start + (end - start) * i / n;
                float b = start + (end - start) * (i + 1) / n;
                HoloPanelMesh.Vertex ia = v(inner, a, z, c);
                HoloPanelMesh.Vertex oa = v(outer, a, z, c);
                HoloPanelMesh.Vertex ob = v(outer, b, z, c);
                HoloPanelMesh.Vertex ib = v(inner, b, z, c);
                // Extrusion is style.depth × 0.055 clamped to 0.45–2.2. Depth 20 gives 1.1, enough
                // for solid to add walls, while depth 12 gives 0.66 and stays flat.
                solid(ia, oa, ob, ib, Math.max(0.45F, Math.min(2.2F, style.depth * 0.055F)), edges);
            }
        }

        public void line(float x, float y, float x2, float y2, float z, float width, int color, float a) {
            // The glow branch runs only on the outermost call; reelGlowing makes the three nested
            // calls fall through to the plain strip below.
            if (!reelGlowing && HudDraw.GLOW3 && HudDraw.STROKE == HudDraw.Stroke.LINE) {
                // glow: wide haze, mid halo, then a brightened core
                reelGlowing = true;
                line(x, y, x2, y2, z, width * 7.0F, color, a * 0.045F);
                line(x, y, x2, y2, z, width * 3.0F, color, a * 0.13F);
                // Each channel maps to 0.8 × value + 50, capped at 255, so 200 becomes 210 and 0
                // becomes 50. The top byte of color is kept as it is.
                int r = Math.min(255, (int) (((color >> 16) & 255) * 0.80F + 50.0F));
                int g = Math.min(255, (int) (((color >> 8) & 255) * 0.80F + 50.0F));
                int bl = Math.min(255, (int) ((color & 255) * 0.80F + 50.0F));
                line(x, y, x2, y2, z, width, (color & 0xFF000000) | (r << 16) | (g << 8) | bl,
                        Math.min(1.0F, a * 1.7F));
                // Cleared so the next top-level line glows again.
                reelGlowing = false;
                return;
            }
            // The origin must be added here, before the locals named ox and oy below shadow the
            // fields with the half-width perpendicular offsets.
            x += ox;
            y += oy;
            x2 += ox;
            y2 += oy;
            float dx = x2 - x;
            float dy = y2 - y;
            // The 0.001 floor avoids dividing by zero. A zero-length line then gets zero offsets
            // and degenerate quads instead of being skipped, as wire does.
            float l = Math.max(0.001F, (float) Math.hypot(dx, dy));
            float ox = -dy / l * width / 2.0F;
            float oy = dx / l * width / 2.0F;
            int c = HoloPanelMesh.alpha(color, a);
            // Long strips are cut into pieces of at most 40 units, so length 100 gives 3 segments.
            int n = Math.max(1, (int) Math.ceil(l / 40.0F));
            for (int i = 0; i < n; i++) {
                float xa = x + dx * i / n;
                float ya = y + dy * i / n;
                float xb = x + dx * (i + 1) / n;
                float yb = y + dy * (i + 1) / n;
                // Thickness is style.depth × 0.045 with a 0.40 floor. Depth 20 gives 0.9, just
                // over solid's 0.85 threshold, so the strip gets walls.
                solid(
                        new HoloPanelMesh.Vertex(xa + ox, ya + oy, z, c),
                        new HoloPanelMesh.Vertex(xb + ox, yb + oy, z, c),
                        new HoloPanelMesh.Vertex(xb - ox, yb - oy, z, c),
                        new HoloPanelMesh.Vertex(xa - ox, ya - oy, z, c),
                        Math.max(0.40F, style.depth * 0.045F),
                        edges);
            }
        }

        /**
         * Angle a is in degrees; the endpoints are relative to the origin, which line adds.
         */
        public void radial(float r0, float r1, float a, float z, float width, int c, float alpha) {
            double t = Math.toRadians(a);
            line(r0 * (float) Math.cos(t), r0 * (float) Math.sin(t),
                    r1 * (float) Math.cos(t), r1 * (float) Math.sin(t), z, width, c, alpha);
        }

        public void sector(float inner, float outer, float start, float end, float z, int color, int edge) {
            int n = HudResolution.arcSteps(outer, end - start, 6F);
            // The fill alpha is the style's glass passed through reelGlass, never a caller value.
            int c = HoloPanelMesh.alpha(reelFace(color), reelGlass(style.glass));
            for (int i = 0; i < n; i++) {
                float a = start + (end - start) * i / n;
                float b = start + (end - start) * (i + 1) / n;
                // Fill thickness is style.depth × 0.16 with a 1.2 floor. Depth 20 gives 3.2, which
                // is at least 2.5, so solid also adds a back face.
                solid(v(inner, a, z, c), v(outer, a, z, c), v(outer, b, z, c), v(inner, b, z, c),
                        Math.max(1.2F, style.depth * 0.16F), faces);
                // The outer wall runs from z to z + style.depth, with edge alpha 0.13 at the front
                // fading to 0.025 at the back.
                quad(v(outer, a, z, HoloPanelMesh.alpha(edge, 0.13F)), v(outer, a, z + style.depth, HoloPanelMesh.alpha(edge, 0.025F)),
                        v(outer, b, z + style.depth, HoloPanelMesh.alpha(edge, 0.025F)), v(outer, b, z, HoloPanelMesh.alpha(edge, 0.13F)), faces);
            }
            // Rim outlines: a thin inner band, a brighter outer band at the front and a fainter
            // one at the back depth, then radial lines closing both ends.
            band(inner, inner + 0.5F, start, end, z, edge, 0.42F);
            band(outer - 0.6F, outer, start, end, z, edge, 0.72F);
            band(outer - 0.45F, outer, start, end, z + style.depth, edge, 0.25F);
            radial(inner, outer, start, z, 0.5F, edge, 0.45F);
            radial(inner, outer, end, z, 0.5F, edge, 0.45F);
        }

        /**
         * Fans a polygon from its centroid, falling back to the vertex average when its area is
         * near zero.
         */
        public void film(float[] xy, float z, int color, float alpha) {
            // Fewer than three points add nothing, and an odd trailing coordinate is ignored.
            int n = xy.length / 2;
            if (n < 3) return;
            float a2 = 0.0F, cx = 0.0F, cy = 0.0F;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // This is the shoelace sum: a2 ends as twice the signed area, so dividing the
                // weighted sums by 3 × a2 gives the centroid for either winding. The square
                // (0,0),(2,0),(2,2),(0,2) gives a2 = 8 and centre (1,1).
                float cr = xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
                a2 += cr;
                cx += (xy[2 * i] + xy[2 * j]) * cr;
                cy += (xy[2 * i + 1] + xy[2 * j + 1]) * cr;
            }
            if (Math.abs(a2) > 0.001F) {
                cx /= 3.0F * a2;
                cy /= 3.0F * a2;
            } else {
                // Collinear or collapsed outlines fall back to the plain vertex average.
                cx = 0.0F;
                cy = 0.0F;
                for (int i = 0; i < n; i++) {
                    cx += xy[2 * i];
                    cy += xy[2 * i + 1];
                }
                cx /= n;
                cy /= n;
            }
            // The centre is still origin-relative; the overload adds the origin.
            film(xy, cx, cy, z, color, alpha);
        }

        /** Fans a polygon from a supplied centre. */
        public void film(float[] xy, float cx, float cy, float z, int color, float alpha) {
            int n = xy.length / 2;
            if (n < 3 || alpha <= 0.0F) return;
            // Alpha is capped at 1, and every fan vertex, including the centre, shares one colour.
            int c = HoloPanelMesh.alpha(color, Math.min(1.0F, alpha));
            HoloPanelMesh.Vertex o = new HoloPanelMesh.Vertex(ox + cx, oy + cy, z, c);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                HoloPanelMesh.Vertex p = new HoloPanelMesh.Vertex(ox + xy[2 * i], oy + xy[2 * i + 1], z, c);
                HoloPanelMesh.Vertex q = new HoloPanelMesh.Vertex(ox + xy[2 * j], oy + xy[2 * j + 1], z, c);
                // subdivide by the longest edge of the fan triangle
                double e = Math.max(Math.hypot(xy[2 * i] - cx, xy[2 * i + 1] - cy),
                        Math.max(Math.hypot(xy[2 * j] - cx, xy[2 * j + 1] - cy),
                                 Math.hypot(xy[2 * j] - xy[2 * i], xy[2 * j + 1] - xy[2 * i + 1])));
                // The longest of the three sides picks the level: above 52 splits into 4
                // triangles, above 150 into 16. Fan triangles always go to faces.
                surface(o, p, q, surfaceLevel(e));
            }
        }

        /** A flat film between two radii over an angle range. */
        public void filmBand(float inner, float outer, float start, float end, float z, int color, float alpha) {
            if (end <= start || outer <= inner || alpha <= 0.0F) return;
            int n = HudResolution.arcSteps(outer, end - start, 6F);
            // Radial rows are at most 40 units wide, so inner 10 and outer 100 give 3 rows.
            int m = Math.max(1, (int) Math.ceil((outer - inner) / 40.0F));
            int c = HoloPanelMesh.alpha(color, Math.min(1.0F, alpha));
            for (int i = 0; i < n; i++) {
                float a = start + (end - start) * i / n;
                float e = start + (end - start) * (i + 1) / n;
                for (int k = 0; k < m; k++) {
                    float r0 = inner + (outer - inner) * k / m;
                    float r1 = inner + (outer - inner) * (k + 1) / m;
                    // Flat quads go into faces, with no extrusion and no edge lines.
                    quad(v(r0, a, z, c), v(r1, a, z, c), v(r1, e, z, c), v(r0, e, z, c), faces);
                }
            }
        }

        /** A flat line strip without extrusion or glow. */
        public void wire(float x, float y, float x2, float y2, float z, float width, int color, float a) {
            if (a <= 0.0F) return;
            x += ox; y += oy; x2 += ox; y2 += oy;
            float dx = x2 - x, dy = y2 - y;
            float l = (float) Math.hypot(dx, dy);
            // Unlike line, a zero-length segment is dropped here, and nothing goes through solid
            // or the glow path.
            if (l < 0.0001F) return;
            float px = -dy / l * width / 2.0F, py = dx / l * width / 2.0F;
            int c = HoloPanelMesh.alpha(color, Math.min(1.0F, a));
            int n = Math.max(1, (int) Math.ceil(l / 40.0F));
            for (int i = 0; i < n; i++) {
                float xa = x + dx * i / n, ya = y + dy * i / n;
                float xb = x + dx * (i + 1) / n, yb = y + dy * (i + 1) / n;
                // Output goes to edges at a single z.
                quad(new HoloPanelMesh.Vertex(xa + px, ya + py, z, c), new HoloPanelMesh.Vertex(xb + px, yb + py, z, c),
                        new HoloPanelMesh.Vertex(xb - px, yb - py, z, c), new HoloPanelMesh.Vertex(xa - px, ya - py, z, c), edges);
            }
        }

        /** Concentric arc edge at one depth. */
        public void arc(float inner, float outer, float start, float end, float z, int color, float alpha) {
            if (end <= start || outer <= inner || alpha <= 0.0F) return;
            int n = HudResolution.arcSteps(outer, end - start, 6F);
            int c = HoloPanelMesh.alpha(color, Math.min(1.0F, alpha));
            for (int i = 0; i < n; i++) {
                float a = start + (end - start) * i / n;
                float e = start + (end - start) * (i + 1) / n;
                // One flat ring strip goes into edges at one depth, with no extrusion.
                quad(v(inner, a, z, c), v(outer, a, z, c), v(outer, e, z, c), v(inner, e, z, c), edges);
            }
        }

        /** Radial ticks; every fifth is full length, the rest 45 percent of it. */
        public void ticks(float r, float len, float start, float end, int n, float z, int c, float a) {
            // Loops from 0 to n inclusive, so n = 10 draws 11 ticks, with full-length ones at 0, 5
            // and 10.
            for (int i = 0; i <= n; i++) radial(r, r + (i % 5 == 0 ? len : len * 0.45F), start + (end - start) * i / n, z, 0.45F, c, a);
        }

        /**
         * Stores per-axis factors that only build uses, so it may be called at any point before
         * build.
         */
        public void aspect(float sx, float sy) {
            ax = sx;
            ay = sy;
        }

        /**
         * The default of 1 leaves build unscaled.
         */
        private float ax = 1f, ay = 1f;

        /**
         * Returns the finished mesh, scaled per screen axis by the aspect factors when they are
         * not both 1.
         */
        public HoloPanelMesh.Mesh build() {
            if (ax != 1f || ay != 1f) {
                // squeeze rewrites the stored lists in place, so a later build call applies the
                // factors again to triangles already scaled.
                squeeze(faces);
                squeeze(edges);
            }
            // List.copyOf takes unmodifiable snapshots, so shapes added after build don't appear
            // in the returned mesh.
            return new HoloPanelMesh.Mesh(List.copyOf(faces), List.copyOf(edges));
        }

        private void squeeze(List<HoloPanelMesh.Triangle> src) {
            for (int i = 0; i < src.size(); i++) {
                HoloPanelMesh.Triangle t = src.get(i);
                src.set(i, new HoloPanelMesh.Triangle(sq(t.a()), sq(t.b()), sq(t.c())));
            }
        }

        private HoloPanelMesh.Vertex sq(HoloPanelMesh.Vertex v) {
            // Only x and y scale; z and colour pass through.
            return new HoloPanelMesh.Vertex(v.x() * ax, v.y() * ay, v.z(), v.color());
        }

        /** Subdivision level for a triangle from its longest edge. */
        private static int surfaceLevel(double edge) {
            // Edges up to 52 stay whole, edges up to 150 are split once, and longer ones are split
            // twice.
            return edge > 150 ? 2 : edge > 52 ? 1 : 0;
        }

        private HoloPanelMesh.Vertex back(HoloPanelMesh.Vertex v, float t) {
            // Offsets along z only, keeping x, y and colour.
            return new HoloPanelMesh.Vertex(v.x(), v.y(), v.z() + t, v.color());
        }

        /** A quad extruded by t; thin ones stay flat and only thick ones get a back face. */
        private void solid(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c, HoloPanelMesh.Vertex d, float t, List<HoloPanelMesh.Triangle> dst) {
            // Below 0.85 only the front quad is emitted. From 0.85 the walls along a–b and c–d are
            // added, and from 2.5 also the back face, wound h, g, f, e so it faces the other way.
            if (t < 0.85F) { quad(a, b, c, d, dst); return; }
            HoloPanelMesh.Vertex e = back(a, t), f = back(b, t), g = back(c, t), h = back(d, t);
            quad(a, b, c, d, dst); if (t >= 2.5F) quad(h, g, f, e, dst); quad(a, e, f, b, dst); quad(c, g, h, d, dst);
        }

        /**
         * A filled polygon extruded by thickness, with side faces and edge lines on front and back.
         */
        public void plate(float[] xy, float z, float thickness, int color, float alpha, int edge) {
            int n = xy.length / 2;
            float cx = 0, cy = 0;
            // The centre is the plain vertex average, not the area centroid that film uses.
            for (int i = 0; i < n; i++) { cx += xy[i * 2]; cy += xy[i * 2 + 1]; }
            cx /= n; cy /= n;
            int c = HoloPanelMesh.alpha(reelFace(color), reelGlass(alpha));
            HoloPanelMesh.Vertex centre = new HoloPanelMesh.Vertex(cx + ox, cy + oy, z, c);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                HoloPanelMesh.Vertex a = new HoloPanelMesh.Vertex(xy[2 * i] + ox, xy[2 * i + 1] + oy, z, c);
                HoloPanelMesh.Vertex b = new HoloPanelMesh.Vertex(xy[2 * j] + ox, xy[2 * j + 1] + oy, z, c);
                // The level comes from the outline edge length only, unlike film, which uses the
                // longest side of each fan triangle.
                int lv = surfaceLevel(Math.hypot(a.x() - b.x(), a.y() - b.y()));
                surface(centre, a, b, lv);
                // The back fan swaps a and b so it winds opposite to the front.
                surface(back(centre, thickness), back(b, thickness), back(a, thickness), lv);
                // side faces, split into segments along the edge
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(a.x() - b.x(), a.y() - b.y()) / 40.0));
                for (int k = 0; k < steps; k++) {
                    HoloPanelMesh.Vertex left = lerp(a, b, (float) k / steps);
                    HoloPanelMesh.Vertex right = lerp(a, b, (k + 1.0F) / steps);
                    quad(left, back(left, thickness), back(right, thickness), right, faces);
                }
                // Outlines pass raw xy because line adds the origin itself; they also take the
                // glow path when it is on.
                line(xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], z, 0.6F, edge, 0.62F);
                line(xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], z + thickness, 0.45F, edge, 0.23F);
            }
        }

        private HoloPanelMesh.Vertex lerp(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, float t) {
            // The colour comes from a alone, with no blending toward b.
            return new HoloPanelMesh.Vertex(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t,
                    a.z() + (b.z() - a.z()) * t, a.color());
        }

        /**
         * Adds a triangle to the faces, split into four at edge midpoints once per level.
         */
        private void surface(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c, int level) {
            // Each level multiplies the triangle count by four, so level 2 yields 16.
            if (level == 0) {
                faces.add(new HoloPanelMesh.Triangle(a, b, c));
                return;
            }
            HoloPanelMesh.Vertex ab = lerp(a, b, .5F), bc = lerp(b, c, .5F), ca = lerp(c, a, .5F);
            // Three corner triangles plus the middle one, all keeping the winding of a, b, c.
            surface(a, ab, ca, level - 1);
            surface(ab, b, bc, level - 1);
            surface(ca, bc, c, level - 1);
            surface(ab, bc, ca, level - 1);
        }

        private void quad(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c, HoloPanelMesh.Vertex d, List<HoloPanelMesh.Triangle> list) {
            // Splits along the diagonal a–c, and both halves keep the a, b, c, d winding, so
            // callers control facing through vertex order.
            list.add(new HoloPanelMesh.Triangle(a, b, c));
            list.add(new HoloPanelMesh.Triangle(a, c, d));
        }
    }

    /*
     * Builds a holographic instrument panel mesh from a Style and a key string. Seven keys hand the
     * whole job to their own builders; any other key is drawn here by layering rings, side plates, an
     * info column, ratio arcs and key-specific accents onto one Builder, then calling build. The
     * Builder's origin is shared state: it is moved to draw small sub-dials and must be set back to
     * (0,0), or later geometry would be offset.
     */

    /**
     * Passes null meters and trace and -1 for speed, threat and mode, so core draws nothing and
     * environmentals and traces return at once.
     */
    public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit) { return instrument(s, key, count, ratios, ice, muted, rim, warn, crit, null, null, -1f, -1, -1); }
    public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        if ("raptor".equals(key)) return military(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("strata".equals(key)) return column(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("trace".equals(key)) return triangle(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("nano".equals(key)) return nanite(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("scan".equals(key)) return analysis(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("mini".equals(key)) return aegis(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("relay".equals(key)) return radial(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        // A full ring spans -270 to 90 degrees; an open style trims 12 degrees from each end,
        // leaving a 24-degree gap.
        Builder b=new Builder(s); float end=s.open()?78f:90f, start=s.open()?-258f:-270f;
        // Rings are drawn from the outermost inward at radius 47+k*2.1. Depth scales with
        // k/(rings-1), and Math.max avoids dividing by zero with one ring. With 3 rings, k=2 sits
        // at r=51.2 with full depth and k=0 at r=47 with depth 0, thicker and brighter.
        for(int k=s.rings()-1;k>=0;k--){float r=47f+k*2.1f;b.band(r,r+(k==0?1.2f:.45f),start,end,s.depth()*k/Math.max(1,s.rings()-1),rim,k==0?.82f:.34f);}
        boolean sparse="nano".equals(key)||"ghost".equals(key);
        if(!sparse){b.band(148,148.6f,-93,93,s.depth(),muted,.4f);b.band(152,152.5f,-88,88,s.depth()+6,rim,.23f);b.ticks(144,3,-92,92,"scan".equals(key)?144:72,0,ice,.45f);}
        // A count of zero skips the plates entirely. A negative count keeps the plates but drops
        // the body frame and info rows, and at the end also skips traces.
        if(count!=0){
            if(count>0) bodyFrame(b,key,ice,warn);
            // The wing outline is seven x,y pairs, with thickness never below 6.
            float[] wing={-47,-26,-172,-118,-218,-92,-240,-14,-226,87,-167,118,-47,28}; float wingT=Math.max(6f,s.depth()*.44f); b.plate(wing,8,wingT,ice,s.glass(),rim); tilePosts(b,wing,8,wingT,rim,.26f);
            if(count>0){float hy=infoY(0,count)-11,hx=infoX(hy),hw=infoWidth(hy);b.line(hx-hw/2,hy,hx+hw/2,hy,8,.8f,rim,sparse?.35f:.7f);b.line(hx-hw/2,hy+3.2f,hx-hw/2+26,hy+3.2f,8,1.9f,ice,sparse?.35f:.8f);b.line(hx+hw/2,hy,hx+hw/2,hy+7,8,.6f,rim,.5f);b.line(hx-hw/2,hy,hx-hw/2,hy+7,8,.6f,rim,.5f);
                // The five short marks encode i+1 in binary, most significant bit first, and set
                // bits are drawn longer. For i=4, 5 is 00101, so marks j=2 and j=4 are lit. Only
                // the low five bits show. Rows 4, 8 and so on get a divider line above them.
                for(int i=0;i<count;i++){float y=infoY(i,count),x=infoX(y),w=infoWidth(y);b.line(x-w/2,y+14,x+w/2,y+14,8,.35f,muted,sparse?.18f:.36f);b.line(x+w/2-34,y-7,x+w/2-34,y+13,8,.32f,muted,sparse?.14f:.26f);for(int j=0;j<5;j++){boolean on=((i+1)>>(4-j)&1)!=0;b.line(x-w/2-5,y-7+j*3,x-w/2-(on?.4f:2.6f),y-7+j*3,8,.45f,on?ice:muted,on?.62f:.2f);}if(i>0&&i%4==0)b.line(x-w/2-8,y-8,x+w/2,y-8,8,.55f,rim,sparse?.22f:.48f);}
                // The side scale runs from y=-72 to 72 in steps of 8, with every third tick longer
                // and in the ice colour.
                if(!sparse)for(int t=-9;t<=9;t++){float y=t*8,x=infoX(y),w=infoWidth(y),len=t%3==0?6.5f:3.2f;b.line(x+w/2+3,y,x+w/2+3+len,y,8,.42f,t%3==0?ice:muted,t%3==0?.55f:.26f);}
            }
            float[] lobe={-55,55,-145,117,-119,178,-37,169,-10,58}; float lobeT=Math.max(5f,s.depth()*.42f); b.plate(lobe,2,lobeT,ice,s.glass(),rim); tilePosts(b,lobe,2,lobeT,rim,.22f);b.line(-48,45,-55,55,2,.7f,rim,.65f);b.line(-38,50,-44,60,s.depth(),.5f,ice,.35f);
            // Needs at least four meter values, each clamped to 0..1. Each bar has 12 cells, each
            // filling 72% of its slot, and round(v*12) of them are lit, so v=.5 lights 6.
            if(meters!=null&&meters.length>=4){for(int i=0;i<4;i++){float by=66+i*8,x0=-68,x1=-26,v=Math.max(0,Math.min(1,meters[i]));int c=tint(v,ice,warn,crit);b.line(x0-4.4f,by,x0-1.4f,by,2,.9f,rim,.55f);for(int k=0;k<12;k++){float sx=x0+(x1-x0)*k/12,ex=x0+(x1-x0)*(k+.72f)/12;boolean on=k<Math.round(v*12);b.line(sx,by,ex,by,2,2.1f,on?c:muted,on?.85f:.16f);}}b.line(-70,62,-24,62,2,.4f,muted,.3f);b.line(-70,96,-24,96,2,.4f,muted,.3f);}
            // Moves the origin to draw a sub-dial at (-78,133), then resets it so the following
            // line uses panel coordinates.
            b.origin(-78,133);b.band(23,23.6f,-270,90,2,rim,.65f);b.band(26,26.5f,-250,60,s.depth()*.45f,ice,.3f);b.ticks(20,2,-270,90,24,2,ice,.5f);b.origin(0,0);b.line(-113,165,-52,159,2,.6f,rim,.6f);
        }
        // Ratios share the arc from -84 to 84 degrees equally; four ratios give 42-degree arcs
        // such as -84..-42.
        for(int i=0;i<ratios.length;i++){float lo=-84+i*168f/ratios.length,hi=-84+(i+1)*168f/ratios.length;float r=ratios[i];int color=tint(r,ice,warn,crit);
         if("apex".equals(key)||"draft".equals(key)){b.sector(64,139,lo+2.5f,hi-2.5f,0,ice,rim);}
         else if("relay".equals(key)||"mini".equals(key)||"trace".equals(key)){float a=(lo+hi)/2;b.origin(polarX(89,a),polarY(89,a));b.band(18,18.7f,-260,70,0,rim,.65f);b.band(20,20.5f,-230,40,s.depth()*.45f,ice,.36f);b.origin(0,0);b.band(136,137,lo+4,hi-4,0,ice,.6f);}
         else{b.band(134,135,lo+4,hi-4,0,rim,sparse?.3f:.55f);if(!sparse)b.radial(64,78,(lo+hi)/2,0,.6f,rim,.55f);}
         // Each arc holds 20 cells, inset 3 degrees at both ends, each cell 65% of its slot.
         // round(r*20) cells are lit, so r=.5 lights 10; a negative ratio lights none.
         for(int t=0;t<20;t++){float a=lo+3+(hi-lo-6)*t/20;b.band(140.5f,143,a,a+((hi-lo-6)/20*.65f),0,r>=0&&t<Math.round(r*20)?color:muted,r>=0&&t<Math.round(r*20)?.9f:.18f);}}
        // Nine beads at radius 151, from 97 to 257 degrees, 20 degrees apart.
        if(s.beads())for(int i=0;i<9;i++){float angle=97+i*20,x=polarX(151,angle),y=polarY(151,angle);b.line(x-1,y,x+1,y,s.depth()/2,1.4f,rim,.7f);}
        if("trace".equals(key)||"mini".equals(key))for(int i=0;i<6;i++)b.radial(49,57,30+i*60,0,1,ice,.8f);
        if("scan".equals(key)){for(int i=0;i<9;i++)b.band(42+i*1.1f,42.35f+i*1.1f,-270,90,i*3,rim,.28f);b.ticks(41,5,-270,90,96,0,ice,.55f);b.band(147,149,-165,-70,12f,warn,.48f);}
        else if("apex".equals(key)){b.ticks(55,7,100,260,50,12,crit,.6f);for(int a=0;a<360;a+=120)b.band(42,44,a,a+65,0,rim,.72f);}
        else if("strata".equals(key)||"raptor".equals(key)){b.line(-43,0,-29,0,0,.65f,ice,.7f);b.line(29,0,43,0,0,.65f,ice,.7f);b.line(0,-44,0,-36,0,.65f,ice,.7f);b.line(0,37,0,44,0,.65f,ice,.7f);}
        else if(sparse){b.band(64,65,-60,10,14,ice,.45f);b.band(68,69,130,175,22,ice,.35f);}
        // core, environmentals and traces are drawn last, over everything else.
        core(b,s,key,ice,muted,rim,warn,crit,speed01,threat,mode); environmentals(b,s,ice,muted,rim,warn,crit,meters); if(count>=0)traces(b,s,ice,muted,rim,trace); return b.build();
    }
    private static void core(Builder b,Style s,String key,int ice,int muted,int rim,int warn,int crit,float speed,int threat,int mode){
        // Returns only when mode, threat and speed are all negative; if any one is set, the rings
        // and all four chevrons are drawn.
        if(mode<0&&threat<0&&speed<0)return;float d=s.depth(); b.band(17,17.5f,-180,180,d*.15f,rim,.55f); b.band(33,33.6f,-180,180,d*.3f,muted,.34f); b.ticks(29,3.4f,-180,180,36,d*.3f,rim,.42f); b.ticks(29,6,-180,180,4,d*.3f,ice,.75f);
        // Mode is capped at 3 and picks the quadrant centred at -90, 0, 90 or 180. Speed, clamped
        // to 0..1, swings the needle from -90 to 90. Threat lights that many of three segments, in
        // crit at 3 or more and warn otherwise.
        for(int q=0;q<4;q++){float a=-90+q*90;float[] tip=polar(40,a),l=polar(31,a-7),r2=polar(31,a+7);b.line(l[0],l[1],tip[0],tip[1],d*.22f,.85f,q==0?ice:rim,q==0?.85f:.5f);b.line(tip[0],tip[1],r2[0],r2[1],d*.22f,.85f,q==0?ice:rim,q==0?.85f:.5f);} if(mode>=0){float lo=-90+Math.min(3,mode)*90; b.band(21,25,lo-34,lo+34,d*.22f,ice,.62f);} if(speed>=0){float a=-90+Math.max(0,Math.min(1,speed))*180; float[] tip=polar(15,a); b.line(0,0,tip[0],tip[1],d*.4f,1.5f,ice,.92f); b.band(6,7,-180,180,d*.4f,ice,.8f);} if(threat>=0)for(int t=0;t<3;t++)b.band(37,39.4f,142+t*22,160+t*22,d*.18f,t<threat?(threat>=3?crit:warn):muted,t<threat?.9f:.16f);
    }
    /**
     * Draws up to four meters as arcs at radius 100+i*8.4, with no minimum count. Each arc has 16
     * cells spaced 9.5 degrees apart across -78..78. Lit cells are crit below .25, warn below .5,
     * else ice.
     */
    private static void environmentals(Builder b,Style s,int ice,int muted,int rim,int warn,int crit,float[] meters){if(meters==null)return;float d=s.depth();for(int i=0;i<meters.length&&i<4;i++){float r=100+i*8.4f,v=Math.max(0,Math.min(1,meters[i]));b.band(r,r+.5f,-78,78,d*.22f,muted,.2f);for(int t=0;t<16;t++){float lo=-76+t*152f/16f,hi=lo+6.2700005f;boolean on=t<Math.round(v*16);b.band(r+1.1f,r+5.4f,lo,hi,d*.22f,on?(v<.25f?crit:v<.5f?warn:ice):muted,on?.82f:.14f);} b.radial(r,r+6.6f,-78,d*.22f,.55f,rim,.55f);}}
    /**
     * The first half of trace is the upper sparkline at y=-103 and the second half the lower one
     * at y=90. A length of at least 4 gives each half two points; with an odd length the last
     * value is unused. Clamped values rise from the baseline y0+13 by up to 13 units.
     */
    private static void traces(Builder b,Style s,int ice,int muted,int rim,float[] trace){if(trace==null||trace.length<4)return;int half=trace.length/2;for(int row=0;row<2;row++){float y0=row==0?-103:90,x0=-192,x1=-156,h=13;b.line(x0,y0+h,x1,y0+h,8,.35f,muted,.3f);b.line(x0,y0,x0,y0+h,8,.35f,muted,.22f);for(int i=0;i<half-1;i++){float v0=Math.max(0,Math.min(1,trace[row*half+i])),v1=Math.max(0,Math.min(1,trace[row*half+i+1]));float ax=x0+(x1-x0)*i/(half-1f),bx=x0+(x1-x0)*(i+1)/(half-1f);b.line(ax,y0+h-v0*h,bx,y0+h-v1*h,8,.5f,row==0?ice:rim,.78f);}for(int t=0;t<5;t++)b.line(x0+(x1-x0)*t/4,y0+h,x0+(x1-x0)*t/4,y0+h+2.2f,8,.3f,muted,.3f);}}

    /*
     * Builds two line-ribbon station meshes for the Omega board. Each one gives a fresh Builder a
     * fixed sequence of line, band and origin calls and returns what it builds. Both builders take the
     * same inputs: a Style, a row count, ratio, meter and trace arrays, a speed fraction, threat and
     * mode indices, and five packed colours. Per element, the colour is picked by value among ice,
     * muted, rim, warn and crit. Both start with armourBay and bodyFrame, then draw their own
     * elements. Negative indices and null or short arrays make their element disappear instead of
     * failing.
     * Builders for the Omega board's station meshes: the "raptor" military terminal and the
     * "strata" column, both drawn as line ribbons through a {@link Builder}.
     */

    /** The military ("raptor") terminal: corner brackets, info rows, a speed tape, ratio strips,
     * meters, two traces, a centre reticle and mode/threat lamps. */
    private static HoloPanelMesh.Mesh military(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit,
            float[] meters, float[] trace, float speed01, int threat, int mode) {
        // A new Builder per call, so nothing carries over between meshes.
        Builder b = new Builder(s);
        b.aspect(0.80F, 1.30F);
        armourBay(b, "raptor", ratios, ice, muted, rim, warn, crit);
        // The frame is drawn only when there are info rows; this variant passes warn where the
        // column passes crit.
        if (count > 0) bodyFrame(b, "raptor", ice, warn);
        // Many elements are placed at fractions of the style depth so they move together when
        // depth changes, while info rows sit at a fixed 8 and the reticle at 0.
        float d = s.depth();
        // corner brackets around the info bay
        float lx = -236F, rx = -52F, ty = -104F, by = 110F;
        // Bit 0 of q picks the left or right edge and bit 1 the top or bottom, and sx/sy turn both
        // arms inward; q=3 gives the corner (-52, 110) with arms reaching to x=-78 and y=90.
        for (int q = 0; q < 4; q++) {
            float x = (q & 1) == 0 ? lx : rx, y = (q & 2) == 0 ? ty : by;
            float sx = (q & 1) == 0 ? 1F : -1F, sy = (q & 2) == 0 ? 1F : -1F;
            b.line(x, y, x + sx * 26F, y, d * 0.20F, 1.0F, ice, 0.80F);
            b.line(x, y, x, y + sy * 20F, d * 0.20F, 1.0F, ice, 0.80F);
        }
        b.line(lx, ty - 8F, rx, ty - 8F, d * 0.20F, 0.6F, muted, 0.35F);
        // header rule above the first info row
        if (count > 0) {
            // The header rule sits 11 units above the first row's y, which infoY derives from the
            // row count.
            float hy = infoY(0, count) - 11F;
            b.line(lx + 8F, hy, rx - 8F, hy, 8.0F, 0.85F, rim, 0.72F);
            b.line(lx + 8F, hy + 3.4F, lx + 38F, hy + 3.4F, 8.0F, 2.0F, ice, 0.85F);
            b.line(rx - 8F, hy, rx - 8F, hy + 7F, 8.0F, 0.6F, rim, 0.5F);
        }
        for (int i = 0; i < count; i++) {
            float y = infoY(i, count);
            b.line(lx + 8F, y + 14F, rx - 8F, y + 14F, 8.0F, 0.35F, muted, 0.30F);
            b.line(lx + 2F, y + 6F, lx + 2F, y + 14F, 8.0F, 0.5F, ice, 0.42F);
            b.line(rx - 46F, y - 7F, rx - 46F, y + 13F, 8.0F, 0.34F, muted, 0.24F);
            // Only the low four bits of i+1 are shown, so row 5 (i=4, binary 0101) lights the
            // second and fourth pips and row 16 lights none.
            for (int j = 0; j < 4; j++) { // row number as four binary pips
                boolean on = ((i + 1) >> (3 - j) & 1) != 0;
                b.line(lx + 10F + j * 3.4F, y - 8.5F, lx + 10F + j * 3.4F, y - 5.2F, 8.0F, 1.5F, on ? ice : muted, on ? 0.62F : 0.16F);
            }
            // A rim-coloured separator goes above every fourth row after the first, so above rows
            // 5, 9 and 13.
            if (i > 0 && i % 4 == 0) b.line(lx + 2F, y - 8F, rx - 8F, y - 8F, 8.0F, 0.6F, rim, 0.5F);
        }
        // tick scale down the left edge: ticks every 8u, every third one large.
        for (int t = -12; t <= 12; t++) {
            float y = t * 8F;
            if (y < ty + 6F || y > by - 6F) continue;
            float len = t % 3 == 0 ? 7F : 3.4F;
            b.line(lx - 2F - len, y, lx - 2F, y, 8.0F, 0.45F, t % 3 == 0 ? ice : muted, t % 3 == 0 ? 0.55F : 0.24F);
        }
        // The speed tape is a vertical rail at x=-34; its 24 ticks are 9.6 apart from -108, and
        // every fourth one is major.
        float tx = -34F;
        b.line(tx, -112F, tx, 118F, d * 0.30F, 0.7F, ice, 0.55F);
        for (int i = 0; i < 24; i++) {
            float y = -108F + i * 9.6F;
            boolean major = i % 4 == 0;
            b.line(tx, y, tx + (major ? 11 : 6), y, d * 0.30F, major ? 0.7F : 0.5F, major ? ice : muted, major ? 0.7F : 0.35F);
        }
        if (speed01 >= 0) { // the live marker climbs the tape
            // A negative speed hides the marker; otherwise the clamped value maps 0 to y=110
            // (bottom), 1 to y=-108 (top) and 0.5 to y=1.
            float y = 110F - Math.max(0, Math.min(1, speed01)) * 218F;
            // These three lines form a triangle whose tip is 9 units left of the tape.
            b.line(tx - 9F, y, tx + 2F, y - 5F, d * 0.34F, 1.0F, ice, 0.95F);
            b.line(tx - 9F, y, tx + 2F, y + 5F, d * 0.34F, 1.0F, ice, 0.95F);
            b.line(tx + 2F, y - 5F, tx + 2F, y + 5F, d * 0.34F, 1.0F, ice, 0.95F);
        }
        // one segmented strip per ratio, with end caps and an underline
        for (int i = 0; i < ratios.length; i++) {
            float y = -72 + i * 34, r = ratios[i];
            int col = tint(r, ice, warn, crit);
            b.line(40F, y - 7F, 40F, y + 7F, d * 0.25F, 0.8F, muted, 0.45F);
            b.line(150F, y - 7F, 150F, y + 7F, d * 0.25F, 0.8F, muted, 0.45F);
            // The twenty cells are 5.2 apart from x=44, and the last one ends at 146.8, inside the
            // end caps at 40 and 150.
            for (int t = 0; t < 20; t++) { // fill as cells
                float x0 = 44F + t * 5.2F;
                // A ratio of 0.42 lights round(8.4)=8 cells; a negative ratio lights none, and
                // values above 1 simply light all twenty.
                boolean on = r >= 0 && t < Math.round(r * 20F);
                b.line(x0, y, x0 + 4F, y, d * 0.25F, 4.4F, on ? col : muted, on ? 0.85F : 0.14F);
            }
            b.line(40F, y + 11F, 110F, y + 11F, d * 0.25F, 0.4F, muted, 0.3F);
        }
        // up to four slim segmented meter bars
        if (meters != null) {
            // Meters beyond the fourth are ignored; rows are 11 apart from y=86.
            for (int i = 0; i < meters.length && i < 4; i++) {
                float y = 86 + i * 11, v = Math.max(0, Math.min(1, meters[i]));
                b.line(40F, y, 106F, y, d * 0.20F, 0.4F, muted, 0.20F);
                for (int t = 0; t < 12; t++) {
                    boolean on = t < Math.round(v * 12F);
                    float x0 = 40F + t * 5.6F;
                    // Colour follows the clamped value: below 0.25 crit, below 0.5 warn, otherwise
                    // ice; 0.3 lights round(3.6)=4 warn segments.
                    b.line(x0, y, x0 + 4.2F, y, d * 0.20F, 2.6F, on ? (v < 0.25F ? crit : v < 0.5F ? warn : ice) : muted, on ? 0.80F : 0.12F);
                }
            }
        }
        // two traces packed into one array: first half on row 0, second half on row 1.
        if (trace != null && trace.length >= 4) {
            // An odd length drops the last reading; with length 10, row 0 plots indices 0–4 and
            // row 1 plots 5–9. The length of at least 4 guarantees each row has two points.
            int half = trace.length / 2;
            for (int row = 0; row < 2; row++) {
                float y0 = -112 + row * 20, x0 = 40F, x1 = 146F, hh = 13F;
                b.line(x0, y0 + hh, x1, y0 + hh, d * 0.20F, 0.35F, muted, 0.28F);
                for (int i = 0; i < half - 1; i++) {
                    float v0 = Math.max(0, Math.min(1, trace[row * half + i]));
                    float v1 = Math.max(0, Math.min(1, trace[row * half + i + 1]));
                    // Points are spread evenly from x=40 to x=146, and a reading of 1 rises the
                    // full 13 units above the row's baseline.
                    b.line(x0 + (x1 - x0) * i / (half - 1F), y0 + hh - v0 * hh,
                            x0 + (x1 - x0) * (i + 1) / (half - 1F), y0 + hh - v1 * hh, d * 0.20F, 0.5F,
                            row == 0 ? ice : rim, 0.8F);
                }
            }
        }
        // centre reticle with corner brackets
        b.line(-20F, 0F, -8F, 0F, 0.0F, 0.8F, ice, 0.85F);
        b.line(8F, 0F, 20F, 0F, 0.0F, 0.8F, ice, 0.85F);
        b.line(0F, -20F, 0F, -8F, 0.0F, 0.8F, ice, 0.85F);
        b.line(0F, 8F, 0F, 20F, 0.0F, 0.8F, ice, 0.85F);
        for (int q = 0; q < 4; q++) {
            float sx = (q & 1) == 0 ? -1F : 1F, sy = (q & 2) == 0 ? -1F : 1F;
            b.line(sx * 26F, sy * 26F, sx * 16F, sy * 26F, 0.0F, 0.7F, rim, 0.6F);
            b.line(sx * 26F, sy * 26F, sx * 26F, sy * 16F, 0.0F, 0.7F, rim, 0.6F);
        }
        // mode: 4 pips, the selected one (clamped to 3) lit.
        if (mode >= 0) for (int i = 0; i < 4; i++) {
            // A mode above 3 lights the last pip; a negative mode hides all four.
            b.line(-20 + i * 13, 56F, -20 + i * 13 + 9, 56F, d * 0.20F, 2.4F, i == Math.min(3, mode) ? ice : muted, i == Math.min(3, mode) ? 0.9F : 0.16F);
        }
        // threat lamps: 3 segments, the first {@code threat} lit, critical at 3 or more.
        if (threat >= 0) for (int t = 0; t < 3; t++) {
            // A threat of 2 lights two warn lamps; 3 or more lights all three in crit.
            b.line(-20 + t * 13, -56F, -20 + t * 13 + 9, -56F, d * 0.20F, 2.4F, t < threat ? (threat >= 3 ? crit : warn) : muted, t < threat ? 0.9F : 0.16F);
        }
        return b.build();
    }

    /** {@code (radius, degrees)} → plate-local xy. */
    private static float[] polar(float r, float deg) {
        // Zero degrees points along +x and 90 along +y, so polar(10, 90) gives roughly (0, 10).
        double a = Math.toRadians(deg);
        return new float[] { r * (float) Math.cos(a), r * (float) Math.sin(a) };
    }

    /** The "strata" column: four stacked panels at different depths holding a status strip,
     * info rows, two level columns, a graph and meter rows, with a tick spine on the right. */
    private static HoloPanelMesh.Mesh column(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
            int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        // Unlike the military terminal, this variant makes no aspect call.
        armourBay(b, "strata", ratios, ice, muted, rim, warn, crit);
        if (count > 0) bodyFrame(b, "strata", ice, crit);
        float lx = -118F, rx = 44F;
        // These depths are fixed and are not scaled by the style depth, so the four panels keep
        // their relative offsets.
        float zHead = 14F, zMain = 0F, zGraph = 8F, zFoot = 18F; // per-panel local z depth
        panel(b, lx, -154F, rx, -116F, zHead, ice, rim, 0.72F);   // header
        panel(b, lx, -108F, rx, 64F, zMain, ice, rim, 0.80F);     // main
        panel(b, lx, 72F, rx, 130F, zGraph, ice, rim, 0.68F);     // graph
        panel(b, lx, 138F, rx, 178F, zFoot, ice, rim, 0.60F);     // footer
        b.line(lx + 6F, -148F, lx + 52F, -148F, zHead, 2.4F, ice, 0.90F);
        b.line(lx + 6F, -142F, lx + 72F, -142F, zHead, 0.5F, muted, 0.45F);
        // The bars read indices length/2 to length/2+15, which a length of at least 32 keeps in
        // range. The 0.05 floor keeps every bar visible, and every fourth bar is drawn in crit.
        if (trace != null && trace.length >= 32) { // 16 bars from the second half of the trace
            for (int i = 0; i < 16; i++) {
                float v = Math.max(0.05F, Math.min(1F, trace[trace.length / 2 + i]));
                float x = rx - 92F + i * 5.6F;
                b.line(x, -121F, x, -121F - 18F * v, zHead, 3.0F, i % 4 == 3 ? crit : ice,
                        i % 4 == 3 ? 0.85F : 0.55F);
            }
            b.line(rx - 94F, -120F, rx - 6F, -120F, zHead, 0.45F, muted, 0.5F);
        }
        // info rows on the main panel
        for (int i = 0; i < count; i++) {
            // This info-row layout uses the variant-tagged infoY, not the two-argument form the
            // military terminal uses.
            float y = infoY("strata", i, count);
            b.line(lx + 8F, y + 13F, rx - 44F, y + 13F, zMain, 0.35F, muted, 0.34F);
            b.line(rx - 44F, y - 7F, rx - 44F, y + 13F, zMain, 0.30F, muted, 0.22F);
            for (int j = 0; j < 4; j++) { // row number as four binary pips
                boolean on = ((i + 1) >> (3 - j) & 1) != 0;
                b.line(lx + 3F, y - 8F + j * 2.6F, lx + (on ? 9.5F : 6F), y - 8F + j * 2.6F, zMain, 0.45F, on ? ice : muted, on ? 0.60F : 0.16F);
            }
        }
        // two level columns filled bottom-up from the first two ratios; slimmer when there are no rows.
        boolean tight = count <= 0;
        for (int i = 0; i < 2; i++) {
            // A missing ratio fills as 0; the fill rises from y=52 by 148·v, so v=0.5 tops out at
            // y=-22, and anything below 0.3 turns crit.
            float x = tight ? rx - 9F + i * 5F : rx - 30F + i * 11, v = ratios != null && ratios.length > i ? Math.max(0, Math.min(1, ratios[i])) : 0F;
            b.line(x, -96F, x, 52F, zMain, tight ? 0.7F : 1.0F, muted, 0.20F);
            b.line(x, 52F, x, 52F - 148F * v, zMain, tight ? 2.4F : 4.2F, v < 0.3F ? crit : ice, 0.8F);
            b.line(x - (tight ? 1.6F : 3F), -98F, x + (tight ? 1.6F : 3F), -98F, zMain, 0.5F, muted, 0.4F);
        }
        // graph: baseline, grid rails and a thick trace line with a rib at every reading.
        if (trace != null && trace.length >= 24) {
            float y0 = 78F, h = 34F, x0 = lx + 10F, x1 = rx - 10F;
            b.line(x0, y0 + h, x1, y0 + h, zGraph, 0.4F, muted, 0.4F);
            for (int i = 0; i < 3; i++) b.line(x0, y0 + h * i / 3F, x1, y0 + h * i / 3F, zGraph, 0.30F, muted, 0.16F);
            for (int i = 0; i < 23; i++) {
                float ax = x0 + (x1 - x0) * i / 23F, bx = x0 + (x1 - x0) * (i + 1) / 23F;
                float ay = y0 + h - h * Math.max(0, Math.min(1, trace[i])), by = y0 + h - h * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(ax, ay, bx, by, zGraph, 0.90F, crit, 0.88F);
                // Each rib marks a segment's start point, so the 24th reading gets no rib.
                b.line(ax - 1.3F, ay, ax + 1.3F, ay, zGraph, 2.2F, crit, 0.70F); // ribs
            }
            for (int i = 0; i < 5; i++) { // five labelled segments under the graph
                float x = x0 + (x1 - x0) * i / 5F;
                b.line(x, y0 + h + 4F, x, y0 + h + 13F, zGraph, 0.35F, muted, 0.34F);
                b.line(x + 3F, y0 + h + 9F, x + (x1 - x0) / 5F - 4F, y0 + h + 9F, zGraph, 1.4F, ice, 0.42F);
            }
        }
        // footer: four meter rows, each a lamp plus 14 segments.
        if (meters != null && meters.length >= 4) {
            for (int i = 0; i < 4; i++) {
                float y = 146 + i * 8, x0 = lx + 22F, x1 = rx - 14F, v = Math.max(0, Math.min(1, meters[i]));
                b.line(lx + 8F, y, lx + 17F, y, zFoot, 0.9F, rim, 0.55F); // lamp
                for (int k = 0; k < 14; k++) {
                    // Each segment spans 0.7 of its pitch, leaving a gap; v=0.5 lights round(7)=7
                    // of the 14 segments in tint(v) colour.
                    float sx = x0 + (x1 - x0) * k / 14F, ex = x0 + (x1 - x0) * (k + 0.7F) / 14F;
                    boolean on = k < Math.round(v * 14F);
                    b.line(sx, y, ex, y, zFoot, 2.0F, on ? tint(v, ice, warn, crit) : muted, on ? 0.82F : 0.14F);
                }
            }
        }
        // the spine: a tick strip riding just beside the panels' right edge.
        float sx = rx + 8F;
        b.line(sx, -156F, sx, 180F, 0.0F, 0.5F, muted, 0.35F);
        for (int i = 0; i < 84; i++) {
            float y = -154F + i * 4F;
            boolean big = i % 7 == 0, hot = i % 11 == 5;
            b.line(sx + 1.5F, y, sx + 1.5F + (big ? 7.5F : 4F), y, 0.0F, big ? 0.9F : 0.55F, hot ? crit : ice, hot ? 0.9F : (big ? 0.6F : 0.3F));
        }
        // This outer rail sits at +11, just past the longest tick's reach of 9.
        b.line(sx + 11F, -156F, sx + 11F, 180F, 0.0F, 0.4F, muted, 0.22F);
        return b.build();
    }

    /**
     * A panel with depth: two chamfered octagonal rims, one at {@code z - T} and one at
     * {@code z + T}, joined by posts at the eight corners and stub posts along the top and
     * bottom edges.
     */
    private static void panel(Builder b, float x0, float y0, float x1, float y1, float z, int ice, int rim, float a) {
        // c is the length cut off each corner to make the octagon.
        float c = 9F;
        float T = 5.5F; // half the rim spacing along panel z
        for (int side = 0; side < 2; side++) {
            // Side 0 is the front rim at z-T at full alpha; side 1 is at z+T.
            float zz = side == 0 ? z - T : z + T;
            float fa = side == 0 ? a : a * 0.62F; // back face recedes darker
            b.line(x0 + c, y0, x1 - c, y0, zz, 0.6F, rim, fa);
            b.line(x1 - c, y0, x1, y0 + c, zz, 0.6F, rim, fa);
            b.line(x1, y0 + c, x1, y1 - c, zz, 0.6F, rim, fa);
            b.line(x1, y1 - c, x1 - c, y1, zz, 0.6F, rim, fa);
            b.line(x1 - c, y1, x0 + c, y1, zz, 0.6F, rim, fa);
            b.line(x0 + c, y1, x0, y1 - c, zz, 0.6F, rim, fa);
            b.line(x0, y1 - c, x0, y0 + c, zz, 0.6F, rim, fa);
            b.line(x0, y0 + c, x0 + c, y0, zz, 0.6F, rim, fa);
        }
        // faint inner strip along the top edge of the front rim
        float gx0 = x0 + c + 3F, gx1 = x1 - c - 3F, bz = z - T;
        b.line(gx0, y0 + 3.2F, gx1, y0 + 3.2F, bz, 0.35F, ice, a * 0.34F);
        // corner posts joining the two rims
        float[][] corner = {{x0 + c, y0}, {x1 - c, y0}, {x1, y0 + c}, {x1, y1 - c},
                {x1 - c, y1}, {x0 + c, y1}, {x0, y1 - c}, {x0, y0 + c}};
        for (float[] q : corner) postZ(b, q[0], q[1], z - T, z + T, ice, a * 0.62F);
        for (int i = 1; i < 5; i++) { // stub posts along the top/bottom edges
            // The stubs sit at four interior fifths between the chamfer ends; for x0=-118, x1=44
            // that span is 144 wide, putting them at -80.2, -51.4, -22.6 and 6.2.
            float x = x0 + c + (x1 - c - x0 - c) * i / 5F;
            postZ(b, x, y0, z - T, z + T, rim, a * 0.26F);
            postZ(b, x, y1, z - T, z + T, rim, a * 0.26F);
        }
    }

    /** A small post at (x, y): four full-circle bands stepped from {@code z0} to {@code z1}, the end ones brighter. */
    private static void postZ(Builder b, float x, float y, float z0, float z1, int c, float a) {
        // Band positions are taken relative to this origin, which is why the post sets it to (x,
        // y) first.
        b.origin(x, y);
        for (int i = 0; i < 4; i++) {
            // t steps through 0, 1/3, 2/3 and 1; with panel's T=5.5 the bands are 11/3 ≈ 3.67
            // apart in z.
            float t = i / 3F, zz = z0 + (z1 - z0) * t;
            // Each band sweeps 0 to 360 degrees; the end bands get 0.9 of the alpha and the middle
            // ones 0.45.
            b.band(0F, 0.85F, 0F, 360F, zz, c, a * (i == 0 || i == 3 ? 0.9F : 0.45F));
        }
        // This always resets to (0, 0), not to any earlier origin, so whatever the builder draws
        // next starts from a zero origin.
        b.origin(0, 0);
    }

    /*
     * Builds two holographic panel meshes, a triangle layout and a nanite cube layout, from a Style
     * plus live readings: info row count, ratios, colour ints, meter levels, trace samples, speed and
     * threat. Each mesh method creates one Builder, adds the shared armour bay (and the body frame
     * when there are info rows), then layers strokes on it and returns build(). Everything is drawn
     * through b.line and b.band. A band is placed at the origin set just before it, and every origin
     * change is followed by origin(0, 0), so later bands start from the centre again. The small
     * helpers turn one call into several strokes.
     */

    /**
     * Triangle panel. Meters must hold at least 4 values and trace at least 32, or those graphs
     * are skipped. A count of 0 leaves out the body frame and all info-row strokes.
     */
    private static HoloPanelMesh.Mesh triangle(Style s, int count, float[] ratios, int ice, int muted, int rim,
            int warn, int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        armourBay(b, "trace", ratios, ice, muted, rim, warn, crit);
        if (count > 0) {
            bodyFrame(b, "trace", ice, warn);
        }
        // With R = 96 and centre (0, 18), the corners are the apex (0, -78) and the bases (-86.4,
        // 77.52) and (86.4, 77.52).
        float cx = 0.0f;
        float cy = 18.0f;
        float R = 96.0f;
        float[] ax = {cx, cy - R};
        float[] bx = {cx - R * 0.9f, cy + R * 0.62f};
        float[] cxx = {cx + R * 0.9f, cy + R * 0.62f};
        // Outer triangle edges: a wide glow stroke under a thin bright one.
        float[][] e = {{ax[0], ax[1], cxx[0], cxx[1]}, {cxx[0], cxx[1], bx[0], bx[1]}, {bx[0], bx[1], ax[0], ax[1]}};
        for (float[] g : e) {
            b.line(g[0], g[1], g[2], g[3], 0.0f, 5.2f, ice, 0.62f);
            b.line(g[0], g[1], g[2], g[3], 6.0f, 1.0f, ice, 0.95f);
        }
        // Inner triangle, scaled towards the centre.
        float k = 0.8f;
        // Each corner is pulled towards (cx, cy) by k; for example, the apex becomes (0, 18 - 96 *
        // 0.8) = (0, -58.8).
        float[][] inner = {{cx + (ax[0] - cx) * k, cy + (ax[1] - cy) * k, cx + (cxx[0] - cx) * k,
                cy + (cxx[1] - cy) * k},
                {cx + (cxx[0] - cx) * k, cy + (cxx[1] - cy) * k, cx + (bx[0] - cx) * k, cy + (bx[1] - cy) * k},
                {cx + (bx[0] - cx) * k, cy + (bx[1] - cy) * k, cx + (ax[0] - cx) * k, cy + (ax[1] - cy) * k}};
        for (float[] g : inner) {
            b.line(g[0], g[1], g[2], g[3], 14.0f, 0.5f, muted, 0.42f);
        }
        // Faint fill: horizontal strips following the triangle's width.
        int rows = 13;
        for (int i = 0; i < rows; i++) {
            // The 155.52-unit height is split into 13 strips of about 11.96 each. The half-width
            // grows linearly from 0 at the apex to 86.4 at the base. Each stroke is 1.28 times the
            // strip height, so neighbouring strips overlap.
            float t0 = (float) i / rows;
            float t1 = (float) (i + 1) / rows;
            float yA = ax[1] + (bx[1] - ax[1]) * t0;
            float yB = ax[1] + (bx[1] - ax[1]) * t1;
            float hw0 = R * 0.9f * t0;
            float hw1 = R * 0.9f * t1;
            float ym = (yA + yB) * 0.5f;
            float hw = (hw0 + hw1) * 0.5f;
            b.line(cx - hw, ym, cx + hw, ym, 3.0f, (yB - yA) * 1.28f, ice, 0.085f);
        }
        // Two vent grilles sit at x = ±59.52 on the base line. Each has five rungs spaced 3.1
        // apart, and the middle rung (i == 2) uses warn.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            float bxp = cx + sgn * R * 0.62f;
            float byp = cy + R * 0.62f;
            for (int i = 0; i < 5; i++) {
                b.line(bxp - 7.0f, byp - 13.0f + i * 3.1f, bxp + 7.0f, byp - 13.0f + i * 3.1f, 7.0f, 1.5f,
                        i == 2 ? warn : ice, i == 2 ? 0.9f : 0.55f);
            }
        }
        b.line(ax[0], ax[1] - 6.0f, ax[0], ax[1] - 19.0f, 0.0f, 0.8f, muted, 0.5f);
        b.line(bx[0] - 6.0f, bx[1] + 5.0f, bx[0] - 17.0f, bx[1] + 12.0f, 0.0f, 0.8f, muted, 0.5f);
        b.line(cxx[0] + 6.0f, cxx[1] + 5.0f, cxx[0] + 17.0f, cxx[1] + 12.0f, 0.0f, 0.8f, muted, 0.5f);
        slab(b, -244.0f, -96.0f, -120.0f, -26.0f, 10.0f, ice, muted, 0.55f);
        // The lower panel grows from 96 to 128 units when readout(count) holds; the hatch at the
        // panel's foot moves down to match.
        slab(b, -262.0f, -14.0f, -104.0f, readout(count) ? 128.0f : 96.0f, 0.0f, ice, muted, 0.7f);
        for (int i = 0; i < count; i++) {
            float y = infoY("trace", i, count);
            b.line(-254.0f, y + 13.0f, -114.0f, y + 13.0f, 0.0f, 0.35f, muted, 0.34f);
            b.line(-150.0f, y - 7.0f, -150.0f, y + 13.0f, 0.0f, 0.3f, muted, 0.22f);
            b.line(-258.0f, y + 3.0f, -256.0f, y + 3.0f, 0.0f, 2.2f, ice, 0.55f);
        }
        // Bar graph from the second half of the trace.
        if (trace != null && trace.length >= 32) {
            for (int i = 0; i < 18; i++) {
                // Reads from the midpoint and wraps within the second half. With 32 samples the
                // indices run 16..31, then 16 and 17. The floor of 0.05 keeps every bar visible,
                // and every fifth bar (i = 4, 9, 14) is drawn in warn.
                float v = Math.max(0.05f, Math.min(1.0f, trace[trace.length / 2 + i % (trace.length / 2)]));
                float x = -236.0f + i * 6.2f;
                b.line(x, -34.0f, x, -34.0f - 46.0f * v, 10.0f, 3.4f, i % 5 == 4 ? warn : ice,
                        i % 5 == 4 ? 0.85f : 0.45f);
            }
            b.line(-238.0f, -33.0f, -122.0f, -33.0f, 10.0f, 0.45f, muted, 0.5f);
        }
        trace90(b, -104.0f, -70.0f, -46.0f, -70.0f, ice, muted, 10.0f);
        trace90(b, -104.0f, 40.0f, -62.0f, 74.0f, ice, muted, 4.0f);
        trace90(b, 100.0f, -52.0f, 148.0f, -52.0f, ice, muted, 2.0f);
        trace90(b, 100.0f, 86.0f, 144.0f, 116.0f, ice, muted, 2.0f);
        b.line(152.0f, -100.0f, 152.0f, 140.0f, 0.0f, 0.45f, muted, 0.36f);
        b.line(152.0f, -100.0f, 118.0f, -100.0f, 0.0f, 0.45f, muted, 0.36f);
        hatch(b, -238.0f, readout(count) ? 146.0f : 116.0f, ice);
        hatch(b, 120.0f, -118.0f, ice);
        hatch(b, 60.0f, 150.0f, ice);
        // Two small inverted triangle markers.
        for (int i = 0; i < 2; i++) {
            float vx = i == 0 ? -232.0f : 44.0f;
            float vy = i == 0 ? -128.0f : 158.0f;
            float vr = 11.0f;
            b.line(vx - vr, vy - vr * 0.86f, vx + vr, vy - vr * 0.86f, 4.0f, 0.8f, ice, 0.7f);
            b.line(vx + vr, vy - vr * 0.86f, vx, vy + vr, 4.0f, 0.8f, ice, 0.7f);
            b.line(vx, vy + vr, vx - vr, vy - vr * 0.86f, 4.0f, 0.8f, ice, 0.7f);
        }
        b.origin(-292.0f, 150.0f);
        // Ring about the corner mark at (-292, 150); the crosshair strokes below are centred on
        // the same point.
        b.band(9.4f, 10.4f, 0.0f, 360.0f, 4.0f, ice, 0.62f);
        b.origin(0.0f, 0.0f);
        b.line(-298.0f, 150.0f, -286.0f, 150.0f, 4.0f, 0.6f, ice, 0.55f);
        b.line(-292.0f, 144.0f, -292.0f, 156.0f, 4.0f, 0.6f, ice, 0.55f);
        b.line(-274.0f, 176.0f, -150.0f, 176.0f, 4.0f, 0.55f, muted, 0.45f);
        b.line(-224.0f, 176.0f, -217.0f, 171.0f, 4.0f, 0.7f, ice, 0.75f);
        b.line(-217.0f, 171.0f, -210.0f, 176.0f, 4.0f, 0.7f, ice, 0.75f);
        b.line(-210.0f, 176.0f, -217.0f, 181.0f, 4.0f, 0.7f, ice, 0.75f);
        b.line(-217.0f, 181.0f, -224.0f, 176.0f, 4.0f, 0.7f, ice, 0.75f);
        // Four segmented vertical meters.
        if (meters != null && meters.length >= 4) {
            for (int i = 0; i < 4; i++) {
                // Columns sit at x = 98, 109, 120, 131. Each has 12 segments rising 7 units apart
                // from y = 54. The lit count is round(v * 12), so v = 0.5 lights 6.
                float x = 98 + i * 11;
                float v = Math.max(0.0f, Math.min(1.0f, meters[i]));
                b.line(x, 54.0f, x, -30.0f, 2.0f, 0.8f, muted, 0.2f);
                for (int t = 0; t < 12; t++) {
                    float y = 54.0f - t * 7.0f;
                    boolean on = t < Math.round(v * 12.0f);
                    b.line(x - 3.0f, y, x + 3.0f, y, 2.0f, 2.0f, on ? tint(v, ice, warn, crit) : muted,
                            on ? 0.8f : 0.14f);
                }
            }
        }
        return b.build();
    }

    /** Outlined panel with two clipped corners and a faint inner edge. */
    private static void slab(Builder b, float x0, float y0, float x1, float y1, float z, int ice, int muted, float a) {
        // c is the corner cut. The top-right and bottom-left corners are bevelled, and three
        // fainter lines sit 9 units deeper, inset along the top, bottom and left edges.
        float c = 14.0f;
        b.line(x0, y0, x1 - c, y0, z, 0.9f, ice, a);
        b.line(x1 - c, y0, x1, y0 + c, z, 0.9f, ice, a);
        b.line(x1, y0 + c, x1, y1, z, 0.9f, ice, a);
        b.line(x1, y1, x0 + c, y1, z, 0.9f, ice, a);
        b.line(x0 + c, y1, x0, y1 - c, z, 0.9f, ice, a);
        b.line(x0, y1 - c, x0, y0, z, 0.9f, ice, a);
        b.line(x0 + 3.0f, y0 + 4.0f, x1 - c - 1.0f, y0 + 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
        b.line(x0 + 3.0f, y1 - 4.0f, x0 + c + 1.0f, y1 - 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
        b.line(x0 + 3.0f, y0 + 4.0f, x0 + 3.0f, y1 - 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
    }

    /** Right-angled circuit trace with a ring at each end. */
    private static void trace90(Builder b, float x0, float y0, float x1, float y1, int ice, int muted, float z) {
        // The elbow is at the horizontal midpoint. For (-104, -70) to (-46, -70), mx = -75, and
        // the vertical leg has zero length because the y values match.
        float mx = (x0 + x1) * 0.5f;
        b.line(x0, y0, mx, y0, z, 0.55f, ice, 0.55f);
        b.line(mx, y0, mx, y1, z, 0.55f, ice, 0.55f);
        b.line(mx, y1, x1, y1, z, 0.55f, ice, 0.55f);
        b.origin(x0, y0);
        b.band(2.6f, 3.4f, 0.0f, 360.0f, z, muted, 0.55f);
        b.origin(x1, y1);
        b.band(2.6f, 3.4f, 0.0f, 360.0f, z, ice, 0.7f);
        b.origin(0.0f, 0.0f);
    }

    /** Four slanted hatch strokes. */
    private static void hatch(Builder b, float x, float y, int ice) {
        for (int i = 0; i < 4; i++) {
            // Strokes start 7 apart, and each runs 9 across and 13 up.
            b.line(x + i * 7, y, x + i * 7 + 9.0f, y - 13.0f, 0.0f, 2.6f, ice, 0.72f);
        }
    }

    /**
     * Nanite panel made almost entirely of cube3 glyphs. It needs at least 4 meters and 24 trace
     * samples for those sections. A negative speed01 hides the needle.
     */
    private static HoloPanelMesh.Mesh nanite(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
            int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        armourBay(b, "nano", ratios, ice, muted, rim, warn, crit);
        if (count > 0) {
            bodyFrame(b, "nano", ice, warn);
        }
        // Arc field of small cubes, raised and denser towards the top.
        for (int row = 0; row < 9; row++) {
            // Nine rows with radius 98 to 147.6 and 58 to 82 columns, so cols - 1 is never zero.
            // The wave cos²(deg) is 1 at 0° and about 0.06 at ±104°, so the centre is raised and
            // brightest. Rows 0, 4 and 8 use larger ice cubes; the first and last rows and the odd
            // columns are dimmer.
            float r = 98.0f + row * 6.2f;
            int cols = Math.round(58 + row * 3);
            for (int col = 0; col < cols; col++) {
                float t = (float) col / (cols - 1);
                float deg = -104.0f + t * 208.0f;
                float wave = (float) Math.cos(Math.toRadians(deg)) * (float) Math.cos(Math.toRadians(deg));
                float z = -16.0f + 34.0f * wave + row * 1.1f;
                float dens = 0.16f + 0.58f * wave;
                float a = dens * (row != 0 && row != 8 ? 1.0f : 0.55f) * (col % 2 == 0 ? 1.0f : 0.62f);
                cube3(b, polarX(r, deg), polarY(r, deg), z, row % 4 == 0 ? 1.9f : 1.5f, row % 4 == 0 ? ice : muted, a);
            }
        }
        // Four horizontal cube meters.
        if (meters != null && meters.length >= 4) {
            for (int m = 0; m < 4; m++) {
                // Meters sit at y = -54, -39, -24 and -9. Each has 26 cells in three layers, each
                // layer 3.1 lower and 4 deeper. Lit cell alpha falls from 0.9 to 0.76 to 0.62 by
                // layer.
                float y = -54.0f + m * 15.0f;
                float v = Math.max(0.0f, Math.min(1.0f, meters[m]));
                int col = tint(v, ice, warn, crit);
                for (int i = 0; i < 26; i++) {
                    boolean on = i < Math.round(v * 26.0f);
                    for (int j = 0; j < 3; j++) {
                        float z = -6.0f + j * 4.0f;
                        cube3(b, -190.0f + i * 4.4f, y + j * 3.1f, z, on ? 2.0f : 1.3f, on ? col : muted,
                                on ? 0.9f - j * 0.14f : 0.11f);
                    }
                }
                for (int j = 0; j < 3; j++) {
                    cube3(b, -198.0f, y + j * 3.1f, -6.0f + j * 4.0f, 1.6f, ice, 0.5f);
                }
            }
        }
        // Trace as stacked cube columns over a baseline.
        if (trace != null && trace.length >= 24) {
            for (int i = 0; i < 24; i++) {
                float v = Math.max(0.0f, Math.min(1.0f, trace[i]));
                // Each column holds 1 to 8 cubes; for example, v = 0.5 gives 1 + round(3.5) = 5.
                // Alpha rises along the column from 0.28 towards 0.8.
                int n = 1 + Math.round(v * 7.0f);
                for (int j = 0; j < n; j++) {
                    cube3(b, -176.0f + i * 5.0f, 132.0f - j * 4.2f, -3.0f - j * 2.2f, 1.6f, ice,
                            0.28f + 0.52f * ((float) j / n));
                }
            }
            for (int i = 0; i < 24; i++) {
                cube3(b, -176.0f + i * 5.0f, 137.0f, -1.0f, 1.3f, muted, 0.22f);
            }
        }
        // Info rows: the 1-based row index shown as four binary cubes.
        for (int i = 0; i < count; i++) {
            float y = infoY("nano", i, count);
            for (int c = 0; c < 4; c++) {
                for (int j = 0; j < 2; j++) {
                    // Parsed as ((i + 1) >> (3 - c)) & 1, so c = 0 is the high bit. Row i = 4
                    // shows 5 = 0101, which lights c = 1 and c = 3. Only the low four bits appear,
                    // so row 16 shows 0000.
                    boolean on = (i + 1 >> 3 - c & 1) != 0;
                    cube3(b, -204.0f + c * 3.4f, y + j * 3.2f, -2.0f + j * 3.0f, on ? 1.8f : 1.2f, on ? ice : muted,
                            on ? 0.8f : 0.18f);
                }
            }
        }
        // Speed needle across the arc field.
        if (speed01 >= 0.0f) {
            // Uses the same radius and z formulas as the arc field, so the needle cubes sit on the
            // field. A speed01 of 0.5 places the needle at 0°.
            float deg = -104.0f + 208.0f * Math.max(0.0f, Math.min(1.0f, speed01));
            for (int row = 0; row < 9; row++) {
                float r = 98.0f + row * 6.2f;
                float wave = (float) Math.cos(Math.toRadians(deg)) * (float) Math.cos(Math.toRadians(deg));
                cube3(b, polarX(r, deg), polarY(r, deg), -16.0f + 34.0f * wave + row * 1.1f, 2.6f, ice, 0.92f);
            }
        }
        float hr = 150.0f;
        // Six 60° segments starting at -120°. Skipping i = 2 and 3 leaves the arc from 0° to 120°
        // open.
        for (int i = 0; i < 6; i++) {
            if (i != 2 && i != 3) {
                float a0 = -120 + i * 60;
                float a1 = a0 + 60.0f;
                b.line(polarX(hr, a0), polarY(hr, a0), polarX(hr, a1), polarY(hr, a1), 28.0f, 0.5f, muted, 0.22f);
            }
        }
        // Threat level: three cube blocks.
        for (int i = 0; i < 3; i++) {
            // Three 3×3 cube blocks at x = -30, -4 and 22; block i lights when i < threat. Lit
            // blocks use crit when threat >= 3, otherwise warn. A threat of 0 or below leaves all
            // three muted.
            boolean on = i < threat;
            for (int c = 0; c < 3; c++) {
                for (int j = 0; j < 3; j++) {
                    cube3(b, -30 + i * 26 + c * 3.4f, -136.0f + j * 3.2f, -2.0f + j * 3.0f, on ? 2.0f : 1.2f,
                            on ? threat >= 3 ? crit : warn : muted, on ? 0.88f : 0.14f);
                }
            }
        }
        return b.build();
    }

    /** Pseudo-3D cube from a front face, an offset back face and two side strokes. */
    private static void cube(Builder b, float x, float y, float z, float s, float d, int color, float alpha) {
        // A depth d of 0 or below falls back to the size s. The back face is shifted by off across
        // and 0.55 * off up and pushed t deeper. For s = 2 and d = 2.3, the offset is (0.68,
        // -0.374) at z + 2.3.
        float t = d <= 0.0f ? s : d;
        float off = s * 0.34f;
        float a = Math.max(0.0f, Math.min(1.0f, alpha));
        b.line(x - s * 0.5f, y, x + s * 0.5f, y, z, s, color, a);
        b.line(x - s * 0.5f + off, y - off * 0.55f, x + s * 0.5f + off, y - off * 0.55f, z + t, s * 0.86f, color,
                a * 0.42f);
        b.line(x + s * 0.5f, y, x + s * 0.5f + off, y - off * 0.55f, z + t * 0.5f, s * 0.34f, color, a * 0.62f);
        b.line(x - s * 0.5f, y, x - s * 0.5f + off, y - off * 0.55f, z + t * 0.5f, s * 0.34f, color, a * 0.3f);
    }

    private static void cube3(Builder b, float x, float y, float z, float size, int color, float alpha) {
        // Depth is 1.15 times the size; for example, size 2 gives depth 2.3.
        cube(b, x, y, z, size, size * 1.15f, color, alpha);
    }

    private static void dot(Builder b, float x, float y, float z, float size, int color, float alpha) {
        // One stroke that is size long and size wide, with alpha clamped to 0..1 as in cube.
        b.line(x - size * 0.5f, y, x + size * 0.5f, y, z, size, color, Math.max(0.0f, Math.min(1.0f, alpha)));
    }

    /*
     * Builds holographic panel meshes by feeding a fresh Builder, made from a Style, with arcs, bands,
     * lines, dots and films, then returning b.build(). analysis draws a scan face: tick combs with
     * meter needles, a nested shield, chevrons, row rails, a dot field, threat pips and a trace arc.
     * relay draws a ring face in stages, from the bare outer rings up to the full set of panels. It
     * reads the shared static RELAY_* outline tables, and the optional arrays (meters, trace, ratios)
     * are drawn only when they are long enough. Every value is clamped to 0..1 before it becomes a
     * length, a count or an angle.
     */

    private static HoloPanelMesh.Mesh analysis(Style s, int count, float[] ratios, int ice, int muted, int rim,
                                               int warn, int crit, float[] meters, float[] trace, float speed01,
                                               int threat, int mode) {
        Builder b = new Builder(s);
        armourBay(b, "scan", ratios, ice, muted, rim, warn, crit);
        if (count > 0) {
            bodyFrame(b, "scan", ice, crit);
        }
        // amber is the crit colour, so in the meter fills below both values under 0.25 and values
        // at 0.5 or above get crit, and only the 0.25..0.5 band gets warn (pale).
        int amber = crit;
        int pale = warn;
        // Four tick combs sweeping -108..108 degrees, each on its own depth layer.
        float[] combR = {62f, 86f, 112f, 138f};
        int[] combN = {132, 192, 248, 304};
        float[] combZ = {22f, 12f, 2f, -8f};
        for (int c = 0; c < 4; c++) {
            float r = combR[c];
            int n = combN[c];
            float len = c == 0 ? 5.5f : c == 1 ? 7f : c == 2 ? 5f : 3.4f;
            for (int i = 0; i < n; i++) {
                // Step is 216/n degrees and i stops at n-1, so the last tick falls short of +108:
                // with n=132 it lands at about 106.4. Every twelfth tick is major, longer by a
                // factor of 1.7, giving 11 majors on the first comb.
                float deg = -108f + i * 216f / n;
                boolean major = i % 12 == 0;
                b.radial(r, r + (major ? len * 1.7f : len), deg, combZ[c], major ? 0.6f : 0.34f,
                        c % 2 == 0 ? amber : ice, major ? 0.72f : c == 3 ? 0.2f : 0.34f);
            }
            b.band(r - 0.3f, r + 0.2f, -108f, 108f, combZ[c], muted, 0.16f);
        }
        // Meter fills ride just inside each comb, with a needle at the current value.
        if (meters != null && meters.length >= 4) {
            for (int m = 0; m < 4; m++) {
                float r = combR[m];
                float v = Math.max(0f, Math.min(1f, meters[m]));
                // The fill always uses a 48-step scale of 208/48 ≈ 4.33 degrees per tick. v=0.5
                // gives 24 ticks from -104 to about -4.3, and the needle below sits at
                // -104+208*0.5 = 0 degrees.
                int n = Math.round(48f * v);
                for (int i = 0; i < n; i++) {
                    float deg = -104f + i * 208f / 48f;
                    b.radial(r - 4.6f, r - 1.2f, deg, combZ[m], 0.7f, v < 0.25f ? crit : v < 0.5f ? pale : amber, 0.82f);
                }
                b.radial(r - 6.4f, r - 0.6f, -104f + 208f * v, combZ[m], 1.4f, amber, 0.92f);
            }
        }
        // Nested shield outlines, the innermost one highlighted.
        for (int k = 0; k < 3; k++) {
            // The three shields are 34x30 at z -14, 25x22 at z -7 and 16x14 at z 0. Alphas are
            // 0.55, 0.43, then 0.95 for the amber inner one. Each outline has seven segments: a
            // flat top with 6-unit corner cuts, and sides narrowing to a tip at (0, h).
            float w = 34f - k * 9f;
            float h = 30f - k * 8f;
            float z = -14f + k * 7f;
            float a = k == 2 ? 0.95f : 0.55f - k * 0.12f;
            int col = k == 2 ? amber : ice;
            float lw = k == 2 ? 1.8f : 1f;
            b.line(-w + 6f, -h, w - 6f, -h, z, lw, col, a);
            b.line(w - 6f, -h, w, -h + 6f, z, lw, col, a);
            b.line(w, -h + 6f, w * 0.3f, h * 0.72f, z, lw, col, a);
            b.line(w * 0.3f, h * 0.72f, 0f, h, z, lw, col, a);
            b.line(0f, h, -w * 0.3f, h * 0.72f, z, lw, col, a);
            b.line(-w * 0.3f, h * 0.72f, -w, -h + 6f, z, lw, col, a);
            b.line(-w, -h + 6f, -w + 6f, -h, z, lw, col, a);
        }
        // Chevrons above and below the shield.
        for (int i = 0; i < 4; i++) {
            // The upper chevrons sit at y -52, -61, -70 and -79 with their apex toward negative y.
            // Alpha falls 0.78, 0.61, 0.44, 0.27, and only the first is amber.
            float y = -52f - i * 9f;
            float a = 0.78f - i * 0.17f;
            b.line(-9f, y + 5f, 0f, y, -10f, 1.1f, i == 0 ? amber : ice, a);
            b.line(0f, y, 9f, y + 5f, -10f, 1.1f, i == 0 ? amber : ice, a);
        }
        for (int i = 0; i < 2; i++) {
            // The two lower chevrons point the other way, apex at y+4, with alpha 0.5 then 0.3.
            float y = 54f + i * 9f;
            b.line(-7f, y, 0f, y + 4f, -10f, 0.9f, ice, 0.5f - i * 0.2f);
            b.line(0f, y + 4f, 7f, y, -10f, 0.9f, ice, 0.5f - i * 0.2f);
        }
        // Segmented rail under each info row.
        for (int i = 0; i < count; i++) {
            float y = infoY("scan", i, count);
            float x = infoX("scan", y);
            float w = infoWidth("scan", y);
            // Each row's rail ends 2.2 units further left than the one before, so lower rows get
            // shorter rails and shorter quarter segments. A segment is hot where (i+j)%3==0, e.g.
            // segments 0 and 3 on row 0.
            float rx = x + w / 2f - i * 2.2f;
            b.line(x - w / 2f, y + 13f, rx, y + 13f, 6f, 0.4f, muted, 0.26f);
            float seg = (rx - (x - w / 2f)) / 4f;
            for (int j = 0; j < 4; j++) {
                boolean hot = (i + j) % 3 == 0;
                float sx = x - w / 2f + j * seg;
                b.line(sx, y + 13f, sx + seg * (hot ? 0.52f : 0.3f), y + 13f, 6f, 2f, hot ? amber : ice,
                        hot ? 0.72f : 0.34f);
            }
            b.line(x - w / 2f - 4.5f, y + 13f, x - w / 2f - 1f, y + 13f, 6f, 1.8f, ice, 0.62f);
            b.line(rx, y + 13f, rx + 4f, y + 9f, 6f, 0.42f, muted, 0.3f);
        }
        // Hash-dithered dot field, kept clear of an elliptical area around the centre.
        for (int gy = 0; gy < 13; gy++) {
            for (int gx = 0; gx < 15; gx++) {
                int id = gy * 15 + gx;
                // The cell id is multiplied by a fixed odd constant and the cell is kept when the
                // low three bits are 0..2. That keeps about 3 of every 8 cells, and the pattern is
                // the same on every build.
                if ((id * 2654435761L & 7L) <= 2L) {
                    float x = -244f + gx * 19f;
                    float y = -150f + gy * 25f;
                    // 3364 is 58 squared, so the empty area reaches 58 units vertically and about
                    // 58/√0.55 ≈ 78 units horizontally.
                    if (!(x * x * 0.55f + y * y < 3364f)) {
                        boolean warmDot = (id & 3) == 0;
                        // Depth is 18 + (id*37)%9, spreading the dots over z 18..26. Every fourth
                        // id, where id&3==0, gets a larger, brighter amber dot.
                        dot(b, x, y, 18 + id * 37 % 9, warmDot ? 2.2f : 1.4f, warmDot ? amber : ice,
                                warmDot ? 0.58f : 0.26f);
                    }
                }
            }
        }
        b.line(-252f, -118f, -96f, -118f, 26f, 0.5f, amber, 0.46f);
        dot(b, -252f, -118f, 26f, 3.2f, amber, 0.85f);
        b.line(-238f, 150f, -118f, 150f, 26f, 0.5f, amber, 0.36f);
        dot(b, -238f, 150f, 26f, 2.8f, amber, 0.7f);
        b.line(150f, -92f, 150f, 74f, 26f, 0.5f, ice, 0.26f);
        dot(b, 150f, -92f, 26f, 2.4f, ice, 0.55f);
        // Three threat pips, lit up to the threat level.
        for (int i = 0; i < 3; i++) {
            // threat counts lit pips: 0 or below lights none, and 3 or above lights all three at
            // cy -52, -18 and 16.
            boolean on = i < threat;
            float cx = 112f;
            float cy = -52f + i * 34f;
            // The pip's band and triangle are written around its centre (112, cy). The origin goes
            // back to (0, 0) right after, so the trace dots below are not drawn relative to the
            // last pip.
            b.origin(cx, cy);
            b.band(8.4f, 9.4f, 0f, 360f, -4f, on ? amber : muted, on ? 0.9f : 0.18f);
            b.line(-4.4f, 2.6f, 0f, -4.2f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.line(0f, -4.2f, 4.4f, 2.6f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.line(4.4f, 2.6f, -4.4f, 2.6f, -4f, 0.9f, on ? amber : muted, on ? 0.85f : 0.14f);
            b.origin(0f, 0f);
        }
        // Trace samples plotted as dots on an outer arc, pushed outward by their value.
        if (trace != null && trace.length >= 24) {
            for (int i = 0; i < 24; i++) {
                float v = Math.max(0f, Math.min(1f, trace[i]));
                float deg = -100f + i * 200f / 24f;
                float r = 150f + 14f * v;
                dot(b, polarX(r, deg), polarY(r, deg), -12f, 1.8f, v > 0.6f ? amber : ice, 0.24f + 0.52f * v);
            }
        }
        return b.build();
    }

    // Fan sectors: start angle, end angle, inner radius, outer radius.
    public static final float[][] RELAY_FANS = {{-126f, -52f, 56f, 182f}, {166f, 202f, 52f, 192f},
            {90f, 158f, 58f, 172f}};
    /**
     * Filled during class initialisation: 12 points, 24 floats, that relayTopPanel walks as a
     * closed outline.
     */
    static final float[] RELAY_BUST = relayBustPoly();
    /**
     * Seven points making a closed plate. Edge 5, from (-80,10) to (-190,14), is the one relayWarm
     * lines with a tilted tick scale.
     */
    static final float[] RELAY_WARM = {-178f, -96f, -112f, -82f, -68f, -54f, -52f, -24f, -53f, 6f,
            -80f, 10f, -190f, 14f};
    // Right panel outline as x, y pairs.
    public static final float[] RELAY_TILT = {60f, -98f, 136f, -124f, 178f, -88f, 146f, 52f, 122f,
            62f, 64f, 50f, 47f, 29f, 54f, -14f, 50f, -36f};
    // Armour panel outline as x, y pairs.
    public static final float[] RELAY_ARMOUR = {34f, 52f, 44f, 46f, 150f, 38f, 160f, 54f, 156f,
            150f, 130f, 158f, 32f, 154f, 20f, 128f, 20f, 66f};
    // Anchors of the four armour ratio bars (bars start 3 right and 7 below each anchor).
    /**
     * Fixed x, y and angle seats for the first four relay armour slots. armourSeat hands out clones
     * of these rows, so a caller that edits its result leaves this table unchanged.
     */
    static final float[][] RELAY_ARMOUR_SEATS = {{56f, 78f, 0f}, {116f, 74f, 0f}, {50f, 126f, 0f},
            {110f, 122f, 0f}};
    private static final float RELAY_GLASS = 0.07f;

    /** Four fixed corner points followed by eight points on an arc of radius 56 from -52 to -126 degrees. */
    private static float[] relayBustPoly() {
        float[] base = {-97f, -160f, 70f, -180f, 66f, -84f, 38f, -48f};
        float[] xy = new float[base.length + 16];
        System.arraycopy(base, 0, xy, 0, base.length);
        for (int i = 0; i < 8; i++) {
            // Dividing by 7 over i=0..7 puts the first arc point at exactly -52 and the last at
            // exactly -126.
            float a = -52f - 74f * i / 7f;
            xy[base.length + 2 * i] = polarX(56f, a);
            xy[base.length + 2 * i + 1] = polarY(56f, a);
        }
        return xy;
    }

    private static HoloPanelMesh.Mesh radial(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
                                             int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        // A negative count chooses stage 2 and any other count chooses stage 0. The count itself
        // is not passed on.
        return relay(count < 0 ? 2 : 0, s, ratios, ice, muted, rim, warn, crit, meters, trace, speed01, threat, mode);
    }

    public static HoloPanelMesh.Mesh relay(int stage, Style s, float[] ratios, int ice, int muted, int rim, int warn,
                                           int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        int wh = relayMix(ice, 16777215, 0.78f);
        int gr = muted;
        int am = warn;
        int rd = crit;
        // An armour card is drawn only for a non-null, non-empty ratios array.
        boolean card = ratios != null && ratios.length > 0;
        // Stage 0 draws only two faint rings. Stage 1 adds the outer rings, the ring of dots,
        // amber dashes and the icon curves. Stage 2 and above swap the tab for the four data
        // panels.
        if (stage == 0) {
            b.arc(242.7f, 243.3f, -180f, 180f, 18f, gr, 0.22f);
            b.arc(236f, 236.6f, -180f, 180f, 14f, gr, 0.24f);
        } else {
            relayOuter(b, wh, gr, am);
        }
        if (stage >= 2) {
            relayTopPanel(b, wh, gr, ice);
            relayWarm(b, wh, gr, am, meters, trace);
            relayRight(b, wh, gr, am, rd, ice, meters);
            relayChart(b, wh, gr, am, rd, threat);
        } else {
            relayTab(b, wh, gr);
        }
        if (card) {
            relayArmour(b, wh, gr, am, rd, ice, ratios);
        }
        if (stage == 1) {
            b.arc(149.7f, 150.3f, -180f, 180f, 9f, wh, 0.22f);
            // Twelve dots at 15, 45, …, 345 degrees, placed halfway between the 30-degree marks.
            for (int i = 0; i < 12; i++) {
                dot(b, polarX(150f, i * 30f + 15f), polarY(150f, i * 30f + 15f), 9f, 2f, wh, 0.8f);
            }
            // a runs -52, -46, …, 14, giving 12 amber dashes each 3.2 degrees wide.
            for (float a = -52f; a < 16f; a += 6f) {
                b.arc(186f, 187.3f, a, a + 3.2f, 8f, am, 0.58f);
            }
        }
        relayIcons(b, wh, gr, am, rd, threat);
        if (stage >= 1) {
            // Curves from each icon (angle, radius) in toward the hub ring.
            float[][] ic = {{-139f, 78f}, {166f, 73.5f}, {136f, 77.6f}, {98f, 77.3f}};
            // Each curve starts at the icon (r, a), bends through radius (r+63)/2 at a+10 and ends
            // on radius 63 at a+22. The first goes from (78, -139) via (70.5, -129) to (63, -117).
            for (float[] c : ic) {
                float a = c[0];
                float r = c[1];
                relayCurve(b, polarX(r, a), polarY(r, a), polarX((r + 63f) / 2f, a + 10f),
                        polarY((r + 63f) / 2f, a + 10f), polarX(63f, a + 22f), polarY(63f, a + 22f), 4f,
                        0.45f, am, stage == 1 ? 0.62f : 0.48f);
            }
            relayTriangle(b, polarX(70f, 82f), polarY(70f, 82f), 6f, 4f, threat > 0 ? am : wh,
                    threat > 0 ? 0.9f : 0.55f);
        }
        relayHub(b, stage, wh, gr, am);
        return b.build();
    }

    private static void relayOuter(Builder b, int wh, int gr, int am) {
        glowArc(b, 198f, 0.45f, -180f, 180f, 19f, gr, 0.7f);
        glowArc(b, 232f, 0.5f, -180f, 180f, 19f, gr, 0.75f);
        glowArc(b, 240f, 1.1f, -180f, 180f, 18f, wh, 1f);
        glowArc(b, 251f, 0.4f, -180f, 180f, 18f, gr, 0.4f);
        b.arc(200f, 201f, -180f, 180f, 19f, wh, 0.35f);
        b.arc(229f, 230f, -180f, 180f, 19f, wh, 0.3f);
        b.arc(235.5f, 236.5f, -75f, -30f, 18f, wh, 0.6f);
        b.arc(225.5f, 226.5f, 100f, 160f, 19f, wh, 0.5f);
        // The seven spokes run from -80 to 85 degrees in 27.5-degree steps. Each pairs a wh
        // segment at 206..222 with an amber segment at 223.5..229.
        for (int i = 0; i < 7; i++) {
            float a = -80f + i * 27.5f;
            relayRadialGlow(b, 206f, 222f, a, 17f, 4.2f, wh, 0.92f);
            relayRadialGlow(b, 223.5f, 229f, a, 17f, 4.2f, am, 0.95f);
        }
    }

    private static void relayTopPanel(Builder b, int wh, int gr, int ice) {
        float[] xy = RELAY_BUST;
        relayPanel(b, xy, 10f, ice, 1L, wh, 0.9f, gr, 0.5f);
        glowLine(b, xy[2], xy[3], xy[4], xy[5], 10f, 0.6f, wh, 0.45f);
        // Ticks along the first edge, offset along its normal.
        float ex = xy[2] - xy[0];
        float ey = xy[3] - xy[1];
        float el = (float) Math.hypot(ex, ey);
        // (nx, ny) is the edge direction turned 90 degrees and scaled to unit length, so the ticks
        // start 3.6 units off the first edge and stay square to it. k=0..40 gives 41 ticks, and
        // every fifth is longer (5 against 2.4).
        float nx = -ey / el;
        float ny = ex / el;
        for (int k = 0; k <= 40; k++) {
            float t = k / 40f;
            float x = xy[0] + ex * t;
            float y = xy[1] + ey * t;
            float l = k % 5 == 0 ? 5f : 2.4f;
            b.wire(x + nx * 3.6f, y + ny * 3.6f, x + nx * (3.6f + l), y + ny * (3.6f + l), 9.8f, 0.4f, wh,
                    k % 5 == 0 ? 0.55f : 0.32f);
        }
        // Ticks along the closing edge, from the last point back to the first.
        int L = xy.length / 2 - 1;
        float lx = xy[0] - xy[2 * L];
        float ly = xy[1] - xy[2 * L + 1];
        float ll = (float) Math.hypot(lx, ly);
        float mx = -ly / ll;
        float my = lx / ll;
        for (int k = 1; k < 20; k++) {
            float t = k / 20f;
            float x = xy[2 * L] + lx * t;
            float y = xy[2 * L + 1] + ly * t;
            float l = k % 5 == 0 ? 4.5f : 2f;
            b.wire(x + mx * 3.6f, y + my * 3.6f, x + mx * (3.6f + l), y + my * (3.6f + l), 9.8f, 0.4f, wh,
                    k % 5 == 0 ? 0.5f : 0.28f);
        }
        glowLine(b, -42f, -158f, -31f, -158f, 9.6f, 0.6f, wh, 0.8f);
        glowLine(b, 31f, -158f, 42f, -158f, 9.6f, 0.6f, wh, 0.8f);
        b.arc(149.6f, 150.4f, -128f, -108f, 9.8f, wh, 0.25f);
        b.arc(149.6f, 150.4f, -72f, -56f, 9.8f, wh, 0.25f);
        for (int gx = 0; gx < 4; gx++) {
            for (int gy = 0; gy < 3; gy++) {
                dot(b, -84f + gx * 6f, -146f + gy * 6f, 9.8f, 0.9f, wh, 0.42f);
            }
        }
    }

    private static void relayWarm(Builder b, int wh, int gr, int am, float[] meters, float[] trace) {
        float[] xy = RELAY_WARM;
        // Layered films clipped from the left build a gradient across the plate.
        for (int k = 0; k < 6; k++) {
            // The six films use clip values 168, 146, 124, 102, 80 and 58. Where they overlap,
            // their 0.021 alphas add up, so overlap builds the gradient.
            b.film(relayClip(xy, -1f, 0f, 168f - k * 22f), 9.5f, am, 0.021000002f);
        }
        b.film(relayClip(xy, -1f, 0f, 140f), 9.4f, relayMix(am, wh, 0.45f), 0.035f);
        int hot = relayMix(am, wh, 0.35f);
        int dim = relayMix(am, gr, 0.5f);
        float[] in = relayInset(xy, 3f);
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            // j wraps to 0, so edge 6 closes the plate back to its first point. Edges 0 and 1 glow
            // hot, edge 5 glows amber, and the rest are dim wires. The 3-unit inset outline
            // follows the same choice.
            int j = (i + 1) % n;
            float ga = i <= 1 ? 0.9f : i == 5 ? 0.45f : 0f;
            if (ga > 0f) {
                glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 9f, i <= 1 ? 1.4f : 0.9f,
                        i <= 1 ? hot : am, ga);
            } else {
                b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 9f, 0.6f, dim, 0.6f);
            }
            b.wire(in[2 * i], in[2 * i + 1], in[2 * j], in[2 * j + 1], 9f, 0.45f, ga > 0f ? hot : dim,
                    ga > 0f ? ga * 0.7f : 0.35f);
        }
        for (float x = -170f; x <= -60f; x += 10f) {
            b.wire(x, -36f, x, 6f, 9.8f, 0.4f, am, 0.2f);
        }
        for (int k = 0; k <= 22; k++) {
            float x = -80f - 5f * k;
            // x steps from -80 to -190 while y rises from 10 to 14, tracing edge 5 of RELAY_WARM.
            // The 23 ticks sit 1.5 units above it, and every fifth is 4 units tall instead of 2.
            float y = 10f + 4f * (5f * k / 110f);
            b.wire(x, y - 1.5f, x, y - 1.5f - (k % 5 == 0 ? 4 : 2), 9.6f, 0.4f, am, k % 5 == 0 ? 0.5f : 0.3f);
        }
        // Bar chart of the most recent (up to 32) trace samples, newest on the right.
        if (trace != null && trace.length >= 1) {
            // o skips the older samples. For a 50-sample trace, m=32 and samples 18..49 are drawn,
            // the oldest at x = -118.9-31*1.875 ≈ -177.
            int m = Math.min(32, trace.length);
            int o = trace.length - m;
            for (int i = 0; i < m; i++) {
                float v = Math.max(0f, Math.min(1f, trace[o + i]));
                float x = -118.9f - (m - 1 - i) * 1.875f;
                // The 0.6 floor keeps zero-valued samples visible as stubs. Each bar is a wide
                // stroke at z 9.4 with a narrower, brighter core at 9.3, and the newest bar uses
                // wh.
                float h = Math.max(0.6f, 22f * v);
                b.wire(x, 7f, x, 7f - h, 9.4f, 1.3f, i == m - 1 ? wh : am, 1f);
                b.wire(x, 7f, x, 7f - h, 9.3f, 0.7f, relayMix(am, wh, i == m - 1 ? 1f : 0.4f), 1f);
            }
            glowLine(b, -180f, 7.9f, -116f, 7.9f, 9.4f, 0.45f, am, 0.8f);
        }
        // Twenty-cell fill bar for the second meter.
        if (meters != null && meters.length >= 2) {
            // Rounding to twenty cells: a meter of 0.33 gives 6.6, so 7 cells are lit. The cells
            // are 2.2 long at a 3-unit pitch from x -176, the last one ending at -116.8.
            int f = Math.round(20f * Math.max(0f, Math.min(1f, meters[1])));
            for (int i = 0; i < 20; i++) {
                float x = -176f + i * 3f;
                b.wire(x, -19f, x + 2.2f, -19f, 9.4f, 4f, am, i < f ? 1f : 0.25f);
                if (i < f) {
                    b.wire(x, -19f, x + 2.2f, -19f, 9.3f, 2.4f, relayMix(am, wh, 0.35f), 1f);
                }
            }
        }
    }

    /*
     * Draws a layered vector display by sending wire, arc, film, plate and origin calls to the Builder
     * it is given, around a hub centred on (0, 0). relayHub draws the rings at the centre, relayIcons
     * places glyphs around it, and the panel routines draw outlined plates further out from fixed
     * outlines. Each panel goes through relayPanel, which uses relayInset and relayNormal for its
     * inner line. glowLine, glowArc, thickGlow and relayRadialGlow fake a glow by stacking narrower,
     * brighter copies at small depth offsets. The only state shared between calls is the Builder's
     * origin, which relayIcons moves and then sets back to (0, 0).
     */

    // Right panel: outlined plate with two lit edges, a glowing top edge, a tick
    // ruler along one edge, a small dot grid and up to four meter bars.
    private static void relayRight(Builder b, int wh, int gr, int am, int rd, int ice, float[] meters) {
        float[] xy = RELAY_TILT;
        // Mask 0b110 sets bits 1 and 2, so the edges from point 1 to 2 and from point 2 to 3 glow.
        // The other seven edges of the nine-point outline are drawn dim.
        relayPanel(b, xy, 10.0f, ice, 0b110, wh, 0.90f, gr, 0.45f);
        // Puts a softer glow over edge 0, from (60, -98) to (136, -124), on top of its dim
        // outline.
        glowLine(b, xy[0], xy[1], xy[2], xy[3], 10.0f, 0.6f, wh, 0.4f);
        // The ruler runs along edge 2, from (178, -88) to (146, 52), so ex = -32 and ey = 140. The
        // unit normal (-ey, ex)/el is about (-0.975, -0.223), which points towards smaller x, into
        // the plate.
        float ex = xy[6] - xy[4];
        float ey = xy[7] - xy[5];
        float el = (float) Math.hypot(ex, ey);
        float nx = -ey / el;
        float ny = ex / el;
        // k runs from 1 to 14 over fifteenths of the edge, so no tick sits on either corner. Ticks
        // 5 and 10 are long (5 units) and brighter (0.55).
        for (int k = 1; k < 15; k++) {
            float t = k / 15.0f;
            float x = xy[4] + ex * t;
            float y = xy[5] + ey * t;
            float l = k % 5 == 0 ? 5.0f : 2.4f;
            b.wire(x + nx * 3.6f, y + ny * 3.6f, x + nx * (3.6f + l), y + ny * (3.6f + l), 9.8f, 0.4f, wh, k % 5 == 0 ? 0.55f : 0.32f);
        }
        // Fifteen dots in a 3 by 5 grid, at x 148, 154 and 160 and at y -70 to -46 in steps of 6.
        for (int gx = 0; gx < 3; gx++) {
            for (int gy = 0; gy < 5; gy++) {
                dot(b, 148.0f + gx * 6.0f, -70.0f + gy * 6.0f, 9.8f, 0.9f, wh, 0.42f);
            }
        }
        // Up to four stacked meter bars, values clamped to 0..1; the fourth is
        // tinted by its level.
        if (meters != null) {
            // A null array draws no bars, and entries past the fourth are ignored.
            for (int i = 0; i < Math.min(4, meters.length); i++) {
                float v = Math.max(0.0f, Math.min(1.0f, meters[i]));
                // Bars sit at y = 12, 18, 24 and 30.
                float y = 12.0f + 6.0f * i;
                // Bar 0 is white, bar 1 amber, bar 2 half way between them, and bar 3 takes its
                // colour from relayTint of its own value.
                int c = i == 0 ? wh : i == 1 ? am : i == 2 ? relayMix(wh, am, 0.5f) : relayTint(v, wh, am, rd);
                // The grey track always spans 74 units. The fill covers 74 * v, so v = 0.5 ends at
                // x = 103, and v = 0 shows only the track.
                b.wire(66.0f, y, 140.0f, y, 9.6f, 2.0f, gr, 0.22f);
                if (v > 0.0f) {
                    b.wire(66.0f, y, 66.0f + 74.0f * v, y, 9.4f, 2.0f, c, 0.85f);
                }
            }
        }
    }

    // Chart panel in the third fan sector: contour arcs, spokes and a triangle
    // marker coloured by threat level.
    private static void relayChart(Builder b, int wh, int gr, int am, int rd, int threat) {
        float[] f = RELAY_FANS[2];
        float[] xy = relayFan(f[0], f[1], f[2], f[3]);
        // With the sector {90, 158}, n = ceil(68 / 6) = ceil(11.33) = 12, and it is never less
        // than 2.
        int n = Math.max(2, (int) Math.ceil((f[1] - f[0]) / 6.0f));
        // (1L << n) - 1 sets the low n bits, so with n = 12 edges 0 to 11 glow. Any further edges
        // of the fan outline are drawn dim.
        relayPanel(b, xy, 10.0f, am, (1L << n) - 1, am, 0.85f, gr, 0.40f);
        for (float r : new float[]{122.0f, 142.0f, 162.0f}) {
            // Each contour is a 0.6-wide band kept 2 degrees inside the sector ends, running from
            // 92 to 156 degrees.
            b.arc(r - 0.3f, r + 0.3f, f[0] + 2.0f, f[1] - 2.0f, 9.8f, wh, 0.18f);
        }
        for (int k = 1; k <= 5; k++) {
            // Spokes fall at sixths of the span; for example k = 3 gives 90 + 68 * 3 / 6 = 124
            // degrees. They run from radius 64 to 168.
            float a = f[0] + (f[1] - f[0]) * k / 6.0f;
            b.wire(polarX(64.0f, a), polarY(64.0f, a), polarX(168.0f, a), polarY(168.0f, a), 9.8f, 0.4f, wh, 0.12f);
        }
        // Threat 2 or more is red, threat 1 is amber, and 0 or negative is white at 0.4 alpha.
        relayTriangle(b, polarX(125.0f, 145.0f), polarY(125.0f, 145.0f), 5.0f, 9.6f, threat >= 2 ? rd : threat > 0 ? am : wh, threat > 0 ? 0.9f : 0.4f);
    }

    // Armour panel: outlined plate with a cross divider and one ratio bar per seat.
    private static void relayArmour(Builder b, int wh, int gr, int am, int rd, int ice, float[] ratios) {
        float[] xy = RELAY_ARMOUR;
        // Mask 0b1010 lights edges 1 and 3, from (44, 46) to (150, 38) and from (160, 54) to (156,
        // 150).
        relayPanel(b, xy, 10.0f, ice, 0b1010, wh, 0.90f, gr, 0.45f);
        // xy[10..13] is edge 5, the bottom edge from (130, 158) to (32, 154).
        glowLine(b, xy[10], xy[11], xy[12], xy[13], 10.0f, 0.6f, wh, 0.4f);
        // A vertical divider at x = 84 and a horizontal one at y = 100 split the plate into the
        // four seat quadrants.
        b.wire(84.0f, 48.0f, 84.0f, 152.0f, 9.8f, 0.4f, gr, 0.30f);
        b.wire(24.0f, 100.0f, 156.0f, 100.0f, 9.8f, 0.4f, gr, 0.30f);
        // A negative ratio skips the seat; the fill is tinted by the ratio.
        for (int i = 0; i < Math.min(4, ratios.length); i++) {
            float[] as = RELAY_ARMOUR_SEATS[i];
            if (ratios[i] < 0.0f) {
                continue;
            }
            // Only the top needs a cap, because negative values were already skipped. A ratio of 0
            // shows only the track.
            float r = Math.min(1.0f, ratios[i]);
            // For the first seat {56, 78}, the 26-unit bar runs from (59, 85) to (85, 85).
            float x = as[0] + 3.0f;
            float y = as[1] + 7.0f;
            b.wire(x, y, x + 26.0f, y, 9.6f, 1.8f, gr, 0.25f);
            if (r > 0.0f) {
                // The length uses the capped r, but relayTint gets the raw ratio, which may be
                // above 1.
                b.wire(x, y, x + 26.0f * r, y, 9.4f, 1.8f, relayTint(ratios[i], wh, am, rd), 0.9f);
            }
        }
    }

    // Small tab panel above the hub with a rule running down towards it.
    private static void relayTab(Builder b, int wh, int gr) {
        float[] xy = {-36.0f, -167.0f, 36.0f, -167.0f, 36.0f, -150.0f, -36.0f, -150.0f};
        // Mask 0b0100 lights edge 2, from (36, -150) to (-36, -150), which is the edge facing the
        // hub.
        relayPanel(b, xy, 10.0f, wh, 0b0100, wh, 0.85f, gr, 0.40f);
        b.wire(0.0f, -150.0f, 0.0f, -64.0f, 10.0f, 0.5f, wh, 0.30f);
    }

    // Icons placed around the hub; each one is drawn around its own origin,
    // which is reset at the end.
    private static void relayIcons(Builder b, int wh, int gr, int am, int rd, int threat) {
        // Every icon shares depth z = 3. q scales each icon's local coordinates and is changed
        // before later icons (1.45, then 1.70, then 1.5).
        float z = 3.0f;
        float q = 1.45f;
        int amw = relayMix(wh, am, 0.35f);
        // Ringed globe.
        b.origin(polarX(100.0f, -139.0f), polarY(100.0f, -139.0f));
        glowArc(b, 10.40f * q, 0.7f, -180.0f, 180.0f, z, wh, 0.85f);
        relayEllipse(b, 0.0f, 0.0f, 10.0f * q, 3.2f * q, 0.0f, z, 0.50f, wh, 0.55f);
        relayEllipse(b, 0.0f, 0.0f, 3.6f * q, 10.0f * q, 0.0f, z, 0.50f, wh, 0.45f);
        relayEllipse(b, 0.0f, 0.0f, 13.5f * q, 4.2f * q, -22.0f, z, 0.45f, gr, 0.65f);
        dot(b, 0.0f, -10.0f * q, z, 2.0f, wh, 0.9f);
        // Waveform in a ring.
        b.origin(polarX(78.0f, -162.0f), polarY(78.0f, -162.0f));
        glowArc(b, 10.35f * q, 0.6f, -180.0f, 180.0f, z, amw, 0.7f);
        float[] wv = {-8.0f, 0.0f, -6.0f, -2.0f, -4.0f, 3.0f, -2.0f, -6.0f, 0.0f, 7.0f, 2.0f, -5.0f, 4.0f, 2.5f, 6.0f, -1.0f, 8.0f, 0.0f};
        // The condition i + 3 < length joins each point to the next, so nine points give eight
        // segments.
        for (int i = 0; i + 3 < wv.length; i += 2) {
            glowLine(b, wv[i] * q, wv[i + 1] * q, wv[i + 2] * q, wv[i + 3] * q, z, 0.6f, wh, 0.8f);
        }
        q = 1.70f;
        // Split ring with chevrons and a diamond.
        b.origin(polarX(100.0f, 166.0f), polarY(100.0f, 166.0f));
        // The two bands cover 200 to 340 and 20 to 160 degrees, which leaves gaps around 0 and 180
        // degrees.
        thickGlow(b, 10.0f * q, 12.0f * q, 200.0f, 340.0f, z, am, 0.90f);
        thickGlow(b, 10.0f * q, 12.0f * q, 20.0f, 160.0f, z, am, 0.90f);
        b.arc(13.6f * q, 14.1f * q, -30.0f, 30.0f, z, am, 0.45f);
        glowLine(b, -7.0f * q, 0.0f, 0.0f, 6.0f * q, z, 0.9f, wh, 0.85f);
        glowLine(b, 0.0f, 6.0f * q, 7.0f * q, 0.0f, z, 0.9f, wh, 0.85f);
        b.wire(-5.0f * q, 4.0f * q, 0.0f, 8.5f * q, z, 0.6f, wh, 0.55f);
        b.wire(0.0f, 8.5f * q, 5.0f * q, 4.0f * q, z, 0.6f, wh, 0.55f);
        b.plate(new float[]{0.0f, -7.5f * q, 3.0f * q, -4.0f * q, 0.0f, -0.5f * q, -3.0f * q, -4.0f * q}, z, 0.8f, am, 0.88f, am);
        // Star chart: linked dots in a broken ring, with a small circle beside them.
        float x4 = polarX(100.0f, 136.0f);
        float y4 = polarY(100.0f, 136.0f);
        b.origin(x4, y4);
        thickGlow(b, 10.0f * q, 11.4f * q, -60.0f, 120.0f, z, am, 0.88f);
        thickGlow(b, 10.0f * q, 11.4f * q, 150.0f, 280.0f, z, am, 0.50f);
        float[] st = {-6.0f, 4.0f, -2.0f, -1.0f, 3.0f, 2.0f, 6.0f, -5.0f, -4.0f, -6.0f};
        // Four links join the five stars in order, then each star gets a dot.
        for (int i = 0; i + 3 < st.length; i += 2) {
            b.wire(st[i] * q, st[i + 1] * q, st[i + 2] * q, st[i + 3] * q, z, 0.5f, wh, 0.62f);
        }
        for (int i = 0; i + 1 < st.length; i += 2) {
            dot(b, st[i] * q, st[i + 1] * q, z, 1.6f, wh, 0.88f);
        }
        b.origin(x4 + 4.0f * q, y4 - 3.0f * q);
        glowArc(b, 2.9f * q, 0.5f, -180.0f, 180.0f, z, wh, 0.75f);
        // Threat glyph: heavy ring around a focal dot, red at threat level 2 or
        // more, with radial pips.
        q = 1.5f;
        int c5 = threat >= 2 ? rd : am;
        b.origin(polarX(100.0f, 98.0f), polarY(100.0f, 98.0f));
        thickGlow(b, 7.0f * q, 8.10f * q, -180.0f, 180.0f, z, c5, 0.92f);
        glowArc(b, 3.45f * q, 0.5f, -180.0f, 180.0f, z, wh, 0.6f);
        dot(b, 0.0f, 0.0f, z, 2.2f, wh, 0.9f);
        for (int k = 0; k < 4; k++) {
            // Amber or red pips sit at 45, 135, 225 and 315 degrees, from radius 14.25 to 20.25.
            // Short white ticks sit on the four axes.
            relayRadialGlow(b, 9.5f * q, 13.5f * q, 45.0f + k * 90.0f, z, 1.2f, c5, 0.88f);
            b.wire(polarX(9.5f * q, k * 90.0f), polarY(9.5f * q, k * 90.0f), polarX(11.0f * q, k * 90.0f), polarY(11.0f * q, k * 90.0f), z, 0.6f, wh, 0.5f);
        }
        // Must come last, so the drawing that follows is back in hub coordinates.
        b.origin(0.0f, 0.0f);
    }

    /**
     * stage only changes two things: 0 adds the top marker and 2 dims the tick ring. Any other
     * value draws the same as stage 1.
     */
    private static void relayHub(Builder b, int stage, int wh, int gr, int am) {
        float R = 34.0f;
        // Two lid outlines: fixed points closed by an arc along radius R.
        float[] top = relayLid(new float[]{-0.78f * R, -0.64f * R, -0.29f * R, -0.42f * R,
                -0.02f * R, -0.42f * R, 0.47f * R, -0.82f * R}, R, -60.2f, -140.6f);
        float[] bot = relayLid(new float[]{-0.84f * R, 0.08f * R, 0.13f * R, 0.11f * R,
                0.53f * R, 0.64f * R}, R, 50.4f, 174.6f);
        // Centre bands and ring.
        b.filmBand(0.0f, 7.0f, -180.0f, 180.0f, 2.2f, wh, 0.30f);
        b.filmBand(0.0f, 4.0f, -180.0f, 180.0f, 2.2f, wh, 0.30f);
        glowArc(b, 7.5f, 0.8f, -180.0f, 180.0f, 1.0f, wh, 0.75f);
        // Lid outlines as closed loops.
        for (float[] xy : new float[][]{top, bot}) {
            int n = xy.length / 2;
            for (int i = 0; i < n; i++) {
                // j wraps to 0, so the last arc point joins back to the first fixed point and
                // closes the loop.
                int j = (i + 1) % n;
                glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 1.2f, 0.5f, wh, 0.7f);
            }
        }
        // Integer steps keep the float loop exact. This gives five ticks (-128 to -72), and the
        // next loop gives seven (64 to 166).
        for (float a = -128.0f; a <= -72.0f; a += 14.0f) {
            b.wire(polarX(0.84f * R, a), polarY(0.84f * R, a), polarX(0.96f * R, a), polarY(0.96f * R, a),
                    1.2f, 0.4f, am, 0.35f);
        }
        for (float a = 64.0f; a <= 166.0f; a += 17.0f) {
            b.wire(polarX(0.84f * R, a), polarY(0.84f * R, a), polarX(0.96f * R, a), polarY(0.96f * R, a),
                    1.2f, 0.4f, am, 0.35f);
        }
        // Border rings and partial arcs.
        glowArc(b, 34.0f, 0.7f, -180.0f, 180.0f, 1.0f, wh, 0.85f);
        glowArc(b, 39.0f, 0.7f, -180.0f, 180.0f, 1.0f, wh, 0.85f);
        glowArc(b, 35.2f, 0.6f, -165.0f, -55.0f, 1.0f, wh, 1.0f);
        glowArc(b, 36.6f, 0.4f, 20.0f, 150.0f, 1.0f, wh, 0.60f);
        b.arc(35.0f, 38.0f, -160.0f, -70.0f, 1.0f, wh, 0.5f);
        // Outer ring with four diagonal spokes joining it to the ring at 39.
        glowArc(b, 53.3f, 0.8f, -180.0f, 180.0f, 1.0f, wh, 0.9f);
        b.arc(40.0f, 41.0f, 200.0f, 300.0f, 1.0f, wh, 0.3f);
        for (int k = 0; k < 4; k++) {
            float a = 45.0f + 90.0f * k;
            glowLine(b, polarX(39.0f, a), polarY(39.0f, a), polarX(53.5f, a), polarY(53.5f, a), 1.0f, 0.7f, wh, 0.6f);
        }
        // Stage 0 adds a bright marker at the top.
        if (stage == 0) {
            glowLine(b, polarX(40.0f, -90.0f), polarY(40.0f, -90.0f), polarX(54.0f, -90.0f), polarY(54.0f, -90.0f), 1.0f, 2.0f, wh, 0.95f);
        }
        // Tick ring, dimmer at stage 2; every tenth tick is long.
        float ta = stage == 2 ? 0.30f : 0.75f;
        float tb = stage == 2 ? 0.20f : 0.48f;
        // There are 120 ticks, 3 degrees apart. Every tenth, one each 30 degrees, reaches 59.5 and
        // uses the brighter alpha ta.
        for (int i = 0; i < 120; i++) {
            float a = i * 3.0f;
            float r1 = i % 10 == 0 ? 59.5f : 57.4f;
            b.wire(polarX(55.0f, a), polarY(55.0f, a), polarX(r1, a), polarY(r1, a), 3.0f, 0.42f, am,
                    i % 10 == 0 ? ta : tb);
        }
        // Dotted ring.
        for (int i = 0; i < 72; i++) {
            float x = polarX(62.0f, i * 5.0f);
            float y = polarY(62.0f, i * 5.0f);
            // Each dot is a horizontal wire 0.9 long and 0.9 wide, so it is close to square.
            b.wire(x - 0.45f, y, x + 0.45f, y, 3.0f, 0.9f, am, 0.55f);
        }
        b.arc(67.0f, 68.2f, -150.0f, 32.0f, 4.0f, gr, 0.48f);
    }

    /** Appends 13 points on the circle of radius {@code R} between angles {@code a0}
     * and {@code a1} (ends excluded) to the given points. */
    private static float[] relayLid(float[] pts, float R, float a0, float a1) {
        int m = 13;
        float[] xy = new float[pts.length + 2 * m];
        System.arraycopy(pts, 0, xy, 0, pts.length);
        for (int k = 1; k <= m; k++) {
            // Dividing by m + 1 = 14 keeps both ends out. For -60.2 to -140.6 the step is about
            // -5.74, so the first point is at about -65.9.
            float a = a0 + (a1 - a0) * k / (m + 1);
            xy[pts.length + 2 * (k - 1)] = polarX(R, a);
            xy[pts.length + 2 * (k - 1) + 1] = polarY(R, a);
        }
        return xy;
    }

    /** Film panel: translucent fill, edge {@code i} glowing when bit {@code i} of
     * {@code mask} is set and dim otherwise, plus an inset line along each edge. */
    private static void relayPanel(Builder b, float[] xy, float z, int tint, long mask, int glow, float glowA, int dim, float dimA) {
        // The fill sits 0.5 in z past the outline and has alpha 0.07.
        b.film(xy, z + 0.5f, tint, 0.07f);
        int n = xy.length / 2;
        float[] in = relayInset(xy, 3.0f);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Bit i governs the edge from vertex i to vertex i + 1, and the last edge wraps to
            // vertex 0. Bits at or beyond n have no edge.
            boolean g = ((mask >>> i) & 1) != 0;
            if (g) {
                glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z, 2.0f, glow, glowA);
            } else {
                // A dim edge is three wires: a faint wide one at a quarter of dimA, the main line,
                // and a thin core mixed halfway to white.
                b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z + 0.2f, 2.2f, dim, dimA * 0.25f);
                b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z + 0.1f, 0.7f, dim, dimA);
                b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z, 0.35f, relayMix(dim, 0xFFFFFF, 0.5f), dimA);
            }
            // The inset line, 3 units inside, copies its edge's colour at 70% of that edge's
            // alpha.
            b.wire(in[2 * i], in[2 * i + 1], in[2 * j], in[2 * j + 1], z, 0.45f, g ? glow : dim, g ? glowA * 0.7f : dimA * 0.7f);
        }
    }

    /**
     * Five passes draw widths 6w, 2.4w, w, 0.7w and 0.35w with z offsets from 0.4 down to 0. Only
     * the two widest are faded, at 0.12 and 0.42 of a. For example, w = 2 gives 12, 4.8, 2, 1.4
     * and 0.7.
     */
    private static void glowLine(Builder b, float x, float y, float x2, float y2, float z, float w, int c, float a) {
        b.wire(x, y, x2, y2, z + 0.4f, w * 6.0f, c, a * 0.12f);
        b.wire(x, y, x2, y2, z + 0.3f, w * 2.4f, c, a * 0.42f);
        b.wire(x, y, x2, y2, z + 0.2f, w, c, a);
        b.wire(x, y, x2, y2, z + 0.1f, w * 0.7f, c, a);
        b.wire(x, y, x2, y2, z, w * 0.35f, relayMix(c, 0xFFFFFF, 0.6f), a);
    }

    /**
     * Matches glowLine, with half-widths 3w, 1.2w, 0.5w, 0.35w and 0.175w. The inner radius is
     * clamped at 0, so a small r cannot produce a negative radius.
     */
    private static void glowArc(Builder b, float r, float w, float a0, float a1, float z, int c, float a) {
        b.arc(Math.max(0.0f, r - w * 3.0f), r + w * 3.0f, a0, a1, z + 0.4f, c, a * 0.12f);
        b.arc(Math.max(0.0f, r - w * 1.2f), r + w * 1.2f, a0, a1, z + 0.3f, c, a * 0.42f);
        b.arc(Math.max(0.0f, r - w * 0.5f), r + w * 0.5f, a0, a1, z + 0.2f, c, a);
        b.arc(Math.max(0.0f, r - w * 0.35f), r + w * 0.35f, a0, a1, z + 0.1f, c, a);
        b.arc(Math.max(0.0f, r - w * 0.175f), r + w * 0.175f, a0, a1, z, relayMix(c, 0xFFFFFF, 0.6f), a);
    }

    /** Band between {@code r0} and {@code r1} with a soft halo around it and a
     * lighter line along its middle. */
    private static void thickGlow(Builder b, float r0, float r1, float a0, float a1, float z, int c, float a) {
        b.arc(Math.max(0.0f, r0 - 6.0f), r1 + 6.0f, a0, a1, z + 0.4f, c, a * 0.12f);
        b.arc(Math.max(0.0f, r0 - 2.5f), r1 + 2.5f, a0, a1, z + 0.3f, c, a * 0.30f);
        b.arc(r0, r1, a0, a1, z + 0.2f, c, a);
        b.arc(r0, r1, a0, a1, z + 0.1f, c, a);
        float m = (r0 + r1) / 2.0f;
        // The core is at most 0.6 thick on each side. For r0 = 17 and r1 = 20.4, 20% of 3.4 is
        // 0.68, which is capped, giving a core from 18.1 to 19.3.
        float h = Math.min(0.6f, (r1 - r0) * 0.2f);
        b.arc(m - h, m + h, a0, a1, z, relayMix(c, 0xFFFFFF, 0.55f), a);
    }

    /** A glowing segment along angle {@code a} from radius {@code r0} to {@code r1}. */
    private static void relayRadialGlow(Builder b, float r0, float r1, float a, float z, float w, int c, float al) {
        float x0 = polarX(r0, a);
        float y0 = polarY(r0, a);
        float x1 = polarX(r1, a);
        float y1 = polarY(r1, a);
        b.wire(x0, y0, x1, y1, z + 0.2f, w * 2.2f, c, al * 0.3f);
        b.wire(x0, y0, x1, y1, z + 0.1f, w, c, al);
        b.wire(x0, y0, x1, y1, z, w * 0.6f, relayMix(c, 0xFFFFFF, 0.4f), al);
    }

    /** Miter-based inset ring for relay film panels (winding auto-detected). */
    private static float[] relayInset(float[] xy, float d) {
        // Sums the shoelace terms (twice the signed area). sg flips the normals so the offset
        // always goes inward whatever the winding. A zero area gives sg = -1.
        int n = xy.length / 2;
        float area = 0.0f;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
        }
        float sg = area > 0.0f ? 1.0f : -1.0f;
        float[] o = new float[xy.length];
        for (int i = 0; i < n; i++) {
            // n1 is the normal of the incoming edge and n2 of the outgoing one. A zero-length edge
            // borrows its neighbour's normal. If both are missing, the vertex stays where it is.
            float[] n1 = relayNormal(xy, (i + n - 1) % n, i, sg);
            float[] n2 = relayNormal(xy, i, (i + 1) % n, sg);
            if (n1 == null) {
                n1 = n2;
            }
            if (n2 == null) {
                n2 = n1;
            }
            if (n1 == null) {
                o[2 * i] = xy[2 * i];
                o[2 * i + 1] = xy[2 * i + 1];
                continue;
            }
            // Moving along n1 + n2 by d / (1 + n1·n2) keeps the point d from both edges. A
            // straight run (dot 1) moves d, and a right angle (dot 0) moves d√2. The 0.35 floor
            // caps sharp corners at about 2.86d.
            float k = d / Math.max(1.0f + n1[0] * n2[0] + n1[1] * n2[1], 0.35f);
            o[2 * i] = xy[2 * i] + k * (n1[0] + n2[0]);
            o[2 * i + 1] = xy[2 * i + 1] + k * (n1[1] + n2[1]);
        }
        return o;
    }

    /**
     * Returns the unit normal (-dy, dx)/l times sg, or null for edges shorter than 0.001.
     */
    private static float[] relayNormal(float[] xy, int i, int j, float sg) {
        float dx = xy[2 * j] - xy[2 * i];
        float dy = xy[2 * j + 1] - xy[2 * i + 1];
        float l = (float) Math.hypot(dx, dy);
        if (l < 1.0e-3f) {
            return null;
        }
        return new float[]{sg * -dy / l, sg * dx / l};
    }

    /*
     * Builds holographic panel meshes as collections of thin glowing line segments and arc bands for
     * two layouts, a chamfered shield and a compact aegis card with a hex emblem. Each layout takes a
     * Style, a palette of packed RGB colours and optional readout arrays (ratios, meters, trace), then
     * issues line, band, ticks and radial calls on one Builder and returns its build() result. The
     * builder's origin is shared state: ring-shaped parts move it to their own centre and must reset
     * it to (0,0) before absolute-coordinate drawing resumes. Missing or too-short readout arrays skip
     * their section rather than failing, and every readout value is clamped to 0..1 before use.
     */

    /** Keeps the part of the polygon inside the half plane nx*x + ny*y >= d. */
    private static float[] relayClip(float[] xy, float nx, float ny, float d) {
        // Clips one edge at a time against the half plane. Each edge emits at most two points (the
        // kept start vertex and one crossing), so the output buffer of twice the input length
        // cannot overflow. A polygon entirely outside returns an empty array, and an empty input
        // loops zero times.
        int n = xy.length / 2;
        int m = 0;
        float[] o = new float[xy.length * 2];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = xy[2 * i], ay = xy[2 * i + 1], bx = xy[2 * j], by = xy[2 * j + 1];
            float da = nx * ax + ny * ay - d, db = nx * bx + ny * by - d;
            if (da >= 0) { o[m++] = ax; o[m++] = ay; }
            // The signs differ only when the edge crosses the line. Then da - db is never zero,
            // and t = da / (da - db) is the crossing fraction: da = 2, db = -2 gives t = 0.5, the
            // edge midpoint.
            if ((da >= 0) != (db >= 0)) {
                float t = da / (da - db);
                o[m++] = ax + (bx - ax) * t;
                o[m++] = ay + (by - ay) * t;
            }
        }
        return Arrays.copyOf(o, m);
    }

    private static float[] relayFan(float a0, float a1, float r0, float r1) {
        // Step a few degrees at a time so a fan reads as a fan, not a chord.
        int n = Math.max(2, (int) Math.ceil((a1 - a0) / 6f));
        // Outer arc forward at r1, then inner arc backward at r0, so the points form one closed
        // ring-sector outline that relayClip can take as a polygon.
        float[] xy = new float[(n + 1) * 4];
        for (int i = 0; i <= n; i++) {
            float a = a0 + (a1 - a0) * i / n;
            xy[2 * i]     = polarX(r1, a);
            xy[2 * i + 1] = polarY(r1, a);
        }
        for (int i = 0; i <= n; i++) {
            float a = a1 - (a1 - a0) * i / n;
            xy[2 * (n + 1 + i)]     = polarX(r0, a);
            xy[2 * (n + 1 + i) + 1] = polarY(r0, a);
        }
        return xy;
    }

    private static int relayTint(float wipe01, int white, int amber, int red) {
        // Negative wipes fall through to white; [0, 0.25) gives red and [0.25, 0.5) amber, so 0.3
        // yields amber and 0.5 or more yields white.
        if (wipe01 >= 0 && wipe01 < 0.25f) return red;
        if (wipe01 >= 0 && wipe01 < 0.5f) return amber;
        return white;
    }

    private static int relayMix(int a, int b, float t) {
        // Interpolates each 8-bit channel separately and drops the top byte. Black to 0xFF0000 at
        // t = 0.5 gives round(127.5) = 128, i.e. 0x800000.
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Rules a quadratic bezier from start to end through the control point in ten steps. */
    private static void relayCurve(Builder b,
                                   float x0, float y0, float cx, float cy, float x1, float y1,
                                   float pushZ, float thickness, int color, float intensity) {
        // Ten chords from the previous point to the next; with t = 0.5 the point is 0.25 start +
        // 0.5 control + 0.25 end.
        int n = 10;
        float px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float u = 1 - t;
            float x = u * u * x0 + 2 * u * t * cx + t * t * x1;
            float y = u * u * y0 + 2 * u * t * cy + t * t * y1;
            b.line(px, py, x, y, pushZ, thickness, color, intensity);
            px = x;
            py = y;
        }
    }

    /** Traces an ellipse rotated by the given degrees. */
    private static void relayEllipse(Builder b, float cx, float cy, float rx, float ry,
                                     float rot, float pushZ, float thickness, int color, float intensity) {
        // Twenty-four 15 degree steps. The loop runs to i == n so the last point lands back on the
        // first and closes the outline; i == 0 only seeds the previous point.
        int n = 24;
        double r = Math.toRadians(rot);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        float px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            double t = 2 * Math.PI * i / n;
            float ex = rx * (float) Math.cos(t), ey = ry * (float) Math.sin(t);
            // Standard 2D rotation of the axis-aligned ellipse point (ex, ey) by rot degrees, then
            // offset to the centre.
            float x = cx + ex * cs - ey * sn, y = cy + ex * sn + ey * cs;
            if (i > 0) b.line(px, py, x, y, pushZ, thickness, color, intensity);
            px = x;
            py = y;
        }
    }

    private static void relayTriangle(Builder b, float x, float y, float r, float pushZ, int color, float intensity) {
        // Apex at (x, y - r), base at y + 0.8r spanning x - r to x + r, always at stroke width
        // 0.7.
        b.line(x - r, y + r * 0.8f, x, y - r, pushZ, 0.7f, color, intensity);
        b.line(x, y - r, x + r, y + r * 0.8f, pushZ, 0.7f, color, intensity);
        b.line(x + r, y + r * 0.8f, x - r, y + r * 0.8f, pushZ, 0.7f, color, intensity);
    }

    // === Shield: a chamfered panel with edge teeth, a corner dial, a lower dial,
    // meter bars, ratio columns, a trace graph, threat pips and mode pips. ===
    private static HoloPanelMesh.Mesh shield(Style s, int count, float[] ratios, int cyan, int blue,
                                             int arc, int amber, int red, float[] meters, float[] trace,
                                             float durability, int status, int variant, boolean dense) {
        // The armour bay and, when there are info rows, the body frame are laid down before the
        // shield's own strokes.
        Builder b = new Builder(s);
        armourBay(b, "relay", ratios, cyan, blue, arc, amber, red);
        if (count > 0) bodyFrame(b, "relay", cyan, amber);
        float d = s.depth();
        // Panel box in panel units: left and right walls, top y, height and chamfer size.
        // Everything below is placed relative to these, e.g. the bottom edge at t + h = 122.
        float lt = -232, rt = -38, t = -116, h = 238, cut = 42;
        // Silhouette: a chamfered outline traced as line runs, with a fainter
        // copy pushed behind it.
        float[][] seg = {
                {lt, t + 18}, {lt + 22, t},                 {lt + 22, t},                 {rt - cut, t},
                {rt - cut, t}, {rt, t + cut},                 {rt, t + cut},                 {rt, t + h - 26},
                {rt, t + h - 26}, {rt - 30, t + h},             {rt - 30, t + h},             {lt + 16, t + h},
                {lt + 16, t + h}, {lt, t + h - 20},             {lt, t + h - 20},             {lt, t + 18}
        };
        // seg holds start/end pairs, so stepping by two draws eight edges; each is drawn again 6
        // units further back, thinner and dimmer.
        for (int i = 0; i < seg.length; i += 2) {
            b.line(seg[i][0], seg[i][1], seg[i + 1][0], seg[i + 1][1], d * 0.2f, 0.85f, cyan, 0.7f);
            b.line(seg[i][0], seg[i][1], seg[i + 1][0], seg[i + 1][1], d * 0.2f + 6f, 0.45f, blue, 0.26f);
        }
        // Small dial near the top-right chamfer, then tick teeth on the left and top edges.
        b.origin(rt - 20, t + 20);
        b.band(11.4f, 12.2f, -150, 110, d * 0.2f, cyan, 0.7f);
        b.band(14.0f, 14.5f, -120, 60, d * 0.2f + 5f, arc, 0.34f);
        b.ticks(9.6f, 2.2f, -150, 110, dense ? 18 : 10, d * 0.2f, cyan, 0.55f);
        b.origin(0, 0);
        int ticks = dense ? 58 : 40;
        for (int i = 0; i < ticks; i++) {
            // f runs 0..1 over ticks - 1 gaps, so with 40 ticks the spacing is 222 / 39, about 5.7
            // units, and every fifth tick is a longer cyan major.
            float f = (float) i / (ticks - 1), y = t + 8 + (h - 16) * f;
            boolean major = i % 5 == 0;
            b.line(lt - (major ? 7.5f : 3.6f), y, lt - 1.2f, y, d * 0.2f, major ? 0.62f : 0.38f,
                    major ? cyan : blue, major ? 0.55f : 0.24f);
        }
        for (int i = 0; i < ticks / 2; i++) {
            // With 20 ticks the x range is lt + 24 to lt + 24 + 122, i.e. -208 to -86, stopping
            // short of the chamfer; every fourth tick is major.
            float f = (float) i / (ticks / 2 - 1), x = lt + 24 + (rt - cut - lt - 30) * f;
            boolean major = i % 4 == 0;
            b.line(x, t - (major ? 6.5f : 3.2f), x, t - 1f, d * 0.2f, major ? 0.55f : 0.34f,
                    major ? cyan : blue, major ? 0.48f : 0.2f);
        }
        // Underline, marker and divider for each info row of the "draft" layout.
        for (int i = 0; i < count; i++) {
            float y = infoY("draft", i, count), iw = infoWidth("draft", y), x = infoX("draft", y);
            b.line(x - iw / 2f, y + 13f, x + iw / 2f, y + 13f, d * 0.2f, 0.35f, blue, 0.28f);
            // Every fourth row's marker is amber and brighter, starting with row 0.
            b.line(x - iw / 2f - 5.5f, y + 9f, x - iw / 2f - 1.5f, y + 9f, d * 0.2f, 2.0f, i % 4 == 0 ? amber : cyan, i % 4 == 0 ? 0.8f : 0.36f);
            b.line(x + iw / 2f - 38f, y - 7f, x + iw / 2f - 38f, y + 13f, d * 0.2f, 0.3f, blue, 0.2f);
        }
        // Lower dial: three stacked arc bands on their own centre, ticks and five spokes.
        b.origin(rt + 52, t + h + 4);
        // Radii step 34, 43, 52, each band 0.8 thick and 5 units further back; the middle band is
        // cyan.
        for (int k = 0; k < 3; k++) b.band(34 + k * 9, 34.8f + k * 9, 176, 268, d * 0.2f + k * 5, k == 1 ? cyan : blue, 0.42f - k * 0.08f);
        b.ticks(30.0f, 3.4f, 178, 266, dense ? 26 : 16, d * 0.2f, cyan, 0.46f);
        for (int k = 0; k < 5; k++) {
            // Spokes at 182, 202, 222, 242 and 262 degrees; the middle one (k == 2, 222 degrees)
            // is amber.
            float a = 182 + k * 20;
            b.radial(60, 68, a, d * 0.2f, 1.6f, k == 2 ? amber : cyan, k == 2 ? 0.85f : 0.42f);
        }
        // Shared origin back to the centre before the meter and gate rows.
        b.origin(0, 0);
        // Meter deck: four segmented bars near the bottom-left.
        if (meters != null && meters.length >= 4)
            for (int i = 0; i < 4; i++) {
                // Bars sit at y = 106, 97, 88, 79 upward from the bottom, each 128 units long.
                float y = t + h - 16 - i * 9, x0 = lt + 26, x1 = lt + 26 + 128, f = Math.max(0, Math.min(1, meters[i]));
                b.line(x0 - 6, y, x0 - 2, y, d * 0.2f, 0.8f, arc, 0.5f);
                int seg2 = dense ? 20 : 14;
                for (int k = 0; k < seg2; k++) {
                    // Each segment fills 70 % of its slot, leaving a gap before the next.
                    float x = x0 + (x1 - x0) * k / seg2, x2 = x0 + (x1 - x0) * (k + 0.7f) / seg2;
                    // With f = 0.5 and 14 segments, round(7) lights the first 7.
                    boolean on = k < Math.round(f * seg2);
                    b.line(x, y, x2, y, d * 0.2f, 2.1f, on ? tint(f, cyan, amber, red) : blue, on ? 0.85f : 0.14f);
                }
            }
        // Up to four ratio columns on the right wall.
        if (ratios != null) for (int i = 0; i < ratios.length && i < 4; i++) {
            // The column spacing depends on readout(count): 6 units in one case, 9 in the other.
            float x = readout(count) ? rt - 8 - i * 6f : rt - 12 - i * 9f, f = Math.max(0, Math.min(1, ratios[i]));
            b.line(x, t + cut + 8, x, t + h - 34, d * 0.2f, 0.9f, blue, 0.16f);
            // Columns grow upward from y = 88 toward y = -66, a 154-unit run, so f = 0.5 puts the
            // top at y = 11.
            b.line(x, t + h - 34, x, t + h - 34 - (t + h - 34 - (t + cut + 8)) * f, d * 0.2f, readout(count) ? 2.4f : 3f, tint(f, cyan, amber, red), 0.82f);
        }
        // Trace graph below the bottom edge, with a baseline.
        if (trace != null && trace.length >= 24) {
            // Only the first 24 samples are used: 23 segments at 7.4 units each, 170.2 in total,
            // matching the baseline length.
            for (int i = 0; i < 23; i++) {
                float x0 = lt + 18 + i * 7.4f, x1 = lt + 18 + (i + 1) * 7.4f;
                // y = 138 - 11 * v, so a full sample rises 11 units above its floor.
                float y0 = t + h + 16 - 11 * Math.max(0, Math.min(1, trace[i])), y1 = t + h + 16 - 11 * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(x0, y0, x1, y1, d * 0.2f, 0.7f, cyan, 0.5f);
            }
            b.line(lt + 18, t + h + 17, lt + 18 + 170.2f, t + h + 17, d * 0.2f, 0.35f, blue, 0.22f);
        }
        // Threat pips on the top edge.
        for (int i = 0; i < 3; i++) {
            // status counts lit pips: 2 lights two amber pips, 3 or more lights all three red, and
            // 0 or less lights none.
            boolean on = i < status;
            b.line(rt - cut - 34 + i * 11, t + 10, rt - cut - 26 + i * 11, t + 10, d * 0.2f, 2.2f, on ? (status >= 3 ? red : amber) : blue, on ? 0.9f : 0.15f);
        }
        // Mode pips along the bottom edge.
        for (int i = 0; i < 4; i++) {
            // variant 0..3 lights exactly one pip; any other value leaves all four dim.
            boolean on = i == variant;
            b.line(lt + 28 + i * 11, t + h - 4, lt + 36 + i * 11, t + h - 4, d * 0.2f, 2.0f, on ? cyan : blue, on ? 0.85f : 0.14f);
        }
        return b.build();
    }

    /** Marks each vertex with a small dot at two depths and joins neighbouring vertices. */
    private static void tilePosts(Builder b, float[] outline, float z, float depth, int color, float intensity) {
        // An odd trailing coordinate is ignored.
        int n = outline.length / 2;
        for (int i = 0; i < n; i++) {
            float x = outline[i * 2], y = outline[i * 2 + 1];
            b.origin(x, y);
            for (int k = 0; k < 2; k++) {
                float cz = z + depth * k;
                // Inner radius 0 with outer 0.55 over the full circle draws a dot; the back copy
                // at z + depth is drawn at 55 % intensity.
                b.band(0, 0.55f, 0, 360, cz, color, intensity * (k == 0 ? 1f : 0.55f));
            }
            // The origin is reset before the edge, which is drawn from the vertex coordinates
            // themselves rather than offsets.
            b.origin(0, 0);
            // Wraps to vertex 0, so the last edge closes the outline; edges sit at the back depth.
            int j = (i + 1) % n;
            b.line(x, y, outline[j * 2], outline[j * 2 + 1], z + depth, 0.28f, color, intensity * 0.42f);
        }
    }

    // === Aegis: corner brackets, two plates, the hex emblem, a spoked ring,
    // meter columns, a trace graph and threat pips. ===
    private static HoloPanelMesh.Mesh aegis(Style s, int count, float[] ratios, int cyan, int blue,
                                            int arc, int amber, int red, float[] meters, float[] trace,
                                            float speed01, int threat, int mode) {
        Builder b = new Builder(s);
        armourBay(b, "mini", ratios, cyan, blue, arc, amber, red);
        int heat = amber;
        // Anchor for the elbows, the plates' y positions, the meter columns, the trace and the
        // pips.
        float cx = -96, cy = 6;
        if (count > 0) bodyFrame(b, "mini", cyan, heat);
        elbow(b, cx + 30, cy - 98, cx + 96, cy - 122, cyan, blue);
        elbow(b, cx + 58, cy + 6, cx + 104, cy + 44, cyan, blue);
        if (count > 0) elbow(b, cx - 40, cy - 58, cx - 150, cy - 92, cyan, blue);
        plateSmall(b, 96f, cy - 140, 58f, 26f, cyan, blue, heat, true);
        plateSmall(b, 104f, cy + 30, 50f, 22f, cyan, blue, heat, false);
        // -1 marks a missing value so hexIcon draws only that sector's spoke. threat / 3f maps
        // 0..3 pips onto 0..1, e.g. 2 gives about 0.67.
        hexIcon(b, 126f, cy - 46, ratios != null && ratios.length > 0 ? ratios[0] : -1f,
                meters != null && meters.length > 2 ? meters[2] : -1f, threat / 3f,
                cyan, blue, heat, red);
        // Spoked ring at the lower left.
        b.origin(-198f, cy + 72);
        b.band(22.0f, 22.6f, 0, 360, 6f, cyan, 0.52f);
        for (int i = 0; i < 44; i++) {
            // 44 steps of 8.2 degrees cover 352.6 degrees. Spoke length varies as 23 + ((i * 37) %
            // 11) * 1.4, so i = 1 gives 28.6, while i = 0 is zero-length.
            float a = i * 8.2f, r2 = 23 + ((i * 37) % 11) * 1.4f;
            b.radial(23, r2, a, 6f, 0.42f, i % 5 == 0 ? heat : cyan, i % 5 == 0 ? 0.7f : 0.28f);
        }
        b.origin(0, 0);
        for (int i = 0; i < count; i++) {
            float y = infoY("mini", i, count), x = infoX("mini", y), iw = infoWidth("mini", y);
            b.line(x - iw / 2f, y + 13f, x + iw / 2f, y + 13f, 4f, 0.32f, blue, 0.24f);
            // Every third info row gets a brighter heat-coloured marker.
            b.line(x - iw / 2f - 5f, y + 9f, x - iw / 2f - 1.4f, y + 9f, 4f, 1.9f, i % 3 == 0 ? heat : cyan, i % 3 == 0 ? 0.78f : 0.34f);
        }
        // Four vertical meter columns.
        if (meters != null && meters.length >= 4)
            for (int i = 0; i < 4; i++) {
                // Columns at x = 34, 43, 52 and 61, each 14 rungs stacked upward from y = 70 in
                // 8-unit steps.
                float x = 34 + i * 9, f = Math.max(0, Math.min(1, meters[i]));
                for (int k = 0; k < 14; k++) {
                    float y = cy + 64 - k * 8;
                    boolean on = k < Math.round(f * 14);
                    b.line(x - 3, y, x + 3, y, 4f, 1.8f, on ? tint(f, cyan, heat, red) : blue, on ? 0.82f : 0.12f);
                }
            }
        if (trace != null && trace.length >= 24)
            for (int i = 0; i < 23; i++) {
                float x0 = cx - 80 + i * 6.4f, x1 = cx - 80 + (i + 1) * 6.4f;
                // y = 162 - 12 * v; the graph starts at x = -176 and steps 6.4 units.
                float y0 = cy + 156 - 12 * Math.max(0, Math.min(1, trace[i])), y1 = cy + 156 - 12 * Math.max(0, Math.min(1, trace[i + 1]));
                b.line(x0, y0, x1, y1, 4f, 0.65f, cyan, 0.46f);
            }
        // Threat pips.
        for (int i = 0; i < 3; i++) {
            boolean on = i < threat;
            // Pips are dots at x = -118, -96 and -74 on y = -126; lit ones grow from radius 1.8 to
            // 3.2.
            b.origin(cx - 22 + i * 22, cy - 132);
            b.band(0, on ? 3.2f : 1.8f, 0, 360, 10f, on ? (threat >= 3 ? red : heat) : blue, on ? 0.9f : 0.16f);
            b.origin(0, 0);
        }
        return b.build();
    }

    /** Hexagonal emblem: two hex rings, four claws, three sector gauges and a
     *  core coloured by the average of the non-negative values. */
    private static void hexIcon(Builder b, float cx, float cy, float dur, float allo, float risk,
                                int cyan, int blue, int heat, int red) {
        // All emblem geometry below is relative to (cx, cy).
        b.origin(cx, cy);
        float[] vals = {dur, allo, risk};
        int[] cols = {cyan, heat, red};
        float R = 48f;
        // Hexagon and a fainter, larger copy behind it, each edge trimmed at both ends.
        for (int ring = 0; ring < 2; ring++) {
            float r = ring == 0 ? R : R + 7.5f;
            float z = ring == 0 ? 0 : -6, a = ring == 0 ? 0.8f : 0.3f, th = ring == 0 ? 1.4f : 0.55f;
            for (int i = 0; i < 6; i++) {
                // Vertices at 30 + 60i degrees. Each edge is trimmed to its middle 76 % (12 % off
                // each end), leaving gaps at the corners.
                float d0 = 30 + i * 60, d1 = d0 + 60;
                float x0 = polarX(r, d0), y0 = polarY(r, d0), x1 = polarX(r, d1), y1 = polarY(r, d1);
                b.line(x0 + (x1 - x0) * 0.12f, y0 + (y1 - y0) * 0.12f, x0 + (x1 - x0) * 0.88f, y0 + (y1 - y0) * 0.88f, z, th, cyan, a);
            }
        }
        // Four claws reach from R + 2.5 to R + 11 at these fixed angles, set back at z = -6.
        float[] angles = {38, 104, 196, 292};
        for (float d : angles)
            b.line(polarX(R + 2.5f, d), polarY(R + 2.5f, d), polarX(R + 11, d), polarY(R + 11, d), -6f, 1.1f, heat, 0.62f);
        // Three sectors, each a 5-step gauge with a small glyph; a negative value
        // leaves only the sector's spoke.
        for (int s = 0; s < 3; s++) {
            // Sectors start at 30, 150 and 270 degrees. The gauge bands cover a0 + 9 to a0 + 111,
            // leaving a 9 degree margin on each side of the 120 degree sector.
            float a0 = 30 + s * 120;
            b.radial(19, R - 2, a0, 2f, 1.5f, cyan, 0.58f);
            float v = vals[s];
            if (v < 0) continue;
            // v = 0.5 gives round(2.5) = 3 lit bands out of five; values above 1 light all five.
            int steps = 5, lit = Math.round(Math.max(0, Math.min(1, v)) * steps);
            for (int k = 0; k < steps; k++) {
                float r0 = 21.5f + k * 5f, r1 = r0 + 3.4f;
                boolean on = k < lit;
                // Lit bands are pulled forward progressively (-2, -4.2, ...) and unlit ones pushed
                // back (8, 11.4, ...), so fill reads as depth as well as colour.
                float z = on ? -2 - k * 2.2f : 8 + k * 3.4f;
                b.band(r0, r1, a0 + 9, a0 + 111, z, on ? cols[s] : blue, on ? 0.88f - k * 0.07f : 0.1f);
            }
            // Glyph sits at radius 39, in the middle of the sector's angle.
            float mx = polarX(R - 9, a0 + 60), my = polarY(R - 9, a0 + 60);
            switch (s) {
                case 0 -> { // triangle
                    b.line(mx - 3.4f, my - 3, mx + 3.4f, my - 3, -10, 0.9f, cols[0], 0.9f);
                    b.line(mx + 3.4f, my - 3, mx, my + 4, -10, 0.9f, cols[0], 0.9f);
                    b.line(mx, my + 4, mx - 3.4f, my - 3, -10, 0.9f, cols[0], 0.9f); }
                case 1 -> { // zigzag
                    b.line(mx - 2, my - 4, mx + 1, my - 0.5f, -10, 1.0f, cols[1], 0.9f);
                    b.line(mx + 1, my - 0.5f, mx - 1, my + 0.5f, -10, 1.0f, cols[1], 0.9f);
                    b.line(mx - 1, my + 0.5f, mx + 2, my + 4, -10, 1.0f, cols[1], 0.9f); }
                default -> { // flipped triangle
                    b.line(mx - 3.4f, my + 3, mx + 3.4f, my + 3, -10, 0.9f, cols[2], 0.9f);
                    b.line(mx + 3.4f, my + 3, mx, my - 4, -10, 0.9f, cols[2], 0.9f);
                    b.line(mx, my - 4, mx - 3.4f, my + 3, -10, 0.9f, cols[2], 0.9f); }
            }
        }
        // Core hexagons coloured by the average of the non-negative values.
        float sum = 0; int n = 0;
        // Negative entries are missing values and are left out of the average.
        for (float v : vals) if (v >= 0) { sum += v; n++; }
        // With no values at all the core defaults to 1, i.e. cyan. Example: dur 0.9, allo -1, risk
        // 0.2 averages to 0.55, giving heat.
        float agg = n == 0 ? 1 : sum / n;
        int aggCol = agg < 0.34f ? red : agg < 0.67f ? heat : cyan;
        for (int s = 0; s < 6; s++) {
            float d0 = 30 + s * 60, d1 = d0 + 60;
            // Two concentric core hexagons of radius 13 and 7.5, pushed forward to -16 and -21.
            b.line(polarX(13, d0), polarY(13, d0), polarX(13, d1), polarY(13, d1), -16f, 1.9f, aggCol, 0.96f);
            b.line(polarX(7.5f, d0), polarY(7.5f, d0), polarX(7.5f, d1), polarY(7.5f, d1), -21f, 1.1f, aggCol, 0.55f);
        }
        // Restores the shared origin so drawing after the emblem is not offset by its centre.
        b.origin(0, 0);
    }

    private static void hoop(Builder b, float cx, float cy, float r, float z, int color, float intensity, float flat) {
        // Twenty segments of 18 degrees each.
        int n = 20;
        for (int i = 0; i < n; i++) {
            float d0 = 360f * i / n, d1 = 360f * (i + 1) / n;
            // flat squashes y: 0 keeps a circle, 0.5 halves its height, and 1 collapses it to a
            // line.
            float x0 = polarX(r, d0), y0 = polarY(r, d0) * (1 - flat), x1 = polarX(r, d1), y1 = polarY(r, d1) * (1 - flat);
            // The test uses the unflattened polarY value, so segments on its positive side are
            // dimmed to 55 %.
            float behind = polarY(r, d0) > 0 ? 0.55f : 1f;
            // z shifts by half the unflattened y, so for r = 10 the ring tilts through z - 5 to z
            // + 5.
            b.line(cx + x0, cy + y0, cx + x1, cy + y1, z + polarY(r, d0) * 0.5f, 0.45f, color, intensity * behind);
        }
    }

    /*
     * Draws vector figures into a Builder and supplies layout coordinates, all keyed by a row name
     * such as "strata" or "relay". armourSeat, bodySeat and flightSeat return fixed positions for
     * known keys, and a computed fan or a zero-size frame for unknown ones. The infoY, infoX and
     * infoWidth overloads place a column of rows. armourBay pairs each armour seat with a ratio,
     * colours it through tint, and fills its life gauge through bar. The drawing methods reset the
     * builder origin to (0, 0) after shifting it, so the coordinates of later calls are not offset by
     * an earlier figure.
     */

    /** Four vertical struts around cx at radius r, from y0 to y1. */
    private static void vstrut(Builder b, float cx, float y0, float y1, float r, int c, float a) {
        for (int i = 0; i < 4; i++) b.line(cx + polarX(r, 45 + i * 90), y0, cx + polarX(r, 45 + i * 90), y1, polarY(r, 45 + i * 90) * 0.5f, 0.4f, c, a);
    }

    /** A limb: hoops stepped from one end to the other, joined by two side rails. */
    private static void limb(Builder b, float x0, float y0, float x1, float y1, float r0, float r1, int rings, int c, float a) {
        for (int k = 0; k < rings; k++) {
            float t = k / (float) (rings - 1);
            hoop(b, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, r0 + (r1 - r0) * t, 0, c, a, 0.72f);
        }
        for (int i = 0; i < 2; i++) {
            float sgn = i == 0 ? -1 : 1;
            b.line(x0 + sgn * r0, y0, x1 + sgn * r1, y1, 0, 0.4f, c, a * 0.8f);
        }
    }

    /** A small round node at (x, y). */
    private static void node(Builder b, float x, float y, int c, float a) {
        b.origin(x, y);
        b.band(0, 2.2f, 0, 360, 12, c, a);
        b.origin(0, 0);
    }

    /** An elbow: a horizontal then a vertical run, ending in a round node. */
    private static void elbow(Builder b, float x0, float y0, float x1, float y1, int c, int muted) {
        b.line(x0, y0, x1, y0, 4, 0.45f, muted, 0.42f);
        b.line(x1, y0, x1, y1, 4, 0.45f, muted, 0.42f);
        b.origin(x1, y1);
        b.band(0, 2.0f, 0, 360, 4, c, 0.7f);
        b.origin(0, 0);
    }

    /** A small chamfered plate with a header bar and two muted lines. */
    private static void plateSmall(Builder b, float x, float y, float w, float h, int ice, int muted, int amber, boolean alert) {
        // chamfered plate outline.
        float c = 6;
        // Five edges trace the outline, and the top-right corner is cut back by c = 6 on each axis.
        // For example, x = 0 and w = 40 give a top edge ending at 34 and a diagonal down to (40, 6).
        b.line(x, y, x + w - c, y, 4, 0.55f, ice, 0.62f);
        b.line(x + w - c, y, x + w, y + c, 4, 0.55f, ice, 0.62f);
        b.line(x + w, y + c, x + w, y + h, 4, 0.55f, ice, 0.62f);
        b.line(x + w, y + h, x, y + h, 4, 0.55f, ice, 0.62f);
        b.line(x, y + h, x, y, 4, 0.55f, ice, 0.62f);
        // header bar — amber when alert.
        b.line(x + 2, y + 5, x + 22, y + 5, 4, 2.0f, alert ? amber : ice, alert ? 0.85f : 0.5f);
        // two muted lines.
        for (int i = 0; i < 2; i++) b.line(x + 2, y + 11 + i * 5, x + w - 6 - i * 9, y + 11 + i * 5, 4, 0.9f, muted, 0.34f);
    }

    // ================================================================ ARMOUR

    private static void armourBay(Builder b, String key, float[] ratios, int ice, int muted, int rim, int warn, int crit) {
        // The slot count is fixed at four here, so relay seats always come from RELAY_ARMOUR_SEATS
        // rather than from the grid that armourSeat uses above four slots.
        int n = 4;
        for (int i = 0; i < n; i++) {
            float[] s = armourSeat(key, i, n);
            float cx = s[0], cy = s[1];
            // A null or too-short ratios array gives -1, which marks the slot dead: it is drawn muted at
            // alpha 0.2 and gets no bar.
            float v = ratios != null && i < ratios.length ? ratios[i] : -1;
            boolean live = v >= 0;
            // A live slot takes its colour from the ratio, and the outlines below still use ice. Only
            // the alpha a carries the live or dead state into them.
            int c = live ? tint(v, ice, warn, crit) : muted;
            float a = live ? 0.85f : 0.2f;
            // A null key becomes the empty string so the switch does not throw, and the empty string
            // falls to default, which draws nothing.
            switch (key == null ? "" : key) {
                case "strata" -> { // panel outline with a life bar along its foot
                    float w = 26, h = 14;
                    b.line(cx - w / 2, cy - h / 2, cx + w / 2 - 4, cy - h / 2, 4, 0.6f, ice, a * 0.8f);
                    b.line(cx + w / 2 - 4, cy - h / 2, cx + w / 2, cy - h / 2 + 4, 4, 0.6f, ice, a * 0.8f);
                    b.line(cx - w / 2, cy - h / 2, cx - w / 2, cy + h / 2, 4, 0.6f, ice, a * 0.8f);
                    // The bar sits 2 units inside the panel's bottom edge, so it reads as the panel's foot.
                    // The strata panel has no right or bottom edge, only the top, the chamfer and the left
                    // side.
                    if (live) bar(b, cx - w / 2 + 2, cy + h / 2 - 2, w - 4, v, 6, c, 8);
                }
                case "trace" -> { // chamfered blade with a side visor
                    float w = 30, h = 16;
                    b.line(cx - w / 2, cy - h / 2, cx + w / 2 - 5, cy - h / 2, 4, 0.7f, ice, a * 0.85f);
                    b.line(cx + w / 2 - 5, cy - h / 2, cx + w / 2, cy - h / 2 + 5, 4, 0.7f, ice, a * 0.85f);
                    b.line(cx + w / 2, cy - h / 2 + 5, cx + w / 2, cy + h / 2, 4, 0.7f, ice, a * 0.85f);
                    b.line(cx - w / 2, cy - h / 2, cx - w / 2, cy + h / 2, 4, 0.7f, ice, a * 0.85f);
                    // visor stalk and ring.
                    b.line(cx - w / 2 - 9, cy, cx - w / 2, cy, 4, 0.5f, ice, a * 0.55f);
                    b.origin(cx - w / 2 - 11, cy);
                    b.band(1.6f, 2.3f, 0, 360, 4, ice, a * 0.7f);
                    b.origin(0, 0);
                    if (live) bar(b, cx - w / 2 + 2, cy + h / 2 - 2.5f, w - 6, v, 8, c, 8);
                }
                case "nano" -> { // twin rows of cells plus three side ticks
                    for (int r = 0; r < 2; r++) for (int q = 0; q < 14; q++) {
                        // Both rows light the same number of cells, round(v * 14). For example, v = 0.5 lights
                        // 7 cells, and the second row is dimmer (0.65 against 0.85).
                        boolean on = live && q < Math.round(v * 14);
                        float x = cx - 26 + q * 3.8f, y = cy - 3 + r * 4;
                        b.line(x - 0.8f, y, x + 0.8f, y, 4, 1.6f, on ? c : muted, on ? 0.85f - r * 0.2f : 0.12f);
                    }
                    for (int q = 0; q < 3; q++) b.line(cx - 33, cy - 3 + q * 3, cx - 31, cy - 3 + q * 3, 4, 1.4f, ice, a * 0.5f);
                }
                case "scan" -> { // toothed arc over [-58, 58]
                    b.origin(cx, cy);
                    int teeth = 22;
                    for (int q = 0; q < teeth; q++) {
                        // The 22 teeth step by 116/22 ≈ 5.27 degrees from -58, so the last tooth sits near
                        // 52.7 while the base band still spans the full -58 to 58.
                        float deg = -58 + q * 116f / teeth;
                        boolean on = live && q < Math.round(v * teeth);
                        // Every fourth tooth is longer (6 against 3.4) and thicker. Teeth light in order from
                        // -58, round(v * 22) of them; for example, v = 0.5 lights 11.
                        b.radial(15, 15 + (q % 4 == 0 ? 6 : 3.4f), deg, 4, q % 4 == 0 ? 0.55f : 0.32f, on ? c : muted, on ? 0.85f : 0.14f);
                    }
                    b.band(14.4f, 14.9f, -58, 58, 4, muted, 0.24f);
                    b.origin(0, 0);
                }
                case "mini" -> { // two hex rings; the inner one lights above half
                    b.origin(cx, cy);
                    for (int ring = 0; ring < 2; ring++) {
                        // The outer hexagon has radius 13 and the inner one radius 8. Vertices sit at 30 + 60q
                        // degrees, so each ring has a vertex straight down at 90 degrees.
                        float r = 13 - ring * 5;
                        // The outer ring lights for any live slot, and the inner ring only when v is strictly
                        // above 0.5.
                        boolean on = live && (ring == 0 || v > 0.5f);
                        for (int q = 0; q < 6; q++) {
                            float d0 = 30 + q * 60, d1 = d0 + 60;
                            b.line(polarX(r, d0), polarY(r, d0), polarX(r, d1), polarY(r, d1), 4 + ring * 4, ring == 0 ? 1.0f : 0.6f, on ? c : muted, on ? a : 0.14f);
                        }
                    }
                    b.origin(0, 0);
                }
                case "raptor" -> { // paired side brackets with a bar between
                    float w = 30, h = 9;
                    for (int q = 0; q < 2; q++) {
                        float sx = q == 0 ? -1 : 1;
                        b.line(cx + sx * w / 2, cy - h / 2, cx + sx * (w / 2 - 5), cy - h / 2, 4, 0.7f, ice, a * 0.8f);
                        b.line(cx + sx * w / 2, cy - h / 2, cx + sx * w / 2, cy + h / 2, 4, 0.7f, ice, a * 0.8f);
                        b.line(cx + sx * w / 2, cy + h / 2, cx + sx * (w / 2 - 5), cy + h / 2, 4, 0.7f, ice, a * 0.8f);
                    }
                    // Unlike the other kinds, the raptor bar runs through the middle at cy, between the two
                    // brackets.
                    if (live) bar(b, cx - w / 2 + 3, cy, w - 6, v, 10, c, 4);
                }
                case "relay" -> { // chamfered blade with a life bar
                    float w = 30, h = 15;
                    b.line(cx - w / 2 + 3, cy - h / 2, cx + w / 2 - 6, cy - h / 2, 4, 0.65f, ice, a * 0.8f);
                    b.line(cx + w / 2 - 6, cy - h / 2, cx + w / 2, cy - h / 2 + 5, 4, 0.65f, ice, a * 0.8f);
                    b.line(cx + w / 2, cy - h / 2 + 5, cx + w / 2 - 4, cy + h / 2, 4, 0.65f, ice, a * 0.8f);
                    b.line(cx - w / 2 + 3, cy - h / 2, cx - w / 2, cy + h / 2 - 3, 4, 0.65f, ice, a * 0.8f);
                    if (live) bar(b, cx - w / 2 + 2, cy + h / 2 - 2, w - 6, v, 7, c, 8);
                }
                default -> {}
            }
        }
    }

    /**
     * Splits width w into a row of cells and lights the leading ones to show fraction v. Unlit cells
     * are always grey 0x555555 at alpha 0.12, whatever colour c is.
     */
    private static void bar(Builder b, float x, float y, float w, float v, int cells, int c, float z) {
        for (int q = 0; q < cells; q++) {
            // Each cell fills 72% of its slot, which leaves a gap before the next one. For example, w =
            // 26 and cells = 6 give slots about 4.33 wide with about 3.12 drawn.
            float sx = x + w * q / cells, ex = x + w * (q + 0.72f) / cells;
            // v is clamped to [0, 1] before rounding, so out-of-range ratios give an empty or a full
            // bar. For example, v = 0.5 with 6 cells lights 3.
            boolean on = q < Math.round(Math.max(0, Math.min(1, v)) * cells);
            b.line(sx, y, ex, y, z, 1.8f, on ? c : 0x555555, on ? 0.88f : 0.12f);
        }
    }

    /** Seat of armour slot i of n: x, y, angle. Unknown rows fan over [-84, 84] at r=104. */
    public static float[] armourSeat(String k, int i, int n) {
        // m keeps the fan divisor at least 1 when n is zero or negative.
        int m = Math.max(1, n);
        return switch (k == null ? "" : k) {
            case "strata" -> new float[] {-166, -56 + i * 30, 0};
            case "trace" -> new float[] {190, -40 + i * 28, 0};
            case "nano" -> new float[] {-206, -48 + i * 30, 0};
            case "scan" -> new float[] {-176, 112 + i * 24, 0};
            case "mini" -> new float[] {188, -30 + i * 28, 0};
            case "raptor" -> new float[] {178, -46 + i * 30, 0};
            // With more than four slots, relay seats form a grid three wide, 50 apart in x and 40 apart
            // in y. For example, i = 4 gives (90, 124).
            case "relay" -> n > 4
                ? new float[] {40 + (i % 3) * 50, 84 + (i / 3) * 40, 0}
                : RELAY_ARMOUR_SEATS[Math.min(i, 3)].clone();
            default -> {
                // Each slot takes the centre of its equal share of 168 degrees. For example, n = 4 gives
                // the angles -63, -21, 21 and 63, each placed at radius 104 and carried in the third
                // element.
                float angle = -84 + (i + 0.5f) * 168f / m;
                yield new float[] {polarX(104, angle), polarY(104, angle), angle};
            }
        };
    }

    // ================================================================ BODY

    /** Centre x, centre y and height of a row's body frame. A height of 0 means no frame. */
    public static float[] bodySeat(String k) {
        // The third value is the frame height, and bodyFrame derives the frame width from it. An
        // unknown or null key returns height 0, which suppresses the frame.
        return switch (k == null ? "" : k) {
            case "strata" -> new float[] {-72, -14, 104};
            case "trace" -> new float[] {0, 22, 120};
            case "nano" -> new float[] {0, 18, 108};
            case "scan" -> new float[] {0, 6, 112};
            case "mini" -> new float[] {-96, 6, 132};
            case "relay" -> new float[] {-96, 8, 118};
            case "raptor" -> new float[] {-144, 6, 96};
            case "apex", "draft", "clean", "plain", "ghost" -> new float[] {-140, 10, 96};
            default -> new float[] {0, 0, 0};
        };
    }

    public static void bodyFrame(Builder b, String key, int ice, int amber) {
        float[] st = bodySeat(key);
        // A height of zero or less, as from an unknown key, means no frame is drawn.
        if (st[2] <= 0) return;
        float fx = st[0], fy = st[1], h = st[2];
        // w is the half-width: 44% of the height. For example, h = 104 gives a frame about 91.5 wide
        // and 104 tall.
        float w = h * 0.44f;
        // corner brackets — the frame itself, no plate behind.
        for (int q = 0; q < 4; q++) {
            // The low bit of q picks the left or right side, and the next bit picks the top or bottom.
            // The four values cover all four corners once each.
            float sx = (q & 1) == 0 ? -1 : 1, sy = (q & 2) == 0 ? -1 : 1;
            // Each bracket arm runs inward 28% of the half-width horizontally and 12% of the height
            // vertically.
            b.line(fx + sx * w, fy + sy * h * 0.5f, fx + sx * (w - w * 0.28f), fy + sy * h * 0.5f, -6, 0.9f, ice, 0.62f);
            b.line(fx + sx * w, fy + sy * h * 0.5f, fx + sx * w, fy + sy * (h * 0.5f - h * 0.12f), -6, 0.9f, ice, 0.62f);
        }
        // three data rails.
        for (int i = 0; i < 3; i++) {
            // The rails sit at -0.28h, 0 and +0.28h around the frame centre, inset 6 units from each
            // side.
            float y = fy - h * 0.28f + i * h * 0.28f;
            b.line(fx - w + 6, y, fx + w - 6, y, -6, 0.35f, ice, 0.16f);
        }
        // pips down the left edge; the second one is amber.
        for (int i = 0; i < 4; i++) {
            // The pips are 0.28h apart, starting at -0.42h, so the four span -0.42h to +0.42h just
            // outside the left edge.
            float y = fy - h * 0.42f + i * h * 0.28f;
            b.line(fx - w - 7, y, fx - w - 1, y, -6, 0.7f, i == 1 ? amber : ice, i == 1 ? 0.8f : 0.42f);
        }
    }

    // ================================================================ FLIGHT

    /** Where the flight instruments sit for a row. */
    public static float[] flightSeat(String k) {
        // The relay and scan rows share one position. Other keys get (0, 0).
        return switch (k) {
            case "trace" -> new float[] {150, -8};
            case "mini" -> new float[] {196, -34};
            case "strata" -> new float[] {-140, -26};
            case "relay" -> new float[] {-92, 84};
            case "nano" -> new float[] {78, -96};
            case "scan" -> new float[] {-92, 84};
            default -> new float[] {0, 0};
        };
    }

    public static float infoY(int i, int count) {
        // Spreads count rows evenly over 148 units centred on y = 0, each at the middle of its share.
        // For example, count = 2 gives -37 and 37, and max(1, count) keeps zero from dividing.
        return -74 + (i + 0.5f) * 148f / Math.max(1, count);
    }

    public static float infoX(float y) {
        // Rows further from y = 0 move left by a tenth of their distance. For example, y = 74 gives
        // -164.4.
        return -157 - Math.abs(y) * 0.10f;
    }

    public static float infoWidth(float y) {
        // Rows shrink by 0.42 units per unit of distance from y = 0. For example, y = 74 gives about
        // 98.9, and y = 0 gives the full 130.
        return 130 - Math.abs(y) * 0.42f;
    }

    public static float infoY(String k, int i, int count) {
        // Known keys use their own span and start, and any other key, including null, falls back to
        // the default layout. The key is the argument to equals, so a null key cannot throw.
        if ("strata".equals(k)) return -98 + (i + 0.5f) * 152f / Math.max(1, count);
        if ("trace".equals(k)) return -4 + (i + 0.5f) * 96f / Math.max(1, count);
        if ("nano".equals(k)) return -66 + (i + 0.5f) * 132f / Math.max(1, count);
        if ("scan".equals(k)) return -74 + (i + 0.5f) * 150f / Math.max(1, count);
        if ("mini".equals(k)) return -70 + (i + 0.5f) * 140f / Math.max(1, count);
        if ("relay".equals(k)) return -96 + (i + 0.5f) * 150f / Math.max(1, count);
        return infoY(i, count);
    }

    public static float infoX(String k, float y) {
        if ("strata".equals(k)) return -41;
        if ("trace".equals(k)) return -184;
        if ("nano".equals(k)) return -124;
        // Only scan keeps a slant in the keyed overloads, shifting left and narrowing more gently than
        // the default.
        if ("scan".equals(k)) return -170 - Math.abs(y) * 0.06f;
        if ("mini".equals(k)) return -176;
        if ("relay".equals(k)) return -138;
        return infoX(y);
    }

    public static float infoWidth(String k, float y) {
        if ("strata".equals(k)) return 146;
        if ("trace".equals(k)) return 140;
        if ("nano".equals(k)) return 136;
        if ("scan".equals(k)) return 122 - Math.abs(y) * 0.18f;
        if ("mini".equals(k)) return 118;
        if ("relay".equals(k)) return 172;
        return infoWidth(y);
    }

    // ================================================================ MATH

    private static boolean readout(int count) {
        return count < 0;
    }

    /** Crit below a quarter, warn below half, ice otherwise (and for negative ratios). */
    private static int tint(float r, int ice, int warn, int crit) {
        // Negative ratios skip both bands and return ice. For example, 0.2 gives crit, 0.3 gives warn,
        // and 0.5 already counts as ice.
        return r >= 0 && r < 0.25f ? crit : (r >= 0 && r < 0.50f ? warn : ice);
    }

    /** X of a point at distance r, angle deg. */
    private static float polarX(float r, float deg) {
        // Angles are in degrees, with 0 along +x. polarX and polarY together give the point at
        // distance r.
        return r * (float) Math.cos(Math.toRadians(deg));
    }

    private static float polarY(float r, float deg) {
        return r * (float) Math.sin(Math.toRadians(deg));
    }
}
