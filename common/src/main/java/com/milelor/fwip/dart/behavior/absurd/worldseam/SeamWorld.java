package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers for seam world edits: which blocks a cut may take, which neighbours depend on a removed block,
 * and reading the seam's entries back from the world change ledger.
 */
public final class SeamWorld {

	/** The ledger owner. Every seam edit carries it; {@link #owns} reads it back. */
	public static final String OWNER = "fwip:world_seam_dart";

	static final int QUIET = 18;
	static final int MAX_DEPENDANTS = 48;

	private SeamWorld() {
	}

	/**
	 * Cells a seam cut leaves into: air, liquid blocks and bubble columns.
	 */
	public static boolean isOpenSpace(final BlockState s) {
		return s.isAir() || s.getBlock() instanceof LiquidBlock || s.is(Blocks.BUBBLE_COLUMN);
	}

	/**
	 * Whether a seam cut must leave this cell alone. Bedrock, blocks tagged seam_excluded, anything with a block
	 * entity, unbreakable blocks and cells already in the change ledger are skipped, as are cells the shooter may
	 * not break.
	 */
	public static boolean skipped(final ServerLevel level, final BlockPos pos, final BlockState s,
			@Nullable final Entity shooter) {
		if (s.is(Blocks.BEDROCK) || s.is(FwipTags.SEAM_EXCLUDED)) return true;
		// Both the state's flag and an entity actually present at pos are checked.
		if (s.hasBlockEntity() || level.getBlockEntity(pos) != null) return true;
		// A negative destroy speed marks blocks that cannot be broken.
		if (s.getDestroySpeed(level, pos) < 0f) return true;
		// A cell already in the ledger is left alone, so its first recorded original is kept.
		if (WorldChangeLedger.isRecorded(level, pos)) return true;
		return !Protection.canBreak(level, pos, shooter);
	}

	/**
	 * Would the block at {@code n} break if the neighbour at {@code removed} went away? A falling block above a free
	 * cell counts, as does a block whose updated shape turns into air or open space, or can no longer survive.
	 */
	static boolean dependsOn(final ServerLevel level, final BlockPos n, final BlockState st,
			final Direction toRemoved, final BlockPos removed) {
		if (SeamWorld.isOpenSpace(st)) return false; // air and liquids never need chasing
		// Gravity only counts when the removed cell lies directly below and is free to fall into.
		if (toRemoved == Direction.DOWN && st.getBlock() instanceof FallingBlock
				&& FallingBlock.isFree(level.getBlockState(removed))) {
			return true; // gravity is a dependency
		}
		// This reads whatever now stands at removed, so the answer means "after removal" only once
		// that cell has been changed.
		final BlockState after = st.updateShape(level, level, n, toRemoved, removed, level.getBlockState(removed), level.getRandom());
		if (after.isAir()) return true;
		// If the update still leaves something other than open space, survival decides; turning
		// into liquid or a bubble column counts as breaking.
		if (!SeamWorld.isOpenSpace(after) || SeamWorld.isOpenSpace(st)) return !after.canSurvive(level, n);
		return true;
	}

	/** Is {@code handle} the seam that last recorded {@code pos}? */
	static boolean owns(final ServerLevel level, final BlockPos pos, final UUID handle) {
		final var e = WorldChangeLedger.entry(level, pos);
		// Only entries with this owner and a present, equal handle count; entries without a handle
		// never match.
		return e != null && SeamWorld.OWNER.equals(e.owner()) && e.handle().isPresent()
				&& e.handle().get().equals(handle);
	}

	static @Nullable BlockState original(final ServerLevel level, final BlockPos pos) {
		final var e = WorldChangeLedger.entry(level, pos);
		// Null when the ledger has no entry for pos.
		return e == null ? null : e.original();
	}
}
