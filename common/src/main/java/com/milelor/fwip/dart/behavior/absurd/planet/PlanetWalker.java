package com.milelor.fwip.dart.behavior.absurd.planet;

import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Walks a body on a planet: acceleration toward the input, friction on the ground, drag and
 * gravity in the air that pull back toward the surface, against whatever cells are solid.
 *
 * The body is a capsule that is swept — advanced in substeps below its radius, each position
 * pushed out of overlap — which gives every contact its normal and depth.
 */
public final class PlanetWalker {

	/** World position of the feet. */
	public double x, y, z;
	/** Velocity, blocks per tick. */
	public double vx, vy, vz;

	/** Unit surface-up this tick: +Y off the planet, radial on it. */
	public double upX, upY = 1.0, upZ;
	/** 0 = flat up, 1 = radial up. */
	public double blend;

	public boolean onGround;
	/** Resting on blocks from this planet — the world contact is {@code onGround && !onPlanet}. */
	public boolean onPlanet;
	public boolean horizontalCollision, verticalCollision;
	/** Set the tick a fall ends, so the caller can read the impact. */
	public boolean justLanded;
	/** Whether the body and its eyes are in the planet's water. */
	public boolean inWater, eyeInWater;
	/** Speed, blocks/tick, going into the ground at touchdown. */
	public double landSpeed;

	/** Gravity acceleration, blocks/tick². */
	public double gravity = 0.08;
	/** Per-tick drag on the along-up velocity. */
	public double drag = 0.98;
	/** How far up the walker will step a ledge it runs into, blocks. Zero disables stepping. */
	public double stepHeight = 0.6;
	/** Capsule radius. */
	public double radius = 0.3;
	/** Capsule full height. */
	public double height = 1.8;
	/** Eye height above the feet, for water sensing. */
	public double eyeHeight = 1.62;

	/** Collide with the real vanilla terrain around the body. */
	public boolean world = true;
	/** Maps the position of a planet hollow block to the state to collide with instead; null skips it. */
	public @Nullable LongFunction<@Nullable BlockState> hollowAs;

	/** Scale of the body; tolerances and speeds scale with it. */
	public double scale = 1.0;

	/** Speed against up before this tick's move, read as the landing speed. */
	private double inward;

	/**
	 * This is the last ground contact normal, and it defaults to +Y.
	 */
	private double gnX, gnY = 1.0, gnZ;
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	private final double[] n = new double[3];
	private double pushX, pushY, pushZ;
	private boolean pushedByPlanet;
	private double bestDepth;

	// --- Orientation --------------------------------------------------------------------

	/** Sets {@link #upX}{@link #upY}{@link #upZ} from a blend and the body's position: flat up
	 * crossfades to radial. Does not integrate position. */
	public void computeUp(@Nullable PersonalPlanet planet) {
		double t = ease(blend);
		double cx = 0.0, cy = 1.0, cz = 0.0;
		if (planet != null) {
			double rx = x - planet.centerX(), ry = y - planet.centerY(), rz = z - planet.centerZ();
			double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
			// At the planet centre there is no radial direction, and up stays flat +Y.
			if (rl > 1.0e-9) {
				cx = rx / rl; cy = ry / rl; cz = rz / rl;
			}
		}
		double ux = cx * t;
		double uy = (1.0 - t) + cy * t;
		// uy is 1 − t + cy·t, so the flat and radial ups are blended, not rotated. With t = 0.5
		// and radial (0,−1,0), the sum is zero, and the fallback below then picks +X.
		double uz = cz * t;
		double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
		if (len < 1.0e-9) {
			ux = 1.0; uy = 0.0; uz = 0.0; len = 1.0;
		}
		upX = ux / len; upY = uy / len; upZ = uz / len;
	}

	public static double ease(double t) {
		double c = Math.max(0.0, Math.min(1.0, t));
		// This is smoothstep. 0.5 maps to 0.5, and 0.25 maps to 0.15625.
		return c * c * (3.0 - 2.0 * c);
	}

	/** Carries a body standing on the planet along with the planet's motion since its previous pose. */
	public void carry(@Nullable PersonalPlanet planet) {
		if (planet == null || !onPlanet) return;
		// The body's point in the planet's previous pose is mapped through the current pose, so it
		// moves with the surface.
		net.minecraft.world.phys.Vec3 l = planet.toLocalPrevious(x, y, z);
		net.minecraft.world.phys.Vec3 w = planet.toWorld(l.x, l.y, l.z);
		x = w.x; y = w.y; z = w.z;
	}

