/*
 * Spawns dust and sweat particles for living entities that carry the door_dash visual flag. It
 * picks the effect from the stage of the entity's DashPose and the pose tick rounded to a whole
 * number. tick filters the rendered entities and decides whether the viewer is that entity in
 * first person. spawn then builds a flat forward/sideways frame from the yaw and switches on the
 * stage. drop and ring are the shared emitters. Most one-shot effects fire only when the rounded
 * tick equals one chosen value, while REV, DASH and OUT emit on every call.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.MotionParticles;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles for the wrong-door dash: sweat drops and dust rings
 * and trails, keyed to the stage and tick of the entity's {@link DashPose}.
 * Silent unless the entity has a {@link DashPose} at the current tick.
 */
final class DoorDashFx {
    private DoorDashFx() {
    }

    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // When no level is loaded, nothing is spawned.
        if (level == null) {
            return;
        }
        // One level random source feeds all jitter and ring offsets in this pass.
        RandomSource r = level.getRandom();
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof LivingEntity l
                    && ClientState.visual(e, "fwip:door_dash") != 0) {
                // The pose is sampled at the entity's own tickCount with zero partial tick; a null
                // pose or negative ticks yields no particles.
                DashPose p = DashPose.of(e.getId(), l.tickCount, 0.0F);
                if (p == null || p.ticks < 0) {
                    continue;
                }
                // Sweat drops are skipped for the local player in first person.
                boolean self = e == mc.player && mc.options.getCameraType().isFirstPerson();
                spawn(level, l, p, r, self);
            }
        }
    }

    private static void spawn(ClientLevel level, LivingEntity e, DashPose p, RandomSource r, boolean self) {
        // Rounding lets the equality triggers below match a whole tick, e.g. ticks 3.6 becomes 4
        // and fires the STARTLE ring.
        int k = Math.round(p.ticks);
        // While the pose is held, use its stored body yaw; otherwise the live rotation.
        float yaw = p.hold > 0.5F ? p.bodyYaw : e.getYRot();
        // fwd is a horizontal unit vector, since pitch is 0. left turns it a quarter turn in the
        // xz plane, e.g. fwd (0,0,1) gives left (1,0,0).
        Vec3 fwd = Vec3.directionFromRotation(0, yaw);
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        // Offsets scale with bounding-box width, so wider entities spread their particles wider.
        double w = e.getBbWidth();
        Vec3 feet = e.position();
        ParticleOptions dust = MotionParticles.DASH_DUST.get();
        ParticleOptions sweat = MotionParticles.DASH_SWEAT.get();
        switch (p.stage) {
            case STARTLE -> {
                if (k == 1 && !self) {
                    // A sweat drop on each side of the head.
                    for (int s = -1; s <= 1; s += 2) {
                        drop(level, e, left.scale(s), sweat, r);
                    }
                }
                if (k == 4) {
                    ring(level, feet, w, 4, dust, r);
                }
            }
            case SEARCH -> {
                // Fires one tick past 52% of the search beat, e.g. search() of 20 gives
                // round(10.4)+1 = 11.
                if (k == Math.round(0.52f * DashBeats.search()) + 1) {
                    ring(level, feet, w, 5, dust, r);
                }
            }
            case TAKE -> {
                // E.g. take() of 15 gives k == 6; the sign of p.side decides which way along left
                // the drop goes.
                if (k == Math.round(0.40f * DashBeats.take())) {
                    if (!self) {
                        drop(level, e, left.scale(p.side), sweat, r); // sweat drop toward the pose's side
                    }
                    ring(level, feet, w, 3, dust, r);
                }
            }
            case REV -> {
                // Two puffs per call sit w*0.45 along back, scattered up to w/2 either side, and
                // drift along back.
                Vec3 back = p.backpedal ? fwd : fwd.scale(-1);
                for (int i = 0; i < 2; i++) {
                    Vec3 at = feet.add(back.scale(w * 0.45)).add(left.scale((r.nextDouble() - 0.5) * w));
                    level.addParticle(dust, at.x, at.y + 0.05, at.z,
                            back.x * 0.12, 0.03, back.z * 0.12);
                }
            }
            case DASH -> {
                if (p.backpedal || p.sidestep) {
                    // Backpedal and sidestep passes puff at the feet, pushed forward.
                    level.addParticle(dust, feet.x, feet.y + 0.05, feet.z,
                            fwd.x * 0.06, 0.02, fwd.z * 0.06);
                } else {
                    // One puff 0.4 widths behind the feet, spread up to ±0.4 widths sideways,
                    // drifting backward.
                    Vec3 at = feet.add(fwd.scale(-w * 0.4)).add(left.scale((r.nextDouble() - 0.5) * w * 0.8));
                    level.addParticle(dust, at.x, at.y + 0.05, at.z,
                            -fwd.x * 0.07, 0.025, -fwd.z * 0.07);
                }
            }
            case SKID -> {
                // Only while k is at most 3: three particles each time, half a width ahead, spread
                // ±0.6 widths, pushed forward with up to ±0.08 sideways push.
                if (k <= 3) {
                    for (int i = 0; i < 3; i++) {
                        Vec3 at = feet.add(fwd.scale(w * 0.5)).add(left.scale((r.nextDouble() - 0.5) * w * 1.2));
                        double side = (r.nextDouble() - 0.5) * 0.16;
                        level.addParticle(dust, at.x, at.y + 0.05, at.z,
                                fwd.x * 0.14 + left.x * side, 0.04, fwd.z * 0.14 + left.z * side);
                    }
                }
            }
            case FLING -> {
                // The door is looked up by id only on tick 1; if that id is not a WrongDoorEntity,
                // nothing spawns.
                if (k == 1 && level.getEntity(p.doorId) instanceof WrongDoorEntity door) {
                    DoorFrame f = door.frame();
                    // Trapdoors ring at their centre; other doors ring at a point 0.6 out along
                    // the normal and 0.7 against right from the bottom. Width 0.6 gives radius
                    // 0.3.
                    Vec3 base = f.kind().trapdoor() ? f.center()
                            : f.bottom().add(f.normal().scale(0.6)).add(f.right().scale(-0.7));
                    ring(level, base, 0.6, 5, dust, r);
                }
            }
            case DIVE -> {
                if (k == 0) {
                    ring(level, feet, w, 3, dust, r);
                }
            }
            case OUT -> {
                // Trailing puffs stop once p.t reaches 0.6.
                if (p.t < 0.6f) {
                    level.addParticle(dust, feet.x, feet.y + 0.05, feet.z,
                            -fwd.x * 0.06, 0.02, -fwd.z * 0.06);
                }
            }
            default -> {
            }
        }
    }

    /**
     * A sweat drop beside the head, tossed upward and outward toward the
     * given side.
     */
    private static void drop(ClientLevel level, LivingEntity e, Vec3 side, ParticleOptions sweat, RandomSource r) {
        // The point is 12% of the height above the eyes, pushed out by side times 45% of the
        // width.
        Vec3 head = e.getEyePosition().add(0, e.getBbHeight() * 0.12, 0).add(side.scale(e.getBbWidth() * 0.45));
        // Velocity is 0.09 along side plus ±0.01 jitter, and 0.17–0.21 upward.
        level.addParticle(sweat, head.x, head.y, head.z,
                side.x * 0.09 + (r.nextDouble() - 0.5) * 0.02,
                0.17 + r.nextDouble() * 0.04,
                side.z * 0.09 + (r.nextDouble() - 0.5) * 0.02);
    }

    /**
     * Places n particles evenly on a circle of radius w/2 at feet height plus 0.05, each moving
     * outward at 0.07. E.g. n=4 with off 0.3 uses angles 0.3, 1.87, 3.44 and 5.01 rad.
     */
    private static void ring(ClientLevel level, Vec3 at, double w, int n, ParticleOptions dust, RandomSource r) {
        // The random start angle stops successive rings from lining up.
        float off = r.nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < n; i++) {
            float a = off + i * Mth.TWO_PI / n;
            double dx = Mth.cos(a);
            double dz = Mth.sin(a);
            level.addParticle(dust, at.x + dx * w * 0.5, at.y + 0.05, at.z + dz * w * 0.5,
                    dx * 0.07, 0.02, dz * 0.07);
        }
    }
}
