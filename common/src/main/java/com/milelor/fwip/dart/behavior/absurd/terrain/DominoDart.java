package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.registry.FwipDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Domino Dart: the target goes rigid, topples when hit, and chains into the mobs standing in its path.
 *
 * <p>The shot applies the {@code DOMINO} effect, which makes the target rigid. Any hit on a rigid target topples it
 * in the hit's direction; the collapse spends time falling, lying prone, then rising. Knockback is cancelled while a
 * body is a domino. Player targets are not made rigid; the hit is reported as control-blocked.
 *
 * <p>Default config:
 * <ul>
 *   <li>{@code the_fall}: fallTicks 20, damage 2, stunTicks 60, getUpTicks 12.</li>
 *   <li>{@code chain}: reaction on, delay 10, max 50, reach multiplier 1.</li>
 * </ul>
 *
 * <ul>
 *   <li>Endings: clearing the effect from a rigid body frees it.</li>
 * </ul>
 */
public final class DominoDart extends com.milelor.fwip.dart.DartBehavior {

    public static final String STATE = "fwip:domino";
    /** Entity visual id. Its high bits encode the collapse phase. */
    public static final String VISUAL = "fwip:domino";
    private static final String HOLD = "fwip:domino";

    /** Rigid and fully anchored before its collapse begins. */
    public static final int PHASE_RIGID = 1;
    /** The timed fall or the lying pose after it. */
    public static final int PHASE_FALLING = 2;
    /** Getting back up after lying. */
    public static final int PHASE_RISING = 3;

    /** Singleton handle used by {@link DominoState} ticks. */
    private static @Nullable DominoDart instance;

    // ── shaped config ───────────────────────────────────────────────────────
    private final com.milelor.fwip.config.ConfigValue.Int duration  = cfg.ticks("duration", 400);

    private final com.milelor.fwip.config.ConfigSpec.Builder fall = cfg.section("the_fall");
    public  final com.milelor.fwip.config.ConfigValue.Int fallTicks = fall.integer("fallTicks", 20, 1, 200, com.milelor.fwip.config.ConfigValue.Unit.TICKS);
    private final com.milelor.fwip.config.ConfigValue.Dbl damage    = fall.health("damage", 2.0);
    /** Length of the lying pose. */
    public  final com.milelor.fwip.config.ConfigValue.Int stunTicks  = fall.ticks("stunTicks", 60);
    /** Deliberate recovery after the lying pose. */
    public  final com.milelor.fwip.config.ConfigValue.Int getUpTicks = fall.integer("getUpTicks", 12, 1, 200, com.milelor.fwip.config.ConfigValue.Unit.TICKS);

    private final com.milelor.fwip.config.ConfigSpec.Builder chain = cfg.section("chain");
    private final com.milelor.fwip.config.ConfigValue.Bool chainOn        = chain.bool("chainReaction", true);
    private final com.milelor.fwip.config.ConfigValue.Int  chainDelay     = chain.integer("chainDelay", 10, 0, 200, com.milelor.fwip.config.ConfigValue.Unit.TICKS);
    private final com.milelor.fwip.config.ConfigValue.Int  maxChain       = chain.integer("maxChain", 50, 1, 1000);
    private final com.milelor.fwip.config.ConfigValue.Dbl  reach          = chain.multiplier("reach", 1.0);
    private final com.milelor.fwip.config.ConfigValue.Bool dominoSounds   = cfg.section("feedback").bool("dominoSounds", true);

    /** Per-chain toppled-domino counter (cleared on server stop). */
    private final Map<UUID, Integer> chains = new HashMap<>();

