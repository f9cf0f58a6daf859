// Stand-in for Forge 47's net.minecraftforge.client.ConfigScreenHandler: only the members VECTOR HUD calls. The
// stand-in game's Mods list reads the factory from ModLoadingContext and opens screenFunction().apply(mc, parent).
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    private ConfigScreenHandler() {}

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
