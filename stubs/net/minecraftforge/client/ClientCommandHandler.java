// Stand-in for Forge 47's net.minecraftforge.client.ClientCommandHandler: holds the client command dispatcher.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;

public class ClientCommandHandler {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return DISPATCHER; }
}
