/*
 * Builds flat line meshes for a round radar display from simple draw calls on an
 * OmegaMesh.Builder: a bezel, an inner weave or set of great circles, bearing ticks, a view cone,
 * contacts, a self marker, threat bars and a compass rose with a north chevron. A string key picks
 * the style of bezel, weave and rose; null is treated as the empty key, and keys not named fall to
 * the globe styles. build returns body and rose in one mesh with north fixed, while body and rose
 * return them separately so the rose can be turned by its own angle. Each call starts a fresh
 * builder, and the Z_ constants set the depth argument that layers the parts.
 */
package technologies.next.client;

public final class RadarMesh {

    private RadarMesh() {}

    /**
     * Depth values passed as the z argument of line, band and radial calls: frame parts use the
     * larger values, contacts and the self marker the negative ones.
     */
    public static final float Z_DASH    =  34f;
    public static final float Z_BEZEL   =  26f;
    public static final float Z_BEARING =   9f;
    public static final float Z_READ    =   0f;
    public static final float Z_CONTACT =  -4f;
    public static final float Z_SELF    =  -9f;

    /**
     * Number of great circles drawn for globe keys, and the segment count of each circle.
     */
    private static final int GREAT_CIRCLES = 26;
    private static final int ARC_STEPS = 72;

    public static HoloPanelMesh.Mesh build(float halfConeDeg, float coneYawDeg, float[] contacts,
                                           int threat, int ice, int muted, int rim, int warn, int crit) {
        // Passes the empty key, which weaveIsGlobe counts as a globe key and the switches send to
        // their default branches.
        return build("", halfConeDeg, coneYawDeg, contacts, threat, ice, muted, rim, warn, crit);
    }

    /**
     * The rose is drawn with north at 0, so its chevron sits on angle -90, at point (0, -r).
     */
    public static HoloPanelMesh.Mesh build(String key, float halfConeDeg, float coneYawDeg, float[] contacts,
                                           int threat, int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Builder b = builder();
        body(b, key, halfConeDeg, coneYawDeg, contacts, threat, ice, muted, rim, warn, crit);
        rose(b, key, 0f, ice, muted, warn);
        return b.build();
    }

    public static HoloPanelMesh.Mesh body(String key, float halfConeDeg, float coneYawDeg, float[] contacts,
                                          int threat, int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Builder b = builder();
        body(b, key, halfConeDeg, coneYawDeg, contacts, threat, ice, muted, rim, warn, crit);
        return b.build();
    }

    public static HoloPanelMesh.Mesh rose(String key, float northDeg, int ice, int muted, int warn) {
        OmegaMesh.Builder b = builder();
        rose(b, key, northDeg, ice, muted, warn);
        return b.build();
    }

    private static OmegaMesh.Builder builder() {
        // Each mesh starts from the same flat style; colour, width and alpha come from each draw
        // call.
        OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
        return new OmegaMesh.Builder(flat);
    }