	// --- Locomotion ---------------------------------------------------------------------

	/**
	 * One tick of locomotion: apply the wish and jump, then step the sim with collision
	 * (step-up included). The caller has already built {@code mx,my,mz} from its own input.
	 *
	 * <p>{@code sprinting} adds a sprint-jump forward boost along {@code fwd}. {@code groundSpeed}
	 * is the ground acceleration, {@code airSpeed} the air acceleration.
	 */
	public void step(net.minecraft.world.level.Level level,
			@Nullable PersonalPlanet planet, boolean jumpHeld, boolean sneakHeld, boolean sprinting,
			double mx, double my, double mz,
			double groundSpeed, double airSpeed, double jumpPower, double fwdX, double fwdY, double fwdZ) {
		step(level, planet, jumpHeld, sneakHeld, sprinting, mx, my, mz,
			groundSpeed, airSpeed, jumpPower, fwdX, fwdY, fwdZ, false, 0, 0, 0);
	}

	/**
	 * Locomotion, plus swimming when the planet's water surrounds the body.
	 *
	 * <p>On land it is {@link #step}. In water the input becomes a force with heavy drag and a
	 * slow sink; {@code swimUp} rises and sprint-swimming follows {@code look}.
	 */
	public void step(net.minecraft.world.level.Level level,
			@Nullable PersonalPlanet planet, boolean jumpHeld, boolean sneakHeld, boolean sprinting,
			double mx, double my, double mz,
			double groundSpeed, double airSpeed, double jumpPower,
			double fwdX, double fwdY, double fwdZ,
			boolean swimUp, double lookX, double lookY, double lookZ) {
		justLanded = false;
		boolean wasOnGround = onGround;

		senseWater(planet);
		// In water the land physics is skipped, so justLanded stays false.
		if (inWater) { swim(level, planet, sneakHeld, sprinting, mx, my, mz, swimUp, lookX, lookY, lookZ); return; }

		double f = frictionUnder(level, planet);
		double accel;
		// onGround from the previous tick; slipperiness decides how fast it stops.
		double inertia = onGround ? f * 0.91 : 0.91;
		if (onGround) {
			// 0.21600002 is about 0.6³, so f = 0.6 gives the full groundSpeed and a more slippery
			// block gives less. For f = 0.98: 0.216 / 0.941 ≈ 0.23 × groundSpeed. At or below 0.6
			// the full groundSpeed applies.
			accel = f > 0.6 ? groundSpeed * (0.21600002 / (f * f * f)) : groundSpeed;
		} else {
			accel = airSpeed;
		}
		double ml = Math.sqrt(mx * mx + my * my + mz * mz);
		// Inputs shorter than 1 keep their magnitude, for partial input; only longer ones are
		// normalized.
		if (ml > 1.0) { mx /= ml; my /= ml; mz /= ml; }
		vx += mx * accel;
		vy += my * accel;
		vz += mz * accel;

		if (jumpHeld && onGround) {
			// Jump to exactly jumpPower along up — same height whatever speed arrived.
			double vn = vx * upX + vy * upY + vz * upZ;
			// Sets the along-up speed to jumpPower, replacing any existing along-up speed. If vn =
			// −0.3 and jumpPower = 0.42, this adds 0.72.
			vx += upX * (jumpPower - vn);
			vy += upY * (jumpPower - vn);
			vz += upZ * (jumpPower - vn);
			// Sprint-jump boost along the heading.
			if (sprinting) {
				vx += fwdX * 0.2 * scale;
				vy += fwdY * 0.2 * scale;
				vz += fwdZ * 0.2 * scale;
			}
		}

		// Standing still with no input: drop a small sliding component along the contact so the
		// body rests on a slope instead of creeping down it.
		boolean still = onGround && ml < 1.0e-6 && !jumpHeld;
		if (still) {
			double vg = vx * gnX + vy * gnY + vz * gnZ;
			double sx = vx - gnX * vg, sy = vy - gnY * vg, sz = vz - gnZ * vg;
			// With the default gravity of 0.08, sliding below 0.12 per tick is dropped.
			double lim = gravity * 1.5;
			if (sx * sx + sy * sy + sz * sz < lim * lim) { vx = gnX * vg; vy = gnY * vg; vz = gnZ * vg; }
		}

		// Positional move + collision (+ step-up when walking).
		inward = -(vx * upX + vy * upY + vz * upZ);
		boolean edgeGuard = sneakHeld && wasOnGround;
		// A body standing still does not step up.
		move(level, planet, vx, vy, vz, edgeGuard, !still);

		// Landing edge — a new ground contact this tick.
		if (onGround && !wasOnGround) {
			justLanded = true;
			landSpeed = Math.max(0.0, inward);
		}

		// Decompose post-move velocity: keep the along-up component (decayed by drag), scale the
		// tangential part by the inertia.
		double vn = vx * upX + vy * upY + vz * upZ;
		double tx = vx - upX * vn, ty = vy - upY * vn, tz = vz - upZ * vn;
		vn *= drag;
		tx *= inertia; ty *= inertia; tz *= inertia;
		// Gravity pulls along up while falling and into the contact normal on the ground, so a
		// body standing on a slope is not pulled sideways off it.
		double g = gravity * drag;
		vx = tx + upX * vn - (onGround ? gnX : upX) * g;
		vy = ty + upY * vn - (onGround ? gnY : upY) * g;
		vz = tz + upZ * vn - (onGround ? gnZ : upZ) * g;

		settle();
	}

