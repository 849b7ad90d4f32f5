// Stand-in for Fabric API's FabricDefaultAttributeRegistry: only what this mod calls.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import org.jspecify.annotations.Nullable;

/** The default attributes of mod entity types. */
public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> ATTRIBUTES =
            new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {}

    /** Kept here, and made the type's default attributes (what its entities are created with). */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        ATTRIBUTES.put(type, builder);
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, builder.build());
    }

    public static AttributeSupplier.@Nullable Builder get(EntityType<? extends LivingEntity> type) {
        return ATTRIBUTES.get(type);
    }
}
