// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only the members VECTOR HUD calls,
// kept as one plain class: entries keyed by "namespace:path" in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keyOf = new IdentityHashMap<>();
    private final Map<T, Integer> idOf = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final ResourceLocation defaultKey;

    public Registry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

    /** The stand-in's registration (the game's registries fill themselves at bootstrap). */
    public <V extends T> V register(ResourceLocation key, V value) {
        byKey.put(key, value);
        keyOf.put(value, key);
        idOf.put(value, byId.size());
        byId.add(value);
        return value;
    }

    /** getKey(T) */
    public ResourceLocation m_7981_(T value) {
        ResourceLocation k = keyOf.get(value);
        return k != null ? k : defaultKey;
    }

    /** get(ResourceLocation) */
    public T m_7745_(ResourceLocation key) {
        T v = byKey.get(key);
        return v != null || defaultKey == null ? v : byKey.get(defaultKey);
    }

    /** getId(T) */
    public int m_7447_(T value) {
        Integer i = idOf.get(value);
        return i == null ? -1 : i;
    }

    /** size */
    public int m_13562_() { return byId.size(); }

    /** keySet */
    public Set<ResourceLocation> m_6566_() { return byKey.keySet(); }
}
