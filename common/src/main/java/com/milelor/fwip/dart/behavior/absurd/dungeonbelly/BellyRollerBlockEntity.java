package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A toothed roller. The drum turns steadily on its own clock (a pure function of
 * world time and position, so server and client agree), the two opposing teeth
 * 180 degrees apart.
 */
public final class BellyRollerBlockEntity extends BlockEntity {

	/** Distance from the axle to the innermost tooth segment. */
	static final double TOOTH_REACH = 0.625;
	/** Half-thickness of a tooth. */
	static final double TOOTH_HALF = 0.125;

	/**
	 * Shapes snap to whole degrees, so at most 360 are ever built per axis.
	 */
	private static final int STEPS = 360;
	// Cached shapes per axis, indexed by tooth angle in whole degrees.
	private static final VoxelShape[][] SHAPES = new VoxelShape[2][STEPS];

	public BellyRollerBlockEntity(BlockPos pos, BlockState state) {
		super(BellyContent.ROLLER_ENTITY.get(), pos, state);
	}

	/** Degrees the drum has turned. Pure function of time and position. */
	public static float angle(BlockPos pos, double gameTime) {
		// Clamped to at least 20 ticks, so a turn never takes fewer ticks and a zero period cannot
		// divide by zero.
		int period = Math.max(20, DungeonBellyDart.get().rollerPeriod());
		// Per-roller phase so neighbouring rollers turn out of step.
		int phase = Math.floorMod(pos.getX() + pos.getZ() * 3 + pos.getY() * 7, 4) * 90
				+ Math.floorMod(pos.getX() * 13 + pos.getZ() * 5, 3) * 20;
		// Phase is 0-270 in quarter turns plus 0, 20 or 40. For pos (1,0,0) it is 90 + 20 = 110.
		// At gameTime 30 with period 60, the result is 180 + 110 = 290.
		return (float) Mth.positiveModulo(gameTime * 360.0 / period + phase, 360.0);
	}

	/** Adds the block-local boxes of one tooth at the given angle where it sticks out of the block. */
	static void tooth(Direction.Axis axle, double angleDegrees, java.util.List<AABB> out) {
		// Angle 0 points the tooth straight up, and 90 points it along the positive sideways axis.
		double radians = Math.toRadians(angleDegrees);
		double up = Math.cos(radians);
		double along = Math.sin(radians);
		// Segment centres run from 0.625 to 1.125 in steps of 0.125. The 1.126 bound keeps the
		// last step despite rounding in the repeated additions.
		for (double reach = TOOTH_REACH; reach <= 1.126; reach += TOOTH_HALF) {
			double y0 = 0.5 + up * reach - TOOTH_HALF;
			double y1 = 0.5 + up * reach + TOOTH_HALF;
			double s0 = 0.5 + along * reach - TOOTH_HALF;
			double s1 = 0.5 + along * reach + TOOTH_HALF;
			if (y0 >= 0.0 && y1 <= 1.0 && s0 >= 0.0 && s1 <= 1.0) {
				continue; // Segment lies inside the full block; no extra box needed.
			}
			// An X axle spans the tooth across x and sweeps it in y-z. Any other axle spans z and
			// sweeps it in x-y.
			out.add(axle == Direction.Axis.X ? new AABB(0, y0, s0, 1, y1, s1) : new AABB(s0, y0, 0, s1, y1, 1));
		}
	}

	static VoxelShape shape(Direction.Axis axle, float angle) {
		// Rounds first and then wraps, so 359.6 becomes step 0.
		int step = Math.floorMod(Math.round(angle), STEPS);
		int axis = axle == Direction.Axis.X ? 0 : 1;
		VoxelShape cached = SHAPES[axis][step];
		if (cached == null) {
			List<AABB> parts = new ArrayList<>();
			tooth(axle, step, parts);
			tooth(axle, step + 180, parts);
			VoxelShape shape = Shapes.block();
			for (AABB part : parts) {
				shape = Shapes.or(shape, Shapes.create(part));
			}
			SHAPES[axis][step] = cached = shape.optimize();
		}
		return cached;
	}

	static VoxelShape shapeAt(BlockState state, BlockGetter level, BlockPos pos) {
		Level actual = level.getBlockEntity(pos) instanceof BellyRollerBlockEntity be ? be.getLevel() : null;
		if (actual == null) {
			return Shapes.block();
		}
		return shape(state.getValue(BellyRollerBlock.AXIS), angle(pos, actual.getGameTime()));
	}

	static void tick(Level level, BlockPos pos, BlockState state, BellyRollerBlockEntity be) {
		Direction.Axis axle = state.getValue(BellyRollerBlock.AXIS);
		float now = angle(pos, level.getGameTime());
		if (level.isClientSide()) {
			// True when the angle crosses a multiple of 180 since the last tick, so the grind
			// sounds twice per turn.
			if (Math.floor(now / 180.0) != Math.floor(angle(pos, level.getGameTime() - 1) / 180.0)) {
				level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5,
						BellySounds.ROLLER_GRIND.get(), SoundSource.BLOCKS, 0.45F,
						0.85F + level.getRandom().nextFloat() * 0.3F, false);
			}
		}
		// Speed of the outermost tooth segment; caught entities are pushed along the tooth's tangent.
		double omega = Math.toRadians(360.0 / Math.max(20, DungeonBellyDart.get().rollerPeriod()));
		// 1.125 is the outermost segment's radius. A period of 100 gives about 0.063 rad per tick,
		// a tip speed of 0.071 and a push of 0.113.
		double tipSpeed = omega * 1.125;
		java.util.List<AABB> parts = new java.util.ArrayList<>(6);
		for (int t = 0; t < 2; t++) {
			double deg = now + t * 180.0;
			parts.clear();
			tooth(axle, deg, parts);
			if (parts.isEmpty()) {
				continue;
			}
			AABB sweep = parts.get(0);
			for (int i = 1; i < parts.size(); i++) {
				sweep = sweep.minmax(parts.get(i));
			}
			double radians = Math.toRadians(deg);
			Vec3 tangent = axle == Direction.Axis.X
					? new Vec3(0, -Math.sin(radians), Math.cos(radians))
					: new Vec3(Math.cos(radians), -Math.sin(radians), 0);
			List<Entity> caught = level.getEntities((Entity) null, sweep.move(pos),
					e -> e.getPistonPushReaction() != PushReaction.IGNORE
							&& !e.isSpectator() && !e.noPhysics);
			for (Entity e : caught) {
				if (e instanceof Player player && player.getAbilities().flying) {
					continue;
				}
				// Players are pushed only by their own client; the server pushes everything else.
				if (level.isClientSide() ? !(e instanceof Player local) || !local.isLocalPlayer() : e instanceof Player) {
					continue;
				}
				e.move(MoverType.SHULKER_BOX, tangent.scale(Math.max(0.08, tipSpeed * 1.6)).add(0, 0.02, 0));
				e.setDeltaMovement(e.getDeltaMovement().add(tangent.x * 0.12,
						Math.max(0.0, tangent.y) * 0.08, tangent.z * 0.12));
				if (!level.isClientSide()) {
					e.needsSync = true;
				}
			}
		}
	}
}
