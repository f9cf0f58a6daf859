/*
 * Draws the HUD's shared plate frames, alarm brackets, warning marks and fault panel, and supplies
 * the geometry that places text inside those frames. All state is static and read by every call:
 * the language key, the frame bound by frame() (width, height, scale), the active Mat, the boot
 * stage STAGE_T and one scratch contour buffer. Call set(), frame() and setMaterial() before
 * drawing, because bowY, rim and the plate walk read them. plate() is the hub: the draft key hands
 * off to DraftGlass; any other key walks the material outline, bows it, then draws fills, bevel
 * band, close style and bright edge. The innerLeft/Right/Top/Bottom helpers rebuild the inset
 * contour in the shared buffer and clip a band against it.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The shared visual language of the HUD: plate silhouettes, frame closes, alarm and fault marks and
 * the bowed ("curved") geometry of the draft language. Every plate routes through {@link #plate}, so
 * the active {@link Mat material} reshapes all of them at once.
 */
public final class Signature {

  /**
   * Never instantiated; every member is static, so all callers share one key, one frame binding
   * and one material.
   */
  private Signature() {}

  // ---- Frame language ----

  /** The frame language: {@code draft} enables the glass language and its curvature; anything else
   *  draws the default material plates. */
  private static String key = "apex";

  /** Select the frame language (null becomes the empty key). */
  public static void set(final String k) { key = k == null ? "" : k; }

  /** The active frame language key. */
  public static String key() { return key; }

  // ---- Draft parameters ----

  /** The acquisition lock tone (#54E08C). */
  public static final int ACQ = 0xFF54E08C;
  /** Module-fault red (0xFFFF4632). */
  private static final int MOD_RED = 0xFFFF4632;

  /** The module-fault threshold: a module below this fraction counts as critical. */
  public static final float FAULT_AT = 0.25F;
  /** Below this fraction the fault banner reads "OFFLINE" instead of "CRITICAL". */
  public static final float OFFLINE_AT = 0.08F;

  /** The draft HUD's bow rise passed to the plate mesh curvature. */
  public static final float BOW = 13F;

  /**
   * The HUD alarm: brackets hugging a text row, their arms widening with severity. Level 2 and up add
   * a fainter second pair further out.
   */
  public static void alarm(final GuiGraphics ctx, final float cx, final float y, final float w,
      final float h, final int level, final int col, final float pulse, final float u) {
    // Only the draft key draws alarms; a row narrower or shorter than one pixel draws nothing.
    if (!"draft".equals(key) || w < 1 || h < 1) return;
    // The brackets sit a 6u gap outside the text and 1.5u above and below it. Example: cx=100,
    // w=40, u=1 gives x0=74 and x1=126.
    final float gap = 6F * u;
    final float x0 = cx - w / 2 - gap;
    final float x1 = cx + w / 2 + gap;
    final float y0 = y - 1.5F * u;
    final float y1 = y + h + 1.5F * u;
    // Stroke thickness never drops below one pixel, even at small scales.
    final float t = Math.max(1F, 1.1F * u);
    // The arms lengthen by 1.1u per level: level 0 gives 2.6u and level 2 gives 4.8u.
    final float arm = (2.6F + level * 1.1F) * u;
    // Level 2 and up use a stronger base alpha (0.95 against 0.75); the pulse scales both.
    final int line = SuperiorHud.withAlpha(col, (level >= 2 ? 0.95F : 0.75F) * pulse);
    // dir 1 sends the hooks rightward from the left bar and dir -1 leftward from the right bar, so
    // both pairs open toward the text.
    bracket(ctx, x0, y0, y1, arm, t, line, 1);
    bracket(ctx, x1, y0, y1, arm, t, line, -1);
    if (level >= 2) { // a second, dimmer pair one step further out
      final float g = 3.2F * u;
      final int faint = SuperiorHud.withAlpha(col, 0.42F * pulse);
      // The outer pair moves g further out and g/2 further up and down, with a 0.7× stroke, so it
      // frames the inner pair without touching it.
      bracket(ctx, x0 - g, y0 - g * 0.5F, y1 + g * 0.5F, arm, t * 0.7F, faint, 1);
      bracket(ctx, x1 + g, y0 - g * 0.5F, y1 + g * 0.5F, arm, t * 0.7F, faint, -1);
    }
  }

  /** One ⊐/⊏ bracket: a vertical bar plus two hooks opening toward the text. */
  private static void bracket(final GuiGraphics ctx, final float x, final float y0, final float y1,
      final float arm, final float t, final int col, final int dir) {
    // Coordinates are truncated to whole pixels; the thickness is at least 1 so thin strokes at
    // low scale still show.
    final int ti = Math.max(1, (int) t);
    HudDraw.fillLine(ctx, (int) x, (int) y0, (int) x + ti, (int) y1, col); // the bar
    // The hooks run from the bar toward dir*arm, flush with the bar's top and bottom ends.
    HudDraw.fillLine(ctx, (int) x, (int) y0, (int) (x + dir * arm), (int) y0 + ti, col); // top hook
    HudDraw.fillLine(ctx, (int) x, (int) y1 - ti, (int) (x + dir * arm), (int) y1, col); // bottom hook
  }