	/** Snaps near-zero velocity to exactly zero after every tick, so a resting body actually rests. */
	private void settle() {
		// Scaled so a small body is not frozen at its real speeds.
		double eps = 0.00001 * scale;
		if (Math.abs(vx) < eps) vx = 0.0;
		if (Math.abs(vy) < eps) vy = 0.0;
		if (Math.abs(vz) < eps) vz = 0.0;
	}

	/**
	 * One tick of swimming in the walker's own frame.
	 *
	 * <p>Acceleration along the input at 0.02 per tick (0.04 to sprint-swim, once head-deep), heavy
	 * drag, a constant 1/16 sink, and a held jump rising at 0.04.
	 */
	private void swim(net.minecraft.world.level.Level level,
			@Nullable PersonalPlanet planet, boolean sneakHeld, boolean sprinting,
			double mx, double my, double mz, boolean swimUp,
			double lookX, double lookY, double lookZ) {
		double accel = 0.02 * scale;
		// Sprint-swimming with the head under follows the look direction at double speed.
		double ax = mx, ay = my, az = mz;
		double ml = Math.sqrt(ax * ax + ay * ay + az * az);
		boolean lurching = sprinting && eyeInWater && ml > 1.0e-6;
		if (lurching) { ax = lookX; ay = lookY; az = lookZ; ml = 1.0; accel = 0.04 * scale; }
		else if (ml > 1.0) { ax /= ml; ay /= ml; az /= ml; }
		vx += ax * accel;
		vy += ay * accel;
		vz += az * accel;

		if (swimUp) {
			// Rise along up.
			vx += upX * 0.04 * scale;
			vy += upY * 0.04 * scale;
			vz += upZ * 0.04 * scale;
		} else if (sneakHeld) {
			// Sink along down.
			vx -= upX * 0.04 * scale;
			vy -= upY * 0.04 * scale;
			vz -= upZ * 0.04 * scale;
		}

		move(level, planet, vx, vy, vz, false, true);

		double slow = sprinting ? 0.9 : 0.8;
		double vn = vx * upX + vy * upY + vz * upZ;
		double tx = vx - upX * vn, ty = vy - upY * vn, tz = vz - upZ * vn;
		tx *= slow; ty *= slow; tz *= slow;
		vn *= 0.8;
		// Sprint-swimming does not sink; otherwise the body sinks slowly.
		if (!lurching) vn -= gravity / 16.0;
		// Pushing against a wall with room above climbs out of the water.
		if (horizontalCollision && ml > 1.0e-6 && freeAbove(level, planet, 0.6 * scale)) vn = 0.3 * scale;
		vx = tx + upX * vn; vy = ty + upY * vn; vz = tz + upZ * vn;
		settle();
	}

	/** Whether the body, lifted {@code lift} along up, would be clear of every solid. */
	private boolean freeAbove(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet, double lift) {
		double sx = x, sy = y, sz = z, svx = vx, svy = vy, svz = vz;
		boolean sg = onGround, sp = onPlanet, sh = horizontalCollision, sv = verticalCollision;
		x += upX * lift; y += upY * lift; z += upZ * lift;
		bestDepth = 0;
		boolean free = !overlapsAnything(level, planet);
		x = sx; y = sy; z = sz; vx = svx; vy = svy; vz = svz; onGround = sg;
		onPlanet = sp; horizontalCollision = sh; verticalCollision = sv;
		return free;
	}

