// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener: only the members VECTOR HUD calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    /** The tab list: the stand-in game's `server` line lists the world's players with their latency. */
    public final Map<UUID, PlayerInfo> players = new HashMap<>();

    /** getPlayerInfo */
    public PlayerInfo m_104949_(UUID id) { return players.get(id); }
}
