package com.milelor.fwip.portal;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A portal joining two places: two {@link End}s, each with its level and {@link PortalFrame}, plus a
 * {@link Listener} for what passes through.
 */
public final class PortalLink {
	final int id;

	/** How a portal end acts on entities that reach it. */
	public enum Entry { NONE, CROSS, TOUCH }

	/**
	 * Callbacks of a link: {@link #allow} gates non-player travel on the server, {@link #crossed} runs
	 * after an entity was teleported on the server, and {@link #minExitSpeed} gives a minimum exit speed.
	 */
	public interface Listener {
		/**
		 * The defaults allow every entity, ignore crossings and ask for no minimum exit speed.
		 */
		default boolean allow(final PortalLink link, final int from, final Entity e) {
			return true;
		}

		default void crossed(final PortalLink link, final int from, final Entity after, final Vec3 fromPos) {
		}

		default double minExitSpeed(final PortalLink link, final int toward) {
			return 0;
		}
	}

	/** One side of a link. */
	public static final class End {
		/**
		 * The fields are mutable and are changed in place through PortalLink's builder methods.
		 */
		ServerLevel level;
		PortalFrame frame;
		PortalShape shape;
		Entry entry = Entry.NONE;
		boolean viewable;
		/**
		 * -1 means no owner. Otherwise it holds the runtime entity id, not a UUID.
		 */
		int ownerId = -1;
		boolean liveShape;
		@Nullable
		UUID onlyFor;
		/** The portal entity at this end, or null. */
		@Nullable
		FwipPortal portal;
		@Nullable
		Object applied;
		@Nullable
		Object synced;
		@Nullable PortalShape syncedShape;
		int sinceSync;

		End(final ServerLevel level, final PortalFrame frame, final PortalShape shape) {
			this.level = level;
			this.frame = frame;
			this.shape = shape;
		}

		public ServerLevel level() { return level; }

		public PortalFrame frame() { return frame; }

		public PortalShape shape() { return shape; }

		public Entry entry() { return entry; }

		public boolean viewable() { return viewable; }

		public int ownerId() { return ownerId; }

		@Nullable
		public FwipPortal portal() { return portal; }

		@Nullable
		public UUID onlyFor() { return onlyFor; }

	}

	/**
	 * Always exactly two ends: index 0 is the first constructor argument and 1 the second.
	 */
	final End[] ends = new End[2];
	final Listener listener;
	boolean closed;

	PortalLink(final int id, final End a, final End b, final Listener listener) {
		this.id = id;
		ends[0] = a;
		ends[1] = b;
		this.listener = listener;
	}

	public int id() { return id; }

	/** The i-th side; only the lowest bit of {@code i} counts. */
	public End end(final int i) { return ends[i & 1]; }

	public boolean closed() { return closed; }

	// -- fluent builders -----------------------------------------------------------------------

	public PortalLink frame(final int i, final PortalFrame f) {
		// Each builder mutates the stored End in place and returns this for chaining; the index
		// wraps as in end().
		end(i).frame = f;
		return this;
	}

	public PortalLink shape(final int i, final PortalShape s) {
		end(i).shape = s;
		return this;
	}

	public PortalLink entry(final int i, final Entry e) {
		end(i).entry = e;
		return this;
	}

	public PortalLink viewable(final int i, final boolean v) {
		end(i).viewable = v;
		return this;
	}

	public PortalLink owner(final int i, @Nullable final Entity owner) {
		// A null owner is stored as -1.
		end(i).ownerId = owner == null ? -1 : owner.getId();
		return this;
	}

	public PortalLink liveShape(final int i, final boolean live) {
		end(i).liveShape = live;
		return this;
	}

	public PortalLink onlyFor(final int i, @Nullable final UUID who) {
		end(i).onlyFor = who;
		return this;
	}

	public PortalLink level(final int i, final ServerLevel level) {
		end(i).level = level;
		return this;
	}

	// -- mapping between ends ------------------------------------------------------------------

	/** A world point at end {@code from}, mapped to end {@code from + 1}. */
	public Vec3 mapPoint(final int from, final Vec3 p) {
		// Through end(), from + 1 wraps: mapPoint(1, p) maps onto end 0, because 2 & 1 = 0.
		return end(from).frame.mapPoint(p, end(from + 1).frame);
	}

	/** A direction at end {@code from}, mapped to end {@code from + 1} (no translation, no mirror). */
	public Vec3 mapDir(final int from, final Vec3 v) {
		return end(from).frame.mapDir(v, end(from + 1).frame);
	}

	/** Degrees to add to a yaw when going from end {@code from} to end {@code from + 1}. */
	public float yawDelta(final int from) {
		return end(from).frame.yawDelta(end(from + 1).frame);
	}
}
