// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting: only the members VECTOR HUD calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA('b'), GRAY('7'), DARK_GRAY('8');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
