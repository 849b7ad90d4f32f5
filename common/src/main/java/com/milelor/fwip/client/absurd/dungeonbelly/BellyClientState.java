package com.milelor.fwip.client.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyViewPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client's copy of what a swallowed player is shown: the cell links, the dungeon
 * interior scenes, the outside world scene and the host's latest pose. Filled from
 * {@link BellyViewPayload} messages and cleared when the client has no level.
 */
public final class BellyClientState {

	private BellyClientState() {}

	/** A cell's fixed architecture as last heard. */
	public record Link(int cell, int hostId, String template, long created,
	                   BellyFrame entry, BellyFrame exit, @Nullable BellyFrame throat,
	                   BlockPos origin) {}

	/**
	 * The latest pose snapshot of the host. {@code eye}/{@code eyeO} and
	 * {@code bodyYaw}/{@code bodyYawO} are a consecutive pair for render-time
	 * interpolation; {@link #velocity} drives camera sway. {@link #receivedTick} is the
	 * {@code clientTicks} value at which the snapshot arrived.
	 */
	public static final class HostPose {
		public int cell, hostId;
		public Vec3 eye = Vec3.ZERO, eyeO = Vec3.ZERO;
		public Vec3 velocity = Vec3.ZERO;
		public float headYaw, pitch, bodyYaw, bodyYawO;
		public float health = 1f;
		public int skyDarken;
		/** The outside world's dimension, "" when unknown. */
		public String dimension = "";
		public com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame feet =
				com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame.vertical(
						Vec3.ZERO, new Vec3(0, 0, 1), 0.5, 1);
		public com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame eyes =
				com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame.vertical(
						Vec3.ZERO, new Vec3(0, 0, 1), 1.5, 1);
		public int remaining;
		public boolean warning;
		public long clock;
		public long receivedTick;
	}

	static final Int2ObjectMap<Link> LINKS = new Int2ObjectOpenHashMap<>();
	static final Int2ObjectMap<DungeonScene> INSIDE = new Int2ObjectOpenHashMap<>();
	static @Nullable WorldScene outside;
	static @Nullable HostPose host;
	/** Client-local monotonic tick, advanced by {@link #tick}. */
	static long clientTicks;

	// --- accessors for the renderers / scene ---

	public static @Nullable Link link(int cell) {
		return LINKS.get(cell);
	}

	/** The link owned by a given host entity, if any. */
	public static @Nullable Link linkOfHost(int entityId) {
		for (Link l : LINKS.values()) if (l.hostId() == entityId) return l;
		return null;
	}

	public static @Nullable DungeonScene dungeon(int cell) {
		return INSIDE.get(cell);
	}

	public static @Nullable WorldScene outside() {
		return outside;
	}

	public static @Nullable HostPose host() {
		HostPose h = host;
		// A pose older than 20 client ticks counts as absent, e.g. a pose received at tick 100 is
		// null from tick 121 on.
		if (h == null || clientTicks - h.receivedTick > 20) return null;
		// Only report the pose while the client is in the belly dimension, so a stale
		// pose is never applied in another level.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !BellyDimension.is(mc.level)) return null;
		return h;
	}

	// --- lifecycle ---

	static void tick(Minecraft mc) {
		// clientTicks keeps advancing without a level; it is never reset here, so stamps taken
		// from it stay comparable.
		clientTicks++;
		for (DungeonScene s : INSIDE.values()) s.proxies.tick();
		if (outside != null) outside.proxies.tick();
		// Runs every tick while there is no level, after the proxies were ticked for this tick.
		if (mc.level == null) clear();
	}

	static void clear() {
		LINKS.clear();
		INSIDE.values().forEach(DungeonScene::close);
		INSIDE.clear();
		if (outside != null) outside.close();
		outside = null;
		host = null;
	}

	// --- dispatch ---

