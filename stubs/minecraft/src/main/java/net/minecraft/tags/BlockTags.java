// Stand-in for Minecraft's BlockTags: only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's BlockTags, which declares many more block tags, this stub holds only the ones
 * below, so any other tag name will not compile against it.
 */
public final class BlockTags {
    private BlockTags() {
    }

    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BLOCKS_WIND_CHARGE_EXPLOSIONS = create("blocks_wind_charge_explosions");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CLIMBABLE = create("climbable");
    public static final TagKey<Block> CONSUMABLE_DOES_NOT_TELEPORT_TO = create("consumable_does_not_teleport_to");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> ENDERMAN_DOES_NOT_TELEPORT_TO = create("enderman_does_not_teleport_to");
    public static final TagKey<Block> ENTITIES_CAN_TELEPORT_TO = create("entities_can_teleport_to");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> MOSS_BLOCKS = create("moss_blocks");
    public static final TagKey<Block> MUD = create("mud");
    public static final TagKey<Block> NYLIUM = create("nylium");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
