// Stand-in for Minecraft's Blocks: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    private static final BlockSetType OAK_SET = new BlockSetType("oak", true,
            sound("block.wooden_door.open"), sound("block.wooden_door.close"));
    private static final BlockSetType IRON_SET = new BlockSetType("iron", false,
            sound("block.iron_door.open"), sound("block.iron_door.close"));

    /**
     * BLOCK_STATE_REGISTRY numbers states in creation order, and this list's order is not
     * Minecraft's, so numeric state ids here do not match the game's.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().noLootTable().replaceable());
    public static final Block STONE = register("stone", Block::new, Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GRASS_BLOCK = register("grass_block", GrassBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(0.65F).sound(SoundType.GRASS));
    public static final Block FARMLAND = register("farmland", Block::new, Properties.of().strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block MYCELIUM = register("mycelium", Block::new, Properties.of().strength(0.6F).sound(SoundType.GRASS));
    public static final Block MUD = register("mud", Block::new, Properties.of().strength(0.5F).sound(SoundType.MUD));
    public static final Block PACKED_MUD = register("packed_mud", Block::new, Properties.of().strength(1.0F, 3.0F).sound(SoundType.PACKED_MUD));
    public static final Block CLAY = register("clay", Block::new, Properties.of().strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", Block::new, Properties.of().strength(55.0F, 1200.0F).sound(SoundType.DEEPSLATE));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable().pushReaction(PushReaction.BLOCK));
    public static final Block BARRIER = register("barrier", Block::new, Properties.of().strength(-1.0F, 3600001.0F).noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops().pushReaction(PushReaction.BLOCK));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", Block::new, Properties.of().strength(-1.0F, 3600000.0F).sound(SoundType.GLASS).noLootTable());
    public static final Block COMMAND_BLOCK = register("command_block", CommandBlock::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final FallingBlock SAND = register("sand", FallingBlock::new, Properties.of().strength(0.5F).sound(SoundType.SAND));
    public static final FallingBlock RED_SAND = register("red_sand", FallingBlock::new, Properties.of().strength(0.5F).sound(SoundType.SAND));
    public static final FallingBlock GRAVEL = register("gravel", FallingBlock::new, Properties.of().strength(0.6F).sound(SoundType.GRAVEL));
    /**
     * In Minecraft the suspicious blocks are brushable blocks that hold loot and turn back into
     * sand or gravel; here they are plain falling blocks.
     */
    public static final FallingBlock SUSPICIOUS_SAND = register("suspicious_sand", FallingBlock::new, Properties.of().strength(0.25F).sound(SoundType.SAND).pushReaction(PushReaction.DESTROY));
    public static final FallingBlock SUSPICIOUS_GRAVEL = register("suspicious_gravel", FallingBlock::new, Properties.of().strength(0.25F).sound(SoundType.GRAVEL).pushReaction(PushReaction.DESTROY));
    public static final Block SANDSTONE = register("sandstone", Block::new, Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block CUT_SANDSTONE = register("cut_sandstone", Block::new, Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Block::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    /**
     * Minecraft's soul sand slows walkers with a 0.4 speed factor; none is set here, so it keeps
     * the default speed.
     */
    public static final Block SOUL_SAND = register("soul_sand", Block::new, Properties.of().strength(0.5F).sound(SoundType.SOUL_SAND));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().strength(0.5F).sound(SoundType.SOUL_SOIL));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(0.5F).requiresCorrectToolForDrops().lightLevel(s -> 3));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_ORE = register("iron_ore", Block::new, Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_BLOCK = register("iron_block", Block::new, Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.IRON).requiresCorrectToolForDrops());
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final Block PRISMARINE = register("prismarine", Block::new, Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Minecraft's ice is slippery (friction 0.98), ticks randomly to melt and leaves water when
     * broken; this entry sets none of that, so it has default friction.
     */
    public static final TransparentBlock ICE = register("ice", TransparentBlock::new, Properties.of().strength(0.5F).sound(SoundType.GLASS).noOcclusion());
    public static final FrostedIceBlock FROSTED_ICE = register("frosted_ice", FrostedIceBlock::new, Properties.of().strength(0.5F).sound(SoundType.GLASS).noOcclusion().noLootTable());
    public static final SnowLayerBlock SNOW = register("snow", SnowLayerBlock::new, Properties.of().strength(0.1F).sound(SoundType.SNOW).replaceable());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(0.2F).sound(SoundType.SNOW).requiresCorrectToolForDrops());
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().strength(0.25F).sound(SoundType.POWDER_SNOW).noCollision());
    /**
     * Minecraft's glass keeps a loot table that drops it under silk touch; noLootTable here means
     * getDrops gives nothing for it with any tool. Minecraft's glass pane is also a pane block
     * that connects to neighbours, unlike this transparent block.
     */
    public static final TransparentBlock GLASS = register("glass", TransparentBlock::new, Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().noLootTable());
    public static final TransparentBlock GLASS_PANE = register("glass_pane", TransparentBlock::new, Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().noLootTable());
    /**
     * Several entries built with Block::new are dedicated classes in Minecraft, so they lack those
     * blocks' states and behaviour: this log has no axis, the fence no connections and the cobweb
     * does not slow entities.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final StairBlock OAK_STAIRS = register("oak_stairs", StairBlock::new, Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final SlabBlock STONE_SLAB = register("stone_slab", SlabBlock::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block OAK_FENCE = register("oak_fence", Block::new, Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava());
    public static final FenceGateBlock OAK_FENCE_GATE = register("oak_fence_gate", FenceGateBlock::new, Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava());
    public static final DoorBlock OAK_DOOR = register("oak_door", p -> new DoorBlock(OAK_SET, p), Properties.of().strength(3.0F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final TrapDoorBlock OAK_TRAPDOOR = register("oak_trapdoor", p -> new TrapDoorBlock(OAK_SET, p), Properties.of().strength(3.0F).sound(SoundType.WOOD).noOcclusion());
    public static final TrapDoorBlock IRON_TRAPDOOR = register("iron_trapdoor", p -> new TrapDoorBlock(IRON_SET, p), Properties.of().strength(5.0F).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops());
    public static final WallSignBlock OAK_WALL_SIGN = register("oak_wall_sign", WallSignBlock::new, Properties.of().strength(1.0F).sound(SoundType.WOOD).noCollision());
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion());
    public static final Block BIRCH_LOG = register("birch_log", Block::new, Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final LeavesBlock BIRCH_LEAVES = register("birch_leaves", LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion());
    public static final VegetationBlock SHORT_GRASS = register("short_grass", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS));
    public static final DoublePlantBlock TALL_GRASS = register("tall_grass", DoublePlantBlock::new, Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS));
    public static final VegetationBlock DANDELION = register("dandelion", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS));
    public static final VegetationBlock POPPY = register("poppy", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS));
    public static final VegetationBlock WITHER_ROSE = register("wither_rose", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS));
    public static final VegetationBlock BROWN_MUSHROOM = register("brown_mushroom", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).lightLevel(s -> 1));
    public static final VegetationBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().sound(SoundType.GRASS));
    public static final CropBlock WHEAT = register("wheat", CropBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.CROP));
    public static final CactusBlock CACTUS = register("cactus", CactusBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.4F).sound(SoundType.WOOL));
    public static final VineBlock VINE = register("vine", VineBlock::new, Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().strength(0.2F).sound(SoundType.VINE));
    public static final LilyPadBlock LILY_PAD = register("lily_pad", LilyPadBlock::new, Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.LILY_PAD).noOcclusion());
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", Block::new, Properties.of().strength(0.7F).sound(SoundType.MUD).noOcclusion());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Block::new, Properties.of().strength(0.7F).sound(SoundType.MUD));
    public static final SpeleothemBlock POINTED_DRIPSTONE = register("pointed_dripstone", SpeleothemBlock::new, Properties.of().noOcclusion().strength(1.5F, 3.0F).dynamicShape());
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision().strength(4.0F).requiresCorrectToolForDrops());
    public static final Block BUBBLE_COLUMN = register("bubble_column", Block::new, Properties.of().noCollision().noLootTable().replaceable().pushReaction(PushReaction.DESTROY));
    public static final LiquidBlock WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().replaceable().noCollision().strength(100.0F).noLootTable().pushReaction(PushReaction.DESTROY));
    public static final LiquidBlock LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().replaceable().noCollision().strength(100.0F).noLootTable().pushReaction(PushReaction.DESTROY).lightLevel(s -> 15));
    public static final BaseFireBlock FIRE = register("fire", BaseFireBlock::new, Properties.of().replaceable().noCollision().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY));
    public static final BaseTorchBlock TORCH = register("torch", BaseTorchBlock::new, Properties.of().noCollision().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY));
    public static final WallTorchBlock WALL_TORCH = register("wall_torch", WallTorchBlock::new, Properties.of().noCollision().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY));
    public static final LanternBlock LANTERN = register("lantern", LanternBlock::new, Properties.of().mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final LightBlock LIGHT = register("light", LightBlock::new, Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollision().lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final RedstoneLampBlock REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, Properties.of().strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> s.getValue(RedstoneLampBlock.LIT) ? 15 : 0));
    public static final LeverBlock LEVER = register("lever", LeverBlock::new, Properties.of().noCollision().strength(0.5F).sound(SoundType.STONE).pushReaction(PushReaction.DESTROY));
    public static final SculkSensorBlock SCULK_SENSOR = register("sculk_sensor", SculkSensorBlock::new, Properties.of().strength(1.5F).lightLevel(s -> 1));
    public static final DispenserBlock DISPENSER = register("dispenser", DispenserBlock::new, Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    /**
     * Minecraft's TNT is its own class that can be lit and primed; as a plain Block here it
     * cannot.
     */
    public static final Block TNT = register("tnt", Block::new, Properties.of().instabreak().sound(SoundType.GRASS).ignitedByLava());
    public static final CakeBlock CAKE = register("cake", CakeBlock::new, Properties.of().strength(0.5F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY));
    public static final Block BELL = register("bell", Block::new, Properties.of().mapColor(MapColor.GOLD).strength(5.0F).sound(SoundType.ANVIL).pushReaction(PushReaction.DESTROY));
    public static final ChestBlock CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final EnderChestBlock ENDER_CHEST = register("ender_chest", EnderChestBlock::new, Properties.of().strength(22.5F, 600.0F).requiresCorrectToolForDrops().lightLevel(s -> 7));
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block LOOM = register("loom", Block::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block STONECUTTER = register("stonecutter", Block::new, Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block ENCHANTING_TABLE = register("enchanting_table", Block::new, Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().lightLevel(s -> 7));
    /**
     * The colour reaches only the registry name: each bed gets the same copied properties and no
     * colour argument. Minecraft passes each bed its colour and gives wool and carpet a per-colour
     * map colour.
     */
    public static final ColorSet<BedBlock> BED = colors("bed", BedBlock::new,
            Properties.of().strength(0.2F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final ColorSet<CarpetBlock> CARPET = colors("carpet", CarpetBlock::new,
            Properties.of().strength(0.1F).sound(SoundType.WOOL).ignitedByLava());
    public static final CopperBlockSet COPPER_BLOCK = copper("copper_block");
    public static final VegetationBlock ALLIUM = register("allium", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    public static final VegetationBlock AZURE_BLUET = register("azure_bluet", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    public static final VegetationBlock CORNFLOWER = register("cornflower", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    public static final VegetationBlock OXEYE_DAISY = register("oxeye_daisy", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    public static final VegetationBlock PINK_PETALS = register("pink_petals", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    public static final VegetationBlock RED_MUSHROOM = register("red_mushroom", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS));
    public static final VegetationBlock CRIMSON_FUNGUS = register("crimson_fungus", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.FUNGUS));
    public static final VegetationBlock FIREFLY_BUSH = register("firefly_bush", VegetationBlock::new, Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).lightLevel(s -> 2));
    public static final MultifaceBlock GLOW_LICHEN = register("glow_lichen", MultifaceBlock::new, Properties.of().replaceable().noCollision().strength(0.2F).sound(SoundType.VINE).lightLevel(s -> 7));
    public static final Block BOOKSHELF = register("bookshelf", Block::new, Properties.of().strength(1.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block BRICKS = register("bricks", Block::new, Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Minecraft's campfire gives light 15 only while lit; here every state emits 15.
     */
    public static final Block CAMPFIRE = register("campfire", Block::new, Properties.of().strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> 15).noOcclusion().ignitedByLava());
    public static final FallingBlock ANVIL = register("anvil", FallingBlock::new, Properties.of().mapColor(MapColor.METAL).strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.ANVIL).pushReaction(PushReaction.BLOCK));
    public static final Block BONE_BLOCK = register("bone_block", Block::new, Properties.of().strength(2.0F).requiresCorrectToolForDrops().sound(SoundType.BONE_BLOCK));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", Block::new, Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY));
    public static final Block HONEY_BLOCK = register("honey_block", Block::new, Properties.of().speedFactor(0.4F).jumpFactor(0.5F).noOcclusion().sound(SoundType.HONEY_BLOCK));
    /**
     * Minecraft's slime block is its own class that bounces and slows walkers; as a plain Block
     * with no restitution set here it neither bounces nor slows.
     */
    public static final Block SLIME_BLOCK = register("slime_block", Block::new, Properties.of().friction(0.8F).sound(SoundType.SLIME_BLOCK).noOcclusion());
    public static final NoteBlock NOTE_BLOCK = register("note_block", NoteBlock::new, Properties.of().sound(SoundType.WOOD).strength(0.8F).ignitedByLava());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().friction(0.98F).strength(0.5F).sound(SoundType.GLASS));
    public static final Block PISTON = register("piston", Block::new, Properties.of().strength(1.5F).pushReaction(PushReaction.BLOCK));
    public static final BaseRailBlock RAIL = register("rail", BaseRailBlock::new, Properties.of().noCollision().strength(0.7F).sound(SoundType.METAL));
    public static final Block SCULK = register("sculk", Block::new, Properties.of().strength(0.2F));
    /**
     * Minecraft's sea pickle glows more with more pickles and not at all when out of water; here
     * every state emits a fixed 6.
     */
    public static final SeaPickleBlock SEA_PICKLE = register("sea_pickle", SeaPickleBlock::new, Properties.of().lightLevel(s -> 6).sound(SoundType.SLIME_BLOCK).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final Block LODESTONE = register("lodestone", Block::new, Properties.of().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.STONE).pushReaction(PushReaction.BLOCK));
    public static final Block LIGHTNING_ROD = register("lightning_rod", Block::new, Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.COPPER).noOcclusion());
    public static final LanternBlock SOUL_LANTERN = register("soul_lantern", LanternBlock::new, Properties.of().mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 10).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final TripWireHookBlock TRIPWIRE_HOOK = register("tripwire_hook", TripWireHookBlock::new, Properties.of().noCollision().sound(SoundType.WOOD).ignitedByLava().pushReaction(PushReaction.DESTROY));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", Block::new, Properties.of().strength(0.3F).lightLevel(s -> 15));
    public static final Block HEAVY_CORE = register("heavy_core", Block::new, Properties.of().sound(SoundType.HEAVY_CORE).strength(10.0F, 1200.0F).pushReaction(PushReaction.NORMAL));
    public static final SlabBlock SMOOTH_STONE_SLAB = register("smooth_stone_slab", SlabBlock::new, Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    public static final Block IRON_CHAIN = register("iron_chain", Block::new, Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.CHAIN).noOcclusion());
    public static final ColorSet<Block> WOOL = colors("wool", Block::new,
            Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava());

    private static SoundEvent sound(String id) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id));
    }

    private static <T extends Block> T register(String name, Function<Properties, T> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        T block = factory.apply(properties.setId(key));
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        return block;
    }

    private static <T extends Block> ColorSet<T> colors(String suffix, Function<Properties, T> factory, Properties base) {
        Map<DyeColor, T> out = new EnumMap<>(DyeColor.class);
        for (DyeColor c : DyeColor.values()) {
            out.put(c, register(c.getName() + "_" + suffix, factory, base.copy()));
        }
        return new ColorSet<>(out);
    }

    private static CopperBlockSet copper(String base) {
        Map<WeatheringCopper.WeatherState, Block> plain = new EnumMap<>(WeatheringCopper.WeatherState.class);
        Map<WeatheringCopper.WeatherState, Block> waxed = new EnumMap<>(WeatheringCopper.WeatherState.class);
        for (WeatheringCopper.WeatherState s : WeatheringCopper.WeatherState.values()) {
            // "copper_block", then "exposed_copper", "weathered_copper", "oxidized_copper" (the stage names drop "_block").
            String name = s == WeatheringCopper.WeatherState.UNAFFECTED ? base
                    : s.name().toLowerCase(java.util.Locale.ROOT) + "_" + base.replace("_block", "");
            Properties p = Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops();
            // In Minecraft the unwaxed stages are weathering blocks that age into the next stage
            // and can be waxed into their waxed twin; here every stage is a plain Block with no
            // ageing or waxing link.
            plain.put(s, register(name, Block::new, p));
            waxed.put(s, register("waxed_" + name, Block::new, p.copy()));
        }
        return new CopperBlockSet(plain, waxed);
    }
}
