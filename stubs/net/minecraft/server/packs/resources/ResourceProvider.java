// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider: only the members VECTOR HUD calls.
// Reads the classpath: assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** The classpath, as the game's resource packs. */
    ResourceProvider CLASSPATH = location -> {
        URL url = ResourceProvider.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    };

    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);
}