    private static void body(OmegaMesh.Builder b, String key, float halfConeDeg, float coneYawDeg, float[] contacts,
                             int threat, int ice, int muted, int rim, int warn, int crit) {
        bezel(b, key, ice, muted, warn);
        weave(b, key, ice, muted, warn);
        int globes = weaveIsGlobe(key) ? GREAT_CIRCLES : 0;
        for (int k = 0; k < globes; k++) {
            // Multiples of 0.618 and 0.382 taken mod 1 spread the circles evenly: inclination
            // stays in 0.13π to 0.87π and rotation covers the full turn. For k = 1, inclination is
            // 0.13 + 0.74 × 0.618 ≈ 0.587π. Circles 0, 5, 10 and so on use ice at higher alpha.
            float inc = (float) (Math.PI * (0.13 + 0.74 * ((k * 0.6180339887) % 1.0)));
            float rot = (float) (Math.PI * 2 * ((k * 0.3819660113) % 1.0));
            int col = (k % 5 == 0) ? ice : muted;
            float a = (k % 5 == 0) ? 0.30f : 0.17f;
            greatCircle(b, 92f, inc, rot, col, a, 0.40f);
        }

        // Four ticks at radius 124 on 45, 135, 225 and 315 degrees, each 26 long and laid across
        // the radius using the direction deg + 90. Only the one at 45 degrees uses warn.
        for (int i = 0; i < 4; i++) {
            float deg = 45 + i * 90;
            float x = polarX(124f, deg), y = polarY(124f, deg);
            float ux = polarX(1f, deg + 90), uy = polarY(1f, deg + 90);
            b.line(x - ux * 13, y - uy * 13, x + ux * 13, y + uy * 13, Z_BEARING, 1.3f,
                    i == 0 ? warn : muted, i == 0 ? 0.7f : 0.4f);
        }

        // Two edge spokes run from radius 20 to 92 at -90 + yaw ± half angle, then n + 1 short
        // ticks are spread on the outer 10 units. With half = 30, n = round(5) = 5, which gives
        // six ticks 12 degrees apart. A half angle of zero or less draws no cone.
        if (halfConeDeg > 0) {
            float r0 = 20f, r1 = 92f;
            for (int s = -1; s <= 1; s += 2) {
                float deg = -90f + coneYawDeg + s * halfConeDeg;
                b.radial(r0, r1, deg, 0f, 0.7f, ice, 0.5f);
            }
            int n = Math.max(3, Math.round(halfConeDeg / 6f));
            for (int i = 0; i <= n; i++) {
                float deg = -90f + coneYawDeg - halfConeDeg + 2f * halfConeDeg * i / n;
                b.radial(r1 - 10f, r1, deg, 0f, 0.5f, ice, 0.16f);
            }
        }

        // Contacts come packed four floats each: x, y, hostile flag, outside flag, where a flag is
        // set above 0.5. A trailing group of fewer than four floats is ignored.
        if (contacts != null) for (int i = 0; i + 3 < contacts.length; i += 4) {
            float x = contacts[i], y = contacts[i + 1];
            boolean hostile = contacts[i + 2] > 0.5f, outside = contacts[i + 3] > 0.5f;
            int col = hostile ? crit : warn;
            if (outside) {
                // An outside contact only needs its direction; a contact at the origin has none
                // and is skipped.
                float len = (float) Math.sqrt(x * x + y * y);
                if (len < 0.001f) continue;
                float ux = x / len, uy = y / len;
                float px = ux * 96f, py = uy * 96f;
                // Two strokes meet at the point on radius 96, each arm reaching 5 back along the
                // radius and 5 to the side, forming a chevron that points outward.
                b.line(px - uy * 5 - ux * 5, py + ux * 5 - uy * 5, px, py, Z_CONTACT, 1.2f, col, 0.88f);
                b.line(px, py, px + uy * 5 - ux * 5, py - ux * 5 - uy * 5, Z_CONTACT, 1.2f, col, 0.88f);
            } else {
                // The origin moves to the contact so the bands centre on it, and must be reset to
                // 0, 0 or every later draw would be offset.
                b.origin(x, y);
                b.band(0, hostile ? 3.4f : 2.4f, 0, 360, Z_CONTACT, col, 0.95f);
                b.band(5.6f, 6.2f, 0, 360, Z_CONTACT + 2, col, hostile ? 0.55f : 0.30f);
                b.line(6.4f, 0f, 17f, 0f, Z_CONTACT + 2, 0.5f, col, 0.4f);
                b.origin(0f, 0f);
            }
        }

        // Self marker: a thin ring at radius 15.4 to 16.1, a solid dot, and four crosshair dashes
        // from 18 to 26.
        b.band(15.4f, 16.1f, 0, 360, Z_SELF, ice, 0.7f);
        b.band(0f, 2.6f, 0, 360, Z_SELF, ice, 0.98f);
        b.line(-26f, 0f, -18f, 0f, Z_SELF, 0.5f, muted, 0.4f);
        b.line(18f, 0f, 26f, 0f, Z_SELF, 0.5f, muted, 0.4f);
        b.line(0f, -26f, 0f, -18f, Z_SELF, 0.5f, muted, 0.4f);
        b.line(0f, 18f, 0f, 26f, Z_SELF, 0.5f, muted, 0.4f);

        // Three bars at y = 116, one lit per threat level. With threat 2, the first two use warn
        // and the third stays muted; at 3 or more all three use crit; at 0 or below none are lit.
        for (int i = 0; i < 3; i++) {
            boolean on = i < threat;
            b.line(-14 + i * 14, 116f, -8 + i * 14, 116f, Z_SELF, 2.4f,
                    on ? (threat >= 3 ? crit : warn) : muted, on ? 0.92f : 0.16f);
        }
    }

