/*
 * Builds the triangle mesh for a targeting reticle, with one drawing routine per named theme and
 * with the lock and in-reach states changing the art. The public build and buildSolid both call
 * one private build. That method picks extrusion depth and marker sides from the theme, creates a
 * Pen, picks the stroke colour and alpha from the lock state, then hands the Pen to one theme
 * method. The theme method draws around the origin in polar or x/y units. In normal mode the Pen
 * forwards each primitive to a single builder. In solid mode it also fans each primitive out to
 * glow, glass and core builders, which Pen.build merges into under and over triangle lists. vary
 * is a separate helper that scales by perspective.
 */
package technologies.next.client;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-theme reticle geometry on {@link OmegaMesh}. Each theme draws lines, bands, radials,
 * ticks and sectors through a {@link Pen}, which either passes them straight to the mesh
 * builder or, in solid mode, layers glow, glass and core passes around them.
 */
public final class TargetReticleMesh {
    /**
     * Only static members; no instances.
     */
    private TargetReticleMesh() {
    }

    /** Primary mark scale. */
    public static final float MARK_PRIMARY_U = 1.25F;

    /** Secondary mark scale. */
    public static final float MARK_SECONDARY_U = 0.90F;

    /** Perspective variation allowed by {@link #vary(float, float)}. */
    public static final float MARK_VARY = 0.15F;

    /** Reference radius of the reticle art. */
    public static final float MARK_R = 26.0F;

    /**
     * Perspective scale factor: a gentle {@code pow} curve of the projected radius against
     * {@code MARK_R * base}, clamped to ±15%. Returns 1.0 when either radius is not positive.
     */
    public static float vary(float projR, float base) {
        // Example: projR 39 with base 1 gives ref 26, ratio 1.5, and 1.5^0.2 ≈ 1.084, so the scale
        // is about 8% larger.
        float ref = MARK_R * base;
        if (projR > 0.0F && ref > 0.0F) {
            float f = (float) Math.pow(projR / ref, 0.2);

            // Clamp example: a ratio of 10 gives 1.585, which is cut to 1.15; a ratio of 0.1 gives
            // 0.631, which is raised to 0.85.
            return Math.max(0.85F, Math.min(1.15F, f));
        }
        return 1.0F;
    }

    /** {@code key} is the theme name; {@code null} selects the draft theme. */
    public static HoloPanelMesh.Mesh build(String key, boolean locked, boolean inReach, int ice, int hot) {
        return build(key, locked, inReach, ice, hot, false);
    }

    /** Same geometry as {@link #build}, but drawn with the solid pen's glow, glass and core layers. */
    public static HoloPanelMesh.Mesh buildSolid(String key, boolean locked, boolean inReach, int ice, int hot) {
        return build(key, locked, inReach, ice, hot, true);
    }

    private static HoloPanelMesh.Mesh build(String key, boolean locked, boolean inReach, int ice, int hot,
            boolean solid) {
        // A null key and the literal "draft" pick the same geometry, the same depth and the same
        // dispatch case.
        String theme = key == null
                ? "draft"
                : key;
        // Only shotgun passes a nonzero side count into the style; every other theme passes 0.
        int sides = "shotgun".equals(theme)
                ? 6
                : 0; // hexagonal burst markers
        // extrusion depth per theme
        float depth;
        // Any key not listed here, including unknown names, gets depth 2.8 and is drawn by the
        // terminal routine below.
        depth = switch (theme) {
            case "draft", "relay", "scan" -> 5.2F;
                case "mini" -> 4.2F;
                default -> 2.8F;
        };
        // Depth and sides are the only values in the style that change by theme. One Pen is made
        // per call, so each mesh starts from empty builders.
        Pen b = new Pen(new OmegaMesh.Style(0F, 0F, depth, 3, sides, 0.035F, false, false, ""), solid);
        // Theme methods receive this as their hot argument, so hot is used only when locked and
        // ice otherwise. The mini theme is the exception and gets the raw hot colour.
        int active = locked
                ? hot
                : ice;
        // Locked strokes are drawn brighter. In solid mode lift maps 0.95 to 1.0 and 0.72 to 0.84,
        // and both are above the core threshold.
        float a = locked
                ? 0.95F
                : 0.72F;
        // A key with no matching case falls through to terminal, so every string yields a mesh.
        switch (theme) {
            case "raptor", "raptor_eg" -> raptor(b, locked, inReach, ice, active, a);
            case "mini" -> aegis(b, locked, inReach, ice, hot, a);
            case "draft" -> draft(b, locked, inReach, ice, active, a);
            case "apex" -> apex(b, locked, inReach, ice, active, a);
            case "scan", "lattice" -> scan(b, locked, inReach, ice, active, a);
            case "shotgun" -> shotgun(b, locked, inReach, ice, active, a);
            case "ginsu" -> ginsu(b, locked, inReach, ice, active, a);
            case "plain" -> plain(b, locked, inReach, ice, active, a);
            case "relay" -> relay(b, locked, inReach, ice, active, a);
            case "nano" -> nano(b, locked, inReach, ice, active, a);
            case "ghost" -> ghost(b, locked, inReach, ice, active, a);
            case "clean", "clean_im2" -> orbit(b, locked, inReach, ice, active, a);
            case "monocle" -> monocle(b, locked, inReach, ice, active, a);
            default -> terminal(b, locked, inReach, ice, active, a);
        }
        return b.build();
    }

