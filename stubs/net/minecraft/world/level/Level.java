// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: only the members VECTOR HUD calls.
// The world state of the stand-in game: blocks in a map (air elsewhere), a list of entities, time,
// weather, dimension and a level-wide sky/block light. Block, fluid, light, heightmap, entity and
// ray-clip queries are answered from it. No physics, no lighting engine.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements BlockGetter {
    private static final ResourceKey<?> DIMENSION_REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension"));
    private static final ResourceKey<?> BIOME_REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome"));
    /** OVERWORLD, NETHER, END */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "the_end"));

    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Set<BlockPos> emitters = new HashSet<>();
    public final List<Entity> entities = new ArrayList<>();
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216335_(0L);

    public long gameTime, dayTime = 1000L;
    public float rainLevel, thunderLevel;
    /** Level-wide light: sky light where the sky is seen, and a block light floor. */
    public int skyLight = 15, blockLight = 0;
    private ResourceKey<Level> dimension = f_46428_;
    private DimensionType dimensionType = DimensionType.OVERWORLD;
    /** Base temperatures of the biomes the stand-in game's `biome` line knows, as the game gives them. */
    private static final Map<String, Float> TEMPERATURES = Map.ofEntries(Map.entry("plains", 0.8F),
            Map.entry("forest", 0.7F), Map.entry("taiga", 0.25F), Map.entry("snowy_plains", 0F),
            Map.entry("desert", 2F), Map.entry("savanna", 2F), Map.entry("jungle", 0.95F), Map.entry("swamp", 0.8F),
            Map.entry("ocean", 0.5F), Map.entry("river", 0.5F), Map.entry("nether_wastes", 2F),
            Map.entry("the_end", 0.5F));
    public Holder<Biome> biome;

    public Level() { setBiome("plains"); }

    /** The stand-in game's `biome` line: the level's one biome; false for a biome it doesn't know. */
    public boolean setBiome(String id) {
        Float t = TEMPERATURES.get(id);
        if (t != null) biome = new Holder.Reference<>(
                ResourceKey.m_135785_(BIOME_REGISTRY, new ResourceLocation("minecraft", id)), new Biome(t));
        return t != null;
    }

    /** The stand-in game's `dimension` line. */
    public void setDimension(ResourceKey<Level> key) {
        dimension = key;
        dimensionType = key == f_46429_ ? DimensionType.NETHER : key == f_46430_ ? DimensionType.END : DimensionType.OVERWORLD;
    }

    /** dimension / dimensionType */
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public DimensionType m_6042_() { return dimensionType; }

    // ---- blocks ----

    /** getBlockState */
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState st = blocks.get(pos);
        return st != null ? st : Blocks.f_50016_.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    /** isClientSide: every level here is the client's */
    public boolean isClientSide() { return true; }

    /** getFluidState */
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** setBlockAndUpdate: the stand-in game's `block` and `fill` lines */
    public boolean m_46597_(BlockPos pos, BlockState st) {
        BlockPos p = pos.m_7949_();
        long col = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
        if (st.m_60795_()) {
            blocks.remove(p);
            TreeSet<Integer> ys = columns.get(col);
            if (ys != null) ys.remove(p.m_123342_());
        } else {
            blocks.put(p, st);
            columns.computeIfAbsent(col, k -> new TreeSet<>()).add(p.m_123342_());
        }
        if (st.m_60791_() > 0) emitters.add(p);
        else emitters.remove(p);
        // Always true in this stub, with no build-height check; the game's setBlock returns false
        // for a position outside the build height or for a state that doesn't change.
        return true;
    }

    /** getMinBuildHeight / getMaxBuildHeight / getSeaLevel */
    public int m_141937_() { return dimensionType.f_156647_(); }
    public int m_151558_() { return dimensionType.f_156647_() + dimensionType.f_156648_(); }
    public int m_5736_() { return 63; }

    /** hasChunk: every chunk is loaded */
    public boolean m_7232_(int cx, int cz) { return true; }

    /** getHeight(Heightmap.Types, int, int): one above the top block the map stands on */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> ys = columns.get(BlockPos.m_121882_(x, 0, z));
        if (ys != null) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y : ys.descendingSet())
                if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    /** getBiome */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }

    // ---- light ----

    /** canSeeSky: nothing that blocks motion or holds fluid above */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** getBrightness(LightLayer, BlockPos) */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Sky light here is all or nothing by canSeeSky, unlike the game, where sky light also
        // spreads sideways under overhangs and weakens by one per block.
        if (layer == LightLayer.SKY) return dimensionType.f_223549_() && m_45527_(pos) ? skyLight : 0;
        int best = blockLight;
        // Each emitter is weighed only by its Manhattan distance, with nothing in between taken
        // into account; the game's light engine stops light at opaque blocks, so a wall can shade
        // a spot that this stub scores as lit.
        for (BlockPos e : emitters) {
            int d = Math.abs(e.m_123341_() - pos.m_123341_()) + Math.abs(e.m_123342_() - pos.m_123342_())
                    + Math.abs(e.m_123343_() - pos.m_123343_());
            best = Math.max(best, m_8055_(e).m_60791_() - d);
        }
        return best;
    }

    /** getSkyDarken: the game's formula from time of day, rain and thunder */
    public int m_7445_() {
        double rain = 1.0 - m_46722_(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - m_46661_(1.0F) * 5.0F / 16.0;
        double day = 0.5 + 2.0 * Mth.m_14008_(Mth.m_14089_(m_46942_(1.0F) * ((float) Math.PI * 2F)), -0.25, 0.25);
        return (int) ((1.0 - day * rain * thunder) * 11.0);
    }

    /** getMaxLocalRawBrightness(BlockPos) */
    public int m_46803_(BlockPos pos) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - m_7445_(), m_45517_(LightLayer.BLOCK, pos));
    }

    // ---- time and weather ----

    /** getGameTime / getDayTime / getTimeOfDay(float) */
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return dayTime; }
    public float m_46942_(float partial) { return dimensionType.m_63904_(dayTime); }

    /** getRainLevel(float) / getThunderLevel(float) / isRaining / isThundering */
    public float m_46722_(float partial) { return rainLevel; }
    /**
     * The partial tick is ignored here and in the rain level, unlike the game, which blends the
     * previous and current tick's values by it.
     */
    public float m_46661_(float partial) { return thunderLevel * rainLevel; }
    public boolean m_46471_() { return m_46722_(1.0F) > 0.2F; }
    public boolean m_46470_() {
        return dimensionType.f_223549_() && !dimensionType.f_63856_() && m_46661_(1.0F) > 0.9F;
    }

    /** The stand-in game's tick: time runs, each entity keeps its old position and ticks, removed ones leave. */
    public void standInTick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            e.m_146867_();
            e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    // ---- entities ----

    /** addFreshEntity */
    public boolean m_7967_(Entity e) {
        e.level = this;
        entities.add(e);
        return true;
    }

    /** getEntity(int) */
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id && !e.m_213877_()) return e;
        return null;
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.m_213877_()) out.add(p);
        return out;
    }

    /** getEntities(Entity, AABB, Predicate): every entity but the excepted one whose box meets the area */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities)
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(e)) out.add(e);
        return out;
    }

    /** getEntities(Entity, AABB) */
    public List<Entity> m_45933_(Entity except, AABB area) { return m_6249_(except, area, e -> true); }

    /** getEntitiesOfClass(Class, AABB, Predicate) */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(type.cast(e)))
                out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        return m_6443_(type, area, filter);
    }

    /** noCollision(Entity, AABB): no block's collision box meets the area */
    public boolean m_45756_(Entity e, AABB box) {
        int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14107_(box.f_82291_);
        int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14107_(box.f_82292_);
        int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14107_(box.f_82293_);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only block collision boxes are tested in this stub; the game's noCollision also counts
        // the hard collision boxes of other entities and the world border.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    VoxelShape s = m_8055_(p.m_122178_(x, y, z)).m_60812_(this, p);
                    if (!s.m_83281_() && s.m_83215_().m_82386_(x, y, z).m_82381_(box)) return false;
                }
        return true;
    }

    // ---- ray clip ----

    /** clip(ClipContext): steps through the blocks from the start to the end and stops at the first shape met */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-14) return miss(from, to, d);
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int sx = d.f_82479_ > 0 ? 1 : -1, sy = d.f_82480_ > 0 ? 1 : -1, sz = d.f_82481_ > 0 ? 1 : -1;
        double tdx = d.f_82479_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82479_);
        double tdy = d.f_82480_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82480_);
        double tdz = d.f_82481_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82481_);
        double tx = d.f_82479_ == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = d.f_82480_ == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = d.f_82481_ == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 100000; guard++) {
            BlockHitResult hit = hitIn(ctx, p.m_122178_(x, y, z), from, d);
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1.0) break;
            if (tx == t) { x += sx; tx += tdx; }
            else if (ty == t) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return miss(from, to, d);
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to, Vec3 d) {
        // Only the horizontal axes pick the face of a miss here; the game takes the nearest of all
        // six directions to the reversed ray, so a steep miss there can report UP or DOWN.
        Direction dir = Math.abs(d.f_82479_) >= Math.abs(d.f_82481_)
                ? (d.f_82479_ > 0 ? Direction.WEST : Direction.EAST) : (d.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, dir, BlockPos.m_274446_(to));
    }

    private BlockHitResult hitIn(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 d) {
        BlockState st = m_8055_(pos);
        VoxelShape shape = ctx.block() == ClipContext.Block.OUTLINE || ctx.block() == ClipContext.Block.VISUAL
                ? st.m_60808_(this, pos) : st.m_60812_(this, pos);
        FluidState fs = st.m_60819_();
        boolean fluid = !fs.m_76178_() && switch (ctx.fluid()) {
            case NONE -> false;
            case SOURCE_ONLY -> fs.m_76170_();
            case ANY -> true;
            case WATER -> fs.m_76152_() == Fluids.WATER;
        };
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        // A matching fluid is clipped as a full cube here; the game clips against the fluid's own
        // shape, which is lower than a full block unless the same fluid lies above.
        for (VoxelShape s : fluid ? new VoxelShape[]{shape, VoxelShape.BLOCK} : new VoxelShape[]{shape}) {
            if (s.m_83281_()) continue;
            AABB box = s.m_83215_().m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
            double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, v = {d.f_82479_, d.f_82480_, d.f_82481_};
            double t0 = 0, t1 = 1;
            int axis = -1;
            boolean ok = true;
            for (int i = 0; i < 3 && ok; i++) {
                if (Math.abs(v[i]) < 1e-12) {
                    ok = o[i] >= lo[i] && o[i] <= hi[i];
                    continue;
                }
                double a = (lo[i] - o[i]) / v[i], b = (hi[i] - o[i]) / v[i];
                double near = Math.min(a, b), far = Math.max(a, b);
                if (near > t0) { t0 = near; axis = i; }
                t1 = Math.min(t1, far);
                ok = t0 <= t1;
            }
            if (!ok || t0 >= bestT) continue;
            Direction face = axis == 0 ? (v[0] > 0 ? Direction.WEST : Direction.EAST)
                    : axis == 2 ? (v[2] > 0 ? Direction.NORTH : Direction.SOUTH)
                    : v[1] > 0 ? Direction.DOWN : Direction.UP;
            bestT = t0;
            best = new BlockHitResult(from.m_82549_(d.m_82490_(t0)), face, pos.m_7949_(), axis < 0);
        }
        return best;
    }
}