    public DominoDart() {
        super(com.milelor.fwip.dart.DartTypes.DOMINO);
        // The number is the effect's colour argument to registerEffect.
        registerEffect(net.minecraft.world.effect.MobEffectCategory.HARMFUL, 14275783);
        // The static handle points at the most recently constructed instance; DominoState ticks go
        // through it.
        instance = this;
        com.milelor.fwip.data.DartStates.register(STATE, DominoState.CODEC);
        // While any domino state exists, in any phase, the hook returns null so the body takes no
        // knockback.
        com.milelor.fwip.core.FwipServerHooks.onKnockback((entity, attacker, kb) ->
            com.milelor.fwip.core.DartDataManager.state(entity, STATE, DominoState.class) != null ? null : kb);
        com.milelor.fwip.core.FwipServerHooks.onServerStopped(s -> chains.clear());
        // "domino topple <entity> [yaw]": without a yaw the body falls away from the command source.
        com.milelor.fwip.command.FwipCommands.addDartSubcommand(ctx -> net.minecraft.commands.Commands
            .literal("domino")
            .then(net.minecraft.commands.Commands.literal("topple")
                .then(com.mojang.brigadier.builder.RequiredArgumentBuilder
                    .<net.minecraft.commands.CommandSourceStack, net.minecraft.commands.arguments.selector.EntitySelector>argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                    .executes(c -> topple(c.getSource(), net.minecraft.commands.arguments.EntityArgument.getEntity(c, "entity"), Float.NaN))
                    .then(net.minecraft.commands.Commands.argument("yaw", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(-360F, 360F))
                        .executes(c -> topple(c.getSource(), net.minecraft.commands.arguments.EntityArgument.getEntity(c, "entity"), com.mojang.brigadier.arguments.FloatArgumentType.getFloat(c, "yaw")))))));
    }

    public static @Nullable DominoDart get() {return instance;}

    private int topple(net.minecraft.commands.CommandSourceStack src, net.minecraft.world.entity.Entity e,
                      float yaw) {
        if (!(e instanceof net.minecraft.world.entity.LivingEntity l)
                || !(l.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            src.sendFailure(net.minecraft.network.chat.Component.translatable("fwip.command.domino.not_living"));
            return 0;
        }
        // With no yaw, a source entity makes the body fall directly away from it. A source without
        // an entity, such as the console, uses the body's own facing.
        float y = Float.isNaN(yaw) ? (src.getEntity() != null
            ? TerrainUtil.dirYaw(l.position().subtract(src.getEntity().position())) : l.getYRot()) : yaw;
        // Only a body with no state is made rigid first. startFall then moves it straight to
        // FALLING, so a command topple needs no effect.
        if (com.milelor.fwip.core.DartDataManager.state(l, STATE, DominoState.class) == null) {
            makeDomino(level, l, false);
        }
        startFall(level, l, y, newChain(), 1, src.getEntity() != null ? src.getEntity().getUUID() : null);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.translatable("fwip.command.domino.toppled",
            l.getDisplayName(), Math.round(y)), true);
        return 1;
    }

    // ── Application / removal ───────────────────────────────────────────────

    @Override public void onHitEntity(com.milelor.fwip.dart.DartHit hit) {
        // Dead targets are ignored. Player targets are never made rigid and are reported as
        // control-blocked instead.
        var t = hit.target();
        if (!t.isAlive()) return;
        if (hit.targetIsPlayer()) { controlBlocked(hit); return; }
        var st = com.milelor.fwip.core.DartDataManager.state(t, STATE, DominoState.class);
        // A body that is already pending, falling, lying or rising keeps its collapse. A rigid
        // body hit again gets the effect re-applied, so its duration is refreshed.
        if (st != null && st.phase != Phase.RIGID) return;              // already falling/rising
        applyEffect(t, hit.shooter(), duration.i(), 1);               // effectAdded makes it rigid
    }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Duration only; stacks are ignored and the body is made rigid in effectAdded.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    @Override public int defaultDuration() {return duration.i();}

