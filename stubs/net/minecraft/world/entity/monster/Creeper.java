// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper: only the members VECTOR HUD calls.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    /** Fuse progress 0..1 this tick and the last, set by the stand-in game. */
    public float swell, oldSwell;
    /** -1 idle, 1 hissing */
    public int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    /** getSwelling(float) */
    public float m_32320_(float t) { return Mth.m_14179_(t, oldSwell, swell); }
    /** getSwellDir */
    public int getSwellDir() { return swellDir; }
}