  /**
   * The warning sign drawn left of an alarm row: an outlined triangle with a smaller inner triangle,
   * over two descending chevron teeth.
   */
  public static void alertMark(final GuiGraphics ctx, final float x, final float cy, final int col,
      final float pulse, final float u) {
    // Draft language only; other keys draw no warning sign.
    if (!"draft".equals(key)) return;
    final int c = SuperiorHud.withAlpha(col, 0.92F * pulse);
    final float s = 7.5F * u;
    // The mark is centred 2.1 sizes left of x, so it sits ahead of the row. With u=1, s=7.5 and
    // tx=x-15.75.
    final float tx = x - s * 2.1F;
    // outer triangle, then the smaller, dimmer inner triangle
    for (int k = 0; k < 2; k++) {
      // Pass 0 is the full-size triangle. Pass 1 is 0.56 of it, pushed down by 0.24 of its own
      // radius so it sits low inside the outer one.
      final float r = s * (k == 0 ? 1.0F : 0.56F);
      final float ty = bowY(tx, cy) + (k == 0 ? 0 : r * 0.24F);
      // Vertices: apex r above centre, base corners ±0.92r across and 0.72r below.
      final float[] tri = {tx, ty - r, tx + r * 0.92F, ty + r * 0.72F, tx - r * 0.92F, ty + r * 0.72F};
      HudDraw.polyOutline(ctx, tri, Math.max(1F, (k == 0 ? 1.2F : 0.9F) * u),
          SuperiorHud.withAlpha(col, (k == 0 ? 0.92F : 0.55F) * pulse));
    }
    // two chevron teeth below the triangles
    for (int k = 0; k < 2; k++) {
      // The teeth centres fall 1.25s and 1.87s below the bowed centre. With s=7.5 that is 9.4 and
      // 14.0 px down.
      final float cyk = bowY(tx, cy) + s * (1.25F + k * 0.62F);
      final float w2 = s * 0.62F;
      final float h2 = s * 0.34F;
      final float th = Math.max(1F, 1.1F * u);
      // Each tooth is two slim triangles meeting at (tx, cyk), forming a downward V whose arms are
      // th wide at the top.
      HudDraw.poly(ctx, new float[] {tx - w2, cyk - h2, tx, cyk, tx - w2 + th, cyk - h2}, c);
      HudDraw.poly(ctx, new float[] {tx + w2, cyk - h2, tx, cyk, tx + w2 - th, cyk - h2}, c);
    }
  }

  /**
   * The fault panel: "SYSTEM ERROR" over the worst equipment slot, a three-pip severity row and a
   * blinking "CRITICAL" wordmark, or "OFFLINE" below {@link #OFFLINE_AT}.
   *
   * @param pct  the worst module's durability fraction (drives OFFLINE vs CRITICAL).
   * @param blink the blink channel (0..1).
   */
  public static void fault(final GuiGraphics ctx, final PoseStack ms, final Font tr, final float x,
      final float y, final float u, final float a, final int slot, final float pct, final float blink) {
    // Skips when not in draft, when nearly transparent (alpha under 0.05), or when slot is outside
    // 0..3.
    if (!"draft".equals(key) || a < 0.05F || slot < 0 || slot > 3) return;
    final int ice = SuperiorHud.themeIce();
    final int ink3 = SuperiorHud.themeInk3();
    // The red alpha swings between 0.62a and a as blink runs 0..1.
    final int red = SuperiorHud.withAlpha(MOD_RED, a * (0.62F + 0.38F * blink));
    // The panel is 104u×46u. Because the guard above guarantees the draft key, plate() routes it
    // to DraftGlass.
    final float bw = 104F * u;
    final float bh = 46F * u;
    plate(ctx, x, y, bw, bh, 4.2F * u, ice, ice, a * 0.8F, u);
    // SYSTEM ERROR — ice, small and letterspaced.
    SuperiorHud.label(ctx, ms, tr, "SYSTEM ERROR", x + bw * 0.5F, y + 3.2F * u,
        SuperiorHud.withAlpha(ice, a * 0.85F), 0.55F * u, true);
    // A one-pixel separator under the heading, 11.6u down, inset 5u from each side.
    HudDraw.fillLine(ctx, (int) (x + 5F * u), (int) (y + 11.6F * u), (int) (x + bw - 5F * u),
        (int) (y + 11.6F * u) + 1, SuperiorHud.withAlpha(ink3, a * 0.5F));
    // The damaged equipment in red, next to the pip row (3/2/1 lit by severity).
    final float fx = x + 20F * u;
    final float fy = y + 27F * u;
    // The equipment icon's centre follows the bowed surface, and its alpha carries the same blink
    // as the wordmark.
    DraftGlass.equipment(ctx, slot, fx, bowY(fx, fy), 20F * u, MOD_RED, a * (0.62F + 0.38F * blink));
    // Severity pips: below OFFLINE_AT all 3 are lit, below 0.15 two, otherwise one. Example: pct
    // 0.10 lights 2.
    final int lit = pct < OFFLINE_AT ? 3 : (pct < 0.15F ? 2 : 1);
    for (int i = 0; i < 3; i++) {
      // The pips stack 5.2u apart from 17u down; the topmost lights first, and unlit pips stay at
      // 0.18 alpha.
      final float by = y + 17F * u + i * 5.2F * u;
      HudDraw.fillLine(ctx, (int) (x + 46F * u), (int) by, (int) (x + 60F * u),
          (int) by + Math.max(1, (int) (1.6F * u)),
          SuperiorHud.withAlpha(MOD_RED, a * (i < lit ? 0.85F : 0.18F)));
    }
    // OFFLINE / CRITICAL with corner brackets either side.
    final String word = pct < OFFLINE_AT ? "OFFLINE" : "CRITICAL";
    final float ws = 0.95F * u;
    // The word's scaled width centres it in the panel; the bracket positions below depend on ww.
    final float ww = HudTypography.width(tr, word) * ws;
    final float wx = x + bw * 0.5F - ww * 0.5F;
    final float wy = y + bh - 12.5F * u;
    SuperiorHud.txt(ctx, ms, tr, word, wx, wy, red, ws);
    // The brackets span one scaled line height so they match the word's cap height at any scale.
    final float bkH = tr.lineHeight * ws;
    for (int sgn = -1; sgn <= 1; sgn += 2) {
      // The left bar sits 4.5u before the word and the right bar 2.5u after it.
      final float bx = sgn < 0 ? wx - 4.5F * u : wx + ww + 2.5F * u;
      final float arm = 2.4F * u;
      HudDraw.fillLine(ctx, (int) bx, (int) (wy - 1.5F * u), (int) bx + Math.max(1, (int) (1.2F * u)),
          (int) (wy + bkH), red);
      // The top hooks point inward: the left one runs rightward from bx, the right one from bx-arm
      // to just past bx.
      HudDraw.fillLine(ctx, (int) (sgn < 0 ? bx : bx - arm), (int) (wy - 1.5F * u),
          (int) (sgn < 0 ? bx + arm : bx + 1.2F * u), (int) (wy - 1.5F * u) + Math.max(1, (int) (1.2F * u)), red);
      HudDraw.fillLine(ctx, (int) (sgn < 0 ? bx : bx - arm), (int) (wy + bkH),
          (int) (sgn < 0 ? bx + arm : bx + 1.2F * u), (int) (wy + bkH) + Math.max(1, (int) (1.2F * u)), red);
    }
  }

