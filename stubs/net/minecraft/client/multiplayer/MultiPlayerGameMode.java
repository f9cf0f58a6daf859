// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members VECTOR HUD calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;
    /** The block being mined and its crack stage (0..9), -1 when none. */
    private int destroyStage = -1;

    public void setPlayerMode(GameType mode) { this.playerMode = mode; }

    public GameType getPlayerMode() { return playerMode; }

    public void setDestroyStage(int stage) { this.destroyStage = stage; }

    /** isDestroying */
    public boolean m_105296_() { return destroyStage >= 0; }

    /** getDestroyStage */
    public int m_287167_() { return destroyStage; }
}