    // ---- raptor: four bent corner brackets ----
    private static void raptor(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Locking pulls the corner points in from (21,16) to (17,12), which tightens the brackets
        // around the target.
        float x = locked
                ? 17F
                : 21F, y = locked
                        ? 12F
                        : 16F;
        // The four sign pairs mirror one bracket into each quadrant. Example, locked with sx=1 and
        // sy=-1: a leg from (17,-6) to (17,-12), a leg from (17,-12) to (10,-12), and a faint
        // shadow at x=18.2 from y=-7 to -13.2, raised to z 2.8.
        for (int sx : new int[]{-1, 1})
            for (int sy : new int[]{-1, 1}) {
                b.line(sx * x, sy * (y - 6), sx * x, sy * (y), 0, 0.85F, hot, a);
                b.line(sx * x, sy * y, sx * (x - 7), sy * y, 0, 0.85F, hot, a);
                b.line(sx * (x + 1.2F), sy * (y - 5), sx * (x + 1.2F), sy * (y + 1.2F), 2.8F, 0.4F, ice, .22F);
            }
        // horizontal side ticks with small vertical crossbars
        b.line(-28, 0, -20, 0, 1, 0.6F, ice, .65F);
        b.line(20, 0, 28, 0, 1, 0.6F, ice, .65F);
        // The crossbars sit at x=±25, halfway along the side ticks that run from 20 to 28.
        b.line(-25, -2, -25, 2, 1, 0.45F, ice, .5F);
        b.line(25, -2, 25, 2, 1, 0.45F, ice, .5F);
        // When in reach, two short hot dashes mark the centre from 5 to 8 units on each side.
        if (reach) {
            b.line(-8, 0, -5, 0, 0, .8F, hot, a);
            b.line(5, 0, 8, 0, 0, .8F, hot, a);
        }
    }

    // ---- aegis (mini): four chevron wings on the diagonals with red trim and small glass sectors ----
    private static void aegis(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Fixed colour with full alpha; it does not follow the ice or hot arguments.
        final int red = 0xFFFF4B42;
        float tip = locked
                ? 8F
                : 11F;
        // c steps through the diagonals 45, 135, 225 and 315 degrees.
        for (int k = 0; k < 4; k++) {
            float c = 45 + k * 90;
            float[] t = point(tip, c);
            // Each wing is a V: the tip at radius 8 (locked) or 11, arms out to radius 22 at ±15°,
            // and fins from there out to 26 at ±13°.
            float[] l = point(22.0F, c - 15), r = point(22.0F, c + 15);
            float[] lt = point(26.0F, c - 13), rt = point(26.0F, c + 13);
            b.line(l[0], l[1], t[0], t[1], 0, 1.1F, ice, a);
            b.line(t[0], t[1], r[0], r[1], 0, 1.1F, ice, a);
            b.line(l[0], l[1], lt[0], lt[1], 0, .65F, ice, a * .6F);
            b.line(r[0], r[1], rt[0], rt[1], 0, .65F, ice, a * .6F);
            // red trim on the wings
            b.line(l[0], l[1], t[0], t[1], 4.2F, .7F, red, locked
                    ? 0.72F
                    : 0.38F);
            b.line(t[0], t[1], r[0], r[1], 4.2F, .7F, red, locked
                    ? 0.72F
                    : 0.38F);
            // A 4° glass wedge along each wing's axis, from just past the tip out to 21, so from
            // 10 to 21 when locked.
            b.sector(tip + 2.0F, 21.0F, c - 2, c + 2, 1.5F, ice, ice);
        }
        if (reach) {
            // Uses the hot argument directly, which in this theme is never swapped for ice.
            innerNotches(b, 4, 0, hot, 0.90F);
        }
    }

