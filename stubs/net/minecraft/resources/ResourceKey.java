// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceKey: only the members VECTOR HUD calls.
// Keys are interned, as in the game, so == compares them.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Keeps every key for good in a map keyed by a joined string, where the game keys by both
 * locations and holds its keys weakly.
 */
public class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create(ResourceKey registry, ResourceLocation) */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<?> registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.location + "/" + location,
                k -> new ResourceKey<>(registry.location, location));
    }

    /** createRegistryKey(ResourceLocation) */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135788_(ResourceLocation name) {
        ResourceLocation root = new ResourceLocation("minecraft", "root");
        return (ResourceKey<T>) VALUES.computeIfAbsent(root + "/" + name, k -> new ResourceKey<>(root, name));
    }

    /** location */
    public ResourceLocation m_135782_() { return location; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
