package com.milelor.fwip.dart.behavior.absurd.planet;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * One block of a personal planet: its kind, captured state, lattice position,
 * rotation, tick timings and state flags, plus its wire record.
 */
public final class PlanetBlock {
    // kind codes
    public static final byte MATERIAL = 0;
    public static final byte FLUID = 1;
    public static final byte COVER = 2;
    public static final byte OBJECT = 3;
    /**
     * PLACED must stay the highest code, because read rejects any kind above it.
     */
    public static final byte PLACED = 4;

    public final int index;
    public final byte kind;
    public BlockState state;
    /** Block-entity NBT carried with the block, if any. */
    public @Nullable CompoundTag blockEntity;
    /** World position the block came from; null if it has none. */
    public final @Nullable BlockPos origin;
    /** Position in planet-local lattice cells. */
    public int x;
    public int y;
    public int z;
    /** Packed rotation; sanitized by {@link PlanetRotations#valid} on read. */
    public int rot;

    public int peelTick;
    public int landTick;
    /** -1 = not set; sent on the wire offset by one. */
    public int launchTick = -1;
    /**
     * Same -1 convention and wire offset as launchTick.
     */
    public int arriveTick = -1;

    public boolean peeled;
    public boolean home;
    public boolean gone;
    public boolean failed;
    public boolean mined;
    public @Nullable UUID placer;
    public @Nullable BlockPos homePos;

    public int depth;
    public boolean changed;

    /** Bits of the wire record's flag byte. */
    private static final int F_PEELED = 1, F_HOME = 2, F_GONE = 4, F_FAILED = 8, F_MINED = 16,
            F_ORIGIN = 32, F_TAG = 64, F_HOME_POS = 128;

    public PlanetBlock(int index, byte kind, BlockState state, @Nullable CompoundTag blockEntity,
                       @Nullable BlockPos origin) {
        this.index = index;
        this.kind = kind;
        this.state = state;
        this.blockEntity = blockEntity;
        // Stored as an immutable copy, so later changes to a mutable position passed in cannot
        // move it.
        this.origin = origin == null ? null : origin.immutable();
    }

    public boolean isFluid() {
        return kind == FLUID;
    }

    public boolean isPlaced() {
        return kind == PLACED;
    }

    public boolean isGround() {
        return kind == MATERIAL || kind == FLUID;
    }

    /** Distance from the planet center in cells. */
    public double cellRadius() {
        // Widened before squaring so large coordinates cannot overflow int.
        return Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }

    // ── cell keys: three signed 10-bit coordinates packed into one int ──

    public static int key(int x, int y, int z) {
        // Each coordinate is masked to 10 bits, so only -512..511 survive; values outside that
        // wrap. Example: key(-1, 0, 1) = 0x3FF00001.
        return ((x & 0x3FF) << 20) | ((y & 0x3FF) << 10) | (z & 0x3FF);
    }

    public static int keyX(int key) {
        // Shifting left puts the field's top bit at bit 31, then the arithmetic shift right
        // sign-extends it. Example: keyX(0x3FF00001) = -1.
        return (key << 2) >> 22;
    }

    public static int keyY(int key) {
        return (key << 12) >> 22;
    }

    public static int keyZ(int key) {
        return (key << 22) >> 22;
    }

    public int key() {
        return key(x, y, z);
    }

    /** Writes the block's wire record; {@code tag} is sent as its block-entity NBT when non-null. */
    public static void write(ByteBuf buf, PlanetBlock b, @Nullable CompoundTag tag) {
        // Field order here must match read exactly; the record carries no field tags.
        ByteBufCodecs.VAR_INT.encode(buf, b.index);
        buf.writeByte(b.kind);
        ByteBufCodecs.VAR_INT.encode(buf, Block.getId(b.state));
        // All eight bits of the flag byte are taken, so another flag needs a wider field.
        buf.writeByte((b.peeled ? F_PEELED : 0) | (b.home ? F_HOME : 0) | (b.gone ? F_GONE : 0)
                | (b.failed ? F_FAILED : 0) | (b.mined ? F_MINED : 0)
                | (b.origin != null ? F_ORIGIN : 0) | (tag != null ? F_TAG : 0)
                | (b.homePos != null ? F_HOME_POS : 0));
        // Origin is written before homePos, and read expects that order.
        if (b.origin != null) buf.writeLong(b.origin.asLong());
        if (b.homePos != null) buf.writeLong(b.homePos.asLong());
        // Position travels as a packed key, so coordinates outside -512..511 arrive wrapped.
        ByteBufCodecs.VAR_INT.encode(buf, key(b.x, b.y, b.z));
        buf.writeByte(b.rot);
        ByteBufCodecs.VAR_INT.encode(buf, b.peelTick);
        ByteBufCodecs.VAR_INT.encode(buf, b.landTick);
        // Offset by one so an unset -1 is sent as VAR_INT 0, which takes one byte instead of five.
        ByteBufCodecs.VAR_INT.encode(buf, b.launchTick + 1);
        ByteBufCodecs.VAR_INT.encode(buf, b.arriveTick + 1);
        if (tag != null) ByteBufCodecs.COMPOUND_TAG.encode(buf, tag);
    }

    public static PlanetBlock read(ByteBuf buf) {
        int index = ByteBufCodecs.VAR_INT.decode(buf);
        byte kind = buf.readByte();
        // Decoding fails on an unknown kind instead of building a block whose kind no predicate
        // matches.
        if (kind < MATERIAL || kind > PLACED) {
            throw new IllegalArgumentException("planet block kind " + kind);
        }
        BlockState state = Block.stateById(ByteBufCodecs.VAR_INT.decode(buf));
        int flags = buf.readUnsignedByte();
        BlockPos origin = (flags & F_ORIGIN) != 0 ? BlockPos.of(buf.readLong()) : null;
        // Block-entity NBT starts null and is set only when F_TAG is present.
        PlanetBlock b = new PlanetBlock(index, kind, state, null, origin);
        if ((flags & F_HOME_POS) != 0) b.homePos = BlockPos.of(buf.readLong());
        b.peeled = (flags & F_PEELED) != 0;
        b.home = (flags & F_HOME) != 0;
        b.gone = (flags & F_GONE) != 0;
        b.failed = (flags & F_FAILED) != 0;
        b.mined = (flags & F_MINED) != 0;
        int k = ByteBufCodecs.VAR_INT.decode(buf);
        b.x = keyX(k);
        b.y = keyY(k);
        b.z = keyZ(k);
        b.rot = PlanetRotations.valid(buf.readByte());
        b.peelTick = ByteBufCodecs.VAR_INT.decode(buf);
        b.landTick = ByteBufCodecs.VAR_INT.decode(buf);
        b.launchTick = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        b.arriveTick = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        if ((flags & F_TAG) != 0) {
            b.blockEntity = ByteBufCodecs.COMPOUND_TAG.decode(buf);
        }
        return b;
    }
}
