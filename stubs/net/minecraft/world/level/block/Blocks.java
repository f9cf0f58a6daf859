// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: only the members VECTOR HUD calls,
// plus the blocks the stand-in game can place, registered under "minecraft:<id>".
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private Blocks() {}

    // Map colour ids: 0 none, 1 grass, 2 sand, 5 ice, 6 metal, 7 plant, 8 snow, 9 clay, 10 dirt, 11 stone,
    // 12 water, 13 wood, 24 purple, 27 green, 29 black, 30 gold, 35 nether, 59 deepslate.
    /** AIR */
    public static final Block f_50016_ = register("air", air(new Block(c(0), 0F)));
    static {
        register("stone", new Block(c(11), 1.5F).tool("pickaxe", 0));
        register("cobblestone", new Block(c(11), 2F).tool("pickaxe", 0));
        register("deepslate", new Block(c(59), 3F).tool("pickaxe", 0));
        register("bedrock", new Block(c(11), -1F));
        register("dirt", new Block(c(10), 0.5F));
        register("grass_block", new Block(c(1), 0.6F));
        register("grass", new Block(c(7), 0F).noCollision());
        register("sand", new Block(c(2), 0.5F));
        register("gravel", new Block(c(11), 0.6F));
        register("clay", new Block(c(9), 0.6F));
        register("snow_block", new Block(c(8), 0.2F));
        register("snow", new Block(c(8), 0.1F).noCollision().box(0, 0, 0, 1, 0.125, 1));
        register("ice", new Block(c(5), 0.5F));
        register("oak_log", new Block(c(13), 2F));
        register("oak_planks", new Block(c(13), 2F));
        register("oak_leaves", new LeavesBlock(c(7)));
        register("glass", new Block(c(0), 0.3F));
        register("crafting_table", new Block(c(13), 2.5F));
        register("iron_block", new Block(c(6), 5F).tool("pickaxe", 1));
        register("stone_slab", new Block(c(11), 2F).tool("pickaxe", 0).box(0, 0, 0, 1, 0.5, 1));
        register("obsidian", new Block(c(29), 50F).tool("pickaxe", 3));
        register("netherrack", new Block(c(35), 0.4F).tool("pickaxe", 0));
        register("end_stone", new Block(c(2), 3F).tool("pickaxe", 0));
        register("torch", new Block(c(0), 0F).noCollision().light(14).box(0.375, 0, 0.375, 0.625, 0.625, 0.625));
        register("glowstone", new Block(c(2), 0.3F).light(15));
        register("coal_ore", new Block(c(11), 3F).tool("pickaxe", 0));
        register("copper_ore", new Block(c(11), 3F).tool("pickaxe", 1));
        register("iron_ore", new Block(c(11), 3F).tool("pickaxe", 1));
        register("lapis_ore", new Block(c(11), 3F).tool("pickaxe", 1));
        register("gold_ore", new Block(c(11), 3F).tool("pickaxe", 2));
        register("redstone_ore", new Block(c(11), 3F).tool("pickaxe", 2));
        register("diamond_ore", new Block(c(11), 3F).tool("pickaxe", 2));
        register("emerald_ore", new Block(c(11), 3F).tool("pickaxe", 2));
        register("deepslate_iron_ore", new Block(c(59), 4.5F).tool("pickaxe", 1));
        register("deepslate_diamond_ore", new Block(c(59), 4.5F).tool("pickaxe", 2));
        register("nether_quartz_ore", new Block(c(35), 3F).tool("pickaxe", 0));
        register("ancient_debris", new Block(c(29), 30F).tool("pickaxe", 3));
        register("amethyst_cluster", new Block(c(24), 1.5F).tool("pickaxe", 0).light(5).box(0.1875, 0, 0.1875, 0.8125, 0.4375, 0.8125));
        register("budding_amethyst", new Block(c(24), 1.5F).tool("pickaxe", 0));
        register("spawner", new Block(c(11), 5F).tool("pickaxe", 0));
        register("chest", new Block(c(13), 2.5F).box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
        register("barrel", new Block(c(13), 2.5F));
        register("bell", new Block(c(30), 5F).tool("pickaxe", 0));
        register("end_portal_frame", new Block(c(27), -1F).light(1).box(0, 0, 0, 1, 0.8125, 1));
        // Water and lava keep the full-cube shape in this stub, so an outline clip stops on them;
        // the game's liquid blocks have an empty outline, so there only a clip that asks for
        // fluids stops on them.
        Block water = new Block(c(12), 100F).noCollision();
        water.fluid = Fluids.WATER;
        register("water", water);
        Block lava = new Block(c(4), 100F).noCollision().light(15);
        lava.fluid = Fluids.LAVA;
        register("lava", lava);
    }
    /** LIGHT: the invisible light block */
    public static final Block f_152480_ = register("light", shapeless(new Block(c(0), -1F).noCollision().light(15)));

    private static MapColor c(int id) { return MapColor.m_284175_(id); }

    private static Block air(Block b) {
        b.air = true;
        b.hasCollision = false;
        return b;
    }

    private static Block shapeless(Block b) {
        b.shape = VoxelShape.EMPTY;
        return b;
    }

    private static Block register(String id, Block b) {
        b.id = id;
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), b);
    }
}
