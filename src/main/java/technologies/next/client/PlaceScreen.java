/*
 * Edits HUD part positions on screen while keeping all geometry in HudPlace. Each frame it asks
 * HudPlace for every part's rectangle and whether it is shown, then draws a pane for each shown
 * part beneath the buttons and titles. A press picks the smallest pane under the cursor. Left
 * drags pass their deltas to HudPlace.move, right-clicks reset a part, and arrow keys move the
 * held, hovered or last touched part. Drag changes are saved on release or in m_7379_, while
 * resets and nudges save straight away.
 */
package technologies.next.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Drag-to-place HUD layout editor: every live HUD part is drawn as a translucent pane; drag
 * with the left button to move it, arrow keys nudge the held, hovered or last touched part
 * (shift for 8 px), right-click resets one part. Geometry comes from HudPlace.
 */
public class PlaceScreen extends Screen {
    private static final int ICE = 0x7FD0F0, WHITE = 0xE8F4FA, MUTED = 0x6B8794, RED = 0xE06060;
    /**
     * GLASS carries alpha 0x12 in its top byte for a faint fill; the other colours are plain RGB
     * and get an alpha ORed in where they are used.
     */
    private static final int GLASS = 0x127FD0F0;

    private final Screen parent;
    private final HudLayout.Part[] parts = HudLayout.Part.values();
    /**
     * Indexed like parts and refilled at the start of every m_88315_ call, so mouse handlers pick
     * against the rectangles from the last drawn frame.
     */
    private final float[][] rect = new float[parts.length][4];
    private final boolean[] live = new boolean[parts.length];
    /**
     * last remembers the part most recently clicked or nudged, so arrow keys still work when the
     * cursor is over nothing.
     */
    private HudLayout.Part hover = null, grab = null, last = null;
    /**
     * pinned holds the latest HudPlace.move result during a drag and only affects the held pane's
     * colour; dirty marks drag moves that are not yet saved.
     */
    private boolean pinned = false, dirty = false;
    private Button resetBtn;
    private Button sceneBtn;

    public PlaceScreen(Screen parent) {
        super(Component.m_237113_("VECTOR \u2014 HUD LAYOUT"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int gap = 6;
        // Three equal buttons, each (f_96543_ - 36) / 3 wide clamped to 70..120: for f_96543_ =
        // 320 that is 94, giving a 294-wide row that starts at x = 13.
        int w = Math.max(70, Math.min(120, (f_96543_ - 24 - gap * 2) / 3));
        int total = w * 3 + gap * 2;
        int x = f_96543_ / 2 - total / 2, y = f_96544_ - 28;
        sceneBtn = m_142416_(Button.m_253074_(sceneLabel(), b -> {
            HudConfig c = HudConfig.get();
            // Flips and saves the config, then relabels the button from the value read back out of
            // it.
            c.layoutBySituation = !c.layoutBySituation;
            c.save();
            b.m_93666_(sceneLabel());
        }).m_252987_(x, y, w, 20).m_253136_());
        resetBtn = m_142416_(Button.m_253074_(Component.m_237115_("vectorhud.layout.reset"), b -> {
            HudPlace.resetAll();
            HudPlace.save();
        }).m_252987_(x + w + gap, y, w, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("vectorhud.layout.done"), b -> m_7379_())
                .m_252987_(x + (w + gap) * 2, y, w, 20).m_253136_());
    }

    /** The toggle's message, read straight from the config. */
    private Component sceneLabel() {
        return Component.m_237115_("vectorhud.config.layoutBySituation")
                .m_7220_(Component.m_237113_(": " + (HudConfig.get().layoutBySituation ? "ON" : "OFF")));
    }

    @Override
    public void m_280273_(GuiGraphics ctx) {
        // no background: the game stays visible behind the editor
    }

    @Override
    public void m_88315_(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < parts.length; i++) live[i] = HudPlace.rect(parts[i], f_96543_, f_96544_, rect[i]);
        // Hover is frozen while a part is held, so a fast drag cannot move the highlight onto
        // another pane.
        if (grab == null) hover = pick(mouseX, mouseY);
        // The reset button's f_93623_ flag follows HudPlace.anyMoved(), re-checked every frame.
        if (resetBtn != null) resetBtn.f_93623_ = HudPlace.anyMoved();
        for (int i = 0; i < parts.length; i++) if (live[i]) drawPad(ctx, parts[i], rect[i]);
        // Called after the panes so the widgets draw over them.
        super.m_88315_(ctx, mouseX, mouseY, delta); // widgets on top
        ctx.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, ICE);
        ctx.m_280653_(f_96547_,
                Component.m_237110_("vectorhud.layout.situation", HudPlace.scene().label),
                f_96543_ / 2, 26, MUTED);
        ctx.m_280653_(f_96547_, Component.m_237115_("vectorhud.layout.hint"),
                f_96543_ / 2, f_96544_ - 44, MUTED);
    }

