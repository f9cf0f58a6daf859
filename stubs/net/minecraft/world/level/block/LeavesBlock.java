// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeavesBlock: only the members VECTOR HUD calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeavesBlock extends Block {
    public LeavesBlock(MapColor mapColor) { super(mapColor, 0.2F); }
}