	private boolean overlapsAnything(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		bestDepth = 0;
		collect(level, planet);
		return bestDepth > 1.0e-7 * scale;
	}

	// --- Water --------------------------------------------------------------------------

	/** Whether the body's lower mass or its eyes are inside water. */
	private void senseWater(@Nullable PersonalPlanet planet) {
		inWater = false;
		eyeInWater = false;
		if (planet == null || planet.grid().isEmpty()) return;
		// With the defaults, the lesser of 0.9 and 0.7 gives 0.7, and the second probe sits 0.15
		// up.
		double chest = Math.min(height * 0.5, 0.4 * scale + radius);
		inWater = waterAt(planet, x + upX * chest, y + upY * chest, z + upZ * chest)
			|| waterAt(planet, x + upX * radius * 0.5, y + upY * radius * 0.5, z + upZ * radius * 0.5);
		eyeInWater = waterAt(planet, x + upX * eyeHeight, y + upY * eyeHeight, z + upZ * eyeHeight);
	}

	/** Whether a world point sits in water on {@code planet}. */
	public static boolean waterAt(PersonalPlanet planet, double wx, double wy, double wz) {
		net.minecraft.world.phys.Vec3 l = planet.toLocal(wx, wy, wz);
		int idx = planet.grid().cellAt(l.x, l.y, l.z);
		// Points outside the grid are never water.
		return idx >= 0 && planet.grid().isWater(idx);
	}

	// --- Collision ----------------------------------------------------------------------

	/** {@link #move(net.minecraft.world.level.Level, PersonalPlanet, double, double, double, boolean, boolean)}
	 * with step-up enabled. */
	public void move(net.minecraft.world.level.Level level,
			@Nullable PersonalPlanet planet, double dx, double dy, double dz, boolean edgeGuard) {
		move(level, planet, dx, dy, dz, edgeGuard, true);
	}

	/**
	 * Advances the body by {@code (dx,dy,dz)} and pushes it out of every solid it would hit.
	 *
	 * <p>The sweep substeps so nothing is tunnelled, and each substep resolves overlap against
	 * the strongest contact a few iterations.
	 *
	 * {@code edgeGuard} is sneaking: where the move would leave the body unsupported, its
	 * sideways part and the sideways velocity are cancelled.
	 *
	 * {@code stepUp} climbs a ledge the body runs into, up to {@link #stepHeight}.
	 */
	public void move(net.minecraft.world.level.Level level,
			@Nullable PersonalPlanet planet, double dx, double dy, double dz, boolean edgeGuard, boolean stepUp) {
		double sx = x, sy = y, sz = z;
		double mvx = vx, mvy = vy, mvz = vz;
		// Saved before sweep clears onGround.
		boolean groundBefore = onGround;
		sweep(level, planet, dx, dy, dz);

		double dn = dx * upX + dy * upY + dz * upZ;
		double tdx = dx - upX * dn, tdy = dy - upY * dn, tdz = dz - upZ * dn;
		double wanted = Math.sqrt(tdx * tdx + tdy * tdy + tdz * tdz);

		// Step-up: retry the move from the start as up, across, then down, and keep it only if it
		// lands on ground and got farther along the surface than the plain move.
		if (stepUp && horizontalCollision && groundBefore && stepHeight > 0.0 && wanted > 1e-4 * scale) {
			double ex = x, ey = y, ez = z;
			boolean eg = onGround, ep = onPlanet, eh = horizontalCollision, ev = verticalCollision;
			double vx0 = vx, vy0 = vy, vz0 = vz, gx0 = gnX, gy0 = gnY, gz0 = gnZ;

			x = sx; y = sy; z = sz;
			sweep(level, planet, upX * stepHeight, upY * stepHeight, upZ * stepHeight);
			// Only the tangential part of the move is retried; the along-up part dn is dropped.
			sweep(level, planet, tdx, tdy, tdz);
			// Drops 0.05 past stepHeight so the body settles onto the ledge top instead of hanging
			// just above it.
			double drop = stepHeight + 0.05 * scale;
			sweep(level, planet, -upX * drop, -upY * drop, -upZ * drop);

			double atx = x - sx, aty = y - sy, atz = z - sz;
			double ad = atx * upX + aty * upY + atz * upZ;
			// Only the along-surface distance counts, so the height gained by stepping never makes
			// a step look better.
			double reached = Math.sqrt(sq(atx - upX * ad) + sq(aty - upY * ad) + sq(atz - upZ * ad));
			double btx = ex - sx, bty = ey - sy, btz = ez - sz;
			double bd = btx * upX + bty * upY + btz * upZ;
			double baseline = Math.sqrt(sq(btx - upX * bd) + sq(bty - upY * bd) + sq(btz - upZ * bd));

			// The flags now come from the down sweep alone, since every sweep clears them first.
			// The step is undone unless that sweep found ground and the body got over 1e-3 farther
			// along the surface.
			if (!onGround || reached <= baseline + 1e-3 * scale) {
				x = ex; y = ey; z = ez;
				onGround = eg; onPlanet = ep; horizontalCollision = eh; verticalCollision = ev;
				vx = vx0; vy = vy0; vz = vz0; gnX = gx0; gnY = gy0; gnZ = gz0;
			} else {
				// The stepped result is kept, but the velocity is put back: the sweeps
				// zeroed whatever part of it pointed into the ledge.
				vx = mvx; vy = mvy; vz = mvz;
			}
		}

		if (edgeGuard && !supported(level, planet)) {
			// Keeps only the along-up part of the move from the start, without re-resolving
			// overlap there. The velocity keeps only its along-up part too, and the body counts as
			// standing against a wall.
			x = sx + upX * dn; y = sy + upY * dn; z = sz + upZ * dn;
			double vn = vx * upX + vy * upY + vz * upZ;
			vx = upX * vn; vy = upY * vn; vz = upZ * vn;
			onGround = true;
			horizontalCollision = true;
		}
	}

