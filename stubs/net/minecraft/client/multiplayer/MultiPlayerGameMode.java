// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members VECTOR HUD calls.
// The local game mode (it sets the player's abilities, as the game's does) and the block being mined.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;
    /** The block being mined (null when none) and its destroy progress 0..1. */
    public BlockPos destroyPos;
    private float destroyProgress;

    /** setLocalMode: creative may fly and builds at once, spectators fly, other modes neither (GameType's
     *  updatePlayerAbilities) */
    public void setPlayerMode(GameType mode) {
        this.playerMode = mode;
        Abilities ab = Minecraft.m_91087_().f_91074_.m_150110_();
        ab.f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        ab.f_35937_ = mode == GameType.CREATIVE;
        ab.f_35935_ = ab.flying = mode == GameType.SPECTATOR || mode == GameType.CREATIVE && ab.flying;
    }

    public GameType getPlayerMode() { return playerMode; }

    /** continueDestroyBlock, each tick attack is held on destroyPos: the progress grows by the block's destroy
     *  progress for the player (creative breaks it at once); at 1 the block becomes air and mining stops */
    public void continueDestroyBlock(Player p, Level level) {
        if (destroyPos == null) return;
        destroyProgress += p.m_150110_().f_35937_ ? 1F : level.m_8055_(destroyPos).m_60625_(p, level, destroyPos);
        if (destroyProgress < 1F) return;
        level.m_46597_(destroyPos, Blocks.f_50016_.m_49966_());
        stopDestroyBlock();
    }

    /** stopDestroyBlock */
    public void stopDestroyBlock() {
        destroyPos = null;
        destroyProgress = 0F;
    }

    /** isDestroying */
    public boolean m_105296_() { return destroyPos != null; }

    /** getDestroyStage: the crack stage 0..9, -1 before any progress */
    public int m_287167_() { return destroyProgress > 0F ? (int) (destroyProgress * 10F) : -1; }
}