    // ---- draft: stacked arc segments with outer crosshair ticks ----
    private static void draft(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // three rings of arc-segment trim
        for (int i = 0; i < 3; i++) {
            // Rings at radius 11, 16.6 and 22.2. Each outer ring's quadrant arcs shrink by 3° at
            // each end, from 9–73° to 15–67°, rise by 2 in z, and fade to a, 0.81a and 0.62a.
            float r = 11 + i * 5.6F;
            for (int q = 0; q < 4; q++)
                b.band(r, r + 0.38F, q * 90 + 9 + i * 3, q * 90 + 73 - i * 3, i * 2.0F, ice, a * (1 - i * 0.19F));
        }
        // Spans 202–338°, so it arcs only across one side.
        b.band(25.8F, 26.2F, 202, 338, 5.2F, ice, .24F); // shallow outer arc
        // Ticks at radius 23 every 10° from 25° to 155°; in solid mode that is 14 ticks, and those
        // at 25, 75 and 125 are long.
        b.ticks(23, 2, 25, 155, 13, 1.5F, ice, .38F); // outer tick arcs
        b.ticks(23, 2, 205, 335, 13, 1.5F, ice, .38F);
        // Locked adds a short hot arc in each quadrant just inside the first ring.
        if (locked)
            for (int q = 0; q < 4; q++)
                b.band(9.8F, 10.7F, q * 90 + 24, q * 90 + 48, 0, hot, a);
        if (reach) {
            innerNotches(b, 4, 0, hot, a);
        }
    }

    // ---- apex: six-segment rings around a three-spoke core ----
    private static void apex(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Per 60° sector, a 40° arc at radius ~20 and a narrower 31° arc at ~25, the outer one
        // fainter and raised.
        for (int q = 0; q < 6; q++) {
            b.band(20.1F, 20.8F, q * 60 + 6, q * 60 + 46, 1.0F, ice, a * .73F);
            b.band(25.2F, 25.6F, q * 60 + 11, q * 60 + 42, 2.8F, ice, a * .4F);
        }
        // inner ring split into two halves
        b.band(13.4F, 13.9F, 20, 159, 0, hot, a);
        // Together the two halves leave gaps at 159–200° and 339–20°.
        b.band(13.4F, 13.9F, 200, 339, 0, hot, a);
        // three-spoke core
        for (int q = 0; q < 3; q++) {
            // Spokes at -90, 30 and 150 degrees.
            float c = -90 + q * 120;
            // Locking moves the inner spoke start from 9.4 to 7.4, lengthening it toward the
            // centre.
            b.radial(locked
                    ? 7.4F
                    : 9.4F, 12.4F, c, 0, 1.2F, hot, a);
            b.radial(22, 27, c, 2, .55F, ice, .6F);
        }
        if (reach) {
            b.band(6.2F, 6.7F, 42, 138, 0, hot, a);
        }
    }

    // ---- scan: concentric bracket stacks, graduations, glass wedge ----
    private static void scan(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Radii run 9 to 24.2 in steps of 3.8.
        for (int i = 0; i < 5; i++) {
            float r = 9 + i * 3.8F;
            // Example, i=4: an arc of 40–166° at radius 24.2, z 5.2, alpha a·0.40. Each ring's
            // arcs get shorter and dimmer as the radius grows.
            b.band(r, r + .28F, 4 + i * 9, 178 - i * 3, i * 1.3F, ice, a * (0.76F - i * 0.09F));
            b.band(r, r + .28F, 187 + i * 4, 355 - i * 5, i * 1.3F, ice, a * (0.76F - i * 0.09F));
        }
        // 59 steps over 354° gives one tick every 6°, which is 60 ticks in solid mode; the last at
        // 354° avoids doubling the one at 0°.
        b.ticks(25.5F, 1.7F, 0, 354, 59, 4, ice, .4F); // tiny graduation ring
        // small filled wedge
        b.sector(17.2F, 20.4F, 212, 244, 2.5F, ice, ice);
        // Locked adds four short hot spokes on the diagonals inside the first ring.
        if (locked)
            for (int q = 0; q < 4; q++)
                b.radial(6.8F, 9.5F, 45 + q * 90, 0, .65F, hot, a);
        if (reach) {
            innerNotches(b, 4, 0, hot, a);
        }
    }

