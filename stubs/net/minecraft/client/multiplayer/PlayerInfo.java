// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.PlayerInfo: only the members VECTOR HUD calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

public class PlayerInfo {
    private final UUID id;
    public int latency;

    public PlayerInfo(UUID id, int latency) {
        this.id = id;
        this.latency = latency;
    }

    public UUID getId() { return id; }

    /** getLatency */
    public int m_105330_() { return latency; }
}
