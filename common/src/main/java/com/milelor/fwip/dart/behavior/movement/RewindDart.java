/*
 * Records a struck entity's pose on every server tick, then plays the samples back in reverse to
 * where it was hit. onHitEntity or applyEffect calls start, which stores a RewindState through
 * DartDataManager and adds a mob effect that lasts the whole sequence. The state's tick forwards
 * to tickState on the single constructed instance. In phase 0 it samples. Phase 1 moves mobs
 * through moveTo, while players get the arc by packet from beginRewind. Phase 2 holds players
 * until they reach the hit point. finish, effectEnded and cancel undo the visual, the hold and the
 * effect.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * REWIND — graba la pose de la víctima cada tick durante {@code recordTicks} y luego la
 * rebobina hasta el punto de impacto en {@code rewindTicks}. Los jugadores reciben el arco
 * por paquete y terminan con una fase de aterrizaje.
 */
public final class RewindDart extends DartBehavior {

    /**
     * The three keys share one string but are used by separate stores: the state map, the
     * MobControl hold and the visual flag.
     */
    public static final String STATE = "fwip:rewind";
    public static final String HOLD = "fwip:rewind";
    public static final String VISUAL = "fwip:rewind";
    /**
     * Both ids are sent only from sendPath: FX_PATH carries pairs of samples, and FX_GO follows
     * them to start playback.
     */
    public static final Identifier FX_PATH = Fwip.id("rewind_path");
    public static final Identifier FX_GO = Fwip.id("rewind_go");

    /** Partícula de reloj sobre la cabeza de la víctima. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> CLOCK = FwipParticles.simple("rewind_clock");
    /** La entidad eco: sin colisión, se autodestruye. */
    public static final RegistryEntry<EntityType<?>, EntityType<RewindEcho>> ECHO =
        Reg.keyed(Registries.ENTITY_TYPE, "rewind_echo",
            key -> EntityType.Builder.<RewindEcho>of(RewindEcho::new, MobCategory.MISC)
                .noLootTable().noSummon().sized(0.6f, 1.8f)
                .clientTrackingRange(8).updateInterval(Integer.MAX_VALUE).build(key));

    // ---- Config -------------------------------------------------------------------------------

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * With the defaults of 80 recorded and 40 rewind ticks, a mob plays back 80/40 = 2 samples per
     * tick.
     */
    private final ConfigValue.Int recordTicks = onMob.ticks("recordTicks", 80);
    private final ConfigValue.Int rewindTicks = onMob.ticks("rewindTicks", 40);
    /**
     * Read when phase 1 begins and when the effect resumes; the recording phase never holds the
     * entity.
     */
    private final ConfigValue.Bool frozen = onMob.bool("cantActWhileRewinding", true);

