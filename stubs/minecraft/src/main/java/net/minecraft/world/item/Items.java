// Stand-in for Minecraft's Items: only what this mod calls.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", p -> new AirItem(Blocks.AIR, p), new Item.Properties());
    public static final Item APPLE = register("apple", Item::new, new Item.Properties());
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    public static final Item BAMBOO = register("bamboo", Item::new, new Item.Properties());
    public static final Item BEEF = register("beef", Item::new, new Item.Properties());
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final ProjectileWeaponItem BOW = register("bow", ProjectileWeaponItem::new, new Item.Properties().durability(384));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties());
    public static final BlockItem CAKE = register("cake", p -> new BlockItem(Blocks.CAKE, p), new Item.Properties().stacksTo(1));
    public static final Item CARROT = register("carrot", Item::new, new Item.Properties());
    public static final Item CHORUS_FRUIT = register("chorus_fruit", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final BlockItem COBBLESTONE = register("cobblestone", p -> new BlockItem(Blocks.COBBLESTONE, p), new Item.Properties());
    public static final Item COD = register("cod", Item::new, new Item.Properties());
    public static final Item COOKIE = register("cookie", Item::new, new Item.Properties());
    public static final CrossbowItem CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item DIAMOND_HELMET = register("diamond_helmet", Item::new, new Item.Properties().durability(363));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().durability(1561));
    public static final BlockItem DIRT = register("dirt", p -> new BlockItem(Blocks.DIRT, p), new Item.Properties());
    public static final Item EGG = register("egg", Item::new, new Item.Properties().stacksTo(16));
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432).rarity(Rarity.EPIC));
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final EnderpearlItem ENDER_PEARL = register("ender_pearl", EnderpearlItem::new, new Item.Properties().stacksTo(16));
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final FireworkRocketItem FIREWORK_ROCKET = register("firework_rocket", FireworkRocketItem::new, new Item.Properties());
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Item.Properties());
    public static final Item GLOW_BERRIES = register("glow_berries", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", Item::new, new Item.Properties());
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().craftRemainder(GLASS_BOTTLE).stacksTo(16));
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().durability(250));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, new Item.Properties().durability(240));
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, new Item.Properties());
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item IRON_SHOVEL = register("iron_shovel", Item::new, new Item.Properties().durability(250));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().durability(250));
    public static final Item ITEM_FRAME = register("item_frame", Item::new, new Item.Properties());
    public static final Item LEATHER = register("leather", Item::new, new Item.Properties());
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", Item::new, new Item.Properties().durability(80));
    public static final Item LEATHER_HELMET = register("leather_helmet", Item::new, new Item.Properties().durability(55));
    public static final BlockItem LILY_PAD = register("lily_pad", p -> new BlockItem(Blocks.LILY_PAD, p), new Item.Properties());
    public static final ThrowablePotionItem LINGERING_POTION = register("lingering_potion", ThrowablePotionItem::new, new Item.Properties().stacksTo(1));
    public static final Item MACE = register("mace", Item::new, new Item.Properties().durability(500).rarity(Rarity.EPIC));
    public static final Item MILK_BUCKET = register("milk_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", Item::new, new Item.Properties().durability(407));
    public static final Item POTATO = register("potato", Item::new, new Item.Properties());
    public static final Item POTION = register("potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", Item::new, new Item.Properties());
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", Item::new, new Item.Properties());
    public static final Item PUFFERFISH = register("pufferfish", Item::new, new Item.Properties());
    public static final BlockItem SAND = register("sand", p -> new BlockItem(Blocks.SAND, p), new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", Item::new, new Item.Properties());
    public static final Item SNOWBALL = register("snowball", Item::new, new Item.Properties().stacksTo(16));
    public static final ThrowablePotionItem SPLASH_POTION = register("splash_potion", ThrowablePotionItem::new, new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final BlockItem STONE = register("stone", p -> new BlockItem(Blocks.STONE, p), new Item.Properties());
    public static final Item STRING = register("string", Item::new, new Item.Properties());
    public static final Item SUGAR = register("sugar", Item::new, new Item.Properties());
    public static final Item SUGAR_CANE = register("sugar_cane", Item::new, new Item.Properties());
    public static final Item SWEET_BERRIES = register("sweet_berries", Item::new, new Item.Properties());
    public static final BlockItem TNT = register("tnt", p -> new BlockItem(Blocks.TNT, p), new Item.Properties());
    public static final BlockItem TORCH = register("torch", p -> new BlockItem(Blocks.TORCH, p), new Item.Properties());
    public static final TridentItem TRIDENT = register("trident", TridentItem::new, new Item.Properties().durability(250));
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", Item::new, new Item.Properties());
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", Item::new, new Item.Properties().durability(59));

    private static <T extends Item> T register(String name, Function<Item.Properties, T> factory, Item.Properties p) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        T item = factory.apply(p.setId(key));
        Registry.register(BuiltInRegistries.ITEM, key, item);
        return item;
    }
}