    // ---- shotgun: six arc petals, outer half rings, blue side caps ----
    private static void shotgun(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Fixed colour with full alpha, used for the caps and the reach arc.
        final int blue = 0xFF62B1FF;
        // Six 50° petals separated by 10° gaps; the six matches the side count this theme puts in
        // the style.
        for (int k = 0; k < 6; k++)
            b.band(19.5F, 20.1F, k * 60 + 3, k * 60 + 53, 0, ice, a);
        b.band(24.1F, 24.5F, 6, 174, 3, ice, .38F);
        b.band(24.1F, 24.5F, 186, 354, 3, ice, .38F);
        // side caps
        for (int sx : new int[]{-1, 1}) {
            // Each cap mirrors on x. The upper arm has three segments ending in a flat run out to
            // 29; the lower arm has two, ending at (27,7).
            b.line(sx * 16, -12, sx * 23, -12, 1, .6F, blue, .9F);
            b.line(sx * 23, -12, sx * 27, -7, 1, .6F, blue, .9F);
            b.line(sx * 27, -7, sx * 29, -7, 1, .6F, blue, .9F);
            b.line(sx * 16, 12, sx * 23, 12, 1, .6F, blue, .9F);
            b.line(sx * 23, 12, sx * 27, 7, 1, .6F, blue, .9F);
        }
        // Three spokes at -90, 30 and 150 degrees, starting 2 units closer to the centre when
        // locked.
        for (int k = 0; k < 3; k++)
            b.radial(locked
                    ? 6.5F
                    : 8.5F, 12, -90 + k * 120, 0, 1, hot, a);
        if (reach) {
            b.band(5.5F, 6, 30, 150, 0, blue, .9F);
        }
    }

    // ---- ginsu: cardinal spokes with cross hashes and red outer calipers ----
    private static void ginsu(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        final int red = 0xFFEC454B;
        // c steps through 0, 90, 180 and 270 degrees.
        for (int k = 0; k < 4; k++) {
            float c = k * 90;
            b.radial(locked
                    ? 8F
                    : 11F, 20, c, 0, .75F, ice, a);
            b.radial(22, 27, c, 2, 1.3F, red, .85F);
            // p is the point at radius 17 on the spoke and t is a 3.2 offset at right angles, so
            // p±t is a 6.4-unit hash across the spoke. The red hash at 23 works the same way with
            // half-length 1.5.
            float[] p = point(17, c), t = point(3.2F, c + 90);
            b.line(p[0] - t[0], p[1] - t[1], p[0] + t[0], p[1] + t[1], 0, .5F, ice, a * .7F);
            float[] q = point(23, c), u = point(1.5F, c + 90);
            b.line(q[0] - u[0], q[1] - u[1], q[0] + u[0], q[1] + u[1], 2, .45F, red, .8F);
        }
        // Two short arcs on opposite diagonals, 180° apart.
        b.band(15.2F, 15.55F, 28, 64, 3, ice, .35F);
        b.band(15.2F, 15.55F, 208, 244, 3, ice, .35F);
        if (reach) {
            // Rotated 45°, so the notches fall between the cardinal spokes; they use the fixed red
            // rather than hot.
            innerNotches(b, 4, 45, red, .85F);
        }
    }

    // ---- plain: trim rings, split optic rings, graduated ticks ----
    private static void plain(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // 0 to 360 counts as a full ring in the solid pen, so its glow gets no end caps.
        b.band(12.0F, 12.45F, 0, 360, 0, ice, a * .65F);
        b.band(18.3F, 18.65F, 7, 172, 1, ice, a * .6F);
        b.band(18.3F, 18.65F, 188, 353, 1, ice, a * .6F);
        b.band(24.2F, 24.5F, 35, 145, 2.8F, ice, .28F);
        b.band(24.2F, 24.5F, 215, 325, 2.8F, ice, .28F);
        // 11 steps over 330° gives 30° spacing, which is 12 ticks in solid mode without a
        // duplicate at 360.
        b.ticks(19, 2.5F, 0, 330, 11, 0, ice, .58F);
        if (locked)
            innerNotches(b, 4, 0, hot, a);
        if (reach) {
            b.band(7.7F, 8.2F, 45, 135, 0, hot, a);
        }
    }

