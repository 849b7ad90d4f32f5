package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * LEECH — drains health from the afflicted, healing whoever threw it. The stolen health accrues in
 * the per-entity state store. Each leech may heal its shooter up to {@code maxHealTotal} across
 * ALL hits. Once every shooter on an afflicted has been healed to that cap, the leech drops off the
 * afflicted with a final pop (if {@code endWhenFull} is on).
 */
public final class LeechDart extends DartBehavior {

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DROP = FwipParticles.simple("leech_drop");
    /** plays as a drain streak from the afflicted to the shooter. */
    public static final Identifier FX_STREAM = Fwip.id("leech_stream");

    /** Data-state id. */
    static final String STATE = "fwip:leech";

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Dbl healFraction = onMob.number("healFraction", 0.25, 0, 10, ConfigValue.Unit.PERCENT);
    private final ConfigValue.Dbl maxHeal = onMob.health("maxHealTotal", 8.0);
    private final ConfigValue.Bool endWhenFull = onMob.bool("endWhenFull", true);
    /**
     * A value of 0 or less disables the range limit on healing.
     */
    private final ConfigValue.Dbl healRange = onMob.blocks("healRange", 0.0);
    private final ConfigValue.Bool perShooter = onMob.bool("leechPerShooter", true);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Dbl streamRange = fx.blocks("streamRange", 32.0);
    private final ConfigValue.Bool drainSound = fx.bool("drainSound", true);
    /**
     * Capped at 64 particles.
     */
    private final ConfigValue.Int dropParticles = fx.count("dropOffParticles", 6, 64);

    private static @Nullable LeechDart instance;

    public LeechDart() {
        super(DartTypes.LEECH);
        registerEffect(MobEffectCategory.HARMFUL, 0x8A1020);
        instance = this;
        // Registers the codec so leech state can be stored with the entity.
        DartStates.register(STATE, LeechState.CODEC);
    }

