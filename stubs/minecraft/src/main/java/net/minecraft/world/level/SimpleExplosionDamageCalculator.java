// Stand-in for Minecraft's SimpleExplosionDamageCalculator: only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A calculator built from plain settings: whether blocks break, entities are hurt, knockback, immune blocks. */
public class SimpleExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final boolean explodesBlocks;
    private final boolean damagesEntities;
    private final Optional<Float> knockbackMultiplier;
    private final Optional<HolderSet<Block>> immuneBlocks;

    public SimpleExplosionDamageCalculator(boolean explodesBlocks, boolean damagesEntities,
            Optional<Float> knockbackMultiplier, Optional<HolderSet<Block>> immuneBlocks) {
        this.explodesBlocks = explodesBlocks;
        this.damagesEntities = damagesEntities;
        this.knockbackMultiplier = knockbackMultiplier;
        this.immuneBlocks = immuneBlocks;
    }

    @Override
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos,
            BlockState state, FluidState fluid) {
        // Blocks outside the immune set fall back to their normal resistance here, while in
        // Minecraft, once an immune set is given, other blocks get no resistance at all.
        if (immuneBlocks.isPresent() && immuneBlocks.get().contains(state.getBlock().builtInRegistryHolder())) {
            return Optional.of(3600000.0F);
        }
        return super.getBlockExplosionResistance(explosion, level, pos, state, fluid);
    }

    @Override
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return explodesBlocks;
    }

    @Override
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return damagesEntities;
    }

    @Override
    public float getKnockbackMultiplier(Entity entity) {
        return knockbackMultiplier.orElse(1.0F);
    }
}
