/*
 * Draws and measures HUD text at a size that follows the user's text scale, optionally raised so
 * labels stay legible on a small HUD. textScale() caches that size. glyphScale() multiplies it by
 * a font factor that is re-measured now and then. width(), draw() and trim() share that glyph
 * scale, so measuring matches drawing. Scaled draws translate and scale the PoseStack around the
 * call, undo it afterwards, and shift y so text keeps the caller's line.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Game font rendering with optional responsive enlargement for small instruments. */
final class HudTypography {

    private HudTypography() {}

    private static final Style STYLE =
            Style.f_131099_.m_131150_(new ResourceLocation("vectorhud", "hud"));

    /**
     * Access-ordered, so it acts as an LRU: past 512 strings the least recently used is dropped,
     * and repeated labels reuse one Component carrying STYLE.
     */
    private static final Map<String, Component> CACHE =
            new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Component> eldest) {
                    return size() > 512;
                }
            };

    private static Component text(String value) {
        return CACHE.computeIfAbsent(value, v -> Component.m_237113_(v).m_6270_(STYLE));
    }

    /** Source glyph baseline for the vanilla font and for the stb-rendered font. */
    private static final float BASELINE = 7f;
    private static final float STB_BASELINE = 4.0638766f;
    /** Engine advance scale of the stb-rendered font relative to vanilla. */
    private static final float STB_TO_FT = 1.362f;

    // Measured lazily (off the hot path) — 1.0 in vanilla, so the common case is an identical copy.
    private static float engine = 1f;
    private static float srcBase = BASELINE;
    private static int measureTick = 0;
    private static boolean measured = false;

    static final float CAP_UNITS = 6.4259996f;   // cap height, in HUD units
    static final float CAP_MID   = 3.7870002f;   // cap-height midline anchor used by draw()
    static final float CAP_HALF  = 3.2129998f;   // half the cap height
    /** Descender depth (baseline → bottom). */
    static final float DESC_UNITS = 2.16f;
    /** Anchor the plain (untinted) path scales about. */
    static final float PLAIN_CAP_MID = 3.5f;

    static final float FLOOR_CAP_PX = 6f;     // the cap-height floor: a label never renders below this

    static final float FLOOR_REF_SCALE = 0.5f; // the smallest HUD scale
    static final float FLOOR_MAX   = 1.6f;    // the most the floor may raise the text scale
    static final float SIZE_MIN    = 0.8f;     // user text-scale range
    static final float SIZE_MAX    = 1.6f;

    /**
     * The layer-global label size: the user's text scale, optionally raised to a cap-height
     * floor so labels never render below ~6px on a small HUD.
     *
     * <p>Cached by (framebuffer height, {@code hud.scale}, text scale, floor-enabled), so any
     * change of these recomputes it.
     */
    private static int kFbH = -1;
    /**
     * kSize and kHud start as NaN, which equals nothing, so the first textScale() call always
     * computes.
     */
    private static float kSize = Float.NaN;
    private static float kHud = Float.NaN;
    private static boolean kFloor;
    private static float kUser = 1f;
    private static float kEff = 1f;

    static float textScale() {
        HudConfig c = HudConfig.get();
        int fbH = Minecraft.m_91087_().m_91268_().m_85442_();
        if (fbH == kFbH && c.textScale == kSize && c.scale == kHud && c.textAutoFloor == kFloor) return kEff;
        kFbH = fbH; kSize = c.textScale; kHud = c.scale; kFloor = c.textAutoFloor;
        // A non-finite or non-positive text scale becomes 1 before being held to 0.8–1.6;
        // hud.scale is held to 0.5–2.
        float user = Float.isFinite(c.textScale) && c.textScale > 0f ? c.textScale : 1f;
        kUser = Math.max(SIZE_MIN, Math.min(SIZE_MAX, user));
        float hud = Float.isFinite(c.scale) ? Math.max(FLOOR_REF_SCALE, Math.min(2.0f, c.scale)) : 1f;
        float pxPerU = (float) Math.max(1, fbH) / 540f * hud;
        // Example: a 720 px framebuffer at hud scale 0.5 gives pxPerU ≈ 0.667 and floor = 6 / (6.426 ×
        // 0.667) ≈ 1.40, so a user scale of 1 becomes 1.4. At 1080 px and hud scale 0.5, floor ≈ 0.93
        // and the user's 1 stands.
        float floor = FLOOR_CAP_PX / (CAP_UNITS * pxPerU);      // scale that lifts cap-height to the floor
        kEff = c.textAutoFloor ? Math.max(kUser, Math.min(FLOOR_MAX, floor)) : kUser;
        return kEff;
    }

    /** True when the cap-height floor is raising the text above the user's chosen scale. */
    static boolean raisedByFloor() {
        // textScale() runs first so kUser matches the current config; only a raise above 0.001
        // counts.
        return textScale() > kUser + 1.0e-3f;
    }

    /** Glyph scale: the text scale times the font engine's advance factor, which is
     *  re-measured now and then from the width of a digit string. */
    private static float glyphScale(Font renderer) {
        // Measures on the first call and whenever the incremented tick's low 14 bits are zero,
        // once every 16384 calls, rather than on every draw.
        if (!measured || (++measureTick & 0x3FFF) == 0) {
            measured = true;
            int w = renderer.m_92852_(text("0000000000"));
            // A width in this band marks the stb-rendered font.
            boolean stb = w >= 30 && w <= 45;
            engine = stb ? STB_TO_FT : 1f;
            srcBase = stb ? STB_BASELINE : BASELINE;
        }
        // Never below 0.8, since textScale() is at least SIZE_MIN and engine is 1 or 1.362, so the
        // 1/g undo in drawScaled has a nonzero divisor.
        return textScale() * engine;
    }

    static int width(Font renderer, String value) {
        float g = glyphScale(renderer);                          // the same scale draw() uses
        if (g == 1f) return renderer.m_92852_(text(value));
        // 0.001 fuzz so an exact product doesn't round up a pixel.
        return (int) Math.ceil(renderer.m_92865_().m_92384_(text(value)) * g - 1e-3f);
    }

    /**
     * Draw {@code value} with {@code ctx}, scaled by the glyph scale and shifted so the text
     * stays anchored to the caller's {@code y}. At scale 1 this is the plain draw call.
     */
    static int draw(GuiGraphics ctx, Font renderer,
                    String value, int x, int y, int color, boolean shadow) {
        color = StateTint.apply(color);
        float g = glyphScale(renderer);
        if (g == 1f) return ctx.m_280614_(renderer, text(value), x, y, color, shadow);

        float k = textScale();
        // Keeps the cap midline fixed: at g = k = 1 with the vanilla baseline, 3.787 + 3.213 − 7 =
        // 0. With the vanilla font at k = 1.6, offY ≈ −2.27; with the stb font at k = 1, g = 1.362
        // and offY ≈ 1.47.
        float offY = CAP_MID + k * CAP_HALF - g * srcBase;
        return drawScaled(ctx, renderer, text(value), x, y + offY, g, color, shadow);
    }

    /**
     * Translate/scale/draw, then undo the transform.
     */
    private static int drawScaled(GuiGraphics ctx, Font renderer,
                                   Component t, int x, float y, float g, int color, boolean shadow) {
        PoseStack ms = ctx.m_280168_();
        // Translating before scaling makes glyphs grow from (x, y). The finally block reverses
        // both steps in opposite order, so the PoseStack is restored even if the draw throws.
        ms.m_252880_((float) x, y, 0f);
        ms.m_85841_(g, g, 1f);
        try {
            return ctx.m_280614_(renderer, t, 0, 0, color, shadow);
        } finally {
            ms.m_85841_(1f / g, 1f / g, 1f);
            ms.m_252880_((float) -x, -y, 0f);
        }
    }

    /**
     * The plain-string sibling of {@link #draw}: scales by the text scale only and shifts by
     * {@code PLAIN_CAP_MID·(1−k)} so the text stays anchored to the caller's {@code y}.
     */
    static int drawPlain(GuiGraphics ctx, Font renderer,
                          String value, int x, int y, int color, boolean shadow) {
        color = StateTint.apply(color);
        float k = textScale();
        if (k == 1f) return ctx.m_280056_(renderer, value, x, y, color, shadow);
        // No engine factor on this path; for example, k = 1.6 shifts y by 3.5 × (1 − 1.6) = −2.1.
        return drawScaledPlain(ctx, renderer, value, x, y + PLAIN_CAP_MID * (1f - k), k, color, shadow);
    }

    /** The plain-string sibling of {@link #width}: splitter width × text scale. */
    static int widthPlain(Font renderer, String value) {
        float k = textScale();
        if (k == 1f) return renderer.m_92895_(value);
        // Same 0.001 fuzz as width(): a width of 10 at k = 1.5 gives 15, not 16.
        return (int) Math.ceil(renderer.m_92865_().m_92353_(value) * k - 1e-3f);
    }

    private static int drawScaledPlain(GuiGraphics ctx, Font renderer,
                                        String s, int x, float y, float g, int color, boolean shadow) {
        PoseStack ms = ctx.m_280168_();
        ms.m_252880_((float) x, y, 0f);
        ms.m_85841_(g, g, 1f);
        try {
            return ctx.m_280056_(renderer, s, 0, 0, color, shadow);
        } finally {
            ms.m_85841_(1f / g, 1f / g, 1f);
            ms.m_252880_((float) -x, -y, 0f);
        }
    }

    /** Truncate {@code value} to at most {@code maxWidth}. Binary search over code points; if it
     *  already fits this is a single compare. */
    static String trim(Font renderer, String value, int maxWidth) {
        if (width(renderer, value) <= maxWidth) return value;
        // lo is the longest code-point prefix known to fit. Rounding mid up lets the loop end when
        // hi = lo + 1, and cutting at code-point offsets never splits a surrogate pair.
        int lo = 0, hi = value.codePointCount(0, value.length());
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            String part = value.substring(0, value.offsetByCodePoints(0, mid));
            if (width(renderer, part) <= maxWidth) lo = mid; else hi = mid - 1;
        }
        // If not even one code point fits, this is the empty string.
        return value.substring(0, value.offsetByCodePoints(0, lo));
    }
}
