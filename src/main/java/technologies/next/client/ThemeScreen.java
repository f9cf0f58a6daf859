/*
 * Lists every entry of Theme.REGISTRY as a button in one or two column-major columns, with colour
 * bars drawn in a fixed zone to the left of each button. The layout is recomputed from f_96543_,
 * f_96544_ and the registry size on every call. m_7856_ places the buttons and m_88315_ places the
 * bars, and both walk the registry in the same order through slot(i), so they line up. A click
 * stores, saves and applies the chosen key, then rebuilds the buttons so the marker follows the
 * choice.
 */
package technologies.next.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** HUD theme picker. */
public class ThemeScreen extends Screen {
    private final Screen parent;
    public ThemeScreen(Screen parent) { super(Component.m_237113_("VECTOR — HUD THEME")); this.parent = parent; }

    private static final int PITCH = 24;   // tight row spacing
    private static final int GAP   = 40;   // spacy gap between columns
    private static final int SWATCH = 26;  // fixed-size swatch zone left of each button

    /**
     * Grows with f_96544_ but is capped at 36: f_96544_=120 gives 32, and 240 gives 36.
     */
    private int top() { return Math.min(this.f_96544_ / 6 + 12, 36); }
    private int cols() {
        int n = Theme.REGISTRY.size();
        // Column layout only when the list can't fit one column.
        return (top() + n * PITCH + 30) <= this.f_96544_ ? 1 : 2;
    }
    /**
     * Ceiling division: seven or eight themes in two columns both give 4 rows.
     */
    private int rows() { int n = Theme.REGISTRY.size(); int c = cols(); return (n + c - 1) / c; }
    /**
     * Shrinks the spacing to fit between top and a 30-pixel reserve below, but never below 21, so
     * the 20-high buttons keep a gap.
     */
    private int pitch() { return Math.max(21, Math.min(PITCH, (this.f_96544_ - top() - 30) / Math.max(1, rows()))); }

    /** Button text, optionally with its description appended. */
    private String label(Theme.Def d, boolean withDesc) {
        String desc = d.desc() == null ? "" : d.desc();
        // The marker depends on HudConfig's current theme, so labels only change when the buttons
        // are rebuilt.
        return (d.key().equals(HudConfig.get().theme) ? "▶ " : "   ")
                + d.label() + (withDesc && !desc.isEmpty() ? "  —  " + desc : "");
    }
    private int maxW() { return Math.max(120, this.f_96543_ - 16 - 100); }
    /** Whether to append descriptions inline: only when one column AND every line fits. */
    private boolean withDesc() {
        if (cols() != 1) return false;
        for (Theme.Def d : Theme.REGISTRY.values())
            if (this.f_96547_.m_92895_(label(d, true)) + 16 > maxW()) return false;
        return true;
    }
    /** Button width — wide enough for the longest label (with desc when enabled),
     *  capped so it never runs off screen. */
    private int w() {
        int c = cols();
        if (c == 1) {
            boolean wd = withDesc(); int need = 220;
            for (Theme.Def d : Theme.REGISTRY.values()) need = Math.max(need, this.f_96547_.m_92895_(label(d, wd)) + 16);
            return Math.min(need, maxW());
        }
        // The space left after margins, swatch zones and gaps is split evenly and clamped to
        // 120..220; f_96543_=400 gives (400-16-52-40)/2=146.
        return Math.max(120, Math.min(220, (this.f_96543_ - 16 - c * SWATCH - (c - 1) * GAP) / c));
    }

    /** Fixed slot for theme i: {button x, button y}. Column-major grid. */
    private int[] slot(int i) {
        int c = cols(), r = rows(), W = w(), pitch = pitch();
        int total = c * (SWATCH + W) + (c - 1) * GAP;
        // Centres the whole grid, swatches included, then steps past the first swatch zone.
        int x0 = this.f_96543_ / 2 - total / 2 + SWATCH;   // button-left for column 0
        // With r=4, theme 5 lands in column 1, row 1.
        int col = i / r, row = i % r;
        return new int[]{ x0 + col * (SWATCH + W + GAP), top() + row * pitch };
    }

    @Override
    protected void m_7856_() {
        int i = 0;
        int W = w();
        boolean wd = withDesc();
        for (Theme.Def d : Theme.REGISTRY.values()) {
            String key = d.key(); int[] p = slot(i++);
            String desc = d.desc() == null ? "" : d.desc();
            boolean wide = cols() == 1;
            // key is captured per iteration, so each handler writes its own theme.
            Button.Builder bb = Button.m_253074_(Component.m_237113_(label(d, wd)), b -> {
                HudVoice.cue("theme_changed");
                HudConfig.get().theme = key; HudConfig.get().save(); Theme.apply();
                // Rebuild the widgets so the current-theme marker moves.
                this.m_169413_();
                // Re-running this method recomputes every label against the newly saved theme.
                this.m_7856_();
            }).m_252987_(p[0], p[1], W, 20);
            // Keep the description available as a tooltip.
            if (!desc.isEmpty())
                bb.m_257505_(Tooltip.m_257550_(Component.m_237113_(desc)));
            this.m_142416_(bb.m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
            .m_252987_(this.f_96543_ / 2 - 60, top() + rows() * pitch() + 10, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics ctx, int mx, int my, float delta) {
        super.m_88315_(ctx, mx, my, delta);
        // The title sits 20 pixels above the grid, but never above y=4.
        ctx.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, Math.max(4, top() - 20), 0x7FD0F0);
        // Swatch: each theme's colors, drawn in a fixed zone left of the button so it
        // never overlaps text.
        int i = 0;
        for (Theme.Def d : Theme.REGISTRY.values()) {
            int[] p = slot(i++); int x = p[0] - SWATCH, y = p[1];
            // ice, hot and bIce color bars
            ctx.m_280509_(x, y + 3, x + 6, y + 17, d.ice());
            ctx.m_280509_(x + 8, y + 3, x + 14, y + 17, d.hot());
            ctx.m_280509_(x + 16, y + 3, x + 22, y + 17, d.bIce());
            // extra mini glyph for the "friendly" theme, when there is room on the left
            if ("friendly".equals(d.key()) && x - 22 >= 2) {
                int sx = x - 22, sy = y + 15, k = d.ice();
                for (int s = 0; s < 3; s++) {
                    // Three 5-wide steps, each 4 pixels higher than the last, each with a 1-wide
                    // riser at its right end.
                    ctx.m_280509_(sx + s*5, sy - s*4, sx + s*5+5, sy - s*4+1, k);       // step
                    ctx.m_280509_(sx + s*5+4, sy - s*4 - 4, sx + s*5+5, sy - s*4+1, k); // riser
                }
                // These four fills outline a 5-by-5 square above the top step.
                ctx.m_280509_(sx + 14, sy - 14, sx + 19, sy - 13, d.hot()); // small square
                ctx.m_280509_(sx + 14, sy - 10, sx + 19, sy - 9, d.hot());
                ctx.m_280509_(sx + 14, sy - 14, sx + 15, sy - 9, d.hot());
                ctx.m_280509_(sx + 18, sy - 14, sx + 19, sy - 9, d.hot());
            }
        }
    }

    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
}
