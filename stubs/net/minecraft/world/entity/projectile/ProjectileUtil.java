// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ProjectileUtil: only the members VECTOR HUD calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getEntityHitResult(Level, Entity, Vec3, Vec3, AABB, Predicate): the nearest entity box the segment enters */
    public static EntityHitResult m_37304_(Level level, Entity self, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.m_6249_(self, area, filter)) {
            AABB box = e.m_20191_().m_82400_(0.3);
            double f = box.clipFraction(from, to);
            if (f < 0) continue;
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(f));
            double d = from.m_82557_(p);
            if (d < best) {
                best = d;
                hit = e;
                at = p;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