  /**
   * The index of the lowest module fraction below {@link #FAULT_AT}, else -1. Negative fractions are
   * ignored.
   */
  public static int worstFault(final float[] pct) {
    // -1 means no critical module; an empty array also returns -1.
    int worst = -1;
    float best = Float.MAX_VALUE;
    for (int i = 0; i < pct.length; i++) {
      // Negative entries count as absent. A value exactly at FAULT_AT is not critical.
      if (pct[i] < 0 || pct[i] >= FAULT_AT) continue; // not critical / none
      // The strict comparison keeps the first index on ties. Example: {0.2, 0.1, 0.1} returns 1.
      if (pct[i] < best) {
        best = pct[i];
        worst = i;
      }
    }
    return worst;
  }

  // ---- Bowed geometry ----
  //
  // In the draft language every frame-aware plate is bowed: its y follows the arc computed by
  // HoloPanelMesh.bowY for the bound frame. Outside the draft language, or with no frame bound,
  // everything stays flat.

  private static float fw = 0F;
  /**
   * Zero width means no frame is bound, so curved() stays false until frame() receives a width
   * above 1.
   */
  private static float fh = 0F;
  private static float fu = 1F;

  /** Bind this frame's screen width/height and scale. */
  public static void frame(final int sw, final int sh, final float u) {
    // The values persist until the next call, so a frame that skips this call reuses the previous
    // frame's size.
    fw = sw; fh = sh; fu = u;
  }

  /** The bound screen width (960 when unbound). */
  public static float screenW() { return fw > 1 ? fw : 960F; }

  /** Whether the curved language is active this frame. */
  public static boolean curved() { return "draft".equals(key) && fw > 1; }

  /** The bowed y at screen x; y unchanged when not curved. */
  public static float bowY(final float x, final float y) {
    if (!curved()) return y;
    // The bound frame size, scale and the fixed BOW rise all feed the arc, so every bowed element
    // shares one curve.
    return HoloPanelMesh.bowY(x, y, fw, fh, fu, BOW);
  }

  /** The surface slope angle (degrees) at x, taken at a quarter of the screen height. */
  public static float bowSlopeDeg(final float x) {
    // Samples at a quarter of the height, which lies in the upper half where the side factor is
    // positive.
    return bowSlopeDeg(x, fh * 0.25F);
  }

  /**
   * The surface slope angle (degrees) at (x, y): grows with the distance from the screen's horizontal
   * center and flips sign across its vertical middle. 0 when not curved.
   */
  public static float bowSlopeDeg(final float x, final float y) {
    if (!curved()) return 0F;
    // t runs from -1 at the left edge to 1 at the right and is clamped, so off-screen x gives the
    // edge slope.
    float t = (x - fw * 0.5F) / (fw * 0.5F);
    t = Math.max(-1F, Math.min(1F, t));
    // side ramps linearly over ±26fu around the vertical middle and clamps to ±1. Example: fh=540,
    // fu=1, y=135 gives 135/26, clamped to 1.
    float side = Math.max(-1F, Math.min(1F, (fh * 0.5F - y) / Math.max(1F, 26F * fu)));
    // Example: fw=960, fu=1, x=960, side 1 gives slope 2·13/480 ≈ 0.054, about 3.1°.
    final float slope = side * 2F * BOW * fu * t / (fw * 0.5F);
    return (float) Math.toDegrees(Math.atan(slope));
  }

  /** Fit a panel width to its content: content + horizontal padding on both sides. */
  public static float fitW(final float contentW, final float padX, final float u) {
    // Example: contentW 50, padX 4, u 2 gives 66.
    return contentW + padX * 2F * u;
  }

  /** Bow a flat [x0,y0,x1,y1,...] point array; returned unchanged when not curved or null. */
  public static float[] bow(final float[] pts) {
    // When flat or null, the same array reference comes back; otherwise a new array holds the
    // bowed copy.
    if (!curved() || pts == null) return pts;
    final float[] o = new float[pts.length];
    // Points are read as (x, y) pairs; x is kept and only y moves onto the arc.
    for (int i = 0; i + 1 < pts.length; i += 2) {
      o[i] = pts[i];
      o[i + 1] = bowY(pts[i], pts[i + 1]);
    }
    return o;
  }

