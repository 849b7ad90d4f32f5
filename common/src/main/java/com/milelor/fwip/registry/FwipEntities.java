package com.milelor.fwip.registry;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The core entity types. Every dart, whatever its type, is one {@link DartEntity}; the features register their
 * own entities beside their darts.
 */
public final class FwipEntities {

    private FwipEntities() {
    }

    /** Sized like an arrow; the dart type travels in its entity data. */
    public static final RegistryEntry<EntityType<?>, EntityType<DartEntity>> DART = Reg.keyed(
            Registries.ENTITY_TYPE, "dart", key -> EntityType.Builder.<DartEntity>of(DartEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.5F, 0.5F).eyeHeight(0.13F)
                    .clientTrackingRange(4).updateInterval(20).build(key));

    /**
     * Empty: calling it loads the class, registering DART.
     */
    public static void init() {
    }
}
