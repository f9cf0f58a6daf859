// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: only the members VECTOR HUD calls.
// Typing appends at the end; backspace (259) deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** setHint */
    public void m_257771_(Component hint) { this.hint = hint; }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** For the stand-in game's [screen] line: the label and the text typed so far. */
    @Override
    public String describe() { return super.describe() + " [" + value + "]"; }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Accepts the section sign, which the game's chat-character check refuses, and tests
        // active where the game tests visible and editable.
        if (!f_93623_ || !m_93696_() || c < ' ' || c == 127) return false;
        if (value.length() < maxLength) {
            value = value + c;
            onValueChange(value);
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (!f_93623_ || !m_93696_()) return false;
        // Backspace ignores modifiers here; in the game, Ctrl with Backspace deletes a whole word.
        if (key == 259) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                onValueChange(value);
            }
            return true;
        }
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!value.isEmpty()) g.m_280488_(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
        else if (hint != null && !m_93696_()) g.m_280614_(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070, true);
    }
}