    /**
     * Used both as the longest phase-2 wait and inside the effect margin in start.
     */
    private final ConfigValue.Int playerSettle = cfg.section("players")
        .integer("playerSettleTicks", 20, 0, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /**
     * Also alternates the pitch in phase 0, so each interval switches between tick and tock.
     */
    private final ConfigValue.Int tickSoundInterval = fx.integer("tickSoundInterval", 10, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl tickVolume = fx.number("tickVolume", 0.35, 0.0, 2.0);
    private final ConfigValue.Bool afterImages = fx.bool("afterImages", true);
    /**
     * Echoes spawn every echoInterval ticks during phase 1, and each one lives for echoLife ticks.
     */
    private final ConfigValue.Int echoInterval = fx.integer("echoInterval", 3, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int echoLife = fx.integer("echoLife", 14, 1, 200, ConfigValue.Unit.TICKS);

    /**
     * Set by the constructor; RewindState.tick and isRewinding-side logic reach the behavior
     * through this static.
     */
    private static @Nullable RewindDart instance;
    /**
     * Filled on the first call to holder().
     */
    private @Nullable Holder<MobEffect> cachedHolder;

    /** Consulta del cliente para saber si una entidad está rebobinando. */
    public static @Nullable Predicate<LivingEntity> clientRewinding;

    public RewindDart() {
        super(DartTypes.REWIND);
        registerEffect(MobEffectCategory.HARMFUL, 0xD9B340);
        instance = this;

        // Registers the codec so a state in progress can be written and read back.
        DartStates.register(STATE, RewindState.CODEC);

        // Answers false while the player is rewinding and true otherwise.
        FwipServerHooks.onUseStart((player, stack, hand) -> !isRewinding(player));
        FwipServerHooks.onItemClick((player, stack, hand) -> {
            // Returns null when the player is not rewinding; otherwise the click gets SUCCESS on
            // the client and FAIL on the server.
            if (!isRewinding(player)) return null;
            return player.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        });
    }

    public static @Nullable RewindDart get() {
        return instance;
    }

    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    public static boolean isRewinding(LivingEntity e) {
        // Clients depend on a predicate installed from outside this class, and a null predicate
        // reads as not rewinding. On the server only phases 1 and 2 count, so recording does not
        // block actions.
        if (e.level().isClientSide()) return clientRewinding != null && clientRewinding.test(e);
        RewindState s = DartDataManager.state(e, STATE, RewindState.class);
        return s != null && s.phase > 0;
    }

    // ---- Estado -------------------------------------------------------------------------------

    /** Muestras de pose, una por tick durante la grabación. */
    public static final class RewindState implements DartDataManager.TickingState {

        /**
         * The path is flattened to three doubles per sample and the rotations to four floats per
         * sample, in the order unpack reads them.
         */
        static final MapCodec<RewindState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("record").forGetter(s -> s.record),
            Codec.INT.fieldOf("rewind").forGetter(s -> s.rewind),
            Codec.INT.fieldOf("phase").forGetter(s -> s.phase),
            Codec.INT.fieldOf("tick").forGetter(s -> s.tick),
            Codec.INT.fieldOf("count").forGetter(s -> s.count),
            Codec.DOUBLE.listOf().fieldOf("path").forGetter(RewindState::packPath),
            Codec.FLOAT.listOf().fieldOf("turn").forGetter(RewindState::packTurn)
        ).apply(i, RewindState::unpack));

        final int record;
        final int rewind;
        /**
         * Arrays hold record + 1 samples: sample 0 at impact plus one per recorded tick.
         */
        final double[] xs, ys, zs;
        final float[] yaw, pitch, head, body;
        /** Muestras tomadas. */
        int count;
        int phase;  // 0 grabando, 1 rebobinando, 2 aterrizaje (jugadores)
        /**
         * Counts ticks within the current phase; every phase change resets it to 0.
         */
        int tick;

        RewindState(int record, int rewind) {
            // Clamped to at least 1, so the record/rewind ratio in tickState never divides by
            // zero.
            this.record = Math.max(1, record);
            this.rewind = Math.max(1, rewind);
            int n = this.record + 1;
            xs = new double[n]; ys = new double[n]; zs = new double[n];
            yaw = new float[n]; pitch = new float[n]; head = new float[n]; body = new float[n];
        }

        void sample(LivingEntity e) {
            // Samples beyond the array's capacity are dropped.
            if (count >= xs.length) return;
            xs[count] = e.getX(); ys[count] = e.getY(); zs[count] = e.getZ();
            yaw[count] = e.getYRot(); pitch[count] = e.getXRot();
            head[count] = e.getYHeadRot(); body[count] = e.yBodyRot;
            count++;
        }

        /** Posición grabada en la muestra índice, tope en [0, count-1]. */
        Vec3 at(int i) {
            // Clamps out-of-range indexes; with count 5, at(7) returns sample 4 and at(-2) returns
            // sample 0.
            int k = Math.max(0, Math.min(count - 1, i));
            return new Vec3(xs[k], ys[k], zs[k]);
        }

        /** Posición en el momento del impacto (muestra 0). */
        public Vec3 hitPosition() {
            return at(0);
        }

        /** Fase actual. */
        public int phase() {
            return phase;
        }

        /** Muestras tomadas. */
        public int samples() {
            return count;
        }

        private List<Double> packPath() {
            List<Double> l = new ArrayList<>(count * 3);
            for (int i = 0; i < count; i++) { l.add(xs[i]); l.add(ys[i]); l.add(zs[i]); }
            return l;
        }

        private List<Float> packTurn() {
            List<Float> l = new ArrayList<>(count * 4);
            for (int i = 0; i < count; i++) { l.add(yaw[i]); l.add(pitch[i]); l.add(head[i]); l.add(body[i]); }
            return l;
        }

        private static RewindState unpack(int record, int rewind, int phase, int tick, int count,
                                          List<Double> path, List<Float> turn) {
            RewindState s = new RewindState(record, rewind);
            // Reads only complete samples. For example, count 10 with 27 path values and 40 turn
            // values gives n = min(10, 9, 10) = 9.
            int n = Math.min(Math.min(count, s.xs.length), Math.min(path.size() / 3, turn.size() / 4));
            for (int i = 0; i < n; i++) {
                s.xs[i] = path.get(i * 3); s.ys[i] = path.get(i * 3 + 1); s.zs[i] = path.get(i * 3 + 2);
                s.yaw[i] = turn.get(i * 4); s.pitch[i] = turn.get(i * 4 + 1);
                s.head[i] = turn.get(i * 4 + 2); s.body[i] = turn.get(i * 4 + 3);
            }
            // count is never below 1, so at() always has a sample index to clamp to.
            s.count = Math.max(1, n);
            s.phase = phase;
            s.tick = tick;
            return s;
        }

        @Override
        public String stateId() {
            return STATE;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Answers false when no behavior instance exists; otherwise the result of tickState.
            RewindDart d = RewindDart.instance;
            return d != null && d.tickState(level, host, this);
        }
    }

    // ---- Lifecycle ----------------------------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets start nothing.
        if (!t.isAlive()) return;
        // Players get both durations passed through hit.duration; mobs use the configured ticks
        // unchanged.
        start(hit.level(), t, hit.shooter(),
            hit.targetIsPlayer() ? hit.duration(recordTicks.i()) : recordTicks.i(),
            hit.targetIsPlayer() ? hit.duration(rewindTicks.i()) : rewindTicks.i());
    }

