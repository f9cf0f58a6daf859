/*
 * Draws a small list of key/value rows from MotionProbe at a screen corner. Every call first
 * updates MotionProbe, then exits unless config and theme allow the panel, it is not scoped,
 * MotionProbe reports aboard and rows exist. The panel fades with MotionProbe.blend. It sits below
 * the telemetry block, or at a fixed spot under the friendly layout. It draws a corner rule, a
 * header and at most five rows. The key column width comes from a cache keyed on row keys, u and
 * text scale.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * "CRAFT" Panel: Heading Plus A Short Key/Value List Of Motion Readings While Aboard.
 * Hidden When Scoped Or With No Rows.
 */
public final class CraftPanel {

    private CraftPanel() {}

    /** Panel Origin */
    private static final float X = 18, Y = 102;

    /** Row Spacing */
    private static final float ROW = 8.4f;

    /** Minimum Key Column Width */
    private static final float GUTTER = 34;

    /** Row Limit */
    private static final int MAX_ROWS = 5;

    /** Key Label Scale */
    private static final float KEY = 0.58f;

    /** Value Scale */
    private static final float VAL = 0.78f;

    public static void render(
            GuiGraphics ctx,
            PoseStack ms,
            Font tr,
            Minecraft mc,
            float u,
            boolean scoped) {
        // The update runs before every early return, so the probe keeps updating while the panel
        // is hidden.
        MotionProbe.update(mc);
        if (!HudConfig.get().craftPanel || !Theme.on("craft")) return;
        // Only While Aboard, And Not Through A Scope
        if (scoped || !MotionProbe.aboard()) return;
        var rows = MotionProbe.rows();
        if (rows.isEmpty()) return;
        // Ease-Out Fade In/Out
        float a = 0.92f * SuperiorHud.easeOutCubic(MotionProbe.blend());
        // Alpha is capped at 0.92, and below 0.05 nothing is drawn.
        if (a < 0.05f) return;

        int ice = argb(SuperiorHud.themeIce());
        int ink1 = argb(SuperiorHud.themeInk1());
        int ink2 = argb(SuperiorHud.themeInk2());
        int ink3 = ink3();
        int red = 0xFFFF6A5A;
        // t is 0 without f_91073_. It only drives the severity-2 pulse.
        float t = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + mc.m_91296_();

        int n = Math.min(rows.size(), MAX_ROWS);
        // Row Spacing Grows With The Text Scale
        float kT = HudTypography.textScale();
        // Example: text scale 1.5 gives (8.4 + 0.5 × 0.78 × 9) u = 11.91 u per row.
        float row = (ROW + Math.max(0, kT - 1) * VAL * 9f) * u;
        // Key Column Fits The Widest Key (Cached)
        float gutter = gutter(tr, rows, n, u, kT);
        float x = X * u, y = Y * u;
        // Keep Clear Of The Telemetry Block Above
        float tb = SuperiorHud.telemetryBottom();
        // The push-down grows with text scale, on top of a 13 u gap below tb.
        if (tb > 0) y = Math.max(y, tb + 13 * u + Math.max(0, kT - 1) * 3.5f * 0.55f * u);
        // Friendly HUD Layout Moves The Panel
        if (FriendlyHud.active()) {
            // The friendly layout overrides both the default origin and the telemetry push.
            x = 164 * u;
            y = 79 * u;
        }

        // Corner Rule Along The Left And Top
        float bottom = y + row * (n - 1) + 5 * u + Math.max(0, kT - 1) * 3.5f * VAL * u;
        HudDraw.fillLine(
                ctx,
                (int)(x - 4 * u),
                (int)(y - 3 * u),
                (int)(x - 4 * u) + 1,
                (int)bottom,
                SuperiorHud.withAlpha(ink3, a * 0.55f));
        // A short horizontal stub, 7 u long, forms the top of the corner.
        HudDraw.fillLine(ctx, (int)(x - 4 * u), (int)(y - 3 * u), (int)(x + 3 * u), (int)(y - 3 * u) + 1, SuperiorHud.withAlpha(ink3, a * 0.55f));

        // —— Header ———
        label(ctx, ms, tr, "◌ CRAFT", x, y - 11 * u, SuperiorHud.withAlpha(ice, a), 0.55f * u);

        for (int i = 0; i < n; i++) {
            var r = rows.get(i);
            float ry = y + row * i;
            // Severity 2 = Red, 1 = Ink2, Else Ink1
            int col = r.sev == 2 ? red : r.sev == 1 ? ink2 : ink1;
            float ra = a;
            // Only severity-2 rows pulse. The factor is applied to both key and value alpha.
            if (r.sev == 2) ra *= 0.6f + 0.4f * Mth.m_14031_(t * 0.5f); // Severity 2 Pulses
            // Keys are grey ink3 except on severity 2, where they share the value's red.
            label(ctx, ms, tr, r.key, x, ry + 1.5f * u, SuperiorHud.withAlpha(r.sev == 2 ? red : ink3, ra), KEY * u);
            txt(ctx, ms, tr, r.val, x + gutter, ry, SuperiorHud.withAlpha(col, ra), VAL * u);
        }
    }

