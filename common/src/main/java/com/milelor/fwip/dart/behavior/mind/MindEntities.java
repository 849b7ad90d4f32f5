/*
 * Builds two mind-dart entity types, Figment and Scarecrow, each from a builder function that
 * receives its registry key. Once both entries exist, init attaches each type's attribute set.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Entity types of the mind darts: {@link FigmentEntity} (not saved) and
 * {@link ScarecrowEntity}.
 */
public final class MindEntities {
    private MindEntities() {}

    /**
     * Because of noSave, a Figment is never written out with its chunk. Its position is sent every
     * 2 ticks to clients within tracking range 10.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<FigmentEntity>> FIGMENT = Reg.keyed(Registries.ENTITY_TYPE, "figment", key ->
            EntityType.Builder.of(FigmentEntity::new, MobCategory.MISC)
                    .noLootTable().noSave()
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10).updateInterval(2)
                    .build(key));

    /**
     * Scarecrow is saved normally and has a small 0.5 by 0.8 box with eyes at 0.7. Its update
     * interval of 20 ticks is ten times Figment's.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<ScarecrowEntity>> SCARECROW = Reg.keyed(Registries.ENTITY_TYPE, "scarecrow", key ->
            EntityType.Builder.of(ScarecrowEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.5F, 0.8F)
                    .eyeHeight(0.7F)
                    .clientTrackingRange(10).updateInterval(20)
                    .build(key));

    /**
     * MindGroup.initShared calls this after MindParticles.init.
     */
    static void init() {
        FwipRegistry.INSTANCE.registerAttributes(FIGMENT, FigmentEntity::createAttributes);
        FwipRegistry.INSTANCE.registerAttributes(SCARECROW, ScarecrowEntity::createAttributes);
    }
}
