// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities: only the members VECTOR HUD calls.
package net.minecraft.world.entity.player;

public class Abilities {
    /** flying (with its Mojang name, set together), mayfly, instabuild */
    public boolean f_35935_, flying;
    public boolean f_35936_;
    public boolean f_35937_;
}
