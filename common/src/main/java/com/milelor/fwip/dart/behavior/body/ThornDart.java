/*
 * Thorn dart behavior: a hit applies a harmful effect plus a ticking ThornState. Each state tick
 * adds the distance the host moved since its last tick to travel. Once travel reaches
 * blocksPerPrick and the cooldown is over, the host takes thorn damage credited to the shooter,
 * with particles and a sound. The state is decoded from save data apart from the behavior, so it
 * reaches the config through the static instance set in the constructor. A repeat hit keeps the
 * existing travel and cooldown, and only clearing or ending the effect removes the state.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Thorn Dart — taxes movement. One prick per N blocks travelled while the effect lasts; distance is
 * measured by the state's own tick.
 */
public final class ThornDart extends DartBehavior {
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PRICK =
            FwipParticles.simple("thorn_prick");

    /**
     * Key for ThornState in DartDataManager and for its codec registration.
     */
    static final String STATE = "fwip:thorn";

    /** Set on construction; read by {@link ThornState#tick}, which does nothing while it is null. */
    private static @Nullable ThornDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 160);
    /**
     * Damage of each prick, passed as a float to hurtServer.
     */
    private final ConfigValue.Dbl damagePerBlock = onMob.health("damagePerBlock", 0.5D);
    /**
     * Distance needed per prick, 0.05 to 64 blocks.
     */
    private final ConfigValue.Dbl blocksPerPrick = onMob.number("blocksPerPrick", 1D, 0.05D, 64D, ConfigValue.Unit.BLOCKS);
    /**
     * Ticks that must pass after a prick before the next, counted down once per state tick.
     */
    private final ConfigValue.Int prickCooldown = onMob.integer("prickCooldown", 10, 0, 1200, ConfigValue.Unit.TICKS);
    /**
     * When off, only horizontal movement adds to travel.
     */
    private final ConfigValue.Bool vertical = onMob.bool("verticalMovementCounts", false);
    /**
     * A single step of at least this many blocks adds nothing to travel, so a teleport does not
     * prick.
     */
    private final ConfigValue.Dbl teleportIgnore = onMob.blocks("ignoreJumpsOver", 8D);
    /**
     * Particles per prick; 0 sends none.
     */
    private final ConfigValue.Int particles = cfg.section("feedback").integer("prickParticles", 6, 0, 64);

    /**
     * Each construction overwrites the static instance, so states read the most recently built
     * behavior's config.
     */
    public ThornDart() {
        super(DartTypes.THORN);
        registerEffect(MobEffectCategory.HARMFUL, 0x5F9A3A);
        instance = this;
        DartStates.register(STATE, ThornState.CODEC);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    /**
     * Dead targets are skipped.
     */
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (t.isAlive()) {
            applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
        }
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // The effect always has amplifier 0; stacks is not used.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // Re-hitting keeps the distance already walked: refreshing must not hand out a free prick.
        ThornState s = DartDataManager.state(target, STATE, ThornState.class);
        Optional<UUID> id = Optional.ofNullable(shooter).map(Entity::getUUID);
        if (s == null) {
            // A new state starts with no travel and no cooldown.
            DartDataManager.putState(target, new ThornState(0D, 0, id));
        } else {
            // Only the shooter changes, so walked distance and cooldown carry over.
            s.shooter = id;
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        DartDataManager.removeState(target, STATE);
        super.clearEffect(target);
    }

    /**
     * Dropping the state means a later hit starts from zero travel.
     */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        DartDataManager.removeState(entity, STATE);
    }

    private void prick(ServerLevel level, LivingEntity host, Optional<UUID> shooter) {
        // The cause is looked up only in the host's level; if the shooter is not there, the damage
        // has no causing entity.
        Entity cause = shooter.map(level::getEntity).orElse(null);
        host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.THORN, null, cause), damagePerBlock.f());

        Vec3 c = host.position().add(0D, host.getBbHeight() * 0.4D, 0D);
        int n = particles.i();
        if (n > 0) {
            level.sendParticles(PRICK.get(), c.x, c.y, c.z, n,
                    host.getBbWidth() * 0.4D, host.getBbHeight() * 0.3D, host.getBbWidth() * 0.4D, 0.02D);
        }
        level.playSound(null, c.x, c.y, c.z, FwipSounds.THORN_PRICK.get(), SoundSource.NEUTRAL,
                0.6F, 0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return PRICK.get();
    }

    public static final class ThornState implements DartDataManager.TickingState {
        /**
         * Missing travel or cooldown decode as 0; last positions are not saved.
         */
        static final MapCodec<ThornState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("travel", 0D).forGetter(s -> s.travel),
                Codec.INT.optionalFieldOf("cooldown", 0).forGetter(s -> s.cooldown),
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> s.shooter)
        ).apply(i, ThornState::new));

        double travel;
        int cooldown;
        Optional<UUID> shooter;
        /**
         * NaN means no previous position yet, so the first tick after creation or loading only
         * records where the host is.
         */
        private double lastX = Double.NaN;
        private double lastY = Double.NaN;
        private double lastZ = Double.NaN;

        ThornState(double travel, int cooldown, Optional<UUID> shooter) {
            this.travel = travel;
            this.cooldown = cooldown;
            this.shooter = shooter;
        }

        @Override
        public String stateId() {
            return STATE;
        }

        public double travel() {
            return travel;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Returns false, changing nothing, when no ThornDart exists yet or the host lacks the
            // effect.
            ThornDart d = instance;
            if (d == null) {
                return false;
            }
            Holder<MobEffect> eff = d.effectHolder();
            if (eff == null || !host.hasEffect(eff)) {
                return false;
            }
            double x = host.getX();
            double z = host.getZ();
            double y = host.getY();
            if (!Double.isNaN(lastX)) {
                double dx = x - lastX;
                double dz = z - lastZ;
                // Vertical change counts only when the setting is on.
                double dy = d.vertical.on() && !Double.isNaN(lastY) ? y - lastY : 0D;
                double moved = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A walk of 0.2 blocks per tick adds 0.2; a 10-block jump with the default limit
                // of 8 adds nothing.
                if (moved < d.teleportIgnore.d()) {
                    travel += moved;
                }
            }
            lastX = x;
            lastY = y;
            lastZ = z;

            // With a cooldown of 10 set at a prick, the tenth tick after it brings it to 0, so
            // pricks are at least 10 ticks apart.
            if (cooldown > 0) {
                cooldown--;
            }
            double per = d.blocksPerPrick.d();
            // A dead host keeps gathering travel but is never pricked.
            if (travel >= per && cooldown <= 0 && host.isAlive()) {
                // Leftover distance is kept but capped just under one prick's worth: with per 1,
                // travel 3.5 becomes 0.999, while 1.3 becomes 0.3.
                travel = Math.min(travel - per, per * 0.999D);
                cooldown = d.prickCooldown.i();
                d.prick(level, host, shooter);
            }
            return true;
        }
    }
}
