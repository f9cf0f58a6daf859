/*
 * Turns low health into a level from 0 to 1 and uses it to degrade the HUD. frameBegin starts a
 * new randomly timed epoch when needed and configures GritField with the level, a seed and the
 * screen size. text, drawItem and drawItemInSlot shift or slice glyphs and items by GritField's
 * displacement. draw paints tear bands, grain, scan lines and red edge fades. When Signature.key()
 * is "nano" or the level is near zero, the field is closed and draw returns early.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Near death, the HUD starts to lose information.
 * How much is lost is a function of health.
 */
public final class Grit {
  private Grit() {
  }

  public static final float START = 0.45F;
  public static final float FULL = 0.15F;

  /** The frame number. */
  private static int frame = 0;
  /** The generation number. */
  private static int epoch = 0;
  /** Wall-clock millisecond at which the next epoch starts. */
  private static long nextEpochMs = 0L;
  /** Whether hookCloser has run. */
  private static boolean closerHooked = false;

  public static float level(Minecraft mc) {
    LocalPlayer p = mc == null ? null : mc.f_91074_;
    // If there is no player, or either m_7500_ or m_5833_ is true, the level is 0.
    if (p == null || p.m_7500_() || p.m_5833_()) {
      return 0f;
    }
    float max = p.m_21233_();
    if (max <= 0f) {
      return 0f;
    }
    // The health fraction is clamped to 0..1. With START 0.45 and FULL 0.15, a fraction of 0.30
    // gives (0.45 − 0.30) / 0.30 = 0.5; a fraction of 0.15 or less gives 1.
    float hp = Mth.m_14036_(p.m_21223_() / max, 0f, 1f);
    if (hp >= START) {
      return 0f;
    }
    return Mth.m_14036_((START - hp) / (START - FULL), 0F, 1F);
  }

  /**
   * Begins the frame.
   */
  public static void frameBegin(Minecraft mc, int sw, int sh) {
    // The very first call only sets closerHooked and closes the field, so grit can appear no
    // earlier than the second frame.
    if (!closerHooked) {
      hookCloser();
      GritField.close();
      return;
    }
    float g = "nano".equals(Signature.key()) ? 0F : Grit.level(mc);
    if (g <= 0.01F) {
      GritField.close();
      return;
    }
    long now = System.nanoTime() / 1_000_000L;
    // A new epoch starts when the deadline has passed or lies more than a second ahead of now.
    if (now >= nextEpochMs || nextEpochMs - now > 1000) {
      epoch++;
      // Epochs get shorter as the grit level rises.
      long dur = (long) ((40F + 60F * Grit.hash(epoch * 7 + 1)) * (1.3F - 0.5F * g));
      // For example, with a hash of 0.5 and g = 1, dur = (40 + 30) × 0.8 = 56 ms; as g approaches
      // 0, the factor approaches 1.3.
      nextEpochMs = now + dur;
    }
    // The seed changes only with the epoch, so the field keeps the same pattern for the whole
    // epoch. The multiplication wraps silently on int overflow.
    GritField.configure(g, epoch * 625341585 + 17, sw, sh);
  }

  private static final ResourceLocation CLOSE_PHASE =
      new ResourceLocation("vectorhud", "grit_close");
  private static final ResourceLocation TARGET_LATE =
      new ResourceLocation("vectorhud", "target_marks_late");

  private static void hookCloser() {
    if (closerHooked) return;
    closerHooked = true;
  }

  /**
   * Shifts the current glyph horizontally by the grit field's displacement
   * sampled at the glyph's vertical midpoint in screen space.
   */
  static void text(PoseStack ms, float glyphH) {
    if (!GritField.on) {
      return;
    }
    Matrix4f m = ms.m_85850_().m_252922_();
    // With a plain 2D pose, m31 plus m11 times half the glyph height is the screen y of the
    // glyph's middle.
    float dx = GritField.textDx(m.m31() + m.m11() * (glyphH * 0.5f));
    float sx = m.m00();
    if (dx != 0f && Math.abs(sx) > 1e-4f) {
      // Dividing by the x scale turns the screen-space shift into local units, so the glyph moves
      // by dx screen pixels. The translation stays on the caller's pose, because nothing here
      // pushes or pops it.
      ms.m_252880_(dx / sx, 0F, 0F);
    }
  }

