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
import java.util.List;

/**
 * Builds the holographic shapes as renderer-neutral mesh data and projects them with a
 * pseudo-3D perspective view.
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
}
