// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper: only the members VECTOR HUD calls.
// Its tick swells it as the game's does: toward the fuse while a player it would attack is within 3 blocks, back
// down otherwise; at the fuse it bursts and is gone (the blast itself is not played).
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    /** Fuse ticks this tick and the last (0..maxSwell) and where they go: -1 idle, 1 hissing. */
    public int swell, oldSwell, maxSwell = 30;
    public int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    /** getSwelling(float) */
    public float m_32320_(float t) { return Mth.m_14179_(t, oldSwell, swell) / (maxSwell - 2); }
    /** getSwellDir */
    public int getSwellDir() { return swellDir; }

    @Override public void m_8119_() {
        if (m_6084_()) {
            oldSwell = swell;
            boolean near = level.m_6907_().stream().anyMatch(p -> !p.m_7500_() && !p.m_5833_() && m_20280_(p) < 9.0);
            swellDir = near ? 1 : -1;
            swell = Mth.m_14045_(swell + swellDir, 0, maxSwell);
            if (swell >= maxSwell) removed = true;
        }
        super.m_8119_();
    }
}
