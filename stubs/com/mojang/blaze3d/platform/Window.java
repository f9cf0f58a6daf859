// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: only the members VECTOR HUD calls.
// A 1280x720 framebuffer at GUI scale 3 (427x240 GUI units).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1280;
    private int height = 720;
    private double guiScale = 3.0;

    /** getWidth (framebuffer) */
    public int m_85441_() { return width; }
    /** getHeight (framebuffer) */
    public int m_85442_() { return height; }
    /** getGuiScaledWidth */
    public int m_85445_() { int w = (int) (width / guiScale); return width / guiScale > w ? w + 1 : w; }
    /** getGuiScaledHeight */
    public int m_85446_() { int h = (int) (height / guiScale); return height / guiScale > h ? h + 1 : h; }
    /** getGuiScale */
    public double m_85449_() { return guiScale; }
}
