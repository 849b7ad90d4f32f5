// Stand-in for Minecraft's LootContextParams: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The named values a loot roll may be given. */
public final class LootContextParams {
    /**
     * Only these nine parameters exist here, unlike Minecraft, which defines more, such as
     * last_damage_player.
     */
    public static final Param<Entity> THIS_ENTITY = new Param<>("this_entity");
    public static final Param<Vec3> ORIGIN = new Param<>("origin");
    public static final Param<DamageSource> DAMAGE_SOURCE = new Param<>("damage_source");
    public static final Param<Entity> ATTACKING_ENTITY = new Param<>("attacking_entity");
    public static final Param<Entity> DIRECT_ATTACKING_ENTITY = new Param<>("direct_attacking_entity");
    public static final Param<BlockState> BLOCK_STATE = new Param<>("block_state");
    public static final Param<BlockEntity> BLOCK_ENTITY = new Param<>("block_entity");
    public static final Param<ItemStack> TOOL = new Param<>("tool");
    public static final Param<Float> EXPLOSION_RADIUS = new Param<>("explosion_radius");

    private LootContextParams() {
    }

    /** One named, typed parameter. */
    public record Param<T>(String name) {
    }
}
