package com.milelor.fwip.client.absurd.stagefright;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageUpgrades;
import com.milelor.fwip.dart.behavior.movement.MomentumDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-local stage cosmetics:
 *
 * <ul>
 * <li><b>Splats</b> — tomato residue on a mob, kept per entity until its fade time runs out.</li>
 * <li><b>Cloth physics</b> — a short chain of segment angles per carrier, driven by forward
 *     motion, horizontal speed and falling, plus a constant droop and a sway wiggle.</li>
 * <li><b>Upgrade trails</b> — speed lines and flame particles for entities with those upgrades.</li>
 * </ul>
 */
final class StageCosmetics {
    private StageCosmetics() {}

    /** A splat patch on a mob. */
    static final class Splat {
        final Vector3f local;
        final Vector3f dir;
        final int variant;
        final long at;
        final int fade;
        StageAttach.@Nullable Anchor anchor;
        float half;
        Splat(Vector3f local, Vector3f dir, int variant, long at, int fade) {
            this.local = local; this.dir = dir; this.variant = variant; this.at = at; this.fade = fade;
        }
    }

    private static final Int2ObjectMap<List<Splat>> SPLATS = new Int2ObjectOpenHashMap<>();

    /** Receive S2C {@code SPLAT_MOB}; keep the list bounded per carrier. */
    static void splatOnMob(ClientLevel level, DartFxPayload fx) {
        // The FX data packs two values: bits 0–3 are the variant (0–15) and the rest is the fade
        // time in ticks. For example, 0x53 gives variant 3 and fade 5; 0x0A gives fade 0, which is
        // raised to 1.
        int variant = fx.data() & 0xF;
        int fade = Math.max(1, fx.data() >> 4);
        Vec3 p = fx.pos();
        Vec3 d = fx.vec();
        List<Splat> l = SPLATS.computeIfAbsent(fx.entityA(), k -> new ArrayList<>());
        l.add(new Splat(new Vector3f((float) p.x, (float) p.y, (float) p.z),
                new Vector3f((float) d.x, (float) d.y, (float) d.z), variant, level.getGameTime(), fade));
        // Each carrier keeps at most 12 splats, and the oldest one is dropped first.
        if (l.size() > 12) l.remove(0);
    }

    static List<Splat> splats(int entityId) {
        List<Splat> l = SPLATS.get(entityId);
        // When there are no splats, a shared immutable empty list is returned, so callers must not
        // modify the result.
        return l == null ? List.of() : l;
    }

    // ---- cloth ----

    static final class Cloth {
        static final int SEGMENTS = 5;
        /** Per-segment angles. */
        final float[] angle = new float[SEGMENTS];
        final float[] prev = new float[SEGMENTS];
        /**
         * NaN marks "no previous sample", so the first simulate step sees zero motion instead of a
         * jump from the origin.
         */
        double lastX = Double.NaN, lastY, lastZ;
        long seenAt;
        float sway;
    }

    private static final Int2ObjectMap<Cloth> CLOTH = new Int2ObjectOpenHashMap<>();

    /** Get (and keep alive) a carrier's cloth state; stamps it as seen at {@code now}. */
    static Cloth cloth(int entityId, long now) {
        // A cloth entry lives only while this is called at least every 40 ticks. The tick drops
        // entries whose seenAt is older than that.
        Cloth c = CLOTH.computeIfAbsent(entityId, k -> new Cloth());
        c.seenAt = now;
        return c;
    }

    // ---- tick: splat expiry + cloth sim + upgrade trails ----

    static void tick(Minecraft mc, ClientLevel level) {
        long now = level.getGameTime();
        // splat expiry + garbage collection
        if (!SPLATS.isEmpty()) {
            ObjectIterator<Int2ObjectMap.Entry<List<Splat>>> it = SPLATS.int2ObjectEntrySet().iterator();
            while (it.hasNext()) {
                Int2ObjectMap.Entry<List<Splat>> e = it.next();
                // A splat expires once its age exceeds its fade. It is also removed if game time
                // is earlier than its stamp, meaning the clock went backwards.
                e.getValue().removeIf(s -> now - s.at > s.fade || now < s.at);
                // The entity's entry is removed once its list is empty or the entity is no longer
                // in the level.
                if (e.getValue().isEmpty() || level.getEntity(e.getIntKey()) == null) it.remove();
            }
        }
        // cloth sim for recently seen living carriers
        if (!CLOTH.isEmpty()) {
            ObjectIterator<Int2ObjectMap.Entry<Cloth>> it = CLOTH.int2ObjectEntrySet().iterator();
            while (it.hasNext()) {
                Int2ObjectMap.Entry<Cloth> e = it.next();
                Cloth c = e.getValue();
                Entity en = level.getEntity(e.getIntKey());
                if (!(en instanceof LivingEntity l) || now - c.seenAt > 40) {
                    it.remove();
                    continue;
                }
                simulate(c, l);
            }
        }
        trails(mc, level);
        StageCosmeticsLayer.forgetStale(now);
    }