  /** Screen-space y cuts of the item currently being torn. */
  private static final float[] CUT = new float[18];
  /** Number of entries of CUT in use. */
  private static int cuts = 0;

  /**
   * Draws an item stack; if a moving band crosses it, the item is drawn in
   * horizontal slices, each shifted by its own band.
   */
  public static void drawItem(GuiGraphics ctx, ItemStack stack, int x, int y) {
    if (!GritField.on || !torn(ctx, x, y)) {
      ctx.m_280480_(stack, x, y);
      return;
    }
    tornItem(ctx, stack, x, y);
  }

  /**
   * Draws the decorations of an item slot, shifted by the field's
   * displacement near the bottom of the 16px slot. Undisturbed slots take the
   * plain vanilla path.
   */
  public static void drawItemInSlot(GuiGraphics ctx, Font tr,
                                    ItemStack stack,
                                    int x, int y) {
    if (!GritField.on) {
      ctx.m_280370_(tr, stack, x, y);
      return;
    }
    PoseStack ms = ctx.m_280168_();
    Matrix4f m = ms.m_85850_().m_252922_();
    // Near the bottom of the 16px slot.
    float dx = GritField.textDx(m.m01() * x + m.m11() * (y + 13) + m.m31());
    float sx = m.m00();
    if (dx == 0f || Math.abs(sx) <= 1e-4f) {
      ctx.m_280370_(tr, stack, x, y);
      return;
    }
    ms.m_85836_();
    try {
      ms.m_252880_(dx / sx, 0F, 0F);
      ctx.m_280370_(tr, stack, x, y);
    } finally {
      ms.m_85849_();
    }
  }

  /**
   * Collects the band edges that fall inside the item's 16px screen span
   * into CUT and returns whether any overlapping band moves.
   */
  private static boolean torn(GuiGraphics ctx, int x, int y) {
    Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
    float a = m.m01() * x + m.m11() * y + m.m31();
    // a and b are the screen y of the item's top and bottom edges. Taking the min and max keeps lo
    // ≤ hi even under a flipped pose.
    float b = m.m01() * x + m.m11() * (y + 16) + m.m31();
    float lo = Math.min(a, b), hi = Math.max(a, b);
    boolean moves = false;
    // CUT's 18 slots fit lo, hi and two edges for each of up to eight overlapping bands.
    cuts = 0;
    CUT[cuts++] = lo;
    for (int i = 0; i < GritField.bands(); i++) {
      float y0 = GritField.bandY0(i), y1 = GritField.bandY1(i);
      // Bands that only touch the span are skipped. Kinds 0 and 1 mark the item as torn; other
      // kinds still add cuts.
      if (y1 <= lo || y0 >= hi) {
        continue;
      }
      int k = GritField.bandKind(i);
      if (k == 0 || k == 1) {
        moves = true;
      }
      if (y0 > lo) {
        CUT[cuts++] = y0;
      }
      if (y1 < hi) {
        CUT[cuts++] = y1;
      }
    }
    CUT[cuts++] = hi;
    return moves;
  }

  /**
   * Draws an item stack slice by slice between the cuts found by torn, each
   * slice scissored and shifted by the displacement at its own midpoint. The
   * pose and the scissor are restored after every slice.
   */
  private static void tornItem(GuiGraphics ctx, ItemStack stack, int x, int y) {
    PoseStack ms = ctx.m_280168_();
    float sx = ms.m_85850_().m_252922_().m00();
    int w = ctx.m_280182_();
    for (int c = 0; c + 1 < cuts; c++) {
      // Slices that round to zero pixel rows are skipped.
      int ya = Math.round(CUT[c]), yb = Math.round(CUT[c + 1]);
      if (yb <= ya) {
        continue;
      }
      float dx = GritField.textDx((CUT[c] + CUT[c + 1]) * 0.5f);
      // The scissor covers the full width between the slice's rounded rows. The finally block
      // restores the pose and the scissor even if drawing throws.
      ctx.m_280588_(0, ya, w, yb);
      ms.m_85836_();
      try {
        if (dx != 0f && Math.abs(sx) > 1e-4f) {
          ms.m_252880_(dx / sx, 0F, 0F);
        }
        ctx.m_280480_(stack, x, y);
      } finally {
        ms.m_85849_();
        ctx.m_280618_();
      }
    }
  }

