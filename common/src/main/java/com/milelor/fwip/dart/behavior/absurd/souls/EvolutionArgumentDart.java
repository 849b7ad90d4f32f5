package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Evolution Argument — mobs adapt to what happens to them, growing up to five traits.
 */
public final class EvolutionArgumentDart extends DartBehavior {
    static final String STATE = "fwip:evolution_argument";
    /** Mob visual: bitmask of the adaptations currently held. */
    public static final String VISUAL_EVOLVED = "fwip:evolution";
    /** Mob visual: set only while a wind gust carries the mob. */
    public static final String VISUAL_DRIFT = "fwip:evolution_drift";
    /** Mob visual: set only while a gilled mob is out of water and out of air. */
    public static final String VISUAL_GASP = "fwip:evolution_gasp";

    /** The five adaptations, one bit each. */
    public enum Adaptation {
        /**
         * Bits are distinct powers of two and are saved in the state's adaptations field and the
         * visual mask. Renumbering changes what saved mobs hold.
         */
        PLATES(1),
        LEGS(2),
        WINGS(4),
        SCALES(8),
        GILLS(16);

        public final int bit;

        Adaptation(int bit) {
            this.bit = bit;
        }

        public boolean in(int mask) {
            return (mask & bit) != 0;
        }
    }

    private static final Identifier ARMOR_ID = Fwip.id("evolution_plates");
    private static final Identifier SPEED_ID = Fwip.id("evolution_legs");
    private static final Identifier SWIM_ID = Fwip.id("evolution_gills");

    // How long the adaptation buff lasts.
    public final ConfigValue.Int duration = cfg.ticks("duration", 1200);
    // Maximum number of traits a mob can hold at once (0–5).
    public final ConfigValue.Int maxAdaptations = cfg.integer("maxAdaptations", 5, 0, 5);

    // Which adaptations can be grown at all. Flip one off and that trait is simply never gained, whatever the mob does.
    private final ConfigSpec.Builder kindsCfg = cfg.section("adaptations");
    private final ConfigValue.Bool platesOn = kindsCfg.bool("growsArmourPlates", true);
    private final ConfigValue.Bool legsOn = kindsCfg.bool("growsLongerLegs", true);
    private final ConfigValue.Bool wingsOn = kindsCfg.bool("growsWings", true);
    private final ConfigValue.Bool scalesOn = kindsCfg.bool("growsScales", true);
    private final ConfigValue.Bool gillsOn = kindsCfg.bool("growsGills", true);

    public boolean allowed(Adaptation a) {
        return switch (a) {
            case PLATES -> platesOn.on();
            case LEGS -> legsOn.on();
            case WINGS -> wingsOn.on();
            case SCALES -> scalesOn.on();
            case GILLS -> gillsOn.on();
        };
    }

    // Plates: projectile hits taken before they grow, and the armour they give.
    private final ConfigSpec.Builder platesCfg = cfg.section("plates");
    public final ConfigValue.Int projectileHits = platesCfg.integer("projectileHits", 3, 1, 100);
    /** Flat armour the plates add (0-30). */
    public final ConfigValue.Dbl plateArmor = platesCfg.number("plateArmor", 4.0, 0.0, 30.0);

    // Legs: ticks spent being chased before they grow, and the speed multiplier they give.
    private final ConfigSpec.Builder legsCfg = cfg.section("legs");
    public final ConfigValue.Int chaseTicks = legsCfg.ticks("chaseTime", 100);
    /** How close a player must be for a chase to count. */
    public final ConfigValue.Dbl chaseRange = legsCfg.blocks("chaseRange", 12.0);

    public final ConfigValue.Dbl legSpeed = legsCfg.multiplier("legSpeed", 1.3);

