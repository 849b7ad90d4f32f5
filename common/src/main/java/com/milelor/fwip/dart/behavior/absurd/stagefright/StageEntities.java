package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Entity types of Stage Fright: the show itself ({@link StageEntity}) and the tomatoes the crowd
 * throws ({@link StageTomato}). Neither is saved, summoned by hand or drops loot.
 */
public final class StageEntities {
    private StageEntities() {}

    /**
     * The stage follows its performer; clients track it far out so the venue stays in view.
     * Position syncs every 2 ticks.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<StageEntity>> STAGE =
            Reg.keyed(Registries.ENTITY_TYPE, "stage", key ->
                    EntityType.Builder.<StageEntity>of(StageEntity::new, MobCategory.MISC)
                            .noLootTable().noSave().noSummon().fireImmune()
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(10).updateInterval(2)
                            .build(key));

    /** A thrown tomato: a small projectile that syncs every tick. */
    public static final RegistryEntry<EntityType<?>, EntityType<StageTomato>> TOMATO =
            Reg.keyed(Registries.ENTITY_TYPE, "stage_tomato", key ->
                    EntityType.Builder.<StageTomato>of(StageTomato::new, MobCategory.MISC)
                            .noLootTable().noSave().noSummon()
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(4).updateInterval(1)
                            .build(key));

    /** Calling this loads the class, which registers both types. Called from StageGroup.initShared. */
    static void init() {}
}
