// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only the members VECTOR HUD calls.
// Wraps its Block: every answer comes from the block's fields.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    /** getBlock / is(Block) / isAir */
    public Block m_60734_() { return block; }
    public Block getBlock() { return m_60734_(); }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_60795_() { return block.air; }

    /** getLightEmission */
    public int m_60791_() { return block.lightEmission; }
    /** getFluidState */
    public FluidState m_60819_() { return block.fluid.m_76145_(); }
    /** getMapColor(BlockGetter, BlockPos) */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.mapColor; }

    /** getShape(BlockGetter, BlockPos): the outline */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.air ? VoxelShape.EMPTY : block.shape; }
    /** getCollisionShape(BlockGetter, BlockPos) */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.hasCollision && !block.air ? block.shape : VoxelShape.EMPTY;
    }
    /** isCollisionShapeFullBlock(BlockGetter, BlockPos) */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60812_(level, pos) == VoxelShape.BLOCK; }
    /** blocksMotion */
    public boolean m_280555_() { return block.hasCollision && !block.air; }

    /** getDestroySpeed(BlockGetter, BlockPos) */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.hardness; }
    /** requiresCorrectToolForDrops */
    public boolean m_60834_() { return block.requiresTool; }
    /** getDestroyProgress(Player, BlockGetter, BlockPos): the game's formula with the held tool's speed */
    public float m_60625_(Player p, BlockGetter level, BlockPos pos) {
        float hard = m_60800_(level, pos);
        if (hard == -1.0F) return 0.0F;
        Item held = p.m_21205_().m_41720_();
        boolean right = !block.requiresTool || p.m_21205_().m_41735_(this);
        float speed = block.tool != null && block.tool.equals(held.tool) ? held.speed : 1.0F;
        return speed / hard / (right ? 30 : 100);
    }

    @Override public String toString() { return block.toString(); }
}