    private static void simulate(Cloth c, LivingEntity e) {
        double dx = 0, dy = 0, dz = 0;
        if (!Double.isNaN(c.lastX)) {
            dx = e.getX() - c.lastX;
            dy = e.getY() - c.lastY;
            dz = e.getZ() - c.lastZ;
        }
        c.lastX = e.getX(); c.lastY = e.getY(); c.lastZ = e.getZ();

        // Forward motion along the body yaw, horizontal speed and falling all lift the cloth.
        float yaw = e.yBodyRot * ((float) Math.PI / 180F);
        // This projects the horizontal step onto the body facing (-sin yaw, cos yaw). Only
        // positive values, meaning moving forward, add lift below.
        double forward = -dx * Mth.sin(yaw) + dz * Mth.cos(yaw);
        float speed = (float) Math.sqrt(dx * dx + dz * dz);
        c.sway += 0.08F + speed * 0.9F;

        // The clamp to 0–1.35 covers only the motion terms. The droop and wiggle are added
        // afterwards, so the target can go slightly past 1.35 or just below 0. For example,
        // forward 0.3 and speed 0.3 give 0.96 + 0.24 = 1.2 before the droop.
        float target = Mth.clamp((float) Math.max(0, forward) * 3.2F     // forward motion → drag
                + speed * 0.8F                                           // horizontal speed
                + (float) Math.max(0, -dy) * 1.5F, 0F, 1.35F)            // falling → upward streaming
                + 0.05F + Mth.sin(c.sway) * (0.03F + speed * 0.2F); // constant droop + sway wiggle

        for (int i = 0; i < Cloth.SEGMENTS; i++) {
            c.prev[i] = c.angle[i];
            // Each segment aims for 85% of the one before it plus a phase-shifted wiggle, so the
            // bend fades toward the tip. prev keeps the angles from before this step.
            float want = i == 0 ? target : c.angle[i - 1] * 0.85F + Mth.sin(c.sway - i * 0.7F) * 0.04F;
            // The root segment closes 35% of its gap each tick and the others close 45%.
            c.angle[i] += (want - c.angle[i]) * (i == 0 ? 0.35F : 0.45F);
        }
    }

    // ---- upgrade trails ----

    /** Speed lines and flame particles for nearby entities whose stage-upgrade visual mask holds
     *  those upgrades. */
    private static void trails(Minecraft mc, ClientLevel level) {
        if (mc.player == null) return;
        RandomSource r = level.getRandom();
        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class,
                mc.player.getBoundingBox().inflate(48),
                l -> ClientState.visual(l.getId(), "fwip:stage_upgrades") != 0)) {
            int mask = ClientState.visual(e.getId(), "fwip:stage_upgrades");
            // xo/zo are last tick's position, so speed is measured in blocks per tick.
            double dx = e.getX() - e.xo, dz = e.getZ() - e.zo;
            double speed = Math.sqrt(dx * dx + dz * dz);
            // Speed lines start above 0.06 blocks per tick, and two are spawned per tick above
            // 0.20.
            if ((mask & StageUpgrades.Upgrade.SPEED.bit) != 0 && speed > 0.06) {
                double nx = dx / speed, nz = dz / speed; // movement direction on the ground
                int n = speed > 0.20 ? 2 : 1;
                for (int i = 0; i < n; i++) {
                    double side = (r.nextDouble() - 0.5) * e.getBbWidth();
                    double up = 0.15 + r.nextDouble() * Math.max(0.2, e.getBbHeight() - 0.3);
                    // Placed just behind the carrier.
                    double px = e.getX() - nz * side - nx * (e.getBbWidth() * 0.5 + 0.15);
                    double pz = e.getZ() + nx * side - nz * (e.getBbWidth() * 0.5 + 0.15);
                    level.addParticle(MomentumDart.SPEED_LINE.get(),
                            px, e.getY() + up, pz, nx * speed, 0, nz * speed);
                }
            }
            // nextInt(3) > 0 passes two times in three, which thins out the flames.
            if ((mask & StageUpgrades.Upgrade.FLAMING_FEET.bit) != 0 && speed > 0.02 && r.nextInt(3) > 0) {
                double w = e.getBbWidth() * 0.4;
                level.addParticle(ParticleTypes.SMALL_FLAME,
                        e.getX() + (r.nextDouble() - 0.5) * w * 2, e.getY() + 0.05,
                        e.getZ() + (r.nextDouble() - 0.5) * w * 2, 0, 0.01 + r.nextDouble() * 0.02, 0);
            }
        }
    }

    static void clear() {
        SPLATS.clear();
        CLOTH.clear();
    }
}