    @Override public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        var st = com.milelor.fwip.core.DartDataManager.state(target, STATE, DominoState.class);
        if (st != null && st.phase == Phase.RIGID) {
            // Only a rigid domino is freed; one already toppling finishes its collapse.
            release(target);
        }
    }

    @Override protected @Nullable ParticleOptions immuneParticle() {return AbsurdTerrain.DOMINO_PUFF.get();}

    /** A rigid target topples along its own facing now. */
    @Override public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        var st = com.milelor.fwip.core.DartDataManager.state(target, STATE, DominoState.class);
        if (st == null || st.phase != Phase.RIGID) return false;
        startFall(level, target, target.getYRot(), newChain(), 1, null);
        return true;
    }

    // ── Phase lifecycle (synced visual owns the animation clock) ────────────

    @Override public void effectAdded(LivingEntity e, int amplifier) {
        if (!(e.level() instanceof ServerLevel level)) return;
        var st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        // A RIGID state is rebuilt on re-application, which resets its yaw and start to now. A
        // body that is already toppling is left alone.
        if (st == null || st.phase == Phase.RIGID) makeDomino(level, e, true);
    }

    @Override public void effectResumed(LivingEntity e, int amplifier) {
        // Recreate a missing state; otherwise let the next tick re-apply hold and visual.
        DominoState st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        if (st == null && e.level() instanceof ServerLevel level) makeDomino(level, e, true);
        else if (st != null) st.applied = false;
    }

    @Override public void effectEnded(net.minecraft.server.level.ServerLevel level, LivingEntity e) {
        var st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        if (st == null || st.phase != Phase.RIGID) return;
        // The effect ran out while still rigid: the body stands down without falling.
        release(e);
        // The puff and get-up sound play only for a living body.
        if (e.isAlive()) {
            level.sendParticles(AbsurdTerrain.DOMINO_PUFF.get(), e.getX(), e.getY() + 0.1, e.getZ(), 4,
                e.getBbWidth() * 0.4, 0.05, e.getBbWidth() * 0.4, 0.01);
            if (dominoSounds.on())
                level.playSound(null, e.getX(), e.getY(), e.getZ(), AbsurdTerrain.DOMINO_GET_UP.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.2F);
        }
    }

    /** The ending puff is spawned in {@link #effectEnded} instead. */
    @Override public boolean endPuff() {return false;}

    /** Any hit topples a rigid target in the hit's direction; projectiles fell it in their travel direction.
     *  The attacker becomes the instigator of the chain. */
    @Override public void effectHurt(ServerLevel level, LivingEntity e, int amplifier,
                                    net.minecraft.world.damagesource.DamageSource source, float dealt) {
        var st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        if (st == null || st.phase != Phase.RIGID || e.isDeadOrDying()) return;
        var dir = hitDirection(e, source);
        // A source with no entity and no position gives no direction, so the hit leaves the body
        // rigid.
        if (dir == null) return;
        // The attacker is preferred over the direct entity; for a projectile this credits the
        // shooter.
        var by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        startFall(level, e, TerrainUtil.dirYaw(dir), newChain(), 1, by != null ? by.getUUID() : null);
    }

    /** The topple vector of a hit: projectile travel > direct-entity push > attacker push > source position,
     *  flattened; falls back to the body's facing. */
    static @Nullable Vec3 hitDirection(LivingEntity e, net.minecraft.world.damagesource.DamageSource source) {
        Vec3 d = null;
        // A projectile counts only if it is moving horizontally, that is, squared horizontal speed
        // above 1e-6. A near-still projectile falls through to the push cases.
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile p
                && p.getDeltaMovement().horizontalDistanceSqr() > 1.0e-6) d = p.getDeltaMovement();
        else if (source.getDirectEntity() != null && source.getDirectEntity() != e) d = e.position().subtract(source.getDirectEntity().position());
        else if (source.getEntity() != null && source.getEntity() != e) d = e.position().subtract(source.getEntity().position());
        else if (source.getSourcePosition() != null) d = e.position().subtract(source.getSourcePosition());
        if (d == null) return null;
        // The direction is flattened so that a hit from above or below still topples the body
        // sideways.
        d = new Vec3(d.x, 0.0, d.z);
        // An attacker standing straight above leaves a zero vector, which cannot be normalized;
        // the body's facing is used instead.
        if (d.lengthSqr() < 1.0e-6) d = TerrainUtil.yawDir(e.getYRot());
        return d.normalize();
    }

    // ── The state machine ──

    /** Domino lifecycle phases. */
    public enum Phase {RIGID, PENDING, FALLING, LYING, RISING}

    public static final class DominoState implements com.milelor.fwip.core.DartDataManager.TickingState {
        static final MapCodec<DominoState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("phase").forGetter(s -> s.phase.name()),
            Codec.FLOAT.optionalFieldOf("yaw", 0F).forGetter(s -> s.yaw),
            Codec.LONG.optionalFieldOf("start", 0L).forGetter(s -> s.start),
            UUIDUtil.CODEC.optionalFieldOf("chain").forGetter(s -> java.util.Optional.ofNullable(s.chain)),
            Codec.INT.optionalFieldOf("index", 1).forGetter(s -> s.index),
            UUIDUtil.CODEC.optionalFieldOf("instigator").forGetter(s -> java.util.Optional.ofNullable(s.instigator)),
            Codec.BOOL.optionalFieldOf("from_dart", false).forGetter(s -> s.fromDart))
            .apply(i, (phase, yaw, start, chain, index, instigator, fromDart) -> {
                // The phase is stored by enum name, so renaming a Phase constant breaks saved
                // states. valueOf throws on an unknown name.
                DominoState s = new DominoState(Phase.valueOf(phase), fromDart);
                s.yaw = yaw; s.start = start;
                s.chain = chain.orElse(null); s.index = index;
                s.instigator = instigator.orElse(null); return s;
            }));
        Phase phase; float yaw; long start;                   // start is the game tick the current phase began
        @Nullable UUID chain; int index = 1; @Nullable UUID instigator;
        final boolean fromDart;
        /**
         * This flag is not serialized, so it is false after a load; the first tick then re-applies
         * the hold and the visual.
         */
        boolean applied;
        DominoState(Phase phase, boolean fromDart) {this.phase = phase; this.fromDart = fromDart;}
        public Phase phase() {return phase;}
        public float yaw() {return yaw;}
        @Override public String stateId() {return STATE;}

        @Override public boolean tick(ServerLevel level, LivingEntity e) {
            DominoDart d = instance; if (d == null) return false;
            // A dead body loses its hold and visual. Every path that releases the hold returns
            // false.
            if (!e.isAlive()) {d.releaseHold(e); return false;}
            // Hold and visual are not applied yet (fresh from load or resumed): re-apply.
            if (!applied) d.apply(e, this);
            long now = level.getGameTime();
            // A rigid domino whose effect is gone stands down.
            if (phase == Phase.RIGID && !e.hasEffect(d.effectHolder())) {d.releaseHold(e); return false;}
            switch (phase) {
                case RIGID -> { /* held still until a hit/trigger topples it */ }
                case PENDING -> {
                    if (now >= start) d.startFall(level, e, yaw, chain != null ? chain : d.newChain(), index, instigator);
                }
                case FALLING -> {
                    if (now >= start + d.fallTicks.i()) d.land(level, e, this);
                }
                case LYING -> {
                    // Daze stars appear every 10 ticks, counted from landing.
                    if ((now - start) % 10 == 0) d.dazeStars(level, e, this);
                    // A topple runs fallTicks, then stunTicks, then getUpTicks. With the defaults
                    // that is 20 + 60 + 12 = 92 ticks until upright.
                    if (now >= start + d.stunTicks.i()) {
                        phase = Phase.RISING; start = now; d.apply(e, this);
                        if (d.dominoSounds.on())
                            level.playSound(null, e.getX(), e.getY(), e.getZ(), AbsurdTerrain.DOMINO_GET_UP.get(),
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.7F, 1.0F);
                    }
                }
                case RISING -> {
                    if (now >= start + d.getUpTicks.i()) {d.releaseHold(e); return false;}   // upright again
                }
            }
            return true;
        }
    }

    private UUID newChain() {
        UUID id = UUID.randomUUID();
        chains.put(id, 0);
        return id;
    }

    private void makeDomino(ServerLevel level, LivingEntity e, boolean fromDart) {
        var st = new DominoState(Phase.RIGID, fromDart);
        st.yaw = e.getYRot(); st.start = level.getGameTime();
        com.milelor.fwip.core.DartDataManager.putState(e, st);
        apply(e, st);
        if (e instanceof net.minecraft.world.entity.Mob m) m.getNavigation().stop();
        // Only downward vertical speed is kept. An airborne body keeps dropping, but its
        // horizontal motion and any upward motion stop.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);       // plant now; freezing does the rest
        if (dominoSounds.on())
            level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                AbsurdTerrain.DOMINO_STIFFEN.get(), net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F,
                0.9F + com.milelor.fwip.util.FwipRandom.get(level).nextFloat() * 0.2F);
    }

    /** (re)apply the visual + freeze for the current phase; rigid and pending clocks start at 'now'. */
    private void apply(LivingEntity e, DominoState st) {
        st.applied = true;
        MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
        int phase = switch (st.phase) {
            case RIGID, PENDING -> PHASE_RIGID;
            case FALLING, LYING -> PHASE_FALLING;
            case RISING -> PHASE_RISING;
        };
        long stamp = switch (st.phase) {
            // Rigid and pending bodies restart their clock each time apply runs.
            case RIGID, PENDING -> e.level().getGameTime();
            case FALLING -> st.start;
            // The stamp is set back by fallTicks so the fall already reads as complete. For
            // example, start 1000 and fallTicks 20 give stamp 980, so the age at tick 1000 is 20.
            case LYING -> Math.min(st.start, e.level().getGameTime()) - fallTicks.i();   // progress already 1
            case RISING -> st.start;
        };
        com.milelor.fwip.core.DartDataManager.setVisual(e, VISUAL, visual(phase, st.yaw, stamp));
    }

    /** Releases hold and visual and drops the state. */
    private void release(LivingEntity e) {
        releaseHold(e);
        com.milelor.fwip.core.DartDataManager.removeState(e, STATE);
    }

    private void releaseHold(LivingEntity e) {
        MobControl.release(e, HOLD);
        com.milelor.fwip.core.DartDataManager.clearVisual(e, VISUAL);
    }

    // ── Topple / chain ──────────────────────────────────────────────────────

    /** Begin (or propagate) the collapse of one domino. */
    void startFall(ServerLevel level, LivingEntity e, float yaw, UUID chain, int index, @Nullable UUID instigator) {
        DominoState st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        if (st == null) {
            makeDomino(level, e, false);
            st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
            if (st == null) return;
        }
        // A body already falling, lying or rising cannot be toppled again. A pending body can be
        // started early.
        if (st.phase != Phase.RIGID && st.phase != Phase.PENDING) return;    // already tipping/recovering
        long now = level.getGameTime();
        // The phase must leave RIGID before the effect is removed below, because effectEnded and
        // clearEffect release only RIGID bodies.
        st.phase = Phase.FALLING; st.yaw = yaw; st.start = now; st.chain = chain; st.index = index; st.instigator = instigator;
        // The counter never goes backwards, so a late or low-index member cannot reopen room under
        // the cap.
        int count = Math.max(chains.getOrDefault(chain, 0), index);
        chains.put(chain, count);
        apply(e, st);
        if (e.hasEffect(effectHolder())) e.removeEffect(effectHolder());     // collapse now owns the body
        if (dominoSounds.on())
            level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                AbsurdTerrain.DOMINO_TOPPLE.get(), net.minecraft.sounds.SoundSource.NEUTRAL, 0.9F,
                1.15F - Math.min(0.4F, e.getBbHeight() * 0.1F));
        Vec3 d = TerrainUtil.yawDir(yaw);
        for (LivingEntity next : chainOn.on() ? sweep(level, e, d) : List.<LivingEntity>of()) {
            // The counter is re-read for each neighbour because other members of the same chain
            // may have raised it. If the entry is gone, for example after the map was cleared, the
            // local count is used.
            int c = chains.getOrDefault(chain, count);
            if (c >= maxChain.i()) break;
            chains.put(chain, c + 1);
            var ns = com.milelor.fwip.core.DartDataManager.state(next, STATE, DominoState.class);
            if (ns == null) {makeDomino(level, next, false); ns = com.milelor.fwip.core.DartDataManager.state(next, STATE, DominoState.class);}
            if (ns == null) continue;
            // Neighbours are only marked here. They topple on a later tick, once the game time
            // reaches the start; a delay of 0 means the next tick. They fall along the same yaw as
            // this body.
            ns.phase = Phase.PENDING; ns.yaw = yaw; ns.start = now + chainDelay.i();   // ticks ARE the delay
            ns.chain = chain; ns.index = c + 1;
            ns.instigator = instigator;
        }
    }

    /** Dominoes standing in the topple's path: a strip ahead of the body, ordered near → far. */
    List<LivingEntity> sweep(ServerLevel level, LivingEntity e, Vec3 d) {
        // The forward reach scales with this body's height. For example, width 0.6, height 1.95
        // and reach 1 let another body's near edge lie up to 0.3 + 1.95 = 2.25 blocks ahead.
        double w = e.getBbWidth(), h = e.getBbHeight() * reach.d();
        Vec3 p = e.position();
        List<LivingEntity> out = new ArrayList<>();
        for (var o : level.getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(h + 2, 1, h + 2))) {
            // Players, control-immune mobs and spectators never join a chain.
            if (o == e || !o.isAlive() || o instanceof Player || DartHit.isControlImmune(o) || o.isSpectator()) continue;
            var os = com.milelor.fwip.core.DartDataManager.state(o, STATE, DominoState.class);
            if (os != null && os.phase != Phase.RIGID) continue;             // already falling/lying/rising
            Vec3 rel = o.position().subtract(p);
            double along = rel.x * d.x + rel.z * d.z;
            double lateral = Math.abs(rel.x * d.z - rel.z * d.x);
            double half = o.getBbWidth() * 0.5;
            // Only bodies strictly ahead of this one are taken. Sideways, a body may be off-centre
            // by half of each body's width added together.
            if (along <= 0 || along - half > w * 0.5 + h || lateral > w * 0.5 + half) continue;
            // The other body must overlap vertically with the span from 0.5 below this body's feet
            // up to the topple height.
            if (o.getY() >= p.y + h || o.getY() + o.getBbHeight() <= p.y - 0.5) continue;
            out.add(o);
        }
        // Nearest first, so when the chain cap is reached the closest bodies are the ones that
        // fall.
        out.sort(java.util.Comparator.comparingDouble(o -> o.distanceToSqr(e)));
        return out;
    }

    // ── Landing / the lie ───────────────────────────────────────────────────

    private void land(ServerLevel level, LivingEntity e, DominoState st) {
        long now = level.getGameTime();
        st.phase = Phase.LYING; st.start = now;
        Vec3 d = TerrainUtil.yawDir(st.yaw);
        // The impact point is three quarters of the body's height along the fall direction, and
        // the ground checked is 0.2 below the feet there. Air gives no block particles.
        Vec3 hit = e.position().add(d.scale(e.getBbHeight() * 0.75));
        BlockPos ground = BlockPos.containing(hit.x, e.getY() - 0.2, hit.z);   // ground under the impact point
        BlockState gs = level.getBlockState(ground);
        if (!gs.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, gs), hit.x, e.getY() + 0.1, hit.z,
                14, e.getBbHeight() * 0.3, 0.05, e.getBbHeight() * 0.3, 0.08);
        level.sendParticles(AbsurdTerrain.DOMINO_PUFF.get(), hit.x, e.getY() + 0.15, hit.z, 5,
            e.getBbHeight() * 0.3, 0.05, e.getBbHeight() * 0.3, 0.02);
        if (dominoSounds.on())
            level.playSound(null, hit.x, e.getY(), hit.z, AbsurdTerrain.DOMINO_CLACK.get(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F,
                1.2F - Math.min(0.5F, e.getBbHeight() * 0.12F) + com.milelor.fwip.util.FwipRandom.get(level).nextFloat() * 0.1F);
        ComicPop.spawn(level, hit.add(0, 0.6, 0), "fwip.comic.clack", -726584);
        var by = TerrainUtil.find(level, st.instigator);
        // The damage is credited to the chain's instigator, if that entity can still be found.
        var src = FwipDamageTypes.source(level, AbsurdTerrain.DOMINO_DAMAGE, by, by);
        e.hurtServer(level, src, (float) damage.d());
        // The lying visual is refreshed only if the landing damage did not kill the body.
        if (e.isAlive()) apply(e, st);                                      // refresh the visual for the lying phase
    }

    private void dazeStars(ServerLevel level, LivingEntity e, DominoState st) {
        Vec3 d = TerrainUtil.yawDir(st.yaw);
        Vec3 head = e.position().add(d.scale(e.getBbHeight() * 0.85))
            .add(0, e.getBbWidth() * 0.5 + 0.35, 0);
        level.sendParticles(AbsurdTerrain.DOMINO_DAZE.get(), head.x, head.y, head.z, 1, 0, 0, 0, 0);
    }

    // ── Synced visual encoding (the animation clock) ────────────────────────

    /** Pack phase (4 bits) | yaw in 256ths of a turn (8) | the phase timeline's clock in ticks (20). */
    public static int visual(int phase, float yaw, long stamp) {
        // The yaw is stored in 256ths of a turn. For example, 90 gives 64, and -90 gives -64,
        // which floorMod turns into 192 and which reads back as 270.
        int y8 = Math.floorMod(Math.round(yaw / 360F * 256F), 256);
        // Phase occupies bits 28 and up, yaw bits 20–27, and the clock the low 20 bits. For
        // example, phase 2, yaw 90 and stamp 1,048,580 pack as (2<<28)|(64<<20)|4.
        return (phase << 28) | (y8 << 20) | (int) Math.floorMod(stamp, 1_048_576L);
    }

    public static int phaseOf(int visual) {return (visual >>> 28) & 7;}
    public static float yawOf(int visual) {return ((visual >>> 20) & 0xFF) * 360F / 256F;}

    /** Ticks since the visual's clock stamp plus the partial tick. The clock is 20 bits wide, so both sides
     *  are wrapped to 20 bits before subtracting. */
    public static float ageOf(int visual, long gameTime, float partialTick) {
        long start = visual & 0xFFFFFL;
        // Both sides wrap at 2^20, so the age survives the clock rollover. For example, gameTime
        // 1,048,580 and a stamp of 1,048,570 give 4 − 1,048,570, which floorMod turns into 10.
        long d = Math.floorMod(Math.floorMod(gameTime, 1_048_576L) - start, 1_048_576L);
        return d + partialTick;
    }

    public @Nullable Phase phase(LivingEntity e) {
        DominoState st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        return st == null ? null : st.phase;
    }

    /** Committed collapse/rest heading, or NaN when the body is not a domino. */
    public float fallYaw(LivingEntity e) {
        DominoState st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        return st == null ? Float.NaN : st.yaw;
    }

    /** Position of this domino in its chain, or 0 when the body is not a domino. */
    public int chainIndex(LivingEntity e) {
        DominoState st = com.milelor.fwip.core.DartDataManager.state(e, STATE, DominoState.class);
        return st == null ? 0 : st.index;
    }

    public int maxChain() {return maxChain.i();}

    /** Topples the body as the next member of a new chain that already counts {@code alreadyToppled} dominoes,
     *  so the configured chain cap still applies. */
    public void toppleAsChainMember(ServerLevel level, LivingEntity e, float yaw, int alreadyToppled) {
        UUID chain = newChain();
        // For example, alreadyToppled 3 makes this body index 4 and leaves the counter at 4.
        chains.put(chain, alreadyToppled);
        startFall(level, e, yaw, chain, alreadyToppled + 1, null);
    }
}
