package com.milelor.fwip.client.body1;

import com.milelor.fwip.network.payload.DartFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Leech Dart client effect: each burst starts a short-lived stream of drops
 * between two entity ids. Drops spawn on the source entity and home in on
 * the target.
 */
public final class LeechClient {

    private LeechClient() {
    }

    private record Stream(int from, int to, int ticksLeft) {
    }

    /**
     * Shared by every burst. Emptied by clear(), and also whenever the level or the sprites are
     * missing.
     */
    private static final List<Stream> STREAMS = new ArrayList<>();
    static @Nullable SpriteSet sprites;

    public static void play(ClientLevel level, DartFxPayload fx) {
        // data / 100 is capped at 10. Data 400 gives 10 ticks, and data of 1000 or more gives the
        // maximum of 16. Negative data shortens the stream.
        int ticks = 6 + Math.min(10, fx.data() / 100);
        STREAMS.add(new Stream(fx.entityA(), fx.entityB(), ticks));
    }

    public static void tick(Minecraft mc) {
        if (STREAMS.isEmpty()) {
            return;
        }
        ClientLevel level = mc.level;
        if (level == null || sprites == null) {
            STREAMS.clear();
            return;
        }
        // The loop walks backwards so that remove(i) does not skip the next stream.
        for (int i = STREAMS.size() - 1; i >= 0; i--) {
            Stream s = STREAMS.get(i);
            Entity from = level.getEntity(s.from());
            Entity to = level.getEntity(s.to());
            // ticksLeft is checked before spawning, so a 10-tick stream emits exactly 20 drops.
            if (from == null || to == null || s.ticksLeft() <= 0) {
                STREAMS.remove(i);
                continue;
            }
            // Two drops per tick from random points on the source body.
            for (int n = 0; n < 2; n++) {
                Vec3 p = from.position().add(
                        (level.getRandom().nextDouble() - 0.5) * from.getBbWidth() * 0.6,
                        from.getBbHeight() * (0.35 + level.getRandom().nextDouble() * 0.35),
                        (level.getRandom().nextDouble() - 0.5) * from.getBbWidth() * 0.6);
                mc.particleEngine.add(new Drop(level, p, to, sprites));
            }
            // Stream is an immutable record, so the countdown replaces the entry in place.
            STREAMS.set(i, new Stream(s.from(), s.to(), s.ticksLeft() - 1));
        }
    }

    public static void clear() {
        STREAMS.clear();
    }

    /**
     * A drop that steers toward the target entity with an eased-in speed and
     * is removed on arrival or when the target is gone.
     */
    static final class Drop extends Body1Particle {

        private final Entity target;

        Drop(ClientLevel level, Vec3 at, Entity target, SpriteSet sprites) {
            // Starts with a small upward kick and a random horizontal drift of up to ±0.04.
            super(level, at.x, at.y, at.z, 0.0, 0.04, 0.0, sprites, Body1Particle.LEECH);
            this.target = target;
            this.xd = (this.random.nextDouble() - 0.5) * 0.08;
            this.zd = (this.random.nextDouble() - 0.5) * 0.08;
        }

        @Override
        public void tick() {
            super.tick();
            if (this.removed) {
                return;
            }
            if (this.target.isRemoved()) {
                this.remove();
                return;
            }
            // The drop aims at 55% of the target's height.
            Vec3 aim = this.target.position().add(0.0, this.target.getBbHeight() * 0.55, 0.0);
            Vec3 to = aim.subtract(this.x, this.y, this.z);
            double dist = to.length();
            // Within 0.3 blocks the drop counts as arrived and is removed.
            if (dist < 0.3) {
                this.remove();
                return;
            }
            // Eased-in speed toward the target, blended with the current velocity.
            double speed = Math.min(0.9, 0.18 + this.age * 0.03);
            Vec3 want = to.scale(speed / dist);
            // Blending 55% of the old velocity with 45% of the wanted one curves the path instead
            // of snapping toward the target. The LEECH style has friction 1.0 and no gravity, so
            // nothing else damps this velocity.
            this.xd = this.xd * 0.55 + want.x * 0.45;
            this.yd = this.yd * 0.55 + want.y * 0.45;
            this.zd = this.zd * 0.55 + want.z * 0.45;
        }
    }
}
