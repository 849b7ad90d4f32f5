package com.milelor.fwip.portal;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An oriented rectangle in the world.
 *
 * <p>In local coordinates {@code (x, y, z)} are the offsets along {@code (right, up, normal)}; the
 * portal surface is {@code z = 0}.
 *
 * @param center rectangle centre
 * @param right half-width direction (unit)
 * @param up half-height direction (unit)
 * @param normal outward direction (unit)
 * @param halfW half width, blocks
 * @param halfH half height, blocks
 */
public record PortalFrame(Vec3 center, Vec3 right, Vec3 up, Vec3 normal, double halfW, double halfH) {

	/**
	 * Builds a frame from a normal and an up hint: {@code up} is the hint projected onto the plane
	 * (re-anchored if the hint was parallel to {@code normal}), and {@code right = up × normal}.
	 */
	public static PortalFrame of(final Vec3 center, final Vec3 normal, final Vec3 upHint,
			final double halfW, final double halfH) {
		final Vec3 n = normal.normalize();
		// project the hint onto the plane perpendicular to n
		Vec3 u = upHint.subtract(n.scale(upHint.dot(n)));
		// The threshold is on the squared length, so it triggers when the projected hint is
		// shorter than 1e-4.
		if (u.lengthSqr() < 1e-8) {
			// hint was (anti)parallel to n: fall back to whatever axis is least parallel
			final Vec3 alt = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
			u = alt.subtract(n.scale(alt.dot(n)));
		}
		u = u.normalize();
		// Example: n = (0,0,1) with hint (0,1,0) gives u = (0,1,0) and r = (1,0,0). Then right ×
		// up = normal.
		final Vec3 r = u.cross(n).normalize();
		return new PortalFrame(center, r, u, n, halfW, halfH);
	}

	/**
	 * Builds a frame whose {@code right} is {@code along} projected onto the plane, and whose
	 * {@code up} is {@code normal × right}.
	 */
	public static PortalFrame along(final Vec3 center, final Vec3 along, final Vec3 normal,
			final double halfW, final double halfH) {
		final Vec3 n = normal.normalize();
		final Vec3 r = along.subtract(n.scale(along.dot(n))).normalize();
		// up = n × r gives the same handedness as of(): right × up = normal.
		return new PortalFrame(center, r, n.cross(r).normalize(), n, halfW, halfH);
	}

	/**
	 * A partner for {@code a} at {@code center}: {@code a}'s axes turned {@code yawDeg} about the
	 * vertical, with right and normal reversed and up kept.
	 */
	public static PortalFrame upPreservingPartner(final PortalFrame a, final Vec3 center, final float yawDeg) {
		// Reversing right and normal while keeping up is a half turn about up, so handedness is
		// kept. With yawDeg 0 the partner faces exactly opposite to a.
		return new PortalFrame(center, turn(a.right, yawDeg).scale(-1.0), turn(a.up, yawDeg),
				turn(a.normal, yawDeg).scale(-1.0), a.halfW, a.halfH);
	}

