// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: only the members VECTOR HUD calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    /** getBlockState / getFluidState */
    BlockState m_8055_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);
}
