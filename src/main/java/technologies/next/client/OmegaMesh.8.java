/*
 * Draws vector figures into a Builder and supplies layout coordinates, all keyed by a row name
 * such as "strata" or "relay". armourSeat, bodySeat and flightSeat return fixed positions for
 * known keys, and a computed fan or a zero-size frame for unknown ones. The infoY, infoX and
 * infoWidth overloads place a column of rows. armourBay pairs each armour seat with a ratio,
 * colours it through tint, and fills its life gauge through bar. The drawing methods reset the
 * builder origin to (0, 0) after shifting it, so the coordinates of later calls are not offset by
 * an earlier figure.
 */
package technologies.next.client;

public final class OmegaMesh {
  /**
   * Fixed x, y and angle seats for the first four relay armour slots. armourSeat hands out clones
   * of these rows, so a caller that edits its result leaves this table unchanged.
   */
  static final float[][] RELAY_ARMOUR_SEATS = {{56.0f, 78.0f, 0.0f}, {116.0f, 74.0f, 0.0f}, {50.0f, 126.0f, 0.0f},
      {110.0f, 122.0f, 0.0f}};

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
