// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.RemotePlayer: another player in the client's world.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level) {
        super(level);
    }
}