	/** Rotates {@code v} about the vertical axis by {@code yawDeg} degrees. */
	public static Vec3 turn(final Vec3 v, final float yawDeg) {
		final double r = Math.toRadians(yawDeg);
		final double c = Math.cos(r);
		final double s = Math.sin(r);
		// Example: at 90 degrees, (1,0,0) becomes (0,0,1).
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	// -- transforms ---------------------------------------------------------------------------

	/** World point → local frame coordinates. */
	public Vec3 toLocal(final Vec3 p) {
		final Vec3 d = p.subtract(center);
		return new Vec3(d.dot(right), d.dot(up), d.dot(normal));
	}

	/** World direction → local frame coordinates (no translation). */
	public Vec3 toLocalDir(final Vec3 v) {
		return new Vec3(v.dot(right), v.dot(up), v.dot(normal));
	}

	/** The world point a local offset lands on: {@link #toLocal} read backwards. */
	public Vec3 fromLocal(final double dx, final double dy, final double dz) {
		// This inverts toLocal only while right, up and normal stay unit length and mutually
		// perpendicular.
		return center.add(right.scale(dx)).add(up.scale(dy)).add(normal.scale(dz));
	}

	/** The world direction of a local direction: {@link #toLocalDir} read backwards. */
	public Vec3 fromLocalDir(final double ux, final double uy, final double uz) {
		return right.scale(ux).add(up.scale(uy)).add(normal.scale(uz));
	}

	/**
	 * Maps a world point relative to this frame onto {@code other}, with the local right and depth
	 * offsets negated (a half turn about up).
	 */
	public Vec3 mapPoint(final Vec3 p, final PortalFrame other) {
		final Vec3 l = toLocal(p);
		// Example: local (0.5, 0, 1), half a block right and one in front here, lands at
		// other.fromLocal(-0.5, 0, -1), one block behind other's surface. A point in front of this
		// side comes out behind the partner's.
		return other.fromLocal(-l.x, l.y, -l.z);
	}

	/** Same mapping for a direction (rotation only: no translation, no mirror). */
	public Vec3 mapDir(final Vec3 v, final PortalFrame other) {
		final Vec3 l = toLocalDir(v);
		return other.fromLocalDir(-l.x, l.y, -l.z);
	}

	/**
	 * Yaw change, in degrees, for a direction mapped from this frame to {@code other}.
	 */
	public float yawDelta(final PortalFrame other) {
		final Vec3 south = new Vec3(0, 0, 1);
		final Vec3 m = mapDir(south, other); // where "south" goes, in other's reference
		// project onto the horizontal plane
		if (m.x * m.x + m.z * m.z < 1e-6) {
			// degenerate (mapped straight up/down): use east as reference instead
			final Vec3 east = new Vec3(1, 0, 0);
			final Vec3 me = mapDir(east, other);
			return Mth.wrapDegrees(yawOf(me) - yawOf(east));
		}
		return Mth.wrapDegrees(yawOf(m) - yawOf(south));
	}

	/** MC yaw (degrees) of a horizontal-ish facing vector, minecraft convention (south = 0). */
	public static float yawOf(final Vec3 dir) {
		// MC: yaw 0 = south (+z), increases toward west, i.e. atan2(-x, z)
		return (float) (Mth.atan2(-dir.x, dir.z) * 57.2957763671875);
	}

	// -- queries ------------------------------------------------------------------------------

	/** Signed distance from the plane along the outward normal: negative behind, positive in front. */
	public double depth(final Vec3 p) {
		return p.subtract(center).dot(normal);
	}

	/** World-axis box around the rectangle's four corners, grown by {@code pad}. */
	public AABB bounds(final double pad) {
		// All four corners are needed because a tilted rectangle's extent on each axis can come
		// from any corner.
		final Vec3 a = fromLocal(-halfW, -halfH, 0);
		final Vec3 b = fromLocal(halfW, -halfH, 0);
		final Vec3 c = fromLocal(-halfW, halfH, 0);
		final Vec3 d = fromLocal(halfW, halfH, 0);
		final double minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
		final double minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
		final double minZ = Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z));
		final double maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
		final double maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
		final double maxZ = Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z));
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(pad);
	}

	/** A copy of this frame re-centred. */
	public PortalFrame at(final Vec3 c) {
		return new PortalFrame(c, right, up, normal, halfW, halfH);
	}

	// -- wire ---------------------------------------------------------------------------------

	public void write(final FriendlyByteBuf buf) {
		writeVec(buf, center);
		writeVec(buf, right);
		writeVec(buf, up);
		writeVec(buf, normal);
		// Half sizes go out as floats, so they lose precision; read() clamps them to 0.01 through
		// 32.
		buf.writeFloat((float) halfW);
		buf.writeFloat((float) halfH);
	}

	public static PortalFrame read(final FriendlyByteBuf buf) {
		final Vec3 c = readVec(buf);
		final Vec3 r = readVec(buf);
		final Vec3 u = readVec(buf);
		final Vec3 n = readVec(buf);
		// Sizes are clamped, and a degenerate axis falls back to a default orientation.
		final double hw = Mth.clamp(buf.readFloat(), 0.01F, 32.0F);
		final double hh = Mth.clamp(buf.readFloat(), 0.01F, 32.0F);
		// A squared length under 0.5 counts as degenerate and yields a frame facing +z with up +y.
		// Otherwise the axes are renormalized as received.
		if (r.lengthSqr() < 0.5 || u.lengthSqr() < 0.5 || n.lengthSqr() < 0.5) {
			return PortalFrame.of(c, new Vec3(0, 0, 1), new Vec3(0, 1, 0), hw, hh);
		}
		return new PortalFrame(c, r.normalize(), u.normalize(), n.normalize(), hw, hh);
	}

	public static void writeVec(final FriendlyByteBuf buf, final Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	public static Vec3 readVec(final FriendlyByteBuf buf) {
		final double x = buf.readDouble();
		final double y = buf.readDouble();
		final double z = buf.readDouble();
		// non-finite input becomes zero
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new Vec3(x, y, z) : Vec3.ZERO;
	}
}
