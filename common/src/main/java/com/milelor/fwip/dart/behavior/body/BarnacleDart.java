/*
 * Grows a barnacle cluster for each barnacle dart stuck in a living host, and turns the summed
 * cluster stages into a custom harmful effect, Slowness and a weaker jump. tickStuck runs once per
 * dart: it advances that dart's Cluster growth, sets the dart's visible stage and ends the cluster
 * once fallOffTicks have passed since it stuck. The per-host BarnacleState lives in
 * DartDataManager and is saved through stateCodec. Its tick calls tickHost, which prunes clusters
 * whose dart is gone, sums the stages and scrapes stages off while the host pushes against a wall.
 * It also applies or clears the effects. Clusters, the effects and the jump modifier share this
 * state, and cancel resets all of them together.
 */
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
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A dart that grows a barnacle cluster on the host. Each cluster grows in
 * stages (faster in water); the total stage slows the host and weakens its
 * jump. Clusters fall off after a while and can be scraped off against walls.
 */
public final class BarnacleDart extends DartBehavior {

    /**
     * Key under which the state codec is registered with DartStates and the host's state is looked
     * up in DartDataManager.
     */
    public static final String STATE_ID = "fwip:barnacle";
    /** Id of our jump-strength modifier. */
    public static final Identifier JUMP_ID = Fwip.id("barnacle_dart_jump");

    // #region Config
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * Combined with stages in ticksPerStage; with the defaults each stage takes 200 / 5 = 40
     * growth ticks.
     */
    private final ConfigValue.Int growTicks = onMob.ticks("growDuration", 200); // time to grow from nothing to full shell
    /**
     * Also caps the summed stage of all clusters on one host, so a host carrying several darts
     * never exceeds one full shell.
     */
    private final ConfigValue.Int maxStage = onMob.integer("stages", 5, 1, 5); // size of a full shell
    /**
     * Caps the effect and Slowness amplifier, which is min(this, total) - 1.
     */
    private final ConfigValue.Int maxSlowness = onMob.integer("maxSlownessLevel", 5, 1, 256);
    /**
     * Each summed stage cuts the jump factor by this much before the square root in ensureJump is
     * taken.
     */
    private final ConfigValue.Dbl jumpPerStage = onMob.number("jumpHeightPerStage", 0.1, 0.0, 1.0, ConfigValue.Unit.MULTIPLIER);
    /**
     * Added to growth on each tick the host is in water, in place of 1.0.
     */
    private final ConfigValue.Dbl waterGrowth = onMob.multiplier("waterGrowthMultiplier", 2.0); // growth speed while in water
    /**
     * Counted from the dart's stuckAt time; it also sets the effect duration and defaultDuration.
     */
    private final ConfigValue.Int fallOffTicks = onMob.ticks("fallOffTicks", 600); // a sitting barnacle drops off

    private final ConfigSpec.Builder scraping = cfg.section("scraping");
    private final ConfigValue.Bool scrapes = scraping.bool("wallsScrapeItOff", true);
    /**
     * Number of wall-contact ticks, counted in BarnacleState.scrape, before one stage is removed.
     */
    private final ConfigValue.Int scrapeTicks = scraping.ticks("scrapeTicksPerStage", 20); // moving against walls scrapes one stage off

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Bool growSound = fx.bool("growSound", true);
    private final ConfigValue.Int scrapeParticles = fx.count("scrapeParticles", 12, 128);
    // #endregion

    private @Nullable Holder<MobEffect> cachedHolder;

