// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: only the members VECTOR HUD calls.
// Plain state the stand-in game sets: position (and last tick's), motion, rotation, size, flags; its tick reads
// the fluid it stands in (water and lava flags, lava's fire) and the ground under its feet (on ground, which
// ends a fall: the fall distance the stand-in game's `player` line adds up is cleared, as in water).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    public Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    public String name;

    private double x, y, z;
    /** xo, yo, zo */
    public double f_19854_, f_19855_, f_19856_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    public float width, height, eyeHeight;

    /** tickCount, fallDistance: each pair is one state under two names, always set together */
    public int f_19797_, tickCount;
    public float f_19789_, fallDistance;
    public boolean onGround, inWater, inLava, underWater, sprinting, shiftKeyDown, invisible, noGravity, glowingTag;
    public int remainingFireTicks;
    public int airSupply = 300;
    public boolean removed;
    public Team team;
    public Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.width = type.width;
        this.height = type.height;
        this.eyeHeight = type.height * 0.85F;
    }

    /** moveTo(double, double, double, float, float): places the entity, last tick's position too */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.x = this.f_19854_ = x;
        this.y = this.f_19855_ = y;
        this.z = this.f_19856_ = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** setOldPosAndRot: what the level does before each entity's tick */
    public void m_146867_() {
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    /** tick: the stand-in game's per-tick bookkeeping (no movement); the fluid at the feet and eyes sets the
     *  in-water/in-lava flags, lava sets the entity on fire for 15 s and water puts it out, as the game does;
     *  then the ground check */
    public void m_8119_() {
        tickCount = ++f_19797_;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level == null) return;
        Fluid feet = level.m_6425_(m_20183_()).m_76152_();
        inWater = feet == Fluids.WATER;
        inLava = feet == Fluids.LAVA;
        underWater = level.m_6425_(BlockPos.m_274446_(m_146892_())).m_76152_() == Fluids.WATER;
        if (inLava) remainingFireTicks = Math.max(remainingFireTicks, 300);
        if (inWater) remainingFireTicks = 0;
        standInGround();
    }

    /** The stand-in game's ground check, after a tick or a move: a block's collision box right under the feet puts
     *  the entity on the ground, which (like water) ends a fall */
    public void standInGround() {
        AABB bb = m_20191_();
        onGround = !level.m_45756_(this, new AABB(bb.f_82288_, y - 0.01, bb.f_82290_, bb.f_82291_, y, bb.f_82293_));
        if (onGround || inWater) f_19789_ = fallDistance = 0F;
    }

    /** getId */
    public int m_19879_() { return id; }
    public int getId() { return m_19879_(); }
    /** getUUID */
    public UUID m_20148_() { return uuid; }
    /** getType */
    public EntityType<?> m_6095_() { return type; }
    /** getName */
    public Component m_7755_() { return Component.m_237113_(name != null ? name : type.displayName()); }

    /** getX / getY / getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    /** getY(double): the height at a fraction of the box */
    public double m_20227_(double f) { return y + height * f; }
    /** getBlockX / getBlockY / getBlockZ */
    public int m_146903_() { return Mth.m_14107_(x); }
    public int m_146904_() { return Mth.m_14107_(y); }
    public int m_146907_() { return Mth.m_14107_(z); }
    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    /** blockPosition */
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }
    public BlockPos blockPosition() { return m_20183_(); }
    /** getPosition(float): between last tick's and this tick's position */
    public Vec3 m_20318_(float t) {
        return new Vec3(Mth.m_14139_(t, f_19854_, x), Mth.m_14139_(t, f_19855_, y), Mth.m_14139_(t, f_19856_, z));
    }
    /** getEyePosition() */
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); }
    public Vec3 getEyePosition() { return m_146892_(); }
    /** getEyePosition(float) */
    public Vec3 m_20299_(float t) { return m_20318_(t).m_82520_(0, eyeHeight, 0); }

    /** getDeltaMovement / setDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 v) { deltaMovement = v; }

    /** getYRot / getXRot / setYRot / setXRot */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public float getYRot() { return m_146908_(); }
    public float getXRot() { return m_146909_(); }
    public void m_146922_(float v) { yRot = v; }
    public void m_146926_(float v) { xRot = v; }
    /** getViewYRot(float) */
    public float m_5675_(float t) { return yRot; }
    /** getViewVector(float) */
    public Vec3 m_20252_(float t) {
        float pr = xRot * ((float) Math.PI / 180F), yr = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr), cp = Mth.m_14089_(pr), sp = Mth.m_14031_(pr);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    public Vec3 getViewVector(float t) { return m_20252_(t); }

    /** getBbWidth / getBbHeight */
    public float m_20205_() { return width; }
    public float m_20206_() { return height; }
    /** getBoundingBox */
    public AABB m_20191_() {
        double h = width / 2.0;
        return new AABB(x - h, y, z - h, x + h, y + height, z + h);
    }
    public AABB getBoundingBox() { return m_20191_(); }

    /** distanceTo(Entity) */
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    public float distanceTo(Entity e) { return m_20270_(e); }
    /** distanceToSqr(Entity) */
    public double m_20280_(Entity e) { return m_20238_(e.m_20182_()); }
    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 p) {
        double dx = x - p.f_82479_, dy = y - p.f_82480_, dz = z - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** onGround */
    public boolean m_20096_() { return onGround; }
    public boolean onGround() { return m_20096_(); }
    /** isInWater / isInLava / isUnderWater */
    public boolean m_20069_() { return inWater; }
    public boolean isInWater() { return m_20069_(); }
    public boolean m_20077_() { return inLava; }
    public boolean m_5842_() { return underWater; }
    /** isSprinting / isShiftKeyDown / isInvisible / isNoGravity */
    public boolean m_20142_() { return sprinting; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public boolean m_20145_() { return invisible; }
    public boolean m_20068_() { return noGravity; }
    /** isInvisibleTo(Player) */
    public boolean m_20177_(Player p) { return invisible && (team == null || p.team != team); }
    /** isOnFire */
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public boolean isOnFire() { return m_6060_(); }
    /** getAirSupply / getMaxAirSupply */
    public int m_20146_() { return airSupply; }
    public int m_6062_() { return 300; }
    /** isCurrentlyGlowing / setGlowingTag */
    public boolean m_142038_() { return glowingTag; }
    public void m_146915_(boolean v) { glowingTag = v; }
    /** isAlive / isRemoved */
    public boolean m_6084_() { return !removed; }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removed; }
    /** isSpectator */
    public boolean m_5833_() { return false; }
    /** getTeam */
    public Team m_5647_() { return team; }

    /** getVehicle / getRootVehicle / isPassenger / isVehicle / getPassengers */
    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public List<Entity> m_20197_() { return passengers; }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + type.id + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