  public static void draw(GuiGraphics ctx, Minecraft mc, float a) {
    if (mc == null || ctx == null) return;
    if ("nano".equals(Signature.key())) return;
    float g = level(mc);
    if (g <= 0.01F || a <= 0.02F) return;
    // frame advances only while grit is drawn, and each call reseeds the grain and the scan lines.
    frame++;
    int sw = ctx.m_280182_(), sh = ctx.m_280206_();
    float k = g * Mth.m_14036_(a, 0F, 1F);
    int ink = SuperiorHud.themeInk1(), red = SuperiorHud.themeRed(), seed = GritField.seed();

    // 1) Tear bands.
    for (int i = 0; i < GritField.bands(); i++) {
      // Kind 3 bands draw nothing here.
      if (GritField.bandKind(i) == 3) {
        continue;
      }
      int y = (int) GritField.bandY0(i);
      int h = Math.max(1, (int) (GritField.bandY1(i) - GritField.bandY0(i)));
      int dx = (int) GritField.bandDx(i);
      float ba = 0.05F + 0.16F * g * Grit.hash(seed + i * 977 + 19);
      // A faint fill across the band plus a brighter one-pixel top edge, both shifted by the
      // band's dx.
      ctx.m_280509_(dx, y, sw + dx, y + h, withA(ink, ba * 0.60f * k));
      ctx.m_280509_(dx, y, sw + dx, y + 1, withA(ink, (ba + 0.12f) * k));
    }
    // 2) Grain and scan lines.
    int grains = Math.round(60 + 340 * g);
    // For example, g = 0.5 gives 60 + 170 = 230 grain dots. The scan lines range from 1 to 4 as g
    // goes from 0 to 1.
    for (int i = 0; i < grains; i++) {
      int s = frame * 7919 + i * 131;
      int x = (int) (Grit.hash(s) * sw), y = (int) (Grit.hash(s + 3) * sh);
      int sz = Grit.hash(s + 5) > 0.82F ? 2 : 1;
      float ga = 0.07F + 0.30F * Grit.hash(s + 11) * g;
      ctx.m_280509_(x, y, x + sz, y + sz, withA(Grit.hash(s + 17) > 0.86F ? red : ink, ga * k));
    }
    int lines = 1 + Math.round(g * 3);
    for (int i = 0; i < lines; i++) {
      int s = frame * 104729 + i * 613;
      int y = (int) (Grit.hash(s) * sh);
      ctx.m_280509_(0, y, sw, y + 1, withA(ink, (0.04F + 0.10F * g) * k));
    }
    // 3) Red fade at the top and bottom edges.
    int band = Math.round(sh * (0.03F + 0.06F * g));
    // With sh = 480 and g = 1, the fade is round(480 × 0.09) = 43 rows deep, and its alpha falls
    // with the square of the distance from the edge.
    for (int i = 0; i < band; i++) {
      float t = 1F - (float) i / band;
      float ea = 0.16F * g * t * t;
      ctx.m_280509_(0, i, sw, i + 1, withA(red, ea * k));
      ctx.m_280509_(0, sh - i - 1, sw, sh - i, withA(red, ea * k));
    }
  }

  private static int withA(int rgb, float alpha) {
    // The alpha is scaled to 0..255, clamped, and packed above the low 24 RGB bits.
    int al = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
    return (al << 24) | (rgb & 0x00FFFFFF);
  }

  private static float hash(int n) {
    return GritField.u01(n);
  }
}
