// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton: only the members VECTOR HUD calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Slider whose arrow keys always step the value by one pixel of track; the game's slider first
 * needs Enter or space to toggle editing.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** value (0..1) */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();

    /** applyValue */
    protected abstract void m_5697_();

    private void setValueFromMouse(double mx) {
        setValue((mx - (getX() + 4)) / (width - 8));
    }

    private void setValue(double v) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, v));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    public void m_5716_(double mx, double my) { setValueFromMouse(mx); }

    @Override
    protected void m_7212_(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 263 || key == 262) {
            setValue(f_93577_ + (key == 263 ? -1.0F : 1.0F) / (width - 8));
            return true;
        }
        return false;
    }
}