    /** Re-disparar durante el rebobinado no hace nada; durante la grabación la reinicia. */
    private void start(ServerLevel level, LivingEntity t, @Nullable Entity shooter, int record, int rewind) {
        RewindState old = DartDataManager.state(t, STATE, RewindState.class);
        // A hit during phase 1 or 2 is ignored; a hit during phase 0 replaces the state and
        // restarts recording.
        if (old != null && old.phase > 0) return;

        RewindState s = new RewindState(record, rewind);
        s.sample(t); // muestra 0 = posición actual
        DartDataManager.putState(t, s);
        // Visual level 1 marks recording; beginRewind raises it to 2.
        DartDataManager.setVisual(t, VISUAL, 1);

        // El efecto cubre toda la secuencia (grabar + rebobinar + margen).
        int margin = t instanceof Player ? playerSettle.i() + 5 : 5;
        // With the defaults and a settle time of 20, a player gets 80 + 40 + 25 = 145 ticks and a
        // mob gets 80 + 40 + 5 = 125.
        t.addEffect(new MobEffectInstance(holder(), s.record + s.rewind + margin, 0), shooter);

        level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.REWIND_TICK.get(),
            SoundSource.NEUTRAL, (float) tickVolume.d() * 1.5f, 1f);
        level.sendParticles(CLOCK.get(), t.getX(), t.getY() + t.getBbHeight() + 0.3, t.getZ(),
            1, 0, 0, 0, 0);
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return CLOCK.get(); }

    /** @return {@code true} mientras el estado siga activo. */
    boolean tickState(ServerLevel level, LivingEntity e, RewindState s) {
        // Death ends the sequence without the completion particle and sound.
        if (!e.isAlive()) { finish(e, s, false); return false; }

        // Fase 0: grabar + reloj.
        if (s.phase == 0) {
            // The tick is counted before sampling, so after tick k there are k + 1 samples, and at
            // tick == record the arrays are full.
            s.tick++;
            s.sample(e);
            if (s.tick % Math.max(1, tickSoundInterval.i()) == 0) {
                // With an interval of 10, tick 10 gives 1, which is odd, so the pitch is 0.85;
                // tick 20 gives 2, so the pitch is 1.0.
                boolean tock = (s.tick / Math.max(1, tickSoundInterval.i())) % 2 == 1;
                level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.REWIND_TICK.get(),
                    SoundSource.NEUTRAL, (float) tickVolume.d(), tock ? 0.85f : 1.0f);
            }
            if (s.tick % 20 == 0) {
                level.sendParticles(CLOCK.get(), e.getX(), e.getY() + e.getBbHeight() + 0.3, e.getZ(),
                    1, 0, 0, 0, 0);
            }
            // Still returns true so the state keeps ticking in phase 1.
            if (s.tick >= s.record) beginRewind(level, e, s);
            return true;
        }

        // Fase 1: rebobinar, tiempo real. {@code record / rewind} muestras por tick.
        if (s.phase == 1) {
            s.tick++;
            // Example with record 80 and rewind 40: back is 2. Tick 1 gives index 78, tick 20
            // gives 40 and tick 40 gives 0.
            double back = (double) s.record / s.rewind;
            int index = (int) Math.round(s.record - s.tick * back);
            // The last rewind tick lands exactly on the impact sample, whatever the rounding.
            if (s.tick >= s.rewind) index = 0;

            // Jugadores: solo gracia de impulso, el arco les llegó por paquete. Mobs: pose de la muestra.
            e.resetFallDistance();
            if (e instanceof ServerPlayer sp) {
                sp.applyPostImpulseGraceTime(5);
            } else {
                moveTo(e, s, index);
            }
            // Echoes appear only in phase 1.
            if (afterImages.on() && s.tick % Math.max(1, echoInterval.i()) == 0) {
                echo(level, e);
            }
            if (s.tick % 5 == 0) {
                level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.REWIND_TICK.get(),
                    SoundSource.NEUTRAL, (float) tickVolume.d() * 0.8f, 1.6f);
            }
            // Players enter the settle phase with a fresh tick count; mobs finish as soon as
            // playback ends.
            if (s.tick >= s.rewind) {
                if (e instanceof ServerPlayer) {
                    s.phase = 2;
                    s.tick = 0;
                    return true;
                }
                finish(e, s, true);
                return false;
            }
            return true;
        }

        // Fase 2: aterrizaje de jugadores. Espera a que llegue al punto de impacto
        // o a que se agoten los playerSettleTicks.
        s.tick++;
        // The fall reset and the impulse grace continue through settling.
        e.resetFallDistance();
        if (e instanceof ServerPlayer sp) sp.applyPostImpulseGraceTime(5);
        Vec3 hitPos = s.hitPosition();
        // Waits while the player is more than 0.1 blocks (0.01 squared) from the hit point and the
        // settle ticks have not run out.
        if (!(e.position().distanceToSqr(hitPos) <= 0.01)
            && s.tick < playerSettle.i()) return true;
        // Corrige la posición por paquete; la rotación va relativa y queda como está.
        if (e instanceof ServerPlayer sp && e.position().distanceToSqr(hitPos) > 1.0e-4) {
            // Sent only if the player is still over 0.01 blocks away. The rotation flags are
            // relative with deltas of 0, so the view does not change.
            sp.connection.teleport(
                new PositionMoveRotation(hitPos, Vec3.ZERO, 0f, 0f),
                Set.of(
                    Relative.Y_ROT,
                    Relative.X_ROT));
        }
        // Returning false after finish ends the state.
        finish(e, s, true);
        return false;
    }

    /**
     * Reached from tickState when recording ends and from trigger.
     */
    private void beginRewind(ServerLevel level, LivingEntity e, RewindState s) {
        s.phase = 1;
        s.tick = 0;
        DartDataManager.setVisual(e, VISUAL, 2);
        if (frozen.on()) {
            // Jugadores: retención parcial; el resto queda congelado.
            MobControl.hold(e, HOLD, e instanceof Player
                ? new MobControl.Hold(false, true, false)
                : MobControl.Hold.FROZEN);
        }
        // Stops mob pathing so it does not fight the poses set by moveTo.
        if (e instanceof Mob mob) mob.getNavigation().stop();
        if (e.isUsingItem()) e.stopUsingItem();
        level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.REWIND_WHOOSH.get(),
            SoundSource.NEUTRAL, 1.0f, 1.0f);
        // Jugadores: se les manda el arco grabado.
        if (e instanceof ServerPlayer sp) sendPath(sp, s);
    }

    /**
     * Manda el arco grabado por pares de muestras (i, i+1) y después el paquete de arranque.
     */
    private static void sendPath(ServerPlayer sp, RewindState s) {
        // Two samples go in each packet. With count 81, i runs 0, 2, …, 80, which gives 41
        // packets, and the last one pairs sample 80 with itself through at()'s clamp.
        for (int i = 0; i < s.count; i += 2) {
            FwipNetwork.INSTANCE.sendToPlayer(sp,
                new DartFxPayload(FX_PATH, sp.getId(), i, s.at(i), s.at(i + 1), s.count));
        }
        // Arranque: posición de impacto y duraciones (record, rewind).
        FwipNetwork.INSTANCE.sendToPlayer(sp,
            new DartFxPayload(FX_GO, sp.getId(), s.count, s.hitPosition(),
                new Vec3(s.record, s.rewind, 0), s.rewind));
    }

    /** Aplica la pose completa (incl. rotaciones) de una muestra. */
    private static void moveTo(LivingEntity e, RewindState s, int index) {
        // The index is clamped like at(), and velocity is zeroed so the entity does not drift
        // between set poses.
        int k = Math.max(0, Math.min(s.count - 1, index));
        e.setPos(s.xs[k], s.ys[k], s.zs[k]);
        e.setDeltaMovement(Vec3.ZERO);
        e.setYRot(s.yaw[k]);
        e.setXRot(s.pitch[k]);
        e.setYHeadRot(s.head[k]);
        e.setYBodyRot(s.body[k]);
        e.needsSync = true; // tracker → los demás clientes ven el rebobinado
    }

    /** Eco = entidad real, difundida por el tracker. */
    private void echo(ServerLevel level, LivingEntity e) {
        // If create returns null, no echo is spawned.
        RewindEcho echo = ECHO.get().create(level, EntitySpawnReason.TRIGGERED);
        if (echo == null) return;
        // Setup and positioning happen before the entity is added, so its first sync already has
        // the source, life and pose.
        echo.setup(e, echoLife.i());
        echo.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        level.addFreshEntity(echo);
    }

    /**
     * Leaves the state in place; callers either return false from tickState or remove the state
     * themselves.
     */
    private void finish(LivingEntity e, RewindState s, boolean completed) {
        DartDataManager.clearVisual(e, VISUAL);
        MobControl.release(e, HOLD);
        e.resetFallDistance();
        if (completed && e.level() instanceof ServerLevel level) {
            level.sendParticles(CLOCK.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                1, 0, 0, 0, 0);
            level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.REWIND_TICK.get(),
                SoundSource.NEUTRAL, (float) tickVolume.d() * 2f, 0.6f);
        }
        // Removes the effect only if it is still present, since effectEnded also routes here.
        if (e.hasEffect(holder())) e.removeEffect(holder());
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // A resumed effect with no state behind it is removed at once.
        RewindState s = DartDataManager.state(e, STATE, RewindState.class);
        if (s == null) { e.removeEffect(holder()); return; }
        // Restores the visual level for the saved phase: 1 while recording, 2 afterwards.
        DartDataManager.setVisual(e, VISUAL, s.phase == 0 ? 1 : 2);
        if (s.phase > 0) {
            if (frozen.on()) MobControl.hold(e, HOLD, e instanceof Player
                ? new MobControl.Hold(false, true, false) : MobControl.Hold.FROZEN);
            if (e instanceof ServerPlayer sp) {
                // Al reanudar, los jugadores saltan directo a la fase de aterrizaje con gracia fresca.
                s.phase = 2;
                // Setting tick to the settle limit makes the next phase-2 tick (settle + 1) end it
                // at once, teleporting the player to the hit point. A player still in phase 0
                // keeps recording.
                s.tick = playerSettle.i();
                sp.applyPostImpulseGraceTime(5);
            }
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        RewindState s = DartDataManager.state(e, STATE, RewindState.class);
        // The state is removed before finish, so tickState will not run it again.
        if (s != null) { DartDataManager.removeState(e, STATE); finish(e, s, false); }
    }

    /** Tirar de la víctima durante la grabación la cancela; ya rebobinando, no. */
    @Override
    public void onPulled(PullContext ctx) {
        RewindState s = DartDataManager.state(ctx.host(), STATE, RewindState.class);
        // Only phase 0 is cancelled.
        if (s != null && s.phase == 0) cancel(ctx.host());
    }

    @Override
    public void cancel(LivingEntity host) {
        RewindState s = DartDataManager.state(host, STATE, RewindState.class);
        // Removes the state, undoes the visuals and hold if there was a state, then removes the
        // effect in any case.
        DartDataManager.removeState(host, STATE);
        if (s != null) finish(host, s, false);
        host.removeEffect(holder());
    }

    // =============================================================================================
    //  Nativa — duración + trigger
    // =============================================================================================

    /** Duración nativa: record + rewind. */
    @Override public int defaultDuration() { return recordTicks.i() + rewindTicks.i(); }

    /** Start que honra la duración dada: record proporcional, rewind = sobrante. */
    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target.level() instanceof ServerLevel sl) {
            // Example: 60 ticks gives record round(60·80/120) = 40 and rewind 20. One tick is
            // raised to a total of 3, which gives record 2 and rewind 1.
            int total = Math.max(3, ticks);
            int record = Math.max(1, Math.round((float) (total * recordTicks.i())
                / Math.max(1, recordTicks.i() + rewindTicks.i())));
            start(sl, target, shooter, record, Math.max(1, total - record));
        }
    }

    @Override public void clearEffect(LivingEntity target) { cancel(target); }

    /**
     * trigger() = disparo adelantado: corta la grabación aquí y rebobina solo lo grabado.
     * Solo actúa durante la grabación (fase 0).
     */
    @Override
    public boolean trigger(LivingEntity target) {
        RewindState s = DartDataManager.state(target, STATE, RewindState.class);
        // Returns false outside the server or outside phase 0.
        if (s == null || s.phase != 0 || !(target.level() instanceof ServerLevel sl)) return false;
        // Solo cuenta lo grabado; el rebobinado se escala en la misma proporción.
        RewindState cut = new RewindState(Math.max(1, s.count - 1),
            Math.max(1, ((s.count - 1) * s.rewind) / s.record));
        for (int i = 0; i < s.count; i++) {
            cut.xs[i] = s.xs[i]; cut.ys[i] = s.ys[i]; cut.zs[i] = s.zs[i];
            cut.yaw[i] = s.yaw[i]; cut.pitch[i] = s.pitch[i];
            cut.head[i] = s.head[i]; cut.body[i] = s.body[i];
        }
        cut.count = s.count;
        cut.tick = cut.record;
        // Replaces the old state before beginRewind moves the new one into phase 1.
        DartDataManager.putState(target, cut);
        beginRewind(sl, target, cut);
        return true;
    }

    /**
     * Returns null when the entity has no rewind state.
     */
    public @Nullable RewindState state(LivingEntity e) {
        return DartDataManager.state(e, STATE, RewindState.class);
    }
}
