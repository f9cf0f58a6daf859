// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members VECTOR HUD calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");
    /** POSITION */
    public static final VertexFormat f_85814_ = new VertexFormat("POSITION");
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR");
}
