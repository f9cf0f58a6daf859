// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: only the members VECTOR HUD calls.
// Widths follow the default (bitmap) font's advances; drawing keeps the string in FrameLog and counts nothing.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import org.joml.Matrix4f;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;
    public final int lineHeight = f_92710_;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    /** Advance of a character in the default font (glyph width + 1 spacing), in GUI units. */
    static float advance(int cp) {
        return switch (cp) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2.0F;
            case '`', 'l' -> 3.0F;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4.0F;
            case '<', '>', 'f', 'k' -> 5.0F;
            case '@', '~' -> 7.0F;
            default -> 6.0F;
        };
    }

    /** width(String) */
    public int m_92895_(String text) { return (int) Math.ceil(splitter.m_92353_(text)); }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) { return (int) Math.ceil(splitter.m_92384_(text)); }

    /** getSplitter */
    public StringSplitter m_92865_() { return splitter; }

    /** drawInBatch(String, ...): keeps the string; returns the x after it. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        FrameLog.text(text);
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
