/*
 * Charges living targets with a harmful effect and arcs damage between charged bodies and from
 * struck copper blocks. A hit, or any other effect application, runs effectAdded, which adds the
 * body to a per-level identity set and gives it a Charge state holding a start tick and a shooter
 * UUID. Each level tick walks that set: bodies whose charge age is a multiple of the beat arc to
 * their nearest charged neighbour, and live nodes arc to every charged body in range. arc damages
 * both ends and any body near the line through zap, which also counts jolts on creepers until they
 * become powered. The charged set shrinks through effectEnded and the entity-leave hook, nodes
 * drop out in tick once they expire or lose their copper block, and server stop clears both maps.
 */
package com.milelor.fwip.dart.behavior.elemental;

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
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.mixin.elemental.CreeperPowerAccessor;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * STATIC &mdash; charge and arcs.
 *
 * <p>A hit charges the target. Every {@code arcEvery} ticks a charged body arcs to its nearest
 * charged neighbour in range, damaging both ends and, more lightly, any other body the arc line
 * passes. In the rain the arc reaches further and hits harder. The shooters behind either end of
 * a jolt can be spared. Enough arcs power a creeper.
 *
 * <p>Copper blocks that are struck become <b>nodes</b> for a while: each beat they arc to every
 * charged body within range.
 */
public final class StaticDart extends DartBehavior {
    /** Visual id: electric crackle while charged. */
    public static final String VISUAL = "fwip:charged";
    /**
     * Key for the Charge state on an entity; Charge.stateId returns it and the constructor
     * registers it with Charge.CODEC.
     */
    public static final String STATE_ID = "fwip:static";
    /**
     * Key for the ArcCount state that zap keeps on creepers.
     */
    public static final String ARCS_ID = "fwip:static_arcs";
    /** Arc beam between two ends. */
    public static final Identifier FX_ARC = Fwip.id("static_arc");
    /** Node crackle. */
    public static final Identifier FX_NODE = Fwip.id("static_node");
    /** Spark particle used for static feedback. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARK =
            FwipParticles.simple("static_spark");

    /**
     * The config values in these sections are read through i(), d() or on() each time they are
     * used, not copied into fields.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * 10 * 20 ticks is ten seconds at the game's 20 ticks per second; onHitEntity passes it
     * through hit.duration, and defaultDuration returns it.
     */
    private final ConfigValue.Int chargeTicks = onMob.ticks("chargedDuration", 10 * 20);

    private final ConfigSpec.Builder arcs = cfg.section("arcs");
    /** Jolt cadence for charged bodies and nodes. */
    private final ConfigValue.Int arcEvery = arcs.ticks("arcInterval", 20);
    /**
     * Reach for body-to-body arcs; node arcs use nodeRange instead, and both give way to rainRange
     * when raining() is true at the arc's source.
     */
    private final ConfigValue.Dbl range = arcs.blocks("arcRange", 8.0);
    private final ConfigValue.Dbl rainRange = arcs.blocks("arcRangeInRain", 12.0);
    /**
     * Dealt in full to both ends of an arc, from bodies and nodes alike; rainDamage replaces it
     * whenever the range switches to rainRange.
     */
    private final ConfigValue.Dbl arcDamage = arcs.health("arcDamage", 3.0);
    private final ConfigValue.Dbl rainDamage = arcs.health("arcDamageInRain", 4.0);
    /** Jolt to bodies the arc line merely passes. */
    private final ConfigValue.Dbl lineDamage = arcs.health("lineDamage", 2.0);
    /** How close a body must pass to the arc line to take the fringe jolt (blocks). */
    private final ConfigValue.Dbl lineWidth = arcs.blocks("lineReach", 0.5);
    /** The shooters behind either end of a jolt are spared. */
    private final ConfigValue.Bool sparesShooter = arcs.bool("sparesTheShooter", true);
    /**
     * When off, zap still deals damage but no longer counts or powers creepers.
     */
    private final ConfigValue.Bool chargesCreepers = arcs.bool("chargesCreepers", true);
    /**
     * Number of damaging zaps a creeper must take before zap powers it.
     */
    private final ConfigValue.Int creeperArcs = arcs.integer("creeperChargeArcs", 3, 1, 100);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    /**
     * Gates onHitBlock; while false, no node is ever created from a block hit.
     */
    private final ConfigValue.Bool copperNodes = onBlock.bool("copperNodes", true);
    /**
     * Ticks a node lasts from its latest refresh; makeNode adds it to the current game time.
     */
    private final ConfigValue.Int nodeTicks = onBlock.ticks("nodeDuration", 10 * 20);
    /**
     * Node reach in dry weather; rain switches it to rainRange, which is shared with body arcs.
     */
    private final ConfigValue.Dbl nodeRange = onBlock.blocks("nodeRange", 8.0);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /**
     * Crackle cadence for charged bodies, offset per entity so bodies charged together do not all
     * crackle on the same tick.
     */
    private final ConfigValue.Int crackleEvery = fx.ticks("crackleInterval", 2 * 20);
    private final ConfigValue.Bool zapSounds = fx.bool("zapSounds", true);

