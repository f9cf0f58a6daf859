// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: only the members VECTOR HUD calls
// (plus the label, bounds and input the stand-in game drives).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** For the stand-in game's [screen] line: the label, marked when the widget is inactive. */
    public String describe() { return m_6035_().getString() + (f_93623_ ? "" : " (inactive)"); }

    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }

    /** getMessage */
    public Component m_6035_() { return message; }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    /** setFocused */
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** isFocused */
    public boolean m_93696_() { return focused; }

    /** render: the widget's plate (its label shows in the stand-in game's [screen] line, not in the frame) */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        g.m_280509_(x, y, x + width, y + height, f_93623_ ? 0xFF404040 : 0xFF202020);
    }

    protected boolean clicked(double mx, double my) {
        return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** onClick */
    public void m_5716_(double mx, double my) {}

    /** onRelease */
    public void m_7691_(double mx, double my) {}

    /** onDrag */
    protected void m_7212_(double mx, double my, double dx, double dy) {}

    /** mouseClicked */
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0 && clicked(mx, my)) {
            m_5716_(mx, my);
            return true;
        }
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 0) {
            m_7691_(mx, my);
            return true;
        }
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button == 0) {
            m_7212_(mx, my, dx, dy);
            return true;
        }
        return false;
    }

    /** keyPressed */
    public boolean m_7933_(int key, int scan, int mods) { return false; }

    /** charTyped */
    public boolean m_5534_(char c, int mods) { return false; }
}
