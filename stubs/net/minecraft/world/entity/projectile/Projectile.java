// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: only the members VECTOR HUD calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    public Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** getOwner */
    public Entity m_19749_() { return owner; }
    public Entity getOwner() { return m_19749_(); }
}
