// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: only the members VECTOR HUD calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(String registry, ResourceLocation location) {
}
