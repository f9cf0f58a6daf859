// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform: only the members VECTOR HUD calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values = new float[4];

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }

    /** set(float, float, float, float) */
    public void m_142588_(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }
}
