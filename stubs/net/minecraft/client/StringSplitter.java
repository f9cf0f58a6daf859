// Stand-in for Minecraft 1.20.1's net.minecraft.client.StringSplitter: only the members VECTOR HUD calls.
package net.minecraft.client;

import net.minecraft.network.chat.FormattedText;

public class StringSplitter {
    /** Advance of one character in GUI units. */
    public interface WidthProvider {
        float getWidth(int codePoint);
    }

    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) { this.widthProvider = widthProvider; }

    /** stringWidth(String) */
    public float m_92353_(String text) {
        if (text == null) return 0.0F;
        float w = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += widthProvider.getWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** stringWidth(FormattedText) */
    public float m_92384_(FormattedText text) { return m_92353_(text.getString()); }
}