    /** Scaled Text With A Drop Shadow. */
    private static void txt(GuiGraphics ctx, PoseStack ms, Font tr, String s, float x, float y, int col, float scale) {
        // The shadow is drawn first at (1,1), then the text at (0,0), both in the scaled space, so
        // the shadow offset grows with scale.
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1);
        HudTypography.drawPlain(ctx, tr, s, 1, 1, SuperiorHud.withAlpha(0, 0.6f * (col >>> 24) / 255f), false);
        HudTypography.drawPlain(ctx, tr, s, 0, 0, col, false);
        ms.m_85849_();
    }

    /** Letter-Spaced Label, Drawn Char By Char. */
    private static void label(GuiGraphics ctx, PoseStack ms, Font tr, String s, float x, float y, int col, float scale) {
        ms.m_85836_();
        ms.m_252880_(x, y, 0);
        ms.m_85841_(scale, scale, 1);
        // Each character is drawn alone, advancing by its width plus 2.2. The cast truncates each
        // position to a whole unit.
        float adv = 0;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            HudTypography.drawPlain(ctx, tr, c, (int)adv, 0, col, false);
            adv += HudTypography.widthPlain(tr, c) + 2.2f;
        }
        ms.m_85849_();
    }

    /** Key Column Width: At Least GUTTER, Wide Enough For Every Key; Cached Until Keys Or Scale Change. */
    private static final String[] GUT_KEYS = new String[MAX_ROWS];

    private static int gutN = -1;
    /**
     * A gutN of -1 and NaN values never match, so the first call always computes. Any change of u
     * or text scale recomputes the width.
     */
    private static float gutK = Float.NaN, gutU = Float.NaN, gutV;

    private static float gutter(Font tr, List<MotionProbe.Row> rows, int n, float u, float kT) {
        boolean same = n == gutN && kT == gutK && u == gutU;
        // Keys are compared by identity, so an equal key held in a new String object still
        // triggers a recompute.
        for (int i = 0; same && i < n; i++) same = rows.get(i).key == GUT_KEYS[i];
        if (!same) {
            float g = GUTTER * u;
            for (int i = 0; i < n; i++) {
                GUT_KEYS[i] = rows.get(i).key;
                // Example: a tracked width of 40 at u = 1 gives 40 × 0.58 + 4 = 27.2, so the 34
                // minimum holds.
                g = Math.max(g, trackedWidth(tr, GUT_KEYS[i]) * KEY * u + 4 * u);
            }
            gutN = n;
            gutK = kT;
            gutU = u;
            gutV = g;
        }
        return gutV;
    }

    /** Width Of A Letter-Spaced String. */
    private static float trackedWidth(Font tr, String s) {
        float total = 0;
        for (int i = 0; i < s.length(); i++)
            total += HudTypography.widthPlain(tr, String.valueOf(s.charAt(i))) + 2.2f;
        // The trailing 2.2 spacing is removed. An empty string gives 0.
        return Math.max(0, total - 2.2f);
    }

    private static int argb(int rgb) {
        // Forces full alpha whatever the high byte of rgb was.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Opaque ARGB From The Theme's Ink3 Float Triple. */
    private static int ink3() {
        float[] f = SuperiorHud.ink3F();
        // Each float channel is truncated to a byte, so 1.0 gives 255.
        return 0xFF000000 | ((int)(f[0] * 255) << 16) | ((int)(f[1] * 255) << 8) | (int)(f[2] * 255);
    }
}