    /** One leech on the afflicted: who fed it and how far it has healed them toward the cap. */
    record Leech(Optional<UUID> shooter, float healed) {
        /**
         * A shooterless hit stores an empty shooter; a missing healed field reads as 0.
         */
        static final Codec<Leech> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(Leech::shooter),
                Codec.FLOAT.optionalFieldOf("healed", 0f).forGetter(Leech::healed)
        ).apply(i, Leech::new));
    }

    // ── Data state: every shooter latched on this afflicted ──
    public static final class LeechState implements DartDataManager.TickingState {
        static final MapCodec<LeechState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Leech.CODEC.listOf().fieldOf("leeches").forGetter(s -> s.leeches)
        ).apply(i, LeechState::new));

        final List<Leech> leeches;
        /**
         * Copied into a mutable list because callers pass immutable lists, such as List.of(), and
         * the list is edited in place.
         */
        LeechState(List<Leech> leeches) { this.leeches = new ArrayList<>(leeches); }
        @Override public String stateId() { return STATE; }
        @Override public boolean tick(ServerLevel level, LivingEntity host) {
            LeechDart d = instance;
            // True only while the dart instance exists and the host still has the effect.
            return d != null && d.effectHolder() != null && host.hasEffect(d.effectHolder());
        }

        /**
         * Read-only copy; edits to the list go through the field.
         */
        public List<Leech> leeches() { return List.copyOf(leeches); }
    }

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
    }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // Add (or refresh) this shooter's leech.
        LeechState st = DartDataManager.state(target, STATE, LeechState.class);
        if (st == null) { st = new LeechState(List.of()); DartDataManager.putState(target, st); }
        Optional<UUID> id = Optional.ofNullable(shooter).map(Entity::getUUID);
        // With leechPerShooter on, a repeat hit from the same shooter replaces its leech,
        // resetting healed to 0. Shooterless hits share one entry. Otherwise only the latest leech
        // is kept.
        if (perShooter.on()) st.leeches.removeIf(l -> l.shooter().equals(id));
        else st.leeches.clear();
        st.leeches.add(new Leech(id, 0f));
    }

    @Override public void clearEffect(LivingEntity target) {
        // State is dropped before the base class clears the effect.
        DartDataManager.removeState(target, STATE);
        super.clearEffect(target);
    }

    @Override public void effectEnded(ServerLevel level, LivingEntity entity) {
        DartDataManager.removeState(entity, STATE);
    }

    @Override public int defaultDuration() { return duration.i(); }
    @Override protected @Nullable ParticleOptions immuneParticle() { return DROP.get(); }

    /**
     * On each HIT, siphon {@code dealt × healFraction} HP onto every shooter latched here, capped at
     * {@code maxHealTotal} per leech. {@code dealt} is the damage dealt to the afflicted.
     */
    static void onDamaged(LivingEntity target, DamageSource source, float dealt) {
        LeechDart d = instance;
        // Zero or negative damage, client levels, and targets without the effect do nothing.
        if (d == null || dealt <= 0 || !(target.level() instanceof ServerLevel level)) return;
        var eff = d.effectHolder(); if (eff == null || !target.hasEffect(eff)) return;
        LeechState st = DartDataManager.state(target, STATE, LeechState.class);
        if (st == null || st.leeches.isEmpty()) return;

        float max = d.maxHeal.f();
        boolean allFull = true;
        for (int i = 0; i < st.leeches.size(); i++) {
            Leech l = st.leeches.get(i);
            float room = max - l.healed();
            // Leeches already at the cap are skipped but still count as full.
            if (room <= 0) continue;
            LivingEntity shooter = l.shooter().map(u -> findLiving(level, u)).orElse(null);
            // Example: 6 damage × 0.25 gives 1.5; with cap 8 and 7 already healed, only 1 is
            // given.
            float heal = Math.min(room, (float) (dealt * d.healFraction.d()));
            double hr = d.healRange.d();
            // With a range set, a shooter in another dimension counts as out of range.
            if (shooter != null && hr > 0 && (shooter.level() != level || shooter.distanceToSqr(target) > hr * hr)) shooter = null;
            // No heal when the shooter is absent, dead, or is the target itself; that leech then
            // keeps the drop-off from happening.
            if (shooter != null && shooter.isAlive() && shooter != target && heal > 0) {
                shooter.heal(heal);
                // Leech is a record, so progress is stored by replacing the list entry.
                l = new Leech(l.shooter(), l.healed() + heal);
                st.leeches.set(i, l);
                d.stream(level, target, shooter, heal);
            }
            // Tolerance absorbs float rounding from summing partial heals.
            if (max - l.healed() > 1e-4f) allFull = false;
        }
        // Every shooter has been healed to the cap — drop off.
        if (allFull && d.endWhenFull.on()) {
            level.sendParticles(DROP.get(), target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    d.dropParticles.i(), 0.2, 0.2, 0.2, 0.02);
            target.removeEffect(eff); // → effectEnded() drops the state
        }
    }

    /** Drain sound + a stream from the afflicted to the shooter. */
    private void stream(ServerLevel level, LivingEntity target, LivingEntity shooter, float amount) {
        if (drainSound.on()) level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), FwipSounds.LEECH_DRAIN.get(), SoundSource.NEUTRAL, 0.5F,
                0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
        // The sound still plays when the stream is skipped.
        if (shooter.level() != level) return;                 // shooter is in another dimension
        double range = streamRange.d();
        if (shooter.distanceToSqr(target) > range * range) return;
        Vec3 from = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vec3 to = shooter.position().add(0, shooter.getBbHeight() * 0.55, 0);
        // Amount is sent in hundredths: 1.5 HP becomes 150.
        DartFxPayload fx = new DartFxPayload(FX_STREAM, target.getId(), shooter.getId(), from, to, Math.round(amount * 100));
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(target, fx);
    }

    /** Resolve a shooter UUID to a living entity — same dimension first, then a cross-dimension player. */
    static @Nullable LivingEntity findLiving(ServerLevel level, UUID id) {
        Entity e = level.getEntity(id);
        // Only players are found outside this level; other entities elsewhere resolve to null.
        if (e == null) e = level.getServer().getPlayerList().getPlayer(id);
        return e instanceof LivingEntity l ? l : null;
    }
}
