// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ChatComponent: only the members VECTOR HUD calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.main.FrameLog;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** addMessage: prints "[chat] <text>" */
    public void m_93785_(Component message) { FrameLog.print("chat", message.getString()); }
}
