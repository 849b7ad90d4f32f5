package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.core.FwipServerHooks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Wire layer for possessed building entities: the shape and extra data packed into one blob,
 * chunked into payloads and reassembled on the client behind a version guard.
 */
public final class BuildingSync {

	private BuildingSync() {}

	/** Sends the shape to every player that starts tracking a possessed building. */
	static void init() {
		FwipServerHooks.onStartTracking(
			(target, player) -> {
				if (target instanceof PossessedBuildingEntity pet)
					pet.sendShapeTo(player);
			}
		);
	}

	/** 4-byte length + compressed shape bytes, then the compressed extra string as the tail. */
	static byte[] pack(BuildingShape shape, String extra) {
		final byte[] s = shape.encodeBytes();
		final byte[] e = BuildingShape.compress(extra.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		final var out = new java.io.ByteArrayOutputStream(s.length + e.length + 4);
		out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(s.length).array());
		out.writeBytes(s);
		out.writeBytes(e);
		return out.toByteArray();
	}

	public record Unpacked(int version, BuildingShape shape, String extra) {}

	static @Nullable Unpacked unpack(int version, byte[] blob) {
		if (blob.length < 4) return null;
		final int n = java.nio.ByteBuffer.wrap(blob, 0, 4).getInt();
		if (n < 0 || n > blob.length - 4) return null;
		var shape = BuildingShape.decodeBytes(java.util.Arrays.copyOfRange(blob, 4, 4 + n));
		String extra;
		try {
			extra = new String(BuildingShape.decompress(java.util.Arrays.copyOfRange(blob, 4 + n, blob.length)),
				java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.util.zip.DataFormatException e) {
			extra = ""; // corrupt tail: no extra data
		}
		return new Unpacked(version, shape, extra);
	}

	// ---- reassembly: version-guarded, apply waits for the matching entity version ----

	private static final class Assembly {
		final int version;
		final int parts;
		final byte[][] data;
		int received;

		Assembly(int version, int parts) {
			this.version = version;
			this.parts = parts;
			data = new byte[parts][];
		}
	}

	private static final Int2ObjectMap<Assembly> ASSEMBLING = new Int2ObjectOpenHashMap<>();
	private static final Int2ObjectMap<Unpacked> READY = new Int2ObjectOpenHashMap<>();

	/** A chunk arrived: assemble, and once complete hold the unpacked result until the
	 * entity's version matches ({@link #applyPending}). Stale versions are dropped. */
	public static void receive(PossessedPayloads.Shape p, java.util.function.IntFunction<@Nullable Entity> entities) {
		if (p.parts() <= 0 || p.part() < 0 || p.part() >= p.parts() || p.data() == null) return;
		var ready = READY.get(p.entityId());
		if (ready != null && ready.version() > p.version()) return; // newer version already ready: drop
		var a = ASSEMBLING.get(p.entityId());
		if (a == null || a.version != p.version() || a.parts != p.parts()) {
			if (a != null && a.version > p.version()) return; // out-of-order old chunk
			a = new Assembly(p.version(), p.parts());
			ASSEMBLING.put(p.entityId(), a);
		}
		if (a.data[p.part()] == null) {
			a.data[p.part()] = p.data();
			a.received++;
		}
		if (a.received < a.parts) return;
		ASSEMBLING.remove(p.entityId());
		int len = 0;
		for (var d : a.data)
			len += d.length;
		final byte[] blob = new byte[len];
		int at = 0;
		for (var d : a.data) {
			System.arraycopy(d, 0, blob, at, d.length);
			at += d.length;
		}
		var u = unpack(a.version, blob);
		if (u == null) return;
		READY.put(p.entityId(), u);
		if (entities.apply(p.entityId()) instanceof PossessedBuildingEntity pet)
			applyPending(pet);
	}

	/** Apply a held shape to an entity once its version matches the entity's shape version;
	 * drop it if the entity has already moved past it. */
	public static void applyPending(PossessedBuildingEntity pet) {
		var u = READY.get(pet.getId());
		if (u == null) return;
		if (u.version() == pet.shapeVersion()) {
			READY.remove(pet.getId());
			pet.clientApply(u.shape(), u.extra());
		} else if (u.version() < pet.shapeVersion()) {
			READY.remove(pet.getId()); // superseded by a newer version
		}
	}

	public static void clear() {
		ASSEMBLING.clear();
		READY.clear();
	}

	// ---- test seam: the same pack/unpack path ----

	public static byte[] testBlob(PossessedBuildingEntity pet) {
		return pack(pet.shape(), pet.extraData());
	}

	public static @Nullable Unpacked testTakeReady(int id) {
		return READY.remove(id);
	}
}