    // ---- relay: open arc racks, dotted rail, side brackets ----
    private static void relay(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // The end angle is given as 408 rather than 48 so that end stays greater than start; the
        // solid pen drops any band with end <= start. The span is 276°, which leaves an 84° gap.
        b.band(14.2F, 14.8F, 132, 408, 0, hot, a);   // rack left open below the center
        b.band(20.3F, 20.7F, 137, 403, 2.6F, ice, a * .6F);
        b.band(25.4F, 25.75F, 142, 398, 5.2F, ice, .32F);
        // 24 steps over 232° gives about 9.67° between ticks.
        b.ticks(21.7F, 1.8F, 154, 386, 24, 2, ice, .48F);     // dotted optic rail
        // side brackets at the ends of the open gap
        b.radial(12.5F, 20.8F, 132, 0, .8F, hot, a);
        b.radial(12.5F, 20.8F, 48, 0, .8F, hot, a);
        if (locked) {
            // Locked adds horizontal hot spokes at 0° and 180°.
            b.radial(6.5F, 9.5F, 180, 0, .8F, hot, a);
            b.radial(6.5F, 9.5F, 0, 0, .8F, hot, a);
        }
        if (reach) {
            b.band(7, 7.4F, 222, 318, 0, hot, a);
        }
    }

    // ---- nano: three arc fans and three core spokes ----
    private static final float NANO_FAN_INNER = 18.35F;
    /**
     * The solid fan is 0.9 thick against 0.6 in normal mode; the solid pen then doubles it to 1.8.
     */
    private static final float NANO_FAN_OUTER = 19.25F;
    private static final float NANO_FAN_HALF = 16F;
    private static final float NANO_CROSS_NEAR = 7F, NANO_CROSS_FAR = 10F;

    private static void nano(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // True only when the Pen was built in solid mode, so the geometry here differs by mode and
        // not only by styling.
        boolean s = b.solid();
        for (int k = 0; k < 3; k++) {
            float c = -90 + k * 120;
            if (s) {
                // the solid pen draws a slightly wider fan
                b.band(NANO_FAN_INNER, NANO_FAN_OUTER, c - NANO_FAN_HALF, c + NANO_FAN_HALF, 1.0F, ice, a * .75F);
            } else {
                b.band(18.5F, 19.1F, c - 16, c + 16, 1, ice, a * .75F);
            }
            // Solid mode uses a higher alpha, which lift then raises to 0.675 against 0.51 for the
            // normal value.
            b.band(23.8F, 24.1F, c - 8, c + 8, 2.8F, ice, s ? .5F : .28F);
            b.radial(locked
                    ? NANO_CROSS_NEAR
                    : NANO_CROSS_FAR, 12, c, 0, .9F, hot, a);
        }
        if (reach) {
            b.band(5.8F, 6.2F, 24, 96, 0, hot, a);
        }
    }

    // ---- ghost: diagonal spokes with arcs when locked ----
    private static void ghost(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // The diagonal spokes start at 8 when locked and 12 otherwise.
        float r = locked
                ? 8F
                : 12F;
        boolean s = b.solid();
        for (int k = 0; k < 4; k++) {
            float c = 45 + k * 90;
            // Solid spokes run 4 units long against 3, and are wider.
            if (s) {
                // longer, wider spokes in solid mode
                b.radial(r, r + 4, c, 0, 0.90F, hot, a);
            } else {
                b.radial(r, r + 3, c, 0, .72F, hot, a);
            }
            if (locked) {
                // The 14° arcs appear only when locked and are centred on each spoke's angle.
                b.band(21.5F, 21.85F, c - 7, c + 7, 2, ice, s ? .5F : .28F);
            }
        }
        if (reach) {
            // Two short vertical hot bars at x=±6 mark reach.
            b.line(-6, -1.8F, -6, 1.8F, 0, .6F, hot, a);
            b.line(6, -1.8F, 6, 1.8F, 0, .6F, hot, a);
        }
    }