    private void drawPad(GuiGraphics ctx, HudLayout.Part p, float[] r) {
        int x0 = Math.round(r[0]), y0 = Math.round(r[1]), x1 = Math.round(r[2]), y1 = Math.round(r[3]);
        boolean g = p == grab, h = p == hover;
        // A held pane is white, or red while pinned; a hovered pane is ice and the rest are muted,
        // with outline alpha 255, 224 or 144 respectively.
        int edge = g ? (pinned ? RED : WHITE) : (h ? ICE : MUTED);
        int a = g ? 255 : (h ? 224 : 144);
        ctx.m_280509_(x0, y0, x1, y1, GLASS);
        // A halo one pixel larger than the pane, at alpha 64 when held or hovered and 34
        // otherwise; & binds tighter than |, so the colour's alpha bits are cleared before the new
        // alpha is ORed in.
        int glow = ((g || h) ? 64 : 34) << 24 | edge & 0xFFFFFF;
        ctx.m_280637_(x0 - 1, y0 - 1, x1 - x0 + 2, y1 - y0 + 2, glow);
        ctx.m_280637_(x0, y0, x1 - x0, y1 - y0, a << 24 | edge & 0xFFFFFF);
        // corner ticks
        int c = Math.min(6, Math.min(x1 - x0, y1 - y0) / 3);
        int cc = 0xFF000000 | edge & 0xFFFFFF;
        // Ticks are c long, at most 6 and a third of the shorter side (a 12x30 pane gets 4), and
        // drawn opaque over the halo at each corner.
        ctx.m_280509_(x0 - 1, y0 - 1, x0 + c, y0, cc); ctx.m_280509_(x0 - 1, y0 - 1, x0, y0 + c, cc);
        ctx.m_280509_(x1 - c, y0 - 1, x1 + 1, y0, cc); ctx.m_280509_(x1, y0 - 1, x1 + 1, y0 + c, cc);
        ctx.m_280509_(x0 - 1, y1, x0 + c, y1 + 1, cc); ctx.m_280509_(x0 - 1, y1 - c, x0, y1 + 1, cc);
        ctx.m_280509_(x1 - c, y1, x1 + 1, y1 + 1, cc); ctx.m_280509_(x1, y1 - c, x1 + 1, y1 + 1, cc);
        // The label sits above the pane when there are at least 12 pixels of room, otherwise just
        // inside its top edge; x is kept at 2 or more.
        int ty = y0 >= 12 ? y0 - 11 : y0 + 3;
        ctx.m_280488_(f_96547_, p.label, Math.max(2, x0), ty, (g || h) ? WHITE : ICE);
    }

    /** The smallest live pane under the cursor, so nested panes stay reachable. */
    private HudLayout.Part pick(double mx, double my) {
        HudLayout.Part best = null;
        float bestArea = Float.MAX_VALUE;
        for (int i = 0; i < parts.length; i++) {
            if (!live[i]) continue;
            float[] r = rect[i];
            // Edges count as inside. The strict < below means equal-size panes go to the first
            // part in parts order.
            if (mx < r[0] || mx > r[2] || my < r[1] || my > r[3]) continue;
            float area = (r[2] - r[0]) * (r[3] - r[1]);
            if (area < bestArea) { bestArea = area; best = parts[i]; }
        }
        return best;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets see the click first, so a button lying over a pane wins.
        if (super.m_6375_(mx, my, button)) return true; // buttons first
        HudLayout.Part p = pick(mx, my);
        if (p == null) return false;
        last = p;
        // Right-click resets and saves at once; left-click only grabs, with pinned cleared until
        // the first drag event.
        if (button == 1) { HudPlace.reset(p); HudPlace.save(); return true; }
        if (button == 0) { grab = p; pinned = false; return true; } // grab stays until release
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (grab != null && button == 0) {
            // dx and dy are per-event deltas, so the part follows the mouse motion; saving waits
            // for the release.
            pinned = HudPlace.move(grab, (float) dx, (float) dy, f_96543_, f_96544_);
            dirty = true;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (grab != null && button == 0) {
            grab = null;
            pinned = false;
            // Saves once per drag rather than on every motion event.
            if (dirty) { HudPlace.save(); dirty = false; }
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The held part beats the hovered one, which beats the last touched one.
        HudLayout.Part p = grab != null ? grab : (hover != null ? hover : last);
        // The lowest bit of mods is GLFW's shift flag.
        int step = (mods & 1) != 0 ? 8 : 1; // shift nudges 8 px
        float sx = 0, sy = 0;
        // 262 to 265 are GLFW arrow key codes; any other key goes to the superclass before
        // anything is moved.
        switch (key) {
            case 262 -> sx = step;   // RIGHT
            case 263 -> sx = -step;  // LEFT
            case 264 -> sy = step;   // DOWN
            case 265 -> sy = -step;  // UP
            default -> { return super.m_7933_(key, scan, mods); }
        }
        // An arrow with no part to move is still consumed; a nudge saves at once because there is
        // no release to wait for.
        if (p != null) {
            last = p;
            HudPlace.move(p, sx, sy, f_96543_, f_96544_);
            HudPlace.save();
        }
        return true;
    }

    @Override
    public void m_7379_() {
        // Flushes any unsaved drag before handing the parent screen to f_96541_.
        if (dirty) HudPlace.save();
        f_96541_.m_91152_(parent);
    }
}
