// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager: only the members VECTOR HUD calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Reads the classpath (assets/<namespace>/<path>), so the mod's own assets load. */
    ResourceManager CLASSPATH = location -> ResourceProvider.CLASSPATH.m_213713_(location);

    @Override
    Optional<Resource> m_213713_(ResourceLocation location);
}
