// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: only the members VECTOR HUD calls
// (GLFW key codes).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
