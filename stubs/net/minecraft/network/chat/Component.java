// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only the members VECTOR HUD calls.
// Translations resolve through the mod's assets/vectorhud/lang/en_us.json on the classpath; a missing
// key shows as the key itself, as in the game.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** The plain text: contents then siblings. */
    String getString();

    /** getStyle */
    Style m_7383_();

    /** copy */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, null, new Object[0]); }
    static MutableComponent literal(String text) { return m_237113_(text); }

    /** translatable(String) / translatable(String, Object...) / translatableWithFallback(String, String) */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, null, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, null, args); }
    static MutableComponent m_264568_(String key, String fallback) { return new MutableComponent(null, key, fallback, new Object[0]); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }
}
