// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only the members VECTOR HUD calls.
// One block state per block; the properties the mod asks about are plain fields set at registration.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    String id = "air";
    public final MapColor mapColor;
    /** destroy time; -1 for unbreakable */
    public final float hardness;
    public boolean air, hasCollision = true, requiresTool;
    public String tool;
    public int toolLevel, lightEmission;
    public Fluid fluid = Fluids.EMPTY;
    public VoxelShape shape = VoxelShape.BLOCK;
    private final BlockState defaultState = new BlockState(this);

    public Block(MapColor mapColor, float hardness) {
        this.mapColor = mapColor;
        this.hardness = hardness;
    }

    Block tool(String tool, int level) {
        this.tool = tool;
        this.toolLevel = level;
        this.requiresTool = true;
        return this;
    }
    Block light(int l) { lightEmission = l; return this; }
    Block noCollision() { hasCollision = false; return this; }
    Block box(double x0, double y0, double z0, double x1, double y1, double z1) {
        shape = new VoxelShape(new AABB(x0, y0, z0, x1, y1, z1));
        return this;
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** asItem: the item registered under the block's id, AIR without one */
    public Item m_5456_() { return BuiltInRegistries.f_257033_.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this)); }

    /** defaultDestroyTime */
    public float defaultDestroyTime() { return hardness; }

    /** getName: "diamond_ore" → "Diamond Ore" (the game's English name) */
    public MutableComponent m_49954_() {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.m_237113_(b.toString());
    }
    public MutableComponent getName() { return m_49954_(); }

    @Override public String toString() { return "Block{minecraft:" + id + "}"; }
}
