/*
 * Declares the registry entries for the dungeon's blocks, block entity types, two entity types,
 * four particle types and a chunk ticket type, plus two damage-type keys. Every block builds its
 * properties from tissue() and adds only shape, collision, bounce or occlusion changes. Block
 * entity and entity types are built inside suppliers that read the block entries with get(), so
 * the blocks must be registered before those suppliers run. init() adds the mite's attributes, the
 * one step not done by a field initializer.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.Reg;

import java.util.Set;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The dart's own blocks, block entities, mobs, particles, chunk ticket type and damage type keys,
 * registered via {@link Reg}.
 */
public final class BellyContent {
    private BellyContent() {
    }

    /** Viscera: unbreakable, no drops, immovable by pistons, and no mob spawns on it. */
    private static BlockBehaviour.Properties tissue(MapColor color, SoundType sound) {
        // Destroy time -1 makes the block unbreakable, and the very large blast resistance keeps
        // explosions from clearing it.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0f, 3_600_000.0f)
                .noLootTable()
                .sound(sound)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false);
    }

    // --- Blocks ------------------------------------------------------------

    public static final RegistryEntry<Block, BellyTissueBlock> FLESH = Reg.block("belly_flesh",
            BellyTissueBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK));

    /**
     * Same properties as FLESH apart from a red map colour.
     */
    public static final RegistryEntry<Block, BellyTissueBlock> FLESH_PULSE = Reg.block("belly_flesh_pulse",
            BellyTissueBlock::new, () -> tissue(MapColor.COLOR_RED, SoundType.HONEY_BLOCK));

    /**
     * The only tissue given bounce restitution and fall distance reduction, along with a slime
     * sound.
     */
    public static final RegistryEntry<Block, BellyTissueBlock> SPONGE = Reg.block("belly_sponge",
            BellyTissueBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.SLIME_BLOCK)
                    .bounceRestitution(0.35f).fallDistanceReduction(1.0f));

    public static final RegistryEntry<Block, BellyTissueBlock> VILLI = Reg.block("belly_villi",
            BellyTissueBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK));

    public static final RegistryEntry<Block, BellyTissueBlock> GIZZARD = Reg.block("belly_gizzard_wall",
            BellyTissueBlock::new, () -> tissue(MapColor.TERRACOTTA_RED, SoundType.TUFF));

    /**
     * The box is in sixteenths of a block: a 10×10 column, 3 pixels in from each side and full
     * height. noOcclusion keeps faces behind it from being culled, since it does not fill the
     * cube.
     */
    public static final RegistryEntry<Block, BellyTissueBlock> PEDESTAL = Reg.block("belly_pedestal",
            props -> new BellyTissueBlock(props, Block.box(3, 0, 3, 13, 16, 13)),
            () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK).noOcclusion());

    public static final RegistryEntry<Block, BellyPoreBlock> PORE = Reg.block("belly_pore",
            BellyPoreBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK));

    /**
     * noOcclusion here and on other partial or see-through blocks keeps neighbouring faces
     * rendered.
     */
    public static final RegistryEntry<Block, BellyRibBlock> RIB = Reg.block("belly_rib",
            BellyRibBlock::new, () -> tissue(MapColor.QUARTZ, SoundType.BONE_BLOCK).noOcclusion());

    /**
     * noCollision lets entities move through the acid block rather than stand on it.
     */
    public static final RegistryEntry<Block, BellyAcidBlock> ACID = Reg.block("belly_acid",
            BellyAcidBlock::new, () -> tissue(MapColor.COLOR_LIGHT_GREEN, SoundType.WET_SPONGE)
                    .noCollision().noOcclusion());

    public static final RegistryEntry<Block, BellyLilyBlock> LILY = Reg.block("belly_lily",
            BellyLilyBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.LILY_PAD).noOcclusion());

    public static final RegistryEntry<Block, BellyLeverBlock> LEVER = Reg.block("belly_lever",
            BellyLeverBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.BONE_BLOCK)
                    .noCollision().noOcclusion());

    public static final RegistryEntry<Block, BellyHeartBlock> HEART = Reg.block("belly_heart",
            BellyHeartBlock::new, () -> tissue(MapColor.COLOR_RED, SoundType.SLIME_BLOCK).noOcclusion());

    /**
     * dynamicShape stops the game caching this block's collision shape, for a shape that can
     * change.
     */
    public static final RegistryEntry<Block, BellyRollerBlock> ROLLER = Reg.block("belly_roller",
            BellyRollerBlock::new, () -> tissue(MapColor.STONE, SoundType.STONE).dynamicShape().noOcclusion());

    /**
     * Like ACID and LEVER, the exit has no collision, so entities can walk into it.
     */
    public static final RegistryEntry<Block, BellyExitBlock> EXIT = Reg.block("belly_exit",
            BellyExitBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK)
                    .noCollision().noOcclusion());

    public static final RegistryEntry<Block, BellyThroatBlock> THROAT = Reg.block("belly_throat",
            BellyThroatBlock::new, () -> tissue(MapColor.COLOR_PINK, SoundType.HONEY_BLOCK).noOcclusion());

    // --- Block entities ----------------------------------------------------

    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<BellyHeartBlockEntity>> HEART_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "belly_heart",
                    () -> new BlockEntityType<>(BellyHeartBlockEntity::new, Set.of(HEART.get())));

    /**
     * The supplier calls ROLLER.get(), so it must not run before the roller block is registered.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<BellyRollerBlockEntity>> ROLLER_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "belly_roller",
                    () -> new BlockEntityType<>(BellyRollerBlockEntity::new, Set.of(ROLLER.get())));

    /** Both use {@link BellyViewBlockEntity}; they only differ in the block they ride. */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<BellyViewBlockEntity>> EXIT_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "belly_exit",
                    () -> new BlockEntityType<>((p, s) -> new BellyViewBlockEntity(BellyContent.EXIT_ENTITY.get(), p, s), Set.of(EXIT.get())));

    /**
     * Mirrors EXIT_ENTITY: a separate type with the same class, handed its own type so each
     * instance reports the right one.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<BellyViewBlockEntity>> THROAT_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "belly_throat",
                    () -> new BlockEntityType<>((p, s) -> new BellyViewBlockEntity(BellyContent.THROAT_ENTITY.get(), p, s), Set.of(THROAT.get())));

    // --- Mobs --------------------------------------------------------------

    public static final RegistryEntry<EntityType<?>, EntityType<BellyMite>> MITE = Reg.keyed(
            Registries.ENTITY_TYPE, "belly_mite", key -> EntityType.Builder
                    .of(BellyMite::new, MobCategory.MONSTER)
                    .noLootTable()
                    .sized(0.6f, 0.45f)
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .build(key));

    /**
     * noSummon keeps it out of /summon, and updateInterval 40 sends position updates every 40
     * ticks rather than every tick. Unlike MITE, it gets no attributes in init().
     */
    public static final RegistryEntry<EntityType<?>, EntityType<BellyHeartHitbox>> HEART_HITBOX = Reg.keyed(
            Registries.ENTITY_TYPE, "belly_heart_hitbox", key -> EntityType.Builder
                    .of(BellyHeartHitbox::new, MobCategory.MISC)
                    .noLootTable()
                    .noSummon()
                    .fireImmune()
                    .sized(0.8f, 0.9f)
                    .clientTrackingRange(8)
                    .updateInterval(40)
                    .build(key));

    // --- Particles ---------------------------------------------------------

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> KEY_SPARK =
            FwipParticles.simple("belly_key_spark");
    /**
     * Plain particle types with no extra parameters, each made through the shared FwipParticles
     * helper under its own id.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BREATH =
            FwipParticles.simple("belly_breath");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> ACID_BUBBLE =
            FwipParticles.simple("belly_acid_bubble");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PUFF =
            FwipParticles.simple("belly_puff");

    // --- Registries & types ------------------------------------------------

    public static final RegistryEntry<net.minecraft.server.level.TicketType, net.minecraft.server.level.TicketType> HOST_TICKET =
            Reg.of(Registries.TICKET_TYPE, "dungeon_belly",
                    () -> new net.minecraft.server.level.TicketType(40L, 14));

    /**
     * Only keys are made here: damage types form a data-driven registry, so the entries with these
     * ids come from data files.
     */
    public static final ResourceKey<DamageType> HEARTBEAT =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("heartbeat"));
    public static final ResourceKey<DamageType> ACID_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("belly_acid"));

    /**
     * Run after the fields above exist, since it hands over the MITE entry with the mite's
     * attribute builder.
     */
    static void init() {
        FwipRegistry.INSTANCE.registerAttributes(MITE, BellyMite::createAttributes);
    }
}
