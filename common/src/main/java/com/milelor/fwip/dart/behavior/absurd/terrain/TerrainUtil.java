package com.milelor.fwip.dart.behavior.absurd.terrain;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Shared block and entity helpers for the star dart terrain effects. Blocks are measured by
 * their collision shapes, not as full cubes.
 */
public final class TerrainUtil {
	private TerrainUtil() {
	}

	/** The block is air, a liquid, or otherwise replaceable. */
	public static boolean replaceable(BlockState state) {
		if (state.isAir()) {
			return true;
		}
		if (state.getBlock() instanceof LiquidBlock) {
			return true;
		}
		return state.canBeReplaced();
	}

	/** The block has a collision surface near its upper face. */
	public static boolean solidTop(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		VoxelShape shape = state.getCollisionShape(level, pos);
		// A top at or above 0.99 counts, so a full block does and a bottom slab at 0.5 does not.
		return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.99;
	}

	/** The block's collision shape rises more than half a block. */
	public static boolean blocksMovement(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		VoxelShape shape = state.getCollisionShape(level, pos);
		// Strictly above half, so a bottom slab at exactly 0.5 does not block.
		return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.5;
	}

	/** The other half of a two high block, or {@code null} for a single high one. */
	public static @Nullable BlockPos otherHalf(BlockState state, BlockPos pos) {
		if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
			return null;
		}
		return switch (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
			case LOWER -> pos.above();
			case UPPER -> pos.below();
		};
	}

	/**
	 * Lifts entities inside the collision box of the block at {@code pos} onto its top, where
	 * there is room. {@code except} is left alone.
	 */
	public static void unstick(ServerLevel level, BlockPos pos, @Nullable Entity except) {
		BlockState state = level.getBlockState(pos);
		VoxelShape shape = state.getCollisionShape(level, pos);
		if (shape.isEmpty()) {
			return;
		}
		// Uses the bounds of the whole shape, so odd shapes lift entities to their highest point.
		AABB box = shape.bounds().move(pos);
		for (Entity entity : level.getEntities((Entity) null, box,
				e -> e != except && !e.isSpectator() && !e.noPhysics)) {
			double top = box.maxY;
			// The small tolerance skips entities already standing on the top.
			if (entity.getY() >= top - 0.0001) {
				continue;
			}
			AABB lifted = entity.getBoundingBox().move(0, top - entity.getY(), 0);
			// Entities whose lifted box would collide stay where they are.
			if (!level.noCollision(entity, lifted)) {
				continue;
			}
			entity.setPos(entity.getX(), top, entity.getZ());
			// Drops only the downward speed and keeps horizontal motion.
			if (entity.getDeltaMovement().y < 0) {
				entity.setDeltaMovement(entity.getDeltaMovement().multiply(1, 0, 1));
			}
		}
	}

	/**
	 * The level entity behind {@code id}, else the online player with that id. a {@code null} id
	 * resolves to {@code null}.
	 */
	public static @Nullable Entity find(ServerLevel level, @Nullable UUID id) {
		if (id == null) {
			return null;
		}
		Entity entity = level.getEntity(id);
		// Falls back to the player list for a player not found in this level.
		return entity != null ? entity : level.getServer().getPlayerList().getPlayer(id);
	}

	/** The horizontal unit vector a yaw angle faces. */
	public static Vec3 yawDir(float yaw) {
		// Degrees to radians. Yaw 0 faces +Z, and yaw 90 faces -X.
		float radians = yaw * Mth.DEG_TO_RAD;
		return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
	}

	/** The yaw angle facing the horizontal axis of {@code dir}. */
	public static float dirYaw(Vec3 dir) {
		// The inverse of yawDir: (0, 0, 1) gives 0 and (-1, 0, 0) gives 90.
		return (float) (Math.atan2(-dir.x, dir.z) * (180.0 / Math.PI));
	}

	/** The position is loaded and inside the build height. */
	public static boolean isLoaded(Level level, BlockPos pos) {
		return level.isLoaded(pos) && !level.isOutsideBuildHeight(pos);
	}
}