	private static double sq(double v) { return v * v; }

	/** Most substeps a single sweep is split into. */
	private static final int MAX_SUBSTEPS = 400;

	private void sweep(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet, double dx, double dy, double dz) {
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A substep stays below the radius so a thin wall is not skipped whole.
		double longest = Math.min(0.2, Math.max(1e-7, radius * 0.66));
		int steps = Math.max(1, Math.min(MAX_SUBSTEPS, (int) Math.ceil(len / longest)));
		// The flags describe this sweep only; callers that probe with extra sweeps must save and
		// restore them.
		onGround = false;
		onPlanet = false;
		horizontalCollision = false;
		verticalCollision = false;
		pushX = pushY = pushZ = 0;
		pushedByPlanet = false;
		for (int s = 0; s < steps; s++) {
			x += dx / steps;
			y += dy / steps;
			z += dz / steps;
			// Each substep takes at most 4 pushes, and each push resolves the deepest contact
			// found.
			for (int it = 0; it < 4; it++) {
				if (!resolve(level, planet)) break;
			}
		}
		// No single contact counted as ground, but the summed push may still point up enough to
		// stand on.
		if (!onGround) {
			double plen = Math.sqrt(pushX * pushX + pushY * pushY + pushZ * pushZ);
			if (plen > 1e-9 * scale) {
				double against = (pushX * upX + pushY * upY + pushZ * upZ) / plen;
				if (against > 0.6) {
					onGround = true;
					verticalCollision = true;
					if (pushedByPlanet) onPlanet = true;
					gnX = pushX / plen; gnY = pushY / plen; gnZ = pushZ / plen;
				}
			}
		}
	}

	/** Scratch for the strongest contact of one collection pass. */
	private final double[] bestN = new double[3];
	private boolean bestPlanet;

	/** Resolves the deepest overlap the body has; false once it is clear. */
	private boolean resolve(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		bestDepth = 0;
		bestPlanet = false;
		collect(level, planet);
		if (bestDepth <= 1e-9 * scale) return false;

		// The 1e-5 margin leaves the contact at just over radius, so the next pass finds it clear
		// and stops iterating.
		double push = bestDepth + 1e-5 * scale;
		x += bestN[0] * push; y += bestN[1] * push; z += bestN[2] * push;
		pushX += bestN[0] * push; pushY += bestN[1] * push; pushZ += bestN[2] * push;
		if (bestPlanet) pushedByPlanet = true;
		double into = vx * bestN[0] + vy * bestN[1] + vz * bestN[2];
		// Only velocity into the surface is removed; separating velocity is left untouched.
		if (into < 0) { vx -= bestN[0] * into; vy -= bestN[1] * into; vz -= bestN[2] * into; }

		double up = bestN[0] * upX + bestN[1] * upY + bestN[2] * upZ;
		// A normal within about 53° of up (cos 0.6) is ground and records the contact normal. Past
		// about 127° it counts as a ceiling, and anything between is a wall.
		if (up > 0.6) { onGround = true; if (bestPlanet) onPlanet = true; verticalCollision = true; gnX = bestN[0]; gnY = bestN[1]; gnZ = bestN[2]; }
		else if (up < -0.6) verticalCollision = true;
		else horizontalCollision = true;
		return true;
	}