  /** A horizontal rule that bows with the surface (a plain fillLine when not curved). */
  public static void rule(final GuiGraphics ctx, final float x0, final float x1, final float y,
      final float th, final int col) {
    // Even in the flat case the thickness is at least one pixel.
    final int ti = Math.max(1, (int) th);
    if (!curved()) {
      HudDraw.fillLine(ctx, (int) x0, (int) y, (int) x1, (int) y + ti, col);
      return;
    }
    // Splits the rule into pieces about 6fu wide, at least 2. Example: 120 px at fu=1 gives 20
    // segments.
    final int segs = Math.max(2, (int) (Math.abs(x1 - x0) / (6F * fu)));
    final float step = (x1 - x0) / segs;
    for (int i = 0; i < segs; i++) {
      final float ax = x0 + step * i;
      final float bx = x0 + step * (i + 1);
      final float ay = bowY(ax, y);
      final float by = bowY(bx, y);
      // Each piece fills the box between both ends' bowed y plus the thickness, so neighbouring
      // pieces overlap and leave no gaps on the arc.
      final float lo = Math.min(ay, by);
      final float hi = Math.max(ay, by);
      HudDraw.fillLine(ctx, (int) ax, (int) lo, (int) bx, (int) hi + ti, col);
    }
  }

  /**
   * Rim weight at x: 0.18 at the horizontal center, rising to 0.80 at the side edges; a constant 0.18
   * when not curved.
   */
  public static float rim(final float x) {
    // Flat surfaces use the centre weight everywhere.
    if (!curved()) return 0.18F;
    float t = (x - fw * 0.5F) / (fw * 0.5F);
    t = Math.max(-1F, Math.min(1F, t));
    // Quadratic in the distance from centre. Example: halfway to an edge (t=0.5) gives 0.18+0.155
    // = 0.335.
    return 0.18F + 0.62F * t * t;
  }

  /**
   * Drops the alpha byte, keeping only the RGB.
   */
  private static int rgb(final int argb) { return argb & 0xFFFFFF; }

  /** A color at a target alpha fraction (clamped to 0..1). */
  private static int col(final int argb, final float a) {
    // Alpha is clamped, then scaled and truncated. Example: a=0.5 gives 127.
    final int v = (int) (Math.max(0, Math.min(1, a)) * 255);
    return (v << 24) | rgb(argb);
  }

  // ---- The material ----
  //
  // One knob set for every plate: shape, fill, how the frame closes and which edge is brightened.

  /** The silhouette of every plate: its corner language. */
  public enum Shape { OCT45, CHAMFER1, COFFIN, HEXFLAT, STEP, KEYSTONE, SQUARE, TRAPEZOID }

  /** How a plate closes around itself. */
  public enum Close { CLOSED, RAIL, REGISTER, BRACKETS }

  /**
   * A visual material: what fills the plate, which shape it wears, and how it closes.
   *
   * @param fill     0..1 alpha of the fill (0 = frame-only)
   * @param lighten  true = fill with the face color; false = dark tint
   * @param doubled  second contour inset by {@code gap} (CLOSED frames only)
   * @param gap      inset distance of the inner contour
   * @param bright   edge that gets the brighter ink: 0=top, 1=right, 2=bottom, other=left, -1 none
   * @param brightMul multiplier for that ink's alpha and weight
   * @param shape    the corner language of this material
   * @param chamfer  corner cut depth as a fraction of plate height
   * @param close    how a plate closes
   * @param bevel    inset of the bevel band (0 = none)
   * @param halo     the edge-halo strength of CLOSED frames
   * @param lit      strength of the edge-colored under-fill (0 = off)
   */
  public record Mat(float fill, boolean lighten, boolean doubled, float gap, int bright,
      float brightMul, Shape shape, float chamfer, Close close, float bevel,
      float halo, float lit) {
    /**
     * The ten-argument form defaults to halo 0.6 and no under-fill.
     */
    public Mat(final float fill, final boolean lighten, final boolean doubled, final float gap,
        final int bright, final float brightMul, final Shape shape, final float chamfer,
        final Close close, final float bevel) {
      this(fill, lighten, doubled, gap, bright, brightMul, shape, chamfer, close, bevel, 0.6F, 0F);
    }

    /** Same material with a different halo strength and under-fill. */
    public Mat glow(final float halo, final float lit) {
      // A copy with only halo and lit changed; the receiver is untouched.
      return new Mat(fill, lighten, doubled, gap, bright, brightMul, shape, chamfer, close, bevel,
          halo, lit);
    }
  }

  /** The plain material: no fill, no bright edge, a closed OCT45 outline. */
  public static final Mat PLAIN_MAT =
      new Mat(0.0F, false, false, 0.0F, -1, 1.0F, Shape.OCT45, 0.22F, Close.CLOSED, 0.0F);

  /**
   * Never null: setMaterial maps null to PLAIN_MAT.
   */
  private static Mat mat = PLAIN_MAT;

  /** The material this frame draws in (null = plain). */
  public static void setMaterial(final Mat m) { mat = m == null ? PLAIN_MAT : m; }

  /** The material in effect. */
  public static Mat material() { return mat; }

  // ---- The boot ceremony ----
  // STAGE_T drives the plate fade-in, the color settling and the initial brightness boost.

  /** The ceremony's stage value; at its default of 1000 the ceremony is complete. */
  public static float STAGE_T = 1000F;

  /** The surface-fill factor: 0 up to stage 5, smoothly ramping to 1 at stage 12. */
  public static float bootFill() {
    // Smoothstep over stages 5..12. Example: STAGE_T 8.5 gives k=0.5 and a fill of 0.5.
    final float k = (STAGE_T - 5F) / 7F;
    return k <= 0F ? 0F : (k >= 1F ? 1F : k * k * (3F - 2F * k));
  }