    // ---- clean: open broken rings, ticks, horizontal spokes ----
    private static void orbit(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // The two arcs leave gaps around 0° and 180°.
        b.band(15.0F, 15.4F, 26, 154, 0, ice, a);
        b.band(15.0F, 15.4F, 206, 334, 0, ice, a);
        // Spans 53–305°, which leaves a gap of about 108° around 0°.
        b.band(23.0F, 23.35F, 53, 305, 1.6F, ice, .4F);
        b.ticks(18, 2, 0, 345, 23, .8F, ice, .45F);
        b.radial(22, 27, 0, 0, .7F, ice, a);
        b.radial(22, 27, 180, 0, .7F, ice, a);
        if (locked) {
            innerNotches(b, 4, 0, hot, a);
        }
        if (reach) {
            b.band(7, 7.5F, 200, 340, 0, hot, a);
        }
    }

    // ---- monocle: ring, cardinal spokes, center dot ----
    private static void monocle(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // Locking shrinks the ring to 17.5, and r2 follows at half of r.
        float r = locked
                ? 17.5F
                : 20;
        float r2 = r * .5F;
        // A full 1-unit-thick ring at r2, which is 8.75 locked and 10 unlocked.
        b.band(r2 - .5F, r2 + .5F, 0, 360, 0, hot, a);
        for (int k = 0; k < 4; k++)
            b.radial(r2 + 2, r, k * 90, 0, 1, hot, a);
        // A zero inner radius fills a disc of radius 0.9 as the centre dot. In solid mode its
        // thickness grows to 1.8, and the inner edge is clamped at 0.
        b.band(0, .9F, 0, 360, 0, hot, a);
        if (reach) {
            b.band(r + 1.6F, r + 2.2F, 200, 340, 0, hot, a);
        }
    }

    // ---- terminal: quadrant arcs, cardinal spokes, inner ring ----
    private static void terminal(Pen b, boolean locked, boolean reach, int ice, int hot, float a) {
        // One 58° arc per quadrant, starting 14° past each cardinal, plus an outer spoke on each
        // cardinal.
        for (int k = 0; k < 4; k++) {
            float c = k * 90;
            b.band(19, 19.65F, c + 14, c + 72, 0, ice, a);
            b.radial(21, 26, c, 0, .65F, ice, a);
        }
        b.band(11, 11.4F, 0, 360, 0, ice, a * .6F);
        if (locked) {
            // Rotated 45°, so the notches sit on the diagonals.
            innerNotches(b, 4, 45, hot, a);
        }
        if (reach) {
            b.band(6.5F, 7.1F, 0, 70, 0, hot, a);
        }
    }

    // ---- shared helpers -------------------------------------------------------
    private static void innerNotches(Pen b, int n, float rot, int color, float alpha) {
        // Spaces n spokes evenly from rot; n=4 with rot 45 gives 45, 135, 225 and 315 degrees,
        // each from 4.8 to 7.2.
        for (int i = 0; i < n; i++)
            b.radial(4.8F, 7.2F, rot + i * 360F / n, 0, .65F, color, alpha);
    }

    /**
     * Converts polar (radius, degrees) to x/y using the same angle convention that radial uses in
     * the solid pen.
     */
    private static float[] point(float r, float deg) {
        double t = Math.toRadians(deg);

        return new float[]{r * (float) Math.cos(t), r * (float) Math.sin(t)};
    }

    /**
     * Mesh builder wrapper. In normal mode every primitive passes straight to the main builder.
     * In solid mode strokes are widened and brightened, with outer and inner glow layers, a glass
     * layer for sectors and a whitened core for bright strokes.
     */
    static final class Pen {
        /**
         * GROW doubles widths and band thickness; MIN_W and MIN_BAND are the floors after that
         * growth.
         */
        static final float GROW = 2.0F, MIN_W = 1.05F, MIN_BAND = 0.95F;
        static final float GLOW_IN = 0.6F, GLOW_IN_A = 0.26F, GLOW_OUT = 1.5F, GLOW_OUT_A = 0.12F;
        static final float CORE_W = 0.4F, CORE_MIX = 0.55F, CORE_FROM = 0.8F, GLASS = 0.16F;

        /**
         * The four extra builders are all null together in normal mode and all non-null in solid
         * mode.
         */
        private final OmegaMesh.Builder main, glowOut, glowIn, glass, core;

        /**
         * Each builder gets the same style, so every layer shares depth and side count.
         */
        Pen(OmegaMesh.Style style, boolean solid) {
            this.main = new OmegaMesh.Builder(style);
            this.glowOut = solid ? new OmegaMesh.Builder(style) : null;
            this.glowIn = solid
                    ? new OmegaMesh.Builder(style)
                    : null;
            this.glass = solid
                    ? new OmegaMesh.Builder(style)
                    : null;
            this.core = solid
                    ? new OmegaMesh.Builder(style)
                    : null;
        }

