// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members VECTOR HUD calls.
// The stand-in game posts it on the mod bus; KeyMapping's constructor has already put each mapping in the key table.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> keyMappings;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> keyMappings) {
        this.keyMappings = keyMappings;
    }

    public void register(KeyMapping key) {
        keyMappings.accept(key);
    }
}
