// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: only the members VECTOR HUD calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** BLOCK, ITEM, ENTITY_TYPE */
    public static final Registry<Block> f_256975_ = new Registry<>(new ResourceLocation("minecraft", "air"));
    public static final Registry<Item> f_257033_ = new Registry<>(new ResourceLocation("minecraft", "air"));
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(null);

    static {
        // Bootstrap: the content classes fill the registries when they load.
        bootstrap(net.minecraft.world.level.block.Blocks.class);
        bootstrap(net.minecraft.world.item.Items.class);
        bootstrap(EntityType.class);
    }

    private static void bootstrap(Class<?> c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