  /**
   * The boot palette: before stage 14 the color is pulled toward a lifted, slightly blue-tinted
   * luminance, fully so up to stage 6; from stage 14 on the color is returned unchanged.
   */
  public static int bootCol(final int argb) {
    // k is 0 at stage 6 and 1 at stage 14; d, the pull strength, is 1 until stage 6. Example:
    // stage 10 gives d=0.5.
    final float k = (STAGE_T - 6F) / 8F;
    if (k >= 1F) return argb;
    final float d = 1F - Math.max(0F, k);
    final int r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
    // Weighted luminance lifted by 30. The channels are pulled toward 0.92l, 0.97l and l, so blue
    // ends highest, giving the blue tint.
    final float l = r * 0.3F + g * 0.55F + b * 0.15F + 30F;
    // Each channel is capped at 255, and the original alpha byte is kept unchanged.
    final int rr = Math.min(255, Math.round(r + (l * 0.92F - r) * d));
    final int gg = Math.min(255, Math.round(g + (l * 0.97F - g) * d));
    final int bb = Math.min(255, Math.round(b + (l - b) * d));
    return (argb & 0xFF000000) | (rr << 16) | (gg << 8) | bb;
  }

  /** Brightness boost: 1.7 at stage 0, easing to 1 at stage 5 and after. */
  public static float bootBright() {
    // Example: STAGE_T 2.5 gives 1+0.7·0.5 = 1.35. Negative stages clamp to the full 1.7.
    return STAGE_T >= 5f ? 1f : 1f + 0.7f * (1f - Math.max(0f, STAGE_T) / 5f);
  }

  /** The silhouette as a bowed flat point array — the ONLY place that knows each {@link Shape}'s corners. */
  public static float[] shape(final float x, final float y, final float w, final float h) {
    // Two passes over the same walk: the first, with a null array, only counts floats so the
    // second fills an exactly sized array.
    final float[] p = new float[outline(x, y, w, h, null)];
    outline(x, y, w, h, p);
    return bow(p);
  }

  /** Scratch buffer for the inner contour walked by {@link #innerContour}. */
  private static final float[] INNER_BUF = new float[24];

  /** Walk the current material's silhouette; fill {@code p} (when non-null) with its vertices. */
  private static int outline(final float x, final float y, final float w, final float h,
      final float[] p) {
    // The corner cut follows the height fraction but never exceeds 0.42 of the width. Example:
    // h=20 with chamfer 0.22 gives 4.4.
    final float c = Math.min(h * mat.chamfer(), w * 0.42F);
    int i = 0;
    switch (mat.shape()) {
      // Every case walks clockwise from the top-left in screen coordinates, and plate depends on
      // that fixed order. Its bevel and doubled contours are walked at a smaller size and must
      // pair vertex for vertex with the outer one.
      case OCT45 -> { // 45° corner cuts on all four corners
        i = pt(p, i, x + c, y); i = pt(p, i, x + w - c, y);
        i = pt(p, i, x + w, y + c); i = pt(p, i, x + w, y + h - c);
        i = pt(p, i, x + w - c, y + h); i = pt(p, i, x + c, y + h);
        i = pt(p, i, x, y + h - c); i = pt(p, i, x, y + c);
      }
      case CHAMFER1 -> { // one cut top-left corner, a raised shelf stepping up on the top right
        // The shelf rises above y by up to 4 px (not scaled by u), so this silhouette pokes out of
        // its nominal box.
        final float st = Math.min(h * 0.16F, 4F);
        i = pt(p, i, x + c, y); i = pt(p, i, x + w * 0.6F, y);
        i = pt(p, i, x + w * 0.6F + st, y - st); i = pt(p, i, x + w, y - st);
        i = pt(p, i, x + w, y + h); i = pt(p, i, x, y + h);
        i = pt(p, i, x, y + c);
      }
      case COFFIN -> { // pointed ends, the left taper twice as long as the right
        // The left taper k is capped by width and height; the right taper is half of it.
        final float k = Math.min(w * 0.18F, h * 1.2F);
        i = pt(p, i, x + k, y); i = pt(p, i, x + w - k * 0.5F, y);
        i = pt(p, i, x + w, y + h * 0.5F); i = pt(p, i, x + w - k * 0.5F, y + h);
        i = pt(p, i, x + k, y + h); i = pt(p, i, x, y + h * 0.5F);
      }
      case HEXFLAT -> { // hexagon with flat top and bottom
        final float k = w * 0.18F;
        i = pt(p, i, x + k, y); i = pt(p, i, x + w - k, y);
        i = pt(p, i, x + w, y + h * 0.5F); i = pt(p, i, x + w - k, y + h);
        i = pt(p, i, x + k, y + h); i = pt(p, i, x, y + h * 0.5F);
      }
      case STEP -> { // a raised tab on the top edge, cut top-left, top-right and bottom-left corners
        // The tab height is capped at 5 px; it spans 42%..72% of the width and rises above y.
        final float st = Math.min(h * 0.30F, 5F);
        i = pt(p, i, x + c, y); i = pt(p, i, x + w * 0.42F, y);
        i = pt(p, i, x + w * 0.42F, y - st); i = pt(p, i, x + w * 0.72F, y - st);
        i = pt(p, i, x + w * 0.72F, y);
        i = pt(p, i, x + w - c, y); i = pt(p, i, x + w, y + c);
        i = pt(p, i, x + w, y + h); i = pt(p, i, x + c, y + h);
        i = pt(p, i, x, y + h - c); i = pt(p, i, x, y + c);
      }
      case KEYSTONE -> { // pointed left end, the right edge flaring slightly past top and bottom
        // The right edge extends k/2 past the top and bottom, so this shape too exceeds the box
        // slightly.
        final float k = h * 0.07F;
        i = pt(p, i, x + c * 0.3F, y + k * 0.5F); i = pt(p, i, x + w, y - k * 0.5F);
        i = pt(p, i, x + w, y + h + k * 0.5F); i = pt(p, i, x + c * 0.3F, y + h - k * 0.2F);
        i = pt(p, i, x, y + h * 0.5F);
      }
      case SQUARE -> { // crisp square corners
        i = pt(p, i, x, y); i = pt(p, i, x + w, y);
        i = pt(p, i, x + w, y + h); i = pt(p, i, x, y + h);
      }
      case TRAPEZOID -> { // slanted sides: the top shifted right of the bottom
        final float k = h * 0.14F;
        i = pt(p, i, x + k, y); i = pt(p, i, x + w, y);
        i = pt(p, i, x + w - k, y + h); i = pt(p, i, x, y + h);
      }
      // Same rectangle as SQUARE.
      default -> {
        i = pt(p, i, x, y); i = pt(p, i, x + w, y);
        i = pt(p, i, x + w, y + h); i = pt(p, i, x, y + h);
      }
    }
    // Returns a float count, twice the vertex count. The largest (STEP, 11 vertices = 22 floats)
    // fits INNER_BUF's 24.
    return i;
  }

