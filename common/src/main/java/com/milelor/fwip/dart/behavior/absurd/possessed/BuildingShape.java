package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The extracted model of a building: a normalized-origin cell grid of the original
 * {@code BlockState}s + block-entity NBT, with the fast spatial queries every consumer needs.
 *
 * Cells live in a local frame; a rotation turns (X,Z) and the block states, Y is unaffected.
 * Doors pair vertically, using {@link BlockStateProperties#DOUBLE_BLOCK_HALF}.
 *
 * Instances are immutable; {@link #withCells} returns a new instance with cells replaced.
 */
public final class BuildingShape {

	public record Cell(BlockPos local, BlockState state, Optional<CompoundTag> blockEntity) {
		public static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
			BlockPos.CODEC.fieldOf("pos").forGetter(Cell::local),
			BlockState.CODEC.fieldOf("state").forGetter(Cell::state),
			CompoundTag.CODEC.optionalFieldOf("be").forGetter(Cell::blockEntity)
		).apply(i, Cell::new));

		Cell at(BlockPos p) {
			return new Cell(p, state, blockEntity);
		}
	}

	/** Full cell list codec, one record per cell. */
	public static final Codec<List<Cell>> CELLS_CODEC = Cell.CODEC.listOf();

	/*
	 * Compact save form: a palette of distinct BlockStates, cells as a flat int quad
	 * [x,y,z,paletteIdx], and block entities stored separately by cell index.
	 *
	 * toSaved assigns palette indices in cell order; fromSaved reads cell i back from
	 * blocks[i*4 .. i*4+3] and looks its state up in the palette.
	 */
	private record SavedBe(int cell, CompoundTag tag) {
		static final Codec<SavedBe> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.fieldOf("i").forGetter(SavedBe::cell),
			CompoundTag.CODEC.fieldOf("t").forGetter(SavedBe::tag)
		).apply(i, SavedBe::new));
	}

	private record Saved(List<BlockState> palette, int[] blocks, List<SavedBe> blockEntities) {
		static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
			BlockState.CODEC.listOf().fieldOf("palette").forGetter(Saved::palette),
			Codec.INT_STREAM.xmap(s -> s.toArray(), java.util.Arrays::stream).fieldOf("blocks").forGetter(Saved::blocks),
			SavedBe.CODEC.listOf().optionalFieldOf("be", List.of()).forGetter(Saved::blockEntities)
		).apply(i, Saved::new));
	}

	/** Cell list codec using the compact palette+flat-int form. */
	public static final Codec<List<Cell>> SAVE_CODEC = Saved.CODEC.xmap(BuildingShape::fromSaved, BuildingShape::toSaved);

	public static final BuildingShape EMPTY = new BuildingShape(List.of());

	private static final long DENSE_LIMIT = 4L << 20; // dense occupancy grid up to 4.19M cells, else sparse

	private final List<Cell> cells;
	private final int sx, sy, sz;
	// occupancy: EXACTLY ONE of these is non-null — the dense grid OR the sparse map
	// (overflow). Never both; over DENSE_LIMIT the dense path is never even allocated.
	// Dense holds v+1 per cell (so 0 means "air"); the sparse map's absent-key default is -1.
	private final int @Nullable [] grid;                  // grid[index] = cellIndex + 1, 0 = air
	private final @Nullable Long2IntOpenHashMap sparse;   // packed local pos -> cellIndex
	// column bases and tops per [x][z] (-1 where empty)
	private final int[] baseY, topY;
	private final int minBaseY; // lowest column base

	private BuildingShape(List<Cell> normalized) {
		this.cells = List.copyOf(normalized);
		int mx = 0, my = 0, mz = 0;
		for (var c : cells) {
			mx = Math.max(mx, c.local().getX() + 1);
			my = Math.max(my, c.local().getY() + 1);
			mz = Math.max(mz, c.local().getZ() + 1);
		}
		this.sx = mx;
		this.sy = my;
		this.sz = mz;
		final long volume = (long) sx * sy * sz; // may exceed int range
		if (volume <= DENSE_LIMIT) {
			this.grid = new int[(int) Math.max(1, volume)];
			this.sparse = null;
		} else {
			this.grid = null;
			this.sparse = new Long2IntOpenHashMap(cells.size());
			this.sparse.defaultReturnValue(-1);
		}
		this.baseY = new int[Math.max(1, sx * sz)];
		this.topY = new int[Math.max(1, sx * sz)];
		java.util.Arrays.fill(baseY, -1);
		java.util.Arrays.fill(topY, -1);
		for (int i = 0; i < cells.size(); i++) {
			var p = cells.get(i).local();
			if (grid != null) grid[index(p.getX(), p.getY(), p.getZ())] = i + 1;
			else sparse.put(BlockPos.asLong(p.getX(), p.getY(), p.getZ()), i);
			int col = p.getX() + p.getZ() * sx;
			if (baseY[col] < 0 || p.getY() < baseY[col]) baseY[col] = p.getY();
			if (p.getY() > topY[col]) topY[col] = p.getY();
		}
		int mb = Integer.MAX_VALUE;
		for (int v : baseY) if (v >= 0) mb = Math.min(mb, v);
		this.minBaseY = mb == Integer.MAX_VALUE ? 0 : mb;
	}

	/** Normalize to min-corner origin by subtracting the bounding-box minimum. */
	public static BuildingShape of(List<Cell> anyFrame) {
		if (anyFrame.isEmpty()) return EMPTY;
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
		for (var c : anyFrame) {
			x0 = Math.min(x0, c.local().getX());
			y0 = Math.min(y0, c.local().getY());
			z0 = Math.min(z0, c.local().getZ());
		}
		List<Cell> out = new ArrayList<>(anyFrame.size());
		for (var c : anyFrame)
			out.add(c.at(c.local().offset(-x0, -y0, -z0)));
		return new BuildingShape(out);
	}

	/** The min corner of an (unnormalized) cell list. */
	public static BlockPos minCorner(List<Cell> anyFrame) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
		for (var c : anyFrame) {
			x0 = Math.min(x0, c.local().getX());
			y0 = Math.min(y0, c.local().getY());
			z0 = Math.min(z0, c.local().getZ());
		}
		return anyFrame.isEmpty() ? BlockPos.ZERO : new BlockPos(x0, y0, z0);
	}

	// Layer-major flat index into the sx*sy*sz grid in the LOCAL frame — NOT a rotational transform.
	private int index(int x, int y, int z) {
		return (y * sz + z) * sx + x;
	}

	public List<Cell> cells() {
		return cells;
	}

	public int size() {
		return cells.size();
	}

	public boolean isEmpty() {
		return cells.isEmpty();
	}

	public Cell cell(int i) {
		return cells.get(i);
	}

	public int sx() {
		return sx;
	}

	public int sy() {
		return sy;
	}

	public int sz() {
		return sz;
	}

	/** Cell index at an ORIGIN-LOCAL position, -1 = air. */
	public int at(int x, int y, int z) {
		if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return -1;
		return grid != null
			? grid[index(x, y, z)] - 1 // dense: 0 = air
			: sparse.get(BlockPos.asLong(x, y, z)); // sparse: absent key defaults to -1
	}

	public int at(BlockPos p) {
		return at(p.getX(), p.getY(), p.getZ());
	}

	/** Column base Y at local (x,z), -1 if the column is empty. */
	public int baseY(int x, int z) {
		if (x < 0 || z < 0 || x >= sx || z >= sz) return -1;
		return baseY[x + z * sx];
	}

	/** Column top Y at local (x,z), -1 if the column is empty. */
	public int topY(int x, int z) {
		if (x < 0 || z < 0 || x >= sx || z >= sz) return -1;
		return topY[x + z * sx];
	}

	public int minBaseY() {
		return minBaseY;
	}

	/** Every face-neighbor of the cell is occupied. */
	public boolean enclosed(int i) {
		var p = cells.get(i).local();
		for (var d : Direction.values())
			if (at(p.getX() + d.getStepX(),
				p.getY() + d.getStepY(),
				p.getZ() + d.getStepZ()) < 0)
				return false;
		return true;
	}

	// ---- rotation: map LOCAL shape coordinates to WORLD. Rot N = rotate by N*90 about +Y ----

	public static Rotation rotation(int r) {
		return Rotation.values()[r & 3];
	}

	/** Rotated extents: 90/270 swap x and z. */
	public int rsx(int r) {
		return (r & 1) == 0 ? sx : sz;
	}

	public int rsz(int r) {
		return (r & 1) == 0 ? sz : sx;
	}

	/** Local cell position -> ORIGIN-LOCAL rotated position (add world min corner separately). */
	public BlockPos rotated(BlockPos local, int r) {
		int x = local.getX(), z = local.getZ();
		return switch (r & 3) {
			case 1 -> new BlockPos(sz - 1 - z, local.getY(), x);
			case 2 -> new BlockPos(sx - 1 - x, local.getY(), sz - 1 - z);
			case 3 -> new BlockPos(z, local.getY(), sx - 1 - x);
			default -> local;
		};
	}

	/** Inverse of {@link #rotated}: origin-local rotated position -> local shape position. */
	public BlockPos unrotated(BlockPos o, int r) {
		int ox = o.getX(), oz = o.getZ();
		return switch (r & 3) {
			case 1 -> new BlockPos(oz, o.getY(), sz - 1 - ox);
			case 2 -> new BlockPos(sx - 1 - ox, o.getY(), sz - 1 - oz);
			case 3 -> new BlockPos(sx - 1 - oz, o.getY(), ox);
			default -> o;
		};
	}

	/** Continuous counterpart of {@link #unrotated}: local X/Z of a rotated-frame position (px, pz). */
	public double localX(double px, double pz, int r) {
		return switch (r & 3) {
			case 1 -> pz;
			case 2 -> sx - px;
			case 3 -> sx - pz;
			default -> px;
		};
	}

	public double localZ(double px, double pz, int r) {
		return switch (r & 3) {
			case 1 -> sz - px;
			case 2 -> sz - pz;
			case 3 -> px;
			default -> pz;
		};
	}

	/** A horizontal direction turned the same way the blocks turn (CW per +90). */
	public static Direction turn(Direction d, int r) {
		if (d.getAxis().isVertical()) return d;
		var out = d;
		for (int i = 0; i < (r & 3); i++) out = out.getClockWise();
		return out;
	}

	/** Rotate a stored LOCAL BlockState to the world facing. Identity at 0. */
	public static BlockState worldState(BlockState local, int r) {
		return (r & 3) == 0 ? local : local.rotate(rotation(r));
	}

	// ---- door pairing: they're two vertically-adjacent cells, property-based, no table ----

	public static boolean isDoor(BlockState s) {
		return s.getBlock() instanceof DoorBlock;
	}

	public static boolean isDoorLower(BlockState s) {
		return isDoor(s) && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
	}

	/** The paired door cell (the other vertical half at the same x/z), or -1. */
	public int doorPartner(int i) {
		if (i < 0 || i >= cells.size()) return -1;
		var c = cells.get(i);
		if (!isDoor(c.state())) return -1;
		boolean lower = isDoorLower(c.state());
		var p = c.local().above(lower ? 1 : -1);
		int j = at(p);
		return j >= 0 && isDoor(cells.get(j).state()) ? j : -1;
	}

	// ---- semantic-ish probes the possessions consume ----

	public static boolean isWindow(BlockState s) {
		// Any block whose registry path contains "glass", panes included.
		var path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
		return path.contains("glass");
	}

	/** Top-exposed = y is the column top (cheap topY compare, no 6-neighbor loop). */
	public boolean isTopExposed(int i) {
		var p = cells.get(i).local();
		return p.getY() == topY(p.getX(), p.getZ());
	}

	/** Chimney cells: tagged as chimneys, top-exposed, no neighboring column reaches higher,
	 * with an occupied cell below. */
	public List<Integer> chimneys() {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			var c = cells.get(i);
			if (c.state().is(PossessedTags.CHIMNEYS) && isTopExposed(i)) {
				var p = c.local();
				boolean highest = true;
				for (int dx = -1; dx <= 1 && highest; dx++)
					for (int dz = -1; dz <= 1; dz++)
						if ((dx != 0 || dz != 0)
							&& topY(p.getX() + dx, p.getZ() + dz) > p.getY()) {
							highest = false;
							break;
						}
				boolean pokesUp = p.getY() > 0 && at(p.below()) >= 0;
				if (highest && pokesUp) out.add(i);
			}
		}
		return out;
	}

	/** Waggable cells: structural surface blocks above the lowest base row. */
	public List<Integer> waggable() {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			var s = cells.get(i).state();
			boolean shapeOk = s.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
				|| s.getBlock() instanceof net.minecraft.world.level.block.StairBlock
				|| s.getBlock() instanceof net.minecraft.world.level.block.SlabBlock;
			if (isTopExposed(i) && !isDoor(s) && !s.isAir() && shapeOk
				&& cells.get(i).local().getY() >= minBaseY + 1)
				out.add(i);
		}
		return out;
	}

	/** Local-frame bounds of the whole shape. */
	public AABB localBounds() {
		return new AABB(0, 0, 0, sx, sy, sz);
	}

	// ---- the ONLY mutator, always producing a new instance ----

	/** A copy with the given cells replaced (same positions, new state/BE). */
	public BuildingShape withCells(java.util.Map<Integer, Cell> changed) {
		if (changed.isEmpty()) return this;
		var out = new ArrayList<>(cells);
		changed.forEach((i, c) -> out.set(i, c.at(cells.get(i).local())));
		return new BuildingShape(out);
	}

	// ---- byte encoding ----

	/** Zlib over a compact varint stream (cell count, then coords + BlockState registry id per
	 * cell). Block entities are not included. Inverse: {@link #decodeBytes}. */
	public byte[] encodeBytes() {
		var out = new ByteArrayOutputStream(cells.size() * 5 + 8);
		varint(out, cells.size());
		for (var c : cells) {
			varint(out, c.local().getX());
			varint(out, c.local().getY());
			varint(out, c.local().getZ());
			varint(out, Block.BLOCK_STATE_REGISTRY.getId(c.state()));
		}
		return compress(out.toByteArray());
	}

	public static BuildingShape decodeBytes(byte @Nullable [] packed) {
		if (packed == null || packed.length == 0) return EMPTY;
		try {
			final byte[] b = decompress(packed);
			final int[] at = { 0 };
			final int n = readVarint(b, at);
			final List<Cell> cells = new ArrayList<>(Math.min(n, 1 << 20));
			for (int i = 0; i < n; i++) {
				int x = readVarint(b, at), y = readVarint(b, at), z = readVarint(b, at);
				int id = readVarint(b, at);
				final BlockState st = Block.BLOCK_STATE_REGISTRY.byId(id);
				cells.add(new Cell(new BlockPos(x, y, z),
					st == null ? Blocks.AIR.defaultBlockState() : st, Optional.empty()));
			}
			return new BuildingShape(cells);
		} catch (RuntimeException | DataFormatException e) {
			return EMPTY; // corrupt/garbage blob -> empty shape (never crash decode)
		}
	}

	/** Uncompressed form: base64 of the same varint stream. */
	public String encode() {
		final var out = new ByteArrayOutputStream(cells.size() * 6 + 4);
		varint(out, cells.size());
		for (var c : cells) {
			varint(out, c.local().getX());
			varint(out, c.local().getY());
			varint(out, c.local().getZ());
			varint(out, Block.BLOCK_STATE_REGISTRY.getId(c.state()));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	static byte[] compress(byte[] raw) {
		final var d = new Deflater(Deflater.BEST_SPEED);
		try {
			d.setInput(raw);
			d.finish();
			final var out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
			final byte[] buf = new byte[8192];
			while (!d.finished()) {
				int n = d.deflate(buf);
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			d.end();
		}
	}

	static byte[] decompress(byte[] packed) throws DataFormatException {
		final var inf = new Inflater();
		try {
			inf.setInput(packed);
			final var out = new ByteArrayOutputStream(packed.length * 4);
			final byte[] buf = new byte[8192];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					break; // truncated/corrupt tail: use what decoded
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inf.end();
		}
	}

	private static void varint(ByteArrayOutputStream out, int v) {
		while ((v & ~0x7F) != 0) {
			out.write((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	// Reads at b[at[0]++] with no bounds guard: decodeBytes catches the resulting
	// ArrayIndexOutOfBoundsException (a RuntimeException) and fails soft to EMPTY.
	private static int readVarint(byte[] b, int[] at) {
		int v = 0, shift = 0;
		while (true) {
			int x = b[at[0]++] & 0xFF;
			v |= (x & 0x7F) << shift;
			if ((x & 0x80) == 0) return v;
			shift += 7;
		}
	}

	private static Saved toSaved(List<Cell> cells) {
		final java.util.Map<BlockState, Integer> index = new java.util.HashMap<>();
		final List<BlockState> palette = new ArrayList<>();
		final int[] blocks = new int[cells.size() * 4];
		final List<SavedBe> bes = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			final var c = cells.get(i);
			Integer k = index.get(c.state());
			if (k == null) {
				k = palette.size();
				index.put(c.state(), k);
				palette.add(c.state());
			}
			blocks[i * 4] = c.local().getX();
			blocks[i * 4 + 1] = c.local().getY();
			blocks[i * 4 + 2] = c.local().getZ();
			blocks[i * 4 + 3] = k;
			final int cell = i;
			c.blockEntity().ifPresent(be -> bes.add(new SavedBe(cell, be)));
		}
		return new Saved(palette, blocks, bes);
	}

	private static List<Cell> fromSaved(Saved s) {
		final int n = s.blocks().length / 4;
		final java.util.Map<Integer, CompoundTag> bes = new java.util.HashMap<>();
		for (var b : s.blockEntities()) bes.put(b.cell(), b.tag());
		final List<Cell> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			final int k = s.blocks()[i * 4 + 3];
			final BlockState st = (k >= 0 && k < s.palette().size()) ? s.palette().get(k) : Blocks.AIR.defaultBlockState();
			out.add(new Cell(new BlockPos(s.blocks()[i * 4], s.blocks()[i * 4 + 1], s.blocks()[i * 4 + 2]),
				st, Optional.ofNullable(bes.get(i))));
		}
		return out;
	}
}
