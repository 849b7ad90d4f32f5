/*
 * A block entity that stands in for a block partly taken by a seam cut. setup stores the replaced
 * state and the seam parameters, then has voxels turn the replaced block's shape into a bitmask of
 * the cells left outside the cut; solidVoxel reads single cells and shape() turns the mask into a
 * collision shape. The cached shape is cleared whenever setup or loading replaces the mask, and
 * version is bumped at the same time. Saving and loading round-trip every field through codecs,
 * and the client update tag reuses the full save.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.CubeVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The skin left where a seam cuts through a block. It keeps the block it replaced, an 8x8x8 voxel freeze of the
 * part of that block's shape lying outside the cut, and the seam's line, normal and cut dimensions.
 */
public final class SeamSkinBlockEntity extends BlockEntity {

	/**
	 * Cells per block edge. RES³ = 512 bits fit exactly in 8 longs, and every array size below
	 * relies on RES³ being a multiple of 64.
	 */
	public static final int RES = 8;

	BlockState original = Blocks.AIR.defaultBlockState();
	/** RES³ bits, x then z then y. */
	long[] solid = new long[RES * RES * RES / 64];
	Vec3 stopA = Vec3.ZERO;
	Vec3 stopB = Vec3.ZERO;
	Vec3 normal = new Vec3(0, 1, 0);
	float width;
	float depth;
	float front;
	/**
	 * Built lazily from solid by shape(); null means it must be rebuilt. setup and loadAdditional
	 * reset it whenever they replace solid.
	 */
	private @Nullable VoxelShape shape;
	/** Bumped whenever the skin's contents change. */
	public int version;

	public SeamSkinBlockEntity(final BlockPos pos, final BlockState state) {
		super(WorldSeamDart.SKIN_ENTITY.get(), pos, state);
	}

	/**
	 * Records the replaced block and the seam, and freezes the solid cells of {@code original} in this block that
	 * lie outside the cut.
	 */
	void setup(final BlockState original, final BlockGetter level, final SeamGeometry g,
			final double width, final double depth, final double front) {
		this.original = original;
		this.stopA = g.a();
		this.stopB = g.b();
		this.normal = g.normal();
		this.width = (float) width;
		this.depth = (float) depth;
		this.front = (float) front;
		// worldPosition is already set by the constructor, and voxels needs it because it tests
		// cell centres in world coordinates.
		this.solid = voxels(original, level, worldPosition, g, width, depth, front);
		this.shape = null;
		version++;
		// setChanged marks the entity dirty so that the new mask and seam data get saved.
		setChanged();
	}

	static long[] voxels(final BlockState original, final BlockGetter level, final BlockPos pos,
			final SeamGeometry g, final double width, final double depth, final double front) {
		final long[] bits = new long[RES * RES * RES / 64];
		// The collision shape is used first. A block with none falls back to its outline shape,
		// and if both are empty the mask stays all zero, so the skin has no solid cells.
		VoxelShape base = original.getCollisionShape(level, pos, CollisionContext.empty());
		if (base.isEmpty()) base = original.getShape(level, pos);
		if (base.isEmpty()) return bits;
		final double step = 1.0 / RES;
		for (int y = 0; y < RES; y++) {
			for (int z = 0; z < RES; z++) {
				for (int x = 0; x < RES; x++) {
					// Each cell is sampled only at its centre, so x=0 is tested at 0.0625 and x=7
					// at 0.9375. A cell counts as solid only when a box of the shape covers that
					// midpoint.
					final double cx = (x + 0.5) * step;
					final double cy = (y + 0.5) * step;
					final double cz = (z + 0.5) * step;
					if (!inside(base, cx, cy, cz)) continue;
					final Vec3 w = new Vec3(pos.getX() + cx, pos.getY() + cy, pos.getZ() + cz);
					// A solid cell whose world-space centre lies inside the cut is left empty.
					// This is why the centre was shifted by pos first.
					if (g.inCut(w, width, depth, front)) continue;
					// x varies fastest, then z, then y. Cell x=3, y=1, z=2 gives (1*8+2)*8+3 = 83,
					// which is stored in long 83>>6 = 1 at bit 83&63 = 19.
					final int i = (y * RES + z) * RES + x;
					bits[i >> 6] |= 1L << (i & 63);
				}
			}
		}
		return bits;
	}