    private static void rose(OmegaMesh.Builder b, String key, float northDeg, int ice, int muted, int warn) {
        // Angles add to -90 so north lies along negative y; northDeg turns the whole rose.
        float up = -90f + northDeg;
        switch (key == null ? "" : key) {
            case "plain", "clean", "raptor", "apex", "monocle", "ghost" -> globeTicks(b, up, ice, muted);
            case "scan" -> {
                for (int c = 0; c < 2; c++) {
                    float r = 100f + c * 13f;
                    // The inner ring has 180 ticks every 2 degrees with a major tick every fifth;
                    // the outer ring has 216 ticks every 1.67 degrees with a major tick every
                    // sixth, so both rings mark majors every 10 degrees.
                    int n = c == 0 ? 180 : 216, every = c == 0 ? 5 : 6;
                    for (int i = 0; i < n; i++) {
                        float deg = up + i * 360f / n;
                        boolean major = i % every == 0;
                        b.radial(r, r + (major ? 8f : 4.4f), deg, Z_SELF + 35 + c * 7,
                                major ? 0.6f : 0.32f, c == 0 ? warn : ice, major ? 0.62f : 0.22f);
                    }
                }
            }
            case "ginsu", "shotgun", "nano", "mini", "relay", "draft" -> {}
            default -> globeTicks(b, up, ice, muted);
        }

        // (tx, ty) is the unit normal turned 90 degrees. The chevron tip sits at 102.5 and its
        // base at 111, so it points inward toward the centre.
        float nx = polarX(1f, up), ny = polarY(1f, up), tx = -ny, ty = nx;
        float tipX = nx * 102.5f, tipY = ny * 102.5f, bx = nx * 111f, by = ny * 111f;
        b.line(bx - tx * 5.4f, by - ty * 5.4f, tipX, tipY, Z_BEARING, 1.1f, ice, 0.88f);
        b.line(tipX, tipY, bx + tx * 5.4f, by + ty * 5.4f, Z_BEARING, 1.1f, ice, 0.88f);
    }

    private static void globeTicks(OmegaMesh.Builder b, float up, int ice, int muted) {
        // 72 ticks every 5 degrees starting from north, with a long tick on every other one, which
        // gives a major tick every 10 degrees.
        for (int i = 0; i < 72; i++) {
            float deg = up + i * 5f;
            boolean major = i % 2 == 0;
            b.radial(102.6f, 102.6f + (major ? 7.5f : 3.6f), deg, Z_BEZEL,
                    major ? 0.7f : 0.42f, major ? ice : muted, major ? 0.62f : 0.28f);
        }
    }

    /**
     * Globe keys get great circles in body and no weave; null and the empty key count as globe
     * keys.
     */
    private static boolean weaveIsGlobe(String k) {
        return k == null || k.isEmpty() || "raptor".equals(k) || "apex".equals(k)
                || "plain".equals(k) || "clean".equals(k) || "monocle".equals(k) || "ghost".equals(k);
    }

