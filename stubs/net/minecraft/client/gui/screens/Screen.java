// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: only the members VECTOR HUD calls
// (plus what the stand-in game drives: the widget list, focus, clicks, drags and keys).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** The widgets in the order they were added (the game's renderables and children). */
    public List<AbstractWidget> widgets() { return widgets; }

    /** "<title>: <widget> | <widget> ..." for the visible widgets (see AbstractWidget.describe). */
    public String describe() {
        return f_96539_.getString() + ": " + widgets.stream().filter(w -> w.f_93624_)
                .map(AbstractWidget::describe).collect(Collectors.joining(" | "));
    }

    /** init(Minecraft, width, height): what setScreen calls */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        m_169413_();
        focused = null;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {}

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        widgets.clear();
    }

    /** renderBackground: the dim gradient over the world */
    public void m_280273_(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** render: the widgets */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(widgets)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** The focused widget, or null. */
    public AbstractWidget getFocused() { return focused; }

    /** setFocused */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null) focused.m_93692_(false);
        if (widget != null) widget.m_93692_(true);
        focused = widget;
    }

    /** mouseClicked */
    public boolean m_6375_(double mx, double my, int button) {
        for (AbstractWidget w : new ArrayList<>(widgets))
            if (w.m_6375_(mx, my, button)) {
                m_7522_(w);
                if (button == 0) dragging = true;
                return true;
            }
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mx, double my, int button) {
        dragging = false;
        for (AbstractWidget w : new ArrayList<>(widgets))
            if (mx >= w.getX() && my >= w.getY() && mx < w.getX() + w.getWidth() && my < w.getY() + w.getHeight())
                return w.m_6348_(mx, my, button);
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
    }

    /** keyPressed: escape closes the screen, other keys go to the focused widget */
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scan, mods);
    }

    /** charTyped */
    public boolean m_5534_(char c, int mods) {
        return focused != null && focused.m_5534_(c, mods);
    }
}
