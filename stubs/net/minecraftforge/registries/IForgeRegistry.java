// Stand-in for Forge 47's net.minecraftforge.registries.IForgeRegistry: a named map of registered entries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<T> {
    private final String name;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public IForgeRegistry(String name) { this.name = name; }

    public String name() { return name; }
    /**
     * Replaces the entry under an existing key; Forge rejects a name registered twice.
     */
    public void register(ResourceLocation key, T value) { entries.put(key, value); }
    public T getValue(ResourceLocation key) { return entries.get(key); }
    public boolean containsKey(ResourceLocation key) { return entries.containsKey(key); }
    public Set<ResourceLocation> getKeys() { return entries.keySet(); }
}
