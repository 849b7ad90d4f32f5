package com.milelor.fwip.client.body1;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.network.payload.DartFxPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sympathy links drawn as sagging threads of one-shot particles between the two linked
 * chests, heart pulses walking along a link, and a falling thread when a link snaps.
 */
public final class SympathyClient {
    private SympathyClient() {}

    /**
     * These stay null until they are assigned. While threadSprites is null, tick draws nothing and
     * drops every pulse.
     */
    static @Nullable SpriteSet threadSprites;
    static @Nullable SpriteSet heartSprites;

    /** A heart walking along a link: from → to, one position per step. */
    private record Pulse(int from, int to, int step) {}
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static final int PULSE_STEPS = 7;

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || threadSprites == null) { PULSES.clear(); return; }

        // the threads: only the lower-id end of each pair draws, so one link is one thread
        if (level.getGameTime() % 2 == 0) {
            // Thread beads are one-shot particles, so the threads are redrawn from fresh beads
            // every other game tick.
            for (Entity e : level.entitiesForRendering()) {
                Map<String, Integer> visuals = ClientState.visuals(e);
                if (visuals.isEmpty()) continue;
                for (String key : visuals.keySet()) {
                    if (!key.startsWith("fwip:sympathy_link/")) continue;
                    int partnerId;
                    // A key with a non-numeric suffix is skipped and not treated as a link.
                    try { partnerId = Integer.parseInt(key.substring("fwip:sympathy_link/".length())); }
                    catch (NumberFormatException bad) { continue; }
                    if (e.getId() > partnerId) continue;
                    Entity p = level.getEntity(partnerId);
                    // A partner that is not loaded on this client gets no thread.
                    if (p != null) thread(mc, level, e, p, false);
                }
            }
        }

        // the pulses: stepped points along the chest-to-chest line
        for (int i = PULSES.size() - 1; i >= 0; i--) {
            // The list is walked backwards so that remove(i) does not skip the next pulse.
            Pulse pulse = PULSES.get(i);
            Entity a = level.getEntity(pulse.from());
            Entity b = level.getEntity(pulse.to());
            // A pulse ends once either end is gone or after step PULSE_STEPS has drawn. That gives
            // 8 hearts, one per tick, from t=0 to t=1.
            if (a == null || b == null || pulse.step() > PULSE_STEPS || heartSprites == null) {
                PULSES.remove(i);
                continue;
            }
            Vec3 p = along(chest(a), chest(b), (double) pulse.step() / PULSE_STEPS);
            mc.particleEngine.add(new Body1Particle(level, p.x, p.y, p.z, 0, 0.01, 0,
                    heartSprites, Body1Particle.HEART));
            // Pulse is immutable, so advancing it means replacing the entry.
            PULSES.set(i, new Pulse(pulse.from(), pulse.to(), pulse.step() + 1));
        }
    }

    /** Starts a heart pulse walking from entity A to entity B. */
    public static void pulse(ClientLevel level, DartFxPayload fx) {
        // The ids are not checked here. A pulse whose entities are missing is dropped on the next
        // tick.
        PULSES.add(new Pulse(fx.entityA(), fx.entityB(), 0));
    }

    /** A snapped link: one last thread whose beads fall. */
    public static void snap(ClientLevel level, DartFxPayload fx) {
        Minecraft mc = Minecraft.getInstance();
        Entity a = level.getEntity(fx.entityA());
        Entity b = level.getEntity(fx.entityB());
        if (a != null && b != null) thread(mc, level, a, b, true);
    }

    public static void clear() { PULSES.clear(); }

    private static Vec3 chest(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    /** A lerp sagged below the chord: the line hangs like a thread. */
    private static Vec3 along(Vec3 a, Vec3 b, double t) {
        double len = a.distanceTo(b);
        // The sag is 4t(1-t) times a depth, so it is 0 at both ends and deepest at the midpoint. A
        // 10-block link hangs 0.4 at t=0.5. From 22.5 blocks on, the depth is capped at 0.9.
        double sag = Math.min(0.9, 0.04 * len) * 4 * t * (1 - t);
        return a.lerp(b, t).add(0, -sag, 0);
    }

    /** One-shot beads along the sagging line; falling ones for a snapped link. */
    private static void thread(Minecraft mc, ClientLevel level, Entity a, Entity b, boolean falling) {
        SpriteSet s = threadSprites;
        if (s == null) return;
        Vec3 pa = chest(a);
        Vec3 pb = chest(b);
        double len = pa.distanceTo(pb);
        // Beads sit about 0.16 apart, between 2 and 160 of them. A 4-block link gives 25, and the
        // loop then draws 26 particles, both ends included.
        int beads = Math.max(2, Math.min(160, (int) Math.ceil(len / 0.16)));
        for (int i = 0; i <= beads; i++) {
            Vec3 p = along(pa, pb, (double) i / beads);
            Body1Particle.Style style = falling ? Body1Particle.THREAD_FALLING : Body1Particle.THREAD;
            double vy = falling ? -0.02 : 0;
            mc.particleEngine.add(new Body1Particle(level, p.x, p.y, p.z, 0, vy, 0, s, style));
        }
    }
}
