// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ProjectileWeaponItem: only the members VECTOR HUD calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
}
