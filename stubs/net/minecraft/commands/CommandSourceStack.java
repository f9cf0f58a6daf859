// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: only the members VECTOR HUD calls. The
// stand-in game gives it where feedback goes (its chat).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> feedback;

    public CommandSourceStack(Consumer<Component> feedback) {
        this.feedback = feedback;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get());
    }
}
