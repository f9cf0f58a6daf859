// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer: only the members VECTOR HUD calls.
package net.minecraft.client.server;

public class IntegratedServer {
    /** Opened to LAN. */
    public boolean published;

    /** isPublished */
    public boolean m_6992_() { return published; }
}
