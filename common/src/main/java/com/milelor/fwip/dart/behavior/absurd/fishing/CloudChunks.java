package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Placing the cloud: finding its centre and filling a square of cloud chunks around it.
 */
public final class CloudChunks {

    /**
     * CloudChunkBlock.puff compares ledger owners against this to decide whether to restore or
     * just remove.
     */
    public static final String OWNER = "fwip:fishing_reality_dart";

    /**
     * Extra ticks the ledger keeps a chunk past its scheduled puff.
     */
    static final int LEDGER_MARGIN = 40;

    private CloudChunks() {
    }

    /**
     * Where to put the cloud: just below an airborne shooter, otherwise where the look ray hits
     * within {@code reach}, or at the ray's end when it hits nothing.
     */
    static BlockPos centre(ServerLevel level, Player shooter, double reach) {
        if (airborne(shooter)) {
            // Only downward speed counts. The spot is two ticks of fall ahead, minus 0.01 so an
            // exact block boundary picks the block below. For example, y = 64.0 and vy = -0.5 give
            // 62.99, which is block 62.
            double vy = Math.min(0, shooter.getDeltaMovement().y);
            return BlockPos.containing(shooter.getX(), shooter.getY() + vy * 2.0 - 0.01, shooter.getZ());
        }
        Vec3 eye = shooter.getEyePosition();
        Vec3 end = eye.add(shooter.getLookAngle().scale(reach));
        // The ray ignores fluids, so it passes through water to the block beyond.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, shooter));
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos at = hit.getBlockPos();
            // Replaceable ground is claimed; otherwise the air on the face of what's hit.
            return level.getBlockState(at).canBeReplaced() ? at : at.relative(hit.getDirection());
        }
        // This may be a spot in mid-air up to reach blocks away.
        return BlockPos.containing(end);
    }

    static boolean airborne(Player p) {
        // Climbing, riding or being in water or lava counts as supported, so those shooters get
        // the look-ray placement.
        return !p.onGround() && !p.isInWater() && !p.isInLava() && !p.onClimbable() && !p.isPassenger();
    }

    /**
     * Fills a {@code size} by {@code size} square at the centre's height with cloud chunks. A chunk
     * goes only where the spot is loaded, inside the build height, air or replaceable, free of
     * fluid, unobstructed and not protected. Each is recorded in the ledger and scheduled to puff
     * after {@code lifetime} ticks. Returns the placed positions.
     */
    static List<BlockPos> place(ServerLevel level, Player shooter, BlockPos centre, int size, int lifetime) {
        List<BlockPos> placed = new ArrayList<>();
        BlockState cloud = FishingContent.CLOUD_CHUNK.get().defaultBlockState();
        // Odd sizes centre exactly: size 5 gives offsets -2..2. Even sizes add the extra row on
        // the positive side: size 4 gives -1..2. A size of 0 or less places nothing.
        int lo = -((size - 1) / 2);
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                BlockPos p = centre.offset(lo + i, 0, lo + j);
                if (!level.isLoaded(p) || level.isOutsideBuildHeight(p)) {
                    continue;
                }
                BlockState here = level.getBlockState(p);
                // The fluid check also rules out waterlogged or flowing-fluid spots that are
                // otherwise replaceable.
                if ((here.isAir() || here.canBeReplaced()) && level.getFluidState(p).isEmpty()) {
                    // isUnobstructed checks for entities standing in the spot
                    if (level.isUnobstructed(cloud, p, CollisionContext.empty())
                            && Protection.canPlace(level, p, cloud, shooter, Direction.UP)
                            && WorldChangeLedger.place(level, p, cloud, OWNER, lifetime + LEDGER_MARGIN, null, Block.UPDATE_ALL)) {
                        // Each chunk puffs away once its lifetime is up.
                        level.scheduleTick(p, cloud.getBlock(), Math.max(1, lifetime));
                        placed.add(p.immutable());
                    }
                }
            }
        }
        // No particles or sound when no chunk could be placed.
        if (!placed.isEmpty()) {
            Vec3 c = Vec3.atCenterOf(centre);
            level.sendParticles(FishingContent.CLOUD_WISP.get(), c.x, c.y, c.z, 20, size * 0.4, 0.25, size * 0.4, 0.02);
            level.playSound(null, c.x, c.y, c.z, FishingSounds.CLOUD_PLACE.get(), SoundSource.BLOCKS, 0.9f, 1f);
        }
        return placed;
    }
}
