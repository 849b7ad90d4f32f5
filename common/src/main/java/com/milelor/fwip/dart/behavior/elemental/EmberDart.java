package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.mixin.elemental.ArrowLifeAccessor;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ember dart. Lodged in a mob it smoulders for {@code emberDuration} ticks, shown through a fuse
 * effect, then IGNITES its host (a burst of fire damage + real fire). Water can put it out first.
 * Stuck in a block it glows until the fuse runs out, then lights a fire on top of the block it hit
 * (see {@link #igniteBlock}).
 */
public final class EmberDart extends DartBehavior {
    /** Stuck-dart stage: lodged and burning down its fuse. */
    public static final int STAGE_GLOWING = 1;
    /** Stuck-dart stage: ignited or put out. */
    public static final int STAGE_SPENT = 2;

    public EmberDart() {
        super(DartTypes.EMBER);
        registerEffect(MobEffectCategory.HARMFUL, 0xFF8A2A);
    }

    /** Resolved once the first time it is needed, then reused. */
    @Nullable private Holder<MobEffect> cachedHolder;

    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        // The effect holder is looked up on first use and kept for later calls.
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** host → tick it was most recently lodged (impact grace). */
    private final Map<LivingEntity, Long> lodging = new IdentityHashMap<>();

    /* the impact glow: a small bright burst where the flying ember meets the host. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARK = FwipParticles.simple("ember_spark");

    private static final String TAG_SPENT = "fwip.ember_spent";   // the in-block ember has burned out or been put out
    private static final String TAG_AT     = "fwip.ember_at.";    // + a block's packed long: the block it stuck in

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int fuse = onMob.ticks("emberDuration", 60);
    private final ConfigValue.Dbl igniteDamage = onMob.health("igniteDamage", 3.0);
    private final ConfigValue.Int burnTicks = onMob.ticks("burnDuration", 100);
    private final ConfigValue.Bool waterPutsOut = onMob.bool("waterPutsItOut", true);
    private final ConfigValue.Bool lightBlocks = cfg.section("on_block").bool("lightsFireOnBlocks", true);

    /* stuck feedback: how often the lodged ember smokes, and how often it gives a low crackle. */
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int smokeEvery = fx.ticks("smokeInterval", 6);
    private final ConfigValue.Int crackleEvery = fx.ticks("crackleInterval", 25);

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        long now = hit.level().getGameTime();
        // garbage-collect grace entries older than a few ticks
        if (!lodging.isEmpty()) lodging.values().removeIf(at -> now - at > 5);
        lodging.put(t, now);

        showFuse(t, fuse.i() + 1);   // a tick longer than the dart fuse
        hit.level().playSound(null, hit.pos().x, hit.pos().y, hit.pos().z,
                FwipSounds.EMBER_CRACKLE.get(), SoundSource.NEUTRAL, 0.7F, 1.1F);
        hit.level().sendParticles(SPARK.get(), hit.pos().x, hit.pos().y, hit.pos().z,
                5, 0.05, 0.05, 0.05, 0.03);
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.SMOKE; }

    /** Show the fuse effect, only if it isn't already at least this long — never shortens a longer one. */
    private void showFuse(LivingEntity t, int ticks) {
        MobEffectInstance cur = t.getEffect(holder());
        if (cur == null || cur.getDuration() < ticks)
            t.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true));
    }

    @Override public boolean ticksWhileStuck() { return true; }

    @Override public void tickStuck(ServerLevel level, LivingEntity host, StuckDart d) {
        long now = level.getGameTime();

        // Not yet lodged: only the dart stuck by the latest hit on this host starts glowing.
        if (d.stage() == 0) {
            Long at = lodging.get(host);
            // Only the dart whose stuckAt equals the tick recorded for the latest hit on this host
            // starts glowing. Removing the entry means at most one dart per hit is promoted, and
            // darts stuck on other ticks stay at stage 0 and never burn.
            if (at == null || at != d.stuckAt()) return;
            lodging.remove(host);
            d = d.withStage(STAGE_GLOWING);
            StuckDarts.update(host, d);
        }

        if (d.stage() != STAGE_GLOWING) return;

        Vec3 p = StuckDarts.woundPos(host, d);
        // Water is checked before the fuse, so a wet ember whose fuse has just run out is put out
        // rather than ignited.
        if (host.isInWaterOrRain() && waterPutsOut.on()) { quench(level, host, d, p); return; }
        long age = now - d.stuckAt();

        // Example: fuse 60 with stuckAt 1000 ignites on the first tick at or after 1060.
        if (age >= fuse.i()) { ignite(level, host, d, p); return; }

        /* smoulder */
        int se = Math.max(1, smokeEvery.i());
        // Math.max keeps a configured interval of 0 from dividing by zero. Smoke appears at ages
        // 0, se, 2·se and so on.
        if (age % se == 0) {
            level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + 0.05, p.z, 1, 0.02, 0.02, 0.02, 0.01);
            if (FwipRandom.get(level).nextInt(3) == 0)
                level.sendParticles(SPARK.get(), p.x, p.y + 0.05, p.z, 1, 0.03, 0.02, 0.03, 0.02);
        }
        int ce = Math.max(1, crackleEvery.i());
        // The crackle is offset by half an interval. With the default 25 it plays at ages 12 and
        // 37, before a 60-tick fuse ends.
        if (age % ce == ce / 2) {
            level.playSound(null, p.x, p.y, p.z, FwipSounds.EMBER_CRACKLE.get(),
                    SoundSource.NEUTRAL, 0.35F, 0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
    }

    /** Put out at the wound by water: it goes out with a puff of smoke and a hiss. */
    private void quench(ServerLevel level, LivingEntity host, StuckDart d, Vec3 p) {
        // The stage is set to spent before refreshFuse so this ember no longer counts toward the
        // shown fuse.
        StuckDarts.update(host, d.withStage(STAGE_SPENT));
        level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + 0.05, p.z, 8, 0.05, 0.05, 0.05, 0.02);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.5F, 1.6F);
        refreshFuse(host);
    }

    /** The fuse runs out: flames at the wound, a burst of fire damage, and the host is set on fire. */
    private void ignite(ServerLevel level, LivingEntity host, StuckDart d, Vec3 p) {
        // Marked spent first, so the ember ignites only once even if the damage below kills the
        // host.
        StuckDarts.update(host, d.withStage(STAGE_SPENT));
        level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 14, 0.12, 0.12, 0.12, 0.04);
        level.sendParticles(SPARK.get(), p.x, p.y, p.z, 10, 0.10, 0.10, 0.10, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.1, p.z, 3, 0.1, 0.1, 0.1, 0.01);
        level.playSound(null, p.x, p.y, p.z, FwipSounds.EMBER_IGNITE.get(), SoundSource.NEUTRAL, 1f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        if (!host.fireImmune()) {
            Entity by = shooter(level, d);   // credit the shooter; null if gone
            // Reset the damage cooldown so the burst isn't swallowed by a recent hit.
            host.damageCooldownTime = 0;
            host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.EMBER, by, by), (float) igniteDamage.d());
            // Fire is set only if the burst left the host alive. The duration goes through
            // DartHit.scaledDuration.
            if (host.isAlive()) host.igniteForTicks(DartHit.scaledDuration(host, burnTicks.i()));
        }
        refreshFuse(host);
    }

    /** Who shot it, looked up on the host's level, or null if not found. */
    @Nullable private static Entity shooter(ServerLevel level, StuckDart d) {
        UUID id = d.shooterOrNull();
        return id == null ? null : level.getEntity(id);
    }

    /** Re-derive the shared fuse effect from the lodged embers: it follows the one with the most fuse
     *  left, and is removed once no glowing ember is left. */
    private void refreshFuse(LivingEntity host) {
        long now = host.level().getGameTime();
        long latest = -1;
        for (StuckDart d : StuckDarts.list(host))
            if (isEmber(d) && d.stage() == STAGE_GLOWING) latest = Math.max(latest, fuse.i() - (now - d.stuckAt()));
        if (latest < 0) {
            if (host.hasEffect(holder())) host.removeEffect(holder());
        } else showFuse(host, (int) latest + 1);   /* +1 → shown at least as long as the dart itself */
    }

    private static boolean isEmber(StuckDart d) { return d.dartType().equals(DartTypes.EMBER.id()); }

    /** Embers lodged in the host that are still burning down their fuse. */
    public int glowingEmbers(LivingEntity host) {
        int n = 0;
        for (StuckDart d : StuckDarts.list(host))
            if (isEmber(d) && d.stage() == STAGE_GLOWING) n++;
        return n;
    }

    @Override public void onPulled(PullContext ctx) {
        // Smoke shows only for an ember that was still glowing. The fuse is re-derived either way.
        if (ctx.dart().stage() == STAGE_GLOWING) {   // a glowing ember, lodged
            Vec3 p = StuckDarts.woundPos(ctx.host(), ctx.dart());
            ctx.level().sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 4, 0.05, 0.05, 0.05, 0.01);
        }
        refreshFuse(ctx.host());
    }

    @Override public void onFallOut(ServerLevel level, LivingEntity host, StuckDart piece) {
        refreshFuse(host);   /* remove the shown fuse if the last ember just fell out */
    }

    /** Puts out every glowing ember on the host and removes the fuse effect. */
    @Override
    public void cancel(LivingEntity host) {
        for (StuckDart d : StuckDarts.list(host))
            if (isEmber(d) && d.stage() == STAGE_GLOWING) StuckDarts.update(host, d.withStage(STAGE_SPENT));
        if (host.hasEffect(holder())) host.removeEffect(holder());
    }

    @Override public void effectEnded(ServerLevel level, LivingEntity entity) {
        // The effect ended while an ember still had fuse left: that ember goes out.
        long now = level.getGameTime();
        for (StuckDart d : StuckDarts.list(entity))
            if (isEmber(d) && d.stage() == STAGE_GLOWING && fuse.i() - (now - d.stuckAt()) > 1) {
                StuckDarts.update(entity, d.withStage(STAGE_SPENT));
                Vec3 p = StuckDarts.woundPos(entity, d);
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 4, 0.05, 0.05, 0.05, 0.01);
            }
    }

    /* ── behavior ─────────────────────────────────────────────────── */

    /** A dart entity remembers the block it stuck in and keeps its tip glowing; without a dart entity
     *  the block is lit at once. */
    @Override public BlockOutcome onHitBlock(DartBlockHit hit) {
        DartEntity dart = hit.dart();
        if (dart == null) {
            // Without a dart entity there is no fuse to burn, so the block is lit straight away
            // and the hit still sticks.
            igniteBlock(hit.level(), hit.pos(), hit.shooter());
            return BlockOutcome.STICK;
        }
        // The stuck block's packed position goes into a tag so tickInBlock can read it back when
        // the fuse runs out.
        for (String tag : List.copyOf(dart.entityTags()))
            if (tag.startsWith(TAG_AT)) dart.removeTag(tag);
        dart.addTag(TAG_AT + hit.pos().asLong());
        dart.setGlowingTip(true);
        return BlockOutcome.STICK;
    }

    @Override public void tickFlight(DartEntity dart) {
        // Keep the tip glowing for the whole flight.
        if (!dart.glowingTip()) dart.setGlowingTip(true);
    }

    @Override public void tickInBlock(DartEntity dart) {
        if (!(dart.level() instanceof ServerLevel level)) return;
        // Once spent, an ember in a block does nothing more.
        if (dart.entityTags().contains(TAG_SPENT)) return;          // already burned out or put out
        // The dart's own life counter is measured against the fuse here, not game time.
        int life = ((ArrowLifeAccessor) dart).fwip$life();
        // Water puts it out on the spot.
        if (dart.isInWaterOrRain() && waterPutsOut.on()) {
            dart.addTag(TAG_SPENT);
            dart.setGlowingTip(false);
            level.sendParticles(ParticleTypes.SMOKE, dart.getX(), dart.getY(), dart.getZ(),
                    6, 0.05, 0.05, 0.05, 0.02);
            level.playSound(null, dart.getX(), dart.getY(), dart.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.6F);
            return;
        }
        // Glowing while it burns down.
        if (!dart.glowingTip()) dart.setGlowingTip(true);
        // Until the fuse is reached the dart only smokes. From then on TAG_SPENT ensures the block
        // is lit once.
        if (life < fuse.i()) {
            if (life % Math.max(1, smokeEvery.i()) == 0)
                level.sendParticles(ParticleTypes.SMOKE, dart.getX(), dart.getY() + 0.05, dart.getZ(),
                        1, 0.02, 0.02, 0.02, 0.01);
            return;
        }
        // Fuse burned down: light the block recorded when it stuck, or else the block just ahead of the dart.
        dart.addTag(TAG_SPENT);
        dart.setGlowingTip(false);
        BlockPos at = null;
        for (String tag : dart.entityTags())
            if (tag.startsWith(TAG_AT)) try { at = BlockPos.of(Long.parseLong(tag.substring(TAG_AT.length()))); } catch (NumberFormatException ignored) {}
        // As a fallback, this takes the block 0.15 ahead along the dart's motion.
        if (at == null) at = BlockPos.containing(dart.position().add(dart.getDeltaMovement().normalize().scale(0.15)));
        level.sendParticles(ParticleTypes.FLAME, dart.getX(), dart.getY(), dart.getZ(), 8, 0.08, 0.08, 0.08, 0.03);
        level.playSound(null, dart.getX(), dart.getY(), dart.getZ(), FwipSounds.EMBER_IGNITE.get(),
                SoundSource.BLOCKS, 0.8F, 1.0F);
        igniteBlock(level, at, dart.getOwner());
    }

    /** Places fire on top of a flammable block when the space above is air, if {@code lightBlocks} is
     *  on, fire may spread there and the shooter may place it. Returns whether a fire was placed. */
    boolean igniteBlock(ServerLevel level, BlockPos pos, @Nullable Entity shooter) {
        if (!lightBlocks.on()) return false;
        BlockState state = level.getBlockState(pos);
        BlockPos above = pos.above();
        // ignitedByLava serves as the flammability test. Fire goes only into an air space directly
        // above.
        if (!state.ignitedByLava() || !level.getBlockState(above).isAir()) return false;
        if (!level.canSpreadFireAround(above) || !BaseFireBlock.canBePlacedAt(level, above, Direction.UP)) return false;
        BlockState fire = BaseFireBlock.getState(level, above);
        if (!Protection.canPlace(level, above, fire, shooter, Direction.UP)) return false;
        // Flag 11 is 1 + 2 + 8: update neighbours, send to clients, and re-render on the main
        // thread.
        level.setBlock(above, fire, 11);
        level.playSound(null, above, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.7F, 1.1F);
        return true;
    }

    @Override public int defaultDuration() { return fuse.i(); }

    /** Applies the ember without a dart hit: adds a glowing ember to the body whose fuse has
     *  {@code ticks} left (capped at the full fuse) and shows the fuse. */
    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // This clamps to the range 1..fuse. Example: fuse 60 turns ticks 200 into 60 and ticks 0
        // into 1.
        int left = Math.max(1, Math.min(ticks, fuse.i()));
        StuckDart d = StuckDarts.add(target, type, false, StuckDarts.pointOnPart(target, BodyPart.BODY), new float[] {180f, 0f}, BodyPart.BODY, shooter);
        // stuckAt is back-dated so that age equals fuse − left. Example: now 500, fuse 60, left 20
        // gives stuckAt 460, which ignites at 520.
        d = d.withStuckAt(target.level().getGameTime() - (fuse.i() - left)).withStage(STAGE_GLOWING);
        StuckDarts.update(target, d);
        // One extra tick keeps the shown effect at least as long as the ember's fuse.
        showFuse(target, left + 1);
    }

    @Override public void clearEffect(LivingEntity target) { cancel(target); }

    /** Ignites every glowing ember on the target at once. Returns whether anything ignited. */
    @Override public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel sl)) return false;
        boolean any = false;
        for (StuckDart d : StuckDarts.list(target))
            if (isEmber(d) && d.stage() == STAGE_GLOWING) {
                ignite(sl, target, d, StuckDarts.woundPos(target, d));
                any = true;
            }
        return any;
    }

}
