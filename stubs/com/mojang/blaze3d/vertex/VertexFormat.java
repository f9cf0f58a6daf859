// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat: only the members VECTOR HUD calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public enum Mode {
        TRIANGLES, TRIANGLE_FAN, QUADS
    }
}
