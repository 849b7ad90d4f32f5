// Stand-in for Minecraft's EntityTypeTags: only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Minecraft's EntityTypeTags has far more tags than these four.
 */
public final class EntityTypeTags {
    private EntityTypeTags() {
    }

    public static final TagKey<EntityType<?>> BURN_IN_DAYLIGHT = create("burn_in_daylight");
    public static final TagKey<EntityType<?>> FREEZE_IMMUNE_ENTITY_TYPES = create("freeze_immune_entity_types");
    public static final TagKey<EntityType<?>> FROG_FOOD = create("frog_food");
    public static final TagKey<EntityType<?>> IGNORES_POISON_AND_REGEN = create("ignores_poison_and_regen");

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
    }
}
