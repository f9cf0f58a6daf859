// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items: only the members VECTOR HUD calls,
// plus the items the stand-in game can equip and the ores' block items, registered under "minecraft:<id>".
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Registers only the items listed here, far fewer than the game does, each under the minecraft
 * namespace and built with plain property fields rather than the game's item classes and
 * properties.
 */
public final class Items {
    private Items() {}

    /** AIR */
    public static final Item f_41852_ = register("air", new Item());
    /** ARROW */
    public static final Item f_42412_ = register("arrow", new ArrowItem());
    /** SNOWBALL, EGG, ENDER_PEARL, EXPERIENCE_BOTTLE, SPLASH_POTION, LINGERING_POTION */
    public static final Item f_42452_ = register("snowball", new Item().stack(16));
    public static final Item f_42521_ = register("egg", new Item().stack(16));
    public static final Item f_42584_ = register("ender_pearl", new Item().stack(16));
    public static final Item f_42612_ = register("experience_bottle", new Item());
    public static final Item f_42736_ = register("splash_potion", new Item().stack(1));
    public static final Item f_42739_ = register("lingering_potion", new Item().stack(1));
    /** CLOCK, FIREWORK_ROCKET, ELYTRA */
    public static final Item f_42524_ = register("clock", new Item());
    public static final Item f_42688_ = register("firework_rocket", new Item());
    public static final Item f_42741_ = register("elytra", new Item().durability(432).armor(EquipmentSlot.CHEST, 0));

    static {
        register("spectral_arrow", new ArrowItem());
        register("tipped_arrow", new ArrowItem());
        register("bow", new BowItem().durability(384).use(UseAnim.BOW));
        register("crossbow", new CrossbowItem().durability(465).use(UseAnim.CROSSBOW));
        register("trident", new Item().durability(250).use(UseAnim.SPEAR).attack(9F, 1.1F));
        register("shield", new Item().durability(336).use(UseAnim.BLOCK));
        register("compass", new Item());
        register("totem_of_undying", new Item().stack(1));
        register("bread", new Item().use(UseAnim.EAT));
        register("apple", new Item().use(UseAnim.EAT));
        register("cooked_beef", new Item().use(UseAnim.EAT));
        register("potion", new Item().stack(1).use(UseAnim.DRINK));
        register("stone", new Item());
        register("cobblestone", new Item());
        register("dirt", new Item());
        register("oak_planks", new Item());
        register("torch", new Item());
        // The ores' block items.
        for (String ore : new String[]{"coal_ore", "copper_ore", "iron_ore", "lapis_ore", "gold_ore", "redstone_ore",
                "diamond_ore", "emerald_ore", "deepslate_iron_ore", "deepslate_diamond_ore", "nether_quartz_ore",
                "ancient_debris"}) register(ore, new Item());
        // Armour: durability multiplier and defence per slot (feet, legs, chest, head), as in the game.
        armour("leather", 5, 1, 2, 3, 1);
        armour("chainmail", 15, 1, 4, 5, 2);
        armour("iron", 15, 2, 5, 6, 2);
        armour("golden", 7, 1, 3, 5, 2);
        armour("diamond", 33, 3, 6, 8, 3);
        // No armour toughness or knockback resistance is kept, so these two sets differ only in
        // durability, unlike the game, where netherite has more toughness than diamond and adds
        // knockback resistance.
        armour("netherite", 37, 3, 6, 8, 3);
        register("turtle_helmet", new Item().durability(275).armor(EquipmentSlot.HEAD, 2));
        // Tools: durability, tier, mining speed, the tier's damage bonus, and the axe's damage and speed and the hoe's
        // speed (which differ by tier), so that each kind's attack damage and speed are as the game gives them.
        tools("wooden", 59, 0, 2F, 0F, 7F, 0.8F, 1F);
        tools("stone", 131, 1, 4F, 1F, 9F, 0.8F, 2F);
        tools("iron", 250, 2, 6F, 2F, 9F, 0.9F, 3F);
        tools("golden", 32, 0, 12F, 0F, 7F, 1F, 1F);
        tools("diamond", 1561, 3, 8F, 3F, 9F, 1F, 4F);
        tools("netherite", 2031, 4, 9F, 4F, 10F, 1F, 4F);
    }

    private static void armour(String mat, int mult, int feet, int legs, int chest, int head) {
        register(mat + "_boots", new Item().durability(13 * mult).armor(EquipmentSlot.FEET, feet));
        register(mat + "_leggings", new Item().durability(15 * mult).armor(EquipmentSlot.LEGS, legs));
        register(mat + "_chestplate", new Item().durability(16 * mult).armor(EquipmentSlot.CHEST, chest));
        register(mat + "_helmet", new Item().durability(11 * mult).armor(EquipmentSlot.HEAD, head));
    }

    private static void tools(String mat, int uses, int tier, float speed, float bonus, float axe, float axeSpeed,
                              float hoeSpeed) {
        // The attack values are the totals a held tool gives with the bare hand's 1 and 4
        // included, whereas the game's items carry attribute modifiers added to the player's base
        // damage and speed.
        register(mat + "_pickaxe", new Item().durability(uses).tool("pickaxe", tier, speed).attack(2F + bonus, 1.2F));
        register(mat + "_axe", new Item().durability(uses).tool("axe", tier, speed).attack(axe, axeSpeed));
        register(mat + "_shovel", new Item().durability(uses).tool("shovel", tier, speed).attack(2.5F + bonus, 1F));
        register(mat + "_hoe", new Item().durability(uses).tool("hoe", tier, speed).attack(1F, hoeSpeed));
        register(mat + "_sword", new Item().durability(uses).attack(4F + bonus, 1.6F));
    }

    private static <T extends Item> T register(String id, T item) {
        item.id = id;
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }
}
