// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: only the members VECTOR HUD calls,
// plus the stand-in game's factory: EntityType.create("zombie", level) makes an entity by type name.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;

/**
 * Holds each type's max health and mob type itself, where the game gets them from attributes and
 * the entity class, and makes plain Monster, Raider, Animal and like objects rather than each
 * mob's own class.
 */
public class EntityType<T extends Entity> {
    public final String id;
    public final float width, height, maxHealth;
    public final MobType mobType;
    /** Makes an entity of this type; the game sets PLAYER's (a client player class). */
    public BiFunction<EntityType<T>, Level, T> factory;

    /**
     * Sizes match the game's, but zombie, skeleton, spider and enderman all come out as a plain
     * Monster, without their own class's behaviour.
     */
    public static final EntityType<Monster> ZOMBIE = register("zombie", 0.6F, 1.95F, 20, MobType.f_21641_, Monster::new);
    public static final EntityType<Monster> SKELETON = register("skeleton", 0.6F, 1.99F, 20, MobType.f_21641_, Monster::new);
    public static final EntityType<Monster> SPIDER = register("spider", 1.4F, 0.9F, 16, MobType.f_21642_, Monster::new);
    public static final EntityType<Monster> ENDERMAN = register("enderman", 0.6F, 2.9F, 40, MobType.f_21640_, Monster::new);
    public static final EntityType<Creeper> CREEPER = register("creeper", 0.6F, 1.7F, 20, MobType.f_21640_, Creeper::new);
    public static final EntityType<Raider> PILLAGER = register("pillager", 0.6F, 1.95F, 24, MobType.f_21643_, Raider::new);
    public static final EntityType<Raider> WITCH = register("witch", 0.6F, 1.95F, 26, MobType.f_21640_, Raider::new);
    public static final EntityType<Animal> COW = register("cow", 0.9F, 1.4F, 10, MobType.f_21640_, Animal::new);
    public static final EntityType<Animal> PIG = register("pig", 0.9F, 0.9F, 10, MobType.f_21640_, Animal::new);
    public static final EntityType<Animal> SHEEP = register("sheep", 0.9F, 1.3F, 8, MobType.f_21640_, Animal::new);
    public static final EntityType<TamableAnimal> WOLF = register("wolf", 0.6F, 0.85F, 8, MobType.f_21640_, TamableAnimal::new);
    public static final EntityType<AbstractHorse> HORSE = register("horse", 1.3964844F, 1.6F, 22, MobType.f_21640_, AbstractHorse::new);
    public static final EntityType<AbstractVillager> VILLAGER = register("villager", 0.6F, 1.95F, 20, MobType.f_21640_, AbstractVillager::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", 0.5F, 1.975F, 20, MobType.f_21640_, ArmorStand::new);
    public static final EntityType<Projectile> ARROW = register("arrow", 0.5F, 0.5F, 0, MobType.f_21640_, Projectile::new);
    public static final EntityType<AbstractMinecart> MINECART = register("minecart", 0.98F, 0.7F, 0, MobType.f_21640_, AbstractMinecart::new);
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F, 20, MobType.f_21640_, null);

    private EntityType(String id, float width, float height, float maxHealth, MobType mobType,
                       BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.mobType = mobType;
        // The factory stays settable after this, unlike the game's, which is fixed when the type
        // is built.
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, float w, float h, float maxHealth, MobType mt,
                                                             BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> t = new EntityType<>(id, w, h, maxHealth, mt, factory);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), t);
        return t;
    }

    /** create(Level) */
    public T m_20615_(Level level) { return factory == null ? null : factory.apply(this, level); }

    /** The stand-in game's `mob TYPE ...`: an entity of the named type ("zombie" or "minecraft:zombie"), or null. */
    public static Entity create(String type, Level level) {
        EntityType<?> t = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(type));
        return t == null ? null : t.m_20615_(level);
    }

    /** "armor_stand" → "Armor Stand": the name an entity shows. */
    public String displayName() {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    @Override public String toString() { return "minecraft:" + id; }
}
