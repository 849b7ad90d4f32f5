/*
 * Answers platform permission and teleport questions by posting NeoForge events through OwnEvents
 * and reading whether a listener cancelled them. Break and place checks return true only when the
 * posted event comes back uncancelled, and the place check posts a subclass that reports the
 * intended state. The chorus teleport hook returns the event's target or null on cancellation, and
 * the grief check delegates to NeoForge's event hooks.
 */
package com.milelor.fwip.neoforge.platform;

import com.milelor.fwip.neoforge.OwnEvents;
import com.milelor.fwip.platform.FwipEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

public final class NeoForgeFwipEvents implements FwipEvents {

	@Override
	public boolean canBreakBlock(final ServerLevel level, final BlockPos pos, final BlockState state,
	                             final ServerPlayer player) {
		// Posts a new break event only to read its cancellation; no block is broken here.
		return !OwnEvents.post(new BreakBlockEvent(level, pos, state, player)).isCanceled();
	}

	// Posts a probe place event for the given state; a missing face is treated as placing on top.
	@Override
	public boolean canPlaceBlock(final ServerLevel level, final BlockPos pos, final BlockState newState,
	                             final ServerPlayer player, final @Nullable Direction against) {
		final Direction face = against != null ? against : Direction.UP;
		// The supporting block is the neighbour opposite the face; with the default UP face, a pos
		// of (4, 70, 9) gives (4, 69, 9), the block below.
		final BlockPos againstPos = pos.relative(face.getOpposite());
		// Captures the block currently at pos, before any placement.
		final BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		final PlaceProbe probe =
				new PlaceProbe(snapshot, level.getBlockState(againstPos), player, newState);
		return !OwnEvents.post(probe).isCanceled();
	}

	@Override
	public @Nullable Vec3 fireChorusTeleport(final LivingEntity entity, final Vec3 target) {
		// On a non-server level no event is posted and the requested target is returned unchanged.
		if (!(entity.level() instanceof ServerLevel)) return target;
		final EntityTeleportEvent.ItemConsumption event = OwnEvents.post(new EntityTeleportEvent.ItemConsumption(
				entity, new ItemStack(Items.CHORUS_FRUIT), target.x, target.y, target.z));
		// The returned target is read back from the event, so a listener's change to it is passed
		// on.
		return event.isCanceled() ? null : event.getTarget();
	}

	@Override
	public boolean canMobGrief(final ServerLevel level, final @Nullable Entity entity) {
		// A null entity is passed through to the hook as is.
		return EventHooks.canEntityGrief(level, entity);
	}

	// Both getters report the probed state, whichever one a listener reads.
	private static final class PlaceProbe extends BlockEvent.EntityPlaceEvent {
		/**
		 * Stored so both getters report the state being probed.
		 */
		private final BlockState newState;

		PlaceProbe(final BlockSnapshot snapshot, final BlockState placedAgainst, final Entity entity,
		           final BlockState newState) {
			super(snapshot, placedAgainst, entity);
			this.newState = newState;
		}

		@Override
		public BlockState getPlacedBlock() {
			return newState;
		}

		@Override
		public BlockState getState() {
			return newState;
		}
	}
}