  /**
   * With a null array it only advances the index; outline's counting pass relies on this.
   */
  private static int pt(final float[] p, final int i, final float x, final float y) {
    if (p != null) { p[i] = x; p[i + 1] = y; }
    return i + 2;
  }

  /** DRAFT silhouette walk: a cut top-left corner (capped at 8 px scaled) and a raised shelf stepping
   *  up on the top right. Not bowed. */
  private static int draftOutline(final float x, final float y, final float w, final float h,
      final float u, final float[] p) {
    // The cut is capped at 42% of either side and at 8 px scaled. Example: h=40, w=100, u=1 gives
    // 8.
    final float c = Math.min(Math.min(h * 0.42F, w * 0.42F), 8F * u);
    // Unlike CHAMFER1, the shelf cap scales with u.
    final float st = Math.min(h * 0.16F, 4F * u);
    int i = 0;
    i = pt(p, i, x + c, y);
    i = pt(p, i, x + w * 0.6F, y);
    i = pt(p, i, x + w * 0.6F + st, y - st);
    i = pt(p, i, x + w, y - st);
    i = pt(p, i, x + w, y + h);
    i = pt(p, i, x, y + h);
    i = pt(p, i, x, y + c);
    return i;
  }

  /** The INNER contour of the current material, written into {@link #INNER_BUF}: the outline inset by
   *  the bevel amount, or by the doubled contour's gap when that is larger. {@return the point count}. */
  private static int innerContour(final float x, final float y, final float w, final float h,
      final float u) {
    // DRAFT: the draft silhouette inset by the bevel, capped at 13% of the smaller side.
    if ("draft".equals(key)) {
      // The bevel inset is capped at 13% of the smaller side so small plates keep a usable
      // interior.
      final float bv = Math.min(mat.bevel() * u, Math.min(w, h) * 0.13F);
      return draftOutline(x + bv, y + bv, w - 2 * bv, h - 2 * bv, u, INNER_BUF);
    }
    float g = 0F;
    // Uses the same rim-weighted formula as plate's bevel band, so the clearances line up with the
    // drawn inner edge.
    if (mat.bevel() > 0.01F) g = mat.bevel() * u * (0.7F + 0.6F * rim(x + w * 0.5F)); // matches plate's bevel
    // A doubled closed frame insets by at least 1 px; the deeper of bevel and gap wins.
    if (mat.doubled() && mat.close() == Close.CLOSED) g = Math.max(g, Math.max(1F, mat.gap() * u));
    return outline(x + g, y + g, w - 2 * g, h - 2 * g, INNER_BUF);
  }

  /** Intersect the closed contour in {@code p[0..n)} with the axis-aligned line {@code c} on x (vertical
   *  = {@code true}) or y; returns the extreme of the OTHER coordinate, or NaN. {@code wantMin} = leftmost
   *  x / topmost y, else rightmost x / bottommost y. */
  private static float cut(final float[] p, final int n, final float c, final boolean vertical,
      final boolean wantMin) {
    float best = Float.NaN;
    for (int i = 0; i < n; i += 2) {
      // j wraps to vertex 0 so the last edge closes the contour.
      final int j = (i + 2) % n;
      final float a0 = vertical ? p[i] : p[i + 1];
      final float a1 = vertical ? p[j] : p[j + 1];
      final float b0 = vertical ? p[i + 1] : p[i];
      final float b1 = vertical ? p[j + 1] : p[j];
      final float v;
      // An edge lying along the line counts only when it sits exactly on it, and then gives its
      // extreme endpoint.
      if (a0 == a1) { if (a0 != c) continue; v = wantMin ? Math.min(b0, b1) : Math.max(b0, b1); }
      else if ((a0 <= c && c <= a1) || (a1 <= c && c <= a0)) v = b0 + (c - a0) * (b1 - b0) / (a1 - a0);
      else continue;
      if (Float.isNaN(best) || (wantMin ? v < best : v > best)) best = v;
    }
    return best;
  }

  /** The innermost extreme of the OTHER coordinate across the band [c0, c1]: sample both band edges
   *  plus every contour vertex strictly inside the band. NaN if either band edge misses the shape. */
  private static float band(final float[] p, final int n, final float c0, final float c1,
      final boolean vertical, final boolean wantMin) {
    // Both band edges must cross the contour; a band running off the shape returns NaN.
    float r = cut(p, n, c0, vertical, wantMin);
    float e = cut(p, n, c1, vertical, wantMin);
    if (Float.isNaN(r) || Float.isNaN(e)) return Float.NaN;
    // pick keeps the innermost value: the larger of leftmost/topmost answers, the smaller of
    // rightmost/bottommost ones.
    r = pick(r, e, wantMin);
    for (int i = 0; i < n; i += 2) {
      final float a = vertical ? p[i] : p[i + 1];
      // A vertex inside the band (a chamfer corner, a tab) can intrude further than either band
      // edge, so each is cut and compared too.
      if (a > c0 && a < c1) r = pick(r, cut(p, n, a, vertical, wantMin), wantMin);
    }
    return r;
  }