	/**
	 * These are the capsule spine ends from the last collect, at radius and at h − radius above
	 * the feet.
	 */
	private double ax, ay, az, bx, by, bz;

	/** Collects the deepest overlap of the body against every solid near it into bestDepth/bestN. */
	private void collect(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		ax = x + upX * radius;
		ay = y + upY * radius;
		az = z + upZ * radius;
		// h is at least 2 × radius, so the spine end b never lies below a.
		double h = Math.max(radius * 2.0, height);
		bx = x + upX * (h - radius);
		by = y + upY * (h - radius);
		bz = z + upZ * (h - radius);

		double minX = Math.min(ax, bx) - radius, minY = Math.min(ay, by) - radius, minZ = Math.min(az, bz) - radius;
		double maxX = Math.max(ax, bx) + radius, maxY = Math.max(ay, by) + radius, maxZ = Math.max(az, bz) + radius;

		BlockPos.MutableBlockPos cur = cursor;
		if (world) {
			LongFunction<BlockState> hollow = hollowAs;
			for (int ix = (int) Math.floor(minX); ix <= (int) Math.floor(maxX); ix++) {
				// One extra layer below is scanned so a block whose collision shape rises above
				// its own cell is still seen.
				for (int iy = (int) Math.floor(minY) - 1; iy <= (int) Math.floor(maxY); iy++) {
					for (int iz = (int) Math.floor(minZ); iz <= (int) Math.floor(maxZ); iz++) {
						cur.set(ix, iy, iz);
						BlockState s = level.getBlockState(cur);
						if (s.isAir()) continue;
						// A planet hollow block collides as whatever hollowAs maps its position
						// to, and a null mapping skips it.
						if (hollow != null && s.getBlock() instanceof PlanetHollowBlock) {
							BlockState as = hollow.apply(cur.asLong());
							if (as == null) continue;
							s = as;
						}
						net.minecraft.world.phys.shapes.VoxelShape shape;
						try {
							shape = s.getCollisionShape(level, cur, net.minecraft.world.phys.shapes.CollisionContext.empty());
						} catch (RuntimeException e) { continue; }
						if (shape.isEmpty()) continue;
						final int fx = ix, fy = iy, fz = iz;
						final double fax = ax, fay = ay, faz = az, fbx = bx, fby = by, fbz = bz;
						shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> test(fax, fay, faz, fbx, fby, fbz, fx + x0, fy + y0, fz + z0, fx + x1, fy + y1, fz + z1, null));
					}
				}
			}
		}
		if (planet != null && !planet.grid().isEmpty()) {
			// The planet grid is tested in its local frame, and the margin adds one cell so boxes
			// straddling the bounds are included.
			net.minecraft.world.phys.Vec3 la = planet.toLocal(ax, ay, az), lb = planet.toLocal(bx, by, bz);
			double mg = radius + planet.grid().cell;
			double lminX = Math.min(la.x, lb.x) - mg, lminY = Math.min(la.y, lb.y) - mg, lminZ = Math.min(la.z, lb.z) - mg;
			double lmaxX = Math.max(la.x, lb.x) + mg, lmaxY = Math.max(la.y, lb.y) + mg, lmaxZ = Math.max(la.z, lb.z) + mg;
			planet.grid().boxesIn(lminX, lminY, lminZ, lmaxX, lmaxY, lmaxZ, true, (block, x0, y0, z0, x1, y1, z1) -> {
				test(la.x, la.y, la.z, lb.x, lb.y, lb.z, x0, y0, z0, x1, y1, z1, planet);
				return true;
			});
			// The core is the one mass the cell grid does not carry: a ball, not boxes, so test the
			// capsule against it analytically.
			if (planet.phase() == PersonalPlanet.PLANET) {
				ball(ax, ay, az, bx, by, bz, planet.centerX(), planet.centerY(), planet.centerZ(), planet.coreBall());
			}
		}
	}

	/** Pushes the capsule out of the core ball along the radial direction. */
	private void ball(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double r) {
		double sx = bx - ax, sy = by - ay, sz = bz - az;
		double ss = sx * sx + sy * sy + sz * sz;
		double t = ss < 1.0e-24 ? 0 : clamp(((cx - ax) * sx + (cy - ay) * sy + (cz - az) * sz) / ss, 0, 1);
		double ex = ax + sx * t - cx, ey = ay + sy * t - cy, ez = az + sz * t - cz;
		double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
		double depth = r + radius - d;
		if (depth <= bestDepth) return;
		bestDepth = depth;
		// When the centre sits on the spine, there is no direction to push along, so up is used.
		if (d > 1.0e-12) { bestN[0] = ex / d; bestN[1] = ey / d; bestN[2] = ez / d; } else { bestN[0] = upX; bestN[1] = upY; bestN[2] = upZ; }
		bestPlanet = true;
	}

	/**
	 * Pushes the capsule out of one box if they overlap, keeping the strongest contact.
	 *
	 * <p>The box is first checked against the capsule's bounds. The closest point of the spine to
	 * the box is then searched over the spine parameter in 32 rounds, and the depth and normal are
	 * read off it; a normal from a planet box is turned into world space.
	 */
	private void test(double ax, double ay, double az, double bx, double by, double bz,
			double x0, double y0, double z0, double x1, double y1, double z1,
			@Nullable PersonalPlanet planet) {
		if (Math.max(ax, bx) + radius < x0 || Math.min(ax, bx) - radius > x1) return;
		if (Math.max(ay, by) + radius < y0 || Math.min(ay, by) - radius > y1) return;
		if (Math.max(az, bz) + radius < z0 || Math.min(az, bz) - radius > z1) return;

		// Golden-section search over the spine parameter. Distance to a box is convex along a
		// segment, so there is one minimum. 32 rounds shrink the bracket to about 0.618³² ≈ 2e-7.
		double lo = 0, hi = 1;
		for (int i = 0; i < 32; i++) {
			double m1 = lo + (hi - lo) * 0.382, m2 = lo + (hi - lo) * 0.618;
			if (dist2(ax, ay, az, bx, by, bz, m1, x0, y0, z0, x1, y1, z1)
				< dist2(ax, ay, az, bx, by, bz, m2, x0, y0, z0, x1, y1, z1)) hi = m2; else lo = m1;
		}
		double s = (lo + hi) * 0.5;
		double px = ax + (bx - ax) * s, py = ay + (by - ay) * s, pz = az + (bz - az) * s;
		double qx = clamp(px, x0, x1), qy = clamp(py, y0, y1), qz = clamp(pz, z0, z1);
		double ex = px - qx, ey = py - qy, ez = pz - qz;
		double d2 = ex * ex + ey * ey + ez * ez;
		double depth;
		if (d2 > 1e-24) {
			double d = Math.sqrt(d2);
			// Only the deepest overlap per pass is kept, and a box at radius or more is not
			// touching.
			if (d >= radius) return;
			depth = radius - d;
			n[0] = ex / d; n[1] = ey / d; n[2] = ez / d;
		} else {
			// The segment passes through the box: push out along the shallowest axis.
			double best = Double.MAX_VALUE;
			int axis = 0;
			double sign = 1;
			double l0 = px - x0, l1 = py - y0, l2 = pz - z0;
			double h0 = x1 - px, h1 = y1 - py, h2 = z1 - pz;
			if (l0 < best) { best = l0; axis = 0; sign = -1; }
			if (h0 < best) { best = h0; axis = 0; sign = 1; }
			if (l1 < best) { best = l1; axis = 1; sign = -1; }
			if (h1 < best) { best = h1; axis = 1; sign = 1; }
			if (l2 < best) { best = l2; axis = 2; sign = -1; }
			if (h2 < best) { best = h2; axis = 2; sign = 1; }
			depth = best + radius;
			n[0] = axis == 0 ? sign : 0; n[1] = axis == 1 ? sign : 0; n[2] = axis == 2 ? sign : 0;
		}
		if (planet != null) {
			// Planet boxes report local normals; the depth stays as computed.
			net.minecraft.world.phys.Vec3 w = planet.dirToWorld(n[0], n[1], n[2]);
			n[0] = w.x; n[1] = w.y; n[2] = w.z;
		}
		if (depth > bestDepth) { bestDepth = depth; bestN[0] = n[0]; bestN[1] = n[1]; bestN[2] = n[2]; bestPlanet = planet != null; }
	}

	/** Squared distance from the capsule spine at parameter {@code s} to one box. */
	private static double dist2(double ax, double ay, double az, double bx, double by, double bz, double s,
			double x0, double y0, double z0, double x1, double y1, double z1) {
		double px = ax + (bx - ax) * s, py = ay + (by - ay) * s, pz = az + (bz - az) * s;
		double ex = px - clamp(px, x0, x1);
		double ey = py - clamp(py, y0, y1);
		double ez = pz - clamp(pz, z0, z1);
		return ex * ex + ey * ey + ez * ez;
	}

	private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

	/** How far the body overlaps solids right now — positive is buried, ~0 is standing on them. */
	public double depthIn(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		bestDepth = 0;
		collect(level, planet);
		return bestDepth;
	}

	/** Whether the body would find ground moving {@code stepHeight} down along up. The state is
	 * restored afterwards. */
	private boolean supported(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		double sx = x, sy = y, sz = z, svx = vx, svy = vy, svz = vz, sgx = gnX, sgy = gnY, sgz = gnZ;
		boolean sg = onGround, sp = onPlanet, sh = horizontalCollision, sv = verticalCollision;
		sweep(level, planet, -upX * stepHeight, -upY * stepHeight, -upZ * stepHeight);
		boolean ok = onGround;
		x = sx; y = sy; z = sz; vx = svx; vy = svy; vz = svz; gnX = sgx; gnY = sgy; gnZ = sgz;
		onGround = sg; onPlanet = sp; horizontalCollision = sh; verticalCollision = sv;
		return ok;
	}

	/** Slipperiness of the block underfoot — the planet's grid cell when standing on the planet,
	 * else the world block one radius below the feet; air counts as 0.6. */
	private double frictionUnder(net.minecraft.world.level.Level level, @Nullable PersonalPlanet planet) {
		PlanetBlock b = blockUnder(planet);
		if (b != null) return b.state.getBlock().getFriction();
		// One radius below the feet, along up.
		double fx = x - upX * radius, fy = y - upY * radius, fz = z - upZ * radius;
		BlockState s = level.getBlockState(BlockPos.containing(fx, fy, fz));
		return s.isAir() ? 0.6 : s.getBlock().getFriction();
	}

	/** The planet block under this walker's feet, probed a short fixed depth below them; null when
	 * not standing on the planet. */
	public @Nullable PlanetBlock blockUnder(@Nullable PersonalPlanet planet) {
		if (planet == null || !onPlanet || planet.grid().isEmpty()) return null;
		// With default cells this probe reaches at most 0.3, or half a cell when cells are
		// smaller.
		double probe = Math.min(0.3, planet.grid().cell * 0.5);
		net.minecraft.world.phys.Vec3 l = planet.toLocal(
			x - upX * probe, y - upY * probe, z - upZ * probe);
		int idx = planet.grid().cellAt(l.x, l.y, l.z);
		return idx < 0 ? null : planet.grid().at(idx);
	}

	/** Whether a standing player's body occupies grid cell {@code (tx,ty,tz)} on {@code planet} —
	 * the player's capsule tested against the cell with the same {@link #test} the walker uses. */
	public static boolean overlapsPlayer(PersonalPlanet planet, net.minecraft.world.entity.player.Player player, int tx, int ty, int tz) {
		net.minecraft.world.phys.Vec3 up = PlanetGravity.upOf(player);
		if (up == null) up = new net.minecraft.world.phys.Vec3(0, 1, 0);
		// The radius never drops below 1e-6, so test still has a capsule.
		double r = Math.max(1.0e-6, player.getBbWidth() * 0.5 - 0.02 * PlanetGravity.shrinkOf(player));
		double h = player.getBbHeight();
		net.minecraft.world.phys.Vec3 a = planet.toLocal(
			player.getX() + up.x * r, player.getY() + up.y * r, player.getZ() + up.z * r);
		net.minecraft.world.phys.Vec3 b = planet.toLocal(
			player.getX() + up.x * (h - r), player.getY() + up.y * (h - r), player.getZ() + up.z * (h - r));
		// This walker only serves as scratch for test, and its coordinates are already local, so
		// no planet is passed and the normal is not rotated.
		PlanetWalker w = new PlanetWalker();
		w.radius = r;
		w.bestDepth = 0;
		double c = planet.grid().cell;
		double half = c * 0.5;
		// Cell tx spans tx·c ± c/2, centred on tx·c.
		w.test(a.x, a.y, a.z, b.x, b.y, b.z,
			tx * c - half, ty * c - half, tz * c - half,
			tx * c + half, ty * c + half, tz * c + half, null);
		// The 1e-4 × c threshold keeps a player merely touching the cell from counting.
		return w.bestDepth > 1.0e-4 * c;
	}
}
