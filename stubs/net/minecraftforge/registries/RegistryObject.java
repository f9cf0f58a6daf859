// Stand-in for Forge 47's net.minecraftforge.registries.RegistryObject: a handle on an entry filled at registration.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }
    @Override public T get() { return value; }
}