  private static float pick(final float cur, final float v, final boolean wantMin) {
    // A NaN sample leaves the current value alone.
    if (Float.isNaN(v)) return cur;
    return wantMin ? Math.max(cur, v) : Math.min(cur, v);
  }

  /** The frame stroke width used for ink clearances. */
  private static float stroke(final float u) { return Math.max(1F, 0.9F * u); }

  /** The ink weight of the current material's TOP edge at scale {@code u}: half the stroke, widened by
   *  the heavier top rules of RAIL/REGISTER closes and by a bright top edge. */
  static float topInk(final float u) {
    // DRAFT: a single thin border line.
    if ("draft".equals(key)) return 0.8F * u;
    // Baseline: half the stroke, the part of the line inside the contour.
    final float t = stroke(u);
    float d = t * 0.5F;
    switch (mat.close()) {
      // The rail's top rule is drawn at a whole-pixel thickness, so its integer width is used.
      case RAIL -> d = Math.max(d, Math.max(1, (int) t)); // the rail's top rule
      case REGISTER -> d = Math.max(d, Math.max(1, (int) Math.max(1F, t * 1.3F))); // heavier top rule
      default -> {}
    }
    // A bright top edge uses the same capped weight that plate draws for it.
    if (mat.bright() == 0) { // bright top edge
      final float bt = Math.max(1F, t * Math.min(2.4F, mat.brightMul()));
      d = Math.max(d, Math.max(1, (int) bt));
    }
    return d;
  }

  /**
   * The left inner edge of the frame over the band {@code [y0, y1]} plus an ink clearance ({@code pad}
   * past the stroke, widened for diagonal faces). {@code +INF} when the band misses the contour.
   */
  static float innerLeft(final float x, final float y, final float w, final float h,
      final float y0, final float y1, final float pad, final float u) {
    // The 1.42 factor (about √2) widens the clearance so text also clears 45° faces, whose ink
    // reaches further horizontally.
    final float m = (stroke(u) + pad) * 1.42F; // ink line + breath, through diagonal faces
    final int n = innerContour(x, y, w, h, u);
    // Horizontal cuts (vertical=false) at each y in the band, keeping the leftmost x, then the
    // innermost of those.
    final float v = band(INNER_BUF, n, y0, y1, false, true);
    // +INF tells the caller the band lies outside the frame.
    return Float.isNaN(v) ? Float.POSITIVE_INFINITY : v + m;
  }

  /** The right inner edge of the frame over {@code [y0, y1]} minus the clearance; the mirror of
   *  {@link #innerLeft}. {@code -INF} when the band misses the contour. */
  static float innerRight(final float x, final float y, final float w, final float h,
      final float y0, final float y1, final float pad, final float u) {
    final float m = (stroke(u) + pad) * 1.42F;
    final int n = innerContour(x, y, w, h, u);
    final float v = band(INNER_BUF, n, y0, y1, false, false);
    return Float.isNaN(v) ? Float.NEGATIVE_INFINITY : v - m;
  }

  /**
   * The lowest inner-top edge of the frame over {@code [x0, x1]} (widened by the clearance) plus the
   * clearance. {@code +INF} when the band misses the contour.
   */
  static float innerTop(final float x, final float y, final float w, final float h,
      final float x0, final float x1, final float pad, final float u) {
    final float m = stroke(u) + pad; // ink + breath
    final int n = innerContour(x, y, w, h, u);
    // The column band is widened by m on each side so ink at the column edges also clears slanted
    // top corners.
    final float v = band(INNER_BUF, n, x0 - m, x1 + m, true, true);
    return Float.isNaN(v) ? Float.POSITIVE_INFINITY : v + m;
  }

  /**
   * The highest inner-bottom edge of the frame over {@code [x0, x1]} minus the clearance.
   * {@code -INF} when the band misses the contour.
   */
  static float innerBottom(final float x, final float y, final float w, final float h,
      final float x0, final float x1, final float pad, final float u) {
    final float m = stroke(u) + pad;
    final int n = innerContour(x, y, w, h, u);
    final float v = band(INNER_BUF, n, x0 - m, x1 + m, true, false);
    return Float.isNaN(v) ? Float.NEGATIVE_INFINITY : v - m;
  }

  /** Fill the band BETWEEN an outer and inner contour (equal count, vertex i to vertex i) with color
   *  {@code c} on the outer side, fading to a dimmer alpha on the inner side. */
  private static void bevelBand(final GuiGraphics ctx, final float[] outer, final float[] inner,
      final int c) {
    // Mismatched or missing contours draw nothing; equal length pairs vertex i with vertex i.
    if (outer == null || inner == null || outer.length != inner.length) return;
    for (int i = 0; i < outer.length; i += 2) {
      // One gradient quad per edge: the outer two corners in full colour, the inner two dimmed.
      final int j = (i + 2) % outer.length;
      HudDraw.quadGrad(ctx, new float[] {
          outer[i], outer[i + 1], outer[j], outer[j + 1], inner[j], inner[j + 1], inner[i], inner[i + 1]
      }, c, c, dimmer(c), dimmer(c));
    }
  }

  /** The same color at 45% of its alpha. */
  private static int dimmer(final int argb) {
    final int a = (argb >>> 24) & 0xFF;
    // Truncates the scaled alpha. Example: 255 becomes 114.
    return ((int) (a * 0.45F) << 24) | (argb & 0xFFFFFF);
  }

