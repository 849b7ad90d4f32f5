// Stand-in for Minecraft's ExplosionDamageCalculator: only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** How a blast treats each block and entity; subclasses change the answers. */
public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos,
            BlockState state, FluidState fluid) {
        return state.isAir() && fluid.isEmpty() ? Optional.empty()
                : Optional.of(state.getBlock().properties().explosionResistance());
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** Damage from the blast for an entity that sees {@code exposure} of it. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
        float diameter = explosion.radius() * 2.0F;
        double dist = Math.sqrt(entity.distanceToSqr(explosion.center())) / diameter;
        double impact = (1.0D - dist) * exposure;
        return (float) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D);
    }
}
