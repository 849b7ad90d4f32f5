package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Planet block state, server → client. A full sync carries all blocks of the planet, split
 * into parts of at most {@link #PART} blocks ({@link #FULL_FIRST} then {@link #FULL_MORE});
 * a partial sync ({@link #PARTIAL}) carries only the changed blocks.
 */
public record PlanetSyncPayload(int entityId, int mode, List<PlanetBlock> blocks) implements CustomPacketPayload {
	public static final Type<PlanetSyncPayload> TYPE = new Type<>(Fwip.id("planet_sync"));

	/** Mode: first part of a full sync. */
	public static final int FULL_FIRST = 0;
	/** Mode: further part of a full sync. */
	public static final int FULL_MORE = 1;
	/** Mode: partial update with changed blocks only. */
	public static final int PARTIAL = 2;
	/** Maximum number of blocks per payload. */
	public static final int PART = 2048;

	public static final StreamCodec<RegistryFriendlyByteBuf, PlanetSyncPayload> CODEC = StreamCodec.of(
			(buf, p) -> {
				ByteBufCodecs.VAR_INT.encode(buf, p.entityId());
				// The mode fits one byte, since only 0 to 2 are valid.
				buf.writeByte(p.mode());
				// Blocks past PART are never written. parts() keeps each payload within that
				// limit.
				int n = Math.min(PlanetSyncPayload.PART, p.blocks.size());
				ByteBufCodecs.VAR_INT.encode(buf, n);
				for (int i = 0; i < n; i++) {
					PlanetBlock b = p.blocks.get(i);
					PlanetBlock.write(buf, b, b.blockEntity);
				}
			},
			buf -> {
				int id = ByteBufCodecs.VAR_INT.decode(buf);
				int mode = buf.readByte();
				// Unknown modes and counts outside 0..PART are rejected before the list is sized.
				// This keeps a bad count from reserving a huge list.
				if (mode < FULL_FIRST || mode > PARTIAL) throw new IllegalArgumentException("planet sync mode " + mode);
				int n = ByteBufCodecs.VAR_INT.decode(buf);
				if (n < 0 || n > PART) throw new IllegalArgumentException("planet sync with " + n + " blocks");
				List<PlanetBlock> list = new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					list.add(PlanetBlock.read(buf));
				}
				return new PlanetSyncPayload(id, mode, list);
			}
	);

	/** Handler for received payloads on the client; null while none is set. */
	public static @Nullable Consumer<PlanetSyncPayload> clientHandler;

	static void register() {
		FwipNetwork.INSTANCE.registerClientbound(TYPE, CODEC, p -> {
			// The field is read once, so the null check and the call use the same handler.
			Consumer<PlanetSyncPayload> h = PlanetSyncPayload.clientHandler;
			if (h != null) h.accept(p);
		});
	}

	/** Whether this payload is part of a full sync. */
	public boolean full() { return this.mode != PARTIAL; }

	/** Whether this payload is the first part of a full sync. */
	public boolean first() { return this.mode == FULL_FIRST; }

	/**
	 * A full sync of the planet, split into parts of at most {@link #PART} blocks. Placed
	 * blocks that are gone are left out.
	 */
	public static List<PlanetSyncPayload> full(PersonalPlanet planet) {
		List<PlanetBlock> all = new ArrayList<>(planet.blocks.size());
		for (PlanetBlock b : planet.blocks) {
			// Only placed blocks are dropped when gone. Other gone blocks are still sent.
			if (b.isPlaced() && b.gone) continue;
			all.add(b);
		}
		return parts(planet, all, true);
	}

	/**
	 * A partial sync carrying only the given changed blocks.
	 */
	public static List<PlanetSyncPayload> partial(PersonalPlanet planet, List<PlanetBlock> changed) {
		return parts(planet, changed, false);
	}

	private static List<PlanetSyncPayload> parts(PersonalPlanet planet, List<PlanetBlock> source, boolean full) {
		List<PlanetSyncPayload> out = new ArrayList<>();
		RegistryAccess registries = planet.level().registryAccess();
		List<PlanetBlock> part = new ArrayList<>(Math.min(PART, source.size()));
		for (PlanetBlock b : source) {
			// Each block is copied so the planet's own blocks stay untouched. The copy starts with
			// no block entity data.
			PlanetBlock c = new PlanetBlock(b.index, b.kind, b.state, null, b.origin);
			c.x = b.x;
			c.y = b.y;
			c.z = b.z;
			c.rot = b.rot;
			c.peeled = b.peeled;
			c.home = b.home;
			c.gone = b.gone;
			c.failed = b.failed;
			c.mined = b.mined;
			// block entity data is sent as its client update tag only
			if (b.blockEntity != null && b.state.hasBlockEntity()) {
				// If loading fails or gives nothing, the block is still sent without block entity
				// data. A missing origin loads at BlockPos.ZERO.
				try {
					BlockEntity be = BlockEntity.loadStatic(
							b.origin != null ? b.origin : BlockPos.ZERO, b.state, b.blockEntity, registries);
					if (be != null) {
						CompoundTag t = be.getUpdateTag(registries);
						if (!t.isEmpty()) c.blockEntity = t;
					}
				} catch (RuntimeException ignored) {
				}
			}
			c.homePos = b.homePos;
			c.peelTick = b.peelTick;
			c.landTick = b.landTick;
			c.launchTick = b.launchTick;
			c.arriveTick = b.arriveTick;
			part.add(c);
			if (part.size() == PART) {
				// A partial sync is always PARTIAL. A full sync marks only its first payload
				// FULL_FIRST. For example, 5000 blocks give 2048 FULL_FIRST, 2048 FULL_MORE and
				// 904 FULL_MORE.
				out.add(new PlanetSyncPayload(planet.getId(), !full ? PARTIAL : out.isEmpty() ? FULL_FIRST : FULL_MORE, part));
				// A fresh list is needed because the payload just built keeps the old one.
				part = new ArrayList<>();
			}
		}
		// a full sync always sends at least one part, even when empty
		if (!part.isEmpty() || full && out.isEmpty()) {
			out.add(new PlanetSyncPayload(planet.getId(), !full ? PARTIAL : out.isEmpty() ? FULL_FIRST : FULL_MORE, part));
		}
		return out;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