  /**
   * A plate in the current material's silhouette: optional fill, bevel band, the material's frame
   * close and its bright edge. In the draft language the plate is drawn by {@link DraftGlass}.
   */
  public static void plate(final GuiGraphics ctx, final float x, final float y, final float w,
      final float h, final float cut, int face, int edge, final float a, final float u) {
    // The boot palette applies before the branch, so draft plates settle their colours too.
    face = bootCol(face);
    edge = bootCol(edge);
    if ("draft".equals(key)) {
      DraftGlass.plate(ctx, x, y, w, h, face, edge, a, u);
      return;
    }
    // The outer silhouette, already bowed, shared by the fills, bevel and CLOSED outline.
    final float[] p = shape(x, y, w, h);
    // Fills are scaled by bootFill, so no interior shows before stage 5.
    final float fillK = bootFill(); // fills follow the boot fade-in
    // Edge-colored under-fill, beneath the face fill.
    if (mat.lit() > 0.001F && fillK > 0F) HudDraw.poly(ctx, p, col(edge, a * mat.lit() * fillK));
    // Translucent fill — a frame-only material (fill 0) draws no interior at all.
    if (mat.fill() > 0.001F && fillK > 0F) {
      // When not lightened, the fill is a fixed dark tint instead of the face colour.
      final int wash = mat.lighten() ? (0xFFFFFF | rgb(face)) : 0xFF060A0E; // dark tint when not lightened
      HudDraw.poly(ctx, p, col(mat.lighten() ? face : wash, a * mat.fill() * fillK));
    }
    final float t = Math.max(1F, 0.9F * u); // the frame stroke (scaled)
    // Most closes draw in the edge colour at 55% alpha.
    int dim = col(edge, a * 0.55F);
    if (mat.bevel() > 0.01F) {
      // Bevel band between the outer silhouette and an inset one, deeper toward the side edges.
      final float bv = mat.bevel() * u * (0.7F + 0.6F * rim(x + w * 0.5F));
      final float[] b2 = shape(x + bv, y + bv, w - 2 * bv, h - 2 * bv);
      // The inset shape comes from the same material walk, so its vertex count matches p as
      // bevelBand requires.
      bevelBand(ctx, p, b2, col(edge, Math.min(1F, a * 0.42F)));
    }
    switch (mat.close()) {
      case CLOSED -> { // the full haloed contour, plus an inset second contour when doubled
        // The halo is boosted by bootBright during the first boot stages.
        HudDraw.haloOutline(ctx, p, t, dim, mat.halo() * bootBright());
        if (mat.doubled()) {
          // The inner contour is inset by at least one pixel and drawn thinner and fainter.
          final float g = Math.max(1F, mat.gap() * u);
          HudDraw.polyOutline(ctx, shape(x + g, y + g, w - 2 * g, h - 2 * g), Math.max(1F, t * 0.8F),
              col(edge, a * 0.32F));
        }
      }
      case RAIL -> { // top, right side and the right three quarters of the bottom; the left stays open
        // Top and bottom use rule() so they bow; the right side spans the bowed top and bottom y
        // at x+w.
        rule(ctx, x, x + w, y, t, col(edge, a * 0.85F)); // top
        HudDraw.fillLine(ctx, (int) (x + w), (int) bowY(x + w, y), (int) (x + w) + (int) t,
            (int) bowY(x + w, y + h), dim); // right — dimmer
        // The bottom starts a quarter of the way in, leaving the lower-left open.
        rule(ctx, x + w * 0.25F, x + w, y + h, t, dim); // bottom — short, left open
      }
      case REGISTER -> { // heavy top rule, right side down to 42% of the height ending in a ring
        rule(ctx, x, x + w, y, Math.max(1F, t * 1.3F), col(edge, a * 0.9F));
        HudDraw.fillLine(ctx, (int) (x + w), (int) bowY(x + w, y), (int) (x + w) + (int) t,
            (int) bowY(x + w, y + h * 0.42F), dim);
        // The ring centres one radius below the end of the 42% side bar, so the bar leads into it.
        final float rr = 2.2F * u;
        HudDraw.arc(ctx, x + w, bowY(x + w, y + h * 0.42F) + rr, rr - Math.max(0.6F, 0.7F * u), rr, 0F,
            360F, col(edge, a * 0.9F));
      }
      case BRACKETS -> { // four short corner rules plus a centre notch on the top edge
        // Each corner rule is 22% of the smaller side.
        final float kl = Math.min(w, h) * 0.22F;
        for (int s = 0; s < 4; s++) {
          // Bit 0 of s picks the left or right end, bit 1 the top or bottom edge, giving all four
          // corners.
          final float px = (s & 1) == 0 ? x : x + w - kl;
          final float py = (s & 2) == 0 ? y : y + h;
          rule(ctx, px, px + kl, py, t, dim);
        }
        // The notch is centred on the top edge, 0.6 of a corner rule wide.
        HudDraw.fillLine(ctx, (int) (x + w * 0.5F - kl * 0.3F), (int) bowY(x + w * 0.5F, y), (int) (x + w * 0.5F + kl * 0.3F),
            (int) bowY(x + w * 0.5F, y) + (int) t, dim);
      }
      default -> HudDraw.polyOutline(ctx, p, t, dim);
    }
    // -1 disables the bright edge; any value not 0, 1 or 2 draws the left edge.
    if (mat.bright() >= 0) {
      final int bc = col(edge, Math.min(1F, a * 0.55F * mat.brightMul()));
      // The bright weight scales with brightMul but stops at 2.4× the stroke, matching topInk.
      final float bt = Math.max(1F, t * Math.min(2.4F, mat.brightMul()));
      switch (mat.bright()) {
        case 0 -> rule(ctx, x, x + w, y, bt, bc); // top
        case 1 -> HudDraw.fillLine(ctx, (int) (x + w), (int) bowY(x + w, y), (int) (x + w) + (int) bt,
            (int) bowY(x + w, y + h), bc); // right
        case 2 -> rule(ctx, x, x + w, y + h, bt, bc); // bottom
        // The left bright edge is drawn just outside x, from x-bt to x.
        default -> HudDraw.fillLine(ctx, (int) x - (int) bt, (int) bowY(x, y), (int) x, (int) bowY(x, y + h), bc); // left
      }
    }
  }
}
