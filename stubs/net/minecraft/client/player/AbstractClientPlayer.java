// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer: only the members VECTOR HUD calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    /** This player's game mode as the tab list shows it (the stand-in game sets it). */
    public GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level) {
        super(level);
    }

    protected GameType gameMode() { return gameMode; }

    /** isSpectator */
    @Override public boolean m_5833_() { return gameMode() == GameType.SPECTATOR; }

    /** isCreative */
    @Override public boolean m_7500_() { return gameMode() == GameType.CREATIVE; }
}
