/*
 * Creates the fishing dart's registry entries as static fields: three entity types, a cloud
 * platform block, an edible moon jelly item and four particle types, plus keys for a block tag and
 * a damage type. Loading the class runs every field initializer, so each entry is handed to the
 * registry helpers before any method here runs. The package-private init then adds the two hooks
 * that depend on those entries: attributes for the Lunar Oddity and a creative-tab listing for the
 * moon jelly.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registrations for the fishing reality dart: the line, reality-chunk and
 * Lunar Oddity entities, the cloud chunk block, the moon jelly item, its
 * particles, the fishable tag and the moonlight sting damage type.
 */
public final class FishingContent {

    /**
     * A private constructor blocks instantiation, since the class only holds static entries and
     * the init hook.
     */
    private FishingContent() {
    }

    /**
     * The factory receives the registry key and passes it to build. The line is a 0.25 cube with
     * no loot table, cannot be summoned and ignores fire. It is tracked within 6 chunks and its
     * position is synced every 2 ticks.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<FishingLine>> LINE =
            Reg.keyed(Registries.ENTITY_TYPE, "fishing_line",
                    key -> EntityType.Builder.<FishingLine>of(FishingLine::new, MobCategory.MISC)
                            .noLootTable().noSummon().fireImmune()
                            .sized(0.25F, 0.25F).clientTrackingRange(6).updateInterval(2)
                            .build(key));

    /**
     * Same flags as the line, but in a full 1×1 box. It has the wider tracking range of 8, and
     * updateInterval 1 syncs its position every tick rather than every other tick.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<RealityChunk>> CHUNK =
            Reg.keyed(Registries.ENTITY_TYPE, "reality_chunk",
                    key -> EntityType.Builder.<RealityChunk>of(RealityChunk::new, MobCategory.MISC)
                            .noLootTable().noSummon().fireImmune()
                            .sized(1.0F, 1.0F).clientTrackingRange(8).updateInterval(1)
                            .build(key));

    /**
     * Unlike the line and chunk, the oddity is in the AMBIENT category and leaves out noLootTable,
     * noSummon and fireImmune. It therefore keeps its loot table, can be summoned and takes fire
     * damage. Its eye sits at 0.5 inside a 0.9-tall box.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<LunarOddity>> ODDITY =
            Reg.keyed(Registries.ENTITY_TYPE, "lunar_oddity",
                    key -> EntityType.Builder.<LunarOddity>of(LunarOddity::new, MobCategory.AMBIENT)
                            .sized(0.7F, 0.9F).eyeHeight(0.5F)
                            .clientTrackingRange(8).updateInterval(2)
                            .build(key));

    /**
     * A soft, non-occluding, immovable platform block: no spawns, no
     * suffocation, no view blocking, no loot, and it cancels fall damage.
     */
    public static final RegistryEntry<Block, CloudChunkBlock> CLOUD_CHUNK =
            Reg.block("cloud_chunk", CloudChunkBlock::new,
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.SNOW)
                            .strength(0.2F).sound(SoundType.WOOL)
                            .noOcclusion().fallDistanceReduction(1)
                            .isValidSpawn((s, l, p, t) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)
                            .pushReaction(PushReaction.BLOCK)
                            .noLootTable());

    /** Uncommon, always-edible moon jelly. */
    public static final RegistryEntry<Item, MoonJellyItem> MOON_JELLY =
            Reg.item("moon_jelly", MoonJellyItem::new,
                    () -> new Item.Properties()
                            .food(new FoodProperties.Builder()
                                    .nutrition(2).saturationModifier(0.3F).alwaysEdible().build())
                            .rarity(Rarity.UNCOMMON));

    // ── particles ──
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MOON_SHIMMER = FwipParticles.simple("moon_shimmer");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MOON_GLOW = FwipParticles.simple("moon_glow");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MOON_SPARK = FwipParticles.simple("moon_spark");
    /**
     * Each particle comes from the same simple helper, so none of them carries extra data beyond
     * its type.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> CLOUD_WISP = FwipParticles.simple("cloud_wisp");

    /** Blocks tagged as fishable by the reality dart. */
    public static final TagKey<Block> FISHABLE =
            TagKey.create(Registries.BLOCK, Fwip.id("reality_fishable"));

    /** Damage type for the moonlight sting. */
    public static final ResourceKey<DamageType> MOONLIGHT_STING =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("moonlight_sting"));

    /**
     * Calling this static method first triggers class initialization if it has not already
     * happened, so LINE through MOONLIGHT_STING all exist before ODDITY and MOON_JELLY are read
     * below.
     */
    static void init() {
        // The registry entry itself is passed, together with a method reference to the attribute
        // factory, rather than an attribute set built here.
        FwipRegistry.INSTANCE.registerAttributes(ODDITY, LunarOddity::createAttributes);
        // Moon jelly is listed alongside the fishing reality dart in the creative tab.
        FwipTabs.addExtra(DartTypes.FISHING_REALITY, MOON_JELLY::get);
    }
}
