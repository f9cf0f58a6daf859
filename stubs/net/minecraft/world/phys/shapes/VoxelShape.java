// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: only the members VECTOR HUD calls.
// One box in block-local coordinates (0..1), or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    public VoxelShape(AABB box) { this.box = box; }

    /** isEmpty */
    public boolean m_83281_() { return box == null; }

    /** min(Axis) */
    public double m_83288_(Direction.Axis a) {
        if (box == null) return Double.POSITIVE_INFINITY;
        return a == Direction.Axis.X ? box.f_82288_ : a == Direction.Axis.Y ? box.f_82289_ : box.f_82290_;
    }

    /** max(Axis) */
    public double m_83297_(Direction.Axis a) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return a == Direction.Axis.X ? box.f_82291_ : a == Direction.Axis.Y ? box.f_82292_ : box.f_82293_;
    }

    /** bounds */
    public AABB m_83215_() { return box; }
}
