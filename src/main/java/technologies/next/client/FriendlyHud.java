/*
 * Draws a complete heads-up display from static helpers. render0 lays out, each frame, a centre
 * status block, an attitude indicator, the reticle, a compass tape, two side columns and a bottom
 * strip. mark, warn, gauges, radalt, tile and hotbar are separate entry points. Every shape
 * reduces to hRule, vRule, box, dot and text, which snap to whole pixels and scale alpha by the
 * shared fade and the HUD opacity setting. Static fields carry context between calls: fade and
 * stroke per section, a glow flag raised around single calls, an ambient-light lift, a boot
 * calibration that staggers modules in, and keep-out rectangles that the pitch ladder avoids.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * No instances are possible: the constructor is private and every member is static. All sections
 * therefore share fade, stroke, glow, lift, calib and the keep-out list, and they rely on running
 * one after another. Each section resets fade to 1 when it ends.
 */
final class FriendlyHud {

    /** Style key matched against the active signature. */
    static final String KEY = "friendly";

    static final float CRAFT_X = 164F;
    static final float CRAFT_Y = 79F;

    /** Scale applied to the layout unit of the side panels. */
    private static final float ZOOM = 1.3F;

    private FriendlyHud() {}

    /**
     * True only while Signature.key() equals KEY. equals is called on the constant, so a null key
     * gives false rather than an exception.
     */
    static boolean active() {
        return KEY.equals(Signature.key());
    }

    /** 0 hides the vanilla element, 1 keeps it. */
    static float keep(int element) {
        // Maps an element index to an opacity multiplier. The listed indices return 0; every other
        // index, including negative or unlisted ones, returns 1.
        return switch (element) {
            case 3, 4, 5, 6, 12, 15, 16, 17, 18, 20, 22, 24, 25 -> 0F;
            default                                                 -> 1F;
        };
    }

    /** Stroke width of chrome rules, in whole pixels. */
    private static float stroke = 1F;

    /** 0..1 alpha gate applied to every chrome layer. */
    private static float fade = 1F;

    /** Edge tones: colours recognised as edge chrome. */
    private static final int EDGE_1 = 0xC4C0B4;
    private static final int EDGE_2 = 0xB5B1A5;
    private static final int EDGE_3 = 0xA9A69C;
    private static final float EDGE_A0 = 0.5F;
    private static final float EDGE_A1 = 0.5F;
    /** Ground plate drawn behind edge chrome. */
    private static final int PLATE_DEEP = 0x0E0E0C;
    private static final int PLATE_MID = 0x1B1B18;
    private static final float PLATE_A0 = 0.74F;
    private static final float PLATE_A1 = 0.11F;
    /** Rim drawn over the ground plate. */
    private static final int RIM_RGB = 0x8E8B80;
    private static final float RIM_A0 = 0.28F;
    private static final float RIM_A1 = 0.30F;

    /**
     * Only the low 24 bits are compared, so a full ARGB value built from an edge tone by col() or
     * plateArgb() is still recognised. box(), col() and text() use this test to route
     * edge-coloured strokes through the plate path and to keep them out of the glow.
     */
    private static boolean isEdge(final int rgb) {
        final int c = rgb & 0xFFFFFF;
        return c == EDGE_1 || c == EDGE_2 || c == EDGE_3;
    }

    /** Plate colour with alpha scaled by the fade and the opacity setting. */
    private static int plateArgb(final int floor, final float a) {
        // Alpha is a × fade × hudOpacity, held to 0..1 and scaled to 0..255, then placed over the
        // low 24 bits of floor. Example: a = 0.85 with fade and opacity at 1 gives 216 in the top
        // byte; at opacity 0.5 it gives 108.
        final int al = (int) (Mth.m_14036_(a * fade * HudConfig.get().hudOpacity, 0F, 1F) * 255F);
        return (al << 24) | (floor & 0xFFFFFF);
    }

    /** Thick vertical rule. */
    private static void rule(final GuiGraphics gfx, final float x, final float y0, final float y1, final float u) {
        // The band is at least 2 px wide and otherwise 0.9 of the layout unit, rounded: u = 3
        // gives round(2.7) = 3 px. The ends are sorted, so y0 and y1 may come in either order.
        final int w = Math.max(2, Math.round(0.9F * u));
        final int ix = Math.round(x);
        final int iy0 = Math.round(Math.min(y0, y1));
        final int iy1 = Math.round(Math.max(y0, y1));
        // The colour depends on no argument: it is always the deep plate at 0.85 before fading.
        // The rule is skipped once the faded alpha drops below 3.
        final int argb = plateArgb(PLATE_DEEP, 0.85F);
        if (argb >>> 24 < 3) return;
        gfx.m_280509_(ix, iy0, ix + w, iy1, argb);
    }

    /** Outline box around a caption. */
    private static void tag(final GuiGraphics gfx, final Font font, final String s, final float x, final float y,
                            final float scale, final float u, final int ink) {
        // The frame starts 1.6u left of and 1.4u above the caption's origin, and its width adds
        // 3.2u to the scaled text width, so the text sits inset inside it. The outline uses the
        // given ink at 0.6 through col().
        box(gfx, x - 1.6F * u, y - 1.4F * u, textWidth(font, s, scale) + 3.2F * u, 5.2F * u, col(ink, 0.6F));
    }

