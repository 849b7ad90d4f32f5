package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Registry holder and init for the Unfinished Business trials: their entity types,
 * the health-bar data component and the health-bar item.
 *
 * <ul>
 *   <li>every entity type has an empty loot table, and all but the ghost are
 *       {@code .noSave()};</li>
 *   <li>the data component is persistent and network-synchronized.</li>
 * </ul>
 */
public final class AbsurdMeta {
    /**
     * Holder for static registry entries only; never instantiated.
     */
    private AbsurdMeta() {
    }

    // ---------- entity types ----------
    // Every Unfinished Business summon has an empty loot table; all but the ghost are noSave.

    /** A boss's health bar. */
    public static final RegistryEntry<EntityType<?>, EntityType<HealthBarEntity>> HEALTH_BAR =
            Reg.keyed(Registries.ENTITY_TYPE, "health_bar", key ->
                    EntityType.Builder.of(HealthBarEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .noSave()
                            .fireImmune()
                            .sized(2.0f, 0.3125f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(key));

    /** Weather Engine: the organ cloud. */
    public static final RegistryEntry<EntityType<?>, EntityType<OrganCloudEntity>> ORGAN_CLOUD =
            Reg.keyed(Registries.ENTITY_TYPE, "weather_organ_cloud", key ->
                    EntityType.Builder.of(OrganCloudEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .noSave()
                            .fireImmune()
                            .sized(0.9f, 0.55f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(key));

    /** Weather Engine: a mini thundercloud. */
    public static final RegistryEntry<EntityType<?>, EntityType<MiniThundercloudEntity>> MINI_THUNDERCLOUD =
            Reg.keyed(Registries.ENTITY_TYPE, "mini_thundercloud", key ->
                    EntityType.Builder.of(MiniThundercloudEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .noSave()
                            .fireImmune()
                            .sized(1.6f, 0.8f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build(key));

    /** Weather Engine: a mini tornado. */
    public static final RegistryEntry<EntityType<?>, EntityType<MiniTornadoEntity>> MINI_TORNADO =
            Reg.keyed(Registries.ENTITY_TYPE, "mini_tornado", key ->
                    EntityType.Builder.of(MiniTornadoEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .noSave()
                            .fireImmune()
                            .sized(3.0f, 7.0f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build(key));

    /** Unfinished Business, Archery: the ghost that runs the shooting range. */
    public static final RegistryEntry<EntityType<?>, EntityType<UnfinishedGhostEntity>> GHOST =
            Reg.keyed(Registries.ENTITY_TYPE, "unfinished_ghost", key ->
                    EntityType.Builder.of(UnfinishedGhostEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .fireImmune()
                            .sized(0.6f, 1.8f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build(key));

    /** Unfinished Business, Archery: one stationary target of the ghost's range. */
    public static final RegistryEntry<EntityType<?>, EntityType<GhostTargetEntity>> GHOST_TARGET =
            Reg.keyed(Registries.ENTITY_TYPE, "ghost_target", key ->
                    EntityType.Builder.of(GhostTargetEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .noSave()
                            .fireImmune()
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .build(key));

    // ---------- data ----------
    /** The health-bar payload (see {@link HealthBarData}), persistent and network-synchronized. */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<HealthBarData>> HEALTH_BAR_DATA =
            Reg.of(Registries.DATA_COMPONENT_TYPE, "health_bar", () ->
                    DataComponentType.<HealthBarData>builder()
                            .persistent(HealthBarData.CODEC)
                            .networkSynchronized(HealthBarData.STREAM_CODEC)
                            .build());

    /** The health-bar item (see {@link HealthBarItem}): single-stack, uncommon. */
    public static final RegistryEntry<Item, HealthBarItem> HEALTH_BAR_ITEM =
            Reg.item("health_bar", HealthBarItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Wires up the Unfinished Business sounds, particles, ghost attributes and
     * commands, and the Boss Audition tab extras.
     */
    public static void init() {
        // Calling init loads this class, so the registry entries above are created by their field
        // initialisers before any of these steps run.
        MetaSounds.init();
        MetaParticles.init();
        // Only the ghost gets an attribute set, and it uses the plain living-entity defaults with
        // nothing added.
        FwipRegistry.INSTANCE.registerAttributes(GHOST, LivingEntity::createLivingAttributes);
        // The tab extras below are a supplier, so the second-phase check runs each time the tab
        // builds its stacks, not once here.
        MetaCommands.init();
        // The boss kit's trophy rides the Boss Audition tab unless the second phase is enabled.
        FwipTabs.addExtraStacks(DartTypes.BOSS_AUDITION,
                () -> DartBehaviors.isEnabled(DartTypes.SECOND_PHASE)
                        ? java.util.List.<net.minecraft.world.item.ItemStack>of()
                        : java.util.List.of(new net.minecraft.world.item.ItemStack(
                                BossKit.TROPHY_ITEM.get())));
    }
}