    // Wings: how far above the mob's feet a placed block must be for them to grow, plus flight and drift settings.
    private final ConfigSpec.Builder wingsCfg = cfg.section("wings");
    public final ConfigValue.Dbl buildHeight = wingsCfg.blocks("buildHeight", 3.0);
    /** How far from the mob, horizontally, a placed block can be and still count. */
    public final ConfigValue.Dbl buildRange = wingsCfg.blocks("buildRange", 12.0);
    // Steering speed while in flight (blocks per tick).
    public final ConfigValue.Dbl flightSpeed = wingsCfg.number("flightSpeed", 0.12, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    // Whether the wings can get caught by the wind and drift the mob sideways (and its visual flattening). Off = no
    // gusts at all.
    private final ConfigValue.Bool drifts = wingsCfg.bool("wingsDriftOff", true);
    // Chance, per tick, to be caught by a gust while airborne: starts the drift visual and a short sideways slide.
    public final ConfigValue.Dbl driftChance = wingsCfg.chance("driftChance", 0.006);
    // Sideways slide speed during a gust (blocks per tick).
    public final ConfigValue.Dbl driftSpeed = wingsCfg.number("driftSpeed", 0.07, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    // How long one gust lasts once it hits (ticks).
    public final ConfigValue.Int driftTime = wingsCfg.ticks("driftTime", 80);

    // Gills: ticks in water before they grow, then the swim boost and suffocation on land.
    private final ConfigSpec.Builder gillsCfg = cfg.section("gills");
    public final ConfigValue.Int waterTicks = gillsCfg.ticks("waterTime", 100);

    public final ConfigValue.Dbl swimBoost = gillsCfg.multiplier("swimBoostPerTick", 1.15);
    /** Horizontal swim speed the boost never pushes past. */
    public final ConfigValue.Dbl swimMaxSpeed = gillsCfg.number("swimMaxSpeed", 0.4, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Whether a gilled mob suffocates out of water. */
    private final ConfigValue.Bool suffocates = gillsCfg.bool("suffocatesOnLand", true);
    /** Ticks of air a gilled mob has out of water before it starts suffocating. */
    public final ConfigValue.Int landAir = gillsCfg.ticks("landAir", 300);
    /** Ticks between suffocation hits once out of air. */
    public final ConfigValue.Int suffocateInterval = gillsCfg.ticks("suffocateInterval", 40);
    public final ConfigValue.Dbl suffocateDamage = gillsCfg.health("suffocateDamage", 1.0);

    /** Sounds for each adaptation, and for the adaptations coming off when the buff does. */
    private final ConfigValue.Bool evolveSounds = cfg.section("feedback").bool("evolveSounds", true);
    private static @Nullable EvolutionArgumentDart instance;

    // =========================================================================================================================
    // per-mob evolution state ({@code EvolutionArgumentDart.state(…)})
    // =========================================================================================================================

    /** Per-mob state; removed when the effect ends. */
    public static final class EvolutionState implements DartState {
        /**
         * gust and gustDir are not in the codec, so a gust in progress is lost on reload.
         */
        static final MapCodec<EvolutionState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("adaptations", 0).forGetter(s -> s.adaptations),
                Codec.INT.optionalFieldOf("projectile_hits", 0).forGetter(s -> s.projectileHits),
                Codec.INT.optionalFieldOf("chased", 0).forGetter(s -> s.chased),
                Codec.INT.optionalFieldOf("wet", 0).forGetter(s -> s.wet),
                Codec.INT.optionalFieldOf("air", -1).forGetter(s -> s.air)
        ).apply(i, EvolutionState::new));

        /** Bitmask of {@link Adaptation}s held now. */
        public int adaptations;
        // Progress toward each adaptation and the gills' remaining air (-1 = not set yet). The gust is not saved.
        int projectileHits;
        int chased;
        int wet;
        int air;
        int gust;
        Vec3 gustDir = Vec3.ZERO;

        EvolutionState(int adaptations, int projectileHits, int chased, int wet, int air) {
            this.adaptations = adaptations;
            this.projectileHits = projectileHits;
            this.chased = chased;
            this.wet = wet;
            this.air = air;
        }

        /** How many traits are currently held. */
        public int count() {
            // The count of set bits, which is what maxAdaptations is compared with.
            return Integer.bitCount(adaptations);
        }

        @Override
        public String stateId() {
            return STATE;
        }
    }

    @Nullable
    public static EvolutionState state(LivingEntity e) {
        return DartDataManager.state(e, STATE, EvolutionState.class);
    }

    public EvolutionArgumentDart() {
        super(DartTypes.EVOLUTION_ARGUMENT);
        registerEffect(MobEffectCategory.NEUTRAL, 0x0F5F6A);
        instance = this;
        DartStates.register(STATE, EvolutionState.CODEC);
        // The effect check comes first, and the state can still be missing, so both are guarded
        // before counting.
        FwipServerHooks.onDamaged((target, source, dealt) -> {
            if (!(target instanceof Mob mob) || !(target.level() instanceof ServerLevel level)
                    || !mob.hasEffect(effectHolder())) {
                return;
            }
            EvolutionState st = state(mob);
            if (st == null) {
                return;
            }
            // Projectile hits grow plates; fire damage grows scales.
            if (source.is(DamageTypeTags.IS_PROJECTILE)) {
                // The counter keeps climbing past the threshold, and adapt simply refuses once
                // plates are held. A projectile that is also fire damage can grow plates and
                // scales from the same hit.
                st.projectileHits++;
                if (st.projectileHits >= projectileHits.i()) {
                    adapt(level, mob, st, Adaptation.PLATES);
                }
            }
            // Scales need only one fire hit, with no counter.
            if (source.is(DamageTypeTags.IS_FIRE)) {
                adapt(level, mob, st, Adaptation.SCALES);
            }
        });
        // Fire damage is cancelled while scales are held.
        FwipServerHooks.onHurt((target, source, amount) -> {
            if (!source.is(DamageTypeTags.IS_FIRE) || !(target instanceof Mob mob)
                    || !mob.hasEffect(effectHolder())) return amount;
            EvolutionState st = state(mob);
            // Only fire damage on a mob that holds scales is altered. Everything else passes
            // through with its amount unchanged.
            return st != null && Adaptation.SCALES.in(st.adaptations) ? -1F : amount;
        });
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (!(e instanceof Mob m) || !(level instanceof ServerLevel sl)) return;
            Set<Mob> set = evolving.get(sl);
            if (set != null) set.remove(m);
            // Leaving the level only drops the mob from the tracking sets. The effect and saved
            // state stay with the mob.
            flying.remove(m);
        });
        // Each level tick, note where every player stands, for chase detection.
        FwipServerHooks.onLevelTick(this::snapshotPlayers);
        // The maps are keyed by level identity, so they are emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> {
            evolving.clear();
            flying.clear();
            lastSeen.clear();
        });
    }

    /** The live instance, or the registered behaviour if none has been constructed yet. */
    public static EvolutionArgumentDart get() {
        // Falls back to the registered behaviour when no instance has been constructed yet.
        return instance != null ? instance : (EvolutionArgumentDart) DartBehaviors.get(DartTypes.EVOLUTION_ARGUMENT);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        if (SoulsUtil.playerImmune(this, hit)) return;
        // Only mobs can evolve.
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) return;
        start(mob, hit.shooter(), hit.duration(duration.i()));
    }

    // Mobs currently under the effect, per level; kept up to date when the effect starts or ends and when a mob leaves
    // its level.
    private final Map<ServerLevel, Set<Mob>> evolving = new IdentityHashMap<>();
    /** Mobs whose gravity the wings switched off. */
    private final Set<Mob> flying = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Apply (or refresh) the buff, creating the mob's state if it has none. */
    public void start(Mob mob, @Nullable Entity shooter, int ticks) {
        // The state is only created when absent, so refreshing the buff keeps held traits and all
        // progress.
        if (state(mob) == null) {
            DartDataManager.putState(mob, new EvolutionState(0, 0, 0, 0, -1));
        }
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
        if (mob.level() instanceof ServerLevel level) {
            Vec3 c = mob.getBoundingBox().getCenter();
            level.sendParticles(SoulsParticles.EVOLUTION_SPARK.get(), c.x, c.y, c.z, 10,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.02);
        }
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) { track(e); }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        track(e);
        // Reapply each held trait on the reloaded mob.
        EvolutionState st = state(e);
        if (st != null && e instanceof Mob mob) {
            for (Adaptation a : Adaptation.values()) {
                // The gravity flag is saved with the mob, so WINGS finds it already off after a
                // reload; the mob is put back in flying below so the effect's end restores it.
                if (a.in(st.adaptations)) applyAdaptation(mob, a);
            }
            if (Adaptation.WINGS.in(st.adaptations) && mob.isNoGravity()) flying.add(mob);
            DartDataManager.setVisual(e, VISUAL_EVOLVED, st.adaptations);
        }
    }

    private void track(LivingEntity e) {
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) return;
        evolving.computeIfAbsent(level, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(mob);
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob)) {
            return;
        }
        EvolutionState st = state(mob);
        if (st == null) {
            // Recreates the state if it is missing while the effect runs, starting from nothing
            // held.
            st = new EvolutionState(0, 0, 0, 0, -1);
            DartDataManager.putState(mob, st);
        }
        // Legs: a nearby player keeps running at the mob.
        if (!Adaptation.LEGS.in(st.adaptations) && chasedNow(level, mob) && ++st.chased >= chaseTicks.i()) {
            adapt(level, mob, st, Adaptation.LEGS);
        }
        // Gills: enough time spent in water.
        if (mob.isInWater() && !Adaptation.GILLS.in(st.adaptations) && ++st.wet >= waterTicks.i()) {
            adapt(level, mob, st, Adaptation.GILLS);
        }
        // The held traits themselves.
        if (Adaptation.WINGS.in(st.adaptations)) fly(level, mob, st);
        if (Adaptation.SCALES.in(st.adaptations) && mob.isOnFire()) mob.clearFire();
        if (Adaptation.GILLS.in(st.adaptations)) gills(level, mob, st);
    }

    // Each player's position from the last snapshot, per level — only kept for levels that hold an evolving mob.
    private final Map<ServerLevel, Map<UUID, Vec3>> lastSeen = new IdentityHashMap<>();

    /**
     * Records where every player in the level stands, for {@link #chasedNow}; drops the map when the level holds no
     * evolving mob.
     */
    private void snapshotPlayers(ServerLevel level) {
        Set<Mob> set = evolving.get(level);
        if (set == null || set.isEmpty()) {
            // No mob holds the buff on this level anymore — free the map until one applies again.
            lastSeen.remove(level);
            return;
        }
        Map<UUID, Vec3> m = lastSeen.computeIfAbsent(level, k -> new HashMap<>());
        // The map is cleared before refilling, so players who left the level drop out instead of
        // keeping a stale position.
        m.clear();
        for (Player p : level.players()) m.put(p.getUUID(), p.position());
    }

    /**
     * Whether any nearby player has moved toward the mob since the last snapshot — horizontally, fast enough, and
     * mostly in its direction.
     */
    private boolean chasedNow(ServerLevel level, Mob mob) {
        double r = chaseRange.d();
        Map<UUID, Vec3> seen = lastSeen.get(level);
        if (seen == null) return false;
        for (Player p : level.players()) {
            if (p.isSpectator() || !p.isAlive() || p.distanceToSqr(mob) > r * r) continue;
            Vec3 was = seen.get(p.getUUID()); // last snapshot's position; absent = not recorded yet
            if (was == null) continue;
            Vec3 move = new Vec3(p.getX() - was.x, 0, p.getZ() - was.z);
            double speed = move.length();
            // The step is measured since the last snapshot, so 0.05 is blocks per snapshot, not
            // per second.
            if (speed < 0.05) continue; // standing still
            Vec3 to = new Vec3(mob.getX() - p.getX(), 0, mob.getZ() - p.getZ());
            if (to.lengthSqr() < 1e-4) continue;         // on top of the mob: no direction to judge
            // 0.7 is a cosine, so the step must point within about 45° of the mob. Example: a
            // 0.2-block step straight at the mob gives dot 0.2 > 0.14 and counts; a sideways step
            // gives 0 and does not.
            if (move.dot(to.normalize()) > speed * 0.7) return true; // an actual push toward it
        }
        return false;
    }

    /**
     * Block placement: wings for any nearby evolving mob that the placed block rises far enough above.
     */
    public static void blockPlaced(ServerLevel level, Player player, BlockPos pos) {
        // A static entry point, so it works through the last constructed instance and does nothing
        // before one exists.
        EvolutionArgumentDart d = instance;
        if (d == null) {
            return;
        }
        Set<Mob> set = d.evolving.get(level);
        if (set == null || set.isEmpty()) {
            return;
        }
        double range = d.buildRange.d();
        // The loop runs over a copy, so the set may change while adapting. A mob may therefore
        // already be dead or without the effect, hence the check below.
        for (Mob mob : set.toArray(new Mob[0])) {
            if (!mob.isAlive() || !mob.hasEffect(d.effectHolder())) {
                continue;
            }
            // Only blocks at least buildHeight above the mob's feet count.
            if (pos.getY() < mob.getY() + d.buildHeight.d() - 1.0e-3) {
                continue;
            }
            // The +0.5 measures from the block's centre, not its corner.
            double dx = pos.getX() + 0.5 - mob.getX();
            double dz = pos.getZ() + 0.5 - mob.getZ();
            if (dx * dx + dz * dz > range * range) {
                continue;
            }
            EvolutionState st = state(mob);
            if (st != null) {
                d.adapt(level, mob, st, Adaptation.WINGS);
            }
        }
    }

    /**
     * Grant one adaptation: bit set, buff change, mob visual and the evolving flare. Returns whether it applied —
     * already held, at the cap, or disabled in config are all a no.
     */
    public boolean adapt(ServerLevel level, Mob mob, EvolutionState st, Adaptation a) {
        // Check order matters: a held trait returns false before the cap is looked at, so
        // re-triggers never count against it. The cap counts held bits, so maxAdaptations 0 means
        // nothing is ever grown.
        if (a.in(st.adaptations) || st.count() >= maxAdaptations.i() || !allowed(a)) {
            return false;
        }
        // The bit is set before the visual is sent, so clients get the mask that already includes
        // the new trait.
        st.adaptations |= a.bit;
        applyAdaptation(mob, a);
        DartDataManager.setVisual(mob, VISUAL_EVOLVED, st.adaptations);
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.EVOLUTION_SPARK.get(), c.x, c.y, c.z, 24,
            mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.5, 0.06);
        // Plus a soul puff at the moment it takes.
        level.sendParticles(ParticleTypes.SCULK_SOUL, c.x, c.y + mob.getBbHeight() * 0.3, c.z, 4, 0.2, 0.2, 0.2, 0.02);
        if (evolveSounds.on()) {
            SoulsUtil.sound(level, c, SoulsSounds.EVOLVE_ADAPT.get(), mob.getSoundSource(),
                1.0F, 0.8F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
        return true;
    }

    /** The attribute side of each adaptation. */
    private void applyAdaptation(Mob mob, Adaptation a) {
        switch (a) {
            case PLATES -> modifier(mob, Attributes.ARMOR, ARMOR_ID, plateArmor.d(), AttributeModifier.Operation.ADD_VALUE);
            // The config holds a total multiplier. Example: legSpeed 1.3 becomes +0.3
            // ADD_MULTIPLIED_TOTAL, so final speed is ×1.3; legSpeed 1.0 adds nothing.
            case LEGS -> modifier(mob, Attributes.MOVEMENT_SPEED, SPEED_ID, legSpeed.d() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            case WINGS -> {
                // Switch gravity off; a mob that already has none is left alone and never given it back.
                if (!mob.isNoGravity()) {
                    mob.setNoGravity(true);
                    flying.add(mob);
                }
            }
            case SCALES -> mob.clearFire();
            case GILLS -> modifier(mob, Attributes.WATER_MOVEMENT_EFFICIENCY, SWIM_ID, 1.0,
                AttributeModifier.Operation.ADD_VALUE);
            default -> {}
        }
    }

    private static void modifier(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) {
            return;
        }
        // Removing first makes this idempotent: effectResumed can call it on a mob that may still
        // hold the id, which the attribute would otherwise reject as a duplicate.
        inst.removeModifier(id);
        // Transient modifiers are not saved with the mob, which is why effectResumed reapplies
        // every held trait after a reload.
        inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void unmodify(LivingEntity e, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }

    /**
     * The wings' flight: steer toward a living target, otherwise sink slowly. While airborne and {@link #drifts} is
     * on, each tick may start a gust that slides the mob sideways for {@code driftTime} ticks and sets the drift visual.
     */
    private void fly(ServerLevel level, Mob mob, EvolutionState st) {
        // Reset every tick, so fall distance only builds up again after the wings stop ticking.
        mob.resetFallDistance(); // no fall damage while flying
        RandomSource r = FwipRandom.get(level);
        Vec3 m = mob.getDeltaMovement();
        double s = flightSpeed.d();
        if (st.gust > 0) {
            // Caught by the wind: slide along the gust direction while it blows; the drift visual clears when it ends.
            st.gust--;
            Vec3 g = st.gustDir.scale(driftSpeed.d());
            // Each gust tick keeps 80% of the old velocity, adds the gust push and a 0.02 lift.
            // Example: driftSpeed 0.07 on a still mob gives a horizontal 0.07 and vertical 0.02.
            mob.setDeltaMovement(m.x * 0.8 + g.x, m.y * 0.8 + 0.02, m.z * 0.8 + g.z);
            if (st.gust == 0) DartDataManager.clearVisual(mob, VISUAL_DRIFT);
        } else {
            LivingEntity t = mob.getTarget();
            if (t != null && t.isAlive()) {
                Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(mob.position());
                Vec3 want = to.lengthSqr() > 1.0e-4 ? to.normalize().scale(s) : Vec3.ZERO;
                // Settle toward the target's middle.
                mob.setDeltaMovement(m.add(want.subtract(m).scale(0.15)));
            } else {
                // No target: ease vertical speed toward a slow sink.
                mob.setDeltaMovement(m.x, Mth.lerp(0.1, m.y, -0.03), m.z);
            }
            if (drifts.on() && !mob.onGround() && r.nextFloat() < driftChance.f()) {
                // Caught by a breeze: drift sideways on a random heading.
                float a = r.nextFloat() * (float) (Math.PI * 2);
                // A unit heading, so driftSpeed alone sets the slide speed.
                st.gustDir = new Vec3(Mth.cos(a), 0, Mth.sin(a));
                // At least 1, so driftTime 0 still runs one gust tick and the drift visual is
                // cleared on the next.
                st.gust = Math.max(1, driftTime.i());
                DartDataManager.setVisual(mob, VISUAL_DRIFT, 1);
            }
        }
        // Keyed to the mob's own tickCount, so flapping mobs are not all in step.
        if (!mob.onGround() && mob.tickCount % 14 == 0 && evolveSounds.on()) {
            // Wing flap every 14 ticks while airborne.
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoulsSounds.EVOLVE_FLAP.get(), mob.getSoundSource(),
                0.5F, 0.9F + r.nextFloat() * 0.2F);
        }
    }

    /**
     * The gills, both ways: in water the mob's air is topped up and its swimming boosted; out of water its own air
     * runs down, and once it is gone the mob takes dry-out damage every {@code suffocateInterval} ticks.
     */
    private void gills(ServerLevel level, Mob mob, EvolutionState st) {
        // At least 1, so landAir 0 still gives one tick of air rather than a max of 0.
        int max = Math.max(1, landAir.i());
        // −1 is the codec default and the start value, meaning full air on the first gills tick.
        if (st.air < 0) st.air = max; // not set yet: start with full air
        if (mob.isInWater()) {
            st.air = max;
            mob.setAirSupply(mob.getMaxAirSupply());
            DartDataManager.clearVisual(mob, VISUAL_GASP);
            // Boost horizontal swim speed, never past swimMaxSpeed.
            Vec3 m = mob.getDeltaMovement();
            double h = m.horizontalDistance();
            // The lower bound leaves a near-still mob alone. The upper bound means a mob already
            // at the cap is never touched.
            if (h > 0.02 && h < swimMaxSpeed.d()) {
                // Example: h 0.3, cap 0.4, boost 1.15 gives k = min(1.15, 1.333) = 1.15, so 0.345.
                // At h 0.38, k = min(1.15, 1.053) lands exactly on 0.4.
                double k = Math.min(swimBoost.d(), swimMaxSpeed.d() / h);
                mob.setDeltaMovement(m.x * k, m.y, m.z * k);
            }
            return;
        }
        if (!suffocates.on()) {
            // Suffocation off: no air to run down, no gasp.
            DartDataManager.clearVisual(mob, VISUAL_GASP);
            return;
        }
        if (st.air > 0) {
            st.air--;
            return;
        }
        DartDataManager.setVisual(mob, VISUAL_GASP, 1);
        // Hits fall on tickCount multiples, not a count from when air ran out. The first hit can
        // come up to suffocateInterval − 1 ticks late.
        if (mob.tickCount % Math.max(1, suffocateInterval.i()) == 0) {
            mob.hurtServer(level, level.damageSources().dryOut(), (float) suffocateDamage.d());
            Vec3 c = mob.getEyePosition();
            level.sendParticles(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z, 4, 0.15, 0.1, 0.15, 0.02);
            if (evolveSounds.on()) {
                SoulsUtil.sound(level, c, SoulsSounds.EVOLVE_GASP.get(), mob.getSoundSource(), 0.8F, 1.0F);
            }
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Read before removeState below, so the revert flare can still see which traits were held.
        EvolutionState st = state(e);
        if (e instanceof Mob mob) {
            unmodify(mob, Attributes.ARMOR, ARMOR_ID);
            unmodify(mob, Attributes.MOVEMENT_SPEED, SPEED_ID);
            unmodify(mob, Attributes.WATER_MOVEMENT_EFFICIENCY, SWIM_ID);
            // Only mobs whose gravity the wings turned off get it back. A mob with no gravity
            // beforehand is never in flying and stays as it was.
            if (flying.remove(mob)) {
                // The wings give out: restore gravity and add slow falling so the mob lands safely.
                mob.setNoGravity(false);
                mob.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
            }
            // Once a level's set is empty, snapshotPlayers drops that level's player map.
            Set<Mob> set = evolving.get(level);
            if (set != null) set.remove(mob);
        }
        DartDataManager.clearVisual(e, VISUAL_EVOLVED);
        DartDataManager.clearVisual(e, VISUAL_DRIFT);
        DartDataManager.clearVisual(e, VISUAL_GASP);
        DartDataManager.removeState(e, STATE);
        // The reverse flare, when any trait was held.
        if (st != null && st.adaptations != 0) {
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(SoulsParticles.EVOLUTION_SPARK.get(), c.x, c.y, c.z, 30,
                e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0.08);
            if (evolveSounds.on()) {
                SoulsUtil.sound(level, c, SoulsSounds.EVOLVE_REVERT.get(), e.getSoundSource(), 1.0F, 1.0F);
            }
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SoulsParticles.EVOLUTION_SPARK.get();
    }

    @Override
    public boolean endPuff() {
        return false;
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Mob mob) {
            start(mob, shooter, ticks);
        }
    }

    /**
     * Force the first adaptation this mob can still grow, if it is under the effect.
     */
    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target instanceof Mob mob) || !(target.level() instanceof ServerLevel level)) {
            return false;
        }
        EvolutionState st = state(mob);
        if (st == null || !mob.hasEffect(effectHolder())) {
            return false;
        }
        // Goes through Adaptation's declared order and grants the first trait that is not held and
        // is allowed. Once the cap is reached, every call returns false.
        for (Adaptation a : Adaptation.values()) {
            if (adapt(level, mob, st, a)) {
                return true;
            }
        }
        return false;
    }
}