    /** Colour with alpha; edge tones never drop below half alpha. */
    private static int col(final int rgb, float a) {
        // Edge tones are remapped from a in 0..1 to 0.5..1 before fading: a = 0.6 becomes 0.5 +
        // 0.5 × 0.6 = 0.8, and a = 0 still gives 0.5. Other colours keep a as passed. Fade and the
        // opacity setting then scale either result, so a fully faded section is transparent even
        // for edge tones.
        if (isEdge(rgb)) a = EDGE_A0 + EDGE_A1 * Mth.m_14036_(a, 0F, 1F);
        a *= fade * HudConfig.get().hudOpacity;
        // The final alpha is clamped, so values above 1 saturate at 255 and negative values give
        // 0. The RGB bits of the input pass through unchanged.
        final int al = (int) (Mth.m_14036_(a, 0F, 1F) * 255F);
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    /** Horizontal rule snapped to whole pixels. */
    private static void hRule(final GuiGraphics gfx, float x0, float x1, final float y, final int argb) {
        // Strokes with alpha under 3 draw nothing. This early exit is what lets fade = 0 hide a
        // whole section without extra checks at call sites.
        if ((argb >>> 24) < 3) return;
        if (x1 < x0) {
            final float t = x0;
            x0 = x1;
            x1 = t;
        }
        // Both ends are rounded to pixels, and the right end is forced at least one pixel past the
        // left, so a zero-length rule still paints one pixel. Thickness is the rounded stroke and
        // is never under 1.
        final int ix0 = Math.round(x0);
        final int iy = Math.round(y);
        gfx.m_280509_(ix0, iy, Math.max(Math.round(x1), ix0 + 1), iy + Math.max(1, Math.round(stroke)), argb);
    }

    /** Vertical rule snapped to whole pixels. */
    private static void vRule(final GuiGraphics gfx, final float x, float y0, float y1, final int argb) {
        if ((argb >>> 24) < 3) return;
        if (y1 < y0) {
            final float t = y0;
            y0 = y1;
            y1 = t;
        }
        // Mirrors hRule on the vertical axis: the top is rounded, the bottom is kept at least one
        // pixel below it, and the width comes from the shared stroke.
        final int ix = Math.round(x);
        final int iy0 = Math.round(y0);
        gfx.m_280509_(ix, iy0, ix + Math.max(1, Math.round(stroke)), Math.max(Math.round(y1), iy0 + 1), argb);
    }

    /** 1px rectangle outline; glowing, shadowed or edge boxes go through boxFx. */
    private static void box(final GuiGraphics gfx, final float x, final float y, final float w, final float hh,
                            final int argb) {
        // A box takes the effect path in two cases. The first is an edge tone. The second needs
        // both a trigger and enough opacity: the trigger is the glow flag (with noGlow off) or a
        // lift above 0.25, and the alpha must exceed 24. Example: glow on with alpha 200 goes to
        // boxFx, while glow on with alpha 20 is drawn plain. Effect boxes are wrapped in a
        // Runnable and passed to batch().
        if ((glow && !noGlow || lift > 0.25F) && (argb >>> 24) > 24 || isEdge(argb)) {
            batch(gfx, () -> boxFx(gfx, x, y, w, hh, argb));
            return;
        }
        // The bottom and right strokes are moved inward by one stroke width, so the outline stays
        // inside x..x+w and y..y+hh.
        hRule(gfx, x, x + w, y, argb);
        hRule(gfx, x, x + w, y + hh - stroke, argb);
        vRule(gfx, x, y, y + hh, argb);
        vRule(gfx, x + w - stroke, y, y + hh, argb);
    }

    /** Square block centred on (cx, cy). */
    private static void dot(final GuiGraphics gfx, final float cx, final float cy, final float s, final int argb) {
        if ((argb >>> 24) < 3) return;
        // The top-left corner is the centre minus half the size, rounded, and the side is the
        // rounded size with a 1 px minimum. Example: s = 2.4 with cx = 10 gives x0 = round(8.8) =
        // 9 and a 2 px square.
        final int x0 = Math.round(cx - s / 2F), y0 = Math.round(cy - s / 2F);
        final int n = Math.max(1, Math.round(s));
        gfx.m_280509_(x0, y0, x0 + n, y0 + n, argb);
    }

    /** Smoothed 0..1 brightness around the player's eyes. */
    private static float lift = 0F;
    /**
     * System.nanoTime of the last liftTick. 0 means never ticked, which makes the first tick
     * assume a 16 ms step.
     */
    private static long liftAt = 0L;

    /** Draw the next boxes and texts with a glow. */
    private static boolean glow = false;
    /**
     * noGlow overrides the glow flag everywhere the flag is tested (box, text, boxFx and the
     * centre health fill). Setting it removes all halos and text glows but leaves the shapes
     * unchanged. Callers raise the glow flag just before a box or text call and lower it right
     * after, so it applies only to that call.
     */
    static boolean noGlow = false;
    private static final int GLOW_RGB = 0xCE7D44;
    private static final int CORE_RGB = 0xFFD081;
    private static final int FILL_RGB = 0xFEBF5F;

    /** Straight RGB lerp. */
    private static int mixRgb(final int from, final int to, final float t) {
        // Each channel is interpolated separately and rounded. t is not clamped, so callers pass
        // 0..1. Example: a channel going from 0x00 toward 0xFF at t = 0.5 gives round(127.5) =
        // 128. Alpha bits are dropped, so the result is plain RGB.
        final int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        final int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        final int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Blend a theme ink toward its bright variant by the current lift. */
    private static int lifted(final int base, final int to) {
        // Below a lift of 0.004 the base is returned untouched and the blend is skipped. Otherwise
        // the base RGB moves toward the bright variant by lift, so at lift 1 the ink becomes the
        // fixed bright colour whatever the theme.
        return lift < 0.004F ? base : mixRgb(base & 0xFFFFFF, to, lift);
    }

    /**
     * Each ink level reads the current theme colour and then applies the lift. The result can
     * therefore change from frame to frame as the light around the player changes.
     */
    private static int ink1() { return lifted(SuperiorHud.themeInk1(), 0xC9C4B8); }

    private static int ink2() { return lifted(SuperiorHud.themeInk2(), 0xB7B3A6); }

    private static int ink3() { return lifted(SuperiorHud.themeInk3(), 0x9EA196); }

    private static int core(final int rgb) {
        // Halfway between the given colour and CORE_RGB. Glowing words and numbers use it so that
        // they sit between the theme tone and the core highlight.
        return mixRgb(rgb & 0xFFFFFF, CORE_RGB, 0.5F);
    }

    /** Ease the lift toward the light level at the player's eyes (~1.5s time constant). */
    private static void liftTick(final Minecraft mc) {
        // Frame time is measured between calls and capped at 0.25 s. A long pause therefore moves
        // the lift by at most 1 − e^(−0.25/1.5) ≈ 15% of the gap rather than jumping.
        final long t = System.nanoTime();
        final float dt = liftAt == 0L ? 0.016F : Math.min(0.25F, (t - liftAt) / 1_000_000_000F);
        liftAt = t;
        float target = 0F;
        // Without a level or a player the target stays 0, so the lift decays back toward the unlit
        // state.
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            final BlockPos bp = BlockPos.m_274446_(mc.f_91074_.m_146892_());
            // Sky light is scaled by how bright the day is: ambient darkness 0 gives a factor of
            // 1, and 11 or more gives 0. The result is compared with block light, and the brighter
            // of the two drives the lift.
            final float sky = mc.f_91073_.m_45517_(LightLayer.SKY, bp) / 15F;
            final float day = Mth.m_14036_(1F - NightOptics.ambientDarkness(mc.f_91073_) / 11F, 0F, 1F);
            final float blk = mc.f_91073_.m_45517_(LightLayer.BLOCK, bp) / 15F;
            final float b = Math.max(sky * day, blk);
            // b/(4 − 3b) bends the brightness so that mid values count for little: b = 0.5 gives
            // 0.2 and b = 0.8 gives 0.5, while 0 and 1 stay fixed. The ramp then maps k from
            // 0.35..0.8 onto 0..1, so the lift starts near b ≈ 0.68 and is full near b ≈ 0.94.
            final float k = b / (4F - 3F * b);
            final float s = Mth.m_14036_((k - 0.35F) / 0.45F, 0F, 1F);
            target = s * s * (3F - 2F * s); // smoothstep — soft threshold
        }
        // Exponential approach to the target with a 1.5 s time constant. At 60 fps (dt ≈ 0.0167)
        // each frame closes about 1.1% of the remaining gap.
        lift += (target - lift) * (1F - (float) Math.exp(-dt / 1.5F));
    }

    /** Three fading outline rings around a box, drawn at half scale. */
    private static void haloBox(final GuiGraphics gfx, final float x, final float y, final float w, final float hh) {
        // Wraps haloBoxRaw in a Runnable for batch(). boxFx calls the raw form directly because it
        // already runs inside a batch.
        batch(gfx, () -> haloBoxRaw(gfx, x, y, w, hh));
    }

    private static void haloBoxRaw(final GuiGraphics gfx, final float x, final float y, final float w, final float hh) {
        final PoseStack gm = gfx.m_280168_();
        gm.m_85836_();
        gm.m_85841_(0.5F, 0.5F, 1F);
        final float[] al = {0.30F, 0.17F, 0.08F};
        for (int k = 0; k < 3; k++) {
            // Works in half pixels. Ring k sits d = 2, 4, 6 half-pixels outside the box and is 2
            // half-pixels thick, which is 1, 2 and 3 screen pixels out and 1 pixel thick. The
            // alphas are 0.30, 0.17 and 0.08. Box corners are doubled before rounding, so
            // half-pixel edges survive.
            final int d = 2 + 2 * k, t = 2;
            final int x0 = Math.round(x * 2F) - d, y0 = Math.round(y * 2F) - d;
            final int x1 = Math.round((x + w) * 2F) + d, y1 = Math.round((y + hh) * 2F) + d;
            final int argb = col(GLOW_RGB, al[k]);
            gfx.m_280509_(x0, y0, x1, y0 + t, argb);          // top
            gfx.m_280509_(x0, y1 - t, x1, y1, argb);          // bottom
            // The side strips span only between the top and bottom strips. Corner pixels are
            // therefore painted once and never blend twice.
            gfx.m_280509_(x0, y0 + t, x0 + t, y1 - t, argb);  // left
            gfx.m_280509_(x1 - t, y0 + t, x1, y1 - t, argb);  // right
        }
        gm.m_85849_();
    }

    /** Three fading filled layers behind a bar, drawn at half scale. */
    private static void haloFill(final GuiGraphics gfx, final float x0f, final float y0f, final float x1f,
                                 final float y1f) {
        batch(gfx, () -> haloFillRaw(gfx, x0f, y0f, x1f, y1f));
    }

    private static void haloFillRaw(final GuiGraphics gfx, final float x0f, final float y0f, final float x1f,
                                    final float y1f) {
        final PoseStack gm = gfx.m_280168_();
        gm.m_85836_();
        gm.m_85841_(0.5F, 0.5F, 1F);
        final float[] al = {0.30F, 0.17F, 0.08F};
        for (int k = 0; k < 3; k++) {
            // Layers grow by 1, 3 and 5 half-pixels and are all filled. Next to the bar the three
            // alphas stack on each other, while the outermost band receives only the faint 0.08
            // layer.
            final int d = 1 + 2 * k;
            gfx.m_280509_(Math.round(x0f * 2F) - d, Math.round(y0f * 2F) - d, Math.round(x1f * 2F) + d,
                    Math.round(y1f * 2F) + d, col(GLOW_RGB, al[k]));
        }
        gm.m_85849_();
    }

    /** Offsets (x, y) and alpha of the glow copies drawn behind text. */
    private static final float[][] GLOW_TXT = {
            {0.7F, 0F, .26F}, {-0.7F, 0F, .26F}, {0F, 0.7F, .26F}, {0F, -0.7F, .26F},
            {1.4F, 1.4F, .12F}, {-1.4F, 1.4F, .12F}, {1.4F, -1.4F, .12F}, {-1.4F, -1.4F, .12F},
            {2.2F, 0F, .06F}, {-2.2F, 0F, .06F}, {0F, 2.2F, .06F}, {0F, -2.2F, .06F}};

    // Body figure: H head · T torso · R/L arms · U/F right leg · V/G left leg.
    private static final String[] FIG = {
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "RRRRTTTTTTTTLLLL",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    UUUUVVVV    ",
            "    FFFFGGGG    ",
            "    FFFFGGGG    ",
            "    FFFFGGGG    ",
            "    FFFFGGGG    "};
    /** Glyphs the figure cells are drawn with. */
    private static final String[] FIG_GL = {"x", "/", "0", "o", "i", "1"};
    /** Pick weights of each glyph for head/torso and for limbs. */
    private static final int[] FIG_W_BODY = {34, 12, 26, 14, 8, 6};
    /**
     * Both weight rows sum to 100, matching the 0..99 pick computed in figure(). Limbs favour the
     * second glyph (36), while head and torso favour the first (34).
     */
    private static final int[] FIG_W_LIMB = {24, 36, 16, 10, 8, 6};
    /** Per-glyph scale. */
    private static final float[] FIG_GS = {1.18F, 1.0F, 1.0F, 1.18F, 1.0F, 1.0F};
    /** Per-glyph vertical centre offset, in scaled glyph units. */
    private static final float[] FIG_CY = {4.6F, 3.78F, 3.78F, 4.6F, 3.6F, 3.78F};
    /** Glyph height as a fraction of the cell pitch. */
    private static final float FIG_GH = 0.57F;
    /** Chance a cell is skipped inside the figure and on its rim. */
    private static final float FIG_GAP_IN = 0.35F, FIG_GAP_RIM = 0.08F;

    /**
     * Out-of-range coordinates read as a blank cell. Cells on the figure's outer border therefore
     * count as rim when figure() compares neighbours.
     */
    private static char figAt(final int r, final int k) {
        if (r < 0 || r >= FIG.length || k < 0 || k >= FIG[0].length()) return ' ';
        return FIG[r].charAt(k);
    }

    /** Box with its effects: ground plate for edge tones, halo when glowing, shadow in bright light. */
    private static void boxFx(final GuiGraphics gfx, final float x, final float y, final float w, final float hh,
                              int argb) {
        // Edge boxes get a ground plate and are stroked in the rim colour that edgeGround returns.
        // Other boxes get a halo only when the glow flag is on and noGlow is off, so a box that
        // arrived here through lift alone gets just the shadow.
        final boolean edge = isEdge(argb);
        if (edge) {
            argb = edgeGround(gfx, x, y, w, hh, argb);
        } else if (glow && !noGlow) {
            haloBoxRaw(gfx, x, y, w, hh);
        }
        // Shadow offset down-right, under the strokes.
        if (!edge && lift > 0.25F) {
            final PoseStack gm = gfx.m_280168_();
            gm.m_85836_();
            gm.m_252880_(0.5F, 0.5F, 0F);
            // Shadow alpha ramps with lift from 0 at 0.25 to full at 0.75, peaks at 0.45, and is
            // scaled by the stroke's own alpha. Example: lift 0.5 with an opaque stroke gives 0.45
            // × 0.5 = 0.225 before fade. Edge boxes never get the shadow.
            final int sh = col(0x000000,
                    0.45F * Mth.m_14036_((lift - 0.25F) / 0.5F, 0F, 1F) * ((argb >>> 24) / 255F));
            hRule(gfx, x, x + w, y, sh);
            hRule(gfx, x, x + w, y + hh - stroke, sh);
            vRule(gfx, x, y, y + hh, sh);
            vRule(gfx, x + w - stroke, y, y + hh, sh);
            gm.m_85849_();
        }
        // The strokes are drawn last so they sit on top of the plate, the halo and the shadow.
        hRule(gfx, x, x + w, y, argb);
        hRule(gfx, x, x + w, y + hh - stroke, argb);
        vRule(gfx, x, y, y + hh, argb);
        vRule(gfx, x + w - stroke, y, y + hh, argb);
    }

    /** Fills a ground plate behind an edge box of at least 5×5 px and returns the rim colour to stroke it with. */
    private static int edgeGround(final GuiGraphics gfx, final float x, final float y, final float w, final float hh,
                                  final int argb) {
        final int ix0 = Math.round(x), iy0 = Math.round(y);
        final int ix1 = Math.round(x + w), iy1 = Math.round(y + hh);
        // A plate needs at least 5 px in both directions after rounding. Smaller edge boxes keep
        // their original colour and skip the plate.
        if (ix1 - ix0 >= 5 && iy1 - iy0 >= 5) {
            final float aa = fade * HudConfig.get().hudOpacity;
            // Divides out fade and opacity to recover the alpha col() produced, which for edge
            // tones lies in 0.5..1. If fade × opacity is near zero, nominal is taken as 0 instead
            // of dividing by it.
            final float nominal = aa > 0.001F ? (argb >>> 24) / 255F / aa : 0F;
            // k ramps from 0 at nominal 0.7 to 1 at 0.95 and tunes the plate and rim together.
            // Example: ink at 0.8 becomes 0.5 + 0.5 × 0.8 = 0.9 in col(), so k = 0.8. The plate
            // alpha is then 0.74 + 0.11 × 0.8 ≈ 0.83 and the rim alpha 0.28 + 0.30 × 0.8 = 0.52.
            final float k = Mth.m_14036_((nominal - 0.7F) / 0.25F, 0F, 1F);
            final int g = plateArgb(mixRgb(PLATE_MID, PLATE_DEEP, k), PLATE_A0 + PLATE_A1 * k);
            // A plate whose faded alpha is 2 or lower is not filled, but the rim colour is still
            // returned.
            if (g >>> 24 > 2) gfx.m_280509_(ix0, iy0, ix1, iy1, g);
            return col(RIM_RGB, RIM_A0 + RIM_A1 * k);
        }
        return argb;
    }

    /** Queued figure glyphs: text, position, scale and colour. */
    private static final String[] figS = new String[512];
    private static final float[] figX = new float[512];
    private static final float[] figY = new float[512];
    private static final float[] figK = new float[512];
    private static final int[] figC = new int[512];
    /**
     * Count of queued glyphs, reset at the start of every figure() call. The current FIG has 352
     * non-blank cells (64 head, 192 torso and arms, 96 legs), so 512 slots are always enough and
     * gaps only lower the count.
     */
    private static int figN = 0;

    /**
     * Every halo, glow text, effect box and figure batch goes through this one call to
     * GuiGraphics. Each Runnable captures the values it needs as final locals or parameters.
     */
    private static void batch(final GuiGraphics gfx, final Runnable r) {
        gfx.m_286007_(r);
    }

    /**
     * When set, left() skips the body figure and its vitals box but still draws the altitude rule.
     */
    static boolean noFig = false;
    private static final int FIG_INK_LIT = 0x0E0E0C;
    private static final int FIG_INK_OFF = 0x2A2A26;
    private static final float FIG_A_LIT = 0.82F;
    private static final float FIG_A_OFF = 0.3F;

    private static void fastText(final GuiGraphics gfx, final PoseStack ms, final Font font, final String s,
                                 final float x, final float y, final int argb, final float scale) {
        // Unlike text(), this method has no glow and no null or empty checks, so callers must pass
        // a non-null string. Alpha under 4 is skipped. The text is translated to (x, y) and scaled
        // about that point, so x and y are unscaled screen units.
        if ((argb >>> 24) < 4) return;
        ms.m_85836_();
        ms.m_252880_(x, y, 0F);
        ms.m_85841_(scale, scale, 1F);
        HudTypography.draw(gfx, font, s, 0, 0, argb, false);
        ms.m_85849_();
    }

    private static void glowText(final GuiGraphics gfx, final PoseStack ms, final Font font, final String s,
                                 final float x, final float y, final int argb, final float scale) {
        // Each of the twelve GLOW_TXT copies is drawn at its offset in the glow colour. Its alpha
        // is the table alpha times the text's own alpha, so an opaque text gives 0.26, 0.12 and
        // 0.06 for the inner, diagonal and outer rings.
        final float a = (argb >>> 24) / 255F;
        batch(gfx, () -> {
            for (final float[] g : GLOW_TXT) {
                fastText(gfx, ms, font, s, x + g[0], y + g[1], col(GLOW_RGB, g[2] * a), scale);
            }
        });
    }

    /**
     * Mixes two ints into 32 bits with multiplies and xor-shifts. figure() takes two separate
     * 10-bit fields from the result: bits 4..13 decide gaps and bits 16..25 choose the glyph.
     */
    private static int hash32(final int a, final int b) {
        int h = a * -1640531535 + b * -2048144789;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return h;
    }

    /** Remaining durability 0..1, or the fallback for empty or undamageable stacks. */
    private static float wearOf(final ItemStack st, final float fallback) {
        // Only a non-empty, damageable stack with a positive maximum yields a durability; anything
        // else returns the fallback. figure() passes the health fraction as fallback, so
        // unarmoured parts mirror health. Example: damage 100 of 400 gives 0.75.
        if (st != null && !st.m_41619_() && st.m_41763_() && st.m_41776_() > 0) {
            return Mth.m_14036_(1F - (float) st.m_41773_() / st.m_41776_(), 0F, 1F);
        }
        return fallback;
    }

    /** Feet belong to the same part as their leg. */
    private static char figGrp(final char c) {
        // Feet are grouped with their leg only for the rim test, so the row where leg meets foot
        // is not treated as an outline. Wear and row ranges still use the raw letters.
        return c == 'F' ? 'U' : c == 'G' ? 'V' : c;
    }

    /** Body figure of glyphs, each part lit by its armour or item durability, plus a vitals box. */
    private static void figure(final GuiGraphics gfx, final PoseStack ms, final Font font, final LocalPlayer pl,
                               final float xL, final float sh, final float u, final long now, final int ice,
                               final int ink2, final int ink3) {
        // The figure fills the band from 40% to 70% of screen height, so the cell pitch p is 0.3 ×
        // sh / 32 rows; sh = 480 gives p = 4.5 px. s0 scales glyphs to FIG_GH of that pitch, and
        // gw holds each glyph's drawn width for centring.
        final float y0 = 0.4F * sh, y1 = 0.7F * sh;
        final int rows = FIG.length, cols = FIG[0].length();
        final float p = (y1 - y0) / rows;
        final float s0 = FIG_GH * p / 6.43F;
        final float[] gw = new float[FIG_GL.length];
        for (int i = 0; i < gw.length; i++) gw[i] = HudTypography.width(font, FIG_GL[i]) * s0 * FIG_GS[i];
        final float fx = xL + 9F * u;
        // Health fraction. The maximum is floored at 1, so a zero maximum cannot divide by zero.
        final float hp = Mth.m_14036_(pl.m_21223_() / Math.max(1F, pl.m_21233_()), 0F, 1F);
        // Wear per part, indexed by the part's letter.
        final float[] part = new float[128];
        // The arrays are indexed by the char codes of the part letters, all below 128. Armour
        // slots light head, torso and right leg and foot, and each hand lights its arm. The
        // left-leg letters copy the right leg's values, so both legs always show the same wear.
        part['H'] = wearOf(pl.m_6844_(EquipmentSlot.HEAD), hp);
        part['T'] = wearOf(pl.m_6844_(EquipmentSlot.CHEST), hp);
        part['U'] = wearOf(pl.m_6844_(EquipmentSlot.LEGS), hp);
        part['F'] = wearOf(pl.m_6844_(EquipmentSlot.FEET), hp);
        part['R'] = wearOf(pl.m_21205_(), hp);
        part['L'] = wearOf(pl.m_21206_(), hp);
        part['V'] = part['U'];
        part['G'] = part['F'];
        // When pl.f_20916_ is positive, head and torso cells are forced lit. They also take the
        // ice tone unless their wear is below 0.1.
        final boolean hit = pl.f_20916_ > 0;
        final int[] partRow0 = new int[128];
        final int[] partRow1 = new int[128];
        Arrays.fill(partRow0, Integer.MAX_VALUE);
        Arrays.fill(partRow1, -1);
        // The first pass records each raw letter's first and last row, for example H spans rows
        // 0..7 and T rows 8..19. These spans let wear fill every part upward from its bottom row.
        for (int r = 0; r < rows; r++) {
            for (int k = 0; k < cols; k++) {
                final char ch = FIG[r].charAt(k);
                if (ch == ' ') continue;
                partRow0[ch] = Math.min(partRow0[ch], r);
                partRow1[ch] = Math.max(partRow1[ch], r);
            }
        }
        figN = 0;
        for (int r = 0; r < rows; r++) {
            for (int k = 0; k < cols; k++) {
                final char ch = FIG[r].charAt(k);
                if (ch == ' ') continue;
                final char g = figGrp(ch);
                final boolean rim = figGrp(figAt(r - 1, k)) != g || figGrp(figAt(r + 1, k)) != g
                        || figGrp(figAt(r, k - 1)) != g || figGrp(figAt(r, k + 1)) != g;
                // Each column reshuffles its glyphs on its own period.
                final long per = 1_100_000_000L + 130_000_000L * (k % 7);
                // Column periods run from 1.10 s to 1.88 s, growing by 0.13 s with k mod 7. Each
                // column is also offset by 0.317 s, so neighbouring columns do not switch
                // together.
                final int ph = (int) ((now + 317_000_000L * k) / per);
                // Hashing r − ph instead of r makes the pattern slide. When ph rises by one, row r
                // takes the value row r − 1 had, so each column's glyphs move down one row per
                // period.
                final int hash = hash32(k * 7919 + 13, r - ph);
                // Bits 4..13 give a value in 0..1. A cell is dropped when that value is below 0.35
                // inside a part or below 0.08 on a rim, so outlines stay mostly solid while
                // interiors are sparse.
                if ((hash >>> 4 & 0x3FF) / 1024F < (rim ? FIG_GAP_RIM : FIG_GAP_IN)) continue;
                final int[] w = ch != 'H' && ch != 'T' ? FIG_W_LIMB : FIG_W_BODY;
                // pick is 0..99, taken from bits 16..25, and the loop walks the cumulative
                // weights. Example with FIG_W_BODY and pick = 40: acc = 34 is passed and acc = 46
                // holds it, so glyph 1 is chosen. The gi bound makes the last glyph the catch-all.
                final int pick = (hash >>> 16 & 0x3FF) * 100 / 1024;
                int gi = 0, acc = w[0];
                while (pick >= acc && gi < w.length - 1) {
                    gi++;
                    acc += w[gi];
                }
                final float wear = part[ch];
                final boolean flash = hit && (ch == 'T' || ch == 'H');
                // Wear under 0.1 gives RED. Wear of 0.3 or more gives ink2 unless the part is
                // flashing. Everything in between, and flashing parts with wear of at least 0.1,
                // use ice.
                final int tone = wear < 0.1F ? RED : wear >= 0.3F && !flash ? ink2 : ice;
                final int span = partRow1[ch] - partRow0[ch] + 1;
                // A row is lit when its distance up from the part's bottom row, as a fraction of
                // the part's height, is below the wear. Example: torso rows 8..19 (span 12) at
                // wear 0.5 light rows 14..19, the lower half.
                final boolean lit = (float) (partRow1[ch] - r) / span < wear || flash;
                // Ink-toned cells are drawn with the dedicated figure inks at 0.82 (lit) or 0.3
                // (unlit). Ice and red cells keep their own tone at 0.95 or 0.35.
                final float al = tone == ink2 ? (lit ? FIG_A_LIT : FIG_A_OFF) : (lit ? 0.95F : 0.35F);
                if (figN < figS.length) {
                    final float sc = s0 * FIG_GS[gi];
                    figS[figN] = FIG_GL[gi];
                    figK[figN] = sc;
                    // Each glyph is centred horizontally in its p-wide cell using its measured
                    // width. Vertically it is raised from the cell centre by its FIG_CY offset
                    // times its scale.
                    figX[figN] = fx + k * p + (p - gw[gi]) / 2F;
                    figY[figN] = y0 + r * p + p / 2F - FIG_CY[gi] * sc;
                    figC[figN] = col(tone == ink2 ? (lit ? FIG_INK_LIT : FIG_INK_OFF) : tone, al);
                    figN++;
                }
            }
        }
        // The Runnable draws the first n queued glyphs, with n taken from figN at this point.
        final int n = figN;
        batch(gfx, () -> {
            for (int i = 0; i < n; i++) fastText(gfx, ms, font, figS[i], figX[i], figY[i], figC[i], figK[i]);
        });
        final float fw = cols * p;
        // The vitals box sits 3u right of the figure and 13u above its lower end. HP text turns
        // RED below 30% health.
        final float cx = fx + fw + 3F * u;
        final float cy = y1 - 13F * u;
        final boolean lowHp = hp < 0.3F;
        box(gfx, cx - 1.6F * u, cy - 1.8F * u, 33F * u, 13.4F * u, col(ink3, 0.55F));
        text(gfx, ms, font, String.format(Locale.ROOT, "HP %.0f/%.0f", pl.m_21223_(), pl.m_21233_()),
                cx, cy, col(lowHp ? RED : ink2, 0.9F), 0.34F * u);
        text(gfx, ms, font, "AR " + pl.m_21230_() + "/20", cx, cy + 4F * u, col(ink2, 0.9F), 0.34F * u);
        text(gfx, ms, font, "FD " + pl.m_36324_().m_38702_() + "/20", cx, cy + 8F * u, col(ink2, 0.9F), 0.34F * u);
    }

    /** Square outline centred on (cx, cy). */
    private static void sq(final GuiGraphics gfx, final float cx, final float cy, final float s, final int argb) {
        // Converts a centre and a side length to box()'s corner form, so all of box()'s plate,
        // glow and shadow routing still applies.
        box(gfx, cx - s / 2F, cy - s / 2F, s, s, argb);
    }

    private static void text(final GuiGraphics gfx, final PoseStack ms, final Font font, final String s,
                             final float x, final float y, final int argb, final float scale) {
        // Null or empty strings and alpha under 4 draw nothing. Glow copies need the flag set,
        // noGlow off, alpha over 40 and a non-edge colour. They are requested before the main text
        // so they sit beneath it.
        if (s == null || s.isEmpty() || (argb >>> 24) < 4) return;
        if (glow && !noGlow && (argb >>> 24) > 40 && !isEdge(argb)) glowText(gfx, ms, font, s, x, y, argb, scale);
        SuperiorHud.txt(gfx, ms, font, s, x, y, argb, scale);
    }

    private static float textWidth(final Font font, final String s, final float scale) {
        // The unscaled HudTypography width times scale, matching how fastText scales about its
        // origin.
        return HudTypography.width(font, s) * scale;
    }

    /** Right-aligned text ending at xr. */
    private static void rtext(final GuiGraphics gfx, final PoseStack ms, final Font font, final String s,
                              final float xr, final float y, final int argb, final float scale) {
        // Moves the start left by the scaled width so the text ends at xr.
        text(gfx, ms, font, s, xr - textWidth(font, s, scale), y, argb, scale);
    }

    private static float snap(final float v, final float g) {
        // Rounds v to the nearest multiple of g, which must be non-zero: snap(0.37, 0.05) =
        // round(7.4) × 0.05 = 0.35. Bars and markers use it to move in visible steps.
        return Math.round(v / g) * g;
    }

    // Boot calibration: modules pop in one after another over CAL_SECONDS.
    private static long calStart = 0L;
    private static long lastFrame = 0L;
    private static float lastBoot = 1F;
    private static float calib = 1F;
    private static final float CAL_SECONDS = 3.6F;
    /**
     * Calibration advances in 37 steps of about 0.097 s each over the 3.6 s.
     */
    private static final int CAL_STEPS = 37;
    /** Map grid size and cell size in blocks. */
    private static final int MN = 37;
    /**
     * The map grid spans MN × CELL = 74 blocks, the 74M printed under the map.
     */
    private static final int CELL = 2;

    /** Restarts calibration on first use, on a reboot or after a pause of over a second. */
    private static void clock(final float boot01, final long now) {
        // A boot01 more than 0.2 below last frame's value counts as a reboot and restarts
        // calibration.
        if (calStart == 0L || boot01 < lastBoot - 0.2F || now - lastFrame > 1_000_000_000L) calStart = now;
        lastBoot = boot01;
        lastFrame = now;
        final float t = (now - calStart) / 1_000_000_000F;
        // Example: t = 1.8 s gives floor(1.8 / 3.6 × 37) = 18, so calib = 18/37 ≈ 0.486. From 3.6
        // s onward calib is exactly 1.
        calib = t >= CAL_SECONDS ? 1F : (float) Math.floor(t / CAL_SECONDS * CAL_STEPS) / CAL_STEPS;
    }

    /** Module alpha: hidden until calibration reaches th, then flickers briefly. */
    private static float pop(final float th, final long now) {
        // th orders the modules: with 37 steps, th = 0.4 first appears at step 15, about 1.46 s
        // in. For the next 0.06 of progress (two or three steps) alpha toggles between 1 and 0.3
        // every 60 ms. Once calib reaches 1 nothing flickers.
        if (calib < th) return 0F;
        if (calib < th + 0.06F && calib < 1F) return (now / 60_000_000L & 1L) == 0L ? 1F : 0.3F;
        return 1F;
    }

    static boolean calibrating() {
        // True until the 3.6 s calibration completes, including straight after any restart.
        return calib < 1F;
    }

    /** Terrain heights around the player, MN×MN cells. */
    private static final int[] HEIGHT_MAP = new int[MN * MN];
    /**
     * The player's block position and roof state when the map was last sampled. sample() resamples
     * when these drift.
     */
    private static long mapAt = 0L;
    private static int mapX;
    private static int mapY;
    private static int mapZ;
    private static boolean mapRoofed = false;
    /**
     * Depth of the downward scan under a roof, and the offset below y0 that floorY reports when
     * nothing is found.
     */
    private static final int FLOOR_SCAN = 24;

    /** Floor height below y0 under a roof; scans down at most FLOOR_SCAN blocks. */
    private static int floorY(final Minecraft mc, final BlockPos.MutableBlockPos mp, final int x, final int y0,
                              final int z) {
        // Probes start two blocks above y0. A hit at that first probe reports y0 + 8. Otherwise
        // the first hit going down returns the block above it, and no hit within FLOOR_SCAN
        // returns y0 − 24.
        final int top = y0 + 2;
        if (mc.f_91073_.m_8055_(mp.m_122178_(x, top, z)).m_280555_()) return y0 + 8;
        for (int y = top - 1; y >= top - FLOOR_SCAN; y--) {
            if (mc.f_91073_.m_8055_(mp.m_122178_(x, y, z)).m_280555_()) return y + 1;
        }
        return y0 - FLOOR_SCAN;
    }

    /** Hostile and player offsets (dx, dz) from the player. */
    private static final float[] HOST = new float[96];
    /**
     * HOST and PEER store interleaved (dx, dz) pairs, so hostN and peerN count pairs: up to 48
     * hostiles and 24 players fit.
     */
    private static int hostN = 0;
    private static final float[] PEER = new float[48];
    private static int peerN = 0;
    private static long hostAt = 0L;
    /**
     * Nearest ally, player or own tamed pet, from the last sample. peerName is null when none was
     * found.
     */
    private static String peerName = null;
    private static float peerDist = 0F;
    private static float peerHp = 0F;
    private static final int NEAR_R = 48;
    private static int villagers = 0;
    private static float villagerDist = 0F;
    /**
     * rideName is either the current vehicle or the nearest free rideable entity. rideDist −1
     * marks the mounted case.
     */
    private static String rideName = null;
    private static float rideDist = 0F;

    private static String shortName(final Entity e) {
        // The display name upper-cased, with spaces turned into underscores and cut to 16
        // characters to fit the RIDE_ row.
        final String n = e.m_7755_().getString().toUpperCase(Locale.ROOT).replace(' ', '_');
        return n.length() > 16 ? n.substring(0, 16) : n;
    }

    private static boolean rideable(final Entity e) {
        if (e instanceof AbstractHorse) return true;
        // Non-horse vehicles are recognised by their registry id path containing boat, raft or
        // minecart. Any entity type with those words in its path therefore counts.
        final String p = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_();
        return p.contains("boat") || p.contains("raft") || p.contains("minecart");
    }

    /** Refreshes the height map and the nearby entity summary. */
    private static void sample(final Minecraft mc, final LocalPlayer pl, final long now) {
        if (mc.f_91073_ == null) return;
        final int bx = pl.m_146903_(), by = pl.m_146904_(), bz = pl.m_146907_();
        // The player counts as roofed when the dimension flag f_63856_ is set. It also counts as
        // roofed when the motion-blocking, leaf-ignoring height at the player's column is more
        // than four blocks above the player.
        final boolean roofed = mc.f_91073_.m_6042_().f_63856_()
                || mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) > by + 4;
        // Resamples when the map is over 0.5 s old, the player moved more than 6 blocks on x or z,
        // or the roof state flipped. Under a roof it also resamples on more than 2 blocks of
        // vertical movement, because floor values depend on the player's height.
        if (now - mapAt > 500_000_000L || Math.abs(bx - mapX) > 6 || Math.abs(bz - mapZ) > 6 || roofed != mapRoofed
                || roofed && Math.abs(by - mapY) > 2) {
            mapAt = now;
            mapX = bx;
            mapY = by;
            mapZ = bz;
            mapRoofed = roofed;
            final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (int j = 0; j < MN; j++) {
                for (int i = 0; i < MN; i++) {
                    // Cell (18, 18), at MN / 2, is centred on the player, and each cell steps CELL
                    // blocks. The grid therefore covers −36..+36 blocks on each axis, with rows
                    // running along z.
                    final int wx = bx + (i - MN / 2) * CELL;
                    final int wz = bz + (j - MN / 2) * CELL;
                    // Under a roof each cell stores a scanned floor height; otherwise it stores
                    // the surface height from the heightmap. One sample never mixes the two.
                    HEIGHT_MAP[j * MN + i] = roofed ? floorY(mc, mp, wx, by, wz)
                            : mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                }
            }
        }
        // Entity scans run at most once every 250 ms; until then the previous lists stay in use.
        if (now - hostAt <= 250_000_000L) return;
        hostAt = now;
        hostN = 0;
        // Hostiles are searched in a box reaching 37 blocks horizontally and 24 vertically around
        // the player's bounds. The map's edge is 36 blocks out, so the outermost hostiles can fall
        // outside it and are left off when drawn.
        final float reach = 37F;
        for (final Monster e : mc.f_91073_.m_6443_(Monster.class, pl.m_20191_().m_82377_(reach, 24.0, reach),
                LivingEntity::m_6084_)) {
            // Stops once 48 pairs are stored; further monsters are ignored.
            if (hostN * 2 + 1 >= HOST.length) break;
            HOST[hostN * 2] = (float) (e.m_20185_() - pl.m_20185_());
            HOST[hostN * 2 + 1] = (float) (e.m_20189_() - pl.m_20189_());
            hostN++;
        }
        peerN = 0;
        peerName = null;
        float best = Float.MAX_VALUE;
        // Every other player in the level is a candidate. The first 24 are stored for the map, and
        // the nearest by distance becomes the ally whether or not it fitted in PEER.
        for (final AbstractClientPlayer o : mc.f_91073_.m_6907_()) {
            if (o == pl) continue;
            final float dx = (float) (o.m_20185_() - pl.m_20185_());
            final float dz = (float) (o.m_20189_() - pl.m_20189_());
            if (peerN * 2 + 1 < PEER.length) {
                PEER[peerN * 2] = dx;
                PEER[peerN * 2 + 1] = dz;
                peerN++;
            }
            final float d = o.m_20270_(pl);
            if (d < best) {
                best = d;
                peerName = o.m_7755_().getString();
                peerDist = d;
                peerHp = o.m_21223_();
            }
        }
        villagers = 0;
        villagerDist = Float.MAX_VALUE;
        rideName = null;
        rideDist = Float.MAX_VALUE;
        // While riding, rideDist is −1, so the rideDist >= 0 test below never passes and no other
        // mount replaces the current one.
        if (pl.m_20202_() != null) {
            rideName = shortName(pl.m_20202_());
            rideDist = -1F; // mounted
        }
        // The search box is a cuboid, so entities are also filtered by true distance against
        // NEAR_R. Each entity counts for at most one category, tested in this order: villagers,
        // then rideables, then the player's own tamed animals. A pet only wins if it is nearer
        // than the best player.
        for (final Entity e : mc.f_91073_.m_45933_(pl, pl.m_20191_().m_82377_(NEAR_R, 16.0, NEAR_R))) {
            final float d = e.m_20270_(pl);
            if (d > NEAR_R) continue;
            if (e instanceof AbstractVillager && e.m_6084_()) {
                villagers++;
                villagerDist = Math.min(villagerDist, d);
                continue;
            }
            // A rideable counts only when m_20160_() is false and it is nearer than the previous
            // choice.
            if (rideDist >= 0F && d < rideDist && rideable(e) && !e.m_20160_()) {
                rideName = shortName(e);
                rideDist = d;
                continue;
            }
            if (e instanceof TamableAnimal t && t.m_21824_() && t.m_269323_() == pl && d < best) {
                best = d;
                peerName = t.m_7755_().getString();
                peerDist = d;
                peerHp = t.m_21223_();
            }
        }
    }

