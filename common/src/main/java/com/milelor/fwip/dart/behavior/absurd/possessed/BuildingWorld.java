package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Moves blocks between the world and a possessed building. Taken and placed
 * cells are recorded in the {@link WorldChangeLedger} under owners derived
 * from {@link #OWNER}.
 */
public final class BuildingWorld {

	public static final String OWNER = "fwip:possessed_building_dart";

	/**
	 * Leaves out the neighbour-update flag, so these writes notify nobody; the batched
	 * notifyRemoved and notifyPlaced calls do that afterwards.
	 */
	static final int QUIET = Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE;

	private BuildingWorld() {
	}

	/** the ledger owner for blocks taken by the dart {@code pet} */
	public static String takeOwner(UUID pet) {
		return OWNER + "/" + pet;
	}

	/** the ledger owner for blocks the dart {@code pet} placed back at home */
	public static String homeOwner(UUID pet) {
		return OWNER + "/home/" + pet;
	}

	/** the dart inside a take or home ledger owner; {@code null} for any other */
	public static @Nullable UUID petOf(String owner) {
		// Take owners look like OWNER/<uuid> and home owners like OWNER/home/<uuid>; both give the
		// same dart.
		if (!owner.startsWith(OWNER + "/"))
			return null;
		var rest = owner.substring(OWNER.length() + 1);
		if (rest.startsWith("home/"))
			rest = rest.substring("home/".length());
		try {
			// A malformed remainder makes fromString throw, which reads as not a dart owner.
			return UUID.fromString(rest);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** whether this is a {@link #homeOwner home} ledger owner */
	public static boolean isHomeOwner(String owner) {
		return owner.startsWith(OWNER + "/home/");
	}

	/**
	 * what is left where a block was taken: water for a waterlogged block,
	 * air otherwise
	 */
	static BlockState leftBehind(BlockState st) {
		// A waterlogged block leaves its water, so taking it does not drain a body of water.
		if (st.hasProperty(BlockStateProperties.WATERLOGGED) && st.getValue(BlockStateProperties.WATERLOGGED))
			return Blocks.WATER.defaultBlockState();
		return Blocks.AIR.defaultBlockState();
	}

	/** the state without its waterlog, if it has one */
	static BlockState dry(BlockState st) {
		return st.hasProperty(BlockStateProperties.WATERLOGGED)
				? st.setValue(BlockStateProperties.WATERLOGGED, false) : st;
	}

	/** snapshot a block entity's full data, or empty */
	static Optional<CompoundTag> saveBlockEntity(ServerLevel level, BlockPos pos) {
		var be = level.getBlockEntity(pos);
		return be == null ? Optional.empty() : Optional.of(be.saveWithFullMetadata(level.registryAccess()));
	}

	static void loadBlockEntity(ServerLevel level, BlockPos pos, BlockState state, CompoundTag tag) {
		var be = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
		if (be != null)
			level.setBlockEntity(be);
	}

	/**
	 * take the house: lift every liftable position into a cell, then tell the
	 * neighbours about the removals
	 */
	static List<BuildingShape.Cell> lift(ServerLevel level, List<BlockPos> positions, UUID pet) {
		var cells = new ArrayList<BuildingShape.Cell>();
		var changed = new ArrayList<BlockPos>();
		var olds = new ArrayList<BlockState>();
		for (var p : positions) {
			var l = liftOne(level, p, pet);
			if (l == null)
				continue;
			cells.add(l.cell());
			changed.add(l.cell().local());
			olds.add(l.original());
		}
		// Neighbours are told once, after every block is gone, so blocks about to be lifted are
		// not broken by updates from half-removed neighbours.
		notifyRemoved(level, changed, olds);
		return cells;
	}

	/** one lifted cell and the state it had in the world */
	record Lifted(BuildingShape.Cell cell, BlockState original) {
	}

	/**
	 * take one block and record it under {@link #takeOwner}. Cells held in the
	 * ledger by another owner are left alone; cells this dart placed at home
	 * may be taken again, leaving their original behind. No neighbour updates
	 * here: {@link #lift} does them.
	 */
	static @Nullable Lifted liftOne(ServerLevel level, BlockPos p, UUID pet) {
		if (!level.isLoaded(p))
			return null;
		var home = homeOwner(pet);
		var e = WorldChangeLedger.entry(level, p);
		var myHome = e != null && home.equals(e.owner());
		// Entries owned by anyone else, including this dart's own take, are never lifted again.
		if (e != null && !myHome)
			return null;
		var st = level.getBlockState(p);
		if (st.isAir() || st.getBlock() instanceof LiquidBlock) {
			// An empty or liquid cell this dart put at home is just handed back to its recorded
			// original.
			if (myHome)
				WorldChangeLedger.restore(level, p, QUIET);
			return null;
		}
		var be = saveBlockEntity(level, p);
		var placeholder = leftBehind(st);
		Optional<CompoundTag> placeholderBe = Optional.empty();
		if (myHome) {
			// leave behind what was there before the house came home
			placeholder = e.original();
			placeholderBe = e.blockEntity();
			WorldChangeLedger.forget(level, p);
		}
		WorldChangeLedger.take(level, p, placeholder, takeOwner(pet), null, QUIET);
		final var ph = placeholder;
		// Loaded after the take has set the placeholder state, so the block entity sits on that
		// state.
		placeholderBe.ifPresent(t -> loadBlockEntity(level, p, ph, t));
		// The cell keeps the dry state and the Lifted keeps the real one: waterlogging comes from
		// where the cell is placed, while removal updates need the block that actually left.
		return new Lifted(new BuildingShape.Cell(p.immutable(), dry(st), be), st);
	}

	/** a queued neighbour notification: a removal when {@code removed} is set, a placement otherwise */
	record Notify(BlockPos pos, @Nullable BlockState removed) {
	}

	/**
	 * drain up to {@code budget} entries of {@code queue}, skipping unloaded
	 * positions; removals are notified before placements
	 */
	static void notify(ServerLevel level, ArrayDeque<Notify> queue, int budget) {
		List<BlockPos> arrived = new ArrayList<>();
		List<BlockPos> left = new ArrayList<>();
		List<BlockState> olds = new ArrayList<>();
		// Every polled entry counts against the budget, and unloaded ones are discarded, not
		// requeued.
		for (int i = 0; i < budget && !queue.isEmpty(); i++) {
			var n = queue.poll();
			if (!level.isLoaded(n.pos()))
				continue;
			if (n.removed() == null)
				arrived.add(n.pos());
			else {
				left.add(n.pos());
				olds.add(n.removed());
			}
		}
		if (!left.isEmpty())
			notifyRemoved(level, left, olds);
		if (!arrived.isEmpty())
			notifyPlaced(level, arrived);
	}

	/** tell the neighbours of each position that its old block has gone */
	static void notifyRemoved(ServerLevel level, List<BlockPos> positions, List<BlockState> olds) {
		for (int i = 0; i < positions.size(); i++) {
			var p = positions.get(i);
			var old = olds.get(i);
			var now = level.getBlockState(p);
			level.updateNeighborsAt(p, old.getBlock());
			old.affectNeighborsAfterRemoval(level, p, false);
			old.updateIndirectNeighbourShapes(level, p, Block.UPDATE_CLIENTS);
			now.updateNeighbourShapes(level, p, Block.UPDATE_CLIENTS);
		}
	}

	/** forget the dart's take ledger entries at {@code home}; the blocks themselves stay */
	static void forgetTaken(ServerLevel level, Collection<BlockPos> home, UUID pet) {
		var owner = takeOwner(pet);
		for (var p : home) {
			var e = WorldChangeLedger.entry(level, p);
			if (e != null && owner.equals(e.owner())) {
				WorldChangeLedger.forget(level, p);
			}
		}
	}

	/** forget one cell's ledger entry only if it is the dart's take */
	static void forgetTakenAt(ServerLevel level, BlockPos p, UUID pet) {
		var e = WorldChangeLedger.entry(level, p);
		if (e != null && takeOwner(pet).equals(e.owner()))
			WorldChangeLedger.forget(level, p);
	}

	/** forget the dart's home ledger entries at {@code home}; the blocks themselves stay */
	static void forgetHome(ServerLevel level, Collection<BlockPos> home, UUID pet) {
		var owner = homeOwner(pet);
		for (var p : home) {
			var e = WorldChangeLedger.entry(level, p);
			if (e != null && owner.equals(e.owner())) {
				WorldChangeLedger.forget(level, p);
			}
		}
	}

	/**
	 * restore every loaded block the dart has taken, lowest first, then notify
	 * the neighbours. Returns the number of blocks put back.
	 */
	static int restoreTaken(ServerLevel level, UUID pet) {
		var owner = takeOwner(pet);
		List<BlockPos> mine = new ArrayList<>();
		for (var e : WorldChangeLedger.entries(level)) {
			if (owner.equals(e.owner())) {
				mine.add(e.pos());
			}
		}
		// Lowest first, so a block that needs support below finds it already restored. Unloaded
		// positions keep their ledger entries for a later call.
		mine.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
		List<BlockPos> done = new ArrayList<>();
		for (var p : mine) {
			if (!level.isLoaded(p))
				continue;
			WorldChangeLedger.restore(level, p, QUIET);
			done.add(p);
		}
		notifyPlaced(level, done);
		return done.size();
	}

	/** a cell's world position at rotation {@code rot} */
	static BlockPos worldPos(BuildingShape shape, int i, BlockPos origin, int rot) {
		return origin.offset(shape.rotated(shape.cell(i).local(), rot));
	}

	/**
	 * may the dart place a block here: loaded, inside the build height, not
	 * held in the ledger by another owner, and air or replaceable
	 */
	static boolean replaceable(ServerLevel level, BlockPos p, UUID pet) {
		if (!level.isLoaded(p) || level.isOutsideBuildHeight(p))
			return false;
		var e = WorldChangeLedger.entry(level, p);
		// A cell held by this dart's own take may be overwritten. Any other owner blocks
		// placement.
		if (e != null && !takeOwner(pet).equals(e.owner()))
			return false;
		var now = level.getBlockState(p);
		return now.isAir() || now.canBeReplaced();
	}

	/**
	 * how cells are placed: HOME records them in the ledger under
	 * {@link #homeOwner}, PERMANENT sets them directly in the world
	 */
	enum Mode { HOME, PERMANENT }

	/**
	 * place every cell in {@link #placeOrder}; cells that cannot be placed are
	 * dropped. Neighbours are told at the end.
	 */
	static List<BlockPos> place(ServerLevel level, BuildingShape shape, BlockPos origin, int rot,
			UUID pet, @Nullable Entity owner, Mode mode) {
		var order = placeOrder(level, shape);
		List<BlockPos> placed = new ArrayList<>();
		for (int i : order) {
			var p = placeOne(level, shape, i, origin, rot, pet, owner, mode);
			if (p != null)
				placed.add(p);
		}
		notifyPlaced(level, placed);
		return placed;
	}

	/** place one cell, or drop it if it cannot be placed; {@code null} means it was dropped */
	static @Nullable BlockPos placeOne(ServerLevel level, BuildingShape shape, int i, BlockPos origin, int rot,
			UUID pet, @Nullable Entity owner, Mode mode) {
		var c = shape.cell(i);
		var p = worldPos(shape, i, origin, rot);
		var target = BuildingShape.worldState(c.state(), rot);
		var now = level.getBlockState(p);
		// a waterloggable block placed into a water source takes the water
		if (target.hasProperty(BlockStateProperties.WATERLOGGED) && now.getFluidState().is(Fluids.WATER)
				&& now.getFluidState().isSource())
			target = target.setValue(BlockStateProperties.WATERLOGGED, true);
		if (!replaceable(level, p, pet) || !Protection.canPlace(level, p, target, owner, Direction.UP)) {
			drop(level, p, target, c.blockEntity());
			return null;
		}
		// Cleared first so the ledger place or direct set starts without an entry at this
		// position.
		if (WorldChangeLedger.entry(level, p) != null) {
			// only ever the dart's own take (checked by replaceable)
			WorldChangeLedger.forget(level, p);
		}
		if (mode == Mode.HOME) {
			WorldChangeLedger.place(level, p, target, homeOwner(pet), -1, null, QUIET);
		} else {
			if (level.getBlockEntity(p) != null)
				level.removeBlockEntity(p);
			level.setBlock(p, target, QUIET);
		}
		final var placedState = target;
		// Loaded with the final, possibly waterlogged, state so the block entity matches what was
		// set.
		c.blockEntity().ifPresent(t -> loadBlockEntity(level, p, placedState, t));
		return p;
	}

	/** place the cells from index {@code from} on, in cell order */
	static List<BlockPos> placeFrom(ServerLevel level, BuildingShape shape, int from, BlockPos origin, int rot,
			UUID pet, @Nullable Entity owner, Mode mode) {
		List<BlockPos> placed = new ArrayList<>();
		// A negative start is treated as 0. This follows cell order, not placeOrder.
		for (int i = Math.max(0, from); i < shape.size(); i++) {
			var p = placeOne(level, shape, i, origin, rot, pet, owner, mode);
			if (p != null)
				placed.add(p);
		}
		notifyPlaced(level, placed);
		return placed;
	}

	/**
	 * the placement order: cells that stand without support first, then those
	 * that need it, each group bottom-up
	 */
	static List<Integer> placeOrder(ServerLevel level, BuildingShape shape) {
		var cache = new HashMap<BlockState, Boolean>();
		List<Integer> free = new ArrayList<>();
		List<Integer> hung = new ArrayList<>();
		for (int i = 0; i < shape.size(); i++) {
			var st = shape.cell(i).state();
			// Survival is judged once per distinct state. A state whose check throws counts as
			// standing on its own.
			boolean needs = cache.computeIfAbsent(st, s -> {
				try {
					return !s.canSurvive(new HouseView(level, pr -> false), BlockPos.ZERO);
				} catch (RuntimeException e) {
					return false;
				}
			});
			(needs ? hung : free).add(i);
		}
		var byY = Comparator.<Integer>comparingInt(i -> shape.cell(i).local().getY());
		// List.sort is stable, so cells at the same height keep their cell order.
		free.sort(byY);
		hung.sort(byY);
		free.addAll(hung);
		return free;
	}

	/** neighbour updates for placed blocks */
	static void notifyPlaced(ServerLevel level, List<BlockPos> placed) {
		// pass 1: update shapes and neighbours around every placed block
		for (var p : placed) {
			var st = level.getBlockState(p);
			st.updateNeighbourShapes(level, p, Block.UPDATE_CLIENTS);
			st.updateIndirectNeighbourShapes(level, p, Block.UPDATE_CLIENTS);
			level.updateNeighborsAt(p, st.getBlock());
		}
		// pass 2: let each placed block react to its neighbours; blocks that
		// cannot stay are broken
		for (var p : placed) {
			var st = level.getBlockState(p);
			if (st.isAir())
				continue;
			var up = Block.updateFromNeighbourShapes(st, level, p);
			if (up != st) {
				if (up.isAir())
					Fwip.LOGGER.debug("[possessed] {} at {} could not stay where the house sat: popped", st, p);
				// UPDATE_ALL here, unlike QUIET, so a block that breaks notifies its neighbours
				// normally.
				Block.updateOrDestroy(st, up, level, p, Block.UPDATE_ALL);
			}
		}
	}

	/** a cell that could not be placed: drop it as items, with its container's contents */
	static void drop(ServerLevel level, BlockPos p, BlockState st, Optional<CompoundTag> tag) {
		Fwip.LOGGER.debug("[possessed] could not place {} at {}: dropped", st, p);
		if (!level.isLoaded(p))
			return;
		var be = tag.map(t -> BlockEntity.loadStatic(p, st, t, level.registryAccess())).orElse(null);
		// The loaded block entity is given the level before its resources are dropped.
		if (be != null)
			be.setLevel(level);
		// A failing drop is swallowed so container contents below still drop.
		try {
			Block.dropResources(st, level, p, be);
		} catch (RuntimeException ignored) {
		}
		// Shulker boxes are left out because their dropped item already carries the contents.
		if (be instanceof Container c && !(st.getBlock() instanceof ShulkerBoxBlock))
			Containers.dropContents(level, p, c);
	}

	/** a hanging entity carried with the building, in shape-local coordinates */
	public record Hanging(Identifier type, CompoundTag data, BlockPos local, Direction facing) {

		public static final Codec<Hanging> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("type").forGetter(Hanging::type),
				CompoundTag.CODEC.fieldOf("data").forGetter(Hanging::data),
				BlockPos.CODEC.fieldOf("local").forGetter(Hanging::local),
				Direction.CODEC.fieldOf("facing").forGetter(Hanging::facing)).apply(i, Hanging::new));
	}

	/**
	 * save and remove every hanging entity around the lifted blocks that no
	 * longer survives where it hangs
	 */
	static List<Hanging> takeDown(ServerLevel level, Collection<BlockPos> lifted,
			Function<BlockPos, BlockPos> toLocal, int rot) {
		List<Hanging> out = new ArrayList<>();
		if (lifted.isEmpty())
			return out;
		AABB box = null;
		for (var p : lifted)
			box = box == null ? new AABB(p) : box.minmax(new AABB(p));
		// Grown by 1.5 so entities hanging on the outer faces of lifted blocks are caught too.
		for (var e : level.getEntitiesOfClass(HangingEntity.class, box.inflate(1.5), Entity::isAlive)) {
			// Entities still attached to a block that stayed are left in place.
			if (e.survives())
				continue; // still attached to a block that stayed
			var o = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			e.saveWithoutId(o);
			// Operator precedence makes this (4 - rot) & 3, the inverse turn: rot 1 gives 3, rot 0
			// gives 0, so the stored facing is in shape-local terms.
			var localFacing = BuildingShape.turn(e.getDirection(), 4 - rot & 3);
			out.add(new Hanging(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), o.buildResult(),
					toLocal.apply(e.getPos()), localFacing));
			e.discard();
		}
		return out;
	}

	/** re-spawn each saved hanging entity at its rotated spot, or drop its item if it cannot hang there */
	static void hangBack(ServerLevel level, List<Hanging> list, BuildingShape shape,
			BlockPos base, int rot) {
		for (var h : list) {
			var type = BuiltInRegistries.ENTITY_TYPE.getValue(h.type());
			var e = EntityType.create(type, TagValueInput.create(
					ProblemReporter.DISCARDING, level.registryAccess(), h.data()), level, EntitySpawnReason.LOAD)
					.orElse(null);
			if (!(e instanceof HangingEntity he))
				continue;
			var want = BuildingShape.turn(h.facing(), rot);
			// At most four quarter turns; if the wanted facing is never reached, the last facing
			// is kept.
			for (int k = 0; k < 4 && he.getDirection() != want; k++)
				he.rotate(Rotation.CLOCKWISE_90);
			var at = base.offset(rotatedAny(shape, h.local(), rot));
			he.setPos(at.getX(), at.getY(), at.getZ());
			// An entity that cannot hang at its new spot is dropped as its item and never added to
			// the level.
			if (!he.survives()) {
				he.dropItem(level, null);
				continue;
			}
			level.addFreshEntity(he);
		}
	}

	static BlockPos rotatedAny(BuildingShape s, BlockPos local, int r) {
		int x = local.getX(), z = local.getZ();
		// Masking with 3 wraps any turn count, so -1 behaves as 3 and 5 as 1. With sx=3, sz=5 and
		// r=1, local (0,y,0) maps to (4,y,0); unrotatedAny with r=1 maps (4,y,0) back to (0,y,0).
		return switch (r & 3) {
			case 1 -> new BlockPos(s.sz() - 1 - z, local.getY(), x);
			case 2 -> new BlockPos(s.sx() - 1 - x, local.getY(), s.sz() - 1 - z);
			case 3 -> new BlockPos(z, local.getY(), s.sx() - 1 - x);
			default -> local;
		};
	}

	static BlockPos unrotatedAny(BuildingShape s, BlockPos o, int r) {
		int ox = o.getX(), oz = o.getZ();
		return switch (r & 3) {
			case 1 -> new BlockPos(oz, o.getY(), s.sz() - 1 - ox);
			case 2 -> new BlockPos(s.sx() - 1 - ox, o.getY(), s.sz() - 1 - oz);
			case 3 -> new BlockPos(s.sx() - 1 - oz, o.getY(), ox);
			default -> o;
		};
	}

}
