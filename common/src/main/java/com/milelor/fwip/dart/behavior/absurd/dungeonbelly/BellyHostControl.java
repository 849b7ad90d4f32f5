package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.dart.behavior.mind.MindAi;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Steers a belly's host while a lever's interval runs: walk sideways, turn the head, or freeze.
 * Mobs with AI are driven through {@link MindAi} programs; other hosts are moved and turned
 * directly.
 */
final class BellyHostControl {
    /** {@link MindAi} slot keys. */
    static final String WALK = "fwip:belly_walk";
    static final String HEAD = "fwip:belly_head";
    /** {@link MobControl} tag for the freeze hold. */
    static final String FREEZE = "fwip:belly_freeze";
    /** MindAi priority of the walk program; the head program runs one above. */
    static final int PRIORITY = 105;
    /** Ticks over which a head turn eases in. */
    static final int HEAD_EASE_TICKS = 10;

    private BellyHostControl() {
    }

    /** A lever was pulled: start its action, or restart a running one. */
    static void pull(BellyDungeon d, BellyLeverBlock.Action action) {
        LivingEntity host = d.hostEntity;
        if (host == null || !host.isAlive()
                || !DungeonBellyDart.get().leversSteer()) {
            return;
        }
        long now = d.hostLevel.getGameTime();
        // At least 1, so an end time is always after now and never the "off" value 0, even at game
        // time 0.
        int ticks = Math.max(1, DungeonBellyDart.get().leverTicks());
        switch (action) {
            case LEFT, RIGHT -> {
                // Sideways relative to the current head yaw.
                float yaw = host.getYHeadRot();
                // Yaw 0 gives forward +Z.
                Vec3 forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0,
                        java.lang.Math.cos(Math.toRadians(yaw)));
                // forward × up: facing +Z this is -X, so RIGHT walks -X.
                Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
                d.walkDir = action == BellyLeverBlock.Action.RIGHT ? right : right.scale(-1);
                // The look is locked to the pull-time forward, so the host strafes instead of
                // turning.
                d.walkLook = forward;
                // Timers are overwritten, so another pull during the interval restarts it.
                d.walkUntil = now + ticks;
                if (steered(host)) {
                    MindAi.set((Mob) host, WALK, new WalkProgram(d));
                }
            }
            case HEAD -> {
                d.headFrom = host.getYHeadRot();
                // Each pull turns 90 degrees from the current head yaw, which may already be
                // partway through a turn.
                d.headTo = d.headFrom + 90.0F;
                d.headStart = now;
                d.headUntil = now + ticks;
                if (steered(host)) {
                    MindAi.set((Mob) host, HEAD, new HeadProgram(d));
                }
            }
            case FREEZE -> {
                d.freezeUntil = now + ticks;
                // The freeze hold applies to every host, with or without AI.
                MobControl.hold(host, FREEZE, MobControl.Hold.FROZEN);
            }
        }
    }

    /** Expires the timers and drives hosts that have no AI of their own. */
    static void tick(BellyDungeon d) {
        LivingEntity host = d.hostEntity;
        if (host == null) {
            return;
        }
        long now = d.hostLevel.getGameTime();
        if (d.walkUntil != 0L) {
            if (now >= d.walkUntil) {
                d.walkUntil = 0L;
                if (host instanceof Mob m) {
                    MindAi.clear(m, WALK);
                }
                BellyDungeons.resetLevers(d, BellyLeverBlock.Action.LEFT,
                        BellyLeverBlock.Action.RIGHT);
            } else if (!steered(host) && MobControl.mayMove(host)) {
                // No AI to walk with: push the host along walkDir at its movement speed.
                double speed = host.getAttributeValue(Attributes.MOVEMENT_SPEED);
                if (host instanceof Mob) {
                    host.move(MoverType.SELF, new Vec3(
                            d.walkDir.x * speed * 0.8, 0, d.walkDir.z * speed * 0.8));
                } else {
                    Vec3 v = host.getDeltaMovement();
                    host.setDeltaMovement(d.walkDir.x * speed, v.y, d.walkDir.z * speed);
                    // Flags the new velocity so it is synced.
                    host.needsSync = true;
                }
            }
        }
        if (d.headUntil != 0L) {
            if (now >= d.headUntil) {
                d.headUntil = 0L;
                if (host instanceof Mob m) {
                    MindAi.clear(m, HEAD);
                }
                BellyDungeons.resetLevers(d, BellyLeverBlock.Action.HEAD);
                // A no-AI mob keeps the head yaw it was given; line it up with the body again.
                if (host instanceof Mob m && m.isNoAi()) {
                    m.setYHeadRot(m.yBodyRot);
                }
            } else if (!steered(host)) {
                // No AI to turn with: set the eased yaw directly.
                float yaw = headYaw(d, now);
                host.setYHeadRot(yaw);
                // Non-mob hosts turn their whole body.
                if (!(host instanceof Mob)) {
                    host.setYRot(yaw);
                }
            }
        }
        // Freeze needs no per-tick work; the hold only has to be released at expiry.
        if (d.freezeUntil != 0L && now >= d.freezeUntil) {
            d.freezeUntil = 0L;
            MobControl.release(host, FREEZE);
            BellyDungeons.resetLevers(d, BellyLeverBlock.Action.FREEZE);
        }
    }

    /** Whether the host is a mob with AI, which is steered through {@link MindAi}. */
    static boolean steered(LivingEntity host) {
        return host instanceof Mob m && !m.isNoAi();
    }

    /**
     * The head's facing: a smoothstep from the yaw at the pull to +90, over
     * {@link #HEAD_EASE_TICKS}.
     */
    static float headYaw(BellyDungeon d, long now) {
        // Smoothstep over 10 ticks, then holds headTo: from 30, t = 0.5 gives 75. An interval
        // under 10 ticks ends partway.
        float t = net.minecraft.util.Mth.clamp((now - d.headStart) / (float) HEAD_EASE_TICKS,
                0, 1);
        float e = t * t * (3 - 2 * t);
        return d.headFrom + (d.headTo - d.headFrom) * e;
    }

    /** Clear this class's programs and hold from the host and void the timers. */
    static void releaseAll(BellyDungeon d) {
        LivingEntity host = d.hostEntity;
        // Read before the timers are zeroed; it decides whether the head needs realigning.
        boolean turned = d.headUntil != 0L;
        d.freezeUntil = 0L;
        d.headUntil = 0L;
        d.walkUntil = 0L;
        if (host == null) {
            return;
        }
        if (host instanceof Mob m) {
            MindAi.clear(m, WALK);
            MindAi.clear(m, HEAD);
            // A no-AI mob would keep the turned head; line it up with the body again.
            if (turned && m.isNoAi()) {
                m.setYHeadRot(m.yBodyRot);
            }
        }
        MobControl.release(host, FREEZE);
    }

    /** Whether the interval for this lever action is running. */
    static boolean active(BellyDungeon d, BellyLeverBlock.Action a) {
        return switch (a) {
            case LEFT, RIGHT -> d.walkUntil != 0L;
            case HEAD -> d.headUntil != 0L;
            case FREEZE -> d.freezeUntil != 0L;
        };
    }

    /** Walks the host along {@link BellyDungeon#walkDir}, looking along the locked forward. */
    private record WalkProgram(BellyDungeon d) implements MindAi.Program {
        @Override
        public int priority() {
            return PRIORITY;
        }

        @Override
        public MindAi.@Nullable Move move(Mob mob) {
            // Returns null once the timer is off, so the program goes idle even before it is
            // cleared.
            if (d.walkUntil == 0L) {
                return null;
            }
            // The target is 3 blocks ahead along walkDir from the current position, so it moves
            // with the mob and the walk never arrives.
            return MindAi.Move.direct(mob.position().add(d.walkDir.scale(3)), 1.0);
        }

        @Override
        public @Nullable Vec3 look(Mob mob) {
            return d.walkUntil == 0L ? null
                    : mob.getEyePosition().add(d.walkLook.scale(8));
        }
    }

    /** Looks along the eased head yaw for the interval. */
    private record HeadProgram(BellyDungeon d) implements MindAi.Program {
        @Override
        public int priority() {
            return PRIORITY + 1;
        }

        @Override
        public @Nullable Vec3 look(Mob mob) {
            if (d.headUntil == 0L) {
                return null;
            }
            float yaw = BellyHostControl.headYaw(d, mob.level().getGameTime());
            // Aims at eye height, so the head turns without pitching.
            return mob.getEyePosition().add(-Math.sin(Math.toRadians(yaw)) * 8, 0,
                    java.lang.Math.cos(Math.toRadians(yaw)) * 8);
        }
    }
}
