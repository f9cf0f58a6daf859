// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: only the members VECTOR HUD calls.
// Draws nothing: fills, outlines and items count their vertices in FrameLog, strings are kept there.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** guiWidth */
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }

    /** guiHeight */
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** drawManaged */
    public void m_286007_(Runnable draw) {
        draw.run();
        m_280262_();
    }

    /** flush */
    public void m_280262_() { bufferSource.m_109911_(); }

    /** enableScissor */
    public void m_280588_(int x0, int y0, int x1, int y1) { RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0); }

    /** disableScissor */
    public void m_280618_() { RenderSystem.disableScissor(); }

    /** fill */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) { FrameLog.vertex(4); }

    /** renderOutline: four fills */
    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** drawString(Font, String, x, y, color) */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.m_271703_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString(Font, Component, x, y, color) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true);
    }

    /** renderItem: one flat quad */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) FrameLog.vertex(4);
    }

    /** renderItemDecorations: the stack count when it is not 1 */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (!stack.m_41619_() && stack.m_41613_() != 1) {
            String count = String.valueOf(stack.m_41613_());
            m_280056_(font, count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }
}