        /**
         * Checking glowOut alone is enough, because the constructor sets all four extra builders
         * from the same flag.
         */
        boolean solid() {
            return this.glowOut != null;
        }

        /**
         * Raises faint strokes: 0.28 becomes 0.51, 0.72 becomes 0.84, and anything from about
         * 0.933 up is capped at 1.
         */
        static float lift(float a) {
            return Math.min(1F, 0.30F + 0.75F * a);
        }

        /** Darker, more saturated version of the colour for the glow layers. */
        static int tint(int rgb) {
            // Only the low 24 bits are read, so any alpha byte on the input is ignored.
            float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);

            // Saturation becomes s·1.25+0.10, capped at 1, and brightness falls to 55%. The mask
            // drops the opaque alpha that HSBtoRGB sets.
            return Color.HSBtoRGB(
                    hsb[0],
                    Math.min(1F, hsb[1] *
                            1.25F + 0.10F),
                    hsb[2] * 0.55F) & 16777215;
        }

        /** Blends the colour toward white for the core layer. */
        static int whiten(int rgb) {
            // Each channel moves 55% of the way to 255; for example green 75 becomes 75 +
            // round(180·0.55) = 174.
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            r += Math.round((255 - r) * CORE_MIX);
            g += Math.round((255 - g) * CORE_MIX);
            b += Math.round((255 - b) * CORE_MIX);

            // The result has no alpha byte, like tint.
            return r << 16 | g << 8 | b;
        }

        /**
         * Every builder is moved together so the layers stay aligned.
         */
        void origin(float cx, float cy) {
            this.main.origin(cx, cy);
            if (this.glowOut != null) {
                this.glowOut.origin(cx, cy);
                this.glowIn.origin(cx, cy);
                this.glass.origin(cx, cy);
                this.core.origin(cx, cy);
            }
        }

        void line(float x, float y, float x2, float y2, float z, float w, int c, float a) {
            if (this.glowOut == null) {
                this.main.line(x, y, x2, y2, z, w, c, a);

                return;
            }
            // Example: w 0.45 doubles to 0.9 and is raised to the 1.05 floor. Lifted alpha is used
            // for the glow layers and for the main stroke.
            float w2 = Math.max(MIN_W, w * GROW);
            float a2 = lift(a);
            float dx = x2 - x, dy = y2 - y;
            float len = (float)
                    Math.hypot(dx, dy);
            // For a zero-length line the unit vector is left at zero, so the glow is not extended
            // and no division by zero happens.
            float ux = len > 1.0E-4F
                    ? dx / len
                    : 0;
            float uy = len > 1.0E-4F
                    ? dy / len
                    : 0;
            int t = tint(c);
            // The outer glow runs 1.5 past each end and is 3 wider; the inner glow runs 0.6 past
            // each end and is 1.2 wider. Both use the darker tint and a fraction of the lifted
            // alpha.
            this.glowOut.line(x - ux * GLOW_OUT, y - uy * GLOW_OUT, x2 + ux * GLOW_OUT, y2 + uy * GLOW_OUT, z, w2 + 3, t, GLOW_OUT_A * a2);
            this.glowIn.line(x - ux * GLOW_IN, y - uy * GLOW_IN, x2 + ux * GLOW_IN, y2 + uy * GLOW_IN, z, w2 + 1.2F, t, GLOW_IN_A * a2);
            this.main.line(x, y, x2, y2, z, w2, c, a2);
            // Only strokes whose lifted alpha reaches 0.8, meaning a source alpha of about 0.667
            // or more, get the narrow whitened centre line.
            if (a2 >= CORE_FROM) {
                this.core.line(x, y, x2, y2, z, w2 * CORE_W, whiten(c), a2);
            }
        }

