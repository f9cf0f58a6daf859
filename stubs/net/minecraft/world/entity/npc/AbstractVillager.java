// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager: only the members VECTOR HUD calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AbstractVillager extends PathfinderMob {
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}
