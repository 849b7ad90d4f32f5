package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.world.WorldChangeLedger;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A temporary cloud block. It cushions any fall onto it and puffs away on its scheduled tick,
 * letting the ledger restore whatever was there before.
 */
public final class CloudChunkBlock extends TransparentBlock {

    public CloudChunkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * This scheduled tick is the one set by CloudChunks.place when the chunk was made.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        puff(level, pos, true);
    }

    /**
     * Removes the chunk with a wisp of particles and, optionally, a sound. Chunks recorded by the
     * fishing dart are restored through the ledger; any other cloud chunk simply becomes air.
     */
    static void puff(ServerLevel level, BlockPos pos, boolean sound) {
        level.sendParticles(FishingContent.CLOUD_WISP.get(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.35, 0.3, 0.35, 0.01);
        if (sound) {
            level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, FishingSounds.CLOUD_PUFF.get(), SoundSource.BLOCKS, 0.35f, 0.9f + level.getRandom().nextFloat() * 0.25f);
        }
        // Only entries owned by the fishing dart are restored through the ledger.
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e != null && CloudChunks.OWNER.equals(e.owner())) {
            WorldChangeLedger.restore(level, pos);
        } else if (level.getBlockState(pos).getBlock() instanceof CloudChunkBlock) {
            level.removeBlock(pos, false);
        }
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // Short drops get no wisp. Particles are sent only from the server level.
        if (fallDistance > 1.5 && level instanceof ServerLevel sl) {
            sl.sendParticles(FishingContent.CLOUD_WISP.get(), entity.getX(), pos.getY() + 1.05, entity.getZ(), 4, 0.3, 0.05, 0.3, 0.01);
        }
        // Clouds cushion every fall.
        entity.resetFallDistance();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A recorded chunk expires on the next tick, so the ledger restores what was there.
        if (level instanceof ServerLevel sl && WorldChangeLedger.isRecorded(sl, pos)) {
            // An expiry of 1 lets the ledger restore the previous block on the next tick, not
            // leave air. Unrecorded chunks just break normally.
            WorldChangeLedger.setExpiry(sl, pos, 1);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Explosions that break blocks just puff the chunk away; trigger-only blasts get the default
     * handling.
     */
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> onHit) {
        // Block-breaking blasts remove the chunk silently, with no drops and no sound. Air and
        // trigger-only blasts get the default handling.
        if (!state.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK) {
            puff(level, pos, false);
        } else {
            super.onExplosionHit(state, level, pos, explosion, onHit);
        }
    }
}