        void band(float inner, float outer, float start, float end, float z, int c, float a) {
            if (this.glowOut == null) {
                this.main.band(inner, outer, start, end, z, c, a);

                return;
            }
            // Empty or inverted bands draw nothing at all in solid mode, including the glow.
            if (end <= start || outer <= inner) {
                return;
            }
            // The band is rebuilt around its mid radius at double thickness. Example: 19.5–20.1
            // gives r 19.8, th 1.2, so it runs from 19.2 to 20.4.
            float r = (inner + outer) * .5F;
            float th = Math.max(MIN_BAND, (outer - inner) * GROW);
            float a2 = lift(a);
            float in = Math.max(0, r - th * .5F), out = r + th * .5F;
            int t = tint(c);
            // Spans of 359.9° or more count as full rings, so their glow is not extended past the
            // ends.
            boolean ring = end - start >= 359.9F;
            // glow arcs extend past the band ends by the glow width, except on full rings
            float capO = ring
                    ? 0
                    : (float)
                    Math.toDegrees(GLOW_OUT / Math.max(1, r));
            float capI = ring
                    ? 0
                    : (float)
                    Math.toDegrees(GLOW_IN / Math.max(1, r));

            this.glowOut.band(Math.max(0, in - GLOW_OUT), out + GLOW_OUT, start - capO, end + capO, z, t, GLOW_OUT_A * a2);
            this.glowIn.band(Math.max(0, in - GLOW_IN), out + GLOW_IN, start - capI, end + capI, z, t, GLOW_IN_A * a2);
            this.main.band(in, out, start, end, z, c, a2);

            // The core's half-thickness is th·0.2; for th 1.2 that is 0.24 on each side of r.
            if (a2 >= CORE_FROM) {
                float hc = th * CORE_W * .5F;
                this.core.band(Math.max(0, r - hc), r + hc, start, end, z, whiten(c), a2);
            }
        }

        void radial(float r0, float r1, float ang, float z, float w, int c, float a) {
            if (this.glowOut == null) {
                this.main.radial(r0, r1, ang, z, w, c, a);

                return;
            }
            double t = Math.toRadians(ang);
            float cs = (float)
                    Math.cos(t), sn = (float)
                    Math.sin(t);
            // Turns the spoke into an x/y line so that it gets the same glow, widening and core as
            // line.
            line(r0 * cs, r0 * sn, r1 * cs, r1 * sn, z, w, c, a);
        }

        /**
         * The solid branch draws n+1 spokes of width 0.45 from start to end inclusive; index 0 and
         * each fifth index after it use the full length, and the rest use 45% of it.
         */
        void ticks(float r, float len, float start, float end, int n, float z, int c, float a) {
            if (this.glowOut == null) {
                this.main.ticks(r, len, start, end, n, z, c, a);

                return;
            }
            // every fifth tick is long
            for (int i = 0; i <= n; i++)
                radial(r, r + (i % 5 == 0
                        ? len
                        : len * .45F), start + (end - start) * i / n, z, .45F, c, a);
        }

        void sector(float inner, float outer, float start, float end, float z, int c, int edge) {
            if (this.glowOut == null) {
                this.main.sector(inner, outer, start, end, z, c, edge);

                return;
            }
            // a glass pane with a rim and radial edges
            this.glass.band(inner, outer, start, end, z, c, GLASS);
            band(outer - 0.6F, outer, start, end, z, edge, .72F);
            band(inner, inner + .5F, start, end, z, edge, .42F);
            radial(inner, outer, start, z, .5F, edge, .45F);
            radial(inner, outer, end, z, .5F, edge, .45F);
        }

        /**
         * In normal mode the main mesh is returned as built.
         */
        HoloPanelMesh.Mesh build() {
            HoloPanelMesh.Mesh m = this.main.build();
            if (this.glowOut == null) {
                return m;
            }
            HoloPanelMesh.Mesh go = this.glowOut.build();
            HoloPanelMesh.Mesh gi = this.glowIn.build();
            HoloPanelMesh.Mesh gl = this.glass.build();
            HoloPanelMesh.Mesh co = this.core.build();
            // The under list holds, in this order, the outer glow, inner glow and glass edge
            // triangles, then the main faces. Only edges are taken from the glow and glass meshes.
            List<HoloPanelMesh.Triangle> under = new ArrayList<>(go.edges().size() + gi.edges().size() + gl.edges().size()
                    + m.faces().size());

            under.addAll(go.edges());
            under.addAll(gi.edges());
            under.addAll(gl.edges());
            under.addAll(m.faces());
            // The over list holds the main edges followed by the core edges, so the core comes
            // after the main strokes.
            List<HoloPanelMesh.Triangle> over = new ArrayList<>(m.edges().size() + co.edges().size());

            over.addAll(m.edges());
            over.addAll(co.edges());

            // List.copyOf returns unmodifiable lists, so the returned mesh cannot be changed
            // through the builders' lists.
            return new HoloPanelMesh.Mesh(List.copyOf(under), List.copyOf(over));
        }
    }
}