	/** Whether the point lies in any of the shape's boxes, edges included. */
	private static boolean inside(final VoxelShape s, final double x, final double y, final double z) {
		for (final AABB box : s.toAabbs()) {
			if (x >= box.minX && x <= box.maxX && y >= box.minY && y <= box.maxY
					&& z >= box.minZ && z <= box.maxZ) return true;
		}
		return false;
	}

	public BlockState original() {
		return original;
	}

	public SeamGeometry geometry() {
		return new SeamGeometry(stopA, stopB, normal);
	}

	public float width() {
		return width;
	}

	public float depth() {
		return depth;
	}

	public float front() {
		return front;
	}

	public boolean solidVoxel(final int x, final int y, final int z) {
		// This uses the same index as voxels. Each coordinate must be in 0..RES-1: x=8 lands on
		// the next z row, and y=8 gives an index of 512 or more, which is past the array.
		final int i = (y * RES + z) * RES + x;
		return (solid[i >> 6] & (1L << (i & 63))) != 0;
	}

	public VoxelShape shape() {
		VoxelShape s = shape;
		if (s == null) {
			boolean any = false;
			// A grid with RES cells per side. CubeVoxelShape spreads it over the unit block, so
			// each cell spans 1/8 of a block.
			final BitSetDiscreteVoxelShape d = new BitSetDiscreteVoxelShape(RES, RES, RES);
			for (int y = 0; y < RES; y++) {
				for (int z = 0; z < RES; z++) {
					for (int x = 0; x < RES; x++) {
						if (solidVoxel(x, y, z)) {
							d.fill(x, y, z);
							any = true;
						}
					}
				}
			}
			// An all-empty mask returns the shared empty shape. Otherwise optimize merges the
			// filled cells into fewer boxes.
			s = any ? new CubeVoxelShape(d).optimize() : Shapes.empty();
			shape = s;
		}
		return s;
	}

	@Override
	protected void loadAdditional(final ValueInput input) {
		super.loadAdditional(input);
		original = input.read("original", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
		final long[] bits = input.read("solid", Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream)).orElse(null);
		// A missing array, or one that is not exactly 8 longs, becomes an all-empty mask.
		// solidVoxel therefore always has 8 longs to index.
		solid = bits != null && bits.length == RES * RES * RES / 64 ? bits : new long[RES * RES * RES / 64];
		stopA = input.read("a", Vec3.CODEC).orElse(Vec3.ZERO);
		stopB = input.read("b", Vec3.CODEC).orElse(Vec3.ZERO);
		normal = input.read("normal", Vec3.CODEC).orElse(new Vec3(0, 1, 0));
		// Absent keys fall back to 1, 1 and 0.5, not to the zeros the field initialisers give.
		width = input.getFloatOr("width", 1f);
		depth = input.getFloatOr("depth", 1f);
		front = input.getFloatOr("front", 0.5f);
		shape = null;
		version++;
	}

	@Override
	protected void saveAdditional(final ValueOutput output) {
		super.saveAdditional(output);
		output.store("original", BlockState.CODEC, original);
		output.store("solid", Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream), solid);
		output.store("a", Vec3.CODEC, stopA);
		output.store("b", Vec3.CODEC, stopB);
		output.store("normal", Vec3.CODEC, normal);
		output.putFloat("width", width);
		output.putFloat("depth", depth);
		output.putFloat("front", front);
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
		// The whole saved state, original block included, goes to the client, so the client can
		// build the same shape from the same mask.
		return saveWithoutMetadata(registries);
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		// The data packet built here carries the tag from getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/** The block a skin at {@code pos} replaced, or null if there is no skin there. */
	public static @Nullable BlockState originalAt(final BlockGetter level, final BlockPos pos) {
		return level.getBlockEntity(pos) instanceof final SeamSkinBlockEntity be ? be.original : null;
	}

	static Block skinBlock() {
		return WorldSeamDart.SKIN.get();
	}
}
