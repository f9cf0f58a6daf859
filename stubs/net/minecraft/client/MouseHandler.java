// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler: only the members VECTOR HUD (and MouseMixin) uses.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class MouseHandler {
    private final Minecraft minecraft;
    /** accumulatedDX */
    private double f_91516_;
    /** accumulatedDY */
    private double f_91517_;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** turnPlayer: turns the player by the accumulated motion at the default sensitivity (0.5), then clears it. */
    public void m_91523_() {
        double s = 0.5 * 0.6 + 0.2;
        double f = s * s * s * 8.0;
        double dx = f_91516_ * f, dy = f_91517_ * f;
        f_91516_ = 0.0;
        f_91517_ = 0.0;
        LocalPlayer p = minecraft.f_91074_;
        if (p == null) return;
        // Entity.turn: 0.15 degrees per unit, pitch held to -90..90.
        p.m_146922_(p.m_146908_() + (float) dx * 0.15F);
        p.m_146926_(Math.max(-90.0F, Math.min(90.0F, p.m_146909_() + (float) dy * 0.15F)));
    }

    public void turnPlayer() { m_91523_(); }
}