    /** One anchored barnacle's growth: 0 up to full shell. */
    public static final class Cluster {
        /**
         * The gone flag is optional when decoding and defaults to false, so a cluster saved
         * without it keeps growing.
         */
        static final Codec<Cluster> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("growth").forGetter(c -> c.growth),
            Codec.BOOL.optionalFieldOf("gone", false).forGetter(c -> c.gone)
        ).apply(i, Cluster::new));

        /**
         * Accumulated growth ticks, capped at ticksPerStage() * stages; the stage is floor(growth
         * / ticksPerStage()).
         */
        double growth;
        /**
         * Set when the cluster falls off, is scraped to zero or is cancelled; a gone cluster no
         * longer grows and its dart is held at stage 0.
         */
        boolean gone;

        Cluster(final double growth, final boolean gone) {
            this.growth = growth;
            this.gone = gone;
        }
    }

    /** Ticking data stored in {@link DartDataManager}. */
    public final class BarnacleState implements DartDataManager.TickingState {

        /**
         * Keyed by the stuck dart's serial, so each dart has at most one cluster.
         */
        final Map<Integer, Cluster> clusters;
        /**
         * Wall-contact ticks counted toward the next scrape; it resets only when a scrape happens,
         * not when contact stops.
         */
        int scrape;
        /**
         * Not part of the codec, so a loaded state starts at -1; this differs from every total, so
         * tickHost reapplies the effects on its first tick.
         */
        transient int applied = -1; // last stage we set the host's effects for

        BarnacleState(final Map<Integer, Cluster> clusters, final int scrape) {
            // Copied into a HashMap because callers can pass Map.of(), which is immutable, while
            // computeIfAbsent and removal need a mutable map.
            this.clusters = new HashMap<>(clusters);
            this.scrape = scrape;
        }

        @Override public String stateId() { return STATE_ID; }

        @Override
        public boolean tick(final ServerLevel level, final LivingEntity host) {
            // The result is whatever tickHost returns for this host.
            return tickHost(level, host, this);
        }
    }

    /**
     * The map codec uses string keys, so the integer serials are written as decimal strings and
     * parsed back on load.
     */
    private final MapCodec<BarnacleState> stateCodec = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.unboundedMap(Codec.STRING, Cluster.CODEC)
            .optionalFieldOf("clusters", Map.of())
            .forGetter(s -> {
                final Map<String, Cluster> m = new HashMap<>();
                s.clusters.forEach((k, v) -> m.put(Integer.toString(k), v));
                return m;
            }),
        Codec.INT.optionalFieldOf("scrape", 0).forGetter(s -> s.scrape)
    ).apply(i, (m, scrape) -> {
        final Map<Integer, Cluster> c = new HashMap<>();
        m.forEach((k, v) -> {
            // A key that does not parse as an integer drops its cluster silently instead of
            // failing the whole state.
            try { c.put(Integer.parseInt(k), v); } catch (final NumberFormatException ignored) {}
        });
        return new BarnacleState(c, scrape);
    }));

    public BarnacleDart() {
        super(DartTypes.BARNACLE);
        // Registers this dart's own harmful effect with its display colour; holder() later
        // resolves it.
        registerEffect(MobEffectCategory.HARMFUL, 0x3D9E8F); // barnacle green
        DartStates.register(STATE_ID, stateCodec);
    }

    /**
     * Resolves the effect holder once and caches it for the many per-tick hasEffect, getEffect and
     * removeEffect calls.
     */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** Growth ticks needed per stage. */
    private double ticksPerStage() {
        // Floored at 1 so growth still advances by stage when growDuration is shorter than the
        // stage count; for example 3 ticks over 5 stages gives 1, not 0.6.
        return Math.max(1.0, growTicks.i() / (double) maxStage.i());
    }

    @Override
    public void onHitEntity(final DartHit hit) {
        hit.level().sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.PRISMARINE_CRYSTALS),
            hit.pos().x, hit.pos().y, hit.pos().z, 6, 0.1, 0.1, 0.1, 0.05);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.PRISMARINE.defaultBlockState());
    }

    // ── growth + fall-off ───────────────────────────────────────────────

    @Override public boolean ticksWhileStuck() { return true; }

    @Override
    public void tickStuck(final ServerLevel level, final LivingEntity host, final StuckDart dart) {
        // Control-immune hosts neither grow clusters nor change dart stages.
        if (DartHit.isControlImmune(host)) return;
        if (!isEnabled()) return;
        final BarnacleState st = stateOf(host, true);
        // A dart's cluster is created on its first stuck tick, at zero growth.
        final Cluster c = st.clusters.computeIfAbsent(dart.serial(), k -> new Cluster(0.0, false));
        if (c.gone) {
            // A gone cluster pins its dart at stage 0, and the update is written only if the stage
            // is not already 0.
            if (dart.stage() != 0) StuckDarts.update(host, dart.withStage(0));
            return;
        }
        // applyEffect backdates stuckAt, so a fed barnacle reaches this limit after the fed number
        // of ticks.
        final long age = level.getGameTime() - dart.stuckAt();
        // With the default of 600, a dart stuck at game time 1000 falls off at 1600 whatever its
        // growth.
        if (age >= fallOffTicks.i()) {
            // it has sat long enough; it falls off under its own weight
            c.gone = true;
            StuckDarts.update(host, dart.withStage(0));
            crumble(level, host, dart, 14);
            level.playSound(null, host.getX(), host.getY(), host.getZ(),
                FwipSounds.BARNACLE_SCRAPE.get(), SoundSource.NEUTRAL, 0.8f, 0.7f);
            return;
        }
        // growth — water speeds it
        final double full = ticksPerStage() * maxStage.i();
        if (c.growth < full) {
            c.growth = Math.min(full, c.growth + (host.isInWater() ? waterGrowth.d() : 1.0));
        }
        // For example, growth 130 / 40 = 3.25 gives stage 3; the min guards against rounding past
        // the last stage.
        final int stage = Math.min(maxStage.i(), (int) Math.floor(c.growth / ticksPerStage()));
        // Dart updates, the sound and the dust happen only on ticks where the stage changes.
        if (stage != dart.stage()) {
            StuckDarts.update(host, dart.withStage(stage));
            // Only a rise in stage plays the grow sound, whose pitch climbs by 0.08 per stage.
            if (stage > dart.stage()) {
                if (growSound.on())
                    level.playSound(null, host.getX(), host.getY(), host.getZ(),
                        FwipSounds.BARNACLE_GROW.get(), SoundSource.NEUTRAL, 0.7f, 0.8f + stage * 0.08f);
                crumble(level, host, dart, 3); // fresh shell dust
            }
        }
    }

    @Override
    public void onFallOut(final ServerLevel level, final LivingEntity host, final StuckDart dart) {
        // Drops this dart's cluster so it stops counting in the saved state.
        forget(host, dart.serial());
    }

    @Override
    public void onPulled(final PullContext ctx) {
        forget(ctx.host(), ctx.dart().serial());
        // Pulling a dart out discards its cluster and throws off more dust than a growth step.
        crumble(ctx.level(), ctx.host(), ctx.dart(), 10);
    }

    /**
     * Uses stateOf without creating state, so forgetting on a host with no barnacle state does
     * nothing.
     */
    private void forget(final LivingEntity host, final int serial) {
        final BarnacleState st = stateOf(host, false);
        if (st != null) st.clusters.remove(serial);
    }

    @Override
    public void cancel(final LivingEntity host) {
        // every cluster stops growing and drops to stage 0
        final BarnacleState st = stateOf(host, false);
        // Clusters are kept but marked gone, so tickStuck keeps those darts at stage 0 instead of
        // regrowing them.
        if (st != null)
            for (final Cluster c : st.clusters.values()) c.gone = true;
        // Resets stages on the darts themselves too, so the summed total drops to 0 at once.
        for (final StuckDart d : StuckDarts.list(host))
            if (isBarnacle(d) && d.stage() != 0) StuckDarts.update(host, d.withStage(0));
        clearEffects(host);
    }

    /**
     * Only tickStuck and applyEffect create state; the other callers pass false and may get null.
     */
    private @Nullable BarnacleState stateOf(final LivingEntity host, final boolean create) {
        BarnacleState st = DartDataManager.state(host, STATE_ID, BarnacleState.class);
        if (st == null && create) {
            st = new BarnacleState(Map.of(), 0);
            DartDataManager.putState(host, st);
        }
        return st;
    }

    private static boolean isBarnacle(final StuckDart d) {
        // Compares by type id, so darts of other types on the same host are ignored everywhere
        // stages are summed.
        return d.dartType().equals(DartTypes.BARNACLE.id());
    }

    // ── the shell: effects, scraping, expiry ────────────────────────────

    boolean tickHost(final ServerLevel level, final LivingEntity host, final BarnacleState st) {
        // prune clusters whose dart is gone (fallen off, pulled)
        final List<StuckDart> mine = new ArrayList<>();
        // Collects this host's barnacle darts once, for pruning, summing, scraping and expiry
        // below.
        for (final StuckDart d : StuckDarts.list(host))
            if (isBarnacle(d)) mine.add(d);
        // Keeps the cluster map in step with the darts still stuck.
        st.clusters.keySet().removeIf(serial -> mine.stream().noneMatch(d -> d.serial() == serial));

        int total = 0;
        for (final StuckDart d : mine) total += d.stage();
        // For example, darts at stages 3 and 4 sum to 7, which is capped at 5.
        total = Math.min(maxStage.i(), total);

        // our effect was removed from outside — treat it as a cancel
        if (st.applied > 0 && total > 0 && !host.hasEffect(holder())) {
            // After cancel every dart is at stage 0, so the next tick's total is 0, which matches
            // the applied value set below, and the effects are not reapplied.
            cancel(host);
            st.applied = 0;
            // The gone clusters are still in the map, so this usually keeps the state ticking.
            return !st.clusters.isEmpty();
        }

        if (total > 0 && scrapes.on() && scrapingAgainstWall(host)) {
            // With the default of 20, a host rubbing a wall for 20 ticks loses one stage from its
            // largest cluster.
            if (++st.scrape >= scrapeTicks.i()) {
                st.scrape = 0;
                scrapeOne(level, host, st, mine);
            }
        }

        // Effects are rebuilt only when the total changes or our effect is missing, not on every
        // tick.
        if (total != st.applied || (total > 0 && !host.hasEffect(holder()))) {
            applyEffects(host, total, st.applied, mine);
            st.applied = total;
        } else if (total > 0) {
            ensureJump(host, total); // re-add the modifier if something else removed it
        }

        // With no barnacle darts left, everything is cleared and false is returned.
        if (mine.isEmpty()) {
            clearEffects(host);
            return false;
        }
        return true;
    }

    /** Scrapes one stage off the largest cluster. */
    private void scrapeOne(final ServerLevel level, final LivingEntity host,
                           final BarnacleState st, final List<StuckDart> mine) {
        // Picks the highest stage; on a tie the first such dart in the list wins.
        StuckDart best = null;
        for (final StuckDart d : mine)
            if (d.stage() > 0 && (best == null || d.stage() > best.stage())) best = d;
        if (best == null) return;
        final Cluster c = st.clusters.get(best.serial());
        if (c == null) return;
        final int stage = best.stage() - 1;
        // Growth is set back to the stage's lower edge, for example stage 3 at 40 ticks per stage
        // gives 120, so any later growth in tickStuck starts from there.
        c.growth = stage * ticksPerStage();
        if (stage <= 0) c.gone = true; // a barnacle scraped to bare shell never regrows
        // The clamp keeps the written stage from going below 0.
        StuckDarts.update(host, best.withStage(Math.max(0, stage)));

        level.playSound(null, host.getX(), host.getY(), host.getZ(),
            FwipSounds.BARNACLE_SCRAPE.get(), SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        // dust on the wall: where you were going
        final Vec3 m = host.getDeltaMovement();
        // Dust goes in the direction of motion, or in the horizontal look direction when the host
        // is barely moving.
        final Vec3 dir = m.horizontalDistanceSqr() > 1.0e-6
            ? new Vec3(m.x, 0, m.z).normalize()
            : host.getLookAngle().multiply(1, 0, 1).normalize();
        // The centre is moved 0.55 of the hitbox width along that direction, just past the half
        // width, at half the host's height, so the dust lands at the wall face.
        final Vec3 at = host.position().add(dir.scale(host.getBbWidth() * 0.55)).add(0, host.getBbHeight() * 0.5, 0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PRISMARINE.defaultBlockState()),
            at.x, at.y, at.z, scrapeParticles.i(), 0.05, host.getBbHeight() * 0.25, 0.05, 0.1);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.PRISMARINE_SHARD),
            at.x, at.y, at.z, 6, 0.05, 0.2, 0.05, 0.08);
    }

    /** Moving against a wall — players read from input, mobs and others from motion. */
    static boolean scrapingAgainstWall(final LivingEntity host) {
        // Without a horizontal collision this tick the host is not against a wall, whatever it is
        // trying to do.
        if (!host.horizontalCollision) return false;
        if (host instanceof ServerPlayer sp) {
            // For a player the server reads the last movement keys the client sent, since pushing
            // into a wall leaves little motion to measure.
            final Input in = sp.getLastClientInput();
            return in.forward() || in.backward() || in.left() || in.right();
        }
        // A mob counts while it is following a path or has a wanted move target.
        if (host instanceof Mob mob && (mob.getNavigation().isInProgress() || mob.getMoveControl().hasWanted()))
            return true;
        // Other entities count if they have move input or horizontal motion above a small
        // threshold.
        return host.zza != 0f || host.xxa != 0f || host.getDeltaMovement().horizontalDistanceSqr() > 1.0e-5;
    }

    private void applyEffects(final LivingEntity host, final int total, final int previousTotal,
                              final List<StuckDart> mine) {
        // A total of 0 or less removes everything instead of adding a level -1 effect.
        if (total <= 0) { clearEffects(host); return; }
        // expire when the whole shell will have fallen off, not sooner
        final long now = host.level().getGameTime();
        // Lasts until the latest-remaining growing dart falls off; for example, fallOffTicks 600
        // and a dart stuck 450 ticks ago leave 150, with a floor of 1.
        long left = 1;
        for (final StuckDart d : mine)
            if (d.stage() > 0) left = Math.max(left, fallOffTicks.i() - (now - d.stuckAt()));
        // For example, total 3 gives amplifier 2, which is Slowness III.
        final int amp = Math.min(maxSlowness.i(), total) - 1;
        // The amplifier we set last time; a previousTotal of 0 or -1 gives a negative value that
        // matches no real Slowness.
        final int ourOldAmp = Math.min(maxSlowness.i(), previousTotal) - 1;
        host.removeEffect(holder()); // so a lower amplifier can replace the old one
        // Not ambient, without particles, but shown with an icon.
        host.addEffect(new MobEffectInstance(holder(), (int) left, amp, false, false, true));
        // only replace slowness that is missing, weaker or ours, so a stronger
        // one from elsewhere stays
        final MobEffectInstance slow = host.getEffect(MobEffects.SLOWNESS);
        // An amplifier equal to our old one is taken as the Slowness we added earlier, so it may
        // be lowered.
        if (slow == null || slow.getAmplifier() <= amp || slow.getAmplifier() == ourOldAmp) {
            host.removeEffect(MobEffects.SLOWNESS);
            host.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) left, amp, false, true, true));
        }
        ensureJump(host, total);
    }

    /** Jump strength thins with each stage, through a modifier on the jump-strength attribute. */
    private void ensureJump(final LivingEntity host, final int total) {
        final AttributeInstance jump = host.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump == null) return;
        // For example, total 3 at 0.1 per stage gives sqrt(0.7) - 1 ≈ -0.163, and
        // ADD_MULTIPLIED_TOTAL scales jump strength by 1 + amount ≈ 0.837.
        final double amount = Math.sqrt(Math.max(0.0, 1.0 - jumpPerStage.d() * total)) - 1.0;
        final AttributeModifier cur = jump.getModifier(JUMP_ID);
        // Leaves an identical modifier alone, so the else branch in tickHost does not churn it
        // each tick.
        if (cur != null && cur.amount() == amount) return;
        jump.removeModifier(JUMP_ID);
        // Transient modifiers are not saved with the entity, which is why tickHost keeps checking
        // for it.
        jump.addTransientModifier(new AttributeModifier(JUMP_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void clearEffects(final LivingEntity host) {
        // Slowness is removed only when our effect was present and has the same amplifier as that
        // Slowness, so a Slowness from elsewhere is left in place.
        final MobEffectInstance mine = host.getEffect(holder());
        if (mine != null) {
            host.removeEffect(holder());
            final MobEffectInstance slow = host.getEffect(MobEffects.SLOWNESS);
            if (slow != null && slow.getAmplifier() == mine.getAmplifier())
                host.removeEffect(MobEffects.SLOWNESS);
        }
        final AttributeInstance jump = host.getAttribute(Attributes.JUMP_STRENGTH);
        // The jump modifier is removed by its id whether or not our effect was present.
        if (jump != null) jump.removeModifier(JUMP_ID);
    }

    private static void crumble(final ServerLevel level, final LivingEntity host, final StuckDart dart, final int n) {
        // Dust comes from the dart's wound position on the host, not from the host's centre.
        final Vec3 p = StuckDarts.woundPos(host, dart);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PRISMARINE.defaultBlockState()),
            p.x, p.y, p.z, n, 0.1, 0.1, 0.1, 0.1);
    }

    // ── feeds and handles ───────────────────────────────────────────────

    /** Total barnacle stage on the host, capped at the full shell. */
    public int totalStage(final LivingEntity host) {
        // Uses the same sum and cap as tickHost, but reads the darts directly, so it works for
        // hosts without saved state.
        int total = 0;
        for (final StuckDart d : StuckDarts.list(host))
            if (isBarnacle(d)) total += d.stage();
        return Math.min(maxStage.i(), total);
    }

    @Override
    public int defaultDuration() { return fallOffTicks.i(); }

    @Override
    public void applyEffect(final LivingEntity target, final @Nullable Entity shooter,
                            final int ticks, final int stacks) {
        // a fresh barnacle anchored, backdated so its clock + growth match the feed
        StuckDart d = StuckDarts.add(target, type, false, StuckDarts.pointOnPart(target, BodyPart.BODY),
            new float[]{180f, 0f}, BodyPart.BODY, shooter);
        // The stage is clamped to 1..stages; for example, stacks 0 gives 1 and stacks 9 gives 5.
        final int stage = Math.max(1, Math.min(maxStage.i(), stacks));
        // With fallOffTicks 600 and ticks 200, the dart is dated 400 ticks back, so it falls off
        // in 200 ticks; ticks above 600 give 0.
        final long bornAgo = Math.max(0, fallOffTicks.i() - Math.max(1, ticks));
        d = d.withStuckAt(target.level().getGameTime() - bornAgo).withStage(stage);
        // The backdated, staged dart is stored before its cluster is created, so tickStuck sees
        // both together.
        StuckDarts.update(target, d);
        final BarnacleState st = stateOf(target, true);
        // Growth is set to the stage's lower edge, so tickStuck continues growing from the fed
        // stage instead of jumping back to 0.
        st.clusters.put(d.serial(), new Cluster(stage * ticksPerStage(), false));
    }

    @Override
    public void clearEffect(final LivingEntity target) {
        // Clearing from outside works the same as any other cancel: clusters go, stages drop to 0
        // and the effects are removed.
        cancel(target);
    }
}
