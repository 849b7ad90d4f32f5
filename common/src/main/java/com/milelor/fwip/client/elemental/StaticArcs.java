package com.milelor.fwip.client.elemental;

import com.milelor.fwip.dart.behavior.elemental.StaticDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the Static Dart: the jagged spark arc between two points or
 * entities, and the spark burst at a node.
 */
final class StaticArcs {
	private StaticArcs() {
	}

	/**
	 * An arc's ends, the entities it is pinned to, and its seed; the jitter is
	 * re-seeded from its age each tick.
	 */
	private record Arc(Vec3 from, Vec3 to, int a, int b, int seed, long start) {
	}

	private static final List<Arc> ARCS = new ArrayList<>();
	private static final int LIFE = 3;

	static void play(ClientLevel level, DartFxPayload fx) {
		Arc arc = new Arc(fx.pos(), fx.vec(), fx.entityA(), fx.entityB(), fx.data(), level.getGameTime());
		ARCS.add(arc);
		// first draw the same tick
		draw(level, arc, 0);
	}

	/** A burst of sparks scattered around the node. */
	static void node(ClientLevel level, DartFxPayload fx) {
		RandomSource r = level.getRandom();
		Vec3 c = fx.pos();
		for (int i = 0; i < 24; i++) {
			double x = c.x + (r.nextDouble() - 0.5) * 1.1;
			double y = c.y + (r.nextDouble() - 0.5) * 1.1;
			double z = c.z + (r.nextDouble() - 0.5) * 1.1;
			level.addParticle(StaticDart.SPARK.get(), x, y, z,
				(r.nextDouble() - 0.5) * 0.1, (r.nextDouble() - 0.5) * 0.1, (r.nextDouble() - 0.5) * 0.1);
		}
	}

	static void tick(ClientLevel level) {
		if (ARCS.isEmpty()) {
			return;
		}
		long now = level.getGameTime();
		int life = ElementalClient.reduceFlashing() ? 1 : LIFE;
		ARCS.removeIf(arc -> {
			long age = now - arc.start();
			// An arc whose start lies after now is dropped too. With LIFE 3 an arc is drawn at
			// ages 0, 1 and 2. With reduced flashing it is drawn at age 0 only.
			if (age < 0 || age >= life) {
				return true;
			}
			// re-draw with an age-based seed so the arc flickers
			if (age > 0) {
				draw(level, arc, (int) age);
			}
			return false;
		});
	}

	static void clear() {
		ARCS.clear();
	}

	/** Where the arc attaches for an entity: a body point, or the fallback point. */
	private static Vec3 end(ClientLevel level, int id, Vec3 fallback) {
		if (id < 0) {
			return fallback;
		}
		Entity e = level.getEntity(id);
		// mid-torso
		return e == null ? fallback : e.position().add(0.0, e.getBbHeight() * 0.55, 0.0);
	}

	private static void draw(ClientLevel level, Arc arc, int age) {
		Vec3 from = end(level, arc.a(), arc.from());
		Vec3 to = end(level, arc.b(), arc.to());
		Vec3 d = to.subtract(from);
		double len = d.length();
		// Coincident ends draw nothing, which avoids dividing by a zero length.
		if (len < 0.001) {
			return;
		}
		Vec3 dir = d.scale(1.0 / len);
		// a frame perpendicular to the arc to jitter in
		Vec3 side = Math.abs(dir.y) > 0.9
			? new Vec3(1.0, 0.0, 0.0).cross(dir).normalize()
			: new Vec3(0.0, 1.0, 0.0).cross(dir).normalize();
		Vec3 up = dir.cross(side).normalize();
		// The same seed and age always give the same shape.
		RandomSource r = RandomSource.create(arc.seed() * 31L + age);
		// There are at least 5 segments. For example, a 4-block arc gets 10.
		int segs = Math.max(5, (int) (len * 2.5));
		Vec3 prev = from;
		// sparser particles when flashing is reduced
		boolean reduce = ElementalClient.reduceFlashing();
		double step = reduce ? 0.16 : 0.07;
		for (int i = 1; i <= segs; i++) {
			double t = i / (double) segs;
			// wiggle hardest mid-arc, pinned at the far end
			double jag = i == segs ? 0.0 : Math.min(0.4, len * 0.06) * Math.sin(Math.PI * t) + 0.05;
			Vec3 p = from.add(d.scale(t))
				.add(side.scale((r.nextDouble() - 0.5) * 2.0 * jag))
				.add(up.scale((r.nextDouble() - 0.5) * 2.0 * jag));
			if (i == segs) {
				p = to;
			}
			Vec3 seg = p.subtract(prev);
			double sl = seg.length();
			// Sparks are laid every step along each segment, including the last one into the far
			// end.
			for (double s = 0.0; s < sl; s += step) {
				Vec3 q = prev.add(seg.scale(s / sl));
				level.addParticle(StaticDart.SPARK.get(), q.x, q.y, q.z, 0.0, 0.0, 0.0);
			}
			prev = p;
		}
	}
}
