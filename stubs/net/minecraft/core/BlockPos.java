// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos: only the members VECTOR HUD calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

/**
 * Offsets here always build a new BlockPos, even for a zero offset, where the game's BlockPos
 * returns itself in that case, so only identity, not the position, can differ.
 */
public class BlockPos extends Vec3i {
    private static final int PACKED_X_LENGTH = 26, PACKED_Z_LENGTH = 26, PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** containing(Position) */
    public static BlockPos m_274446_(Position p) {
        return new BlockPos(Mth.m_14107_(p.m_7096_()), Mth.m_14107_(p.m_7098_()), Mth.m_14107_(p.m_7094_()));
    }

    /** asLong(int, int, int) */
    public static long m_121882_(int x, int y, int z) {
        return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
    }
    /** getX(long) / getY(long) / getZ(long) */
    public static int m_121983_(long p) { return (int) (p << 64 - X_OFFSET - PACKED_X_LENGTH >> 64 - PACKED_X_LENGTH); }
    public static int m_122008_(long p) { return (int) (p << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH); }
    public static int m_122015_(long p) { return (int) (p << 64 - Z_OFFSET - PACKED_Z_LENGTH >> 64 - PACKED_Z_LENGTH); }
    /** asLong */
    public long m_121878_() { return m_121882_(x, y, z); }

    /** offset(int, int, int) */
    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    /** below */
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    /** relative(Direction) */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    /** immutable */
    public BlockPos m_7949_() { return this; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        /** set(int, int, int) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        /** setY */
        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }
        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