    static void render(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                       final LocalPlayer pl, final float sw, final float sh, final float u, final float boot01,
                       final boolean scoped, final boolean minimal, final float battle) {
        // Forwards every argument unchanged to render0.
        render0(gfx, ms, font, mc, pl, sw, sh, u, boot01, scoped, minimal, battle);
    }

    private static void render0(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                                final LocalPlayer pl, final float sw, final float sh, final float u,
                                final float boot01, final boolean scoped, final boolean minimal, final float battle) {
        final long now = System.nanoTime();
        // The clock runs before the scoped return, so lastFrame keeps updating while scoped and
        // leaving the scope does not restart calibration.
        clock(boot01, now);
        // Keep-outs are rebuilt every frame, starting with last frame's gauge pane. gboxOn is
        // cleared so the pane is used only once unless gauges() runs again.
        koN = 0;
        if (gboxOn) {
            // Keep the ladder clear of the gauge pane drawn last frame.
            keepOut(GBOX[0], GBOX[1], GBOX[2], GBOX[3]);
            gboxOn = false;
        }
        // When scoped, only the clock and the keep-out reset have run; sampling, lift and all
        // drawing are skipped.
        if (scoped) return;
        sample(mc, pl, now);
        liftTick(mc);
        fade = 1F;
        // Strokes scale with the layout unit: u = 2 gives round(1.1) = 1 px and u = 3 gives
        // round(1.65) = 2 px.
        stroke = Math.max(1F, Math.round(0.55F * u));
        final int ice = SuperiorHud.themeIce(), hot = SuperiorHud.themeHot();
        final int ink1 = ink1(), ink2 = ink2(), ink3 = ink3();
        final float cx = sw / 2F, cy = sh / 2F;
        final LivingEntity tgt = Targeting.locked(mc);
        final boolean combat = battle > 0.5F;
        // Side panels use the zoomed unit 1.3 × u, the centre block 1.2 × u, and the ADI and
        // reticle the plain unit.
        final float uz = u * ZOOM;
        opticsOn = NightOptics.enabled ? NightOptics.strength(mc.m_91296_()) : 0F;
        if (opticsOn > 0.02F) optics(gfx, ms, font, sw, sh, uz, now, opticsOn, ice, ink1, ink2, ink3);
        // Order matters here: centre() registers its keep-out before adi() queues ladder cells, so
        // the ladder avoids the status block.
        centre(gfx, ms, font, mc, pl, cx, cy, sh, u * 1.2F, tgt, combat, now, ice, hot, ink1, ink2, ink3);
        adi(gfx, ms, font, mc, pl, cx, cy, sw, u, now, ice, ink1, ink2, ink3);
        reticle(gfx, cx, cy, u, tgt != null && pl.m_20270_(tgt) <= 3F, now, ice, hot);
        if (minimal) return;
        // feed, left and right receive the three EDGE tones in place of the theme inks. Their
        // boxes therefore always go through boxFx with a ground plate and rim, their text never
        // glows, and col() keeps their alpha at 0.5 or more.
        feed(gfx, ms, font, sh, uz, now, ice, EDGE_1, EDGE_2, EDGE_3);
        // heading and bottomLeft are handed a pop alpha directly; the other panels call pop()
        // themselves for each module.
        heading(gfx, ms, font, pl, cx, uz, pop(0.18F, now), ice, ink2, ink3);
        left(gfx, ms, font, mc, pl, sw, sh, uz, now, ice, hot, EDGE_1, EDGE_2, EDGE_3);
        right(gfx, ms, font, mc, pl, sw, sh, uz, now, tgt, combat, ice, hot, EDGE_1, EDGE_2, EDGE_3);
        bottomLeft(gfx, ms, font, mc, pl, sw, sh, uz, pop(0.8F, now), ice, ink1, ink2, ink3);
    }