    private static void bezel(OmegaMesh.Builder b, String k, int ice, int muted, int warn) {
        // scan draws no frame; any key without its own case, including the globe keys, gets
        // globeFrame.
        switch (k == null ? "" : k) {
            case "scan" -> {}

            case "ginsu" -> {
                float r = 112, c = 26;
                // Endpoint pairs for the eight edges of a 224-wide square with its corners cut 26
                // deep. Each edge is drawn twice: thicker in ice, then thinner in muted at z + 7.
                float[][] e = {{-r + c, -r}, {r - c, -r}, {r - c, -r}, {r, -r + c}, {r, -r + c}, {r, r - c},
                        {r, r - c}, {r - c, r}, {r - c, r}, {-r + c, r}, {-r + c, r}, {-r, r - c},
                        {-r, r - c}, {-r, -r + c}, {-r, -r + c}, {-r + c, -r}};
                for (int i = 0; i < e.length; i += 2) {
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], Z_BEZEL, 0.7f, ice, 0.55f);
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], Z_BEZEL + 7, 0.4f, muted, 0.22f);
                }
                for (int i = 0; i < 40; i++) {
                    // 40 ticks down the right side at x = r + 2, spaced from y = -106 to 106, with
                    // a long tick on every fifth.
                    float y = -r + 6 + i * (2 * r - 12) / 39f;
                    boolean major = i % 5 == 0;
                    b.line(r + 2, y, r + 2 + (major ? 8 : 4), y, Z_BEZEL, major ? 0.7f : 0.42f,
                            major ? ice : muted, major ? 0.55f : 0.22f);
                }
            }
            case "shotgun" -> {
                float rr = 116;
                for (int i = 0; i < 6; i++) {
                    // A hexagon of radius 116 with corners at 30 + 60i degrees. Each edge is a
                    // wide faint stroke with a thin bright one above it, and each corner gets a
                    // small ring and a short outward spoke from 1.04 to 1.18 of the radius.
                    float d0 = 30 + i * 60f, d1 = d0 + 60;
                    b.line(polarX(rr, d0), polarY(rr, d0), polarX(rr, d1), polarY(rr, d1), Z_BEZEL, 3.2f, ice, 0.38f);
                    b.line(polarX(rr, d0), polarY(rr, d0), polarX(rr, d1), polarY(rr, d1), Z_BEZEL + 6, 0.8f, ice, 0.72f);
                    b.origin(polarX(rr, d0), polarY(rr, d0));
                    b.band(2.4f, 3.2f, 0, 360, Z_BEZEL + 6, ice, 0.55f);
                    b.origin(0f, 0f);
                    b.line(polarX(rr * 1.04f, d0), polarY(rr * 1.04f, d0), polarX(rr * 1.18f, d0), polarY(rr * 1.18f, d0),
                            Z_BEZEL, 0.6f, muted, 0.4f);
                }
            }
            case "mini" -> {
                for (int ring = 0; ring < 2; ring++) {
                    // Two nested hexagons of radius 112 and 101; the inner one sits 8 deeper and
                    // is fainter.
                    float r = 112 - ring * 11;
                    for (int i = 0; i < 6; i++) {
                        float d0 = 30 + i * 60f, d1 = d0 + 60;
                        b.line(polarX(r, d0), polarY(r, d0), polarX(r, d1), polarY(r, d1),
                                Z_BEZEL + ring * 8, ring == 0 ? 0.9f : 0.5f, ring == 0 ? ice : muted, ring == 0 ? 0.58f : 0.24f);
                    }
                }
            }
            case "nano" -> {
                for (int shell = 0; shell < 2; shell++) {
                    float r = 106 + shell * 9;
                    int n = 150 + shell * 40;
                    for (int i = 0; i < n; i++) {
                        float deg = i * 360f / n;
                        float front = (float) Math.cos(Math.toRadians(deg));
                        // Alpha follows the cosine of the angle: 0.5 at 0 degrees (positive x),
                        // falling to 0.12 across the whole left half.
                        float a = 0.12f + 0.38f * Math.max(0, front);
                        grain(b, polarX(r, deg), polarY(r, deg), Z_BEZEL + shell * 6, 1.7f,
                                shell == 0 ? ice : muted, a);
                    }
                }
            }
            case "relay", "draft" -> {
                float r = 112;
                // Eight edges of a square whose corners are cut unevenly (20, 34, 18, 24 and 14).
                // Thirty ticks along the top edge point outward toward more negative y, with a
                // long tick on every fourth.
                float[][] e = {{-r + 20, -r}, {r - 34, -r}, {r - 34, -r}, {r, -r + 34}, {r, -r + 34}, {r, r - 18},
                        {r, r - 18}, {r - 24, r}, {r - 24, r}, {-r + 14, r}, {-r + 14, r}, {-r, r - 18},
                        {-r, r - 18}, {-r, -r + 20}, {-r, -r + 20}, {-r + 20, -r}};
                for (int i = 0; i < e.length; i += 2)
                    b.line(e[i][0], e[i][1], e[i + 1][0], e[i + 1][1], Z_BEZEL, 0.8f, ice, 0.58f);
                for (int i = 0; i < 30; i++) {
                    float x = -r + 10 + i * (2 * r - 20) / 29f;
                    boolean major = i % 4 == 0;
                    b.line(x, -r - (major ? 7 : 3.4f), x, -r - 1, Z_BEZEL, major ? 0.6f : 0.36f,
                            major ? ice : muted, major ? 0.5f : 0.2f);
                }
            }
            default -> globeFrame(b, ice, muted);
        }
    }

    private static void globeFrame(OmegaMesh.Builder b, int ice, int muted) {
        // 36 slots of 10 degrees; skipping every third slot leaves 24 dashes, each 6.4 degrees
        // long.
        for (int i = 0; i < 36; i++) {
            if (i % 3 == 2) continue;
            b.band(117f, 117.7f, i * 10f, i * 10f + 6.4f, Z_DASH, muted, 0.30f);
        }
        // Two 116-degree outer arcs on opposite sides, one ice and one muted, plus a full thin
        // ring at 101.6.
        b.band(129f, 129.9f, -52f, 64f, Z_DASH + 8, ice, 0.26f);
        b.band(129f, 129.9f, 128f, 244f, Z_DASH + 8, muted, 0.20f);
        b.band(101.6f, 102.2f, 0, 360, Z_DASH - 8, muted, 0.34f);
    }

    private static void weave(OmegaMesh.Builder b, String k, int ice, int muted, int warn) {
        if (weaveIsGlobe(k)) return;
        // Non-globe keys without a case here draw no weave, since the switch has no default.
        switch (k == null ? "" : k) {
            case "ginsu", "relay", "draft" -> {
                for (int i = -4; i <= 4; i++) {
                    float t = i * 21f;
                    // Grid lines are clipped to the radius-92 circle by the half-chord h =
                    // sqrt(92² − t²); for i = ±4, t = 84 and h ≈ 37.5. Depth grows with |i|, and
                    // the centre lines are brighter.
                    float h = (float) Math.sqrt(92 * 92 - t * t), z = 6 + Math.abs(i);
                    b.line(t, -h, t, h, z, 0.4f, muted, i == 0 ? 0.34f : 0.16f);
                    b.line(-h, t, h, t, z, 0.4f, muted, i == 0 ? 0.34f : 0.16f);
                }
            }
            case "nano" -> {
                for (int row = 0; row < 7; row++) {
                    // Seven rings from radius 22 to 94 with 14 to 44 grains each. Every ring is
                    // turned a further 7 degrees, and alpha rises from 0.10 toward about 0.24 with
                    // the row.
                    float r = 22 + row * 12f;
                    int n = 14 + row * 5;
                    for (int i = 0; i < n; i++) {
                        float deg = i * 360f / n + row * 7f;
                        grain(b, polarX(r, deg), polarY(r, deg), 4 + row * 2f, 1.4f, ice, 0.10f + 0.16f * (row / 7f));
                    }
                }
            }
            case "scan" -> {
                for (int c = 0; c < 2; c++) {
                    // Two rings of 96 short ticks at radius 44 (ice) and 70 (warn).
                    float r = 44f + c * 26f;
                    int n = 96;
                    for (int i = 0; i < n; i++) {
                        float deg = i * 360f / n;
                        b.radial(r, r + 4.4f, deg, 8 + c * 6, 0.3f, c == 0 ? ice : warn, 0.16f);
                    }
                }
            }
            case "mini" -> {
                for (int ring = 1; ring <= 4; ring++) {
                    // Four nested hexagons at radius 22, 44, 66 and 88, sinking 3 per ring.
                    float r = ring * 22f;
                    for (int i = 0; i < 6; i++) {
                        float d0 = 30 + i * 60f, d1 = d0 + 60;
                        b.line(polarX(r, d0), polarY(r, d0), polarX(r, d1), polarY(r, d1), 6 + ring * 3, 0.4f, muted, 0.2f);
                    }
                }
            }
            case "shotgun" -> {
                for (int i = 0; i < 6; i++) {
                    // Six L-shaped traces spaced 29 apart, each running from x = -88 to x = 34, 56
                    // or 78, then 16 down to a small ring.
                    float y = -72 + i * 29f, x = 34 + (i % 3) * 22f;
                    b.line(-88f, y, x, y, 6, 0.45f, ice, 0.26f);
                    b.line(x, y, x, y + 16, 6, 0.45f, ice, 0.26f);
                    b.origin(x, y + 16);
                    b.band(2f, 2.8f, 0, 360, 6, ice, 0.40f);
                    b.origin(0f, 0f);
                }
            }
        }
    }

    private static void greatCircle(OmegaMesh.Builder b, float r, float inc, float rot,
                                    int color, float alpha, float width) {
        // n is the circle's unit normal from inclination and rotation. u = (ny, -nx, 0) is
        // normalised, then v = n × u completes the pair of axes the circle is drawn with. When
        // |nz| is above 0.94, u is set to the x axis instead.
        float nx = (float) (Math.sin(inc) * Math.cos(rot));
        float ny = (float) (Math.sin(inc) * Math.sin(rot));
        float nz = (float) Math.cos(inc);
        float ux, uy, uz;
        if (Math.abs(nz) > 0.94f) {
            ux = 1f; uy = 0f; uz = 0f;
        } else {
            ux = ny; uy = -nx; uz = 0f;
        }
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        float vx = ny * uz - nz * uy;
        float vy = nz * ux - nx * uz;
        float vz = nx * uy - ny * ux;

        float px = 0, py = 0, pz = 0;
        // Steps 0 to 72 give 73 points and 72 segments; the last point lands on the first, which
        // closes the loop. Each segment's depth is its midpoint z scaled by 0.42. fade runs from
        // 1.0 at mz = -r to 0.42 at mz = r, and the resulting alpha is clamped to 0..1.
        for (int i = 0; i <= ARC_STEPS; i++) {
            double t = Math.PI * 2 * i / ARC_STEPS;
            float c = (float) Math.cos(t), s = (float) Math.sin(t);
            float x = r * (ux * c + vx * s);
            float y = r * (uy * c + vy * s);
            float z = r * (uz * c + vz * s);
            if (i > 0) {
                float mz = (pz + z) * 0.5f;
                float fade = 0.42f + 0.58f * (0.5f - mz / (r * 2f));
                b.line(px, py, x, y, mz * 0.42f, width, color,
                        Math.max(0f, Math.min(1f, alpha * fade)));
            }
            px = x; py = y; pz = z;
        }
    }

    /**
     * Degrees measured from positive x, turning toward positive y.
     */
    private static float polarX(float r, float deg) { return r * (float) Math.cos(Math.toRadians(deg)); }
    private static float polarY(float r, float deg) { return r * (float) Math.sin(Math.toRadians(deg)); }

    private static void grain(OmegaMesh.Builder b, float x, float y, float z, float s, int color, float a) {
        // Three strokes: the base, a thinner and fainter copy shifted right and up at a higher z,
        // and a short joining stroke between them.
        float off = s * 0.34f;
        b.line(x - s * 0.5f, y, x + s * 0.5f, y, z, s, color, a);
        b.line(x - s * 0.5f + off, y - off * 0.55f, x + s * 0.5f + off, y - off * 0.55f,
                z + s * 1.15f, s * 0.86f, color, a * 0.42f);
        b.line(x + s * 0.5f, y, x + s * 0.5f + off, y - off * 0.55f, z + s * 0.58f, s * 0.34f, color, a * 0.62f);
    }
}
