// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raider: only the members VECTOR HUD calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Raider extends Monster {
    public Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
}