    /** Status block below the crosshair: speed dots, state word, health bar and target line. */
    private static void centre(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                               final LocalPlayer pl, final float cx, final float cy, final float sh, final float u,
                               final LivingEntity tgt, final boolean combat, final long now, final int ice,
                               final int hot, final int ink1, final int ink2, final int ink3) {
        final float x0 = cx + 6F * u;
        // The block is anchored 6u right of centre and 11.5% of the screen height below it.
        final float y0 = cy + 0.115F * sh;
        final boolean cal = calib < 1F;
        final float hp = Mth.m_14036_(pl.m_21223_() / Math.max(1F, pl.m_21233_()), 0F, 1F);
        // During calibration the percentage and bar show calib instead of health, so they sweep up
        // with boot progress.
        final float frac = cal ? calib : hp;
        final boolean low = !cal && hp < 0.3F;
        final int main = low ? RED : ice;
        final float spd = (float) pl.m_20184_().m_165924_() * 20F;
        // Speed meter: 8 rows of 3 dots lit from the bottom.
        final int lit = cal ? (int) (calib * 8F) : Mth.m_14045_(Math.round(spd / 1.4F), 0, 8);
        // Speed is the m_165924_() velocity value times 20. One row lights per 1.4 units, up to 8:
        // 5.6 lights round(4.0) = 4 rows. During calibration the rows follow calib instead.
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 3; k++) {
                // Row r = 7 is drawn lowest, and the test 7 − r < lit lights rows from the bottom
                // up.
                final boolean on = 7 - r < lit;
                dot(gfx, x0 + 94F * u + k * 2.2F * u, y0 - 4F * u - (7 - r) * 2.2F * u, Math.max(1F, 0.9F * u),
                        col(on ? ice : ink3, on ? 0.9F : 0.35F));
            }
        }
        final String head = cal ? "HUD BOOT"
                : String.format(Locale.ROOT, "HEALTH %.0f / %.0f", pl.m_21223_(), pl.m_21233_());
        text(gfx, ms, font, head, x0, y0, col(ink2, 0.85F), 0.34F * u);
        final String word;
        if (cal) word = "CALIBRATING";
        else if (combat) word = "ENGAGED";
        else if (tgt != null) word = "TRACKING";
        else if (Tactician.flying(pl)) word = "AIRBORNE";
        else word = "STANDBY";
        // glow is raised only around the next call and cleared right after. A low-health word is
        // drawn in plain RED with no glow.
        glow = !low;
        text(gfx, ms, font, word, x0, y0 + 4.2F * u, col(low ? main : core(main), 1F), 0.95F * u);
        glow = false;
        // Three-digit percentage: 0.75 prints 075% and 1 prints 100%.
        final String pct = String.format(Locale.ROOT, "%03d%%", Math.round(frac * 100F));
        glow = !low;
        rtext(gfx, ms, font, pct, x0 + 46F * u, y0 + 12.6F * u, col(low ? main : core(main), 1F), 0.55F * u);
        glow = false;
        final float bx = x0 + 48F * u, by = y0 + 13.2F * u, bw = 50F * u, bh = 4.4F * u;
        glow = !low;
        box(gfx, bx, by, bw, bh, col(low ? main : GLOW_RGB, 0.9F));
        glow = false;
        // The fill is snapped to 2% steps and spans the bar minus a 1u inset on each side.
        final float fw = snap(frac, 0.02F) * (bw - 2F * u);
        if (fw > 0.5F) {
            if (!low && !noGlow) haloFill(gfx, bx + u, by + u, bx + u + fw, by + bh - u);
            gfx.m_280509_(Math.round(bx + u), Math.round(by + u), Math.round(bx + u + fw), Math.round(by + bh - u),
                    col(low ? main : FILL_RGB, 1F));
        }
        // Caption dark on the fill, or light on the empty bar.
        final String tag = cal ? "LOADING" : low ? "CRITICAL" : "HEALTH";
        // The dark caption gets alpha 0 when the fill covers 60% of the bar or less, and text()
        // then drops it. In that case the light caption below is drawn instead, so exactly one of
        // the two appears.
        rtext(gfx, ms, font, tag, bx + bw - 1.6F * u, by + 1.1F * u, col(DARK, fw > bw * 0.6F ? 0.9F : 0F), 0.26F * u);
        if (fw <= bw * 0.6F) {
            rtext(gfx, ms, font, tag, bx + bw - 1.6F * u, by + 1.1F * u, col(ink2, 0.7F), 0.26F * u);
        }
        final float tx = x0, ty = y0 + 20F * u, tW = 98F * u, tH = 8.2F * u;
        glow = true;
        box(gfx, tx, ty, tW, tH, col(GLOW_RGB, 0.95F));
        glow = false;
        final String line;
        if (cal) {
            line = "SCANNING MOBS";
        } else if (tgt != null) {
            String nm = tgt.m_7755_().getString().toUpperCase(Locale.ROOT);
            if (nm.length() > 14) nm = nm.substring(0, 14);
            // The target name is cut to 14 characters and followed by its distance to one decimal.
            line = "TRACKING " + nm + "  " + String.format(Locale.ROOT, "%.1fM", pl.m_20270_(tgt));
        } else {
            line = "NO TARGET";
        }
        glow = true;
        text(gfx, ms, font, line, tx + 2.4F * u, ty + 2.2F * u, col(core(ice), 1F), 0.42F * u);
        glow = false;
        // Three marks sit at 46%, 62% and 78% of the line width. During calibration they slide
        // right by 0.8u per 140 ms step and jump back every 12 steps.
        final int phase = (int) (now / 140_000_000L % 12L);
        for (int k = 0; k < 3; k++) {
            final float mx = tx + tW * (0.46F + 0.16F * k) + (cal ? phase * 0.8F * u : 0F);
            vRule(gfx, mx, ty + tH - 2.6F * u, ty + tH - stroke, col(ice, 0.85F));
        }
        if (tgt != null && !cal) {
            final float th = Mth.m_14036_(tgt.m_21223_() / Math.max(1F, tgt.m_21233_()), 0F, 1F);
            // Target health is shown under the line in 5% steps.
            final float tw2 = snap(th, 0.05F) * (tW - 4F * u);
            gfx.m_280509_(Math.round(tx + 2F * u), Math.round(ty + tH + 1.2F * u), Math.round(tx + 2F * u + tw2),
                    Math.round(ty + tH + 2.2F * u), col(hot, 0.85F));
        }
        // Covers the area from the speed dots (21u above the block) down to the target health bar.
        // The pitch ladder is skipped or dimmed inside it.
        keepOut(x0 - 2F * u, y0 - 21F * u, x0 + 101F * u, ty + tH + 4F * u);
    }

    /** Satellite square offsets around the reticle, cycled over time. */
    private static final float[][] SAT = {{5F, -3.5F, -4.5F, 4F}, {4F, 4.5F, -5F, -3F},
            {-4F, -4F, 5.5F, 3F}, {-5F, 3F, 4F, -4.5F}};

    private static void reticle(final GuiGraphics gfx, final float cx, final float cy, final float u,
                                final boolean inReach, final long now, final int ice, final int hot) {
        // The crosshair setting "none" hides the reticle and "dot" draws only the centre dot; any
        // other value draws the full square reticle.
        final String face = HudConfig.get().crosshair;
        if ("none".equals(face)) return;
        // When a locked target is within 3 blocks, the whole reticle turns RED and loses its glow.
        final int k = inReach ? RED : ice;
        if ("dot".equals(face)) {
            dot(gfx, cx, cy, Math.max(1F, 0.8F * u), col(inReach ? k : hot, 1F));
            return;
        }
        glow = !inReach;
        sq(gfx, cx, cy, 3.2F * u, col(k, 0.95F));
        dot(gfx, cx, cy, Math.max(1F, 0.8F * u), col(inReach ? k : hot, 1F));
        // Each SAT row holds two (x, y) offsets in units of u. The row changes every 420 ms,
        // cycling through all four in 1.68 s.
        final float[] s = SAT[(int) (now / 420_000_000L % SAT.length)];
        sq(gfx, cx + s[0] * u, cy + s[1] * u, 1.8F * u, col(k, 0.75F));
        sq(gfx, cx + s[2] * u, cy + s[3] * u, 1.8F * u, col(k, 0.75F));
        glow = false;
    }

    private static final String[] CARD = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final int NM = 32;

    /** Compass tape across the top. */
    private static void heading(final GuiGraphics gfx, final PoseStack ms, final Font font, final LocalPlayer pl,
                                final float cx, final float u, final float a, final int ice, final int ink2,
                                final int ink3) {
        if (a <= 0F) return;
        fade = a;
        // The yaw is offset by 180 and reduced modulo 360, so a heading of 0 indexes CARD's N.
        final float hdg = Mth.m_14091_(pl.m_146908_() + 180F, 360F);
        final int hd = Math.round(hdg);
        // 1.6u per degree over a 72u half-width shows exactly ±45°, which matches the loop bounds.
        final float y = 12F * u, half = 72F * u, ppd = 1.6F * u;
        for (int d = hd - 45; d <= hd + 45; d++) {
            final int dm = Math.floorMod(d, 360);
            // Only multiples of 5° get ticks. Multiples of 15° are taller, and multiples of 45°
            // also get a cardinal label from CARD[dm / 45].
            if (dm % 5 != 0) continue;
            final float x = cx + (d - hd) * ppd;
            if (Math.abs(x - cx) > half) continue;
            // Ticks and labels fade linearly to zero at the tape ends.
            final float edge = 1F - Math.abs(x - cx) / half;
            final boolean major = dm % 15 == 0;
            vRule(gfx, x, y, y + (major ? 3.4F : 1.8F) * u, col(major ? ink2 : ink3, 0.8F * edge));
            if (dm % 45 == 0) {
                final String s = CARD[dm / 45];
                text(gfx, ms, font, s, x - textWidth(font, s, 0.34F * u) / 2F, y + 4.4F * u, col(ink2, 0.9F * edge),
                        0.34F * u);
            }
        }
        hRule(gfx, cx - half, cx + half, y, col(ink3, 0.5F));
        // Rounding can give 360 for headings above 359.5, so hd % 360 prints those as 000.
        final String hdgS = String.format(Locale.ROOT, "%03d", hd % 360);
        final float w = textWidth(font, hdgS, 0.42F * u) + 4F * u;
        box(gfx, cx - w / 2F, y - 7.6F * u, w, 6.4F * u, col(ink3, 0.95F));
        text(gfx, ms, font, hdgS, cx - w / 2F + 2F * u, y - 6.2F * u, col(ink1(), 1F), 0.42F * u);
        fade = 1F;
    }

    /** Left column: display chips, connection card, nearby list, altitude rule and body figure. */
    private static void left(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                             final LocalPlayer pl, final float sw, final float sh, final float u, final long now,
                             final int ice, final int hot, final int ink1, final int ink2, final int ink3) {
        final float xL = 22F * u;
        fade = pop(0.05F, now);
        if (fade > 0F) {
            // Chips are laid out left to right, each 4u wider than its text, with 4u gaps between
            // them. The GUI chip shows the window's scale value truncated to an int.
            final String[] chips = {"HUD", aspect(sw, sh), "GUI " + (int) mc.m_91268_().m_85449_()};
            float x = xL;
            for (final String s : chips) {
                final float w = textWidth(font, s, 0.36F * u) + 4F * u;
                box(gfx, x, 10F * u, w, 6.4F * u, col(ink3, 0.75F));
                text(gfx, ms, font, s, x + 2F * u, 11.6F * u, col(ink2, 0.9F), 0.36F * u);
                x += w + 4F * u;
            }
        }
        fade = pop(0.12F, now);
        final int ping = latency(mc, pl);
        // Singleplayer always shows 4 bars. Otherwise it is 4 under 60 ms, 3 under 120, 2 under
        // 250 and 1 beyond.
        final int bars = mc.m_91090_() ? 4 : ping < 60 ? 4 : ping < 120 ? 3 : ping < 250 ? 2 : 1;
        if (fade > 0F) {
            final float y = 22F * u, w = 58F * u;
            box(gfx, xL, y, w, 18F * u, col(ink3, 0.8F));
            vRule(gfx, xL + 1.6F * u, y + 1.6F * u, y + 16.4F * u, col(ink3, 0.5F));
            text(gfx, ms, font, mc.m_91090_() ? "WORLD" : "SERVER", xL + 3.4F * u, y + 2F * u, col(ink1, 1F), 0.5F * u);
            text(gfx, ms, font,
                    mc.m_91090_() ? "PING LOCAL"
                            : "PING " + String.format(Locale.ROOT, "%03d", Math.min(999, ping)) + "MS",
                    xL + 3.4F * u, y + 8.2F * u, col(ink2, 0.9F), 0.32F * u);
            text(gfx, ms, font, "RENDER DIST: " + mc.f_91066_.m_231984_().m_231551_(),
                    xL + 3.4F * u, y + 12.4F * u, col(ink2, 0.9F), 0.32F * u);
            // Signal icon: arcs lit by ping.
            final float ix = xL + w - 13F * u, iy = y + 2.4F * u;
            box(gfx, ix, iy, 11F * u, 11F * u, col(ink3, 0.7F));
            // Arc k lights when k < bars − 1, so 4 bars light all three arcs and 1 bar lights
            // none. The centre dot is always lit.
            for (int k = 0; k < 3; k++) {
                final float hw = (1.6F + k * 1.4F) * u;
                final float top = iy + 7.6F * u - (1.4F + k * 1.6F) * u;
                final int cc = col(k < bars - 1 ? ink1 : ink3, k < bars - 1 ? 0.95F : 0.5F);
                hRule(gfx, ix + 5.5F * u - hw, ix + 5.5F * u + hw, top, cc);
                vRule(gfx, ix + 5.5F * u - hw, top, top + 1.4F * u, cc);
                vRule(gfx, ix + 5.5F * u + hw - stroke, top, top + 1.4F * u, cc);
            }
            dot(gfx, ix + 5.5F * u, iy + 8.4F * u, 1.2F * u, col(ink1, 0.95F));
            final float vy = y + 20F * u;
            box(gfx, xL, vy, 50F * u, 6.4F * u, col(ink3, 0.8F));
            sq(gfx, xL + 2.8F * u, vy + 3.2F * u, 2F * u, col(ink3, 0.85F));
            text(gfx, ms, font, mc.m_91090_() ? "SINGLEPLAYER" : "MULTIPLAYER", xL + 5F * u, vy + 1.6F * u,
                    col(ink1, 0.95F), 0.36F * u);
            // Four rising bars, each 0.9u taller than the last, lit left to right up to the bar
            // count.
            for (int k = 0; k < 4; k++) {
                final float bh = (1F + k * 0.9F) * u;
                gfx.m_280509_(Math.round(xL + 40F * u + k * 2F * u), Math.round(vy + 5.2F * u - bh),
                        Math.round(xL + 41.2F * u + k * 2F * u), Math.round(vy + 5.2F * u),
                        col(k < bars ? ink1 : ink3, k < bars ? 0.95F : 0.45F));
            }
        }
        fade = pop(0.22F, now);
        if (fade > 0F && mc.f_91073_ != null) {
            final float y = 52F * u;
            tag(gfx, font, "NEARBY", xL, y, 0.3F * u, u, ink3);
            text(gfx, ms, font, "NEARBY", xL, y, col(ink2, 0.9F), 0.3F * u);
            final BlockPos bp = pl.m_20183_();
            // The biome name is the path of its registry key, upper-cased, or UNKNOWN when the key
            // is absent.
            final String biome = mc.f_91073_.m_204166_(bp).m_203543_().map(key -> key.m_135782_().m_135815_())
                    .orElse("unknown").toUpperCase(Locale.ROOT);
            final int light = mc.f_91073_.m_46803_(bp);
            final Biome here = mc.f_91073_.m_204166_(bp).m_203334_();
            // Four rows built from the last sample(): biome with light and temperature, villagers,
            // mount, and ally. Distances print as whole metres.
            final String[][] rows = {
                    {"BIOME_" + biome,
                            "LIGHT: " + light + "  |  TEMP: " + String.format(Locale.ROOT, "%.1f", here.m_47554_())},
                    villagers > 0
                            ? new String[]{"VILLAGE_" + villagers + " VILLAGERS",
                            String.format(Locale.ROOT, "NEAREST: %.0fM", villagerDist)}
                            : new String[]{"VILLAGE_NONE", "NO VILLAGERS IN 48M"},
                    rideName != null
                            ? new String[]{"RIDE_" + rideName,
                            rideDist < 0F ? "MOUNTED" : String.format(Locale.ROOT, "DIST: %.0fM", rideDist)}
                            : new String[]{"RIDE_NONE", "NO MOUNT IN 48M"},
                    peerName != null
                            ? new String[]{"ALLY_" + peerName.toUpperCase(Locale.ROOT),
                            String.format(Locale.ROOT, "DIST: %.0fM  |  HP: %.0f", peerDist, peerHp)}
                            : new String[]{"ALLY_NONE", "NO PLAYER OR PET IN 48M"}};
            for (int i = 0; i < rows.length; i++) {
                final float ry = y + 5F * u + i * 14F * u;
                box(gfx, xL + 3F * u, ry, 92F * u, 11.6F * u, col(ink3, 0.45F));
                // Row titles are cut to 24 characters; the detail line is not truncated.
                final String n = rows[i][0].length() > 24 ? rows[i][0].substring(0, 24) : rows[i][0];
                text(gfx, ms, font, n, xL + 5.4F * u, ry + 1.8F * u, col(ink1, 0.9F), 0.4F * u);
                text(gfx, ms, font, rows[i][1], xL + 5.4F * u, ry + 7F * u, col(ink2, 0.75F), 0.3F * u);
            }
        }
        fade = pop(0.3F, now);
        if (fade > 0F && mc.f_91073_ != null) {
            // Altitude rule: marker at the player's height within the world's build range.
            final float y0 = 0.4F * sh, y1 = 0.8F * sh;
            rule(gfx, xL, y0, y1, u);
            final int bottom = mc.f_91073_.m_141937_();
            final int top = mc.f_91073_.m_151558_();
            // The player's height as a fraction of the level's bottom-to-top range, with the range
            // floored at 1. Example: bottom −64, top 320 and y 64 give 128 / 384 ≈ 0.33.
            final float fy = Mth.m_14036_((float) (pl.m_20186_() - bottom) / Math.max(1, top - bottom), 0F, 1F);
            // The marker is snapped to a 4u grid so it moves in steps.
            final float my = snap(y1 - fy * (y1 - y0), 4F * u);
            box(gfx, xL - 3F * u, my - 2.5F * u, 6F * u + stroke, 5F * u, col(ink3, 0.95F));
            text(gfx, ms, font, String.format(Locale.ROOT, "Y %03d", pl.m_146904_()), xL + 5F * u,
                    my - 1.6F * u, col(ice, 0.95F), 0.32F * u);
            if (!noFig) figure(gfx, ms, font, pl, xL, sh, u, now, ice, ink2, ink3);
        }
        fade = 1F;
    }

    /** Right column: fps/speed row, location card, terrain map, status tags, hand cards and night vision. */
    private static void right(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                              final LocalPlayer pl, final float sw, final float sh, final float u, final long now,
                              final LivingEntity tgt, final boolean combat, final int ice, final int hot,
                              final int ink1, final int ink2, final int ink3) {
        final float xR = sw - 22F * u;
        // The same m_165924_() value times 20 that centre() uses for its speed dots.
        final float spd = (float) pl.m_20184_().m_165924_() * 20F;
        fade = pop(0.08F, now);
        if (fade > 0F) {
            // Speed prints five wide with one decimal: 4.3 gives 004.3.
            final String row = "FPS: " + mc.m_260875_() + "     " + String.format(Locale.ROOT, "%05.1f", spd) + " M/S";
            final float rw = textWidth(font, row, 0.34F * u);
            box(gfx, xR - 26F * u - rw - 2F * u, 10.2F * u, rw + 4F * u, 5.6F * u, col(ink3, 0.6F));
            rtext(gfx, ms, font, row, xR - 26F * u, 11.6F * u, col(ink2, 0.85F), 0.34F * u);
            final boolean rec = combat || tgt != null;
            // rec flags combat or a lock. Its dot blinks in 500 ms halves only while rec is set.
            final boolean blink = (now / 500_000_000L & 1L) == 0L;
            final String recS = combat ? "COMBAT" : tgt != null ? "LOCK" : "CLEAR";
            box(gfx, xR - 19F * u, 20.2F * u, 7.6F * u + textWidth(font, recS, 0.34F * u), 5.6F * u, col(ink3, 0.6F));
            dot(gfx, xR - 16F * u, 23F * u, 2.2F * u, col(rec ? RED : ink3, rec && blink ? 1F : 0.4F));
            text(gfx, ms, font, recS, xR - 13.4F * u, 21.6F * u, col(rec ? ink1 : ink3, 0.9F), 0.34F * u);
        }
        fade = pop(0.4F, now);
        final float lx = xR - 62F * u, ly = 30F * u, lw = 62F * u;
        if (fade > 0F && mc.f_91073_ != null) {
            box(gfx, lx, ly, lw, 17F * u, col(ink3, 0.8F));
            final String dimT = mc.f_91073_.m_46472_().m_135782_().m_135815_().toUpperCase(Locale.ROOT);
            text(gfx, ms, font, dimT.length() > 11 ? dimT.substring(0, 11) : dimT, lx + 3F * u, ly + 2F * u,
                    col(ink1, 1F), 0.5F * u);
            String biome = mc.f_91073_.m_204166_(pl.m_20183_()).m_203543_()
                    .map(key -> key.m_135782_().m_135815_()).orElse("unknown").toUpperCase(Locale.ROOT);
            if (biome.length() > 14) biome = biome.substring(0, 14);
            text(gfx, ms, font, biome, lx + 3F * u, ly + 8.2F * u, col(ink2, 0.9F), 0.3F * u);
            text(gfx, ms, font, "X " + pl.m_146903_() + "  Y " + pl.m_146904_() + "  Z " + pl.m_146907_(),
                    lx + 3F * u, ly + 12.2F * u, col(ink2, 0.9F), 0.3F * u);
            final float ix = lx + lw - 12F * u, iy = ly + 2F * u;
            box(gfx, ix, iy, 10F * u, 8F * u, col(ink3, 0.85F));
            for (int k = 0; k < 4; k++) {
                final float t = k * 1.8F * u;
                // Two mirrored diagonal rows of four dots form an X inside the icon box.
                dot(gfx, ix + 2F * u + t, iy + 1.6F * u + t * 0.9F, 1.1F * u, col(ink1, 0.9F));
                dot(gfx, ix + 8F * u - t, iy + 1.6F * u + t * 0.9F, 1.1F * u, col(ink1, 0.9F));
            }
        }
        fade = pop(0.48F, now);
        if (fade > 0F) {
            // Terrain map: contour lines where neighbouring heights differ by 2+ blocks.
            final float mx = lx, my = ly + 19F * u, mw = lw, mh = 62F * u;
            box(gfx, mx, my, mw, mh, col(ink3, 0.55F));
            // Square cells of mw / 37. oy centres the grid vertically when the panel is taller
            // than the grid.
            final float cs = mw / MN;
            final float oy = my + (mh - cs * MN) / 2F;
            final int edge = col(ink2, 0.8F);
            for (int j = 0; j < MN; j++) {
                for (int i = 0; i < MN; i++) {
                    final int hc = HEIGHT_MAP[j * MN + i];
                    // A contour goes on the shared edge between neighbours whose heights differ by
                    // 2 or more. The right neighbour gives a vertical segment and the lower
                    // neighbour a horizontal one, so each edge is tested once.
                    if (i + 1 < MN && Math.abs(HEIGHT_MAP[j * MN + i + 1] - hc) >= 2) {
                        vRule(gfx, mx + (i + 1) * cs, oy + j * cs, oy + (j + 1) * cs, edge);
                    }
                    if (j + 1 < MN && Math.abs(HEIGHT_MAP[(j + 1) * MN + i] - hc) >= 2) {
                        hRule(gfx, mx + i * cs, mx + (i + 1) * cs, oy + (j + 1) * cs, edge);
                    }
                }
            }
            final float ccx = mx + mw / 2F;
            final float ccy = oy + cs * MN / 2F;
            for (int k = 0; k < peerN; k++) {
                // Block offsets are divided by CELL (2) to get cells and then scaled by the cell
                // size; +x points right and +z down. Markers closer than 2 px to the panel edge
                // are skipped rather than clipped.
                final float px = ccx + PEER[k * 2] / CELL * cs;
                final float py = ccy + PEER[k * 2 + 1] / CELL * cs;
                if (px > mx + 2F && px < mx + mw - 2F && py > my + 2F && py < my + mh - 2F) {
                    sq(gfx, px, py, 2.4F * u, col(ink1, 0.95F));
                }
            }
            for (int k = 0; k < hostN; k++) {
                final float px = ccx + HOST[k * 2] / CELL * cs;
                final float py = ccy + HOST[k * 2 + 1] / CELL * cs;
                if (px > mx + 2F && px < mx + mw - 2F && py > my + 2F && py < my + mh - 2F) {
                    dot(gfx, px, py, 2F * u, col(hot, 0.95F));
                }
            }
            dot(gfx, ccx, ccy, 2.4F * u, col(ink1, 1F));
            sq(gfx, ccx, ccy, 4.6F * u, col(ink1, 0.8F));
            // Facing direction snapped to the nearest octant.
            final int oct = Math.round(Mth.m_14091_(pl.m_146908_() + 180F, 360F) / 45F) % 8;
            // Heading ÷ 45, rounded, gives octants counted clockwise from north; headings near 360
            // round to 8, which % 8 folds to 0. Each octant sets a unit dx, dz: oct 2 gives (1, 0)
            // and oct 4 gives (0, 1). Three dots then run out from the centre in that direction.
            final float dx = oct == 1 || oct == 2 || oct == 3 ? 1F : oct == 5 || oct == 6 || oct == 7 ? -1F : 0F;
            final float dz = oct == 3 || oct == 4 || oct == 5 ? 1F : oct == 7 || oct == 0 || oct == 1 ? -1F : 0F;
            for (int k = 1; k <= 3; k++) {
                dot(gfx, ccx + dx * (2.6F + k * 1.4F) * u, ccy + dz * (2.6F + k * 1.4F) * u, 1F * u, col(ink1, 0.9F));
            }
            text(gfx, ms, font, "N", mx + mw - 5F * u, my + 1.8F * u, col(ink2, 0.8F), 0.3F * u);
            box(gfx, mx, my + mh + 0.4F * u, mw, 5.4F * u, col(ink3, 0.55F));
            // 74 is MN × CELL blocks. FLOOR marks that the map shows scanned floors under a roof.
            text(gfx, ms, font, "74" + (mapRoofed ? "M  FLOOR" : "M"), mx + 2F * u, my + mh + 1.6F * u,
                    col(ink3, 0.9F), 0.28F * u);
            if (hostN > 0) {
                rtext(gfx, ms, font, hostN + " HOSTILE", mx + mw, my + mh + 1.6F * u, col(hot, 0.95F), 0.28F * u);
            }
        }
        fade = pop(0.56F, now);
        if (fade > 0F) {
            final float vx = xR + 6F * u;
            rule(gfx, vx, 0.36F * sh, 0.86F * sh, u);
            final int fx = pl.m_21221_().size();
            // FX shows the number of active effects when there are any.
            final String[] tags = {fx > 0 ? "FX " + fx : "FX", "SPRINT", "LOCK"};
            final boolean[] on = {fx > 0, pl.m_20142_(), tgt != null};
            for (int k = 0; k < 3; k++) {
                final float ty = 0.4F * sh + k * 0.07F * sh;
                final float w = textWidth(font, tags[k], 0.32F * u) + 3.6F * u;
                box(gfx, vx - w - 2F * u, ty, w, 6F * u, col(on[k] ? ice : ink2, on[k] ? 0.95F : 0.5F));
                text(gfx, ms, font, tags[k], vx - w - 0.2F * u, ty + 1.5F * u,
                        col(on[k] ? ice : ink2, on[k] ? 1F : 0.6F), 0.32F * u);
                // A short connector from each tag back to the vertical rule, in the same plate
                // colour that rule() uses.
                hRule(gfx, vx - 2F * u, vx, ty + 3F * u, plateArgb(PLATE_DEEP, 0.85F));
            }
        }
        final ItemStack mainS = pl.m_21205_();
        final ItemStack offS = pl.m_21206_();
        // remain() returns stack fullness for undamageable items, so a half stack reads 0.5. An
        // empty hand reads 0.
        final float mainF = remain(mainS);
        final float offF = remain(offS);
        fade = pop(0.64F, now);
        if (fade > 0F) {
            final float wx = xR - 58F * u, wy = 0.585F * sh;
            box(gfx, wx, wy, 56F * u, 17F * u, col(ink3, 0.8F));
            text(gfx, ms, font, "HAND", wx + 3F * u, wy + 2F * u, col(ink1, 1F), 0.5F * u);
            String item = mainS.m_41619_() ? "EMPTY" : mainS.m_41786_().getString().toUpperCase(Locale.ROOT);
            if (item.length() > 13) item = item.substring(0, 13);
            text(gfx, ms, font, item, wx + 3F * u, wy + 8.2F * u, col(ink2, 0.9F), 0.3F * u);
            // These percentages use one decimal through pctOf, while the gauges below round to
            // whole percent.
            text(gfx, ms, font, "OFF " + pctOf(offS, offF) + "  MAIN " + pctOf(mainS, mainF), wx + 3F * u,
                    wy + 12.2F * u, col(ink2, 0.9F), 0.3F * u);
            final float ix = wx + 44F * u, iy = wy + 2F * u;
            box(gfx, ix, iy, 10F * u, 8F * u, col(ink3, 0.85F));
            for (int k = 0; k < 3; k++) {
                for (int s2 = 0; s2 < 3; s2++) {
                    dot(gfx, ix + 2.2F * u + k * 2.6F * u + s2 * 0.9F * u, iy + 5.8F * u - s2 * 1.6F * u, 0.9F * u,
                            col(ink1, 0.85F));
                }
            }
        }
        fade = pop(0.72F, now);
        if (fade > 0F) {
            final float x0 = xR - 108F * u, x1 = xR - 4F * u, y = 0.665F * sh;
            box(gfx, x0 - 3F * u, y - 2F * u, x1 - x0 + 6F * u, 40F * u, col(ink3, 0.55F));
            // The upper row puts its label above its bar and the lower row its bar above its
            // label, so both bars face the shared scale drawn between them. Empty hands pass −1,
            // which gaugeRow shows as --.
            gaugeRow(gfx, ms, font, "RIGHT", mainS.m_41619_() ? -1F : mainF, x0, x1, y, u, ice, ink1, ink2, ink3, true);
            // Shared percentage scale, 100 at the left end.
            for (int k = 0; k <= 10; k++) {
                // Tick k sits at x1 − (x1 − x0)·k / 10, and labels for k = 1..9 read 100 − 10k. So
                // 90 sits one tenth in from x1 and 10 one tenth in from x0. Odd and even labels
                // sit at different heights so neighbours do not collide.
                final float tx = x1 - (x1 - x0) * k / 10F;
                vRule(gfx, tx, y + 13F * u, y + (k % 2 == 0 ? 15.4F : 14.2F) * u, col(ink3, 0.6F));
                if (k > 0 && k < 10) {
                    final String n = String.valueOf(100 - k * 10);
                    text(gfx, ms, font, n, tx - textWidth(font, n, 0.26F * u) / 2F, y + (k % 2 == 1 ? 16.6F : 20F) * u,
                            col(ink2, 0.75F), 0.26F * u);
                }
            }
            gaugeRow(gfx, ms, font, "LEFT", offS.m_41619_() ? -1F : offF, x0, x1, y + 27F * u, u, ice, ink1, ink2,
                    ink3, false);
        }
        fade = pop(0.86F, now);
        if (fade > 0F) {
            // Lit when the player has MobEffects.f_19611_ or the night optics run above 0.05.
            final boolean nv = pl.m_21023_(MobEffects.f_19611_) || opticsOn > 0.05F;
            final float ex = xR - 6F * u, ey = sh - 30F * u;
            box(gfx, ex - 5F * u, ey, 10F * u, 11.4F * u, col(nv ? ice : ink2, nv ? 0.95F : 0.6F));
            sq(gfx, ex, ey + 3F * u, 2.4F * u, col(nv ? ice : ink2, nv ? 1F : 0.6F));
            final String s = nv ? "ON" : "OFF";
            text(gfx, ms, font, s, ex - textWidth(font, s, 0.28F * u) / 2F, ey + 7.4F * u, col(nv ? ice : ink3, 0.9F),
                    0.28F * u);
        }
        fade = 1F;
    }

    /** One hand's durability row; f < 0 means an empty hand. */
    private static void gaugeRow(final GuiGraphics gfx, final PoseStack ms, final Font font, final String label,
                                 final float f, final float x0, final float x1, final float y, final float u,
                                 final int ice, final int ink1, final int ink2, final int ink3, final boolean top) {
        // top chooses the layout: label at y with the bar 8u below, or bar at y with the label 6u
        // below.
        final float ly = top ? y : y + 6F * u;
        final float barY = top ? y + 8F * u : y;
        final String pct = f < 0F ? "--" : Math.round(f * 100F) + "%";
        text(gfx, ms, font, label, x0 + 2F * u, ly, col(ink2, 0.85F), 0.34F * u);
        final float pw = textWidth(font, pct, 0.4F * u) + 4F * u;
        final float px = x0 + 4F * u + textWidth(font, label, 0.34F * u) + 2F * u;
        // Low means 0 ≤ f < 0.2 and switches the badge and fill to RED. f = 0 shows 0% with no
        // fill.
        final boolean low = f >= 0F && f < 0.2F;
        box(gfx, px, ly - 1F * u, pw, 6F * u, col(low ? RED : ice, 0.95F));
        text(gfx, ms, font, pct, px + 2F * u, ly + 0.4F * u, col(low ? RED : ice, 1F), 0.4F * u);
        hRule(gfx, x0, x1, barY + 2.6F * u, col(ink3, 0.6F));
        vRule(gfx, x0, barY, barY + 3.2F * u, col(ink3, 0.7F));
        vRule(gfx, x1, barY, barY + 3.2F * u, col(ink3, 0.7F));
        if (f > 0F) {
            // The fill is snapped to 5% steps and starts 1u inside x0: snap(0.37, 0.05) = 0.35.
            final float fw = snap(f, 0.05F) * (x1 - x0 - 2F * u);
            gfx.m_280509_(Math.round(x0 + u), Math.round(barY), Math.round(x0 + u + fw), Math.round(barY + 2.2F * u),
                    col(low ? RED : ink1, 0.8F));
        }
    }

    /** Remaining durability, or stack fullness for undamageable items. */
    private static float remain(final ItemStack s) {
        // Empty stacks return 0 without reading durability.
        if (s.m_41619_()) return 0F;
        if (s.m_41763_() && s.m_41776_() > 0) return 1F - (float) s.m_41773_() / s.m_41776_();
        // Fullness is count over max stack size, with the maximum floored at 1 and the result held
        // to 0..1: 32 of 64 gives 0.5.
        return Mth.m_14036_((float) s.m_41613_() / Math.max(1, s.m_41741_()), 0F, 1F);
    }

    private static String pctOf(final ItemStack s, final float f) {
        // Empty stacks show --; others show one decimal, so 0.753 gives 75.3.
        return s.m_41619_() ? "--" : String.format(Locale.ROOT, "%.1f", f * 100F);
    }

    /** Bottom-left strip: experience bar and level, clock, temperature, day and ping. */
    private static void bottomLeft(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                                   final LocalPlayer pl, final float sw, final float sh, final float u, final float a,
                                   final int ice, final int ink1, final int ink2, final int ink3) {
        if (a <= 0F || mc.f_91073_ == null) return;
        fade = a;
        final float x0 = 52F * u;
        // The strip ends at 210u or at a fixed distance left of the screen centre, whichever is
        // smaller.
        final float x1 = Math.min(210F * u, sw / 2F - 134F);
        final float y = sh - 24F * u;
        hRule(gfx, x0, x1, y, col(ink3, 0.6F));
        // Experience progress is snapped to 5% and fills a 44u bar just above the rule.
        final float xp = snap(Mth.m_14036_(pl.f_36080_, 0F, 1F), 0.05F);
        gfx.m_280509_(Math.round(x0), Math.round(y - 2.4F * u), Math.round(x0 + 44F * u * xp), Math.round(y),
                col(ink1, 0.8F));
        text(gfx, ms, font, "LV " + pl.f_36078_, x0 + 2F * u, y - 8F * u, col(ink2, 0.9F), 0.3F * u);
        final long tod = mc.f_91073_.m_46468_();
        // Day time 0 is 06:00.
        final int mins = (int) ((tod + 6000L) % 24000L * 1440L / 24000L);
        // Example: day time 0 gives (0 + 6000) × 1440 / 24000 = 360 minutes, which is 06:00, and
        // 18000 gives 00:00. The seconds field is time mod 20 times 3, so it runs 0..57 in steps
        // of 3.
        final String[] cells = {
                String.format(Locale.ROOT, "%02d:%02d:%02d", mins / 60, mins % 60, (int) (tod % 20L * 3L)),
                String.format(Locale.ROOT, "TEMP %.1f", mc.f_91073_.m_204166_(pl.m_20183_()).m_203334_().m_47554_()),
                "DAY " + tod / 24000L,
                mc.m_91090_() ? "SOLO" : "PING " + latency(mc, pl) + "MS"};
        float x = x0 + 50F * u;
        for (final String s : cells) {
            // Cells stop at the first one that would run past x1. Each drawn cell gets a divider
            // 3u after it.
            if (x + textWidth(font, s, 0.3F * u) > x1) break;
            text(gfx, ms, font, s, x, y - 7.4F * u, col(ink2, 0.85F), 0.3F * u);
            x += textWidth(font, s, 0.3F * u) + 6F * u;
            vRule(gfx, x - 3F * u, y - 7.6F * u, y - 2F * u, col(ink3, 0.6F));
        }
        fade = 1F;
    }

    private static int latency(final Minecraft mc, final LocalPlayer pl) {
        // Latency comes from the connection's player info looked up by pl.m_20148_().
        // Singleplayer, no connection or no entry give 0, and negative values are raised to 0.
        if (!mc.m_91090_() && mc.m_91403_() != null) {
            final PlayerInfo info = mc.m_91403_().m_104949_(pl.m_20148_());
            return info == null ? 0 : Math.max(0, info.m_105330_());
        }
        return 0;
    }

    private static String aspect(final float sw, final float sh) {
        // Height is floored at 1 so the division is safe. Known ratios match within 0.03 (0.06 for
        // 21:9); anything else prints the ratio itself, for example 1.50.
        final float r = sw / Math.max(1F, sh);
        if (Math.abs(r - 1.7777778F) < 0.03F) return "16:9";
        if (Math.abs(r - 1.6F) < 0.03F) return "16:10";
        if (Math.abs(r - 2.3333333F) < 0.06F) return "21:9";
        if (Math.abs(r - 1.3333334F) < 0.03F) return "4:3";
        return String.format(Locale.ROOT, "%.2f", r);
    }

    /** Per-mark bracket state: centre, size, last step, last seen, step phase, entity id. */
    private static final float[] MARK_X = new float[32];
    private static final float[] MARK_Y = new float[32];
    private static final float[] MARK_W = new float[32];
    private static final float[] MARK_H = new float[32];
    private static final long[] MARK_T = new long[32];
    private static final long[] MARK_SEEN = new long[32];
    private static final int[] MARK_PHASE = new int[32];
    private static final int[] MARK_ID = new int[32];
    private static final boolean[] MARK_SET = new boolean[32];
    /**
     * A bracket takes one step every 75 ms, alternating axes, so a full X/W plus Y/H move takes
     * 150 ms.
     */
    private static final long STEP_NS = 75_000_000L;
    private static final int RED = 0xFF3B22;
    private static final int EDGE = 0xCE7D44;
    private static final int DARK = 0x1A0E06;

    /** Step toward want in grid units; stays put within one cell. */
    private static float stepTo(final float cur, final float want, final float g) {
        final float d = want - cur;
        // Within one grid cell the value stays put. Otherwise it jumps 60% of the gap, snapped to
        // the grid and at least one cell. Example with g = 6 from 0 toward 50: 30, then 42, then
        // 48, then it stops because 2 < 6.
        if (Math.abs(d) < g) return cur;
        return cur + Math.copySign(Math.max(g, snap(Math.abs(d) * 0.6F, g)), d);
    }

    /** Target bracket that steps toward the target on a grid, alternating X/W and Y/H steps. */
    static void mark(final GuiGraphics gfx, final PoseStack ms, final Font font, final int i, final float x,
                     final float y, final float r, final boolean locked, final boolean primary,
                     final boolean hostile, final float a, final String name, final String range, final int id,
                     final float sw, final float sh, final float u) {
        // Slot indices outside 0..31 and alphas under 0.02 are ignored. fade and stroke are set
        // here because mark() is called apart from render0.
        if (i < 0 || i >= MARK_X.length || a < 0.02F) return;
        fade = Mth.m_14036_(a, 0F, 1F);
        stroke = Math.max(1F, Math.round(0.55F * u));
        final long now = System.nanoTime();

        final float g = 3F * u;
        // The wanted size is the radius r plus 4u. It is at least 9u and at most 80% of screen
        // height or 60% of screen width.
        final float wantH = Mth.m_14036_(r * 2F + 4F * u, 9F * u, sh * 0.8F);
        final float wantW = Mth.m_14036_(r * 1.3F + 4F * u, 9F * u, sw * 0.6F);
        // A slot starts over when it was never used, when a non-zero id differs from the stored
        // one, or when it was last drawn more than 600 ms ago. It then opens 35% of the way from
        // the screen centre to the target, at 2.2 × width and 1.6 × height, so it visibly closes
        // in.
        if (!MARK_SET[i] || (id != 0 && id != MARK_ID[i]) || now - MARK_SEEN[i] > 600_000_000L) {
            // Fresh acquire: start partway from screen centre, oversized.
            MARK_X[i] = snap(sw / 2F + (x - sw / 2F) * .35F, g);
            MARK_Y[i] = snap(sh / 2F + (y - sh / 2F) * .35F, g);
            MARK_W[i] = snap(wantW * 2.2F, g);
            MARK_H[i] = snap(wantH * 1.6F, g);
            MARK_T[i] = now;
            MARK_PHASE[i] = 0;
            MARK_ID[i] = id;
            MARK_SET[i] = true;
        }
        // Refreshing the seen time on every call keeps the 600 ms reset from firing while the mark
        // is drawn each frame.
        MARK_SEEN[i] = now;
        if (now - MARK_T[i] >= STEP_NS) {
            MARK_T[i] = now;
            // Even phases move x and width; odd phases move y and height. This produces a
            // stair-stepped approach.
            if ((MARK_PHASE[i] & 1) == 0) {
                MARK_X[i] = stepTo(MARK_X[i], x, g);
                MARK_W[i] = stepTo(MARK_W[i], wantW, g);
            } else {
                MARK_Y[i] = stepTo(MARK_Y[i], y, g);
                MARK_H[i] = stepTo(MARK_H[i], wantH, g);
            }
            ++MARK_PHASE[i];
        }
        // Settled once within a grid cell on every axis.
        final boolean settled = Math.abs(x - MARK_X[i]) < g && Math.abs(y - MARK_Y[i]) < g
                && Math.abs(wantW - MARK_W[i]) < g && Math.abs(wantH - MARK_H[i]) < g;
        final int ice = SuperiorHud.themeIce(), hot = SuperiorHud.themeHot(), ink1 = ink1();
        // A bracket turns hot once it has settled on a primary or locked target. Otherwise it is
        // ice for hostiles and ink1 for the rest. Only brackets not drawn in ink1 glow.
        final int k = settled && (primary || locked) ? hot : hostile ? ice : ink1;

        glow = k != ink1;
        box(gfx, MARK_X[i] - MARK_W[i] / 2F, MARK_Y[i] - MARK_H[i] / 2F, MARK_W[i], MARK_H[i], col(k, settled ? 0.95F : 0.85F));
        glow = false;
        if (primary && range != null && !range.isEmpty()) {
            // Range text sits right of the bracket's top edge and is drawn only for the primary
            // mark.
            text(gfx, ms, font, range.toUpperCase(Locale.ROOT),
                    MARK_X[i] + MARK_W[i] / 2F + 2F * u, MARK_Y[i] - MARK_H[i] / 2F, col(hot, 0.95F), 0.34F * u * 1.3F);
        }
        fade = 1F;
    }

    /** Night optics strength this frame (0 off). */
    private static float opticsOn = 0F;

    /** Corner drawn as three stair steps; sx/sy give the corner's direction. */
    private static void stairCorner(final GuiGraphics gfx, final float x, final float y, final float sx, final float sy,
                                    final float s, final int argb) {
        // The arm is split into three equal steps, and sx and sy (±1) mirror the staircase, which
        // runs from (x, y + sy·s) to (x + sx·s, y). Example with sx = sy = 1 and s = 18: verticals
        // at x, x+6 and x+12, with the last horizontal ending at x+18.
        final float st = s / 3F;
        for (int k = 0; k < 3; k++) {
            vRule(gfx, x + sx * k * st, y + sy * (3 - k) * st, y + sy * (2 - k) * st, argb);
            hRule(gfx, x + sx * k * st, x + sx * (k + 1) * st, y + sy * (2 - k) * st, argb);
        }
    }

    /**
     * Returns lvTone when live, else the idle colour. tile() uses it to switch the frame, square
     * and title tones.
     */
    private static int ink(final int lvTone, final boolean live, final int idle) {
        return live ? lvTone : idle;
    }

    /** Night optics frame: stair corners, edge ticks, scan line and mode label with strength cells. */
    private static void optics(final GuiGraphics gfx, final PoseStack ms, final Font font, final float sw,
                               final float sh, final float u, final long now, final float s, final int ice,
                               final int ink1, final int ink2, final int ink3) {
        final NightOptics.Mode mode = NightOptics.mode();
        final boolean thermal = mode == NightOptics.Mode.THERMAL;
        final int frame = thermal ? ice : ink1;
        // Frame alpha reaches full once strength is about 0.71 (1/1.4).
        fade = Math.min(1F, s * 1.4F);
        final float in = 8F * u, arm = 18F * u;
        stairCorner(gfx, in, in, 1F, 1F, arm, col(frame, 0.75F));
        // Right and bottom corners are pulled in by one stroke so their strokes stay inside the
        // inset.
        stairCorner(gfx, sw - in - stroke, in, -1F, 1F, arm, col(frame, 0.75F));
        stairCorner(gfx, in, sh - in - stroke, 1F, -1F, arm, col(frame, 0.75F));
        stairCorner(gfx, sw - in - stroke, sh - in - stroke, -1F, -1F, arm, col(frame, 0.75F));
        for (int k = 1; k < 8; k++) {
            // Seven ticks at each eighth of the height and width. Even positions are longer (5u)
            // than odd ones (2.6u).
            final float yy = sh * k / 8F;
            final float xx = sw * k / 8F;
            final float len = (k % 2 == 0 ? 5F : 2.6F) * u;
            hRule(gfx, in, in + len, yy, col(ink3, 0.5F));
            hRule(gfx, sw - in - len, sw - in, yy, col(ink3, 0.5F));
            vRule(gfx, xx, sh - in - len, sh - in, col(ink3, 0.5F));
        }
        // The scan line moves down through 12 bands, one per 150 ms, and repeats every 1.8 s.
        final int row = (int) (now / 150_000_000L % 12L);
        final float sy = in + (sh - 2F * in) * (row + 0.5F) / 12F;
        hRule(gfx, in + arm, sw - in - arm, sy, col(frame, 0.12F));
        final String name = thermal ? "THERMAL" : mode == NightOptics.Mode.NIGHT ? "NIGHT VISION" : "AUTO NIGHT VISION";
        final float w = textWidth(font, name, 0.42F * u) + 34F * u;
        final float x0 = sw / 2F - w / 2F;
        final float y0 = in + 26F * u;
        box(gfx, x0, y0, w, 7F * u, col(frame, 0.85F));
        dot(gfx, x0 + 3F * u, y0 + 3.5F * u, 2F * u, col(ice, 1F));
        text(gfx, ms, font, name, x0 + 6F * u, y0 + 1.8F * u, col(ink1, 1F), 0.42F * u);
        // Ten cells, with round(10 × strength) lit: 0.46 lights 5.
        final int lit = Math.round(s * 10F);
        final float gx = x0 + w - 24F * u;
        for (int k = 0; k < 10; k++) {
            gfx.m_280509_(Math.round(gx + k * 2.2F * u), Math.round(y0 + 2F * u),
                    Math.round(gx + k * 2.2F * u + 1.4F * u), Math.round(y0 + 5F * u),
                    col(k < lit ? ice : ink3, k < lit ? 0.95F : 0.4F));
        }
        fade = 1F;
    }

    /** Newest four feed entries. */
    private static final Awareness.Feed[] FEEDS = new Awareness.Feed[4];

    /** Event list: newest on top, fading out with age. */
    private static void feed(final GuiGraphics gfx, final PoseStack ms, final Font font, final float sh,
                             final float u, final long now, final int ice, final int ink1, final int ink2,
                             final int ink3) {
        int n = 0;
        // Keeps the last four entries the iteration yields. When the array is full, the oldest
        // slot shifts out, and the newest ends up at FEEDS[n − 1].
        for (final Awareness.Feed f : Awareness.feed()) {
            if (n == FEEDS.length) {
                System.arraycopy(FEEDS, 1, FEEDS, 0, FEEDS.length - 1);
                n--;
            }
            FEEDS[n++] = f;
        }
        fade = pop(0.3F, now);
        if (n == 0 || fade <= 0F) {
            // Clearing here on the early exit, and clearing each slot after it is drawn, means
            // FEEDS never holds references between frames.
            Arrays.fill(FEEDS, null);
            fade = 1F;
            return;
        }
        final float xL = 22F * u;
        final float y = 116F * u;
        tag(gfx, font, "EVENTS", xL, y, 0.3F * u, u, ink3);
        text(gfx, ms, font, "EVENTS", xL, y, col(ink2, 0.9F), 0.3F * u);
        for (int i = 0; i < n; i++) {
            // Entries are drawn from the newest down, so the newest is on top.
            final Awareness.Feed f = FEEDS[n - 1 - i];
            FEEDS[n - 1 - i] = null;
            // Alpha is full up to age 180, then falls over 40 units in quarter steps: age 190
            // gives 0.75 and age 201 gives ceil(1.9)/4 = 0.5. Ages of 220 or more are skipped.
            // Ages under 6 also flicker at 60 ms.
            final float life = (220 - f.age) / 40F;
            float fa = life >= 1F ? 1F : (float) Math.ceil(Math.max(0F, life) * 4F) / 4F;
            if (f.age < 6) fa *= (now / 60_000_000L & 1L) == 0L ? 1F : 0.3F;
            if (fa <= 0F) continue;
            final float ry = y + 5F * u + i * 8.4F * u;
            String s = f.text == null ? "" : f.text.toUpperCase(Locale.ROOT);
            if (s.length() > 30) s = s.substring(0, 30);
            final float w = Math.max(60F * u, textWidth(font, s, 0.3F * u) + 10F * u);
            box(gfx, xL + 3F * u, ry, w, 7F * u, col(ink3, 0.6F * fa));
            final int cc = f.color & 0xFFFFFF;
            // Colours with red over 200 and green under 120 get a RED square; all others use ice.
            final boolean redish = (cc >> 16 & 0xFF) > 200 && (cc >> 8 & 0xFF) < 120;
            sq(gfx, xL + 6.4F * u, ry + 3.5F * u, 2.4F * u, col(redish ? RED : ice, fa));
            text(gfx, ms, font, s, xL + 10F * u, ry + 2F * u, col(ink1, 0.92F * fa), 0.3F * u);
        }
        fade = 1F;
    }

    /** Time each warning lane turned on, and its last level. */
    private static final long[] WARN_AT = new long[3];
    private static final int[] WARN_LV = new int[3];

    /** Full-screen warning: pulsing tint, edge bands, corner frame and warning rows. */
    static void warn(final GuiGraphics gfx, final PoseStack ms, final Font font, final float cx, final float cy,
                     final int sw, final int sh, final float u) {
        final long now = System.nanoTime();
        final int top = Warn.level();
        for (int l = 0; l < 3; l++) {
            final int lv = Warn.level(l);
            // A lane's start time is stamped on the frame its level goes from 0 to positive.
            // Levels are tracked before the top == 0 return, so lanes that switch off are recorded
            // as 0 and replay their opening the next time they come on.
            if (lv > 0 && WARN_LV[l] == 0) WARN_AT[l] = now;
            WARN_LV[l] = lv;
        }
        if (top == 0) return;
        fade = 1F;
        stroke = Math.max(1F, Math.round(0.55F * u));
        final int ice = SuperiorHud.themeIce(), ink1 = ink1(), ink2 = ink2();
        ms.m_85836_();
        // The matrix inside the pose is set to identity so the tint, bands and corners use raw
        // screen coordinates. The pose is restored before the rows are drawn.
        ms.m_85850_().m_252922_().identity();
        final long b = now / 75_000_000L;
        // Pulse phases count 75 ms beats. Level 3 or more changes phase every 2 beats (150 ms) and
        // level 2 every 3 beats (225 ms); level 1 stays at phase 2. Phases 0, 1, 2 and 3 give
        // 0.55, 0.8, 1 and 0.8.
        final int phase = top >= 3 ? (int) (b / 2L % 4L) : top == 2 ? (int) (b / 3L % 4L) : 2;
        final float pulse = phase == 0 ? 0.55F : phase == 2 ? 1F : 0.8F;
        final float base = top >= 3 ? 0.1F : top == 2 ? 0.065F : 0.035F;
        // A whole-screen tint at 0.1, 0.065 or 0.035 by level, times the pulse.
        gfx.m_280509_(0, 0, sw, sh, col(ice, base * pulse));
        final float band = 34F * u;
        for (int k = 0; k < 6; k++) {
            final float f = 1F - k / 6F;
            // Six strips across the band, with alpha falling as (1 − k/6)². The outer strip gets
            // 1.6 × base × pulse and the innermost about 3% of that.
            final int cc = col(ice, f * f * base * 1.6F * pulse);
            final int a0 = Math.round(k * band / 6F);
            final int a1 = Math.round((k + 1) * band / 6F);
            gfx.m_280509_(a0, 0, a1, sh, cc);
            gfx.m_280509_(sw - a1, 0, sw - a0, sh, cc);
            gfx.m_280509_(a1, a0, sw - a1, a1, cc);
            gfx.m_280509_(a1, sh - a1, sw - a1, sh - a0, cc);
        }
        final float in = 6F * u, arm = 15F * u;
        final int fc = col(top >= 3 ? RED : ice, 0.85F * pulse);
        stairCorner(gfx, in, in, 1F, 1F, arm, fc);
        stairCorner(gfx, sw - in - stroke, in, -1F, 1F, arm, fc);
        stairCorner(gfx, in, sh - in - stroke, 1F, -1F, arm, fc);
        stairCorner(gfx, sw - in - stroke, sh - in - stroke, -1F, -1F, arm, fc);
        ms.m_85849_();
        final float uz = u * 1.2F;
        // Lanes 1 and 2 stack upward above the crosshair; lane 0 sits below it.
        float bottom = cy - 30F * uz;
        // Lanes 1 and then 2 stack upward from 30 units above centre. Each is 13 or 18 units tall
        // depending on whether it has a sub line, with 4-unit gaps. Stacking stops once the next
        // bottom edge would be within 30 units of the top.
        for (final int lane : new int[]{1, 2}) {
            if (Warn.level(lane) == 0 || Warn.head(lane).isEmpty()) continue;
            final float hh = Warn.sub(lane).isEmpty() ? 13F * uz : 18F * uz;
            warnRow(gfx, ms, font, lane, cx, bottom - hh, hh, uz, now, ice, ink1, ink2);
            bottom -= hh + 4F * uz;
            if (bottom < 30F * uz) break;
        }
        if (Warn.level(0) > 0 && !Warn.head(0).isEmpty()) {
            final float hh = Warn.sub(0).isEmpty() ? 13F * uz : 18F * uz;
            // Lane 0 sits 33 units below the centre.
            warnRow(gfx, ms, font, 0, cx, cy + 33F * uz, hh, uz, now, ice, ink1, ink2);
        }
    }

    /** One warning row; the box opens over four steps before its content shows. */
    private static void warnRow(final GuiGraphics gfx, final PoseStack ms, final Font font, final int lane,
                                final float cx, final float yTop, final float hh, final float u, final long now,
                                final int ice, final int ink1, final int ink2) {
        final int lv = Warn.level(lane);
        final String head = Warn.head(lane).toUpperCase(Locale.ROOT);
        final String sub = Warn.sub(lane);
        final String tag = lv >= 3 ? "CRITICAL" : lv == 2 ? "WARNING" : "CAUTION";
        final int tone = lv >= 3 ? RED : ice;
        final float hs = 0.85F * u, ss = 0.34F * u, ts = 0.34F * u;
        final float tagW = textWidth(font, tag, ts) + 6F * u;
        // The width is the tag, plus the wider of the head and sub lines, plus 16u of margins.
        final float w = tagW + Math.max(textWidth(font, head, hs), sub.isEmpty() ? 0F : textWidth(font, sub, ss))
                + 16F * u;
        final long beats = (now - WARN_AT[lane]) / 75_000_000L;
        // open is (beats + 1)/4, capped at 1: it reaches 0.25, 0.5 and 0.75, then is full on the
        // fourth 75 ms beat. The box width is snapped to 3u with a 4u minimum, and content appears
        // only once the box is fully open.
        final float open = Math.min(1F, (beats + 1L) / 4F);
        final float bw = Math.max(4F * u, snap(w * open, 3F * u));
        box(gfx, cx - bw / 2F, yTop, bw, hh, col(tone, 0.95F));
        if (open < 1F) return;
        final float x0 = cx - w / 2F;
        // Critical rows blink the tag fill every 150 ms; lower levels keep it steady.
        final boolean on = lv < 3 || (now / 150_000_000L & 1L) == 0L;
        gfx.m_280509_(Math.round(x0 + 2F * u), Math.round(yTop + 2F * u), Math.round(x0 + 2F * u + tagW),
                Math.round(yTop + hh - 2F * u), col(tone, on ? 0.9F : 0.25F));
        text(gfx, ms, font, tag, x0 + 5F * u, yTop + hh / 2F - 1.6F * u, col(DARK, 1F), ts);
        final float tx = x0 + tagW + 6F * u;
        text(gfx, ms, font, head, tx, yTop + 2.6F * u, col(ink1, 1F), hs);
        if (!sub.isEmpty()) {
            text(gfx, ms, font, sub.toUpperCase(Locale.ROOT), tx, yTop + 11.6F * u, col(ink2, 0.9F), ss);
        }
        // Three squares at the right end. One is bright each beat, and the bright one cycles every
        // three beats (225 ms).
        final int k0 = (int) (beats % 3L);
        for (int k = 0; k < 3; k++) {
            sq(gfx, x0 + w - 4F * u - k * 3F * u, yTop + 3.4F * u, 1.8F * u, col(tone, k == k0 ? 1F : 0.3F));
        }
    }

    /** Attitude indicator pixel size. */
    private static int adiPixel = 2;
    /** Cell coordinates (i, j) produced by PixelStairs. */
    private static final int[] CELLS = new int[2048];
    /** Queued cells (i, j, argb) for flush. */
    private static final int[] DOTS = new int[5400];
    /**
     * DOTS holds (i, j, argb) triples, so dotsN advances by 3 and 5400 slots hold 1800 cells.
     * stairs() stops queuing once it is full.
     */
    private static int dotsN = 0;
    /** Keep-out rectangles (x0, y0, x1, y1) the ladder avoids. */
    private static final float[] KO = new float[48];
    /**
     * KO holds (x0, y0, x1, y1) quadruples, so 48 floats make 12 rectangles. keepOut() ignores any
     * beyond that.
     */
    private static int koN = 0;
    private static final float[] GBOX = new float[4];
    /**
     * GBOX is the gauge pane rectangle written by gauges(). gboxOn tells the next render0 to use
     * it once as a keep-out.
     */
    private static boolean gboxOn = false;
    /** Keep-out ring segment around the roll arc. */
    private static float ringX;
    private static float ringY;
    private static float ringIn;
    private static float ringOut;
    /**
     * adi() sets the ring wedge only while airborne and clears it at its end.
     */
    private static boolean ringOn = false;
    /** Deferred ladder numerals and their positions. */
    private static final String[] LABEL_TEXT = new String[40];
    private static final float[] LABEL_XY = new float[80];
    /**
     * Numerals are collected while the ladder is built and drawn as text after flush(), so they
     * stay upright and sit above the cells.
     */
    private static int labelN = 0;
    /** Keep-out handling: ignore, skip the cell, or dim it. */
    private static final int KO_NONE = 0;
    private static final int KO_SKIP = 1;
    private static final int KO_DIM = 2;
    private static final int GMAX = 4;
    private static final int GROW = 4;

    /**
     * Rectangles beyond the twelfth are dropped silently. kept() treats all four edges as
     * inclusive.
     */
    private static void keepOut(final float x0, final float y0, final float x1, final float y1) {
        if (koN + 4 <= KO.length) {
            KO[koN++] = x0;
            KO[koN++] = y0;
            KO[koN++] = x1;
            KO[koN++] = y1;
        }
    }

    /** True when the point lies in a keep-out rectangle or in the ring's upper wedge. */
    private static boolean kept(final float x, final float y) {
        for (int b = 0; b < koN; b += 4) {
            if (x >= KO[b] && x <= KO[b + 2] && y >= KO[b + 1] && y <= KO[b + 3]) return true;
        }
        if (ringOn) {
            final float dx = x - ringX, dy = y - ringY;
            final float d2 = dx * dx + dy * dy;
            // The wedge is the band between ringIn and ringOut above the centre (dy < 0), limited
            // to |dx| ≤ 1.11·|dy|. That is about ±48° from straight up, a little wider than the
            // ±45° roll ticks.
            return d2 >= ringIn * ringIn && d2 <= ringOut * ringOut && dy < 0F && Math.abs(dx) <= -dy * 1.11F;
        }
        return false;
    }

    /** Queue n/2 cells from CELLS; every (dash+1)-th cell is left out when dash > 0. */
    private static void stairs(final int n, final int argb, final int dash, final int ko) {
        if ((argb >>> 24) < 3) return;
        final int p = adiPixel;
        // The dimmed colour keeps the RGB and 30% of the alpha: 200 becomes 60.
        final int dim = (int) ((argb >>> 24) * 0.30F) << 24 | (argb & 0x00FFFFFF);
        for (int k = 0, s = 0; k + 1 < n; s++) {
            // Dashing counts cells, including those later skipped by keep-outs. dash = 3 skips
            // every fourth cell (s = 3, 7, 11 …), giving three on and one off.
            if (dash > 0 && s % (dash + 1) == dash) { k += 2; continue; }
            final int i = CELLS[k], j = CELLS[k + 1];
            int cc = argb;
            // Keep-outs are tested at the cell's centre in pixels, (i + 0.5)·p.
            if (ko != KO_NONE && kept((i + .5F) * p, (j + .5F) * p)) {
                if (ko == KO_SKIP) { k += 2; continue; }
                cc = dim;
            }
            // Queuing stops once DOTS is full. The remaining cells of this call and of later calls
            // are dropped until flush() resets the count.
            if (dotsN + 3 > DOTS.length) return;
            DOTS[dotsN++] = i;
            DOTS[dotsN++] = j;
            DOTS[dotsN++] = cc;
            k += 2;
        }
    }

    /** Draws queued cells, merging consecutive same-colour cells into horizontal or vertical runs. */
    private static void flush(final GuiGraphics gfx) {
        final int p = adiPixel;
        for (int k = 0; k + 2 < dotsN; ) {
            int i0 = DOTS[k], j0 = DOTS[k + 1];
            final int cc = DOTS[k + 2];
            int i1 = i0, j1 = j0, m = k + 3;
            // A run first grows sideways along row j0 while the following queued cells share its
            // colour and extend either end. Only consecutive entries merge, so the order in which
            // cells were queued matters. Example: (5,3), (6,3), (7,3) become one rectangle from
            // (5p, 3p) to (8p, 4p).
            while (m + 2 < dotsN && DOTS[m + 2] == cc && DOTS[m + 1] == j0
                    && (DOTS[m] == i1 + 1 || DOTS[m] == i0 - 1)) {
                if (DOTS[m] == i1 + 1) ++i1; else --i0;
                m += 3;
            }
            // A run that did not grow sideways may instead grow vertically along column i0.
            if (i0 == i1) {
                while (m + 2 < dotsN && DOTS[m + 2] == cc && DOTS[m] == i0
                        && (DOTS[m + 1] == j1 + 1 || DOTS[m + 1] == j0 - 1)) {
                    if (DOTS[m + 1] == j1 + 1) ++j1; else --j0;
                    m += 3;
                }
            }
            gfx.m_280509_(i0 * p, j0 * p, (i1 + 1) * p, (j1 + 1) * p, cc);
            k = m;
        }
        // Resets the queue so the next frame starts empty.
        dotsN = 0;
    }

    /** Attitude indicator: horizon, pitch ladder, and when airborne a roll arc plus speed tabs. */
    private static void adi(final GuiGraphics gfx, final PoseStack ms, final Font font, final Minecraft mc,
                            final LocalPlayer pl, final float cx, final float cy, final float sw, final float u,
                            final long now, final int ice, final int ink1, final int ink2, final int ink3) {
        final boolean airborne = Tactician.flying(pl);
        // The indicator is drawn only when the horizon theme flag is on and at least one of three
        // conditions holds: the player is flying, horizonAlways is set, or MotionProbe.aboard() is
        // true.
        if (!(airborne || HudConfig.get().horizonAlways || MotionProbe.aboard())
                || !Theme.on("horizon")) return;
        fade = pop(0.30F, now);
        if (fade <= 0F) { fade = 1F; return; }

        final Camera cam = mc.f_91063_.m_109153_();
        final float pitch = cam.m_90589_();
        final float roll = Attitude.rollDeg(cam);
        // Focal length in pixels for the current field of view.
        final float f = cy / (float) Math.tan(Math.toRadians(Math.max(1F, Attitude.fovDeg())) * 0.5F);

        // Cells are 1.5u rounded, at least 2 px. The size is stored in adiPixel for stairs() and
        // flush().
        final int p = adiPixel = Math.max(2, Math.round(1.5F * u));
        // Rotation by −roll in radians (π/180 per degree). co and si rotate all ladder and horizon
        // geometry.
        final float t = -roll * 0.017453292F;
        final float co = Mth.m_14089_(t), si = Mth.m_14031_(t);
        final float uz = u * 1.2F;
        final float rIn = 44F * u, rOut = Math.min(0.20F * sw, 108F * u);
        final float ring = 57F * u;
        dotsN = 0;
        labelN = 0;
        String spdS = null, vsK = null, vsS = null, rollS = null; float lw = 0F, rw = 0F; double vs = 0;
        final float ks = 0.28F * uz, vsc = 0.50F * uz;
        final float tagH = 10F * uz, tagY = cy + 6F * u, rs = 0.34F * uz;
        if (airborne) {
            final Vec3 fv = Tactician.flightVelocity(pl);
            vs = fv.f_82480_ * 20.0;
            spdS = String.format(Locale.ROOT, "%.1f", fv.m_165924_() * 20.0);
            vsK = vs >= 0 ? "CLIMB M/S" : "FALL M/S";
            vsS = String.format(Locale.ROOT, "%+.1f", vs);
            lw = 6F * uz + Math.max(textWidth(font, "SPEED M/S", ks), textWidth(font, spdS, vsc));
            rw = 6F * uz + Math.max(textWidth(font, vsK, ks), textWidth(font, vsS, vsc));
            // While airborne, keep-outs cover the speed tab left of centre and the vertical-speed
            // tab right of it. When |roll| is 0.5° or more, another covers the roll readout above
            // the ring. All are registered before any cells are queued.
            keepOut(cx - 9F * u - lw - 2F * u, tagY - 2F * u, cx - 9F * u + 2F * u, tagY + tagH + 2F * u);
            keepOut(cx + 9F * u - 2F * u, tagY - 2F * u, cx + 9F * u + rw + 2F * u, tagY + tagH + 2F * u);
            if (Math.abs(roll) >= 0.5F) {
                rollS = String.format(Locale.ROOT, "ROLL %+.0f", roll);
                keepOut(cx + 2F * u, cy - ring - 12F * u, cx + 6F * u + textWidth(font, rollS, rs), cy - ring - 4F * u);
            }
            ringOn = true; ringX = cx; ringY = cy;
            // The wedge spans from 2u inside to 6u outside the roll ring radius.
            ringIn = ring - 2F * u; ringOut = ring + 6F * u;
        }
        final String pitS = String.format(Locale.ROOT, "%+03d", Math.round(-pitch));
        final float ps = 0.34F * uz, pw = textWidth(font, pitS, ps);
        // The pitch readout above the wing gets its own keep-out.
        keepOut(cx - pw / 2F - 2F * u, cy - 15F * u, cx + pw / 2F + 2F * u, cy - 7F * u);

        final int line = col(ink1, .85F), rung = col(ink2, .80F), tick = col(ink2, .75F), act = col(ice, .95F);
        int n;
        // Horizon line with short end ticks.
        n = PixelStairs.span(cx, cy, co, si, 0, rIn, rOut, p, CELLS, 0);
        // Horizon segments use KO_DIM, so they are drawn through keep-outs at 30% alpha instead of
        // breaking. Ladder rungs use KO_SKIP and vanish there.
        stairs(n, line, 0, KO_DIM);
        for (int side = -1; side <= 1; side += 2) {
            n = PixelStairs.seg(cx, cy, co, si, side * rOut, -1.2F * p, side * rOut, -4F * u, p, CELLS, 0);
            stairs(n, line, 0, KO_DIM);
        }
        // Pitch ladder at 10° steps; negative rungs dashed, |pitch| ≥ 80° left out.
        int deg;
        final float gap = 26F * u, ls = 0.34F * uz;
        for (deg = -90; deg <= 90; deg += 10) {
            final float d = pitch + deg;
            // Rungs 80° or more from the view are skipped before tan is taken, which keeps offsets
            // finite near ±90°.
            if (Math.abs(d) >= 80F) continue;
            // f = cy / tan(fov/2) converts angles to pixels. Example: cy = 240 and fov 70° give f
            // ≈ 343, so a rung 10° off sits about 343 × tan 10° ≈ 60 px from centre; positive
            // offsets point down.
            final float off = -f * (float) Math.tan(Math.toRadians(d));
            if (Math.abs(off) > 96F * u) continue;
            if (Math.abs(off) < 5F * u) continue; // the main horizon owns this band
            if (deg == 0) {
                n = PixelStairs.span(cx, cy, co, si, off, gap, 64F * u, p, CELLS, 0);
                stairs(n, col(ink1, .70F), 0, KO_SKIP);
                continue;
            }
            // Rungs at multiples of 20° are longer (16u) than the others (11u). Positive rungs lie
            // above centre and hook 3u down, while negative rungs hook 3u up, so every hook points
            // toward the horizon.
            final float half = (Math.abs(deg) % 20 == 0 ? 16F : 11F) * u;
            final float hook = deg > 0 ? 3F * u : -3F * u;
            for (int side = -1; side <= 1; side += 2) {
                final float far = side * (gap + half);
                n = PixelStairs.seg(cx, cy, co, si, side * gap, off, far, off, p, CELLS, 0);
                // Negative rungs are dashed three on, one off.
                stairs(n, rung, deg < 0 ? 3 : 0, KO_SKIP);
                n = PixelStairs.seg(cx, cy, co, si, far, off + Math.signum(hook) * 1.2F * p, far, off + hook, p, CELLS, 0);
                stairs(n, rung, 0, KO_SKIP);
                // Numeral past the hook, drawn upright after the cells.
                final String num = Integer.toString(deg);
                final float nw = textWidth(font, num, ls), lx = far + side * (4F * u + nw / 2F);
                // Numerals are placed past the hook in the rung's local frame, with lx along the
                // rung and off across it, then rotated by the roll into screen coordinates. A
                // numeral whose anchor lies in a keep-out is dropped.
                final float ax = cx + lx * co - off * si, ay = cy + lx * si + off * co;
                if (labelN < LABEL_TEXT.length && !kept(ax, ay)) {
                    LABEL_TEXT[labelN] = num;
                    LABEL_XY[2 * labelN] = ax - nw / 2F;
                    LABEL_XY[2 * labelN + 1] = ay - 3.6F * ls;
                    ++labelN;
                }
            }
        }
        if (airborne) {
            // Roll arc with ticks every 15° over ±45°.
            n = PixelStairs.arcTop(PixelStairs.cell(cx, p), PixelStairs.cell(cy, p), Math.round(ring / p), CELLS, 0);
            // The arc is given in cell coordinates: centre cells from cx and cy, and a radius of
            // ring / p rounded.
            stairs(n, col(ink3, .75F), 0, KO_NONE);
            for (int dd = -45; dd <= 45; dd += 15) {
                // Tick directions use sin for x and −cos for y, so 0° points straight up and ±45°
                // lean out. The centre tick is longer (5.5u) than the rest (3.5u). Ticks are drawn
                // unrotated (co = 1, si = 0).
                final float ar = dd * 0.017453292F, sx = Mth.m_14031_(ar), sy = -Mth.m_14089_(ar);
                final float r0 = ring + p, r1 = ring + (dd == 0 ? 5.5F : 3.5F) * u;
                n = PixelStairs.seg(cx, cy, 1F, 0F, sx * r0, sy * r0, sx * r1, sy * r1, p, CELLS, 0);
                stairs(n, tick, 0, KO_NONE);
            }
            // Roll index triangle, rotated with the roll.
            final float ty = -(ring - 1.5F * u), bx = 3.5F * u, by = -(ring - 8F * u);
            // The triangle's apex sits just inside the ring and its base 8u inside it. Both are
            // rotated by the roll, so the triangle points at the current bank angle.
            n = PixelStairs.tri(cx - ty * si, cy + ty * co, cx + bx * co - by * si, cy + bx * si + by * co,
                    cx - bx * co - by * si, cy - bx * si + by * co, p, CELLS, 0);
            stairs(n, act, 0, KO_NONE);
        }
        // Fixed wing symbol at the screen centre.
        final int wingC = airborne ? act : col(ink1, .90F);
        // The wing symbol is drawn unrotated and uses the ice tone while airborne.
        for (int side = -1; side <= 1; side += 2) {
            n = PixelStairs.seg(cx, cy, 1F, 0F, side * 14F * u, 0F, side * 30F * u, 0F, p, CELLS, 0);
            stairs(n, wingC, 0, KO_NONE);
            n = PixelStairs.seg(cx, cy, 1F, 0F, side * 14F * u, 1.2F * p, side * 14F * u, 3F * u, p, CELLS, 0);
            stairs(n, wingC, 0, KO_NONE);
        }

        // All cells are drawn in one pass before any text, so labels and readouts sit above the
        // ladder.
        flush(gfx);
        for (int k = 0; k < labelN; k++) text(gfx, ms, font, LABEL_TEXT[k], LABEL_XY[2 * k], LABEL_XY[2 * k + 1], col(ink2, .9F), ls);
        text(gfx, ms, font, pitS, cx - pw / 2F, cy - 13.5F * u, col(ink2, .85F), ps);

        if (airborne) {
            // Speed tab left, vertical speed tab right (red when falling faster than 8 m/s).
            final float lx = cx - 9F * u - lw;
            box(gfx, lx, tagY, lw, tagH, col(GLOW_RGB, 0.85F));
            text(gfx, ms, font, "SPEED M/S", lx + 3F * uz, tagY + 1.4F * uz, col(ink2, .95F), ks);
            text(gfx, ms, font, spdS, lx + 3F * uz, tagY + 4.4F * uz, col(ice, 1F), vsc);
            final float rx = cx + 9F * u;
            // A vertical speed below −8 switches the right tab and its value to RED.
            final int vt = vs < -8.0 ? RED : ice;
            box(gfx, rx, tagY, rw, tagH, col(vt == RED ? RED : GLOW_RGB, 0.85F));
            text(gfx, ms, font, vsK, rx + 3F * uz, tagY + 1.4F * uz, col(ink2, .95F), ks);
            text(gfx, ms, font, vsS, rx + 3F * uz, tagY + 4.4F * uz, col(vt, 1F), vsc);
            if (rollS != null) text(gfx, ms, font, rollS, cx + 4F * u, cy - ring - 10F * u, col(ink2, .9F), rs);
        }

        // Clearing ringOn stops later kept() calls this frame from testing the wedge.
        ringOn = false;
        fade = 1F;
    }

    /** Gauge slots: key, value, figure type, extra count, tint, amount and direction. */
    private static final String[] GAUGE_KEY = new String[4];
    private static final String[] GAUGE_VAL = new String[4];
    private static final int[] GAUGE_FIG = new int[4];
    private static final int[] GAUGE_OVER = new int[4];
    private static final int[] GAUGE_TINT = new int[4];
    private static final float[] GAUGE_AMT = new float[4];
    private static final boolean[] GAUGE_UP = new boolean[4];

    /** Sets gauge slot i; fig 0 plain, 1 bar cells, 2 pips with an optional "+n". */
    static void gauge(final int i, final String key, final String val, final int fig, final float amount,
                      final boolean up, final int over, final int tint) {
        // Out-of-range slots are ignored, and a null key or value becomes an empty string. Only
        // slots 0..3 exist.
        if (i < 0 || i >= GAUGE_KEY.length) return;
        GAUGE_KEY[i] = key == null ? "" : key;
        GAUGE_VAL[i] = val == null ? "" : val;
        GAUGE_FIG[i] = fig;
        GAUGE_AMT[i] = amount;
        GAUGE_UP[i] = up;
        GAUGE_OVER[i] = over;
        GAUGE_TINT[i] = tint;
    }

    /** Draws the first n gauge slots centred below (cx, cy), four per row. */
    static void gauges(final GuiGraphics gfx, final PoseStack ms, final Font font, final float cx, final float cy,
                       final float u, final float a, int n) {
        // At most four slots are drawn, all in one row centred on cx.
        n = Math.min(n, 4);
        if (n <= 0) return;
        fade = a;
        stroke = Math.max(1F, Math.round(0.55F * u));
        final int ice = SuperiorHud.themeIce(), ink1 = ink1(), ink2 = ink2(), ink3 = ink3();
        final float uz = u * 1.2F;
        final float ks = 0.30F * uz, vs = 0.62F * uz, ch = 12F * uz;
        final float[] w = new float[4];
        for (int i = 0; i < n; i++) {
            final float tw0 = Math.max(textWidth(font, GAUGE_KEY[i], ks), textWidth(font, GAUGE_VAL[i], vs));
            // Figure width: 14 units for bar cells. For pips it is 2.6 units per pip, plus 8 when
            // there is an overflow count, plus 3. Example: amount 3 with overflow gives 7.8 + 8 +
            // 3 = 18.8 units.
            final float fw = GAUGE_FIG[i] == 1 ? 14F * uz
                    : GAUGE_FIG[i] == 2 && GAUGE_AMT[i] > 0 ? GAUGE_AMT[i] * 2.6F * uz + (GAUGE_OVER[i] > 0 ? 8F * uz : 0F) + 3F * uz : 0F;
            w[i] = 6F * uz + tw0 + fw;
        }
        float x = cx, y = cy + 20F * uz;
        final long now = System.nanoTime();
        float gx0 = Float.MAX_VALUE, gx1 = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (i % 4 == 0) {
                // Row width is the slot widths plus 4-unit gaps, which lets the row be centred on
                // cx.
                final int end = Math.min(n, i + 4);
                float total = (end - i - 1) * 4F * uz;
                for (int k = i; k < end; k++) total += w[k];
                x = cx - total / 2F;
                if (i > 0) y += ch + 3F * uz;
            }
            // A zero tint means untinted: the value uses ink1 and the frame ink2.
            final int tone = GAUGE_TINT[i] != 0 ? GAUGE_TINT[i] & 0xFFFFFF : ink1;
            gx0 = Math.min(gx0, x);
            gx1 = Math.max(gx1, x + w[i]);
            box(gfx, x, y, w[i], ch, col(GAUGE_TINT[i] != 0 ? tone : ink2, 0.75F));
            text(gfx, ms, font, GAUGE_KEY[i], x + 3F * uz, y + 1.6F * uz, col(ink2, 0.95F), ks);
            text(gfx, ms, font, GAUGE_VAL[i], x + 3F * uz, y + 5F * uz, col(tone, 1F), vs);
            final float fx = x + w[i] - 3F * uz;
            if (GAUGE_FIG[i] == 1) {
                // Eight rising bar cells lit by the amount, plus an up/down dot.
                final int lit = Math.round(Mth.m_14036_(GAUGE_AMT[i], 0F, 1F) * 8F);
                // An amount in 0..1 lights round(8 × amount) of eight bars, so 0.4 lights 3. The
                // dot sits at the top when up is set and at the bottom otherwise.
                final float bx = fx - 11F * uz;
                for (int k = 0; k < 8; k++) {
                    final float hk = (1F + k * 0.9F) * uz;
                    gfx.m_280509_(Math.round(bx + k * 1.4F * uz), Math.round(y + ch - 2F * uz - hk),
                            Math.round(bx + k * 1.4F * uz + 0.9F * uz), Math.round(y + ch - 2F * uz),
                            col(k < lit ? ice : ink3, k < lit ? 0.95F : 0.35F));
                }
                dot(gfx, bx - 2F * uz, GAUGE_UP[i] ? y + 3F * uz : y + ch - 3F * uz, 1.6F * uz, col(ice, 1F));
            } else if (GAUGE_FIG[i] == 2 && GAUGE_AMT[i] > 0) {
                // The pip count is the amount truncated: 3.9 draws three pips.
                final int nd = (int) GAUGE_AMT[i];
                final float dx0 = fx - nd * 2.6F * uz - (GAUGE_OVER[i] > 0 ? 8F * uz : 0F);
                for (int k = 0; k < nd; k++) sq(gfx, dx0 + k * 2.6F * uz + 1.2F * uz, y + ch / 2F, 1.8F * uz, col(ice, 0.95F));
                if (GAUGE_OVER[i] > 0) rtext(gfx, ms, font, "+" + GAUGE_OVER[i], fx, y + ch / 2F - 1.6F * uz, col(ice, 0.95F), 0.32F * uz);
            }
            x += w[i] + 4F * uz;
        }
        // Records the drawn span as a rectangle for next frame's keep-out. It runs from 18 units
        // below cy to the bottom of the row.
        GBOX[0] = gx0 - 2F * uz; GBOX[1] = cy + 18F * uz; GBOX[2] = gx1 + 2F * uz; GBOX[3] = y + ch + 2F * uz;
        gboxOn = true;
        fade = 1F;
    }

    /** Height-above-ground column on a square-root scale up to 1000 m, with fall-damage marks. */
    static void radalt(final GuiGraphics gfx, final PoseStack ms, final Font font, final float cx, final float cy,
                       final float u, final float a, final double agl, final int tier, final boolean known,
                       final String surf, final double hurt, final double warnH, final double lethal) {
        fade = a;
        stroke = Math.max(1F, Math.round(0.55F * u));
        final long now = System.nanoTime();
        final int ice = SuperiorHud.themeIce(), ink1 = ink1(), ink2 = ink2(), ink3 = ink3();
        final float uz = u * 1.2F;
        final float x = cx - 118F * uz, yTop = cy - 46F * uz, yBot = cy + 46F * uz;
        // The readout blinks at tier 2 in 300 ms halves and faster at tier 3 or more (150 ms). The
        // tone is ink2 at tier 0, ice at tiers 1..2 and RED at 3 and above.
        final boolean blink = tier >= 2 && (now / (tier >= 3 ? 150_000_000L : 300_000_000L) & 1L) == 0;
        final int tone = tier >= 3 ? RED : tier >= 1 ? ice : ink2;

        box(gfx, x - 2F * uz, yTop - 10F * uz, 30F * uz, 7F * uz, col(tier >= 1 ? tone : ink2, 0.85F));
        text(gfx, ms, font, "AGL", x + 0.6F * uz, yTop - 8.4F * uz, col(ink1, 1F), 0.42F * uz);
        if (tier >= 1) dot(gfx, x + 24F * uz, yTop - 6.5F * uz, 2F * uz, col(tone, blink ? 0.30F : 1F));

        vRule(gfx, x + 8F * uz, yTop, yBot, col(ink3, 0.5F));
        // An unknown height shows the surface text and a dash placeholder and skips the scale.
        if (!known) {
            text(gfx, ms, font, surf, x + 10F * uz, yBot + 2F * uz, col(ink2, 0.9F), 0.34F * uz);
            text(gfx, ms, font, "- -", x - 6F * uz, (yTop + yBot) / 2F, col(ink2, 0.8F), 0.5F * uz);
            fade = 1F;
            return;
        }
        // 25 ticks, every 5th long, lit up to the current height.
        final int steps = 25; final float st = (yBot - yTop) / steps;
        // Square-root scale of height over 1000 across 25 ticks. 100 m lights round(0.316 × 25) =
        // 8 ticks, 250 m lights 13, and 1000 m or more lights all.
        final int lit = Math.round((float) Math.sqrt(Mth.m_14008_(agl / 1000.0, 0.0, 1.0)) * steps);
        for (int k = 0; k < steps; k++) {
            final float yy = yBot - (k + 0.5F) * st;
            final boolean on = k < lit;
            final float len = (k % 5 == 4 ? 6F : 3.6F) * uz;
            hRule(gfx, x + 8F * uz - len, x + 8F * uz, yy, col(on ? tone : ink3, on ? 0.95F : 0.40F));
        }
        final double[] th = {hurt, warnH, lethal}; final String[] nm = {"HURT", "HALF", "LETHAL"};
        for (int k = 0; k < 3; k++) {
            // Threshold marks are skipped when not positive (including NaN) or above 1000, and
            // they use the same square-root scale.
            if (!(th[k] > 0) || th[k] > 1000) continue;
            final float yy = yBot - (float) Math.sqrt(th[k] / 1000.0) * (yBot - yTop);
            final int cc = k == 2 ? RED : ink2;
            hRule(gfx, x + 8F * uz, x + 12F * uz, yy, col(cc, 0.8F));
            text(gfx, ms, font, nm[k], x + 13F * uz, yy - 1.4F * uz, col(cc, 0.8F), 0.28F * uz);
        }
        // The readout box follows the top of the lit ticks, so it moves in tick steps.
        final float my = yBot - lit * st;
        final String val = String.format(Locale.ROOT, "%.0fM", agl);
        final float vw = textWidth(font, val, 0.6F * uz) + 5F * uz;
        box(gfx, x - vw - 1F * uz, my - 4F * uz, vw, 8F * uz, col(tone, 0.95F));
        rtext(gfx, ms, font, val, x - 3.4F * uz, my - 2.6F * uz, col(tier >= 1 ? tone : ink1, blink ? 0.40F : 1F), 0.6F * uz);
        hRule(gfx, x - 1F * uz, x + 8F * uz, my, col(tone, 0.95F));
        text(gfx, ms, font, surf, x + 10F * uz, yBot + 2F * uz, col(ink2, 0.9F), 0.3F * uz);
        fade = 1F;
    }

    /** Status tile: frame, title with state badge, label/value rows and an optional fill meter. */
    static void tile(final GuiGraphics gfx, final PoseStack ms, final Font font, final float ox, final float oy,
                     final float w, final float hh, final float ty, final float sTitle, final float sLab,
                     final float sVal, final float rowH, final String title, final int rows, final String[] lab,
                     final String[] val, final float fill, final String state, final int sev, final boolean acq,
                     final float a, final float u) {
        fade = a;
        stroke = Math.max(1F, Math.round(0.55F * u));
        final long now = System.nanoTime();
        final int ice = SuperiorHud.themeIce(), ink1 = ink1(), ink2 = ink2();
        final boolean live = sev > 0 || acq;
        final int tone = sev >= 2 ? RED : ice;
        final float fh = font.f_92710_;
        // The frame extends 3u beyond the body width. It widens further to fit the title plus
        // state badge with 6u to spare.
        final float x0 = ox - w / 2F - 3F * u;
        float x1 = ox + w / 2F + 3F * u;
        final float tx = x0 + 6.6F * u;
        final float stW = state != null && !state.isEmpty() ? textWidth(font, state, sLab) + 4F * u : 0F;
        x1 = Math.max(x1, tx + textWidth(font, title, sTitle) + stW + 6F * u);
        final float y0 = ty - 2.5F * u;
        final float y1 = oy + hh / 2F + 2F * u;
        box(gfx, x0, y0, x1 - x0, y1 - y0, col(ink(tone, live, ink2), live ? 0.9F : 0.7F));
        hRule(gfx, x0 + 2F * u, x1 - 2F * u, oy - hh / 2F - 1.5F * u, col(ink3(), 0.45F));
        // At severity 2 or more the inner dot disappears every other 150 ms.
        final boolean blink = sev >= 2 && (now / 150_000_000L & 1L) == 1L;
        final float my = ty + fh * sTitle * 0.42F;
        sq(gfx, x0 + 3.6F * u, my, 2.6F * u, col(ink(tone, live, ink2), 0.9F));
        if (live && !blink) dot(gfx, x0 + 3.6F * u, my, 1.2F * u, col(tone, 1F));
        text(gfx, ms, font, title, tx, ty, col(ink(tone, live, ink1), 0.95F), sTitle);
        if (stW > 0F) {
            box(gfx, x1 - stW - 2F * u, ty - 1F * u, stW, fh * sLab + 2F * u, col(tone, 0.95F));
            text(gfx, ms, font, state, x1 - stW, ty, col(tone, 1F), sLab);
        }
        final float bodyL = ox - w / 2F + 3F * u;
        final float valR = ox + w / 2F - 2.5F * u;
        // Rows stop at rows or at lab's length, whichever is smaller. Each row's top comes from
        // StatusTileMesh, and its text is centred within rowH. The first value is brighter and
        // takes the tone when live.
        for (int r = 0; r < rows && r < lab.length; r++) {
            final float top = oy + StatusTileMesh.rowY(r, rows, hh);
            if (lab[r] != null && !lab[r].isEmpty()) {
                text(gfx, ms, font, lab[r], bodyL, top + (rowH - fh * sLab) * 0.5F, col(ink2, 0.92F), sLab);
            }
            if (val[r] != null && !val[r].isEmpty()) {
                rtext(gfx, ms, font, val[r], valR, top + (rowH - fh * sVal) * 0.5F,
                        col(r == 0 && live ? tone : ink1, r == 0 ? 0.95F : 0.72F), sVal);
            }
        }
        // A negative fill hides the meter. Otherwise the percentage sits at StatusTileMesh's match
        // point, with ten cells to its left and round(10 × fill) of them lit.
        if (fill >= 0F) {
            final String pct = Math.round(fill * 100F) + "%";
            final float ps = sLab * 0.92F;
            final float pr = ox + StatusTileMesh.matchRightX(w, u);
            final float py = oy + StatusTileMesh.matchY(hh, u);
            final float pw = textWidth(font, pct, ps);
            rtext(gfx, ms, font, pct, pr, py, col(tone, 0.9F), ps);
            final int lit = Math.round(Mth.m_14036_(fill, 0F, 1F) * 10F);
            final float bx = pr - pw - 3F * u - 22F * u;
            for (int k = 0; k < 10; k++) {
                gfx.m_280509_(Math.round(bx + k * 2.2F * u), Math.round(py + 0.4F * u),
                        Math.round(bx + k * 2.2F * u + 1.4F * u), Math.round(py + fh * ps - 0.4F * u),
                        col(k < lit ? tone : ink2, k < lit ? 0.95F : 0.3F));
            }
        }
        fade = 1F;
    }

    /** Hotbar selector position, stepping toward the selected slot. */
    private static float hbSel = -1F;
    private static long hbAt = 0L;

    static void hotbar(final GuiGraphics gfx, final Minecraft mc, final LocalPlayer pl, final int sw, final int sh,
                       final float u) {
        final long now = System.nanoTime();
        final PoseStack ms = gfx.m_280168_();
        final Font font = mc.f_91062_;
        fade = 1F;
        stroke = 1F;
        final int ice = SuperiorHud.themeIce(), ink1 = ink1(), ink2 = ink2(), ink3 = ink3();
        final int sel = pl.m_150109_().f_35977_;
        // The selector jumps straight to the slot on first use or after more than a second without
        // a call.
        if (hbSel < 0F || now - hbAt > 1_000_000_000L) {
            hbSel = sel;
            hbAt = now;
        }
        if (now - hbAt >= 75_000_000L) {
            hbAt = now;
            final float d = sel - hbSel;
            // Every 75 ms the selector moves half the gap, rounded, and at least one slot. Going
            // from 0 to 8 it passes 4, 6, 7 and then 8.
            if (d != 0F) hbSel += Math.copySign(Math.max(1F, Math.round(Math.abs(d) / 2F)), d);
        }
        final float pitch = 22F, bw = 20F;
        // Nine 22 px slots centred on the screen; x0 is the first slot's left edge.
        final float x0 = sw / 2F - 9F * pitch / 2F + 1F;
        final float y0 = sh - 23F;
        hRule(gfx, x0 - 6F, x0 + 9F * pitch + 4F, y0 + bw + 2F, col(ink3, 0.45F));
        for (int i = 0; i < 9; i++) {
            slot(gfx, ms, font, x0 + i * pitch, y0, bw, pl.m_150109_().m_8020_(i), i == sel, ice, ink1, ink2, ink3);
        }
        final ItemStack off = pl.m_21206_();
        if (!off.m_41619_()) {
            // The off-hand slot is drawn only when not empty. It sits 8 px right of the bar when
            // the arm value is HumanoidArm.LEFT and 8 px left of it otherwise.
            final boolean offRight = pl.m_5737_() == HumanoidArm.LEFT;
            slot(gfx, ms, font, offRight ? x0 + 9F * pitch + 8F : x0 - pitch - 8F, y0, bw, off, false, ice, ink1,
                    ink2, ink3);
        }
        // The selector frame follows the animated position, while the number above it shows the
        // real slot, counted from 1.
        final float sx = x0 + hbSel * pitch;
        box(gfx, sx - 2F, y0 - 2F, bw + 4F, bw + 4F, col(ice, 0.95F));
        dot(gfx, sx + bw / 2F, y0 - 5F, 2.4F, col(ice, 1F));
        text(gfx, ms, font, String.valueOf(sel + 1), sx + 1F, y0 - 8.6F, col(ink2, 0.9F), 0.5F);
    }

    /** One hotbar slot: frame, item, count and a five-cell durability bar. */
    private static void slot(final GuiGraphics gfx, final PoseStack ms, final Font font, final float x, final float y,
                             final float bw, final ItemStack st, final boolean selected, final int ice,
                             final int ink1, final int ink2, final int ink3) {
        box(gfx, x, y, bw, bw, col(selected ? ice : ink2, selected ? 0.9F : 0.5F));
        if (st.m_41619_()) return;
        gfx.m_280480_(st, Math.round(x + 2F), Math.round(y + 2F));
        // Counts are drawn only above 1.
        if (st.m_41613_() > 1) {
            final String n = String.valueOf(st.m_41613_());
            ms.m_85836_();
            ms.m_252880_(0F, 0F, 200F); // above the item model
            rtext(gfx, ms, font, n, x + bw - 1.5F, y + bw - 6.5F, col(ink1, 1F), 0.6F);
            ms.m_85849_();
        }
        if (st.m_41768_()) {
            // Durability fraction with the maximum floored at 1. At least one of the five cells
            // stays lit, and they turn RED below 20%.
            final float f = 1F - (float) st.m_41773_() / Math.max(1, st.m_41776_());
            final int lit = Math.max(1, Math.round(f * 5F));
            final int cc = f < 0.2F ? RED : ice;
            for (int k = 0; k < 5; k++) {
                gfx.m_280509_(Math.round(x + 2F + k * 3.4F), Math.round(y + bw - 2.6F),
                        Math.round(x + 2F + k * 3.4F + 2.4F), Math.round(y + bw - 1.4F),
                        col(k < lit ? cc : ink3, k < lit ? 0.95F : 0.4F));
            }
        }
    }
}
