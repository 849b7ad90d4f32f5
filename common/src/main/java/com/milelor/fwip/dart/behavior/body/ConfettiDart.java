/*
 * Gives the confetti dart its effects on entity and block hits. An entity hit sends a burst of
 * confetti to nearby players, plays a horn, makes nearby villagers cheer and allays dance, and
 * puts a neutral effect on a target that survives. While the effect lasts, each effect tick checks
 * how far the carrier has moved horizontally since its last shed point. Every `trailSpacing` of
 * travel, it sheds particles and places a ground decal. A block hit gives a larger burst and a
 * ring of decals. `lastShed` is shared state: a hit seeds it, `effectTick` moves it forward, and
 * it is cleared when the effect ends or the entity leaves the level.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ConfettiDart extends DartBehavior {

    /**
     * Effect id carried by every burst payload built in `burst`.
     */
    public static final Identifier FX_BURST = Fwip.id("confetti_burst");
    public static final String CHEER_ID = "fwip:confetti_cheer";
    public static final String DANCE_ID = "fwip:confetti_dance";

    /**
     * A flat 0.8 by 0.05 box that drops no loot and cannot be summoned. With the update interval
     * at `Integer.MAX_VALUE`, position updates are effectively never resent after spawn, which
     * suits a decal that stays where `decal` snaps it.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<ConfettiDecal>> DECAL = Reg.keyed(Registries.ENTITY_TYPE, "confetti_decal", key ->
            EntityType.Builder.of(ConfettiDecal::new, MobCategory.MISC).noLootTable().noSummon()
                    .sized(0.8f, 0.05f).clientTrackingRange(10).updateInterval(Integer.MAX_VALUE).build(key));

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> CONFETTI =
            FwipParticles.simple("confetti");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Int burstPieces = onMob.integer("burstPieces", 90, 0, 1000);
    private final ConfigValue.Int hitBurstPieces = onMob.integer("hitBurstPieces", 24, 0, 1000);

    private final ConfigSpec.Builder trail = cfg.section("trail");
    private final ConfigValue.Bool leavesTrail = trail.bool("leavesTrail", true);
    /**
     * Compared as a square against horizontal travel only, so the default 0.9 becomes 0.81 in
     * `effectTick`.
     */
    private final ConfigValue.Dbl trailSpacing = trail.blocks("trailSpacing", 0.9);
    private final ConfigValue.Int shedPieces = trail.integer("shedPieces", 2, 0, 100);
    private final ConfigValue.Int decalTicks = trail.ticks("decalDuration", 200);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Int blockBurstPieces = onBlock.integer("blockBurstPieces", 140, 0, 2000);
    /**
     * Sets the spread of the block burst as well as the decal ring. The default of 3.0 maps to a
     * spread of 1.6.
     */
    private final ConfigValue.Dbl blockRadius = onBlock.blocks("blockBurstRadius", 3.0);
    private final ConfigValue.Int blockDecals = onBlock.integer("blockBurstDecals", 22, 0, 400);

    private final ConfigSpec.Builder party = cfg.section("party");
    private final ConfigValue.Bool villagers = party.bool("villagersCelebrate", true);
    private final ConfigValue.Dbl villagerRadius = party.blocks("villagerRadius", 8.0);
    private final ConfigValue.Int celebrateTicks = party.ticks("villagerCelebrateDuration", 60);
    private final ConfigValue.Bool allays = party.bool("allaysDance", true);
    private final ConfigValue.Dbl allayRadius = party.blocks("allayRadius", 16.0);
    private final ConfigValue.Int danceTicks = party.ticks("allayDanceDuration", 100);

    private final ConfigValue.Bool partySounds = cfg.section("feedback").bool("partySounds", true);

    /**
     * Filled by the first `holder()` call and reused after that.
     */
    private @Nullable Holder<MobEffect> cachedHolder;
    /**
     * Keyed by object identity. Each carrier's entry is the position of its last shed, and it is
     * removed in `effectEnded` or when the entity leaves the level.
     */
    private final Map<LivingEntity, Vec3> lastShed = new IdentityHashMap<>();

    /**
     * Timed cheer stored on a villager through `DartDataManager`. Returning false from `tick` ends
     * it.
     */
    public final class CheerState implements DartDataManager.TickingState {
        final long until;
        CheerState(long until) { this.until = until; }

        @Override public String stateId() { return CHEER_ID; }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            if (level.getGameTime() > until || !host.isAlive()) return false;
            // Adding the entity id shifts each host's phase, so a crowd does not hop on the same
            // tick. For id 7, the hop and particles fire when game time mod 20 is 13, once a
            // second.
            if ((level.getGameTime() + host.getId()) % 20 == 0) {
                if (host instanceof Mob m && m.onGround()) m.getJumpControl().jump();
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        host.getX(), host.getEyeY() + 0.3, host.getZ(), 4, 0.3, 0.2, 0.3, 0);
            }
            return true;
        }
    }

    public final class DanceState implements DartDataManager.TickingState {
        final long until;
        DanceState(long until) { this.until = until; }

        @Override public String stateId() { return DANCE_ID; }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // A host that is not an allay, or a dead allay, drops the state at once.
            if (!(host instanceof Allay allay) || !allay.isAlive()) return false;
            if (level.getGameTime() > until) {
                // Clears the flag on expiry, otherwise the allay would keep dancing after the
                // state is gone.
                allay.setDancing(false);
                return false;
            }
            // Sets the flag again whenever it is found off, so the dance lasts until `until`.
            if (!allay.isDancing()) allay.setDancing(true);
            return true;
        }
    }

    public ConfettiDart() {
        super(DartTypes.CONFETTI);
        registerEffect(MobEffectCategory.NEUTRAL, 0xFF7AD0);

        // Each codec stores only `until`, so a saved state rebuilds with its expiry time intact.
        MapCodec<CheerState> cheer = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.LONG.fieldOf("until").forGetter(s -> s.until)).apply(i, CheerState::new));
        MapCodec<DanceState> dance = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.LONG.fieldOf("until").forGetter(s -> s.until)).apply(i, DanceState::new));
        DartStates.register(CHEER_ID, cheer);
        DartStates.register(DANCE_ID, dance);

        // Runs on any damage to an entity that carries the effect. It gives a smaller burst at 60%
        // of body height and a squeak pitched between 0.9 and 1.2.
        FwipServerHooks.onDamaged((target, source, dealt) -> {
            if (!(target.level() instanceof ServerLevel level) || !target.hasEffect(holder())) return;
            Vec3 c = target.position().add(0, target.getBbHeight() * 0.6, 0);
            burst(level, c, hitBurstPieces.i(), 0.6);
            if (partySounds.on()) {
                level.playSound(null, c.x, c.y, c.z, FwipSounds.CONFETTI_SQUEAK.get(),
                        SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
            }
        });

        FwipServerHooks.onEntityLeave((e, level) -> {
            // Stops the map from holding entities that are no longer in the level.
            if (e instanceof LivingEntity l) lastShed.remove(l);
        });
    }

    private Holder<MobEffect> holder() {
        return cachedHolder != null ? cachedHolder : (cachedHolder = effectHolder());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ServerLevel level = hit.level();
        Vec3 c = hit.pos();
        // The burst, horn and celebration happen even when the hit kills the target.
        burst(level, c, burstPieces.i(), 1.0);
        if (partySounds.on()) {
            level.playSound(null, c.x, c.y, c.z, FwipSounds.CONFETTI_HORN.get(),
                    SoundSource.NEUTRAL, 1.2f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
        }
        celebrate(level, c);
        if (!t.isAlive()) return; // a killing hit pops it; only the burst remains
        // `hit.duration` receives the configured duration and yields the tick count used.
        // Amplifier 0 means the effect does not scale.
        t.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
        // Seeding here makes trail distance count from the hit point, not from the first effect
        // tick.
        lastShed.put(t, t.position());
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // Moves 0.2 blocks out along the struck face's normal. On a top face, this lifts the
        // centre 0.2 above the surface.
        Vec3 c = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.2));
        // Spread grows in step with the radius: 3.0 gives 1.6, and 6.0 gives 3.2.
        burst(level, c, blockBurstPieces.i(), blockRadius.d() / 3.0 * 1.6);
        if (partySounds.on()) {
            level.playSound(null, c.x, c.y, c.z, FwipSounds.CONFETTI_HORN.get(),
                    SoundSource.NEUTRAL, 1.2f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
        }
        // Scatter shortlived snippets across the blast floor, staggered by distance.
        RandomSource r = hit.random();
        double rad = blockRadius.d();
        for (int i = 0; i < blockDecals.i(); i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The square root spreads decals evenly over the disc area. Without it, they would
            // bunch near the centre.
            double d = Math.sqrt(r.nextDouble()) * rad;
            // Starts half a block above the burst so `groundBelow` accepts a surface at or under
            // burst height.
            Vec3 at = new Vec3(c.x + Math.cos(a) * d, c.y + 0.5, c.z + Math.sin(a) * d);
            Vec3 ground = groundBelow(level, at, 6);
            // The delay grows with distance. At d = 2 it is 18 + 12 + 0..9, so 30 to 39 ticks,
            // which makes outer snippets land later.
            if (ground != null) decal(level, ground, 1, 18 + (int) (d * 6) + r.nextInt(10));
        }
        celebrate(level, c);
        return BlockOutcome.CONSUMED;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return CONFETTI.get();
    }

    /**
     * Sends the confetti burst effect to players within 96 blocks.
     */
    public void burst(ServerLevel level, Vec3 c, int pieces, double spread) {
        // With zero or negative pieces, no packet is sent.
        if (pieces <= 0) return;
        // The spread travels in the x component of the second vector.
        DartFxPayload fx = new DartFxPayload(FX_BURST, -1, -1, c, new Vec3(spread, 0, 0), pieces);
        // Compared against the square of 96, so no square root is taken.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 96 * 96) FwipNetwork.INSTANCE.sendToPlayer(p, fx);
    }

    private void celebrate(ServerLevel level, Vec3 c) {
        long now = level.getGameTime();
        AABB vbox = new AABB(c, c).inflate(villagerRadius.d());
        RandomSource r = FwipRandom.get(level);
        if (villagers.on()) {
            for (Villager v : level.getEntitiesOfClass(Villager.class, vbox, LivingEntity::isAlive)) {
                if (v.position().distanceToSqr(c) > villagerRadius.d() * villagerRadius.d()) continue;
                DartDataManager.putState(v, new CheerState(now + celebrateTicks.i()));
                level.playSound(null, v.getX(), v.getEyeY(), v.getZ(),
                        FwipSounds.CONFETTI_CHEER.get(), SoundSource.NEUTRAL,
                        1f, (v.isBaby() ? 1.4f : 0.95f) + r.nextFloat() * 0.15f);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        v.getX(), v.getEyeY() + 0.3, v.getZ(), 6, 0.35, 0.25, 0.35, 0);
            }
        }
        AABB abox = new AABB(c, c).inflate(allayRadius.d());
        if (allays.on()) {
            for (Allay a : level.getEntitiesOfClass(Allay.class, abox, LivingEntity::isAlive)) {
                if (a.position().distanceToSqr(c) > allayRadius.d() * allayRadius.d()) continue;
                DartDataManager.putState(a, new DanceState(now + danceTicks.i()));
                // Starts the dance on this tick. `DanceState` then keeps it going and stops it.
                a.setDancing(true);
            }
        }
    }

    // ---- party trail ----

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Fires on every tick so the trail distance check never skips a tick.
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        Vec3 last = lastShed.get(e);
        Vec3 now = e.position();
        // With no entry, for example after `applyEffect` or a reload, this tick only records the
        // position. No trail is shed.
        if (last == null) {
            lastShed.put(e, now);
            return;
        }
        double dx = now.x - last.x;
        double dz = now.z - last.z;
        // Vertical travel does not count. When the trail is off or the move is short, `last` stays
        // put, so small steps add up across ticks.
        if (!leavesTrail.on() || dx * dx + dz * dz < trailSpacing.d() * trailSpacing.d()) return;
        lastShed.put(e, now);
        if (shedPieces.i() > 0) {
            level.sendParticles(CONFETTI.get(), e.getX(), e.getY() + e.getBbHeight() * 0.7, e.getZ(),
                    shedPieces.i(), e.getBbWidth() * 0.3, e.getBbHeight() * 0.2, e.getBbWidth() * 0.3, 0.02);
        }
        // Starting 0.2 above the feet keeps the search from beginning inside the block below. It
        // then looks up to 8 blocks down.
        Vec3 ground = groundBelow(level, now.add(0, 0.2, 0), 8);
        if (ground != null) decal(level, ground, 0, 8);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        lastShed.remove(e);
    }

    private void decal(ServerLevel level, Vec3 ground, int kind, int delay) {
        // `create` may return null. In that case, nothing is spawned.
        ConfettiDecal d = DECAL.get().create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) return;
        RandomSource r = FwipRandom.get(level);
        // The random seed and decal lifetime are set before the entity is added, so clients
        // receive them with the spawn.
        d.setup(r.nextInt(), kind, delay, decalTicks.i());
        d.snapTo(ground.x, ground.y, ground.z, r.nextFloat() * 360f, 0);
        level.addFreshEntity(d);
    }

    /** Solid top face beneath `from`, within `depth` blocks; null if nothing to sit on or a fluid is hit. */
    static @Nullable Vec3 groundBelow(ServerLevel level, Vec3 from, int depth) {
        var p = net.minecraft.core.BlockPos.containing(from).mutable();
        // Checks `depth` + 1 block positions, starting with the one that contains `from`.
        for (int i = 0; i <= depth; i++) {
            var s = level.getBlockState(p);
            if (!s.getFluidState().isEmpty()) return null;
            net.minecraft.world.phys.shapes.VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = p.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
                // A collision top above `from` is skipped and the search keeps going down.
                // Starting at y 64.7 in a full block at 64, the top 65 is rejected, and the block
                // at 63 gives 64.
                if (top <= from.y + 0.001) return new Vec3(from.x, top, from.z);
            }
            p.move(net.minecraft.core.Direction.DOWN);
        }
        return null;
    }

    @Override
    public int defaultDuration() {
        // Reads the config on each call, so it follows the current `on_mob.duration`.
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // `stacks` is not used, and `lastShed` is not seeded here. The first `effectTick` records
        // the start point.
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }
}