	static void handle(BellyViewPayload p) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RegistryFriendlyByteBuf b = p.reader(mc.level.registryAccess());
		try {
			switch (p.kind()) {
				case 1 -> readState(b);
				case 2 -> readBlocks(b);
				case 3 -> readSection(b);
				case 4 -> readSectionDrop(b);
				case 5 -> readEntities(b);
				case 6 -> readHost(b);
				case 7 -> readTransit(b);
				case 8 -> readForget(b);
				default -> {
				}
			}
		} catch (RuntimeException ex) {
			// A malformed message is dropped rather than disconnecting the client.
			Fwip.LOGGER.debug("Fwip: dropped a malformed Dungeon Belly view message ({}): {}",
					p.kind(), ex.toString());
		} finally {
			// Released in finally, so the buffer is freed on every switch outcome: an early
			// return, an unknown kind or a thrown exception.
			b.release();
		}
	}

	private static void readState(RegistryFriendlyByteBuf b) {
		int cell = b.readVarInt();
		int host = b.readVarInt();
		String template = b.readUtf(64);
		long created = b.readLong();
		BellyFrame entry = BellyFrame.read(b);
		BellyFrame exit = BellyFrame.read(b);
		BellyFrame throat = b.readBoolean() ? BellyFrame.read(b) : null;
		BlockPos origin = b.readBlockPos();
		Link old = LINKS.get(cell);
		// A cell id whose creation stamp changed is a new cell, so everything held for the old one
		// is dropped before the new link is stored.
		if (old != null && old.created() != created) forgetCell(cell);
		LINKS.put(cell, new Link(cell, host, template, created, entry, exit, throat, origin));
	}

	private static void readBlocks(RegistryFriendlyByteBuf b) {
		int cell = b.readVarInt();
		int version = b.readVarInt();
		int sx = b.readVarInt(), sy = b.readVarInt(), sz = b.readVarInt();
		// Each side must be 1..64, so a block grid holds at most 64^3 = 262144 states.
		if (sx <= 0 || sy <= 0 || sz <= 0
				|| sx > 64 || sy > 64 || sz > 64)
			return;
		int n = b.readVarInt();
		if (n <= 0 || n > 4096) return;
		BlockState[] palette = new BlockState[n];
		for (int i = 0; i < n; i++) palette[i] = Block.stateById(b.readVarInt());
		BlockState[] states = new BlockState[sx * sy * sz];
		for (int i = 0; i < states.length; i++) {
			int pi = b.readVarInt();
			// An out-of-range palette index becomes air instead of failing the message.
			states[i] = (pi >= 0 && pi < n) ? palette[pi] : Blocks.AIR.defaultBlockState();
		}
		// One light byte per block, in the same order as the states.
		byte[] light = new byte[states.length];
		b.readBytes(light);
		Link link = LINKS.get(cell);
		// The whole message is still consumed before this check.
		if (link == null) return; // blocks arrived before the cell's state
		DungeonScene s = INSIDE.get(cell);
		if (s == null) INSIDE.put(cell, s = new DungeonScene(cell));
		s.setBlocks(link.origin(), sx, sy, sz, states, light, version);
	}

	private static void readSection(RegistryFriendlyByteBuf b) {
		int cell = b.readVarInt();
		long key = b.readLong();
		boolean allAir = b.readBoolean();
		// A section is 16x16x16 = 4096 blocks.
		BlockState[] states = new BlockState[4096];
		byte[] light = new byte[4096];
		// An all-air section carries no palette or indices, but its light bytes still follow.
		if (allAir) {
			Arrays.fill(states, Blocks.AIR.defaultBlockState());
		} else {
			int n = b.readVarInt();
			if (n <= 0 || n > 4096) return;
			BlockState[] palette = new BlockState[n];
			for (int i = 0; i < n; i++) palette[i] = Block.stateById(b.readVarInt());
			for (int i = 0; i < 4096; i++) {
				int pi = b.readVarInt();
				states[i] = (pi >= 0 && pi < n) ? palette[pi] : Blocks.AIR.defaultBlockState();
			}
		}
		b.readBytes(light);
		WorldScene w = outsideFor(cell);
		w.putSection(key, states, light);
	}

	private static void readSectionDrop(RegistryFriendlyByteBuf b) {
		int cell = b.readVarInt();
		int n = b.readVarInt();
		WorldScene w = outside;
		// At most 1024 keys are read. Keys are consumed even when there is no outside scene for
		// this cell, so the loop stays in step with the buffer.
		for (int i = 0; i < n && i < 1024; i++) {
			long key = b.readLong();
			if (w != null && w.cell == cell) w.dropSection(key);
		}
	}

	/** The outside view for {@code cell}, replacing one that belongs to another cell. */
	private static WorldScene outsideFor(int cell) {
		// Only one outside scene exists at a time. Asking for another cell closes the current one.
		if (outside == null || outside.cell != cell) {
			if (outside != null) outside.close();
			outside = new WorldScene(cell);
		}
		return outside;
	}

	private static void readEntities(RegistryFriendlyByteBuf b) {
		int cell = b.readVarInt();
		byte scene = b.readByte();
		SceneProxies proxies;
		if (scene == 0) {
			DungeonScene s = INSIDE.get(cell);
			if (s == null) INSIDE.put(cell, s = new DungeonScene(cell));
			proxies = s.proxies;
		} else {
			// Any nonzero scene byte means the outside view.
			proxies = outsideFor(cell).proxies;
		}
		proxies.read(b);
	}

	private static void readHost(RegistryFriendlyByteBuf b) {
		HostPose h = host != null ? host : new HostPose();
		int cell = b.readVarInt();
		// A pose for a different cell starts fresh, so nothing is interpolated across cells.
		if (host != null && host.cell != cell) h = new HostPose();
		h.cell = cell;
		h.hostId = b.readVarInt();
		// A fresh pose has no previous eye to interpolate from.
		h.eyeO = h.receivedTick == 0 ? Vec3.ZERO : h.eye;
		Vec3 eye = readVec(b);
		// This is an identity check. eyeO is Vec3.ZERO for a fresh pose, and also when the
		// previous eye was rejected as non-finite. In both cases the eye lerps in place.
		if (h.eyeO == Vec3.ZERO) h.eyeO = eye; // very first snapshot: lerp in place
		h.eye = eye;
		h.headYaw = b.readFloat();
		h.pitch = b.readFloat();
		h.bodyYawO = h.bodyYaw;
		h.bodyYaw = b.readFloat();
		// A fresh pose has no previous body yaw either, so it turns in place.
		if (h.receivedTick == 0) h.bodyYawO = h.bodyYaw;
		h.velocity = readVec(b);
		h.health = b.readFloat();
		h.skyDarken = b.readByte();
		h.dimension = b.readUtf(256);
		h.feet = BellyFrame.read(b);
		h.eyes = BellyFrame.read(b);
		h.remaining = b.readVarInt();
		h.warning = b.readBoolean();
		h.clock = b.readLong();
		// This stamp drives the 20-tick staleness check in host().
		h.receivedTick = clientTicks;
		host = h;
		// Keep the outside scene's sky darkness in step with the host.
		outsideFor(cell).skyDarken = h.skyDarken;
	}

	/** A transit: stage the transition on the client and capture the current view. */
	private static void readTransit(RegistryFriendlyByteBuf b) {
		byte kind = b.readByte();
		int cell = b.readVarInt();
		Vec3 eye = readVec(b);
		float yawDelta = b.readFloat();
		// The transition is staged before the current view is captured.
		BellyTransitClient.prepare(kind, cell, eye, yawDelta);
		BellyViews.captureNow();
	}

	private static void readForget(RegistryFriendlyByteBuf b) {
		forgetCell(b.readVarInt());
	}

	static void forgetCell(int cell) {
		LINKS.remove(cell);
		// Forgetting clears every per-cell piece: the link, the dungeon scene, a matching outside
		// scene, a matching pose and the cached views.
		DungeonScene s = INSIDE.remove(cell);
		if (s != null) s.close();
		if (outside != null && outside.cell == cell) {
			outside.close();
			outside = null;
		}
		if (host != null && host.cell == cell) host = null;
		BellyViews.forget(cell);
	}

	/** Vec3 as three finite doubles — a non-finite coordinate yields {@link Vec3#ZERO}. */
	static Vec3 readVec(RegistryFriendlyByteBuf b) {
		double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
		// All three doubles are always read, so a rejected vector still keeps the buffer aligned.
		return (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z))
				? new Vec3(x, y, z) : Vec3.ZERO;
	}
}