    /**
     * Filled on first use by holder(), so effectHolder() is only looked up once.
     */
    @Nullable private Holder<MobEffect> cachedHolder;
    /**
     * One set per level, built on an IdentityHashMap so membership goes by object reference, not
     * by equals.
     */
    private final Map<ServerLevel, Set<LivingEntity>> charged = new IdentityHashMap<>();
    /**
     * Per-level node map keyed by immutable positions; LinkedHashMap keeps tick's iteration in
     * insertion order.
     */
    private final Map<ServerLevel, Map<BlockPos, Node>> nodes = new IdentityHashMap<>();

    public StaticDart() {
        super(DartTypes.STATIC);
        registerEffect(MobEffectCategory.HARMFUL, 0x7FD4FF);
        DartStates.register(STATE_ID, Charge.CODEC);
        DartStates.register(ARCS_ID, ArcCount.CODEC);
        FwipServerHooks.onLevelTick(this::tick);
        // Without this, a body that leaves the level would stay in the set until its effect ended;
        // only server levels hold sets.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l && level instanceof ServerLevel sl) {
                Set<LivingEntity> s = charged.get(sl);
                if (s != null) s.remove(l);
            }
        });
        // Both maps hold levels and entities as keys, so they are emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> {
            charged.clear();
            nodes.clear();
        });
    }

    /**
     * Lazy lookup through cachedHolder; a second caller after the first sees the cached holder.
     */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) cachedHolder = h = effectHolder();
        return h;
    }

    // ---- The mob path ---------------------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Duration comes from hit.duration applied to the configured charge length, then charge
        // only ever lengthens an existing effect.
        charge(t, hit.shooter(), hit.duration(chargeTicks.i()));
        hit.level()
                .sendParticles(SPARK.get(),
                        hit.pos().x, hit.pos().y, hit.pos().z,
                        10, 0.15, 0.15, 0.15, 0.1);
        hit.level()
                .playSound(
                        null, t.getX(), t.getY(), t.getZ(),
                        FwipSounds.STATIC_CRACKLE.get(), SoundSource.NEUTRAL, 0.8F, 1.3F);
    }

    /** Particle for immune targets. */
    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SPARK.get();
    }

    /** Charge: add it, or extend it to at least {@code ticks}. */
    void charge(LivingEntity t, @Nullable Entity by, int ticks) {
        // An existing Charge keeps its start tick, so the arc beat phase is unchanged by a
        // recharge; only its shooter is replaced, and a null shooter never erases the previous
        // one.
        Charge c = DartDataManager.state(t, STATE_ID, Charge.class);
        if (c == null) DartDataManager.putState(t, new Charge(t.level().getGameTime(), by == null ? null : by.getUUID()));
        else if (by != null) c.by = by.getUUID();
        MobEffectInstance cur = t.getEffect(holder());
        // Example: 150 ticks left and ticks 200 gives a new 200-tick effect; 250 left leaves the
        // effect untouched.
        if (cur == null || cur.getDuration() < ticks) {
            // Math.max(1, ticks) keeps a zero or negative request from making an instant-expiry
            // effect.
            t.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, true, true), by);
        }
    }

    public boolean isCharged(LivingEntity e) {
        // Charged status comes from the effect itself, not from membership in the charged set.
        return e.hasEffect(holder());
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Client-side applications are ignored, so the charged maps only ever hold server levels.
        if (!(e.level() instanceof ServerLevel level)) return;
        charged.computeIfAbsent(level, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(e);
        // Covers effects applied without going through charge(), which then get a Charge with the
        // current tick and no shooter.
        if (DartDataManager.state(e, STATE_ID, Charge.class) == null) {
            DartDataManager.putState(e, new Charge(level.getGameTime(), null));
        }
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Repeats effectAdded; the set add and the absent-only Charge creation make this a no-op
        // for a body that is already registered.
        effectAdded(e, amplifier);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        Set<LivingEntity> s = charged.get(level);
        if (s != null) s.remove(e);
        // Removing the Charge means a later charge starts a fresh age and beat phase.
        DartDataManager.removeState(e, STATE_ID);
        DartDataManager.clearVisual(e, VISUAL);
        level.sendParticles(SPARK.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                4, e.getBbWidth() * 0.4, e.getBbHeight() * 0.3, e.getBbWidth() * 0.4, 0.02);
    }

    // ---- The tick (jolts + node feedback) -------------------------------------------------

    private void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Clamped to at least 1 so age % beat never divides by zero.
        int beat = Math.max(1, arcEvery.i());

        // Charged bodies: crackle, and jolt the nearest charged neighbour on their own beat.
        Set<LivingEntity> set = charged.get(level);
        if (set != null && !set.isEmpty()) {
            // The set is copied so that the loop is not disturbed if damage dealt by arcs changes
            // the set.
            List<LivingEntity> all = new ArrayList<>(set);
            for (LivingEntity a : all) {
                // Skips stale entries, including ones whose effect is gone but which effectEnded
                // has not yet removed.
                if (a.isRemoved() || !a.isAlive() || !isCharged(a)) continue;
                Charge c = DartDataManager.state(a, STATE_ID, Charge.class);
                if (c == null) continue;
                // Each body counts from its own charge start. Example: beat 20 and start 1000 give
                // jolts at ticks 1020, 1040 and so on.
                long age = now - c.start;
                int ce = Math.max(1, crackleEvery.i());
                // Adds the low four bits of the entity id, 0 to 15, as a phase offset. Example: ce
                // 40, age 30, id&0xF 10 gives 40 % 40 == 0, so it crackles.
                if (age > 0 && (age + (a.getId() & 0xF)) % ce == 0) {
                    level.playSound(
                            null, a.getX(), a.getY(), a.getZ(),
                            FwipSounds.STATIC_CRACKLE.get(), SoundSource.NEUTRAL,
                            0.25F, 1.2F + FwipRandom.get(level).nextFloat() * 0.3F);
                }
                // age > 0 keeps a body from arcing on the tick it was charged.
                if (age > 0 && age % beat == 0) {
                    boolean rain = raining(level, a.position());
                    double r = rain ? rainRange.d() : range.d();
                    // Two bodies charged on the same tick each pick the other on the same beat, so
                    // such a pair takes two arcs.
                    LivingEntity b = nearestCharged(all, a, r);
                    if (b == null) continue; // no charged neighbour in range
                    // Both ends' shooters are spared, while damage is credited to a's shooter.
                    Charge cb = DartDataManager.state(b, STATE_ID, Charge.class);
                    arc(
                            level, a, b, center(a), center(b),
                            rain ? rainDamage.d() : arcDamage.d(), shooters(c.by, cb != null ? cb.by : null), c.by);
                }
            }
        }

        // Nodes: spark, and jolt every charged body in range.
        Map<BlockPos, Node> ns = nodes.get(level);
        // With no nodes, there is nothing more to do this tick.
        if (ns == null || ns.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, Node>> it = ns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Node> en = it.next();
            Node n = en.getValue();
            BlockPos pos = en.getKey();
            // A node is dropped once it expires, its chunk is unloaded, or the block stops
            // matching the copper tag; isLoaded is checked before getBlockState reads the block.
            if (now >= n.end() || !level.isLoaded(pos) || !level.getBlockState(pos).is(FwipTags.COPPER_NODES)) {
                it.remove();
                continue;
            }
            // start is kept across re-shoots by makeNode, so a refreshed node keeps its beat
            // phase.
            long age = now - n.start();
            Vec3 c = Vec3.atCenterOf(pos);
            // Idle sparks every 5 ticks of age, whatever the beat is.
            if (age % 5 == 0) {
                level.sendParticles(SPARK.get(), c.x, c.y, c.z, 2, 0.45, 0.45, 0.45, 0.02);
            }
            // Nodes jolt only on beat ticks, and never on the tick they were made.
            if (age <= 0 || age % beat != 0) continue;
            boolean rain = raining(level, c);
            double r = rain ? rainRange.d() : nodeRange.d();
            // A node can only arc at bodies in this level's charged set.
            if (set == null) continue;
            for (LivingEntity t : new ArrayList<>(set)) {
                if (t.isRemoved() || !t.isAlive()) continue;
                // Squared distance to the block centre, compared with the squared range.
                if (t.distanceToSqr(c) > r * r) continue;
                Charge ct = DartDataManager.state(t, STATE_ID, Charge.class);
                // Node arcs have no source body, so only the target and bodies along the line take
                // damage; the node's shooter and the target's charger are spared.
                arc(level, null, t, c, center(t), rain ? rainDamage.d() : arcDamage.d(), shooters(n.by(), ct != null ? ct.by : null), n.by());
            }
        }
    }

    private static boolean raining(ServerLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // Checks the block holding the point and the one above it.
        return level.isRainingAt(p) || level.isRainingAt(p.above());
    }

    private static Vec3 center(Entity e) {
        // Arc endpoints sit at 55 percent of the body's height above its feet.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    private static Set<UUID> shooters(@Nullable UUID a, @Nullable UUID b) {
        // Holds up to two UUIDs; passing the same UUID twice, or nulls, leaves a smaller set.
        Set<UUID> s = new HashSet<>(2);
        if (a != null) s.add(a);
        if (b != null) s.add(b);
        return s;
    }

    private @Nullable LivingEntity nearestCharged(List<LivingEntity> all, LivingEntity a, double r) {
        LivingEntity best = null;
        // Starting at r squared means only bodies within r can win; with the <= test, a later body
        // at equal distance replaces an earlier one.
        double bestD = r * r;
        for (LivingEntity o : all) {
            // Bodies in another level are skipped even if they are in the list.
            if (o == a || o.isRemoved() || !o.isAlive() || o.level() != a.level()) continue;
            if (!isCharged(o)) continue;
            double d = o.distanceToSqr(a);
            if (d <= bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    /** One jolt: damage {@code a} (if any), {@code b} and bodies along the line, then draw the beam. */
    void arc(ServerLevel level, @Nullable LivingEntity a, LivingEntity b, Vec3 from, Vec3 to,
            double damage, Set<UUID> spared, @Nullable UUID causeId) {
        // Resolves to null when the shooter is not loaded in this level; damage is then dealt with
        // no causing entity.
        Entity cause = causeId == null ? null : level.getEntity(causeId);
        // The arc follows the segment from->to; every other living body it passes takes a smaller fringe jolt.
        if (a != null) zap(level, a, damage, spared, cause);
        zap(level, b, damage, spared, cause);
        double reach = lineWidth.d();
        // Broad-phase box around the segment, widened by the fringe reach plus one block;
        // distanceToSegment then does the precise test.
        AABB box = new AABB(from, to).inflate(reach + 1.0D);
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator())) {
            // The ends already took full damage, so they are excluded from the fringe jolt.
            if (o == a || o == b) continue;
            if (distanceToSegment(o.getBoundingBox(), from, to) <= reach) {
                zap(level, o, lineDamage.d(), spared, cause);
            }
        }
        // A single random seed per arc is carried in the payload.
        int seed = FwipRandom.get(level).nextInt();
        // -1 stands in for the absent source entity on node arcs.
        DartFxPayload fx = new DartFxPayload(FX_ARC, a == null ? -1 : a.getId(), b.getId(), from, to, seed);
        // Body arcs go to whoever tracks a; node arcs go to players near the block and also to
        // those tracking b.
        if (a != null) FwipNetwork.INSTANCE.sendToTrackingAndSelf(a, fx);
        else sendNear(level, from, fx);
        if (a == null) FwipNetwork.INSTANCE.sendToTrackingAndSelf(b, fx);
        if (zapSounds.on()) {
            level.playSound(
                    null, from.x, from.y, from.z,
                    FwipSounds.STATIC_ZAP.get(), SoundSource.NEUTRAL, 1.0F,
                    0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
        // A second zap at the far end, so both ends of the arc are heard.
        if (zapSounds.on()) {
            level.playSound(
                    null, to.x, to.y, to.z,
                    FwipSounds.STATIC_ZAP.get(), SoundSource.NEUTRAL, 0.8F,
                    1.0F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
    }

    /**
     * Sends only to players strictly closer than 96 blocks, comparing squared distances.
     */
    private static void sendNear(ServerLevel level, Vec3 at, DartFxPayload fx) {
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(at) < 96.0D * 96.0D) FwipNetwork.INSTANCE.sendToPlayer(p, fx);
        }
    }

    private void zap(ServerLevel level, LivingEntity e, double damage, Set<UUID> spared, @Nullable Entity cause) {
        // Non-positive damage returns before the creeper count, so it never advances the count.
        if ((sparesShooter.on() && spared.contains(e.getUUID())) || damage <= 0.0D) return;
        e.damageCooldownTime = 0; // simultaneous jolts all land
        // The shooter is used both as the direct and as the causing entity of the damage source.
        e.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.STATIC_ARC, cause, cause), (float) damage);
        // Only counted after damage, and never for creepers that are already powered or dead.
        if (!chargesCreepers.on() || !(e instanceof Creeper creeper) || creeper.isPowered() || !creeper.isAlive()) return;
        ArcCount n = DartDataManager.state(creeper, ARCS_ID, ArcCount.class);
        if (n == null) DartDataManager.putState(creeper, n = new ArcCount(0));
        // Pre-increment: with creeperArcs 3, the counts go 1, 2, 3, and the creeper is powered on
        // the third zap; the count state is then removed.
        if (++n.arcs >= creeperArcs.i()) {
            // Sets the creeper's powered data flag through the key exposed by the accessor.
            creeper.getEntityData().set(CreeperPowerAccessor.fwip$poweredKey(), true);
            DartDataManager.removeState(creeper, ARCS_ID);
            level.sendParticles(
                    SPARK.get(), creeper.getX(), creeper.getY() + 1.0, creeper.getZ(),
                    30, 0.4, 0.6, 0.4, 0.2);
            level.playSound(
                    null, creeper.getX(), creeper.getY(), creeper.getZ(),
                    FwipSounds.STATIC_ZAP.get(), SoundSource.HOSTILE, 1.5F, 0.6F);
        }
    }

    /**
     * Approximate minimum distance from a box to the segment {@code a&rarr;b}: zero if the segment
     * touches the box, otherwise sampled along the segment.
     */
    static double distanceToSegment(AABB box, Vec3 a, Vec3 b) {
        // A hit on the box by the segment, or either endpoint inside it, counts as touching.
        if (box.clip(a, b).isPresent() || box.contains(a) || box.contains(b)) return 0.0D;
        double best = Double.MAX_VALUE;
        // Eight samples per block and at least eight steps. Example: a 5-block segment gives 40
        // steps and 41 sample points, including both ends.
        int steps = Math.max(8, (int) Math.ceil(a.distanceTo(b) * 8.0D));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.lerp(b, (double) i / steps);
            // Per-axis gap outside the box, zero when the point lies within that axis's extent.
            double dx = Math.max(Math.max(box.minX - p.x, 0.0D), p.x - box.maxX);
            double dy = Math.max(Math.max(box.minY - p.y, 0.0D), p.y - box.maxY);
            double dz = Math.max(Math.max(box.minZ - p.z, 0.0D), p.z - box.maxZ);
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return best;
    }

    // ---- Copper blocks become nodes -------------------------------------------------------

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Any block hit makes the dart stick, whether or not a node is created.
        if (copperNodes.on() && hit.state().is(FwipTags.COPPER_NODES)) {
            makeNode(hit.level(), hit.pos(), hit.shooter(), nodeTicks.i());
        }
        return BlockOutcome.STICK;
    }

    void makeNode(ServerLevel level, BlockPos pos, @Nullable Entity by, int ticks) {
        long now = level.getGameTime();
        // Node maps are created lazily per level.
        Map<BlockPos, Node> ns = nodes.computeIfAbsent(level, k -> new LinkedHashMap<>());
        Node old = ns.get(pos);
        // Re-shooting an existing node refreshes its duration (and shooter) instead of stacking.
        ns.put(pos.immutable(), new Node(old != null ? old.start() : now, now + ticks,
                by == null ? null : by.getUUID()));
        Vec3 c = Vec3.atCenterOf(pos);
        level.sendParticles(SPARK.get(), c.x, c.y, c.z, 16, 0.5, 0.5, 0.5, 0.1);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.STATIC_CRACKLE.get(), SoundSource.BLOCKS, 1.0F, 0.8F);
        // The node payload has no entities and a zero end vector, and it carries the duration in
        // the slot arc payloads use for the seed.
        DartFxPayload fx = new DartFxPayload(FX_NODE, -1, -1, c, Vec3.ZERO, ticks);
        sendNear(level, c, fx);
    }

    /**
     * Is there a Static node at {@code pos}?
     */
    public boolean isNode(Level level, BlockPos pos) {
        // Always false on client levels, since nodes are only tracked for server levels.
        Map<BlockPos, Node> ns = level instanceof ServerLevel sl ? nodes.get(sl) : null;
        return ns != null && ns.containsKey(pos);
    }

    /**
     * Arcs this creeper has taken toward being powered.
     */
    public int arcsTaken(Creeper c) {
        ArcCount n = DartDataManager.state(c, ARCS_ID, ArcCount.class);
        // Returns 0 when no count exists, including just after a creeper has been powered.
        return n == null ? 0 : n.arcs;
    }

    // ---- Universal effect hooks -----------------------------------------------------------

    @Override
    public int defaultDuration() {
        return chargeTicks.i();
    }

    /**
     * {@link #charge}: extend to at least {@code ticks}. {@code stacks} is ignored.
     */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // stacks plays no part; the duration is clamped to at least 1 and extended through charge.
        charge(target, shooter, Math.max(1, ticks));
    }

    /** Everything currently charged in {@code level}. */
    public List<LivingEntity> chargedIn(ServerLevel level) {
        Set<LivingEntity> s = charged.get(level);
        // Returns a snapshot, so callers cannot change the tracked set through it.
        return s == null ? List.of() : List.copyOf(s);
    }

    /** Charge on a body: the game time it started and the most recent shooter. */
    public static final class Charge implements DartState {
        /**
         * by is optional in the encoded form and decodes back to null when it is missing.
         */
        static final MapCodec<Charge> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.LONG.fieldOf("start").forGetter(c -> c.start),
                UUIDUtil.CODEC.optionalFieldOf("by").forGetter(c -> Optional.ofNullable(c.by))
        ).apply(i, (s, by) -> new Charge(s, by.orElse(null))));

        /**
         * Mutable: charge replaces by in place on an existing state.
         */
        long start;
        @Nullable
        UUID by;

        Charge(long start, @Nullable UUID by) {
            this.start = start;
            this.by = by;
        }

        @Override
        public String stateId() {
            return STATE_ID;
        }
    }

    /** Arcs a creeper has taken toward being powered. */
    public static final class ArcCount implements DartState {
        /**
         * Encoded as a single int field named arcs.
         */
        static final MapCodec<ArcCount> CODEC = Codec.INT.fieldOf("arcs")
                .xmap(ArcCount::new, a -> a.arcs);

        /**
         * Incremented in place by zap.
         */
        int arcs;

        ArcCount(int arcs) {
            this.arcs = arcs;
        }

        @Override
        public String stateId() {
            return ARCS_ID;
        }
    }

    /**
     * A live Static node on a copper block.
     */
    record Node(long start, long end, @Nullable UUID by) {
    }
}
