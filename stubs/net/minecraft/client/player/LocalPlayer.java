// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: only the members VECTOR HUD calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** The client's own game mode (MultiPlayerGameMode). */
    @Override
    protected GameType gameMode() { return Minecraft.m_91087_().f_91072_.getPlayerMode(); }

    /** displayClientMessage: the action bar or the chat */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        FrameLog.print(actionBar ? "actionbar" : "chat", message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
}
