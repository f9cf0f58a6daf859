// Stand-in for Forge 47's net.minecraftforge.api.distmarker.Dist: only the members VECTOR HUD calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
