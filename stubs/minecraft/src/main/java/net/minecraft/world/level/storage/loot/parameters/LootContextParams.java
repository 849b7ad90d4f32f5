// Stand-in for Minecraft's LootContextParams: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The named values a loot roll may be given. */
public final class LootContextParams {
    public static final Param<Entity> THIS_ENTITY = new Param<>("this_entity");
    public static final Param<Vec3> ORIGIN = new Param<>("origin");
    public static final Param<DamageSource> DAMAGE_SOURCE = new Param<>("damage_source");
    public static final Param<Entity> ATTACKING_ENTITY = new Param<>("attacking_entity");
    public static final Param<Entity> DIRECT_ATTACKING_ENTITY = new Param<>("direct_attacking_entity");

    private LootContextParams() {
    }

    /** One named, typed parameter. */
    public record Param<T>(String name) {
    }
}
