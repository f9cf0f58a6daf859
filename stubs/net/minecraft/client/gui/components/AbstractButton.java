// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton: only the members VECTOR HUD calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Keys press the button silently; the game's keyPressed also plays the click sound.
 */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mx, double my) { m_5691_(); }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (!f_93623_ || !f_93624_) return false;
        if (key == 257 || key == 32 || key == 335) {
            m_5691_();
            return true;
        }
        return false;
    }
}
